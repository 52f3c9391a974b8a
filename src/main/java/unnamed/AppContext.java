package unnamed;

/**
 * 登录流程的上下文: 游戏的结果处理器, 充值中重新登录后的回调
 */
public final class AppContext {
    private static AppContext context = new AppContext();

    /** 充值中要求重新登录, 登录后交给 callback */
    public static boolean inPayLogin = false;

    /** 游戏传入的登录结果处理器 (SdkFacade.loginWithCallback) */
    public EventHandler handler;

    public ResultListener callback;

    /** 游戏的充值请求 (SdkFacade.login): 订单信息 title, 角色 content、channel、region */
    public Callback session = new Callback();

    /** 充值入口 (ConditionalHandler 转向时用) */
    public SdkCore dispatcher = SdkCore.getInstance();

    /** 本次运行中已登录成功 */
    public boolean loggedIn = false;

    public static AppContext getContext() {
        return context;
    }

    /** 登录流程结束 (SDK 的页面已关), 结果交给游戏的处理器 */
    public final void deliver(Message result) {
        if (result.success) {
            loggedIn = true;
        }
        EventHandler h = handler;
        handler = null;
        if (h != null) {
            h.onInitResult(result);
        }
    }
}
