/*
 * Builds the HTML-like tooltip strings shown for game items, picking a layout from the node's kind
 * as tested by isNamed ("equp"/"pequp", "prop", "fmla"). Every labelled line goes through
 * getAttribute, which formats "[key]:value<br/>", and coloured spans come from
 * StringUtil.formatTag. Several sections read live state from Player.mainPlayer: equipped slot
 * items, cached lines keyed by item id, the id-to-item map used for suits, and whether the player
 * holds this item. lookupFallback supplies a colour-dependent frame image for "icolo" and, for
 * "icon", greys the icon of "skil" nodes whose "caus" byte is 0.
 */
package unnamed;

public final class ItemInfo extends GameObject {

    /**
     * True when the node is named "equp" or "pequp"; this choice picks the equipment branch in
     * buildTooltip and buildBriefTooltip.
     */
    public final boolean isEquip() {
        return isNamed("equp") || isNamed("pequp");
    }

    /**
     * For "equp"/"pequp" nodes, sections are appended in this order: the base text, the "lsx"
     * records, the "hsx" progress and bonuses, the "xhsx" records, the cached line, and the suit.
     * Nodes named "prop" or "fmla" get their own builders. Any other kind returns "".
     */
    public final String buildTooltip() {
        if (isEquip()) {
            StringBuffer text = new StringBuffer();
            text.append(buildEquipText());

            ItemList list = ((RecordGroupLoader) getChild("lsx")).getRecords();
            // The heading and its lines appear only when "lsx" has records. The heading's value is
            // "+n" from the "lsxn" byte, or "" when that byte is 0; for example, lsxn 3 gives
            // "+3".
            if (list.count() > 0) {
                String attr = getAttribute("\u7075",
                        getByte("lsxn") == 0 ? ""
                                : new StringBuffer().append("+")
                                .append(getByte("lsxn"))
                                .toString());
                text.append(StringUtil.formatTag(attr, "sp",
                        new String[]{"ct", "green"}));
                for (ListNode node = list.first(); node != null; node = node.next()) {
                    GameObject cur = (GameObject) node;
                    String tag = cur.getString2("tag");
                    int temp = cur.getInt2("value");
                    // Records whose "value" is 0 are skipped entirely. A nonzero "value1" follows
                    // after a plus, so value 5 with value1 2 renders as the tag text followed by
                    // "5+2".
                    if (temp != 0) {
                        StringBuffer sb = new StringBuffer();
                        sb.append("\u589e\u52a0")
                                .append(XmlTextBank.getGlobalInfo(tag))
                                .append(temp);
                        temp = cur.getInt2("value1");
                        if (temp != 0) {
                            sb.append("+").append(temp);
                        }
                        text.append("\u3000").append(sb.toString())
                                .append("<br/>");
                    }
                }
            }
            // The section needs a positive "hsxm". Its heading shows hsxc/hsxm, e.g. "2/5". The
            // per-bonus lines from buildBonusText are added only while hsxc is positive.
            if (getByte("hsxm") > 0) {
                byte exp = getByte("hsxc");
                String attr = getAttribute(
                        "\u9b42",
                        new StringBuffer()
                                .append(exp)
                                .append("/")
                                .append(getByte("hsxm"))
                                .toString());
                text.append(StringUtil.formatTag(attr, "sp", new String[]{"ct",
                        "blue"}));
                if (exp > 0) {
                    text.append(buildBonusText());
                }
            }

            list = ((RecordGroupLoader) getChild("xhsx")).getRecords();
            int count = list.count();
            if (count > 0) {
                // Whether the player holds an item with this id decides between a plain percent
                // listing and one raised by a bonus that depends on equipped slots.
                ItemInfo item = Player.mainPlayer.findNamedItemById(getId());
                if (item == null) {
                    // Not held: the heading gets an empty value, and each record prints its "int1"
                    // as a percent with no plus sign.
                    text.append(StringUtil.formatTag(getAttribute("\u7eed\u9b42", ""),
                            "sp", new String[]{"ct", "orage"}));
                    for (ListNode node = list.first(); node != null; node = node
                            .next()) {
                        GameObject cur = (GameObject) node;
                        String tag = cur.getString2("string0");
                        int temp = cur.getInt2("int1");
                        text.append("\u3000").append(
                                        XmlTextBank.getGlobalInfo(tag)).append(temp)
                                .append("%").append("<br/>");
                    }
                } else {
                    // Held: count is reused to tally player slots whose item is non-empty and has
                    // at least one "xhsx" record. getNamedItem is expected to return an object for
                    // every slot name, because isEmpty is called on it directly.
                    count = 0;
                    for (int i = 0; i < Player.mainPlayer.slotNames.length; i++) {
                        GameObject slotItem = Player.mainPlayer
                                .getNamedItem(Player.mainPlayer.slotNames[i]);
                        if (slotItem.isEmpty()) {
                            continue;
                        }
                        ItemList slotList = ((RecordGroupLoader) slotItem.getChild("xhsx"))
                                .getRecords();
                        int size = slotList.count();
                        if (size > 0) {
                            count++;
                        }
                    }

                    // The bonus p is count-1 once two or more slots qualify, otherwise 0. For
                    // example, 4 qualifying slots give p = 3, so a record with int1 10 shows
                    // "+13%". The heading shows count over a fixed 9.
                    int p = count <= 1 ? 0 : (count - 1) * 1;
                    String attr = getAttribute(
                            "\u7eed\u9b42",
                            new StringBuffer().append(count).append("/")
                                    .append(9).toString());
                    text.append(StringUtil.formatTag(attr, "sp", new String[]{"ct",
                            "orage"}));
                    for (ListNode node = list.first(); node != null; node = node
                            .next()) {
                        GameObject cur = (GameObject) node;
                        String tag = cur.getString2("string0");
                        int temp = cur.getInt2("int1") + p;
                        text.append("\u3000").append(
                                        XmlTextBank.getGlobalInfo(tag)).append("+")
                                .append(temp).append("%").append("<br/>");
                    }
                }
            }

            // Cached lines are keyed by this item's id. When present, element 0 is the text key
            // and element 1 the amount, so the array needs at least two entries.
            String[] kstrings = Player.mainPlayer.getCachedLines(getId());
            if (kstrings != null) {
                text.append(getAttribute("\u9644\u9b54", ""));

                String str = XmlTextBank.getGlobalInfo(kstrings[0]) + "+"
                        + kstrings[1];
                str = StringUtil.formatTag(str, "sp", new String[]{"ct", "green"});
                text.append(str);
            }

            // The suit section comes last and contributes "" when no suit applies.
            text.append(buildSuitText());
            return text.toString();
        } else {
            // Non-equipment kinds: "prop" and "fmla" have full builders, and anything else yields
            // an empty tooltip.
            if (isNamed("prop")) {
                return buildPropText();
            } else if (isNamed("fmla")) {
                return buildFormulaText();
            }

            return "";
        }
    }

