package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

/**
 * A resource holding a table: named rows, each with one string value per column.
 */
public final class ResourceTable extends Resource {
    private Hashtable index;
    private Object[] rows;
    private String[] names;
    private String[] keys;

    private ResourceTable() {
    }

    public ResourceTable(DataInputStream in, boolean gzipped) {
        super(in, gzipped);
    }

    public static ResourceTable create(String resourceName) {
        ResourceTable res = new ResourceTable();
        res.name = resourceName;
        return res;
    }

    public final int getTypeId() {
        return 1129860428;
    }

    /**Reads a resource of type 'table' from a given data stream.*/
    protected final void readBody(DataInputStream bundle) throws IOException {
        ResourceTable res = this;
        DataInputStream data = new DataInputStream(bundle);

        //Read as many row names as there are.
        String[] rowNames = new String[data.readByte()];
        for (int i = 0; i < rowNames.length; i++) {
            rowNames[i] = data.readUTF();
            if (rowNames[i].equals("type")) {
                rowNames[i] = "type";
            } //reuses the literal instance.
        }
        res.names = rowNames;

        //Read column titles list.
        String[] colTitles = new String[data.readByte()];
        for (int i = 0; i < colTitles.length; i++) {
            colTitles[i] = data.readUTF();
        }
        res.keys = colTitles;

        // The loop ends only on tag 3. Any other tag that isn't a row tag is skipped, and its
        // payload is not consumed.
        while (true) {//read all the 'row' tags.
            short tag = data.readShort();
            //end tag of the file?
            if (!isRowTag(tag)) {
                if (!isRowTag((short) -tag)) {
                    if (tag == 3) {
                        break;//finished reading this file.
                    }
                }
                continue;//not a row tag: skip it.
            }

            String[] row = new String[colTitles.length];
            //Read the cells of this row; each cell gives its column index and its value.
            String key = rowNames[tag - 4096];

            int colsRead = data.readByte();
            for (int i = 0; i < colsRead; i++) {
                //Column IDs.
                int index = data.readShort() - 8192;//Get the index.

                //Cell value; common type names share the literal instance.
                String type = data.readUTF();
                if ("string".equals(type)) {
                    type = "string";
                } else if ("int".equals(type)) {
                    type = "int";
                } else if ("short".equals(type)) {
                    type = "short";
                } else if ("byte".equals(type)) {
                    type = "byte";
                }
                row[index] = type;
            }
            // Both are created at the first row. With no row tags, rows and index stay null.
            if (rows == null) {
                rows = new Object[res.names.length];
            }
            if (res.index == null) {
                res.index = new Hashtable();
            }

            rows[tag - 4096] = row;
            res.index.put(key, row);
        }
    }

    /**Obtains the number of rows in the table.*/
    public final int getRowCount() {
        // Counts declared row names, including rows that never got a row tag.
        return rows.length;
    }

    /**Obtains the value stored in a given row under a given column.*/
    public final Object lookup(String key, String val) {
        // Returns null when the row name or the column title is unknown.
        Object oo = index.get(key);
        if (oo != null) {
            String[] row = (String[]) oo;
            for (int i = 0; i < keys.length; i++) {
                if (keys[i].equals(val)) {
                    return row[i];
                }
            }
        }
        return null;
    }

    public final String getCell(int rowIndex, String colName) {
        for (int i = 0; i < keys.length; i++) {
            if (keys[i].equals(colName)) {
                return ((String[]) rows[rowIndex])[i];
            }
        }
        return null;
    }

    public final String[] getNames() {
        return names;
    }

    public final String getName(int i) {
        return names[i];
    }

    /**
     * True for 0x1000..0x1FFF. Negative shorts sign-extend to 0xF... and never match.
     */
    private static boolean isRowTag(short b) {
        if ((b & 0xF000) == 4096) {
            return true;
        }
        return false;
    }

    public final int getVersionId() {
        return 1128615492;
    }
}
