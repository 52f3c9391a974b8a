/*
 * Holds a game record as a table of named properties whose layout, types and display attributes
 * come from a descriptor table fetched from the shared PackModel as "<type>.cxml". create picks a
 * subclass by module type and calls load, which reads one value per descriptor row from a binary
 * stream. Rows naming another module type recurse through create, so nested records are built in
 * stream order. Setters store a value and then call notifyChanged with its key, and lookupFallback
 * supplies derived display values that subclasses extend. Each record is also a node with next and
 * prev links for ItemList.
 */
package unnamed;

import com.ea.product.CommandListener2;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class GameObject
        extends DataNode
        implements CommandListener2, ListNode {
    // 记录在 ItemList 中的前后结点
    private ListNode next;
    private ListNode prev;
    /**
     * Shared by every instance; setResources must set it before any load or create, because
     * loadDescriptor reads it.
     */
    private static PackModel resources;
    /**
     * Rows give each property's name, type and attributes; it stays null until load sets it, so
     * getAttr and readFields need a loaded record.
     */
    protected ResourceTable descriptor;
    protected String moduleId;
    /**
     * True for records from the no-argument constructor until load or a subclass fills them;
     * setEmpty(true) also wipes props.
     */
    protected boolean empty = false;
    protected PoolSizeTable props = new PoolSizeTable();

    public GameObject() {
        empty = true;
    }

    public final void load(InputStream inputStream, String moduleType) {
        try {
            ResourceTable table = loadDescriptor(moduleType);
            // The module id is the descriptor name up to its first dot, e.g. "equp.cxml" gives
            // "equp"; a name with no dot makes substring throw, which the catch logs, leaving
            // empty unchanged.
            moduleId = table.name.substring(0, table.name.indexOf("."));
            descriptor = table;
            DataInputStream dataInputStream;
            // An existing DataInputStream is used as it is rather than wrapped, so reads continue
            // from the caller's position in that same object.
            if ((inputStream instanceof DataInputStream)) {
                dataInputStream = (DataInputStream) inputStream;
            }
            else {
                dataInputStream = new DataInputStream(inputStream);
            }
            readFields(dataInputStream);
            // Reached only after every field has been read; an exception skips it and is logged
            // instead of thrown, so callers learn of failure only through isEmpty.
            empty = false;
            return;
        }
        catch (Exception exception) {
            ConsoleForm.logError(new StringBuffer().append("Module.init ").append(moduleId).toString(), exception);
        }
    }

    protected void readFields(DataInputStream dataInput)
            throws IOException {
        // props is replaced before reading, so values from an earlier load are dropped; rows are
        // read strictly in descriptor order, which must match the byte layout of the stream.
        props = new PoolSizeTable(descriptor.getNames());
        for (int i = 0; i < descriptor.getRowCount(); i++) {
            String name = descriptor.getName(i);
            String type = descriptor.getCell(i, "type");
            if ("byte".equals(type)) {
                int value = dataInput.readByte();
                // byte, ubyte and short values are all stored as int, so getShort and getByte cast
                // them back down.
                props.put(name, value);
            }
            else if ("ubyte".equals(type)) {
                int value = dataInput.readUnsignedByte();
                props.put(name, value);
            }
            else if ("short".equals(type)) {
                int value = dataInput.readShort();
                props.put(name, value);
            }
            else if ("int".equals(type)) {
                int value = dataInput.readInt();
                props.put(name, value);
            }
            else if ("long".equals(type)) {
                long value = dataInput.readLong();
                props.put(name, value);
            }
            else if ("string".equals(type)) {
                props.put(name, dataInput.readUTF());
            }
            else if (type.startsWith(".")) {
                // Types starting with a dot name a resource read from the stream by ResourceCache;
                // a null result leaves the property unset.
                Resource res = ResourceCache.instance.readModelStream(dataInput);
                if (res != null) {
                    props.put(name, res);
                }
            }
            else {
                String state;
                // A nested record is read only when its row has no state column or the property
                // named there already equals 1, so that flag must come from an earlier row; when
                // skipped, nothing is read for it.
                if (((state = descriptor.getCell(i, "state")) == null) || (getInt2(state) == 1)) {
                    String parm;
                    GameObject obj;
                    // Without a parm column the module type is the value of the property named in
                    // the type column, again read earlier; with one, the type column itself is the
                    // module type.
                    if ((parm = descriptor.getCell(i, "parm")) == null) {
                        obj = create(dataInput, getString2(type), parm);
                    } else {
                        obj = create(dataInput, type, parm);
                    }
                    if (obj != null) {
                        props.put(name, obj);
                    }
                }
            }
        }
    }

    public final ListNode next() {
        return next;
    }

    public final void setNext(ListNode node) {
        next = node;
    }

    public final ListNode getPrev() {
        return prev;
    }

    public final void setPrev(ListNode node) {
        prev = node;
    }

    // 数据记录本身不处理命令
    public boolean invoke(Object cmd, Object[] args) {
        return false;
    }

    public final boolean isNamed(String name) {
        if (moduleId == null) {
            return false;
        }
        return moduleId.equals(name);
    }

    public final boolean isEmpty() {
        return empty;
    }

    public final void clear() {
        setEmpty(true);
    }

    /**
     * Only true clears the table and sends a change notice with a null key; false just flips the
     * flag and keeps whatever props hold.
     */
    public final void setEmpty(boolean empty) {
        this.empty = empty;
        if (empty) {
            props.clear();
            notifyChanged(null);
        }
    }

    public GameObject copy(GameObject target) {
        if (target == null) {
            target = new GameObject();
        }
        // The module id and descriptor are shared with the target and the table goes through
        // PoolSizeTable.copy; next and prev are left as the target had them.
        target.moduleId = moduleId;
        target.descriptor = descriptor;
        target.props = (PoolSizeTable) props.copy(null);
        target.empty = empty;
        return target;
    }

    public final int getId() {
        return getInt2("id");
    }

    public String getName() {
        return getString2("name");
    }

    public final String getGrade() {
        return getString2("grade");
    }

    public final String getType() {
        return getString2("type");
    }

    public final Resource getIcon() {
        String icon;
        // A missing or empty icon value gives null; otherwise ".cpng" is appended, so a value v
        // loads v.cpng.
        if ((icon = getString2("icon")) == null) {
            return null;
        }
        if ("".equals(icon)) {
            return null;
        }
        return ResourceCache.instance.newModel(new StringBuffer().append(getString2("icon")).append(".cpng").toString());
    }

    public final int getInt2(String key) {
        return props.getInt(key);
    }

    public final long getLong(String key) {
        Long aLong;
        // A missing key gives -1.
        if ((aLong = (Long) props.get(key)) == null) {
            return -1L;
        }
        return aLong;
    }

    public final short getShort(String key) {
        return (short) getInt2(key);
    }

    public final byte getByte(String key) {
        return (byte) getInt2(key);
    }

    public void setInt(String key, int value) {
        // Every setter stores first and then calls notifyChanged with its key, so observers read
        // the new value.
        props.put(key, value);
        notifyChanged(key);
    }

    public void setLong(String key, long value) {
        props.put(key, value);
        notifyChanged(key);
    }

    public final String getString2(String key) {
        return props.getString(key);
    }

    public void setString(String key, String value) {
        props.put(key, value);
        notifyChanged(key);
    }

    public final GameObject getChild(String key) {
        return (GameObject) props.get(key);
    }

    public final void setChild(String key, GameObject child) {
        props.put(key, child);
        notifyChanged(key);
    }

    public final void readField(String key, DataInputStream in) {
        String type;
        // Keys without a type in the descriptor are skipped without reading, and a type not listed
        // below reads nothing either.
        if ((type = lookupAttr(key, "type")) == null) {
            return;
        }
        try {
            if ("byte".equals(type)) {
                setInt(key, in.readByte());
                return;
            }
            if ("ubyte".equals(type)) {
                setInt(key, in.readUnsignedByte());
                return;
            }
            if ("short".equals(type)) {
                setInt(key, in.readShort());
                return;
            }
            if ("int".equals(type)) {
                setInt(key, in.readInt());
                return;
            }
            if ("long".equals(type)) {
                setLong(key, in.readLong());
                return;
            }
            if ("string".equals(type)) {
                setString(key, in.readUTF());
                return;
            }
            if ("grup".equals(type)) {
                // A grup value becomes a RecordGroupLoader built from the stream with the grup
                // descriptor and the row's parm.
                String parm = lookupAttr(key, "parm");
                RecordGroupLoader rgl = new RecordGroupLoader();
                rgl.init(in, loadDescriptor("grup"), parm);
                setChild(key, rgl);
                return;
            }
        } catch (Exception e) {
            // Read failures are logged, not thrown, and the property keeps its previous value.
            ConsoleForm.logError("Module.set读流异常", e);
        }
    }

    public final Object getRaw(String key) {
        return props.get(key);
    }

    public final String getDisplayName(String key) {
        return getAttr(key, "name");
    }

    public final String getAttr(String key, String attr) {
        Object obj;
        // Needs a loaded descriptor; returns null when the key or attribute is absent, otherwise
        // the value's string form.
        if ((obj = descriptor.lookup(key, attr)) == null) {
            return null;
        }
        return obj.toString();
    }

    public Object lookupFallback(String key) {
        if ("icon".equals(key)) {
            return getIcon();
        }
        if (("post".equals(key)) || ("pash".equals(key))) {
            // These two keys show the text XmlTextBank gives for the stored value instead of the
            // raw value.
            return XmlTextBank.getTextOrNone(getString2(key));
        }
        Object obj;
        // An empty string shows as "无" for every key except name, so a blank name stays blank;
        // anything else, null included, is returned as stored.
        if (((obj = getRaw(key)) != null) && ((obj instanceof String)) && ("".equals(obj)) && (!"name".equals(key))) {
            return "无";
        }
        return obj;
    }

    private String lookupAttr(String key, String attr) {
        return getAttr(key, attr);
    }

    public void refresh() {
        // A null key signals a change to the whole record.
        notifyChanged(null);
    }

    public final void notifyChange(String key) {
        notifyChanged(key);
    }

    public static final GameObject create(InputStream inputStream, String moduleType, String parm) {
        // grup records are built by RecordGroupLoader.init and do not go through load.
        if ("grup".equals(moduleType)) {
            RecordGroupLoader rgl = new RecordGroupLoader();
            rgl.init(inputStream, loadDescriptor(moduleType), parm);
            return rgl;
        }
        GameObject object;
        if (("role".equals(moduleType)) || ("srle".equals(moduleType)) || ("spet".equals(moduleType))
                || ("npc".equals(moduleType)) || ("lkrl".equals(moduleType)) || ("mmnt".equals(moduleType)) || ("mnst".equals(moduleType))
                || ("bpet".equals(moduleType)) || ("brle".equals(moduleType))) {
            object = new Actor();
        } else if ("pet".equals(moduleType)) {
            object = new Ghost();
        } else if ("spck".equals(moduleType)) {
            object = new Inventory();
        } else if (("equp".equals(moduleType)) || ("pequp".equals(moduleType)) || ("prop".equals(moduleType)) || ("skil".equals(moduleType))
                || ("sequ".equals(moduleType)) || ("fmla".equals(moduleType))) {
            object = new ItemInfo();
        } else if ("itmz".equals(moduleType)) {
            object = new BagEntry();
        } else if ("efct".equals(moduleType)) {
            object = new ActorCloner();
        } else if ("task".equals(moduleType)) {
            object = new Quest();
        } else if ("mail".equals(moduleType)) {
            object = new MailMessage();
        } else {
            // Any unlisted type becomes a plain GameObject read by the same descriptor-driven
            // load.
            object = new GameObject();
        }
        if ("pequp".equals(moduleType)) {
            // pequp is read with the equp descriptor's layout, then its module id is set back to
            // pequp so isNamed still sees pequp.
            object.load(inputStream, "equp");
            object.moduleId = "pequp";
        } else {
            object.load(inputStream, moduleType);
        }
        return object;
    }

    public static void setResources(PackModel pack) {
        resources = pack;
    }

    private static ResourceTable loadDescriptor(String moduleType) {
        // Descriptors are found by module type plus ".cxml", e.g. "mail" gives "mail.cxml".
        return (ResourceTable) resources.getResource(new StringBuffer().append(moduleType).append(".cxml").toString());
    }
}
