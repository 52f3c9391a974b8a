/*
 * Ties an Npc record to a MovableCharacter sprite: the stream constructor loads the record, then
 * initCharacter configures the sprite with this object as its AI handler. Numeric states reach
 * onStepped, which asks isBusy first and only then switches sprite actions or swaps in a temporary
 * animation. setInt and lookupFallback share paired stat keys: writing either half of a pair
 * notifies a derived key, and looking that key up computes its text from the pair. Skills come
 * from the "skils" child list, and packet 3343 defers a reload to a worker task.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public final class Ghost extends Npc {

    /**
     * Created lazily as a copy of the animation model set to action 6, then reused on later calls.
     */
    private Animation bodyAnim;

    public Ghost() {
        sprite = new MovableCharacter();
    }

    /**
     * loadStats reads these fields one after another from one reader, so this order defines the
     * field sequence the packet must carry.
     */
    private static final String constantNames[] = {
        "qiane", "hp", "maxhp", "mp", "maxmp", "strth", "sprit", "habit", "endur", "agil", "wlgj", "fsgj", "wlfy",
        "fsfy", "wlbj", "fsbj", "sd", "mz", "sb", "fk", "grade", "exp", "mxexp", "hpzz", "sdzz", "wgzz", "fgzz",
        "wfzz", "ffzz"
    };
    /**
     * Holds the animation replaced when state 7 swaps in the wing animation; isBusy(9) restores it
     * and clears it.
     */
    private Animation savedAnim;
    /**
     * Created on first putIcon or getIcon; until then findIconById returns null.
     */
    private Hashtable itemCache;

    /**
     * Load failures are logged, not thrown, and initCharacter is skipped when load throws, leaving
     * the sprite unconfigured.
     */
    public Ghost(DataInputStream dis, String t) {
        this();
        try {
            load(dis, t);
            initCharacter();
        }
        catch (Exception ex) {
            ConsoleForm.logError("Ghost<init> " + getName(), ex);
        }
    }

    /**
     * Tests bit 0 of "batt"; e.g. batt 3 makes this and hasBattBit2 both true.
     */
    public final boolean hasBattBit1() {
        byte b = getByte("batt");
        return (b & 1) == 1;
    }

    public final boolean hasBattBit2() {
        byte b = getByte("batt");
        return (b & 2) == 2;
    }

    /**
     * Copies the model only when the sprite has no animation, so a reload keeps the current one.
     * It calls super.getAnimationModel directly, because the override below would return the
     * sprite's own animation.
     */
    public final void initCharacter() {
        try {
            sprite.setName(getName());
            if (sprite.getAnimation() == null)
                sprite.setAnimation((Animation) super.getAnimationModel().copy(null, false));
            sprite.setStep(8, 8);
            sprite.setAction(0);
            sprite.setAiHandler(this);
        }
        catch (Exception ex) {
            ConsoleForm.logError("Ghost.initCharacter " + getName(), ex);
        }
    }

    public final Animation getBodyAnim() {
        if (bodyAnim == null) {
            bodyAnim = (Animation) getAnimationModel().copy(null, false);
            bodyAnim.setAction(6);
        }
        return bodyAnim;
    }

    /**
     * Prefers the sprite's live animation and falls back to the inherited model.
     */
    public final Animation getAnimationModel() {
        if (sprite != null && sprite.getAnimation() != null)
            return sprite.getAnimation();
        else
            return super.getAnimationModel();
    }

    /**
     * After the inherited step, passes the current animation's name with the "mt_" prefix to
     * ResourceCache.releasePooled.
     */
    public final void stepSprite() {
        super.stepSprite();
        Animation animation = getSprite().getAnimation();
        if (animation != null)
            ResourceCache.instance.releasePooled("mt_", animation.name);
    }

    /**
     * Reports whether state s is already in effect, so onStepped can skip it. The char cases equal
     * ints 0 to 9. States 0 to 5 compare the current action id, 7 reports hidden, and 6, 8 and
     * unknown values are never busy. Case 9 is not a pure check: it restores savedAnim and clears
     * hidden before testing for action 0.
     */
    public final boolean isBusy(int s) {
        switch (s) {
        case '\001':
            return getCurrentAnim().actionId == 1;

        case '\002':
            return getCurrentAnim().actionId == 2;

        case '\003':
            return getCurrentAnim().actionId == 3;

        case '\004': // '\004'
            return getCurrentAnim().actionId == 4;

        case '\005': // '\005'
            return getCurrentAnim().actionId == 5;

        case '\007':
            return hidden;

        case '\t':
            if (savedAnim != null) {
                setAnim(savedAnim);
                savedAnim = null;
            }
            hidden = false;
            return getCurrentAnim().actionId == 0;

        case '\006': // '\006'
        case '\b': // '\b'
        default:
            return false;

        case '\0': // '\0'
            return getCurrentAnim().actionId == 0;
        }
    }

    /**
     * Example: with action id 3 showing, onStepped(3) returns at the isBusy guard without
     * resetting the action. Exceptions from the switch are logged with the state number.
     */
    public final void onStepped(int i1) {
        if (isBusy(i1))
            return;
        try {
            switch (i1)
            {
            default:
                return;
            case 0: // '\0'
                sprite.setAction(0);
                return;

            // Even when the guard returns early, isBusy(9) has already restored savedAnim and
            // cleared hidden; this branch only resets the action.
            case 9: // '\t'
                hidden = false;
                sprite.setAction(0);
                return;

            case 7: // '\007'
                // For objects named "mnst" only the hidden flag changes. Otherwise the current
                // animation is saved and a fresh copy of ef_wing.anmt replaces it. Because
                // isBusy(7) then returns true, a repeated 7 cannot overwrite savedAnim with the
                // wing copy.
                if (!isNamed("mnst")) {
                    savedAnim = getCurrentAnim();
                    sprite.setAnimation((Animation) ((Animation) ResourceCache.instance.getModel("ef_wing.anmt")).copy(null, false));
                }
                hidden = true;

                return;

            case 1: // '\001'
                sprite.setAction(1);
                return;

            case 2: // '\002'
                sprite.setAction(2);
                return;

            case 3: // '\003'
                sprite.setAction(3);
                return;

            case 4: // '\004'
                sprite.setAction(4);
                return;

            case 5: // '\005'
                sprite.setAction(5);
                return;

            case 6: // '\006'
            case 8: // '\b'
                return;
            }
        }
        catch (Exception ex) {
            ConsoleForm.logError("Ghost setB " + i1, ex);
        }
    }

    public final void loadStats(Packet packet) {
        for (int i = 0; i < constantNames.length; i++) {
            String s3 = constantNames[i];
            readField(s3, packet.bundle.reader);
        }

    }

    /**
     * Fetches the child list on every call, with no caching.
     */
    public final ItemList getSkills() {
        return ((RecordGroupLoader) self.getChild("skils")).getList();
    }

    /**
     * Null and empty entries are ignored.
     */
    public final void addSkill(ItemInfo itemInfo) {
        if (itemInfo != null && !itemInfo.isEmpty()) {
            getSkills().add(itemInfo);
        }
    }

    /**
     * Removes only the first entry with a matching id; with no match the list is untouched.
     */
    public final void removeSkill(final int id) {
        ItemInfo result = null;
        ItemList skills = getSkills();
        for (ListNode listNode = skills.first(); listNode != null; listNode = listNode.next()) {
            ItemInfo itemInfo = (ItemInfo) listNode;
            if (itemInfo.getId() == id) {
                result = itemInfo;
                break;
            }
        }
        if (result != null)
            skills.remove(result);
    }

    /**
     * Builds a new map on each call, keyed by Integer id, holding copies so callers cannot alter
     * the stored skills. Entries whose zylx is "bdjn" are left out.
     */
    public final IntMap getSkillMap() {
        IntMap hmap = new IntMap();
        ItemList itemlist = getSkills();
        for (ListNode listnode = itemlist.first(); listnode != null; listnode = listnode.next()) {
            ItemInfo iteminfo = (ItemInfo) listnode;
            if (!iteminfo.getString2("zylx").equals("bdjn")) {
                ItemInfo iteminfo1 = (ItemInfo) iteminfo.copy((GameObject) null);
                Integer integer = new Integer(iteminfo1.getId());
                hmap.put(integer, iteminfo1);
            }
        }
        return hmap;
    }

    /**
     * Skipped for "mnst". A skill contributes only when zylx is "bdjn", caus is nonzero and kyx is
     * neither "nbat" nor "none"; a copy of each of its effects is appended to stateList4.
     */
    public final void onLoad() {
        if (isNamed("mnst"))
            return;
        ItemList itemlist = getSkills();
        for (ListNode listnode = itemlist.first(); listnode != null; listnode = listnode.next()) {
            ItemInfo iteminfo = (ItemInfo) listnode;
            String s = iteminfo.getString2("zylx");
            String s1 = iteminfo.getString2("kyx");
            byte byte0 = iteminfo.getByte("caus");
            if (byte0 != 0 && "bdjn".equals(s) && !"nbat".equals(s1) && !"none".equals(s1)) {
                ItemList itemlist1 = iteminfo.getEffects();
                for (ListNode listnode1 = itemlist1.first(); listnode1 != null; listnode1 = listnode1.next()) {
                    ActorCloner buffeffect = (ActorCloner) listnode1;
                    stateList4.addElement(buffeffect.copy((GameObject) null));
                }

            }
        }

    }

    /**
     * The value is stored first, then either half of a pair notifies its derived key. Example:
     * setInt("sdzzm", v) notifies "cbsdzz", which lookupFallback answers with getRatioText("sdzz",
     * "sdzzm").
     */
    public final void setInt(String s, int i1) {
        super.setInt(s, i1);
        if ("hpzz".equals(s) || "hpzzm".equals(s))
            notifyChange("cbhpzz");
        else if ("sdzz".equals(s) || "sdzzm".equals(s))
            notifyChange("cbsdzz");
        else if ("wgzz".equals(s) || "wgzzm".equals(s))
            notifyChange("cbwgzz");
        else if ("wfzz".equals(s) || "wfzzm".equals(s))
            notifyChange("cbwfzz");
        else if ("fgzz".equals(s) || "fgzzm".equals(s))
            notifyChange("cbfgzz");
        else if ("ffzz".equals(s) || "ffzzm".equals(s))
            notifyChange("cbffzz");
        else if ("grate".equals(s) || "gratm".equals(s))
            notifyChange("cbczl");
        else if ("zc".equals(s) || "zcm".equals(s))
            notifyChange("cbzcd");
    }

    /**
     * Derived keys compute ratio text, race text comes from XmlTextBank, equipment slot keys go
     * through getIcon, and four keys return fixed labels. "psrc" yields null when no global value
     * exists and otherwise the model f + ".cpng". "anmt" returns null for the mt_jz_00.anmt
     * animation. Unknown keys fall through to the superclass.
     */
    public final Object lookupFallback(String s) {
        if ("cbhpzz".equals(s))
            return getRatioText("hpzz", "hpzzm");
        else if ("cbsdzz".equals(s))
            return getRatioText("sdzz", "sdzzm");
        else if ("cbwgzz".equals(s))
            return getRatioText("wgzz", "wgzzm");
        else if ("cbwfzz".equals(s))
            return getRatioText("wfzz", "wfzzm");
        else if ("cbfgzz".equals(s))
            return getRatioText("fgzz", "fgzzm");
        else if ("cbffzz".equals(s))
            return getRatioText("ffzz", "ffzzm");
        else if ("cbczl".equals(s))
            return getRatioText("grate", "gratm");
        else if ("cbzcd".equals(s))
            return getRatioText("zc", "zcm");
        else if ("race".equals(s))
            return XmlTextBank.getGlobalInfo(getString2("race"));
        else if ("bosom".equals(s) || "neckp".equals(s) || "hufu".equals(s))
            return getIcon(s);
        else if ("psrc".equals(s)) {
            String f = XmlTextBank.getGlobalValue(getString2(s));
            if (null == f)
                return null;
            return ResourceCache.instance.loadModel(f + ".cpng");
        }
        else if ("xiux".equals(s))
            return "休息";
        else if ("shui".equals(s))
            return "收回";
        else if ("chuz".equals(s))
            return "出战";
        else if ("zshi".equals(s))
            return "放出展示";
        else if ("anmt".equals(s)) {
            Animation animation = getAnimationModel();
            if ("mt_jz_00.anmt".equals(animation.name))
                return null;
            else
                return animation;
        }
        else
            return super.lookupFallback(s);
    }

    // 宠物头像
    public final ImageAsset getPortrait() {
        // The resource name is the "icon" string with ".cpng" appended.
        return (ImageAsset) ResourceCache.instance.loadModel(getString2("icon") + ".cpng");
    }

    /**
     * Replaces any item already cached under the key.
     */
    public final void putIcon(String key, ItemInfo itemInfo) {
        if (itemCache == null)
            itemCache = new Hashtable();
        itemCache.put(key, itemInfo);
    }

    /**
     * On a miss, creates an ItemInfo whose only field is the icon taken from
     * XmlTextBank.getEquipValue(key) and caches it. Later calls for that key return the same
     * object.
     */
    public final ItemInfo getIcon(String key) {
        if (itemCache == null)
            itemCache = new Hashtable();
        if (itemCache.containsKey(key))
            return (ItemInfo) itemCache.get(key);
        ItemInfo iteminfo = new ItemInfo();
        iteminfo.setString("icon", XmlTextBank.getEquipValue(key));
        itemCache.put(key, iteminfo);
        return iteminfo;

    }

    /**
     * Linear scan of the cached values; returns the first id match in Hashtable enumeration order,
     * or null.
     */
    public final ItemInfo findIconById(int itemId){
        if (itemCache == null)
            return null;

        Enumeration elements = itemCache.elements();

        while  (elements.hasMoreElements()){
            ItemInfo next = (ItemInfo) elements.nextElement();
            if (next.getId() == itemId) return next;
        }

        return null;

    }


    /**
     * For command 3343 the reload is not done here: a SpetTickListener keeping this packet is
     * scheduled and the worker started, and the packet is reported as handled. Other commands go
     * to the superclass.
     */
    public final boolean tryHandle(Packet packet) {
        switch (packet.getCommand()) {
        case 3343:
            WorkerThread.INC_WORKER.scheduleOnce(new SpetTickListener(this, packet), 0, 300L);
            WorkerThread.INC_WORKER.start();
            return true;
        }
        return super.tryHandle(packet);
    }

    /**
     * In figureMode 2 this returns true unless the player's sprite contains this sprite. In
     * figureMode 1 it returns true unless the two sprites are within 3 tiles on both axes; e.g. 4
     * tiles apart in x returns true. Otherwise the shadow is drawn and false is returned.
     */
    public final boolean paintNpc(Graphics g){
        MovableCharacter player = Player.mainPlayer.getSprite();

        boolean b = player.containsNode(sprite);
        if (Game.figureMode == 2 && !b)
            return true;

        if (Game.figureMode == 1 && !b) {
            int w = Math.abs(sprite.getTileX() - player.getTileX());
            int h = Math.abs(sprite.getTileY() - player.getTileY());
            if (w > 3 || h > 3)
                return true;
        }
        GraphicsUtil.drawImage(g, shadowImage, 0, 0, 0, 3);
        return false;
    }

    /**
     * A null target gets a new Ghost. A non-Ghost Npc fails the cast with ClassCastException.
     */
    public final Npc copyInto(Npc npc) {
        Ghost ghost = (Ghost) npc;
        if (ghost == null)
            ghost = new Ghost();
        super.copyInto(ghost);
        return ghost;
    }

}
