/*
 * Represents one bag slot: a child item record plus the slot's index, category and count, all
 * stored as properties of this record. lookupFallback turns these into display values for the keys
 * icon, icolo, num1 and name. The text methods build tooltip strings, sending the "pet" category
 * through describePet and every other category through ItemInfo. Most getters return "" or -1 when
 * the item is missing or empty, so callers can query blank slots without a null check. copy
 * rebuilds an entry and then hands off to GameObject.copy.
 */
package unnamed;

public final class BagEntry
        extends GameObject {
    public BagEntry() {
    }

    public BagEntry(short index, String category, GameObject item, short count) {
        setInt("index", index);
        setString("cate", category);
        setInt("num", count);
        setChild("item", item);
        // The implicit GameObject constructor marks the record empty, so a filled entry has to
        // clear the flag once its properties are set.
        empty = false;
    }

    public final Object lookupFallback(String key) {
        if (("icon".equals(key)) && (!isEmpty())) {
            return getItem().getIcon();
        }
        if ("icolo".equals(key)) {
            if (isEmpty()) {
                return null;
            }
            // The entry's own color wins and an empty string falls back to the item's color; a
            // value outside the four below yields null, so no image is given.
            String color = getString2("color");
            if ("".equals(color)) {
                color = getItem().getString2("color");
            }
            if ("green".equals(color)) {
                return "ioth_g.cpng";
            }
            if ("blue".equals(color)) {
                return "ioth_b.cpng";
            }
            if ("purpl".equals(color)) {
                return "ioth_p.cpng";
            }
            if ("orage".equals(color)) {
                return "ioth_o.cpng";
            }
            return null;
        }
        if ("num1".equals(key)) {
            if (isEmpty()) {
                return null;
            }
            // A count below 2 gives null, so a single item shows no number; a count of 7 returns
            // "7".
            if (getShort("num") < 2) {
                return null;
            }
            return new StringBuffer().append(getShort("num")).append("").toString();
        }
        if ("name".equals(key)) { // 战斗道具框的行显示物品名
            return getItemName();
        }
        return super.lookupFallback(key);
    }

    public final GameObject getItem() {
        return (GameObject) getRaw("item");
    }

    public final String getDescription() {
        GameObject item;
        if ((item = getItem()) == null) {
            return "";
        }
        if (item.isEmpty()) {
            return "";
        }
        if (getString2("cate").equals("pet")) {
            return getPetDescription();
        }
        // Every category other than "pet" is expected to hold an ItemInfo here, since the item is
        // cast to it.
        return ((ItemInfo) item).buildTooltip();
    }

    public final String getDetailText() {
        StringBuffer text;
        (text = new StringBuffer()).append(getDescription());
        GameObject item;
        if ((item = getItem()) == null) {
            return text.toString();
        }
        if (item.isEmpty()) {
            return text.toString();
        }
        // Pets get no quantity line; any other item gets one more "<br/>" line with its count,
        // e.g. a count of 3 adds a 数量 attribute of 3.
        if (getString2("cate").equals("pet")) {
            return text.toString();
        }
        text.append("<br/>").append(ItemInfo.getAttribute("数量", new Integer(getShort("num"))));
        return text.toString();
    }

    public final String getPetDescription() {
        return describePet((Ghost) getItem());
    }

    /**
     * Static, so callers holding a bare Ghost can build the same text; a null or empty pet gives
     * "无", otherwise one attribute per line joined by "<br/>".
     */
    public static String describePet(Ghost pet) {
        if (pet == null) {
            return "无";
        }
        if (pet.isEmpty()) {
            return "无";
        }
        return new StringBuffer().append(pet.getName())
                .append("<br/>").append(ItemInfo.getAttribute("等级", pet.getGrade()))
                .append("<br/>").append(ItemInfo.getAttribute("携带等级", new StringBuffer().append(pet.getInt2("cary")).append("").toString()))
                .append("<br/>").append(ItemInfo.getAttribute("妖力", pet.getString2("yaol")))
                .append("<br/>").append(ItemInfo.getAttribute("种族", XmlTextBank.loadDescriptor(pet.getString2("race"))))
                .append("<br/>").append(ItemInfo.getAttribute("忠诚度", pet.getDescriptorAttr("zc", "zcm")))
                .toString();
    }

    public final String getInfo() {
        GameObject item;
        if ((item = getItem()) == null) {
            return "";
        }
        if (item.isEmpty()) {
            return "";
        }
        return ((ItemInfo) item).buildBriefTooltip();
    }

    public final int getIndex() {
        return getShort("index");
    }

    public final String getCategory() {
        return getString2("cate");
    }

    public final int getItemId() {
        GameObject item;
        if ((item = getItem()) == null) {
            return -1;
        }
        if (item.isEmpty()) {
            return -1;
        }
        return item.getId();
    }

    public final String getItemName() {
        GameObject item;
        if ((item = getItem()) == null) {
            return "";
        }
        if (item.isEmpty()) {
            return "";
        }
        return item.getName();
    }

    public final String getItemType() {
        GameObject item;
        // Only a null item is checked here, not an empty one, so an emptied item still answers
        // with whatever its type property returns.
        if ((item = getItem()) == null) {
            return "";
        }
        return item.getType();
    }

    public final byte getPetRank() {
        GameObject item;
        // -1 marks a missing or empty item, which matches neither rank 0 nor rank 1 as tested in
        // Inventory.indexOf.
        if ((item = getItem()) == null) {
            return -1;
        }
        if (item.isEmpty()) {
            return -1;
        }
        return item.getByte("petr");
    }

    public final int getCount() {
        return getShort("num");
    }

    public final String getPrice() {
        GameObject item;
        if ((item = getItem()) == null) {
            return "";
        }
        // Entries of category "fmla" always price at "1", whatever the item holds.
        if ("fmla".equals(getString2("cate"))) {
            return "1";
        }
        return item.getString2("price");
    }

    public final void refresh() {
        // super.refresh announces a general change, and "num1" is announced on its own because it
        // is computed in lookupFallback and no setter ever signals it.
        super.refresh();
        notifyChange("num1");
    }

    public final GameObject copy(GameObject target) {
        GameObject entry = target;
        // With no target a fresh BagEntry is made; a given target is overwritten in place, which
        // is how Inventory.addItem fills an existing slot.
        if (target == null) {
            entry = new BagEntry();
        }
        entry.setInt("index", getShort("index"));
        GameObject item;
        if ((item = getItem()) != null) {
            entry.setString("cate", getString2("cate"));
            entry.setInt("num", getShort("num"));
            entry.setChild("item", item.copy(null));
            entry.empty = false;
        } else {
            entry.empty = true;
        }
        // GameObject.copy then sets the target's module id, descriptor, property table and empty
        // flag from this entry, replacing what was set above; those setters have already fired
        // their change notices on the target.
        return super.copy(entry);
    }
}
