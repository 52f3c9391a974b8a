/*
 * Runs the player's pet screens and keeps them in step with the server. invoke takes UI command
 * names: "go" opens the list or detail view, then list-screen commands are tried while "plst" is
 * open, and anything left over goes to handleTifCommand for the detail screen ("ptif" or "ptadt").
 * The fields pet, item, equipment, page and tab are set by selection commands and read by later
 * action commands. For example, "use" and "eequ" send the item and bag page picked earlier, so the
 * selection must come first. tryHandle reads incoming packets by command code and updates the
 * matching Ghost in Player.mainPlayer.companions, found with findPetById.
 */
package unnamed;

import com.ea.product.CommandListener2;
import com.ea.product.MainMIDlet;

import java.util.Vector;

/**
 * Registered as a UI command listener, a packet handler and a command handler. A single shared
 * instance is used so that its selection fields carry over from one command or packet to the next.
 */
public final class PetController implements CommandListener2, PacketHandler, CommandHandler {
    /**
     * Created on the first getInstance call and then reused. reset() clears its selection fields
     * instead of replacing it.
     */
    public static PetController instance;

    /**
     * Holds whatever MainMIDlet.connection refers to when this class is first initialized. A later
     * reassignment of that field is not seen here.
     */
    private static Connection2 connection = MainMIDlet.connection;

    // 当前选中/操作的宠物
    protected Ghost pet;
    // 当前操作的装备
    private ItemInfo equipment;
    // 当前操作的道具
    private BagEntry item;
    // 当前显示页/列表页
    private int page;
    // 宠物列表模式：normal、savepet、pickpet、battlepet
    public static String mode;
    // 当前选项卡
    private int tab = 1;

    public static PetController getInstance() {
        if (instance == null) {
            instance = new PetController();
        }
        return instance;
    }