    /**
     * Shorter form of buildTooltip. Equipment gets only the base text. "prop" gets name, type,
     * grade, price and effects, without the stack size, trade line or description. "fmla" gets the
     * same text as the full tooltip, and any other kind gets "".
     */
    public final String buildBriefTooltip() {
        if (isEquip()) {
            return buildEquipText();
        }
        if (isNamed("prop")) {
            StringBuffer text = new StringBuffer();
            text.append(getName()).append("<br/>");
            text.append(getAttribute("\u7c7b\u578b",
                    XmlTextBank.getPopText(getType())));
            text.append(getAttribute("\u7b49\u7ea7", getGrade()));
            text.append(getAttribute("\u5356\u51fa\u4ef7\u683c",
                    new Integer(getInt2("price"))));

            int count = 0;
            ItemList list = getEffects();
            StringBuffer tempBuff = new StringBuffer();
            for (ListNode node = list.first(); node != null; node = node.next()) {
                tempBuff.append(((ActorCloner) node).getString2("desc"))
                        .append("<br/>");
                count++;
            }
            // With several effect descriptions, the label line has an empty value and each
            // description follows on its own line. With exactly one, that description becomes the
            // label's inline value. With none, nothing is added.
            if (count > 0) {
                if (count > 1) {
                    text.append(getAttribute("\u6548\u679c", ""));
                    text.append(tempBuff.toString());
                } else {
                    text.append(getAttribute("\u6548\u679c", tempBuff.toString()));
                }
            }
            return text.toString();
        } else {
            if (isNamed("fmla")) {
                return buildFormulaText();
            }
            return "";
        }
    }

