package unnamed;

final class ActionTask implements ResultCallback {
    private TimedWidget owner;

    ActionTask(TimedWidget owner) {
        this.owner = owner;
    }

    public final boolean isActive() {
        App.runAction(App.createAction(TimedWidget.getAction(this.owner), this.owner));
        return true;
    }
}
