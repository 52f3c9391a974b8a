package unnamed;

import java.util.NoSuchElementException;

/**
 * Cursor class which can be used to iterate an item list.
 * 
 * This class was modelled on the Iterator class of J2SE. It is created by ItemList.iterator().
 * 
 * @see ItemList
 * @see ListNode
 */
public final class Cursor {
    /**
     * a reference to the list, so we can reset if needed
     */
    private final ItemList list;

    /**
     * The "next" item in the list, fetched ahead by hasNext(), or null if none was fetched yet.
     * 
     * @see #advance
     */
    private ListNode next;

    /**
     * The "last" item in the list. This is the item most recently returned by next().
     */
    private ListNode last;

    /* flag indicating if there's nothing left to advance to */
    private boolean finished;

    /**
     * Optional indexer to filter by. Can be null, in which case advance() assumes no filter is desired
     */
    private ObjectIndexer filter;

    /** Create a cursor for a list, filtered by an indexer */
    Cursor(ItemList list, ObjectIndexer filter) {
        this.list = list;
        this.filter = filter;
        // reset() puts the cursor before the first node; a null filter accepts every node.
        reset();
    }

    /** @return the list this cursor holds */
    public final ItemList getList() {
        return this.list;
    }

    /**
     * Reset the cursor, setting its position back to the start of the list.
     */
    public final void reset() {
        this.next = null;
        this.last = null;
        this.finished = false;
    }

    /* helper: find and return the node after 'this.last' in the list */
    private ListNode advance() {
        // Starts after the last returned node, or at the head when nothing was returned yet; once
        // finished it gives null until reset().
        ListNode it;

        if (this.finished) {
            return null;
        }

        if (this.last == null) {
            it = ItemList.headOf(this.list);
        } else {
            it = last.next();
        }

        if (this.filter != null) {
            // while not our desired unit, get the next one
            for (; it != null; it = it.next()) {
                // A node is accepted when the indexer gives anything but 0 for it.
                if (filter.indexOf(it) != 0) {
                    break; // FOUND
                }
            }
        }

        // as this advances to either the next node, or null, we can use
        // it == null to determine if we ran out of stuff to iterate
        this.finished = (it == null);

        return it;
    }

    /** @return the next element in the list */
    public final ListNode next() {
        // A node prefetched by hasNext() is used as is, so the filter runs only once per node.
        ListNode result = this.next;
        if (result == null)
            result = advance();
        // Throws NoSuchElementException when no accepted node remains.
        if (result == null) {
            throw new NoSuchElementException();
        }
        this.next = null;
        this.last = result;
        return this.last;
    }

    /** @return TRUE if this list has an element left to advance to */
    public final boolean hasNext() {
        // Prefetches into next so the following next() returns the same node; repeated calls do
        // not move on.
        if (!this.finished && this.next == null) {
            this.next = advance();
            if (next == null) {
                this.finished = true;
            }
        }
        return (!this.finished && this.next != null);
    }
}
