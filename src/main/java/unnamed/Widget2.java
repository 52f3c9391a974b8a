/*
 * Base widget of the XML page UI, holding a child tree linked through focusChild, lastChild and
 * sibling pointers. Attach and detach keep those links and fire hooks on parent and child. String
 * attributes either set fields or become style objects in a Hashtable; style lookups fall back to
 * the widget's defaults and, when asked, to ancestors. requestLayout marks the chain dirty,
 * getPreferredSize measures and caches per width, layout assigns bounds and layoutSelf arranges
 * children. draw translates and clips before painting background, content and children, and
 * hitTest finds the topmost widget under a point.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * XML 页面的控件: 控件树 (父, 子, 兄弟), 属性和样式, 布局, 绘制, 按键和焦点
 */
public class Widget2 {
    /**
     * Zero insets. getPadding falls back to this rather than DEFAULT_PADDING when no padding style
     * is set, and DEFAULT_BORDER is the same object.
     */
    public static final Padding DEFAULT_MARGIN = new Padding(0, 0, 0, 0);
    public static final Padding DEFAULT_PADDING = new Padding(2, 2, 2, 2);
    public static final Padding DEFAULT_BORDER = DEFAULT_MARGIN;
    public static final Alignment DEFAULT_ALIGNMENT = Alignment.FILL_LEFT;
    public static final Orientation DEFAULT_ORIENTATION = Orientation.VERTICAL;
    // 默认竖排, 子控件撑满宽度
    static final Updatable DEFAULT_LAYOUT = new ItemLayout(false, Alignment.FILL);
    static final Padding normalStyle = DEFAULT_PADDING;
    static final Padding focusedStyle = DEFAULT_PADDING;
    static final Padding disabledStyle = DEFAULT_PADDING;

    public Widget2 parent;
    // 第一个和最后一个子控件, 前后兄弟
    public Widget2 focusChild;
    public Widget2 lastChild;
    public Widget2 nextSibling;
    public Widget2 previousSibling;
    // 列表项控件对应的数据项
    public Object key;
    public int x;
    public int y;
    public int posX;
    public int posY;
    public int width;
    public int height;
    /**
     * dirty is set by repaint and cleared by draw. layoutDirty is set by requestLayout or a change
     * of bounds, and cleared at the end of layoutSelf.
     */
    public boolean dirty = true;
    public boolean layoutDirty = true;
    // 本控件的属性绑定 (AttributeBinding)
    public NodeList itemList;
    // 页面的数据模型 (根控件) 或列表项
    DataModel2 model;
    private String name;
    private String id;
    private String[] classes;
    private boolean visible = true;
    private boolean removed;
    private final Hashtable styles = new Hashtable();
    private Size cachedSize;
    private Size contentSize;
    /**
     * The maxWidth that cachedSize was measured for. requestLayout sets it to -1, which forces the
     * next getPreferredSize to measure again.
     */
    private int cachedWidth = -1;
    /**
     * -1 means not set; otherwise getPreferredSize uses this value as the whole width or height,
     * padding included.
     */
    private int fixedWidth = -1;
    private int fixedHeight = -1;

    public Widget2() {
        this("widget");
    }

    public Widget2(String name) {
        this.name = name;
    }

    // ---- 名字和状态 ----

    public String getName() {
        return this.name;
    }

    public final String getTypeName() {
        return this.name;
    }

    public final String getId() {
        return this.id;
    }

    public final String[] getClasses() {
        return this.classes;
    }

    public String[] getStateNames() {
        return null;
    }

    public boolean hasState(String stateName) {
        return false;
    }

    // 当前所处的状态 (hover, disabled)
    public final String[] getStates() {
        // Two passes over the names, one counting and one filling, give an array of exactly the
        // matching length. The result is null when the widget declares no state names, and empty
        // when none of them hold.
        String[] names = this.getStateNames();
        if (names == null) {
            return null;
        }
        int n = 0;
        for (int i = 0; i < names.length; ++i) {
            if (this.hasState(names[i])) {
                ++n;
            }
        }
        String[] states = new String[n];
        n = 0;
        for (int i = 0; i < names.length; ++i) {
            if (this.hasState(names[i])) {
                states[n++] = names[i];
            }
        }
        return states;
    }

    // ---- 属性 ----

