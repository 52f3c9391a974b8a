/*
 * Drag-and-drop container. Key 22 starts dragging its focused child at the pointer, and key 23
 * takes whatever the desktop is dragging and attaches it here. Other keys are left unhandled.
 */
package unnamed;

public final class DndContainer extends Widget2 {
    public DndContainer() {
        super("dndcontainer");
    }

    public final boolean handleKey(byte key, int x, int y) {
        if (key == 22) {
            this.getRoot().dragTo(this.focusChild, x, y);
            this.dirty = false;
            return true;
        } else if (key == 23) {
            Widget2 w = this.getRoot().takeFocusItem(false);
            if (w != null) {
                this.attachChild(w);
            }

            return true;
        } else {
            return false;
        }
    }
}
