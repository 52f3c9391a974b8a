/*
 * Drives the login page. invoke dispatches page actions by name, and doLogin validates the input
 * before calling startLogin, which shows a cancellable loading popup. For type 0 startLogin sends
 * LoginCtrl.login; for other types LoginStarter sends the request. Both paths store the request ID
 * in requestId and route the reply to onResult. onResult holds replies that arrive within three
 * seconds until that mark through LoginResultTask, and drops replies once loginInProgress is
 * cleared or when their id differs from requestId; on success it saves the account to
 * LoginHistoryDao and leaves the page. When AppContext.inPayLogin is set the outcome goes to the
 * callback the pay flow installed; otherwise it is delivered as the SDK result.
 */
package unnamed;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * 登录框架
 * <p/>
 * 包含功能主要有登录方式切换,注册,找回密码，登录历史查看
 */
public final class LoginController implements PageHandler, ResultListener {

    private Logger log = Logger.forTag("LoginFrame");

    /** 当前填充的帐号信息 */
    private LoginInfo currentAccount = null;

    /**
     * Model bound to login.xml and to the login type popup; it carries the username, password,
     * auto-login and login type fields.
     */
    private LoginForm loginState = new LoginForm();

    /**
     * Holds the hisList entries that the history popup displays.
     */
    private DataModel2 pageModel = new DataModel2();

    /** 登录历史帐号列表 Vector<LoginInfo> */
    private Vector historyList = null;

    private PopupBox historyPopup = null;

    /** 正在登录中提示框 */
    private PopupBox loadingPopup = null;

    /** 用户切换登录方式弹出框 */
    private PopupBox typePopup = null;

    /** 登录是否进行中，开始登录时设置为true，用户点击取消时会立即设置为false */
    private boolean loginInProgress = false;

    /**
     * Set by startLogin; together with loginEndTime it decides whether onResult defers the reply
     * to a timer.
     */
    private long loginStartTime;

    private long loginEndTime;

    /** 登录方式，作为 LoginTypes.names 的下标 */
    private int loginType = 0;

    /**
     * 本次登录请求的ID，登录结果携带该ID，用于判断结果是否来自当前请求
     */
    private long requestId = 0;

    public LoginController() {
        loginState = new LoginForm();
        pageModel = new DataModel2();
    }

