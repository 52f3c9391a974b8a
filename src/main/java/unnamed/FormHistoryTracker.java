/*
 * Overlay layer under the desktop that positions its children with PlacementLayout and keeps
 * desktop.history in step. Attaching a child that has a form pushes that form once, skipping
 * duplicates, and focuses its first item if nothing is focused. Detaching the child removes the
 * form.
 */
package unnamed;

final class FormHistoryTracker extends Widget2 {
    private Desktop desktop;

    public FormHistoryTracker(Desktop desktop) {
        this.desktop = desktop;
        // The parent is set directly so the layer resolves upward without being in the desktop's
        // child list.
        this.parent = this.desktop;
    }

    public final Updatable getLayout() {
        return PlacementLayout.INSTANCE;
    }

    public final Desktop getRoot() {
        return this.desktop;
    }

    protected final void onAttached(Widget2 widget) {
        KeyHandler form = widget.getActiveForm();
        if (form != null) {
            if (!this.desktop.history.contains(form)) {
                this.desktop.history.push(form);
                if (form.focusedItem == null) {
                    form.focusFirst();
                }
            }
        }

    }

    protected final void onDetached(Widget2 widget) {
        KeyHandler form = widget.getActiveForm();
        if (form != null) {
            this.desktop.history.removeElement(form);
        }

    }
}
