/*
 * Handles map-module packets as a lazily created singleton. Entering a map disposes the old Game,
 * builds a new one from the packet and stores the listed players' ids, pet ids and cells until the
 * map board is available. If the board must still load, this object is attached to the resource
 * and lookup(1) finishes the job. Either path ends in showMap, which shows the map screen and
 * places players, pets and focus. Visibility updates add, move or drop other players, and
 * map-screen commands either open menus or are forwarded to the Game.
 */
package unnamed;

import com.ea.product.CommandListener2;
import com.ea.product.MainMIDlet;

import java.io.DataInputStream;
import java.util.Hashtable;

/**
 * 地图模块 (模块 3) 的消息: 进入地图 (推送 3/-1, 出口 3/1 与飞行 3/5 的回复), 路径 3/0, 寻路 3/2, 视区 3/3.
 * 进入地图时先显示 "load", 本机没有的地图文件向资源服务器要, 到了再显示地图界面 "risk".
 * 地图界面上的命令交给当前的 Game.
 */
public final class MapController implements CommandListener2, PacketHandler, ValueProvider {
    public static MapController instance;

    /** 等待地图文件时暂存的地图上的玩家 (含主角) 和他们的 id、宠物 id、格子 */
    private Player[] others;
    /**
     * Each row is {player id, pet id, x, y}; showMap uses columns 2 and 3 as the cell.
     */
    private int[][] otherCells;

    public static MapController getInstance() {
        if (instance == null) {
            instance = new MapController();
        }
        return instance;
    }

    public final boolean tryHandle(Packet packet) {
        switch (packet.getCommand()) {
            // Case values equal module*256 plus the sub-command, e.g. 3*256+5 = 773 and 3*256-1 =
            // 767.
            case 767: // 3/-1 进入地图
            case 769: // 3/1 走出口
            case 773: // 3/5 飞行
                enterMap(packet.bundle.reader);
                return true;
            case 768: // 3/0 路径已收到
                return true;
            case 770: { // 3/2 去别的地图: 先走到通往那里的出口
                int x = packet.readShort();
                int y = packet.readShort();
                // Ignored while no game or board exists yet.
                if (Game.instance != null && Game.instance.getMap() != null) {
                    Game.instance.moveToCell(x, y);
                }
                return true;
            }
            case 771: { // 3/3 视区内的其他玩家: int id, int 宠物 id (-1 无), short x, short y
                Game game = Game.instance;
                if (game == null || game.getMap() == null) {
                    return true;
                }
                Hashtable near = new Hashtable();
                for (int n = packet.readShort(), i = 0; i < n; i++) {
                    Player p = game.findOrCreatePlayer(packet.readInt(), packet.readInt(), false);
                    int x = packet.readShort();
                    int y = packet.readShort();
                    // Every listed player goes into near, even those skipped below, so
                    // removeStalePlayers keeps them.
                    near.put(new Integer(p.getId()), p);
                    if (p == Player.mainPlayer) {
                        continue;
                    }
                    if (!p.getSprite().hasContent()) {
                        continue; // 2/15 还没回来, 下次再放上地图
                    }
                    // Newcomers are placed directly at the cell; players already on the board walk
                    // there instead.
                    if (!game.getMap().hasActor(p.getSprite())) {
                        p.getSprite().placeAt(x, y);
                        game.addPlayerActor(p);
                    } else {
                        p.getSprite().queueMoveTo(x, y);
                    }
                    follow(game, p);
                }
                // The main player is always kept, even when missing from the list.
                near.put(new Integer(Player.mainPlayer.getId()), Player.mainPlayer);
                game.removeStalePlayers(near, false);
                return true;
            }
        }
        return false;
    }

    public final boolean tryHandleDefault(Packet packet) {
        return false;
    }

    /**
     * 进入地图: map 记录, short 地图上的玩家数 (含主角), 每个 int id, int 宠物 id (-1 无), short x, short y,
     * short npc 数, 每个 npc 记录和菜单
     */
    private void enterMap(DataInputStream in) {
        try {
            if (Game.instance != null) {
                // The previous map's board model is dropped from the cache before its Game is
                // disposed.
                ResourceCache.instance.removeModel(Game.instance.getMapName() + ".bord");
                Game.instance.dispose();
            }
            Game.showLoading("");
            Game game = Game.instance = new Game(in);
            // Only ids and cells are read here; the Player objects are resolved in placePlayers
            // once the board exists.
            others = new Player[in.readShort()];
            otherCells = new int[others.length][];
            for (int i = 0; i < others.length; i++) {
                otherCells[i] = new int[] {in.readInt(), in.readInt(), in.readShort(), in.readShort()};
            }
            for (int n = in.readShort(), i = 0; i < n; i++) {
                Npc npc = new Npc(in, "npc");
                npc.loadMenu(in);
                game.addNpc(npc);
            }
            if (game.getMap() == null) {
                // 本机没有这一版的地图: 从缓存、rms、jar 找, 都没有时向资源服务器要, 到了再 lookup(1)
                MainMIDlet.connect(MainMIDlet.resourceConnection);
                Resource board = ResourceCache.instance.loadModel(game.getMapName() + ".bord");
                if (board.isLoading()) {
                    board.attachTo(this);
                    // The map screen is deferred until lookup receives the board.
                    return;
                }
                game.setBoard((TileBoard) board);
            }
            showMap();
        } catch (Exception e) {
            // Any failure is logged and swallowed, and no map screen is shown.
            ConsoleForm.logError("MapController.enterMap", e);
        }
    }

