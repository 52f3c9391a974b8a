/*
 * Receives the SDK initialization result, logs it, marks SdkBridge ready on success, and wakes the
 * thread waiting in initAndLogin on the owner's monitor.
 */
package unnamed;

final class InitCallback implements EventHandler {

    private final SdkBridge owner;

    InitCallback(SdkBridge bridge) {
        owner = bridge;
    }

    public final void onInitResult(Message message) {
        if (!message.success) {
            String reason = message.message;
            ConsoleForm.logError(new StringBuffer().append("uc初始化失败").append(reason).toString());
        } else {
            ConsoleForm.logWarning("SDK初始化成功!");
            SdkBridge.setInitialized(true);
        }
        // The notify runs on both outcomes, so a failed init does not keep the waiter blocked for
        // the full 30-second timeout.
        synchronized (owner) {
            owner.notify();
        }
    }
}
