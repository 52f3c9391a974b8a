/*
 * Exercises the bag, equipment, pet and pet-keeper screens through a GameSession against the local
 * server. start enters the game as a new role, waits for the map if it appears and closes any
 * popups. Each test then issues UI commands with run and checks model state in await loops. pick,
 * entry and closePopups work together to find a bag item both in the model and in its list row
 * before its menu is opened. The last test builds an Inventory by hand and checks slot placement,
 * stacking, removal and mode filtering without the server.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ea.product.MainMIDlet;

// 宠物 (PetController) 与包裹、装备、仓库 (PetPanel): 地图菜单的 go(rlpg) / go(plst) 起,
// 经本机的代用服务器 (PetService), 寄存经宠物管家 (NpcService); 新角色有金创药 x3、青钢剑、配方和一只宠物
public class PetsBagTest {
    private static GameSession session;

    @BeforeClass
    public static void start() throws Exception {
        session = GameSession.start();
        session.enterGame("宠主");
        try { // 地图界面 (地图文件从代用服务器取, 取不到时停在 load 界面, 包裹和宠物照样能开)
            GameSession.await("the map", new GameSession.Check() {
                public boolean ok() {
                    return "risk".equals(UiManager.getCurrentScreen().name);
                }
            });
        } catch (AssertionError e) {
            // 没有地图
        }
        // Popups left after entering are closed, so the tests start with no popup holding the
        // keys.
        closePopups();
    }

    @AfterClass
    public static void stop() throws Exception {
        session.close();
    }

    private static void run(String command) {
        GameSession.run(command);
    }

    private static void await(String what, GameSession.Check check) throws Exception {
        GameSession.await(what, check);
    }

    // 包裹 0 中名为 name 的一格, 没有为 null
    private static BagEntry entry(String name) {
        // Walks bag 0 of the main player's slot items from first() along next(), returning the
        // first entry whose item name equals name.
        for (ListNode e = Player.mainPlayer.getSlotItem(0).getBag().first(); e != null; e = e.next()) {
            if (name.equals(((BagEntry) e).getItemName())) {
                return (BagEntry) e;
            }
        }
        return null;
    }

    // 在包裹界面的列表中按下名为 name 的物品 (打开 rpme)
    private static void pick(final String name) throws Exception {
        closePopups();
        GameSession.awaitWidget("pali");
        // A one-element array lets the anonymous Check store the row it found for use after the
        // wait.
        final Widget[] row = new Widget[1];
        GameSession.await(name + " in the bag", new GameSession.Check() { // 整理后列表随后才换
            public boolean ok() {
                FlowContainer list = (FlowContainer) MainMIDlet.findScreen("pali");
                for (int i = 0; i < list.size() && row[0] == null; i++) {
                    // Rows are matched by identity with the bag entry, not by text; the loop stops
                    // as soon as a row is stored.
                    row[0] = list.get(i).getBinding() == entry(name) ? list.get(i) : null;
                }
                return row[0] != null;
            }
        });
        // 16 is the confirm key, which opens the item's menu.
        row[0].runAction(16);
        GameSession.awaitWidget("rpme");
    }

    // 关掉弹出框 (用户按下其中的按钮时它自己关)
    private static void closePopups() {
        // Each closePopup call is followed by a fresh check, so the loop runs until no popup is
        // current, however many are stacked.
        while (UiManager.getCurrentPopup() != null) {
            MainMIDlet.closePopup();
        }
    }

    // 改名框提交 (InputField 的 onSubmit: changepetname(this))
    private static void rename(InputField field) {
        // Builds the same command the field's onSubmit would, with the field itself as the only
        // argument.
        Command2 c = new Command2("changepetname");
        c.setArgs(new Object[] {field});
        UiManager.handleCommand(c);
    }

    @Test
    public void bagItemsAreUsedWornSortedAndDropped() throws Exception {
        run("go(rlpg)");
        GameSession.awaitWidget("pali");
        final Player me = Player.mainPlayer;
        // hp is read before the potion is used, so the check can require a rise.
        final int hp = me.getInt2("hp");
        pick("金创药");
        run("puse");
        await("hp up and one potion less", new GameSession.Check() {
            public boolean ok() {
                // The potion stack starts at 3, so one use leaves 2.
                return me.getInt2("hp") > hp && entry("金创药").getShort("num") == 2;
            }
        });

        pick("青钢剑");
        run("eequ");
        await("the sword worn", new GameSession.Check() {
            public boolean ok() {
                // Wearing the sword moves it out of the bag and into the hand slot.
                return "青钢剑".equals(me.getNamedItem("hand").getName()) && entry("青钢剑") == null;
            }
        });
        closePopups();
        ((FlowContainer) MainMIDlet.findScreen("hand")).get(0).runAction(16); // 装备栏的剑: mene
        GameSession.await("the worn piece's menu", new GameSession.Check() {
            public boolean ok() {
                return MainMIDlet.findScreen("unl").isVisible();
            }
        });
        run("ulod");
        await("the sword back in the bag", new GameSession.Check() {
            public boolean ok() {
                // Unloading empties the hand slot and puts the sword back in the bag.
                return me.getNamedItem("hand").isEmpty() && entry("青钢剑") != null;
            }
        });

        run("arra");
        await("the bag sorted", new GameSession.Check() {
            public boolean ok() {
                ItemList bag = me.getSlotItem(0).getBag();
                int n = 0;
                // Counts entries from the start of the bag up to the first empty one; after
                // sorting, four filled entries lead and the first has category fmla.
                for (ListNode e = bag.first(); e != null && !((BagEntry) e).isEmpty(); e = e.next()) {
                    n++;
                }
                return n == 4 && "fmla".equals(((BagEntry) bag.first()).getCategory());
            }
        });

        pick("金创药配方");
        run("loss");
        assertEquals(UiManager.formatString("item_loss", new String[] {"金创药配方"}),
                GameSession.awaitWidget("alert").getBinding().getString("text"));
        // Running loen(1) after the alert is what takes the recipe out of the bag.
        run("loen(1)");
        await("the recipe dropped", new GameSession.Check() {
            public boolean ok() {
                return entry("金创药配方") == null;
            }
        });
    }

    @Test
    public void petIsRenamedSetToFightGivenPointsShownDepositedAndTakenBack() throws Exception {
        run("go(plst)");
        FlowContainer list = (FlowContainer) GameSession.awaitWidget("petl");
        final Ghost pet = (Ghost) list.get(0).getBinding();
        assertEquals(8, list.size()); // 3 个宠物栏中 1 只, 其余 5 格锁着
        assertEquals(BoolUtil.TRUE_BOXED, list.get(3).getBinding().getValue("lock"));
        list.get(0).runAction(16);
        assertTrue(GameSession.awaitWidget("popm").isVisible());

        // 空名字由服务器挡下, 名字不变
        int sent = session.server.received.size();
        InputField name = new InputField();
        name.setText("");
        rename(name);
        GameSession.awaitWidget("alert");
        assertEquals(sent + 1, session.server.received.size());
        name.setText("阿白");
        rename(name);
        run("state");
        await("renamed and fighting", new GameSession.Check() {
            public boolean ok() {
                // Running state makes the renamed pet the main player's active mount.
                return "阿白".equals(pet.getName()) && Player.mainPlayer.getActiveMount() == pet;
            }
        });

        run("go(ptif)");
        GameSession.awaitWidget("ptif");
        run("ptadpw");
        run("ptadpw");
        run("ptrdpw");
        run("ptrdst"); // 不能低于原值
        // After these four commands the panel shows strth 11 and sprit 10, because the last
        // reduction is refused.
        assertEquals("11", ((ActionWidget) MainMIDlet.findScreen("strth")).getText());
        assertEquals("10", ((ActionWidget) MainMIDlet.findScreen("sprit")).getText());
        run("confpt");
        await("the point given", new GameSession.Check() {
            public boolean ok() {
                // Confirming sends the points; the pet's model then holds strth 11 and qiane 4.
                return pet.getInt2("strth") == 11 && pet.getShort("qiane") == 4;
            }
        });
        run("cbak");
        GameSession.awaitWidget("petl");
        run("plbk");

        // 宠物管家的菜单: 寄存宠物 (脚本 go(plst, savepet)), 列表中的宠物只有 查看 和 寄存
        GameSession.await("the keeper", new GameSession.Check() {
            public boolean ok() {
                // Talking to the keeper waits until NPC 4's sprite uses the NPC itself as its AI
                // handler.
                return Game.instance.getNpc(4).getSprite().getAiHandler() == Game.instance.getNpc(4);
            }
        });
        NpcQuestJobsTest.talkTo(4, "寄存宠物");
        await("the list to deposit from", new GameSession.Check() {
            public boolean ok() {
                // Mode savepet shows the keeper's deposit script opened the list, and the size
                // check waits until the list is filled after it first appears.
                return "savepet".equals(PetController.mode) && MainMIDlet.findScreen("petl") != null // 列表先显示, 再填
                        && ((FlowContainer) MainMIDlet.findScreen("petl")).size() > 0;
            }
        });
        ((FlowContainer) MainMIDlet.findScreen("petl")).get(0).runAction(16);
        assertTrue(GameSession.awaitWidget("save").isVisible());
        // In deposit mode the row menu shows save while fscw stays hidden.
        assertFalse(MainMIDlet.findScreen("fscw").isVisible());
        MainMIDlet.findScreen("save").runAction(16);
        await("the pet deposited", new GameSession.Check() {
            public boolean ok() {
                // Depositing removes the pet from companions and empties the Ghost object the test
                // holds.
                return Player.mainPlayer.companions.size() == 0 && pet.isEmpty();
            }
        });
        // The server's role record is checked directly: pets is empty and stored holds the renamed
        // pet.
        Map<String, Object> role = session.server.roleById(Player.mainPlayer.getId());
        assertEquals(0, ((List<?>) role.get("pets")).size());
        assertEquals("阿白", ((Map<?, ?>) ((List<?>) role.get("stored")).get(0)).get("name"));

        // 提取宠物: 寄存的宠物带到列表上 (13/-1), 只有 查看 和 提取; 关上列表它又回去, 提取了它又能出战
        pickList();
        // Closing the list with plbk sends the deposited pet back, so companions is empty again.
        run("plbk");
        await("the deposited pet gone again", new GameSession.Check() {
            public boolean ok() {
                return Player.mainPlayer.companions.size() == 0;
            }
        });
        // In take-back mode the row's menu has no visible save entry, and pick takes the pet out.
        pickList().runAction(16);
        assertFalse(MainMIDlet.findScreen("save").isVisible());
        MainMIDlet.findScreen("pick").runAction(16);
        final Ghost[] back = new Ghost[1];
        await("the pet taken back", new GameSession.Check() {
            public boolean ok() {
                back[0] = (Ghost) Player.mainPlayer.companions.getByIndex(0);
                // back[0] is read fresh from companions instead of reusing the old Ghost, which
                // was emptied on deposit.
                return Player.mainPlayer.companions.size() == 1 && !back[0].isEmpty()
                        && PetController.getInstance().pet == null; // 7/7 的回复放下了列表上选的那只
            }
        });
        run("plbk");
        run("go(plst)");
        ((FlowContainer) GameSession.awaitWidget("petl")).get(0).runAction(16);
        run("state");
        await("the pet fighting again", new GameSession.Check() {
            public boolean ok() {
                return Player.mainPlayer.getActiveMount() == back[0];
            }
        });
        // The same role map read earlier now shows the pet back in pets and nothing in stored.
        assertEquals("阿白", ((Map<?, ?>) ((List<?>) role.get("pets")).get(0)).get("name"));
        assertEquals(0, ((List<?>) role.get("stored")).size());
    }

    // 宠物管家的 提取宠物: 列表打开, 第一行是带来的寄存宠物
    private static Widget pickList() throws Exception {
        NpcQuestJobsTest.talkTo(4, "提取宠物");
        await("the list to take back from", new GameSession.Check() {
            public boolean ok() {
                Widget list = MainMIDlet.findScreen("petl");
                return "pickpet".equals(PetController.mode) && list != null
                        && "阿白".equals(((Ghost) ((FlowContainer) list).get(0).getBinding()).getName());
            }
        });
        // Row 0 is returned once its bound pet is named 阿白, the renamed pet brought into the list
        // for take-back.
        return ((FlowContainer) MainMIDlet.findScreen("petl")).get(0);
    }

    // 兑换青钢剑的魂只用按键: 焦点在魂的一行上按确定选中它, 下移到 "兑换" 再按确定
    @Test
    public void swordSoulIsExchangedByKeys() throws Exception {
        run("go(rlpg)");
        pick("青钢剑");
        run("dhzb");
        final FlowContainer souls = (FlowContainer) GameSession.awaitWidget("chli");
        assertEquals(1, souls.size());
        // All key input goes through the row's FocusManager, as a player's key presses would.
        FocusManager keys = souls.get(0).getHandler();
        keys.setCurrent(souls.get(0)); // 移到魂的一行
        // Key code 16 selects the soul row, 2 moves down to 兑换, and 16 again exchanges.
        keys.handleKey((byte) 10, 16);
        keys.handleKey((byte) 10, 2);
        keys.handleKey((byte) 10, 16);
        await("no 魂 left", new GameSession.Check() {
            public boolean ok() {
                // The sword's hsxc byte drops to 0 once its only soul is exchanged.
                return ((ItemInfo) entry("青钢剑").getItem()).getByte("hsxc") == 0;
            }
        });
    }

    // 包裹的格: 按 index 排在 25 格中; 放入同格的叠加; 取出要类别和 id 都对上, 取完变空; 模式 11 只留能用的道具
    @Test
    public void bagPlacesStackAndTakeOnlyWhatMatches() {
        ItemInfo potion = new ItemInfo();
        potion.setInt("id", 7);
        potion.setInt("cnuse", 1);
        potion.setEmpty(false);
        ItemInfo stone = new ItemInfo();
        stone.setInt("id", 8);
        stone.setInt("cnuse", 0);
        stone.setEmpty(false);
        Inventory bag = new Inventory((short) 0, 2); // 如 7/-3: 有东西的格, 再补空格到 25 格
        for (int i = 0; i < 5; i++) {
            bag.attach("itmzs", i == 2 ? new BagEntry((short) 2, "prop", potion, (short) 3)
                    : i == 4 ? new BagEntry((short) 4, "prop", stone, (short) 1) : new BagEntry());
            ((BagEntry) bag.getProvider("itmzs").get(i)).setInt("index", i);
        }
        for (int i = 5; i < 25; i++) {
            BagEntry empty = new BagEntry();
            empty.setInt("index", i);
            bag.attach("itmzs", empty);
        }
        // Mode 1 lists all 25 places in index order, empty ones included.
        ItemList places = bag.getItemsForMode(1);
        assertEquals(25, places.count());
        assertTrue(((BagEntry) places.get(0)).isEmpty());
        assertSame(potion, ((BagEntry) places.get(2)).getItem());
        assertSame(stone, ((BagEntry) places.get(4)).getItem());

        // Adding at index 2, where the same potion sits, stacks the counts: 3 + 2 = 5.
        bag.addItem(new BagEntry((short) 2, "prop", potion, (short) 2));
        assertEquals(5, bag.getItemAt(2).getShort("num"));
        // An item added at an empty index takes that place, here the stone at index 0.
        bag.addItem(new BagEntry((short) 0, "prop", stone, (short) 1));
        assertEquals(8, bag.getItemAt(0).getItemId());

        // Id 8 does not match the potion's id 7 at index 2, so nothing is taken.
        bag.removeItem(2, "prop", 8, 1); // 另一件东西: 不动
        assertEquals(5, bag.getItemAt(2).getShort("num"));
        // 5 - 4 = 1 left; taking the last one turns the place empty instead of removing it.
        bag.removeItem(2, "prop", 7, 4);
        assertEquals(1, bag.getItemAt(2).getShort("num"));
        bag.removeItem(2, "prop", 7, 1);
        assertTrue(bag.getItemAt(2).isEmpty());

        bag.addItem(new BagEntry((short) 3, "prop", potion, (short) 1));
        // Mode 11 keeps items by cnuse: the first entry is the potion, not the stone at index 0,
        // and the entry after it is empty, not the stone at index 4.
        ItemList usable = bag.getItemsForMode(11);
        assertEquals(7, ((BagEntry) usable.first()).getItemId());
        assertTrue(((BagEntry) usable.first().next()).isEmpty());
    }
}
