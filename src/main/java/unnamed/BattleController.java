/*
 * Turns battle-related UI commands and battle network packets into changes on the current
 * BattleScene. On a start packet, tryHandle first tears down any previous battle with exitBattle.
 * It then reads the fighters from the packet and shows the cached battle screen, storing its
 * layout metrics in BattleScene statics. Last, it installs a new BattleScene as
 * BattleScene.current. invoke tries three stages in turn (the "batl" screen, then the "baup" item
 * popup, then the "baus" skill popup), and picks from the popups pass canUseItem or canUseSkill
 * before the scene changes state. The static battleScreen cache and the widget fields are filled
 * on the first getBattleScreen call and dropped by clearBattleState.
 */
package unnamed;

import com.ea.product.CommandListener2;
import com.ea.product.MainMIDlet;

import java.util.Enumeration;

public final class BattleController implements CommandListener2, PacketHandler, ModuleNames, CommandHandler {

    /**
     * Singleton created on the first getInstance call.
     */
    public static BattleController instance;
    /**
     * Captured when the class initializes; backview and sendBattleAction send through it.
     */
    private static Connection2 sender = MainMIDlet.connection;
    public static int pendingCount = 0;
    public static int pendingIndex = 0;
    public static int stateFlag = 0;
    public static int reserved1;
    public static int reserved2;
    public static ItemInfo itemSlot;
    public static int skillSlot;
    public static int petSlot;
    public static ItemInfo selection;
    /**
     * Shared cache: getBattleScreen loads it once, and clearBattleState nulls it so the next call
     * loads it again.
     */
    public static Screen battleScreen;
    /**
     * The widget fields below are set only on the first-load path of getBattleScreen and keep
     * those references when the cached screen is reattached.
     */
    public Widget rootPanel;
    public Widget petPanel;
    public Widget rootHanmt;
    public Widget rootHpc;
    public Widget rootMpc;
    public Widget rootExpc;
    public Widget rootLevc;
    public ImageWidget petHanmt;
    public Widget petHpc;
    public Widget petMpc;
    public Widget petExpc;
    public Widget petLevc;
    public Widget backView;
    /**
     * Last non-empty skill highlighted by "gdes" on the baus popup; "ueske" uses it and then
     * clears it.
     */
    private ItemInfo selectedItem;
    /**
     * Current page of the baup item list, passed to setItem by "usep"; cycling without an argument
     * keeps it in 0..3.
     */
    public short pageIndex;
    /**
     * Last non-empty bag entry highlighted by "gdes" on the baup popup; "usepe" uses it and then
     * clears it.
     */
    private BagEntry selectedPet;

    public static BattleController getInstance() {
        if (instance == null) {
            instance = new BattleController();
        }
        return instance;
    }

    /**
     * A new DataNode is made on every call: on the first load it goes into loadScreen, and on
     * later calls it is attached to the existing screen with the flag true.
     */
    public final Screen getBattleScreen() {
        DataNode node = new DataNode();
        if (battleScreen == null) {
            battleScreen = UiManager.loadScreen("batl", node);

            // The "rhead" and "phead" panels are dereferenced directly and must exist; the null
            // checks cover only the optional add widgets, which are hidden when present.
            rootPanel = battleScreen.findByName("rhead");
            rootHanmt = rootPanel.findByName("hanmt");
            rootHpc = rootPanel.findByName("hpc");
            rootMpc = rootPanel.findByName("mpc");
            rootExpc = rootPanel.findByName("expc");
            rootLevc = rootPanel.findByName("levc");
            if (rootPanel.findByName("radd") != null) {
                rootPanel.findByName("radd").setVisibleFlag(false);
            }
            if (rootPanel.findByName("radd1") != null) {
                rootPanel.findByName("radd1").setVisibleFlag(false);
            }

            petPanel = battleScreen.findByName("phead");
            // The cast needs "hanmt" under "phead" to be an ImageWidget, or a ClassCastException
            // is thrown.
            petHanmt = (ImageWidget) petPanel.findByName("hanmt");
            petHpc = petPanel.findByName("hpc");
            petMpc = petPanel.findByName("mpc");
            petExpc = petPanel.findByName("expc");
            petLevc = petPanel.findByName("levc");
            if (petPanel.findByName("padd") != null) {
                petPanel.findByName("padd").setVisibleFlag(false);
            }
            if (petPanel.findByName("padd1") != null) {
                petPanel.findByName("padd1").setVisibleFlag(false);
            }

            backView = battleScreen.findByName("viback");
        } else {
            // Only the fresh DataNode is attached here; the widget fields still point at the
            // first-load children.
            node.attachComponent(battleScreen, true);
        }
        return battleScreen;
    }

