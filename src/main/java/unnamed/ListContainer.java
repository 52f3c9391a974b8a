/*
 * List widget that builds one child per data node by parsing renderer markup held as bytes, and
 * indexes each child by its node in itemIndex. loadItems rebuilds the list from an iterator.
 * handleCommand applies incremental changes: append, insert beside a neighbour, remove, reorder,
 * sync to a new sequence and clear. It does so only while attached and when one of the bindings in
 * itemList matches the given id. Every item is made through createItem, which records it in the
 * index; removeItem drops it from the index, releases it and detaches it.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Hashtable;

public class ListContainer extends Widget2 {
    /**
     * Fixed values answered by getStyleProperty for "align" and "layout".
     */
    private static final Alignment alignStyle;
    private static final Updatable layoutStyle;

    public ListContainer() {
        this("list");
    }

    public ListContainer(String tagName) {
        super(tagName);
        this.itemIndex = new Hashtable();
    }

    public boolean setAttribute(String name, String value) {
        if ("renderer".equals(name)) {
            // A null or empty renderer is refused with false, and the previous renderer is kept.
            if (value != null && value.length() != 0) {
                this.rendererStream = new ByteArrayInputStream(value.getBytes());
                return true;
            } else {
                return false;
            }
        } else {
            return super.setAttribute(name, value);
        }
    }

    public final boolean setItems(String name, Object value) {
        if ("items".equals(name)) {
            // Any value other than a NodeIterator or null is refused.
            if (value instanceof NodeIterator) {
                this.loadItems((NodeIterator)value);
                return true;
            } else if (value == null) {
                this.loadItems(null);
                return true;
            } else {
                return false;
            }
        } else {
            return super.setItems(name, value);
        }
    }

    public final boolean hasAttribute(String name) {
        if ("items".equals(name)) {
            return true;
        }
        return super.hasAttribute(name);
    }

    protected final Object getStyleProperty(String name) {
        if ("layout".equals(name)) {
            return layoutStyle;
        } else {
            return "align".equals(name) ? alignStyle : super.getStyleProperty(name);
        }
    }

    private void loadItems(NodeIterator source) {
        this.clearItems();
        if (source != null) {
            try {
                // Rewound so the whole sequence is read even if it was iterated before.
                source.reset();

                while(source.hasNext()) {
                    this.addItem((LinkNode)source.next(), null, false);
                }
            } catch (ClassCastException e) {
                e.printStackTrace();
            }

        }
    }

    private Widget2 addItem(LinkNode itemKey, LinkNode prevKey, boolean insertFront) {
        // Without a renderer nothing is created and null is returned. The stream is rewound
        // because each parse consumes it. An anchor node with no widget in the index falls back to
        // appending.
        if (this.rendererStream != null) {
            this.rendererStream.reset();
            ByteArrayInputStream rendererStream = this.rendererStream;
            LinkNode anchorKey = prevKey;
            boolean before = insertFront;
            return this.createItem(itemKey, rendererStream, anchorKey != null ? this.lookupItem(anchorKey) : null, before);
        } else {
            return null;
        }
    }

    private Widget2 createItem(LinkNode itemKey, InputStream stream, Widget2 parent, boolean isInsert) {
        Widget2 widget = Display2.parseWidget(stream, itemKey);
        widget.key = itemKey;
        if (parent != null) {
            // Attached using the anchor widget, with the flag passed through to attachChildBefore.
            this.attachChildBefore(widget, parent, isInsert);
        } else {
            this.attachChild(widget);
        }

        // Keyed by node, so adding the same node twice overwrites its index entry while the first
        // widget stays a child.
        this.itemIndex.put(itemKey, widget);
        return widget;
    }

    private void removeItem(Widget2 item) {
        if (item != null) {
            this.itemIndex.remove(item.key);
            item.release();
            item.detach();
        }

    }

    public void clearItems() {
        this.clearChildren();
        this.clearAll();
        this.itemIndex.clear();
    }

    private Widget2 lookupItem(LinkNode key) {
        return (Widget2)this.itemIndex.get(key);
    }

    public final boolean handleCommand(byte commandType, String itemId, LinkNode key, NodeIterator source) {
        // A detached list ignores every command and returns false.
        if (!this.isAttached()) {
            return false;
        } else {
            NodeList nodes = this.itemList;

            for (AttributeBinding node = (AttributeBinding) nodes.first; node != null; node = node.next) {
                // The first binding whose id matches handles the command; unknown command types
                // fall through and return false.
                if (node.matches(itemId)) {
                    switch(commandType) {
                        case 1:
                            this.addItem(key, null, false);
                            return true;
                        case 2:
                            // The anchor is the widget of the node's successor; case 3 uses the
                            // predecessor with the insert flag set.
                            this.addItem(key, key.getNext(), false);
                            return true;
                        case 3:
                            this.addItem(key, key.getPrevious(), true);
                            return true;
                        case 4:
                            this.removeItem(this.lookupItem(key));
                            return true;
                        case 5: {
                            // Reorders existing widgets to follow the iterator's order without
                            // creating or removing any; unknown nodes are skipped. The first item
                            // moves to the front, then each later item moves right after the one
                            // before it. With children A B C and source C A B, C moves to the
                            // front, and A and B already follow in order.
                            Widget2 previous = null;
                            source.reset();
                            if (source.hasNext()) {
                                previous = this.lookupItem((LinkNode)source.next());
                                // 移到列表最前
                                if (previous != null && previous.parent == this && this.focusChild != previous) {
                                    this.unlinkChild(previous);
                                    // focusChild is the first child here; it is non-null because
                                    // previous is one of this list's children.
                                    this.focusChild.previousSibling = previous;
                                    previous.nextSibling = this.focusChild;
                                    this.focusChild = previous;
                                    this.requestLayout();
                                }
                            }

                            while(source.hasNext()) {
                                Widget2 item;
                                if ((item = this.lookupItem((LinkNode)source.next())) != null) {
                                    // 移到前一项之后
                                    if (previous != null && item.parent == this && previous.parent == this && previous.nextSibling != item) {
                                        this.unlinkChild(item);
                                        Widget2 next = previous.nextSibling;
                                        previous.nextSibling = item;
                                        item.previousSibling = previous;
                                        item.nextSibling = next;
                                        if (next != null) {
                                            next.previousSibling = item;
                                        } else {
                                            // An item moved after the last child becomes the new
                                            // lastChild.
                                            this.lastChild = item;
                                        }
                                        this.requestLayout();
                                    }
                                    previous = item;
                                }
                            }

                            return true;
                        }
                        case 6:
                            // Syncs the children to the wanted sequence in one walk over the full
                            // node list. Both child and wanted order must follow source.list. A
                            // node that is both current and wanted is kept; a wanted node with no
                            // current child is created with the current child as anchor; a current
                            // child that is not wanted is removed. With children A C and wanted A
                            // B, A is kept, B is created against C, then C is removed.
                            source.reset();
                            if (source.hasNext()) {
                                NodeList list = source.list;
                                LinkNode wanted = source.next();
                                Widget2 current = this.focusChild;

                                for (LinkNode entry = list.first; entry != null; entry = entry.getNext()) {
                                    boolean isWanted = entry.equals(wanted);
                                    boolean isCurrent = current != null && entry.equals(current.key);

                                    if (isCurrent || isWanted) {
                                        if (isCurrent && isWanted) {
                                            wanted = null;
                                            if (source.hasNext()) {
                                                wanted = source.next();
                                            }

                                            current = current.nextSibling;
                                        } else {
                                            if (!isCurrent && isWanted) {
                                                if (current != null) {
                                                    if (this.rendererStream != null) {
                                                        this.rendererStream.reset();
                                                    }

                                                    this.createItem((LinkNode)wanted, this.rendererStream, current, false);
                                                } else {
                                                    // With no current child left, new items are
                                                    // appended.
                                                    this.addItem((LinkNode)wanted, null, false);
                                                }

                                                if (source.hasNext()) {
                                                    wanted = source.next();
                                                } else {
                                                    wanted = null;
                                                }
                                            } else if (isCurrent && !isWanted) {
                                                Widget2 next = current.nextSibling;
                                                this.removeItem(current);
                                                current = next;
                                            }

                                            if (wanted == null && current == null) {
                                                return true;
                                            }
                                        }
                                    }
                                }

                                return true;
                            }

                            // An empty wanted sequence clears the whole list.
                            this.clearItems();
                            return true;
                        case 7:
                            this.clearItems();
                            return true;
                        default:
                            break;
                    }
                }
            }

            return false;
        }
    }

    static {
        alignStyle = Alignment.FILL_LEFT;
        layoutStyle = new ItemLayout(false, Alignment.FILL);
    }

    private ByteArrayInputStream rendererStream;
    private final Hashtable itemIndex;
}
