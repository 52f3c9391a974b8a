/*
 * A list container that stacks its children in a column or a row. It can build one child per
 * DataNode from a template read with the list. Each generated child is bound to its data and
 * recorded in a table keyed by that DataNode, so it can be found or removed later. Clearing
 * empties both the children and that table. Layout lets the list grow along its axis to fit its
 * content.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

// 列表 (标签 6, "list"): 子控件依次竖排 (或横排); 数据项按模板生成列表项并绑定数据
public class FlowContainer extends ActionWidget {
    // 一项数据对应的控件: widget 为列表项, altWidget 为它所带的页面
    public static final class Entry {
        public Widget widget;
        public Widget altWidget;
    }

    private boolean horizontal;
    private Widget template;
    private final Hashtable entries = new Hashtable();

    public FlowContainer() {
        this(6);
    }

    public FlowContainer(int typeId) {
        super(typeId);
        this.visible2 = false;
    }

    // 格式: bool 横排, Widget.readSelf, bool 有模板 [ubyte 标签, readSelf], 子控件
    public void readSelf(DataInputStream in) throws IOException {
        this.horizontal = in.readBoolean();
        super.readSelf(in);
        if (in.readBoolean()) {
            this.template = UiManager.createWidget(in.readUnsignedByte());
            this.template.readSelf(in);
        }
        Box.readChildren(this, in);
    }

    // 按模板为数据生成一项
    public Widget addItemByKey(DataNode data) {
        // Each item is built with template.copyInto(null), or is a LeafWidget when the list has no
        // template. The item is appended before its data is attached.
        Widget item = this.template != null ? this.template.copyInto(null) : new LeafWidget();
        this.appendChild(item);
        data.attachComponent(item, true);
        Entry entry = new Entry();
        entry.widget = item;
        // altWidget is filled only for LeafWidget items, from their host, and is null for any
        // other item type.
        entry.altWidget = item instanceof LeafWidget ? ((LeafWidget) item).host : null;
        // Adding the same DataNode again replaces its table entry. The earlier child stays in the
        // list, and only lookups find the newer one.
        this.entries.put(data, entry);
        return item;
    }

    // 绑定的值是一条数据时 (如装备栏名下的装备), 列表只显示它这一项
    public boolean setAttribute(String key, Object value) {
        if (value instanceof DataNode) {
            // The list is emptied first, so afterwards it holds exactly this one item. Values that
            // are not DataNodes go to the normal attribute handling.
            this.markDirty();
            this.addItemByKey((DataNode) value);
            return true;
        }
        return super.setAttribute(key, value);
    }

    public Widget addItem(DataNode data) {
        return this.addItemByKey(data);
    }

    public Widget addEntry(DataNode data) {
        return this.addItemByKey(data);
    }

    public Entry findItem(DataNode data) {
        return (Entry) this.entries.get(data);
    }

    public Widget findItemWidget(DataNode data) {
        Entry entry = this.findItem(data);
        return entry != null ? entry.widget : null;
    }

    public void removeItem(DataNode data) {
        // Data that was never added, or was already removed, is ignored.
        Entry entry = (Entry) this.entries.remove(data);
        if (entry != null) {
            entry.widget.removeFromParent();
        }
    }

    // 清空列表
    public void markDirty() {
        this.removeAllChildren();
        this.entries.clear();
    }

    public void clear() {
        this.markDirty();
    }

    public void reset() {
        this.markDirty();
    }

    public int size() {
        // Every child is counted, visible or not, including children that did not come from
        // addItemByKey.
        int n = 0;
        for (Widget c = this.getFirstChild(); c != null; c = c.nextSibling) {
            ++n;
        }
        return n;
    }

    public Widget get(int index) {
        Widget c = this.getFirstChild();
        // An index past the end returns null, and a zero or negative index returns the first
        // child.
        for (int i = 0; c != null && i < index; ++i) {
            c = c.nextSibling;
        }
        return c;
    }

    // 子控件按自身大小依次排开, 列表随内容伸长
    public void layoutChildren() {
        // Invisible children are skipped and keep their old positions. For example, a vertical
        // list with visible heights 20 and 30 places them at y 0 and 20. Its height then becomes
        // at least 50, because it only grows and never shrinks below its previous size.
        int pos = 0;
        for (Widget c = this.getFirstChild(); c != null; c = c.nextSibling) {
            if (!c.isVisible()) {
                continue;
            }
            c.computeLayout(this);
            if (this.horizontal) {
                c.setPosition(pos, c.top);
                pos += c.width;
            } else {
                c.setPosition(c.left, pos);
                pos += c.height;
            }
        }
        if (this.horizontal) {
            this.width = Math.max(this.width, pos);
        } else {
            this.height = Math.max(this.height, pos);
        }
        this.clearLayoutDirty();
    }

    public Widget copyInto(Widget dest) {
        // The template is shared by reference with the copy, and the entry table is not carried
        // over.
        FlowContainer copy = (FlowContainer) super.copyInto(dest != null ? dest : new FlowContainer(this.typeId));
        copy.horizontal = this.horizontal;
        copy.template = this.template;
        return copy;
    }
}
