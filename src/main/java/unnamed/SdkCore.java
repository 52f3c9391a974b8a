/*
 * Lazily created singleton that copies game parameters from SdkFacade into GameInfo, stores the
 * caller's handler on AppContext and pushes either the login page or the pay page. init reports
 * its result from a new thread, so onInitResult runs off the caller's thread. login also stores
 * the callback as the session and records the MIDlet-Name property as the game name on
 * LoginHistoryDao.lock.
 */
package unnamed;

import com.ea.product.MainMIDlet;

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
                // The reported result is success with no data, and the copied values are not
                // checked.
                handler.onInitResult(Message.success(null));
            }
        }).start();
    }

    /** 打开登录页面, 登录的结果交给 handler */
    public final void loginWithCallback(EventHandler handler, boolean showLogin, EmptyMarker marker) {
        AppContext.getContext().handler = handler;
        Display2.getCurrent().pushPage(new LoginController());
    }

    /** 充值: 打开充值页面 (PayController), 充值结果 (PayResult) 交给 handler */
    public final void login(EventHandler handler, Callback callback) {
        AppContext.getContext().handler = handler;
        AppContext.getContext().session = callback;
        // orEmpty turns a missing MIDlet-Name attribute into an empty name.
        LoginHistoryDao.lock.gameName = StrUtil.orEmpty(MainMIDlet.getInstance().getAppProperty("MIDlet-Name"));
        Display2.getCurrent().pushPage(new PayController());
    }

    /** 同 login */
    public final void route(EventHandler handler, Callback callback) {
        login(handler, callback);
    }

    /** 当前登录的会话号, 游戏拿它登录游戏服务器 */
    public static String getVersion() {
        return LoginHistoryDao.lock.sid;
    }
}
