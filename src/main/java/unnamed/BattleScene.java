package unnamed;

import com.ea.product.CommandListener2;
import com.ea.product.MainMIDlet;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScene implements ActionListener, CommandListener2, KeyListener, MapLayer, GameListener {

    //*********************************************************
    // 静态区
    // 命令池
    private static MenuHost pool = MainMIDlet.menuHost;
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

    public static int p_width = 0;

    public static int p_height = 0;

    public static int roundFontX = 0;

    public static int roundFontY = 0;

    public static int timerFontX = 0;

    public static int timerFontY = 0;

    private int state = 0;

    // 人物和宠物的指令
    private PacketDummy cose;
    private PacketDummy cose1;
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
    private SkillItem skillSelf;
    private short pagSelf;
    private SkillBinding jbSelf;
    private SkillItem skillEnemy;
    private short pagEnemy;
    private SkillBinding jbEnemy;

    private int petCount = 0;

    //--------------------------------------------------------
    public Vector actorList;

    public Vector actorQueue;

    //--------------------------------------------------------
    public static boolean inBattle = false;

    private int cellSpacing;

    private boolean frozen = false;

    private SkillItem firstCard;

    private boolean ended = false;

    public IntMap selfStars;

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

    private boolean mirrored;

    private Animation leftAnim;

    private Animation rightAnim;

    private DataInputStream roundData;

    private int infoCount;

    private boolean waiting = false;

    private boolean attackDone = false;

    /**
     * 当前行走步骤
     */
    private int stepIndex;

    private int targetIndex;

    private boolean chaseActive = false;

    private boolean chaseDone = false;

    private Npc chaser;

    private Npc chased;

    private int selectedSkill;

    private PetFighter movingUnit;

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

    private Npc logic;

    private Npc[] targetUnits;

    private byte moveMode;

    private Element zdbaPanel;

    // 单位的绘制顺序
    private int[] slotOrder = { 9, 13, 4, 0, 10, 14, 5, 1, 11, 15, 6, 2, 12, 16, 7, 3 };

    private Vector pending;

    /**
     * 当前动画指代
     */
    private static byte phase = -1;

    public void setFrozen(boolean frozenValue) {
        frozen = frozenValue;
    }

    public SkillItem getFirstCard() {
        return firstCard;
    }

    public void setEnded(boolean endedValue) {
        ended = endedValue;

        Element ch1 = BattleController.get().getForm().findElement("ch1");

        Element ch2 = BattleController.get().getForm().findElement("ch2");

        if (ended) {
            if (null != ch1) ch1.setVisible(false);
            if (null != ch2) ch2.setVisible(false);
            inBattle = false;
            if (null != zdbaPanel) {
                zdbaPanel.close();
                zdbaPanel = null;
            }
            Element zdba = BattleController.instance.getForm().getElement((Object) "zdba");
            if (zdba.isOpen()) zdba.close();
            BattleController.autoRounds = 0;
            BattleController.instance.autoButton.setVisible(true);
        } else {
            if (null != ch1) ch1.setVisible(true);
            if (null != ch2) ch2.setVisible(true);
            BattleController.instance.autoButton.setVisible(false);
        }
    }

    public boolean isEnded() {
        return ended;
    }

    //--------------------------------------------------------
    public BattleScene(boolean pvC, short map) {
        PVM = pvC;
        round = map;

        //--------------------------------------------------------
        // 初始化编队坐标(x)
        boundary = new int[2];
        boundary[0] = p_width - (p_width / 3) + 50;
        boundary[1] = p_width - (p_width / 3);

        boundary1 = new int[2];
        boundary1[0] = p_width / 3 - 50;
        boundary1[1] = p_width / 3;

        //--------------------------------------------------------
        // 初始化编队坐标(y)
        yDieu = new int[4];

        yDieu[0] = ((p_height - 20) / 5 * 2);
        yDieu[1] = ((p_height - 20) / 5 * 3);
        yDieu[2] = ((p_height - 20) / 5 * 4);
        yDieu[3] = ((p_height - 20) / 5 * 5);

        //--------------------------------------------------------
        nameAreaPos = new int[2];
        nameAreaPos[0] = p_width - (p_width / 3) + 25;
        nameAreaPos[1] = ((p_height - 20) / 5 * 3);

        nameAreaPos1 = new int[2];
        nameAreaPos1[0] = p_width / 3 - 25;
        nameAreaPos1[1] = ((p_height - 20) / 5 * 3);
        //--------------------------------------------------------

        cellSpacing = (p_height - 20) / 5;

        setAmbientLoop(false);

        pending = new Vector();

        selfStars = new IntMap();

        petCount = 0;

        actorList = new Vector();

        actorQueue = new Vector();

        //--------------------------------------------------------
        // 战斗主界面背景图片
        if (battleBackground == null)
            battleBackground = ResourceCache.instance.load("ba_bj_s.cpng").getImage();

        if (ready == null)
            ready = ResourceCache.instance.load("ba_ok.cpng").getImage();

        if (cursorAnim == null)
            cursorAnim = (Animation) ResourceCache.instance.load("hand.anmt");

        if (BJFT == null) {
            BJFT = (BitmapFont) ResourceCache.instance.load("ba_hh.patn");
            BJFT.setPosition(roundFontX, roundFontY);
            BJFT.setAnchor(3);
        }

        if (JuDie == null) {
            JuDie = (BitmapFont) ResourceCache.instance.load("ba_sj.patn");
            JuDie.setPosition(timerFontX, timerFontY);
            JuDie.setAnchor(3);
        }

        if (RIGHTD == null)
            RIGHTD = (BitmapFont) ResourceCache.instance.load("ri_lel.patn");
    }

    public void scheduleTurn() {
        Preferences.instance.start(this, 0);
        if (ended) return;

        if (BattleController.autoRounds > 0) {
            Gthuancd = 3;
            Preferences.instance.startRepeat(this, 2, 0L, 1000L, 3);
        } else {
            Gthuancd = 40;
            Preferences.instance.startRepeat(this, 1, 0L, 1000L, 40);
        }
    }

    public void refreshSlots() {
        BattleManager.updateSlots(enemy, obsy[oper], obsy[oper + 4]);
    }

    /**
     * 读取队员和敌人的位置，初始化位置
     *
     * @param self  我方单位
     * @param enemy 敌方单位
     */
    public void initFormation(Npc[] self, Npc[] enemy, boolean p) {
        obsy = new Npc[9];
        for (int i = 0; i < 9; i++) {
            if (i == 8) continue;
            if (self[i] == null) continue;

            obsy[i] = self[i];

            int x = (i < 4 ? boundary[0] : boundary[1]);

            // 设置初始坐标
            obsy[i].getSprite().setSize(eachLocaOfXFor, eachLocaOfXFor);
            obsy[i].getSprite().setPosition(x, yDieu[i % 4]);
            obsy[i].getSprite().setLayer((byte) 4);
            obsy[i].getSprite().setListener((SpriteListener) null);
            obsy[i].homeX = x;
            obsy[i].homeY = yDieu[i % 4];

            if (!obsy[i].hasTag("mnst")) {
                obsy[i].getHp();
            }

            if (obsy[i].getId() == GameData.mainPlayer.getId() && obsy[i].hasTag("brle")) {
                oper = i;
            }
        }

        if (obsy[oper + 4] != null) {
            int pagId = obsy[oper + 4].getId();

            selfStars.put(new Integer(pagId), new int[]{obsy[oper + 4].getHp(), obsy[oper + 4].getMp()});

            BattleController.instance.petIcon.setImage(GameData.mainPlayer.getPet() == null ? null : GameData.mainPlayer.getPet().getPortrait());
        }

        if (PVM) {
            int slot = obsy[oper].slot;
            GameData.mainPlayer.prepareBattle();
            GameData.mainPlayer.useLocalState();
            GameData.mainPlayer.copyFrom(obsy[oper]);
            obsy[oper].slot = slot;
            if (obsy[oper + 4] != null) {
                int petSlot = obsy[oper + 4].slot;
                GameData.mainPlayer.getPet().prepareBattle();
                GameData.mainPlayer.getPet().useLocalState();
                GameData.mainPlayer.getPet().copyFrom(obsy[oper + 4]);
                obsy[oper + 4].slot = petSlot;
            }
        }

        // 敌人格子编队
        placeUnits(enemy);

        mirrored = p;
    }

    public void loadAnimations(String id, String id1) {
        if (!"".equals(id)) {
            AnimationFrame animation = (Animation) ResourceCache.instance.load(TextUtil.toResourceName(id) + ".anmt");
            leftAnim = (Animation) animation.duplicate((AnimationFrame) null, false);
        }
        if (!"".equals(id1)) {
            AnimationFrame animation = (Animation) ResourceCache.instance.load(TextUtil.toResourceName(id1) + ".anmt");
            rightAnim = (Animation) animation.duplicate((AnimationFrame) null, false);
        }
    }

    private void placeUnits(Npc[] ehs) {
        enemy = new Npc[9];

        for (int i = 0; i < 9; i++) {

            if (i == 8) continue;
            if (ehs[i] == null) continue;

            enemy[i] = ehs[i];

            int x = (i < 4 ? boundary1[0] : boundary1[1]);

            // 设置初始坐标
            enemy[i].getSprite().setSize(eachLocaOfXFor, eachLocaOfXFor);
            enemy[i].getSprite().setPosition(x, yDieu[i % 4]);
            enemy[i].getSprite().setLayer((byte) 8);
            enemy[i].getSprite().setListener((SpriteListener) null);
            enemy[i].homeX = x;
            enemy[i].homeY = yDieu[i % 4];
            enemy[i].prepareBattle();
            if (PVM) enemy[i].useLocalState();

            if (!enemy[i].hasTag("mnst")) enemy[i].getHp();
        }
    }

    public void onTurnEvent(int type) {

        // 倒计时结束，自动出招
        if (type == 1 && Gthuancd == 0 && !BattleScene.inBattle) {

            Gthuancd = -1;
            Preferences.instance.stop(this, 1);
            BattleController.instance.getForm().getElement((Object) "rome").close();
            side = 0;
            setSideAndSelect();

            if (hasOwnPet()) {
                BattleController.instance.getForm().getElement((Object) "peme").close();
                side = 1;
                setSideAndSelect();
            }
        }

        if (type == 2 && Gthuancd == 0 && BattleScene.inBattle) {

            Gthuancd = -1;
            Preferences.instance.stop(this, 2);
            BattleController.instance.getForm().getElement((Object) "rome").close();

            cancelTurn();
        }

        if (type == 3) this.clearBattle();
    }

    public boolean onTimer(int type) {
        if (cursorAnim != null) cursorAnim.update();
        if (callEffect != null) callEffect.update();
        if (attackEffect != null) attackEffect.update();

        if ((type == 1) && (Gthuancd > 0) && !frozen) {
            Gthuancd--;
        }

        if ((type == 2) && (Gthuancd > 0)) Gthuancd--;

        // 自动战斗达到回合上限
        if (GameData.mainPlayer != null
            && !GameData.mainPlayer.isSpecialMode()
            && inBattle && (BattleController.autoRounds >= 20)) {
            Form2 batl = (Form2) MainMIDlet.findForm("batl");
            batl.getElement((Object) "zdba").close();
            BattleController.autoRounds = 0;
            Gthuancd = -1;
            Preferences.instance.stop(this, 2);
            BattleScene.inBattle = false;
            zdbaPanel = null;
        }

        if (type == 0) {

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

                if (jbSelf != null) {
                    GameData.mainPlayer.getBag(pagSelf).restoreItem(jbSelf);
                }

                if (jbEnemy != null) {
                    GameData.mainPlayer.getBag(pagEnemy).restoreItem(jbEnemy);
                }

                // 移除已死亡的怪物
                for (int i = 0; i < enemy.length; i++) {
                    if (enemy[i] != null && enemy[i].hasTag("mnst")) {
                        if (enemy[i].getHp() <= 0)
                            enemy[i] = null;
                    }
                }

                selectedSkill = 0;
                cose = null;
                cose1 = null;
                if (BattleScene.inBattle) {
                    Preferences.instance.stop(this, 2);
                    Gthuancd = 3;
                    Preferences.instance.startRepeat(this, 2, 0L, 1000L, 3);
                } else {
                    Preferences.instance.stop(this, 1);
                    Gthuancd = 40;
                    Preferences.instance.startRepeat(this, 1, 0L, 1000L, 40);
                }
                setState(0);
                resetPending = false;
            }

            // 上一条动作播完后读取下一条
            if (!waiting && roundData != null && infoCount > 0) {
                applyOneInfo(roundData);
                infoCount--;
            }

            if (3 == state && mode != -1) {
                try {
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

                            if (stepIndex >= pathPlan.length) {
                                completed = true;
                            } else if (checkTarget(logic, pathPlan[stepIndex][0], pathPlan[stepIndex][1])) {
                                if (stepIndex >= pathPlan.length - 1) {
                                    logic.setAction(0);

                                    if (logic.getHp() <= 0) {
                                        if (logic.hasTag("mnst")) {
                                            int x = 0;
                                            if (logic.slot > 9) {
                                                x = logic.getAnimation().getWidth() / 2;
                                            } else {
                                                x = BattleScene.p_width - logic.getAnimation().getWidth() / 2;
                                            }
                                            logic.moveTo(x, -10);
                                        }

                                        logic.setAction(getUnitRole(logic));
                                    }

                                    completed = true;
                                } else if (logic.isAction(4)) {

                                    Npc targetActor = targetUnits[stepIndex];

                                    if (targetActor.linkedSlots != null) {
                                        // 依次处理关联单位
                                        if (!chaseActive) {
                                            chaser = targetActor;
                                            chased = unitAt(targetActor.linkedSlots[targetIndex]);
                                            chased.moveTo(targetActor.homeX, targetActor.homeY);
                                            targetActor.linkedSlots[targetIndex] = -1;
                                            chaseActive = true;
                                        }
                                        if (chaseActive && (chaser == targetActor)
                                                && checkTarget(chased, targetActor.homeX, targetActor.homeY)) {
                                            if (chased.isAction(3)) {
                                                if (chased.getAnimation().isFinished()) {
                                                    chased.moveTo(chased.homeX, chased.homeY);
                                                    chaseDone = true;
                                                }
                                            } else {
                                                chased.setAction(3);
                                            }
                                        }

                                        if (chaseDone && checkTarget(chased, chased.homeX, chased.homeY)) {

                                            if (chased.getHp() <= 0) {
                                                chased.setAction(getUnitRole(chased));
                                            } else {
                                                chased.setAction(0);
                                            }

                                            chaseActive = false;
                                            chaseDone = false;
                                            chased = null;
                                            chaser = null;

                                            if (targetIndex >= targetActor.linkedSlots.length - 1) {
                                                targetActor.linkedSlots = null;
                                                targetIndex = 0;
                                            } else {
                                                targetIndex++;
                                            }
                                        }
                                    } else {
                                        if (targetActor.guardState == 1) {
                                            if (targetActor.getHp() > 0) {
                                                targetActor.setAction(3);
                                            }
                                            targetActor.guardState = 2;
                                        }
                                        if (targetActor.drainType == 1) {
                                            targetActor.setAction(4);
                                            logic.showNumbers(new String[] { "hp", targetActor.drainValue + "", "-1" });
                                            logic.setEffectVisible(true);
                                            int hp = logic.getHp() + (targetActor.drainValue);
                                            logic.setAttr("hp", hp);
                                            targetActor.drainType = 2;
                                        } else {
                                            if (targetActor.hitState == 0) {
                                                if (targetActor.drainType == 0) {
                                                    targetActor.setAction(2);
                                                }
                                                targetActor.hitState = 1;
                                            }
                                        }
                                        if (logic.getAnimation().isFinished()) {
                                            int hp = targetActor.getHp() + (damagePlan[stepIndex]);
                                            targetActor.setAttr("hp", hp);
                                            if (targetActor.guardState == 2) {
                                                targetActor.setAction(0);
                                                targetActor.guardState = 1;
                                            }
                                            if (targetActor.hitState == 1) {
                                                targetActor.setAction(0);
                                                targetActor.hitState = -1;
                                            }
                                            targetActor.showNumbers(new String[] { "hp", damagePlan[stepIndex] + "", actionPlan[stepIndex][1] + ""});
                                            targetActor.setEffectVisible(true);
                                            if (targetActor.getHp() <= 0) {
                                                if (targetActor.hasTag("mnst")) {
                                                    int x = 0;
                                                    if (targetActor.slot > 9) {
                                                        x = targetActor.getAnimation().getWidth() / 2;
                                                    } else {
                                                        x = BattleScene.p_width - targetActor.getAnimation().getWidth() / 2;
                                                    }
                                                    targetActor.moveTo(x, -10);
                                                }
                                                targetActor.setAction(getUnitRole(targetActor));
                                            }

                                            stepIndex++;

                                            logic.setAction(1);
                                            logic.moveTo(pathPlan[stepIndex][0], pathPlan[stepIndex][1]);
                                        }
                                    }
                                } else {
                                    logic.setAction(4);
                                }
                            }

                            //-------------------------------------
                        } else if (BattleScene.phase == 8) {
                            completed = updateWalk();
                        } else if (BattleScene.phase == 9) {
                            if (!targetUnits[0].isAction(2)) {
                                targetUnits[0].setAction(2);
                            } else {
                                if (targetUnits[0].effectAnim.isFinished()) {

                                    targetUnits[0].setEffectVisible(false);

                                    if (actionPlan[0][1] == 0) {
                                        targetUnits[0].setAction(0);
                                        targetUnits[0].effectAnim = null;
                                    } else {
                                        enemy[actionPlan[0][0] - 9] = null;
                                    }
                                    completed = true;
                                }
                            }
                        } else if (BattleScene.phase == 12) {
                            if (callEffect != null && callEffect.isFinished()) {
                                logic.setAction(0);

                                if (moveMode == 1) {
                                    // 宠物放入战斗位置
                                    int pos = actionPlan[0][0];
                                    if (pos < 9) {

                                        obsy[pos] = movingUnit;

                                        obsy[pos].getSprite().setSize(eachLocaOfXFor, eachLocaOfXFor);
                                        int[] coord = getCellPos(pos);
                                        obsy[pos].getSprite().setPosition(coord[0], coord[1]);
                                        obsy[pos].getSprite().setLayer((byte) 4);
                                        obsy[pos].slot = pos;
                                        obsy[pos].homeX = coord[0];
                                        obsy[pos].homeY = coord[1];
                                        obsy[pos].getSprite().setListener((SpriteListener) null);

                                    } else {

                                        enemy[pos - 9] = movingUnit;

                                        enemy[pos - 9].getSprite().setSize(eachLocaOfXFor, eachLocaOfXFor);
                                        int[] coord = getCellPos(pos);
                                        enemy[pos - 9].getSprite().setPosition(coord[0], coord[1]);
                                        enemy[pos - 9].getSprite().setLayer((byte) 8);
                                        enemy[pos - 9].slot = pos;
                                        enemy[pos - 9].homeX = coord[0];
                                        enemy[pos - 9].homeY = coord[1];
                                        enemy[pos - 9].getSprite().setListener((SpriteListener) null);

                                    }
                                }

                                movingUnit = null;
                                callEffect = null;

                                completed = true;
                            }
                        } else if (phase == 1) {
                            if (logic.isAction(5)) {
                                if (logic.getAnimation().isFinished()) {
                                    logic.setAction(0);
                                    completed = true;
                                }
                            } else {
                                logic.setAction(5);
                            }
                        } else if (phase == 6) {
                            completed = updateGroupTurn();
                        } else if (BattleScene.phase == 3) {
                            completed = updateSingleTurn();
                        } else if (BattleScene.phase == 2) {
                            if (logic.numberQueue == null || logic.numberQueue.size() <= 0) {
                                if (!logic.busy) {
                                    if (logic.getHp() <= 0) {
                                        if (logic.hasTag("mnst")) {
                                            int x = 0;
                                            if (logic.slot > 9) {
                                                x = logic.getAnimation().getWidth() / 2;
                                            } else {
                                                x = BattleScene.p_width - logic.getAnimation().getWidth() / 2;
                                            }
                                            logic.moveTo(x, -10);
                                        }

                                        logic.setAction(getUnitRole(logic));
                                    }

                                    completed = true;
                                }
                            } else {
                                logic.setEffectVisible(true);
                            }
                            //-------------------------------------
                        } else if (BattleScene.phase == 13) {
                            if (logic.isAction(getUnitRole(logic))) {
                                int[] coord = getCellPos(logic.slot);
                                if (logic.getSprite().getY() != coord[1]) {
                                    if (logic.slot < 9) {
                                        obsy[logic.slot].getSprite().setPosition(coord[0], coord[1]);
                                    } else {
                                        enemy[logic.slot - 9].getSprite().setPosition(coord[0], coord[1]);
                                    }
                                }

                                logic.setAction(9);
                                completed = true;
                            }
                        } else {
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
                    ErrorLog.error("runPro", e);
                }
            }

            if (obsy != null) {
                for (int i = 0; i < obsy.length; i++) {
                    if (obsy[i] != null) {
                        obsy[i].update();
                    }
                }
            }
            if (enemy != null) {
                for (int i = 0; i < enemy.length; i++) {
                    if (enemy[i] != null) {
                        enemy[i].update();
                    }
                }
            }

            if (this.pending.size() > 0 && this.state == 2) {

                PacketDummy res = (PacketDummy) this.pending.elementAt(0);

                switch (res.getType()) {
                    case 2299:
                        if (!PVM) {
                            leaveBattle();
                            clearBattle();
                        }
                        removeFirstOp();
                        break;
                    case 2300:
                        applyResults(res.payload.stream);
                        removeFirstOp();
                        break;

                    case 2301:
                        DataInputStream parameter = res.payload.stream;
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

                            upActor.ready = true;

                        } catch (Exception e) {
                            ErrorLog.print("同步操作出错" + e);
                        }
                        removeFirstOp();
                        break;

                    case 2302:
                        setState(3);
                        readRoundInfo(res.payload.stream);
                        removeFirstOp();
                        break;

                    case 2315:
                        DataInputStream edata = res.payload.stream;
                        try {
                            // 转发
                            PacketDummy p = MainMIDlet.menuHost.create((byte) 9, (byte) 11).seal(false);
                            int available = edata.available();
                            byte[] bs = new byte[available];
                            edata.read(bs);
                            p.setData(bs);
                            p.send();

                            Preferences.instance.startDelayed(this, 3, 1L, 1L);

                        } catch (Exception e) {
                            ErrorLog.error("单机战斗结束", e);
                        }
                        removeFirstOp();
                        break;

                    default:
                        break;
                }
            }
        }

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
        Gthuancd = -1;
        resetPending = false;
        if ("batl".equals(AppContext.current().name))
            MainMIDlet.setScreen(GameUtil.instance.getScreen());
        MapScene.instance.getMap().setPaused(true);
        MapScene.instance.getMap().setMode(0);
        // 处理缓冲池子里面的数据
        flushCommands();
    }

    private static boolean resetUnits(Npc[] actors) {
        for (int i = 0; i < actors.length; i++) {
            if (actors[i] == null) continue;
            actors[i].resetAction();
        }
        return true;
    }

    private static void flushCommands() {
        if (PageNav.instance.queue.size() > 0) {
            for (int i = 0; i < PageNav.instance.queue.size(); i++) {
                PacketDummy pd = (PacketDummy) PageNav.instance.queue.elementAt(i);
                MenuHost.instance.send(pd);
            }
            PageNav.instance.queue.removeAllElements();
        }
    }

    /**
     * 离开战斗并清理
     */
    public void leaveAndClear() {

        Gthuancd = -1;

        resetPending = false;

        if ("batl".equals(AppContext.current().name))
            MainMIDlet.setScreen(GameUtil.instance.getScreen());

        MapScene.instance.getMap().setPaused(true);
        MapScene.instance.getMap().setMode(0);

        flushCommands();
        clearBattle();
    }

    public void clearBattle() {
        // 人物死亡时清除寻路
        if (obsy != null && obsy[oper] != null && obsy[oper].getHp() <= 0) {
            GameUtil.clearPath();
        }

        frozen = false;
        firstCard = null;

        GameData.mainPlayer.getSprite().clearTint();

        GameData.mainPlayer.afterBattle();

        Preferences.instance.stop(this, 0);
        Preferences.instance.stop(this, 1);
        Preferences.instance.stop(this, 2);

        callEffect = null;
        leftAnim = null;
        BattleManager.reset();
        GameData.mainPlayer.clearBattleState();
        BattleScene.phase = -1;
        obsy = null;
        enemy = null;
        current = null;

        if (GameData.mainPlayer.isSpecialMode() && GameData.mainPlayer.isSpecialActive()) {
            GameData.mainPlayer.getSprite().refresh();
        }
    }

    /*******************************************************/

    /**
     * 回合结束时同步各单位属性
     */
    private void applyResults(DataInputStream p) {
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
                    if (actor.isAction(getUnitRole(actor))) {
                        int[] coord = getCellPos(actor.slot);
                        if (actor.getSprite().getY() != coord[1]) {
                            actor.getSprite().setPosition(coord[0], coord[1]);
                        }
                        actor.setAction(9);
                    }
                }

                actor.setAttr("hp", value);
                actor.setAttr("maxhp", partyCapacity);

                actor.setAttr("mp", accessCapacity);
                actor.setAttr("maxmp", centerCapacity);

                actor.refreshStats();
            }

            round++;

            resetPending = true;

        } catch (Exception e) {
            ErrorLog.error("回合结束出错", e);
        }
    }

    private void readRoundInfo(DataInputStream info) {
        try {
            roundData = info;

            infoCount = info.readShort();

            for (int i = 0; i < obsy.length; i++) {
                if (obsy[i] == null) continue;
                obsy[i].ready = false;
            }

            for (int i = 0; i < enemy.length; i++) {
                if (enemy[i] == null) continue;
                enemy[i].ready = false;
            }

            if (infoCount > 0) {
                applyOneInfo(info);
                infoCount--;
            }
        } catch (Exception e) {
            ErrorLog.error("runinfo", e);
        }
    }

    /**
     * 单位是否已到达目标坐标
     */
    private static boolean checkTarget(Npc actor, int n, int target) {
        if (actor.getX() == n && actor.getY() == target) {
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
        if (logic.isAction(5)) {
            for (int i = 0; i < targetUnits.length; i++) {
                targetUnits[i].setEffectVisible(true);
            }
            if (logic.getAnimation().isFinished()) {
                logic.setAction(0);
                for (int i = 0; i < targetUnits.length; i++) {
                    targetUnits[i].setEffectVisible(false);
                    targetUnits[i].effectAnim = null;
                }
                return true;
            }
        } else {
            logic.setAction(5);
        }
        return false;
    }

    /**
     * 群攻，等待攻击动画结束
     *
     * @return boolean
     */
    private boolean updateGroupTurn() {
        if (logic.isAction(5)) {
            for (int i = 0; i < targetUnits.length; i++) {
                targetUnits[i].setEffectVisible(true);
            }

            if (!attackDone) {
                for (int i = 0; i < targetUnits.length; i++) {
                    if (actionPlan[i][0] > 9) {
                        targetUnits[i].setAction(2);
                    }

                    targetUnits[i].showNumbers(new String[] { "hp", damagePlan[i] + "", actionPlan[i][1] + ""});

                    int v = targetUnits[i].getHp() + (damagePlan[i]);
                    targetUnits[i].setAttr("hp", v);

                    if (targetUnits[i].getHp() <= 0) {
                        if (targetUnits[i].hasTag("mnst")) {
                            targetUnits[i].setAction(1);
                            int x = 0;
                            if (targetUnits[i].slot > 9) {
                                x = targetUnits[i].getAnimation().getWidth() / 2;
                            } else {
                                x = BattleScene.p_width - targetUnits[i].getAnimation().getWidth() / 2;
                            }
                            targetUnits[i].moveTo(x, -10);
                        }
                        targetUnits[i].setAction(getUnitRole(targetUnits[i]));
                    }
                }
                attackDone = true;
            }

            if (logic.getAnimation().isFinished()) {
                attackDone = false;
                attackEffect = null;
                logic.setAction(0);
                for (int i = 0; i < targetUnits.length; i++) {
                    if (targetUnits[i] != null) {
                        if (actionPlan[i][0] > 9) targetUnits[i].setAction(0);
                        targetUnits[i].setEffectVisible(false);
                        targetUnits[i].effectAnim = null;
                    }
                }

                return true;
            }

        } else {
            logic.setAction(5);
        }
        return false;
    }

    /**
     * 移动
     *
     * @return boolean
     */
    private boolean updateWalk() {
        if (moveMode == 0) {
            if (stepIndex >= pathPlan.length) {
                return true;
            }

            if (checkTarget(logic, pathPlan[stepIndex][0], pathPlan[stepIndex][1])) {
                stepIndex++;
                if (stepIndex >= pathPlan.length) {
                    logic.setAction(0);
                    return true;
                }

                logic.setAction(1);
                logic.moveTo(pathPlan[stepIndex][0], pathPlan[stepIndex][1]);
            }
        } else {
            if (checkTarget(logic, pathPlan[0][0], pathPlan[0][1])) {
                // 离场，从编队中移除
                boolean removed = false;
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
        int index = 0;
        int dead = 0;

        try {
            boolean okReady = false;

            waiting = true;

            mode = 0;

            BattleScene.phase = info.readByte();

            switch (BattleScene.phase)
            {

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

                    for (int i = 0; i < len; i++) {
                        int[] coord = getCellPos(actionPlan[i][0]);
                        pathPlan[i][0] = (actionPlan[i][0] < 9 ? coord[0] - 40 : coord[0] + 40);
                        pathPlan[i][1] = coord[1];
                    }

                    pathPlan[len][0] = logic.getX();
                    pathPlan[len][1] = logic.getY();

                    targetUnits = new Npc[len];

                    for (int i = 0; i < len; i++) {
                        targetUnits[i] = unitAt(actionPlan[i][0]);

                        if (targetUnits[i].getHp() <= 0) dead = 1;

                        if (targetUnits[i].guardState == 0) targetUnits[i].hitState = 0;

                        targetUnits[i].drainType = helps[i][0];
                        targetUnits[i].drainValue = helps[i][1];
                    }

                    logic.playAction(action);

                    break;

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

                        if ("hp".equals(p)) {
                            int cur = logic.getHp();
                            if (cur < 0) cur = 0;
                            int nhp = cur + value;
                            if (nhp < (logic.getMaxHp())) {
                                nhp = cur + value;
                            } else {
                                nhp = logic.getMaxHp();
                            }
                            logic.setAttr("hp", nhp);
                        } else if ("mp".equals(p)) {
                            int nhp = logic.getMp() + value;
                            if (nhp < (logic.getMaxMp())) {
                                logic.setAttr("mp", logic.getMp() + value);
                            }
                        }
                    }

                    logic.showNumbers(show1);

                    break;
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

                        targetUnits[i].setEffect(animationId + ".anmt");
                    }

                    logic.playAction(action1);
                    break;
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

                        targetUnits[i].setAttr("hp", targetUnits[i].getHp() + actionPlan[i][1]);

                        // 单个目标时特效挂在目标身上
                        if (targetCount2 == 1) {
                            targetUnits[i].setEffect(animationId1 + ".anmt");
                            targetUnits[i].setEffectVisible(true);
                        }
                    }

                    // 多个目标时使用整体特效
                    if (targetCount2 > 1) {
                        AnimationFrame frame = ResourceCache.instance.load(animationId1 + ".anmt");
                        attackEffect = (Animation) frame.duplicate((AnimationFrame) null, false);
                    }

                    logic.playAction(action2);
                    break;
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
                        int x = logic.getX();
                        pathPlan[0][0] = (x + (mode < 9 ? 40 : -40));
                        pathPlan[0][1] = logic.getY();
                        pathPlan[1][0] = x;
                        pathPlan[1][1] = logic.getY();
                    } else {
                        pathPlan = new int[1][2];
                        int x = logic.getX() + 2 * (mode < 9 ? 40 : -40);
                        pathPlan[0][0] = x;
                        pathPlan[0][1] = logic.getY();
                    }
                    break;

                case 9:
                    // 捕捉
                    mode = info.readShort();

                    index = mode;

                    actionPlan = new int[1][2];

                    actionPlan[0][0] = info.readShort();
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

                    targetUnits[0].setEffect("ba_catch.anmt");

                    targetUnits[0].setEffectVisible(true);

                    // 自己捕捉成功
                    if (mode == oper && actionPlan[0][1] == 1) {
                        petCount++;
                    }
                    break;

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

                    targetUnits[0].linkTo(mode);

                    logic.setAttr("hp", logic.getHp() + damagePlan[0]);

                    targetIndex = 0;
                    break;

                case 11:
                    mode = info.readShort();

                    index = mode;

                    if (mirrored) {
                        mode = mode >= 9 ? mode - 9 : mode + 9;
                    }

                    logic = unitAt(mode);

                    logic.guardState = 1;

                    break;

                case 12:
                    // 召唤宠物
                    mode = info.readShort();

                    moveMode = info.readByte();

                    index = mode;

                    if (mirrored) {
                        mode = mode >= 9 ? mode - 9 : mode + 9;
                    }

                    actionPlan = new int[1][1];
                    actionPlan[0][0] = mode + 4;

                    int sideActor = mode + 4;

                    if (moveMode == 1) {
                        if (!PVM) {
                            movingUnit = new PetFighter(info, "bpet");
                        }

                        int previousPet = -1;
                        if (sideActor < 9) {

                            if (obsy[sideActor] != null) {
                                previousPet = obsy[sideActor].getId();
                                obsy[sideActor] = null;
                            }

                            if (mode == oper) {
                                GameData.mainPlayer.switchPet(previousPet, selectedSkill);
                                GameData.mainPlayer.getPet().getSprite().setLayer((byte) 4);
                            }

                            if (PVM) {
                                GameData.mainPlayer.getPet().prepareBattle();
                                GameData.mainPlayer.getPet().useLocalState();
                                movingUnit = GameData.mainPlayer.getPet();
                            }

                            if (mode == oper) {
                                selfStars.put(new Integer(selectedSkill), new int[]{movingUnit.getHp(), movingUnit.getMp()});
                            }

                            movingUnit.getSprite().setLayer((byte) 4);
                        } else {
                            if (enemy[sideActor - 9] != null) {
                                enemy[sideActor - 9] = null;
                            }
                            movingUnit.getSprite().setLayer((byte) 8);
                        }

                        movingUnit.getSprite().setListener((SpriteListener) null);
                        BattleController.instance.petIcon.setImage(GameData.mainPlayer.getPet() == null ? null : GameData.mainPlayer.getPet().getPortrait());
                        GameUtil.instance.petIcon.setImage(GameData.mainPlayer.getPet() == null ? null : GameData.mainPlayer.getPet().getPortrait());

                        if (BattleController.petCard != null) {
                            BattleController.petAction = 2;
                            BattleController.petTarget = firstAlive(9);
                            BattleController.petCard = null;
                        }
                    }

                    logic = unitAt(mode);
                    logic.setAction(5);

                    AnimationFrame f = ResourceCache.instance.load("ba_call.anmt");
                    callEffect = (Animation) f.duplicate((AnimationFrame) null, false);
                    break;

                case 13:
                    mode = info.readShort();
                    index = mode;

                    if (mirrored) {
                        mode = mode >= 9 ? mode - 9 : mode + 9;
                    }

                    logic = unitAt(mode);

                    okReady = true;

                    break;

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
                            logic.getSprite().setTint(120, true);
                        }
                        AnimationFrame buffFrame = (Animation) ResourceCache.instance.load(buffAnimId + ".anmt");
                        logic.addBuff(buffAnimId, (Animation) buffFrame.duplicate((AnimationFrame) null, false));
                    }

                    break;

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
                            logic.getSprite().clearTint();
                        }
                        logic.removeBuff(buffAnimId);
                    }

                    break;

                case 16:

                    mode = info.readShort();

                    index = mode;

                    String animId = info.readUTF();

                    if (mirrored) {
                        mode = mode >= 9 ? mode - 9 : mode + 9;
                    }

                    logic = unitAt(mode);

                    logic.playEffect(animId);

                    break;

                default:
                    break;
            }

            if (logic.getHp() <= 0 && !okReady) {
                logic = null;
            }

            if (dead != 0) {
                logic = null;
            }

            if (BattleScene.phase == 0 || BattleScene.phase == 8) {
                stepIndex = 0;
                if (logic != null) {
                    logic.resetAction();
                    logic.setAction(1);
                    logic.moveTo(pathPlan[stepIndex][0], pathPlan[stepIndex][1]);
                }
            }

        } catch (Exception e) {
            ErrorLog.print("doOneInfo1->" + BattleScene.phase + "," + index + "," + mode);
            ErrorLog.print("doOneInfo2->" + index + "," + mode);
            ErrorLog.print("doOneInfo3->" + logic + "," + targetUnits);
            ErrorLog.error("doOneInfo", e);
        }
    }

    /**
     * 不在播放回合时才可操作
     */
    public boolean canOperate() {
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
    public boolean onKey(int keyCode, byte type, int by) {

        if (type == 10) {

            if (ended) {
                switch (by) {
                    case 64:
                        BattleScene.pool.create((byte) 9, (byte) 13).send();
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
                        case 1:
                        case 2048:
                            if (cursor <= 8) {
                                if (--cursor < 0) cursor = 7;
                            } else {
                                if (--cursor <= 8) cursor = 16;
                            }
                            break;

                        case 2:
                        case 131072:
                            if (cursor <= 8) {
                                if (++cursor > 7) cursor = 0;
                            } else {
                                if (++cursor > 16) cursor = 9;
                            }
                            break;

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

                        case 16:
                        case 32:
                        case 16384:

                            if (state == 4) {
                                if (!tryCatchPet()) {
                                    return false;
                                }
                            } else if (state == 5) {

                                syncSelection();

                                Actor skillTarget = unitAt(cursor);

                                boolean valid = true;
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
                                                BattleController.playerAction = 2;
                                                BattleController.playerTarget = 9;
                                                obsy[oper].protectFlag = 1;
                                                cose = pool.create((byte) 9, (byte) 6).writeFlag(0).writeByte(targetPos).seal(false);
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
                                                BattleController.petAction = 2;
                                                BattleController.petTarget = 9;
                                                obsy[oper + 4].protectFlag = 1;
                                                cose1 = MainMIDlet.menuHost.create((byte) 9, (byte) 6).writeFlag(1).writeByte((byte) targetPos).seal(false);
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
                                SkillBinding bind = side == 0 ? jbSelf : jbEnemy;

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
                                } else if (checkItemTarget(((SkillItem) bind.getItem()).getAttr("useob"), cur)) {
                                    valid = false;
                                } else if ("cs".equals(bind.getCategory()) && (obsy[cur].hasTag("bpet") || obsy[cur].hasTag("pet"))) {
                                    MainMIDlet.showMessage("重生道具不可给宠物使用");
                                    valid = false;
                                } else {
                                    byte targetPos = resolveTarget(cursor);
                                    switch (side) {
                                        case 0:

                                            BattleController.playerAction = 2;
                                            BattleController.playerTarget = 9;
                                            GameData.mainPlayer.getBag(pagSelf)
                                                    .removeItem(jbSelf.getShortAttr("index"), jbSelf.getAttr("cate"), jbSelf.getGridId(), 1);
                                            cose = pool.create((byte) 9, (byte) 4).writeFlag(0).writeShort(pagSelf)
                                                    .writeShort(jbSelf.getShortAttr("index")).writeInt(jbSelf.getGridId())
                                                    .writeShort((short) targetPos).seal(false);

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

                                            BattleController.petAction = 2;
                                            BattleController.petTarget = 9;
                                            GameData.mainPlayer.getBag(pagEnemy)
                                                    .removeItem(jbEnemy.getShortAttr("index"), jbEnemy.getAttr("cate"), jbEnemy.getGridId(), 1);
                                            cose1 = pool.create((byte) 9, (byte) 4).writeFlag(1).writeShort(pagEnemy)
                                                    .writeShort(jbEnemy.getShortAttr("index")).writeInt(jbEnemy.getGridId())
                                                    .writeShort((short) targetPos).seal(false);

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
                                } else if (!p[cur].hasTag("mnst") && "鬼魅缠身".equals(card.getName())) {
                                    MainMIDlet.showMessage("该技只能对怪物使用");
                                    valid = false;
                                } else if (checkItemTarget(card.getAttr("useob"), cur)) {
                                    valid = false;
                                } else if ("reliv".equals(card.getAttr("zylx")) && !(p[cur] instanceof GameData)) {
                                    MainMIDlet.showMessage("复活技能只能给人使用");
                                    valid = false;
                                } else {
                                    useItemOn();
                                }

                                if (!valid) {
                                    return false;
                                }
                            } else {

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

                            setAmbientLoop(false);

                            break;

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
    public boolean onPointer(int key, byte type, int xPlace, int yPlace) {
        if (type == 21) {

            if (ended) return false;

            if (yPlace < (yDieu[0] - cellSpacing) || yPlace > yDieu[3]) return false;

            // 列序号
            int mirrorFlag = 0;

            // 是否落在格子区域外
            int placeType;
            int[] mirrorKy = new int[2];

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
            for (int i = 0; i < yDieu.length; i++) {
                if (yPlace < yDieu[i]) {
                    lastY = i;
                    break;
                }
            }

            if (cursor < 9) {
                cursor = (mirrorFlag << 2) + lastY;
            } else {
                cursor = 9 + (mirrorFlag << 2) + lastY;
            }

            onKey(0, (byte) 10, 16);
            return false;
        }
        return false;
    }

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
            case 0:
                skillSelf = null;
                jbSelf = null;
                pagSelf = 0;
                skillEnemy = null;
                jbEnemy = null;
                pagEnemy = 0;
                showCommandMenu();
                break;
            case 1:
                cursor = firstAlive(9);
                setAmbientLoop(true);
                break;
            case 4:
                // 捕捉：选中第一个活着的敌方单位
                cursor = firstAlive(9);
                break;
            case 5:
                cursor = firstAlive(0);
                break;
            case 6:
                SkillBinding jn = side == 0 ? jbSelf : jbEnemy;
                String s = ((SkillItem) jn.getItem()).getAttr("useob");
                selectTargetFor(s);
                break;
            case 7:
                GameObject card = side == 0 ? skillSelf : skillEnemy;
                selectTargetFor(card.getAttr("useob"));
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

    public void showCommandMenu() {

        if (ended) return;

        if (inBattle) {
            if (null == zdbaPanel) {
                zdbaPanel = BattleController.instance.getForm().getElement((Object) "zdba");
                if (zdbaPanel.isOpen()) zdbaPanel.close();
                BattleController.instance.getForm().showElement(zdbaPanel);
            }

            if (GameData.mainPlayer.isSpecialMode()) {
                ((FlowLayout) zdbaPanel.findChild("desc")).setText(AppContext.getText("batt_zdro1", (Object[]) null));
                return;
            }
            ((FlowLayout) zdbaPanel.findChild("desc")).setText(AppContext.getText("batt_zdro", new Object[]{(20 - BattleController.autoRounds) + ""}));
            return;
        }

        // 人物尚未下指令
        if (cose == null) {
            side = 0;
            Element menu = BattleController.instance.getForm().getElement((Object) "rome");
            BattleController.instance.getForm().showElement(menu);
            return;
        }

        if (obsy[oper + 4] != null && obsy[oper + 4].getHp() > 0) {
            side = 1;
            Element dutta = BattleController.instance.getForm().getElement((Object) "peme");
            BattleController.instance.getForm().showElement(dutta);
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

    public void setItem(short pag, SkillBinding jb) {
        if (side == 0) {
            pagSelf = pag;
            jbSelf = jb;
            jbSelf.setAttr("num", 1);
        } else {
            pagEnemy = pag;
            jbEnemy = jb;
            jbEnemy.setAttr("num", 1);
        }
    }

    public void setSkillCard(SkillItem card) {

        if (side == 0) {
            skillSelf = card;
        } else {
            skillEnemy = card;
        }
    }

    public boolean canCastOnOwn(SkillItem card) {
        if (card == null) return false;
        return BattleManager.canCast(card, obsy[oper]);
    }

    public boolean canCastOnAlly(SkillItem card) {
        return BattleManager.canCast(card, obsy[oper + 4]);
    }

    public static void setAmbientLoop(boolean b) {
        Element bu = AppContext.current().findElement("vbac");
        if (bu != null) bu.setVisible(b);
    }

    public void paint(int layer, Graphics g, int x, int y) {
        g.setFont(Constants.font);
        // 绘制当前地图背景
        MapScene.instance.getMap().paint(g);

        // 回合数
        if (BJFT != null) {
            BJFT.drawString(g, (round >= 10 ? (round + "") : ("0" + round)));
        }

        if (!ended) {

            // 倒计时
            if (Gthuancd >= 0 && JuDie != null)
                JuDie.drawString(g, (Gthuancd >= 10 ? (Gthuancd + "") : ("0" + Gthuancd)));

            // 人物和宠物的头像与属性条
            if (obsy != null) {
                if (BattleController.instance.playerPanel != null && obsy[oper] != null) {
                    BattleController.instance.playerPanel.paint(g);

                    if (GameData.mainPlayer.headImage != null)
                        TransformGraphics.drawImage(g, GameData.mainPlayer.headImage, 0, BattleController.instance.playerHead.getX() + (BattleController.instance.playerHead.getWidth() >> 1), BattleController.instance.playerHead.getY() + (BattleController.instance.playerHead.getHeight() >> 1), 3);

                    int pos = BattleController.instance.playerHpBar.getWidth();
                    int cur = obsy[oper].getHp();
                    int max = obsy[oper].getMaxHp();
                    TransformGraphics.drawRegion(g, MapScene.hpBar, 0, 0, MapScene.barLength(cur, max, pos), MapScene.hpBar.getHeight(), 0, BattleController.instance.playerHpBar.getX(), BattleController.instance.playerHpBar.getY(), 20);

                    pos = BattleController.instance.playerMpBar.getWidth();
                    cur = obsy[oper].getMp();
                    max = obsy[oper].getMaxMp();
                    TransformGraphics.drawRegion(g, MapScene.mpBar, 0, 0, MapScene.barLength(cur, max, pos), MapScene.mpBar.getHeight(), 0, BattleController.instance.playerMpBar.getX(), BattleController.instance.playerMpBar.getY(), 20);

                    pos = BattleController.instance.playerExpBar.getWidth();
                    long goods = GameData.mainPlayer.getExp();
                    long nextErp = GameData.mainPlayer.getNextExp();
                    TransformGraphics.drawRegion(g, MapScene.expBar, 0, 0, MapScene.expBarLength(goods, nextErp, pos), MapScene.expBar.getHeight(), 0, BattleController.instance.playerExpBar.getX(), BattleController.instance.playerExpBar.getY(), 20);

                    BitmapFont node = ((BoxElement) BattleController.instance.playerLevel).getFont();
                    if (node != null) {
                        node.drawStringAt(g, GameData.mainPlayer.getLevel() + "", BattleController.instance.playerLevel.getX() + (BattleController.instance.playerLevel.boxWidth >> 1), BattleController.instance.playerLevel.getY() + (BattleController.instance.playerLevel.boxHeight >> 1), 3);
                    }
                }

                if (GameData.mainPlayer.getPet() != null && GameUtil.instance.petInfo != null) {
                    int cur = obsy[oper + 4] == null ? 1 : obsy[oper + 4].getHp();
                    int cap = obsy[oper + 4] == null ? 1 : obsy[oper + 4].getMp();
                    BattleController.instance.petPanel.paint(g);

                    int pos = BattleController.instance.petHpBar.getWidth();
                    int max = GameData.mainPlayer.getPet().getMaxHp();
                    TransformGraphics.drawRegion(g, MapScene.petHpBar, 0, 0, MapScene.barLength(cur, max, pos), MapScene.petHpBar.getHeight(), 0, BattleController.instance.petHpBar.getX(), BattleController.instance.petHpBar.getY(), 20);

                    pos = BattleController.instance.petMpBar.getWidth();
                    max = GameData.mainPlayer.getPet().getMaxMp();
                    TransformGraphics.drawRegion(g, MapScene.petMpBar, 0, 0, MapScene.barLength(cap, max, pos), MapScene.petMpBar.getHeight(), 0, BattleController.instance.petMpBar.getX(), BattleController.instance.petMpBar.getY(), 20);

                    pos = BattleController.instance.petExpBar.getWidth();
                    long goodsCare = GameData.mainPlayer.getPet().getExp();
                    long nextTime = GameData.mainPlayer.getPet().getNextExp();
                    TransformGraphics.drawRegion(g, MapScene.petExpBar, 0, 0, MapScene.expBarLength(goodsCare, nextTime, pos), MapScene.petExpBar.getHeight(), 0, BattleController.instance.petExpBar.getX(), BattleController.instance.petExpBar.getY(), 20);

                    BitmapFont node = ((BoxElement) BattleController.instance.petLevel).getFont();
                    if (node != null) {
                        node.drawStringAt(g, GameData.mainPlayer.getPet().getLevel() + "", BattleController.instance.petLevel.getX() + (BattleController.instance.petLevel.boxWidth >> 1), BattleController.instance.petLevel.getY() + (BattleController.instance.petLevel.boxHeight >> 1), 3);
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
                int[] target = getCellPos(cursor);
                cursorAnim.paint(g, target[0], target[1] - 20);
                break;
            default:
                break;
        }

        // 召唤特效
        if (callEffect != null) {
            int[] cell = getCellPos(actionPlan[0][0]);
            callEffect.paint(g, cell[0], cell[1]);
        }

        // 多目标攻击特效
        if (attackEffect != null) {
            int[] epos;

            if (mirrored) {
                epos = targetUnits[0].slot < 9 ? nameAreaPos1 : nameAreaPos;
            } else {
                epos = targetUnits[0].slot < 9 ? nameAreaPos : nameAreaPos1;
            }

            attackEffect.paint(g, epos[0], epos[1]);
        }

        paintEffects(g);

        MapScene.paintOverlay(g);
    }

    private int[] getCellPos(int pos) {

        int[] horizontal = pos <= 8 ? boundary : boundary1;

        int left = horizontal[0];
        int right = horizontal[1];

        int x = (pos <= 8 ? (pos % 8 < 4 ? left : right) : ((pos - 1) % 8 < 4 ? left : right));

        int y = pos <= 8 ? pos % 4 : (pos - 1) % 4;

        return new int[]{x, yDieu[y]};
    }

    public void sendPlainCommand() {
        switch (side) {
            case 0:
                BattleController.playerAction = 2;
                BattleController.playerTarget = 9;
                cose = pool.create((byte) 9, (byte) 9).writeFlag(0).seal(false);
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
                BattleController.petAction = 2;
                BattleController.petTarget = 9;
                cose1 = MainMIDlet.menuHost.create((byte) 9, (byte) 9).writeFlag(1).seal(false);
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

    public void summonPet(int selectedSkill) {
        switch (side) {
            case 0:
                BattleController.playerAction = 2;
                BattleController.playerTarget = 9;
                cose = pool.create((byte) 9, (byte) 7).writeInt(selectedSkill).seal(false);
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
        switch (side) {
            case 0:

                BattleController.playerAction = 8;
                obsy[oper].defendFlag = 1;

                cose = pool.create((byte) 9, (byte) 8).writeFlag(0).seal(false);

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

                BattleController.petAction = 8;
                obsy[oper + 4].defendFlag = 1;

                cose1 = MainMIDlet.menuHost.create((byte) 9, (byte) 8).writeFlag(1).seal(false);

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
        if (this.side == 0) {
            BattleController.playerTarget = cursor;
        } else if (hasOwnPet()) {
            BattleController.petTarget = cursor;
        }
    }

    private byte resolveTarget(int position) {

        if (position < 9) {
            if (obsy[cursor] == null) cursor = firstAlive(0);
            position = obsy[cursor].slot;
        } else {
            if (enemy[cursor - 9] == null) cursor = firstAlive(9);
            position = enemy[cursor - 9].slot;
        }

        return (byte) position;
    }

    private void issueAttackAt() {

        syncSelection();

        byte targetPos = resolveTarget(cursor);

        switch (side) {
            case 0:
                BattleController.playerAction = 2;

                cose = pool.create((byte) 9, (byte) 2).writeFlag(0).writeByte((byte) targetPos).seal(false);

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

                BattleController.petAction = 2;
                cose1 = MainMIDlet.menuHost.create((byte) 9, (byte) 2).writeFlag(1).writeByte((byte) targetPos).seal(false);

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
        cursor = resolveTarget(cursor);

        syncSelection();

        Npc act = enemy[cursor - 9];

        // 判断魔法不够、目标无效、宠物栏放不下和怪物等级高于本人
        if (obsy[oper].getMp() < 10) {
            if (BattleScene.inBattle) {
                if (GameData.mainPlayer.isSpecialMode() && GameData.mainPlayer.isAutoCast()) {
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
                if (GameData.mainPlayer.isSpecialMode() && GameData.mainPlayer.isAutoCast()) {
                    useCardOnTarget();
                } else {
                    issueAttackAt();
                }
            } else {
                MainMIDlet.showMessage("怪物为空和血少");
            }
            return false;
        } else {
            if (!act.getTemplate().hasTag("mnst")) {

                if (BattleScene.inBattle) {
                    if (GameData.mainPlayer.isSpecialMode() && GameData.mainPlayer.isAutoCast()) {
                        useCardOnTarget();
                    } else {
                        issueAttackAt();
                    }
                } else {
                    MainMIDlet.showMessage("不是怪物");
                }

                return false;
            } else if (act.getTemplate().getIntAttr("cbz") == 0) {

                if (BattleScene.inBattle) {
                    if (GameData.mainPlayer.isSpecialMode() && GameData.mainPlayer.isAutoCast()) {
                        useCardOnTarget();
                    } else {
                        issueAttackAt();
                    }
                } else {
                    MainMIDlet.showMessage("不能被捕捉");
                }

                return false;
            } else if (act.getTemplate().getShortAttr("cgrad") > GameData.mainPlayer.getIntValue("grade")) {

                if (BattleScene.inBattle) {
                    if (GameData.mainPlayer.isSpecialMode() && GameData.mainPlayer.isAutoCast()) {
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
                if (GameData.mainPlayer.pets.size() + petCount >= GameData.mainPlayer.getIntValue("peba")) {

                    if (BattleScene.inBattle) {
                        if (GameData.mainPlayer.isSpecialMode() && GameData.mainPlayer.isAutoCast()) {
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

                            BattleController.playerAction = 5;
                            obsy[oper].catchFlag = 1;
                            cose = pool.create((byte) 9, (byte) 5).writeByte((byte) targetPos).seal(false);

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
        byte targetPos = resolveTarget(cursor);
        switch (side) {
            case 0:

                BattleController.playerCard = skillSelf;
                BattleController.playerAction = 3;
                if (PVM) {
                    BattleManager.applyCard(obsy[oper], skillSelf);
                }
                cose = pool.create((byte) 9, (byte) 3).writeFlag(0).writeInt(skillSelf.getSkillId()).writeShort((short) targetPos).seal(false);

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

                BattleController.petCard = skillEnemy;
                BattleController.petAction = 3;

                if (PVM) {
                    BattleManager.applyCard(obsy[oper + 4], skillEnemy);
                }

                cose1 = pool.create((byte) 9, (byte) 3).writeFlag(1).writeInt(skillEnemy.getSkillId()).writeShort((short) targetPos).seal(false);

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

    public static void showBattleUpPanel() {
        Element bu = MainMIDlet.openForm("baup", new DefaultHandler());
        TabPage page = (TabPage) bu.findChild("pag0");
        page.reset();
        ((TabPage) bu.findChild("pag3")).setContent(Messages.getAll());
        BattleController.instance.pageIndex = 0;
    }

    /**
     * 填充技能列表
     */
    public void fillSkillList() {
        Element bu = MainMIDlet.openForm("baus", new DefaultHandler());
        ItemList pali = (ItemList) bu.findChild("pali");

        pali.clear();

        int count = 0;
        if (side == 0) {

            IntMap fd = GameData.mainPlayer.getSkills();
            count = fd.size();
            for (int i = 0; i < count; i++) {
                pali.add((SkillItem) fd.valueAt(i));
            }
            if (frozen)
                firstCard = (SkillItem) fd.valueAt(0);

        } else {
            PetFighter p = GameData.mainPlayer.getPet();

            if (p != null) {
                IntMap fd = p.getPetSkills();
                count = fd.size();
                for (int i = 0; i < count; i++) {
                    pali.add((SkillItem) fd.valueAt(i));
                }
            }
        }
        if (count < 30) {
            for (int i = count; i < 30; i++) {
                pali.add(new SkillItem());
            }
        }
    }

    /**
     * 本地模拟指令结果并推入请求池
     */
    private void sendCommands(PacketDummy op, PacketDummy paramPacket) {
        PacketDummy[] arrayOfPacket = (paramPacket == null) ? new PacketDummy[]{op} : new PacketDummy[]{op, paramPacket};
        int j = (this.obsy[(this.oper + 4)] == null) ? 0 : this.obsy[(this.oper + 4)].protectFlag;
        int l = (this.obsy[(this.oper + 4)] == null) ? 0 : this.obsy[(this.oper + 4)].defendFlag;
        addOps(BattleManager.simulate(this.obsy[(this.oper + 4)], this.enemy, arrayOfPacket,
                new int[]{this.obsy[this.oper].protectFlag, j}, new int[]{this.obsy[this.oper].defendFlag, l},
                this.obsy[this.oper].catchFlag));
    }

    public boolean handleRequest(PacketDummy packet) {
        return false;
    }

    public boolean handlePacket(PacketDummy packet) {
        return false;
    }

    /**
     * 绘制单位特效
     */
    private void paintEffects(Graphics paramGraphics) {
        if ((this.obsy == null) || (this.enemy == null))
            return;

        for (int i = 0; i < this.slotOrder.length; ++i)
        {
            Npc localBaseActor = unitAt(this.slotOrder[i]);
            if (localBaseActor == null)
                continue;
            localBaseActor.paintBack(paramGraphics);
            localBaseActor.paintFront(paramGraphics);
        }
    }

    /**
     * 绘制我方单位
     *
     * @param g Graphics
     */
    private void paintTopRow(Graphics g) {
        if (obsy == null) return;
        for (int i = 0; i < 9; i++) {
            if (i == 8) continue;
            if (obsy[i] == null) continue;
            obsy[i].getSprite().paintShadow(g);
            obsy[i].paintBody(g, obsy[i].getX(), obsy[i].getY());
            if (!ended) obsy[i].paintName(g, obsy[i].getX(), obsy[i].getY());

            obsy[i].paintBuffs(g);
            obsy[i].paintNumbers(g);

            // 已准备好的玩家
            if (obsy[i] instanceof GameData && obsy[i].ready) {
                TransformGraphics.drawImage(g, ready, 0, obsy[i].getX(), obsy[i].getY() - 70, 33);
            }
        }
    }

    /**
     * 绘制敌方单位
     *
     * @param g Graphics
     */
    private void paintBottomRow(Graphics g) {
        if (enemy == null) return;
        for (int i = 0; i < 9; i++) {
            if (i == 8) continue;
            if (enemy[i] == null) continue;
            enemy[i].getSprite().paintShadow(g);
            enemy[i].paintBody(g, enemy[i].getX(), enemy[i].getY());
            enemy[i].paintBuffs(g);
            enemy[i].paintNumbers(g);
        }
    }

    /**
     * 第一个活着的单位的位置
     *
     * @param which 0 我方  9 敌方
     * @return int
     */
    private int firstAlive(int which) {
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

    private boolean hasOwnPet() {
        if (obsy[oper + 4] != null && obsy[oper + 4].getHp() > 0) {
            return true;
        }
        return false;
    }

    public void clearPending() {
        pending.removeAllElements();
    }

    private void removeFirstOp() {
        if (this.pending.size() <= 0) return;
        pending.removeElementAt(0);
    }

    public void addOps(PacketDummy[] vs) {

        for (int i = 0; i < vs.length; i++) {
            if (vs[i] == null) continue;
            pending.addElement(vs[i]);
        }
        if (BattleManager.lastResult != null) BattleManager.lastResult = null;
    }

    public boolean isPVM() {
        return PVM;
    }

    private Npc unitAt(int i) {

        if (i < 9) {
            return obsy[i];
        } else {
            return enemy[i - 9];
        }
    }

    public static int getUnitRole(Npc actor) {
        return (actor instanceof GameData ? 8 : 7);
    }

    public boolean hasSelfStar(int pag) {
        return this.selfStars.containsKey(new Integer(pag));
    }

    public void stopAutoBattle() {

        Preferences.instance.stop(BattleScene.current, 2);

        BattleScene.inBattle = false;
        if (null != zdbaPanel) {
            zdbaPanel.close();
            zdbaPanel = null;
        }
        BattleController.autoRounds = 0;

        if (state == 0) {
            this.Gthuancd = 40;
            Preferences.instance.startRepeat(this, 1, 0L, 1000L, 40);
            showCommandMenu();
        }
    }

    public void cancelTurn() {
        side = 0;
        if (!BattleScene.inBattle)
            Preferences.instance.stop(this, 1);
        this.Gthuancd = -1;
        this.skillSelf = null;
        this.jbSelf = null;
        this.skillEnemy = null;
        this.jbEnemy = null;
        BattleScene.inBattle = true;
        BattleController.autoRounds = (BattleController.autoRounds >= Integer.MAX_VALUE ? 1 : BattleController.autoRounds) + 1;
        autoAct();
        if (hasOwnPet()) {
            Element dutta = BattleController.instance.getForm().getElement((Object) "peme");
            dutta.close();
            side = 1;
            autoAct();
        }
    }

    /**
     * 超时后自动攻击
     */
    private void setSideAndSelect() {
        cursor = firstAlive(9);
        issueAttackAt();
        setAmbientLoop(false);
    }

    private void useCardOnTarget() {
        if (!canCastOnOwn(BattleController.playerCard)) BattleController.playerCard = null;

        if (BattleController.playerCard == null) {
            cursor = firstAlive(9);
            BattleController.playerTarget = cursor;
            issueAttackAt();
            return;
        }

        if (BattleScene.inBattle && GameData.mainPlayer.isSpecialMode() && GameData.mainPlayer.isAutoCast()) {
            String useob = BattleController.playerCard.getAttr("useob");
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
                if ("own".equals(BattleController.playerCard.getAttr("useob"))) {
                    cursor = oper;
                } else {
                    cursor = firstAlive(0);
                }
            }
        } else if (enemy[cursor - 9] == null) {
            cursor = firstAlive(9);
        }
        setSkillCard(BattleController.playerCard);

        syncSelection();

        useItemOn();
    }

    /**
     * 自动战斗时重复上一次的操作
     */
    private void autoAct() {
        switch (side) {
            case 0:
                if (BattleScene.inBattle && GameData.mainPlayer.isSpecialMode() && GameData.mainPlayer.isAutoCast()) {
                    // 有可捕捉的怪物时优先捕捉
                    boolean noMonsterLogUnit = false;
                    for (int i = 0; i < enemy.length; i++) {
                        if (enemy[i] != null && enemy[i].hasTag("mnst")) {
                            if (enemy[i].getStatus().equals("by") || enemy[i].getStatus().equals("bb")) {
                                if (BattleController.playerAction != 5) {
                                    BattleController.savedTarget = BattleController.playerTarget;
                                    BattleController.savedAction = BattleController.playerAction;
                                }
                                BattleController.playerTarget = enemy[i].slot;
                                BattleController.playerAction = 5;
                                noMonsterLogUnit = false;
                                break;
                            }
                            noMonsterLogUnit = true;
                        }
                    }

                    // 还原捕捉前的操作
                    if (noMonsterLogUnit && BattleController.savedAction != 0) {
                        BattleController.playerTarget = BattleController.savedTarget;
                        BattleController.playerAction = BattleController.savedAction;
                        BattleController.savedTarget = 0;
                        BattleController.savedAction = 0;
                    }
                }

                cursor = BattleController.playerTarget;

                if (BattleController.playerAction == 0) {
                    cursor = firstAlive(9);
                    BattleController.playerAction = 2;
                }
                BattleController.playerTarget = cursor;

                switch (BattleController.playerAction) {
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
                cursor = BattleController.petTarget;
                if (BattleController.petAction == 0) {
                    cursor = firstAlive(9);
                    BattleController.petAction = 2;
                }
                BattleController.petTarget = cursor;
                switch (BattleController.petAction) {
                    case 2:
                        issueAttackAt();
                        break;
                    case 3:
                        if (!canCastOnAlly(BattleController.petCard)) BattleController.petCard = null;

                        if (BattleController.petCard == null) {
                            cursor = firstAlive(9);
                            BattleController.petTarget = cursor;
                            issueAttackAt();
                            break;
                        }

                        if (cursor <= 8) {
                            if (obsy[cursor] == null) {
                                if ("own".equals(BattleController.petCard.getAttr("useob"))) {
                                    cursor = oper + 4;
                                } else {
                                    cursor = firstAlive(0);
                                }
                            }
                        } else if (enemy[cursor - 9] == null) {
                            cursor = firstAlive(9);
                        }
                        setSkillCard(BattleController.petCard);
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
