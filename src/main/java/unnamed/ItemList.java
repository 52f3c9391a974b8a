package unnamed;

/**
 * Linear item list class. This class implements a doubly-linked list whose nodes hold the links themselves. A Cursor
 * can be used to iterate the list.
 */
public final class ItemList {
    /**
     * first, last and size are changed together by add, remove and clear.
     */
    private ListNode first;

    private ListNode last;

    private int size;

    public final ListNode first() {
        return first;
    }

    public final ListNode getLast() {
        return last;
    }

    /**
     * Walks from the head: a negative index returns the first node, an index past the end returns
     * null.
     */
    public final ListNode get(int index) {
        ListNode list = this.first;
        while (list != null) {
            if (index <= 0) {
                return list;
            }
            list = list.next();
            index--;
        }
        return null;
    }

    public final int count() {
        return size;
    }

    public final boolean isEmpty() {
        return first == null;
    }

    // 清空列表
    public final void clear() {
        // Nodes keep their old links; add() overwrites both links when one is reused.
        first = null;
        last = null;
        size = 0;
    }

    /**
     * Appends at the tail; null is ignored. The node's prev and next are overwritten, so it must
     * not be linked into another list.
     */
    public final void add(ListNode node) {
        if (node != null) {
            if (this.first == null) {
                last = node;
                this.first = node;
                node.setPrev(null);
                size = 1;
            } else {
                node.setPrev(last);
                last.setNext(node);
                last = node;
                size++;
            }
            node.setNext(null);
        }
    }

    /**
     * Remove a node from the linked list. Note that only nodes in the list can be removed.
     * 
     * @param item
     *            an item from the list
     */
    public final void remove(ListNode item) {
        // Matches by identity in O(n); a node not in the list is ignored and size stays unchanged.
        for (ListNode node = first; node != null; node = node.next()) {
            if (node == item) {
                if (node == first) {
                    first = node.next();
                }
                if (node == last) {
                    last = node.getPrev();
                }
                if (node.getPrev() != null) {
                    node.getPrev().setNext(node.next());
                }
                if (node.next() != null) {
                    node.next().setPrev(node.getPrev());
                    node.setNext(null);
                }
                node.setPrev(null);
                size--;
                break;
            }
        }
    }

    public final Cursor cursor(ObjectIndexer filter) {
        return new Cursor(this, filter);
    }

    /**
     * Gives the cursor access to the head of the list.
     * 
     * @return the first node of the list
     */
    static ListNode headOf(ItemList list) {
        return list.first;
    }
}
