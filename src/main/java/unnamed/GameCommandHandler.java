/*
 * Routes named UI commands and incoming server packets for the role-select, role-info, title,
 * effect, equipment-view, fly-point and settings screens. invoke first tries the "go" navigation
 * targets, then handleRoleListCommand and handleRoleInfoCommand, then a block per screen that
 * matches only while MainMIDlet.findScreen finds that screen open, so a shared command name such
 * as cgif or menu acts on whichever screen comes first in that order. Requests go out through the
 * static network connection as two-byte commands, and tryHandle decodes replies and pushes by
 * numeric code, updating Player.mainPlayer, the Game and ChatPanel flags and the open widgets.
 * State carried between a user action and its reply lives in fields: selectedItem and
 * selectedTitle for the title and effect lists, flyTarget for fly points, role and the four
 * appearance codes for character creation, and the equips, props and formulas caches that
 * readItemBag consults.
 */
package unnamed;

import com.ea.product.CommandListener2;
import com.ea.product.MainMIDlet;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

// Command dispatcher handling named actions across menus, chat, and packet handling
public final class GameCommandHandler implements CommandListener2, PacketHandler,
        ModuleNames, CommandHandler {

    /**
     * Shared instance, created lazily by getInstance; case 508 calls clearState through this field
     * rather than through this.
     */
    public static GameCommandHandler instance;

    /**
     * Item templates from the 508 login packet, keyed by Integer id: equips holds both pequp and
     * equp, props holds prop and formulas holds fmla. Each table is replaced on every 508, and
     * putEquip keeps the first item stored under an id.
     */
    private Hashtable equips;
    private Hashtable props;
    private Hashtable formulas;

    /**
     * Character slot picked on the role list by chang; sendCharacter writes the preview values
     * into it, and cjjs and 508 set it back to null.
     */
    private Player role;
    /**
     * Integer id to text; created on first access by getTagTexts and replaced by a fresh table
     * when 508 arrives.
     */
    private Hashtable tagTexts;
    /**
     * Eight labels whose array index doubles as the tag of each row in the settings list; bases
     * and baop switch on that same index, 0 to 7.
     */
    private String[] settingLabels;
    /**
     * Rows of display label and channel code; the codes match those tested in syop, sent in the
     * 2/25 chat string and parsed in 497/537, and the row order matches chatFlags in the syse
     * branch.
     */
    private String[][] channelCodes;
    /**
     * Fly point picked by cmen or rmen; ftxt, fset and fdel read it, and cases 520, 521 and 522
     * clear or update it.
     */
    private DataNode flyTarget;

    /**
     * Title currently shown as in use (state 1); set while a 528 page is read and moved by 529.
     */
    private GameObject selectedTitle;
    /**
     * Row last picked on the title or on the effect screen; both screens share this one field, and
     * 530 and 531 clear it.
     */
    private GameObject selectedItem;

    /**
     * Captured from MainMIDlet.connection once, when the class initialises; a later reassignment
     * of MainMIDlet.connection is not seen through this field.
     */
    private static Connection2 network;
    /**
     * Milliseconds stamped at the end of the 508 packet; oltm measures online time from it.
     */
    private long loginTime;
    /**
     * Appearance codes for the character being created; chang seeds them with m, wj, 01 and 01,
     * and the sexs, jobs, heads, cloths and arrow commands change them.
     */
    private String headCode;
    private String clothCode;
    private String jobCode;
    private String sexCode;

    /**
     * Creates the table on first call, so callers never receive null.
     */
    public final Hashtable getTagTexts() {
        if (tagTexts == null) {
            tagTexts = new Hashtable();
        }
        return tagTexts;
    }

    /**
     * Boxes the id as the key; a second text under the same id replaces the first.
     */
    public final void putTagText(int id, String text) {
        getTagTexts().put(new Integer(id), text);
    }

    /**
     * Deletes every entry whose text equals the argument, in two passes: keys are gathered first
     * and removed afterwards, so the enumeration walks an unchanged table. The argument must not
     * be null, since equals is called on it.
     */
    public final void removeTagText(String text) {
        Vector keysToRemove = new Vector();
        Enumeration keys = getTagTexts().keys();
        while (keys.hasMoreElements()) {
            Integer key = (Integer) keys.nextElement();
            String t = (String) getTagTexts().get(key);
            if (text.equals(t)) {
                keysToRemove.addElement(key);
            }
        }
        for (int i = 0; i < keysToRemove.size(); i++) {
            Integer key = (Integer) keysToRemove.elementAt(i);
            getTagTexts().remove(key);
        }
    }

    static {
        // Runs once at class load, so MainMIDlet.connection must already be set by then or network
        // stays null.
        network = MainMIDlet.connection;
    }

    /**
     * Leaves role, flyTarget, the caches and loginTime at their defaults; the appearance codes
     * start empty until chang fills them.
     */
    public GameCommandHandler() {
        selectedTitle = null;
        selectedItem = null;
        settingLabels = new String[]{"\u5934\u50cf\u663e\u793a", "\u7f29\u7565\u56fe\u663e\u793a", "\u5f62\u8c61\u663e\u793a", "\u540d\u79f0\u663e\u793a", "\u961f\u4f0d\u8bf7\u6c42", "\u5e2e\u6d3e\u8bf7\u6c42", "\u540c\u5c4f\u663e\u793a\u4eba\u6570", "\u88ab\u67e5\u770b\u88c5\u5907"};
        channelCodes = new String[][]{{"\u4e16\u754c\u9891\u9053", "world"}, {"\u5730\u56fe\u9891\u9053", "map"}, {"\u5e2e\u6d3e\u9891\u9053", "factn"}, {"\u961f\u4f0d\u9891\u9053", "group"}, {"\u79c1\u804a\u9891\u9053", "prvte"}, {"\u7cfb\u7edf\u9891\u9053", "systm"}};
        headCode = "";
        clothCode = "";
        jobCode = "";
        sexCode = "";
    }

    /**
     * Lazily creates the shared handler on first call and returns the same object afterwards.
     */
    public static GameCommandHandler getInstance() {
        if (instance == null) {
            instance = new GameCommandHandler();
        }
        return instance;
    }

    /**
     * Returns true when the command was consumed and false when nothing matched. Blocks are tried
     * in a fixed order and the first match wins, so a command name shared by several screens goes
     * to the earliest block whose screen is open; the role-list and role-info helpers run before
     * the fly, title, effect, equipment and settings blocks.
     */
    public final boolean invoke(Object command, Object[] args) {
        if ("go".equals(command)) {
            String dest = (String) args[0];
            // Login with the chosen entry in args[1]: its id, name and adss string are stored on
            // AccountController, the connection is attached and given the pending-packet queue,
            // then a 2/1 request carries the client version and mode. Case 532 sends the same
            // request again with the stored mode.
            if ("rllt".equals(dest)) {
                AccountController.instance.mode = ((GameObject) args[1]).getId();
                AccountController.instance.text = ((GameObject) args[1]).getName();
                AccountController.instance.version = ((GameObject) args[1]).getString2("adss");
                MainMIDlet.attachConnection(GameCommandHandler.network);
                GameCommandHandler.network.setPending(AccountController.instance.pendingPackets);
                GameCommandHandler.network.createPacket((byte) 2, (byte) 1)
                        .writeInt(MainMIDlet.getVersion())
                        .writeInt(AccountController.instance.mode)
                        .send();
                return true;
            }
            if ("rlif".equals(dest)) {
                // showScreen's result goes straight to refreshButtons, which returns early on
                // null.
                refreshButtons(MainMIDlet.showScreen(dest, Player.mainPlayer));
                return true;
            }
            if ("rlpg".equals(dest)) {
                // PetPanel is reset before the screen loads so the tabs start from a clean state;
                // tab pag0 is activated, and pag3 is marked selected only when a pet exists.
                PetPanel.instance.reset();
                Widget screen = UiManager.loadScreen(dest, Player.mainPlayer);
                MainMIDlet.show((Screen) screen);
                ActionWidget tab0 = (ActionWidget) screen.findByName("pag0");
                tab0.activate();
                ActionWidget tab3 = (ActionWidget) screen.findByName("pag3");
                tab3.setSelected(PetPanel.hasAnyPet());
                return true;
            }
            if ("talk".equals(dest)) {
                // Ignored while a battle scene exists and reports itself ended; with no battle
                // scene the channel toggles normally.
                if (BattleScene.current != null && BattleScene.current.isEnded()) {
                    return true;
                }
                ChatController.instance.toggleChannel();
                return true;
            }
            if ("clog".equals(dest)) {
                if (BattleScene.current != null && BattleScene.current.isEnded()) {
                    return true;
                }
                ChatController.instance.openChatLog();
                return true;
            }
            // Consumed with no action.
            if ("pris".equals(dest)) {
                return true;
            }
            if ("rata".equals(dest)) {
                ChatController.instance.openMapChat();
                return true;
            }
            if ("magm".equals(dest)) {
                MainMIDlet.openWindow("magm", null);
                return true;
            }
            if ("flyg".equals(dest)) {
                // Only requests the list; the fly screen itself is built when the 520 packet
                // arrives.
                GameCommandHandler.network.createPacket((byte) 2, (byte) 8).send();
                return true;
            }
            // Shows account text, login time and online time. Example: 11,120 seconds online gives
            // hours 3 and mins (11,120 - 10,800) / 60 = 5. Hours are shown only when nonzero, and
            // minutes are raised to at least 1, so 40 seconds online shows as 1 minute; leftover
            // seconds are dropped.
            if ("oltm".equals(dest)) {
                long now = System.currentTimeMillis();
                StringBuffer sb = new StringBuffer();
                sb.append(AccountController.instance.text).append("<br/>");
                String timeStr = StringUtil.formatDate("yyyy-MM-dd HH:mm", loginTime);
                sb.append("\u767b\u9646\u65f6\u95f4:").append(timeStr).append("<br/>");
                sb.append("\u5728\u7ebf\u65f6\u95f4:");
                long onlineSeconds = (now - loginTime) / 1000;
                StringBuffer onlineStr = new StringBuffer();
                long hours = onlineSeconds / 3600;
                long mins = (onlineSeconds - hours * 3600) / 60;
                if (hours != 0L) {
                    onlineStr.append(hours).append("\u5c0f\u65f6");
                }
                long displayMins = mins;
                if (displayMins <= 0L) {
                    displayMins = 1L;
                }
                onlineStr.append(displayMins).append("\u5206\u949f");
                sb.append(onlineStr.toString());
                MainMIDlet.showAlert(sb.toString(), new String[]{"\u8fd4\u56de"}, new String[]{"close"});
                return true;
            }
            if ("syse".equals(dest)) {
                // Fills two lists on a freshly opened settings window: one row per settingLabels
                // entry, tagged with its index, and one per channel, tagged with its code. The
                // stored flags are only read here, not changed.
                Widget scr = MainMIDlet.openWindow(dest, new DataNode());
                // Same order as the channelCodes rows, so chatFlags[i] is the flag for
                // channelCodes[i].
                int[] chatFlags = {
                    ChatPanel.worldOpen,
                    ChatPanel.mapOpen,
                    ChatPanel.factionOpen,
                    ChatPanel.groupOpen,
                    ChatPanel.privateOpen,
                    ChatPanel.systemOpen
                };
                FlowContainer settingsList = (FlowContainer) scr.findByName("libase");
                for (int i = 0; i < settingLabels.length; i++) {
                    String label = settingLabels[i];
                    String value = "";
                    // Cases follow settingLabels order: 2 and 3 use the three-way mode text, 6
                    // shows the number itself, and 7 uses offOnText, whose labels are the reverse
                    // of onOffText.
                    switch (i) {
                        case 0:
                            value = onOffText(Game.showAvatar);
                            break;
                        case 1:
                            value = onOffText(Game.showMinimap);
                            break;
                        case 2:
                            value = chatModeText(Game.figureMode);
                            break;
                        case 3:
                            value = chatModeText(Game.nameMode);
                            break;
                        case 4:
                            value = onOffText(Game.teamRequests);
                            break;
                        case 5:
                            value = onOffText(Game.guildRequests);
                            break;
                        case 6:
                            value = new StringBuffer().append(Game.visiblePlayers).append("").toString();
                            break;
                        case 7:
                            value = offOnText(Game.equipViewable);
                            break;
                    }
                    DataNode item = new DataNode();
                    // The tag is the row index as text, e.g. "3", which baop parses back to choose
                    // the setting.
                    item.setValue("tag", new StringBuffer().append("").append(i).toString());
                    item.setValue("left", label);
                    item.setValue("right", value);
                    settingsList.addItemByKey(item);
                }
                FlowContainer channelList = (FlowContainer) scr.findByName("lichat");
                for (int i = 0; i < channelCodes.length; i++) {
                    String name = channelCodes[i][0];
                    String onoff = onOffText(chatFlags[i]);
                    DataNode item = new DataNode();
                    item.setValue("left", name);
                    item.setValue("right", onoff);
                    item.setValue("tag", channelCodes[i][1]);
                    channelList.addItemByKey(item);
                }
                return true;
            }
        }
        // Each helper returns false when its screen is not open, so an unmatched command costs one
        // screen lookup each.
        if (handleRoleListCommand(command, args)) {
            return true;
        }
        if (handleRoleInfoCommand(command)) {
            return true;
        }

        // Fly-to location screen
        Widget flygScreen;
        if ((flygScreen = MainMIDlet.findScreen("flyg")) != null) {
            Panel menuPanel;
            // Resets the list inside the inar scroll pane after marking the pane dirty, so it is
            // rebuilt on the next layout.
            if ("cgif".equals(command)) {
                ListView flList;
                (flList = (ListView) ((ScrollPane) flygScreen.findByName("inar"))
                        .markDirty().getFirstChild()).reset();
                return true;
            } else if ("cmen".equals(command)) {
                // Stores the picked point and retitles ftxt with a fixed prefix plus the point's
                // name; ftxt is passed in the first list and fdel, fset in the second, whether or
                // not the point is filled.
                flyTarget = (DataNode) args[0];
                String[] hideItems = {"ftxt"};
                String[] showItems = {"fdel", "fset"};
                menuPanel = ((Screen) flygScreen).getPanel("menu");
                String destName = new StringBuffer()
                        .append("\u98de\u5f80")
                        .append(flyTarget.getString("name"))
                        .toString();
                ((ActionWidget) menuPanel.findByName("ftxt")).setText(destName);
                AccountController.applyEnabled(menuPanel, hideItems, showItems);
                MainMIDlet.show(menuPanel);
                return true;
            } else if ("rmen".equals(command)) {
                // Like cmen, but the lists depend on the point: an unnamed slot passes fset first
                // and ftxt, fdel second, while a named one passes ftxt, fdel first and fset
                // second.
                flyTarget = (DataNode) args[0];
                String[] hideItems;
                String[] showItems;
                if ("".equals(flyTarget.getString("name"))) {
                    hideItems = new String[]{"fset"};
                    showItems = new String[]{"ftxt", "fdel"};
                } else {
                    hideItems = new String[]{"ftxt", "fdel"};
                    showItems = new String[]{"fset"};
                }
                Panel menuP = ((Screen) flygScreen).getPanel("menu");
                String destName = new StringBuffer()
                        .append("\u98de\u5f80")
                        .append(flyTarget.getString("name"))
                        .toString();
                ((ActionWidget) menuP.findByName("ftxt")).setText(destName);
                AccountController.applyEnabled(menuP, hideItems, showItems);
                MainMIDlet.show(menuP);
                return true;
            } else if ("ftxt".equals(command)) {
                // Coordinates are parsed from the node's text, the risk menu is shown and
                // flyTarget is cleared before sending; the name and coordinates are already held
                // in locals, so the 3/5 request still carries them along with the current map id.
                String name = flyTarget.getString("name");
                int tx = Integer.parseInt(flyTarget.getString("x"));
                int ty = Integer.parseInt(flyTarget.getString("y"));
                MainMIDlet.show(GameState.instance.getRiskMenu());
                flyTarget = null;
                GameCommandHandler.network.createPacket((byte) 3, (byte) 5)
                        .writeInt(Game.instance.getMapId()).writeString(name).writeByte(tx).writeByte(ty).send();
                return true;
            } else if ("fset".equals(command)) {
                // Refused with a message when isFlag10 holds; otherwise stores the player's
                // current tile into slot rid with 2/9. The slot row changes only when 521 arrives
                // with a matching rid.
                if (Player.mainPlayer.isFlag10()) {
                    MainMIDlet.showMessage(UiManager.getString("role_fxq0"));
                    return true;
                }
                GameCommandHandler.network.createPacket((byte) 2, (byte) 9)
                        .writeInt(Integer.parseInt(flyTarget.getString("rid")))
                        .writeByte(Player.mainPlayer.getSprite().getTileX())
                        .writeByte(Player.mainPlayer.getSprite().getTileY())
                        .send();
                return true;
            } else if ("fdel".equals(command)) {
                // Sends 2/10 with the slot id, name and coordinates; 522 then blanks the slot if
                // flyTarget still holds that rid.
                GameCommandHandler.network.createPacket((byte) 2, (byte) 10)
                        .writeInt(Integer.parseInt(flyTarget.getString("rid")))
                        .writeString(flyTarget.getString("name"))
                        .writeByte(Integer.parseInt(flyTarget.getString("x")))
                        .writeByte(Integer.parseInt(flyTarget.getString("y")))
                        .send();
                return true;
            }
        }

        // Title/usch screen
        Widget titleScreen;
        if ((titleScreen = MainMIDlet.findScreen("usch")) != null) {
            if ("des".equals(command)) {
                // When AccountController treats the row as its focus item, the next page is
                // requested with 2/16; otherwise the row's description goes into the desc label.
                selectedItem = (GameObject) args[0];
                if (AccountController.instance.isFocusItem(selectedItem)) {
                    GameCommandHandler.network.createPacket((byte) 2, (byte) 16)
                            .writeShort(AccountController.instance.nextPage())
                            .send();
                } else {
                    FlowLayout descLabel = (FlowLayout) titleScreen.findByName("desc");
                    descLabel.setText(selectedItem.getString2("desc"));
                }
                return true;
            } else if ("menu".equals(command)) {
                selectedItem = (GameObject) args[0];
                // A null row means there is nothing to act on, so a message is shown instead.
                // item1 to item3 follow the paging state; item4 shows for a title not in use
                // (state 0) and item5 for one in use (state 1), so for those two states exactly
                // one of them is visible.
                if (selectedItem == null) {
                    MainMIDlet.showMessage("\u4f60\u5f53\u524d\u8fd8\u6ca1\u6709\u53ef\u7528\u7684\u79f0\u53f7");
                    return true;
                }
                Panel dialog;
                (dialog = ((Screen2) titleScreen).getWidget("chmu"))
                        .findByName("item1").setVisible(AccountController.instance.hasPrevPage());
                dialog.findByName("item2").setVisible(AccountController.instance.hasNextPage());
                dialog.findByName("item3").setVisible(AccountController.instance.hasManyPages());
                byte state = selectedItem.getByte("state");
                dialog.findByName("item4").setVisible(state == 0);
                dialog.findByName("item5").setVisible(state == 1);
                MainMIDlet.show(dialog);
                return true;
            } else if ("pgup".equals(command)) {
                // All page moves use 2/16 with a short offset computed by AccountController; case
                // 528 rebuilds the list from the page data.
                GameCommandHandler.network.createPacket((byte) 2, (byte) 16)
                        .writeShort(AccountController.instance.prevPage())
                        .send();
                return true;
            } else if ("pgdw".equals(command)) {
                GameCommandHandler.network.createPacket((byte) 2, (byte) 16)
                        .writeShort(AccountController.instance.nextPage())
                        .send();
                return true;
            } else if ("jump".equals(command)) {
                // Opens a number input limited to 1 through the page count; the entered value
                // comes back through the onac command.
                MainMIDlet.showNumberInput("", 1, AccountController.instance.getPageCount(), null, "\u8f93\u5165\u9875\u7801");
                return true;
            } else if ("onac".equals(command)) {
                // The number is stored as pageIndex, and pageOffset converts it for the 2/16
                // request.
                int newPageIndex = MainMIDlet.getInputNumber();
                AccountController.instance.pageIndex = newPageIndex;
                GameCommandHandler.network.createPacket((byte) 2, (byte) 16)
                        .writeShort(AccountController.instance.pageOffset())
                        .send();
                return true;
            } else if ("usetitle".equals(command)) {
                // Sent only for a title not in use; the trailing byte 1 asks to use it, and
                // cxtitle sends 0 for a title in use. 529, which equals 2*256+17, flips the shown
                // state.
                if (selectedItem != null && selectedItem.getByte("state") == 0) {
                    GameCommandHandler.network.createPacket((byte) 2, (byte) 17)
                            .writeInt(selectedItem.getId())
                            .writeByte(1)
                            .send();
                }
                return true;
            } else if ("cxtitle".equals(command)) {
                if (selectedItem != null && selectedItem.getByte("state") == 1) {
                    GameCommandHandler.network.createPacket((byte) 2, (byte) 17)
                            .writeInt(selectedItem.getId())
                            .writeByte(0)
                            .send();
                }
                return true;
            }
        }

        // Effect management screen
        Widget effectScreen;
        if ((effectScreen = MainMIDlet.findScreen("ckxg")) != null) {
            if ("menu".equals(command)) {
                // Remembers the row for desc and loseeff; a null row opens no menu.
                selectedItem = (GameObject) args[0];
                if (selectedItem == null) {
                    return true;
                }
                Panel dialog = ((Screen2) effectScreen).getWidget("xgmu");
                MainMIDlet.show(dialog);
                return true;
            } else if ("desc".equals(command)) {
                if (selectedItem != null) {
                    MainMIDlet.showAlert(selectedItem.getString2("desc"),
                            new String[]{"\u8fd4\u56de"},
                            new String[]{"close"});
                }
                return true;
            } else if ("loseeff".equals(command)) {
                if (selectedItem != null) {
                    // Sends 2/19 with the effect id; 531 later removes selectedItem from the list,
                    // so the selection must stay on that row until the reply arrives.
                    GameCommandHandler.network.createPacket((byte) 2, (byte) 19)
                            .writeInt(selectedItem.getId())
                            .send();
                }
                return true;
            }
        }

        // Equipment inspection screen
        Widget equipScreen;
        if ((equipScreen = MainMIDlet.findScreen("ckzb")) != null) {
            if ("mene".equals(command)) {
                GameObject item;
                // Shows the popup bound to the picked item unless the item is null or empty.
                if ((item = (ItemInfo) args[0]) != null && !item.isEmpty()) {
                    Panel popup;
                    (popup = ((Panel) equipScreen).getSubPanel("ckmu")).setBinding((ItemInfo) args[0]);
                    MainMIDlet.show(popup);
                }
                return true;
            } else if ("andlookequip".equals(command)) {
                Panel equipPanel = ((Panel) equipScreen).getSubPanel("ckzb");
                // Attaches the screen's bound data to the ckzb sub-panel before showing it.
                equipScreen.getBinding().attachComponent(equipPanel, true);
                MainMIDlet.show(equipPanel);
                return true;
            } else if ("lookequip".equals(command)) {
                GameObject eqItem;
                // Reads the item from the current popup's binding, which mene set when it showed
                // the popup.
                if ((eqItem = (ItemInfo) UiManager.getCurrentPopup().getBinding()) != null && !eqItem.isEmpty()) {
                    PetPanel.sendNamedRequest(eqItem.getId(), eqItem.getType());
                }
                return true;
            }
        }

        // System settings screen
        Widget settingsScreen;
        if ((settingsScreen = MainMIDlet.findScreen("syse")) != null) {
            if ("syseb".equals(command)) {
                // Saves to the server in two requests, then goes back: 2/21 with the three request
                // and equipment flags, and 2/25 with the chat channel list.
                GameCommandHandler.network.createPacket((byte) 2, (byte) 21)
                        .writeByte(Game.teamRequests)
                        .writeByte(Game.guildRequests)
                        .writeByte(Game.equipViewable)
                        .writeBoolean(false)
                        .send();
                // Six fields joined by |; a field holds the channel code when its flag is 0 and is
                // empty otherwise. Example: with only mapOpen nonzero the string is
                // world||factn|group|prvte|systm. The 497/537 parser maps the string back to the
                // same flags.
                StringBuffer chatChannels = new StringBuffer();
                chatChannels.append(ChatPanel.worldOpen != 0 ? "" : "world").append("|")
                        .append(ChatPanel.mapOpen != 0 ? "" : "map").append("|")
                        .append(ChatPanel.factionOpen != 0 ? "" : "factn").append("|")
                        .append(ChatPanel.groupOpen != 0 ? "" : "group").append("|")
                        .append(ChatPanel.privateOpen != 0 ? "" : "prvte").append("|")
                        .append(ChatPanel.systemOpen != 0 ? "" : "systm");
                GameCommandHandler.network.createPacket((byte) 2, (byte) 25)
                        .writeString("chat")
                        .writeString(chatChannels.toString())
                        .writeBoolean(false)
                        .send();
                UiManager.handleCommand(new Command2("!back"));
                return true;
            } else if ("cgif".equals(command)) {
                // Same list reset as the other cgif branches, here on the inr pane.
                ListView inList;
                (inList = (ListView) ((ScrollPane) settingsScreen.findByName("inr"))
                        .markDirty().getFirstChild()).reset();
                return true;
            } else {
                if ("bases".equals(command)) {
                    // Left/right adjustment of setting args[0], with args[1] equal to 0 meaning
                    // backward. Settings 0, 1, 2, 3 and 6 are also saved locally through
                    // MainMIDlet.settings; 4, 5 and 7 change only in memory until syseb sends
                    // them.
                    int index = Integer.parseInt((String) args[0]);
                    int dir = Integer.parseInt((String) args[1]);
                    String valueText = "";
                    switch (index) {
                        case 0:
                            Game.showAvatar = Game.showAvatar == 0 ? 1 : 0;
                            valueText = onOffText(Game.showAvatar);
                            MainMIDlet.settings.saveInt("uhmp", Game.showAvatar);
                            break;
                        case 1:
                            Game.showMinimap = Game.showMinimap == 0 ? 1 : 0;
                            valueText = onOffText(Game.showMinimap);
                            MainMIDlet.settings.saveInt("umap", Game.showMinimap);
                            break;
                        case 2:
                            if (dir == 0) {
                                Game.previousFigureMode();
                            } else {
                                Game.nextFigureMode();
                            }
                            valueText = chatModeText(Game.figureMode);
                            MainMIDlet.settings.saveInt("uanmt", Game.figureMode);
                            break;
                        case 3:
                            if (dir == 0) {
                                Game.previousNameMode();
                            } else {
                                Game.nextNameMode();
                            }
                            valueText = chatModeText(Game.nameMode);
                            MainMIDlet.settings.saveInt("oname", Game.nameMode);
                            break;
                        case 4:
                            Game.teamRequests = Game.teamRequests == 0 ? 1 : 0;
                            valueText = onOffText(Game.teamRequests);
                            break;
                        case 5:
                            Game.guildRequests = Game.guildRequests == 0 ? 1 : 0;
                            valueText = onOffText(Game.guildRequests);
                            break;
                        case 6:
                            if (dir == 0) {
                                // Backward steps go 20 to 10, 10 to 5, 30 to 20, and 5 wraps to
                                // 20; any other value becomes 10. Forward uses nextSeeValue.
                                switch (Game.visiblePlayers) {
                                    case 20:
                                        Game.visiblePlayers = 10;
                                        break;
                                    case 10:
                                        Game.visiblePlayers = 5;
                                        break;
                                    case 30:
                                        Game.visiblePlayers = 20;
                                        break;
                                    case 5:
                                        Game.visiblePlayers = 20;
                                        break;
                                    default:
                                        Game.visiblePlayers = 10;
                                        break;
                                }
                            } else {
                                Game.visiblePlayers = nextSeeValue(Game.visiblePlayers);
                            }
                            valueText = new StringBuffer().append(Game.visiblePlayers).append("").toString();
                            MainMIDlet.settings.saveInt("mapsee", Game.visiblePlayers);
                            break;
                        case 7:
                            Game.equipViewable = Game.equipViewable == 0 ? 1 : 0;
                            valueText = offOnText(Game.equipViewable);
                            break;
                    }
                    // Stores the new text in the screen binding under the index as text, e.g. "6",
                    // then repaints everything.
                    settingsScreen.getBinding().setValue(new StringBuffer()
                            .append(index).append("").toString(), valueText);
                    UiManager.getCanvas().repaintAll();
                    return true;
                }
                if ("baop".equals(command)) {
                    // Selecting a row: the index comes from the row's tag and every setting only
                    // moves forward, so modes cycle through nextFigureMode or nextNameMode and the
                    // visible count through nextSeeValue. The row's right text is updated
                    // directly.
                    DataNode node = (DataNode) args[0];
                    int index = Integer.parseInt(node.getString("tag"));
                    String valueText = "";
                    switch (index) {
                        case 0:
                            Game.showAvatar = Game.showAvatar == 0 ? 1 : 0;
                            valueText = onOffText(Game.showAvatar);
                            MainMIDlet.settings.saveInt("uhmp", Game.showAvatar);
                            break;
                        case 1:
                            Game.showMinimap = Game.showMinimap == 0 ? 1 : 0;
                            valueText = onOffText(Game.showMinimap);
                            MainMIDlet.settings.saveInt("umap", Game.showMinimap);
                            break;
                        case 2:
                            Game.nextFigureMode();
                            valueText = chatModeText(Game.figureMode);
                            MainMIDlet.settings.saveInt("uanmt", Game.figureMode);
                            break;
                        case 3:
                            Game.nextNameMode();
                            valueText = chatModeText(Game.nameMode);
                            MainMIDlet.settings.saveInt("oname", Game.nameMode);
                            break;
                        case 4:
                            Game.teamRequests = Game.teamRequests == 0 ? 1 : 0;
                            valueText = onOffText(Game.teamRequests);
                            break;
                        case 5:
                            Game.guildRequests = Game.guildRequests == 0 ? 1 : 0;
                            valueText = onOffText(Game.guildRequests);
                            break;
                        case 6:
                            Game.visiblePlayers = nextSeeValue(Game.visiblePlayers);
                            valueText = new StringBuffer().append(Game.visiblePlayers).append("").toString();
                            MainMIDlet.settings.saveInt("mapsee", Game.visiblePlayers);
                            break;
                        case 7:
                            Game.equipViewable = Game.equipViewable == 0 ? 1 : 0;
                            valueText = offOnText(Game.equipViewable);
                            break;
                    }
                    node.setValue("right", valueText);
                    UiManager.getCanvas().repaintAll();
                    return true;
                }
                if ("syop".equals(command)) {
                    // Flips the flag for the channel named by the row's tag and rewrites its text;
                    // an unknown tag changes no flag and sets the text empty. Nothing is sent
                    // until syseb.
                    DataNode channelNode = null;
                    String chKey = null;
                    channelNode = (DataNode) args[0];
                    chKey = channelNode.getString("tag");
                    String onOff = "";
                    if ("world".equals(chKey)) {
                        ChatPanel.worldOpen = ChatPanel.worldOpen == 0 ? 1 : 0;
                        onOff = onOffText(ChatPanel.worldOpen);
                    } else if ("map".equals(chKey)) {
                        ChatPanel.mapOpen = ChatPanel.mapOpen == 0 ? 1 : 0;
                        onOff = onOffText(ChatPanel.mapOpen);
                    } else if ("factn".equals(chKey)) {
                        ChatPanel.factionOpen = ChatPanel.factionOpen == 0 ? 1 : 0;
                        onOff = onOffText(ChatPanel.factionOpen);
                    } else if ("group".equals(chKey)) {
                        ChatPanel.groupOpen = ChatPanel.groupOpen == 0 ? 1 : 0;
                        onOff = onOffText(ChatPanel.groupOpen);
                    } else if ("prvte".equals(chKey)) {
                        ChatPanel.privateOpen = ChatPanel.privateOpen == 0 ? 1 : 0;
                        onOff = onOffText(ChatPanel.privateOpen);
                    } else if ("systm".equals(chKey)) {
                        ChatPanel.systemOpen = ChatPanel.systemOpen == 0 ? 1 : 0;
                        onOff = onOffText(ChatPanel.systemOpen);
                    }
                    channelNode.setValue("right", onOff);
                    return true;
                }
            }
        }

        // 对话 (say) 选了一个回答: 交给脚本的宿主, 关掉对话框, 唤醒等待的脚本
        if ("slrply".equals(command)) {
            // args[1] is the dialogue node holding its ScriptRunner under script; the answer in
            // args[0] is written to the host NPC before the runner is signalled, so the result is
            // in place when the script resumes.
            ScriptRunner runner = (ScriptRunner) ((DataNode) args[1]).getValue("script");
            ((Npc) runner.getHost()).scriptResult = args[0];
            Widget say = MainMIDlet.findScreen("nsay");
            if (say != null) {
                say.removeFromParent();
            }
            runner.signal();
            return true;
        }
        // Like slrply but closes no screen; the answer goes to the host NPC and the runner is
        // signalled when present.
        if ("ntguide".equals(command)) {
            ((Npc) ((ScriptRunner) ((DataNode) args[1]).getValue("script")).getHost()).scriptResult = args[0];
            ScriptRunner runner;
            if ((runner = (ScriptRunner) ((DataNode) args[1]).getValue("script")) != null) {
                runner.signal();
            }
            return true;
        }
        return false;
    }

    /**
     * Static shortcut to the same window that the go/magm command opens.
     */
    public static void openMagmMenu() {
        MainMIDlet.openWindow("magm", null);
    }

    /**
     * Shows the rupd buttons when experience has reached its maximum and the radd buttons when the
     * qiane value is positive; the rupd1 and radd1 copies are updated only when isLowHp holds.
     * Buttons not found on the screen are skipped.
     */
    private static void refreshButtons(Widget screen) {
        if (screen == null) {
            return;
        }
        Widget raddButton;
        if ((raddButton = screen.findByName("rupd")) != null) {
            raddButton.setVisibleFlag(Player.mainPlayer.getExp() >= Player.mainPlayer.getMaxExp());
        }
        Widget faneButton;
        if ((faneButton = screen.findByName("radd")) != null) {
            faneButton.setVisibleFlag(Player.mainPlayer.getShort("qiane") > 0);
        }
        if (Player.mainPlayer.isLowHp()) {
            Widget raddButton2;
            if ((raddButton2 = screen.findByName("rupd1")) != null) {
                raddButton2.setVisibleFlag(Player.mainPlayer.getExp() >= Player.mainPlayer.getMaxExp());
            }
            Widget faneButton2;
            if ((faneButton2 = screen.findByName("radd1")) != null) {
                faneButton2.setVisibleFlag(Player.mainPlayer.getShort("qiane") > 0);
            }
        }
    }

    /**
     * Flag 0 maps to the first label and any other value to the second; offOnText returns the same
     * two labels the other way round.
     */
    private static String onOffText(int v) {
        if (v == 0) {
            return "\u5f00\u542f";
        }
        return "\u5173\u95ed";
    }

    private static String offOnText(int v) {
        if (v == 0) {
            return "\u5173\u95ed";
        }
        return "\u5f00\u542f";
    }

    /**
     * Modes 0, 1 and 2 each have a label; any other value falls back to the label for mode 0.
     */
    private static String chatModeText(int v) {
        switch (v) {
            case 0:
                return "\u5168\u90e8\u663e\u793a";
            case 1:
                return "\u663e\u793a\u5468\u56f4";
            case 2:
                return "\u5173\u95ed\u5168\u90e8";
        }
        return "\u5168\u90e8\u663e\u793a";
    }

    /**
     * Forward cycle 5 to 10 to 20 and back to 5; any other value, such as 30, becomes 20.
     */
    private static int nextSeeValue(int current) {
        switch (current) {
            case 5:
                return 10;
            case 10:
                return 20;
            case 20:
                return 5;
        }
        return 20;
    }

    /**
     * Handles role-list commands only while the rllt screen is open and returns false otherwise,
     * so invoke moves on to the next handler.
     */
    private boolean handleRoleListCommand(Object command, Object[] args) {
        Widget charScreen;
        if ((charScreen = MainMIDlet.findScreen("rllt")) == null) {
            return false;
        }

        if ("exitmain".equals(command)) {
            AccountController.instance.exitToMainMenu();
            return true;
        }

        if ("sexs".equals(command)) {
            // Each pick stores its code and rebuilds the preview from all four codes plus the
            // typed name.
            sexCode = (String) args[0];
            sendCharacter(sexCode, jobCode, headCode, clothCode, ((InputField) charScreen.findByName("name")).getText());
            return true;
        }
        if ("jobs".equals(command)) {
            jobCode = (String) args[0];
            sendCharacter(sexCode, jobCode, headCode, clothCode, ((InputField) charScreen.findByName("name")).getText());
            return true;
        }

        if ("cloths".equals(command)) {
            clothCode = (String) args[0];
            sendCharacter(sexCode, jobCode, headCode, clothCode, ((InputField) charScreen.findByName("name")).getText());
            return true;
        }
        if ("heads".equals(command)) {
            headCode = (String) args[0];
            sendCharacter(sexCode, jobCode, headCode, clothCode, ((InputField) charScreen.findByName("name")).getText());
            return true;
        }

        if ("headsd".equals(command)) {
            // Head cycles 01, 02, 03, 01; an unknown code resets to 01. The image becomes rlt_
            // plus sex and head, e.g. rlt_m_02.cpng.
            if ("01".equals(headCode)) {
                headCode = "02";
            } else if ("02".equals(headCode)) {
                headCode = "03";
            } else {
                headCode = "01";
            }
            TiledImageWidget img = (TiledImageWidget) charScreen.findByName("headI");
            img.setImageName(new StringBuffer().append("rlt_").append(sexCode).append("_").append(headCode).append(".cpng").toString());
            sendCharacter(sexCode, jobCode, headCode, clothCode, ((InputField) charScreen.findByName("name")).getText());
            return true;
        }
        if ("headsu".equals(command)) {
            // Reverse head cycle 01, 03, 02, 01, with an unknown code reset to 01.
            if ("01".equals(headCode)) {
                headCode = "03";
            } else if ("03".equals(headCode)) {
                headCode = "02";
            } else {
                headCode = "01";
            }
            TiledImageWidget img = (TiledImageWidget) charScreen.findByName("headI");
            img.setImageName(new StringBuffer().append("rlt_").append(sexCode).append("_").append(headCode).append(".cpng").toString());
            sendCharacter(sexCode, jobCode, headCode, clothCode, ((InputField) charScreen.findByName("name")).getText());
            return true;
        }

        if ("coloru".equals(command)) {
            // Colour cycles 01, 03, 02, 01 here and 01, 02, 03, 01 in colord; the image becomes
            // ui_loin_ plus the code, e.g. ui_loin_03.cpng.
            if ("01".equals(clothCode)) {
                clothCode = "03";
            } else if ("03".equals(clothCode)) {
                clothCode = "02";
            } else {
                clothCode = "01";
            }
            TiledImageWidget img = (TiledImageWidget) charScreen.findByName("colorI");
            img.setImageName(new StringBuffer().append("ui_loin_").append(clothCode).append(".cpng").toString());
            sendCharacter(sexCode, jobCode, headCode, clothCode, ((InputField) charScreen.findByName("name")).getText());
            return true;
        }
        if ("colord".equals(command)) {
            if ("01".equals(clothCode)) {
                clothCode = "02";
            } else if ("02".equals(clothCode)) {
                clothCode = "03";
            } else {
                clothCode = "01";
            }
            TiledImageWidget img = (TiledImageWidget) charScreen.findByName("colorI");
            img.setImageName(new StringBuffer().append("ui_loin_").append(clothCode).append(".cpng").toString());
            sendCharacter(sexCode, jobCode, headCode, clothCode, ((InputField) charScreen.findByName("name")).getText());
            return true;
        }

        if ("dlrl".equals(command)) {
            // Deletion is requested only for a filled slot; case 532 resends 2/1 with the stored
            // mode.
            if (!role.isEmpty()) {
                network.createPacket((byte) 2, (byte) 20).writeInt(role.getId()).send();
            }
            return true;
        }

        if ("slrl".equals(command)) {
            // Enters the game with the slot id and the connection's session key; the 508 packet
            // loads the role.
            if (!role.isEmpty()) {
                network.createPacket((byte) 2, (byte) 4).writeInt(role.getId()).writeInt(network.getSessionKey()).send();
            }
            return true;
        }

        if ("cjjs".equals(command)) {
            // An empty or null name shows a prompt instead. The request fields run job, sex, head,
            // cloth, name, which is not sendCharacter's parameter order; role is cleared after
            // sending.
            String name = ((InputField) charScreen.findByName("name")).getText();
            if (name == null || "".equals(name)) {
                MainMIDlet.showMessage(UiManager.formatString("input_mes", new String[]{"\u89d2\u8272\u540d"}));
                return true;
            }
            network.createPacket((byte) 2, (byte) 2)
                    .writeString(jobCode)
                    .writeString(sexCode)
                    .writeString(headCode)
                    .writeString(clothCode)
                    .writeString(name)
                    .send();
            role = null;
            return true;
        }

        if ("chang".equals(command)) {
            // args[0] is the slot widget pressed and args[1] its Player. Empty slots in the list
            // show their cjim marker and get an anmt change notice; filled slots hide it.
            Widget profile = (Widget) args[0];
            ScrollPane inar;
            (inar = (ScrollPane) charScreen.findByName("inar")).refresh();
            role = (Player) args[1];

            FlowContainer lt = (FlowContainer) charScreen.findByName("lt");
            Widget w = lt.getFirstVisibleChild();
            while (w != null) {
                Player tag = (Player) w.getBinding();
                if (tag.isEmpty()) {
                    w.findByName("cjim").setVisible(true);
                    tag.notifyChange("anmt");
                } else {
                    w.findByName("cjim").setVisible(false);
                }
                w = w.nextSibling;
            }

            ActionWidget rme = (ActionWidget) charScreen.findByName("rme");
            Widget rme1;
            // An empty slot opens the creation panel rllt2 with the default codes m, wj, 01 and
            // 01, selects the matching options (head option names carry an h prefix, e.g. h01) and
            // relabels rme to run cjjs. A filled slot shows rllt1 with name, job and grade, and
            // rme runs slrl.
            if (role.isEmpty()) {
                rme1 = ((Screen) charScreen).getItem((Object) "rllt2");
                profile.findByName("cjim").setVisible(false);
                sexCode = "m";
                jobCode = "wj";
                headCode = "01";
                clothCode = "01";
                ((OptionGroup) rme1.findByName("sex")).select((Option) rme1.findByName(sexCode), true);
                ((OptionGroup) rme1.findByName("job")).select((Option) rme1.findByName(jobCode), true);
                ((OptionGroup) rme1.findByName("head")).select((Option) rme1.findByName(new StringBuffer().append("h").append(headCode).toString()), true);
                ((OptionGroup) rme1.findByName("color")).select((Option) rme1.findByName(clothCode), true);
                sendCharacter(sexCode, jobCode, headCode, clothCode, "");
                if (rme != null) {
                    rme.setText("\u521b\u5efa");
                    rme.setActionName("cjjs");
                }
            } else {
                rme1 = ((Screen) charScreen).getItem((Object) "rllt1");
                profile.findByName("cjim").setVisible(false);
                ((TextWidget) rme1.findByName("name")).setText(role.getName());
                ((TextWidget) rme1.findByName("job")).setText((String) role.lookupFallback("job"));
                ((TextWidget) rme1.findByName("grade")).setText(role.getGrade());
                if (rme != null) {
                    rme.setText("\u8fdb\u5165");
                    rme.setActionName("slrl");
                }
            }
            inar.focusChild(rme1);
            return true;
        }
        return false;
    }

    /**
     * Writes the preview values into role and rebuilds it; no packet is sent. A null name becomes
     * empty. role must already be set, which chang does before any appearance command.
     */
    private void sendCharacter(String sex, String job, String head, String cloth, String name) {
        role.setString("name", name == null ? "" : name);
        role.setString("sex", sex);
        role.setString("job", job);
        role.setString("head", head);
        role.setString("clot", cloth);
        role.initCharacter();
        role.notifyChange("anmt");
    }

    /**
     * Handles role-info commands only while the rlif screen is open and returns false otherwise.
     */
    private boolean handleRoleInfoCommand(Object command) {
        Widget rlifScreen;
        if ((rlifScreen = MainMIDlet.findScreen("rlif")) == null) {
            return false;
        }

        if ("cgif".equals(command)) {
            ListView inList;
            (inList = (ListView) ((ScrollPane) rlifScreen
                    .findByName("inar")).markDirty().getFirstChild()).reset();
            return true;
        }

        if ("uplv".equals(command)) {
            // Requests a level-up with an empty 2/5 request; cases 517 and 518 refresh the rlif
            // buttons afterwards.
            network.createPacket((byte) 2, (byte) 5).send();
            return true;
        }

        if ("rladpw".equals(command)) {
            // Each stat has an add and a reduce command that only shift points on screen through
            // adjustTrain; rlconfpt sends the result.
            adjustTrain(rlifScreen, "strth", true);
            return true;
        }
        if ("rlrdpw".equals(command)) {
            adjustTrain(rlifScreen, "strth", false);
            return true;
        }

        if ("rladst".equals(command)) {
            adjustTrain(rlifScreen, "sprit", true);
            return true;
        }
        if ("rlrdst".equals(command)) {
            adjustTrain(rlifScreen, "sprit", false);
            return true;
        }

        if ("rladht".equals(command)) {
            adjustTrain(rlifScreen, "habit", true);
            return true;
        }
        if ("rlrdht".equals(command)) {
            adjustTrain(rlifScreen, "habit", false);
            return true;
        }

        if ("rladed".equals(command)) {
            adjustTrain(rlifScreen, "endur", true);
            return true;
        }
        if ("rlrded".equals(command)) {
            adjustTrain(rlifScreen, "endur", false);
            return true;
        }

        if ("rladag".equals(command)) {
            adjustTrain(rlifScreen, "agil", true);
            return true;
        }
        if ("rlrdag".equals(command)) {
            adjustTrain(rlifScreen, "agil", false);
            return true;
        }

        // Spreads all unspent qiane points by job over a ring of slots, four of them or three for
        // sn. Slot 0, and slot 1 for sn, take 2 points when at least 2 remain; the other slots
        // take 1. Example for wj with 5 points: slot 0 gives 2 to stat0, slot 1 gives 1 to stat3,
        // slot 2 gives 1 to stat2 and slot 3 gives 1 to stat4, for {2,0,1,1,1}. Nothing is sent;
        // only the screen changes.
        if ("rlautopt".equals(command)) {
            GameObject pl;
            int faneNum = (pl = Player.mainPlayer).getInt2("qiane");
            String job = pl.getString2("job");
            int[] distribution;
            if (faneNum <= 0) {
                distribution = null;
            } else {
                int remaining = faneNum;
                int ringSize = 4;
                // With a ring of three, slot 3 is never reached; for sn with 4 points, slot 0
                // gives stat0 2 and slot 1 gives stat2 2.
                if ("sn".equals(job)) {
                    ringSize = 3;
                }
                int stat0 = 0;
                int stat1 = 0;
                int stat2 = 0;
                int stat3 = 0;
                int stat4 = 0;
                for (int slot = 0; remaining > 0; slot++) {
                    int alloc = 0;
                    switch (slot % ringSize) {
                        case 0:
                            alloc = remaining >= 2 ? 2 : 1;
                            if ("ty".equals(job) || "sn".equals(job) || "wj".equals(job)) {
                                stat0 += alloc;
                            } else if ("ym".equals(job)) {
                                stat1 += alloc;
                            }
                            break;
                        case 1:
                            if ("ty".equals(job)) {
                                alloc = 1;
                                stat2++;
                            } else if ("sn".equals(job)) {
                                alloc = remaining >= 2 ? 2 : 1;
                                stat2 += alloc;
                            } else if ("wj".equals(job)) {
                                alloc = 1;
                                stat3++;
                            } else if ("ym".equals(job)) {
                                alloc = 1;
                                stat4++;
                            }
                            break;
                        case 2:
                            if ("ty".equals(job)) {
                                alloc = 1;
                                stat4++;
                            } else if ("sn".equals(job) || "ym".equals(job)) {
                                alloc = 1;
                                stat3++;
                            } else if ("wj".equals(job)) {
                                alloc = 1;
                                stat2++;
                            }
                            break;
                        case 3:
                            if ("ty".equals(job)) {
                                alloc = 1;
                                stat1++;
                            } else if ("wj".equals(job)) {
                                alloc = 1;
                                stat4++;
                            } else if ("ym".equals(job)) {
                                alloc = 1;
                                stat2++;
                            }
                            break;
                    }
                    remaining -= alloc;
                }
                distribution = new int[]{stat0, stat1, stat2, stat3, stat4};
            }
            int[] allocs = distribution;
            if (distribution != null) {
                int a0 = allocs[0];
                int a1 = allocs[1];
                int a2 = allocs[2];
                int a3 = allocs[3];
                int a4 = allocs[4];
                ((ActionWidget) rlifScreen.findByName("qiane")).setText("0");
                ((ActionWidget) rlifScreen.findByName("strth")).setText(new Integer(Player.mainPlayer.getInt2("strth") + a1).toString());
                ((ActionWidget) rlifScreen.findByName("sprit")).setText(new Integer(Player.mainPlayer.getInt2("sprit") + a0).toString());
                ((ActionWidget) rlifScreen.findByName("habit")).setText(new Integer(Player.mainPlayer.getInt2("habit") + a3).toString());
                ((ActionWidget) rlifScreen.findByName("endur")).setText(new Integer(Player.mainPlayer.getInt2("endur") + a2).toString());
                ((ActionWidget) rlifScreen.findByName("agil")).setText(new Integer(Player.mainPlayer.getInt2("agil") + a4).toString());
            }
            return true;
        }

        if ("rlconfpt".equals(command)) {
            // Compares each shown stat with the player's stored value and collects only increases,
            // as name and amount pairs in one flat vector, so the pair count is size/2. Example:
            // strth shown as 12 against a stored 10 adds strth, 2. The 2/6 request holds a count
            // byte and then each name with a short amount; nothing is sent when no stat rose.
            Vector allocsVector = new Vector(2, 2);
            String[] statFields = {"strth", "sprit", "habit", "endur", "agil"};
            for (int i = 0; i < statFields.length; i++) {
                String key = statFields[i];
                Widget ctrl;
                if ((ctrl = rlifScreen.findByName(key)) instanceof ActionWidget) {
                    ActionWidget aw = (ActionWidget) ctrl;
                    int cur = Player.mainPlayer.getInt2(key);
                    int allocVal = Integer.parseInt(aw.getText());
                    if (allocVal > cur) {
                        allocsVector.addElement(key);
                        allocsVector.addElement(new Integer(allocVal - cur));
                    }
                }
            }
            int allocCount = allocsVector.size() / 2;
            if (allocCount > 0) {
                Packet pk = network.createPacket((byte) 2, (byte) 6);
                pk.writeByte(allocCount);
                for (int j = 0; j < allocCount; j++) {
                    String stat = (String) allocsVector.elementAt(j << 1);
                    int alloc = ((Integer) allocsVector.elementAt((j << 1) + 1)).intValue();
                    pk.writeString(stat);
                    pk.writeShort(alloc);
                }
                pk.send();
            }
            return true;
        }

        if ("chagch".equals(command)) {
            // Resets paging and requests the first title page; case 528 opens the usch window when
            // it is not yet shown.
            AccountController.instance.resetPaging();
            network.createPacket((byte) 2, (byte) 16)
                    .writeShort(AccountController.instance.pageOffset())
                    .send();
            return true;
        }

        if ("lookxg".equals(command)) {
            // lookxg and looksw each send an empty request; cases 530 and 525 build the effect and
            // cksw lists.
            network.createPacket((byte) 2, (byte) 18).send();
            return true;
        }

        if ("looksw".equals(command)) {
            network.createPacket((byte) 2, (byte) 13).send();
            return true;
        }

        return false;
    }

    /**
     * Moves one point between the shown qiane count and the shown stat. Adding needs a positive
     * qiane; reducing is allowed only while the shown stat is above the player's stored value, so
     * points already confirmed cannot be taken back. Example with stored strth 10, shown 10 and
     * qiane 3: add gives 2 and 11, reduce returns to 3 and 10, and a further reduce changes
     * nothing. Both widgets must be ActionWidgets holding numeric text.
     */
    private static void adjustTrain(Widget rlifScreen, String fieldKey, boolean increase) {
        int baseVal = Player.mainPlayer.getInt2(fieldKey);
        Player.mainPlayer.getInt2("qiane");
        Widget faneWidget;
        if (!((faneWidget = rlifScreen.findByName("qiane")) instanceof ActionWidget)) {
            return;
        }
        ActionWidget faneAw = (ActionWidget) faneWidget;
        int faneVal = Integer.parseInt(faneAw.getText());
        Widget fieldWidget;
        if (!((fieldWidget = rlifScreen.findByName(fieldKey)) instanceof ActionWidget)) {
            return;
        }
        ActionWidget fieldAw = (ActionWidget) fieldWidget;
        int fieldVal = Integer.parseInt(fieldAw.getText());
        if (increase && faneVal > 0) {
            faneVal--;
            fieldVal++;
        } else if (!increase && fieldVal > baseVal) {
            faneVal++;
            fieldVal--;
        }
        faneAw.setText(new StringBuffer().append(faneVal).append("").toString());
        fieldAw.setText(new StringBuffer().append(fieldVal).append("").toString());
    }

    /**
     * Decodes one packet by numeric code and returns true when the code belongs here, false for
     * any code not listed. Each case reads its fields one after another, so adding or skipping a
     * read shifts every later field. Codes sit next to the requests sent above as 2*256 plus the
     * second byte, as the note on 537 shows for 2/25; 529, for example, is 2*256+17, the title
     * toggle.
     */
    public final boolean tryHandle(Packet packet) {
        switch (packet.getCommand()) {
            case 496: {
                // Guide flag and goal list: the guide button shows for state 0, and a count of
                // zero or less clears GameState.goals. Each goal row holds a name, a progress
                // label and a string; progress 0, 1 and any other value pick three labels, and the
                // last goal with progress 1 becomes activeGoalIndex.
                byte guideState = packet.readByte();
                if (GameState.instance.guideButton != null) {
                    GameState.instance.guideButton.setVisibleFlag(guideState == 0);
                }
                short goalCount;
                if ((goalCount = packet.readShort()) <= 0) {
                    GameState.goals = null;
                    return true;
                }
                GameState.goals = new String[goalCount][3];
                for (int g = 0; g < GameState.goals.length; g++) {
                    GameState.goals[g][0] = packet.readString();
                    byte progress;
                    if ((progress = packet.readByte()) == 1) {
                        GameState.activeGoalIndex = g;
                    }
                    GameState.goals[g][1] = progress == 0 ? "\u672a\u8fdb\u884c"
                            : progress == 1 ? "\u8fdb\u884c\u4e2d" : "\u5df2\u8fbe\u6210";
                    GameState.goals[g][2] = packet.readString();
                }
                return true;
            }
            case 537: // 2/25 保存设置的回复: 同推送 2/-15, 设置名和值
            case 497: {
                // A channel flag becomes 0 when its code appears in the string and 1 when absent,
                // the inverse of how syseb builds it. Other setting names are read and ignored.
                // indexOf finds a code anywhere in the string.
                String settingKey = packet.readString();
                String channels = packet.readString();
                if ("chat".equals(settingKey)) {
                    ChatPanel.worldOpen = channels.indexOf("world") == -1 ? 1 : 0;
                    ChatPanel.mapOpen = channels.indexOf("map") == -1 ? 1 : 0;
                    ChatPanel.factionOpen = channels.indexOf("factn") == -1 ? 1 : 0;
                    ChatPanel.groupOpen = channels.indexOf("group") == -1 ? 1 : 0;
                    ChatPanel.privateOpen = channels.indexOf("prvte") == -1 ? 1 : 0;
                    ChatPanel.systemOpen = channels.indexOf("systm") == -1 ? 1 : 0;
                }
                return true;
            }
            case 498: {
                // Runs script code from the packet, named after the main player and with the main
                // player set as its host.
                String scriptCode = packet.readString();
                ScriptRunner runner;
                (runner = new ScriptRunner(
                        Player.mainPlayer.getName(), scriptCode, Player.mainPlayer)
                ).setHost(Player.mainPlayer);
                runner.start(false);
                return true;
            }
            case 499: {
                byte status = packet.readByte();
                // After status A is stored, movement stops when status A is off while status B is
                // on.
                Player.mainPlayer.setStatusA(status);
                if (!Player.mainPlayer.isStatusA() && Player.mainPlayer.isStatusB()) {
                    Player.mainPlayer.getSprite().stopMoving();
                }
                return true;
            }
            case 500: {
                short count = packet.readShort();
                // Key-to-skill pairs go into SkillPanel.shortcutKeys; a repeated key replaces the
                // earlier skill.
                for (int i2 = 0; i2 < count; i2++) {
                    int key = packet.readInt();
                    int skillId = packet.readInt();
                    SkillPanel.shortcutKeys.put(new Integer(key), new Integer(skillId));
                }
                return true;
            }
            case 529:
                // Applies a title toggle. If the picked row is the title in use, its state flips
                // between 1 and 0 and the suffix is added or dropped. Otherwise the old in-use
                // title goes to state 0 with its plain name, and the picked row becomes state 1,
                // gets the suffix and becomes selectedTitle.
                if (selectedTitle == selectedItem) {
                    byte state;
                    byte newState = (byte) ((state = selectedItem.getByte("state")) == 1 ? 0 : 1);
                    selectedItem.setInt("state", newState);
                    selectedItem.setValue("left", new StringBuffer()
                            .append(selectedTitle.getName())
                            .append(newState == 1 ? "(\u4f7f\u7528\u4e2d)" : "")
                            .toString());
                } else {
                    if (selectedTitle != null) {
                        selectedTitle.setInt("state", 0);
                        selectedTitle.setValue("left", selectedTitle.getName());
                    }
                    if (selectedItem != null) {
                        selectedItem.setInt("state", 1);
                        selectedItem.setValue("left", new StringBuffer()
                                .append(selectedItem.getName())
                                .append("(\u4f7f\u7528\u4e2d)")
                                .toString());
                        selectedTitle = selectedItem;
                    }
                }
                // Re-initialises the picked row's widget in the current screen's list so it shows
                // the new text.
                if (selectedItem != null) {
                    FlowContainer listContainer = (FlowContainer) UiManager.getCurrentScreen().findByName("list");
                    ((ActionWidget) listContainer
                            .findItemWidget(selectedItem)).onInit();
                }
                return true;
            case 501:
                // The same three flags, in the same order, that syseb sends with 2/21.
                Game.teamRequests = packet.readByte();
                Game.guildRequests = packet.readByte();
                Game.equipViewable = packet.readByte();
                return true;
            case 502: {
                short count = packet.readShort();
                for (int i2 = 0; i2 < count; i2++) {
                    String markKey = packet.readString();
                    Player.mainPlayer.addMarkedKey(markKey);
                }
                return true;
            }
            case 503:
                Player.mainPlayer.removeCachedLines(packet.readInt());
                return true;
            case 504: {
                // Each entry is stored under its id as a name and score pair of strings, e.g. a
                // score of 120 becomes "120".
                short count = packet.readShort();
                for (int i2 = 0; i2 < count; i2++) {
                    int id = packet.readInt();
                    String name = packet.readString();
                    int score = packet.readInt();
                    Player.mainPlayer.putCachedLines(id,
                            new String[]{name, new StringBuffer().append(score).append("").toString()});
                }
                return true;
            }
            case 505:
                // AccountController gets the first chance at the packet; only when it declines are
                // the fields applied to the main player. Cases 510 and 511 use the same gate.
                if (AccountController.instance.handleBattle(packet)) {
                    return true;
                }
                Player.mainPlayer.applyAttributes(packet);
                return true;
            case 506: {
                // Each suit object is read straight from the packet's reader and stored on the
                // main player by id.
                short count = packet.readShort();
                for (int i2 = 0; i2 < count; i2++) {
                    GameObject item = GameObject.create(packet.bundle.reader, "suit", null);
                    Player.mainPlayer.putItemById(item);
                }
                return true;
            }
            // Cases 514, 516, 533 and 534 are claimed without reading anything.
            case 514:
                return true;
            case 516:
                return true;
            default:
                return false;
            // Enters the game: drops the old role and models, builds the new main player, then
            // reads skill groups, extra skills, pets with their equipment, worn equipment, item
            // templates, four bags, tasks, tagged markers and tag texts, in that order. The
            // template tables are rebuilt before the bags are read because readItemBag looks
            // entries up in them, and loginTime is stamped last.
            case 508: {
                role = null;
                instance.clearState();
                ResourceCache.instance.clearModels();
                ResourceCache.instance.clearPools();
                // Two leading bytes are read and discarded so the reader sits at the role record.
                packet.readByte();
                packet.readByte();
                Player player = new Player(packet.bundle.reader, "role");
                MainMIDlet.connection.setRoleId(player.getId());
                player.becomeMainPlayer();
                player.resetItemBag();
                player.resetCompanions();
                player.resetSlotItems();
                short groupCount = packet.readShort();
                // skillTable row g holds a group name and an Integer; slotIndex[g] lists the ids
                // of that group's skills, whose objects go into itemBag keyed by id.
                player.skillTable = new Object[groupCount][2];
                player.slotIndex = new int[groupCount][];
                for (int id = 0; id < groupCount; id++) {
                    player.skillTable[id][0] = packet.readString();
                    player.skillTable[id][1] = new Integer(packet.readInt());
                    short skillCount = packet.readShort();
                    player.slotIndex[id] = new int[skillCount];
                    for (int k = 0; k < skillCount; k++) {
                        GameObject skill = new ItemInfo();
                        skill.load(packet.bundle.reader, "skil");
                        player.slotIndex[id][k] = skill.getId();
                        Player.mainPlayer.itemBag.put(new Integer(skill.getId()), skill);
                    }
                }
                short extraSkillCount = packet.readShort();
                for (int e = 0; e < extraSkillCount; e++) {
                    GameObject skill = new ItemInfo();
                    skill.load(packet.bundle.reader, "skil");
                    Player.mainPlayer.itemBag.put(new Integer(skill.getId()), skill);
                }
                short petCount = packet.readShort();
                for (int p = 0; p < petCount; p++) {
                    Ghost pet = new Ghost(packet.bundle.reader, "pet");
                    short petEquipCount = packet.readShort();
                    for (int j = 0; j < petEquipCount; j++) {
                        ItemInfo equip = new ItemInfo();
                        equip.load(packet.bundle.reader, "equp");
                        String type = equip.getString2("type");
                        pet.putIcon(XmlTextBank.getEquipPosition(type), equip);
                    }
                    Player.addCompanion(pet);
                }
                // Mounts are refreshed only when at least one pet was read.
                if (petCount > 0) {
                    Player.mainPlayer.refreshMounts();
                }
                short equipCount = packet.readShort();
                for (int e = 0; e < equipCount; e++) {
                    ItemInfo equip = new ItemInfo();
                    equip.load(packet.bundle.reader, "equp");
                    String type = equip.getString2("type");
                    String slot = XmlTextBank.getEquipPosition(type);
                    Player.mainPlayer.putNamedItem(slot, equip);
                }
                // Template records are tagged pequp, prop or fmla; a record with any other tag
                // loads no body.
                short cachedCount = packet.readShort();
                equips = new Hashtable();
                props = new Hashtable();
                formulas = new Hashtable();
                for (int e = 0; e < cachedCount; e++) {
                    String equipType = packet.readString();
                    ItemInfo equip;
                    if (equipType.equals("pequp")) {
                        equip = new ItemInfo();
                        equip.load(packet.bundle.reader, "equp");
                        putEquip(equipType, equip);
                    } else if (equipType.equals("prop")) {
                        equip = new ItemInfo();
                        equip.load(packet.bundle.reader, "prop");
                        putEquip(equipType, equip);
                    } else if (equipType.equals("fmla")) {
                        equip = new ItemInfo();
                        equip.load(packet.bundle.reader, "fmla");
                        putEquip(equipType, equip);
                    }
                }
                // Four bags follow, each with its own id; readItemBag pads each one to 25 entries.
                for (int banks = 0; banks < 4; banks++) {
                    short bagId = packet.readShort();
                    Inventory bagInv = readItemBag(packet, bagId);
                    Player.mainPlayer.setSlotItem(bagId, bagInv);
                }
                short taskCount = packet.readShort();
                for (int t = 0; t < taskCount; t++) {
                    Quest task = new Quest();
                    task.load(packet.bundle.reader, "task");
                    Player.mainPlayer.addEffect(task);
                }
                // The marker count is a single byte widened to short.
                short taggedCount = (short) packet.readByte();
                for (int t = 0; t < taggedCount; t++) {
                    GameObject marker = new GameObject();
                    marker.setString("tag", packet.readString());
                    marker.setString("name", packet.readString());
                    marker.setInt("grade", packet.readByte());
                    marker.setInt("sld", packet.readInt());
                    marker.setInt("msld", packet.readInt());
                    Player.mainPlayer.addTagged(marker);
                }
                // A fresh table replaces the old tag texts before the new ones are stored.
                this.tagTexts = new Hashtable();
                short textCount = packet.readShort();
                for (int id = 0; id < textCount; id++) {
                    putTagText(packet.readInt(), packet.readString());
                }
                Player.mainPlayer.loadHeadImage();
                Player.clearEnemyCooldown();
                // Each login starts a new ChatPanel.
                ChatPanel.instance = new ChatPanel();
                loginTime = System.currentTimeMillis();
                return true;
            }
            case 509: {
                // Updates one worn slot named by equipment type: op 0 reloads it from the packet,
                // op -1 empties it and restores the slot's default icon, and other ops change
                // nothing.
                String eqType = packet.readString();
                byte op = packet.readByte();
                String eqSlot = XmlTextBank.getEquipPosition(eqType);
                GameObject eqp = Player.mainPlayer.getNamedItem(eqSlot);
                if (op == 0) {
                    eqp.load(packet.bundle.reader, "equp");
                    eqp.refresh();
                } else if (op == -1) {
                    eqp.clear();
                    eqp.setString("icon", XmlTextBank.getEquipValue(eqSlot));
                }
                // For the hand slot, unless hasFbo holds, shin follows the item's lsxn level:
                // below 4 it is empty, 4 or 5 gives sin_job_sex_00 and 6 or more gives _01, so job
                // wj, sex m at level 5 gives sin_wj_m_00. An empty hand clears it.
                if (eqSlot.equals("hand") && !Player.mainPlayer.hasFbo()) {
                    if (eqp.isEmpty()) {
                        Player.mainPlayer.setString("shin", "");
                    } else {
                        byte lv = eqp.getByte("lsxn");
                        StringBuffer shinName;
                        (shinName = new StringBuffer()).append(lv < 4 ? "" : (lv < 6 ? new StringBuffer().append("sin_").append(Player.mainPlayer.getString2("job")).append("_").append(Player.mainPlayer.getString2("sex")).append("_00").toString() : new StringBuffer().append("sin_").append(Player.mainPlayer.getString2("job")).append("_").append(Player.mainPlayer.getString2("sex")).append("_01").toString()));
                        Player.mainPlayer.setString("shin", shinName.toString());
                    }
                    Player.mainPlayer.loadSlotImages();
                }
                return true;
            }
            case 510: {
                if (AccountController.instance.handleBattle(packet)) {
                    return true;
                }
                short count = packet.readShort();
                for (int f = 0; f < count; f++) {
                    String key = packet.readString();
                    Player.mainPlayer.readField(key, packet.bundle.reader);
                }
                return true;
            }
            case 511: {
                if (AccountController.instance.handleBattle(packet)) {
                    return true;
                }
                String field = packet.readString();
                Player.mainPlayer.readField(field, packet.bundle.reader);
                Widget petWidget;
                Ghost pet;
                // Besides the field read, a peba field unlocks the current pet when the pet list
                // screen is open.
                if ("peba".equals(field) && (petWidget = MainMIDlet.findScreen("plst")) != null && (pet = PetController.instance.pet) != null) {
                    pet.setValue("lock", BoolUtil.FALSE_BOXED);
                    pet.notifyChange("lock");
                }
                return true;
            }
            case 513: {
                // Role list: total slots and records actually sent, with received capped at total.
                // Example: total 3, received 1 reads one Player and fills two blank ones. The list
                // is rebuilt, and focus goes to the creation panel when slot 0 is empty and to the
                // info panel otherwise.
                short total = packet.readShort();
                short received = packet.readShort();
                if (received > total) {
                    received = total;
                }
                Player[] players = new Player[total];
                for (int q = 0; q < received; q++) {
                    players[q] = new Player(packet.bundle.reader, "srle");
                }
                if (received < total) {
                    for (int r = received; r < total; r++) {
                        players[r] = new Player();
                    }
                }
                Widget charSel;
                if ((charSel = MainMIDlet.findScreen("rllt")) == null) {
                    MainMIDlet.show(charSel = UiManager.loadScreen("rllt", null));
                }
                FlowContainer charList;
                (charList = (FlowContainer) charSel.findByName("lt")).reset();
                for (int q = 0; q < players.length; q++) {
                    charList.addItemByKey(players[q]);
                }
                ScrollPane scrollContainer = (ScrollPane) charSel.findByName("inar");
                if (players[0].isEmpty()) {
                    scrollContainer.focusChild(((Screen) charSel).getItem((Object) "rllt2"));
                } else {
                    scrollContainer.focusChild(((Screen) charSel).getItem((Object) "rllt1"));
                }
                MainMIDlet.show(charSel);
                // Clears cached models before chang rebuilds the preview of the first slot.
                ResourceCache.instance.clearModels();
                handleRoleListCommand("chang", new Object[]{charList.getFirstVisibleChild(), players[0]}); // 第一格选中, 如按下它
                return true;
            }
            case 517: {
                String message;
                // Both 517 and 518 refresh the rlif buttons; 517 first shows the message it
                // carries.
                MainMIDlet.showMessage(message = packet.readString());
                refreshButtons(MainMIDlet.findScreen("rlif"));
                return true;
            }
            case 518:
                refreshButtons(MainMIDlet.findScreen("rlif"));
                return true;
            case 520: {
                // Fly screen data: named targets first, then stored points. maxSlots records
                // follow, each placed at its own index in an array of bSize positions; positions
                // without a record become blank points with rid equal to the index, an empty name
                // and 0, 0. Example: bSize 3 with one record at index 1 gives rows 1 and 3 blank
                // and row 2 filled, since labels count from 1 and rid from 0.
                flyTarget = null;
                Screen guildScr;
                FlowContainer targetList;
                (targetList = (FlowContainer) (guildScr = MainMIDlet.showScreen("flyg", new DataNode()))
                        .findByName("flct")).reset();
                short left = packet.readShort();
                for (int i4 = 0; i4 < left; i4++) {
                    DataNode bKey = new DataNode();
                    String bName = packet.readString();
                    // Coordinates are unsigned bytes, 0 to 255.
                    int bX = packet.readUnsignedByte();
                    int bY = packet.readUnsignedByte();
                    bKey.setValue("left", bName);
                    bKey.setValue("name", bName);
                    bKey.setValue("x", new StringBuffer().append(bX).append("").toString());
                    bKey.setValue("y", new StringBuffer().append(bY).append("").toString());
                    targetList.addItemByKey(bKey);
                }
                short maxSlots = packet.readShort();
                short bSize = packet.readShort();
                FlowContainer slotList;
                (slotList = (FlowContainer) guildScr.findByName("flro")).reset();
                Object[][] slots = new Object[bSize][];
                for (int i4 = 0; i4 < maxSlots; i4++) {
                    int idx = packet.readInt();
                    slots[idx] = new Object[4];
                    slots[idx][0] = new StringBuffer().append(idx).append("").toString();
                    slots[idx][1] = packet.readString();
                    slots[idx][2] = new StringBuffer().append(packet.readUnsignedByte()).append("").toString();
                    slots[idx][3] = new StringBuffer().append(packet.readUnsignedByte()).append("").toString();
                }
                for (int i4 = 0; i4 < slots.length; i4++) {
                    DataNode point = new DataNode();
                    if (slots[i4] == null) {
                        point.setValue("left", new StringBuffer().append("\u4f4d\u7f6e")
                                .append(i4 + 1).toString());
                        point.setValue("right", "");
                        point.setValue("rid", new StringBuffer().append(i4).append("").toString());
                        point.setValue("name", "");
                        point.setValue("x", "0");
                        point.setValue("y", "0");
                    } else {
                        point.setValue("left", new StringBuffer().append("\u4f4d\u7f6e")
                                .append(i4 + 1).toString());
                        point.setValue("right", slots[i4][1]);
                        point.setValue("rid", slots[i4][0]);
                        point.setValue("name", slots[i4][1]);
                        point.setValue("x", slots[i4][2]);
                        point.setValue("y", slots[i4][3]);
                    }
                    slotList.addItemByKey(point);
                }
                return true;
            }
            case 521: {
                // Refreshes flyTarget only when the fly screen is open and its rid equals the slot
                // id as text; the label uses slotId + 1, like the list rows.
                int slotId = packet.readInt();
                String slotName = packet.readString();
                int slotX = packet.readUnsignedByte();
                int slotY = packet.readUnsignedByte();
                Widget flyScreen;
                if ((flyScreen = MainMIDlet.findScreen("flyg")) != null && flyTarget.getString("rid").equals(new StringBuffer()
                        .append(slotId).append("").toString())) {
                    flyTarget.setValue("left", new StringBuffer()
                            .append("\u4f4d\u7f6e").append(slotId + 1).toString());
                    flyTarget.setValue("right", slotName);
                    flyTarget.setValue("rid", new StringBuffer()
                            .append(slotId).append("").toString());
                    flyTarget.setValue("name", slotName);
                    flyTarget.setValue("x", new StringBuffer()
                            .append(slotX).append("").toString());
                    flyTarget.setValue("y", new StringBuffer()
                            .append(slotY).append("").toString());
                }
                return true;
            }
            case 522: {
                // Blanks flyTarget under the same rid match as 521, leaving its position label
                // unchanged.
                int slotId = packet.readInt();
                Widget flyScreen;
                if ((flyScreen = MainMIDlet.findScreen("flyg")) != null && flyTarget.getString("rid").equals(new StringBuffer()
                        .append(slotId).append("").toString())) {
                    flyTarget.setValue("right", "");
                    flyTarget.setValue("rid", new StringBuffer()
                            .append(slotId).append("").toString());
                    flyTarget.setValue("name", "");
                    flyTarget.setValue("x", "0");
                    flyTarget.setValue("y", "0");
                }
                return true;
            }
            case 523: {
                // Another player's equipment: a Player is used only as a container keyed by ten
                // slot names, each preset to an empty item with that slot's default icon. Each
                // record names one of these slots, then gives id, icon, name and colour, and marks
                // it filled as pequp.
                DataNode bundle = new Player();
                ItemInfo headSlot;
                (headSlot = new ItemInfo()).setString("icon", XmlTextBank.getEquipValue("head"));
                ItemInfo bosomSlot;
                (bosomSlot = new ItemInfo()).setString("icon", XmlTextBank.getEquipValue("bosom"));
                ItemInfo feetSlot;
                (feetSlot = new ItemInfo()).setString("icon", XmlTextBank.getEquipValue("feet"));
                ItemInfo handSlot;
                (handSlot = new ItemInfo()).setString("icon", XmlTextBank.getEquipValue("hand"));
                ItemInfo wristSlot;
                (wristSlot = new ItemInfo()).setString("icon", XmlTextBank.getEquipValue("wrist"));
                ItemInfo beltSlot;
                (beltSlot = new ItemInfo()).setString("icon", XmlTextBank.getEquipValue("belt"));
                ItemInfo waistSlot;
                (waistSlot = new ItemInfo()).setString("icon", XmlTextBank.getEquipValue("waist"));
                ItemInfo fingerSlot;
                (fingerSlot = new ItemInfo()).setString("icon", XmlTextBank.getEquipValue("finger"));
                ItemInfo neckSlot;
                (neckSlot = new ItemInfo()).setString("icon", XmlTextBank.getEquipValue("neck"));
                ItemInfo fabaoSlot;
                (fabaoSlot = new ItemInfo()).setString("icon", XmlTextBank.getEquipValue("fabao"));
                bundle.setValue("head", (Object) headSlot);
                bundle.setValue("bosom", (Object) bosomSlot);
                bundle.setValue("feet", (Object) feetSlot);
                bundle.setValue("hand", (Object) handSlot);
                bundle.setValue("wrist", (Object) wristSlot);
                bundle.setValue("belt", (Object) beltSlot);
                bundle.setValue("waist", (Object) waistSlot);
                bundle.setValue("finger", (Object) fingerSlot);
                bundle.setValue("neck", (Object) neckSlot);
                bundle.setValue("fabao", (Object) fabaoSlot);
                short slotCount = packet.readShort();
                for (int i4 = 0; i4 < slotCount; i4++) {
                    GameObject slot;
                    (slot = (ItemInfo) bundle.getValue(packet.readString())).setInt("id", packet.readInt());
                    slot.setString("icon", packet.readString());
                    slot.setString("name", packet.readString());
                    slot.setString("color", packet.readString());
                    slot.setString("type", "pequp");
                    slot.setEmpty(false);
                    slot.refresh();
                }
                // Name, grade, job descriptor and id follow; five trailing strings are read only
                // to consume them. The result opens in the ckzb panel, whose commands invoke
                // handles.
                bundle.setValue("name", packet.readString());
                bundle.setValue("grade", new Integer(packet.readShort()));
                bundle.setValue("job", XmlTextBank.loadDescriptor(packet.readString()));
                bundle.setValue("id", new Integer(packet.readInt()));
                packet.readString();
                packet.readString();
                packet.readString();
                packet.readString();
                packet.readString();
                MainMIDlet.openPanel("ckzb", bundle);
                return true;
            }
            case 524: {
                // Removes the skill held in SkillPanel's selection from the skill list, when that
                // screen is shown, and from the tagged set, then clears the selection.
                GameObject removed = SkillPanel.instance.selectedItem;
                Widget skillScreen;
                if ((skillScreen = MainMIDlet.findScreen("skll")) != null) {
                    ((FlowContainer) skillScreen.findByName("scil")).removeItem(removed);
                }
                Player.mainPlayer.removeTagged(removed);
                SkillPanel.instance.selectedItem = null;
                return true;
            }
            case 525: {
                // Opens the cksw window when absent, resets its list and adds name and Integer
                // value rows.
                Widget screenS;
                if ((screenS = MainMIDlet.findScreen("cksw")) == null) {
                    screenS = MainMIDlet.openWindow("cksw", null);
                }
                FlowContainer listS;
                (listS = (FlowContainer) screenS.findByName("list")).reset();
                short entryCount = packet.readShort();
                for (int i3 = 0; i3 < entryCount; i3++) {
                    DataNode entry;
                    (entry = new DataNode()).setValue("left", packet.readString());
                    entry.setValue("right", new Integer(packet.readInt()));
                    listS.addItemByKey(entry);
                }
                return true;
            }
            case 528: {
                // One page of titles: the window opens with usech and remch passed as checked when
                // absent, and two shorts update the page label. Each title keeps id, name, state
                // and description; its left text gets the in-use suffix for state 1, and that row
                // becomes selectedTitle so a later 529 can switch it off.
                Widget screenU;
                if ((screenU = MainMIDlet.findScreen("usch")) == null) {
                    AccountController.applyChecked(screenU = MainMIDlet.openWindow("usch", null), null, new String[]{"usech", "remch"});
                }
                FlowContainer listU = (FlowContainer) screenU.findByName("list");
                AccountController.instance.updatePageLabel(listU, packet.readShort(), packet.readShort(), screenU.findByName("page"));
                short entryCount = packet.readShort();
                for (int i4 = 0; i4 < entryCount; i4++) {
                    GameObject titleEntry;
                    (titleEntry = new GameObject()).setInt("id", packet.readInt());
                    titleEntry.setString("name", packet.readString());
                    byte titleState = packet.readByte();
                    titleEntry.setInt("state", titleState);
                    titleEntry.setString("desc", packet.readString());
                    String leftText = new StringBuffer().append(titleEntry.getName()).append(titleState == 1 ? "(\u4f7f\u7528\u4e2d)" : "").toString();
                    titleEntry.setString("left", leftText);
                    titleEntry.setValue("left", leftText);
                    if (titleState == 1) {
                        selectedTitle = titleEntry;
                    }
                    listU.addItemByKey(titleEntry);
                }
                AccountController.instance.onListUpdate(listU);
                return true;
            }
            case 530: {
                // Effect list: the selection is cleared first, so desc and loseeff do nothing
                // until a row is picked again. Each effect's state arrives as text and is shown on
                // the right.
                Widget ckxg = MainMIDlet.findScreen("ckxg");
                selectedItem = null;
                if (ckxg == null) {
                    ckxg = MainMIDlet.openWindow("ckxg", null);
                }
                FlowContainer lst = (FlowContainer) ckxg.findByName("list");
                short count = packet.readShort();
                for (int w = 0; w < count; w++) {
                    GameObject effect;
                    (effect = new GameObject()).setInt("id", packet.readInt());
                    effect.setString("name", packet.readString());
                    effect.setString("state", packet.readString());
                    effect.setString("desc", packet.readString());
                    effect.setValue("left", effect.getName());
                    effect.setValue("right", effect.getString2("state"));
                    lst.addItemByKey(effect);
                }
                return true;
            }
            case 531: {
                Widget xgScreen;
                if ((xgScreen = MainMIDlet.findScreen("ckxg")) != null) {
                    ((FlowContainer) xgScreen.findByName("list")).removeItem(selectedItem);
                }
                selectedItem = null;
                return true;
            }
            case 532:
                // Repeats the login 2/1 request with the stored version and mode.
                network.createPacket((byte) 2, (byte) 1).writeInt(MainMIDlet.getVersion()).writeInt(AccountController.instance.mode).send();
                return true;
            case 533:
                return true;
            case 534:
                return true;
            case 535: {
                // Closes bgxl and stores three status bytes. When status B is set, the view resets
                // and the player is moved to the first of eight tiles two steps away for which
                // moveTo returns true, tried in the order (2,0), (2,2), (0,2), (-2,2), (-2,0),
                // (-2,-2), (0,-2), (2,-2); if none succeeds, the player stays where it is.
                Widget bgxl;
                if ((bgxl = MainMIDlet.findScreen("bgxl")) != null) {
                    bgxl.removeFromParent();
                }
                byte b0 = packet.readByte();
                byte b1 = packet.readByte();
                byte b2 = packet.readByte();
                Player.mainPlayer.setStatusA(b0);
                Player.mainPlayer.setStatusB(b1);
                Player.mainPlayer.setStatusC(b2);
                if (Player.mainPlayer.isStatusB()) {
                    GameState.resetView();
                    int[] DIR_X = {2, 2, 0, -2, -2, -2, 0, 2};
                    int[] DIR_Y = {0, 2, 2, 2, 0, -2, -2, -2};
                    int x0 = Player.mainPlayer.getSprite().getTileX();
                    int y0 = Player.mainPlayer.getSprite().getTileY();
                    // try the surrounding tiles until the actor can be placed on one
                    for (int d = 0; d < DIR_X.length; d++) {
                        boolean canWalk;
                        if ((canWalk = Player.mainPlayer.getSprite().moveTo(x0 + DIR_X[d],
                                y0 + DIR_Y[d]))) {
                            break;
                        }
                    }
                }
                return true;
            }
        }
    }

    /**
     * Reads one bag: a slot count, then for each slot its index, type, item id and quantity.
     * Equipment types take their item from equips, prop from props and fmla from formulas, so the
     * 508 template tables must already be filled; any other type gets a new blank ItemInfo.
     */
    public final Inventory readItemBag(Packet packet, short id) {
        short slotCount = packet.readShort();
        Inventory bag = new Inventory(id, slotCount);
        // A count of -1 returns the bag with no entries at all and no padding.
        if (slotCount == -1) {
            return bag;
        }
        for (int s = 0; s < slotCount; s++) {
            short slotIndex = packet.readShort();
            String type = packet.readString();
            int entityId = packet.readInt();
            short quantity = packet.readShort();
            ItemInfo itemInfo;
            if (!type.equals("pequp") && !type.equals("equp")) {
                itemInfo = type.equals("prop") ?
                        (ItemInfo) props.get(new Integer(entityId)) :
                        (type.equals("fmla") ?
                                (ItemInfo) formulas.get(new Integer(entityId)) :
                                new ItemInfo());
            } else {
                itemInfo = (ItemInfo) equips.get(new Integer(entityId));
            }
            bag.attach("itmzs", (DataNode) new BagEntry(
                    slotIndex, type, itemInfo, quantity));
        }
        // pad the bag up to 25 slots with empty entries
        if (slotCount < 25) {
            for (int s = slotCount; s < 25; s++) {
                GameObject emptyBag;
                (emptyBag = new BagEntry()).setInt("index", s);
                emptyBag.setString("cate", "");
                bag.attach("itmzs", (DataNode) emptyBag);
            }
        }
        return bag;
    }

    /**
     * Always returns false without reading the packet.
     */
    public final boolean tryHandleDefault(Packet packet) {
        return false;
    }

    /**
     * Looks the id up in the table for its type, with pequp and equp sharing equips; an unknown
     * type gives null.
     */
    public final ItemInfo getEquipById(String type, int id) {
        Integer key = new Integer(id);
        ItemInfo item = null;
        if (type.equals("prop")) {
            item = (ItemInfo) props.get(key);
        } else if (type.equals("pequp") || type.equals("equp")) {
            item = (ItemInfo) equips.get(key);
        } else if (type.equals("fmla")) {
            item = (ItemInfo) formulas.get(key);
        }
        return item;
    }

    /**
     * Adds to the matching table only when the id is new, so the first item stored under an id is
     * kept and later ones are ignored.
     */
    public final void putEquip(String type, GameObject item) {
        Integer key = new Integer(item.getId());
        if (type.equals("prop")) {
            if (!props.containsKey(key)) {
                props.put(key, item);
            }
        } else if (type.equals("pequp") || type.equals("equp")) {
            if (!equips.containsKey(key)) {
                equips.put(key, item);
            }
        } else if (type.equals("fmla")) {
            if (!formulas.containsKey(key)) {
                formulas.put(key, item);
            }
        }
    }

    /**
     * Fills the given item from the cached template with the same id and type; when none is cached
     * the item is left untouched.
     */
    public final void copyEquip(String type, ItemInfo item) {
        Integer key = new Integer(item.getId());
        ItemInfo src = null;
        if (type.equals("prop")) {
            src = (ItemInfo) props.get(key);
        } else if (type.equals("pequp") || type.equals("equp")) {
            src = (ItemInfo) equips.get(key);
        } else if (type.equals("fmla")) {
            src = (ItemInfo) formulas.get(key);
        }
        if (src != null) {
            item.copy(src);
        }
    }

    /**
     * Drops the main player and the selected role; 508 calls it before building the new player.
     */
    public final void clearState() {
        Player.mainPlayer = null;
        role = null;
    }
}