    /**
     * Returns true only for action names not matched below; every handled branch returns false.
     */
    public final boolean invoke(Object action, Object[] args) {
        if (action.equals("exit")) {
            // During a pay-triggered login, exiting reports a failed login to the callback
            // installed by the pay flow. The retry callbacks react to that by showing the message
            // instead of resubmitting.
            if (AppContext.inPayLogin) {
                AppContext.inPayLogin = false;
                Display2.getCurrent().removePage(this);
                AppContext.getContext().callback.onResult(new Message(false, "登录失败，请重试", 0, null));
            } else {
                Display2.getCurrent().removePage(this);
                // Outside the pay flow, exit is delivered as a failure with code -1.
                AppContext.getContext().deliver(new Message(false, "user exit sdk", -1, null));
            }
            return false;
        }
        // 切换到内部登录框
        else if (action.equals("login")) {
            showLoginPage(false);
            return false;
        }
        // 登录
        else if (action.equals("doLogin")) {
            // Expects name, password, and the auto-login checkbox value; only the exact string
            // "true" in args[2] turns auto-login on.
            if (args.length != 3) {
                Display2.showMessage("帐号和密码不能为空!");
                return false;
            }
            String name = (String) args[0];
            String pwd = (String) args[1];
            if (name.length() <= 0) {
                Display2.showMessage("帐号不能为空，请输入账号后再登录");
                return false;
            }
            if (pwd.length() <= 0) {
                Display2.showMessage("密码不能为空，请输入密码后再登录");
                return false;
            }
            // 登录方式为0时密码至少6位
            if (loginType == 0 && pwd.length() < 6) {
                Display2.showMessage("密码至少6位，请输入密码后再登录");
                return false;
            }

            // 检查是否使用了弹出框填充的密码，如果有，则提交全部密码
            boolean needShowPwd = false;
            // The form shows whatever the history popup filled in. For the same name, the stored
            // pwd in currentAccount is what gets submitted.
            if (currentAccount != null) {
                if (currentAccount.needShowPwd && currentAccount.name.equals(name)) {
                    pwd = currentAccount.pwd;
                    needShowPwd = true;
                }
            }

            // Replaced before the request is sent. LoginStarter reads it through getLoginAccount,
            // and onResult saves it to history on success.
            currentAccount = new LoginInfo(name, pwd, ((String) args[2]).equals("true"), loginType, needShowPwd);
            startLogin(name, pwd);
            return false;
        }
        // 查看登录历史
        else if (action.equals("showLoginHis")) {
            // Only accounts of the current login type are listed, and hisList is cleared first, so
            // reopening the popup never duplicates entries.
            historyList = LoginHistoryDao.getAllByType(loginType);
            pageModel.clear("hisList");
            if (historyList != null) {
                for (int i = 0; i < historyList.size(); i++) {
                    LoginInfo li = (LoginInfo) historyList.elementAt(i);
                    HistoryItem item = new HistoryItem();
                    item.label = li.name;
                    pageModel.add("hisList", item);
                }
            }
            historyPopup = Display2.showPopup("/xml/login/loginHis.xml", pageModel);
            return false;
        }
        // 选择历史帐号
        else if (action.equals("chooseUsr")) {
            String userName = (String) args[0];
            loginState.setUsername(userName);
            LoginInfo li;
            // An unknown name still fills the username, but leaves the password, the auto-login
            // flag and currentAccount unchanged.
            if ((li = LoginHistoryDao.getByName(userName, this.loginType)) != null) {
                // The password is prefilled only for auto-login accounts, unless needShowPwd
                // forces it just below.
                loginState.setPassword(li.autoLogin ? li.pwd : "");
                loginState.setAutoLogin(li.autoLogin ? "true" : "false");

                // 是否需要显示密码
                if (li.needShowPwd) {
                    loginState.setPassword(li.pwd);
                }
                currentAccount = li;
            }
            closeHistoryPopup();
            return false;
        }
        // 切换到注册框
        else if (action.equals("register")) {

            // This page is removed before the registration page is pushed, so the two are not
            // stacked.
            Display2.getCurrent().removePage(this);
            Display2.getCurrent().pushPage(RegisterHandler.INSTANCE);

            return false;
        }
        // 忘记密码
        else if (action.equals("findPwd")) {
            Display2.showPage("/xml/login/findPwd.xml", null).show();
            return false;
        }
        // 取消当前登录，之后到达的登录结果会被丢弃
        else if (action.equals("cancelLogin")) {
            loginInProgress = false;
            return false;
        }
        // 显示切换登录方式栏
        else if (action.equals("showTypePopup")) {
            typePopup = Display2.showPopup("/xml/login/loginTypePopup.xml", loginState);
            return false;
        }
        // 切换登录方式
        else if (action.equals("chooseLoginType")) {
            if (args.length != 1 || args[0] == null) {
                return false;
            }
            closeTypePopup();
            // A non-numeric argument or a failed names lookup is caught and logged, and the action
            // still returns false.
            try {
                this.loginType = Integer.parseInt((String) args[0]);

                loginState.setLoginType((String) args[0]);
                loginState.setLoginTypeName(LoginTypes.names[this.loginType]);
                loginState.setLoginTypeLabel(LoginTypes.names[this.loginType] + ":");

                // 显示最后对应帐号
                currentAccount = LoginHistoryDao.firstByType(this.loginType);

                // 刷新表单框
                refreshLoginFields();

            } catch (Exception ex) {
                ex.printStackTrace();
                log.log(0, "method=chooseLoginType`msg=args_parse_failed`err=" + ex.toString());
            }
            return false;
        }
        // 其他动作不处理
        return true;
    }

    private void closeHistoryPopup() {
        if (historyPopup == null) {
            return;
        }
        historyPopup.close();
        historyPopup = null;
    }

    private void closeTypePopup() {
        if (typePopup == null) {
            return;
        }
        typePopup.close();
        typePopup = null;
    }

    private void startLogin(String userName, String password) {
        loginInProgress = true;
        // The popup's cancel fires cancelLogin, which only clears loginInProgress. Nothing here
        // stops the request; its reply is discarded in onResult.
        loadingPopup = Display2.showLoading(Display2.getText("LOGIN_LOADING"),
                128, null, "cancelLogin");

        // 记录登录起始时间
        loginStartTime = new Date().getTime();

        // Type 0 gets its request ID straight back. Other types go through LoginStarter, which
        // calls setRequestId itself.
        if (loginType == 0) {
            requestId = LoginCtrl.login(userName, password, this);
        } else {
            AppContext.getContext();
            new LoginStarter(this);
        }
    }

    /** 正要登录的帐号 (游戏帐号登录 LoginStarter 用) */
    final LoginInfo getLoginAccount() {
        return currentAccount;
    }

    /** 记下游戏帐号登录 (LoginStarter) 发出的请求的ID */
    final void setRequestId(long id) {
        requestId = id;
    }

