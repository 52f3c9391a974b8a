/*
 * List item that, when activated, deselects its LeafWidget siblings, selects itself, resets its
 * attached page and presses a trailing Option child before running the inherited activation.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

// 列表项 (标签 5, "listitem"): 选中时显示它所带的页面 (host)
public class LeafWidget extends ActionWidget {
    // 本项对应的页面, 由 ListView.attach 设置
    public ListView host;

    public LeafWidget() {
        super(5);
    }

    public void readSelf(DataInputStream in) throws IOException {
        super.readSelf(in);
        // 确定键的脚本是本项的动作: 代码选中本项 (activate, 如翻到下一页) 时也运行, 不关弹出框
        String fire = this.takeAction(16);
        if (fire != null) {
            // The ~ prefix is added only when it is missing.
            this.setActionName(fire.startsWith("~") ? fire : "~" + fire);
        }
        Box.readChildren(this, in);
    }

    // 在所在列表中选中本项, 其他项取消选中
    public void selectInFlow(boolean selected) {
        if (selected && this.parent != null) {
            // Only LeafWidget siblings are deselected; other children of the parent are left
            // untouched.
            for (Widget c = this.parent.getFirstChild(); c != null; c = c.nextSibling) {
                if (c != this && c instanceof LeafWidget) {
                    ((LeafWidget) c).setSelected(false);
                }
            }
        }
        this.setSelected(selected);
        if (selected && this.host != null) {
            this.host.reset();
        }
    }

    public boolean activate() {
        this.selectInFlow(true);
        if (this.getLastChild() instanceof Option) { // 行上面的单选按钮 (点它选中) 也按下, 如兑换的魂
            ((Option) this.getLastChild()).activate();
        }
        super.activate();
        return true;
    }

    public Widget copyInto(Widget dest) {
        // A new LeafWidget is created when no destination is given, so copies keep this type.
        return super.copyInto(dest != null ? dest : new LeafWidget());
    }
}