    public boolean setAttribute(String name, String value) {
        // Returns false only for names that are neither handled here nor a known style. width and
        // height go through Integer.parseInt, so a non-numeric value throws NumberFormatException.
        if ("id".equals(name)) {
            this.id = value;
        } else if ("class".equals(name)) {
            // Stored as one class name that replaces any earlier one; the value is not split on
            // spaces.
            this.classes = new String[] { value };
        } else if ("visible".equals(name)) {
            this.setVisible(BoolParser.parse(value));
        } else if ("width".equals(name)) {
            this.fixedWidth = Integer.parseInt(value);
            this.requestLayout();
        } else if ("height".equals(name)) {
            this.fixedHeight = Integer.parseInt(value);
            this.requestLayout();
        } else {
            Object style = parseStyle(name, value);
            if (style == null) {
                return false;
            }
            this.styles.put(name, style);
            this.requestLayout();
        }
        return true;
    }

    // 对象值的属性 (列表, 图片), 字符串交给 setAttribute
    public boolean setAttribute(String name, Object value) {
        return this.setItems(name, value);
    }

    public boolean setItems(String name, Object value) {
        if (value == null || value instanceof String) {
            // The cast selects the String overload, so a null value is also handled as a string
            // attribute; any other object makes the base class return false.
            return this.setAttribute(name, (String) value);
        }
        return false;
    }

    // 是否接受对象值
    public boolean hasAttribute(String name) {
        return false;
    }

    public Object getAttribute(String name) {
        if ("id".equals(name)) {
            return this.id;
        }
        if ("checked".equals(name)) {
            // The base hasState is always false, so this reports false in BoolParser's format
            // unless a subclass overrides hasState.
            return BoolParser.format(this.hasState(name));
        }
        return "visible".equals(name) ? BoolParser.format(this.visible) : null;
    }

    // 样式属性的值: color, background-color (#rrggbb), align, layout (horizontal, vertical, none), padding, font-style, font-size
    private static Object parseStyle(String name, String value) {
        if (value == null) {
            return null;
        }
        if ("color".equals(name) || "background-color".equals(name)) {
            // Hex digits with an optional leading '#': "#FF8000" and "FF8000" both give 0xFF8000.
            // Non-hex text throws NumberFormatException.
            return new Color(Integer.parseInt(value.startsWith("#") ? value.substring(1) : value, 16));
        } else if ("align".equals(name)) {
            return Alignment.parse(value);
        } else if ("layout".equals(name)) {
            // "none" gives LayoutKind.NONE and "horizontal" a horizontal ItemLayout. Any other
            // value, "vertical" included, gives a vertical ItemLayout with FILL alignment.
            return "none".equals(value) ? (Updatable) LayoutKind.NONE : new ItemLayout("horizontal".equals(value), Alignment.FILL);
        } else if ("padding".equals(name)) {
            int p = Integer.parseInt(value);
            return new Padding(p, p, p, p);
        } else if ("font-style".equals(name)) {
            // Codes match the javax.microedition.lcdui.Font constants: bold 1, italic 2,
            // underlined 4, plain 0; small 8, large 16, anything else 0. Only one style can be
            // given at a time.
            return new Integer("bold".equals(value) ? 1 : "italic".equals(value) ? 2 : "underlined".equals(value) ? 4 : 0);
        } else if ("font-size".equals(name)) {
            return new Integer("small".equals(value) ? 8 : "large".equals(value) ? 16 : 0);
        }
        // Unknown style names end here with null, so setAttribute stores nothing and returns
        // false.
        return null;
    }

    // 控件自己的默认样式
    protected Object getStyleProperty(String name) {
        return null;
    }

    protected Object getAttributeObject(String name) {
        return this.getStyleProperty(name);
    }

    // 属性里设的样式
    protected Object getInheritedAttribute(String name) {
        return this.styles.get(name);
    }

    // 样式: 先是属性设的, 再是控件默认的, inherit 时再找父控件
    protected Object lookupAttribute(String name, boolean inherit) {
        // Searches styles set by attributes first, then the widget's own defaults from
        // getStyleProperty. Only when inherit is true does it repeat the search on the parent and
        // upward. getColor inherits, so a child without a color uses its nearest ancestor's.
        Object value = this.getInheritedAttribute(name);
        if (value == null) {
            value = this.getAttributeObject(name);
        }
        if (value == null && inherit && this.parent != null) {
            value = this.parent.lookupAttribute(name, true);
        }
        return value;
    }

