/*
 * Timer task that hides its widget and repaints it once more than 2000 ms have passed since it was
 * shown. It returns true when no show time is recorded or when it hides the widget, and false
 * while it is still waiting.
 */
package unnamed;

final class TimeoutTask implements WorkTask {
    private TimedWidget owner;

    TimeoutTask(TimedWidget owner) {
        this.owner = owner;
    }

    public final boolean isActive() {
        if (TimedWidget.getShownAt(this.owner) == 0L) {
            return true;
        }
        if (System.currentTimeMillis() - TimedWidget.getShownAt(this.owner) > 2000L) {
            TimedWidget.hide(this.owner);
            this.owner.repaint();
            return true;
        }
        return false;
    }
}
