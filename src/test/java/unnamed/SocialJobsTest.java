/*
 * Runs an ordered social scenario in which the phone client, entered as 甲 through a GameSession,
 * and a second client 乙, driven as a Peer against the same session server, chat, form a team,
 * exchange mail and trade at the auction house. JUnit runs the tests in name order (a_ to e_), and
 * later tests rely on what earlier ones leave behind: test b ends with one mail in 甲's list, and
 * test d starts by expecting exactly that one. Helpers push UI commands through GameSession.run
 * and wait through GameSession.await until a Check holds, often sending a mail-list request so the
 * phone receives server pushes. One session and one peer are shared by every test.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.ea.product.MainMIDlet;

// 聊天与组队、邮件、拍卖: 手机上的 "甲" 经 ChatController / MailController / AuctionController,
// 代用服务器上的另一个客户端 "乙" 直接发请求
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SocialJobsTest {
    /**
     * Entered as 甲 once in start and shared by all tests; closed only after the last one.
     */
    private static GameSession session;
    /**
     * Second client that talks to the same server object directly with module/command requests and
     * reads the replies itself, with no UI.
     */
    private static Peer other;

    @BeforeClass
    public static void start() throws Exception {
        session = GameSession.start();
        session.enterGame("甲");
        // The peer is built on session.server, so both players are in the same world.
        other = new Peer(session.server).enter("乙");
    }

    @AfterClass
    public static void stop() throws Exception {
        AccountController.instance.exitToMainMenu(); // 离开游戏
        session.close();
    }

    private static void run(String command) {
        GameSession.run(command);
    }

    // 在当前界面的输入框 name 中输入 text
    private static void type(String name, String text) throws Exception {
        ((InputField) GameSession.awaitWidget(name)).setText(text);
    }

    // 数字输入框中把数调到 n, 按确定 (确定键关掉这个框)
    private static void number(int n) throws Exception {
        Widget input = GameSession.awaitWidget("ninp");
        // Writes the value straight into the box's binding under "num" instead of simulating key
        // presses.
        input.getBinding().setValue("num", String.valueOf(n));
        run("onac");
        // Detaching the box makes the next awaitWidget("ninp") call find a newly opened box, not
        // this one.
        input.removeFromParent();
    }

    // 手机发一个请求 (邮件列表), 好收下服务器给它的推送
    private static void poll() throws Exception {
        // Module 11, command 2 with argument 0 is the same request 乙 sends to read its mail page,
        // so its reply also refills 甲's mail list; mails() waits on GameSession.settled for that
        // reason.
        MainMIDlet.connection.createPacket((byte) 11, (byte) 2).writeInt(0).send();
    }

    private static void await(String what, GameSession.Check check) throws Exception {
        GameSession.await(what, check);
    }

    // 等那一行到了甲的世界频道, 打开聊天记录的世界频道, 给出它的行的列表
    private static FlowContainer worldLogWith(final String line) throws Exception {
        // Each try polls again, because a push only reaches the phone along with a reply.
        await(line + " in 甲's log", new GameSession.Check() {
            public boolean ok() throws Exception {
                poll();
                return log("world").indexOf(line) != -1;
            }
        });
        // The message is already in the buffer at this point; opening the log screen and switching
        // it to world just builds the rows.
        run("go(clog)");
        run("setc(world)");
        return (FlowContainer) GameSession.awaitWidget("chlog");
    }

    private static String log(String channel) {
        StringBuffer text = new StringBuffer();
        Object[] lines = ChatPanel.takeMessages(ChatPanel.channelIndex(channel));
        for (int i = 0; i < lines.length; i++) {
            // Line texts are joined with no separator, so a search can match across two lines:
            // "ab" followed by "cd" gives "abcd", which contains "bc".
            text.append(((String[]) lines[i])[1]);
        }
        return text.toString();
    }

    private static int silver() {
        return Player.mainPlayer.getInt2("slver");
    }

    // 包裹 0 中名为 name 的物品的数量
    private static int count(String name) {
        int n = 0;
        // Walks bag 0 of the main player as a linked list. Stacks of the same item are summed, so
        // stacks of 3 and 2 give 5. Empty slots are skipped.
        for (ListNode e = Player.mainPlayer.getSlotItem(0).getBag().first(); e != null; e = e.next()) {
            BagEntry entry = (BagEntry) e;
            if (!entry.isEmpty() && name.equals(entry.getItemName())) {
                n += entry.getShort("num");
            }
        }
        return n;
    }

    // 列表的第 i 行有焦点时按左软键 (操作); 每次重取该行: 列表重填后旧行已不在
    private static void press(final FlowContainer list, final int i) throws Exception {
        await("the row shown", new GameSession.Check() {
            public boolean ok() {
                Widget row = list.get(i);
                // Focus is set again on every try, because a refill may have moved it.
                row.getHandler().setCurrent(row);
                return row.isShown() && row.getHandler().getCurrent() == row;
            }
        });
        UiManager.getCurrentScreen().runAction(32);
    }

    // 打开邮件列表, 等它列出 n 封, 且所有邮件列表的回复 (也有 poll 的) 都已到: 每个回复都清掉选中的信
    private static FlowContainer mails(final int n) throws Exception {
        run("go(mlst)");
        await(n + " mails", new GameSession.Check() {
            public boolean ok() throws Exception {
                return ((FlowContainer) MainMIDlet.findScreen("mals")).size() == n && GameSession.settled();
            }
        });
        // Looked up again after the wait rather than reusing the object checked inside it.
        return (FlowContainer) MainMIDlet.findScreen("mals");
    }

    // 在拍卖行按下类别按钮 auct(category), 等它列出 n 件, 且前面的列表回复都已填完 (填到一半时也可能正好 n 行)
    private static FlowContainer lots(String category, final int n) throws Exception {
        run("auct(" + category + ")");
        // The container is fetched once, and the check reads its size as rows are filled in.
        final FlowContainer lots = (FlowContainer) GameSession.awaitWidget("pmlist");
        await(n + " lots of " + category, new GameSession.Check() {
            public boolean ok() throws Exception {
                return lots.size() == n && GameSession.settled();
            }
        });
        return lots;
    }

    // 乙拍卖包裹 0 的 index 处的一件 (起拍价 30, buyout 为 0 时没有一口价)
    private static void sell(String cate, int index, int id, int buyout) throws Exception {
        // Arguments in order: category, bag 0, slot index, item id, quantity 1, currency key
        // "slver", start price 30, buyout, then "twel".
        other.send(10, 1, cate, new Byte((byte) 0), new Short((short) index), new Integer(id), new Short((short) 1),
                "slver", new Integer(30), new Integer(buyout), "twel");
    }

    // 在 ppbp 中打开包裹 0, 按下第一件物品
    private static void pickFirstItem() throws Exception {
        FlowContainer items = (FlowContainer) GameSession.awaitWidget("pali");
        // Action 16 is the code these tests use for the confirm key.
        items.get(0).runAction(16);
    }

    @Test
    public void a_chatLinesTeamAndAnEmptyLine() throws Exception {
        run("go(talk)");
        GameSession.awaitWidget("talk");
        run("setc(world)");
        type("mesc", "大家好");
        // #mesc.text passes the text of the input field as the command argument.
        run("send(#mesc.text)");
        await("my own line", new GameSession.Check() {
            public boolean ok() {
                return log("world").indexOf("大家好") != -1;
            }
        });
        // 乙 must receive a message with code 3839 whose first string is the channel name.
        assertEquals("world", other.await(3839).readUTF());

        // Module 15, command 1: channel, an empty second field, then the text.
        other.send(15, 1, "world", "", "甲你好");
        FlowContainer lines = worldLogWith("甲你好");
        // At least 甲's own line and 乙's line.
        assertTrue(lines.size() >= 2);

        // 私聊只到对方: 丙收不到
        Peer third = new Peer(session.server).enter("丙");
        Thread.sleep(5000); // 5 秒内只能说一句
        run("go(talk)");
        run("setc(prvte)");
        GameSession.awaitWidget("rpri");
        type("cont", "乙");
        type("mesc", "悄悄话");
        other.poll(0);
        run("send(#mesc.text,#cont.text)");
        // Fields are read in wire order: channel, an int, sender name, text.
        DataInputStream line = other.await(3839);
        assertEquals("prvte", line.readUTF());
        line.readInt();
        assertEquals("甲", line.readUTF());
        assertEquals("悄悄话", line.readUTF());
        // 丙 has no 3839 message waiting, so the private line reached only 乙.
        assertNull(third.poll(3839));

        // 空的一句在发送前拦下
        int sent = session.server.received.size();
        run("go(talk)");
        run("send( )");
        assertEquals(UiManager.getString("chat_send_msg"), GameSession.awaitWidget("alert").getBinding().getString("text"));
        for (int i = sent; i < session.server.received.size(); i++) { // 地图的定时请求 (3/0, 3/3) 不算
            assertFalse(session.server.received.get(i).module == 15);
        }

        // 组队: 甲在聊天记录中邀请乙 (16/4), 乙在提示框中同意 (16/3)
        run("go(clog)");
        run("setc(world)");
        lines = (FlowContainer) GameSession.awaitWidget("chlog");
        // Each row whose text contains 乙's line gets focused and pressed, which makes "titeam" act
        // on that line.
        for (int i = 0; i < lines.size(); i++) {
            if (((String) lines.get(i).getBinding().getValue("txt")).indexOf("甲你好") != -1) {
                press(lines, i);
            }
        }
        run("titeam");
        // The alert fields are read in wire order; the int read last is sent back unchanged as the
        // argument of 16/3.
        DataInputStream alert = other.await(251);
        alert.readUTF();
        assertEquals("甲 邀请您加入队伍", alert.readUTF());
        alert.readShort();
        alert.readUTF();
        assertEquals("sendpt(0,16,3)", alert.readUTF());
        alert.readUTF();
        alert.readUTF();
        other.send(16, 3, new Integer(alert.readInt()));
        await("the team", new GameSession.Check() {
            public boolean ok() throws Exception {
                poll();
                // The join is reported on 甲's system channel, not on world.
                return log("systm").indexOf("乙 加入了队伍") != -1;
            }
        });
    }

    @Test
    public void b_mailWithItemAndSilverIsSentReadTakenAndDeleted() throws Exception {
        final int silver = silver();
        // Baselines taken before mailing, so the checks below hold whatever earlier tests left in
        // the bag.
        final int pills = count("回春丹");
        // 甲回 GM 的欢迎信, 改收信人为乙, 附 2 颗回春丹和 100 两银子
        press(mails(1), 0);
        run("repl");
        type("snam", "乙");
        type("smes", "送你的");
        run("sel(0)");
        run("puti");
        // The first item in bag 0 is expected to be 回春丹, since the wait below counts that name.
        pickFirstItem();
        run("itpu");
        number(2);
        run("zsyl");
        number(100);
        // Confirms the silver box took the number before sending.
        assertEquals("100", ((ActionWidget) MainMIDlet.findScreen("fslver")).getText());
        run("semail");
        // Example: 1000 silver and 5 pills must become 900 and 3.
        await("the item and silver gone", new GameSession.Check() {
            public boolean ok() {
                return silver() == silver - 100 && count("回春丹") == pills - 2;
            }
        });

        // 乙的列表中有甲的信, 读信, 收下附件; 再回甲一封带 50 两的信
        DataInputStream page = Peer.find(other.send(11, 2, new Integer(0)), 2818);
        page.readShort();
        page.readShort();
        // The third short of the page header is the mail count.
        assertEquals(1 + 1, page.readShort()); // 欢迎信和甲的信
        // The test expects 甲's mail first in the page.
        int mid = page.readInt();
        page.readByte();
        assertEquals("甲", page.readUTF());
        // 11/3 opens the mail, then 11/7 takes its attachments; the 1791 message in that reply
        // stands for the items arriving in 乙's bag.
        other.send(11, 3, new Integer(mid));
        Vector taken = other.send(11, 7, new Integer(mid));
        assertNotNull(Peer.find(taken, 1791)); // 放进乙的包裹
        // A mail to 甲 with 50 silver and every other numeric field zero.
        other.send(11, 1, "甲", "谢谢", new Integer(50), new Integer(0), new Integer(0), new Integer(0), new Short((short) 0));

        // 甲的邮件图标, 读信, 收取附件 (银两增加), 删掉欢迎信
        await("the mail icon", new GameSession.Check() {
            public boolean ok() throws Exception {
                poll();
                return Game.showMailIcon;
            }
        });
        // Row 0 is 乙's new mail; row 1 is the older mail.
        press(mails(2), 0);
        run("read");
        GameSession.awaitWidget("mred");
        run("sel");
        run("mgpa");
        await("50 more silver", new GameSession.Check() {
            public boolean ok() {
                // Example: starting at 1000, silver goes to 900 after sending, then 950.
                return silver() == silver - 100 + 50;
            }
        });
        press(mails(2), 1);
        run("delo");
        // One mail left, which test d depends on.
        await("one mail left", new GameSession.Check() {
            public boolean ok() {
                return ((FlowContainer) MainMIDlet.findScreen("mals")).size() == 1;
            }
        });
    }

    @Test
    public void c_lotsPutUpOneBoughtOutFromTheLotMenuOneCancelled() throws Exception {
        final int silver = silver();
        final int potions = count("金创药");
        final int pills = count("回春丹");
        // Puts up one of the first bag item (回春丹) at a start price of 20 with no buyout.
        putUp(1, 20); // 甲的一颗回春丹, 一口价留空: 没有一口价
        // 乙拍卖一瓶金创药 (整理后包裹中的第一件道具), 一口价 60, 和他的青钢剑 (整理后在道具之前)
        DataInputStream bag = Peer.find(other.send(7, 2, new Short((short) 0)), 7 * 256 - 3);
        bag.readShort();
        bag.readShort();
        String cate = "";
        int index = 0;
        int id = 0;
        int swordIndex = 0;
        int swordId = 0;
        // Stops at the first "prop" entry. Any "pequp" entries before it are remembered, and the
        // last one read wins.
        while (!"prop".equals(cate)) {
            index = bag.readShort();
            cate = bag.readUTF();
            id = bag.readInt();
            bag.readShort();
            if ("pequp".equals(cate)) {
                swordIndex = index;
                swordId = id;
            }
        }
        sell("prop", index, id, 60);
        sell("pequp", swordIndex, swordId, 0);
        // 乙's silver is read from the server's role record, as the baseline for the +60 check.
        final int sellers = (Integer) session.server.roleById(other.roleId).get("slver");

        // 甲在拍卖行列出道具: 自己的那件没有 "一口价", 乙的有, 按下它买下
        run("go(llpm)");
        // Two lots: 甲's pill and 乙's potion; the sword is listed under equipment.
        final FlowContainer lots = lots("prop,djfl", 2);
        // 上一页 on the first page lists the first page again; 查看 on 乙's sword in 装备 shows it
        run("privp");
        lots("equp,zhb", 1).get(0).runAction(16);
        run("mess");
        assertTrue(GameSession.awaitWidget("qpif").getBinding().getString("box").indexOf("青钢剑") != -1);
        MainMIDlet.closePopup();
        // Re-lists props and waits for the two rows again before they are used.
        lots("prop,djfl", 2);
        lots.get(0).runAction(16);
        // Row 0 is 甲's lot, which has no buyout, so the buyout button stays hidden; row 1 is 乙's,
        // which has one.
        assertFalse(GameSession.awaitWidget("ykjp").isVisible());
        lots.get(1).runAction(16);
        assertTrue(GameSession.awaitWidget("ykjp").isVisible());
        run("wyyk");
        await("the potion for 60 silver, the silver to 乙", new GameSession.Check() {
            public boolean ok() throws Exception {
                // Example: 甲 at 1000 and 乙 at 500 must reach 940 and 560, with one lot left.
                return silver() == silver - 60 && count("金创药") == potions + 1 && lots.size() == 1
                        && (Integer) session.server.roleById(other.roleId).get("slver") == sellers + 60;
            }
        });

        // 在 "我的拍卖" 中取消自己的那件: 物品回到包裹
        run("go(wdpm)");
        final FlowContainer mine = (FlowContainer) GameSession.awaitWidget("pmls");
        await("my lot", new GameSession.Check() {
            public boolean ok() {
                return mine.size() == 1;
            }
        });
        mine.get(0).runAction(16);
        run("escpm");
        await("the lot gone", new GameSession.Check() {
            public boolean ok() {
                // Cancelling returns the pill, so the count is back at the value taken before
                // putUp.
                return ((FlowContainer) MainMIDlet.findScreen("pmls")).size() == 0 && count("回春丹") == pills;
            }
        });
    }

    @Test
    public void d_mailWithASwordAndSilverIsReadShownAndTaken() throws Exception {
        final int silver = silver();
        // 甲给乙寄青钢剑和 30 两, 乙退信: 信回到甲这里
        press(mails(1), 0);
        run("repl");
        type("snam", "乙");
        type("smes", "剑");
        run("sel(0)");
        run("puti");
        FlowContainer items = (FlowContainer) GameSession.awaitWidget("pali");
        int i = 0;
        // Steps through the picker rows until it finds the sword by name; the sword has to be in
        // the bag.
        while (!"青钢剑".equals(((BagEntry) items.get(i).getBinding()).getItemName())) {
            i++;
        }
        items.get(i).runAction(16);
        run("itpu");
        number(1);
        run("zsyl");
        number(30);
        run("semail");
        await("the sword and silver gone", new GameSession.Check() {
            public boolean ok() {
                return silver() == silver - 30 && count("青钢剑") == 0;
            }
        });
        // Skips the three header shorts and takes the first mail id; 11/6 with that id makes 乙
        // return the mail.
        DataInputStream page = Peer.find(other.send(11, 2, new Integer(0)), 2818);
        page.readShort();
        page.readShort();
        page.readShort();
        other.send(11, 6, new Integer(page.readInt()));

        // 甲读退回的信: 附件 1 是青钢剑, 查看它, 收取附件
        press(mails(2), 0);
        run("read");
        // The attachment slot is filled in after the mail opens, so the sword is waited for.
        final FlowContainer slot = (FlowContainer) GameSession.awaitWidget("itm0");
        await("the sword in the first slot", new GameSession.Check() {
            public boolean ok() {
                return "青钢剑".equals(((BagEntry) slot.get(0).getBinding()).getItemName());
            }
        });
        slot.get(0).runAction(16);
        assertTrue(GameSession.awaitWidget("fmes").isVisible());
        run("mess");
        assertTrue(GameSession.awaitWidget("qpif").getBinding().getString("box").indexOf("青钢剑") != -1);
        run("mgpa");
        await("the sword and silver back", new GameSession.Check() {
            public boolean ok() {
                // The silver is back at the starting value, and one sword is in the bag again.
                return silver() == silver && count("青钢剑") == 1;
            }
        });
    }

    @Test
    public void e_aLongChatLogScrollsInItsBox() throws Exception {
        for (int i = 1; i <= 10; i++) {
            // Ten world lines from 乙, so the log is longer than its box.
            other.send(15, 1, "world", "", "第" + i + "句");
        }
        final FlowContainer lines = worldLogWith("第10句");
        final Widget channel = MainMIDlet.findScreen("chan");
        // 焦点在最后一行: 它在列表的框中, 第一行滚出框外, 框在 "频道" 之上
        await("the last line in the box", new GameSession.Check() {
            public boolean ok() {
                Widget box = UiManager.findLayer(lines);
                Widget last = lines.get(lines.size() - 1);
                last.getHandler().setCurrent(last);
                int top = box.getAbsoluteTop();
                int bottom = top + box.getHeight2();
                return box.getHeight2() > 0 && lines.size() >= 10 && bottom <= channel.getAbsoluteTop()
                        && last.getAbsoluteTop() >= top && last.getAbsoluteTop() + last.getHeight2() <= bottom
                        && lines.get(0).getAbsoluteTop() + lines.get(0).getHeight2() <= top;
            }
        });
    }

    // 我要拍卖: 放入 n 颗第一件物品, 起拍价, 清空一口价 (数字框: 空的是 0), 拍卖
    private static void putUp(int n, int start) throws Exception {
        run("go(wypm)");
        GameSession.awaitWidget("wypm");
        run("put");
        run("puti");
        pickFirstItem();
        run("putpm");
        number(n);
        run("qpac");
        number(start);
        // An empty number box counts as 0, which means no buyout.
        type("ykjg", "");
        assertEquals(String.valueOf(start), ((InputField) MainMIDlet.findScreen("qpjg")).getText());
        // Baseline for checking that "auct" sent at least one request.
        int sent = session.server.received.size();
        run("auct");
        await("the lot put up", new GameSession.Check() {
            public boolean ok() {
                // Leaving the wypm screen is the sign that the lot was accepted.
                return !"wypm".equals(UiManager.getCurrentScreen().name);
            }
        });
        assertTrue(session.server.received.size() > sent);
    }
}