    public final Object getStyle(String name, boolean inherit) {
        return this.lookupAttribute(name, inherit);
    }

    public Alignment getStyle() {
        return this.getAlignment();
    }

    public Padding getPadding() {
        Object p = this.getStyle("padding", false);
        // A missing or non-Padding value yields zero insets.
        return p instanceof Padding ? (Padding) p : DEFAULT_MARGIN;
    }

    public Padding getMargin() {
        return DEFAULT_MARGIN;
    }

    public Padding getBorder() {
        return DEFAULT_BORDER;
    }

    public Alignment getAlignment() {
        Object a = this.getStyle("align", false);
        return a instanceof Alignment ? (Alignment) a : null;
    }

    public Orientation getOrientation() {
        return DEFAULT_ORIENTATION;
    }

    public Color getColor() {
        Object c = this.getStyle("color", true);
        return c instanceof Color ? (Color) c : null;
    }

    public Color getBackgroundColor() {
        Object c = this.getStyle("background-color", false);
        return c instanceof Color ? (Color) c : null;
    }

    public Updatable getBackground() {
        // Returns the fill marker only when a background-color style is set; otherwise no
        // background is painted.
        return this.getBackgroundColor() != null ? BackgroundFill.INSTANCE : null;
    }

    public Image[] getIcons() {
        return null;
    }

    public Updatable getLayout() {
        Object l = this.getStyle("layout", false);
        return l instanceof Updatable ? (Updatable) l : DEFAULT_LAYOUT;
    }

    public Updatable getLayoutData() {
        Object d = this.getStyle("layout-data", false);
        return d instanceof Updatable ? (Updatable) d : null;
    }

    // 属性绑定所用的数据模型: 最近的带模型的祖先
    static DataModel2 getContext(Widget2 widget) {
        // Starts with the widget itself, so a widget holding a model returns its own.
        for (Widget2 w = widget; w != null; w = w.parent) {
            if (w.model != null) {
                return w.model;
            }
        }
        return null;
    }

    // ---- 控件树 ----

    public Widget2 attachChild(Widget2 child) {
        // A null child is ignored. A child with a parent is detached first, which notifies the old
        // parent. It is then appended last, and also becomes the first child when the list was
        // empty.
        if (child == null) {
            return null;
        }
        if (child.parent != null) {
            child.detach();
        }
        child.parent = this;
        // detach set removed, so reattaching clears it.
        child.removed = false;
        child.previousSibling = this.lastChild;
        child.nextSibling = null;
        if (this.lastChild != null) {
            this.lastChild.nextSibling = child;
        } else {
            this.focusChild = child;
        }
        this.lastChild = child;
        this.childAttached(child);
        return child;
    }

    public Widget2 addChild(Widget2 child) {
        return this.attachChild(child);
    }

    // 把 child 放在 anchor 之前 (before) 或之后
    public final void attachChildBefore(Widget2 child, Widget2 anchor, boolean before) {
        // anchor must already be a child of this widget. Example: with children A, B, the call (C,
        // B, true) gives A, C, B, and (C, B, false) gives A, B, C.
        if (child.parent != null) {
            child.detach();
        }
        child.parent = this;
        child.removed = false;
        // A null prev makes the child the new first child; a null next makes it the new last
        // child.
        Widget2 prev = before ? anchor.previousSibling : anchor;
        Widget2 next = before ? anchor : anchor.nextSibling;
        child.previousSibling = prev;
        child.nextSibling = next;
        if (prev != null) {
            prev.nextSibling = child;
        } else {
            this.focusChild = child;
        }
        if (next != null) {
            next.previousSibling = child;
        } else {
            this.lastChild = child;
        }
        this.childAttached(child);
    }

    private void childAttached(Widget2 child) {
        // The parent is relaid out and notified before the child's onChildFocus runs, so the child
        // already sees its parent link when it reacts. TimedWidget, for example, schedules its
        // task there.
        this.requestLayout();
        this.onAttached(child);
        this.onItemAdded(child);
        child.onChildFocus(this);
    }

    // 从子控件链中取下 child, 不通知
    public final void unlinkChild(Widget2 child) {
        // Only the sibling links and this widget's first and last pointers change. child.parent
        // and removed are left for the caller to set, as detach does.
        if (child.previousSibling != null) {
            child.previousSibling.nextSibling = child.nextSibling;
        } else {
            this.focusChild = child.nextSibling;
        }
        if (child.nextSibling != null) {
            child.nextSibling.previousSibling = child.previousSibling;
        } else {
            this.lastChild = child.previousSibling;
        }
        child.nextSibling = null;
        child.previousSibling = null;
    }

