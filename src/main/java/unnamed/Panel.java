package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

// 弹出框 (标签 7, "popupbox"): 显示在界面之上, 有自己的焦点, 记录弹出框文件中的控件
public class Panel extends Widget implements Task {
    // 焦点移到尽头时是否回到开头
    public boolean wrap = true;
    private final Hashtable items = new Hashtable();
    private final FocusManager focus = new FocusManager(this, true);

    public Panel() {
        super(7);
    }

    public void readSelf(DataInputStream in) throws IOException {
        super.readSelf(in);
        Box.readChildren(this, in);
    }

    // 登记弹出框文件中的控件
    public void registerChild(Widget widget) {
        this.items.put(new Integer(widget.numericId), widget);
        if (widget.name != null) {
            this.items.put(widget.name, widget);
        }
    }

    public Widget getChild(Integer id) {
        return (Widget) this.items.get(id);
    }

    public Panel getPanel(String name) {
        return (Panel) this.items.get(name);
    }

    public Panel getSubPanel(String name) {
        return this.getPanel(name);
    }

    public void accept(ListView listView, DataNode node) {
        listView.attach(this);
        if (node != null) {
            node.attachComponent(listView, true);
        }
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

    public FocusManager getHandler() {
        return this.focus;
    }

    public FocusManager getOwnHandler() {
        return this.focus;
    }

    public void layoutChildren() {
        super.layoutChildren();
        Widget current = this.focus.getCurrent();
        if (current == null || !current.isShown()) {
            this.focus.reset();
        }
    }
}
