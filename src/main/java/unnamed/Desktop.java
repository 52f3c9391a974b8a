/*
 * Root of the widget tree. It holds one current screen as its direct child, a separate
 * FormHistoryTracker layer for forms and popups pushed above the screen, and a DragHandle for
 * carrying a widget under the pointer. The shared history stack records forms attached to the
 * tracker. getTopForm reads the last form on that stack, or falls back to the form seen when the
 * screen was attached. Painting draws the screen first, then a line pattern when the topmost
 * tracker child has a color, and finally the tracker layer, so popups stay above the shaded
 * screen.
 */
package unnamed;

import java.util.Stack;

import javax.microedition.lcdui.Graphics;

public final class Desktop extends Widget2 {
    public Desktop() {
        super("desktop");
        this.history = new Stack();
        this.lastForm = null;
        // The tracker gets this desktop so its children resolve getRoot to it and can push their
        // forms onto history.
        this.formTracker = new FormHistoryTracker(this);
        this.dragHandle = new DragHandle(this);
    }

    public final void layout(int x, int y, int width, int height) {
        super.layout(x, y, width, height);
        // The tracker is not a regular child, because attachChild here attaches nothing, so it
        // must be laid out explicitly over the same full area.
        this.formTracker.layout(x, y, width, height);
    }

    public final boolean isFullScreen() {
        return true;
    }

    public final boolean isOpaque() {
        return true;
    }

    public final Desktop getRoot() {
        return this;
    }

    /**
     * Replaces the single screen. It detaches the old one and closes open menus. The new screen's
     * Updatable goes to the display only when an old screen existed. Passing null just removes the
     * current screen.
     */
    public final void setCurrentScreen(Item2 d) {
        if (this.currentScreen != d) {
            if (this.currentScreen != null) {
                this.currentScreen.detach();
            }

            Menu2.closeOpenMenus();
            Updatable updatable;
            if (d != null && (updatable = d.getUpdatable()) != null && this.currentScreen != null) {
                Display2.getCurrent().setCurrent(updatable);
            }
            this.currentScreen = d;
            if (d != null) {
                // Calls super because this class overrides attachChild to do nothing.
                super.attachChild(d);
            }
        }
    }

    /**
     * Searches the screen subtree first and then the overlay layer, so a name found in both
     * resolves to the screen's widget.
     */
    public final Widget2 findItem(String name) {
        Widget2 binding;
        if ((binding = super.findItem(name)) == null) {
            binding = this.formTracker.findItem(name);
        }

        return binding;
    }

    public final KeyHandler getActiveForm() {
        return null;
    }

    public final KeyHandler getTopForm() {
        // With an empty history, the form captured by onAttached from the screen is returned,
        // which may be null.
        return this.history.isEmpty() ? this.lastForm : (KeyHandler)this.history.lastElement();
    }

    public final Updatable getLayout() {
        return LayoutKind.NONE;
    }

    public final Updatable getLayoutData() {
        return null;
    }

    public final Padding getNormalStyle() {
        return normalStyle;
    }

    public final Padding getFocusedStyle() {
        return focusedStyle;
    }

    public final Padding getDisabledStyle() {
        return disabledStyle;
    }

    public final void dragTo(Widget2 widget, int x, int y) {
        if (widget != null) {
            this.dragHandle.dragTo(widget, x, y);
        }

    }

    public final Widget2 getDragItem() {
        return this.dragHandle.focusChild;
    }

    /**
     * With move true, the dragged widget goes back to the parent it had when the drag began.
     * Otherwise it is only detached, so a caller such as DndContainer can attach it elsewhere.
     * Returns the dragged widget or null.
     */
    public final Widget2 takeFocusItem(boolean move) {
        Widget2 m = this.dragHandle.focusChild;
        Widget2 d = this.dragHandle.activeWidget;
        if (move && d != null) {
            d.attachChild(m);
        } else if (m != null) {
            m.detach();
        }

        return m;
    }