    public void detach() {
        // Does nothing when there is no parent. The parent's relayout, onDetached hook and repaint
        // all run after the links and the parent field are cleared.
        Widget2 p = this.parent;
        if (p != null) {
            p.unlinkChild(this);
            this.parent = null;
            this.removed = true;
            p.requestLayout();
            p.onDetached(this);
            p.repaint();
        }
    }

    // 用 child 换掉所有子控件
    public final void replaceChild(Widget2 child) {
        this.clearChildren();
        this.attachChild(child);
    }

    public final void clearChildren() {
        // Each detach moves focusChild to the next sibling, so the loop ends when the list is
        // empty, with onDetached fired once per child.
        while (this.focusChild != null) {
            this.focusChild.detach();
        }
    }

    public void clearAll() {
        this.clearChildren();
    }

    public final void removeAllChildren() {
        this.clearChildren();
    }

    // 释放控件占用的任务等
    public void release() {
        // Recurses depth first; the base class releases nothing of its own.
        for (Widget2 w = this.focusChild; w != null; w = w.nextSibling) {
            w.release();
        }
    }

    public void cleanup() {
        // release runs first, while the children are still reachable from focusChild.
        this.release();
        this.clearChildren();
    }

    // 名为 name 的内置部件 (XML 中同名标签设置它的属性), 没有返回 null
    public Widget2 findChild(String name) {
        return null;
    }

