package unnamed;

import java.util.Hashtable;

public final class Inventory
        extends GameObject
        implements ObjectIndexer {
    private int limit;
    private int mode = 1;
    // 按名字存放的条目列表 (itmzs: 包裹的各格)
    private final Hashtable lists = new Hashtable();

    public Inventory() {
    }

    public Inventory(short paramShort, int paramInt) {
        setInt("id", paramShort);
        setInt("capc", 25);
        limit = paramInt;
        empty = false;
    }

    public final ItemList getProvider(String name) {
        ItemList list = (ItemList) lists.get(name);
        if (list == null) {
            list = new ItemList();
            lists.put(name, list);
        }
        return list;
    }

    public final void attach(String name, DataNode node) {
        getProvider(name).add((ListNode) node);
    }

    public final ItemList getBag() {
        return getItemsForMode(1);
    }

    // Lays the entries out over "capc" slots; in mode 1 each entry sits at its own index.
    public final ItemList getItemsForMode(int paramInt) {
        BagEntry localBagEntry1;
        ItemList localItemList2;
        int k;
        Cursor localCursor;
        BagEntry localBagEntry2;
        ItemList localItemList1 = getProvider("itmzs");
        if (paramInt == 1) {
            mode = 1;
            localItemList2 = localItemList1;
            k = 1;
        } else {
            mode = paramInt;
            localItemList2 = new ItemList();
            if ((localCursor = localItemList1.cursor(this)).hasNext()) {
                localBagEntry1 = (BagEntry) localCursor.next();
                for (localBagEntry2 = localBagEntry1; localBagEntry2 != null; localBagEntry2 = localBagEntry1) {
                    localBagEntry1 = null;
                    if (localCursor.hasNext()) {
                        localBagEntry1 = (BagEntry) localCursor.next();
                    }
                    localItemList2.add(localBagEntry2.copy(null));
                }
            }
            k = 0;
        }
        BagEntry localObject = (BagEntry) localItemList2.first();
        ItemList localItemList3 = new ItemList();
        int m = getInt2("capc");
        for (int n = 0; n < m; n++) {
            if (localObject == null) {
                localItemList3.add(new BagEntry());
            } else if ((k == 0) || (localObject.isEmpty()) || (n == ((BagEntry) localObject).getShort("index"))) {
                BagEntry localBagEntry3 = (BagEntry) ((BagEntry) localObject).next();
                localItemList3.add(localObject);
                localObject = localBagEntry3;
            } else {
                localItemList3.add(new BagEntry());
            }
        }
        return localItemList3;
    }

    public final BagEntry getItemAt(int paramInt) {
        return (BagEntry) getItemsForMode(1).get(paramInt);
    }

    public final void addItem(BagEntry paramBagEntry) {
        BagEntry localBagEntry = getItemAt(paramBagEntry.getShort("index"));
        if (localBagEntry.isEmpty()) {
            paramBagEntry.copy(localBagEntry);
        } else {
            localBagEntry.setInt("num", localBagEntry.getShort("num") + paramBagEntry.getShort("num"));
        }
        localBagEntry.refresh();
    }

    public final void removeItem(int paramInt1, String paramString, int paramInt2, int paramInt3) {
        BagEntry localBagEntry = getItemAt(paramInt1);
        String str;
        int i;
        if (isNamed("spck")) {
            str = localBagEntry.getString2("type");
            i = localBagEntry.getId();
        } else {
            str = localBagEntry.getString2("cate");
            i = localBagEntry.getItemId();
        }
        if ((paramString.equals(str)) && (paramInt2 == i)) {
            int j;
            if ((j = localBagEntry.getShort("num") - paramInt3) <= 0) {
                localBagEntry.clear();
            } else {
                localBagEntry.setInt("num", j);
            }
            localBagEntry.refresh();
        } else {
            ConsoleForm.logError(new StringBuffer().append("删除物品失败 ").append(paramInt1).append(" ").append(paramString).append(" ").append(paramInt2).toString());
        }
    }

    public final BagEntry findEntry(String paramString1, String paramString2) {
        ListNode localObject;
        for (localObject = getItemsForMode(1).first(); localObject != null; localObject = ((ListNode) localObject).next()) {
            if ((paramString1.equals(((BagEntry) localObject).getString2("cate"))) && (paramString2.equals(((BagEntry) localObject).getItemType()))) {
                return (BagEntry) localObject;
            }
        }
        return null;
    }

    // Returns 1 when the entry passes the filter of the current mode, else 0.
    public final int indexOf(Object paramObject) {
        ItemInfo localItemInfo;
        boolean bool;
        String str;
        int i;
        switch (mode) {
            case 2:
                BagEntry localBagEntry1;
                if ((localBagEntry1 = (BagEntry) paramObject).isEmpty()) {
                    return 0;
                }
                if (bool = (localItemInfo = (ItemInfo) localBagEntry1.getItem()).getByte("cnubt") == 1) {
                    return 1;
                }
                return 0;
            case 3:
                BagEntry localBagEntry2;
                if ((localBagEntry2 = (BagEntry) paramObject).isEmpty()) {
                    return 0;
                }
                if ("prop".equals(localBagEntry2.getString2("cate"))) {
                    return 0;
                }
                if (localBagEntry2.getPetRank() == 1) {
                    return 1;
                }
                return 0;
            case 4:
                BagEntry localBagEntry3;
                if ((localBagEntry3 = (BagEntry) paramObject).isEmpty()) {
                    return 0;
                }
                if ("prop".equals(localBagEntry3.getString2("cate"))) {
                    return 0;
                }
                if (localBagEntry3.getPetRank() == 0) {
                    return 1;
                }
                return 0;
            case 5:
                BagEntry localBagEntry4;
                if ((localBagEntry4 = (BagEntry) paramObject).isEmpty()) {
                    return 0;
                }
                if ("prop".equals(localBagEntry4.getString2("cate")) && "qlz".equals(localBagEntry4.getItemType())) {
                    return 1;
                }
                return 0;
            case 6:
                BagEntry localBagEntry5;
                if ((localBagEntry5 = (BagEntry) paramObject).isEmpty()) {
                    return 0;
                }
                if (!"prop".equals(localBagEntry5.getString2("cate"))) {
                    return 0;
                }
                if (("xys".equals(localBagEntry5.getItemType())) || ("zls".equals(localBagEntry5.getItemType())) || ("qlbcf".equals(localBagEntry5.getItemType()))) {
                    return 1;
                }
                return 0;
            case 7:
                BagEntry localBagEntry6;
                if ((localBagEntry6 = (BagEntry) paramObject).isEmpty()) {
                    return 0;
                }
                if ("prop".equals(localBagEntry6.getString2("cate")) && "xhz".equals(localBagEntry6.getItemType())) {
                    return 1;
                }
                return 0;
            case 8:
                BagEntry localBagEntry7;
                if ((localBagEntry7 = (BagEntry) paramObject).isEmpty()) {
                    return 0;
                }
                if (!"prop".equals(localBagEntry7.getString2("cate"))) {
                    return 0;
                }
                if ("fhz".equals(localBagEntry7.getItemType())) {
                    return 1;
                }
                return 0;
            case 9:
                BagEntry localBagEntry8;
                if ((localBagEntry8 = (BagEntry) paramObject).isEmpty()) {
                    return 0;
                }
                if (!"prop".equals(localBagEntry8.getString2("cate"))) {
                    return 0;
                }
                if ("zhs".equals(localBagEntry8.getItemType())) {
                    return 1;
                }
                return 0;
            case 10:
                BagEntry localBagEntry9;
                if ((localBagEntry9 = (BagEntry) paramObject).isEmpty()) {
                    return 0;
                }
                if (!"prop".equals(localBagEntry9.getString2("cate"))) {
                    return 0;
                }
                if ("xyf".equals(localBagEntry9.getItemType())) {
                    return 1;
                }
                return 0;
            case 11:
                BagEntry localBagEntry10;
                if ((localBagEntry10 = (BagEntry) paramObject).isEmpty()) {
                    return 0;
                }
                if (!"prop".equals(localBagEntry10.getString2("cate"))) {
                    return 0;
                }
                localItemInfo = (ItemInfo) localBagEntry10.getItem();
                if (bool = localItemInfo.isUsable()) {
                    return 1;
                }
                return 0;
            case 12:
                BagEntry localBagEntry11;
                if ((localBagEntry11 = (BagEntry) paramObject).isEmpty()) {
                    return 0;
                }
                Object localObject1;
                if (("prop".equals(str = localBagEntry11.getString2("cate"))) || ("fmla".equals(str))) {
                    localObject1 = (ItemInfo) localBagEntry11.getItem();
                    if (((ItemInfo) localObject1).getByte("cntra") == 1) {
                        i = 1;
                    } else {
                        i = 0;
                    }
                } else if (("pequp".equals(str)) || ("equp".equals(str))) {
                    localObject1 = (ItemInfo) localBagEntry11.getItem();
                    if (((ItemInfo) localObject1).getByte("bind") == 0) {
                        i = 1;
                    } else {
                        i = 0;
                    }
                } else {
                    i = 0;
                }
                if (i != 0) {
                    return 1;
                }
                return 0;
            case 13:
                BagEntry localBagEntry12;
                if ((localBagEntry12 = (BagEntry) paramObject).isEmpty()) {
                    return 0;
                }
                if (!"prop".equals(localBagEntry12.getString2("cate"))) {
                    return 0;
                }
                localItemInfo = (ItemInfo) localBagEntry12.getItem();
                if (bool = localItemInfo.getType().equals("ps")) {
                    return 1;
                }
                return 0;
            case 14:
                BagEntry localBagEntry13;
                if ((localBagEntry13 = (BagEntry) paramObject).isEmpty()) {
                    return 0;
                }
                if ("prop".equals(localBagEntry13.getString2("cate"))) {
                    return 0;
                }
                if (localBagEntry13.getPetRank() != 0) {
                    return 0;
                }
                if ((!"bosom".equals(str = XmlTextBank.getEquipPosition(localBagEntry13.getItemType()))) && (!"hand".equals(str)) && (!"head".equals(str)) && (!"wrist".equals(str))) {
                    return 0;
                }
                return 1;
            case 15:
                Object localObject2;
                BagEntry localBagEntry14;
                if ((localBagEntry14 = (BagEntry) paramObject).isEmpty()) {
                    return 0;
                }
                if (("prop".equals(str = localBagEntry14.getString2("cate"))) || ("fmla".equals(str))) {
                    localObject2 = (ItemInfo) localBagEntry14.getItem();
                    if (((ItemInfo) localObject2).getByte("cntra") == 1) {
                        i = 1;
                    } else {
                        i = 0;
                    }
                } else if (("pequp".equals(str)) || ("equp".equals(str))) {
                    localObject2 = (ItemInfo) localBagEntry14.getItem();
                    if (((ItemInfo) localObject2).getByte("bind") == 0) {
                        i = 1;
                    } else {
                        i = 0;
                    }
                } else {
                    i = 0;
                }
                if (i != 0) {
                    return 1;
                }
                return 0;
        }
        return 1;
    }

    public final GameObject copy(GameObject paramModule) {
        Inventory localModule;
        if ((localModule = (Inventory) paramModule) == null) {
            localModule = new Inventory();
        }
        localModule.setInt("id", getId());
        localModule.setInt("capc", 25);
        localModule.limit = limit;
        localModule.empty = false;
        ItemList localItemList1 = getProvider("itmzs");
        mode = 1;
        Cursor localCursor = localItemList1.cursor(this);
        BagEntry localObject;
        BagEntry localBagEntry;
        if (localCursor.hasNext()) {
            localBagEntry = (BagEntry) localCursor.next();
            for (localObject = localBagEntry; localObject != null; localObject = localBagEntry) {
                localBagEntry = null;
                if (localCursor.hasNext()) {
                    localBagEntry = (BagEntry) localCursor.next();
                }
                localModule.attach("itmzs", (DataNode) ((BagEntry) localObject).copy(null));
            }
        } else {
            localModule.attach("itmzs", (DataNode) new BagEntry());
        }
        return super.copy(localModule);
    }
}