    /**
     * Lists "hsx" records whose "value" is nonzero. The value is read as a string and parsed with
     * Integer.parseInt, so a non-numeric value throws NumberFormatException. A "canm" byte of 0
     * appends a parenthesised marker to that line.
     */
    private String buildBonusText() {
        ItemList list = getHsxList();
        StringBuffer text = new StringBuffer();
        for (ListNode node = list.first(); node != null; node = node.next()) {
            GameObject cur = (GameObject) node;
            String string0 = cur.getString2("tag");
            String string1 = cur.getString2("value");
            if (Integer.parseInt(string1) != 0) {
                byte canm = cur.getByte("canm");
                String isMovable = canm == 0 ? "(\u4e0d\u53ef\u8f6c\u79fb)"
                        : "";
                text.append("\u3000").append(XmlTextBank.getGlobalInfo(string0))
                        .append("+").append(string1).append(isMovable)
                        .append("<br/>");
            }
        }

        return text.toString();
    }

    /**
     * Returns "" when "suid" is 0, the player's id map is null, or the map has no entry for that
     * id. Otherwise it builds a heading "name(active/size)", one line per "sues" record, and then
     * the suit's "desc".
     */
    private String buildSuitText() {
        int suid = getInt2("suid");
        if (suid == 0 || Player.mainPlayer.getItemsById() == null) {
            return "";
        }

        GameObject suit = (GameObject) Player.mainPlayer.getItemsById().get(
                new Integer(suid));
        if (suit == null) {
            return "";
        }

        StringBuffer text = new StringBuffer();
        byte size = suit.getByte("size");
        ItemList list = ((RecordGroupLoader) suit.getChild("eidn"))
                .getRecords();
        int activeCount = 0;
        // Counts "eidn" records whose "int0" makes hasSourceId return exactly 1; any other return
        // value is not counted. For example, 3 matches with a size byte of 5 give "(3/5)".
        for (ListNode node = list.first(); node != null; node = node.next()) {
            GameObject cur = (GameObject) node;
            int temp = cur.getInt2("int0");
            int ret = Player.mainPlayer.hasSourceId(temp);
            if (ret == 1) {
                activeCount++;
            }
        }

        String suitInfo = new StringBuffer().append(suit.getName()).append("(")
                .append(activeCount).append("/").append(size).append(")")
                .toString();
        text.append(StringUtil.formatTag(getAttribute("\u5957\u88c5", suitInfo), "sp",
                new String[]{"ct", "purpl"}));

        list = ((RecordGroupLoader) suit.getChild("sues")).getRecords();
        for (ListNode node = list.first(); node != null; node = node.next()) {
            GameObject cur = (GameObject) node;
            byte num = cur.getByte("byte0");
            String info = cur.getString2("string1");
            // Each "sues" line uses "byte0" plus a fixed suffix as its label and "string1" as its
            // value.
            text.append("\u3000").append(
                    getAttribute(new StringBuffer().append(num).append("\u4ef6")
                            .toString(), info));
        }

        text.append(suit.getString2("desc"));
        return text.toString();
    }

