/*
 * Fills its ScrollPane and, after laying out its children, reports view and content sizes to the
 * pane so the pane knows its scroll range. The scroll offset is applied only when painting, hit
 * testing and reporting absolute positions. Children therefore keep unscrolled coordinates in
 * their left and top fields.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

// ScrollPane 的内容层: 铺满面板, 按面板的滚动位置平移绘制子控件, 并把内容大小告诉面板
final class ScrollWindow extends Widget {
    private final ScrollPane pane;

    ScrollWindow(ScrollPane pane, String name) {
        super(name);
        this.pane = pane;
    }

    public void computeLayout(Widget parent) {
        this.setBounds(0, 0, parent.getWidth2(), parent.getHeight2());
    }

    public void layoutChildren() {
        super.layoutChildren();
        int w = 0;
        int h = 0;
        for (Widget c = this.getFirstChild(); c != null; c = c.nextSibling) {
            if (c.isVisible()) {
                // Content size is the farthest right and bottom edge among visible children,
                // measured from this layer's origin; hidden children do not enlarge it.
                w = Math.max(w, c.left + c.width);
                h = Math.max(h, c.top + c.height);
            }
        }
        ScrollPane.setViewWidth(this.pane, this.width);
        ScrollPane.setViewHeight(this.pane, this.height);
        ScrollPane.setContentWidth(this.pane, w);
        ScrollPane.setContentHeight(this.pane, h);
        // The threshold is a third of the view along the scroll axis, never below 1; a vertical
        // view 100 pixels high gives 33.
        ScrollPane.setThreshold(this.pane, Math.max(1, (ScrollPane.isHorizontal(this.pane) ? this.width : this.height) / 3));
        // 内容变了 (列表加减了行): 滚动位置留在内容中; 焦点在本层中时滚到看得见它 (焦点可能在布局之前给的)
        this.pane.setScrollX(ScrollPane.getScrollX(this.pane));
        this.pane.setScrollY(ScrollPane.getScrollY(this.pane));
        FocusManager focus = this.getHandler();
        Widget current = focus != null ? focus.getCurrent() : null;
        if (current != null && UiManager.findLayer(current) == this.pane) {
            this.pane.scrollToChild(current, false);
        }
    }

    // 内容在屏幕上的位置随滚动移动 (按方向键找下一个焦点时按看到的位置比较)
    public int getAbsoluteLeft() {
        return super.getAbsoluteLeft() - ScrollPane.getScrollX(this.pane);
    }

    public int getAbsoluteTop() {
        return super.getAbsoluteTop() - ScrollPane.getScrollY(this.pane);
    }

    // 点到的子控件按滚动后的位置找
    public Widget hitTest(int x, int y) {
        int sx = ScrollPane.getScrollX(this.pane);
        int sy = ScrollPane.getScrollY(this.pane);
        // With scroll y 40, a tap at y 10 is tested as y 50, and the layer's rectangle shifts by
        // the same amount, so the tap still falls inside it.
        return this.hitTestRect(x + sx, y + sy, this.left + sx, this.top + sy, this.width, this.height);
    }

    protected void paintChildren(Graphics g) {
        int sx = ScrollPane.getScrollX(this.pane);
        int sy = ScrollPane.getScrollY(this.pane);
        // The translation is undone afterwards so later painting uses the original origin.
        g.translate(-sx, -sy);
        super.paintChildren(g);
        g.translate(sx, sy);
    }
}
