/*
 * Tracks in a static field the one menu attached directly to a Screen, so resetFocus can close
 * that menu from anywhere.
 */
package unnamed;

// 菜单 (标签 17, "menu"): 弹在界面上时同一时刻只有一个, 换界面时关闭
public class Page extends Box {
    private static Page current;

    public Page() {
        super(17);
    }

    protected void onAttached(Widget parent) {
        // Menus attached anywhere other than directly under a Screen are not tracked.
        if (parent instanceof Screen) {
            current = this;
        }
    }

    protected void onDetached(Widget oldParent) {
        // Clears the field only when this menu is the tracked one, so detaching an older menu
        // leaves a newer one recorded.
        if (current == this) {
            current = null;
        }
    }

    // 关闭打开着的菜单
    public static void resetFocus() {
        if (current != null) {
            current.removeFromParent();
        }
    }
}
