/*
 * Forwards a completed SDK payment's text, code and extra fields to the server through
 * SdkBridge.sendPurchase; any other result is logged as an error.
 */
package unnamed;

final class PayCallback implements EventHandler {

    private final SdkBridge owner;

    PayCallback(SdkBridge bridge) {
        owner = bridge;
    }

    public final void onInitResult(Message message) {
        if (message.success && message.data != null) { // 未充值就返回时没有结果
            Payload payload = (Payload) message.data;
            SdkBridge.sendPurchase(payload.text, payload.code, payload.extra);
        } else {
            ConsoleForm.logError(new StringBuffer().append("uc充值失败").append(message.message).toString());
        }
    }
}
