/*
 * Runs one turn-based battle: it lays out up to eight units per side on a grid of two columns and
 * four rows, lets the player choose commands and targets for the character and its pet, and then
 * replays each round's results frame by frame. Commands go to the server, or in PVM to
 * BattleManager, whose returned packets join the same pending queue. The worker calls tick and
 * reset with the id this object was scheduled under: 0 is the per-tick animation and packet work,
 * 1 the 40-second command countdown, 2 the 3-second auto-battle countdown, and 3 the exit
 * scheduled after command 2315. Queued packets are handled only in state 2. A round-info packet
 * switches to state 3, where applyOneInfo reads one action at a time into shared fields (logic,
 * targetUnits, actionPlan, damagePlan, pathPlan, phase) and tick animates it until it completes; a
 * result packet then syncs stats and the next tick reopens the menu.
 */
package unnamed;

import com.ea.product.CommandListener2;
import com.ea.product.MainMIDlet;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * WorkerThread receives this object through schedule and scheduleRepeating together with an int
 * id, and that id comes back as the argument of tick and reset; paint is the Drawable side that
 * renders the whole battle each frame.
 */
public final class BattleScene implements Task, Drawable {

    //*********************************************************
    // 静态区
    // 命令池
    private static Connection2 pool = MainMIDlet.connection;
    //*********************************************************
    // 当前实例
    public static BattleScene current;

    //--------------------------------------------------------
    // 编队相关
    /**
     * 单位精灵的尺寸
     */
    private static byte eachLocaOfXFor = 48;

    /**
     * 我方两列格子的x坐标
     */
    private int[] boundary;

    /**
     * 敌方两列格子的x坐标
     */
    private int[] boundary1;

    /**
     * 每行格子的y坐标
     */
    private int[] yDieu;

    /**
     * 左侧动画的坐标
     */
    private int[] nameAreaPos;

    /**
     * 右侧动画的坐标
     */
    private int[] nameAreaPos1;

    // 我方单位
    private Npc[] obsy;
    // 敌方单位
    private Npc[] enemy;
    // 回合倒计时
    private int Gthuancd = 40;
    // 当前回合数
    public int round = 1;

    //--------------------------------------------------------
    // 状态控制
    // 是否本地模拟战斗
    private boolean PVM = false;

    // 回合结果已到达，等待重置
    private boolean resetPending = false;

    /**
     * Screen width, read only by the constructor, which derives every column x from it; set it and
     * p_height before building a BattleScene, because the coordinate arrays are not recomputed
     * later.
     */
    public static int p_width = 0;

    /**
     * Screen height; the constructor subtracts 20 and splits the rest into fifths, using the
     * second to fifth marks as the four row y values.
     */
    public static int p_height = 0;

    /**
     * Origin for the round-number font, applied only when that static font is first loaded, so a
     * value changed after the first battle is ignored.
     */
    public static int roundFontX = 0;

    public static int roundFontY = 0;

    /**
     * Origin for the countdown font; like roundFontX it is read only once, when the shared font is
     * first loaded.
     */
    public static int timerFontX = 0;

    public static int timerFontY = 0;

    /**
     * Screen mode: 0 command menu, 1 picking an attack target, 4 picking a catch target, 5 picking
     * an ally for packet (9, 6), 6 and 7 picking a target for an item or skill, 8 waiting for the
     * pet's order after the character has chosen, 2 waiting for packets, 3 replaying a round. Only
     * state 2 lets queued packets be handled, and keys act only in 1 and 4 to 7.
     */
    private int state = 0;

    // 人物和宠物的指令
    private Packet cose;
    /**
     * The pet's pending command, paired with cose for the character. A null cose makes
     * showCommandMenu open the character menu; in PVM the character's packet is held until the pet
     * has chosen, then both go to sendCommands together. Round reset clears both.
     */
    private Packet cose1;
    /**
     * Selected grid slot: 0 to 7 on this side, 9 to 16 on the other. Key moves keep it inside the
     * side it is on, and pointerEvent uses its current side to decide which half of the screen a
     * tap is tested against.
     */
    private int cursor;

    /**
     * 玩家所在的格子
     */
    private int oper = 1;

    /**
     * 0:人物 1:宠物
     */
    private int side;

    //--------------------------------------------------------
    // 技能控制区
    private ItemInfo skillSelf;
    /**
     * Bag page of the character's chosen item, written into packet (9, 4) and used with jbSelf to
     * hand the entry back at round reset. The fields ending in Enemy hold the same three choices
     * for the pet (side 1), not for the opposing team.
     */
    private short pagSelf;
    private BagEntry jbSelf;
    private ItemInfo skillEnemy;
    private short pagEnemy;
    private BagEntry jbEnemy;

    /**
     * Successful catches by this player in the current battle (case 9 with result 1); tryCatchPet
     * adds it to the companion count, so catches made earlier in the same battle count against the
     * peba limit.
     */
    private int petCount = 0;

    //--------------------------------------------------------
    public Vector actorList;

    public Vector actorQueue;

    //--------------------------------------------------------
    public static boolean inBattle = false;

    /**
     * Row pitch, (p_height - 20) / 5; with p_height 320 it is 60, the gap between yDieu entries.
     * pointerEvent uses it to accept taps up to one row above the first row.
     */
    private int cellSpacing;

    /**
     * When true, type 1 ticks do not decrease Gthuancd, pausing the command countdown, and
     * fillCardList records the first bag entry in firstCard. clearBattle resets it to false.
     */
    private boolean frozen = false;

    /**
     * First entry of the item bag, captured by fillCardList while frozen; clearBattle sets it back
     * to null.
     */
    private ItemInfo firstCard;

    /**
     * Set through setEnded. While true, setState maps every menu and selection state to 2,
     * showCommandMenu and pointerEvent do nothing, keys only forward key 64 as packet (9, 13), and
     * paint skips the countdown, HUD bars and unit names.
     */
    private boolean ended = false;

    /**
     * Map from an id to {hp, mp}: initFormation fills it with the pet's values under the pet's id,
     * and case 12 adds a summoned pet's values under selectedSkill; hasCardEffect only asks
     * whether a key is present.
     */
    public IntMap reserveCards;

    /** 召唤特效 */
    private Animation callEffect;

    /** 多目标攻击特效 */
    private Animation attackEffect;

    /** 光标 */
    private static Animation cursorAnim;

    /** 倒计时数字 */
    private static BitmapFont JuDie;

    /** 回合数字 */
    private static BitmapFont BJFT;

    /** 准备好标记 */
    private static Image ready;

    /** 背景图 */
    public static Image battleBackground;

    private static BitmapFont RIGHTD;

    /**
     * Set from initFormation's last argument. When true, every slot index read from a packet is
     * flipped across sides: values 9 and up lose 9, smaller ones gain 9, so slot 3 becomes 12 and
     * slot 10 becomes 1.
     */
    private boolean mirrored;

    /**
     * Copies of the animations named through loadAnimations, advanced and drawn in paint at
     * nameAreaPos and nameAreaPos1; clearBattle drops only leftAnim.
     */
    private Animation leftAnim;

    private Animation rightAnim;

    /**
     * Stream of the round-info packet being replayed; applyOneInfo reads one action from it each
     * time the previous one finishes, and infoCount says how many remain.
     */
    private DataInputStream roundData;

    /**
     * Actions left to read from roundData. When it is 0 and the current action completes, the
     * scene goes back to state 2; tick(3) also waits for it to reach 0 before leaving the battle.
     */
    private int infoCount;

    /**
     * True from the moment applyOneInfo reads an action until its phase branch in tick reports it
     * complete; while set, no further action is read from roundData.
     */
    private boolean waiting = false;

    /**
     * Set once updateGroupTurn has applied damage to every target, so the hits land only on the
     * first busy frame of the caster's onStepped(5) run; cleared when that animation finishes.
     */
    private boolean attackDone = false;

    /**
     * 当前行走步骤
     */
    private int stepIndex;

    /**
     * Which entry of the current target's history list phase 0 is playing; case 10 resets it to 0,
     * and it returns to 0 when the list is done.
     */
    private int targetIndex;

    /**
     * Phase 0 sub-steps for one history entry: chaseActive is set once the listed unit has been
     * sent onto the target's position, chaseDone once its onStepped(3) animation there has
     * finished.
     */
    private boolean chaseActive = false;

    private boolean chaseDone = false;

    /**
     * chaser is the target whose history is being played and chased the unit taken from that
     * history; both are cleared together when chased is back at its own position.
     */
    private Npc chaser;

    private Npc chased;

    /**
     * Id passed to issueSpawn and written into packet (9, 7); case 12 hands it to switchMount and
     * uses it as the reserveCards key for the newly summoned pet. Round reset sets it back to 0.
     */
    private int selectedSkill;

    /**
     * Unit to place when the summon effect of phase 12 ends: read from the stream as a Ghost
     * outside PVM, or the player's active mount in PVM.
     */
    private Ghost movingUnit;

    /**
     * 行动单位的位置
     */
    private int mode;

    /**
     * 动作影响目标
     */
    private int[][] actionPlan;

    /**
     * 伤害计划
     */
    private int[] damagePlan;

    /**
     * 移动路径
     */
    private int[][] pathPlan;

    /**
     * Unit performing the action being replayed. applyOneInfo sets it to null when that unit is at
     * zero hp (except in case 13) or any target already is, and tick treats a null value as an
     * action that is already complete.
     */
    private Npc logic;

    /**
     * Units affected by the current action, in the same order as actionPlan and damagePlan.
     */
    private Npc[] targetUnits;

    /**
     * Extra byte of cases 8 and 12. In case 8, 0 steps the unit out and back while any other value
     * walks it off and removes it; in case 12, 1 means a pet is placed when the summon effect
     * ends.
     */
    private byte moveMode;

    /**
     * Auto-battle panel taken from the battle screen and registered once by showCommandMenu; set
     * back to null whenever auto battle stops, so the next automatic turn registers it again.
     */
    private Widget zdbaPanel;

    // 单位的绘制顺序
    private int[] slotOrder = { 9, 13, 4, 0, 10, 14, 5, 1, 11, 15, 6, 2, 12, 16, 7, 3 };

    /**
     * Packets for this battle, filled by addOps; tick handles only the head and only in state 2,
     * removing it once consumed.
     */
    private Vector pending;

    /**
     * 当前动画指代
     */
    private static byte phase = -1;

    public void setFrozen(boolean frozenValue) {
        frozen = frozenValue;
    }

    public ItemInfo getFirstCard() {
        return firstCard;
    }

    /**
     * Switches between the fighting view and the result view: true hides ch1 and ch2, turns auto
     * battle off (flag, panel and counter) and shows backView; false shows ch1 and ch2 and hides
     * backView. Timers and state are not touched here.
     */
    public void setEnded(boolean endedValue) {
        ended = endedValue;

        Widget ch1 = BattleController.battleScreen.getItem("ch1");

        Widget ch2 = BattleController.battleScreen.getItem("ch2");

        if (ended) {
            if (null != ch1) ch1.setVisible(false);
            if (null != ch2) ch2.setVisible(false);
            inBattle = false;
            if (null != zdbaPanel) {
                zdbaPanel.removeFromParent();
                zdbaPanel = null;
            }
            // The zdba widget is removed even when zdbaPanel was already null, in case it is still
            // attached to a parent.
            Widget zdba = BattleController.battleScreen.getItem((Object) "zdba");
            if (zdba.isShown()) zdba.removeFromParent();
            BattleController.pendingCount = 0;
            BattleController.instance.backView.setVisible(true);
        } else {
            if (null != ch1) ch1.setVisible(true);
            if (null != ch2) ch2.setVisible(true);
            BattleController.instance.backView.setVisible(false);
        }
    }

    public boolean isEnded() {
        return ended;
    }

    //--------------------------------------------------------
    public BattleScene(boolean pvC, short map) {
        // Both arguments are stored as given: the short passed as map becomes the starting round
        // number that paint draws.
        PVM = pvC;
        round = map;

        //--------------------------------------------------------
        // 初始化编队坐标(x)
        boundary = new int[2];
        // This side's columns sit in the right third: with p_width 240 boundary is {210, 160}, so
        // slots 0 to 3 are drawn 50 px further right than slots 4 to 7.
        boundary[0] = p_width - (p_width / 3) + 50;
        boundary[1] = p_width - (p_width / 3);

        boundary1 = new int[2];
        // The opposing side mirrors it on the left: with p_width 240 boundary1 is {30, 80}, slots
        // 9 to 12 at x 30 and 13 to 16 at x 80.
        boundary1[0] = p_width / 3 - 50;
        boundary1[1] = p_width / 3;

        //--------------------------------------------------------
        // 初始化编队坐标(y)
        yDieu = new int[4];

        // With p_height 320 each fifth of the 300 usable pixels is 60, giving rows at 120, 180,
        // 240 and 300.
        yDieu[0] = ((p_height - 20) / 5 * 2);
        yDieu[1] = ((p_height - 20) / 5 * 3);
        yDieu[2] = ((p_height - 20) / 5 * 4);
        yDieu[3] = ((p_height - 20) / 5 * 5);

        //--------------------------------------------------------
        nameAreaPos = new int[2];
        // Anchors beside the second row, 25 px in from each side's outer column; paint draws
        // leftAnim and rightAnim there and places the whole-group attackEffect at one of them.
        nameAreaPos[0] = p_width - (p_width / 3) + 25;
        nameAreaPos[1] = ((p_height - 20) / 5 * 3);

        nameAreaPos1 = new int[2];
        nameAreaPos1[0] = p_width / 3 - 25;
        nameAreaPos1[1] = ((p_height - 20) / 5 * 3);
        //--------------------------------------------------------

        cellSpacing = (p_height - 20) / 5;

        // Hides the vbac widget of the current screen; state 1 shows it again while an attack
        // target is chosen.
        setAmbientLoop(false);

        pending = new Vector();

        reserveCards = new IntMap();

        petCount = 0;

        actorList = new Vector();

        actorQueue = new Vector();

        //--------------------------------------------------------
        // 战斗主界面背景图片
        if (battleBackground == null)
            battleBackground = ResourceCache.instance.load("ba_bj_s.cpng").getImage();

        // Images, fonts and the cursor animation are static and loaded once; later battles reuse
        // them and clearBattle does not release them.
        if (ready == null)
            ready = ResourceCache.instance.load("ba_ok.cpng").getImage();

        if (cursorAnim == null)
            cursorAnim = (Animation) ResourceCache.instance.load("hand.anmt");

        // Origin and alignment 3 are applied only inside this first-load branch.
        if (BJFT == null) {
            BJFT = (BitmapFont) ResourceCache.instance.load("ba_hh.patn");
            BJFT.setOrigin(roundFontX, roundFontY);
            BJFT.setAlignment(3);
        }

        if (JuDie == null) {
            JuDie = (BitmapFont) ResourceCache.instance.load("ba_sj.patn");
            JuDie.setOrigin(timerFontX, timerFontY);
            JuDie.setAlignment(3);
        }

        if (RIGHTD == null)
            RIGHTD = (BitmapFont) ResourceCache.instance.load("ri_lel.patn");
    }

    /**
     * Starts the per-tick task (id 0) and, unless the battle has ended, a countdown: a nonzero
     * auto-battle count selects task 2 with Gthuancd 3, otherwise task 1 with Gthuancd 40, and
     * tick lowers Gthuancd by one per tick of that task. Round reset makes the same choice again.
     */
    public void scheduleTurn() {
        WorkerThread.INC_WORKER.schedule(this, 0);
        if (ended) return;

        if (BattleController.pendingCount > 0) {
            Gthuancd = 3;
            WorkerThread.INC_WORKER.scheduleRepeating(this, 2, 0L, 1000L, 3000L);
        } else {
            Gthuancd = 40;
            WorkerThread.INC_WORKER.scheduleRepeating(this, 1, 0L, 1000L, 40000L);
        }
    }

