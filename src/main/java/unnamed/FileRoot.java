/*
 * Base for roots loaded from a UI file. It indexes the file's widgets in one table and owns a
 * wrapping FocusManager over its own subtree. The focus is repaired after each layout.
 */
package unnamed;

import java.util.Hashtable;

// 界面文件和弹出框文件的根 (Screen, Panel): 读入子控件, 记录文件中的控件, 有自己的焦点
abstract class FileRoot extends Box {
    private final Hashtable items = new Hashtable();
    protected final FocusManager focus = new FocusManager(this, true);

    protected FileRoot(int typeId) {
        super(typeId);
    }

    // 登记文件中的控件, 以后按 id 或名字取
    protected final void keep(Widget widget) {
        // Integer ids and String names share one table. A later widget with the same id or name
        // replaces the earlier one for lookups.
        this.items.put(new Integer(widget.numericId), widget);
        if (widget.name != null) {
            this.items.put(widget.name, widget);
        }
    }

    protected final Widget kept(Object key) {
        return (Widget) this.items.get(key);
    }

    public Panel getPanel(String name) {
        return (Panel) this.items.get(name);
    }

    public void accept(ListView listView, DataNode node) {
        listView.attach(this);
        if (node != null) {
            node.attachComponent(listView, true);
        }
    }

    public FocusManager getHandler() {
        return this.focus;
    }

    public void layoutChildren() {
        super.layoutChildren();
        Widget current = this.focus.getCurrent();
        // If nothing is focused, or the focused widget is no longer shown after layout, focus
        // moves to the first focusable widget.
        if (current == null || !current.isShown()) {
            this.focus.reset();
        }
    }
}
