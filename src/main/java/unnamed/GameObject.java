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
    private static PackModel resources;
    protected ResourceTable descriptor;
    protected String moduleId;
    protected boolean empty = false;
    protected PoolSizeTable props = new PoolSizeTable();

    public GameObject() {
        empty = true;
    }

    public final void load(InputStream inputSteam, String paramString) {
        try {
            ResourceTable loaderLockTable = (ResourceTable) loadDescriptor(paramString);
            moduleId = loaderLockTable.name.substring(0, loaderLockTable.name.indexOf("."));
            descriptor = loaderLockTable;
            DataInputStream dataInputStream;
            if ((inputSteam instanceof DataInputStream)) {
                dataInputStream = (DataInputStream) inputSteam;
            }
            else {
                dataInputStream = new DataInputStream(inputSteam);
            }
            readFields(dataInputStream);
            empty = false;
            return;
        }
        catch (Exception localException) {
            ConsoleForm.logError(new StringBuffer().append("Module.init ").append(moduleId).toString(), localException);
        }
    }

    protected void readFields(DataInputStream dataInput)
            throws IOException {
        props = new PoolSizeTable(descriptor.getNames());
        for (int i = 0; i < descriptor.getRowCount(); i++) {
            String str1 = descriptor.getName(i);
            String str2 = descriptor.getCell(i, "type");
            if ("byte".equals(str2)) {
                int newLength = dataInput.readByte();
                new StringBuffer().append("").append(newLength).toString();
                props.put(str1, newLength);
            }
            else if ("ubyte".equals(str2)) {
                int newLength = dataInput.readUnsignedByte();
                new StringBuffer().append("").append(newLength).toString();
                props.put(str1, newLength);
            }
            else if ("short".equals(str2)) {
                int newLength = dataInput.readShort();
                new StringBuffer().append("").append(newLength).toString();
                props.put(str1, newLength);
            }
            else if ("int".equals(str2)) {
                int newLength = dataInput.readInt();
                new StringBuffer().append("").append(newLength).toString();
                props.put(str1, newLength);
            }
            else if ("long".equals(str2)) {
                long newLength = dataInput.readLong();
                new StringBuffer().append("").append(newLength).toString();
                props.put(str1, newLength);
            }
            else if ("string".equals(str2)) {
                String str = dataInput.readUTF();
                props.put(str1, str);
            }
            else if (str2.startsWith(".")) {
                Resource res = (Resource) ResourceCache.instance.readModelStream(dataInput);
                if (res != null) {
                    res.toString();
                    props.put(str1, res);
                }
            }
            else {
                String str3;
                if (((str3 = descriptor.getCell(i, "state")) == null) || (getInt2(str3) == 1)) {
                    String str4;
                    GameObject obj;
                    if ((str4 = descriptor.getCell(i, "parm")) == null) {
                        obj = create(dataInput, getString2(str2), str4);
                    } else {
                        obj = create(dataInput, str2, str4);
                        new StringBuffer().append(" ").append(obj).toString();
                    }
                    if (obj != null) {
                        props.put(str1, obj);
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

    public final boolean isNamed(String paramString) {
        if (moduleId == null) {
            return false;
        }
        return moduleId.equals(paramString);
    }

    public final boolean isEmpty() {
        return empty;
    }

    public final void clear() {
        setEmpty(true);
    }

    public final void setEmpty(boolean paramBoolean) {
        empty = paramBoolean;
        if (paramBoolean) {
            props.clear();
            notifyChanged(null);
        }
    }

    public GameObject copy(GameObject paramModule) {
        Object localModule = paramModule;
        if (paramModule == null) {
            localModule = new GameObject();
        }
        ((GameObject) localModule).moduleId = moduleId;
        ((GameObject) localModule).descriptor = descriptor;
        ((GameObject) localModule).props = (PoolSizeTable) props.copy(null);
        ((GameObject) localModule).empty = empty;
        return (GameObject) localModule;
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
        String str;
        if ((str = getString2("icon")) == null) {
            return null;
        }
        if ("".equals(str)) {
            return null;
        }
        return ResourceCache.instance.newModel(new StringBuffer().append(getString2("icon")).append(".cpng").toString());
    }

    public final int getInt2(String paramString) {
        return props.getInt(paramString);
    }

    public final long getLong(String paramString) {
        Long aLong;
        if ((aLong = (Long) props.get(paramString)) == null) {
            return -1L;
        }
        return aLong;
    }

    public final short getShort(String paramString) {
        return (short) getInt2(paramString);
    }

    public final byte getByte(String paramString) {
        return (byte) getInt2(paramString);
    }

    public void setInt(String paramString, int paramInt) {
        props.put(paramString, paramInt);
        notifyChanged(paramString);
    }

    public void setLong(String key, long paramLong) {
        props.put(key, paramLong);
        notifyChanged(key);
    }

    public final String getString2(String paramString) {
        return props.getString(paramString);
    }

    public void setString(String paramString1, String paramString2) {
        props.put(paramString1, paramString2);
        notifyChanged(paramString1);
    }

    public final GameObject getChild(String paramString) {
        return (GameObject) props.get(paramString);
    }

    public final void setChild(String paramString, GameObject paramModule) {
        props.put(paramString, paramModule);
        notifyChanged(paramString);
    }

    public final void readField(String paramString, DataInputStream paramDataInputStream) {
        String str;
        if ((str = lookupAttr(paramString, "type")) == null) {
            return;
        }
        try {
            if ("byte".equals(str)) {
                setInt(paramString, paramDataInputStream.readByte());
                return;
            }
            if ("ubyte".equals(str)) {
                setInt(paramString, paramDataInputStream.readUnsignedByte());
                return;
            }
            if ("short".equals(str)) {
                setInt(paramString, paramDataInputStream.readShort());
                return;
            }
            if ("int".equals(str)) {
                setInt(paramString, paramDataInputStream.readInt());
                return;
            }
            if ("long".equals(str)) {
                setLong(paramString, paramDataInputStream.readLong());
                return;
            }
            if ("string".equals(str)) {
                setString(paramString, paramDataInputStream.readUTF());
                return;
            }
            if ("grup".equals(str)) {
                String parm = lookupAttr(paramString, "parm");
                RecordGroupLoader rgl = new RecordGroupLoader();
                rgl.init(paramDataInputStream, loadDescriptor("grup"), parm);
                setChild(paramString, rgl);
                return;
            }
        } catch (Exception e) {
            ConsoleForm.logError("Module.set读流异常", e);
        }
    }

    public final Object getRaw(String paramString) {
        return props.get(paramString);
    }

    public final String getDisplayName(String paramString) {
        return getAttr(paramString, "name");
    }

    public final String getAttr(String paramString1, String paramString2) {
        Object obj;
        if ((obj = descriptor.lookup(paramString1, paramString2)) == null) {
            return null;
        }
        return obj.toString();
    }

    public Object lookupFallback(String paramString) {
        if ("icon".equals(paramString)) {
            return getIcon();
        }
        if (("post".equals(paramString)) || ("pash".equals(paramString))) {
            return XmlTextBank.getTextOrNone(getString2(paramString));
        }
        Object obj;
        if (((obj = getRaw(paramString)) != null) && ((obj instanceof String)) && ("".equals(obj)) && (!"name".equals(paramString))) {
            return "无";
        }
        return obj;
    }

    private String lookupAttr(String paramString1, String paramString2) {
        return getAttr(paramString1, paramString2);
    }

    public void refresh() {
        notifyChanged(null);
    }

    public final void notifyChange(String paramString) {
        notifyChanged(paramString);
    }

    public static final GameObject create(InputStream inputStream, String moduleType, String parm) {
        if ("grup".equals(moduleType)) {
            RecordGroupLoader rgl = new RecordGroupLoader();
            rgl.init(inputStream, loadDescriptor(moduleType), parm);
            return rgl;
        }
        GameObject localModule;
        if (("role".equals(moduleType)) || ("srle".equals(moduleType)) || ("spet".equals(moduleType))
                || ("npc".equals(moduleType)) || ("lkrl".equals(moduleType)) || ("mmnt".equals(moduleType)) || ("mnst".equals(moduleType))
                || ("bpet".equals(moduleType)) || ("brle".equals(moduleType))) {
            localModule = new Actor();
        } else if ("pet".equals(moduleType)) {
            localModule = new Ghost();
        } else if ("spck".equals(moduleType)) {
            localModule = new Inventory();
        } else if (("equp".equals(moduleType)) || ("pequp".equals(moduleType)) || ("prop".equals(moduleType)) || ("skil".equals(moduleType))
                || ("sequ".equals(moduleType)) || ("fmla".equals(moduleType))) {
            localModule = new ItemInfo();
        } else if ("itmz".equals(moduleType)) {
            localModule = new BagEntry();
        } else if ("efct".equals(moduleType)) {
            localModule = new ActorCloner();
        } else if ("task".equals(moduleType)) {
            localModule = new Quest();
        } else if ("mail".equals(moduleType)) {
            localModule = new MailMessage();
        } else {
            localModule = new GameObject();
        }
        if ("pequp".equals(moduleType)) {
            localModule.load(inputStream, "equp");
            localModule.moduleId = "pequp";
        } else {
            localModule.load(inputStream, moduleType);
        }
        return localModule;
    }

    public static void setResources(PackModel paramResources) {
        resources = paramResources;
    }

    private static ResourceTable loadDescriptor(String paramString) {
        return (ResourceTable) resources.getResource(new StringBuffer().append(paramString).append(".cxml").toString());
    }
}