    /**
     * Hands the opposing units plus the character and pet (slots oper and oper + 4) to
     * BattleManager.
     */
    public void refreshSlots() {
        BattleManager.setupFighters(enemy, obsy[oper], obsy[oper + 4]);
    }

    /**
     * 读取队员和敌人的位置，初始化位置
     *
     * @param self  我方单位
     * @param enemy 敌方单位
     */
    public void initFormation(Npc[] self, Npc[] enemy, boolean p) {
        // Only slots 0 to 7 are filled here; index 8 of the nine-entry array is skipped, and a
        // null entry in self leaves its slot empty, so self needs at least eight entries.
        obsy = new Npc[9];
        for (int i = 0; i < 9; i++) {
            if (i == 8) continue;
            if (self[i] == null) continue;

            obsy[i] = self[i];

            // Slots 0 to 3 go to column boundary[0] and 4 to 7 to boundary[1], with row i % 4, so
            // slot i and slot i + 4 share a row; the character at oper and its pet at oper + 4
            // stand side by side.
            int x = (i < 4 ? boundary[0] : boundary[1]);

            // 设置初始坐标
            obsy[i].getSprite().setStep(eachLocaOfXFor, eachLocaOfXFor);
            obsy[i].getSprite().snapTo(x, yDieu[i % 4]);
            obsy[i].getSprite().setDirection((byte) 4);
            obsy[i].getSprite().setAiHandler((Owner) null);
            obsy[i].posX = x;
            obsy[i].posY = yDieu[i % 4];

            if (!obsy[i].isNamed("mnst")) {
                obsy[i].getHp();
            }

            // oper becomes the slot whose unit has the main player's id and is named brle; if none
            // matches it keeps its default of 1.
            if (obsy[i].getId() == Player.mainPlayer.getId() && obsy[i].isNamed("brle")) {
                oper = i;
            }
        }

        // With a pet beside the character, its hp and mp at battle start are stored in
        // reserveCards under the pet's id, and the pet portrait widget is set from the active
        // mount.
        if (obsy[oper + 4] != null) {
            int pagId = obsy[oper + 4].getId();

            reserveCards.put(new Integer(pagId), new int[]{obsy[oper + 4].getHp(), obsy[oper + 4].getMp()});

            BattleController.instance.petHanmt.setImage(Player.mainPlayer.getActiveMount() == null ? null : Player.mainPlayer.getActiveMount().getBodyAnim());
        }

        // In local simulation the character and pet are reloaded from the player's own data
        // through copyInto; facing is saved before and restored after so each unit keeps the slot
        // number that resolveTarget sends and getCellPos uses.
        if (PVM) {
            int slot = obsy[oper].facing;
            Player.mainPlayer.resetAll();
            Player.mainPlayer.onLoad();
            Player.mainPlayer.copyInto(obsy[oper]);
            obsy[oper].facing = slot;
            if (obsy[oper + 4] != null) {
                int petSlot = obsy[oper + 4].facing;
                Player.mainPlayer.getActiveMount().resetAll();
                Player.mainPlayer.getActiveMount().onLoad();
                Player.mainPlayer.getActiveMount().copyInto(obsy[oper + 4]);
                obsy[oper + 4].facing = petSlot;
            }
        }

        // 敌人格子编队
        placeUnits(enemy);

        // Set after placement, so only slot numbers read later from packets are flipped, not the
        // formation built here.
        mirrored = p;
    }

    /**
     * An empty id leaves the matching animation unchanged; otherwise the animation named by
     * XmlTextBank for that id is loaded and copied, giving this battle its own playback of the
     * shared resource.
     */
    public void loadAnimations(String id, String id1) {
        if (!"".equals(id)) {
            Resource animation = (Animation) ResourceCache.instance.load(XmlTextBank.getAnimationName(id) + ".anmt");
            leftAnim = (Animation) animation.copy((Resource) null, false);
        }
        if (!"".equals(id1)) {
            Resource animation = (Animation) ResourceCache.instance.load(XmlTextBank.getAnimationName(id1) + ".anmt");
            rightAnim = (Animation) animation.copy((Resource) null, false);
        }
    }

    /**
     * Same placement as initFormation for the other side, using boundary1 and direction 8 instead
     * of 4, plus resetAll on every unit and onLoad in PVM.
     */
    private void placeUnits(Npc[] ehs) {
        enemy = new Npc[9];

        for (int i = 0; i < 9; i++) {

            if (i == 8) continue;
            if (ehs[i] == null) continue;

            enemy[i] = ehs[i];

            int x = (i < 4 ? boundary1[0] : boundary1[1]);

            // 设置初始坐标
            enemy[i].getSprite().setStep(eachLocaOfXFor, eachLocaOfXFor);
            enemy[i].getSprite().snapTo(x, yDieu[i % 4]);
            enemy[i].getSprite().setDirection((byte) 8);
            enemy[i].getSprite().setAiHandler((Owner) null);
            enemy[i].posX = x;
            enemy[i].posY = yDieu[i % 4];
            enemy[i].resetAll();
            if (PVM) enemy[i].onLoad();

            if (!enemy[i].isNamed("mnst")) enemy[i].getHp();
        }
    }

    /**
     * Acts on a task id. Id 1 fires the automatic attack on the first living enemy for the
     * character, and for a living pet, once the 40-second countdown is at 0 outside auto battle;
     * id 2 runs the next automatic turn when the 3-second countdown is at 0 in auto battle; id 3
     * clears the battle.
     */
    public void reset(int type) {

        // 倒计时结束，自动出招
        if (type == 1 && Gthuancd == 0 && !BattleScene.inBattle) {

            // Setting Gthuancd to -1 before acting makes any further call fail the == 0 test and
            // hides the countdown in paint.
            Gthuancd = -1;
            WorkerThread.INC_WORKER.cancel(this, 1);
            BattleController.battleScreen.getItem((Object) "rome").removeFromParent();
            side = 0;
            setSideAndSelect();

            // The pet gets its own automatic attack only while it lives; side switches to 1 so
            // issueAttackAt builds cose1.
            if (hasOwnPet()) {
                BattleController.battleScreen.getItem((Object) "peme").removeFromParent();
                side = 1;
                setSideAndSelect();
            }
        }

        if (type == 2 && Gthuancd == 0 && BattleScene.inBattle) {

            Gthuancd = -1;
            WorkerThread.INC_WORKER.cancel(this, 2);
            BattleController.battleScreen.getItem((Object) "rome").removeFromParent();

            cancelTurn();
        }

        if (type == 3) this.clearBattle();
    }

