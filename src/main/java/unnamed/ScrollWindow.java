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
                w = Math.max(w, c.left + c.width);
                h = Math.max(h, c.top + c.height);
            }
        }
        ScrollPane.setViewWidth(this.pane, this.width);
        ScrollPane.setViewHeight(this.pane, this.height);
        ScrollPane.setContentWidth(this.pane, w);
        ScrollPane.setContentHeight(this.pane, h);
        ScrollPane.setThreshold(this.pane, Math.max(1, (ScrollPane.isHorizontal(this.pane) ? this.width : this.height) / 3));
    }

    protected void paintChildren(Graphics g) {
        int sx = ScrollPane.getScrollX(this.pane);
        int sy = ScrollPane.getScrollY(this.pane);
        g.translate(-sx, -sy);
        super.paintChildren(g);
        g.translate(sx, sy);
    }
}
