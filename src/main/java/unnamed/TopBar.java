/*
 * Upper bar of a PopupBox that holds its content area; it is always filled and uses default
 * padding.
 */
package unnamed;

final class TopBar extends Widget2 {
    private PopupBox owner;

    TopBar(PopupBox popupBox) {
        this.owner = popupBox;
    }

    public final Updatable getBackground() {
        return BackgroundFill.INSTANCE;
    }

    // 框内留边
    public final Padding getPadding() {
        return Widget2.DEFAULT_PADDING;
    }

    /**
     * Placement follows the owner's barsOnTop flag.
     */
    public final Updatable getLayoutData() {
        return this.owner.barsOnTop ? Placement.INSTANCE : ForegroundNone.INSTANCE;
    }
}
