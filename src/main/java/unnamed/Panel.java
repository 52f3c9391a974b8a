/*
 * A popup box root that keeps the widgets of its file for lookup by id and can detach itself from
 * its parent. setSelectedIndex schedules this panel as a task on WorkerThread.INC_WORKER with a
 * delay in milliseconds. reset removes the panel from its parent, and tick returns true for any
 * id.
 */
package unnamed;

// 弹出框 (标签 7, "popupbox"): 显示在界面之上, 有自己的焦点, 记录弹出框文件中的控件
public class Panel extends FileRoot implements Task {
    public Panel() {
        super(7);
    }

    // 登记弹出框文件中的控件
    public void registerChild(Widget widget) {
        this.keep(widget);
    }

    public Widget getChild(Integer id) {
        return this.kept(id);
    }

    public Panel getSubPanel(String name) {
        return this.getPanel(name);
    }

    // 显示 ms 毫秒后自动关闭
    public void setSelectedIndex(int ms) {
        WorkerThread.INC_WORKER.post(this, 0, ms);
    }

    public boolean tick(int id) {
        return true;
    }

    public void reset(int id) {
        this.removeFromParent();
    }

    public FocusManager getOwnHandler() {
        return this.focus;
    }
}
