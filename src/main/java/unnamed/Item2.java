/*
 * A full-screen page whose children stack top to bottom, with an optional soft-key bar pinned to
 * the bottom. Layout sizes the bar at the bottom and stacks the other visible children at their
 * measured heights. Painting and hit testing shift the content by scrollY while leaving the bar
 * unscrolled, and takeFocus adjusts scrollY. When the bar is a BottomBar, soft-key presses go to
 * its matching item, and subclasses get the first chance through handleMenuCommand.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * 页面 (screen): 占满 Desktop, 内容由上到下排列, 放不下时随焦点上下滚动; 底部可有软键条 (softkeys)
 */
public class Item2 extends Widget2 implements EventSink {
    // 软键条
    Widget2 softKeys;
    private final KeyHandler keyHandler;
    private int scrollY;

    public Item2(String name) {
        super(name);
        this.keyHandler = new KeyHandler(this, false);
    }

    public String getName() {
        return "screen";
    }

    public final KeyHandler getKeyHandler() {
        return this.keyHandler;
    }

    public final Widget2 getBar() {
        return this.softKeys;
    }

    // 换到本页的转场
    public final Updatable getUpdatable() {
        return null;
    }

    public final boolean isOpaque() {
        return true;
    }

    public final Widget2 addChild(Widget2 child) {
        // Any child named softkeys becomes the bar, but it is still added as a normal child, so
        // the layout and paint loops skip it explicitly.
        if ("softkeys".equals(child.getName())) {
            this.softKeys = child;
        }
        return super.addChild(child);
    }

    // 显示为当前页面, 焦点在第一个控件
    public final void show() {
        // Switching the screen and picking the first focus happen under the display lock; the
        // refresh runs after the lock is released.
        synchronized (Display2.LOCK) {
            Display2.getCurrent().getDesktop().setCurrentScreen(this);
            if (this.keyHandler.focusedItem == null) {
                this.keyHandler.focusFirst();
            }
        }
        Display2.getCurrent().refresh();
    }

    public final void activate() {
        this.show();
    }

    protected final Object getStyleProperty(String name) {
        return "padding".equals(name) ? Widget2.DEFAULT_PADDING : super.getStyleProperty(name);
    }

    public final Updatable getBackground() {
        return BackgroundFill.INSTANCE;
    }

    public final Color getBackgroundColor() {
        Color c = super.getBackgroundColor();
        return c != null ? c : new Color(0xFFFFFF);
    }

    protected void layoutSelf() {
        int barH = 0;
        if (this.softKeys != null) {
            // The bar is measured at full width and placed at the bottom; e.g. a page height of
            // 320 with a 40-high bar puts it at y 280.
            barH = this.softKeys.measure(this.width).height;
            this.softKeys.layout(0, this.height - barH, this.width, barH);
        }
        Padding p = this.getPadding();
        int w = this.width - p.left - p.right;
        int cy = p.top;
        for (Widget2 c = this.focusChild; c != null; c = c.nextSibling) {
            if (c != this.softKeys && c.isVisible()) {
                Size s = c.measure(w);
                Alignment a = c.getAlignment() != null ? c.getAlignment() : Alignment.FILL;
                // When horizontal is 3 the child takes the whole inner width; otherwise it takes
                // its measured width, capped at that width.
                int cw = a.horizontal == 3 ? w : Math.min(w, s.width);
                c.layout(p.left + a.offsetX(w, cw), cy, cw, s.height);
                cy += s.height;
            }
        }
        this.layoutDirty = false;
    }

    private int contentHeight() {
        return this.height - (this.softKeys != null ? this.softKeys.height : 0);
    }

    protected final void paintChildren(Graphics g) {
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        // The clip is narrowed to the area above the bar and the content is shifted up by scrollY;
        // both are restored afterwards so the bar draws unscrolled.
        g.clipRect(0, 0, this.width, this.contentHeight());
        g.translate(0, -this.scrollY);
        for (Widget2 w = this.focusChild; w != null; w = w.nextSibling) {
            if (w != this.softKeys) {
                w.draw(g);
            }
        }
        g.translate(0, this.scrollY);
        g.setClip(cx, cy, cw, ch);
        if (this.softKeys != null) {
            this.softKeys.draw(g);
        }
    }

    public final Widget2 hitTest(int x, int y) {
        if (this.softKeys != null && y >= this.softKeys.y) {
            Widget2 hit = this.softKeys.hitTest(x - this.softKeys.x, y - this.softKeys.y);
            return hit != null ? hit : this;
        }
        // Content hits add scrollY to turn the on-screen y into the content y.
        return super.hitTest(x, y + this.scrollY);
    }

    // 滚动让 widget 可见
    public final void takeFocus(Widget2 widget, boolean scroll) {
        int top = 0;
        // Sums the y offsets up the parent chain to get the widget's top in page content
        // coordinates.
        for (Widget2 w = widget; w != null && w != this; w = w.parent) {
            top += w.y;
        }
        int visible = this.contentHeight();
        // Scrolls only as far as needed; e.g. scrollY 0, visible 280, top 300 and height 40 give
        // scrollY 60. A widget above the view gets its top aligned to the view top.
        if (top < this.scrollY) {
            this.scrollY = top;
        } else if (top + widget.height > this.scrollY + visible) {
            this.scrollY = Math.max(0, top + widget.height - visible);
        }
        this.repaint();
    }

    public final boolean handleKey(byte key, int x, int y) {
        return false;
    }

    // 软键: 执行软键条上对应的项
    public boolean handleKeyPress(byte action, int keyCode) {
        if (action == 10 && (keyCode == 32 || keyCode == 64) && this.softKeys instanceof BottomBar) {
            Widget2 item = ((BottomBar) this.softKeys).itemFor(keyCode);
            if (item instanceof ActionElement) {
                // handleMenuCommand gets the first chance, receiving the item only when it is a
                // Menu2; otherwise the item's own action fires.
                return this.handleMenuCommand(item instanceof Menu2 ? (Menu2) item : null, true, false)
                        || ((ActionElement) item).fireAction();
            }
        }
        return false;
    }

    // 软键菜单的命令, 处理了返回 true
    protected boolean handleMenuCommand(Menu2 menu, boolean keyPress, boolean softKey) {
        return false;
    }
}
