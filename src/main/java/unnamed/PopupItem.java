/*
 * A soft-key item that closes its popup before running the inherited menu action.
 */
package unnamed;

// 弹出框底部的软键项: 先关掉弹出框再执行动作
final class PopupItem extends MenuItem {
    private final PopupBox popup;
    // 是否为第一项 (不对调时在右软键)
    final boolean first;

    PopupItem(PopupBox popup, String name, boolean first) {
        super(name);
        this.popup = popup;
        this.first = first;
    }

    public final boolean fireAction() {
        // The popup is closed first, even if the action that follows reports it did nothing.
        this.popup.close();
        return super.fireAction();
    }
}