    /**
     * Effects advance on every call whatever the id; the countdown then drops by one for id 1
     * (unless frozen) or id 2, stopping at 0. Id 0 does the per-frame work, and id 3 returns true,
     * after leaving the battle, once no round actions remain.
     */
    public boolean tick(int type) {
        if (cursorAnim != null) cursorAnim.update();
        if (callEffect != null) callEffect.update();
        if (attackEffect != null) attackEffect.update();

        if ((type == 1) && (Gthuancd > 0) && !frozen) {
            Gthuancd--;
        }

        if ((type == 2) && (Gthuancd > 0)) Gthuancd--;

        // 自动战斗达到回合上限
        if (Player.mainPlayer != null
            && !Player.mainPlayer.isStatusA()
            && inBattle && (BattleController.pendingCount >= 20)) {
            // pendingCount grows by one in each cancelTurn, so after 20 automatic turns while
            // isStatusA is false the auto mode is torn down: panel removed, counter zeroed, task 2
            // cancelled and Gthuancd hidden.
            Screen batl = (Screen) MainMIDlet.findScreen("batl");
            batl.getItem((Object) "zdba").removeFromParent();
            BattleController.pendingCount = 0;
            Gthuancd = -1;
            WorkerThread.INC_WORKER.cancel(this, 2);
            BattleScene.inBattle = false;
            zdbaPanel = null;
        }

        if (type == 0) {

            // Sprite movement is updated before the phase logic below, so arrival checks see this
            // frame's positions.
            if (obsy != null) {
                for (int i = 0; i < 9; i++) {
                    if (i == 8) continue;
                    if (obsy[i] == null) continue;
                    obsy[i].getSprite().update();
                }
            }

            if (enemy != null) {
                for (int i = 0; i < 9; i++) {
                    if (i == 8) continue;
                    if (enemy[i] == null) continue;
                    enemy[i].getSprite().update();
                }
            }

            // 回合结束后的重置
            if (resetPending) {

                BattleScene.resetUnits(obsy);
                BattleScene.resetUnits(enemy);

                // Items still recorded here left the bag when ordered but were never used in the
                // replay (case 1 clears both fields), so they are put back into their cached
                // slots.
                if (jbSelf != null) {
                    Player.mainPlayer.getCachedSlot(pagSelf).addItem(jbSelf);
                }

                if (jbEnemy != null) {
                    Player.mainPlayer.getCachedSlot(pagEnemy).addItem(jbEnemy);
                }

                // 移除已死亡的怪物
                for (int i = 0; i < enemy.length; i++) {
                    // Only monsters at zero hp are dropped from the grid; dead players and pets
                    // stay and can be brought back by a later result in applyResults.
                    if (enemy[i] != null && enemy[i].isNamed("mnst")) {
                        if (enemy[i].getHp() <= 0)
                            enemy[i] = null;
                    }
                }

                selectedSkill = 0;
                cose = null;
                cose1 = null;
                // The next countdown matches the mode: 3 seconds on task 2 in auto battle,
                // otherwise 40 seconds on task 1, each cancelled first so only one schedule of
                // that id runs.
                if (BattleScene.inBattle) {
                    WorkerThread.INC_WORKER.cancel(this, 2);
                    Gthuancd = 3;
                    WorkerThread.INC_WORKER.scheduleRepeating(this, 2, 0L, 1000L, 3000L);
                } else {
                    WorkerThread.INC_WORKER.cancel(this, 1);
                    Gthuancd = 40;
                    WorkerThread.INC_WORKER.scheduleRepeating(this, 1, 0L, 1000L, 40000L);
                }
                // Back to the command menu; resetPending is cleared afterwards so this block runs
                // once per result packet.
                setState(0);
                resetPending = false;
            }

            // 上一条动作播完后读取下一条
            if (!waiting && roundData != null && infoCount > 0) {
                applyOneInfo(roundData);
                infoCount--;
            }

            // Replays the current action while in state 3. Each branch sets completed when its
            // animation is done, which clears waiting so the next action can be read; after the
            // last one logic is dropped and state returns to 2 so the result packet can be
            // handled.
            if (3 == state && mode != -1) {
                try {
                    // A null logic means applyOneInfo chose to skip the action (dead actor or dead
                    // target), so it completes at once.
                    if (logic == null) {
                        waiting = false;

                        if (infoCount == 0 && roundData != null) {
                            logic = null;
                            setState(2);
                        }

                    } else {
                        boolean completed = false;

                        //-------------------------------------
                        if (BattleScene.phase == 0) {

                            // Phase 0 walks the attacker through pathPlan: one stop in front of
                            // each target, then home. At a target stop it starts onStepped(4) and,
                            // while isBusy(4), plays the target's reaction; when the attacker's
                            // animation ends the damage is applied and it walks on.
                            if (stepIndex >= pathPlan.length) {
                                completed = true;
                            } else if (checkTarget(logic, pathPlan[stepIndex][0], pathPlan[stepIndex][1])) {
                                // The last stop is the starting position, so arriving there ends
                                // the action: back to idle, plus the zero-hp handling in case
                                // stat6 values below lowered the attacker's own hp to zero.
                                if (stepIndex >= pathPlan.length - 1) {
                                    logic.onStepped(0);

                                    if (logic.getHp() <= 0) {
                                        if (logic.isNamed("mnst")) {
                                            // A dead monster is sent to the top edge: x is half
                                            // its animation span from the left edge when facing is
                                            // above 9, otherwise from the right edge; with span 40
                                            // and p_width 240 that is x 20 or 220, at y -10.
                                            int x = 0;
                                            if (logic.facing > 9) {
                                                x = logic.getCurrentAnim().getSpan() / 2;
                                            } else {
                                                x = BattleScene.p_width - logic.getCurrentAnim().getSpan() / 2;
                                            }
                                            logic.setSpritePos(x, -10);
                                        }

                                        logic.onStepped(getUnitRole(logic));
                                    }

                                    completed = true;
                                } else if (logic.isBusy(4)) {

                                    // targetUnits, damagePlan and actionPlan share stepIndex with
                                    // pathPlan, so stop k strikes the k-th target.
                                    Npc targetActor = targetUnits[stepIndex];

                                    // A history list, filled by case 10, is played before damage:
                                    // each listed unit is sent onto this target's position, plays
                                    // onStepped(3) there and returns to its own position; the
                                    // damage branch below runs on a later tick, once the list has
                                    // been removed.
                                    if (targetActor.history != null) {
                                        // 依次处理关联单位
                                        if (!chaseActive) {
                                            // chased is sent to the target's posX and posY, and
                                            // its history entry is overwritten with -1.
                                            chaser = targetActor;
                                            chased = unitAt(targetActor.history[targetIndex]);
                                            chased.setSpritePos(targetActor.posX, targetActor.posY);
                                            targetActor.history[targetIndex] = -1;
                                            chaseActive = true;
                                        }
                                        // Once chased stands on the target's position it starts
                                        // onStepped(3) and, when that animation finishes, is sent
                                        // back toward its own posX and posY.
                                        if (chaseActive && (chaser == targetActor)
                                                && checkTarget(chased, targetActor.posX, targetActor.posY)) {
                                            if (chased.isBusy(3)) {
                                                if (chased.getCurrentAnim().isFinished()) {
                                                    chased.setSpritePos(chased.posX, chased.posY);
                                                    chaseDone = true;
                                                }
                                            } else {
                                                chased.onStepped(3);
                                            }
                                        }

                                        // Back at its own position: a unit at zero hp takes its
                                        // getUnitRole state, otherwise idle, and the chase fields
                                        // are cleared for the next entry.
                                        if (chaseDone && checkTarget(chased, chased.posX, chased.posY)) {

                                            if (chased.getHp() <= 0) {
                                                chased.onStepped(getUnitRole(chased));
                                            } else {
                                                chased.onStepped(0);
                                            }

                                            chaseActive = false;
                                            chaseDone = false;
                                            chased = null;
                                            chaser = null;

                                            // After the last entry the list is removed and
                                            // targetIndex reset, letting the damage branch run.
                                            if (targetIndex >= targetActor.history.length - 1) {
                                                targetActor.history = null;
                                                targetIndex = 0;
                                            } else {
                                                targetIndex++;
                                            }
                                        }
                                    } else {
                                        // stat4 1 (set by case 11) makes a living target play
                                        // onStepped(3) instead of the normal reaction; it is
                                        // marked 2 here and set back to 1 after the hit.
                                        if (targetActor.stat4 == 1) {
                                            if (targetActor.getHp() > 0) {
                                                targetActor.onStepped(3);
                                            }
                                            targetActor.stat4 = 2;
                                        }
                                        // stat5 1 comes from the per-target byte of case 0: the
                                        // target plays onStepped(4) and the attacker's hp changes
                                        // by stat6, shown as a message over the attacker; marking
                                        // it 2 stops a repeat on the next tick.
                                        if (targetActor.stat5 == 1) {
                                            targetActor.onStepped(4);
                                            logic.setMessage(new String[] { "hp", targetActor.stat6 + "", "-1" });
                                            logic.setActive(true);
                                            int hp = logic.getHp() + (targetActor.stat6);
                                            logic.setInt("hp", hp);
                                            targetActor.stat5 = 2;
                                        } else {
                                            // frame 0, set in case 0 when stat4 was 0, lets the
                                            // target's onStepped(2) reaction start once and only
                                            // when stat5 is 0; frame 1 records that it must return
                                            // to idle after the hit.
                                            if (targetActor.frame == 0) {
                                                if (targetActor.stat5 == 0) {
                                                    targetActor.onStepped(2);
                                                }
                                                targetActor.frame = 1;
                                            }
                                        }
                                        if (logic.getCurrentAnim().isFinished()) {
                                            // damagePlan holds signed changes added to hp, so -35
                                            // on a target with 100 hp leaves 65; the message shows
                                            // that value with the actionPlan flag byte.
                                            int hp = targetActor.getHp() + (damagePlan[stepIndex]);
                                            targetActor.setInt("hp", hp);
                                            if (targetActor.stat4 == 2) {
                                                targetActor.onStepped(0);
                                                targetActor.stat4 = 1;
                                            }
                                            if (targetActor.frame == 1) {
                                                targetActor.onStepped(0);
                                                targetActor.frame = -1;
                                            }
                                            targetActor.setMessage(new String[] { "hp", damagePlan[stepIndex] + "", actionPlan[stepIndex][1] + ""});
                                            targetActor.setActive(true);
                                            if (targetActor.getHp() <= 0) {
                                                if (targetActor.isNamed("mnst")) {
                                                    int x = 0;
                                                    if (targetActor.facing > 9) {
                                                        x = targetActor.getCurrentAnim().getSpan() / 2;
                                                    } else {
                                                        x = BattleScene.p_width - targetActor.getCurrentAnim().getSpan() / 2;
                                                    }
                                                    targetActor.setSpritePos(x, -10);
                                                }
                                                targetActor.onStepped(getUnitRole(targetActor));
                                            }

                                            // This branch runs only while stepIndex is below len,
                                            // so after the increment it is at most len, the home
                                            // stop.
                                            stepIndex++;

                                            logic.onStepped(1);
                                            logic.setSpritePos(pathPlan[stepIndex][0], pathPlan[stepIndex][1]);
                                        }
                                    }
                                } else {
                                    // Standing at a target stop but not yet attacking: start
                                    // onStepped(4), then check again on the next tick.
                                    logic.onStepped(4);
                                }
                            }

                            //-------------------------------------
                        } else if (BattleScene.phase == 8) {
                            // Phase 8 is a walk with no hits, driven by moveMode.
                            completed = updateWalk();
                        } else if (BattleScene.phase == 9) {
                            // Phase 9 (catch): the target plays onStepped(2) under the ba_catch
                            // bubble; when the bubble finishes, result byte 0 returns it to idle
                            // and any other value removes it from the opposing grid at slot
                            // actionPlan[0][0] - 9.
                            if (!targetUnits[0].isBusy(2)) {
                                targetUnits[0].onStepped(2);
                            } else {
                                if (targetUnits[0].bubbleAnim.isFinished()) {

                                    targetUnits[0].setActive(false);

                                    if (actionPlan[0][1] == 0) {
                                        targetUnits[0].onStepped(0);
                                        targetUnits[0].bubbleAnim = null;
                                    } else {
                                        enemy[actionPlan[0][0] - 9] = null;
                                    }
                                    completed = true;
                                }
                            }
                        } else if (BattleScene.phase == 12) {
                            // Phase 12 (summon) waits for the ba_call effect to finish; only then
                            // is the pet placed, so it appears as the effect ends.
                            if (callEffect != null && callEffect.isFinished()) {
                                logic.onStepped(0);

                                if (moveMode == 1) {
                                    // 宠物放入战斗位置
                                    int pos = actionPlan[0][0];
                                    // The pet slot is mode + 4, so a summoner in slot 2 places its
                                    // pet in 6, and one in 11 places it in 15. facing is set to
                                    // the slot so later packets and getCellPos find the unit.
                                    if (pos < 9) {

                                        obsy[pos] = movingUnit;

                                        obsy[pos].getSprite().setStep(eachLocaOfXFor, eachLocaOfXFor);
                                        int[] coord = getCellPos(pos);
                                        obsy[pos].getSprite().snapTo(coord[0], coord[1]);
                                        obsy[pos].getSprite().setDirection((byte) 4);
                                        obsy[pos].facing = pos;
                                        obsy[pos].posX = coord[0];
                                        obsy[pos].posY = coord[1];
                                        obsy[pos].getSprite().setAiHandler((Owner) null);

                                    } else {

                                        enemy[pos - 9] = movingUnit;

                                        enemy[pos - 9].getSprite().setStep(eachLocaOfXFor, eachLocaOfXFor);
                                        int[] coord = getCellPos(pos);
                                        enemy[pos - 9].getSprite().snapTo(coord[0], coord[1]);
                                        enemy[pos - 9].getSprite().setDirection((byte) 8);
                                        enemy[pos - 9].facing = pos;
                                        enemy[pos - 9].posX = coord[0];
                                        enemy[pos - 9].posY = coord[1];
                                        enemy[pos - 9].getSprite().setAiHandler((Owner) null);

                                    }
                                }

                                movingUnit = null;
                                callEffect = null;

                                completed = true;
                            }
                        } else if (phase == 1) {
                            // Phase 1 plays the actor's onStepped(5) once, starting it when needed
                            // and completing when its animation finishes.
                            if (logic.isBusy(5)) {
                                if (logic.getCurrentAnim().isFinished()) {
                                    logic.onStepped(0);
                                    completed = true;
                                }
                            } else {
                                logic.onStepped(5);
                            }
                        } else if (phase == 6) {
                            completed = updateGroupTurn();
                        } else if (BattleScene.phase == 3) {
                            completed = updateSingleTurn();
                        } else if (BattleScene.phase == 2) {
                            // Phase 2 keeps the actor's message display active until its queue is
                            // empty and no message is showing, then applies the zero-hp handling,
                            // since case 2 may have changed hp.
                            if (logic.messageQueue == null || logic.messageQueue.size() <= 0) {
                                if (!logic.messageActive) {
                                    if (logic.getHp() <= 0) {
                                        if (logic.isNamed("mnst")) {
                                            int x = 0;
                                            if (logic.facing > 9) {
                                                x = logic.getCurrentAnim().getSpan() / 2;
                                            } else {
                                                x = BattleScene.p_width - logic.getCurrentAnim().getSpan() / 2;
                                            }
                                            logic.setSpritePos(x, -10);
                                        }

                                        logic.onStepped(getUnitRole(logic));
                                    }

                                    completed = true;
                                }
                            } else {
                                logic.setActive(true);
                            }
                            //-------------------------------------
                        } else if (BattleScene.phase == 13) {
                            // Phase 13 revives an actor whose current state is the one getUnitRole
                            // gives at zero hp: it is snapped back to its cell if its y differs,
                            // then takes onStepped(9). applyOneInfo keeps logic for this phase
                            // even at zero hp through okReady.
                            if (logic.isBusy(getUnitRole(logic))) {
                                int[] coord = getCellPos(logic.facing);
                                if (logic.getSprite().getY() != coord[1]) {
                                    if (logic.facing < 9) {
                                        obsy[logic.facing].getSprite().snapTo(coord[0], coord[1]);
                                    } else {
                                        enemy[logic.facing - 9].getSprite().snapTo(coord[0], coord[1]);
                                    }
                                }

                                logic.onStepped(9);
                                completed = true;
                            }
                        } else {
                            // Phases without an animation here (10, 11, 14, 15, 16 and unknown
                            // values) did all their work in applyOneInfo and complete at once.
                            completed = true;
                        }

                        if (completed) {
                            waiting = false;
                            if (infoCount == 0 && roundData != null) {
                                logic = null;
                                setState(2);
                            }
                        }
                    }

                } catch (Exception e) {
                    // An exception leaves completed false, so waiting and state stay as they were
                    // and the same action is tried again on the next tick.
                    ConsoleForm.logError("runPro", e);
                }
            }

            // updateAnims runs for every unit each tick, whether or not a round is being replayed.
            if (obsy != null) {
                for (int i = 0; i < obsy.length; i++) {
                    if (obsy[i] != null) {
                        obsy[i].updateAnims();
                    }
                }
            }
            if (enemy != null) {
                for (int i = 0; i < enemy.length; i++) {
                    if (enemy[i] != null) {
                        enemy[i].updateAnims();
                    }
                }
            }

            // Packets are consumed one per tick and only in state 2, so a round result cannot be
            // applied while a replay (state 3) or the command menu is active.
            if (this.pending.size() > 0 && this.state == 2) {

                Packet res = (Packet) this.pending.elementAt(0);

                switch (res.getCommand()) {
                    // 2299 leaves and clears the battle unless in PVM, where the packet is only
                    // dropped.
                    case 2299:
                        if (!PVM) {
                            leaveBattle();
                            clearBattle();
                        }
                        removeFirstOp();
                        break;
                    // 2300 carries each unit's final hp, mp and maxima; applyResults sets
                    // resetPending so the next tick reopens the menu.
                    case 2300:
                        applyResults(res.bundle.reader);
                        removeFirstOp();
                        break;

                    // 2301 names one slot whose unit is marked active, which makes paintTopRow
                    // draw the ready image over players; readRoundInfo clears those marks.
                    case 2301:
                        DataInputStream parameter = res.bundle.reader;
                        try {
                            short upPos = parameter.readShort();

                            if (mirrored) {
                                if (upPos >= 9) {
                                    upPos = (short) (upPos - 9);
                                } else {
                                    upPos = (short) (upPos + 9);
                                }
                            }

                            Npc upActor = unitAt(upPos);

                            upActor.active = true;

                        } catch (Exception e) {
                            ConsoleForm.logInfo("同步操作出错" + e);
                        }
                        removeFirstOp();
                        break;

                    // State 3 is set before reading, so the first action, applied inside
                    // readRoundInfo, is animated by the phase logic of the next tick.
                    case 2302:
                        setState(3);
                        readRoundInfo(res.bundle.reader);
                        removeFirstOp();
                        break;

                    // 2315: the remaining bytes are copied into a new packet (9, 11) and sent,
                    // then task 3 is started so tick(3) leaves the battle once all round actions
                    // have played.
                    case 2315:
                        DataInputStream edata = res.bundle.reader;
                        try {
                            // 转发
                            Packet p = MainMIDlet.connection.createPacket((byte) 9, (byte) 11).setBlocking(false);
                            int available = edata.available();
                            byte[] bs = new byte[available];
                            edata.read(bs);
                            p.writeRaw(bs);
                            p.send();

                            WorkerThread.INC_WORKER.scheduleRepeating(this, 3, 1L, 1L);

                        } catch (Exception e) {
                            ConsoleForm.logError("单机战斗结束", e);
                        }
                        removeFirstOp();
                        break;

                    default:
                        break;
                }
            }
        }

        // tick(3) exits only after infoCount reaches 0; true is returned at that point.
        if (type == 3 && infoCount == 0) {
            leaveBattle();
            return true;
        }
        return false;
    }

    /**
     * 离开战斗
     */
    public void leaveBattle() {
        // Hides the countdown, drops any pending reset, returns to the risk menu only if the
        // battle screen is showing, restarts the map animation at fade level 0 and replays packets
        // buffered during battle. Unit arrays and tasks are left for clearBattle.
        Gthuancd = -1;
        resetPending = false;
        if ("batl".equals(UiManager.getCurrentScreen().name))
            MainMIDlet.show(GameState.instance.getRiskMenu());
        Game.instance.getMap().setAnimated(true);
        Game.instance.getMap().setFadeLevel(0);
        // 处理缓冲池子里面的数据
        flushCommands();
    }

    /**
     * Calls resetState on each non-null unit and returns true; the array itself must not be null.
     */
    private static boolean resetUnits(Npc[] actors) {
        for (int i = 0; i < actors.length; i++) {
            if (actors[i] == null) continue;
            actors[i].resetState();
        }
        return true;
    }

    /**
     * Packets buffered in AccountController while fighting are passed in order to the default
     * handler, then the buffer is emptied.
     */
    private static void flushCommands() {
        if (AccountController.instance.pendingPackets.size() > 0) {
            for (int i = 0; i < AccountController.instance.pendingPackets.size(); i++) {
                Packet pd = (Packet) AccountController.instance.pendingPackets.elementAt(i);
                Connection2.defaultHandler.tryHandle(pd);
            }
            AccountController.instance.pendingPackets.removeAllElements();
        }
    }

    /**
     * 离开战斗并清理
     */
    public void leaveAndClear() {

        // The same steps as leaveBattle, followed by clearBattle.
        Gthuancd = -1;

        resetPending = false;

        if ("batl".equals(UiManager.getCurrentScreen().name))
            MainMIDlet.show(GameState.instance.getRiskMenu());

        Game.instance.getMap().setAnimated(true);
        Game.instance.getMap().setFadeLevel(0);

        flushCommands();
        clearBattle();
    }

    /**
     * Tears the battle down: the character's hp is checked first because the arrays are nulled
     * below; then tasks 0, 1 and 2 are cancelled, BattleManager fighters and cached slots cleared,
     * and the unit arrays and current instance dropped. Static images and fonts are kept.
     */
    public void clearBattle() {
        // 人物死亡时清除寻路
        if (obsy != null && obsy[oper] != null && obsy[oper].getHp() <= 0) {
            GameState.clearPath();
        }

        frozen = false;
        firstCard = null;

        // 255/false is the same frame setting case 15 restores when eff_yin is removed, so a
        // setting applied by case 14 does not outlast the battle.
        Player.mainPlayer.getSprite().getAnimation().setFramesParam(255, false);

        Player.mainPlayer.clearCompanionCache();

        WorkerThread.INC_WORKER.cancel(this, 0);
        WorkerThread.INC_WORKER.cancel(this, 1);
        WorkerThread.INC_WORKER.cancel(this, 2);

        callEffect = null;
        leftAnim = null;
        BattleManager.clearFighters();
        Player.mainPlayer.clearCachedSlots();
        // phase is static, so it is reset here rather than with the instance.
        BattleScene.phase = -1;
        obsy = null;
        enemy = null;
        current = null;

        // The main sprite resumes moving only when isStatusA and isStatusB are both true.
        if (Player.mainPlayer.isStatusA() && Player.mainPlayer.isStatusB()) {
            Player.mainPlayer.getSprite().resumeMove();
        }
    }

    /*******************************************************/

    /**
     * 回合结束时同步各单位属性
     */
    private void applyResults(DataInputStream p) {
        // Each record is a short slot then four ints, hp, maxhp, mp and maxmp, 18 bytes in all.
        // Slots are flipped when mirrored and slots with no unit are skipped. After all records
        // round rises by 1 and resetPending hands the reset to the next type 0 tick.
        try {
            short num = p.readShort();
            for (int i = 0; i < num; i++) {

                short index = p.readShort();

                int value = p.readInt();
                int partyCapacity = p.readInt();
                int accessCapacity = p.readInt();
                int centerCapacity = p.readInt();

                if (mirrored) {
                    if (index >= 9) {
                        index = (short) (index - 9);
                    } else {
                        index = (short) (index + 9);
                    }
                }

                Npc actor = unitAt(index);
                if (null == actor) continue;

                // 复活
                if (actor.getHp() <= 0 && value > 0) {
                    // A unit at zero hp coming back above zero is revived only while still in its
                    // getUnitRole state; it is snapped to its cell first when its y differs,
                    // undoing the top-edge move of dead monsters.
                    if (actor.isBusy(getUnitRole(actor))) {
                        int[] coord = getCellPos(actor.facing);
                        if (actor.getSprite().getY() != coord[1]) {
                            actor.getSprite().snapTo(coord[0], coord[1]);
                        }
                        actor.onStepped(9);
                    }
                }

                actor.setInt("hp", value);
                actor.setInt("maxhp", partyCapacity);

                actor.setInt("mp", accessCapacity);
                actor.setInt("maxmp", centerCapacity);

                actor.refresh();
            }

            round++;

            resetPending = true;

        } catch (Exception e) {
            ConsoleForm.logError("回合结束出错", e);
        }
    }

