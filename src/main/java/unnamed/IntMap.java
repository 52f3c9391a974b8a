package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Hashtable that also keeps labels in insertion order, so getByIndex(i) returns the value of the
 * i-th label.
 */
public final class IntMap extends Hashtable {

    private Vector order = new Vector();

    private Object lastKey;

    /**
     * Register an additional object with said label. If one with the same label already exists, then it will be replaced.
     * 
     * @param label
     *            the label for the entry
     * @param data
     *            the object to be registered. Should not be NULL.
     */
    public final synchronized Object put(Object label, Object data) {
        // Null values are rejected, so get() returning null always means an absent label.
        if (data == null) {
            throw new NullPointerException();
        }
        Object obj = super.put(label, data);
        // A re-put label is moved to the end. Example: put a, put b, put a gives the order b, a.
        if (!label.equals(lastKey)) {
            lastKey = label;
            order.removeElement(label);
            order.addElement(label);
        }
        lastKey = null;
        return obj;
    }

    public final synchronized Object remove(Object label) {
        Object obj = super.remove(label);
        // The order changes only when the label was present.
        if (obj != null) {
            order.removeElement(label);
        }
        return obj;
    }

    public final synchronized void clear() {
        order.removeAllElements();
        super.clear();
    }

    public final synchronized Object getByIndex(int index) {
        if (index >= order.size()) {
            throw new ArrayIndexOutOfBoundsException(index + " >= " + order.size());
        }
        // order.elementAt() throws for a negative index; the exception is rethrown with a clearer
        // text.
        try {
            return super.get(order.elementAt(index));
        } catch (ArrayIndexOutOfBoundsException e) {
            // this can only happen if the index is less than zero.
            throw new ArrayIndexOutOfBoundsException(index + " < 0");
        }
    }
}
