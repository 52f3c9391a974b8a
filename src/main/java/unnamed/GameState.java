/*
 * Holds the state of the map (risk) screen: its widgets, found by name the first time the screen
 * is loaded, and the goals. It also holds the pathfinding target and the map already asked for a
 * route. A target set by sendFindWays is handled by refreshPending. On the target map the main
 * player walks straight to the cell. On any other map one route request is sent per map. release
 * drops the screen and target, so the next getRiskMenu loads the screen again.
 */
package unnamed;

import com.ea.product.MainMIDlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 地图界面 (risk) 的状态: 界面上的按钮和状态栏部件, 新手目标, 寻路目标.
 * 部件在第一次取 risk 界面时按名字找到.
 */
public final class GameState {
    /**
     * Created eagerly, so the instance always exists. The game-level fields themselves are static.
     */
    public static GameState instance = new GameState();

    /** switchMode 的聊天模式: 关闭聊天界面回到地图 */
    public static final int CHAT_MODE = 1;

    /** 新手目标, 每项 {名称, 进度, 说明} */
    public static String[][] goals;

    public static int activeGoalIndex;

    /** 最近打开菜单的 NPC, 也是任务脚本的宿主 */
    public static Npc riskStub;

    /** 寻路目标 {地图id, x, y}, 没有时为 null */
    private static int[] findTarget;

    /** 已为寻路目标请求过路线的地图 id: 每张地图只请求一次 */
    private static int routeMapId = -1;

    public boolean busy;

    private Screen riskMenu;

    // 聊天/任务/公告/地图消息的显示区域
    public Widget rtmeButton;
    public Widget rtsyButton;
    public Widget listA;
    public Widget rtraButton;

    public TiledImageWidget hanmtPetButton;
    public Widget guideButton;

    // 状态栏
    public Widget miniMapButton;
    public Widget roleInfoButton;
    public Widget petButton;
    public Widget goButton;
    public Widget modalPanel;
    public Widget playerPanel;
    public Widget playerIconSlot;
    public Widget playerHpBar;
    public Widget playerMpBar;
    public Widget playerExpBar;
    public Widget playerLevelLabel;
    public Widget playerStatusIcon;
    public Widget playerStatusBlink;
    public Widget petPanel;
    public Widget petInfo;
    public TiledImageWidget petIcon;
    public Widget petHpBar;
    public Widget petMpBar;
    public Widget petExpBar;
    public Widget petLevelLabel;
    public Widget petStatusIcon;
    public Widget petStatusBlink;
    public Widget mailSlot;
    public Widget timerSlot;
    public Widget compactMapArea;
    public Widget mapNameLabel;
    public Widget coordinateLabel;
    public Image goIcon;
    public Animation targetMarker;

    /**
     * 地图界面 (risk), 第一次取时读入并找到其中的部件
     */
    public final Screen getRiskMenu() {
        // The screen and every widget field stay unset until the first call. After release sets
        // riskMenu to null, the next call loads the screen and looks up each widget again.
        if (riskMenu == null) {
            Screen s = riskMenu = UiManager.loadScreen("risk", null);
            rtmeButton = s.findByName("rtme");
            rtsyButton = s.findByName("rtsy");
            listA = s.findByName("lista");
            rtraButton = s.findByName("rtra");
            hanmtPetButton = (TiledImageWidget) s.findByName("hanmt");
            guideButton = s.findByName("guide");
            miniMapButton = s.findByName("minib");
            roleInfoButton = s.findByName("rlifb");
            petButton = s.findByName("petb");
            goButton = s.findByName("gob");
            modalPanel = s.findByName("modal");
            playerPanel = s.findByName("rlpn");
            playerIconSlot = s.findByName("rlic");
            playerHpBar = s.findByName("rlhp");
            playerMpBar = s.findByName("rlmp");
            playerExpBar = s.findByName("rlexp");
            playerLevelLabel = s.findByName("rllv");
            playerStatusIcon = s.findByName("rlst");
            playerStatusBlink = s.findByName("rlsb");
            petPanel = s.findByName("ptpn");
            petInfo = s.findByName("ptinf");
            petIcon = (TiledImageWidget) s.findByName("ptic");
            petHpBar = s.findByName("pthp");
            petMpBar = s.findByName("ptmp");
            petExpBar = s.findByName("ptexp");
            petLevelLabel = s.findByName("ptlv");
            petStatusIcon = s.findByName("ptst");
            petStatusBlink = s.findByName("ptsb");
            mailSlot = s.findByName("mail");
            timerSlot = s.findByName("timer");
            compactMapArea = s.findByName("cmap");
            mapNameLabel = s.findByName("mname");
            coordinateLabel = s.findByName("coord");
            goIcon = ResourceCache.instance.loadModel("ui_go.cpng").getImage();
            targetMarker = (Animation) ResourceCache.instance.loadModel("shou.anmt");
        }
        return riskMenu;
    }

