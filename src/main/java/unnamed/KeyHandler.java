/*
 * Tracks the focused widget under an owner and moves focus through the owner's descendants in
 * pre-order. setFocusItem is the single point that notifies the old and new widgets and asks the
 * enclosing event sink to scroll. Key events bubble from the focused widget up to the owner before
 * unclaimed navigation keys move focus; touch events bubble up from the widget that was hit.
 */
package unnamed;

/**
 * 页面或弹出框的焦点管理: 上下键在可获得焦点的控件间移动, 其余按键交给有焦点的控件
 */
public class KeyHandler {
    public final Widget2 owner;
    // 到头后是否回到另一头
    public boolean focusLoop;
    public Widget2 focusedItem;

    public KeyHandler(Widget2 owner, boolean focusLoop) {
        this.owner = owner;
        this.focusLoop = focusLoop;
    }

    public final void setFocusItem(Widget2 item) {
        if (this.focusedItem == item) {
            return;
        }
        Widget2 old = this.focusedItem;
        this.focusedItem = item;
        // The old widget is notified with 31 before the new one gets 30, and the owner repaints
        // once after both.
        if (old != null) {
            old.handleSoftKey((byte) 31);
        }
        if (item != null) {
            item.handleSoftKey((byte) 30);
            EventSink sink = Display2.findSink(item);
            if (sink != null) {
                sink.takeFocus(item, true);
            }
        }
        this.owner.repaint();
    }

    public final void setFocused(Widget2 item) {
        this.setFocusItem(item);
    }

    private static boolean canFocus(Widget2 w) {
        return w.isFocusable() && w.isVisible() && w.isEnabled();
    }

    // 按树的顺序, from 之后 (forward) 或之前的下一个可获得焦点的控件
    private Widget2 nextFocusable(Widget2 from, boolean forward) {
        Widget2 found = null;
        // With from null, the forward search returns the first focusable widget and the backward
        // search returns the last one.
        boolean passed = from == null;
        for (Widget2 w = first(this.owner); w != null; w = following(w)) {
            if (w == from) {
                if (forward) {
                    passed = true;
                    continue;
                }
                // Going backward, found holds the last focusable widget seen before from.
                return found;
            }
            if (canFocus(w)) {
                if (forward && passed) {
                    return w;
                }
                found = w;
            }
        }
        return forward ? null : found;
    }

    private static Widget2 first(Widget2 root) {
        return root.focusChild;
    }

    // 先序遍历 owner 的子孙
    private Widget2 following(Widget2 w) {
        if (w.focusChild != null) {
            return w.focusChild;
        }
        // Climbs until some ancestor has a next sibling, stopping at owner so the walk never
        // leaves its subtree.
        for (; w != null && w != this.owner; w = w.parent) {
            if (w.nextSibling != null) {
                return w.nextSibling;
            }
        }
        return null;
    }

    // 焦点移到下一个 (forward) 或上一个控件, 移动了返回 true
    public final boolean handleFocus(boolean forward, Widget2 from) {
        Widget2 start = from != null ? from : this.focusedItem;
        Widget2 next = this.nextFocusable(start, forward);
        // Wrap-around example: with focus on the last of A, B and C, moving forward finds nothing,
        // so the search restarts from the beginning and picks A.
        if (next == null && this.focusLoop && start != null) {
            next = this.nextFocusable(null, forward);
        }
        // Returns false when the only focusable widget is the current one.
        if (next == null || next == start) {
            return false;
        }
        this.setFocusItem(next);
        return true;
    }

    public final void focusFirst() {
        this.setFocusItem(this.nextFocusable(null, true));
    }

    public void reset() {
        this.focusFirst();
    }

    // 按键: 先给有焦点的控件和它的祖先, 没人要的上下键移动焦点
    public boolean handleKey(byte type, int keyCode) {
        for (Widget2 w = this.focusedItem; w != null; w = w.parent) {
            if (w.handleKeyPress(type, keyCode)) {
                return true;
            }
            if (w == this.owner) {
                break;
            }
        }
        // With nothing focused, only the owner sees the key.
        if (this.focusedItem == null && this.owner.handleKeyPress(type, keyCode)) {
            return true;
        }
        // Types 10 and 12 move focus backward with key code 1 and forward with key code 2.
        if (type == 10 || type == 12) {
            if (keyCode == 1) {
                return this.handleFocus(false, null);
            } else if (keyCode == 2) {
                return this.handleFocus(true, null);
            }
        }
        return false;
    }

    // 触屏: 交给 (x, y) 处的控件和它的祖先; x, y 为屏幕坐标
    public boolean handleKey(byte type, int x, int y) {
        // The hit test uses owner-local coordinates, while each widget's handleKey still receives
        // the original screen coordinates.
        Widget2 hit = this.owner.hitTest(x - this.owner.getScreenX(), y - this.owner.getScreenY());
        for (Widget2 w = hit; w != null; w = w.parent) {
            if (w.handleKey(type, x, y)) {
                return true;
            }
            if (w == this.owner) {
                break;
            }
        }
        return false;
    }

    // 没有控件处理的按键
    public boolean handleFallbackKey(byte type, int keyCode) {
        return false;
    }

    public final boolean handleSelectKey(byte type, int keyCode) {
        return this.handleKey(type, keyCode);
    }
}
