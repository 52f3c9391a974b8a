package unnamed;

final class PopupKeyHandler extends KeyHandler {
    private MenuPopup popup;

    PopupKeyHandler(MenuPopup menuPopup, Widget widget) {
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
                    case 8:
                        Widget focus = this.focused;
                        while (focus != null) {
                            if (focus instanceof MenuEntry) {
                                setFocused(focus);
                                ((MenuEntry) focus).fireAction();
                                break;
                            }
                            focus = focus.next;
                        }
                        for (Widget focus2 = this.focused; focus2 != null; focus2 = focus2.prev) {
                            if (focus2 instanceof MenuEntry) {
                                setFocused(focus2);
                                ((MenuEntry) focus2).fireAction();
                                break;
                            }
                        }
                        return true;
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
        if (b != 21 || handleKey) {
            return handleKey;
        }
        handleBack();
        return true;
    }

    private void handleBack() {
        MenuPopup menuPopup = (MenuPopup) this.owner;
        if (this.popup.getMenuEntry() == null || (this.popup.getMenuEntry().parent instanceof MenuPopup)) {
            menuPopup.closeChildren();
        } else {
            this.popup.getMenuEntry().hideChain();
        }
    }
}
