/*
 * Gives the inherited key handling the first try; when that declines, an event of type 10 with key
 * code 32 or 64 fires the popup item found for that code.
 */
package unnamed;

// 弹出框的按键: 软键执行底部对应的项
final class PopupBoxKeyHandler extends KeyHandler {
    private final PopupBox popup;

    PopupBoxKeyHandler(PopupBox popup, Widget2 owner) {
        super(owner, false);
        this.popup = popup;
    }

    public final boolean handleKey(byte type, int keyCode) {
        if (super.handleKey(type, keyCode)) {
            return true;
        }
        return this.handleFallbackKey(type, keyCode);
    }

    public final boolean handleFallbackKey(byte type, int keyCode) {
        if (type == 10 && (keyCode == 32 || keyCode == 64)) {
            MenuItem item = this.popup.findMenuItem(keyCode);
            // If no item matches, the key is left unhandled and false goes back to the caller.
            if (item != null) {
                return item.fireAction();
            }
        }
        return false;
    }
}