    @Override
    public final boolean invoke(Object command, Object[] args) {
        Widget screen;
        boolean handled = false;

        // 前往分页/信息窗口处理
        if ("go".equals(command)) {
            String target = (String) args[0];
            if ("plst".equals(target)) {
                // Without a second argument the list opens in normal mode. A null pet makes
                // openPetList select the first companion.
                openPetList(args.length > 1 ? (String) args[1] : "normal", null);
                handled = true;
            } else if ("ptif".equals(target)) {
                // Reopens the pet selected last. showPet returns without doing anything when that
                // pet is null or an empty placeholder.
                showPet(pet, false);
                handled = true;
            }
        }
        if (handled) {
            return true;
        }

        // 宠物列表窗口指令处理
        if ((screen = MainMIDlet.findScreen("plst")) != null) {
            handled = true;

            if ("usekzs".equals(command)) {
                // 使用宠物栏扩展石：查找包裹或VIP扩展背包中的扩展石，并发送使用请求。
                DataNode found = null;
                BagEntry firstStone = null;
                search:
                for (int slot = 0; slot < 4; slot++) {
                    if (slot == 3 && !Player.mainPlayer.isVip()) {
                        break;
                    }
                    Inventory bag = Player.mainPlayer.getSlotItem(slot);
                    if (bag != null) {
                        ItemList items = bag.getItemsForMode(1);
                        for (ListNode node = items.first(); node != null; node = node.next()) {
                            BagEntry entry = (BagEntry) node;
                            if ("kzs".equals(entry.getItemType())) {
                                if (entry.getItem().getInt2("cntra") == 0) {
                                    found = new DataNode();
                                    found.setValue("datas", entry);
                                    found.setValue("pkge", new Integer(slot));
                                    break search;
                                }

                                if (firstStone == null) {
                                    firstStone = entry;

                                    found = new DataNode();
                                    found.setValue("datas", firstStone);
                                    found.setValue("pkge", new Integer(slot));
                                }
                            }
                        }
                    }
                }

                if (found == null) {
                    MainMIDlet.showToast("请到游戏商城购买：宠物栏扩展石", 3000);
                } else {
                    // The request carries the package number of the chosen stone, flag 0 and the
                    // player's id. The "use" command instead sends flag 1 and the pet id.
                    PetPanel.sendUseItem((short) found.getInt("pkge"), (BagEntry) found.getValue("datas"), (byte) 0, Player.mainPlayer.getId());
                }
            } else if ("plbk".equals(command)) {
                // 从宠物列表返回主菜单，并刷新状态栏。
                UiManager.handleCommand(new Command2("!back"));
                // During a battle, the battle command menu is shown again after the list closes.
                if (BattleScene.current != null) {
                    BattleScene.current.showCommandMenu();
                }
                if ("pickpet".equals(mode)) {
                    // 提取宠物的列表关上：告诉服务器没有提取（编号 0），列表上的寄存宠物由它收回。
                    connection.createPacket((byte) 7, (byte) 7).writeInt(0).send();
                }
            } else if ("state".equals(command)) {
                // 切换 batt 状态的第 1 位并发送到服务器。
                if (pet == null || pet.isEmpty()) {
                    return true;
                }

                int petId = pet.getInt2("id");
                byte batt = pet.getByte("batt");

                // Only bit value 1 is flipped, and the other bits are sent back unchanged.
                // Example: batt 2 becomes 3, and 3 becomes 2. The pet's own batt field is not
                // modified here; packet 3331 is where this class rewrites it.
                if ((batt & 1) == 0) {
                    batt = (byte) (batt | 1);
                } else {
                    batt = (byte) (batt & ~1);
                }

                connection.createPacket((byte) 13, (byte) 3).writeInt(petId).writeByte(batt).send();
            } else if ("show".equals(command)) {
                // 切换 batt 状态的第 2 位并发送到服务器。
                if (pet == null || pet.isEmpty()) {
                    return true;
                }

                int petId = pet.getInt2("id");
                byte batt = pet.getByte("batt");

                // Same toggle on bit value 2. Example: batt 1 becomes 3, and 3 becomes 1.
                if ((batt & 2) == 0) {
                    batt = (byte) (batt | 2);
                } else {
                    batt = (byte) (batt & ~2);
                }

                connection.createPacket((byte) 13, (byte) 3).writeInt(petId).writeByte(batt).send();
            } else if ("chname".equals(command)) {
                // 改名(名字修改)：创建长度限制为5的输入框，提交后触发 changepetname。
                InputField input = new InputField();
                // Names are capped at 5 characters. The submit action names changepetname with the
                // field itself, which the next branch reads as args[0].
                input.setMaxLength(5);
                input.setOnSubmit("changepetname" + "(this)");
                input.activate();
            } else if ("changepetname".equals(command)) {
                // 改名(名字修改)-确定窗口：将输入框文本作为新名字发送到服务器。
                int petId = pet.getInt2("id");
                // Sends the selected pet's id with the raw field text; nothing is trimmed or
                // checked before sending.
                String newName = ((InputField) args[0]).getText();
                connection.createPacket((byte) 13, (byte) 2).writeInt(petId).writeString(newName).send();
            } else if ("proppack".equals(command)) {
                // 道具包裹：切到道具页签。
                showTab(11);
            } else if ("rele".equals(command)) {
                // 放生 - 弹出确认框。
                String[] labels = new String[]{"确定", "取消"};
                // The second button runs "close", so only "okrele" sends the release request.
                String[] actions = new String[]{"okrele", "close"};
                MainMIDlet.showAlert("确定要放生该宠物?", labels, actions);
            } else if ("okrele".equals(command)) {
                // 放生 - 确定窗口。
                if (!pet.isEmpty()) {
                    int petId = pet.getInt2("id");
                    connection.createPacket((byte) 13, (byte) 4).writeInt(petId).send();
                }
            } else if ("ptltmenu".equals(command)) {
                // 宠物列表菜单：打开弹出菜单（popm）并根据当前 mode 计算可用选项。
                pet = (Ghost) args[0];

                String[] shown = null;
                String[] hidden = null;

                if ("normal".equals(mode)) {
                    // 常规模式：根据宠物状态选择显示的菜单项。
                    String battleKey = "chuz";
                    String showKey = "zshi";
                    if (!pet.isEmpty()) {
                        // Each pair of entries has one member shown and its partner hidden,
                        // decided by the pet's state. An empty slot gets the default keys "chuz"
                        // and "zshi".
                        battleKey = pet.hasBattBit1() ? "xiux" : "chuz";
                        showKey = pet.hasBattBit2() ? "shui" : "zshi";
                    }

                    String[] shownKeys = new String[]{"ptxx", battleKey, "sydj", "xgmc", showKey, "fscw"};
                    String[] hiddenKeys = new String[]{battleKey.equals("chuz") ? "xiux" : "chuz", showKey.equals("zshi") ? "shui" : "zshi", "ckcwu", "save", "pick"};
                    shown = shownKeys;
                    hidden = hiddenKeys;
                } else if ("savepet".equals(mode)) {
                    // 寄存宠物模式：只显示 ckcwu 和 save。
                    String[] shownKeys = new String[]{"ckcwu", "save"};
                    String[] hiddenKeys = new String[]{"ptxx", "xiux", "chuz", "sydj", "xgmc", "shui", "zshi", "fscw", "pick"};
                    shown = shownKeys;
                    hidden = hiddenKeys;
                } else if ("pickpet".equals(mode)) {
                    // 提取宠物模式：只显示 ckcwu 和 pick。
                    String[] shownKeys = new String[]{"ckcwu", "pick"};
                    String[] hiddenKeys = new String[]{"ptxx", "xiux", "chuz", "sydj", "xgmc", "shui", "zshi", "fscw", "save"};
                    shown = shownKeys;
                    hidden = hiddenKeys;
                } else if ("battlepet".equals(mode)) {
                    // 选择出战宠物模式：检查条件后发出出战指令。
                    if (pet != null && !pet.isEmpty()) {
                        int petId = pet.getId();
                        if (BattleScene.current.hasCardEffect(petId)) {
                            MainMIDlet.showMessage("该宠物已被使用过");
                            return false;
                        }
                        if (pet.getInt2("life") <= 0) {
                            MainMIDlet.showMessage("寿命为0不可出战");
                            return false;
                        }
                        // Example: a grade 20 player cannot field a grade 30 pet (20 + 10 <= 30),
                        // but can field a grade 29 pet.
                        if (Player.mainPlayer.getInt2("grade") + 10 <= pet.getInt2("grade")) {
                            MainMIDlet.showMessage("人物小于宠物10级不能出战");
                            return false;
                        }
                        if (pet.getInt2("cary") > Player.mainPlayer.getInt2("grade")) {
                            MainMIDlet.showMessage("宠物携带等级大于角色等级");
                            return false;
                        }

                        UiManager.handleCommand(new Command2("!back"));
                        // After the list closes, the battle scene is given the chosen pet's id to
                        // spawn.
                        BattleScene.current.issueSpawn(pet.getId());
                        return true;
                    }

                    return false;
                }

                // The battle-pet branch always returns before this point, so only the three list
                // modes get here.
                if (!"battlepet".equals(mode)) {
                    if (!pet.isEmpty()) {
                        // A popup is created only for a real pet. For an empty slot, screen still
                        // refers to the list screen, so the calls below apply to that screen
                        // instead.
                        screen = UiManager.getCurrentScreen().createPopup("popm");
                        MainMIDlet.show((Panel) screen);
                    }

                    AccountController.applyEnabled(screen, shown, hidden);
                    if (!pet.isEmpty()) {
                        // A real pet gets the shown keys in the checked list. An empty slot passes
                        // them as the second list to applyChecked instead.
                        AccountController.applyChecked(screen, shown, null);
                    } else {
                        AccountController.applyChecked(screen, null, shown);
                    }

                }

                // "lock" is TRUE_BOXED only on the placeholders that openPetList adds beyond the
                // "peba" capacity. Tapping one offers to spend an expansion stone through
                // "usekzs".
                if (pet.getValue("lock").equals(BoolUtil.TRUE_BOXED)) {
                    // 打开宠物栏按钮逻辑
                    String[] labels = new String[]{"开启", "取消"};
                    String[] actions = new String[]{"usekzs", "close"};
                    MainMIDlet.showAlert("是否开启宠物栏?", labels, actions);
                }
            } else if ("chag".equals(command)) {
                // 功能分页按钮：直接切页或循环切到下一页，并激活对应分页按钮。
                if (args.length > 0) {
                    int slot = Integer.parseInt((String) args[0]);
                    // A page number given as an argument selects that package directly and refills
                    // the list for the current tab.
                    page = (short) slot;
                    PetPanel.fillList(slot, tab);
                } else {
                    page++;
                    // Example: a non-VIP player cycles 0, 1, 0, 1; a VIP player cycles 0, 1, 3, 0.
                    if (page == 2) {
                        page = Player.mainPlayer.isVip() ? 3 : 0;
                    } else if (page > 3) {
                        page = 0;
                    }


                    // The local variable named tab hides the field of the same name. The lookup
                    // uses this.page, the page chosen just above.
                    LeafWidget tab = (LeafWidget) UiManager.getCurrentScreen().findByName("pag" + this.page);
                    tab.activate();
                }
            } else if ("gdes".equals(command)) {
                // 更新物品名称标签为“名字x数量”。
                item = (BagEntry) args[0];
                String text = "";
                if (item != null && !item.isEmpty()) {
                    // Example: a stack of 12 produces the text name x12.
                    text = item.getItemName() + "x" + item.getShort("num");
                }

                Label label = (Label) UiManager.getCurrentPopup().findByName("gname");
                label.setText(text);
            } else if ("menu".equals(command)) {
                // 选中物品后打开对应选项菜单（prpmu）。
                item = (BagEntry) args[0];
                if (!item.isEmpty()) {
                    Panel popup = UiManager.getCurrentScreen().createPopup("prpmu");
                    MainMIDlet.show(popup);
                }
            } else if ("desc".equals(command)) {
                // 物品详情：弹出 BagEntry 的描述面板。
                if (item == null || item.isEmpty()) {
                    return true;
                }

                // Returns without a popup when no item, or an empty one, is selected.
                PetPanel.showDetailBox(item.getDescription());
            } else if ("use".equals(command)) {
                // 使用道具：发送道具使用请求后关闭弹窗并清理 item 引用。
                PetPanel.sendUseItem((short) page, item, (byte) 1, pet.getInt2("id"));

                MainMIDlet.closePopup();
                // Cleared after the popup closes, so a following "desc" shows nothing until
                // another item is selected.
                item = null;
            } else if ("viewmesg".equals(command)) {
                // 以查看模式打开宠物详情。
                showPet(pet, true);
            } else if ("savepet".equals(command)) {
                // 寄存宠物按钮。
                if (pet == null) {
                    return true;
                }

                int petId = pet.getId();

                // Sends the pet's own id; the pet is not checked for being an empty placeholder.
                connection.createPacket((byte) 7, (byte) 8).writeInt(petId).send();
            } else if ("pickpet".equals(command)) {
                // 提取宠物按钮。
                if (pet == null) {
                    return true;
                }

                int petId = pet.getId();

                // The plbk branch sends this same request with id 0 when the pick list is closed
                // without a choice.
                connection.createPacket((byte) 7, (byte) 7).writeInt(petId).send();
            } else if (PetPanel.handleShopCommand(command, args)) {
                return true;
            } else {
                // An unrecognised command is not dropped here. It falls through to the
                // detail-screen handler even while the list is open.
                handled = false;
            }
            if (handled) {
                return true;
            }
        }

        if (this.handleTifCommand(command, args)) {
            return true;
        }
        return false;
    }

