/*
 * Task that, each time it runs, posts an event built from its widget's action, then returns true.
 */
package unnamed;

final class ActionTask implements WorkTask {
    private TimedWidget owner;

    ActionTask(TimedWidget owner) {
        this.owner = owner;
    }

    public final boolean isActive() {
        Display2.postEvent(Display2.createEvent(TimedWidget.getAction(this.owner), this.owner));
        return true;
    }
}
