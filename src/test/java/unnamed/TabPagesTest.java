/*
 * Checks that tab buttons switch the page shown in the "inar" scroll pane, and that the "menu"
 * command opens the popup that belongs to the shown page, on the quest list and then on the pet
 * info screen. A session entered as 翻页 serves the single test and is closed after it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ea.product.MainMIDlet;

// 页签和它们的页 (ScrollPane "inar" 中的 ListView): 任务列表 (TaskBridge kjtab, menu) 与宠物信息 (PetController cgif)
public class TabPagesTest {
    private static GameSession session;

    @BeforeClass
    public static void start() throws Exception {
        session = GameSession.start();
        session.enterGame("翻页");
    }

    @AfterClass
    public static void stop() throws Exception {
        session.close();
    }

    // 当前界面 "inar" 中显示着的页
    private static Widget shownPage() throws Exception {
        return ((ScrollPane) MainMIDlet.findScreen("inar")).markDirty().getFirstVisibleChild();
    }

    @Test
    public void tabsShowTheirPagesAndTheLeftSoftKeyOpensTheShownPagesMenu() throws Exception {
        GameSession.run("go(tklt)");
        GameSession.awaitWidget("kjbu");
        assertEquals("yjtk", shownPage().name);
        GameSession.run("menu");
        assertEquals("ppyj", UiManager.getCurrentPopup().name);
        MainMIDlet.closePopup();

        MainMIDlet.findScreen("kjbu").runAction(16); // kjtab: 8/5 填可接的任务
        assertEquals("kjtk", shownPage().name);
        // The quest list is filled by the server reply, so the test waits for at least one row.
        GameSession.await("the quests to take", new GameSession.Check() {
            public boolean ok() {
                return ((FlowContainer) MainMIDlet.findScreen("kjlt")).size() > 0;
            }
        });
        GameSession.run("menu");
        assertEquals("ppkj", UiManager.getCurrentPopup().name);
        MainMIDlet.closePopup();
        GameSession.run("!back");

        GameSession.run("go(plst)");
        ((FlowContainer) GameSession.awaitWidget("petl")).get(0).runAction(16); // 选中这只宠物
        MainMIDlet.closePopup();
        GameSession.run("go(ptif)");
        GameSession.awaitWidget("ptif");
        assertNotNull(shownPage().findByName("strth"));
        // cgif switches between the strength page and the skill list, so two calls bring back the
        // first page.
        GameSession.run("cgif");
        assertNotNull(shownPage().findByName("sklt"));
        GameSession.run("cgif");
        assertNotNull(shownPage().findByName("strth"));
        GameSession.run("cbak");
    }
}