    /**
     * Runs against "ptif", or "ptadt" when "ptif" is not open. When neither screen is open every
     * command is left unhandled.
     */
    private boolean handleTifCommand(Object command, Object[] args) {
        Widget screen;

        screen = MainMIDlet.findScreen("ptif");
        if (screen == null) {
            screen = MainMIDlet.findScreen("ptadt");
        }

        if (screen == null) {
            return false;
        }

        if ("cbak".equals(command)) {
            UiManager.handleCommand(new Command2("!back"));
            return true;
        }

        if ("babc".equals(command)) {
            // Outside a battle the risk menu screen is shown instead of the previous screen.
            if (BattleScene.current != null) {
                UiManager.handleCommand(new Command2("!back"));
            } else {
                Screen riskMenu = GameState.instance.getRiskMenu();
                UiManager.showScreen(riskMenu);
            }
            return true;
        }

        if ("cgif".equals(command)) {
            // Moves the highlight to the next entry of the list inside the "inar" scroll pane.
            ScrollPane pane = (ScrollPane) screen.findByName("inar");
            ListView list = (ListView) pane.markDirty().getFirstChild();

            list.activateNextItem();
            return true;
        }

        if ("ptadpw".equals(command)) {
            // Each add/remove command pair moves one point between the free-points counter and one
            // of the five attributes on screen. Nothing is sent until "confpt".
            this.adjustAttribute("strth", true);
            return true;
        }

        if ("ptrdpw".equals(command)) {
            this.adjustAttribute("strth", false);
            return true;
        }

        if ("ptadst".equals(command)) {
            this.adjustAttribute("sprit", true);
            return true;
        }

        if ("ptrdst".equals(command)) {
            this.adjustAttribute("sprit", false);
            return true;
        }

        if ("ptadht".equals(command)) {
            this.adjustAttribute("habit", true);
            return true;
        }

        if ("ptrdht".equals(command)) {
            this.adjustAttribute("habit", false);
            return true;
        }

        if ("ptaded".equals(command)) {
            this.adjustAttribute("endur", true);
            return true;
        }

        if ("ptrded".equals(command)) {
            this.adjustAttribute("endur", false);
            return true;
        }

        if ("ptadhg".equals(command)) {
            this.adjustAttribute("agil", true);
            return true;
        }

        if ("ptrdhg".equals(command)) {
            this.adjustAttribute("agil", false);
            return true;
        }

        if ("confpt".equals(command)) {
            // Holds alternating entries: attribute name, then the added amount. count is therefore
            // half the size.
            Vector changes = new Vector(2, 2);
            String[] attrs = new String[]{"strth", "sprit", "habit", "endur", "agil"};

            for (int i = 0; i < attrs.length; i++) {
                String attr = attrs[i];
                Widget widget = screen.findByName(attr);
                if (widget == null || !(widget instanceof ActionWidget)) {
                    continue;
                }

                ActionWidget valueWidget = (ActionWidget) widget;
                int base = pet.getInt2(attr);
                int value = Integer.parseInt(valueWidget.getText());

                // Only increases are sent. adjustAttribute never lets a shown value fall below the
                // pet's stored value.
                if (value <= base) {
                    continue;
                }

                changes.addElement(attr);

                changes.addElement(new Integer(value - base));
            }

            // Example: strth stored 10 and shown 13, habit stored 5 and shown 5. This gives
            // ["strth", 3], count 1, and a request of pet id, 1, "strth", 3. With no increases
            // nothing is sent.
            int count = changes.size() / 2;
            if (count > 0) {
                Packet request = connection.createPacket((byte) 13, (byte) 1);
                request.writeInt(pet.getId());
                request.writeByte(count);
                for (int i = 0; i < count; i++) {
                    String attr = (String) changes.elementAt(i << 1);
                    int amount = ((Integer) changes.elementAt((i << 1) + 1));
                    request.writeString(attr);
                    request.writeShort(amount);
                }

                request.send();
            }
            return true;
        }

        if ("equip".equals(command)) {
            equipment = (ItemInfo) args[0];

            String lookd;
            DataNode binding = screen.getBinding();
            lookd = binding.getString("lookd");
            // A null lookd means the normal, editable view. showPet stores "1" under lookd on the
            // pet it binds in view mode.
            if (lookd == null) {
                if (!equipment.isEmpty()) {
                    Screen tifScreen = (Screen) screen;
                    // A filled slot opens the "ptmu" menu with the unload button instead of the
                    // equip button.
                    PetController.setEquipMode(tifScreen.getItem((Object) "ptmu"), true);
                } else {
                    Label nameLabel = (Label) screen.findByName("wpne");
                    nameLabel.setText("");

                    // An empty slot clears the name label and opens the bag on tab 3, so an item
                    // can be chosen to put there.
                    this.showTab(3);
                }
            }
            else if ("1".equals(lookd)) {
                if (!equipment.isEmpty()) {
                    // In view mode the slot only shows its tooltip.
                    PetPanel.showDetailBox(equipment.buildTooltip());
                }
            }
            return true;
        }

        if ("skit".equals(command)) {
            equipment = (ItemInfo) args[0];

            if (!equipment.isEmpty()) {
                StringBuffer text = new StringBuffer();
                text.append(equipment.buildEffectText());

                String bindText = "未绑定";
                if ((pet != null) && !pet.isEmpty()) {
                    int boundId = pet.getInt2("binds");
                    int skillId = equipment.getId();
                    // The skill counts as bound when its id equals the pet's "binds" value.
                    if (boundId == skillId) {
                        bindText = "已绑定";
                    }
                }

                text.append(ItemInfo.getAttribute("绑定", (Object) bindText));

                MainMIDlet.showAlert(text.toString(), new String[]{"返回"}, new String[]{"close"});
            }

            return true;
        }

        if ("menu".equals(command)) {
            item = (BagEntry) args[0];

            if (!item.isEmpty()) {
                Screen tifScreen = (Screen) screen;
                // An item picked from the bag opens "ptmu" with the equip button showing, which
                // leads to "eequ".
                PetController.setEquipMode(tifScreen.getItem((Object) "ptmu"), false);
            }
            return true;
        }

        if ("chag".equals(command)) {
            if (args.length > 0) {
                int slot = Integer.parseInt((String) args[0]);
                page = (short) slot;
                // Same page logic as the list screen, but refills through fillListByType.
                PetPanel.fillListByType(slot, tab);
            } else {
                page++;
                if (page == 2) {
                    page = Player.mainPlayer.isVip() ? 3 : 0;
                } else if (page > 3) {
                    page = 0;
                }


                LeafWidget tab = (LeafWidget) UiManager.getCurrentScreen().findByName("pag" + this.page);
                tab.activate();
            }
            return true;
        }

        if ("gmes".equals(command)) {
            // A selected item is described before any selected equipment. The command counts as
            // handled even when neither is set.
            if ((this.item != null) && !this.item.isEmpty()) {
                PetPanel.showDetailBox(item.getDescription());
                return true;
            }

            if ((this.equipment != null) && !this.equipment.isEmpty()) {
                PetPanel.showDetailBox(this.equipment.buildTooltip());
                return true;
            }
            return true;
        }

        if ("gdes".equals(command)) {
            BagEntry entry = (BagEntry) args[0];

            String text = "";
            if (entry != null && !entry.isEmpty()) {
                text = entry.getItemName() + "x" + entry.getShort("num");
            }

            Label label = (Label) UiManager.getCurrentPopup().findByName("gname");
            label.setText(text);
            return true;
        }

        if ("des".equals(command)) {
            equipment = (ItemInfo) args[0];
            String text = "";
            if (equipment != null && !equipment.isEmpty()) {
                text = equipment.getName();
            }

            Label label = (Label) screen.findByName("wpne");
            label.setText(text);
            return true;
        }

        if ("eequ".equals(command)) {
            MainMIDlet.closePopup();
            // Sends the pet id, the package number from page, and the index and item id of the
            // item chosen with "menu". Both must have been set by earlier commands.
            connection.createPacket((byte) 13, (byte) 5)
                    .writeInt(pet.getInt2("id"))
                    .writeByte(page)
                    .writeShort(item.getShort("index"))
                    .writeInt(item.getItemId())
                    .send();
            return true;
        }

        if ("ulod".equals(command)) {
            String position;

            // The equipment's type is turned into a slot position, and the server is told to empty
            // that slot on this pet.
            position = XmlTextBank.getEquipPosition(equipment.getType());
            connection.createPacket((byte) 13, (byte) 6)
                    .writeInt(pet.getInt2("id"))
                    .writeString(position)
                    .send();
            return true;
        }
        return false;
    }