    /**
     * Base text shared by both tooltip builders. The name is coloured by "color" and gets a bind
     * marker when the "god" or "bind" byte is nonzero. The type line gets a parenthesised sex
     * description only when "sex" is non-empty.
     */
    private String buildEquipText() {
        StringBuffer text = new StringBuffer();
        String name = new StringBuffer()
                .append(getName())
                .append(getByte("god") == 0 && getByte("bind") == 0 ? ""
                        : "(\u5df2\u7ed1\u5b9a)").toString();
        String color = getString2("color");
        text.append(StringUtil.formatTag(name, "sp", new String[]{"ct", color}))
                .append("<br/>");
        String sex = "".equals(getString2("sex")) ? "" : new StringBuffer()
                .append("(")
                .append(XmlTextBank.getGlobalDesc(getString2("sex")))
                .append(")").toString();
        text.append(getAttribute("\u7c7b\u578b", new StringBuffer()
                .append(XmlTextBank.getEquipName(getType())).append(sex).toString()));
        // The job line is skipped both when the "job" key is empty and when its descriptor
        // resolves to "".
        String job = "".equals(getString2("job")) ? "" : XmlTextBank
                .loadDescriptor(getString2("job"));
        if (!"".equals(job)) {
            text.append(getAttribute("\u95e8\u6d3e", job));
        }
        text.append(getAttribute("\u7ea7\u522b", getGrade()));
        // Durability is shown as wearcur/wearmax, e.g. "30/50".
        text.append(getAttribute(
                "\u8010\u4e45",
                new StringBuffer().append(getInt2("wearcur")).append("/")
                        .append(getInt2("wearmax")).toString()));
        text.append(getAttribute("\u5356\u51fa\u4ef7\u683c",
                new Integer(getInt2("price"))));
        return text.toString();
    }

    /**
     * Returns "" for an empty node. When "zylx" equals "bdjn", the passive type label is chosen;
     * any other value gives the active label. Only non-passive entries get a cost line.
     */
    public final String buildEffectText() {
        StringBuffer text = new StringBuffer();
        if (isEmpty()) {
            return "";
        }
        text.append(getName()).append("<br/>");
        String zylx = getString2("zylx");
        String type = "\u4e3b\u52a8";
        if ("bdjn".equals(zylx)) {
            type = "\u88ab\u52a8";
        }
        text.append(getAttribute("\u7c7b\u578b", type));
        if (!"\u88ab\u52a8".equals(type)) {
            int value = getInt2("mpuse");
            String useType = "\u70b9\u6cd5\u529b";
            // The cost falls back from "mpuse" to "lquse" to "hluse", each with its own unit
            // label. If all three are 0, the line shows 0 with the last unit label.
            if (value == 0) {
                value = getInt2("lquse");
                useType = "\u70b9\u6012\u6c14";
            }
            if (value == 0) {
                value = getInt2("hluse");
                useType = "\u70b9\u6d3b\u529b";
            }
            text.append(getAttribute("\u6d88\u8017", new StringBuffer()
                    .append(value).append(useType).toString()));
        }
        text.append(getAttribute("\u6548\u679c", getString2("desc"))).append("<br/>");
        return text.toString();
    }

    private String buildFormulaText() {
        StringBuffer text = new StringBuffer();
        text.append(StringUtil.formatTag(getName(), "sp", new String[]{"ct", "green"}));
        // The learned/unlearned marker depends on whether GameCommandHandler's tag texts contain
        // this item's id as an Integer key.
        text.append(GameCommandHandler.instance.getTagTexts().containsKey(
                new Integer(getId())) ? "[\u5df2\u5b66\u4e60]" : "[\u672a\u5b66\u4e60]")
                .append("<br/>");
        text.append(getAttribute("\u7c7b\u578b", "\u914d\u65b9"));
        text.append(getAttribute(
                "\u6280\u80fd\u9700\u6c42",
                new StringBuffer().append(
                                XmlTextBank.getTextOrEmpty(getString2("tag")))
                        .append(getInt2("nsklv")).append("\u7ea7").toString()));
        text.append(getAttribute("\u6d88\u8017\u6d3b\u529b", getString2("vity")));
        // The sell price of a formula is always shown as 1, regardless of its fields.
        text.append(getAttribute("\u5356\u51fa\u4ef7\u683c", new Integer(1)));
        // A "cntra" of 1 or 2 picks its own label; any other value, including 0, keeps the first
        // label.
        byte type = getByte("cntra");
        String cntra = "\u4e0d\u53ef\u4ea4\u6613";
        if (type == 1) {
            cntra = "\u53ef\u4ea4\u6613";
        } else if (type == 2) {
            cntra = "\u5df2\u7ed1\u5b9a(\u4e0d\u53ef\u4ea4\u6613)";
        }
        text.append(getAttribute("\u4ea4\u6613", cntra)).append("<br/>");
        text.append(getString2("desc"));
        return text.toString();
    }

