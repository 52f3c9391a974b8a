/*
 * Content area inside a PopupBox; it resolves every attribute lookup through the owning PopupBox
 * instead of its own.
 */
package unnamed;

final class CenterBar extends Widget2 {
    private PopupBox owner;

    CenterBar(PopupBox popupBox) {
        this.owner = popupBox;
    }

    protected final Object lookupAttribute(String str, boolean z) {
        return this.owner.lookupAttribute(str, z);
    }
}
