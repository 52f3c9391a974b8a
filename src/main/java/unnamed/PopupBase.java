package unnamed;

// 弹出框: 显示在 Desktop 的浮层上, 有自己的焦点 (getKeyHandler), 关闭时 onReset
public class PopupBase extends ActionElement {
    public PopupBase(String name) {
        super(name);
    }

    public final void show() {
        synchronized (Display2.LOCK) {
            Display2.getCurrent().getDesktop().pushForm(this);
        }
    }
}
