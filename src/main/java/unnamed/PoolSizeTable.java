package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A PoolSizeTable is a table which maps keys to values. Different from Hashtable, PoolSizeTable uses an array to store
 * the values of the keys given at construction; those keys are looked up by a linear search in the key array. Any other
 * key is stored in an additional Hashtable. Putting a <code>null</code> value clears a slot of the array, or removes the
 * key from the additional Hashtable.
 * 
 * <p>
 * You'd better preserve the key objects you create yourself for element operations. A good choice is using the string
 * value of the type of result, hence we can build a string array as the keys of our table. When adding or getting
 * result objects, we use the corresponding string element in the array.
 * 
 * <p>
 * Since the table size cannot always be declared, a Hashtable is used to store additional results which cannot be
 * stored in the array.
 */
public final class PoolSizeTable {
    /**
     * String array used as keys.
     */
    private String keys[];

    /**
     * Object array used as values.
     */
    private Object slots[];

    /**
     * Hashtable used as additional object pool.
     */
    private Hashtable overflow;

    /**
     * Creates a table whose values for the given keys are stored in an array.
     * 
     * @param keys
     *            key strings
     */
    public PoolSizeTable(String[] keys) {
        // The keys array is kept, not copied. With null keys every entry goes to the overflow
        // table.
        this.keys = keys;
        // Create a table only when keys are valid.
        if (keys != null) {
            slots = new Object[keys.length];
        }
    }

    public PoolSizeTable() {
    }

    public final void put(Object name, String val) {
        put(name, (Object) val);
    }

    public final void put(Object name, int val) {
        // Boxed as Integer so getInt() can read it back; values put as long cannot be read with
        // getInt().
        put(name, new Integer(val));
    }

    public final void put(Object name, long val) {
        put(name, new Long(val));
    }

    /**
     * Put operation, add a new item of object to the table.
     * 
     * @param name
     * @param val
     */
    public final void put(Object name, Object val) {
        int ind;
        if ((ind = indexOf(name)) >= 0) {
            // A null val only clears the array slot; the key stays in the key array.
            slots[ind] = val;
        } else { // put to overflow Hashtable
            // The overflow table is created on first use, even for a null val.
            if (overflow == null) {
                overflow = new Hashtable();
            }
            if (val == null) {
                overflow.remove(name);
            } else {
                overflow.put(name, val);
            }
        }
    }

    public final String getString(Object name) {
        String val = "";
        Object obj;
        // Missing and null entries both give "".
        if ((obj = get(name)) == null) {
            return val;
        }
        val = obj.toString();
        return val;
    }

    public final int getInt(Object name) {
        int val = -1;
        Integer obj;
        // Missing entries give -1, the same as a stored -1. A stored value must be an Integer.
        if ((obj = (Integer) get(name)) == null) {
            return val;
        }
        val = obj.intValue();
        return val;
    }

    /**
     * Get operation, find an object item according to the corresponding name from the table.
     * 
     * @param name
     * @return The found object, if no record, null will be returned.
     */
    public final Object get(Object name) {
        int ind;
        if ((ind = indexOf(name)) >= 0)
            return slots[ind];
        // Try to get object from overflow Hashtable.
        if (overflow != null)
            return overflow.get(name);
        // If everything else failed, return null.
        return null;
    }

    /**
     * Clear all the elements from the table.
     */
    public final void clear() {
        if (keys != null) {
            // Keys are kept; only the values are dropped.
            slots = new Object[keys.length];
        }
        if (overflow != null) {
            overflow = null;
        }
    }

    /**
     * Copy this table. The argument is not used.
     * 
     * @param src
     *            ignored
     * @return Duplicate of this table.
     */
    public final PoolSizeTable copy(PoolSizeTable src) {
        // the keys array is shared with the copy, not copied.
        PoolSizeTable copy;
        Enumeration names = null;
        Enumeration elements = null;
        Object name = null;
        Object value = null;
        // Shallow: the keys array and the values are shared with the copy; only the slot array and
        // overflow table are new.
        copy = new PoolSizeTable(this.keys);
        if (slots != null) {
            System.arraycopy(slots, 0, copy.slots, 0, slots.length);
        }
        if (this.overflow != null) {
            copy.overflow = new Hashtable();
            elements = overflow.elements();
            names = overflow.keys();
            // keys() and elements() are walked in step, each name paired with the element at the
            // same position.
            while (names.hasMoreElements()) {
                name = names.nextElement();
                value = elements.nextElement();
                copy.overflow.put(name, value);
            }
        }
        return copy;
    }

    /**
     * Look up element in key array.
     * 
     * @param name
     * @return the index of element in key array, if not exists -1 will be returned
     */
    private int indexOf(Object name) {
        int ind = -1;
        if (keys != null) {
            for (int i = 0; i < keys.length; i++) {
                // keys must hold no null entries; if a key repeats, the first equal one wins.
                if (keys[i].equals(name)) {
                    ind = i;
                    break;
                }
            }
        }
        return ind;
    }
}
