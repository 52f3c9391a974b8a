/*
 * Menu entry whose action, when its parent is a MenuPopup, also hides the chain of that popup's
 * menu entry after the action runs.
 */
package unnamed;

public class MenuItem extends ActionElement {
    public MenuItem() {
        this("menuitem");
    }

    public MenuItem(String str) {
        super(str);
    }

    public boolean fireAction() {
        Widget2 widget = this.parent;
        super.fireAction();
        if (widget != null && widget instanceof MenuPopup) {
            ((MenuPopup) widget).getMenuEntry().hideChain();
        }
        // Always reports the action as handled.
        return true;
    }
}
