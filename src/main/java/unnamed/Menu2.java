/*
 * Menu item that may own a MenuPopup submenu, created on the first lookup of its "menupopup"
 * child. Activating it opens that popup on the desktop at the menu's lower-right corner. A
 * top-level menu first closes every open popup, while a nested menu leaves the popups above it
 * open. Lookups, form changes, release and clearing are passed on to the submenu.
 */
package unnamed;

public class Menu2 extends MenuItem {
    protected MenuPopup submenu;

    public Menu2() {
        this("menu");
    }

    public Menu2(String name) {
        super(name);
    }

    public final Widget2 findChild(String name) {
        if ("menupopup".equals(name)) {
            Menu2 menu = this;
            if (this.submenu == null) {
                menu.submenu = new MenuPopup(this);
            }

            return menu.submenu;
        } else {
            return super.findChild(name);
        }
    }

    /**
     * Depth 0 for a menu outside any popup; each enclosing popup's owner menu adds one, so a menu
     * inside the popup of a top-level menu has depth 1.
     */
    private int getMenuDepth() {
        return this.parent instanceof MenuPopup ? ((MenuPopup)this.parent).getOwnerMenu().getMenuDepth() + 1 : 0;
    }

    public final Widget2 findItem(String name) {
        Widget2 found = super.findItem(name);
        return found == null && this.submenu != null ? this.submenu.findItem(name) : found;
    }

    public final void onFormChanged(KeyHandler newForm, boolean removed) {
        super.onFormChanged(newForm, removed);
        if (this.submenu != null) {
            this.submenu.onFormChanged(newForm, removed);
        }

    }

    public void showPopup() {
        this.showAt(this.getScreenX() + this.width, this.getScreenY() + this.height);
    }

    public final void showAt(int x, int y) {
        if (this.getMenuDepth() == 0) {
            closeOpenMenus();
        }

        if (this.submenu != null) {
            this.submenu.show(this.getRoot(), x, y);
        }

    }

    public final void hidePopup() {
        if (this.submenu != null) {
            this.submenu.close();
        }

    }

    /**
     * Climbs owner menus to the outermost one and closes that menu's popup.
     */
    public void hideChain() {
        if (this.parent != null && this.parent instanceof MenuPopup) {
            ((MenuPopup)this.parent).getOwnerMenu().hideChain();
        } else {
            this.hidePopup();
        }

    }

    /**
     * Detaches every overlay child named "menupopup". The next sibling is saved before detaching
     * because detach unlinks the node; the outer loop returns after a single pass.
     */
    protected static void closeOpenMenus() {
        Desktop desktop = Display2.getCurrent().getDesktop();
        String tagName = "menupopup";
        Widget2 target = desktop.formTracker.focusChild;

        while(true) {
            while(target != null) {
                if (tagName.equals(target.getName())) {
                    Widget2 next = target.nextSibling;
                    target.detach();
                    target = next;
                } else {
                    target = target.nextSibling;
                }
            }

            return;
        }
    }

    public final void release() {
        super.release();
        this.hidePopup();
        if (this.submenu != null) {
            this.submenu.release();
        }

    }

    public final void clearAll() {
        super.clearAll();
        if (this.submenu != null) {
            this.submenu.clearAll();
            this.submenu = null;
        }

    }

    public boolean fireAction() {
        if (this.submenu != null) {
            // A popup that already has a parent is not reopened, but the action still counts as
            // handled.
            if (this.submenu.parent == null) {
                this.showPopup();
            }

            return true;
        } else {
            return super.fireAction();
        }
    }
}