    @Override
    public final boolean tryHandle(Packet packet) {
        // Returns true when the packet's command code is handled here and false for any other
        // code. Several cases first offer the packet to AccountController.instance.handleBattle
        // and read it only when that returns false.
        switch (packet.getCommand()) {
            case 1799:
                // 清除当前宠物。
                pet.setSprite(null);
                pet.clear();
                pet = null;
                return true;
            case 1800:
            case 3332:
                pet.setSprite(null);
                pet.clear();
                pet = null;
                return true;
            case 3319: {
                // 服务端：移除宠物技能。
                int petId;
                Ghost ghost;

                petId = packet.readInt();

                // When the id matches no companion, the count and skill ids are left unread.
                ghost = PetController.findPetById(petId);
                if (ghost != null) {
                    short count;
                    count = packet.readShort();
                    for (int i = 0; i < count; i++) {
                        ghost.removeSkill(packet.readInt());
                    }
                }
                return true;
            }

            case 3320: {
                // 服务端：添加宠物技能。
                int petId;
                Ghost ghost;

                petId = packet.readInt();
                ghost = PetController.findPetById(petId);
                if (ghost != null) {
                    short count;
                    count = packet.readShort();
                    for (int i = 0; i < count; i++) {
                        ItemInfo skill;
                        skill = new ItemInfo();
                        // Each skill is read from the packet's shared reader under the "skil" tag,
                        // in order, before it is added to the pet.
                        skill.load(packet.bundle.reader, "skil");
                        ghost.addSkill(skill);
                    }
                }
                return true;
            }

            case 3321: {
                // 宠物装备变化：标志为0时加载装备并刷新名称，为-1时卸下并恢复图标。
                int petId;
                Ghost ghost;

                petId = packet.readInt();

                ghost = PetController.findPetById(petId);
                if (ghost != null) {
                    String type;
                    byte flag;
                    type = packet.readString();
                    flag = packet.readByte();

                    String position;
                    position = XmlTextBank.getEquipPosition(type);
                    GameObject icon;
                    icon = ghost.getIcon(position);
                    // Flag 0 loads the new equipment into the icon at that position. Flag -1
                    // empties it and restores the position's default icon name. Any other flag
                    // changes nothing.
                    if (flag == 0) {
                        icon.load(packet.bundle.reader, "equp");
                        icon.refresh();

                        Label label;
                        label = (Label) UiManager.getCurrentScreen().findByName("wpne");
                        label.setText(icon.getName());
                    } else if (flag == -1) {
                        icon.clear();

                        String iconName = XmlTextBank.getEquipValue(position);
                        icon.setString("icon", iconName);

                        Label label = (Label) UiManager.getCurrentScreen().findByName("wpne");
                        label.setText("");
                    }
                }
                return true;
            }
            case 3322: {
                // 宠物属性包：加载属性到已拥有的宠物。
                if (!AccountController.instance.handleBattle(packet)) {
                    int petId;
                    Ghost ghost;

                    petId = packet.readInt();
                    ghost = PetController.findPetById(petId);
                    if (ghost != null) {
                        ghost.loadStats(packet);
                    }
                }
                return true;
            }
            case 3323: {
                // 宠物详细信息包：读取宠物主数据，详情窗口已打开时重新显示。
                if (!AccountController.instance.handleBattle(packet)) {
                    int petId;
                    Ghost ghost;

                    petId = packet.readInt();
                    ghost = PetController.findPetById(petId);
                    if (ghost != null) {
                        // Each numeric field is read back and stored again through a typed setter.
                        // For example, "qiane" is read as a short and stored with setInt.
                        ghost.load(packet.bundle.reader, "pet");

                        ghost.setInt("hp", ghost.getInt2("hp"));
                        ghost.setInt("maxhp", ghost.getInt2("maxhp"));
                        ghost.setInt("mp", ghost.getInt2("mp"));
                        ghost.setInt("maxmp", ghost.getInt2("maxmp"));
                        ghost.setLong("exp", ghost.getLong("exp"));
                        ghost.setLong("mxexp", ghost.getLong("mxexp"));
                        ghost.setInt("grade", ghost.getInt2("grade"));
                        ghost.setInt("qiane", ghost.getShort("qiane"));

                        Widget infoScreen;
                        infoScreen = MainMIDlet.findScreen("ptif");
                        if (infoScreen != null) {
                            // If the detail screen is open it is closed and reopened, so it shows
                            // the updated pet.
                            UiManager.handleCommand(new Command2("!back"));
                            this.showPet(ghost, false);
                        }
                    }
                }
                return true;
            }
            case 3324: {
                // 按键名读取多项宠物数据。
                if (!AccountController.instance.handleBattle(packet)) {
                    int petId;
                    GameObject ghost;

                    petId = packet.readInt();
                    ghost = PetController.findPetById(petId);

                    if (ghost != null) {
                        String key;
                        short count;
                        count = packet.readShort();
                        for (int i = 0; i < count; i++) {
                            key = packet.readString();
                            // Reads count pairs, each a field name followed by that field's value.
                            ghost.readField(key, packet.bundle.reader);
                        }
                    }
                }
                return true;
            }
            case 3325: {
                // 更新宠物的一项数据并刷新详情窗口的技能栏。
                if (!AccountController.instance.handleBattle(packet)) {
                    int petId;
                    String key;
                    Ghost ghost;

                    petId = packet.readInt();
                    key = packet.readString();
                    ghost = PetController.findPetById(petId);

                    if (ghost != null) {
                        ghost.readField(key, packet.bundle.reader);
                    }

                    Widget infoScreen;
                    infoScreen = MainMIDlet.findScreen("ptif");

                    if (infoScreen != null) {
                        FlowContainer skillBox;
                        skillBox = (FlowContainer) infoScreen.findByName("sklt");
                        // ghost may be null here. fillEquipSlots then shows 16 empty slots.
                        PetController.fillEquipSlots(skillBox, ghost);
                    }
                }
                return true;
            }
            case 3326: {
                // 移除宠物并清除其动画。
                int petId;
                Ghost ghost;
                DataNode node;

                petId = packet.readInt();
                ghost = PetController.findPetById(petId);
                // The pet is taken to be among the companions. It is removed from the list and its
                // "anmt" animation value is cleared.
                node = (DataNode) ghost;

                Player.removeCompanion(ghost);

                node.setValue("anmt", null);
                return true;
            }
            case 3327: {
                // 读取新宠物并加入伙伴列表。
                if (!AccountController.instance.handleBattle(packet)) {
                    // The new pet is read from the packet under the "pet" tag and added to the
                    // player's companions.
                    Player.addCompanion(new Ghost(packet.bundle.reader, "pet"));
                }
                return true;
            }
            case 3329: {
                Widget screen;

                screen = MainMIDlet.findScreen("plst");
                // Reads nothing from the packet. It only refreshes the free-points marker from the
                // selected pet's "qiane" value.
                if ((screen != null) && (screen.findByName("petadanm") != null) && (pet != null)) {
                    screen.findByName("petadanm").setVisibleFlag(pet.getShort("qiane") > 0);
                }
                return true;
            }
            case 3330: {
                // 宠物改名包：更新宠物名字。
                int petId;
                Ghost ghost;
                petId = packet.readInt();

                ghost = (Ghost) PetController.findPetById(petId);
                if (ghost != null) {
                    ghost.readField("name", packet.bundle.reader);
                }
                return true;
            }
            case 3331: {
                // 更新宠物的 batt 状态并同步到角色。
                byte count;
                count = packet.readByte();

                for (int i = 0; i < count; i++) {
                    Ghost ghost;
                    int petId;
                    petId = packet.readInt();
                    ghost = PetController.findPetById(petId);
                    if (ghost != null) {
                        ghost.readField("batt", packet.bundle.reader);
                        // Each pet's new batt value is passed to the player, and after the loop
                        // the map makes the displayed pet follow the player.
                        Player.mainPlayer.updateMountState(ghost);
                    }
                }
                MapController.follow(Game.instance, Player.mainPlayer); // 展示的宠物即刻站到主角身边跟着走
                return true;
            }
            case 3333: {
                // 清除当前道具
                item.clear();
                return true;
            }
            case 3334: {
                // 清除装备包
                equipment = null;
                return true;
            }
            case 3335: {
                // 成功时把 pths 窗口中的主、副宠物写回列表并刷新技能栏。
                byte result;
                result = packet.readByte();
                if (result != 1) {
                    return true;
                }

                Widget screen;
                screen = MainMIDlet.findScreen("pths");
                if (screen == null) {
                    return true;
                }

                Ghost slotPet;
                DataNode binding = screen.getBinding();
                slotPet = (Ghost) binding.getValue("zc00");
                Ghost mainPet = PetController.findPetById(slotPet.getId());
                if (mainPet != null) {
                    slotPet.copyInto(mainPet);
                    FlowContainer skillBox = (FlowContainer) screen.findByName("zc02");
                    PetController.fillEquipSlots(skillBox, mainPet);
                }

                slotPet = (Ghost) binding.getValue("fc00");
                Ghost subPet = PetController.findPetById(slotPet.getId());
                // A sub-pet that is no longer among the companions has its slot cleared. Its skill
                // box then shows only empty slots.
                if (subPet == null) {
                    slotPet.clear();
                } else {
                    slotPet.copyInto(subPet);
                }

                FlowContainer skillBox = (FlowContainer) screen.findByName("fc02");
                PetController.fillEquipSlots(skillBox, slotPet);

                // The "fc01" binding is reset to an empty string after the sub-pet is written
                // back.
                binding.setValue("fc01", "");
                return true;
            }

            case 3336: {
                // 成功时把 ptlg 窗口中的主、副宠物写回列表并清空副宠物与道具。
                byte result;
                result = packet.readByte();
                if (result != 1) {
                    return true;
                }

                Widget screen;
                screen = MainMIDlet.findScreen("ptlg");
                if (screen == null) {
                    return true;
                }

                Ghost slotPet;
                String optValue;
                DataNode binding = screen.getBinding();
                slotPet = (Ghost) binding.getValue("zc00");
                Ghost mainPet = PetController.findPetById(slotPet.getId());
                if (mainPet != null) {
                    slotPet.copyInto(mainPet);
                }

                // "zc03" shows the main pet's field whose name is stored in the window's "opttag"
                // binding.
                optValue = slotPet.getString2(binding.getString("opttag"));
                binding.setValue("zc03", optValue);

                slotPet = (Ghost) binding.getValue("fc00");
                Ghost subPet = PetController.findPetById(slotPet.getId());
                if (subPet == null) {
                    slotPet.clear();
                } else {
                    slotPet.copyInto(subPet);
                }


                // The sub-pet text fields and result text are blanked, and the "xyfu" entry is
                // emptied in place.
                binding.setValue("fc03", "");
                binding.setValue("fc01", "");
                BagEntry charm = (BagEntry) binding.getValue("xyfu");
                charm.clear();
                binding.setValue("lgjg", "");
                return true;
            }

            case 3337: {
                // 更新 ptlg 窗口的 lgjg 文本。
                Widget screen = MainMIDlet.findScreen("ptlg");
                if (screen == null) {
                    return true;
                }

                DataNode binding = screen.getBinding();
                String text = packet.readString();
                // The text is stored in the binding and also set directly on the "lgjg" widget.
                binding.setValue("lgjg", text);

                TextWidget textWidget = (TextWidget) screen.findByName("lgjg");

                textWidget.setText(text);
                return true;

            }

            case 3338: {
                // 宠物装备信息包：读取宠物及其装备，以查看模式显示。
                Ghost ghost = new Ghost(packet.bundle.reader, "pet");

                short count;
                count = packet.readShort();

                ItemInfo equip;
                String position;
                for (int i = 0; i < count; i++) {
                    equip = new ItemInfo();
                    equip.load(packet.bundle.reader, "equp");

                    String type = equip.getString2("type");
                    position = XmlTextBank.getEquipPosition(type);

                    // Each equipment piece is placed at the position derived from its "type".
                    ghost.putIcon(position, equip);
                }

                showPet(ghost, true);
                return true;
            }
            default:
                break;
        }
        return false;
    }

