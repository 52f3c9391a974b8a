/*
 * Timer widget: when it is attached to a parent, it records the attach time and gives
 * TaskScheduler one task. That task is an ActionTask if an action attribute was set, otherwise a
 * TimeoutTask. The static accessors let those tasks read the action and the time, and hide zeroes
 * the time and makes the widget invisible.
 */
package unnamed;

/**
 * 定时控件: 显示 2 秒后自动隐藏 (TimeoutTask), 或到时执行 action 属性的动作 (ActionTask)
 */
public final class TimedWidget extends Widget2 {
    private String action;
    private long shownAt;

    public TimedWidget() {
        super("timer");
    }

    public final boolean setAttribute(String name, String value) {
        if ("action".equals(name)) {
            this.action = value;
            return true;
        }
        return super.setAttribute(name, value);
    }

    public final void onChildFocus(Widget2 parent) {
        this.shownAt = System.currentTimeMillis();
        TaskScheduler.instance.addTask(this.action != null ? (WorkTask) new ActionTask(this) : new TimeoutTask(this));
    }

    static String getAction(TimedWidget w) {
        return w.action;
    }

    static long getShownAt(TimedWidget w) {
        return w.shownAt;
    }

    static void hide(TimedWidget w) {
        w.shownAt = 0L;
        w.setVisible(false);
    }
}