    /**
     * {@link LoginCtrl#login(String, String, ResultCallback)} 的回调
     */
    public final void onResult(Message result) {
        // 1. 设置时间，整个过程如果小于3秒，则延时到3秒，再异步执行结果处理
        // 2. 判断用户是否取消了当前登录，如果取消了，则丢弃当前结果<br>
        //    这个判断在进入异步之前和进入异步之后都会做一次
        if (!this.loginInProgress) {
            return;
        }

        final Message realResult = result;
        loginEndTime = new Date().getTime();
        
        boolean interval = false;
        
        // Integer division on seconds: 2,999 ms gives 2 and is deferred, while 3,000 ms gives 3
        // and is handled now. Example: a start at 10,000 and a reply at 11,200 give 1,200 ms
        // elapsed, so the task fires after 1,800 ms.
        if ((loginEndTime - loginStartTime) / 1000L < 3) {
            interval = true;
            // 异步执行：if (当前耗时小于3秒) delay(3秒 - 耗时) else 无
            long delay = 3000L - (loginEndTime - loginStartTime);
            TimerTask timer = new LoginResultTask(this, realResult);
            // The task calls onResult again from the Timer's thread. By then the elapsed time is
            // at least 3,000 ms, so that call takes the normal path, and the loginInProgress check
            // runs again there.
            new Timer().schedule(timer, delay);
        }
        if (interval)
            return;
        
        // 判断结果是否来自当前请求，如果不是，则丢弃当前结果
        if (result != null && result.id != this.requestId) {
            return;
        }

        closeLoadingPopup();

        if (!(result.success)) {
            Display2.showMessage(result.message);
            return;
        }
        // 登录方式为1时，需要额外存储一份登录方式为0的帐号密码
        if (this.loginType == 1) {
            LoginInfo commonLoginInfo = new LoginInfo(LoginHistoryDao.lock.ucid,
                    LoginHistoryDao.lock.password,
                    this.currentAccount.autoLogin, 0,
                    true);
            LoginHistoryDao.addBean(commonLoginInfo);
        }

        // 保存登录信息
        LoginHistoryDao.addBean(this.currentAccount);
        LoginHistoryDao.lock.status = 1;

        // Mirrors exit: a pay-triggered login hands success to the installed callback, which
        // resubmits the payment, and a normal login delivers Message.ok.
        if (AppContext.inPayLogin) {
            AppContext.inPayLogin = false;
            Display2.getCurrent().removePage(this);
            AppContext.getContext().callback.onResult(new Message(true, "", 0, null));
        } else {
            Display2.getCurrent().removePage(this);
            AppContext.getContext().deliver(Message.ok(null));
        }
    }

    private void closeLoadingPopup() {
        if (loadingPopup == null) {
            return;
        }
        loadingPopup.close();
        loadingPopup = null;
    }

    /**
     * Every show starts at type 0; showLoginPage may then switch to the type of the last used
     * account.
     */
    public final void onShow() {
        loginType = 0;
        loginState.setLoginType("" + this.loginType);
        loginState.setLoginTypeName(LoginTypes.names[loginType]);
        loginState.setLoginTypeLabel(LoginTypes.names[loginType] + ":");

        // Labels the game login switch with the name of type 1.
        loginState.choiceGameLogin = LoginTypes.names[1];
        loginState.refresh("choiceGameLogin");

        showLoginPage(true);
    }

    private void showLoginPage(boolean check) {
        // Shown as "true" only when the context reports that a user is already logged in.
        loginState.showLoginType = AppContext.getContext().loggedIn ? "true" : "false";
        loginState.refresh("showLoginType");
        // 读取最后登录的帐号，并切换到该帐号的登录方式
        currentAccount = LoginHistoryDao.lastBean();
        if (currentAccount != null) {
            loginType = currentAccount.type;
            refreshLoginFields();
            // Auto-login happens only from onShow, where check is true, and not when the login
            // action re-shows the page.
            if (check && currentAccount.autoLogin) {
                startLogin(currentAccount.name, currentAccount.pwd);
            }
        }

        Display2.showPage("/xml/login/login.xml", loginState).show();
    }

    /**
     * 刷新登录表单的帐号，密码，自动登录框
     */
    private void refreshLoginFields() {
        if (currentAccount == null) {
            loginState.setPassword("");
            loginState.setAutoLogin("false");
            loginState.setUsername("");
            return;
        }
        loginState.setUsername(currentAccount.name);
        loginState.setPassword(currentAccount.autoLogin ? currentAccount.pwd : "");
        loginState.setAutoLogin(currentAccount.autoLogin ? "true" : "false");

        loginState.setLoginTypeName(LoginTypes.names[currentAccount.type]);
        loginState.setLoginTypeLabel(LoginTypes.names[this.loginType] + ":");

        // 是否需要显示密码
        if (currentAccount.needShowPwd) {
            loginState.setPassword(currentAccount.pwd);
        }
    }

    /**
     * 清理所有资源
     */
    public final void onHide() {
        // After this, loginState and pageModel are null. Actions and onShow that use them cannot
        // run on this instance again.
        currentAccount = null;

        loginState = null;
        pageModel = null;
        historyList = null;

        closeHistoryPopup();
        closeTypePopup();
        closeLoadingPopup();
        System.gc();
    }
}
