package unnamed;

/**
 * SDK 的核心: 初始化, 登录入口 (登录页面 LoginController), 登录得到的会话号
 */
public final class SdkCore {
    private static SdkCore instance;

    public static SdkCore getInstance() {
        if (instance == null) {
            instance = new SdkCore();
        }
        return instance;
    }

    /** 取 SdkFacade 的游戏参数, 结果在另一线程交给 handler (调用者随后等待它) */
    public final void init(final EventHandler handler) {
        SdkFacade sdk = SdkFacade.getInstance();
        GameInfo info = GameInfo.getInstance();
        // SdkBridge 在 gameHeight、gameWidth、versionCode 中设的是合作方、游戏、服务器的编号
        info.cpId = sdk.gameHeight;
        info.gameId = sdk.gameWidth;
        info.serverId = sdk.versionCode;
        info.channelId = sdk.channelId;
        new Thread(new Runnable() {
            public void run() {
                handler.onInitResult(Message.success(null));
            }
        }).start();
    }

    /** 打开登录页面, 登录的结果交给 handler */
    public final void loginWithCallback(EventHandler handler, boolean showLogin, EmptyMarker marker) {
        AppContext.getContext().handler = handler;
        Display2.getCurrent().pushPage(new LoginController());
    }

    /** 充值: 充值页面 (PayController) 还不在本版本中 */
    public final void login(EventHandler handler, Callback callback) {
        handler.onInitResult(new Message(false, "充值暂不可用", 2, null));
    }

    /** 当前登录的会话号, 游戏拿它登录游戏服务器 */
    public static String getVersion() {
        return LoginHistoryDao.lock.sid;
    }
}
