/*
 * Base node of a retained UI tree. Each widget keeps a doubly linked list of children, a rectangle
 * relative to its parent, and layout rules read from a binary stream. Changes climb the tree
 * through two flags: layoutDirty for geometry and dirty for key actions, so a later pass from the
 * root only needs to enter changed branches. Layout runs top-down: setBounds stores a rectangle
 * and calls layoutChildren, which has each unmeasured child run computeLayout against this widget.
 * Painting, hit testing and focus search all walk the same child list, and later siblings are
 * drawn on top and win hits. A named Transition can take over painting until it reports that it
 * has finished.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Widget implements WidgetTags {
    /**
     * Index into WidgetTags.tagNames, or -1 when the widget was built from a tag name string;
     * copyInto checks for -1 to pick the matching constructor.
     */
    public final int typeId;
    private String tagName;
    /**
     * -1 means no id; findById and findVisibleById never match a widget whose id is -1, even when
     * asked for -1.
     */
    public int numericId;
    public String name;

    /**
     * parent, the sibling links and firstChild/lastChild together form the child list; change them
     * through insertChild, the move methods, unlinkChild, removeFromParent or removeAllChildren,
     * which keep both ends of the list consistent.
     */
    public Widget parent;
    public Widget prevSibling;
    public Widget nextSibling;
    private Widget firstChild;
    private Widget lastChild;

    /**
     * left and top are in the parent's coordinates; getAbsoluteLeft and getAbsoluteTop add the
     * offsets up the parent chain.
     */
    public int left;
    public int top;
    public int width;
    public int height;
    /**
     * Cached halves of width and height, updated together with them in setBounds and setSize;
     * findNextFocus uses them to find each widget's centre.
     */
    private int halfWidth;
    private int halfHeight;
    protected boolean visible;
    /**
     * Maps boxed key codes to script strings; it stays null until the first setAction, and
     * copyInto shares the same table with the copy.
     */
    private Hashtable actions;
    /**
     * Set by markDirty when actions change and cleared by visit once this subtree has been offered
     * to a FocusManager.
     */
    private boolean dirty;
    private DataNode binding;
    /**
     * True while this widget's geometry needs recomputing; propagateLayout sets it upward,
     * layoutChildren and clearLayoutDirty reset it, and paintTransition waits until it is false.
     */
    private boolean layoutDirty;
    public Anchor anchor;
    /**
     * Once set by computeExtent or markMeasured, the parent's layoutChildren no longer calls
     * computeLayout on this widget.
     */
    protected boolean measured;
    /**
     * -1 means paintClipped draws no background fill.
     */
    private int backgroundColor;
    private boolean ready;
    /**
     * Transitions keyed by their getName value, filled by registerHandler and looked up by
     * startHandler.
     */
    private Hashtable handlers;
    private Transition activeHandler;
    /**
     * handlerActive means a transition has been requested; handlerStarted means its start method
     * has run. While either is set, paintIfVisible skips normal painting.
     */
    private boolean handlerStarted;
    private boolean handlerActive;
    /**
     * Mode 1 places the widget between a near and a far margin; mode 0 uses the right or bottom
     * offset as the size and positions by anchor. Unit 0 is pixels.
     */
    private byte horizMode;
    private byte vertMode;
    private byte leftUnit;
    private byte rightUnit;
    private byte topUnit;
    private byte bottomUnit;
    private short leftOffset;
    private short rightOffset;
    private short topOffset;
    private short bottomOffset;

    public Widget() {
        this(0);
    }

    /**
     * The default layout stretches between zero margins in pixels (modes 1, units 0). A typeId at
     * or beyond the tag table length leaves tagName null.
     */
    public Widget(final int typeId) {
        numericId = -1;
        visible = true;
        actions = null;
        dirty = true;
        binding = null;
        layoutDirty = true;
        anchor = Anchor.TOP_LEFT;
        measured = false;
        backgroundColor = -1;
        ready = false;
        horizMode = 1;
        vertMode = 1;
        leftUnit = 0;
        rightUnit = 0;
        topUnit = 0;
        bottomUnit = 0;
        this.typeId = typeId;
        if (typeId < WidgetTags.tagNames.length) {
            this.tagName = WidgetTags.tagNames[typeId];
        } else {
            this.tagName = null;
        }
    }

    /**
     * Builds a widget known only by tag name; typeId is fixed to -1 so copyInto recreates it
     * through this same constructor.
     */
    public Widget(final String tagName) {
        numericId = -1;
        visible = true;
        actions = null;
        dirty = true;
        binding = null;
        layoutDirty = true;
        anchor = Anchor.TOP_LEFT;
        measured = false;
        backgroundColor = -1;
        ready = false;
        horizMode = 1;
        vertMode = 1;
        leftUnit = 0;
        rightUnit = 0;
        topUnit = 0;
        bottomUnit = 0;
        this.tagName = tagName;
        this.typeId = -1;
    }

    /**
     * Closing a ByteArrayInputStream has no effect, so the returned stream can still be read; any
     * exception from close is ignored.
     */
    protected static ByteArrayInputStream closedStream(final byte[] value) {
        final ByteArrayInputStream s = new ByteArrayInputStream(value);
        try {
            s.close();
        }
        catch (Exception ex) {}
        return s;
    }

    /**
     * Answers four attribute names by their position in WidgetTags.attributeNames; the one at
     * index 10 is forwarded to the current item of the inherited FocusManager, and any unknown
     * name or missing handler gives null.
     */
    public Object getAttribute(final String name) {
        if (WidgetTags.attributeNames[0].equals(name)) {
            return new Integer(this.numericId);
        }
        if (WidgetTags.attributeNames[1].equals(name)) {
            return this.name;
        }
        if (WidgetTags.attributeNames[9].equals(name)) {
            return this.binding;
        }
        if (WidgetTags.attributeNames[10].equals(name)) {
            final FocusManager h = this.getHandler();
            if (h != null) {
                return h.getCurrent();
            }
        }
        return null;
    }

    /**
     * The base class reads any Boolean as visibility, whatever the attribute name, and reports
     * false for null or other types so applyBinding can log the value as unhandled.
     */
    public boolean setAttribute(final String name, final Object value) {
        if (value == null) {
            return false;
        }
        if (value instanceof Boolean) {
            this.setVisible(((Boolean) value).booleanValue());
            return true;
        }
        return false;
    }

    /**
     * The search starts at this widget itself and returns null once the root is passed without a
     * typeId match.
     */
    public final Widget findAncestor(final int typeId) {
        Widget c;
        for (c = this; c.typeId != typeId; c = c.parent) {
            if (c.parent == null) {
                return null;
            }
        }
        return c;
    }

    public final Widget getFirstChild() {
        return this.firstChild;
    }

    public final Widget getLastChild() {
        return this.lastChild;
    }

    public final int getLeft() {
        return this.left;
    }

    public final int getTop() {
        return this.top;
    }

    /**
     * Recursive sum of left offsets; for example, a widget at left 10 inside a parent at 20 whose
     * parent is the root at 0 gives 30.
     */
    public int getAbsoluteLeft() {
        return ((this.parent != null) ? this.parent.getAbsoluteLeft() : 0) + this.left;
    }

    public int getAbsoluteTop() {
        return ((this.parent != null) ? this.parent.getAbsoluteTop() : 0) + this.top;
    }

    public int getWidth2() {
        return this.width;
    }

    public int getHeight2() {
        return this.height;
    }

    /**
     * A pending layoutDirty forces layoutChildren even when the rectangle is unchanged, so
     * invalidate() followed by the same bounds still re-lays out the children.
     */
    public void setBounds(final int l, final int t, final int w, final int h) {
        ConsoleForm.logTrace("setBounds " + this + " " + l + " " + t + " " + w + " " + h);
        // Integer halving truncates, so a width of 7 gives halfWidth 3.
        if (this.layoutDirty || this.left != l || this.top != t || this.width != w || this.height != h) {
            this.left = l;
            this.top = t;
            this.width = w;
            this.height = h;
            this.halfWidth = w / 2;
            this.halfHeight = h / 2;
            this.layoutChildren();
        }
    }

    /**
     * Unlike setBounds, an unchanged size does nothing here even when layoutDirty is set.
     */
    public final void setSize(final int width, final int height) {
        if (this.width != width || this.height != height) {
            this.width = width;
            this.height = height;
            this.halfWidth = width / 2;
            this.halfHeight = height / 2;
            this.layoutChildren();
        }
    }

    /**
     * Children need no relayout on a move because their positions are relative to this widget.
     */
    public final void setPosition(final int x, final int y) {
        if (this.left != x || this.top != y) {
            this.left = x;
            this.top = y;
        }
    }

    /**
     * Shown means this widget and every ancestor are visible; in this class a widget with no
     * parent counts as not shown.
     */
    public boolean isShown() {
        if (this.visible) {
            return this.parent != null && this.parent.isShown();
        }
        return this.visible;
    }

    public final boolean isVisible() {
        return this.visible;
    }

    /**
     * Unlike setVisibleFlag, this also marks layout dirty up the tree so the parent places its
     * children again.
     */
    public void setVisible(final boolean visible) {
        this.visible = visible;
        this.propagateLayout(this);
    }

    public final void setVisibleFlag(final boolean f) {
        this.visible = f;
    }

    /**
     * In this class the recursion ends with false at a parentless widget, so the result depends on
     * how the root overrides it.
     */
    public boolean isAttached() {
        return this.parent != null && this.parent.isAttached();
    }

    public final boolean hasName() {
        return this.name != null && !"".equals(this.name);
    }

    /**
     * Looks up this widget's name in the bound DataNode and sends the value to setAttribute under
     * attribute name index 1. With keepBindIfNull false a null value is skipped; with true it is
     * passed on, and setAttribute rejects it, which leads to the log line.
     */
    private void applyBinding(final boolean keepBindIfNull) {
        if (this.binding != null && this.hasName()) {
            final Object value = this.binding.getValue(this.name);
            if ((value != null || keepBindIfNull) && !this.setAttribute(WidgetTags.attributeNames[1], value)) {
                ConsoleForm.logInfo(this + " processAttributeBindInstruction " + this.name);
            }
        }
    }

    public boolean isEffectivelyAttached() {
        return this.isAttached() || (this.parent != null && this.parent.isEffectivelyAttached());
    }

    /**
     * Walks the subtree and registers every widget with actions whose handler is this one (or
     * none) as pending. Clean subtrees are skipped unless force is set, and dirty is cleared only
     * after the children are visited.
     */
    public void visit(final FocusManager handler, final boolean force) {
        if (force || this.dirty) {
            if ((this.actions != null) && (this.getHandler() == handler || this.getHandler() == null)) {
                handler.addPending(this);
            }
            for (Widget c = this.firstChild; c != null; c = c.nextSibling) {
                c.visit(handler, force);
            }
            this.dirty = false;
        }
    }

    public final boolean isDirty() {
        return this.dirty;
    }

    /**
     * Marks this widget and its ancestors dirty, stopping at the first ancestor that is already
     * dirty, so visit from the root can reach this branch again.
     */
    private void markDirty() {
        Widget n = this;
        while (true) {
            n.dirty = true;
            if (n.parent == null || n.parent.dirty) {
                break;
            }
            n = n.parent;
        }
    }

    /**
     * A later script for the same key code replaces the earlier one.
     */
    public final void setAction(final int keyCode, final String script) {
        if (this.actions == null) {
            this.actions = new Hashtable(1);
        }
        this.actions.put(new Integer(keyCode), script);
        this.markDirty();
    }

    // 取走按键 keyCode 的脚本, 没有为 null
    public final String takeAction(final int keyCode) {
        return this.actions == null ? null : (String) this.actions.remove(new Integer(keyCode));
    }

    /**
     * Only action type 10, key scripts, is recognised; it is true whenever any script is
     * registered.
     */
    public final boolean hasActionOfType(final byte actionType) {
        switch (actionType) {
            case 10: {
                return this.actions != null;
            }
            default: {
                return false;
            }
        }
    }

    /**
     * Type 10 looks the key code up in the actions table; every other type reports false.
     */
    public final boolean hasAction(final int keyCode, final byte actionType) {
        switch (actionType) {
            case 10: {
                return this.actions.containsKey(new Integer(keyCode));
            }
            default: {
                return false;
            }
        }
    }

    public final DataNode getBinding() {
        return this.binding;
    }

    public void setBinding(final DataNode binding) {
        this.binding = binding;
    }

    /**
     * Asks the parent chain; in this class a parentless widget answers null.
     */
    public PageContainer getScreen() {
        return (this.parent != null) ? this.parent.getScreen() : null;
    }

    public final Widget getFirstVisibleChild() {
        for (Widget c = this.firstChild; c != null; c = c.nextSibling) {
            if (c.visible) {
                return c;
            }
        }
        return null;
    }

    /**
     * Depth-first pre-order search: this widget first, then each child's subtree in list order,
     * returning the first match.
     */
    public final Widget findById(final int id) {
        if (this.numericId != -1 && this.numericId == id) {
            return this;
        }
        for (Widget c = this.firstChild; c != null; c = c.nextSibling) {
            final Widget r;
            if ((r = c.findById(id)) != null) {
                return r;
            }
        }
        return null;
    }

    /**
     * Same pre-order search as findById but matching on name; a null argument never matches.
     */
    public Widget findByName(final String name) {
        if (this.name != null && this.name.equals(name)) {
            return this;
        }
        for (Widget c = this.firstChild; c != null; c = c.nextSibling) {
            final Widget r;
            if ((r = c.findByName(name)) != null) {
                return r;
            }
        }
        return null;
    }

    /**
     * This widget matches only when its id is set, equal and isShown is true.
     */
    public final Widget findVisibleById(final int id) {
        if (this.numericId != -1 && this.numericId == id && this.isShown()) {
            return this;
        }
        for (Widget c = this.firstChild; c != null; c = c.nextSibling) {
            final Widget r;
            if ((r = c.findById(id)) != null) {
                return r;
            }
        }
        return null;
    }

    /**
     * The box is in the parent's coordinates because left and top are relative to the parent.
     */
    public Widget hitTest(final int x, final int y) {
        return this.hitTestRect(x, y, this.left, this.top, this.width, this.height);
    }

    public final Widget hitTestRect(final int x, final int y, final int bx, final int by, final int bw, final int bh) {
        // Right and bottom edges are exclusive: with bx 10 and bw 20, x 29 hits and x 30 misses.
        if (this.visible && x >= bx && y >= by && x < bx + bw && y < by + bh) {
            final Widget child2;
            // Converts the point into this widget's own coordinates before testing the children,
            // whose boxes are relative to it.
            if ((child2 = this.hitTestChildren(this.firstChild, x - this.left, y - this.top)) != null) {
                return child2;
            }
            return this;
        }
        return null;
    }

    /**
     * Recurses to the next sibling before testing this child, so the last sibling in the list,
     * which is painted last, is tested first and wins overlapping hits.
     */
    private Widget hitTestChildren(final Widget child, final int x, final int y) {
        if (child == null) {
            return null;
        }
        final Widget child2;
        if ((child2 = this.hitTestChildren(child.nextSibling, x, y)) != null) {
            return child2;
        }
        return child.hitTest(x, y);
    }

    public boolean isFocusable() {
        return false;
    }

    public boolean isSelectable() {
        return false;
    }

    /**
     * True when this widget or any ancestor reports itself selectable.
     */
    public boolean isSelectableInTree() {
        return this.isSelectable() || (this.parent != null && this.parent.isSelectableInTree());
    }

    public FocusManager getHandler() {
        return (this.parent != null) ? this.parent.getHandler() : null;
    }

    public FocusManager getOwnHandler() {
        return null;
    }

    /**
     * Passing lastChild with after=true appends; an empty list is handled inside insertChild.
     */
    public Widget appendChild(final Widget child) {
        return this.insertChild(child, this.lastChild, true);
    }

    /**
     * Links child before or after ref in this widget's list; a null ref always appends at the end.
     * The child is first detached from any old parent, which fires that parent's removal
     * callbacks. After linking, layout is marked dirty, then onChildAdded and then the child's
     * onAttached run.
     */
    public final Widget insertChild(final Widget child, Widget ref, boolean after) {
        if (ref == child) {
            ref = after ? child.prevSibling : child.nextSibling; // 挂到自己旁边 (再次显示最上面的弹出框): 原处重新挂上
        }
        // A ref belonging to another parent leaves both trees unchanged.
        if (ref != null && ref.parent != this) {
            return this;
        }
        if (child.parent != null) {
            child.removeFromParent();
        }
        child.parent = this;
        if (this.lastChild == null) {
            this.firstChild = child;
            this.lastChild = child;
        }
        else {
            // With a non-empty list and no reference, fall back to appending after the last child.
            if (ref == null) {
                ref = this.lastChild;
                after = true;
            }
            if (after) {
                final Widget refNext = ref.nextSibling;
                ref.nextSibling = child;
                child.prevSibling = ref;
                child.nextSibling = refNext;
                if (refNext != null) {
                    refNext.prevSibling = child;
                }
                else {
                    this.lastChild = child;
                }
            }
            else {
                final Widget refPrev = ref.prevSibling;
                ref.prevSibling = child;
                child.prevSibling = refPrev;
                child.nextSibling = ref;
                if (refPrev != null) {
                    refPrev.nextSibling = child;
                }
                else {
                    this.firstChild = child;
                }
            }
        }
        this.propagateLayout(this);
        this.onChildAdded(child);
        child.onAttached(this);
        return this;
    }

    public final void moveToFirst(final Widget child) {
        if (child == null || child.parent != this || this.firstChild == child) {
            return;
        }
        this.unlinkChild(child);
        // firstChild cannot be null here because the child was in the list but not at its head.
        this.firstChild.prevSibling = child;
        child.nextSibling = this.firstChild;
        this.firstChild = child;
        this.propagateLayout(this);
    }

    /**
     * Moving to the end places the child above its siblings in paint order and first in hit
     * testing.
     */
    public void moveToLast(final Widget child) {
        if (child == null || child.parent != this || this.lastChild == child) {
            return;
        }
        this.unlinkChild(child);
        this.lastChild.nextSibling = child;
        child.prevSibling = this.lastChild;
        this.lastChild = child;
        this.propagateLayout(this);
    }

    public final void bringToFront() {
        if (this.parent != null) {
            this.parent.moveToLast(this);
        }
    }

    /**
     * Returns without change when either widget belongs to another parent or child already follows
     * ref.
     */
    public final void moveAfter(final Widget child, final Widget ref, final boolean considerHit) {
        if (child == null || ref == null || child.parent != this || ref.parent != this || ref.nextSibling == child) {
            return;
        }
        this.unlinkChild(child);
        final Widget refNext = ref.nextSibling;
        ref.nextSibling = child;
        child.prevSibling = ref;
        child.nextSibling = refNext;
        if (refNext != null) {
            refNext.prevSibling = child;
        }
        else {
            this.lastChild = child;
        }
        this.propagateLayout(this);
    }

    /**
     * Removes child from the sibling chain only; its parent link stays, and no callbacks or layout
     * flags are touched, so callers must relink it at once.
     */
    private void unlinkChild(final Widget child) {
        if (this.firstChild == child) {
            this.firstChild = child.nextSibling;
        }
        if (this.lastChild == child) {
            this.lastChild = child.prevSibling;
        }
        if (child.prevSibling != null) {
            child.prevSibling.nextSibling = child.nextSibling;
        }
        if (child.nextSibling != null) {
            child.nextSibling.prevSibling = child.prevSibling;
            child.nextSibling = null;
        }
        child.prevSibling = null;
    }

    /**
     * The links are fixed before parent is cleared, and the callbacks run last, so both sides see
     * the finished detachment.
     */
    public void removeFromParent() {
        if (this.parent == null) {
            return;
        }
        if (this.parent.firstChild == this) {
            this.parent.firstChild = this.nextSibling;
        }
        if (this.parent.lastChild == this) {
            this.parent.lastChild = this.prevSibling;
        }
        if (this.prevSibling != null) {
            this.prevSibling.nextSibling = this.nextSibling;
        }
        if (this.nextSibling != null) {
            this.nextSibling.prevSibling = this.prevSibling;
            this.nextSibling = null;
        }
        this.prevSibling = null;
        final Widget oldParent = this.parent;
        this.parent = null;
        oldParent.propagateLayout(oldParent);
        oldParent.onChildRemoved(this);
        this.onDetached(oldParent);
    }

    /**
     * Detaches every child in list order, firing onChildRemoved and onDetached for each, and marks
     * layout dirty once at the end instead of once per child.
     */
    public void removeAllChildren() {
        if (this.firstChild != null) {
            for (Widget child = this.firstChild, next; child != null; child = next) {
                // The next link is saved before it is cleared, or the loop would stop after the
                // first child.
                next = child.nextSibling;
                child.parent = null;
                child.prevSibling = null;
                child.nextSibling = null;
                this.onChildRemoved(child);
                child.onDetached(this);
            }
            this.firstChild = null;
            this.lastChild = null;
            this.propagateLayout(this);
        }
    }

    /**
     * Clears the binding and leaves the DataNode's listener list only when that list exists; the
     * whole subtree is processed in either case.
     */
    public void unregisterBindings() {
        if (this.binding != null) {
            final DataNode dataRoot = this.binding;
            if (dataRoot.listeners != null) {
                this.setBinding(null);
                dataRoot.listeners.removeElement(this);
            }
        }
        for (Widget child = this.firstChild; child != null; child = child.nextSibling) {
            child.unregisterBindings();
        }
    }

    public final void invalidate() {
        this.propagateLayout(this);
    }

    /**
     * Climbing stops at the first ancestor that is already layout-dirty, so a burst of changes
     * costs only the clean part of the path. The source argument is passed up unchanged for
     * overriding classes.
     */
    protected void propagateLayout(final Widget source) {
        this.layoutDirty = true;
        if (this.parent != null && !this.parent.layoutDirty) {
            this.parent.propagateLayout(source);
        }
    }

    protected final void clearLayoutDirty() {
        this.layoutDirty = false;
    }

    /**
     * layoutDirty is cleared before the children are laid out; a measured child keeps its own size
     * and position.
     */
    public void layoutChildren() {
        this.layoutDirty = false;
        for (Widget c = this.firstChild; c != null; c = c.nextSibling) {
            if (!c.measured) {
                c.computeLayout(c.parent);
            }
        }
    }

    public final boolean isMeasured() {
        return this.measured;
    }

    public final void relayout() {
        this.propagateBounds(0, 0, this.width, this.height);
    }

    /**
     * Each step adds this widget's offset to the origin and hands it to the parent; for example, a
     * child at left 10 in a parent at left 20 reaches the grandparent with originX 30. In this
     * class the parentless widget does nothing with the result.
     */
    protected void propagateBounds(final int originX, final int originY, final int availableWidth, final int availableHeight) {
        if (this.parent != null) {
            final Widget parent = this.parent;
            final int n = originX + this.left;
            final int n2 = originY + this.top;
            parent.propagateBounds(n, n2, availableWidth, availableHeight);
        }
    }

    /**
     * Paints this widget in the parent's coordinates. Saved clip values restore the caller's clip
     * afterwards, so siblings paint with an unchanged Graphics state.
     */
    public final void paintClipped(final Graphics g) {
        final int clipWidth = g.getClipWidth();
        final int clipHeight = g.getClipHeight();
        final int clipX = g.getClipX();
        final int clipY = g.getClipY();
        // skip painting when the widget lies entirely outside the current clip
        if (this.width > 0 && this.height > 0
                && (clipX + clipWidth <= this.left || clipX >= this.left + this.width
                        || clipY + clipHeight <= this.top || clipY >= this.top + this.height)) {
            return;
        }
        // The background fill comes before clipRect, so it is limited only by the caller's clip,
        // while children are also clipped to this widget's rectangle.
        g.translate(this.left, this.top);
        if (this.backgroundColor != -1) {
            g.setColor(this.backgroundColor);
            g.fillRect(0, 0, this.width, this.height);
        }
        g.clipRect(0, 0, this.width, this.height);
        this.paintChildren(g);
        // The translation must be undone before setClip, because setClip uses the current
        // translation and the saved clip was taken in the caller's coordinates.
        g.translate(-this.left, -this.top);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public void paintIfVisible(final Graphics g) {
        if (!this.visible) {
            return;
        }
        // While a transition is requested or running, paintTransition draws this widget instead.
        if (!this.handlerActive && !this.handlerStarted) {
            this.paintClipped(g);
        }
    }

    /**
     * Starts the active transition on its first frame and keeps painting it each call; when its
     * paint reports completion, all transition state is cleared and true is returned. Nothing
     * happens while layoutDirty is set.
     */
    public final boolean paintTransition(final Graphics g) {
        if (!this.layoutDirty && this.handlerActive && this.activeHandler != null) {
            if (!this.handlerStarted) {
                this.handlerStarted = true;
                this.activeHandler.start(this);
            }
            if (this.activeHandler.paint(g)) {
                this.handlerActive = false;
                this.handlerStarted = false;
                this.activeHandler = null;
                return true;
            }
        }
        return false;
    }

    /**
     * List order means later siblings paint over earlier ones, which is the order hitTestChildren
     * reverses.
     */
    protected void paintChildren(final Graphics g) {
        for (Widget c = this.firstChild; c != null; c = c.nextSibling) {
            c.paintIfVisible(g);
        }
    }

    public void refresh() {}

    /**
     * Searches for the next focusable widget starting at origin, passing the running best through
     * recursive calls. Without from or direction, the first candidate in tree order is returned at
     * once. With both, every reachable candidate is scored against from's centre and the nearest
     * one in the requested direction is kept.
     */
    public final Widget findNextFocus(final Widget origin, final Widget from, Widget best, final boolean forward,
            final Anchor direction, final boolean checkSelf, final boolean descend, final boolean ascend) {
        final boolean shown = this.isShown();
        // Candidates must be shown, focusable and not selectable, and must not be the origin.
        if (checkSelf && origin != this && !this.isSelectable() && this.isFocusable() && shown) {
            if (from == null || direction == null) {
                return this;
            }
            // take this widget when it lies in the requested direction and is nearer than the current best
            final boolean closer;
            // from's centre is its absolute position plus its cached half sizes.
            final int fromX = from.getAbsoluteLeft() + from.halfWidth;
            final int fromY = from.getAbsoluteTop() + from.halfHeight;
            final int dx = this.getAbsoluteLeft() + this.halfWidth - fromX;
            final int dy = this.getAbsoluteTop() + this.halfHeight - fromY;
            // With no best yet, the candidate only has to lie strictly on the requested side along
            // the main axis; any offset on the other axis is allowed.
            if (best == null) {
                if (!direction.isTop() && !direction.isBottom()) {
                    closer = dx != 0 && (direction.isRight() && dx > 0 || direction.isLeft() && dx < 0);
                } else {
                    closer = dy != 0 && (direction.isBottom() && dy > 0 || direction.isTop() && dy < 0);
                }
            } else {
                // A later candidate replaces best only if it is no farther on either axis and
                // strictly nearer in summed distance; for example, from centre (100,100) moving
                // right with best at (160,100), a candidate at (130,100) wins (30 < 60), but one
                // at (130,110) loses because its dy of 10 exceeds best's 0.
                final int bestDx = best.getAbsoluteLeft() + best.halfWidth - fromX;
                final int bestDy = best.getAbsoluteTop() + best.halfHeight - fromY;
                if (!direction.isTop() && !direction.isBottom()) {
                    closer = Math.abs(dx) <= Math.abs(bestDx) && dx != 0
                            && (direction.isRight() && dx > 0 || direction.isLeft() && dx < 0)
                            && Math.abs(dy) <= Math.abs(bestDy)
                            && Math.abs(dx) + Math.abs(dy) < Math.abs(bestDx) + Math.abs(bestDy);
                } else {
                    closer = Math.abs(dy) <= Math.abs(bestDy) && dy != 0
                            && (direction.isBottom() && dy > 0 || direction.isTop() && dy < 0)
                            && Math.abs(dx) <= Math.abs(bestDx)
                            && Math.abs(dx) + Math.abs(dy) < Math.abs(bestDx) + Math.abs(bestDy);
                }
            }
            if (closer) {
                best = this;
            }
        } else {
            final Widget child;
            // A non-candidate container searches its children, starting from the first child going
            // forward or the last going backward, and does not let that call climb back up.
            if (descend && shown && (child = forward ? this.firstChild : this.lastChild) != null) {
                best = child.findNextFocus(origin, from, best, forward, direction, true, true, false);
                if ((from == null || direction == null) && best != null) {
                    return best;
                }
            }
        }
        // The origin itself neither walks its siblings nor climbs, so a search beginning at a
        // widget that is not the origin covers that widget's following siblings and ancestors.
        if (origin != this) {
            final Widget sibling;
            if ((sibling = forward ? this.nextSibling : this.prevSibling) != null
                    && (best = sibling.findNextFocus(origin, from, best, forward, direction, true, true, false)) != null) {
                return best;
            }
            if (ascend && this.parent != null && shown) {
                // The parent is asked with descend false so it tests itself and its own siblings
                // without entering the children already searched.
                best = this.parent.findNextFocus(origin, from, best, forward, direction, true, false, true);
                if ((from == null || direction == null) && best != null) {
                    return best;
                }
            }
        }
        return best;
    }

    public boolean handleKey(final byte type, final int keyCode) {
        return false;
    }

    /**
     * Runs the script stored for keyCode through UiManager but always reports false, even when a
     * script ran.
     */
    public boolean runAction(final int keyCode) {
        final String script;
        if (this.actions != null && (script = (String) this.actions.get(new Integer(keyCode))) != null) {
            UiManager.handleCommand(UiManager.parseCommand(script, this));
        }
        return false;
    }

    /**
     * Pointer events bubble up the parent chain until an override handles them; at the root the
     * base class answers false.
     */
    public boolean handlePointer(final byte type, final int x, final int y) {
        if (this.parent != null) {
            return this.parent.handlePointer(type, x, y);
        }
        return false;
    }

    public boolean handleCommand(final byte command) {
        return false;
    }

    public boolean tick() {
        return false;
    }

    /**
     * Pulls this widget's value from its binding, skipping null values, and marks layout dirty;
     * false when there is no binding or name.
     */
    public final boolean rebind() {
        if (this.binding != null && this.hasName()) {
            this.applyBinding(false);
            this.propagateLayout(this);
            return true;
        }
        return false;
    }

    /**
     * A null name refreshes any bound widget; a null bound value is still passed to setAttribute
     * here.
     */
    public boolean rebindNamed(final String name) {
        if (this.binding != null && this.hasName() && (name == null || name.equals(this.name))) {
            this.applyBinding(true);
            this.propagateLayout(this);
            return true;
        }
        return false;
    }

    public boolean onDataChanged(final byte type, final DataNode node, final Object change) {
        return false;
    }

    /**
     * Pre-order walk: this widget gets its enter or leave callback before any of its children.
     */
    protected void notifyTree(final Widget source, final boolean leaving) {
        if (!leaving) {
            this.onTreeEnter(source);
        } else {
            this.onTreeLeave(source);
        }
        for (Widget c = this.firstChild; c != null; c = c.nextSibling) {
            c.notifyTree(source, leaving);
        }
    }

    protected void onAttached(final Widget parent) {}

    protected void onDetached(final Widget oldParent) {}

    protected void onChildAdded(final Widget child) {}

    protected void onChildRemoved(final Widget child) {}

    protected void onTreeLeave(final Widget source) {}

    protected void onTreeEnter(final Widget source) {}

    /**
     * Appends the boxed visibility flag to the shared vector, creating it when null; restoreState
     * must read entries in the same order they were added.
     */
    public Vector saveState(Vector state) {
        if (state == null) {
            state = new Vector();
        }
        state.addElement(BoolUtil.boxBoolean(this.visible));
        return state;
    }

    /**
     * Takes the first element of the vector as the saved visibility and removes it, so the next
     * reader finds its own entry at index 0.
     */
    public void restoreState(final Vector state) {
        final Boolean shown = (Boolean) state.elementAt(0);
        state.removeElementAt(0);
        this.setVisible(shown.booleanValue());
    }

    public final void markMeasured() {
        this.measured = true;
    }

    /**
     * Marks this widget measured, merges each child's extent into a zero rectangle with
     * RectUtil.union, then uses entries 2 and 3 as its own size and reports its own left and top
     * in entries 0 and 1.
     */
    public int[] computeExtent() {
        this.measured = true;
        final int[] bounds = { 0, 0, 0, 0 };
        for (Widget c = this.firstChild; c != null; c = c.nextSibling) {
            RectUtil.union(bounds, c.computeExtent());
        }
        bounds[0] = this.left;
        bounds[1] = this.top;
        this.setSize(bounds[2], bounds[3]);
        return bounds;
    }

    /**
     * Forwarded up to the root, with each ancestor passing itself as the changed child.
     */
    public void onChildChanged(final Widget child) {
        if (this.parent != null) {
            this.parent.onChildChanged(this);
        }
    }

    // 把透明度应用到整棵树
    public void applyIntToTree(final int alpha) {
        for (Widget c = this.firstChild; c != null; c = c.nextSibling) {
            c.applyIntToTree(alpha);
        }
    }

    /**
     * The base class only forwards the code to every descendant; overrides decide what it means.
     */
    public void broadcast(final int code) {
        for (Widget c = this.firstChild; c != null; c = c.nextSibling) {
            c.broadcast(code);
        }
    }

    public boolean isModal() {
        return false;
    }

    /**
     * Registering a second transition under the same name replaces the first.
     */
    public final void registerHandler(final Transition transition) {
        if (this.handlers == null) {
            this.handlers = new Hashtable();
        }
        this.handlers.put(transition.getName(), transition);
    }

    /**
     * Activates the named transition and registers this widget with the canvas for animation; an
     * unknown name or no registered handlers returns null and leaves the previous activeHandler
     * state as it was.
     */
    public final Transition startHandler(final String name) {
        if (this.handlers != null) {
            this.activeHandler = (Transition) this.handlers.get(name);
            if (this.activeHandler == null) {
                return null;
            }
            // Any name containing "exit" clears layoutDirty at once so paintTransition can run
            // without waiting for a layout pass.
            if (name.indexOf("exit") != -1) {
                this.layoutDirty = false;
            }
            UiManager.getCanvas().addAnimated(this);
            this.handlerStarted = false;
            this.handlerActive = true;
            return this.activeHandler;
        }
        return null;
    }

    /**
     * True when this widget or any ancestor has a started transition; the loop stops at the root
     * and returns false there.
     */
    public final boolean isHandlerBusy() {
        Widget w;
        for (w = this; !w.handlerStarted; w = w.parent) {
            if (w.parent == null) {
                return false;
            }
        }
        return w.handlerStarted;
    }

    /**
     * Stream order: signed short id, a name-present flag with an optional UTF name, a
     * length-prefixed byte block that is read and discarded, then an unsigned child count; each
     * child is a type byte handed to UiManager.createWidget, followed by that child's readLayout
     * data.
     */
    public void readTree(final DataInputStream in) throws IOException {
        this.numericId = in.readShort();
        if (in.readBoolean()) {
            this.name = in.readUTF();
        }
        else {
            this.name = null;
        }
        final int nameBytesLen = in.readUnsignedByte();
        in.read(new byte[nameBytesLen]);
        // The post-increment test runs the body exactly l times; a count of 0 adds no children.
        for (int l = in.readUnsignedByte(), x = 0; x++ < l;) {
            final Widget chwidget = UiManager.createWidget(in.readUnsignedByte());
            chwidget.readLayout(in);
            this.appendChild(chwidget);
        }
    }

    /**
     * Like readTree's header except the id is one unsigned byte; it then reads anchor, both axis
     * modes with their unit and offset pairs, key actions and visibility, in the exact order a
     * writer must use.
     */
    public void readSelf(final DataInputStream in) throws IOException {
        this.numericId = in.readUnsignedByte();
        if (in.readBoolean()) {
            this.name = in.readUTF();
        }
        else {
            this.name = null;
        }
        final int nameBytesLen = in.readUnsignedByte();
        in.read(new byte[nameBytesLen]);
        this.anchor = Anchor.fromValue(in.readByte());
        this.horizMode = in.readByte();
        this.leftUnit = in.readByte();
        this.leftOffset = in.readShort();
        this.rightUnit = in.readByte();
        this.rightOffset = in.readShort();
        this.vertMode = in.readByte();
        this.topUnit = in.readByte();
        this.topOffset = in.readShort();
        this.bottomUnit = in.readByte();
        this.bottomOffset = in.readShort();
        // The count is a signed byte, so a negative value adds no actions; each action is an int
        // key code followed by a UTF script.
        for (int actionCount = in.readByte(), j = 0; j < actionCount; ++j) {
            this.setAction(in.readInt(), in.readUTF());
        }
        // Only the lowest bit of the flags byte is used, as the visibility flag.
        this.visible = ((in.readByte() & 0x1) == 0x1);
    }

    /**
     * Same layout fields as readSelf, but with no id, actions or visibility; readTree uses it for
     * child widgets.
     */
    public void readLayout(final DataInputStream in) throws IOException {
        if (in.readBoolean()) {
            this.name = in.readUTF();
        }
        else {
            this.name = null;
        }
        final int nameBytesLen = in.readUnsignedByte();
        in.read(new byte[nameBytesLen]);
        this.anchor = Anchor.fromValue(in.readByte());
        this.horizMode = in.readByte();
        this.leftUnit = in.readByte();
        this.leftOffset = in.readShort();
        this.rightUnit = in.readByte();
        this.rightOffset = in.readShort();
        this.vertMode = in.readByte();
        this.topUnit = in.readByte();
        this.topOffset = in.readShort();
        this.bottomUnit = in.readByte();
        this.bottomOffset = in.readShort();
    }

    // Offsets with unit 1 are fractions of the parent size in 1/1024 steps.
    public void computeLayout(final Widget b) {
        // The size is worked out first and the position second. For example, in mode 1 with unit 1
        // on a parent 240 wide, leftOffset 256 gives 256*240>>10 = 60 and rightOffset 128 gives a
        // right edge of 240-30 = 210, so the width is 150 at x 60.
        int w = 0;
        int h = 0;
        final int bWidth = b.getWidth2();
        if (this.horizMode == 1) {
            int a = 0;
            int c = 0;
            switch (this.leftUnit) {
                case 0: {
                    a = this.leftOffset;
                    break;
                }
                case 1: {
                    a = this.leftOffset * bWidth >> 10;
                    break;
                }
            }
            switch (this.rightUnit) {
                case 0: {
                    c = bWidth - this.rightOffset;
                    break;
                }
                case 1: {
                    c = bWidth - (this.rightOffset * bWidth >> 10);
                    break;
                }
            }
            w = c - a;
        }
        else if (this.horizMode == 0) {
            switch (this.rightUnit) {
                case 0: {
                    w = this.rightOffset;
                    break;
                }
                case 1: {
                    w = this.rightOffset * bWidth >> 10;
                    break;
                }
            }
        }
        if (this.vertMode == 1) {
            int a = 0;
            int c = 0;
            switch (this.topUnit) {
                case 0: {
                    a = this.topOffset;
                    break;
                }
                case 1: {
                    a = this.topOffset * b.getHeight2() >> 10;
                    break;
                }
            }
            switch (this.bottomUnit) {
                case 0: {
                    c = b.getHeight2() - this.bottomOffset;
                    break;
                }
                case 1: {
                    c = b.getHeight2() - (this.bottomOffset * b.getHeight2() >> 10);
                    break;
                }
            }
            h = c - a;
        }
        else if (this.vertMode == 0) {
            switch (this.bottomUnit) {
                case 0: {
                    h = this.bottomOffset;
                    break;
                }
                case 1: {
                    h = this.bottomOffset * b.getHeight2() >> 10;
                    break;
                }
            }
        }
        // A unit other than 0 or 1, or a mode other than 0 or 1, leaves the matching value at 0.
        final int[] size = new int[] { w, h };
        int x = 0;
        int y = 0;
        final int widthAvail = b.getWidth2();
        if (this.horizMode == 1) {
            switch (this.leftUnit) {
                case 0: {
                    x = this.leftOffset;
                    break;
                }
                case 1: {
                    x = this.leftOffset * widthAvail >> 10;
                    break;
                }
            }
        }
        else if (this.horizMode == 0) {
            // The anchor gives the base position; the left offset then pushes away from a left or
            // centre anchor and pulls in from a right anchor.
            x = this.anchor.alignX(widthAvail, size[0]);
            int amount = 0;
            switch (this.leftUnit) {
                case 0: {
                    amount = this.leftOffset;
                    break;
                }
                case 1: {
                    amount = this.leftOffset * widthAvail >> 10;
                    break;
                }
            }
            if (this.anchor.isLeft() || this.anchor.isHCenter()) {
                x += amount;
            }
            else if (this.anchor.isRight()) {
                x -= amount;
            }
        }
        final int heightAvail = b.getHeight2();
        if (this.vertMode == 1) {
            switch (this.topUnit) {
                case 0: {
                    y = this.topOffset;
                    break;
                }
                case 1: {
                    y = this.topOffset * heightAvail >> 10;
                    break;
                }
            }
        }
        else if (this.vertMode == 0) {
            // The vertical axis mirrors the horizontal one, using the top offset as the shift from
            // the anchored position.
            y = this.anchor.alignY(heightAvail, size[1]);
            int amount = 0;
            switch (this.topUnit) {
                case 0: {
                    amount = this.topOffset;
                    break;
                }
                case 1: {
                    amount = this.topOffset * heightAvail >> 10;
                    break;
                }
            }
            if (this.anchor.isTop() || this.anchor.isVCenter()) {
                y += amount;
            }
            else if (this.anchor.isBottom()) {
                y -= amount;
            }
        }
        // setBounds re-lays out this widget's own children only when the result differs or layout
        // is dirty.
        this.setBounds(x, y, size[0], size[1]);
    }

    /**
     * Places this widget at the given size inside b, splitting b's free space in proportion to the
     * two margins in mode 1. For example, margins 20 and 20 with parent width 200 and width 100
     * give x = 20 + 20*(200-100-40)/40 = 50, which centres it.
     */
    public final void applyLayout(final Widget b, final int w, final int h) {
        int x = 0;
        int y = 0;
        int a = 0;
        int a2 = 0;
        int a3 = 0;
        int a4 = 0;
        int c = 0;
        int c2 = 0;
        if (this.horizMode == 1) {
            switch (this.leftUnit) {
                case 0: {
                    a = this.leftOffset;
                    break;
                }
                case 1: {
                    a = this.leftOffset * b.getWidth2() >> 10;
                    break;
                }
            }
            switch (this.rightUnit) {
                case 0: {
                    a2 = this.rightOffset;
                    break;
                }
                case 1: {
                    a2 = this.rightOffset * b.getWidth2() >> 10;
                    break;
                }
            }
            x = a;
            // When both margins are zero x stays 0; a negative result, possible when the widget is
            // wider than the free space, is clamped to 0.
            if ((c = a + a2) != 0 && (x += a * (b.getWidth2() - w - c) / c) < 0) {
                x = 0;
            }
        }
        else if (this.horizMode == 0) {
            x = this.anchor.alignX(b.getWidth2(), w);
            switch (this.leftUnit) {
                case 0: {
                    a2 = this.leftOffset;
                    break;
                }
                case 1: {
                    a2 = this.leftOffset * b.getWidth2() >> 10;
                    break;
                }
            }
            if (this.anchor.isLeft() || this.anchor.isHCenter()) {
                x += a2;
            }
            else if (this.anchor.isRight()) {
                x -= a2;
            }
        }
        if (this.vertMode == 1) {
            switch (this.topUnit) {
                case 0: {
                    a3 = this.topOffset;
                    break;
                }
                case 1: {
                    a3 = this.topOffset * b.getHeight2() >> 10;
                    break;
                }
            }
            switch (this.bottomUnit) {
                case 0: {
                    a4 = this.bottomOffset;
                    break;
                }
                case 1: {
                    a4 = this.bottomOffset * b.getHeight2() >> 10;
                    break;
                }
            }
            y = a3;
            if ((c2 = a3 + a4) != 0 && (y += a3 * (b.height - h - c2) / c2) < 0) {
                y = 0;
            }
        }
        else if (this.vertMode == 0) {
            // Mode 0 uses the same anchor-then-shift rule as computeLayout.
            y = this.anchor.alignY(b.getHeight2(), h);
            switch (this.topUnit) {
                case 0: {
                    a4 = this.topOffset;
                    break;
                }
                case 1: {
                    a4 = this.topOffset * b.getHeight2() >> 10;
                    break;
                }
            }
            if (this.anchor.isTop() || this.anchor.isVCenter()) {
                y += a4;
            }
            else if (this.anchor.isBottom()) {
                y -= a4;
            }
        }
        this.setBounds(x, y, w, h);
    }

    /**
     * Sizes this widget from b's layout rules, using this widget's current size as the reference
     * for fractional offsets. In mode 1 the result is b's size plus both margins; in mode 0 with
     * unit 1 the fraction is inverted, so width 120 with rightOffset 512 becomes (120<<10)/512 =
     * 240.
     */
    public final void resizeFrom(final Widget b) {
        int w = this.getWidth2();
        int h = this.getHeight2();
        int a = 0;
        int c = 0;
        int u = 0;
        int d = 0;
        if (b.horizMode == 1) {
            w = b.getWidth2();
            switch (b.leftUnit) {
                case 0: {
                    a = b.leftOffset;
                    break;
                }
                case 1: {
                    a = b.leftOffset * this.getWidth2() >> 10;
                    break;
                }
            }
            switch (b.rightUnit) {
                case 0: {
                    c = b.rightOffset;
                    break;
                }
                case 1: {
                    c = b.rightOffset * this.getWidth2() >> 10;
                    break;
                }
            }
        }
        else if (b.horizMode == 0 && b.rightUnit == 1) {
            w = (w << 10) / b.rightOffset;
        }
        if (b.vertMode == 1) {
            h = b.getHeight2();
            switch (b.topUnit) {
                case 0: {
                    u = b.topOffset;
                    break;
                }
                case 1: {
                    u = b.topOffset * this.getHeight2() >> 10;
                    break;
                }
            }
            switch (b.bottomUnit) {
                case 0: {
                    d = b.bottomOffset;
                    break;
                }
                case 1: {
                    d = b.bottomOffset * this.getHeight2() >> 10;
                    break;
                }
            }
        }
        else if (b.vertMode == 0 && b.bottomUnit == 1) {
            h = (h << 10) / b.bottomOffset;
        }
        this.setSize(w + a + c, h + u + d);
    }

    /**
     * Copies the name, visibility, anchor and layout rules into dest, creating a base Widget when
     * dest is null. handlers and actions are the same table objects, not copies, while children
     * are copied recursively. dest keeps its own id, binding and bounds.
     */
    public Widget copyInto(Widget dest) {
        if (dest == null) {
            if (this.typeId == -1) {
                dest = new Widget(this.tagName);
            }
            else {
                dest = new Widget(this.typeId);
            }
        }
        dest.name = this.name;
        dest.visible = this.visible;
        dest.anchor = this.anchor;
        dest.horizMode = this.horizMode;
        dest.vertMode = this.vertMode;
        dest.leftUnit = this.leftUnit;
        dest.leftOffset = this.leftOffset;
        dest.topUnit = this.topUnit;
        dest.topOffset = this.topOffset;
        dest.rightUnit = this.rightUnit;
        dest.rightOffset = this.rightOffset;
        dest.bottomUnit = this.bottomUnit;
        dest.bottomOffset = this.bottomOffset;
        dest.handlers = this.handlers;
        dest.actions = this.actions;
        for (Widget c = this.firstChild; c != null; c = c.nextSibling) {
            dest.appendChild(c.copyInto(null));
        }
        return dest;
    }

    /**
     * Used in the trace and info log lines, so it includes tag, id and name.
     */
    public String toString() {
        return super.toString() + "^tag=" + this.tagName + "^id=" + this.numericId + "^name=" + this.name;
    }
}
