/*
 * Logs a running MainMIDlet into a local StandInServer so that game-feature tests can share one
 * path into the game. start() launches the server and the emulator and waits for loading to
 * finish. roleList(), createRole() and enter() then go from registration through choosing a server
 * and creating a role onto the map, and enterGame() runs those three in that order. Each step
 * drives the UI with commands or runAction, then polls with await() until a Check holds, because
 * the client handles replies on its own threads. The accounts counter is static, so each
 * registration in one JVM uses a new name.
 */
package unnamed;

import com.ea.product.Emulator;
import com.ea.product.MainMIDlet;

import java.lang.reflect.Field;

import server.StandInServer;

// 测试用: 已启动的 MainMIDlet 经本机的代用服务器注册、选服务器、建角色并进入游戏, 给各游戏功能的测试共用。
// 用法: GameSession s = GameSession.start(); s.enterGame("甲"); ... s.close();
public final class GameSession {
    /**
     * Public so that tests can read the packets the client sent through received, look up stored
     * roles with roleById, and hand the server to a second client.
     */
    public final StandInServer server;
    /**
     * Counts registrations across all sessions in the JVM. Together with the server port it makes
     * each account name new: on port 5000 the third call registers p5000x3.
     */
    private static int accounts;

    /**
     * Condition polled by await(). Returning false and throwing a RuntimeException both mean "try
     * again", but a checked exception ends the wait and propagates.
     */
    public interface Check {
        boolean ok() throws Exception;
    }

    private GameSession(StandInServer server) {
        this.server = server;
    }

    // 新的代用服务器 (端口 0), 手机的登录服务器指向它, 启动 MIDlet (只启动一次)
    public static GameSession start() throws Exception {
        // The server is given port 0 and the real port is read back with getPort(). Both the login
        // address and the account names use that port.
        StandInServer server = new StandInServer(0, "src/main/resources/mdata.pack", null).start();
        System.setProperty("Login-Server", "localhost:" + server.getPort());
        MainMIDlet.resourceUrl = ""; // 资源服务器也是这个代用服务器
        Emulator.start();
        // Uses a 60-second limit instead of the 15-second default because loading can take long.
        // Both conditions must hold: the text table has an httpd entry and the current screen is
        // no longer rsld.
        await("the end of loading", 60000, new Check() { // 表格已读入, 不在载入中
            public boolean ok() {
                return XmlTextBank.getComboText("httpd") != null && !"rsld".equals(UiManager.getCurrentScreen().name);
            }
        });
        // The URL is set to empty again after loading, because it may have changed while loading
        // ran. The reconnect below then uses this value.
        MainMIDlet.resourceUrl = ""; // 地图等文件也向这个服务器要 (不是前面测试的服务器推送的地址)
        // Reopens the resource connection so that later map and file requests follow the reset
        // resourceUrl.
        MainMIDlet.connect(MainMIDlet.resourceConnection);
        return new GameSession(server);
    }

    public void close() throws Exception {
        server.close();
    }

    /**
     * Parses a UI command string such as go(plst) and runs it at once on the calling thread, not
     * on a UI thread.
     */
    public static void run(String command) {
        UiManager.handleCommand(UiManager.parseCommand(command, null));
    }

    /**
     * The same wait with the 15-second default.
     */
    public static void await(String what, Check check) throws Exception {
        await(what, 15000, check);
    }

