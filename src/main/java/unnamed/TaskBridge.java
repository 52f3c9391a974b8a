/*
 * Connects task screens and the player's quest list to the server. invoke takes UI action strings;
 * it groups the tklt actions and the findw and fbfly actions so they act only while those screens
 * are open, and it sends channel 8 packets for share, retk, tab and fly requests. tryHandle reads
 * incoming packets by command number and updates Player.mainPlayer's quests, the tklt lists and
 * the prompts. The two instance fields link the two paths: opening tklt clears currentTask and
 * arms tabPending, and list row actions set currentTask for later share, retk and findpth actions.
 */
package unnamed;

import com.ea.product.CommandListener2;
import com.ea.product.MainMIDlet;

// 任务模块命令桥接 - 处理任务相关的网络通信
public final class TaskBridge implements CommandListener2, PacketHandler, ModuleNames, CommandHandler {

    /**
     * Created on the first getInstance call and returned unchanged by each later call.
     */
    private static TaskBridge instance;
    /**
     * Captured once, when the class initializes; every packet this class sends goes through this
     * reference.
     */
    private static Connection2 connection = MainMIDlet.connection;
    /**
     * Quest picked by the last yjtk or kjtk action. It is set to null when tklt opens or when an
     * ended quest is removed while tklt is shown; share, retk and findpth do nothing while it is
     * null or empty.
     */
    private Quest currentTask;
    /**
     * Set each time tklt opens and cleared by the first kjtab afterward, so repeated tab presses
     * send only one 8/5 request per opening.
     */
    private boolean tabPending = false;

    public static TaskBridge getInstance() {
        if (instance == null) {
            instance = new TaskBridge();
        }
        return instance;
    }

