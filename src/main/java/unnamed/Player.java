/*
 * Represents a player character on the map: it builds the character's body from a job/sex
 * animation plus per-part images, optionally swaps in a treasure animation or a flight effect, and
 * draws itself with name, title and an overhead gauge. It also keeps the player's item bag, named
 * equipment items, status effects, tagged items and companion mounts, and it turns server packets
 * and dialog commands into actions. The static mainPlayer is read by many methods, for example to
 * choose pooled image loading, to test VIP for slot checks and to hold companion maps. Action
 * changes go through onStepped, which first asks isBusy whether the sprite is already in the
 * requested state. The body animation is set aside in savedFboAnim while a treasure animation is
 * shown, and in savedWingAnim while the wing effect is shown, and is put back when those end.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// ============================================================
// 玩家角色
// ============================================================

public final class Player extends Npc implements DialogListener {

    // --- 角色相关业务常量 ---

    /** 角色模型文件名前缀 */
    public static final String[] modelPrefixes = {"rlt_m_", "rlt_f_",
        "rly_sn_m_", "rly_sn_f_", "rly_ty_m_", "rly_ty_f_",
        "rly_wj_m_", "rly_wj_f_", "rly_ym_m_", "rly_ym_f_",
        "rlw_sn_m_", "rlw_sn_f_", "rlw_ty_m_", "rlw_ty_f_",
        "rlw_wj_m_", "rlw_wj_f_", "rlw_ym_m_", "rlw_ym_f_",
        "fx_"};

    // --- 实例字段 ---

    /** 传给精灵的状态值 */
    private int state = 4;

    /** 扩展标志位 */
    private short flags;

    /** 当前法宝名称 */
    public String fboName = "";

    /** 主角单例 */
    public static Player mainPlayer;

    /** 角色头像图片 */
    public Image headImage;

    /** 是否显示头顶进度条 */
    public boolean showGauge = false;

    // --- 状态标志位 ---
    private byte statusA;
    private byte statusB;
    private byte statusC;

    /**
     * Only a stored value of exactly 1 reads as set; 0 or any other byte reads false. The B and C
     * checks below work the same way.
     */
    public final boolean isStatusA() {
        return statusA == 1;
    }

    public final boolean isStatusB() {
        return statusB == 1;
    }

    public final boolean isStatusC() {
        return statusC == 1;
    }

    /**
     * Stores the raw byte without checking it, so a value such as 2 is kept but isStatusA still
     * reports false.
     */
    public final void setStatusA(byte value) {
        statusA = value;
    }

    public final void setStatusB(byte value) {
        statusB = value;
    }

    public final void setStatusC(byte value) {
        statusC = value;
    }

    /** 被动技能的效果副本 */
    public Vector passiveEffects = new Vector();

    /** 可由玩家操作: 不在战斗中, 也不是跟随队长走 */
    public final boolean isControllable() {
        // A current BattleScene is enough to return false, whatever the sprite chain looks like.
        return BattleScene.current == null && sprite.isHead();
    }

    /** 视区跟随主角 */
    public final void focusCamera() {
        Game.instance.getMap().setFocusActor(sprite);
    }

    /** 检查主角的 A、B 状态是否均已置位 */
    public static boolean isMainReady() {
        // Returns false rather than failing while no main player has been chosen yet.
        return mainPlayer != null && mainPlayer.isStatusA() && mainPlayer.isStatusB();
    }

    // --- 角色模型/资源 ---

    /** 是否由三参数构造器加载 */
    private boolean loaded = false;

    /** 加载法宝动画前暂存的原动画 */
    private Animation savedFboAnim;

    /** 飞行特效动画 */
    private Animation flyAnim;

    // =========================================================
    // 构造
    // =========================================================

    public Player() {
        // Every constructor runs this first, so load, initCharacter and the flag setters always
        // have a sprite to work on.
        this.sprite = new MovableCharacter();
        showGauge = false;
    }

    public Player(DataInputStream dis, String actorName) {
        this();
        // Any failure in loading or in initialising the character is logged here, so the
        // constructor still returns a Player, possibly only partly filled.
        try {
            // load must come first, because initCharacter builds the model name from the job and
            // sex values that load supplies.
            load(dis, actorName);
            initCharacter();
        } catch (Exception e) {
            ConsoleForm.logError("Player<init> " + getName(), e);
        }
    }

    /**
     * 构造附加玩家
     */
    public Player(DataInputStream dis, String actorName, boolean isFriend) {
        this();
        // There is no try block on this path, so a load failure reaches the caller.
        load(dis, actorName);
        // Setting loaded makes resolveSlotPaths keep part names it does not recognise, instead of
        // dropping them.
        loaded = true;
        // With a treasure, the treasure animation stands in for the body and initCharacter is not
        // run on this path.
        if (hasFbo()) {
            loadFboAnim(getString2("fbxx"));
        } else {
            initCharacter();
        }
    }

    /**
     * 初始化角色贴图和动画
     */
    public final void initCharacter() {
        try {
            sprite.setName(getName());
            // The model name is built from job and sex. For example, job "sn" and sex "m" give
            // "rl_sn_m.anmt".
            Animation anmt = (Animation) ResourceCache.instance.getModel(
                "rl_" + self.getString2("job") + "_" + self.getString2("sex") + ".anmt");
            // The sprite gets the result of copy rather than the cached model, because
            // loadSlotImages later attaches part images to it.
            sprite.setAnimation((Animation) anmt.copy(null, true));
            sprite.setAiHandler(this);
            // Must run after setAnimation, since the part names are read from the sprite's current
            // animation.
            loadSlotImages();
        } catch (Exception e) {
            ConsoleForm.logError("Player.initCharacter " + getName(), e);
        }
    }

    /**
     * 主角尚无头像时，加载头像到 headImage
     */
    public final void loadHeadImage() {
        // The check looks at the main player's head image, but the loaded image is stored on this
        // player. With sex "f" and head "01" the file is "rlt_f_01.cpng".
        if (Player.mainPlayer.headImage == null) {
            StringBuffer sb = new StringBuffer();
            sb.append("rlt_").append(this.self.getString2("sex")).append("_").append(this.self.getString2("head")).append(".cpng");
            this.headImage = ResourceCache.instance.getModel(sb.toString()).getImage();

        }

    }

    /**
     * 按动画的部件名加载各部件图片
     */
    public final void loadSlotImages() {
        // A sprite with no animation has no part names, so there is nothing to load.
        if (sprite.getAnimation() == null) {
            return;
        }
        Animation anim = sprite.getAnimation();
        Player player = this;
        String[] dirKeys = sprite.getAnimation().data.partNames;
        // The images array is index-aligned with partNames; setChildren relies on position i
        // matching part i.
        ImageAsset[] images = new ImageAsset[dirKeys.length];
        for (int i = 0, len = dirKeys.length; i < len; i++) {
            String[] parts = player.resolveSlotPaths(dirKeys[i]);
            String idPart = parts[0];
            String imgName = parts[1];
            // A null image name leaves that part empty, for example a fabao_ part or an empty shin
            // value.
            if (imgName != null) {
                if (idPart != null) {
                    // Parts with a group prefix come from the pool under idPart. The last flag is
                    // true for every player except the main one.
                    images[i] = (ImageAsset) ResourceCache.instance.getPooledModel(
                        idPart, imgName + ".cpng", player != Player.mainPlayer);
                } else {
                    // Parts without a group prefix, such as fx_ and sin_ parts, come from the
                    // plain model cache.
                    images[i] = (ImageAsset) ResourceCache.instance.getModel(imgName + ".cpng");
                }
            } else {
                images[i] = null;
            }
        }
        // All part images are replaced in one call, including the null entries.
        anim.setChildren(images);
    }

    /**
     * 加载法宝动画
     */
    private void loadFboAnim(String animName) {
        // Treasure animations come from the "mt_" pool, with the same non-main-player flag as the
        // part images.
        Animation anim = (Animation) ResourceCache.instance.getPooledModel("mt_", animName + ".anmt", this != Player.mainPlayer);
        anim = (Animation) anim.copy(null, false);
        // The body animation is saved only when nothing is saved yet. Switching from one treasure
        // to another therefore still keeps the original body, not the previous treasure.
        if (savedFboAnim == null) {
            savedFboAnim = getCurrentAnim();
        }
        setAnim(anim);
        // Idle direction 8 is used while a treasure is shown; updateFboMt sets it back to 4 when
        // the treasure is removed.
        getSprite().setIdleDir((byte) 8);
    }

    /**
     * 更新法宝外观
     */
    public final void updateFboMt() {
        try {
            // An empty fbxx value, or one starting with "fabao_", counts as having no treasure.
            // Any other value is both loaded and stored in fboName.
            String fboAnimName = self.getString2("fbxx");
            if ("".equals(fboAnimName)) {
                fboAnimName = null;
            } else if (fboAnimName != null && fboAnimName.startsWith("fabao_")) {
                fboAnimName = null;
            } else {
                fboAnimName = self.getString2("fbxx");
                fboName = fboAnimName;
            }
            // If the player is flying, it lands before the animation swap and takes off again
            // afterwards. This way the vertical lift that onStepped applies for flight is handled
            // against the animation actually in use.
            boolean busyNow = isBusy(6);
            if (busyNow) {
                onStepped(0);
            }
            if (fboAnimName != null) {
                loadFboAnim(fboAnimName);
            } else {
                // Puts back the body saved by loadFboAnim and reattaches its part images, then
                // clears the saved reference so the next treasure saves afresh.
                setAnim(savedFboAnim);
                loadSlotImages();
                getSprite().setIdleDir((byte) 4);
                savedFboAnim = null;
                fboName = "";
            }
            if (busyNow) {
                onStepped(6);
            }
        } catch (Exception e) {
            ConsoleForm.logError("updateFboMt", e);
        }
    }

    /**
     * 判断是否拥有法宝
     */
    public final boolean hasFbo() {
        // For example, "fabao_x" and "" both give false, while any other value gives true.
        String fboAnimName = getString2("fbxx");
        return !("".equals(fboAnimName) || fboAnimName.startsWith("fabao_"));
    }

    /**
     * 更新飞行法宝效果
     */
    public final void updateFlyEffect() {
        String flyImg;
        // A non-empty flyf value starts flight with that effect. An empty value ends an ongoing
        // flight, and does nothing if the player is not flying.
        if ("".equals(self.getString2("flyf"))) {
            flyImg = null;
        } else {
            flyImg = self.getString2("flyf");
        }
        if (flyImg != null) {
            // The flight effect comes from the "fx_" pool. Flight uses step 8,8 and the ground
            // uses 6,6; these are set back on landing below.
            Animation flyRes = (Animation) ResourceCache.instance.getPooledModel("fx_", flyImg + ".anmt", this != Player.mainPlayer);
            flyAnim = (Animation) flyRes.copy(null, false);
            getSprite().setStep(8, 8);
            onStepped(6);
            return;
        }
        // Landing logic runs only while the sprite is flying; when the player is already on the
        // ground, an empty flyf value changes nothing.
        if (isBusy(6)) {
            // 落地时若当前格不可走，就近寻找可走格
            int newX = 0;
            int newY = 0;
            // If the tile under the sprite is walkable, no search is done and the player lands
            // where it stands.
            boolean found = Game.instance.getMap().isWalkable(getSprite().getTileX(), getSprite().getTileY());
            if (!found) {
                // The search scans columns from startX leftward, stopping before max(startX-30,
                // 0). Within each column it first scans downward, from startY up to startY+29,
                // then upward, from startY down to just above max(startY-30, 0). The first
                // walkable tile found wins.
                int startX = getSprite().getTileX();
                int startY = getSprite().getTileY();
                int outerX = startX - 30 > 0 ? startX - 30 : 0;
                // When startX is 0 the left scan has no columns, because 0 > 0 fails, and the
                // right scan below covers column 0 onward.
                for (int x = startX; x > outerX; x--) {
                    int outerY = startY + 30;
                    for (int y = startY; y < outerY; y++) {
                        found = Game.instance.getMap().isWalkable(x, y);
                        if (found) {
                            newX = x;
                            newY = y;
                            break;
                        }
                    }
                    if (found) {
                        break;
                    }
                    int innerY = startY - 30 > 0 ? startY - 30 : 0;
                    for (int y = startY; y > innerY; y--) {
                        found = Game.instance.getMap().isWalkable(x, y);
                        if (found) {
                            newX = x;
                            newY = y;
                            break;
                        }
                    }
                    if (found) {
                        break;
                    }
                }
                // The rightward pass, from startX up to startX+29, runs only if the leftward pass
                // found nothing. It uses the same column order, downward then upward.
                if (!found) {
                    int outerX2 = startX + 30;
                    for (int x = startX; x < outerX2; x++) {
                        int outerY = startY + 30;
                        for (int y = startY; y < outerY; y++) {
                            found = Game.instance.getMap().isWalkable(x, y);
                            if (found) {
                                newX = x;
                                newY = y;
                                break;
                            }
                        }
                        if (found) {
                            break;
                        }
                        int innerY = startY - 30 > 0 ? startY - 30 : 0;
                        for (int y = startY; y > innerY; y--) {
                            found = Game.instance.getMap().isWalkable(x, y);
                            if (found) {
                                newX = x;
                                newY = y;
                                break;
                            }
                        }
                        if (found) {
                            break;
                        }
                    }
                }
                // If no walkable tile lies in the searched area, the sprite stays on its current
                // tile, but flight still ends below.
                if (found) {
                    getSprite().placeAt(newX, newY);
                    // The camera focus is reset after moving the sprite so the view follows the
                    // new position.
                    Game.instance.resetFocus();
                }
            }
            // The effect is dropped and the step set back before onStepped(0), which removes the
            // flight lift and clears the flying flag.
            flyAnim = null;
            getSprite().setStep(6, 6);
            onStepped(0);
        }
    }

    /**
     * 解析槽位路径为 [idPart, imgName]
     */
    private String[] resolveSlotPaths(String slotName) {
        // The result is always a pair [idPart, imgName]. A null idPart means the image is not
        // pooled, and a null imgName means the part stays empty.
        String idPart = null;
        String imgName = slotName;

        if (imgName.startsWith("rlt")) {
            // For example, sex "m" and head "03" give ["rlt_m_", "rlt_m_03"].
            idPart = "rlt_" + this.self.getString2("sex") + "_";
            imgName = idPart + this.self.getString2("head");
        } else if (imgName.startsWith("rly")) {
            // Clothing images are keyed by job and sex plus the clot value, for example
            // "rly_sn_f_" + clot.
            idPart = "rly_" + this.self.getString2("job") + "_" + this.self.getString2("sex") + "_";
            imgName = idPart + this.self.getString2("clot");
        } else if (imgName.startsWith("rlw")) {
            idPart = "rlw_" + this.self.getString2("job") + "_" + this.self.getString2("sex") + "_";
            // An empty weapon value falls back to idPart + "00". Otherwise the raw wea value is
            // used as the full name, without idPart in front.
            if ("".equals(this.self.getString2("wea"))) {
                imgName = idPart + "00";
            } else {
                imgName = this.self.getString2("wea");
            }
        } else if (imgName.startsWith("fx_")) {
            // fx_ 部件保持原名
        } else if (imgName.startsWith("sin_")) {
            // An empty shin value means no image for this part.
            imgName = "".equals(this.self.getString2("shin")) ? null : this.self.getString2("shin");
        } else if (imgName.startsWith("fabao_")) {
            imgName = null;
        } else if (!imgName.equals("skil_youminghuo") && !loaded) {
            imgName = null;
        }
        return new String[]{idPart, imgName};
    }

    /**
     * 释放已分配的部件图片
     */
    public final void release() {
        // Resolves the same names that loadSlotImages used and releases the matching pooled
        // images. Only the rlt, rly and rlw groups produce an idPart, so only their images are
        // released.
        String[] prefixes = {"rlt", "rly", "rlw", "fx"};
        for (String prefix : prefixes) {
            String[] parts = resolveSlotPaths(prefix);
            String idPart = parts[0];
            String imgName = parts[1];
            if (idPart != null && imgName != null) {
                ResourceCache.instance.releasePooled(idPart, imgName + ".cpng");
            }
        }
    }

    /**
     * 设为主角
     */
    public final void becomeMainPlayer() {
        // The main player's state 3 is passed to the sprite as its aggression; other players keep
        // the default 4.
        setState(3);
        mainPlayer = this;
    }

    // =========================================================
    // 状态管理
    // =========================================================

    public final void setState(int newState) {
        // The stored state and the sprite's aggression are always set together.
        state = newState;
        getSprite().setAggression(state);
    }

    /**
     * 设置扩展标志位
     */
    public final void setFlags(short newFlags) {
        // The old invisible bit is read before flags is overwritten, so only a change from visible
        // to invisible triggers the landing below.
        boolean oldInvisible = isInvisible();
        flags = newFlags;
        // Compares ids rather than references, so a separate Player object with the main player's
        // id also updates the screen. mainPlayer must already be set.
        if (mainPlayer.getId() == getId()) {
            if (isVip()) {
                Screen frm = UiManager.getCurrentScreen();
                // When the current screen is named "rlpg", its "pag3" widget is ticked for a VIP
                // main player.
                if ("rlpg".equals(frm.name)) {
                    LeafWidget cb = (LeafWidget) frm.findByName("pag3");
                    cb.setSelected(true);
                }
            }
        }
        // Becoming invisible forces the ground action, which also ends any flight lift.
        if (!oldInvisible && isInvisible()) {
            onStepped(0);
        }
    }

    /**
     * Each of these tests looks at one bit of flags. For example, flags 0x28 makes isInvisible and
     * isVip true and every other test false.
     */
    public final boolean isFlag02() {
        return (flags & 0x02) == 0x02;
    }

    public final boolean isFlag04() {
        return (flags & 0x04) == 0x04;
    }

    public final boolean isInvisible() {
        return (flags & 0x08) == 0x08;
    }

    public final boolean isFlag10() {
        return (flags & 0x10) == 0x10;
    }

    public final boolean isVip() {
        return (flags & 0x20) == 0x20;
    }

    private boolean isEnemy() {
        return (flags & 0x40) == 0x40;
    }

    // =========================================================
    // 玩家属性名称
    // =========================================================

    /** 玩家属性名称 */
    private static String[] attrNames = {
        "grade", "qiane", "exp", "mxexp", "hp", "maxhp",
        "mp", "maxmp", "strth", "sprit", "habit", "endur",
        "agil", "wlgj", "fsgj", "wlfy", "fsfy", "wlbj",
        "fsbj", "sd", "mz", "sb", "fk"
    };

    // =========================================================
    // 技能/槽位系统
    // =========================================================

    /** 技能数据 [[名称, 等级], ...] */
    public Object[][] skillTable;

    /** 技能槽位索引 */
    public int[][] slotIndex;

    /** 道具包裹 */
    public IntMap itemBag;

    /** 激活效果 */
    public IntMap activeEffects = new IntMap();

    /** 未激活效果 */
    private IntMap inactiveEffects = new IntMap();

    /** 待定效果列表 */
    public Vector pendingList = new Vector(2, 2);

    /** 标记道具包裹 */
    public IntMap taggedItems = new IntMap();

    /** 槽位名称 */
    public String[] slotNames = {"head", "bosom", "feet", "hand", "wrist", "belt", "waist",
        "finger", "neck"};

    /** 槽位物品（名称 -> ItemInfo） */
    private Hashtable namedItems;

    /** 按 id 存放的对象（id -> GameObject） */
    private Hashtable itemsById;

    /** 缓存行数据 */
    private Hashtable cachedLines;

    /** 标记的键集合 */
    private IntMap markedKeys;

    // --- 战骑系统 ---

    /** 战骑系统 IntMap（id -> Ghost） */
    public IntMap companions;

    /** 战骑备份 IntMap */
    private IntMap companionCache;

    /** 当前战骑 */
    private Ghost activeMount;

    /** 副战骑 */
    private Ghost secondaryMount;

    /** 敌人是否处于冷却状态 */
    private static boolean enemyCooldown = false;

    /** 冷却起始时间 */
    private long enemyTimer = 0L;

    // --- 战斗辅助 ---

    /** 换上翅膀特效前暂存的动画 */
    private Animation savedWingAnim;

    /** 有法宝时飞行造成的纵向偏移 */
    private int pendingFboDelta = 0;

    /** 无法宝时飞行造成的纵向偏移 */
    private int pendingMtDelta = 0;

    /** 储存的槽位道具 */
    private Inventory[] slotItems;

    /** 缓存的槽位数据 */
    private Inventory[] cachedSlots;

    // --- 复合数据加工 ---

    /**
     * 属性查找，未识别的键交给父类
     */
    public final Object lookupFallback(String key) {
        // Slot names and "fabao" always return an ItemInfo, because getNamedItem creates and
        // stores a placeholder for a missing key.
        if ("head".equals(key) || "bosom".equals(key) || "feet".equals(key)
            || "hand".equals(key) || "wrist".equals(key) || "belt".equals(key)
            || "waist".equals(key) || "finger".equals(key) || "neck".equals(key)
            || "fabao".equals(key)) {
            return getNamedItem(key);
        } else if ("anmt".equals(key)) {
            // Returns null instead of failing when there is no sprite or no animation. Otherwise
            // the caller gets a copy, not the sprite's own animation.
            if (sprite == null || sprite.getAnimation() == null) {
                return null;
            }
            return (Animation) sprite.getAnimation().copy(null, false);
        } else if ("job".equals(key)) {
            // Both job and faof pass their raw stored string to the global text lookup.
            return XmlTextBank.getGlobalInfo(getString2(key));
        } else if ("faof".equals(key)) {
            return XmlTextBank.getGlobalInfo(getString2(key));
        } else if ("chlv".equals(key)) { 
            return getRatioText("huol","huolm");
        } else if ("xf0".equals(key) || "xf1".equals(key) || "xf2".equals(key)
            || "xf3".equals(key) || "xf4".equals(key) || "xf5".equals(key)) {
            // For example, "xf2" gives index 2 and the text "<skill name>(<level>)". Only "xf0"
            // gets the prefix, and skillTable must have a row for the index.
            String numStr = key.substring(2);
            StringBuffer sb = new StringBuffer();
            if ("0".equals(numStr)) {
                sb.append("主心法:");
            }
            int si = Integer.parseInt(numStr);
            String sn = XmlTextBank.getSkillText((String) skillTable[si][0]);
            // The level entry must be an Integer, or the cast fails.
            sb.append(sn).append("(").append((Integer) skillTable[si][1]).append(")");
            return sb.toString();
        } else if ("sk00".equals(key) || "sk01".equals(key) || "sk02".equals(key)
            || "sk03".equals(key) || "sk10".equals(key) || "sk11".equals(key)
            || "sk12".equals(key) || "sk13".equals(key) || "sk20".equals(key)
            || "sk21".equals(key) || "sk22".equals(key) || "sk23".equals(key)
            || "sk30".equals(key) || "sk31".equals(key) || "sk32".equals(key)
            || "sk33".equals(key) || "sk40".equals(key) || "sk41".equals(key)
            || "sk42".equals(key) || "sk43".equals(key) || "sk50".equals(key)
            || "sk51".equals(key) || "sk52".equals(key) || "sk53".equals(key)) {
            // For example, "sk13" gives row i=1 and column j=3 of slotIndex. A column beyond that
            // row's length returns an empty ItemInfo; otherwise the stored id is looked up in
            // itemBag.
            int i = Integer.parseInt(key.substring(2, 3));
            int j = Integer.parseInt(key.substring(3));
            if (j >= slotIndex[i].length) {
                return new ItemInfo();
            } else {
                return (ItemInfo) itemBag.get(new Integer(slotIndex[i][j]));
            }
        } else {
            return super.lookupFallback(key);
        }
    }

    // --- 网络包 ---

    /**
     * 处理网络包
     */
    public final boolean tryHandle(Packet data) {
        // Command 0x20f is handed to a SrleTickListener, scheduled on INC_WORKER with 0 and 300L,
        // and the worker is then started. It counts as handled here; every other command goes to
        // Npc.
        switch (data.getCommand()) {
            case 0x20f:
            {
                WorkerThread.INC_WORKER.scheduleOnce(new SrleTickListener(this, data), 0, 300L);
                WorkerThread.INC_WORKER.start();
            }
            break;
            default: {
                return super.tryHandle(data);
            }
        }
        return true;
    }

    // --- 渲染 ---

    /**
     * 绘制角色（图标、名称、飞行特效、进度条等）
     */
    public final boolean paintNpc(Graphics g) {
        // An invisible player is drawn only as the shared head icon with its name above it. The
        // icon is loaded once into Game.headIcon. The name is the stand name when one exists, and
        // this path returns true.
        if (isInvisible()) {
            if (Game.headIcon == null) {
                Game.headIcon = ResourceCache.instance.loadModel("ri_dtan.cpng").getImage();
            }
            GraphicsUtil.drawImage(g, Game.headIcon, 0, 0, 10, 33);
            String mapName = getStandName() == null ? getName() : getStandName();
            paintName(g, mapName, -Game.headIcon.getHeight() + 10, false);
            return true;
        }
        // The side icon is also loaded once into a static field. It is drawn 20 above the sprite's
        // top, on top of whatever is painted next.
        if (isFlag04()) {
            if (Game.sideIcon == null) {
                Game.sideIcon = ResourceCache.instance.getModel("ba_icon.cpng").getImage();
            }
            GraphicsUtil.drawImage(g, Game.sideIcon, 0, 0, sprite.getTopY() - 20, 33);
        }
        // The main player always draws its shadow and flight effect. It then draws either the
        // gauge or its name, never both, and returns false.
        if (this == Player.mainPlayer) {
            GraphicsUtil.drawImage(g, Npc.shadowImage, 0, 0, 0, 3);
            if (flyAnim != null) {
                // With a treasure, direction 0 maps to 2 and any other direction maps to 0.
                // Without one, the sprite's direction is passed on unchanged.
                int dir = hasFbo() ? (getSprite().getAnimation().getDirection() == 0 ? 2 : 0) : getSprite().getAnimation().getDirection();
                flyAnim.setUnitWidth(dir);
                flyAnim.paintAt(g, 0, 0);
                flyAnim.nextFrame();
            }
            if (Player.mainPlayer.showGauge) {
                GameObject gauge = (GameObject) Player.mainPlayer.getValue("gauge");
                if (gauge != null && !gauge.isEmpty()) {
                    // 画头顶进度条
                    int bw = gauge.getInt2("w");
                    int bh = gauge.getInt2("h");
                    int bx = -(bw >> 1);
                    int by = sprite.getTopY() - bh;
                    // The ds colour fills the whole bar, jdt fills the progress part and wk draws
                    // the outline, in that order so the outline stays on top.
                    g.setColor(gauge.getInt2("ds"));
                    g.fillRect(bx, by, bw, bh);
                    g.setColor(gauge.getInt2("jdt"));
                    g.fillRect(bx, by, gauge.getInt2("dqcd"), bh);
                    g.setColor(gauge.getInt2("wk"));
                    g.drawRect(bx, by, bw, bh);
                    return false;
                }
            }
            paintName(g, getName(), sprite.getTopY() + getCurrentAnim().state.originY, true);
            return false;
        } else {
            MovableCharacter mainSprite = Player.mainPlayer.getSprite();
            // A player found among the main sprite's nodes is treated as a teammate. It is always
            // drawn with shadow, name and flight effect, whatever the display modes are.
            boolean bSeeTeam = mainSprite.containsNode(sprite);
            if (bSeeTeam) {
                GraphicsUtil.drawImage(g, Npc.shadowImage, 0, 0, 0, 3);
                paintName(g, getName(), sprite.getTopY() + getCurrentAnim().state.originY, true);
                if (flyAnim != null) {
                    int dir = hasFbo() ? (getSprite().getAnimation().getDirection() == 0 ? 2 : 0) : getSprite().getAnimation().getDirection();
                    flyAnim.setUnitWidth(dir);
                    flyAnim.paintAt(g, 0, 0);
                    flyAnim.nextFrame();
                }
                return false;
            }
            // nameMode 0 always shows names. Mode 1 shows a name only within 3 tiles of the main
            // player on both axes. Any other value shows none.
            if (Game.nameMode == 0 || (Game.nameMode == 1 && (Math.abs(sprite.getTileX() - mainSprite.getTileX()) <= 3) && (Math.abs(sprite.getTileY() - mainSprite.getTileY()) <= 3))) {
                paintName(g, getName(), sprite.getTopY() + getCurrentAnim().state.originY, true);
            }
            // figureMode 2 never draws the shadow or flight effect of non-team players, and mode 1
            // draws them only within the 3-tile range. Both skip cases return true.
            if (Game.figureMode == 2) {
                return true;
            }
            if (Game.figureMode == 1 && (Math.abs(sprite.getTileX() - mainSprite.getTileX()) > 3 || Math.abs(sprite.getTileY() - mainSprite.getTileY()) > 3)) {
                return true;
            }
            GraphicsUtil.drawImage(g, Npc.shadowImage, 0, 0, 0, 3);
            if (flyAnim != null) {
                int dir = hasFbo() ? (getSprite().getAnimation().getDirection() == 0 ? 2 : 0) : getSprite().getAnimation().getDirection();
                flyAnim.setUnitWidth(dir);
                flyAnim.paintAt(g, 0, 0);
                flyAnim.nextFrame();
            }
            return false;
        }
    }

    /**
     * 绘制角色名称
     */
    private void paintName(Graphics g, String text, int rowY, boolean isActor) {
        // The title goes one font height above the name row. The row is computed from the sprite's
        // top and the animation's originY.
        if (isActor && (getUseTitle() != null)) {
            GraphicsUtil.drawText(g, getUseTitle(), 0, sprite.getTopY() + getCurrentAnim().state.originY - g.getFont().getHeight(),
                33, 0xffffff, 0, 40);
        }
        // The text is centred on x=0. For a VIP, the whole "VIP "+name string is centred instead.
        // For example, widths 24 and 40 give the prefix at -32 and the name at -8.
        int colX = -g.getFont().stringWidth(text) / 2;
        if (isVip()) {
            colX = -g.getFont().stringWidth("VIP " + text) / 2;
            GraphicsUtil.drawText(g, "VIP ", colX, rowY,
                36, 0, 0xffff00, 40);
            colX += g.getFont().stringWidth("VIP ");
        }
        // For an enemy, the two colour arguments are 0xff0000 and 0. Otherwise they are 0 and
        // either 0xff0000 (when rednm > 0) or 0x3bd2ff.
        GraphicsUtil.drawText(g, text, colX, rowY, 36,
            isEnemy() ? 0xff0000 : 0, isEnemy() ? 0 : (getInt2("rednm") > 0
                ? 0xff0000 : 0x3bd2ff), 40);
    }

    /**
     * 角色复制
     */
    public final Npc copyInto(Npc actor) {
        // Passing null creates a new Player, so the result is always a Player. A non-Player
        // argument fails the cast.
        Player clone = (Player) actor;
        if (clone == null) {
            clone = new Player();
        }
        super.copyInto(clone);
        return clone;
    }

    public final boolean isLowHp() {
        // The test is strict, so exactly 20 HP does not count as low.
        return getHp() < 20;
    }

    // --- 属性 ---

    /**
     * 将网络属性包写入槽位物品表
     */
    public final void applyAttributes(Packet packet) {
        // Fields are read one after another from the same reader, so the packet must carry them in
        // exactly the order of attrNames.
        for (int i = 0; i < attrNames.length; i++) {
            String name = attrNames[i];
            readField(name, packet.bundle.reader);
        }
    }

    /**
     * 重置道具包裹
     */
    public final void resetItemBag() {
        // A fresh map replaces the old one, so references to the previous bag held elsewhere keep
        // the old items.
        itemBag = new IntMap();
    }

    /**
     * 复制已生效且不属 huic/bdjn 类的条目
     */
    public final IntMap collectCausedItems() {
        // Keeps items whose caus is non-zero and whose zylx is neither huic nor bdjn. For example,
        // caus 1 with zylx "huic" is skipped. Each kept item is copied and stored under its id.
        IntMap result = new IntMap();
        int itemCount = itemBag.size();
        for (int i = 0; i < itemCount; i++) {
            ItemInfo item = (ItemInfo) itemBag.getByIndex(i);
            byte caus = item.getByte("caus");
            String zylx = item.getString2("zylx");
            if (caus != 0 && !"huic".equals(zylx) && !"bdjn".equals(zylx)) {
                result.put(new Integer(item.getId()), item.copy(null));
            }
        }
        return result;
    }

    /**
     * 收集已生效的 bdjn 类条目的效果副本
     */
    public final void onLoad() {
        // Appends to passiveEffects without clearing it first. itemBag must be set.
        int itemCount = itemBag.size();
        for (int i = 0; i < itemCount; i++) {
            ItemInfo item = (ItemInfo) itemBag.getByIndex(i);
            String zylx = item.getString2("zylx");
            String kyx = item.getString2("kyx");
            byte caus = item.getByte("caus");
            // Only bdjn items with a non-zero caus count, and only if their kyx is not nbat or
            // none. Every effect node of such an item is copied.
            if (caus != 0 && "bdjn".equals(zylx) && !"nbat".equals(kyx) && !"none".equals(kyx)) {
                ListNode ln;
                ItemList itemEffects = item.getEffects();
                for (ln = itemEffects.first(); ln != null; ln = ln.next()) {
                    ActorCloner prop = (ActorCloner) ln;
                    String type = prop.getString2("type");
                    ActorCloner cloner = (ActorCloner) prop.copy(null);
                    // For this one item, effects of type "zj" take their cd value from the item's
                    // bound value.
                    if (item.getName().equals("鬼道无常") && type.equals("zj")) {
                        cloner.setInt("cd", item.getInt2("bound"));
                    }
                    passiveEffects.addElement(cloner);
                }
            }
        }
    }

    // ============================================================
    // 状态效果
    // ============================================================

    /**
     * 添加效果
     */
    public final void addEffect(Quest buff) {
        // Null or empty buffs are ignored. A buff whose state is "none" goes into the inactive
        // table, any other state into the active table, and an existing entry with the same id is
        // replaced.
        if (buff == null || buff.isEmpty()) {
            return;
        }
        int id = buff.getInt2("id");
        if ("none".equals(buff.getString2("state"))) {
            inactiveEffects.put(new Integer(id), buff);
        } else {
            activeEffects.put(new Integer(id), buff);
        }
    }

    /**
     * 移除效果
     */
    public final void removeEffect(Quest buff) {
        if (buff == null || buff.isEmpty()) {
            return;
        }
        // The table is chosen by the buff's current state. If the state changed after addEffect,
        // removal looks in the other table and leaves the stored entry in place.
        int id = buff.getInt2("id");
        if ("none".equals(buff.getString2("state"))) {
            inactiveEffects.remove(new Integer(id));
        } else {
            activeEffects.remove(new Integer(id));
        }
    }

    /**
     * 查找效果，先查激活表再查未激活表
     */
    public final Quest findEffect(int id) {
        // If an id is present in both tables, the active entry is returned; if it is in neither,
        // null.
        return activeEffects.containsKey(new Integer(id))
            ? (Quest) activeEffects.get(new Integer(id))
            : (inactiveEffects.containsKey(new Integer(id)) ? (Quest) inactiveEffects.get(new Integer(id)) : null);
    }

    /**
     * 标记道具包裹
     */
    public final void addTagged(GameObject buff) {
        if (buff == null) {
            return;
        }
        // Entries are keyed by the tag string. When one already exists, the stored object is kept,
        // buff.copy(oldTag) is called on it and buff itself is not stored.
        String tag = buff.getString2("tag");
        GameObject oldTag = (GameObject) taggedItems.get(tag);
        if (oldTag != null) {
            buff.copy(oldTag);
            return;
        }
        taggedItems.put(tag, buff);
    }

    public final void removeTagged(GameObject tag) {
        if (tag == null) {
            return;
        }
        // The tag text is removed through the command handler before the map entry is dropped;
        // both use the same tag value.
        GameCommandHandler.instance.removeTagText(tag.getString2("tag"));
        taggedItems.remove(tag.getString2("tag"));
    }

    // ============================================================
    // DialogListener
    // ============================================================

    public final boolean invoke(Object target, Object[] args) {
        // The cooldown flag is static, while the timer belongs to this instance. With the flag
        // off, the call sends the packet and starts the timer. With it on, a later call clears it
        // once 20 000 ms have passed.
        if ("sfenemy".equals(target)) {
            Player p = this;
            if (!Player.enemyCooldown) {
                Npc.game.createPacket((byte) 9, (byte) 1).writeBoolean(false).send();
                Player.enemyCooldown = true;
                p.enemyTimer = System.currentTimeMillis();
            } else if (p.enemyTimer != 0) {
                long result = System.currentTimeMillis() - p.enemyTimer;
                if (result >= 20 * 1000) {
                    Player.enemyCooldown = false;
                    p.enemyTimer = 0;
                }
            }
            return true;
        }
        if ("gomap".equals(target)) {
            // args must hold the map name and two Integers, whose values are cut to a byte each.
            // The packet carries the current map id, the name, both bytes and the stored version
            // for that map.
            String mapName = args[0].toString();
            Npc.game.createPacket((byte) 3, (byte) 1)
                .writeInt(Game.instance.getMapId())
                .writeString(mapName)
                .writeByte(((Integer) args[1]).byteValue())
                .writeByte(((Integer) args[2]).byteValue())
                .writeInt(GameState.instance.getMapVersion(mapName))
                .send();
            return true;
        }
        return super.invoke(target, args);
    }

    // ============================================================
    // 查询/存储方法
    // ============================================================

    public final void putNamedItem(String key, ItemInfo value) {
        // The table is created on first use, and a repeated key replaces the earlier item.
        if (namedItems == null) {
            namedItems = new Hashtable();
        }
        namedItems.put(key, value);
    }

    public final ItemInfo getNamedItem(String key) {
        if (namedItems == null) {
            namedItems = new Hashtable();
        }
        // A missing key gets a placeholder whose icon comes from getEquipValue. The placeholder is
        // stored, so later calls return the same object until it is replaced.
        if (namedItems.containsKey(key)) {
            return (ItemInfo) namedItems.get(key);
        } else {
            ItemInfo d = new ItemInfo();
            d.setString("icon", XmlTextBank.getEquipValue(key));
            namedItems.put(key, d);
            return d;
        }
    }

    public final ItemInfo findNamedItemById(int id) {
        if (namedItems == null) {
            return null;
        }
        // Linear scan over all named items, returning the first match. With duplicate ids, which
        // one is returned depends on Hashtable order.
        Enumeration els = namedItems.elements();
        while (els.hasMoreElements()) {
            ItemInfo d = (ItemInfo) els.nextElement();
            if (d.getId() == id) {
                return d;
            }
        }
        return null;
    }

    public final Hashtable getItemsById() {
        // Returns null until putItemById has been called at least once.
        return itemsById;
    }

    public final void putItemById(GameObject actor) {
        if (itemsById == null) {
            itemsById = new Hashtable();
        }
        // Items are keyed by their id, so a second object with the same id replaces the first.
        itemsById.put(new Integer(actor.getId()), actor);
    }

    public final int hasSourceId(int sourceId) {
        if (namedItems == null) {
            return 0;
        }
        // Returns 1 as soon as any named item has srcid equal to sourceId, otherwise 0, including
        // when there is no table yet.
        Enumeration els = namedItems.elements();
        while (els.hasMoreElements()) {
            ItemInfo d = (ItemInfo) els.nextElement();
            if (d.getInt2("srcid") == sourceId) {
                return 1;
            }
        }
        return 0;
    }

    // --- 缓存行数据 ---

    public final void putCachedLines(int key, String[] specialLines) {
        // Entries are keyed by the integer key, and a repeated key replaces the earlier lines.
        if (cachedLines == null) {
            cachedLines = new Hashtable();
        }
        cachedLines.put(new Integer(key), specialLines);
    }

    public final void removeCachedLines(int key) {
        if (cachedLines == null) {
            return;
        }
        cachedLines.remove(new Integer(key));
    }

    public final String[] getCachedLines(int key) {
        if (cachedLines == null) {
            return null;
        }
        // Returns null both when there is no table and when the key is missing.
        return (String[]) cachedLines.get(new Integer(key));
    }

    // --- 标记键 ---

    public final void addMarkedKey(String markedKey) {
        if (markedKeys == null) {
            markedKeys = new IntMap();
        }
        // Each key is stored as its own value, so adding the same key twice keeps one entry.
        markedKeys.put(markedKey, markedKey);
    }

    public final IntMap getMarkedKeys() {
        // Never returns null; an empty map is created on first request.
        if (markedKeys == null) {
            markedKeys = new IntMap();
        }
        return markedKeys;
    }

    // ============================================================
    // 战骑系统
    // ============================================================

    public final void resetCompanions() {
        // Must run before addCompanion or refreshMounts, both of which use companions without a
        // null check.
        companions = new IntMap();
    }

    /**
     * 添加战骑
     */
    public static void addCompanion(Ghost companion) {
        // Always writes to the main player's map, whichever object the call is made through.
        Player.mainPlayer.companions.put(new Integer(companion.getId()), companion);
    }

    /**
     * 移除战骑
     */
    public static void removeCompanion(Ghost companion) {
        // Besides dropping the map entry, the companion is cleared and loses its sprite, so it
        // should not be reused afterwards.
        if (companion == null || companion.isEmpty()) {
            return;
        }
        Player.mainPlayer.companions.remove(new Integer(
            companion.getId()));
        companion.clear();
        companion.setSprite(null);
    }

    /**
     * 获取战骑备份
     */
    public final IntMap getCompanionCache() {
        // The cache is built only once, from the main player's companions, and each entry is made
        // with copyInto(null). Later calls return the same map until clearCompanionCache, so
        // changes to companions after that are not reflected.
        if (companionCache == null) {
            companionCache = new IntMap();
            if (Player.mainPlayer.companions.size() == 0) {
                // The empty map is already assigned at this point, so an empty result is also kept
                // until the cache is cleared.
                return companionCache;
            }

            Enumeration el = Player.mainPlayer.companions.elements();
            // Taking the first element without checking is fine here, because the size check above
            // guarantees at least one. The loop ends when temp is set to null after the last
            // element.
            Ghost temp = (Ghost) el.nextElement();
            Ghost backup;
            while (temp != null) {
                backup = (Ghost) temp.copyInto(null);
                companionCache.put(new Integer(temp.getId()), backup);
                if (el.hasMoreElements()) {
                    temp = (Ghost) el.nextElement();
                } else {
                    temp = null;
                }
            }
        }
        return companionCache;
    }

    /**
     * 添加战骑备份
     */
    public static void putCompanionCache(Ghost actor) {
        // The main player's cache must exist already, for example by calling getCompanionCache
        // first.
        Player.mainPlayer.companionCache.put(new Integer(actor.getId()), actor);
    }

    /**
     * 移除战骑备份
     */
    public static void removeCompanionCache(Ghost actor) {
        if (actor == null || actor.isEmpty()) {
            return;
        }
        Player.mainPlayer.companionCache.remove(new Integer(actor.getId()));
        // The cached actor is cleared after being removed from the map.
        actor.clear();
    }

    /**
     * 清除战骑缓存
     */
    public final void clearCompanionCache() {
        if (companionCache != null) {
            companionCache.clear();
            companionCache = null;
        }
    }

    /**
     * 设置当前战骑并刷新宠物按钮
     */
    public final void setActiveMount(Ghost mount) {
        activeMount = mount;
        if (GameState.instance.hanmtPetButton != null) {
            // A null mount clears the pet button image; the button is updated only when it exists.
            GameState.instance.hanmtPetButton.setImage(activeMount == null ? null : activeMount.getPortrait());
        }
    }

    /**
     * 获取当前战骑
     */
    public final Ghost getActiveMount() {
        return activeMount;
    }

    /**
     * 设置副战骑，清空时从地图移除原精灵
     */
    public final void setSecondaryMount(Ghost mount) {
        // The old secondary's sprite leaves the map only when the slot is being cleared. Replacing
        // one mount with another keeps the old sprite on the map.
        if (mount == null && secondaryMount != null) {
            Game.instance.getMap().removeActor(secondaryMount.getSprite());
        }
        secondaryMount = mount;
    }

    /**
     * 获取副战骑
     */
    public final Ghost getSecondaryMount() {
        return secondaryMount;
    }

    /**
     * 按 batt 位更新战骑状态
     */
    public final void updateMountState(Ghost ghost) {
        // Bit 0x01 marks the active mount and bit 0x02 the secondary. For example, batt 3 sets
        // both. A ghost that loses a bit is unset only if it currently holds that role.
        byte batt = ghost.getByte("batt");
        if ((batt & 0x01) != 0) {
            // The battle selection is reset whenever the active mount is set or cleared here.
            BattleController.selection = null;
            setActiveMount(ghost);
        } else if (activeMount != null && activeMount == ghost) {
            BattleController.selection = null;
            setActiveMount(null);
        }
        if ((batt & 0x02) != 0) {
            setSecondaryMount(ghost);
        } else if (secondaryMount != null && secondaryMount == ghost) {
            setSecondaryMount(null);
        }
    }

    /**
     * 刷新所有战骑状态
     */
    public final void refreshMounts() {
        // With no companions, both roles are cleared. Otherwise every companion is checked, and
        // the last one in enumeration order with each bit wins its role.
        if (companions.size() <= 0) {
            setActiveMount(null);
            setSecondaryMount(null);
        } else {
            Enumeration el = companions.elements();
            Ghost na = null;
            Ghost nb = null;

            Ghost temp = (Ghost) el.nextElement();
            while (temp != null) {
                byte batt = temp.getByte("batt");
                if ((batt & 0x01) != 0) {
                    na = temp;
                }
                if ((batt & 0x02) != 0) {
                    nb = temp;
                }
                if (el.hasMoreElements()) {
                    temp = (Ghost) el.nextElement();
                } else {
                    temp = null;
                }
            }
            setActiveMount(na);
            setSecondaryMount(nb);
        }
    }

    /**
     * 切换战骑
     */
    public final void switchMount(int previous, int id) {
        // A previous id of -1 means there is nothing to switch off. Any other id must be present
        // in companions.
        if (previous != -1) {
            Ghost laActor = (Ghost) companions.get(
                new Integer(previous));
            laActor.setInt("batt", 0);
            activeMount = null;
        }
        Ghost newActor = (Ghost) companions.get(
            new Integer(id));
        if (newActor != null) {
            // The new active mount gets its own copy of its sprite and batt 1. If the id is
            // missing, activeMount simply becomes null.
            newActor.setSprite((MovableCharacter) newActor.getSprite().copyInto((DisplayElement) null));
            newActor.setInt("batt", 1);
        }
        // activeMount is assigned directly, so the pet button is not refreshed the way
        // setActiveMount refreshes it.
        activeMount = newActor;
    }

    /**
     * 查找战骑物品
     */
    public final ItemInfo findCompanionItem(int id) {
        if (companions == null) {
            return null;
        }
        Enumeration el = companions.elements();
        while (el.hasMoreElements()) {
            Ghost c = (Ghost) el.nextElement();
            // Returns the first companion icon with this id, or null when there are no companions
            // or none match.
            ItemInfo result = c.findIconById(id);
            if (result != null) {
                return result;
            }
        }
        return null;
    }

    /**
     * 更新所有战骑的精灵
     */
    public final void tickCompanions() {
        if (companions == null) {
            return;
        }
        Enumeration el = companions.elements();
        while (el.hasMoreElements()) {
            Ghost c = (Ghost) el.nextElement();
            // Each companion must have a sprite, or this call fails.
            c.getSprite().update();
        }
    }

    // ============================================================
    // 敌人冷却
    // ============================================================

    public static void clearEnemyCooldown() {
        // Only the static flag changes; the per-instance timer used by invoke is left as it is.
        Player.enemyCooldown = false;
    }

    public static void startEnemyCooldown() {
        // If the cooldown is started here while an instance's timer is 0, invoke never clears it;
        // only clearEnemyCooldown does.
        Player.enemyCooldown = true;
    }

    // ============================================================
    // 玩家动作管理
    // ============================================================

    public final boolean isBusy(int action) {
        // Most cases just compare the sprite action with the argument. Case 0 also requires the
        // sprite not to be flying, case 6 reads the flying flag and case 8 reads hidden. Values 7
        // and above 9 always give false.
        switch (action) {
            case 0: {
                if (sprite.getAction() == 0 && !sprite.isFlying()) {
                    return true;
                }
                return false;
            }
            case 1: {
                if (sprite.getAction() == 1) {
                    return true;
                }
                return false;
            }
            case 2: {
                if (sprite.getAction() == 2) {
                    return true;
                }
                return false;
            }
            case 3: {
                if (sprite.getAction() == 3) {
                    return true;
                }
                return false;
            }
            case 4: {
                if (sprite.getAction() == 4) {
                    return true;
                }
                return false;
            }
            case 5: {
                if (sprite.getAction() == 5) {
                    return true;
                }
                return false;
            }
            case 6: {
                return sprite.isFlying();
            }
            case 9: {
                // 恢复翅膀特效前的动画
                if (savedWingAnim != null) {
                    setAnim(savedWingAnim);
                    savedWingAnim = null;
                }
                hidden = false;
                if (sprite.getAction() == 0) {
                    return true;
                }
                return false;
            }
            case 8: {
                return hidden;
            }
        }
        return false;
    }

    /**
     * 切换动作状态
     */
    public final void onStepped(int action) {
        // Nothing happens when the sprite is already in the requested state. For example, a second
        // onStepped(8) while hidden keeps the animation saved the first time.
        if (isBusy(action)) {
            return;
        }
        try {
            switch (action) {
                case 0: {
                    if (hasFbo()) {
                        // Landing gives back the lift added when flight began, to the same target.
                        // With a treasure that is the current animation's state origin; otherwise
                        // it is the animation data's origin.
                        if (pendingFboDelta > 0) {
                            getCurrentAnim().state.originY += pendingFboDelta;
                            pendingFboDelta = 0;
                        }
                    } else {
                        if (pendingMtDelta > 0) {
                            sprite.getAnimation().data.originY += pendingMtDelta;
                            pendingMtDelta = 0;
                        }
                    }
                    sprite.setAction(0);
                    sprite.setFlying(false);
                }
                break;
                case 1: {
                    sprite.setAction(1);
                }
                break;
                case 2: {
                    sprite.setAction(2);
                }
                break;
                case 3: {
                    sprite.setAction(3);
                }
                break;
                case 4: {
                    sprite.setAction(4);
                }
                break;
                case 5: {
                    sprite.setAction(5);
                }
                break;
                case 6: {
                    if (hasFbo()) {
                        // The lift of 36 is applied only while the pending value is 0, so repeated
                        // calls do not stack. For example, originY 50 becomes 14 in flight and 50
                        // again after landing.
                        if (pendingFboDelta == 0) {
                            pendingFboDelta = 36;
                            getCurrentAnim().state.originY -= pendingFboDelta;
                        }
                        // A treasure holder keeps action 0 while flying; otherwise action 6 is
                        // used. Either way the flying flag is set.
                        sprite.setAction(0);
                    } else {
                        if (pendingMtDelta == 0) {
                            pendingMtDelta = 36;
                            sprite.getAnimation().data.originY -= pendingMtDelta;
                        }
                        sprite.setAction(6);
                    }
                    sprite.setFlying(true);
                }
                break;
                case 8: {
                    // 暂存当前动画，换上翅膀特效
                    savedWingAnim = getCurrentAnim();
                    Animation lastAnim = (Animation) ResourceCache.instance.getModel("ef_wing.anmt");
                    lastAnim = (Animation) lastAnim.copy(null, false);
                    sprite.setAnimation(lastAnim);
                    hidden = true;
                }
                break;
                case 9: {
                    hidden = false;
                    // hidden is cleared here too, in case isBusy(9) returned early and did not
                    // reach this branch.
                    sprite.setAction(0);
                }
                break;
                default: {
                }
            }
        } catch (Exception e) {
            // Any failure is logged together with the requested action number, and the sprite
            // keeps whatever changes were already made.
            ConsoleForm.logError("Player setB " + action, e);
        }
    }

    // --- 槽位存档 ---

    /**
     * 重置槽位存档
     */
    public final void resetSlotItems() {
        // Always four slots, all empty until setSlotItem fills them; the getters below fail if
        // this has not run.
        slotItems = new Inventory[4];
    }

    /**
     * 获取槽位存档
     */
    public final Inventory getSlotItem(int position) {
        // position must be 0 to 3, and the result is null for a slot that has not been set.
        return slotItems[position];
    }

    /**
     * 设置槽位存档
     */
    public final void setSlotItem(int slotIndex, Inventory item) {
        slotItems[slotIndex] = item;
    }

    /**
     * 取出缓存槽位数据，缺失时从主角的槽位复制
     */
    public final Inventory getCachedSlot(int index) {
        // Each entry is copied from the main player's slot the first time it is requested. The
        // main player's slot must be set by then, and later changes to it are not seen until
        // clearCachedSlots.
        if (cachedSlots == null) {
            cachedSlots = new Inventory[4];
        }
        if (cachedSlots[index] == null) {
            cachedSlots[index] = (Inventory) Player.mainPlayer.slotItems[index].copy(null);
        }
        return cachedSlots[index];
    }

    /**
     * 清空缓存槽位数据
     */
    public final void clearCachedSlots() {
        if (cachedSlots == null) {
            return;
        }
        for (int i = 0; i < cachedSlots.length; i++) {
            cachedSlots[i] = null;
        }
        // The array itself is dropped too, so the next getCachedSlot rebuilds it with fresh
        // copies.
        cachedSlots = null;
    }

    /**
     * 判断各槽位条目是否都就绪（跳过槽位 2，非 VIP 时跳过槽位 3）
     */
    public final boolean allSlotsReady() {
        // Slot 2 is never checked, and slot 3 counts only when the main player, not this one, is
        // VIP. For example, for a non-VIP only slots 0 and 1 are checked.
        for (int i = 0; i < slotItems.length; i++) {
            if (i == 2 || (i == 3 && !Player.mainPlayer.isVip())) {
                continue;
            }
            ListNode node;
            ItemList bag = slotItems[i].getBag();
            for (node = bag.first(); node != null; node = node.next()) {
                BagEntry entry = (BagEntry) node;
                // Any empty entry in a checked slot makes the result false. Each checked slot must
                // be set, or getBag fails.
                if (entry.isEmpty()) {
                    return false;
                }
            }
        }
        return true;
    }

}