    /**
     * Returns true when the command is consumed. A command the first stage does not consume falls
     * through to the baup stage and then to the baus stage, each gated only on that popup being
     * found.
     */
    public final boolean invoke(Object command, Object[] args) {
        if ("batl".equals(UiManager.getCurrentScreen().name)) {
            boolean handled;
            if ("backview".equals(command)) {
                // Sends a bodiless packet on channel 9, sub-command 13.
                sender.createPacket((byte) 9, (byte) 13).send();
                handled = true;
            } else if ("usek".equals(command)) {
                // Once the battle has ended, shortcut keys are swallowed without effect.
                if (BattleScene.current != null && BattleScene.current.isEnded()) {
                    handled = true;
                } else {
                    Widget rome = MainMIDlet.findScreen("rome");
                    if (rome == null) {
                        handled = true;
                    } else {
                        // args[0] must be a numeric String, or parseInt throws
                        // NumberFormatException.
                        int slot = Integer.parseInt((String) args[0]);
                        boolean sent = false;
                        // shortcutKeys maps the key number to a bag index; a missing index or 0
                        // means the key is unassigned.
                        Integer slotIndex = (Integer) SkillPanel.shortcutKeys.get(new Integer(slot));
                        if (slotIndex == null || slotIndex.intValue() == 0) {
                            MainMIDlet.showToast(UiManager.getString("shortkey_msg2"));
                        } else {
                            ItemInfo itemInfo = (ItemInfo) Player.mainPlayer.itemBag.get(slotIndex);
                            if (itemInfo == null) {
                                MainMIDlet.showToast(UiManager.getString("shortkey_msg2"));
                            } else {
                                // A "caus" value of 0 marks a card that cannot be cast from a
                                // shortcut.
                                byte cause = itemInfo.getByte("caus");
                                if (cause == 0) {
                                    MainMIDlet.showToast(UiManager.getString("shortkey_msg3"));
                                } else if (BattleScene.current.getSide() == 0 && !BattleScene.current.canCastOnOwn(itemInfo)) {
                                    MainMIDlet.showToast(UiManager.getString("shortkey_msg3"));
                                } else {
                                    BattleScene.current.setSkillCard(itemInfo);
                                    BattleScene.current.setState(7);
                                    sent = true;
                                }
                            }
                        }
                        // Only a successful pick closes the popup and returns; each toast branch
                        // leaves handled false, so the same command goes on to the baup and baus
                        // checks.
                        if (sent) {
                            MainMIDlet.closePopup();
                            handled = true;
                        } else {
                            handled = false;
                        }
                    }
                }
            } else if ("opback".equals(command)) {
                // The state resets to 0 only when the scene allows operating; the command is
                // consumed either way.
                if (BattleScene.current.canOperate()) {
                    BattleScene.current.setState(0);
                    BattleScene.setAmbientLoop(false);
                }
                handled = true;
            } else if ("att".equals(command)) {
                BattleScene.current.setState(1);
                handled = true;
            } else if ("uskil".equals(command)) {
                BattleScene.current.fillCardList();
                handled = true;
            } else if ("uprop".equals(command)) {
                BattleScene.showBattleUpPanel();
                handled = true;
            } else if ("catch".equals(command)) {
                BattleScene.current.setState(4);
                BattleScene.setAmbientLoop(true);
                handled = true;
            } else if ("prote".equals(command)) {
                BattleScene.current.setState(5);
                BattleScene.setAmbientLoop(true);
                handled = true;
            } else if ("call".equals(command)) {
                PetController.instance.openPetList("battlepet", (Ghost) null);
                handled = true;
            } else if ("defe".equals(command)) {
                BattleScene.current.defend();
                handled = true;
            } else if ("flee".equals(command)) {
                BattleScene.current.sendPlainCommand();
                handled = true;
            } else if ("qxzd".equals(command)) {
                BattleScene.current.stopAutoBattle();
                handled = true;
            } else if ("zdzd".equals(command)) {
                BattleScene.current.cancelTurn();
                handled = true;
            } else {
                handled = false;
            }
            if (handled) {
                return true;
            }
        }

        // This stage is reached whenever the batl stage did not return true, whatever screen is
        // current.
        Widget baup = MainMIDlet.findScreen("baup");
        boolean handled = false;
        if (baup != null) {
            if ("paba".equals(command)) {
                UiManager.handleCommand(new Command2("!back"));
                BattleScene.current.showCommandMenu();
                handled = true;
            } else if ("gdes".equals(command)) {
                BagEntry entry = (BagEntry) args[0];
                String desc = "";
                if (!entry.isEmpty()) {
                    String info = entry.getInfo();
                    StringBuffer buffer = new StringBuffer();
                    buffer.append(info).append("<br/>");
                    // Appends the entry's "num" short, labelled as a quantity, after the info text
                    // and a line break.
                    buffer.append(ItemInfo.getAttribute("数量", (Object) new StringBuffer().append(entry.getShort("num")).append("").toString()));
                    desc = buffer.toString();
                }
                // The description is set even when it is empty, so text from the previous
                // selection is cleared.
                baup.getBinding().setValue("desc", desc);
                if (!entry.isEmpty()) {
                    selectedPet = entry;
                }
                handled = true;
            } else if ("chag".equals(command)) {
                // With an argument, the page jumps to that index and the list is refilled with
                // type 2. Without one, the page cycles: 2 goes to 3, which stays only if
                // PetPanel.hasAnyPet() and otherwise becomes 0, and 3 goes to 4, which becomes 0.
                if (args.length > 0) {
                    int pageIdx = Integer.parseInt((String) args[0]);
                    pageIndex = (short) pageIdx;
                    PetPanel.fillListByType(pageIdx, 2);
                } else {
                    pageIndex++;
                    if (pageIndex == 3) {
                        pageIndex = (short) (PetPanel.hasAnyPet() ? 3 : 0);
                    } else if (pageIndex > 3) {
                        pageIndex = 0;
                    }
                    // Activates the widget named "pag" plus the index, for example "pag1"; it must
                    // be a LeafWidget.
                    LeafWidget page = (LeafWidget) baup.findByName(new StringBuffer().append("pag").append(pageIndex).toString());
                    page.activate();
                }
                handled = true;
            } else if ("usep".equals(command)) {
                DataNode node = (DataNode) args[0];
                BagEntry entry = (BagEntry) node;
                // canUseItem returns true when the pick is blocked; a blocked pick is still
                // reported as handled, so no later stage sees it.
                boolean blocked = canUseItem(entry);
                if (blocked) {
                    handled = true;
                } else {
                    // Here the source index is the current page. "usepe" instead passes the
                    // entry's own "packageID".
                    BattleScene.current.setItem(pageIndex, entry);
                    UiManager.handleCommand(new Command2("!back"));
                    BattleScene.current.setState(6);
                    handled = true;
                }
            } else if ("usepe".equals(command)) {
                // If no entry was highlighted, selectedPet is null and canUseItem blocks with a
                // toast.
                boolean blocked = canUseItem(selectedPet);
                if (blocked) {
                    handled = true;
                } else {
                    BattleScene.current.setItem((short) selectedPet.getInt2("packageID"), selectedPet);
                    UiManager.handleCommand(new Command2("!back"));
                    BattleScene.setAmbientLoop(true);
                    BattleScene.current.setState(6);
                    selectedPet = null;
                    handled = true;
                }
            }
        }
        if (handled) {
            return true;
        }

        // Reached only when the baup popup is absent or did not match the command, so "paba" and
        // "gdes" go to baup first when both popups exist.
        Widget baus = MainMIDlet.findScreen("baus");
        if (baus != null) {
            if ("paba".equals(command)) {
                UiManager.handleCommand(new Command2("!back"));
                BattleScene.current.showCommandMenu();
                handled = true;
            } else if ("gdes".equals(command)) {
                ItemInfo item = (ItemInfo) args[0];
                String desc = "";
                if (!item.isEmpty()) {
                    desc = item.buildEffectText();
                }
                baus.getBinding().setValue("desc", desc);
                if (!item.isEmpty()) {
                    selectedItem = item;
                }
                handled = true;
            } else if ("uesk".equals(command)) {
                DataNode node = (DataNode) args[0];
                ItemInfo item = (ItemInfo) node;
                // An empty or null skill is blocked silently; side mismatches show a toast.
                boolean blocked = canUseSkill(item);
                if (blocked) {
                    handled = true;
                } else {
                    BattleScene.current.setSkillCard(item);
                    UiManager.handleCommand(new Command2("!back"));
                    BattleScene.current.setState(7);
                    handled = true;
                }
            } else if ("ueske".equals(command)) {
                boolean blocked = canUseSkill(selectedItem);
                if (blocked) {
                    handled = true;
                } else {
                    BattleScene.current.setSkillCard(selectedItem);
                    UiManager.handleCommand(new Command2("!back"));
                    BattleScene.setAmbientLoop(true);
                    BattleScene.current.setState(7);
                    selectedItem = null;
                    handled = true;
                }
            }
        }
        if (handled) {
            return true;
        }
        return false;
    }

