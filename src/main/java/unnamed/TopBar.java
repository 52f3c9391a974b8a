package unnamed;

final class TopBar extends Widget2 {
    private PopupBox owner;

    TopBar(PopupBox popupBox) {
        this.owner = popupBox;
    }

    public final Updatable getBackground() {
        return BackgroundFill.INSTANCE;
    }

    public final Updatable getLayoutData() {
        return this.owner.barsOnTop ? Placement.INSTANCE : ForegroundNone.INSTANCE;
    }
}
