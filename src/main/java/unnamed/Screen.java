/*
 * Reads a stacking flag before the common widget data. Screen keeps file widgets for lookup by key
 * and shows named panels as popups by appending them as children. Because popups come after the
 * screen's own content, a walk from the last child backwards meets the topmost one first.
 * findPanel, updateMenus and getOwnHandler all rely on that order.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

// 界面 (标签 11, "screen"): 界面文件的根, 记录文件中的控件和弹出框, 弹出框显示在界面之上并接管按键
public class Screen extends FileRoot {
    // 被新界面替换 (不是压栈) 时为 true, 离开时解除数据绑定
    public boolean autoExit = true;
    /**
     * Read from the file and reported by stacksOnPrevious.
     */
    private boolean stacked;

    public Screen() {
        super(11);
    }

    // 格式: bool 压在前一界面之上, Widget.readSelf, 子控件
    public void readSelf(DataInputStream in) throws IOException {
        // The flag comes first in the stream, so it must be read before super.readSelf consumes
        // the rest.
        this.stacked = in.readBoolean();
        super.readSelf(in);
    }

    public boolean stacksOnPrevious() {
        return this.stacked;
    }

    // 登记界面文件中的控件, 以后按 id 或名字取
    public void unlinkChild(Widget widget) {
        this.keep(widget);
    }

    public Widget getItem(Object key) {
        return this.kept(key);
    }

    public Panel findPanel(String name) {
        return this.getPanel(name);
    }

    // 显示登记的弹出框
    public Panel createPopup(String name) {
        Panel panel = this.getPanel(name);
        if (panel != null) {
            // An unknown name returns null and attaches nothing.
            this.registerChild(panel);
        }
        return panel;
    }

    // 最上面显示着的弹出框
    public Panel findPanel() {
        for (Widget c = this.getLastChild(); c != null; c = c.prevSibling) {
            if (c instanceof Panel && c.isVisible()) {
                return (Panel) c;
            }
        }
        return null;
    }

    // 在界面之上显示弹出框
    public void registerChild(Widget popup) {
        this.appendChild(popup);
    }

    // 界面关闭时收起弹出框
    public void updateMenus() {
        Panel panel;
        // Repeats until no visible Panel remains, because removing one can leave another beneath
        // it; hidden panels stay attached.
        while ((panel = this.findPanel()) != null) {
            panel.removeFromParent();
        }
    }

    // 按键交给最上面有自己焦点的弹出框或窗口, 没有时交给界面
    public FocusManager getOwnHandler() {
        for (Widget c = this.getLastChild(); c != null; c = c.prevSibling) {
            FocusManager handler;
            if (c.isVisible() && (handler = c.getOwnHandler()) != null) {
                return handler;
            }
        }
        // Falls back to the screen's own focus manager when no visible child supplies a handler.
        return this.focus;
    }

    protected void onDetached(Widget oldParent) {
        if (this.autoExit) {
            this.unregisterBindings();
        }
    }
}