    /**
     * Runs the same sequence as "ueske", using the scene's first card instead of a highlighted
     * one.
     */
    public static void repeatLastAction() {
        ItemInfo card = BattleScene.current.getFirstCard();
        BattleScene.current.setSkillCard(card);
        UiManager.handleCommand(new Command2("!back"));
        BattleScene.setAmbientLoop(true);
        BattleScene.current.setState(7);
    }

    /**
     * Returns true when the skill is blocked. Side 0 needs canCastOnOwn, side 1 needs
     * canCastOnAlly, and any other side passes.
     */
    private static boolean canUseSkill(ItemInfo item) {
        if (item == null || item.isEmpty()) {
            return true;
        }
        if (BattleScene.current.getSide() == 0 && !BattleScene.current.canCastOnOwn(item)) {
            MainMIDlet.showToast("技能不可使用");
            return true;
        }
        if (BattleScene.current.getSide() == 1 && !BattleScene.current.canCastOnAlly(item)) {
            MainMIDlet.showToast("技能不可使用");
            return true;
        }
        return false;
    }

    /**
     * Returns true when the pick is blocked. An entry with a null or empty item gets minGrade -1
     * and never fails the grade check. Example: item grade 30 against player grade 25 is blocked,
     * and 25 against 25 passes.
     */
    private static boolean canUseItem(BagEntry entry) {
        if (entry == null || entry.isEmpty()) {
            MainMIDlet.showToast("请选择物品");
            return true;
        }
        GameObject grade;
        int minGrade = (grade = entry.getItem()) != null && !grade.isEmpty()
                ? grade.getInt2("grade") : -1;
        int playerGrade = Player.mainPlayer.getInt2("grade");
        if (minGrade > playerGrade) {
            MainMIDlet.showToast("道具等级大于人物等级");
            return true;
        }
        return false;
    }