    /**
     * 离开游戏: 丢掉地图界面和寻路目标
     */
    public final void release() {
        if (Game.instance != null) {
            // The game is disposed before its reference is cleared, so no map tasks keep running
            // against a released game.
            Game.instance.dispose(); // 地图的定时任务停下
            Game.instance = null;
        }
        // The widget fields keep their old references until getRiskMenu reloads the screen.
        riskMenu = null;
        goals = null;
        riskStub = null;
        clearPath();
    }

    /**
     * 地图在本机的版本, 没有时为 -1
     */
    public final int getMapVersion(String mapName) {
        // The setting key is "mapv_" followed by the map name, for example "mapv_town" for the
        // name "town".
        return MainMIDlet.settings.getInt("mapv_" + mapName, -1);
    }

    /**
     * 关闭聊天等界面回到地图
     */
    public final void switchMode(int mode) {
        // Only CHAT_MODE has an effect, and any other mode is ignored.
        if (mode == CHAT_MODE) {
            MainMIDlet.show(getRiskMenu());
        }
    }

    /**
     * 打开好友列表 (选收信人)
     */
    public final void showFrdy(DataNode data) {
        MainMIDlet.openWindow("frdy", data);
    }

    /**
     * 关闭给 GM 写信的界面
     */
    public final void closeGam() {
        Widget w = MainMIDlet.findScreen("magm");
        if (w != null) {
            w.removeFromParent();
        }
    }

    /**
     * 画倒计时
     */
    public final void paintTimer(Graphics g) {
        // The text is centred on the timer slot: x is the slot's middle, and anchor 17 is HCENTER
        // | TOP in MIDP. timerSlot is set only after getRiskMenu has run.
        GraphicsUtil.drawText(g, String.valueOf(Game.timeLeft), timerSlot.getAbsoluteLeft() + (timerSlot.width >> 1),
                timerSlot.getAbsoluteTop(), 17, 0xffffff, 0, 40);
    }

    /**
     * 寻路到某地图的格子: 在本地图时主角直接走过去, 否则请服务器给出路线
     */
    public static void sendFindWays(int mapId, Integer x, Integer y) {
        // x and y are unboxed here, so null values throw NullPointerException. routeMapId is reset
        // so a new target requests a route again, even on a map already asked about.
        findTarget = new int[] {mapId, x.intValue(), y.intValue()};
        routeMapId = -1;
        refreshPending();
    }

    /**
     * 每帧检查寻路目标: 到了目标地图就走向目标格子, 否则 (每张地图一次) 请服务器给出去那里的出口
     */
    public static void refreshPending() {
        int[] t = findTarget;
        // 换地图时等新地图放好主角 (showMap 最后对准主角) 再走
        if (t == null || Game.instance == null || Player.mainPlayer == null || Game.instance.getMap() == null
                || Game.instance.getMap().getFocusActor() != Player.mainPlayer.getSprite()
                || !Player.mainPlayer.isControllable()) {
            return;
        }
        int mapId = Game.instance.getMapId();
        if (t[0] == mapId) {
            // The target is cleared before moving, so reaching the map triggers the walk only
            // once.
            findTarget = null;
            Game.instance.moveToCell(t[1], t[2]);
        } else if (routeMapId != mapId) {
            // Remembering the map means one request per map. For example, a target on map 7 sends
            // once on map 3 and once more on map 5, then walks on map 7.
            routeMapId = mapId;
            MainMIDlet.connection.createPacket((byte) 3, (byte) 2).writeInt(t[0]).writeShort(t[1]).writeShort(t[2]).send();
        }
    }

    /**
     * 清除寻路
     */
    public static void clearPath() {
        // routeMapId is not reset here, and sendFindWays resets it for the next target.
        findTarget = null;
        if (Player.mainPlayer != null) {
            Player.mainPlayer.getSprite().stopMoving();
        }
    }

    /**
     * 主角站定, 视区回到主角
     */
    public static void resetView() {
        clearPath();
        if (Game.instance != null) {
            Game.instance.resetFocus();
        }
    }

    /**
     * 关掉地图上打开的窗口, 回到地图界面
     */
    public static void clearWindows() {
        Screen s = instance.getRiskMenu();
        // The screen is shown only if another screen is current, so an already-current screen is
        // not shown again.
        if (UiManager.getCurrentScreen() != s) {
            MainMIDlet.show(s);
        }
    }

    /**
     * 任务追踪窗口 (tkzy) 开着时按当前任务重开
     */
    public static void reopenTkzy() {
        // The window is reopened only if it is already open, so nothing opens when it is closed.
        if (MainMIDlet.findScreen("tkzy") != null) {
            MainMIDlet.openWindow("tkzy", null);
        }
    }

    /**
     * 和某玩家私聊
     */
    public static void sendChat(String name) {
        ChatController.instance.setPrivateTarget(name);
    }
}