    /**
     * Same layout as the brief "prop" tooltip, plus stack size from "numax", the trade line and
     * "desc"; unlike the formula text, no line break follows the trade line.
     */
    private String buildPropText() {
        StringBuffer text = new StringBuffer();
        text.append(getName()).append("<br/>");
        text.append(getAttribute("\u7c7b\u578b",
                XmlTextBank.getPopText(getType())));
        text.append(getAttribute("\u7b49\u7ea7", getGrade()));
        text.append(getAttribute("\u5356\u51fa\u4ef7\u683c",
                new Integer(getInt2("price"))));
        text.append(getAttribute("\u53e0\u52a0",
                new Integer(getInt2("numax"))));

        int count = 0;
        ItemList list = getEffects();
        StringBuffer tempBuff = new StringBuffer();
        for (ListNode node = list.first(); node != null; node = node.next()) {
            tempBuff.append(((ActorCloner) node).getString2("desc")).append(
                    "<br/>");
            count++;
        }
        if (count > 0) {
            if (count > 1) {
                text.append(getAttribute("\u6548\u679c", ""));
                text.append(tempBuff.toString());
            } else {
                text.append(getAttribute("\u6548\u679c", tempBuff.toString()));
            }
        }

        byte type = getByte("cntra");
        String cntra = "\u4e0d\u53ef\u4ea4\u6613";
        if (type == 1) {
            cntra = "\u53ef\u4ea4\u6613";
        } else if (type == 2) {
            cntra = "\u5df2\u7ed1\u5b9a(\u4e0d\u53ef\u4ea4\u6613)";
        }
        text.append(getAttribute("\u4ea4\u6613", cntra));
        text.append(getString2("desc"));
        return text.toString();
    }

    /**
     * The value is appended through StringBuffer.append(Object), so a null value prints as "null".
     * For example, key "a" with value 5 gives "[a]:5<br/>".
     */
    public static String getAttribute(String key, Object value) {
        StringBuffer text = new StringBuffer();
        text.append("[").append(key).append("]").append(":").append(value)
                .append("<br/>");
        return text.toString();
    }

    /**
     * "icolo" maps the four colour strings to frame image names; an empty node or any other colour
     * yields null. "icon" first greys a "skil" node's icon when its "caus" byte is 0. All other
     * keys go to the superclass.
     */
    public final Object lookupFallback(String key) {
        if ("icolo".equals(key)) {
            if (isEmpty()) {
                return null;
            }
            String val = getString2("color");
            if ("green".equals(val)) {
                return "ioth_g.cpng";
            } else if ("blue".equals(val)) {
                return "ioth_b.cpng";
            } else if ("purpl".equals(val)) {
                return "ioth_p.cpng";
            } else if ("orage".equals(val)) {
                return "ioth_o.cpng";
            } else {
                return null;
            }
        } else if ("icon".equals(key)) {
            if (isNamed("skil") && getByte("caus") == 0) {
                Resource icon = super.getIcon();
                ((ImageAsset) icon).markWorkingCopy(false);
                ((ImageAsset) icon).toGrayscale();
            }
            return super.getIcon();
        }

        return super.lookupFallback(key);
    }

    /**
     * Only a "cnuse" byte of exactly 1 counts as usable; every other value returns false.
     */
    public final boolean isUsable() {
        if (getByte("cnuse") == 1) {
            return true;
        }
        return false;
    }

    /**
     * Both record getters cast the named child to RecordGroupLoader, so a child of another type
     * throws ClassCastException.
     */
    public final ItemList getEffects() {
        return ((RecordGroupLoader) getChild("efcts")).getRecords();
    }

    public final ItemList getHsxList() {
        return ((RecordGroupLoader) getChild("hsx")).getRecords();
    }

    /**
     * When no target is given, a fresh ItemInfo becomes the target before delegating to the
     * superclass copy.
     */
    public final GameObject copy(GameObject object) {
        if (object == null) {
            object = new ItemInfo();
        }
        return super.copy(object);
    }
}