    public final void showPet(Ghost pet, boolean z) {
        // 打开宠物详情窗口；z 为真时标记为查看模式（lookd）并调整加点等按钮。
        if (pet == null) {
            return;
        }

        if (pet.isEmpty()) {
            return;
        }

        Ghost shownPet = pet;

        // Shows "ptif" bound to the given pet. That is the binding the "equip" command reads
        // "lookd" from.
        Screen screen = MainMIDlet.showScreen("ptif", shownPet);

        String backAction;
        ActionWidget backButton = (ActionWidget) screen.findByName("talb");
        if (BattleScene.current != null) {
            backAction = "babc";
        } else {
            backAction = "cbak";
        }

        // The back button sends "babc" during a battle and "cbak" otherwise; handleTifCommand
        // handles both.
        backButton.setActionName(backAction);



        Widget skillBox = (FlowContainer) screen.findByName("sklt");

        PetController.fillEquipSlots((FlowContainer) skillBox, pet);

        if (z) {
            // The flag is written on the pet object itself. The attribute add/remove buttons and
            // the listed slot buttons are unchecked and disabled, so points cannot be spent in
            // view mode.
            pet.setValue("lookd", "1");
            String[] buttons = new String[]{"add0", "sub0", "add1", "sub1", "add2", "sub2", "add3", "sub3", "add4", "sub4", "badd", "bosom", "neckp", "hufu"};
            AccountController.applyChecked(screen, null, buttons);
            AccountController.applyDisabled(screen, null, buttons);
        }

        return;
    }

