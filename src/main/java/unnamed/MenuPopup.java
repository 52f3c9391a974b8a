/*
 * Drop-down list for a Menu2 entry. It borrows the entry's visibility and places itself above a
 * given point inside the desktop. Before clearing its items, it closes open submenus. A
 * PopupKeyHandler, built with this popup as its owner, drives focus.
 */
package unnamed;

public final class MenuPopup extends ListContainer {
    private final KeyHandler keyHandler;
    private Menu2 menuEntry;
    private final Placement placement;

    public MenuPopup(Menu2 menuEntry) {
        super("menupopup");
        this.menuEntry = menuEntry;
        // Filled in by positionAt and handed out as this popup's layout data.
        this.placement = new Placement(null, -1, -1);
        this.keyHandler = new PopupKeyHandler(this, this);
    }

    public final Menu2 getMenuEntry() {
        return this.menuEntry;
    }

    public final Menu2 getOwnerMenu() {
        return this.menuEntry;
    }

    public final KeyHandler getKeyHandler() {
        return this.keyHandler;
    }

    public final Updatable getLayoutData() {
        return this.placement;
    }

    public final boolean isVisible() {
        return this.menuEntry.isVisible();
    }

    public final void positionAt(Desktop bounds, int i, int i2) {
        if (bounds != null) {
            int width = bounds.width;
            int height = bounds.height;
            Size measure = measure(width);
            int i3 = measure.width;
            int min = Math.min(measure.height, height);
            int x = i;
            // The bottom edge lands on i2, and the height is capped at the desktop height first: a
            // measured height of 100 with i2 = 300 gives y = 200.
            int y = i2 - min;
            // keep the popup inside the right edge
            if (i + i3 > width) {
                // Shifted left to fit: with desktop width 240, popup width 80 and i = 200, 280 >
                // 240, so x = 160.
                x = width - i3;
            }
            this.placement.x = x;
            this.placement.y = y;
            bounds.anchorTo(this);
        }
    }

    public final void closeChildren() {
        // Skipped while detached. Otherwise only the focused child and the siblings after it are
        // checked for open submenus, and then all items are cleared.
        if (this.parent != null) {
            Widget2 widget;
            for (widget = this.focusChild; widget != null; widget = widget.nextSibling) {
                if (widget instanceof Menu2) {
                    ((Menu2) widget).hidePopup();
                }
            }
            clearItems();
            return;
        }
    }

    protected final void onReset() {
        this.keyHandler.setFocused(null);
    }
}