    /**
     * Keeps the stream for later actions, reads the action count as a short, clears every unit's
     * ready mark and plays the first action at once; the rest follow one per completed action in
     * tick.
     */
    private void readRoundInfo(DataInputStream info) {
        try {
            roundData = info;

            infoCount = info.readShort();

            for (int i = 0; i < obsy.length; i++) {
                if (obsy[i] == null) continue;
                obsy[i].active = false;
            }

            for (int i = 0; i < enemy.length; i++) {
                if (enemy[i] == null) continue;
                enemy[i].active = false;
            }

            if (infoCount > 0) {
                applyOneInfo(info);
                infoCount--;
            }
        } catch (Exception e) {
            ConsoleForm.logError("runinfo", e);
        }
    }

    /**
     * 单位是否已到达目标坐标
     */
    private static boolean checkTarget(Npc actor, int n, int target) {
        // Requires exact equality on both axes, so a walk counts as arrived only when the sprite
        // lands precisely on the point.
        if (actor.getSpriteX() == n && actor.getSpriteY() == target) {
            return true;
        }
        return false;
    }

    /**
     * 施法，等待动画结束
     *
     * @return boolean
     */
    private boolean updateSingleTurn() {
        // Single-target cast (phase 3): starts onStepped(5) on the caster, keeps every target's
        // display active while it runs, and when it ends returns the caster to idle and clears
        // each target's bubble. Returns true only on that final frame.
        if (logic.isBusy(5)) {
            for (int i = 0; i < targetUnits.length; i++) {
                targetUnits[i].setActive(true);
            }
            if (logic.getCurrentAnim().isFinished()) {
                logic.onStepped(0);
                for (int i = 0; i < targetUnits.length; i++) {
                    targetUnits[i].setActive(false);
                    targetUnits[i].bubbleAnim = null;
                }
                return true;
            }
        } else {
            logic.onStepped(5);
        }
        return false;
    }

    /**
     * 群攻，等待攻击动画结束
     *
     * @return boolean
     */
    private boolean updateGroupTurn() {
        // Group attack (phase 6): like updateSingleTurn, but all damage is applied on the first
        // busy frame, guarded by attackDone.
        if (logic.isBusy(5)) {
            for (int i = 0; i < targetUnits.length; i++) {
                targetUnits[i].setActive(true);
            }

            if (!attackDone) {
                for (int i = 0; i < targetUnits.length; i++) {
                    // Only targets whose slot is above 9 play onStepped(2) here, and only those
                    // are returned to idle afterwards.
                    if (actionPlan[i][0] > 9) {
                        targetUnits[i].onStepped(2);
                    }

                    targetUnits[i].setMessage(new String[] { "hp", damagePlan[i] + "", actionPlan[i][1] + ""});

                    // Signed damage is added to hp as in phase 0: 80 hp with -100 becomes -20,
                    // which takes the zero-hp path below.
                    int v = targetUnits[i].getHp() + (damagePlan[i]);
                    targetUnits[i].setInt("hp", v);

                    if (targetUnits[i].getHp() <= 0) {
                        if (targetUnits[i].isNamed("mnst")) {
                            // A dead monster first takes onStepped(1), is moved to the top edge as
                            // in phase 0, then takes its getUnitRole state.
                            targetUnits[i].onStepped(1);
                            int x = 0;
                            if (targetUnits[i].facing > 9) {
                                x = targetUnits[i].getCurrentAnim().getSpan() / 2;
                            } else {
                                x = BattleScene.p_width - targetUnits[i].getCurrentAnim().getSpan() / 2;
                            }
                            targetUnits[i].setSpritePos(x, -10);
                        }
                        targetUnits[i].onStepped(getUnitRole(targetUnits[i]));
                    }
                }
                attackDone = true;
            }

            // The end of the caster's animation also clears attackEffect, which stops paint from
            // drawing the group effect.
            if (logic.getCurrentAnim().isFinished()) {
                attackDone = false;
                attackEffect = null;
                logic.onStepped(0);
                for (int i = 0; i < targetUnits.length; i++) {
                    if (targetUnits[i] != null) {
                        if (actionPlan[i][0] > 9) targetUnits[i].onStepped(0);
                        targetUnits[i].setActive(false);
                        targetUnits[i].bubbleAnim = null;
                    }
                }

                return true;
            }

        } else {
            logic.onStepped(5);
        }
        return false;
    }

    /**
     * 移动
     *
     * @return boolean
     */
    private boolean updateWalk() {
        // moveMode 0 walks to the first point and then home, returning true on arrival there; any
        // other moveMode ends at its single point, where the unit is removed from whichever grid
        // holds its id and logic is cleared.
        if (moveMode == 0) {
            if (stepIndex >= pathPlan.length) {
                return true;
            }

            if (checkTarget(logic, pathPlan[stepIndex][0], pathPlan[stepIndex][1])) {
                stepIndex++;
                if (stepIndex >= pathPlan.length) {
                    logic.onStepped(0);
                    return true;
                }

                logic.onStepped(1);
                logic.setSpritePos(pathPlan[stepIndex][0], pathPlan[stepIndex][1]);
            }
        } else {
            if (checkTarget(logic, pathPlan[0][0], pathPlan[0][1])) {
                // 离场，从编队中移除
                boolean removed = false;
                // The search matches by getId on this side first; the other side is searched only
                // if nothing was removed.
                for (int i = 0; i < obsy.length; i++) {
                    if (obsy[i] == null) continue;
                    if (obsy[i].getId() == logic.getId()) {
                        obsy[i] = null;
                        removed = true;
                        break;
                    }
                }
                if (!removed) {
                    for (int i = 0; i < enemy.length; i++) {
                        if (enemy[i] == null) continue;
                        if (enemy[i].getId() == logic.getId()) {
                            enemy[i] = null;
                            break;
                        }
                    }
                }

                logic = null;
                return true;
            }
        }

        return false;
    }

