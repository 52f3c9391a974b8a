/*
 * Sends the request and wraps the caller's listener in RegisterResult, which keeps the password.
 * RegisterResult builds the account with LoginCtrl.readAccount and passes the message on, success
 * or not.
 */
package unnamed;

/**
 * 注册请求: 服务 "account.register", 数据 {nickName, pwd};
 * 成功时回应的数据为新帐号 {ucid, nickName, sid}, 交给调用者的是 PayWayInfo
 */
public final class RegisterService {
    public static long register(String nickName, String pwd, ResultListener cb) {
        JsonObject data = new JsonObject();
        data.put("nickName", nickName);
        data.put("pwd", pwd);
        // The returned long is whatever SdkRequestBuilder.sendRequest returns for this request.
        return SdkRequestBuilder.sendRequest(LoginCtrl.API, data, "account.register", new RegisterResult(pwd, cb));
    }
}

final class RegisterResult implements ResultListener {
    private final String pwd;
    private final ResultListener cb;

    RegisterResult(String pwd, ResultListener cb) {
        this.pwd = pwd;
        this.cb = cb;
    }

    public final void onResult(Message msg) {
        if (msg.success) {
            // The password is passed to readAccount together with the reply message.
            msg.data = LoginCtrl.readAccount(msg, pwd);
            if (msg.data == null) {
                // A null account turns an apparent success into a failure with a network-error
                // message, so the listener never receives success with null data.
                msg.success = false;
                msg.message = "网络错误";
            }
        }
        cb.onResult(msg);
    }
}
