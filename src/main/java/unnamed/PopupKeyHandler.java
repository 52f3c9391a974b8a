/*
 * Key handling for a MenuPopup whose owner widget is that same popup. For events 10 and 12, key
 * codes 4 and 256 become a back step, and key code 8 opens the nearest submenu. Everything else
 * goes to KeyHandler and then to handleFallbackKey.
 */
package unnamed;

final class PopupKeyHandler extends KeyHandler {
    private MenuPopup popup;

    PopupKeyHandler(MenuPopup menuPopup, Widget2 widget) {
        super(widget, true);
        this.popup = menuPopup;
    }

    public final boolean handleKey(byte b, int keyCode) {
        switch (b) {
            case 10:
            case 12:
                switch (keyCode) {
                    case 4:
                    case 256:
                        handleBack();
                        return true;
                    // Searches forward from the focused item for a Menu2, then backward. The key
                    // counts as handled even when none is found or nothing is focused.
                    case 8:
                        Widget2 focus = this.focusedItem;
                        while (focus != null) {
                            if (focus instanceof Menu2) {
                                setFocused(focus);
                                ((Menu2) focus).fireAction();
                                return true;
                            }
                            focus = focus.nextSibling;
                        }
                        for (Widget2 focus2 = this.focusedItem; focus2 != null; focus2 = focus2.previousSibling) {
                            if (focus2 instanceof Menu2) {
                                setFocused(focus2);
                                ((Menu2) focus2).fireAction();
                                break;
                            }
                        }
                        return true;
                    // Other codes leave the inner switch and fall through to the generic handling
                    // below.
                    default:
                        break;
                }
            default:
                break;
        }
        if (!super.handleKey(b, keyCode)) {
            return handleFallbackKey(b, keyCode);
        }
        return true;
    }

    public final boolean handleKey(byte b, int keyCode, int i) {
        boolean handleKey = super.handleKey(b, keyCode, i);
        // Event 21, if KeyHandler leaves it unhandled, becomes a back step.
        if (b != 21 || handleKey) {
            return handleKey;
        }
        handleBack();
        return true;
    }

    private void handleBack() {
        MenuPopup menuPopup = (MenuPopup) this.owner;
        // With no entry, or an entry nested in another MenuPopup, the back step only closes this
        // popup's submenus and items; otherwise the entry's whole chain is hidden.
        if (this.popup.getMenuEntry() == null || (this.popup.getMenuEntry().parent instanceof MenuPopup)) {
            menuPopup.closeChildren();
        } else {
            this.popup.getMenuEntry().hideChain();
        }
    }
}