    // 子孙控件中按 id 找
    public Widget2 findItem(String name) {
        // Depth-first preorder search over descendants only, returning the first match in child
        // order. This widget's own id is not checked, and name must not be null.
        for (Widget2 w = this.focusChild; w != null; w = w.nextSibling) {
            if (name.equals(w.id)) {
                return w;
            }
            Widget2 found = w.findItem(name);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public final Widget2 getParent() {
        return this.parent;
    }

    public Desktop getRoot() {
        // Climbs the parents, and the base class returns null at the top. A result therefore only
        // comes from an ancestor whose class overrides getRoot.
        return this.parent != null ? this.parent.getRoot() : null;
    }

    // 管焦点的 KeyHandler: 自己或最近的祖先的
    public KeyHandler getActiveForm() {
        for (Widget2 w = this; w != null; w = w.parent) {
            if (w.getKeyHandler() != null) {
                return w.getKeyHandler();
            }
        }
        return null;
    }

    public KeyHandler getKeyHandler() {
        return null;
    }

    public final boolean isAttached() {
        return this.getRoot() != null;
    }

    public final boolean isRemoved() {
        return this.removed;
    }

    public final boolean isDisposed() {
        return this.removed || this.parent == null;
    }

    public final boolean isShown() {
        // True only when this widget and every ancestor are visible and the chain reaches a root.
        for (Widget2 w = this; w != null; w = w.parent) {
            if (!w.isVisible()) {
                return false;
            }
        }
        return this.isAttached();
    }

    public boolean isVisible() {
        return this.visible;
    }

    public void setVisible(boolean b) {
        this.visible = b;
        this.requestLayout();
    }

    public boolean isEnabled() {
        return true;
    }

    public boolean isFocusable() {
        return false;
    }

    public boolean isFullScreen() {
        return false;
    }

    public boolean isOpaque() {
        return false;
    }

    public final int getScreenX() {
        int sx = 0;
        // x is relative to the parent, since draw translates by it. A child at x 5 inside a parent
        // at x 10 therefore gives 15.
        for (Widget2 w = this; w != null; w = w.parent) {
            sx += w.x;
        }
        return sx;
    }

    public final int getScreenY() {
        int sy = 0;
        for (Widget2 w = this; w != null; w = w.parent) {
            sy += w.y;
        }
        return sy;
    }

    // 作为浮层显示在 root 上, x, y 为位置
    public void show(Desktop root, int x, int y) {
        // Only Placement layout data takes the position; with other or no layout data, x and y are
        // ignored.
        Updatable data = this.getLayoutData();
        if (data instanceof Placement) {
            ((Placement) data).x = x;
            ((Placement) data).y = y;
        }
        root.pushForm(this);
    }

    public void close() {
        // Holding Display2.LOCK makes detach and onReset a single step for other code that
        // synchronizes on it.
        synchronized (Display2.LOCK) {
            this.detach();
            this.onReset();
        }
    }

    // ---- 钩子 ----

    protected void onAttached(Widget2 child) {
    }

    protected void onDetached(Widget2 child) {
    }

    public void onItemAdded(Widget2 child) {
    }

    protected void onItemChanged(Widget2 child, boolean layoutChanged) {
    }

    // 本控件挂到 parent 上之后
    protected void onChildFocus(Widget2 parent) {
    }

    public void onShow() {
    }

    protected void onReset() {
    }

    public void onFormChanged(KeyHandler form, boolean removed) {
    }

    protected void fireFocus(Widget2 widget, boolean lost) {
        // Reports the widget to the parent as a non-layout change; at the top of the tree nothing
        // happens.
        if (this.parent != null) {
            this.parent.onItemChanged(widget, false);
        }
    }

    // ---- 布局 ----

    public void requestLayout() {
        // Propagation stops at the first ancestor already dirty, since that ancestor's own chain
        // was marked when it was. Clearing cachedWidth makes the next measure recompute.
        this.layoutDirty = true;
        this.cachedWidth = -1;
        if (this.parent != null && !this.parent.layoutDirty) {
            this.parent.requestLayout();
        }
        this.repaint();
    }

    public void invalidate(boolean preserveFont) {
        this.requestLayout();
    }

    public void markDirty(boolean layout) {
        if (layout) {
            this.requestLayout();
        } else {
            this.repaint();
        }
    }

    public void layout(int x, int y, int width, int height) {
        // A change of bounds forces layoutSelf. Otherwise children are laid out again with their
        // current bounds, so a dirty widget deeper in the tree still gets its layoutSelf.
        if (this.x != x || this.y != y || this.width != width || this.height != height) {
            this.layoutDirty = true;
        }
        this.x = x;
        this.y = y;
        this.posX = x;
        this.posY = y;
        this.width = width;
        this.height = height;
        if (this.layoutDirty) {
            this.layoutSelf();
        } else {
            for (Widget2 w = this.focusChild; w != null; w = w.nextSibling) {
                w.layout(w.x, w.y, w.width, w.height);
            }
        }
    }

    protected void refresh() {
        this.layoutDirty = true;
        this.layout(this.x, this.y, this.width, this.height);
        this.repaint();
    }

    // 按布局方式摆放子控件
    protected void layoutSelf() {
        // Children go inside the padding: width 100 with padding 2 on each side leaves w 96,
        // starting at left 2.
        Padding p = this.getPadding();
        int left = p.left;
        int top = p.top;
        int w = this.width - p.left - p.right;
        int h = this.height - p.top - p.bottom;
        Updatable layout = this.getLayout();
        if (layout instanceof ItemLayout && ((ItemLayout) layout).horizontal) {
            this.flow(left, top, w, true);
        } else if (layout == LayoutKind.NONE) {
            // Every child, visible or not, gets the whole inner box, so they overlap.
            for (Widget2 c = this.focusChild; c != null; c = c.nextSibling) {
                c.layout(left, top, w, h);
            }
        } else if (layout == PlacementLayout.INSTANCE) {
            for (Widget2 c = this.focusChild; c != null; c = c.nextSibling) {
                if (c.isVisible()) {
                    this.place(c, left, top, w, h);
                }
            }
        } else if (layout != null) {
            // Vertical stacking: each visible child is measured at the inner width and placed
            // below the previous one. It uses its own alignment when set, else the layout's.
            Alignment align = layout instanceof ItemLayout ? ((ItemLayout) layout).align : Alignment.FILL;
            int cy = top;
            for (Widget2 c = this.focusChild; c != null; c = c.nextSibling) {
                if (c.isVisible()) {
                    Size s = c.measure(w);
                    Alignment a = c.getAlignment() != null ? c.getAlignment() : align;
                    // A horizontal value of 3 gives the child the full inner width. Otherwise it
                    // keeps its measured width, capped at w, and the alignment offsets it.
                    int cw = a.horizontal == 3 ? w : Math.min(w, s.width);
                    c.layout(left + a.offsetX(w, cw), cy, cw, s.height);
                    cy += s.height;
                }
            }
        }
        // layoutText runs after the children have their bounds, and layoutDirty is cleared only at
        // the very end.
        this.layoutText();
        this.layoutDirty = false;
    }

    // 浮层控件: 按 Placement 的 x, y, 否则居中
    private void place(Widget2 c, int left, int top, int w, int h) {
        Updatable data = c.getLayoutData();
        Placement pl = data instanceof Placement ? (Placement) data : Placement.INSTANCE;
        // Measures at 16 less than the available width, while the final width and height are
        // capped at the full w and h.
        Size s = c.measure(w - 16);
        // A non-negative size in the layout data replaces the measured width after
        // FixedPoint2.toInt.
        int cw = Math.min(w, pl.size >= 0 ? FixedPoint2.toInt(pl.size) : s.width);
        int ch = Math.min(h, s.height);
        Alignment a = pl.align != null ? pl.align : Alignment.CENTER;
        // A non-negative x or y is used as given, without adding the padding. Otherwise the
        // alignment decides, CENTER by default. The offsets are added in both cases.
        int cx = pl.x >= 0 ? pl.x : left + a.offsetX(w, cw);
        int cy = pl.y >= 0 ? pl.y : top + a.offsetY(h, ch);
        c.layout(cx + pl.offsetX, cy + pl.offsetY, cw, ch);
    }

    // 横排, 放不下或遇到 "break" 换行; apply 为假时只量大小
    private Size flow(int left, int top, int w, boolean apply) {
        // Example with w 100 and visible children 60x20 and 50x30. The first goes at (0,0). The
        // second would end at 110, so it wraps to (0,20). The result is width 60, height 50.
        int cx = 0;
        int cy = 0;
        int lineH = 0;
        int maxW = 0;
        for (Widget2 c = this.focusChild; c != null; c = c.nextSibling) {
            if (!c.isVisible()) {
                continue;
            }
            boolean br = "break".equals(c.getName());
            Size s = c.measure(w);
            // A child on an empty line never wraps, even when wider than w; its laid-out width is
            // then capped at w.
            if (br || (cx > 0 && cx + s.width > w)) {
                cy += lineH;
                cx = 0;
                lineH = 0;
            }
            // A "break" widget ends the line but takes no space and is not laid out. Repeated
            // breaks add no height, because lineH is already 0.
            if (br) {
                continue;
            }
            if (apply) {
                c.layout(left + cx, top + cy, Math.min(s.width, w), s.height);
            }
            cx += s.width;
            lineH = Math.max(lineH, s.height);
            maxW = Math.max(maxW, Math.min(cx, w));
        }
        return new Size(maxW, cy + lineH);
    }

    protected void layoutText() {
    }

    public Size measure(int maxWidth) {
        return this.getPreferredSize(maxWidth);
    }

    // 按子控件算出的大小, 加上内边距; 设了 width/height 属性的用属性
    public Size getPreferredSize(int maxWidth) {
        // The result is cached per maxWidth, and requestLayout invalidates it.
        if (!this.isSizeDirty(maxWidth)) {
            return this.cachedSize;
        }
        Padding p = this.getPadding();
        int inner = maxWidth - p.left - p.right;
        Updatable layout = this.getLayout();
        Size content;
        if (layout instanceof ItemLayout && ((ItemLayout) layout).horizontal) {
            content = this.flow(0, 0, inner, false);
        } else {
            content = new Size(0, 0);
            // Only stacking layouts add heights. NONE and placement layouts overlap their
            // children, so the tallest child sets the height.
            boolean stack = layout != LayoutKind.NONE && layout != PlacementLayout.INSTANCE && layout != null;
            for (Widget2 c = this.focusChild; c != null; c = c.nextSibling) {
                if (c.isVisible()) {
                    Size s = c.measure(inner);
                    content.width = Math.max(content.width, s.width);
                    content.height = stack ? content.height + s.height : Math.max(content.height, s.height);
                }
            }
        }
        this.contentSize = content;
        // Example: padding 2 with stacked children 40x20 and 30x30 gives content 40x50 and size
        // 44x54.
        Size size = new Size(content.width + p.left + p.right, content.height + p.top + p.bottom);
        // A fixed width or height replaces the whole dimension, padding included, but contentSize
        // keeps the measured value.
        if (this.fixedWidth >= 0) {
            size.width = this.fixedWidth;
        }
        if (this.fixedHeight >= 0) {
            size.height = this.fixedHeight;
        }
        this.cachedSize = size;
        this.cachedWidth = maxWidth;
        return size;
    }

    protected final boolean isSizeDirty(int maxWidth) {
        return this.cachedSize == null || this.cachedWidth != maxWidth;
    }

    protected final boolean isSizeFixed(int maxWidth) {
        return this.isSizeDirty(maxWidth);
    }

    protected final Size getBaseSize() {
        return this.contentSize;
    }

    protected final Size getContentSize() {
        return this.contentSize;
    }

    protected final Size getCachedSize() {
        return this.cachedSize;
    }

    protected final Size measureEmpty() {
        return this.cachedSize;
    }

    // ---- 绘制 ----

    public final void repaint() {
        this.dirty = true;
        // Marks only this widget dirty and asks for a repaint of the whole canvas.
        Display2.repaintCanvas();
    }

    public final void requestRepaint() {
        this.repaint();
    }

    /**
     * At each level this widget's offset is added, putting the rectangle in the parent's
     * coordinates. The base class stops at the widget without a parent.
     */
    protected void requestRepaint(int x, int y, int width, int height) {
        if (this.parent != null) {
            this.parent.requestRepaint(this.x + x, this.y + y, width, height);
        }
    }

    // 在父控件的坐标里画出本控件
    public final void draw(Graphics g) {
        // Invisible or zero-sized widgets are skipped and keep their dirty flag.
        if (!this.isVisible() || this.width <= 0 || this.height <= 0) {
            return;
        }
        // The caller's clip is saved and restored after this widget and its children have narrowed
        // it.
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        g.translate(this.x, this.y);
        // clipRect intersects with the current clip, so a widget never paints outside itself or
        // any ancestor.
        g.clipRect(0, 0, this.width, this.height);
        this.paint(g);
        g.translate(-this.x, -this.y);
        g.setClip(cx, cy, cw, ch);
        this.dirty = false;
    }

    public void paint(Graphics g) {
        this.paintWidget(g);
    }

    // 背景, 内容, 焦点框
    protected final void paintWidget(Graphics g) {
        Updatable bg = this.getBackground();
        if (bg == BackgroundFill.INSTANCE) {
            Color c = this.getBackgroundColor();
            g.setColor(c != null ? c.getRgb() : 0xF0F0F0);
            g.fillRect(0, 0, this.width, this.height);
            // Only reached when a subclass's getBackground returns the fill without a color; a
            // light grey fill with a dark outline is drawn then.
            if (c == null) {
                g.setColor(0x404040);
                g.drawRect(0, 0, this.width - 1, this.height - 1);
            }
        }
        this.paintContent(g);
        // The hover frame is drawn after the content so it stays on top.
        if (this.hasState("hover")) {
            g.setColor(0x3070F0);
            g.drawRect(0, 0, this.width - 1, this.height - 1);
        }
    }

    protected void paintContent(Graphics g) {
        this.paintSelf(g);
        this.paintChildren(g);
    }

    protected void paintSelf(Graphics g) {
    }

    protected void paintChildren(Graphics g) {
        for (Widget2 w = this.focusChild; w != null; w = w.nextSibling) {
            w.draw(g);
        }
    }

    // ---- 按键 ----

    // 触屏: 20 按下, 21 抬起, 22 拖动, 23 放下
    public boolean handleKey(byte key, int x, int y) {
        return false;
    }

    // 按键: 10 按下, 11 抬起, 12 连按; keyCode 1 上 2 下 4 左 8 右 16 确定 32 左软键 64 右软键
    public boolean handleKeyPress(byte action, int keyCode) {
        return false;
    }

    // 30 得到焦点, 31 失去焦点
    public boolean handleSoftKey(byte action) {
        return false;
    }

    // (x, y) 处最深的可见控件, x, y 为本控件坐标
    public Widget2 hitTest(int x, int y) {
        // Coordinates are relative to this widget. Points outside its bounds, or on an invisible
        // widget, give null.
        if (!this.isVisible() || x < 0 || y < 0 || x >= this.width || y >= this.height) {
            return null;
        }
        // Children are tried last to first, the reverse of paint order, so the one drawn on top
        // wins. When no child is hit, the widget itself is returned.
        for (Widget2 w = this.lastChild; w != null; w = w.previousSibling) {
            Widget2 hit = w.hitTest(x - w.x, y - w.y);
            if (hit != null) {
                return hit;
            }
        }
        return this;
    }
}
