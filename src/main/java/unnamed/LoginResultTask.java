/*
 * Timer task that feeds a held login reply back into LoginController.onResult once the
 * three-second minimum has passed.
 */
package unnamed;

import java.util.TimerTask;

final class LoginResultTask extends TimerTask {

    private LoginController owner;

    private final Message result;

    LoginResultTask(LoginController loginFrame, Message realResult) {
        this.owner = loginFrame;
        this.result = realResult;
    }

    public final void run() {
        owner.onResult(result);
    }
}
