package unnamed;

/**
 * 请求结果的回调 (SDK 的请求、登录、注册)
 */
public interface ResultListener {
    void onResult(Message result);
}
