/*
 * Builds a widget tree from XML by acting as the parser's callback: onEvent opens an element,
 * showText fills text elements, and showMessage closes the element by popping the stack. Each
 * element either reuses a built-in part returned by the parent's findChild or is created from its
 * tag name. The first element becomes the root and carries the model. Attribute values containing
 * @{key} become AttributeBindings collected on each widget. Once the tree is complete, dispose
 * binds those widgets to their nearest data model.
 */
package unnamed;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

/**
 * 把 XML 页面读成控件树: 标签名对应控件类 (父控件 findChild 给出的内置部件直接用),
 * 属性交给 setAttribute; 含 @{key} 的属性成为 AttributeBinding, 随数据模型刷新
 */
final class PageParser implements XmlHandler {
    private final DataModel2 model;
    /**
     * Holds the open elements, innermost on top.
     */
    private final Stack stack = new Stack();
    /**
     * Lists widgets that got at least one binding, each listed once however many of its attributes
     * are bound.
     */
    private final Vector bound = new Vector();
    private Widget2 root;

    PageParser(DataModel2 model) {
        this.model = model;
    }

    final Widget2 parse(InputStream in) {
        try {
            BoolParser.parseXml(in, "UTF-8", this);
        } catch (Exception e) {
            // Any parse failure, including one thrown by a callback, surfaces as
            // IllegalArgumentException carrying the cause's text.
            throw new IllegalArgumentException(e.toString());
        }
        return this.root;
    }

    // 标签名对应的控件
    static Widget2 create(String tag) {
        if ("screen".equals(tag)) {
            return new Item2(tag);
        } else if ("popupbox".equals(tag)) {
            return new PopupBox();
        } else if ("text".equals(tag)) {
            return new ScrollingText();
        } else if ("textarea".equals(tag)) {
            return new TextArea();
        } else if ("textfield".equals(tag)) {
            return new TextInput();
        } else if ("checkbox".equals(tag)) {
            return new CheckBox();
        } else if ("button".equals(tag)) {
            return new ButtonElement(tag);
        } else if ("list".equals(tag)) {
            return new ListContainer();
        } else if ("listitem".equals(tag)) {
            return new ListItem();
        } else if ("picture".equals(tag)) {
            return new Picture();
        } else if ("menu".equals(tag)) {
            return new Menu2();
        } else if ("menuitem".equals(tag)) {
            return new MenuItem();
        } else if ("gauge".equals(tag)) {
            return new Gauge();
        } else if ("softkeys".equals(tag)) {
            return new BottomBar(null, tag);
        } else if ("dndcontainer".equals(tag)) {
            return new DndContainer();
        }
        // Unknown tags fall back to a plain Widget2 that keeps the tag name.
        return new Widget2(tag);
    }

    public final void onEvent(String tagName, Hashtable attrs) {
        Widget2 parent = this.stack.isEmpty() ? null : (Widget2) this.stack.peek();
        // A built-in part found by the parent is already attached, so it is not added a second
        // time.
        Widget2 w = parent != null ? parent.findChild(tagName) : null;
        if (w == null) {
            w = create(tagName);
            if (parent != null) {
                parent.addChild(w);
            } else {
                this.root = w;
                // Only the root gets the model; descendants reach it through Widget2.getContext in
                // dispose.
                w.model = this.model;
            }
        }
        for (Enumeration e = attrs.keys(); e.hasMoreElements();) {
            String name = (String) e.nextElement();
            this.setAttribute(w, name, (String) attrs.get(name));
        }
        this.stack.push(w);
    }

    private void setAttribute(Widget2 w, String name, String value) {
        int at = value.indexOf("@{");
        // Plain values, and the renderer attribute even when it contains @{, are set as literal
        // text.
        if (at == -1 || "renderer".equals(name)) {
            w.setAttribute(name, value);
            return;
        }
        // 用到的键, 去掉 |缺省值
        Vector keys = new Vector();
        // E.g. "@{hp|0}/@{max}" yields the keys hp and max; the part after | inside the braces is
        // dropped from the key.
        for (; at != -1; at = value.indexOf("@{", at + 2)) {
            int end = value.indexOf('}', at);
            String key = value.substring(at + 2, end);
            keys.addElement(key.indexOf('|') != -1 ? key.substring(0, key.indexOf('|')) : key);
        }
        String[] values = new String[keys.size()];
        keys.copyInto(values);
        // 整个值就是一个键, 且控件收对象值: 直接给对象
        boolean whole = value.startsWith("@{") && value.indexOf('}') == value.length() - 1 && values.length == 1;
        if (w.itemList == null) {
            w.itemList = new NodeList();
            this.bound.addElement(w);
        }
        // With whole set and hasAttribute true the binding gets a null template; otherwise it
        // keeps the full value text.
        w.itemList.add(new AttributeBinding(w, name, values, whole && w.hasAttribute(name) ? null : value));
    }

    public final void showText(String text, boolean complete) {
        String t = text.trim();
        // Whitespace-only text is ignored, and text is applied only when the innermost open
        // element is a TextElement.
        if (t.length() > 0 && !this.stack.isEmpty() && this.stack.peek() instanceof TextElement) {
            ((TextElement) this.stack.peek()).setText(t);
        }
    }

    public final void showMessage(String tagName) {
        this.stack.pop();
    }

    // 控件树建好后, 绑定登记到各自的数据模型并应用一次
    public final void dispose() {
        for (int i = 0; i < this.bound.size(); ++i) {
            Widget2 w = (Widget2) this.bound.elementAt(i);
            DataModel2 context = Widget2.getContext(w);
            if (context != null) {
                context.bind(w);
            }
        }
    }
}