    // 处理命令
    public final boolean invoke(Object action, Object[] condition) {
        // NPC 菜单 (pplt) 选了一项: 任务向服务器取对话脚本 (8/8), 对话和自定义脚本就地执行
        if ("slmenu".equals(action)) {
            // condition[0] names the kind of entry, and the row stores the target object under
            // that same key.
            DataNode row = (DataNode) condition[1];
            if ("task".equals(condition[0])) {
                ((Quest) row.getValue("task")).getDialog();
            } else if ("talk".equals(condition[0])) {
                ((Npc) row.getValue("npc")).getTalkScript().start(false);
            } else if ("cscpt".equals(condition[0])) {
                ((ScriptRunner) row.getValue("cscpt")).start(false);
            }
            // slmenu is consumed even when the kind matches none of the three branches.
            return true;
        }
        if ("go".equals(action)) {
            String windowName = (String) condition[0];
            if ("tklt".equals(windowName)) {
                currentTask = null;
                tabPending = true;
                FlowContainer taskListFC;
                // The screen opens with an empty DataNode, and its yjlt list is filled from the
                // player's quests below.
                Widget window = MainMIDlet.showScreen("tklt",
                                    new DataNode());
                (taskListFC = (FlowContainer) window.findByName("yjlt")).markDirty();
                // 页签 "可接": 按下时选中它并要可接的任务 (8/5)
                ((ActionWidget) window.findByName("kjbu")).setActionName("kjtab");
                // Each quest in activeEffects gets its name as "left" and, as "right", the global
                // note looked up by its "state" string, before it is added to yjlt.
                Quest task;
                int size = Player.mainPlayer.activeEffects.size();
                for (int i = 0; i < size; i++) {
                    task = (Quest) Player.mainPlayer.activeEffects.getByIndex(i);
                    task.setString("left", task.getName());
                    task.setString("right", XmlTextBank.getGlobalNote(task
                                    .getString2("state")));
                    taskListFC.addItemByKey(task);
                }
                return true;
            }
            // tkif opens with currentTask, which is null if no row has been picked since tklt last
            // opened.
            if ("tkif".equals(windowName)) {
                MainMIDlet.openWindow(windowName, currentTask);
                return true;
            }
        }
        // Three decimal strings, map id then x then y, so findn(12,30,40) calls sendFindWays(12,
        // 30, 40). Integer.parseInt throws NumberFormatException on text that is not a number. No
        // screen needs to be open.
        if ("findn".equals(action)) {
            GameState.sendFindWays(Integer
                            .parseInt((String) condition[0]), new Integer(Integer.parseInt((String) condition[1])),
                            new Integer(Integer.parseInt((String) condition[2])));
            return true;
        }
        Widget taskListScreen;

        // The actions below are honored only while the task list screen exists. Otherwise they
        // reach the tkif/tklt group or return false.
        if ((taskListScreen = (MainMIDlet.findScreen("tklt"))) != null) {
            // Marks the inar pane dirty, then resets the list view that is its first child.
            if ("chag".equals(action)) {
                ((ListView) ((ScrollPane) taskListScreen.findByName("inar"))
                                .markDirty().getFirstChild())
                                .reset();
                return true;
            }
            if ("yjtk".equals(action)) {
                currentTask = (Quest) condition[0];
                MainMIDlet
                                .show(((Screen) taskListScreen)
                                                .getPanel("ppyj"));
                return true;
            }
            if ("kjtk".equals(action)) {
                currentTask = (Quest) condition[0];
                MainMIDlet
                                .show(((Screen) taskListScreen)
                                                .getPanel("ppkj"));
                return true;
            }
            if ("sharetk".equals(action)) {
                // With no usable selection the action is still consumed, but nothing is sent.
                if (currentTask == null || currentTask.isEmpty()) {
                    return true;
                }
                // Channel 8, command 2, carrying the selected quest's id.
                connection
                                .createPacket((byte) 8, (byte) 2)
                                .writeInt(currentTask.getId()).send();
                return true;
            }
            if ("retk".equals(action)) {
                if (currentTask == null || currentTask.isEmpty()) {
                    return true;
                }
                // Same layout as share, but command 3.
                connection
                                .createPacket((byte) 8, (byte) 3)
                                .writeInt(currentTask.getId()).send();
                return true;
            }
            // The panel shown depends on the name of the first visible list in inar. If it is
            // neither yjtk nor kjtk, nothing opens but the action is still consumed.
            if ("menu".equals(action)) {
                Widget listView = (ListView) ((ScrollPane) taskListScreen
                                .findByName("inar")).markDirty().getFirstVisibleChild();
                if ("yjtk".equals(((ListView) listView).name)) {
                    MainMIDlet
                                    .show(((Screen) taskListScreen)
                                                    .getPanel("ppyj"));
                    return true;
                } else {
                    if ("kjtk".equals(((ListView) listView).name)) {
                        MainMIDlet.show(((Screen) taskListScreen)
                                        .getPanel("ppkj"));
                    }
                    return true;
                }
            }
            if ("findpth".equals(action)) {
                if (currentTask == null || currentTask.isEmpty()) {
                    return true;
                }
                // The risk menu is shown before the route request. If the jpos list's first entry
                // is null, only the menu appears.
                MainMIDlet.show(GameState.instance.getRiskMenu());
                GameObject kill;
                if ((kill = ((GameObject) currentTask.getJposList()
                                .first())) != null) {
                    GameState.sendFindWays(kill
                                    .getInt2("mapid"), new Integer(kill.getInt2("npcx")), new Integer(kill
                                    .getInt2("npcy")));
                }
                return true;
            }
            if ("kjtab".equals(action)) {
                // Sends 8/5 with 0 only while armed by the latest tklt opening; later presses just
                // return true.
                if (tabPending) {
                    connection
                                    .createPacket((byte) 8, (byte) 5)
                                    .writeInt(0).send();
                    tabPending = false;
                }
                return true;
            }
        }
        // Prefers tkif and falls back to tklt, so findw and fbfly work while either screen is
        // open.
        Widget findWayScreen = MainMIDlet.findScreen("tkif");
        if (findWayScreen == null) {
            findWayScreen = MainMIDlet.findScreen("tklt");
        }
        if (findWayScreen != null) {
            if ("findw".equals(action)) {
                MainMIDlet.show(GameState.instance.getRiskMenu());
                // Parsed like findn, but the risk menu is shown first.
                int mapId = Integer.parseInt((String) condition[0]);
                int mapX = Integer.parseInt((String) condition[1]);
                int mapY = Integer.parseInt((String) condition[2]);
                GameState.sendFindWays(mapId, new Integer(mapX), new Integer(mapY));
                return true;
            }
            if ("fbfly".equals(action)) {
                // The parsed id goes out on channel 8 with command 10.
                int flyId = Integer
                                .parseInt((String) condition[0]);
                connection
                                .createPacket((byte) 8, (byte) 10)
                                .writeInt(flyId).send();
                return true;
            }
        }
        // The action is unmatched, or its screen is closed.
        return false;
    }

