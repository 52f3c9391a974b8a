/*
 * Holds a bag: its entries live in named ItemLists, chiefly "itmzs", and getItemsForMode lays them
 * out as a fixed grid of "capc" slots. In mode 1 each entry sits at the slot equal to its index
 * and gaps are filled with fresh empty entries; other modes copy only the entries that indexOf
 * accepts and pack them from slot 0. The mode field is shared state: getItemsForMode sets it
 * before walking the list, and indexOf, which this object hands to the list's cursor, reads it to
 * pick its filter. addItem, removeItem and findEntry all work on the mode 1 layout.
 */
package unnamed;

import java.util.Hashtable;

public final class Inventory
        extends GameObject
        implements ObjectIndexer {
    private int limit;
    /**
     * Read by indexOf; it keeps the last value passed to getItemsForMode, and copy resets it to 1.
     */
    private int mode = 1;
    // 按名字存放的条目列表 (itmzs: 包裹的各格)
    private final Hashtable lists = new Hashtable();

    public Inventory() {
    }

    /**
     * slotCount is kept in limit, while the slot capacity "capc" is set to 25.
     */
    public Inventory(short id, int slotCount) {
        setInt("id", id);
        setInt("capc", 25);
        limit = slotCount;
        empty = false;
    }

    public final ItemList getProvider(String name) {
        // An empty list is created and stored on first use, so a name never yields null and later
        // calls get the same list.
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
    public final ItemList getItemsForMode(int filterMode) {
        BagEntry upcoming;
        ItemList entries;
        int byIndex;
        Cursor cursor;
        BagEntry entry;
        ItemList items = getProvider("itmzs");
        // Mode 1 walks the stored list itself, so its slots hold the live entries and edits on a
        // slot change the bag.
        if (filterMode == 1) {
            mode = 1;
            entries = items;
            byIndex = 1;
        } else {
            // Other modes walk a cursor built with this object as its indexer and add copies, so
            // the stored entries keep their own links and values.
            mode = filterMode;
            entries = new ItemList();
            if ((cursor = items.cursor(this)).hasNext()) {
                // The next element is fetched before the current one is handled, so the loop ends
                // once the cursor is exhausted and the current entry becomes null.
                upcoming = (BagEntry) cursor.next();
                for (entry = upcoming; entry != null; entry = upcoming) {
                    upcoming = null;
                    if (cursor.hasNext()) {
                        upcoming = (BagEntry) cursor.next();
                    }
                    entries.add(entry.copy(null));
                }
            }
            byIndex = 0;
        }
        BagEntry pending = (BagEntry) entries.first();
        ItemList slots = new ItemList();
        int capacity = getInt2("capc");
        // In mode 1 entries must come in ascending index order: with indexes 0 and 3, slot 0 gets
        // the first, slots 1 and 2 get new empties, slot 3 the second and the rest empties; an
        // entry whose index is already passed is never placed, nor anything after it. In filtered
        // modes three matches fill slots 0 to 2. An empty entry takes the next slot whatever its
        // index, and entries beyond capacity are dropped.
        for (int n = 0; n < capacity; n++) {
            if (pending == null) {
                slots.add(new BagEntry());
            } else if ((byIndex == 0) || (pending.isEmpty()) || (n == pending.getShort("index"))) {
                // The successor is taken before pending is added to slots, so the walk follows the
                // source list's order.
                BagEntry following = (BagEntry) pending.next();
                slots.add(pending);
                pending = following;
            } else {
                slots.add(new BagEntry());
            }
        }
        return slots;
    }

    /**
     * Each call rebuilds the layout; index must lie within 0 to capc-1.
     */
    public final BagEntry getItemAt(int index) {
        return (BagEntry) getItemsForMode(1).get(index);
    }

    public final void addItem(BagEntry entry) {
        // The entry's own index picks the slot; an empty slot gets the entry's data copied into
        // it, an occupied one only has its count raised, e.g. 3 plus 2 gives 5, and refresh then
        // signals both the general change and num1.
        BagEntry slot = getItemAt(entry.getShort("index"));
        if (slot.isEmpty()) {
            entry.copy(slot);
        } else {
            slot.setInt("num", slot.getShort("num") + entry.getShort("num"));
        }
        slot.refresh();
    }

    public final void removeItem(int index, String category, int itemId, int count) {
        BagEntry slot = getItemAt(index);
        String slotCategory;
        int slotItemId;
        // For spck the category and id come from the slot record's own type and id; for any other
        // bag from cate and the held item's id.
        if (isNamed("spck")) {
            slotCategory = slot.getString2("type");
            slotItemId = slot.getId();
        } else {
            slotCategory = slot.getString2("cate");
            slotItemId = slot.getItemId();
        }
        if ((category.equals(slotCategory)) && (itemId == slotItemId)) {
            int remaining;
            // A count at or above the stored one empties the slot: 5 minus 2 leaves 3, 5 minus 5
            // clears it; on a mismatch nothing changes and an error is logged.
            if ((remaining = slot.getShort("num") - count) <= 0) {
                slot.clear();
            } else {
                slot.setInt("num", remaining);
            }
            slot.refresh();
        } else {
            ConsoleForm.logError(new StringBuffer().append("删除物品失败 ").append(index).append(" ").append(category).append(" ").append(itemId).toString());
        }
    }

    public final BagEntry findEntry(String category, String itemType) {
        BagEntry entry;
        // Returns the first entry in slot order whose category and item type both match, or null.
        for (entry = (BagEntry) getItemsForMode(1).first(); entry != null; entry = (BagEntry) entry.next()) {
            if ((category.equals(entry.getString2("cate"))) && (itemType.equals(entry.getItemType()))) {
                return entry;
            }
        }
        return null;
    }

    // Returns 1 when the entry passes the filter of the current mode, else 0.
    public final int indexOf(Object candidate) {
        String category;
        int tradable;
        // Mode 1 and any number not listed reach the final return 1 and accept every entry, empty
        // ones included; each listed mode rejects empty entries first.
        switch (mode) {
            case 2:
                BagEntry battleEntry;
                if ((battleEntry = (BagEntry) candidate).isEmpty()) {
                    return 0;
                }
                // The candidate's item is cast to ItemInfo; mode 2 accepts it when its cnubt byte
                // is 1.
                if (((ItemInfo) battleEntry.getItem()).getByte("cnubt") == 1) {
                    return 1;
                }
                return 0;
            case 3:
                BagEntry petGearEntry;
                if ((petGearEntry = (BagEntry) candidate).isEmpty()) {
                    return 0;
                }
                if ("prop".equals(petGearEntry.getString2("cate"))) {
                    return 0;
                }
                // Modes 3 and 4 take any non-prop entry whose item's petr byte is 1 or 0
                // respectively; a missing item gives -1 and matches neither.
                if (petGearEntry.getPetRank() == 1) {
                    return 1;
                }
                return 0;
            case 4:
                BagEntry roleGearEntry;
                if ((roleGearEntry = (BagEntry) candidate).isEmpty()) {
                    return 0;
                }
                if ("prop".equals(roleGearEntry.getString2("cate"))) {
                    return 0;
                }
                if (roleGearEntry.getPetRank() == 0) {
                    return 1;
                }
                return 0;
            case 5:
                BagEntry qlzEntry;
                if ((qlzEntry = (BagEntry) candidate).isEmpty()) {
                    return 0;
                }
                // Modes 5 to 10 match prop entries by item type: qlz, then any of xys, zls and
                // qlbcf, then xhz, fhz, zhs and xyf in turn.
                if ("prop".equals(qlzEntry.getString2("cate")) && "qlz".equals(qlzEntry.getItemType())) {
                    return 1;
                }
                return 0;
            case 6:
                BagEntry xysEntry;
                if ((xysEntry = (BagEntry) candidate).isEmpty()) {
                    return 0;
                }
                if (!"prop".equals(xysEntry.getString2("cate"))) {
                    return 0;
                }
                if (("xys".equals(xysEntry.getItemType())) || ("zls".equals(xysEntry.getItemType())) || ("qlbcf".equals(xysEntry.getItemType()))) {
                    return 1;
                }
                return 0;
            case 7:
                BagEntry xhzEntry;
                if ((xhzEntry = (BagEntry) candidate).isEmpty()) {
                    return 0;
                }
                if ("prop".equals(xhzEntry.getString2("cate")) && "xhz".equals(xhzEntry.getItemType())) {
                    return 1;
                }
                return 0;
            case 8:
                BagEntry fhzEntry;
                if ((fhzEntry = (BagEntry) candidate).isEmpty()) {
                    return 0;
                }
                if (!"prop".equals(fhzEntry.getString2("cate"))) {
                    return 0;
                }
                if ("fhz".equals(fhzEntry.getItemType())) {
                    return 1;
                }
                return 0;
            case 9:
                BagEntry zhsEntry;
                if ((zhsEntry = (BagEntry) candidate).isEmpty()) {
                    return 0;
                }
                if (!"prop".equals(zhsEntry.getString2("cate"))) {
                    return 0;
                }
                if ("zhs".equals(zhsEntry.getItemType())) {
                    return 1;
                }
                return 0;
            case 10:
                BagEntry xyfEntry;
                if ((xyfEntry = (BagEntry) candidate).isEmpty()) {
                    return 0;
                }
                if (!"prop".equals(xyfEntry.getString2("cate"))) {
                    return 0;
                }
                if ("xyf".equals(xyfEntry.getItemType())) {
                    return 1;
                }
                return 0;
            case 11:
                BagEntry usableEntry;
                if ((usableEntry = (BagEntry) candidate).isEmpty()) {
                    return 0;
                }
                if (!"prop".equals(usableEntry.getString2("cate"))) {
                    return 0;
                }
                // Mode 11 defers to ItemInfo.isUsable for prop entries.
                if (((ItemInfo) usableEntry.getItem()).isUsable()) {
                    return 1;
                }
                return 0;
            case 12:
                BagEntry tradableEntry;
                if ((tradableEntry = (BagEntry) candidate).isEmpty()) {
                    return 0;
                }
                // prop and fmla entries pass when their item's cntra byte is 1, equp and pequp
                // entries when its bind byte is 0, and any other category fails; mode 15 applies
                // the same rule.
                if (("prop".equals(category = tradableEntry.getString2("cate"))) || ("fmla".equals(category))) {
                    if (((ItemInfo) tradableEntry.getItem()).getByte("cntra") == 1) {
                        tradable = 1;
                    } else {
                        tradable = 0;
                    }
                } else if (("pequp".equals(category)) || ("equp".equals(category))) {
                    if (((ItemInfo) tradableEntry.getItem()).getByte("bind") == 0) {
                        tradable = 1;
                    } else {
                        tradable = 0;
                    }
                } else {
                    tradable = 0;
                }
                if (tradable != 0) {
                    return 1;
                }
                return 0;
            case 13:
                BagEntry psEntry;
                if ((psEntry = (BagEntry) candidate).isEmpty()) {
                    return 0;
                }
                if (!"prop".equals(psEntry.getString2("cate"))) {
                    return 0;
                }
                // Mode 13 compares the item's type with ps.
                if (((ItemInfo) psEntry.getItem()).getType().equals("ps")) {
                    return 1;
                }
                return 0;
            case 14:
                BagEntry bodyGearEntry;
                if ((bodyGearEntry = (BagEntry) candidate).isEmpty()) {
                    return 0;
                }
                if ("prop".equals(bodyGearEntry.getString2("cate"))) {
                    return 0;
                }
                if (bodyGearEntry.getPetRank() != 0) {
                    return 0;
                }
                String position;
                // Mode 14 narrows mode 4 to items whose type maps through
                // XmlTextBank.getEquipPosition to bosom, hand, head or wrist.
                if ((!"bosom".equals(position = XmlTextBank.getEquipPosition(bodyGearEntry.getItemType()))) && (!"hand".equals(position)) && (!"head".equals(position)) && (!"wrist".equals(position))) {
                    return 0;
                }
                return 1;
            case 15:
                BagEntry transferableEntry;
                if ((transferableEntry = (BagEntry) candidate).isEmpty()) {
                    return 0;
                }
                if (("prop".equals(category = transferableEntry.getString2("cate"))) || ("fmla".equals(category))) {
                    if (((ItemInfo) transferableEntry.getItem()).getByte("cntra") == 1) {
                        tradable = 1;
                    } else {
                        tradable = 0;
                    }
                } else if (("pequp".equals(category)) || ("equp".equals(category))) {
                    if (((ItemInfo) transferableEntry.getItem()).getByte("bind") == 0) {
                        tradable = 1;
                    } else {
                        tradable = 0;
                    }
                } else {
                    tradable = 0;
                }
                if (tradable != 0) {
                    return 1;
                }
                return 0;
        }
        return 1;
    }

    public final GameObject copy(GameObject target) {
        Inventory bag;
        // A null target gets a new Inventory; a given target must already be an Inventory, since
        // it is cast to one.
        if ((bag = (Inventory) target) == null) {
            bag = new Inventory();
        }
        bag.setInt("id", getId());
        bag.setInt("capc", 25);
        bag.limit = limit;
        bag.empty = false;
        ItemList items = getProvider("itmzs");
        // Mode 1 makes indexOf accept every stored entry, so the copy keeps all of them, empty
        // ones included; this bag's own mode is left at 1 as well.
        mode = 1;
        Cursor cursor = items.cursor(this);
        BagEntry entry;
        BagEntry upcoming;
        if (cursor.hasNext()) {
            upcoming = (BagEntry) cursor.next();
            for (entry = upcoming; entry != null; entry = upcoming) {
                upcoming = null;
                if (cursor.hasNext()) {
                    upcoming = (BagEntry) cursor.next();
                }
                bag.attach("itmzs", entry.copy(null));
            }
        } else {
            // A bag with no entries gets a single empty entry, so its list is never empty.
            bag.attach("itmzs", new BagEntry());
        }
        // GameObject.copy then replaces the new bag's property table, including the id and capc
        // set above, with a copy of this one's; the entry lists live outside props and are kept.
        return super.copy(bag);
    }
}