    @Override
    public final boolean tryHandleDefault(Packet packet) {
        return false;
    }

    /**
     * Scans the companions in order and returns the first one with that id, or null when none
     * matches.
     */
    private static Ghost findPetById(int petId) {
        int count;

        count = Player.mainPlayer.companions.size();
        for (int i = 0; i < count; i++) {
            Ghost ghost;
            ghost = (Ghost) Player.mainPlayer.companions.getByIndex(i);

            if (ghost.getId() == petId) {
                return ghost;
            }
        }
        return null;
    }

    public final Widget openPetList(String listMode, Ghost pet) {
        // 初始化宠物列表窗口并根据模式显隐按钮，用于宠物列表和选宠各场景复用列表窗口。
        // 宠物列表-弹出窗口
        this.pet = null;
        Widget screen = MainMIDlet.findScreen("plst");

        // A null argument leaves the first companion selected when any exist. With no companions
        // the selection stays null.
        this.pet = pet;
        int count = Player.mainPlayer.companions.size();

        if (this.pet == null && count > 0) {
            this.pet = (Ghost) Player.mainPlayer.companions.getByIndex(0);
        }

        mode = listMode;
        // An open list screen is reused; otherwise it is shown with no binding.
        if (screen == null) {
            screen = MainMIDlet.showScreen("plst", null);
        }

        FlowContainer petBox = (FlowContainer) screen.findByName("petl");
        for (int i = 0; i < count; i++) {
            Ghost pet1 = (Ghost) Player.mainPlayer.companions.getByIndex(i);

            pet1.setValue("lock", BoolUtil.FALSE_BOXED);
            pet1.setValue("hanmt", (Object) pet1.getAnimationModel());
            // Each companion is added to the pet box unlocked and with its animation model stored
            // under "hanmt". The selected one's widget is initialised as the highlighted entry.
            Widget petWidget = petBox.addItem(pet1);

            if (this.pet == pet1) {
                ((ActionWidget) petWidget).onInit();
            }
        }

        int capacity = Player.mainPlayer.getInt2("peba");
        // Empty unlocked placeholders fill up to the "peba" capacity, and locked placeholders
        // continue up to 8 entries. Example: 3 pets with capacity 5 gives 3 pets, 2 open slots and
        // 3 locked slots.
        for (int i = count; i < capacity; i++) {
            Ghost pet1 = new Ghost();

            pet1.setValue("lock", BoolUtil.FALSE_BOXED);
            petBox.addItem(pet1);
        }
        for (int i = capacity; i < 8; i++) {
            Ghost pet1 = new Ghost();

            pet1.setValue("lock", BoolUtil.TRUE_BOXED);
            petBox.addItem(pet1);
        }

        String[] buttons = new String[]{"ptxx", "xiux", "chuz", "sydj", "xgmc", "shui", "zshi", "fscw", "ckcwu", "save", "pick"};
        // Every list-menu key is passed in the second list, the same place ptltmenu puts the keys
        // it hides, until an entry is tapped.
        AccountController.applyEnabled(screen, null, buttons);

        // 有潜能点时显示 petadanm
        if ((screen.findByName("petadanm") != null) && (this.pet != null)) {
            screen.findByName("petadanm").setVisibleFlag(this.pet.getShort("qiane") > 0);
        }

        return screen;
    }

