/*
 * Moves focus in a popup to its pending index by focusing the first item and stepping forward that
 * many times, then clears the pending index.
 */
package unnamed;

// 弹出框挂上后把焦点移到等待的那一项
final class PopupTask implements WorkTask {
    private final PopupBox popup;

    PopupTask(PopupBox popup) {
        this.popup = popup;
    }

    public final boolean isActive() {
        int index = PopupBox.getPendingIndex(this.popup);
        KeyHandler handler = this.popup.getKeyHandler();
        handler.focusFirst();
        // E.g. a pending index of 2 means focusFirst followed by two forward steps.
        for (int i = 0; i < index; ++i) {
            handler.handleFocus(true, null);
        }
        this.popup.resetPending();
        return true;
    }
}