    /**
     * 读取一条单位行动
     *
     * @param info
     */
    private void applyOneInfo(DataInputStream info) {
        // Reads one action from the round stream into the shared replay fields. The first byte
        // selects the phase; each listed case then reads the actor slot as a short, flipped when
        // mirrored, and may add targets, amounts and names. The phase logic in tick animates the
        // result.
        int index = 0;
        int dead = 0;

        try {
            boolean okReady = false;

            // waiting is set before reading so tick does not start another action until this one
            // completes.
            waiting = true;

            // mode stays 0 until the actor slot is read; paint also uses mode to decide which side
            // is drawn last.
            mode = 0;

            BattleScene.phase = info.readByte();

            switch (BattleScene.phase)
            {

                // Attack with movement: actor, target count, then per target a short slot, a flag
                // byte, an int damage, and a byte and an int that become stat5 and stat6; last
                // comes a shout text shown over the actor.
                case 0:
                    mode = info.readShort();

                    index = mode;

                    int len = info.readShort();

                    actionPlan = new int[len][2];

                    damagePlan = new int[len];

                    int[][] helps = new int[len][2];

                    for (int i = 0; i < len; i++) {
                        actionPlan[i][0] = info.readShort();
                        actionPlan[i][1] = info.readByte();
                        damagePlan[i] = info.readInt();

                        helps[i][0] = info.readByte();
                        helps[i][1] = info.readInt();
                    }

                    String action = info.readUTF();

                    // Slots are flipped only after all fields are read, so the record layout does
                    // not depend on mirroring.
                    if (mirrored) {
                        mode = mode >= 9 ? mode - 9 : mode + 9;
                        for (int i = 0; i < actionPlan.length; i++) {
                            if (actionPlan[i][0] >= 9) {
                                actionPlan[i][0] = actionPlan[i][0] - 9;
                            } else {
                                actionPlan[i][0] = (actionPlan[i][0] + 9);
                            }
                        }
                    }

                    logic = unitAt(mode);

                    // 移动路径
                    pathPlan = new int[len + 1][2];

                    // Each stop is 40 px in front of its target toward the other side: slot 2
                    // here, at boundary[0] 210 and row y 240, gives (170, 240); slot 9, at x 30
                    // and row y 120, gives (70, 120).
                    for (int i = 0; i < len; i++) {
                        int[] coord = getCellPos(actionPlan[i][0]);
                        pathPlan[i][0] = (actionPlan[i][0] < 9 ? coord[0] - 40 : coord[0] + 40);
                        pathPlan[i][1] = coord[1];
                    }

                    // The last stop is where the actor stands now, so the walk ends at home.
                    pathPlan[len][0] = logic.getSpriteX();
                    pathPlan[len][1] = logic.getSpriteY();

                    targetUnits = new Npc[len];

                    for (int i = 0; i < len; i++) {
                        targetUnits[i] = unitAt(actionPlan[i][0]);

                        // A target already at zero hp sets dead, which later nulls logic and skips
                        // the animation of the whole action.
                        if (targetUnits[i].getHp() <= 0) dead = 1;

                        // frame 0 is set only on targets not flagged by case 11, arming the normal
                        // reaction in phase 0.
                        if (targetUnits[i].stat4 == 0) targetUnits[i].frame = 0;

                        targetUnits[i].stat5 = helps[i][0];
                        targetUnits[i].stat6 = helps[i][1];
                    }

                    logic.showShoutBubble(action);

                    break;

                // Item use: actor and target slot. Clearing jbSelf and jbEnemy marks the ordered
                // items as used, so round reset does not return them to the bag.
                case 1:

                    mode = info.readShort();

                    index = mode;

                    actionPlan = new int[1][2];

                    actionPlan[0][0] = info.readShort();

                    actionPlan[0][1] = 0;

                    if (mirrored) {
                        mode = mode >= 9 ? mode - 9 : mode + 9;
                        if (actionPlan[0][0] >= 9) {
                            actionPlan[0][0] = actionPlan[0][0] - 9;
                        } else {
                            actionPlan[0][0] = (actionPlan[0][0] + 9);
                        }
                    }

                    logic = unitAt(mode);

                    jbSelf = null;
                    jbEnemy = null;
                    break;

                // Stat changes on the actor: a count, then name and value pairs. Each pair becomes
                // a message triple (name, value, -1), and hp and mp are updated here; phase 2 only
                // waits for the messages to play.
                case 2:
                    mode = info.readShort();

                    index = mode;

                    if (mirrored) {
                        mode = mode >= 9 ? mode - 9 : mode + 9;
                    }

                    logic = unitAt(mode);

                    short hurtNum = info.readShort();

                    String[] show1 = new String[hurtNum * 3];
                    for (int i = 0; i < hurtNum; i++) {

                        String p = info.readUTF();

                        int value = info.readInt();

                        show1[i * 3] = p;
                        show1[i * 3 + 1] = value + "";
                        show1[i * 3 + 2] = "-1";

                        // hp below 0 counts as 0, then the sum is capped at maxhp: hp -5 plus 30
                        // gives 30, and 90 plus 30 with max 100 gives 100.
                        if ("hp".equals(p)) {
                            int cur = logic.getHp();
                            if (cur < 0) cur = 0;
                            int nhp = cur + value;
                            if (nhp < (logic.getMaxHp())) {
                                nhp = cur + value;
                            } else {
                                nhp = logic.getMaxHp();
                            }
                            logic.setInt("hp", nhp);
                        } else if ("mp".equals(p)) {
                            int nhp = logic.getMp() + value;
                            if (nhp < (logic.getMaxMp())) {
                                logic.setInt("mp", logic.getMp() + value);
                            }
                        }
                    }

                    logic.setMessage(show1);

                    break;
                // Single-target cast: actor, shout text, animation name, then a count of target
                // slots; each target gets the named bubble, and updateSingleTurn plays it.
                case 3:

                    mode = info.readShort();

                    index = mode;

                    if (mirrored) {
                        mode = mode >= 9 ? mode - 9 : mode + 9;
                    }

                    logic = unitAt(mode);

                    String action1 = info.readUTF();
                    String animationId = info.readUTF();

                    int targetCount = info.readShort();

                    actionPlan = new int[targetCount][2];

                    targetUnits = new Npc[targetCount];

                    for (int i = 0; i < targetCount; i++) {
                        actionPlan[i][0] = info.readShort();

                        if (mirrored) {
                            if (actionPlan[i][0] >= 9) {
                                actionPlan[i][0] = actionPlan[i][0] - 9;
                            } else {
                                actionPlan[i][0] = actionPlan[i][0] + 9;
                            }
                        }

                        actionPlan[i][1] = 0;

                        targetUnits[i] = unitAt(actionPlan[i][0]);
                        if (targetUnits[i].getHp() <= 0) dead = 1;

                        targetUnits[i].setBubbleAnim(animationId + ".anmt");
                    }

                    logic.showShoutBubble(action1);
                    break;
                // Per target the record holds a slot, a flag byte and an int damage; the damage
                // itself is applied in updateGroupTurn.
                case 6:
                    // 群攻击
                    mode = info.readShort();

                    index = mode;

                    if (mirrored) {
                        mode = mode >= 9 ? mode - 9 : mode + 9;
                    }

                    logic = unitAt(mode);

                    String action2 = info.readUTF();
                    String animationId1 = info.readUTF();

                    int targetCount2 = info.readShort();

                    actionPlan = new int[targetCount2][2];

                    damagePlan = new int[targetCount2];

                    targetUnits = new Npc[targetCount2];

                    for (int i = 0; i < targetCount2; i++) {

                        actionPlan[i][0] = info.readShort();
                        if (mirrored) {
                            if (actionPlan[i][0] >= 9) {
                                actionPlan[i][0] = actionPlan[i][0] - 9;
                            } else {
                                actionPlan[i][0] = (actionPlan[i][0] + 9);
                            }
                        }
                        actionPlan[i][1] = info.readByte();

                        damagePlan[i] = info.readInt();

                        targetUnits[i] = unitAt(actionPlan[i][0]);

                        if (targetUnits[i].getHp() <= 0) dead = 1;

                        targetUnits[i].setInt("hp", targetUnits[i].getHp() + actionPlan[i][1]);

                        // 单个目标时特效挂在目标身上
                        if (targetCount2 == 1) {
                            targetUnits[i].setBubbleAnim(animationId1 + ".anmt");
                            targetUnits[i].setActive(true);
                        }
                    }

                    // 多个目标时使用整体特效
                    if (targetCount2 > 1) {
                        // With several targets the group animation is painted once at the
                        // name-area anchor of the targets' side instead of on each target.
                        Resource frame = ResourceCache.instance.load(animationId1 + ".anmt");
                        attackEffect = (Animation) frame.copy((Resource) null, false);
                    }

                    logic.showShoutBubble(action2);
                    break;
                // Move: actor and moveMode. moveMode 0 builds two points, 40 px outward and back;
                // this side's unit at x 210 goes to 250 then 210, and one at x 30 on the other
                // side to -10 then 30. Other values build a single point 80 px outward.
                case 8:

                    mode = info.readShort();
                    index = mode;
                    moveMode = info.readByte();
                    if (mirrored) {
                        mode = mode >= 9 ? mode - 9 : mode + 9;
                    }
                    logic = unitAt(mode);

                    if (moveMode == 0) {
                        pathPlan = new int[2][2];
                        int x = logic.getSpriteX();
                        pathPlan[0][0] = (x + (mode < 9 ? 40 : -40));
                        pathPlan[0][1] = logic.getSpriteY();
                        pathPlan[1][0] = x;
                        pathPlan[1][1] = logic.getSpriteY();
                    } else {
                        pathPlan = new int[1][2];
                        int x = logic.getSpriteX() + 2 * (mode < 9 ? 40 : -40);
                        pathPlan[0][0] = x;
                        pathPlan[0][1] = logic.getSpriteY();
                    }
                    break;

                case 9:
                    // 捕捉
                    mode = info.readShort();

                    index = mode;

                    actionPlan = new int[1][2];

                    actionPlan[0][0] = info.readShort();
                    // Result byte: 1 on this player's own slot counts a catch in petCount, and in
                    // phase 9 any nonzero value removes the target.
                    actionPlan[0][1] = info.readByte();

                    if (mirrored) {
                        mode = mode >= 9 ? mode - 9 : mode + 9;

                        if (actionPlan[0][0] >= 9) {
                            actionPlan[0][0] = actionPlan[0][0] - 9;
                        } else {
                            actionPlan[0][0] = (actionPlan[0][0] + 9);
                        }
                    }

                    logic = unitAt(mode);

                    targetUnits = new Npc[1];

                    targetUnits[0] = unitAt(actionPlan[0][0]);
                    if (targetUnits[0].getHp() <= 0) dead = 1;

                    targetUnits[0].setBubbleAnim("ba_catch.anmt");

                    targetUnits[0].setActive(true);

                    // 自己捕捉成功
                    if (mode == oper && actionPlan[0][1] == 1) {
                        petCount++;
                    }
                    break;

                // Actor, target slot and an int change to the actor's hp, applied at once. The
                // actor's slot is added to the target's history, which phase 0 plays when that
                // target is next struck.
                case 10:
                    mode = info.readShort();

                    index = mode;

                    actionPlan = new int[1][2];

                    actionPlan[0][0] = info.readShort();
                    actionPlan[0][1] = 0;

                    if (mirrored) {
                        mode = mode >= 9 ? mode - 9 : mode + 9;

                        if (actionPlan[0][0] >= 9) {
                            actionPlan[0][0] = actionPlan[0][0] - 9;
                        } else {
                            actionPlan[0][0] = (actionPlan[0][0] + 9);
                        }
                    }

                    logic = unitAt(mode);

                    damagePlan = new int[1];
                    damagePlan[0] = info.readInt();

                    targetUnits = new Npc[1];

                    targetUnits[0] = unitAt(actionPlan[0][0]);
                    if (targetUnits[0].getHp() <= 0) dead = 1;

                    targetUnits[0].addHistory(mode);

                    logic.setInt("hp", logic.getHp() + damagePlan[0]);

                    targetIndex = 0;
                    break;

                // Flags the actor with stat4 1, which changes its reaction the next time it is
                // struck in phase 0.
                case 11:
                    mode = info.readShort();

                    index = mode;

                    if (mirrored) {
                        mode = mode >= 9 ? mode - 9 : mode + 9;
                    }

                    logic = unitAt(mode);

                    logic.stat4 = 1;

                    break;

                case 12:
                    // 召唤宠物
                    mode = info.readShort();

                    // moveMode 1 means a pet is placed; with other values only the actor's
                    // animation and the call effect play.
                    moveMode = info.readByte();

                    index = mode;

                    if (mirrored) {
                        mode = mode >= 9 ? mode - 9 : mode + 9;
                    }

                    // The target slot is the one beside the actor, mode + 4, stored where paint
                    // looks for the call effect's cell.
                    actionPlan = new int[1][1];
                    actionPlan[0][0] = mode + 4;

                    int sideActor = mode + 4;

                    if (moveMode == 1) {
                        if (!PVM) {
                            movingUnit = new Ghost(info, "bpet");
                        }

                        // A unit already in that slot is removed; its id (or -1 when empty) and
                        // selectedSkill go to switchMount when the summoner is this player.
                        int previousPet = -1;
                        if (sideActor < 9) {

                            if (obsy[sideActor] != null) {
                                previousPet = obsy[sideActor].getId();
                                obsy[sideActor] = null;
                            }

                            if (mode == oper) {
                                Player.mainPlayer.switchMount(previousPet, selectedSkill);
                                Player.mainPlayer.getActiveMount().getSprite().setDirection((byte) 4);
                            }

                            // In PVM nothing is read from the stream; the player's newly active
                            // mount is reset, loaded and used.
                            if (PVM) {
                                Player.mainPlayer.getActiveMount().resetAll();
                                Player.mainPlayer.getActiveMount().onLoad();
                                movingUnit = Player.mainPlayer.getActiveMount();
                            }

                            // The new pet's starting hp and mp are recorded under selectedSkill.
                            if (mode == oper) {
                                reserveCards.put(new Integer(selectedSkill), new int[]{movingUnit.getHp(), movingUnit.getMp()});
                            }

                            movingUnit.getSprite().setDirection((byte) 4);
                        } else {
                            // On the other side the old occupant is dropped and the unit read from
                            // the stream faces direction 8.
                            if (enemy[sideActor - 9] != null) {
                                enemy[sideActor - 9] = null;
                            }
                            movingUnit.getSprite().setDirection((byte) 8);
                        }

                        movingUnit.getSprite().setAiHandler((Owner) null);
                        BattleController.instance.petHanmt.setImage(Player.mainPlayer.getActiveMount() == null ? null : Player.mainPlayer.getActiveMount().getBodyAnim());
                        GameState.instance.petIcon.setImage(Player.mainPlayer.getActiveMount() == null ? null : Player.mainPlayer.getActiveMount().getPortrait());

                        // A stored pet skill for auto battle is dropped, and the pet's remembered
                        // action becomes an attack on the first living enemy.
                        if (BattleController.selection != null) {
                            BattleController.stateFlag = 2;
                            BattleController.petSlot = firstAlive(9);
                            BattleController.selection = null;
                        }
                    }

                    logic = unitAt(mode);
                    logic.onStepped(5);

                    Resource f = ResourceCache.instance.load("ba_call.anmt");
                    callEffect = (Animation) f.copy((Resource) null, false);
                    break;

                // okReady lets a zero-hp actor stay as logic so phase 13 can revive it.
                case 13:
                    mode = info.readShort();
                    index = mode;

                    if (mirrored) {
                        mode = mode >= 9 ? mode - 9 : mode + 9;
                    }

                    logic = unitAt(mode);

                    okReady = true;

                    break;

                // Adds buff overlays by name, each a fresh copy of its animation; eff_yin also
                // changes the actor's frame setting to 120/true.
                case 14:
                    mode = info.readShort();
                    index = mode;

                    if (mirrored) {
                        mode = mode >= 9 ? mode - 9 : mode + 9;
                    }

                    logic = unitAt(mode);

                    short buffCount = info.readShort();

                    for (int i = 0; i < buffCount; i++) {
                        String buffAnimId = info.readUTF();

                        if ("eff_yin".equals(buffAnimId)) {
                            logic.getSprite().getAnimation().setFramesParam(120, true);
                        }
                        Resource buffFrame = (Animation) ResourceCache.instance.load(buffAnimId + ".anmt");
                        logic.putOverlay(buffAnimId, (Animation) buffFrame.copy((Resource) null, false));
                    }

                    break;

                // Removes overlays by name; eff_yin puts the frame setting back to 255/false.
                case 15:
                    mode = info.readShort();

                    index = mode;

                    if (mirrored) {
                        mode = mode >= 9 ? mode - 9 : mode + 9;
                    }

                    logic = unitAt(mode);

                    buffCount = info.readShort();

                    for (int i = 0; i < buffCount; i++) {
                        String buffAnimId = info.readUTF();

                        if ("eff_yin".equals(buffAnimId)) {
                            logic.getSprite().getAnimation().setFramesParam(255, false);
                        }
                        logic.removeOverlay(buffAnimId);
                    }

                    break;

                // Shows a named bubble animation on the actor; no animation step follows in tick.
                case 16:

                    mode = info.readShort();

                    index = mode;

                    String animId = info.readUTF();

                    if (mirrored) {
                        mode = mode >= 9 ? mode - 9 : mode + 9;
                    }

                    logic = unitAt(mode);

                    logic.setBubbleAnim(animId + ".anmt");

                    break;

                default:
                    break;
            }

            // A dead actor cannot act unless okReady is set, and a dead target voids the whole
            // action; effects already applied while reading, such as hp changes, stay.
            if (logic.getHp() <= 0 && !okReady) {
                logic = null;
            }

            if (dead != 0) {
                logic = null;
            }

            // Walking phases start here: stepIndex 0, the actor's state reset and its first point
            // set as the walk target.
            if (BattleScene.phase == 0 || BattleScene.phase == 8) {
                stepIndex = 0;
                if (logic != null) {
                    logic.resetState();
                    logic.onStepped(1);
                    logic.setSpritePos(pathPlan[stepIndex][0], pathPlan[stepIndex][1]);
                }
            }

        } catch (Exception e) {
            // Logs the phase, raw slot, flipped slot, actor and targets before the exception
            // itself.
            ConsoleForm.logInfo("doOneInfo1->" + BattleScene.phase + "," + index + "," + mode);
            ConsoleForm.logInfo("doOneInfo2->" + index + "," + mode);
            ConsoleForm.logInfo("doOneInfo3->" + logic + "," + targetUnits);
            ConsoleForm.logError("doOneInfo", e);
        }
    }

    /**
     * 不在播放回合时才可操作
     */
    public boolean canOperate() {
        // False while waiting for packets (2) and while replaying (3).
        if (state != 2 && state != 3) {
            return true;
        }
        return false;
    }

