/*
 * Tracks which widget in one tree has focus. A change notifies the old and new widgets and scrolls
 * the new one into view. Keys go first to the focused widget. Next, the tree is visited and the
 * first registered widget that claims the pressed key runs its action. Last, arrow keys move
 * focus, either by direction or, when allowed, by wrapping to the tree's first widget in the
 * search order.
 */
package unnamed;

import java.util.Vector;

// 焦点管理: 记录一棵控件树中有焦点的控件, 按键在控件间移动焦点, 并执行控件登记的按键动作
public class FocusManager {
    private final Widget root;
    /**
     * When wrap is false, focus stops at the last widget it can reach instead of restarting from
     * the root. The root is still used when nothing is focused.
     */
    private final boolean wrap;
    private Widget current;
    // 登记了按键动作的控件
    private final Vector pending = new Vector();

    public FocusManager(Widget root, boolean wrap) {
        this.root = root;
        this.wrap = wrap;
    }

    public Widget getCurrent() {
        return this.current;
    }

    public Widget getFocused() {
        return this.current;
    }

    public void setCurrent(Widget widget) {
        // Setting the same widget again sends no commands. Otherwise the old widget gets command
        // 31 before the new one gets command 30, and each is invalidated so its look can change.
        if (this.current == widget) {
            return;
        }
        Widget old = this.current;
        this.current = widget;
        if (old != null) {
            old.handleCommand((byte) 31);
            old.invalidate();
        }
        if (widget != null) {
            widget.handleCommand((byte) 30);
            widget.invalidate();
            ScrollPane pane = UiManager.findLayer(widget);
            if (pane != null) {
                pane.scrollToChild(widget, false);
            }
        }
    }

    // 焦点回到第一个可获得焦点的控件
    public void reset() {
        // If the tree has no focusable widget, this sets the current widget to null.
        this.setCurrent(this.root.findNextFocus(this.root, null, null, true, null, false, true, false));
    }

    public void addPending(Widget widget) {
        if (!this.pending.contains(widget)) {
            this.pending.addElement(widget);
        }
    }

    // 内容重新填过后 (Npc 对话框加好选项): 焦点回到第一个可获得焦点的控件
    public void applyBinding(boolean force) {
        // The visit runs before reset, so the reset searches the tree as just refilled.
        this.root.visit(this, force);
        this.reset();
    }

    // 按顺序 (direction 为 null) 或按方向移动焦点
    public void moveFocus(boolean forward, Anchor direction) {
        Widget next = null;
        if (this.current != null && this.current.isShown()) {
            next = this.current.findNextFocus(null, this.current, null, forward, direction, false, false, true);
            // A candidate found outside this manager's root is rejected, so focus never leaves the
            // tree.
            if (next != null && !isInside(next, this.root)) {
                next = null;
            }
        }
        // With no candidate, a wrapping search, or one with nothing focused, searches from the
        // root in the same order but without a direction.
        if (next == null && (this.wrap || this.current == null)) {
            next = this.root.findNextFocus(this.root, null, null, forward, null, false, true, false);
        }
        if (next != null) {
            this.setCurrent(next);
        }
    }

    private static boolean isInside(Widget w, Widget ancestor) {
        for (; w != null; w = w.parent) {
            if (w == ancestor) {
                return true;
            }
        }
        return false;
    }

    // type: 10 按下, 11 松开, 12 连按; code: 1 上, 2 下, 4 左, 8 右, 16 确定
    public boolean handleKey(byte type, int code) {
        if (this.current != null && this.current.isShown() && this.current.handleKey(type, code)) {
            return true;
        }
        // The tree is visited on every key that the focused widget does not take, before the
        // registered widgets are scanned.
        this.root.visit(this, false);
        for (int i = 0; i < this.pending.size(); ++i) {
            Widget w = (Widget) this.pending.elementAt(i);
            // 确定键只给有焦点的控件, 其它键给登记了这个键的控件
            boolean other = code == 16 && w != this.current && w.isFocusable();
            // Only presses (type 10) run actions. Widgets are tried in the order they were first
            // registered and the first match wins.
            if (type == 10 && !other && w.isShown() && w.hasActionOfType((byte) 10) && w.hasAction(code, (byte) 10)) {
                w.runAction(code);
                return true;
            }
        }
        // Press and repeat both move focus: up and left search backwards, down and right forwards.
        // These keys are reported as handled even when no widget takes the focus.
        if (type == 10 || type == 12) {
            switch (code) {
                case 1:
                    this.moveFocus(false, Anchor.TOP);
                    return true;
                case 2:
                    this.moveFocus(true, Anchor.BOTTOM);
                    return true;
                case 4:
                    this.moveFocus(false, Anchor.LEFT);
                    return true;
                case 8:
                    this.moveFocus(true, Anchor.RIGHT);
                    return true;
            }
        }
        return false;
    }
}
