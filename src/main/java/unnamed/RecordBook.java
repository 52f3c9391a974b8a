/*
 * Keeps a RecordStore in step with two parallel in-memory Vectors: items holds decoded records,
 * and ids holds each record's store ID at the same index. The constructor opens the named store,
 * creating it if needed, and decodes every record through a prototype ResultCallback whose
 * getParent supplies a separate object per record. add and remove change the store first and then
 * both Vectors, which keeps the index pairing intact. findMatching filters only the in-memory
 * items.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class RecordBook {
    /**
     * Store errors are rewrapped as plain Exceptions with short messages, while
     * ClassNotFoundException passes through unchanged.
     */
    public RecordBook(ResultCallback recordAccessor, String recordStoreName) throws Exception {
        prototype = recordAccessor;
        storeName = recordStoreName;
        items = new Vector();
        ids = new Vector();
        try {
            store = RecordStore.openRecordStore(storeName, true);
            loadRecords();
        } catch (ClassNotFoundException e) {
            throw e;
        } catch (RecordStoreFullException e) {
            throw new Exception("Database is full");
        } catch (RecordStoreException e) {
            throw new Exception("Database exception");
        } catch (InstantiationException e) {
            throw new Exception("Class cast exception");
        } catch (IllegalAccessException e) {
            throw new Exception("Class cast exception");
        }
    }

    private void loadRecords() throws Exception {
        // The enumeration is unfiltered and unsorted, so record order follows the store
        // implementation, not insertion.
        RecordEnumeration loginRecords = store.enumerateRecords(null, null, false);
        if (store.getNumRecords() > 0) {
            // The loop is bounded by getNumRecords, not hasNextElement, so it relies on the
            // enumeration yielding exactly that many IDs.
            for (int i = 0; i < store.getNumRecords(); i++) {
                int id = loginRecords.nextRecordId();
                // The prototype is reused for every record: it decodes into itself, then getParent
                // copies out the fields. items must hold those copies, never the prototype.
                prototype.setBytes(store.getRecord(id));
                ResultCallback record = prototype.getParent();
                ids.addElement(new Integer(id));
                items.addElement(record);
            }
        }
        // Releases the enumeration's resources once loading ends.
        loginRecords.destroy();
    }

    public final void add(ResultCallback record) throws Exception {
        byte[] newBytes = record.getBytes();
        try {
            // The store assigns the record ID, which is kept in ids at the same index as the
            // record in items.
            int newId = store.addRecord(newBytes, 0, newBytes.length);
            ids.addElement(new Integer(newId));
            items.addElement(record);
        } catch (RecordStoreNotOpenException e) {
            throw new Exception("Database is not open yet");
        } catch (RecordStoreFullException e) {
            throw new Exception("Database is full");
        } catch (RecordStoreException e) {
            throw new Exception("Database exception");
        }
    }

    /**
     * Finds the first item whose equals accepts the record, so the record class decides what
     * matches; for LoginInfo that is name, password and auto-login. No match does nothing. On a
     * match the store record is deleted before both Vectors drop that index, so a failed delete
     * leaves memory unchanged.
     */
    public final void remove(ResultCallback record) throws Exception {
        int i = 0;
        int index;
        while (true) {
            if (i >= items.size()) {
                index = -1;
                break;
            } else if (items.elementAt(i).equals(record)) {
                index = i;
                break;
            } else {
                i++;
            }
        }
        if (index >= 0) {
            int id = ((Integer) ids.elementAt(index)).intValue();
            try {
                store.deleteRecord(id);
                items.removeElementAt(index);
                ids.removeElementAt(index);
            } catch (RecordStoreNotOpenException e) {
                throw new Exception("Database is full");
            } catch (InvalidRecordIDException e2) {
                throw new Exception("Database exception");
            } catch (RecordStoreException e3) {
                throw new Exception("Database exception");
            }
        }
    }

    /**
     * Returns a new Vector of matching items in stored order; an empty book or no match gives an
     * empty Vector.
     */
    public final Vector findMatching(RecordMatcher condition) {
        Vector result = new Vector();
        for (int i = 0; i < items.size(); i++) {
            ResultCallback record = (ResultCallback) items.elementAt(i);
            if (condition.contains(record)) {
                result.addElement(record);
            }
        }
        return result;
    }

    /**
     * items and ids are public, and changing one without the other breaks the index pairing that
     * remove depends on.
     */
    public Vector items;
    public Vector ids;
    private String storeName;
    private ResultCallback prototype;
    private RecordStore store;
}
