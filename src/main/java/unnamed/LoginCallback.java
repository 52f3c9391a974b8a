/*
 * On a successful SDK login, passes the string from SdkFacade.getVersion to SdkBridge.sendMessage,
 * which connects and sends the game login, and logs it; on failure it logs the SDK message.
 */
package unnamed;

final class LoginCallback implements EventHandler {

    private final SdkBridge owner;

    LoginCallback(SdkBridge bridge) {
        owner = bridge;
    }

    public final void onInitResult(Message message) {
        if (message.success) {
            SdkFacade.getInstance();
            String version = SdkFacade.getVersion();
            SdkBridge.sendMessage(version);
            ConsoleForm.logWarning(new StringBuffer().append("uc登录成功 ").append(version).toString());
        } else {
            ConsoleForm.logError(new StringBuffer().append("uc登录失败").append(message.message).toString());
        }
    }
}
