/*
 * Focusable item that stores an onaction script and, when triggered by key or pointer input while
 * enabled, posts it as an event through Display2. A text attribute is shown by a ScrollingText
 * child, created on first use and reused when it is already the first child.
 */
package unnamed;

/**
 * 可以执行动作的控件 (按钮, 菜单项, 列表项): 确定键或触屏点按时把 onaction 的动作交给 Display2
 */
public class ActionElement extends FocusableItem {
    private String onAction;

    public ActionElement(String name) {
        super(name);
    }

    public boolean setAttribute(String name, String value) {
        if ("onaction".equals(name)) {
            this.onAction = value;
            return true;
        } else if ("text".equals(name)) {
            // 显示的文字: 一个 text 子控件
            Widget2 label = this.focusChild instanceof ScrollingText ? this.focusChild : this.attachChild(new ScrollingText());
            ((ScrollingText) label).setText(value);
            return true;
        }
        return super.setAttribute(name, value);
    }

    public final void setOnAction(String script) {
        this.onAction = script;
    }

    /**
     * Posting is skipped when no action is set, yet true is returned either way, so the input
     * counts as consumed.
     */
    public boolean fireAction() {
        if (this.onAction != null) {
            Display2.postEvent(Display2.createEvent(this.onAction, this));
        }
        return true;
    }

    public boolean handleKeyPress(byte action, int keyCode) {
        // Only action 10 with key code 16 fires, and only while enabled; everything else falls
        // through to FocusableItem.
        if (action == 10 && keyCode == 16 && this.isEnabled()) {
            return this.fireAction();
        }
        return super.handleKeyPress(action, keyCode);
    }

    public boolean handleKey(byte key, int x, int y) {
        if (key == 21 && this.isEnabled()) {
            return this.fireAction();
        }
        return super.handleKey(key, x, y);
    }
}
