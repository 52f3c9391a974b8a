package unnamed;

public final class BagEntry
        extends GameObject {
    public BagEntry() {
    }

    public BagEntry(short paramShort1, String paramString, GameObject paramModule, short paramShort2) {
        setInt("index", paramShort1);
        setString("cate", paramString);
        setInt("num", paramShort2);
        setChild("item", paramModule);
        empty = false;
    }

    public final Object lookupFallback(String paramString) {
        if (("icon".equals(paramString)) && (!isEmpty())) {
            return getItem().getIcon();
        }
        if ("icolo".equals(paramString)) {
            if (isEmpty()) {
                return null;
            }
            String str1 = getString2("color");
            if ("".equals(str1)) {
                str1 = getItem().getString2("color");
            }
            paramString = str1;
            if ("green".equals(paramString)) {
                return "ioth_g.cpng";
            }
            if ("blue".equals(paramString)) {
                return "ioth_b.cpng";
            }
            if ("purpl".equals(paramString)) {
                return "ioth_p.cpng";
            }
            if ("orage".equals(paramString)) {
                return "ioth_o.cpng";
            }
            return null;
        }
        if ("num1".equals(paramString)) {
            if (isEmpty()) {
                return null;
            }
            if (getShort("num") < 2) {
                return null;
            }
            return new StringBuffer().append(getShort("num")).append("").toString();
        }
        if ("name".equals(paramString)) { // 战斗道具框的行显示物品名
            return getItemName();
        }
        return super.lookupFallback(paramString);
    }

    public final GameObject getItem() {
        return (GameObject) getRaw("item");
    }

    public final String getDescription() {
        GameObject module;
        if ((module = getItem()) == null) {
            return "";
        }
        if (module.isEmpty()) {
            return "";
        }
        if (getString2("cate").equals("pet")) {
            return getPetDescription();
        }
        return ((ItemInfo) module).buildTooltip();
    }

    public final String getDetailText() {
        StringBuffer paramString;
        (paramString = new StringBuffer()).append(getDescription());
        GameObject module;
        if ((module = getItem()) == null) {
            return paramString.toString();
        }
        if (module.isEmpty()) {
            return paramString.toString();
        }
        if (getString2("cate").equals("pet")) {
            return paramString.toString();
        }
        paramString.append("<br/>").append(ItemInfo.getAttribute("数量", new Integer(getShort("num"))));
        return paramString.toString();
    }

    public final String getPetDescription() {
        Ghost localPet;
        localPet = (Ghost) getItem();
        return describePet(localPet);
    }

    public static String describePet(Ghost paramPet) {
        if (paramPet == null) {
            return "无";
        }
        if (paramPet.isEmpty()) {
            return "无";
        }
        StringBuffer localStringBuffer;
        (localStringBuffer = new StringBuffer()).append(paramPet.getName())
                .append("<br/>").append(ItemInfo.getAttribute("等级", (Object) paramPet.getGrade()))
                .append("<br/>").append(ItemInfo.getAttribute("携带等级", (Object) new StringBuffer().append(paramPet.getInt2("cary")).append("").toString()))
                .append("<br/>").append(ItemInfo.getAttribute("妖力", (Object) paramPet.getString2("yaol")))
                .append("<br/>").append(ItemInfo.getAttribute("种族", (Object) XmlTextBank.loadDescriptor(paramPet.getString2("race"))))
                .append("<br/>").append(ItemInfo.getAttribute("忠诚度", (Object) paramPet.getDescriptorAttr("zc", "zcm")));
        return localStringBuffer.toString();
    }

    public final String getInfo() {
        GameObject module;
        if ((module = getItem()) == null) {
            return "";
        }
        if (module.isEmpty()) {
            return "";
        }
        return ((ItemInfo) module).buildBriefTooltip();
    }

    public final int getIndex() {
        return getShort("index");
    }

    public final String getCategory() {
        return getString2("cate");
    }

    public final int getItemId() {
        GameObject module;
        if ((module = getItem()) == null) {
            return -1;
        }
        if (module.isEmpty()) {
            return -1;
        }
        return module.getId();
    }

    public final String getItemName() {
        GameObject module;
        if ((module = getItem()) == null) {
            return "";
        }
        if (module.isEmpty()) {
            return "";
        }
        return module.getName();
    }

    public final String getItemType() {
        GameObject module;
        if ((module = getItem()) == null) {
            return "";
        }
        return module.getType();
    }

    public final byte getPetRank() {
        GameObject module;
        if ((module = getItem()) == null) {
            return -1;
        }
        if (module.isEmpty()) {
            return -1;
        }
        return module.getByte("petr");
    }

    public final int getCount() {
        return getShort("num");
    }

    public final String getPrice() {
        GameObject localModule;
        if ((localModule = getItem()) == null) {
            return "";
        }
        if ("fmla".equals(getString2("cate"))) {
            return "1";
        }
        return localModule.getString2("price");
    }

    public final void refresh() {
        super.refresh();
        notifyChange("num1");
    }

    public final GameObject copy(GameObject paramModule) {
        Object localModule = paramModule;
        if (paramModule == null) {
            localModule = new BagEntry();
        }
        ((GameObject) localModule).setInt("index", getShort("index"));
        GameObject moduleItem;
        if ((moduleItem = getItem()) != null) {
            ((GameObject) localModule).setString("cate", getString2("cate"));
            ((GameObject) localModule).setInt("num", getShort("num"));
            ((GameObject) localModule).setChild("item", moduleItem.copy(null));
            ((GameObject) localModule).empty = false;
        } else {
            ((GameObject) localModule).empty = true;
        }
        return super.copy((GameObject) localModule);
    }
}