    public final void pushForm(Widget2 f) {
        // Forms go into the tracker layer, whose onAttached pushes them onto history.
        this.formTracker.attachChild(f);
    }

    // 浮层控件按它的 Placement 显示
    public final void anchorTo(Widget2 widget) {
        this.pushForm(widget);
    }

    public final Widget2 attachChild(Widget2 widget) {
        // Attaches nothing and returns null: children enter only through setCurrentScreen,
        // pushForm or anchorTo.
        return null;
    }

    public final void clearAll() {
        KeyHandler top = this.getTopForm();
        if (top != null) {
            // The top form drops its focus before the history is emptied, while getTopForm can
            // still find it. After that the screen is removed.
            top.setFocusItem(null);
        }
        this.history.removeAllElements();
        this.setCurrentScreen(null);
    }

    public final void onItemAdded(Widget2 widget) {
        super.onItemAdded(widget);
        Display2.getCurrent().refresh();
    }

    public final void onShow() {
        this.refresh();
    }

    protected final void refresh() {
        super.refresh();
        this.formTracker.refresh();
    }

    protected final void requestRepaint(int x, int y, int width, int height) {
        Display2.getCurrent().requestRepaint(x, y, width, height);
    }

    public final void paint(Graphics g) {
        // Only a desktop without a parent fills its whole area before painting children.
        if (this.getParent() == null) {
            g.setColor(16777215);
            g.fillRect(0, 0, this.width, this.height);
        }

        super.paint(g);
        Color paterColor;
        // pty is the shaded height. It shrinks by the soft-key bar height when the top popup
        // descends, through nested MenuPopups, from a menu placed in a BottomBar, so the bar stays
        // unshaded.
        if (this.formTracker.lastChild != null && (paterColor = this.formTracker.lastChild.getColor()) != null) {
            int pty = this.height;
            if (this.formTracker.lastChild instanceof MenuPopup) {
                MenuPopup p = (MenuPopup)this.formTracker.lastChild;

                // Walks up the popup chain: from each popup to its owner menu, continuing only
                // while that owner sits inside another MenuPopup.
                for(Widget2 owner = null; p != null; p = (MenuPopup)owner.parent) {
                    owner = p.getOwnerMenu();
                    if (owner.parent instanceof BottomBar) {
                        if (this.currentScreen != null && this.currentScreen.softKeys != null) {
                            pty -= this.currentScreen.getBar().height;
                        }
                        break;
                    }

                    if (owner == null || !(owner.parent instanceof MenuPopup)) {
                        break;
                    }
                }

            }

            // Lines are 2 pixels apart. With width 240 and pty 320, major is 320 and minor is 240.
            // The first loop draws (i,0)-(0,i) for i from 0 to 318 and ends with i at 320. The
            // second loop draws (320,j)-(j,320) for j from 0 to 238.
            int major = Math.max(this.width, pty);
            int minor = Math.min(this.width, pty);
            g.setColor(paterColor.getRgb());

            int i;
            for(i = 0; i < major; i += 2) {
                g.drawLine(i, 0, 0, i);
            }

            for(int j = 0; j < minor; j += 2) {
                g.drawLine(i, j, j, i);
            }
        }

        this.formTracker.paint(g);
    }

    public final void paintOverlay(Graphics g) {
        this.paintChildren(g);
    }

    protected final void onAttached(Widget2 widget) {
        // Remembers the form of a directly attached child, which is the screen. Any detach clears
        // it again.
        KeyHandler f = widget.getActiveForm();
        if (f != null) {
            this.lastForm = f;
        }

    }

    protected final void onDetached(Widget2 widget) {
        this.lastForm = null;
    }

    Item2 currentScreen;
    /**
     * Placement of the DragHandle; its offsets are rewritten on every drag move.
     */
    final Placement rootArea = new Placement(null, -1, -1);
    /**
     * Forms in overlay order, pushed and removed by FormHistoryTracker; the last element is the
     * top form.
     */
    final Stack history;
    private KeyHandler lastForm;
    final FormHistoryTracker formTracker;
    private final DragHandle dragHandle;

}
