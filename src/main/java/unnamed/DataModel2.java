/*
 * Supplies the values for page bindings and links models into a graph. sources are models this one
 * falls back to, and dependents are models that use this one as a source. resolve looks in the
 * model's own fields, then its named lists, then its sources in depth-first order. notifyChanged
 * pushes a change down through the sources and up through the dependents, and at each model it
 * reapplies the bound widgets' AttributeBindings that use the key. Models are also LinkNode
 * entries, so they can sit in another model's NodeList.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * 页面的数据模型: 页面上 @{key} 绑定的值由 getProperty 给出, 值变了调用 notifyChanged(key) 刷新绑定它的控件;
 * 模型里可有按名字的列表 (列表项也是数据模型), 和子模型 (找不到的键再问子模型)
 */
public class DataModel2 implements LinkNode {
    private final Hashtable lists = new Hashtable();
    // 子模型; 把本模型加为子模型的模型
    public final Vector sources = new Vector();
    public Vector dependents = new Vector();
    // 绑定了本模型的控件
    private final Vector widgets = new Vector();
    private LinkNode nextItem;
    private LinkNode prevItem;

    // 数据域的值, 没有返回 null
    protected Object getProperty(String name) {
        // Subclasses override this; the base model has no fields of its own.
        return null;
    }

    // 绑定用的值: 数据域, 列表 (NodeIterator), 子模型的值
    public final Object resolve(String name) {
        Object value = this.getProperty(name);
        // A list exists only after getList or add has created it, and each resolve wraps it in a
        // new NodeIterator.
        if (value == null && this.lists.get(name) != null) {
            value = new NodeIterator((NodeList) this.lists.get(name));
        }
        // Sources are tried in the order they were added, and the first non-null result wins.
        for (int i = 0; value == null && i < this.sources.size(); ++i) {
            value = ((DataModel2) this.sources.elementAt(i)).resolve(name);
        }
        return value;
    }

    public final String lookup(String name) {
        Object value = this.resolve(name);
        return value != null ? value.toString() : null;
    }

    // 值变了: 重新应用用到 name 的绑定 (本模型, 子模型, 和把本模型加为子模型的模型的页面)
    public final void notifyChanged(String name) {
        this.notifyDown(name);
        // From a dependent the walk goes only further up, so that dependent's other sources are
        // not notified.
        for (int i = 0; i < this.dependents.size(); ++i) {
            ((DataModel2) this.dependents.elementAt(i)).notifyUp(name);
        }
    }

    private void notifyUp(String name) {
        this.apply(name);
        for (int i = 0; i < this.dependents.size(); ++i) {
            ((DataModel2) this.dependents.elementAt(i)).notifyUp(name);
        }
    }

    private void notifyDown(String name) {
        this.apply(name);
        for (int i = 0; i < this.sources.size(); ++i) {
            ((DataModel2) this.sources.elementAt(i)).notifyDown(name);
        }
    }

    private void apply(String name) {
        Vector bound = this.widgets;
        for (int i = 0; i < bound.size(); ++i) {
            Widget2 w = (Widget2) bound.elementAt(i);
            // Only bindings attached directly to a registered widget are checked, and each one's
            // hasValue decides whether it reads the key.
            for (LinkNode b = w.itemList.first; b != null; b = b.getNext()) {
                if (((AttributeBinding) b).hasValue(name)) {
                    ((AttributeBinding) b).apply();
                }
            }
        }
    }

    public final void refresh(String name) {
        this.notifyChanged(name);
    }

    // 控件的绑定建好后登记, 并应用一次; 已关掉的页面上的控件不再登记
    final void bind(Widget2 widget) {
        // Walking backwards keeps the remaining indices valid while entries are removed.
        for (int i = this.widgets.size() - 1; i >= 0; --i) {
            Widget2 top = (Widget2) this.widgets.elementAt(i);
            while (top.parent != null) {
                top = top.parent;
            }
            if (top.isRemoved()) {
                this.widgets.removeElementAt(i);
            }
        }
        if (!this.widgets.contains(widget)) {
            this.widgets.addElement(widget);
        }
        for (LinkNode b = widget.itemList.first; b != null; b = b.getNext()) {
            ((AttributeBinding) b).apply();
        }
    }

    public final void addChild(DataModel2 child) {
        // The containment check keeps each link single, so adding the same child twice does not
        // double the notifications.
        if (!this.sources.contains(child)) {
            this.sources.addElement(child);
            // The back link lets notifyUp reach this model when the child changes.
            child.dependents.addElement(this);
        }
    }

    // 页面的表单模型: 作为子模型
    public final void setFormModel(DataModel2 form) {
        this.addChild(form);
    }

    public final NodeList getList(String name) {
        NodeList list = (NodeList) this.lists.get(name);
        if (list == null) {
            list = new NodeList();
            this.lists.put(name, list);
        }
        return list;
    }

    public final void add(String name, DataModel2 item) {
        this.getList(name).add(item);
    }

    public final void addItem(String name, DataModel2 item) {
        this.add(name, item);
    }

    public final void clear(String name) {
        // Removes the whole list. The next getList starts an empty one, and until then resolve
        // falls through to the sources for this name.
        this.lists.remove(name);
    }

    public final void clearList(String name) {
        this.clear(name);
    }

    public final LinkNode getNext() {
        return this.nextItem;
    }

    public final LinkNode getPrevious() {
        return this.prevItem;
    }

    public final void setNext(LinkNode node) {
        this.nextItem = node;
    }

    public final void setPrevious(LinkNode node) {
        this.prevItem = node;
    }
}