    /**
     * Clears the previous battle before a new one is built: it clears enemy cooldowns, leaves and
     * clears any current scene, and stops the sprites of every entry in Game.players. Every
     * element of Game.players is cast to Player.
     */
    private static void exitBattle() {
        Player.clearEnemyCooldown();
        if (BattleScene.current != null) {
            BattleScene.current.leaveAndClear();
        }
        Enumeration enumeration = Game.players.elements();
        while (enumeration.hasMoreElements()) {
            Npc npc;
            if ((npc = (Player) enumeration.nextElement()).getSprite() != null) {
                npc.getSprite().stopMoving();
            }
        }
        SkillPanel.instance.stopProgress(5256704);
        // The main player's sprite resumes only when both status checks hold.
        if (Player.mainPlayer.isStatusA() && Player.mainPlayer.isStatusB()) {
            Player.mainPlayer.getSprite().resumeMove();
        }
        // Hands the display back to the UI canvas.
        MainMIDlet.getInstance().getDisplay().setCurrent(UiManager.getCanvas());
    }

    /**
     * Returns true when the packet is consumed. Every channel-9 packet is consumed, even when its
     * command is not listed.
     */
    public final boolean tryHandle(Packet packet) {
        switch (packet.getCommand()) {
            // Ends the battle unconditionally; 2299 below does the same only for a battle that is
            // not PVM.
            case 2297:
            case 2317:
                if (BattleScene.current != null) {
                    BattleScene.current.clearPending();
                    BattleScene.current.leaveBattle();
                    BattleScene.current.clearBattle();
                }
                return true;

            case 2298:
            // Start of a live battle. The read order is: level (2298 only; 2303 uses 1), side byte
            // (0 means side true), entry count, the entries, and then two animation names.
            case 2303: {
                exitBattle();
                short level = 1;
                if (packet.getCommand() == 2298) {
                    level = packet.readShort();
                }
                byte flag;
                boolean side = (flag = packet.readByte()) == 0;
                Npc[] allies = new Npc[9];
                Npc[] enemies = new Npc[9];
                // Each entry is a position short and a kind byte, followed by a body that the
                // constructor reads from the same reader. pos / 9 == 0 selects the ally array,
                // otherwise the enemy array, at slot pos % 9; facing keeps the raw pos. Example:
                // pos 13 goes to enemies[4] with facing 13.
                short count = packet.readShort();
                for (int i = 0; i < count; i++) {
                    short pos = packet.readShort();
                    byte kind;
                    switch (kind = packet.readByte()) {
                        case 0:
                            if (pos / 9 == 0) {
                                allies[pos % 9] = new Player(packet.bundle.reader, "brle", true);
                                allies[pos % 9].facing = pos;
                            } else {
                                enemies[pos % 9] = new Player(packet.bundle.reader, "brle", true);
                                enemies[pos % 9].facing = pos;
                            }
                            break;
                        case 1:
                            if (pos / 9 == 0) {
                                allies[pos % 9] = new Ghost(packet.bundle.reader, "bpet");
                                allies[pos % 9].facing = pos;
                            } else {
                                enemies[pos % 9] = new Ghost(packet.bundle.reader, "bpet");
                                enemies[pos % 9].facing = pos;
                            }
                            break;
                        case 2:
                            if (pos / 9 == 0) {
                                allies[pos % 9] = new Ghost(packet.bundle.reader, "mnst");
                                allies[pos % 9].facing = pos;
                            } else {
                                enemies[pos % 9] = new Ghost(packet.bundle.reader, "mnst");
                                enemies[pos % 9].facing = pos;
                            }
                            break;
                    }
                }
                // The first name belongs to the ally array and the second to the enemy array.
                String animA = packet.readString();
                String animB = packet.readString();
                // If the main player is not among the allies, the teams and animations are swapped
                // so the local side always comes first. Example: the main player at pos 11 lands
                // in enemies, so reversed is true and myAnim is animB.
                boolean reversed = true;
                for (int i = 0; i < allies.length; i++) {
                    if (allies[i] != null && allies[i].getId() == Player.mainPlayer.getId()) {
                        reversed = false;
                        break;
                    }
                }
                Npc[] myTeam = reversed ? enemies : allies;
                Npc[] oppTeam = reversed ? allies : enemies;
                String myAnim = reversed ? animB : animA;
                String oppAnim = reversed ? animA : animB;
                Screen screen;
                // The screen is shown and the canvas flushed before the bat size and the round and
                // timer centres are read. Each centre is left plus half the width, for example
                // left 10 and width 40 give 30.
                MainMIDlet.show(screen = getBattleScreen());
                ActionWidget bat = (ActionWidget) screen.findByName("bat");
                UiManager.getCanvas().flush();
                BattleScene.p_width = bat.getWidth2();
                BattleScene.p_height = bat.getHeight2();
                Widget baro;
                BattleScene.roundFontX = (baro = screen.findByName("baro")).left + (baro.width >> 1);
                BattleScene.roundFontY = baro.top + (baro.height >> 1);
                Widget bati;
                BattleScene.timerFontX = (bati = screen.findByName("bati")).left + (bati.width >> 1);
                BattleScene.timerFontY = bati.top + (bati.height >> 1);
                // A live battle starts not ended in state 0, and slots are refreshed only when
                // side is true.
                BattleScene battle = new BattleScene(side, level);
                battle.setEnded(false);
                battle.initFormation(myTeam, oppTeam, reversed);
                battle.loadAnimations(myAnim, oppAnim);
                if (side) {
                    battle.refreshSlots();
                }
                battle.setState(0);
                // Listener slot 1 of "bat" forwards its events to the new scene.
                bat.setListener(1, battle);
                Game.instance.getMap().setAnimated(false);
                Game.instance.getMap().setFadeLevel(1593835520);
                battle.scheduleTurn();
                // The scene becomes current only after it is fully set up and scheduled.
                BattleScene.current = battle;
            }
            return true;

            case 2299:
                if (BattleScene.current != null && !BattleScene.current.isPVM()) {
                    BattleScene.current.clearPending();
                    BattleScene.current.leaveBattle();
                    BattleScene.current.clearBattle();
                }
                return true;

            // Turn operations are queued as one-element arrays and dropped when no battle is
            // current.
            case 2300:
                if (BattleScene.current != null) {
                    BattleScene.current.addOps(new Packet[]{packet});
                }
                return true;

            case 2301:
            case 2302:
                if (BattleScene.current != null) {
                    BattleScene.current.addOps(new Packet[]{packet});
                }
                return true;

            // Consumed with no action.
            case 2305:
                return true;

            // The same layout as 2298, but with no side byte: ownerId picks which array counts as
            // "mine", and the scene starts ended in state 2.
            case 2316: {
                exitBattle();
                int ownerId = packet.readInt();
                short level = packet.readShort();
                short count = packet.readShort();
                Npc[] allies = new Npc[9];
                Npc[] enemies = new Npc[9];
                for (int i = 0; i < count; i++) {
                    short pos = packet.readShort();
                    byte kind;
                    switch (kind = packet.readByte()) {
                        case 0:
                            if (pos / 9 == 0) {
                                allies[pos % 9] = new Player(packet.bundle.reader, "brle", true);
                                allies[pos % 9].facing = pos;
                            } else {
                                enemies[pos % 9] = new Player(packet.bundle.reader, "brle", true);
                                enemies[pos % 9].facing = pos;
                            }
                            break;
                        case 1:
                            if (pos / 9 == 0) {
                                allies[pos % 9] = new Ghost(packet.bundle.reader, "bpet");
                                allies[pos % 9].facing = pos;
                            } else {
                                enemies[pos % 9] = new Ghost(packet.bundle.reader, "bpet");
                                enemies[pos % 9].facing = pos;
                            }
                            break;
                        case 2:
                            if (pos / 9 == 0) {
                                allies[pos % 9] = new Ghost(packet.bundle.reader, "mnst");
                                allies[pos % 9].facing = pos;
                            } else {
                                enemies[pos % 9] = new Ghost(packet.bundle.reader, "mnst");
                                enemies[pos % 9].facing = pos;
                            }
                            break;
                    }
                }
                String animA = packet.readString();
                String animB = packet.readString();
                boolean reversed = true;
                for (int i = 0; i < allies.length; i++) {
                    if (allies[i] != null && allies[i].getId() == ownerId) {
                        reversed = false;
                        break;
                    }
                }
                Npc[] myTeam = reversed ? enemies : allies;
                Npc[] oppTeam = reversed ? allies : enemies;
                String myAnim = reversed ? animB : animA;
                String oppAnim = reversed ? animA : animB;
                Screen screen;
                MainMIDlet.show(screen = getBattleScreen());
                ActionWidget bat = (ActionWidget) screen.findByName("bat");
                UiManager.getCanvas().flush();
                BattleScene.p_width = bat.getWidth2();
                BattleScene.p_height = bat.getHeight2();
                Widget baro;
                BattleScene.roundFontX = (baro = screen.findByName("baro")).left + (baro.width >> 1);
                BattleScene.roundFontY = baro.top + (baro.height >> 1);
                Widget bati;
                BattleScene.timerFontX = (bati = screen.findByName("bati")).left + (bati.width >> 1);
                BattleScene.timerFontY = bati.top + (bati.height >> 1);
                BattleScene battle = new BattleScene(false, level);
                battle.setEnded(true);
                battle.initFormation(myTeam, oppTeam, reversed);
                battle.loadAnimations(myAnim, oppAnim);
                battle.setState(2);
                bat.setListener(1, battle);
                Game.instance.getMap().setAnimated(false);
                Game.instance.getMap().setFadeLevel(1593835520);
                battle.scheduleTurn();
                BattleScene.current = battle;
            }
            return true;

            default:
                // Any other channel-9 command is swallowed.
                if (packet.channel == 9) {
                    return true;
                }
                return false;
        }
    }

    /**
     * Never consumes a packet.
     */
    public final boolean tryHandleDefault(Packet packet) {
        return false;
    }

    /**
     * Sends the action int on channel 9, sub-command 10.
     */
    public static void sendBattleAction(int action) {
        sender.createPacket((byte) 9, (byte) 10).writeInt(action).send();
    }

    /**
     * Drops the screen cache and widget references so the next getBattleScreen reloads them.
     * BattleScene.current, pageIndex and backView are left unchanged.
     */
    public final void clearBattleState() {
        selectedItem = null;
        selectedPet = null;
        rootPanel = null;
        petPanel = null;
        rootHanmt = null;
        rootHpc = null;
        rootMpc = null;
        rootExpc = null;
        rootLevc = null;
        petHanmt = null;
        petHpc = null;
        petMpc = null;
        petExpc = null;
        petLevc = null;
        battleScreen = null;
    }
}
