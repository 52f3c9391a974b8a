/*
 * A choice field whose visible child is a placeholder, while its options live in a radio group on
 * a separate screen. The confirm key records the screen currently shown and opens the options
 * screen, and releasePrevious later shows that recorded screen again. Static accessors let
 * companion classes read and set the chosen callback and the pending target.
 */
package unnamed;

/**
 * 选择框 (choice): 显示选中的选项 (PlaceholderScreen, 未选时为 "请选择"); 确定键打开选项页 (ScreenItem),
 * 选项在单选组 (RadioGroupItem) 中, 选中后回到原页面
 */
public final class ChoiceElement extends FocusableItem {
    private final PlaceholderScreen placeholder;
    private final ScreenItem screen;
    private final RadioGroupItem group;
    private ChoiceCallback callback;
    private Widget2 pendingTarget;
    private Item2 previous;

    public ChoiceElement() {
        super("choice");
        this.placeholder = new PlaceholderScreen(this, "choiceplaceholder");
        this.screen = new ScreenItem(this, "choicescreen");
        this.group = new RadioGroupItem(this, "radiogroup");
        this.screen.attachChild(this.group);
        this.attachChild(this.placeholder);
    }

    // 选项加到单选组里
    public final Widget2 addChild(Widget2 child) {
        return this.group.addChild(child);
    }

    public final boolean handleKeyPress(byte action, int keyCode) {
        if (action == 10 && keyCode == 16) {
            Desktop desktop = Display2.getCurrent().getDesktop();
            // Saved so that releasePrevious can return to this page; it is cleared after use, so a
            // second release does nothing.
            this.previous = desktop.currentScreen;
            this.screen.show();
            return true;
        }
        return super.handleKeyPress(action, keyCode);
    }

    static ChoiceCallback getCallback(ChoiceElement e) {
        return e.callback;
    }

    static void setCallback(ChoiceElement e, ChoiceCallback callback) {
        e.callback = callback;
    }

    static Widget2 getPendingTarget(ChoiceElement e) {
        return e.pendingTarget;
    }

    static void setPendingTarget(ChoiceElement e, Widget2 target) {
        e.pendingTarget = target;
    }

    static Widget2 getContainer(ChoiceElement e) {
        return e.placeholder;
    }

    // 关掉选项页, 回到原页面
    static void releasePrevious(ChoiceElement e) {
        if (e.previous != null) {
            e.previous.show();
            e.previous = null;
        }
    }
}