    // 处理网络数据包
    public final boolean tryHandle(Packet packet) {
        switch (packet.getCommand()) {
            case 2043:
                int taskId;
                // Fields are read in a fixed order (two strings, an int, two shorts, an int and a
                // string that are skipped, then a flag byte), so every read happens whether or not
                // the tip is shown.
                String mapEffect = packet.readString();
                String desc = packet.readString();
                taskId = packet.readInt();
                int mapX = packet.readShort();
                int mapY = packet.readShort();
                packet.readInt();
                packet.readString();
                // A nonzero flag shows the ntif tip, unless one is already open, so only one tip
                // exists at a time.
                if (packet.readByte() != 0) {
                    if (MainMIDlet
                                    .findScreen("ntif") != null) {
                        return true;
                    }
                    DataNode data;
                    (data = new DataNode()).setValue("mess", mapEffect);
                    Panel taskTipScreen = UiManager
                                    .loadPopup("ntif", data);
                    ActionWidget findButton;
                    (findButton = ((ActionWidget) taskTipScreen
                                    .findByName("bunam"))).setText(desc);
                    // For example, taskId 7, x 30 and y 40 give "findn(7,30,40)", which invoke
                    // parses back into three ints.
                    findButton.setActionName(new StringBuffer()
                                    .append("findn(")
                                    .append(taskId).append(",")
                                    .append(mapX).append(",")
                                    .append(mapY).append(")")
                                    .toString());
                    MainMIDlet.show((Widget) taskTipScreen);
                }
                return true;
            case 2045:
                Quest task;
                (task = new Quest()).load(packet.bundle.reader,
                                "task");
                Player.mainPlayer.addEffect(task);
                return true;
            case 2046:
                int downloadId;
                // If no quest has this id, the string and two ints that follow are left unread.
                if ((task = Player.mainPlayer.findEffect(
                                (downloadId = packet.readInt()))) != null) {
                    task.updateFnum(packet.readString(),
                                    packet.readInt(), packet.readInt());
                }
                return true;
            case 2047:
                task = Player.mainPlayer.findEffect(packet
                                .readInt());
                // The state is read before the null check, so the packet is consumed the same way
                // for unknown ids.
                String state = packet.readString();
                if (task != null) {
                    // "over" and "none" remove the quest, and its yjlt row when tklt is open, and
                    // clear currentTask. Any other state replaces the stored "state".
                    if (!"over".equals(state) && !"none".equals(state)) {
                        task.setString("state", state);
                    } else {
                        Player.mainPlayer.removeEffect(task);
                        Widget window;
                        if ((window = MainMIDlet
                                        .findScreen("tklt")) != null) {
                            ((FlowContainer) window.findByName("yjlt"))
                                            .removeItem(task);
                            currentTask = null;
                        }
                    }
                    ItemList npcPosArr;
                    GameObject tempNpc;
                    // Only for "fin": a quest with a first fpos entry, while no guide is active,
                    // gets a prompt. Its message is the quest name plus the fixed question. Button
                    // 寻路 triggers findn(mapid,npcx,npcy) and 返回 triggers close.
                    if ("fin".equals(state) && (npcPosArr = task
                                    .getFposList()) != null
                                    && npcPosArr.first() != null
                                    && !GuideActionHandler
                                                    .getInstance().guideActive) {
                        tempNpc = ((GameObject) npcPosArr.first());
                        int mapId = tempNpc.getInt2("mapid");
                        int npcX = tempNpc.getInt2("npcx"),
                                        npcY = tempNpc.getInt2("npcy");
                        StringBuffer npcDesc;
                        (npcDesc = new StringBuffer())
                                        .append(task.getName())
                                        .append("任务已经完成,是否寻路回去交任务?");
                        Panel promptScreen = MainMIDlet.showAlert(
                                        npcDesc.toString(), new String[]{"寻路", "返回"},
                                        new String[]{new StringBuffer().append("findn(").append(mapId).append(",").append(npcX).append(",").append(npcY).append(")").toString(), "close"});
                        // Registered as a child of the risk menu.
                        GameState.instance.getRiskMenu()
                                        .registerChild(promptScreen);
                    }
                }
                return true;
            // Commands 2049, 2050, 2051 and 2058 are consumed without reading any payload.
            case 2049:
                return true;
            case 2050:
                return true;
            case 2051:
                return true;
            case 2052:
                Player.clearEnemyCooldown();
                return true;
            case 2053:
                Widget taskListScreen;
                // The list is filled only while tklt is open and its kjbu tab is selected.
                // Otherwise the break hands the packet to the channel check below.
                if ((taskListScreen = MainMIDlet
                                .findScreen("tklt")) != null
                                && ((LeafWidget) taskListScreen.findByName("kjbu"))
                                                .isSelected()) {
                    FlowContainer listView;
                    (listView = (FlowContainer) taskListScreen
                                    .findByName("kjlt")).markDirty();
                    // The count is a signed byte, so the loop adds count quests, each showing its
                    // name on the left and its grade on the right.
                    byte count = packet.readByte();
                    for (int i = 0; i < count; i++) {
                        Quest task2;
                        (task2 = new Quest())
                                        .load(packet.bundle.reader,
                                                        "task");
                        task2.setString("left", task2.getName());
                        task2.setString("right", task2.getGrade());
                        listView.addItemByKey(task2);
                    }
                    return true;
                }
                break;
            case 2058:
                return true;
            case 3589: // 14/5 选了 NPC 菜单中的一项: 回复 int NPC 编号和它的新菜单
                // The NPC's menu is reloaded from the reader, then stepnpc is invoked on it with a
                // null condition.
                Npc npc = Game.instance.getNpc(packet.readInt());
                npc.loadMenu(packet.bundle.reader);
                npc.invoke("stepnpc", null);
                return true;
            default:
                break;
        }
        // Any other command on channel 8 is still claimed, so task-channel packets stop here.
        // Other channels return false.
        if (packet.channel == 8) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Never handles anything; it reports false for every packet.
     */
    public final boolean tryHandleDefault(Packet packet) {
        return false;
    }
}