    private void adjustAttribute(String attr, boolean increase) {
        Widget widget;
        // The pet's stored value is the floor: displayed points can be taken back only down to it.
        int base = pet.getInt2(attr);
        pet.getInt2("qiane");

        Screen screen = UiManager.getCurrentScreen();

        widget = screen.findByName("qiane");
        if (widget != null && widget instanceof ActionWidget) {
            ActionWidget pointsWidget = (ActionWidget) widget;
            // Both widgets must hold plain integer text; the values are parsed from what is
            // displayed.
            int points = Integer.parseInt(pointsWidget.getText());

            widget = screen.findByName(attr);
            if ((widget == null) || !(widget instanceof ActionWidget)) {
                return;
            }

            ActionWidget valueWidget = (ActionWidget) widget;
            int value = Integer.parseInt(valueWidget.getText());

            // Example: stored 10, shown 10, 2 free points. Adding gives 11 with 1 point left;
            // removing gives 10 with 2 points; a further removal changes nothing.
            if (increase && points > 0) {
                points--;
                value++;
            } else if (!increase && value > base) {
                points++;
                value--;
            }

            pointsWidget.setText(points + "");
            valueWidget.setText(value + "");
        }
    }


    public final void showTab(int tabId) {
        // 打开 ppbp 弹窗，按选项卡显隐分页按钮并激活首个可用分页。
        Widget popup;
        popup = UiManager.loadPopup("ppbp", null);
        MainMIDlet.show((Panel) popup);

        // Saved so that a later "chag" refills the list for this tab.
        this.tab = tabId;

        String[] shown = null;
        String[] hidden = null;
        int firstPage = 0;

        // Tab 13 shows only page 2 and starts there. Other tabs show pages 0 and 1, plus page 3
        // for VIP players, and start at page 0. The arrays may contain null in place of "pag3".
        if (tabId == 13) {
            firstPage = 2;
            shown = new String[]{"pag2"};
            hidden = new String[]{"pag0", "pag1", "pag3"};
        } else {
            // VIP状态
            shown = new String[]{"pag0", "pag1", (Player.mainPlayer.isVip()) ? "pag3" : null};
            hidden = new String[]{"pag2", Player.mainPlayer.isVip() ? null : "pag3"};
        }

        AccountController.applyEnabled(popup, shown, hidden);
        ActionWidget pageButton = (ActionWidget) popup.findByName("pag" + firstPage);
        pageButton.activate();
    }

