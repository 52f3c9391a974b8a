/*
 * Each tick shifts the label's textX by its scroll direction and reverses the direction once textX
 * reaches minX or maxX, giving a back-and-forth motion.
 */
package unnamed;

// Label 文字过长时的来回滚动任务
final class ScrollTask implements Task {
    private final Label label;
    private final int minX;
    private final int maxX;

    ScrollTask(Label label, int minX, int maxX) {
        this.label = label;
        this.minX = minX;
        this.maxX = maxX;
    }

    public boolean tick(int id) {
        if (!this.label.isShown()) {
            // Returning true ends the task; this is the only path that does so, taken once the
            // label is no longer shown.
            return true;
        }
        this.label.textX -= Label.getScrollDir(this.label);
        if (this.label.textX <= this.minX || this.label.textX >= this.maxX) {
            Label.negateScrollDir(this.label);
        }
        this.label.relayout();
        return false;
    }

    public void reset(int id) {
    }
}
