/*
 * Sends account login requests through SdkRequestBuilder. On a successful reply, the returned
 * ucid, nick name and session id, plus the submitted password, are copied into
 * LoginHistoryDao.lock before the caller's listener runs. SessionResult carries the password
 * because readAccount takes it from the request, not the reply.
 */
package unnamed;

/**
 * 帐号请求: 登录 (服务 "account.login", 数据 {name, pwd}), 以游戏帐号登录 (服务 "account.gameLogin", 数据同,
 * 回应的是该游戏帐号绑定的 UC 帐号), 成功时回应的数据为 {ucid, nickName, sid}, 记入当前帐号 LoginHistoryDao.lock
 */
public final class LoginCtrl {
    /** SDK 服务端的路径, 主机为设置 Portal-Host */
    public static final String API = "/sdk";

    public static long login(String name, String pwd, ResultListener cb) {
        return login("account.login", name, pwd, cb);
    }

    /** 游戏帐号登录 (登录方式 1, LoginStarter) */
    public static long gameLogin(String name, String pwd, ResultListener cb) {
        return login("account.gameLogin", name, pwd, cb);
    }

    private static long login(String service, String name, String pwd, ResultListener cb) {
        JsonObject data = new JsonObject();
        data.put("name", name);
        data.put("pwd", pwd);
        // The long returned by sendRequest is passed through unchanged.
        return SdkRequestBuilder.sendRequest(API, data, service, new SessionResult(pwd, cb));
    }

    /** 注册得到的帐号作为当前帐号 */
    public static void saveSession(PayWayInfo account) {
        PayWayInfo lock = LoginHistoryDao.lock;
        // Both ucid and account receive the same account value, and status becomes 1.
        lock.ucid = account.account;
        lock.account = account.account;
        lock.nickName = account.nickName;
        lock.password = account.password;
        lock.sid = account.sid;
        lock.status = 1;
    }

    /** 回应的帐号数据 {ucid, nickName, sid}, 没有时为 null */
    static PayWayInfo readAccount(Message msg, String pwd) {
        // Returns null for a failed reply, non-object data or any missing field, so the session is
        // left untouched.
        if (!msg.success || !(msg.data instanceof JsonObject)) {
            return null;
        }
        JsonObject data = (JsonObject) msg.data;
        PayWayInfo account = new PayWayInfo();
        try {
            account.account = data.getString("ucid");
            account.nickName = data.getString("nickName");
            account.sid = data.getString("sid");
        } catch (JsonException e) {
            return null;
        }
        account.password = pwd;
        return account;
    }
}

/**
 * 登录回应: 成功时记下当前帐号, 再交给调用者
 */
final class SessionResult implements ResultListener {
    private final String pwd;
    private final ResultListener cb;

    SessionResult(String pwd, ResultListener cb) {
        this.pwd = pwd;
        this.cb = cb;
    }

    public final void onResult(Message msg) {
        PayWayInfo account = LoginCtrl.readAccount(msg, pwd);
        if (account != null) {
            LoginCtrl.saveSession(account);
        }
        // The caller's listener also runs for failed replies, after the session update when the
        // reply succeeds.
        cb.onResult(msg);
    }
}
