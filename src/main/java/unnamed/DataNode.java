/*
 * Name-to-value store that keeps the widget trees bound to it and asks them to rebind the changed
 * name on every setValue. getValue falls back to lookupFallback for names that are not stored.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

// 界面数据节点: 按名字保存值, 绑定到它的控件在值改变时刷新
public class DataNode {
    // 绑定到本节点的控件
    public Vector listeners;
    private final Hashtable values = new Hashtable();

    public void setValue(String key, Object value) {
        // Null removes the entry, because Hashtable rejects null values; listeners are notified
        // either way.
        if (value == null) {
            this.values.remove(key);
        } else {
            this.values.put(key, value);
        }
        this.notifyChanged(key);
    }

    public Object getValue(String key) {
        Object value = this.values.get(key);
        return value != null ? value : this.lookupFallback(key);
    }

    // 本地没有的值由子类提供
    public Object lookupFallback(String key) {
        return null;
    }

    public String getString(String key) {
        Object value = this.getValue(key);
        return value == null ? null : value.toString();
    }

    public int getInt(String key) {
        Object value = this.getValue(key);
        if (value instanceof Integer) {
            return ((Integer) value).intValue();
        }
        // A value that is not an Integer is parsed from its string form, so a non-numeric value
        // throws NumberFormatException; a missing value gives 0.
        return value == null ? 0 : Integer.parseInt(value.toString());
    }

    // 把控件树绑定到本节点, apply 为真时立即填入数据
    public void attachComponent(Widget root, boolean apply) {
        if (this.listeners == null) {
            this.listeners = new Vector();
        }
        if (!this.listeners.contains(root)) {
            // Every widget in the tree ends up in listeners, because the recursion below runs this
            // method for each child.
            this.listeners.addElement(root);
        }
        root.setBinding(this);
        if (apply) {
            root.rebind();
        }
        for (Widget c = root.getFirstChild(); c != null; c = c.nextSibling) {
            // Inside a FlowContainer, a child bound to other data keeps that binding, and its
            // subtree is not visited.
            if (root instanceof FlowContainer && c.getBinding() != null && c.getBinding() != this) {
                continue; // 列表的项绑着自己的数据
            }
            this.attachComponent(c, apply);
        }
    }

    // 通知绑定的控件: key 为 null 时刷新全部
    public void notifyChanged(String key) {
        if (this.listeners == null) {
            return;
        }
        // Walking from the end keeps the loop correct if a rebind removes its own listener entry.
        for (int i = this.listeners.size() - 1; i >= 0; --i) {
            ((Widget) this.listeners.elementAt(i)).rebindNamed(key);
        }
    }
}
