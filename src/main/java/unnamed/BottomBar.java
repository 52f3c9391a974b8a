/*
 * Soft-key bar that spans the full width. Each child is measured at half the width and placed at
 * the left or right edge, and itemFor maps a soft key back to the child on that side. Which side
 * the first item takes depends on whether the bar belongs to a PopupBox and on
 * Display2.swapSoftKeys.
 */
package unnamed;

// 软键条: 两项分放左右; 页面的第一项在左软键, 弹出框的第一项在右软键 (软键对调时相反)
final class BottomBar extends Widget2 {
    private final PopupBox owner;

    BottomBar(PopupBox owner, String name) {
        super(name);
        this.owner = owner;
    }

    public final Updatable getLayout() {
        return LayoutKind.INSTANCE;
    }

    public final Updatable getBackground() {
        return BackgroundFill.INSTANCE;
    }

    public final Size getPreferredSize(int maxWidth) {
        int h = 0;
        for (Widget2 w = this.focusChild; w != null; w = w.nextSibling) {
            h = Math.max(h, w.measure(maxWidth / 2).height);
        }
        // Height is the tallest child plus a 1-pixel margin above and below.
        return new Size(maxWidth, h + 2);
    }

    protected final void layoutSelf() {
        // firstRight is true for a popup bar without swapped keys, or for a page bar with swapped
        // keys. Popup children are PopupItems carrying their own first flag, while page bars treat
        // the first child as the first item.
        boolean firstRight = (this.owner != null) != Display2.swapSoftKeys;
        for (Widget2 w = this.focusChild; w != null; w = w.nextSibling) {
            Size s = w.measure(this.width / 2);
            boolean first = this.owner != null ? ((PopupItem) w).first : w == this.focusChild;
            boolean right = first == firstRight;
            w.layout(right ? this.width - s.width - 1 : 1, 1, s.width, s.height);
        }
        this.layoutDirty = false;
    }

    // 页面的软键项不参与焦点移动
    protected final void onAttached(Widget2 child) {
        if (this.owner == null && child instanceof FocusableItem) {
            ((FocusableItem) child).setFocusable(false);
        }
    }

    // 按软键取项: 32 左软键, 64 右软键
    final Widget2 itemFor(int keyCode) {
        boolean firstRight = (this.owner != null) != Display2.swapSoftKeys;
        boolean first = (keyCode == 64) == firstRight;
        // Only the first two children can be reached; the second is focusChild.nextSibling, which
        // is null for a single-item bar.
        return first ? this.focusChild : this.focusChild != null ? this.focusChild.nextSibling : null;
    }
}