    /** 地图文件从服务器到了 */
    public final Object lookup(int what, Object resource) {
        // Acts only for what 1 while the current game still has no board; it always returns null.
        if (what == 1 && Game.instance != null && Game.instance.getMap() == null) {
            Game.instance.setBoard((TileBoard) resource);
            showMap();
        }
        return null;
    }

    /** 地图界面: 地图画在 "rik" 中, 主角、其他玩家和 npc 放上地图 */
    private void showMap() {
        Game game = Game.instance;
        TileBoard board = game.getMap();
        // The bar images are loaded once, and other players' bars share the same images.
        if (Game.hpBar == null) {
            Game.hpBar = ResourceCache.instance.getModel("ui_hp.cpng").getImage();
            Game.mpBar = ResourceCache.instance.getModel("ui_mp.cpng").getImage();
            Game.expBar = ResourceCache.instance.getModel("ui_exp.cpng").getImage();
            Game.otherHpBar = Game.hpBar;
            Game.otherMpBar = Game.mpBar;
            Game.otherExpBar = Game.expBar;
        }
        Screen risk = GameState.instance.getRiskMenu();
        ActionWidget view = (ActionWidget) risk.findByName("rik");
        view.setListener(1, game);
        MainMIDlet.show(risk);
        UiManager.getCanvas().flush();
        // The viewport takes the view's size after the screen has been shown and the canvas
        // flushed.
        board.setViewportSize(view.width, view.height);
        Player.mainPlayer.getSprite().stopMoving();
        placePlayers(game);
        // placePlayers must run first, because it fills the others array that these loops read.
        for (int i = 0; i < others.length; i++) {
            others[i].getSprite().placeAt(otherCells[i][2], otherCells[i][3]);
        }
        game.restorePlayers();
        for (int i = 0; i < others.length; i++) {
            follow(game, others[i]);
        }
        game.resetFocus();
        board.updateFocusDirection();
    }

    /** 地图已有 board 时才找出 (或建) 地图上的玩家: 换掉宠物要从 board 上拿走旧宠物 */
    private void placePlayers(Game game) {
        Hashtable onMap = new Hashtable();
        for (int i = 0; i < others.length; i++) {
            others[i] = game.findOrCreatePlayer(otherCells[i][0], otherCells[i][1], true);
            onMap.put(new Integer(others[i].getId()), others[i]);
        }
        // onMap holds exactly the players listed for this map and is handed to removeStalePlayers.
        game.removeStalePlayers(onMap, true);
    }

    /** 放出展示的宠物 (地图上的宠物, 13/15 的 spet 到了才有形象) 接在主人的链后, 跟着主人走 */
    static void follow(Game game, Player p) {
        Ghost pet = p.getSecondaryMount();
        // A pet is put on the map and chained to its owner only once its sprite has content.
        if (pet != null && pet.getSprite().hasContent()) {
            game.getMap().addActor(pet.getSprite()); // 收回过的宠物还在主人的链上, 不在地图上
            game.onActorMoved(p.getSprite(), pet.getSprite());
        }
    }

    /** 地图界面的命令: 左软键打开菜单 "menu", 其它交给当前地图 */
    public final boolean invoke(Object command, Object[] args) {
        if (Game.instance == null) {
            return false;
        }
        Screen risk = GameState.instance.getRiskMenu();
        // On the map screen itself, menu opens that screen's menu panel.
        if ("menu".equals(command) && UiManager.getCurrentScreen() == risk) {
            MainMIDlet.show(risk.getPanel("menu"));
            return true;
        }
        Screen screen = UiManager.getCurrentScreen();
        // On the world map screen, the panel's wname label is set to the Game's target name before
        // the panel opens.
        if ("menu".equals(command) && "wmap".equals(screen.name)) {
            // 世界地图: 选中的地图名
            Panel menu = screen.getPanel("menu");
            ((Label) menu.findByName("wname")).setText(Game.instance.getTargetName());
            MainMIDlet.show(menu);
            return true;
        }
        // All other commands, and menu on any other screen, go to the current Game.
        return Game.instance.invoke(command, args);
    }
}