    /**
     * A true value shows the "unl" button and hides "equ"; false does the opposite. The panel is
     * then shown.
     */
    private static void setEquipMode(Widget root, boolean on) {
        root.findByName("unl").setVisible(on);
        root.findByName("equ").setVisible(!on);
        MainMIDlet.show((Panel) root);
    }

    public static void fillEquipSlots(FlowContainer box, Ghost pet) {
        // 用宠物技能填充 16 个格子；绑定的技能放在最后一格，其余补空位。
        if (box == null) {
            return;
        }
        // Always rebuilt from empty. A null or empty pet ends up as 16 empty slots.
        box.clear();

        ItemInfo boundSkill = null;
        ItemList skills = new ItemList();
        int bindId = -1;

        if (pet != null && !pet.isEmpty()) {
            skills = pet.getSkills();
            bindId = pet.getInt2("binds");
        }

        for (ListNode node = skills.first(); node != null; node = node.next()) {
            ItemInfo skill;
            skill = (ItemInfo) node;
            // Only the first skill whose id equals the pet's "binds" value is held back. A bindId
            // of -1 means no skill is held back.
            if ((boundSkill != null) || (bindId == -1) || (skill.getId() != bindId)) {
                box.addItem(skill);
            } else {
                boundSkill = skill;
            }
        }

        int count;
        int start;
        count = skills.count();
        start = count;
        if (boundSkill != null) {
            start = count - 1;
        }
        // Example: 5 skills with one bound gives 4 skills added, empties at positions 4 to 14, and
        // the bound skill at position 15. Without a bound skill, 5 skills are followed by 11
        // empties.
        for (int i = start; i < 16; i++) {
            if ((i != 15) || (boundSkill == null)) {
                box.addItem(new ItemInfo());
            } else {
                box.addItem(boundSkill);
            }
        }
    }

    public final void reset() {
        // 清空当前宠物/装备/道具引用。
        this.pet = null;
        this.equipment = null;
        this.item = null;
    }
}
