/*
 * Maps path strings to the record ids of one record store and keeps that map in memory. openStore
 * loads the map, and sync rewrites it to record 1. Each file keeps its content in its own record.
 * Directories exist only as map entries with id 0 or as path prefixes of files. Entry objects
 * carry just a normalized path and look up the id on each call, so they see later changes. Every
 * change to the map is followed by sync, while overwriting an existing file touches only that
 * file's record.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * 建在一个 rms 存储上的文件系统: 第 1 条记录是目录 (int n, n x (UTF 路径, int 记录号)), 每个文件占一条记录。
 * 记录号 0 表示目录。路径可带可不带开头的 "/"。
 */
public final class RecordFileSystem {
    private RecordStore store;
    /**
     * Maps each normalized path to an Integer record id; id 0 marks a directory.
     */
    private Hashtable files = new Hashtable();

    private RecordFileSystem(RecordStore store) {
        this.store = store;
    }

    public static boolean storeExists(String name) {
        String[] names = RecordStore.listRecordStores();
        // listRecordStores gives null when no stores exist, hence the null check in the loop
        // condition.
        for (int i = 0; names != null && i < names.length; i++) {
            if (names[i].equals(name)) {
                return true;
            }
        }
        return false;
    }

    public static RecordFileSystem openStore(String name) throws RecordStoreError {
        RecordFileSystem fs = null;
        try {
            fs = new RecordFileSystem(RecordStore.openRecordStore(name, false));
            // Record 1 holds the directory written by sync or createStore.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(fs.store.getRecord(1)));
            for (int n = in.readInt(); n > 0; n--) {
                fs.files.put(in.readUTF(), new Integer(in.readInt()));
            }
            return fs;
        } catch (RecordStoreException e) {
            throw new RecordStoreError(e);
        } catch (Exception e) {
            // 目录损坏
            fs.close();
            throw new RecordStoreError(4);
        }
    }

    public static RecordFileSystem createStore(String name) throws RecordStoreError {
        try {
            RecordFileSystem fs = new RecordFileSystem(RecordStore.openRecordStore(name, true));
            // The four zero bytes read back as a count of 0, an empty directory, and as the first
            // record they get id 1.
            byte[] empty = new byte[4];
            fs.store.addRecord(empty, 0, empty.length);
            return fs;
        } catch (RecordStoreException e) {
            throw new RecordStoreError(e);
        }
    }

    private static String normalize(String path) {
        // Strips only one leading slash, e.g. "/a/b" becomes "a/b".
        return path.startsWith("/") ? path.substring(1) : path;
    }

    /** 文件或目录(包括其下有文件的目录)是否存在 */
    public final boolean exists(String path) {
        path = normalize(path);
        if (files.containsKey(path)) {
            return true;
        }
        Enumeration keys = files.keys();
        while (keys.hasMoreElements()) {
            // The trailing slash in the prefix makes "a" match "a/x" but not "ab/x".
            if (((String) keys.nextElement()).startsWith(path + "/")) {
                return true;
            }
        }
        return false;
    }

    /**
     * getFile, createFile and getEntry behave the same; nothing is stored until Entry.write.
     */
    public final Entry getFile(String path) {
        return new Entry(normalize(path));
    }

    public final Entry createFile(String path) {
        return new Entry(normalize(path));
    }

    public final Entry getEntry(String path) {
        return new Entry(normalize(path));
    }

    public final void makeDirectory(String path) throws RecordStoreError {
        path = normalize(path);
        // An existing file or directory entry is left as it is, and no sync is done.
        if (!files.containsKey(path)) {
            files.put(path, new Integer(0));
            sync(false);
        }
    }

    /** 把目录写回 rms */
    public final void sync(boolean reset) throws RecordStoreError {
        try {
            ByteArrayOutputStream mem = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(mem);
            // Entry order follows the Hashtable's enumeration, and openStore reads the entries
            // back without depending on that order.
            out.writeInt(files.size());
            Enumeration keys = files.keys();
            while (keys.hasMoreElements()) {
                String key = (String) keys.nextElement();
                out.writeUTF(key);
                out.writeInt(((Integer) files.get(key)).intValue());
            }
            byte[] data = mem.toByteArray();
            // Replaces the whole directory record on each call.
            store.setRecord(1, data, 0, data.length);
        } catch (RecordStoreException e) {
            throw new RecordStoreError(e);
        } catch (IOException e) {
            throw new RecordStoreError(4);
        }
    }

    public final void close() throws RecordStoreError {
        try {
            store.closeRecordStore();
        } catch (RecordStoreException e) {
            throw new RecordStoreError(e);
        }
    }

    /** 文件系统中的一个文件或目录 */
    public final class Entry {
        private String path;

        Entry(String path) {
            this.path = path;
        }

        public final InputStream openInputStream() throws RecordStoreError {
            Integer id = (Integer) files.get(path);
            // Directories and unknown paths both fail with error 9.
            if (id == null || id.intValue() == 0) {
                throw new RecordStoreError(9);
            }
            try {
                return new ByteArrayInputStream(store.getRecord(id.intValue()));
            } catch (RecordStoreException e) {
                throw new RecordStoreError(e);
            }
        }

        public final void write(byte[] data) throws RecordStoreError {
            Integer id = (Integer) files.get(path);
            try {
                // For an existing file the record is overwritten in place; the map is unchanged,
                // so sync is skipped.
                if (id != null && id.intValue() > 0) {
                    store.setRecord(id.intValue(), data, 0, data.length);
                    return;
                }
                // A new path, or one marked as a directory, gets a new record, and its id goes
                // into the map before sync.
                files.put(path, new Integer(store.addRecord(data, 0, data.length)));
            } catch (RecordStoreException e) {
                throw new RecordStoreError(e);
            }
            sync(false);
        }

        /** 删除文件, 或目录和其下的所有文件 */
        public final void delete() throws RecordStoreError {
            if (!exists(path)) {
                throw new RecordStoreError(9);
            }
            // Keys are collected first and removed afterwards, so the Hashtable is not modified
            // while it is being enumerated.
            Vector doomed = new Vector();
            Enumeration keys = files.keys();
            while (keys.hasMoreElements()) {
                String key = (String) keys.nextElement();
                // Matches the path itself and everything under it, e.g. "a" and "a/x" but not
                // "ab".
                if (key.equals(path) || key.startsWith(path + "/")) {
                    doomed.addElement(key);
                }
            }
            try {
                for (int i = 0; i < doomed.size(); i++) {
                    int id = ((Integer) files.remove(doomed.elementAt(i))).intValue();
                    // Directory entries have no record to delete.
                    if (id > 0) {
                        store.deleteRecord(id);
                    }
                }
            } catch (RecordStoreException e) {
                throw new RecordStoreError(e);
            }
            sync(false);
        }
    }
}
