package unnamed;

import com.ea.product.CommandListener2;
import com.ea.product.MainMIDlet;

import java.util.Vector;

public final class PetController implements CommandListener2, PacketHandler, CommandHandler {
    public static PetController instance;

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
    public final boolean invoke(Object z1, Object[] z2) {
        Widget z3;
        boolean z4 = false;

        // 前往分页/信息窗口处理
        if ("go".equals(z1)) {
            String z6 = (String) z2[0];
            if ("plst".equals(z6)) {
                openPetList(z2.length > 1 ? (String) z2[1] : "normal", null);
                z4 = true;
            } else if ("ptif".equals(z6)) {
                showPet(pet, false);
                z4 = true;
            }
        }
        if (z4) {
            return true;
        }

        // 宠物列表窗口指令处理
        if ((z3 = MainMIDlet.findScreen("plst")) != null) {
            z4 = true;

            if ("usekzs".equals(z1)) {
                // 使用宠物栏扩展石：查找包裹或VIP扩展背包中的扩展石，并发送使用请求。
                DataNode z26 = null;
                BagEntry z27 = null;
                search:
                for (int z28 = 0; z28 < 4; z28++) {
                    if (z28 == 3 && !Player.mainPlayer.isVip()) {
                        break;
                    }
                    Inventory z29 = Player.mainPlayer.getSlotItem(z28);
                    if (z29 != null) {
                        ItemList z30 = z29.getItemsForMode(1);
                        for (ListNode z31 = z30.first(); z31 != null; z31 = z31.next()) {
                            BagEntry z32 = (BagEntry) z31;
                            if ("kzs".equals(z32.getItemType())) {
                                if (z32.getItem().getInt2("cntra") == 0) {
                                    z26 = new DataNode();
                                    z26.setValue("datas", z32);
                                    z26.setValue("pkge", new Integer(z28));
                                    break search;
                                }

                                if (z27 == null) {
                                    z27 = z32;

                                    z26 = new DataNode();
                                    z26.setValue("datas", z27);
                                    z26.setValue("pkge", new Integer(z28));
                                }
                            }
                        }
                    }
                }

                if (z26 == null) {
                    MainMIDlet.showToast("请到游戏商城购买：宠物栏扩展石", 3000);
                } else {
                    PetPanel.sendUseItem((short) z26.getInt("pkge"), (BagEntry) z26.getValue("datas"), (byte) 0, Player.mainPlayer.getId());
                }
            } else if ("plbk".equals(z1)) {
                // 从宠物列表返回主菜单，并刷新状态栏。
                UiManager.handleCommand(new Command2("!back"));
                if (BattleScene.current != null) {
                    BattleScene.current.showCommandMenu();
                }
                if ("pickpet".equals(mode)) {
                    // 提取宠物的列表关上：告诉服务器没有提取（编号 0），列表上的寄存宠物由它收回。
                    connection.createPacket((byte) 7, (byte) 7).writeInt(0).send();
                }
            } else if ("state".equals(z1)) {
                // 切换 batt 状态的第 1 位并发送到服务器。
                if (pet == null || pet.isEmpty()) {
                    return true;
                }

                int z8 = pet.getInt2("id");
                byte z9 = pet.getByte("batt");

                if ((z9 & 1) == 0) {
                    z9 = (byte) (z9 | 1);
                } else {
                    z9 = (byte) (z9 & ~1);
                }

                connection.createPacket((byte) 13, (byte) 3).writeInt(z8).writeByte(z9).send();
            } else if ("show".equals(z1)) {
                // 切换 batt 状态的第 2 位并发送到服务器。
                if (pet == null || pet.isEmpty()) {
                    return true;
                }

                int z8 = pet.getInt2("id");
                byte z9 = pet.getByte("batt");

                if ((z9 & 2) == 0) {
                    z9 = (byte) (z9 | 2);
                } else {
                    z9 = (byte) (z9 & ~2);
                }

                connection.createPacket((byte) 13, (byte) 3).writeInt(z8).writeByte(z9).send();
            } else if ("chname".equals(z1)) {
                // 改名(名字修改)：创建长度限制为5的输入框，提交后触发 changepetname。
                InputField z15 = new InputField();
                z15.setMaxLength(5);
                z15.setOnSubmit("changepetname" + "(this)");
                z15.activate();
            } else if ("changepetname".equals(z1)) {
                // 改名(名字修改)-确定窗口：将输入框文本作为新名字发送到服务器。
                int z8 = pet.getInt2("id");
                String z18 = ((InputField) z2[0]).getText();
                connection.createPacket((byte) 13, (byte) 2).writeInt(z8).writeString(z18).send();
            } else if ("proppack".equals(z1)) {
                // 道具包裹：切到道具页签。
                showTab(11);
            } else if ("rele".equals(z1)) {
                // 放生 - 弹出确认框。
                String[] z22 = new String[]{"确定", "取消"};
                String[] z23 = new String[]{"okrele", "close"};
                MainMIDlet.showAlert("确定要放生该宠物?", z22, z23);
            } else if ("okrele".equals(z1)) {
                // 放生 - 确定窗口。
                if (!pet.isEmpty()) {
                    int z8 = pet.getInt2("id");
                    connection.createPacket((byte) 13, (byte) 4).writeInt(z8).send();
                }
            } else if ("ptltmenu".equals(z1)) {
                // 宠物列表菜单：打开弹出菜单（popm）并根据当前 mode 计算可用选项。
                pet = (Ghost) z2[0];

                String[] z6 = null;
                String[] z7 = null;

                if ("normal".equals(mode)) {
                    // 常规模式：根据宠物状态选择显示的菜单项。
                    String z8 = "chuz";
                    String z9 = "zshi";
                    if (!pet.isEmpty()) {
                        z8 = pet.hasBattBit1() ? "xiux" : "chuz";
                        z9 = pet.hasBattBit2() ? "shui" : "zshi";
                    }

                    String[] z11 = new String[]{"ptxx", z8, "sydj", "xgmc", z9, "fscw"};
                    String[] z12 = new String[]{z8.equals("chuz") ? "xiux" : "chuz", z9.equals("zshi") ? "shui" : "zshi", "ckcwu", "save", "pick"};
                    z6 = z11;
                    z7 = z12;
                } else if ("savepet".equals(mode)) {
                    // 寄存宠物模式：只显示 ckcwu 和 save。
                    String[] z9 = new String[]{"ckcwu", "save"};
                    String[] z10 = new String[]{"ptxx", "xiux", "chuz", "sydj", "xgmc", "shui", "zshi", "fscw", "pick"};
                    z6 = z9;
                    z7 = z10;
                } else if ("pickpet".equals(mode)) {
                    // 提取宠物模式：只显示 ckcwu 和 pick。
                    String[] z9 = new String[]{"ckcwu", "pick"};
                    String[] z10 = new String[]{"ptxx", "xiux", "chuz", "sydj", "xgmc", "shui", "zshi", "fscw", "save"};
                    z6 = z9;
                    z7 = z10;
                } else if ("battlepet".equals(mode)) {
                    // 选择出战宠物模式：检查条件后发出出战指令。
                    if (pet != null && !pet.isEmpty()) {
                        int z20 = pet.getId();
                        if (BattleScene.current.hasCardEffect(z20)) {
                            MainMIDlet.showMessage("该宠物已被使用过");
                            return false;
                        }
                        if (pet.getInt2("life") <= 0) {
                            MainMIDlet.showMessage("寿命为0不可出战");
                            return false;
                        }
                        if (Player.mainPlayer.getInt2("grade") + 10 <= pet.getInt2("grade")) {
                            MainMIDlet.showMessage("人物小于宠物10级不能出战");
                            return false;
                        }
                        if (pet.getInt2("cary") > Player.mainPlayer.getInt2("grade")) {
                            MainMIDlet.showMessage("宠物携带等级大于角色等级");
                            return false;
                        }

                        UiManager.handleCommand(new Command2("!back"));
                        BattleScene.current.issueSpawn(pet.getId());
                        return true;
                    }

                    return false;
                }

                if (!"battlepet".equals(mode)) {
                    if (!pet.isEmpty()) {
                        z3 = UiManager.getCurrentScreen().createPopup("popm");
                        MainMIDlet.show((Panel) z3);
                    }

                    AccountController.applyEnabled(z3, z6, z7);
                    if (!pet.isEmpty()) {
                        AccountController.applyChecked(z3, z6, null);
                    } else {
                        AccountController.applyChecked(z3, null, z6);
                    }

                }

                if (pet.getValue("lock").equals(BoolUtil.TRUE_BOXED)) {
                    // 打开宠物栏按钮逻辑
                    String[] z22 = new String[]{"开启", "取消"};
                    String[] z23 = new String[]{"usekzs", "close"};
                    MainMIDlet.showAlert("是否开启宠物栏?", z22, z23);
                }
            } else if ("chag".equals(z1)) {
                // 功能分页按钮：直接切页或循环切到下一页，并激活对应分页按钮。
                if (z2.length > 0) {
                    int z7 = Integer.parseInt((String) z2[0]);
                    page = (short) z7;
                    PetPanel.fillList(z7, tab);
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
            } else if ("gdes".equals(z1)) {
                // 更新物品名称标签为“名字x数量”。
                item = (BagEntry) z2[0];
                String z18 = "";
                if (item != null && !item.isEmpty()) {
                    z18 = item.getItemName() + "x" + item.getShort("num");
                }

                Label z20 = (Label) UiManager.getCurrentPopup().findByName("gname");
                z20.setText(z18);
            } else if ("menu".equals(z1)) {
                // 选中物品后打开对应选项菜单（prpmu）。
                item = (BagEntry) z2[0];
                if (!item.isEmpty()) {
                    Panel z5 = UiManager.getCurrentScreen().createPopup("prpmu");
                    MainMIDlet.show(z5);
                }
            } else if ("desc".equals(z1)) {
                // 物品详情：弹出 BagEntry 的描述面板。
                if (item == null || item.isEmpty()) {
                    return true;
                }

                PetPanel.showDetailBox(item.getDescription());
            } else if ("use".equals(z1)) {
                // 使用道具：发送道具使用请求后关闭弹窗并清理 item 引用。
                PetPanel.sendUseItem((short) page, item, (byte) 1, pet.getInt2("id"));

                MainMIDlet.closePopup();
                item = null;
            } else if ("viewmesg".equals(z1)) {
                // 以查看模式打开宠物详情。
                showPet(pet, true);
            } else if ("savepet".equals(z1)) {
                // 寄存宠物按钮。
                if (pet == null) {
                    return true;
                }

                int z8 = pet.getId();

                connection.createPacket((byte) 7, (byte) 8).writeInt(z8).send();
            } else if ("pickpet".equals(z1)) {
                // 提取宠物按钮。
                if (pet == null) {
                    return true;
                }

                int z8 = pet.getId();

                connection.createPacket((byte) 7, (byte) 7).writeInt(z8).send();
            } else if (PetPanel.handleShopCommand(z1, z2)) {
                return true;
            } else {
                z4 = false;
            }
            if (z4) {
                return true;
            }
        }

        if (this.handleTifCommand(z1, z2)) {
            return true;
        }
        return false;
    }

    private boolean handleTifCommand(Object z1, Object[] z2) {
        Widget z3;

        z3 = MainMIDlet.findScreen("ptif");
        if (z3 == null) {
            z3 = MainMIDlet.findScreen("ptadt");
        }

        if (z3 == null) {
            return false;
        }

        if ("cbak".equals(z1)) {
            UiManager.handleCommand(new Command2("!back"));
            return true;
        }

        if ("babc".equals(z1)) {
            if (BattleScene.current != null) {
                UiManager.handleCommand(new Command2("!back"));
            } else {
                Screen z5 = GameState.instance.getRiskMenu();
                UiManager.showScreen(z5);
            }
            return true;
        }

        if ("cgif".equals(z1)) {
            ScrollPane z4 = (ScrollPane) z3.findByName("inar");
            ListView z5 = (ListView) z4.markDirty().getFirstChild();

            z5.activateNextItem();
            return true;
        }

        if ("ptadpw".equals(z1)) {
            this.adjustAttribute("strth", true);
            return true;
        }

        if ("ptrdpw".equals(z1)) {
            this.adjustAttribute("strth", false);
            return true;
        }

        if ("ptadst".equals(z1)) {
            this.adjustAttribute("sprit", true);
            return true;
        }

        if ("ptrdst".equals(z1)) {
            this.adjustAttribute("sprit", false);
            return true;
        }

        if ("ptadht".equals(z1)) {
            this.adjustAttribute("habit", true);
            return true;
        }

        if ("ptrdht".equals(z1)) {
            this.adjustAttribute("habit", false);
            return true;
        }

        if ("ptaded".equals(z1)) {
            this.adjustAttribute("endur", true);
            return true;
        }

        if ("ptrded".equals(z1)) {
            this.adjustAttribute("endur", false);
            return true;
        }

        if ("ptadhg".equals(z1)) {
            this.adjustAttribute("agil", true);
            return true;
        }

        if ("ptrdhg".equals(z1)) {
            this.adjustAttribute("agil", false);
            return true;
        }

        if ("confpt".equals(z1)) {
            Vector z4 = new Vector(2, 2);
            String[] z5 = new String[]{"strth", "sprit", "habit", "endur", "agil"};

            for (int z6 = 0; z6 < z5.length; z6++) {
                String z7 = z5[z6];
                Widget z8 = z3.findByName(z7);
                if (z8 == null || !(z8 instanceof ActionWidget)) {
                    continue;
                }

                ActionWidget z9 = (ActionWidget) z8;
                int z10 = pet.getInt2(z7);
                int z11 = Integer.parseInt(z9.getText());

                if (z11 <= z10) {
                    continue;
                }

                z4.addElement(z7);

                z4.addElement(new Integer(z11 - z10));
            }

            int z6 = z4.size() / 2;
            if (z6 > 0) {
                Packet z13 = connection.createPacket((byte) 13, (byte) 1);
                z13.writeInt(pet.getId());
                z13.writeByte(z6);
                for (int z14 = 0; z14 < z6; z14++) {
                    String z15 = (String) z4.elementAt(z14 << 1);
                    int z16 = ((Integer) z4.elementAt((z14 << 1) + 1));
                    z13.writeString(z15);
                    z13.writeShort(z16);
                }

                z13.send();
            }
            return true;
        }

        if ("equip".equals(z1)) {
            equipment = (ItemInfo) z2[0];

            String z4;
            DataNode z5 = z3.getBinding();
            z4 = z5.getString("lookd");
            if (z4 == null) {
                if (!equipment.isEmpty()) {
                    Screen z6 = (Screen) z3;
                    PetController.setEquipMode(z6.getItem((Object) "ptmu"), true);
                } else {
                    Label z6 = (Label) z3.findByName("wpne");
                    z6.setText("");

                    this.showTab(3);
                }
            }
            else if ("1".equals(z4)) {
                if (!equipment.isEmpty()) {
                    PetPanel.showDetailBox(equipment.buildTooltip());
                }
            }
            return true;
        }

        if ("skit".equals(z1)) {
            equipment = (ItemInfo) z2[0];

            if (!equipment.isEmpty()) {
                StringBuffer z18 = new StringBuffer();
                z18.append(equipment.buildEffectText());

                String z19 = "未绑定";
                if ((pet != null) && !pet.isEmpty()) {
                    int z20 = pet.getInt2("binds");
                    int z21 = equipment.getId();
                    if (z20 == z21) {
                        z19 = "已绑定";
                    }
                }

                z18.append(ItemInfo.getAttribute("绑定", (Object) z19));

                MainMIDlet.showAlert(z18.toString(), new String[]{"返回"}, new String[]{"close"});
            }

            return true;
        }

        if ("menu".equals(z1)) {
            item = (BagEntry) z2[0];

            if (!item.isEmpty()) {
                Screen z4 = (Screen) z3;
                PetController.setEquipMode(z4.getItem((Object) "ptmu"), false);
            }
            return true;
        }

        if ("chag".equals(z1)) {
            if (z2.length > 0) {
                int z7 = Integer.parseInt((String) z2[0]);
                page = (short) z7;
                PetPanel.fillListByType(z7, tab);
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

        if ("gmes".equals(z1)) {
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

        if ("gdes".equals(z1)) {
            BagEntry z4 = (BagEntry) z2[0];

            String z5 = "";
            if (z4 != null && !z4.isEmpty()) {
                z5 = z4.getItemName() + "x" + z4.getShort("num");
            }

            Label z7 = (Label) UiManager.getCurrentPopup().findByName("gname");
            z7.setText(z5);
            return true;
        }

        if ("des".equals(z1)) {
            equipment = (ItemInfo) z2[0];
            String z4 = "";
            if (equipment != null && !equipment.isEmpty()) {
                z4 = equipment.getName();
            }

            Label z5 = (Label) z3.findByName("wpne");
            z5.setText(z4);
            return true;
        }

        if ("eequ".equals(z1)) {
            MainMIDlet.closePopup();
            connection.createPacket((byte) 13, (byte) 5)
                    .writeInt(pet.getInt2("id"))
                    .writeByte(page)
                    .writeShort(item.getShort("index"))
                    .writeInt(item.getItemId())
                    .send();
            return true;
        }

        if ("ulod".equals(z1)) {
            String z4;

            z4 = XmlTextBank.getEquipPosition(equipment.getType());
            connection.createPacket((byte) 13, (byte) 6)
                    .writeInt(pet.getInt2("id"))
                    .writeString(z4)
                    .send();
            return true;
        }
        return false;
    }

    @Override
    public final boolean tryHandle(Packet packet) {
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
                int z1;
                Ghost z2;

                z1 = packet.readInt();

                z2 = PetController.findPetById(z1);
                if (z2 != null) {
                    short z3;
                    z3 = packet.readShort();
                    for (int z4 = 0; z4 < z3; z4++) {
                        z2.removeSkill(packet.readInt());
                    }
                }
                return true;
            }

            case 3320: {
                // 服务端：添加宠物技能。
                int z1;
                Ghost z2;

                z1 = packet.readInt();
                z2 = PetController.findPetById(z1);
                if (z2 != null) {
                    short z3;
                    z3 = packet.readShort();
                    for (int z4 = 0; z4 < z3; z4++) {
                        ItemInfo z5;
                        z5 = new ItemInfo();
                        z5.load(packet.bundle.reader, "skil");
                        z2.addSkill(z5);
                    }
                }
                return true;
            }

            case 3321: {
                // 宠物装备变化：标志为0时加载装备并刷新名称，为-1时卸下并恢复图标。
                int z1;
                Ghost z2;

                z1 = packet.readInt();

                z2 = PetController.findPetById(z1);
                if (z2 != null) {
                    String z3;
                    byte z4;
                    z3 = packet.readString();
                    z4 = packet.readByte();

                    String z5;
                    z5 = XmlTextBank.getEquipPosition(z3);
                    GameObject z6;
                    z6 = z2.getIcon(z5);
                    if (z4 == 0) {
                        z6.load(packet.bundle.reader, "equp");
                        z6.refresh();

                        Label z7;
                        z7 = (Label) UiManager.getCurrentScreen().findByName("wpne");
                        z7.setText(z6.getName());
                    } else if (z4 == -1) {
                        z6.clear();

                        String z7 = XmlTextBank.getEquipValue(z5);
                        z6.setString("icon", z7);

                        Label z8 = (Label) UiManager.getCurrentScreen().findByName("wpne");
                        z8.setText("");
                    }
                }
                return true;
            }
            case 3322: {
                // 宠物属性包：加载属性到已拥有的宠物。
                if (!AccountController.instance.handleBattle(packet)) {
                    int z1;
                    Ghost z2;

                    z1 = packet.readInt();
                    z2 = PetController.findPetById(z1);
                    if (z2 != null) {
                        z2.loadStats(packet);
                    }
                }
                return true;
            }
            case 3323: {
                // 宠物详细信息包：读取宠物主数据，详情窗口已打开时重新显示。
                if (!AccountController.instance.handleBattle(packet)) {
                    int z1;
                    Ghost z2;

                    z1 = packet.readInt();
                    z2 = PetController.findPetById(z1);
                    if (z2 != null) {
                        z2.load(packet.bundle.reader, "pet");

                        z2.setInt("hp", z2.getInt2("hp"));
                        z2.setInt("maxhp", z2.getInt2("maxhp"));
                        z2.setInt("mp", z2.getInt2("mp"));
                        z2.setInt("maxmp", z2.getInt2("maxmp"));
                        z2.setLong("exp", z2.getLong("exp"));
                        z2.setLong("mxexp", z2.getLong("mxexp"));
                        z2.setInt("grade", z2.getInt2("grade"));
                        z2.setInt("qiane", z2.getShort("qiane"));

                        Widget z4;
                        z4 = MainMIDlet.findScreen("ptif");
                        if (z4 != null) {
                            UiManager.handleCommand(new Command2("!back"));
                            this.showPet(z2, false);
                        }
                    }
                }
                return true;
            }
            case 3324: {
                // 按键名读取多项宠物数据。
                if (!AccountController.instance.handleBattle(packet)) {
                    int z1;
                    GameObject z2;

                    z1 = packet.readInt();
                    z2 = PetController.findPetById(z1);

                    if (z2 != null) {
                        String z4;
                        short z3;
                        z3 = packet.readShort();
                        for (int z5 = 0; z5 < z3; z5++) {
                            z4 = packet.readString();
                            z2.readField(z4, packet.bundle.reader);
                        }
                    }
                }
                return true;
            }
            case 3325: {
                // 更新宠物的一项数据并刷新详情窗口的技能栏。
                if (!AccountController.instance.handleBattle(packet)) {
                    int z1;
                    String z2;
                    Ghost z3;

                    z1 = packet.readInt();
                    z2 = packet.readString();
                    z3 = PetController.findPetById(z1);

                    if (z3 != null) {
                        z3.readField(z2, packet.bundle.reader);
                    }

                    Widget z5;
                    z5 = MainMIDlet.findScreen("ptif");

                    if (z5 != null) {
                        FlowContainer z10;
                        z10 = (FlowContainer) z5.findByName("sklt");
                        PetController.fillEquipSlots(z10, z3);
                    }
                }
                return true;
            }
            case 3326: {
                // 移除宠物并清除其动画。
                int z1;
                Ghost z2;
                DataNode z3;

                z1 = packet.readInt();
                z2 = PetController.findPetById(z1);
                z3 = (DataNode) z2;

                Player.removeCompanion(z2);

                z3.setValue("anmt", null);
                return true;
            }
            case 3327: {
                // 读取新宠物并加入伙伴列表。
                if (!AccountController.instance.handleBattle(packet)) {
                    Player.addCompanion(new Ghost(packet.bundle.reader, "pet"));
                }
                return true;
            }
            case 3329: {
                Widget z1;

                z1 = MainMIDlet.findScreen("plst");
                if ((z1 != null) && (z1.findByName("petadanm") != null) && (pet != null)) {
                    z1.findByName("petadanm").setVisibleFlag(pet.getShort("qiane") > 0);
                }
                return true;
            }
            case 3330: {
                // 宠物改名包：更新宠物名字。
                int z1;
                Ghost z2;
                z1 = packet.readInt();

                z2 = (Ghost) PetController.findPetById(z1);
                if (z2 != null) {
                    z2.readField("name", packet.bundle.reader);
                }
                return true;
            }
            case 3331: {
                // 更新宠物的 batt 状态并同步到角色。
                byte z1;
                z1 = packet.readByte();

                for (int z2 = 0; z2 < z1; z2++) {
                    Ghost z4;
                    int z3;
                    z3 = packet.readInt();
                    z4 = PetController.findPetById(z3);
                    if (z4 != null) {
                        z4.readField("batt", packet.bundle.reader);
                        Player.mainPlayer.updateMountState(z4);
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
                byte z1;
                z1 = packet.readByte();
                if (z1 != 1) {
                    return true;
                }

                Widget z2;
                z2 = MainMIDlet.findScreen("pths");
                if (z2 == null) {
                    return true;
                }

                Ghost z3;
                DataNode z4 = z2.getBinding();
                z3 = (Ghost) z4.getValue("zc00");
                Ghost z7 = PetController.findPetById(z3.getId());
                if (z7 != null) {
                    z3.copyInto(z7);
                    FlowContainer z6 = (FlowContainer) z2.findByName("zc02");
                    PetController.fillEquipSlots(z6, z7);
                }

                z3 = (Ghost) z4.getValue("fc00");
                Ghost z5 = PetController.findPetById(z3.getId());
                if (z5 == null) {
                    z3.clear();
                } else {
                    z3.copyInto(z5);
                }

                FlowContainer z6 = (FlowContainer) z2.findByName("fc02");
                PetController.fillEquipSlots(z6, z3);

                z4.setValue("fc01", "");
                return true;
            }

            case 3336: {
                // 成功时把 ptlg 窗口中的主、副宠物写回列表并清空副宠物与道具。
                byte z1;
                z1 = packet.readByte();
                if (z1 != 1) {
                    return true;
                }

                Widget z2;
                z2 = MainMIDlet.findScreen("ptlg");
                if (z2 == null) {
                    return true;
                }

                Ghost z3;
                String z4;
                DataNode z5 = z2.getBinding();
                z3 = (Ghost) z5.getValue("zc00");
                Ghost z8 = PetController.findPetById(z3.getId());
                if (z8 != null) {
                    z3.copyInto(z8);
                }

                z4 = z8.getString2(z5.getString("opttag"));
                z5.setValue("zc03", z4);

                z3 = (Ghost) z5.getValue("fc00");
                Ghost z6 = PetController.findPetById(z3.getId());
                if (z6 == null) {
                    z3.clear();
                } else {
                    z3.copyInto(z6);
                }


                z5.setValue("fc03", "");
                z5.setValue("fc01", "");
                BagEntry z7 = (BagEntry) z5.getValue("xyfu");
                z7.clear();
                z5.setValue("lgjg", "");
                return true;
            }

            case 3337: {
                // 更新 ptlg 窗口的 lgjg 文本。
                Widget z1 = MainMIDlet.findScreen("ptlg");
                if (z1 == null) {
                    return true;
                }

                DataNode z2 = z1.getBinding();
                String z3 = packet.readString();
                z2.setValue("lgjg", z3);

                TextWidget z4 = (TextWidget) z1.findByName("lgjg");

                z4.setText(z3);
                return true;

            }

            case 3338: {
                // 宠物装备信息包：读取宠物及其装备，以查看模式显示。
                Ghost z1 = new Ghost(packet.bundle.reader, "pet");

                short z2;
                z2 = packet.readShort();

                ItemInfo z3;
                String z4;
                for (int z5 = 0; z5 < z2; z5++) {
                    z3 = new ItemInfo();
                    z3.load(packet.bundle.reader, "equp");

                    String z7 = z3.getString2("type");
                    z4 = XmlTextBank.getEquipPosition(z7);

                    z1.putIcon(z4, z3);
                }

                showPet(z1, true);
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

        Ghost z11 = pet;

        Screen z4 = MainMIDlet.showScreen("ptif", z11);

        String z5;
        ActionWidget z6 = (ActionWidget) z4.findByName("talb");
        if (BattleScene.current != null) {
            z5 = "babc";
        } else {
            z5 = "cbak";
        }

        z6.setActionName(z5);



        Widget z7 = (FlowContainer) z4.findByName("sklt");

        PetController.fillEquipSlots((FlowContainer) z7, pet);

        if (z) {
            pet.setValue("lookd", "1");
            String[] z8 = new String[]{"add0", "sub0", "add1", "sub1", "add2", "sub2", "add3", "sub3", "add4", "sub4", "badd", "bosom", "neckp", "hufu"};
            AccountController.applyChecked(z4, null, z8);
            AccountController.applyDisabled(z4, null, z8);
        }

        return;
    }

    @Override
    public final boolean tryHandleDefault(Packet packet) {
        return false;
    }

    private static Ghost findPetById(int z2) {
        int z3;

        z3 = Player.mainPlayer.companions.size();
        for (int z4 = 0; z4 < z3; z4++) {
            Ghost z6;
            z6 = (Ghost) Player.mainPlayer.companions.getByIndex(z4);

            if (z6.getId() == z2) {
                return z6;
            }
        }
        return null;
    }

    public final Widget openPetList(String listMode, Ghost pet) {
        // 初始化宠物列表窗口并根据模式显隐按钮，用于宠物列表和选宠各场景复用列表窗口。
        // 宠物列表-弹出窗口
        this.pet = null;
        Widget z5 = MainMIDlet.findScreen("plst");

        this.pet = pet;
        int z6 = Player.mainPlayer.companions.size();

        if (this.pet == null && z6 > 0) {
            this.pet = (Ghost) Player.mainPlayer.companions.getByIndex(0);
        }

        mode = listMode;
        if (z5 == null) {
            z5 = MainMIDlet.showScreen("plst", null);
        }

        FlowContainer petBox = (FlowContainer) z5.findByName("petl");
        for (int i = 0; i < z6; i++) {
            Ghost pet1 = (Ghost) Player.mainPlayer.companions.getByIndex(i);

            pet1.setValue("lock", BoolUtil.FALSE_BOXED);
            pet1.setValue("hanmt", (Object) pet1.getAnimationModel());
            Widget petWidget = petBox.addItem(pet1);

            if (this.pet == pet1) {
                ((ActionWidget) petWidget).onInit();
            }
        }

        int z9 = Player.mainPlayer.getInt2("peba");
        for (int z8 = z6; z8 < z9; z8++) {
            Ghost pet1 = new Ghost();

            pet1.setValue("lock", BoolUtil.FALSE_BOXED);
            petBox.addItem(pet1);
        }
        for (int z8 = z9; z8 < 8; z8++) {
            Ghost pet1 = new Ghost();

            pet1.setValue("lock", BoolUtil.TRUE_BOXED);
            petBox.addItem(pet1);
        }

        String[] z11 = new String[]{"ptxx", "xiux", "chuz", "sydj", "xgmc", "shui", "zshi", "fscw", "ckcwu", "save", "pick"};
        AccountController.applyEnabled(z5, null, z11);

        // 有潜能点时显示 petadanm
        if ((z5.findByName("petadanm") != null) && (this.pet != null)) {
            z5.findByName("petadanm").setVisibleFlag(this.pet.getShort("qiane") > 0);
        }

        return z5;
    }

    private void adjustAttribute(String z3, boolean z4) {
        Widget z5;
        int z6 = pet.getInt2(z3);
        pet.getInt2("qiane");

        Screen z9 = UiManager.getCurrentScreen();

        z5 = z9.findByName("qiane");
        if (z5 != null && z5 instanceof ActionWidget) {
            ActionWidget z10 = (ActionWidget) z5;
            int z11 = Integer.parseInt(z10.getText());

            z5 = z9.findByName(z3);
            if ((z5 == null) || !(z5 instanceof ActionWidget)) {
                return;
            }

            ActionWidget z12 = (ActionWidget) z5;
            int z13 = Integer.parseInt(z12.getText());

            if (z4 && z11 > 0) {
                z11--;
                z13++;
            } else if (!z4 && z13 > z6) {
                z11++;
                z13--;
            }

            z10.setText(z11 + "");
            z12.setText(z13 + "");
        }
    }


    public final void showTab(int z2) {
        // 打开 ppbp 弹窗，按选项卡显隐分页按钮并激活首个可用分页。
        Widget z3;
        z3 = UiManager.loadPopup("ppbp", null);
        MainMIDlet.show((Panel) z3);

        this.tab = z2;

        String[] z6 = null;
        String[] z7 = null;
        int z8 = 0;

        if (z2 == 13) {
            z8 = 2;
            z6 = new String[]{"pag2"};
            z7 = new String[]{"pag0", "pag1", "pag3"};
        } else {
            // VIP状态
            z6 = new String[]{"pag0", "pag1", (Player.mainPlayer.isVip()) ? "pag3" : null};
            z7 = new String[]{"pag2", Player.mainPlayer.isVip() ? null : "pag3"};
        }

        AccountController.applyEnabled(z3, z6, z7);
        ActionWidget z10 = (ActionWidget) z3.findByName("pag" + z8);
        z10.activate();
    }

    private static void setEquipMode(Widget root, boolean on) {
        root.findByName("unl").setVisible(on);
        root.findByName("equ").setVisible(!on);
        MainMIDlet.show((Panel) root);
    }

    public static void fillEquipSlots(FlowContainer z3, Ghost pet) {
        // 用宠物技能填充 16 个格子；绑定的技能放在最后一格，其余补空位。
        if (z3 == null) {
            return;
        }
        z3.clear();

        ItemInfo z6 = null;
        ItemList z7 = new ItemList();
        int z8 = -1;

        if (pet != null && !pet.isEmpty()) {
            z7 = pet.getSkills();
            z8 = pet.getInt2("binds");
        }

        for (ListNode z9 = z7.first(); z9 != null; z9 = z9.next()) {
            ItemInfo z10;
            z10 = (ItemInfo) z9;
            if ((z6 != null) || (z8 == -1) || (z10.getId() != z8)) {
                z3.addItem(z10);
            } else {
                z6 = z10;
            }
        }

        int z4;
        int z5;
        z4 = z7.count();
        z5 = z4;
        if (z6 != null) {
            z5 = z4 - 1;
        }
        for (int z9 = z5; z9 < 16; z9++) {
            if ((z9 != 15) || (z6 == null)) {
                z3.addItem(new ItemInfo());
            } else {
                z3.addItem(z6);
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