    public static void await(String what, long millis, Check check) throws Exception {
        // Polls every 20 ms until the deadline. With millis 0 the loop body never runs, so the
        // call fails at once without evaluating the check.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(20)) {
            try {
                if (check.ok()) {
                    return;
                }
            } catch (RuntimeException e) {
                // 界面还没好
            }
        }
        // Throws AssertionError so that JUnit reports a timeout as a test failure naming what was
        // awaited.
        throw new AssertionError("timed out waiting for " + what);
    }

    // 手机的连接已没有待发或等回复的请求: 之前发出的请求的回复都已处理, 不会在下一步之后才到
    public static boolean settled() throws Exception {
        // Reaches NetClient's private pending Vector by reflection. If that field is renamed, this
        // throws NoSuchFieldException instead of returning.
        Field pending = NetClient.class.getDeclaredField("pending");
        pending.setAccessible(true);
        return ((java.util.Vector) pending.get(MainMIDlet.connection.client)).isEmpty();
    }

    // 当前界面中名为 name 的控件
    public static Widget awaitWidget(final String name) throws Exception {
        // After the wait the widget is looked up again rather than kept from the Check, so the
        // caller gets whatever findScreen returns at that moment.
        await(name, new Check() {
            public boolean ok() {
                return MainMIDlet.findScreen(name) != null;
            }
        });
        return MainMIDlet.findScreen(name);
    }

    // 新帐号注册 (登录), 在服务器列表中按下第一个服务器: 显示角色列表 "rllt"
    public Widget roleList() throws Exception {
        // Starts from the main menu mainuc so that registration always begins on a known screen.
        run("go(mainuc)");
        awaitWidget("mainuc");
        // Registers with the password pw. Because ++accounts runs before the concatenation, the
        // first account of a run ends in x1.
        run("regt(p" + server.getPort() + "x" + (++accounts) + ",pw)");
        await("the server list", new Check() {
            public boolean ok() {
                // Needs both the arlt screen and a non-empty lt list, because get(0) below needs
                // at least one row.
                return "arlt".equals(UiManager.getCurrentScreen().name) && ((FlowContainer) MainMIDlet.findScreen("lt")).size() > 0;
            }
        });
        ((FlowContainer) awaitWidget("lt")).get(0).runAction(16);
        // Returns only once the focus has settled. If the focus were still unset, its later chang
        // could change the selection after this method returns.
        await("the role list with its focus", new Check() { // 焦点落到一格时运行它的 chang
            public boolean ok() {
                Screen screen = UiManager.getCurrentScreen();
                return "rllt".equals(screen.name) && screen.getHandler().getCurrent() != null;
            }
        });
        // At this point the current screen is rllt, which is returned as the role list.
        return UiManager.getCurrentScreen();
    }

    // 宠物列表 (地图菜单 go(plst)) 里第一只宠物出战, 列表还开着; 返回出战的宠物
    public static Ghost petOut() throws Exception {
        // Static, because it works on the already entered Player.mainPlayer. The pet list stays
        // open so that callers can press zshi, shui or plbk next.
        run("go(plst)");
        ((FlowContainer) awaitWidget("petl")).get(0).runAction(16);
        awaitWidget("chuz").runAction(16); // 出战
        await("the pet out", new Check() {
            public boolean ok() {
                // The active mount becomes non-null only after the server's reply to the chuz
                // press has been handled.
                return Player.mainPlayer.getActiveMount() != null;
            }
        });
        return Player.mainPlayer.getActiveMount();
    }

    // 角色列表中第 i 格 (按下它: chang)
    public static Widget slot(int i) {
        // Looks up rllt and its lt list again on every call, because the list is refilled after
        // creation and old rows would be stale.
        return ((FlowContainer) MainMIDlet.findScreen("rllt").findByName("lt")).get(i);
    }

    // 在第一个空格建角色 name (先运行 choices 中的命令, 如 sexs(f)), 等它出现在列表中
    public void createRole(final String name, String[] choices) throws Exception {
        // slot(0) being non-null together with focusShown() means the slots are filled and laid
        // out, so their bindings can be read.
        await("the role slots", new Check() { // 513 先显示界面, 再填格子
            public boolean ok() {
                return slot(0) != null && focusShown();
            }
        });
        // Each slot binds a Player. The first one whose Player is empty is taken as the free slot.
        int i = 0;
        while (!((Player) slot(i).getBinding()).isEmpty()) {
            i++;
        }
        slot(i).runAction(16);
        // Choice commands such as sexs(f) run after the empty slot is pressed and before the name
        // is typed.
        for (int c = 0; c < choices.length; c++) {
            run(choices[c]);
        }
        ((InputField) MainMIDlet.findScreen("rllt").findByName("name")).setText(name);
        MainMIDlet.findScreen("rme").runAction(16);
        // Reads GameCommandHandler's private role field by reflection. It holds the selected
        // slot's binding, which tells the wait when the final chang on slot 0 has run.
        final Field chosen = GameCommandHandler.class.getDeclaredField("role");
        chosen.setAccessible(true);
        await("the role " + name, new Check() { // 513 重填列表, 最后选中第一格 (chang): 等它做完
            public boolean ok() throws Exception {
                // All three conditions must hold. Without the role check, a chang still pending
                // from the refill could change the selection after this method returns.
                return findSlot(name) >= 0 && chosen.get(GameCommandHandler.instance) == slot(0).getBinding() && focusShown();
            }
        });
    }

    // 重填的列表已排过版: 焦点在显示着的一格上 (排版时焦点不在显示着的控件上就落到第一格, 它的 chang 换掉选中的格)
    private static boolean focusShown() {
        Widget focus = UiManager.getCurrentScreen().getHandler().getCurrent();
        return focus != null && focus.isShown();
    }

    // 列表中名为 name 的角色所在的格, 没有为 -1
    public static int findSlot(String name) {
        // Scans in list order, so if two roles share a name the lower slot wins.
        FlowContainer list = (FlowContainer) MainMIDlet.findScreen("rllt").findByName("lt");
        for (int i = 0; i < list.size(); i++) {
            if (name.equals(((Player) list.get(i).getBinding()).getName())) {
                return i;
            }
        }
        return -1;
    }

    // 选中角色 name, 按 "进入": 等服务器发来整个角色 (2/-4)
    public Player enter(final String name) throws Exception {
        // Keeps the current chat panel so the wait below can see it replaced, which marks that
        // 2/-4 has been read.
        final ChatPanel before = ChatPanel.instance; // 2/-4 读完时换新
        // Pressing the role's slot selects it; rme then asks to enter with it.
        slot(findSlot(name)).runAction(16);
        MainMIDlet.findScreen("rme").runAction(16);
        await("entering with " + name, new Check() {
            public boolean ok() {
                return Player.mainPlayer != null && name.equals(Player.mainPlayer.getName())
                        && ChatPanel.instance != before && Game.instance != null && Game.instance.getMap() != null
                        && "risk".equals(UiManager.getCurrentScreen().name) // 然后地图到了 (不在测试线程建地图界面)
                        && Game.instance.getMap().getFocusActor() == Player.mainPlayer.getSprite(); // showMap 已放好各人
            }
        });
        Player.startEnemyCooldown(); // 测试中走路不遇怪 (战斗的测试自己叫怪, 先 clearEnemyCooldown)
        return Player.mainPlayer;
    }

    // 新帐号, 建角色 name 并进入
    public Player enterGame(String name) throws Exception {
        // The order is required: roleList leaves rllt showing, createRole fills a slot there, and
        // enter selects that slot by name.
        roleList();
        createRole(name, new String[0]);
        return enter(name);
    }
}
