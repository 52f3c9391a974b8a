/*
 * Floating widget that borrows its owner's focus handler and screen; it counts as shown only while
 * both it and its Screen2 owner are shown.
 */
package unnamed;

// Screen2 的浮层: 不挂在控件树上, 焦点和所在屏幕随所属窗口
final class ItemListener extends Widget {
    private final Screen2 owner;

    ItemListener(Screen2 owner) {
        this.owner = owner;
    }

    public FocusManager getHandler() {
        return this.owner.getHandler();
    }

    public PageContainer getScreen() {
        return this.owner.getScreen();
    }

    public boolean isShown() {
        return this.visible && this.owner.isShown();
    }
}
