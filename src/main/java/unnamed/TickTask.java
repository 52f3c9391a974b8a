/*
 * Animates an ImageWidget: each tick advances its image one frame and relays out the widget,
 * returning true to end the task once the widget stops being shown.
 */
package unnamed;

// ImageWidget 的动画任务: 控件显示时每个周期推进一帧
final class TickTask implements Task {
    private final ImageWidget widget;

    TickTask(ImageWidget widget) {
        this.widget = widget;
    }

    public boolean tick(int id) {
        if (!this.widget.isShown()) {
            return true;
        }
        ImageWidget.getImage(this.widget).nextFrame();
        this.widget.relayout();
        return false;
    }

    public void reset(int id) {
    }
}
