/*
 * Runnable that runs SdkBridge's init-and-login flow on its own thread through startLogin.
 */
package unnamed;

final class InitRunner implements Runnable {

    private final SdkBridge owner;

    InitRunner(SdkBridge bridge) {
        owner = bridge;
    }

    public final void run() {
        SdkBridge.startLogin(owner);
    }
}
