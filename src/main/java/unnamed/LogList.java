package unnamed;

import java.util.Vector;

/**
 * A thread-safe first-in-first-out (FIFO) list which keeps at most a given number of elements added with
 * addElement(). When the list is full, the oldest element is dropped.
 */
public final class LogList extends Vector {
    /**
     * Only addElement() enforces the cap; other inherited Vector methods can grow the list past
     * it.
     */
    private int maxSize;

    public LogList() {
        this(8);
    }

    public LogList(int max) {
        this.maxSize = max;
    }

    /** Appends to the list. If the list already holds maxSize elements, the head is popped. */
    public final synchronized void addElement(Object obj) {
        // Example with maxSize 3: adding a, b, c, d leaves b, c, d.
        if (size() >= maxSize) {
            removeElementAt(0);
        }
        super.addElement(obj);
    }

    /**
     * Returns a non-shared array copy of this list.
     * 
     * @return an Object array containing all the elements in this list
     */
    public final synchronized Object[] getItems() {
        Object[] array = new Object[size()];
        copyInto(array);
        return array;
    }
}
