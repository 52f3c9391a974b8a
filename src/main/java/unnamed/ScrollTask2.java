/*
 * Scheduled task that slides a ScrollingText's text one pixel per run between minX and maxX,
 * reversing direction at the bounds. It moves and repaints the text only while the owner is shown.
 * It returns whether the owner is not yet disposed.
 */
package unnamed;

final class ScrollTask2 implements WorkTask {
    private ScrollingText owner;
    private final int minX;
    private final int maxX;

    ScrollTask2(ScrollingText owner, int minX, int maxX) {
        this.owner = owner;
        this.minX = minX;
        this.maxX = maxX;
    }

    public final boolean isActive() {
        if (this.owner.isShown()) {
            // The direction flips only once textX is already outside the range, so the text
            // travels one pixel past each bound before it turns back.
            if (this.owner.textX < minX || this.owner.textX > maxX) {
                ScrollingText.setScrollDirection(this.owner, -ScrollingText.getScrollDirection(this.owner));
            }
            this.owner.textX += ScrollingText.getScrollDirection(this.owner);
            this.owner.repaint();
        }
        return !this.owner.isDisposed();
    }
}