    /**
     * 键盘事件，用于选择目标
     *
     * @param keyCode int
     * @param type    byte
     * @param by      int
     * @return boolean
     */
    public boolean keyEvent(int keyCode, byte type, int by) {

        // Handles key presses (type 10). After the battle only key 64 does anything, sending
        // packet (9, 13). Otherwise keys act only in selection states 1 and 4 to 7: move the
        // cursor, confirm, or cancel back to the menu.
        if (type == 10) {

            if (ended) {
                switch (by) {
                    case 64:
                        BattleScene.pool.createPacket((byte) 9, (byte) 13).send();
                        break;
                    default:
                        break;
                }
                return false;
            }

            switch (state) {
                case 1:
                case 4:
                case 5:
                case 6:
                case 7:
                    switch (by) {
                        // Previous slot with wrap inside the current side: 0 goes to 7, and 9 goes
                        // to 16.
                        case 1:
                        case 2048:
                            if (cursor <= 8) {
                                if (--cursor < 0) cursor = 7;
                            } else {
                                if (--cursor <= 8) cursor = 16;
                            }
                            break;

                        // Next slot with wrap: 7 goes to 0, and 16 goes to 9.
                        case 2:
                        case 131072:
                            if (cursor <= 8) {
                                if (++cursor > 7) cursor = 0;
                            } else {
                                if (++cursor > 16) cursor = 9;
                            }
                            break;

                        // Switches column within the same row: 2 becomes 6, 6 becomes 2, 10
                        // becomes 14 and 14 becomes 10.
                        case 4:
                        case 8:
                        case 8192:
                        case 32768:

                            if (cursor <= 8) {
                                if (cursor >= 4) cursor = cursor - 4;
                                else cursor = cursor + 4;
                            } else {
                                if (cursor >= 13) cursor = cursor - 4;
                                else cursor = cursor + 4;
                            }

                            break;

                        // Confirm: each state checks the cursor's unit and sends or prepares a
                        // command. An invalid choice returns early without changing state, so
                        // selection goes on; in auto battle most invalid choices fall back to
                        // issueAttackAt instead.
                        case 16:
                        case 32:
                        case 16384:

                            if (state == 4) {
                                if (!tryCatchPet()) {
                                    return false;
                                }
                            } else if (state == 5) {

                                // The cursor is recorded as the remembered target before it is
                                // checked.
                                syncSelection();

                                Actor skillTarget = unitAt(cursor);

                                boolean valid = true;
                                // One's own slot (oper for the character, oper + 4 for the pet) is
                                // refused; in auto battle it becomes an attack instead of a
                                // message.
                                if (skillTarget != null && skillTarget.getHp() > 0) {
                                    if (side == 0 && cursor == oper) {
                                        if (BattleScene.inBattle) {
                                            issueAttackAt();
                                        } else {
                                            MainMIDlet.showMessage("保护不能是自己");
                                        }
                                        valid = false;
                                    } else if (side == 1 && cursor == oper + 4) {
                                        if (BattleScene.inBattle) {
                                            issueAttackAt();
                                        } else {
                                            MainMIDlet.showMessage("保护不能是自己");
                                        }
                                        valid = false;
                                    } else {
                                        byte targetPos = resolveTarget(cursor);
                                        switch (side) {
                                            case 0:
                                                // Auto battle will repeat this as an attack
                                                // (pendingIndex 2) at slot 9, and stat7 1 is passed
                                                // to BattleManager in PVM.
                                                BattleController.pendingIndex = 2;
                                                BattleController.skillSlot = 9;
                                                obsy[oper].stat7 = 1;
                                                cose = pool.createPacket((byte) 9, (byte) 6).writeByte(0).writeByte(targetPos).setBlocking(false);
                                                // Pattern shared by every character command: with a
                                                // living pet the packet goes out now (held in PVM),
                                                // state 8 waits and the pet menu opens; without one
                                                // the command is simulated (PVM) or sent, state 2
                                                // waits and the countdown is hidden.
                                                if (hasOwnPet()) {
                                                    if (!PVM) cose.send();
                                                    setState(8);
                                                    showCommandMenu();
                                                } else {
                                                    if (PVM) {
                                                        sendCommands(cose, null);
                                                    } else {
                                                        cose.send();
                                                    }
                                                    setState(2);
                                                    Gthuancd = -1;
                                                }
                                                break;

                                            // A pet command always ends the choosing: in PVM both
                                            // held packets are simulated together, otherwise only
                                            // cose1 is sent.
                                            case 1:
                                                BattleController.stateFlag = 2;
                                                BattleController.petSlot = 9;
                                                obsy[oper + 4].stat7 = 1;
                                                cose1 = MainMIDlet.connection.createPacket((byte) 9, (byte) 6).writeByte(1).writeByte((byte) targetPos).setBlocking(false);
                                                if (PVM) {
                                                    sendCommands(cose, cose1);
                                                } else {
                                                    cose1.send();
                                                }
                                                setState(2);
                                                Gthuancd = -1;
                                                break;

                                            default:
                                                break;
                                        }
                                    }
                                } else {
                                    if (BattleScene.inBattle) {
                                        issueAttackAt();
                                    } else {
                                        MainMIDlet.showMessage("选择位置为空或已死亡");
                                    }

                                    valid = false;
                                }

                                if (!valid) {
                                    return false;
                                }
                            } else if (state == 6) {
                                // 使用物品
                                BagEntry bind = side == 0 ? jbSelf : jbEnemy;

                                // Item targets are split by side, with cur as the index into obsy
                                // or enemy.
                                boolean valid = true;
                                Npc[] p;
                                int cur;
                                if (cursor <= 8) {
                                    p = obsy;
                                    cur = cursor;
                                } else {
                                    p = enemy;
                                    cur = cursor - 9;
                                }

                                if (p[cur] == null) {
                                    valid = false;
                                } else if (checkItemTarget(((ItemInfo) bind.getItem()).getString2("useob"), cur)) {
                                    valid = false;
                                } else if ("cs".equals(bind.getCategory()) && (obsy[cur].isNamed("bpet") || obsy[cur].isNamed("pet"))) {
                                    MainMIDlet.showMessage("重生道具不可给宠物使用");
                                    valid = false;
                                } else {
                                    byte targetPos = resolveTarget(cursor);
                                    switch (side) {
                                        case 0:

                                            BattleController.pendingIndex = 2;
                                            BattleController.skillSlot = 9;
                                            // The item leaves the bag at once; if it is not used
                                            // in the replay, round reset puts it back.
                                            Player.mainPlayer.getCachedSlot(pagSelf)
                                                    .removeItem(jbSelf.getShort("index"), jbSelf.getString2("cate"), jbSelf.getItemId(), 1);
                                            cose = pool.createPacket((byte) 9, (byte) 4).writeByte(0).writeShort(pagSelf)
                                                    .writeShort(jbSelf.getShort("index")).writeInt(jbSelf.getItemId())
                                                    .writeShort((short) targetPos).setBlocking(false);

                                            if (hasOwnPet()) {
                                                if (!PVM) cose.send();
                                                setState(8);
                                                showCommandMenu();
                                            } else {
                                                if (PVM) {
                                                    sendCommands(cose, null);
                                                } else {
                                                    cose.send();
                                                }
                                                setState(2);
                                                Gthuancd = -1;
                                            }
                                            break;

                                        case 1:

                                            BattleController.stateFlag = 2;
                                            BattleController.petSlot = 9;
                                            Player.mainPlayer.getCachedSlot(pagEnemy)
                                                    .removeItem(jbEnemy.getShort("index"), jbEnemy.getString2("cate"), jbEnemy.getItemId(), 1);
                                            cose1 = pool.createPacket((byte) 9, (byte) 4).writeByte(1).writeShort(pagEnemy)
                                                    .writeShort(jbEnemy.getShort("index")).writeInt(jbEnemy.getItemId())
                                                    .writeShort((short) targetPos).setBlocking(false);

                                            if (PVM) {
                                                sendCommands(cose, cose1);
                                            } else {
                                                cose1.send();
                                            }
                                            setState(2);
                                            Gthuancd = -1;
                                            break;

                                        default:
                                            break;
                                    }
                                }

                                if (!valid) {
                                    return false;
                                }
                            } else if (state == 7) {
                                // Skill use: checks for an empty slot, a skill name limited to
                                // monsters, the useob rule and a reliv type that needs a Player
                                // target, then useItemOn sends it.
                                syncSelection();

                                // 使用技能
                                GameObject card = side == 0 ? skillSelf : skillEnemy;
                                boolean valid = true;

                                Npc[] p;
                                int cur;
                                if (cursor <= 8) {
                                    p = obsy;
                                    cur = cursor;
                                } else {
                                    p = enemy;
                                    cur = cursor - 9;
                                }

                                if (p[cur] == null) {
                                    valid = false;
                                } else if (!p[cur].isNamed("mnst") && "鬼魅缠身".equals(card.getName())) {
                                    MainMIDlet.showMessage("该技只能对怪物使用");
                                    valid = false;
                                } else if (checkItemTarget(card.getString2("useob"), cur)) {
                                    valid = false;
                                } else if ("reliv".equals(card.getString2("zylx")) && !(p[cur] instanceof Player)) {
                                    MainMIDlet.showMessage("复活技能只能给人使用");
                                    valid = false;
                                } else {
                                    useItemOn();
                                }

                                if (!valid) {
                                    return false;
                                }
                            } else {

                                // State 1 (plain attack) only needs some unit in the chosen slot.
                                Npc[] p;
                                int cur;
                                if (cursor <= 8) {
                                    p = obsy;
                                    cur = cursor;
                                } else {
                                    p = enemy;
                                    cur = cursor - 9;
                                }

                                if (p[cur] == null) {
                                    return false;
                                }

                                issueAttackAt();
                            }

                            // After a confirmed choice the vbac widget is hidden again.
                            setAmbientLoop(false);

                            break;

                        // Cancel returns to the command menu without sending anything.
                        case 64:
                            setState(0);

                            setAmbientLoop(false);
                            break;

                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
        return false;
    }

    /**
     * Returns true, after showing why, when the slot breaks the useob rule: own must be the
     * actor's own slot and frien must not be. Other values always pass.
     */
    private boolean checkItemTarget(String use, int i) {
        if ("own".equals(use)) {
            if (side == 0 && i != oper) {
                MainMIDlet.showMessage("该操作只能选中自己");
                return true;
            } else if (side == 1 && i != oper + 4) {
                MainMIDlet.showMessage("该操作只能选中自己");
                return true;
            }

        } else if ("frien".equals(use)) {
            if (side == 0 && i == oper) {
                MainMIDlet.showMessage("该操作不能选中自己");
                return true;
            } else if (side == 1 && i == oper + 4) {
                MainMIDlet.showMessage("该操作不能选中自己");
                return true;
            }
        }
        return false;
    }

    /**
     * 点击格子选择目标
     *
     * @param key    int
     * @param type   byte
     * @param xPlace int
     * @param yPlace int
     * @return boolean
     */
    public boolean pointerEvent(int key, byte type, int xPlace, int yPlace) {
        // Taps (type 21) pick a grid cell and then confirm it through keyEvent with key 16. Only
        // the half of the grid the cursor is already on is tested; taps outside its columns or the
        // row band are ignored.
        if (type == 21) {

            if (ended) return false;

            // Vertical band: from one row above yDieu[0] to yDieu[3]; with rows 120 to 300 and
            // spacing 60 that is y 60 to 300.
            if (yPlace < (yDieu[0] - cellSpacing) || yPlace > yDieu[3]) return false;

            // 列序号
            int mirrorFlag = 0;

            // 是否落在格子区域外
            int placeType;
            int[] mirrorKy = new int[2];

            // This side: accepted x runs from boundary[1] - 25 to boundary[0] + 25. With boundary
            // {210, 160}, x above 135 and below 185 picks column 1 (slots 4 to 7) and the rest up
            // to 235 column 0 (slots 0 to 3).
            if (cursor < 9) {
                mirrorKy[0] = boundary[0] + 25;
                mirrorKy[1] = boundary[1] - 25;

                if (xPlace <= mirrorKy[0] && xPlace >= mirrorKy[1]) {
                    placeType = 0;
                } else {
                    placeType = 1;
                }

                if (placeType == 0) {
                    if (xPlace > mirrorKy[1] && xPlace < (boundary[1] + 25)) {
                        mirrorFlag = 1;
                    } else {
                        mirrorFlag = 0;
                    }
                }
            } else {
                // Other side: accepted x runs from boundary1[0] - 50 to boundary1[1] + 25; with
                // {30, 80} that is -20 to 105, where x below 55 picks column 0 (slots 9 to 12) and
                // the rest column 1 (13 to 16).
                mirrorKy[0] = boundary1[0] - 50;
                mirrorKy[1] = boundary1[1] + 25;

                if (xPlace >= mirrorKy[0] && xPlace <= mirrorKy[1]) {
                    placeType = 0;
                } else {
                    placeType = 1;
                }

                if (placeType == 0) {
                    if (xPlace > mirrorKy[0] && xPlace < (boundary1[0] + 25)) {
                        mirrorFlag = 0;
                    } else {
                        mirrorFlag = 1;
                    }
                }
            }

            if (placeType != 0) {
                return false;
            }

            int lastY = 0;
            // The row is the first yDieu entry the tap lies above: with rows 120, 180, 240 and
            // 300, y 200 gives row 2.
            for (int i = 0; i < yDieu.length; i++) {
                if (yPlace < yDieu[i]) {
                    lastY = i;
                    break;
                }
            }

            // Slot = column × 4 + row, plus 9 on the other side: column 1, row 2 there gives 15.
            if (cursor < 9) {
                cursor = (mirrorFlag << 2) + lastY;
            } else {
                cursor = 9 + (mirrorFlag << 2) + lastY;
            }

            // A simulated confirm key, so a tap runs the same checks and sending as a key press.
            keyEvent(0, (byte) 10, 16);
            return false;
        }
        return false;
    }

    /**
     * Enters a screen state and sets up its cursor. After the battle, menu and selection states
     * become 2 instead.
     */
    public void setState(int state) {
        if (ended) {

            switch (state) {
                case 0:
                case 1:
                case 4:
                case 5:
                case 6:
                case 7:
                    state = 2;
                    break;
                default:
                    break;
            }
            this.state = state;
            return;
        }

        switch (state) {
            // The menu state clears all pending item and skill choices for both character and pet.
            case 0:
                skillSelf = null;
                jbSelf = null;
                pagSelf = 0;
                skillEnemy = null;
                jbEnemy = null;
                pagEnemy = 0;
                this.state = state; // 先置状态再显示指令框: 按键在别的线程, 见到指令框就会改状态
                showCommandMenu();
                return;
            // Attack selection starts on the first living enemy and shows vbac.
            case 1:
                cursor = firstAlive(9);
                setAmbientLoop(true);
                break;
            case 4:
                // 捕捉：选中第一个活着的敌方单位
                cursor = firstAlive(9);
                break;
            // State 5 starts on the first living ally.
            case 5:
                cursor = firstAlive(0);
                break;
            // Item and skill selection start where their useob rule points, through
            // selectTargetFor.
            case 6:
                BagEntry jn = side == 0 ? jbSelf : jbEnemy;
                String s = ((ItemInfo) jn.getItem()).getString2("useob");
                selectTargetFor(s);
                break;
            case 7:
                GameObject card = side == 0 ? skillSelf : skillEnemy;
                selectTargetFor(card.getString2("useob"));
                break;
            default:
                break;
        }

        this.state = state;
    }

    /**
     * 按使用对象设置初始光标位置
     *
     * @param useob
     */
    private void selectTargetFor(String useob) {
        // enemy goes to the first living enemy, own to the actor's own slot, and frien or anything
        // else to the first living ally.
        if ("enemy".equals(useob)) {
            cursor = firstAlive(9);
        } else if ("frien".equals(useob)) {
            cursor = firstAlive(0);
        } else if ("own".equals(useob)) {
            cursor = side == 0 ? oper : oper + 4;
        } else {
            cursor = firstAlive(0);
        }
    }

    /**
     * Shows the menu for the current point of the turn: in auto battle the zdba panel, otherwise
     * rome while cose is null, then peme if the pet lives. If the pet is dead after the character
     * has chosen, no menu is shown.
     */
    public void showCommandMenu() {

        if (ended) return;

        if (inBattle) {
            // The panel is detached from any parent and registered once; zdbaPanel stays set until
            // auto battle stops.
            if (null == zdbaPanel) {
                zdbaPanel = BattleController.battleScreen.getItem((Object) "zdba");
                if (zdbaPanel.isShown()) zdbaPanel.removeFromParent();
                BattleController.battleScreen.registerChild(zdbaPanel);
            }

            // With isStatusA the text is batt_zdro1 without a count; otherwise batt_zdro gets 20 -
            // pendingCount, so after 5 automatic turns it shows 15.
            if (Player.mainPlayer.isStatusA()) {
                ((FlowLayout) zdbaPanel.findByName("desc")).setText(UiManager.formatString("batt_zdro1", (Object[]) null));
                return;
            }
            ((FlowLayout) zdbaPanel.findByName("desc")).setText(UiManager.formatString("batt_zdro", new Object[]{(20 - BattleController.pendingCount) + ""}));
            return;
        }

        // 人物尚未下指令
        if (cose == null) {
            side = 0;
            Widget menu = BattleController.battleScreen.getItem((Object) "rome");
            BattleController.battleScreen.registerChild(menu);
            return;
        }

        // The pet menu also sets side to 1, so the next command builds cose1.
        if (obsy[oper + 4] != null && obsy[oper + 4].getHp() > 0) {
            side = 1;
            Widget dutta = BattleController.battleScreen.getItem((Object) "peme");
            BattleController.battleScreen.registerChild(dutta);
        }
    }

    /**
     * 主人或者宠物
     *
     * @return
     */
    public int getSide() {
        return side;
    }

    /**
     * Stores the chosen bag page and entry for the acting side and sets the entry's num to 1, one
     * unit per use.
     */
    public void setItem(short pag, BagEntry jb) {
        if (side == 0) {
            pagSelf = pag;
            jbSelf = jb;
            jbSelf.setInt("num", 1);
        } else {
            pagEnemy = pag;
            jbEnemy = jb;
            jbEnemy.setInt("num", 1);
        }
    }

    public void setSkillCard(ItemInfo card) {

        if (side == 0) {
            skillSelf = card;
        } else {
            skillEnemy = card;
        }
    }

    /**
     * False for a null card; otherwise the result of BattleManager.canAffordSkill for the
     * character's unit.
     */
    public boolean canCastOnOwn(ItemInfo card) {
        if (card == null) return false;
        return BattleManager.canAffordSkill(card, obsy[oper]);
    }

    /**
     * Same check for the unit in the pet slot, oper + 4.
     */
    public boolean canCastOnAlly(ItemInfo card) {
        return BattleManager.canAffordSkill(card, obsy[oper + 4]);
    }

    /**
     * Shows or hides the vbac widget of whatever screen is current; a screen without it is
     * ignored.
     */
    public static void setAmbientLoop(boolean b) {
        Widget bu = UiManager.getCurrentScreen().getItem("vbac");
        if (bu != null) bu.setVisible(b);
    }

    /**
     * Draw order: map, round number, countdown and HUD (skipped after the battle), side
     * animations, both unit grids, selection cursor, summon and group effects, bubbles, then chat.
     */
    public void paint(int layer, Graphics g, int x, int y) {
        g.setFont(Constants.defaultFont);
        // 绘制当前地图背景
        Game.instance.getMap().paint(g);

        // 回合数
        if (BJFT != null) {
            // The round is shown with at least two digits: 7 becomes 07, 12 stays 12.
            BJFT.draw(g, (round >= 10 ? (round + "") : ("0" + round)));
        }

        if (!ended) {

            // 倒计时
            if (Gthuancd >= 0 && JuDie != null)
                JuDie.draw(g, (Gthuancd >= 10 ? (Gthuancd + "") : ("0" + Gthuancd)));

            // 人物和宠物的头像与属性条
            if (obsy != null) {
                // The character HUD needs both the panel and a unit in slot oper; each bar is cut
                // to Game.scaleBar(value, max, width) pixels of its image.
                if (BattleController.instance.rootPanel != null && obsy[oper] != null) {
                    BattleController.instance.rootPanel.paintClipped(g);

                    if (Player.mainPlayer.headImage != null)
                        GraphicsUtil.drawImage(g, Player.mainPlayer.headImage, 0, BattleController.instance.rootHanmt.getLeft() + (BattleController.instance.rootHanmt.getWidth2() >> 1), BattleController.instance.rootHanmt.getTop() + (BattleController.instance.rootHanmt.getHeight2() >> 1), 3);

                    int pos = BattleController.instance.rootHpc.getWidth2();
                    int cur = obsy[oper].getHp();
                    int max = obsy[oper].getMaxHp();
                    g.drawRegion(Game.hpBar, 0, 0, Game.scaleBar(cur, max, pos), Game.hpBar.getHeight(), 0, BattleController.instance.rootHpc.getLeft(), BattleController.instance.rootHpc.getTop(), 20);

                    pos = BattleController.instance.rootMpc.getWidth2();
                    cur = obsy[oper].getMp();
                    max = obsy[oper].getMaxMp();
                    g.drawRegion(Game.mpBar, 0, 0, Game.scaleBar(cur, max, pos), Game.mpBar.getHeight(), 0, BattleController.instance.rootMpc.getLeft(), BattleController.instance.rootMpc.getTop(), 20);

                    pos = BattleController.instance.rootExpc.getWidth2();
                    long goods = Player.mainPlayer.getExp();
                    long nextErp = Player.mainPlayer.getMaxExp();
                    g.drawRegion(Game.expBar, 0, 0, Game.scaleBar(goods, nextErp, pos), Game.expBar.getHeight(), 0, BattleController.instance.rootExpc.getLeft(), BattleController.instance.rootExpc.getTop(), 20);

                    BitmapFont node = ((Label) BattleController.instance.rootLevc).getRenderer();
                    if (node != null) {
                        node.drawAligned(g, Player.mainPlayer.getGrade2() + "", BattleController.instance.rootLevc.getLeft() + (BattleController.instance.rootLevc.width >> 1), BattleController.instance.rootLevc.getTop() + (BattleController.instance.rootLevc.height >> 1), 3);
                    }
                }

                if (Player.mainPlayer.getActiveMount() != null && GameState.instance.petInfo != null) {
                    // An empty pet slot draws with hp and mp of 1, while the maxima come from the
                    // active mount.
                    int cur = obsy[oper + 4] == null ? 1 : obsy[oper + 4].getHp();
                    int cap = obsy[oper + 4] == null ? 1 : obsy[oper + 4].getMp();
                    BattleController.instance.petPanel.paintClipped(g);

                    int pos = BattleController.instance.petHpc.getWidth2();
                    int max = Player.mainPlayer.getActiveMount().getMaxHp();
                    g.drawRegion(Game.otherHpBar, 0, 0, Game.scaleBar(cur, max, pos), Game.otherHpBar.getHeight(), 0, BattleController.instance.petHpc.getLeft(), BattleController.instance.petHpc.getTop(), 20);

                    pos = BattleController.instance.petMpc.getWidth2();
                    max = Player.mainPlayer.getActiveMount().getMaxMp();
                    g.drawRegion(Game.otherMpBar, 0, 0, Game.scaleBar(cap, max, pos), Game.otherMpBar.getHeight(), 0, BattleController.instance.petMpc.getLeft(), BattleController.instance.petMpc.getTop(), 20);

                    pos = BattleController.instance.petExpc.getWidth2();
                    long goodsCare = Player.mainPlayer.getActiveMount().getExp();
                    long nextTime = Player.mainPlayer.getActiveMount().getMaxExp();
                    g.drawRegion(Game.otherExpBar, 0, 0, Game.scaleBar(goodsCare, nextTime, pos), Game.otherExpBar.getHeight(), 0, BattleController.instance.petExpc.getLeft(), BattleController.instance.petExpc.getTop(), 20);

                    BitmapFont node = ((Label) BattleController.instance.petLevc).getRenderer();
                    if (node != null) {
                        node.drawAligned(g, Player.mainPlayer.getActiveMount().getGrade2() + "", BattleController.instance.petLevc.getLeft() + (BattleController.instance.petLevc.width >> 1), BattleController.instance.petLevc.getTop() + (BattleController.instance.petLevc.height >> 1), 3);
                    }
                }
            }
        }

        if (leftAnim != null) {
            leftAnim.update();
            leftAnim.paint(g, nameAreaPos[0], nameAreaPos[1]);
        }
        if (rightAnim != null) {
            rightAnim.update();
            rightAnim.paint(g, nameAreaPos1[0], nameAreaPos1[1]);
        }

        // 行动方后绘制，显示在上层
        if (mode < 9) {
            // paintBottomRow draws the other side and paintTopRow this side; mode holds the actor
            // slot of the last action read.
            paintBottomRow(g);
            paintTopRow(g);
        } else {
            paintTopRow(g);
            paintBottomRow(g);
        }

        switch (state) {
            case 1:
            case 4:
            case 5:
            case 6:
            case 7:
                // The cursor animation hovers 20 px above the selected cell in every selection
                // state.
                int[] target = getCellPos(cursor);
                cursorAnim.paint(g, target[0], target[1] - 20);
                break;
            default:
                break;
        }

        // 召唤特效
        if (callEffect != null) {
            // actionPlan[0][0] holds the summon slot while callEffect exists.
            int[] cell = getCellPos(actionPlan[0][0]);
            callEffect.paint(g, cell[0], cell[1]);
        }

        // 多目标攻击特效
        if (attackEffect != null) {
            int[] epos;

            // The group effect goes to nameAreaPos when the first target's facing is below 9, else
            // nameAreaPos1, with the choice swapped when mirrored.
            if (mirrored) {
                epos = targetUnits[0].facing < 9 ? nameAreaPos1 : nameAreaPos;
            } else {
                epos = targetUnits[0].facing < 9 ? nameAreaPos : nameAreaPos1;
            }

            attackEffect.paint(g, epos[0], epos[1]);
        }

        paintEffects(g);

        Game.paintChat(g);
    }

    /**
     * Cell centre for a slot: slots up to 8 use boundary, higher ones boundary1, where (pos - 1) %
     * 8 equals (pos - 9) % 8. Slot 5 gives boundary[1] and row 1; slot 14 gives boundary1[1] and
     * row 1.
     */
    private int[] getCellPos(int pos) {

        int[] horizontal = pos <= 8 ? boundary : boundary1;

        int left = horizontal[0];
        int right = horizontal[1];

        int x = (pos <= 8 ? (pos % 8 < 4 ? left : right) : ((pos - 1) % 8 < 4 ? left : right));

        int y = pos <= 8 ? pos % 4 : (pos - 1) % 4;

        return new int[]{x, yDieu[y]};
    }

    /**
     * Packet (9, 9) with only the side byte, following the same character and pet pattern as the
     * other commands.
     */
    public void sendPlainCommand() {
        switch (side) {
            case 0:
                BattleController.pendingIndex = 2;
                BattleController.skillSlot = 9;
                cose = pool.createPacket((byte) 9, (byte) 9).writeByte(0).setBlocking(false);
                if (hasOwnPet()) {
                    if (!PVM) cose.send();
                    setState(8);
                    showCommandMenu();
                } else {
                    if (PVM) {
                        sendCommands(cose, null);
                    } else {
                        cose.send();
                    }
                    setState(2);
                    Gthuancd = -1;
                }
                break;

            case 1:
                BattleController.stateFlag = 2;
                BattleController.petSlot = 9;
                cose1 = MainMIDlet.connection.createPacket((byte) 9, (byte) 9).writeByte(1).setBlocking(false);
                if (PVM) {
                    sendCommands(cose, cose1);
                } else {
                    cose1.send();
                }
                setState(2);
                Gthuancd = -1;
                break;

            default:
                break;
        }
    }

    /**
     * Summon order: packet (9, 7) with the chosen id, kept in selectedSkill for case 12. Only the
     * character (side 0) sends it.
     */
    public void issueSpawn(int selectedSkill) {
        switch (side) {
            case 0:
                BattleController.pendingIndex = 2;
                BattleController.skillSlot = 9;
                cose = pool.createPacket((byte) 9, (byte) 7).writeInt(selectedSkill).setBlocking(false);
                this.selectedSkill = selectedSkill;
                if (hasOwnPet()) {
                    if (!PVM) cose.send();
                    setState(8);
                    showCommandMenu();
                } else {
                    if (PVM) {
                        sendCommands(cose, null);
                    } else {
                        cose.send();
                    }
                    setState(2);
                    Gthuancd = -1;
                }
                break;

            default:
                break;
        }
    }

    /**
     * 防御
     */
    public void defend() {
        // Defend: packet (9, 8) with the side byte. frameCount 1 on the actor is passed to
        // BattleManager in PVM, and pendingIndex or stateFlag 8 makes auto battle repeat it.
        switch (side) {
            case 0:

                BattleController.pendingIndex = 8;
                obsy[oper].frameCount = 1;

                cose = pool.createPacket((byte) 9, (byte) 8).writeByte(0).setBlocking(false);

                if (hasOwnPet()) {
                    if (!PVM) cose.send();
                    setState(8);
                    showCommandMenu();
                } else {
                    if (PVM) {
                        sendCommands(cose, null);
                    } else {
                        cose.send();
                    }
                    setState(2);
                    Gthuancd = -1;
                }
                break;

            case 1:

                BattleController.stateFlag = 8;
                obsy[oper + 4].frameCount = 1;

                cose1 = MainMIDlet.connection.createPacket((byte) 9, (byte) 8).writeByte(1).setBlocking(false);

                if (PVM) {
                    sendCommands(cose, cose1);
                } else {
                    cose1.send();
                }
                setState(2);
                Gthuancd = -1;
                break;

            default:
                break;
        }
    }

    /**
     * 记录当前光标选中的目标
     */
    private void syncSelection() {
        // Remembers the cursor as the auto-battle target: skillSlot for the character, petSlot for
        // the pet while it lives.
        if (this.side == 0) {
            BattleController.skillSlot = cursor;
        } else if (hasOwnPet()) {
            BattleController.petSlot = cursor;
        }
    }

    /**
     * Turns a cursor slot into the slot number sent to the server, the unit's facing. An empty
     * slot first moves cursor to the first living unit of that side, which must then exist.
     */
    private byte resolveTarget(int position) {

        if (position < 9) {
            if (obsy[cursor] == null) cursor = firstAlive(0);
            position = obsy[cursor].facing;
        } else {
            if (enemy[cursor - 9] == null) cursor = firstAlive(9);
            position = enemy[cursor - 9].facing;
        }

        return (byte) position;
    }

    /**
     * Plain attack on the cursor's unit: packet (9, 2) with side byte and target slot; the cursor
     * is recorded first so auto battle can repeat it.
     */
    private void issueAttackAt() {

        syncSelection();

        byte targetPos = resolveTarget(cursor);

        switch (side) {
            case 0:
                BattleController.pendingIndex = 2;

                cose = pool.createPacket((byte) 9, (byte) 2).writeByte(0).writeByte((byte) targetPos).setBlocking(false);

                if (hasOwnPet()) {
                    if (!PVM) cose.send();
                    setState(8);
                    showCommandMenu();
                } else {
                    if (PVM) {
                        sendCommands(cose, null);
                    } else {
                        cose.send();
                    }
                    Gthuancd = -1;
                    setState(2);
                }
                break;

            case 1:

                BattleController.stateFlag = 2;
                cose1 = MainMIDlet.connection.createPacket((byte) 9, (byte) 2).writeByte(1).writeByte((byte) targetPos).setBlocking(false);

                if (PVM) {
                    sendCommands(cose, cose1);
                } else {
                    cose1.send();
                }
                Gthuancd = -1;
                setState(2);
                break;

            default:
                break;
        }
    }

    /**
     * 捕捉宠物
     *
     * @return boolean
     */
    private boolean tryCatchPet() {
        // Checks a catch on the cursor's enemy: at least 10 mp, a living monster with nonzero cbz,
        // a cgrad not above the player's grade, and room among companions counting this battle's
        // catches. On failure it shows why, or in auto battle falls back to a skill (isStatusA and
        // isStatusC) or an attack. Returns true only when packet (9, 5) was built.
        cursor = resolveTarget(cursor);

        syncSelection();

        Npc act = enemy[cursor - 9];

        // 判断魔法不够、目标无效、宠物栏放不下和怪物等级高于本人
        if (obsy[oper].getMp() < 10) {
            if (BattleScene.inBattle) {
                if (Player.mainPlayer.isStatusA() && Player.mainPlayer.isStatusC()) {
                    useCardOnTarget();
                } else {
                    issueAttackAt();
                }
            } else {
                MainMIDlet.showMessage("人物魔法不够");
            }
            return false;
        } else if (act == null || act.getHp() <= 0) {

            if (BattleScene.inBattle) {
                if (Player.mainPlayer.isStatusA() && Player.mainPlayer.isStatusC()) {
                    useCardOnTarget();
                } else {
                    issueAttackAt();
                }
            } else {
                MainMIDlet.showMessage("怪物为空和血少");
            }
            return false;
        } else {
            if (!act.getSelf().isNamed("mnst")) {

                if (BattleScene.inBattle) {
                    if (Player.mainPlayer.isStatusA() && Player.mainPlayer.isStatusC()) {
                        useCardOnTarget();
                    } else {
                        issueAttackAt();
                    }
                } else {
                    MainMIDlet.showMessage("不是怪物");
                }

                return false;
            } else if (act.getSelf().getInt2("cbz") == 0) {

                if (BattleScene.inBattle) {
                    if (Player.mainPlayer.isStatusA() && Player.mainPlayer.isStatusC()) {
                        useCardOnTarget();
                    } else {
                        issueAttackAt();
                    }
                } else {
                    MainMIDlet.showMessage("不能被捕捉");
                }

                return false;
            } else if (act.getSelf().getShort("cgrad") > Player.mainPlayer.getInt2("grade")) {

                if (BattleScene.inBattle) {
                    if (Player.mainPlayer.isStatusA() && Player.mainPlayer.isStatusC()) {
                        useCardOnTarget();
                    } else {
                        issueAttackAt();
                    }
                } else {
                    MainMIDlet.showMessage("怪物等级比自己高");
                }

                return false;
            } else {
                // 已有宠物数量加上本场捕捉数量
                if (Player.mainPlayer.companions.size() + petCount >= Player.mainPlayer.getInt2("peba")) {

                    // Example: 4 companions plus 1 catch this battle against a peba of 5 counts as
                    // full.
                    if (BattleScene.inBattle) {
                        if (Player.mainPlayer.isStatusA() && Player.mainPlayer.isStatusC()) {
                            useCardOnTarget();
                        } else {
                            issueAttackAt();
                        }
                    } else {
                        MainMIDlet.showMessage("宠物栏不够");
                    }

                    return false;
                } else {

                    byte targetPos = resolveTarget(cursor);
                    switch (side) {
                        case 0:

                            BattleController.pendingIndex = 5;
                            // stat8 1 is passed to BattleManager's round simulation in PVM.
                            obsy[oper].stat8 = 1;
                            cose = pool.createPacket((byte) 9, (byte) 5).writeByte((byte) targetPos).setBlocking(false);

                            if (hasOwnPet()) {
                                if (!PVM) cose.send();
                                setState(8);
                                showCommandMenu();
                            } else {
                                if (PVM) {
                                    sendCommands(cose, null);
                                } else {
                                    cose.send();
                                }
                                setState(2);
                                Gthuancd = -1;
                            }
                            break;

                        default:
                            break;
                    }
                    return true;
                }
            }
        }
    }

    /**
     * 对选中目标使用技能
     */
    private void useItemOn() {
        // Skill use: packet (9, 3) with side, skill id and target slot. It remembers the skill and
        // pendingIndex or stateFlag 3 for auto battle; in PVM BattleManager.applyPreemptiveSkill
        // runs on the caster first.
        byte targetPos = resolveTarget(cursor);
        switch (side) {
            case 0:

                BattleController.itemSlot = skillSelf;
                BattleController.pendingIndex = 3;
                if (PVM) {
                    BattleManager.applyPreemptiveSkill(obsy[oper], skillSelf);
                }
                cose = pool.createPacket((byte) 9, (byte) 3).writeByte(0).writeInt(skillSelf.getId()).writeShort((short) targetPos).setBlocking(false);

                if (hasOwnPet()) {
                    if (!PVM) cose.send();
                    setState(8);
                    showCommandMenu();
                } else {
                    if (PVM) {
                        sendCommands(cose, null);
                    } else {
                        cose.send();
                    }
                    setState(2);
                    Gthuancd = -1;
                }
                return;

            case 1:

                BattleController.selection = skillEnemy;
                BattleController.stateFlag = 3;

                if (PVM) {
                    BattleManager.applyPreemptiveSkill(obsy[oper + 4], skillEnemy);
                }

                cose1 = pool.createPacket((byte) 9, (byte) 3).writeByte(1).writeInt(skillEnemy.getId()).writeShort((short) targetPos).setBlocking(false);

                if (PVM) {
                    sendCommands(cose, cose1);
                } else {
                    cose1.send();
                }
                setState(2);
                Gthuancd = -1;

                return;

            default:
                break;
        }
    }

    /**
     * Opens baup on page 0 and enables pag3 only when PetPanel reports a pet.
     */
    public static void showBattleUpPanel() {
        Widget bu = MainMIDlet.openPanel("baup", new DataNode());
        ActionWidget page = (ActionWidget) bu.findByName("pag0");
        page.activate();
        ((ActionWidget) bu.findByName("pag3")).setEnabled(PetPanel.hasAnyPet());
        BattleController.instance.pageIndex = 0;
    }

    /**
     * 填充技能列表
     */
    public void fillCardList() {
        // Fills pali with the character's item bag (side 0) or the active mount's skills (side 1),
        // then pads with empty ItemInfo entries up to 30: 12 entries get 18 blanks, and more than
        // 30 are all listed.
        Widget bu = MainMIDlet.openPanel("baus", new DataNode());
        FlowContainer pali = (FlowContainer) bu.findByName("pali");

        pali.clear();

        int count = 0;
        if (side == 0) {

            IntMap fd = Player.mainPlayer.itemBag;
            count = fd.size();
            for (int i = 0; i < count; i++) {
                pali.addItem((ItemInfo) fd.getByIndex(i));
            }
            if (frozen)
                firstCard = (ItemInfo) fd.getByIndex(0);

        } else {
            Ghost p = Player.mainPlayer.getActiveMount();

            if (p != null) {
                IntMap fd = p.getSkillMap();
                count = fd.size();
                for (int i = 0; i < count; i++) {
                    pali.addItem((ItemInfo) fd.getByIndex(i));
                }
            }
        }
        if (count < 30) {
            for (int i = count; i < 30; i++) {
                pali.addItem(new ItemInfo());
            }
        }
    }

    /**
     * 本地模拟指令结果并推入请求池
     */
    private void sendCommands(Packet op, Packet paramPacket) {
        // Local simulation: the character's packet, plus the pet's if given, go to
        // BattleManager.runBattleRound with the stat7, frameCount and stat8 flags of both; the
        // packets it returns are queued with addOps and handled like server replies. An empty pet
        // slot contributes 0 flags.
        Packet[] arrayOfPacket = (paramPacket == null) ? new Packet[]{op} : new Packet[]{op, paramPacket};
        int j = (this.obsy[(this.oper + 4)] == null) ? 0 : this.obsy[(this.oper + 4)].stat7;
        int l = (this.obsy[(this.oper + 4)] == null) ? 0 : this.obsy[(this.oper + 4)].frameCount;
        addOps(BattleManager.runBattleRound(this.obsy[(this.oper + 4)], this.enemy, arrayOfPacket,
                new int[]{this.obsy[this.oper].stat7, j}, new int[]{this.obsy[this.oper].frameCount, l},
                this.obsy[this.oper].stat8));
    }

    /**
     * Both handlers decline every packet.
     */
    public boolean handleRequest(Packet packet) {
        return false;
    }

    public boolean handlePacket(Packet packet) {
        return false;
    }

    /**
     * 绘制单位特效
     */
    private void paintEffects(Graphics paramGraphics) {
        // Draws speech and shout bubbles after all units so they stay on top; nothing is drawn
        // unless both grids exist.
        if ((this.obsy == null) || (this.enemy == null))
            return;

        // slotOrder goes row by row from the top and left to right on screen: other side column 0
        // then 1, then this side column 1 then 0 (column 0 lies further right), so later bubbles
        // overlap earlier ones.
        for (int i = 0; i < this.slotOrder.length; ++i)
        {
            Npc localBaseActor = unitAt(this.slotOrder[i]);
            if (localBaseActor == null)
                continue;
            localBaseActor.drawTalkBubble(paramGraphics);
            localBaseActor.drawShoutBubble(paramGraphics);
        }
    }

    /**
     * 绘制我方单位
     *
     * @param g Graphics
     */
    private void paintTopRow(Graphics g) {
        // This side's units: sprite, hp bar, name (not after the battle), overlays and status
        // effects, plus the ready image 70 px above a Player marked active.
        if (obsy == null) return;
        for (int i = 0; i < 9; i++) {
            if (i == 8) continue;
            if (obsy[i] == null) continue;
            obsy[i].getSprite().paintAt(g);
            obsy[i].drawHpBar(g, obsy[i].getSpriteX(), obsy[i].getSpriteY());
            if (!ended) obsy[i].drawName(g, obsy[i].getSpriteX(), obsy[i].getSpriteY());

            obsy[i].drawOverlays(g);
            obsy[i].drawStatusEffects(g);

            // 已准备好的玩家
            if (obsy[i] instanceof Player && obsy[i].active) {
                GraphicsUtil.drawImage(g, ready, 0, obsy[i].getSpriteX(), obsy[i].getSpriteY() - 70, 33);
            }
        }
    }

    /**
     * 绘制敌方单位
     *
     * @param g Graphics
     */
    private void paintBottomRow(Graphics g) {
        // The other side's units, drawn like paintTopRow but without names or ready marks.
        if (enemy == null) return;
        for (int i = 0; i < 9; i++) {
            if (i == 8) continue;
            if (enemy[i] == null) continue;
            enemy[i].getSprite().paintAt(g);
            enemy[i].drawHpBar(g, enemy[i].getSpriteX(), enemy[i].getSpriteY());
            enemy[i].drawOverlays(g);
            enemy[i].drawStatusEffects(g);
        }
    }

    /**
     * 第一个活着的单位的位置
     *
     * @param which 0 我方  9 敌方
     * @return int
     */
    private int firstAlive(int which) {
        // Returns which + index of the first living unit, so 0 to 7 or 9 to 16; the last array
        // entry is never checked, and 0 is returned when no unit lives.
        Npc[] side_ = which < 9 ? this.obsy : this.enemy;

        int p = 0;

        int size = side_.length;

        for (int i = 0; i < size; i++) {
            if (i == (side_.length - 1)) continue;
            if (side_[i] == null) continue;

            if (side_[i].getHp() <= 0) continue;

            p = which + i;
            break;
        }

        return p;
    }

    /**
     * True when the pet slot beside the character holds a unit above 0 hp; decides whether a
     * character command waits for a pet command.
     */
    private boolean hasOwnPet() {
        if (obsy[oper + 4] != null && obsy[oper + 4].getHp() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Drops all queued packets without handling them.
     */
    public void clearPending() {
        pending.removeAllElements();
    }

    private void removeFirstOp() {
        if (this.pending.size() <= 0) return;
        pending.removeElementAt(0);
    }

    /**
     * Queues the non-null packets in order and clears BattleManager.battlePacket.
     */
    public void addOps(Packet[] vs) {

        for (int i = 0; i < vs.length; i++) {
            if (vs[i] == null) continue;
            pending.addElement(vs[i]);
        }
        if (BattleManager.battlePacket != null) BattleManager.battlePacket = null;
    }

    public boolean isPVM() {
        return PVM;
    }

    /**
     * Maps a slot to its unit: below 9 it indexes obsy, otherwise enemy at slot - 9, with no range
     * check.
     */
    private Npc unitAt(int i) {

        if (i < 9) {
            return obsy[i];
        } else {
            return enemy[i - 9];
        }
    }

    /**
     * The onStepped value used when a unit's hp reaches zero: 8 for Player units, 7 for all
     * others.
     */
    public static int getUnitRole(Npc actor) {
        return (actor instanceof Player ? 8 : 7);
    }

    /**
     * True if reserveCards holds the given key.
     */
    public boolean hasCardEffect(int pag) {
        return this.reserveCards.containsKey(new Integer(pag));
    }

    /**
     * Turns auto battle off: cancels task 2 on the current scene and clears the flag, panel and
     * counter. If the menu is already up, the 40-second countdown on task 1 starts and the menu is
     * refreshed; otherwise the next round reset does that.
     */
    public void stopAutoBattle() {

        WorkerThread.INC_WORKER.cancel(BattleScene.current, 2);

        BattleScene.inBattle = false;
        if (null != zdbaPanel) {
            zdbaPanel.removeFromParent();
            zdbaPanel = null;
        }
        BattleController.pendingCount = 0;

        if (state == 0) {
            this.Gthuancd = 40;
            WorkerThread.INC_WORKER.scheduleRepeating(this, 1, 0L, 1000L, 40000L);
            showCommandMenu();
        }
    }

    /**
     * One automatic turn, run when task 2's countdown ends: clears pending choices, sets auto
     * mode, counts the turn and repeats the remembered actions for the character and, if it lives,
     * the pet.
     */
    public void cancelTurn() {
        side = 0;
        if (!BattleScene.inBattle)
            WorkerThread.INC_WORKER.cancel(this, 1);
        this.Gthuancd = -1;
        this.skillSelf = null;
        this.jbSelf = null;
        this.skillEnemy = null;
        this.jbEnemy = null;
        BattleScene.inBattle = true;
        // At Integer.MAX_VALUE the counter restarts at 2 instead of overflowing.
        BattleController.pendingCount = (BattleController.pendingCount >= Integer.MAX_VALUE ? 1 : BattleController.pendingCount) + 1;
        autoAct();
        if (hasOwnPet()) {
            Widget dutta = BattleController.battleScreen.getItem((Object) "peme");
            dutta.removeFromParent();
            side = 1;
            autoAct();
        }
    }

    /**
     * 超时后自动攻击
     */
    private void setSideAndSelect() {
        // Default timeout action: attack the first living enemy.
        cursor = firstAlive(9);
        issueAttackAt();
        setAmbientLoop(false);
    }

    /**
     * Auto-battle skill repeat for the character: a remembered skill the character cannot afford
     * is dropped and an attack on the first living enemy is sent instead.
     */
    private void useCardOnTarget() {
        if (!canCastOnOwn(BattleController.itemSlot)) BattleController.itemSlot = null;

        if (BattleController.itemSlot == null) {
            cursor = firstAlive(9);
            BattleController.skillSlot = cursor;
            issueAttackAt();
            return;
        }

        // With isStatusA and isStatusC the target is chosen afresh from useob: own goes to the
        // character, frown or frien to the first ally, anything else to the first enemy. Otherwise
        // the remembered cursor is kept unless its slot is empty.
        if (BattleScene.inBattle && Player.mainPlayer.isStatusA() && Player.mainPlayer.isStatusC()) {
            String useob = BattleController.itemSlot.getString2("useob");
            if ("own".equals(useob)) {
                cursor = oper;
            } else if ("frown".equals(useob)) {
                cursor = firstAlive(0);
            } else if ("frien".equals(useob)) {
                cursor = firstAlive(0);
            } else {
                cursor = firstAlive(9);
            }
        } else if (cursor <= 8) {
            if (obsy[cursor] == null) {
                if ("own".equals(BattleController.itemSlot.getString2("useob"))) {
                    cursor = oper;
                } else {
                    cursor = firstAlive(0);
                }
            }
        } else if (enemy[cursor - 9] == null) {
            cursor = firstAlive(9);
        }
        setSkillCard(BattleController.itemSlot);

        syncSelection();

        useItemOn();
    }

    /**
     * 自动战斗时重复上一次的操作
     */
    private void autoAct() {
        // Repeats the remembered action for the current side: pendingIndex and skillSlot for the
        // character, stateFlag and petSlot for the pet. 2 attacks, 3 uses a skill, 5 catches
        // (character only), 8 defends; 0 means nothing remembered yet and becomes an attack on the
        // first living enemy.
        switch (side) {
            case 0:
                if (BattleScene.inBattle && Player.mainPlayer.isStatusA() && Player.mainPlayer.isStatusC()) {
                    // 有可捕捉的怪物时优先捕捉
                    boolean noMonsterLogUnit = false;
                    // With isStatusA and isStatusC, a monster whose stand name is by or bb is
                    // caught first; the previous action and target are saved in reserved1 and
                    // reserved2 unless the last action was already a catch.
                    for (int i = 0; i < enemy.length; i++) {
                        if (enemy[i] != null && enemy[i].isNamed("mnst")) {
                            if (enemy[i].getStandName().equals("by") || enemy[i].getStandName().equals("bb")) {
                                if (BattleController.pendingIndex != 5) {
                                    BattleController.reserved2 = BattleController.skillSlot;
                                    BattleController.reserved1 = BattleController.pendingIndex;
                                }
                                BattleController.skillSlot = enemy[i].facing;
                                BattleController.pendingIndex = 5;
                                noMonsterLogUnit = false;
                                break;
                            }
                            // Set for each monster without those stand names and reset by a later
                            // match, so it ends true only when monsters were seen and none
                            // matched.
                            noMonsterLogUnit = true;
                        }
                    }

                    // 还原捕捉前的操作
                    if (noMonsterLogUnit && BattleController.reserved1 != 0) {
                        BattleController.skillSlot = BattleController.reserved2;
                        BattleController.pendingIndex = BattleController.reserved1;
                        BattleController.reserved2 = 0;
                        BattleController.reserved1 = 0;
                    }
                }

                cursor = BattleController.skillSlot;

                if (BattleController.pendingIndex == 0) {
                    cursor = firstAlive(9);
                    BattleController.pendingIndex = 2;
                }
                BattleController.skillSlot = cursor;

                switch (BattleController.pendingIndex) {
                    case 2:
                        issueAttackAt();
                        break;
                    case 3:
                        useCardOnTarget();
                        break;
                    case 5:
                        tryCatchPet();
                        break;
                    case 8:
                        defend();
                        break;
                    default:
                        break;
                }
                setAmbientLoop(false);
                return;
            case 1:
                cursor = BattleController.petSlot;
                if (BattleController.stateFlag == 0) {
                    cursor = firstAlive(9);
                    BattleController.stateFlag = 2;
                }
                BattleController.petSlot = cursor;
                switch (BattleController.stateFlag) {
                    case 2:
                        issueAttackAt();
                        break;
                    case 3:
                        // The pet's remembered skill is dropped when canCastOnAlly rejects it, and
                        // the pet attacks the first living enemy instead.
                        if (!canCastOnAlly(BattleController.selection)) BattleController.selection = null;

                        if (BattleController.selection == null) {
                            cursor = firstAlive(9);
                            BattleController.petSlot = cursor;
                            issueAttackAt();
                            break;
                        }

                        // An empty remembered slot is replaced: own goes to the pet's slot oper +
                        // 4, anything else to the first living unit of that side.
                        if (cursor <= 8) {
                            if (obsy[cursor] == null) {
                                if ("own".equals(BattleController.selection.getString2("useob"))) {
                                    cursor = oper + 4;
                                } else {
                                    cursor = firstAlive(0);
                                }
                            }
                        } else if (enemy[cursor - 9] == null) {
                            cursor = firstAlive(9);
                        }
                        setSkillCard(BattleController.selection);
                        syncSelection();
                        useItemOn();
                        break;
                    case 8:
                        defend();
                        break;
                    default:
                        break;
                }
                setAmbientLoop(false);
                break;
            default:
                break;
        }
    }
}
