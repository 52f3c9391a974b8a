/*
 * Whenever the bar moves, it multiplies the fixed-point value returned by markDirty by the pane's
 * scrollable range (content size minus view size) along the pane's axis, sets that scroll offset,
 * then relays out the pane.
 */
package unnamed;

// ScrollPane 的滚动条: 拖动时按滚动条位置滚动面板
final class ScrollPager extends ScrollBar {
    private final ScrollPane pane;

    ScrollPager(ScrollPane pane) {
        this.pane = pane;
    }

    protected void onMoved() {
        if (ScrollPane.isHorizontal(this.pane)) {
            this.pane.setScrollX(FixedPoint.multiply(this.markDirty(), ScrollPane.getContentWidth(this.pane) - ScrollPane.getViewWidth(this.pane)));
        } else {
            this.pane.setScrollY(FixedPoint.multiply(this.markDirty(), ScrollPane.getContentHeight(this.pane) - ScrollPane.getViewHeight(this.pane)));
        }
        this.pane.relayout();
    }
}
