/*
 * Floating carrier for a dragged widget. dragTo moves the widget into it, centred on the pointer
 * through the desktop's rootArea, and attaching a child puts the handle into the overlay layer.
 * Later key events recenter it. When the widget leaves, the handle forgets the source parent and
 * detaches itself.
 */
package unnamed;

final class DragHandle extends Widget2 {
    Widget2 activeWidget;
    private Desktop desktop;

    private DragHandle(Desktop desktop, byte b) {
        this.desktop = desktop;
    }

    public final Updatable getLayoutData() {
        return this.desktop.rootArea;
    }

    protected final void dragTo(Widget2 w, int x, int y) {
        // One drag at a time: a dragTo while a widget is already held is ignored.
        if (this.focusChild == null) {
            this.desktop.rootArea.offsetX = x - w.width / 2;
            this.desktop.rootArea.offsetY = y - w.height / 2;
            this.activeWidget = w.parent;
            super.attachChild(w);
        }
    }

    /**
     * Returns the handle without adding anything, so only dragTo can give it a child.
     */
    public final Widget2 attachChild(Widget2 widget) {
        return this;
    }

    public final boolean handleKey(byte key, int x, int y) {
        this.desktop.rootArea.offsetX = x - this.width / 2;
        this.desktop.rootArea.offsetY = y - this.height / 2;
        this.requestLayout();
        return true;
    }

    protected final void onAttached(Widget2 widget) {
        this.desktop.formTracker.attachChild(this);
    }

    protected final void onDetached(Widget2 widget) {
        this.activeWidget = null;
        this.detach();
    }

    DragHandle(Desktop desktop) {
        this(desktop, (byte) 0);
    }
}
