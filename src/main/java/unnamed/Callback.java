/*
 * Mutable settings passed to SdkFacade.login; enabled starts true and every string starts null.
 */
package unnamed;

public final class Callback {
    public boolean enabled = true;

    public String title = null;

    public String content = null;

    public String channel = null;

    public String region = null;

    // 充值页是否显示"继续"
    public boolean canContinue = false;
}
