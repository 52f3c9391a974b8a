package unnamed;

/**
 * 网络请求前的准备: NetUtil 从 SDK 的 MIDlet 读地址设置 (Portal-Host)
 */
public final class SdkContext {
    public static void prepare() {
        if (NetUtil.midlet == null) {
            NetUtil.midlet = SdkFacade.getInstance().midlet;
        }
    }
}
