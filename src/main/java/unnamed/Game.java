/*
 * Runs the in-map game scene and its HUD, the risk minimap screen and the world map. The stream
 * constructor reads the map record, reuses a cached TileBoard only when its version matches, and
 * schedules signals 258, 257 and 259 on WorkerThread.INC_WORKER, which tick() handles: position
 * and viewport upload, chat refresh, and a one-off minimap load. Players and NPCs are kept in
 * Integer-keyed tables through findOrCreatePlayer and addNpc and are mirrored onto the board as
 * actors, and setBoard replays NPCs that arrived before the board. keyEvent and pointerEvent route
 * input by command channel (1 scene, 2 world map, 4 minimap screen) into pathfinding or target
 * selection, and paint draws a layer chosen by part number. dispose cancels the schedules and
 * releases board and minimap.
 */
package unnamed;

import com.ea.product.CommandListener2;
import com.ea.product.MainMIDlet;

import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 游戏场景.
 */
public final class Game implements Task, CommandListener2, Drawable, ModuleNames {
	/**
	 * Shared scene reference: the world map and risk screen buttons register it as their listener,
	 * and tick reads its mapId for the position packet.
	 */
	public static Game instance;

	/**
	 * When non-null, scene-channel key and pointer input is ignored and part-1 painting returns
	 * before drawing anything; showLoading also binds the loading screen's rik button to it on
	 * channel 3.
	 */
	public static Game overlay;

	/**
	 * Connection taken once when the class loads; findOrCreatePlayer sends its player and ghost
	 * detail requests through it.
	 */
	private static Connection2 menuHost = MainMIDlet.connection;

	/**
	 * Base name from the record's mnmp field; an empty string means no minimap, otherwise ".cpng"
	 * is appended when loading.
	 */
	private String miniMapName;

	/**
	 * 小地图.
	 */
	private Resource miniMap;

	/**
	 * 当前地图id.
	 */
	private int mapId;

	/**
	 * Current scene map; stays null until setBoard gets a non-null map, and most methods return
	 * early or skip board calls while it is null.
	 */
	private TileBoard board;

	/**
	 * 世界地图.
	 */
	private TileBoard worldBoard;

	/**
	 * 当前地图名称.
	 */
	private String mapName;

	/**
	 * 地图类型标志.
	 */
	private byte mapFlags;

	/**
	 * 玩家列表.
	 */
	public static Hashtable players = new Hashtable();

	/**
	 * Per-scene player table keyed by Integer id, separate from the static players table; dispose
	 * clears only this one.
	 */
	private Hashtable playersById = new Hashtable();

	/**
	 * NPCs keyed by Integer id, filled even while board is null so setBoard can place them later.
	 */
	private Hashtable npcsById = new Hashtable();

	/**
	 * Minimap marker for NPCs whose icon field is "ques"; loaded lazily by whichever minimap
	 * painter runs first, then reused.
	 */
	private Image quesIcon = null;

	/**
	 * Minimap marker for NPCs whose icon field is "sigh"; loaded lazily like quesIcon.
	 */
	private Image sighIcon = null;

	public static Image headIcon = null;

	public static Image sideIcon = null;

	public static int tileOffsetX;

	public static int tileOffsetY;

	/**
	 * A positive value makes part-1 painting draw the timer slot through GameState.paintTimer.
	 */
	public static short timeLeft = 0;

	/**
	 * 世界地图中的目标元素.
	 */
	private DisplayElement targetElement;

	/**
	 * Pointer animation drawn at the target element's centre on the world map; set in initWorldMap
	 * and cleared by releaseWorld.
	 */
	private Animation shouAnim = null;

	/**
	 * 在小地图上标出的格子坐标,每项为 {x, y}.
	 */
	protected int[][] pendingTargets;

	/**
	 * Last pointer x on the world map; updated on press (index 20) and on each drag step (index
	 * 22), so scrolling uses the per-step delta.
	 */
	private int dragX;

	private int dragY;
	
	private boolean focusLocked;
	
	/**
	 * 点击的目标格子坐标 {x, y}.
	 */
	private int[] pendingTarget;
	
	/**
	 * 固定数值 0.414
	 */
    private static final int FIXED_0_414 = FixedPoint.parse("0.414");

    /**
	 * 固定数值 2.414
	 */
    private static final int FIXED_2_414 = FixedPoint.parse("2.414");

    /**
	 * 固定数值 -0.414
	 */
    private static final int FIXED_NEG_0_414 = FixedPoint.parse("-0.414");
    
    /**
	 * 固定数值 -2.414
	 */
    private static final int FIXED_NEG_2_414 = FixedPoint.parse("-2.414");

	/** 为 0 时绘制状态栏. */
	public static int showAvatar = 0;

	/** 为 0 时绘制右下角小地图. */
	public static int showMinimap = 0;

	/**
	 * Cycles 0, 1, 2 through next/previousFigureMode; mode 2 makes the viewport packet request 0
	 * visible players instead of visiblePlayers.
	 */
	public static int figureMode = 0;

	/**
	 * Cycles 0, 1, 2 with wraparound through next/previousNameMode.
	 */
	public static int nameMode = 0;

	public static int teamRequests = 0;
	
	public static int guildRequests = 0;

	public static int equipViewable = 0;
	
	/**
	 * Player count sent as the last field of the viewport packet, unless figureMode is 2.
	 */
	public static int visiblePlayers = 10;

	public static int reserveCounter = 0;

	/**
	 * Plain NPC icon for the large minimap, loaded lazily in paintMiniMap.
	 */
	private Image npcImage;

	/**
	 * The main player's minimap marker alternates between this image and otherPlayerImage on the
	 * 8-tick blink.
	 */
	private Image playerImage;

	private Image otherPlayerImage;

	/**
	 * Other players' minimap marker alternates between this image and playerImage10 on the same
	 * blink.
	 */
	private Image playerImage00;

	private Image playerImage10;

	/**
	 * Set when the risk screen is entered or refreshed; paintMiniMap writes mapName into the mname
	 * label once the bmap panel exists, then clears the flag.
	 */
	private boolean titlePending = false;

	/**
	 * Status-bar images, cropped to the scaleBar width when drawn; the matching other* images are
	 * used for the active mount's panel.
	 */
	public static Image hpBar = null;
	
	public static Image mpBar = null;
	
	public static Image expBar = null;
	
	
	public static Image otherHpBar = null;
	
	public static Image otherMpBar = null;
	
	public static Image otherExpBar = null;
	
	/**
	 * true is show the mail icon
	 */
	public static boolean showMailIcon = false;
	
	/**
	 * true is show go direction
	 */
	public static boolean showGoIcon = false;

	// 包裹各格的条目都已就绪 (PetPanel 在包裹变动后更新)
	public static boolean slotsReady;
	
	/**
	 * Gate for signal 258: when false, one tick only sets it back to true and sends nothing, which
	 * halves the upload rate while the player moves.
	 */
	private boolean refreshReady = true;
	
	/**
	 * Creates an empty scene with no board, no map record and nothing scheduled, unlike the stream
	 * constructor.
	 */
	public Game() {
	}

	/**
	 * Reads a map GameObject from the stream, keeps id, name, flags and minimap name, and attaches
	 * the cached board only when GameState's stored version for mapName equals the record's mapv.
	 * It then registers repeating signals 258 and 257 and a one-shot 259 on INC_WORKER, all of
	 * which reach tick.
	 */
	public Game(DataInputStream in) {
		GameObject mapData = GameObject.create(in, "map", null);
		mapId = mapData.getId();
		mapName = mapData.getName();
		int mapv = mapData.getInt2("mapv");
		try {
			// On a version mismatch board stays null, so actors wait in the tables until setBoard
			// receives a fresh board.
			if (GameState.instance.getMapVersion(mapName) == mapv) {
				setBoard((TileBoard) ResourceCache.instance.findModel(mapName + ".bord", false));
			}
		} catch (Exception ex) {
			ConsoleForm.logError("RiskScene.setBoard", ex);
		}
		mapFlags = mapData.getByte("mpty");

		miniMapName = mapData.getString2("mnmp");
		WorkerThread.INC_WORKER.scheduleRepeating(this, 258, 6000L, 4000L);
		WorkerThread.INC_WORKER.scheduleRepeating(this, 257, 6000L, 100L);
		WorkerThread.INC_WORKER.scheduleOnce(this, 259, 5000L);
	}

	/**
	 * 设置地图.
	 */
	public final void setBoard(TileBoard map) {
		// Null is ignored. The background is reset before the map is assigned, then every stored
		// NPC goes through addNpc again; this re-puts it under the same key, so no duplicate
		// appears, and adds its sprite to the new board.
		if (map == null) {
			return;
		}
		map.resetBackground(0);
		board = map;
		// 地图文件比 npc 晚到: 已有的 npc 放上去
		for (Enumeration e = npcsById.elements(); e.hasMoreElements();) {
			addNpc((Npc) e.nextElement());
		}
	}

	/**
	 * 得到世界地图中目标名称.
	 */
	public final String getTargetName() {
		// Empty until initWorldMap picks a target, and empty again after releaseWorld.
		if (targetElement == null) {
			return "";
		}
		return targetElement.getName();
	}

	/**
	 * Release resources.
	 */
	public final void releaseWorld() {
		// Textures are released before the board itself. The pointer animation and target are
		// cleared even when no world board exists, so the next initWorldMap starts fresh.
		if (worldBoard != null) {
			worldBoard.releaseTextures();
			worldBoard.release();
			worldBoard = null;
		}
		shouAnim = null;
		targetElement = null;
	}

	/**
	 * 显示加载界面.
	 */
	public static void showLoading(String loadingString) {
		// Static: shows the load screen and binds its rik button to overlay on channel 3, then
		// repaints at once before choosing an animation.
		Screen loadingScreen = UiManager.loadScreen("load", null);
		MainMIDlet.show(loadingScreen);
		ActionWidget button = (ActionWidget) loadingScreen.findByName("rik");
		button.setListener(3, overlay);
		
		UiManager.getCanvas().repaintAll();
		

		String[] types = { "rl_sn_", "rl_ty_", "rl_wj_", "rl_ym_" };

		// Random gender suffix, m or f, used only in the fallback animation name.
		String p = (RectUtil.nextRandom(2) == 1) ? "m" : "f";

		for (int i = 0; i <= 0; i++) {
			ImageWidget anim = (ImageWidget) loadingScreen.findByName("anmt" + 0);
			// A random pooled animation with prefix mt_ is used when one exists. Otherwise the
			// first type plus the suffix is used, e.g. rl_sn_m.anmt, with anchor 2 instead of 0.
			Resource animation = (Animation) ResourceCache.instance.randomPooledModel("mt_");
			if (animation == null) {
				animation = (Animation) ResourceCache.instance.getModel(types[0] + p + ".anmt");
				// The widget gets its own instance set to play once.
				Animation copy = (Animation) animation.createInstance(null, false);
				copy.setLoopCount(1);
				anim.setImage(copy);
				anim.setAnchor(2);
			} else {
				Animation copy = (Animation) animation.createInstance(null, false);
				copy.setLoopCount(1);
				anim.setImage(copy);
				anim.setAnchor(0);
			}
		}

		FlowLayout desc = (FlowLayout) loadingScreen.findByName("_desc");
		// An empty string or a missing _desc label keeps the screen's default text.
		if (!"".equals(loadingString) && desc != null) {
			desc.setText(loadingString);
		}
	}

	/**
	 * 世界地图.
	 */
	public final void initWorldMap() {
		// Shows wmap and binds its rik button to instance on channel 2. It then loads wmap.pack
		// and worldm.bord and sizes the world viewport to the rik widget's width and height.
		Screen worldScreen = MainMIDlet.showScreen("wmap", null);

		ActionWidget button = (ActionWidget) worldScreen.findByName("rik");
		Widget placeholder = button;
		button.setListener(2, instance);

		UiManager.getCanvas().repaintAll();

		ResourceCache.instance.loadPack("wmap.pack");

		try {
			worldBoard = new TileBoard("worldm.bord");
		} catch (Exception e) {
			e.printStackTrace();
		}

		worldBoard.setViewportSize(placeholder.width, placeholder.height);

		shouAnim = (Animation) ResourceCache.instance.getModel("shou.anmt");

		// 找到目标元素
		Vector enpolyLabels = worldBoard.getStaticSprites();
		DisplayElement currentElement;
		for (int i = 0; i < enpolyLabels.size(); i++) {
			currentElement = (DisplayElement) enpolyLabels.elementAt(i);
			if (currentElement.getType() == 0 && mapName.equals(currentElement.getName())) {
				targetElement = currentElement;
				break;
			}
		}

		if (targetElement == null) {
			for (int i = 0; i < enpolyLabels.size(); i++) {
				currentElement = (DisplayElement) enpolyLabels.elementAt(i);
				if (currentElement.getType() == 0 && "普天村".equals(currentElement.getName())) {
					targetElement = currentElement;
					break;
				}
			}
		}

		// Centring on the target gives channel-2 key navigation in keyEvent its starting point.
		worldBoard.centerAt(targetElement.getCenterX(), (targetElement.getCenterY()));
	}

	/**
	 * 填充npc到风险列表.
	 */
	private void spawnNpcs(Widget riskScreen) {
		// Adds each interactable NPC actor to the npcst container as a GameObject with left (its
		// name), mapid, x and y. Actors with no handler, players and ghosts are skipped.
		FlowContainer npcList = (FlowContainer) riskScreen.findByName("npcst");
		npcList.markDirty();

		Vector actors = board.getActors();
		int actorCount = actors.size();

		for (int i = 0; i < actorCount; i++) {
			Owner ai = ((MovableCharacter) actors.elementAt(i)).getAiHandler();
			if (ai == null || ai instanceof Player || (ai instanceof Ghost)) {
				continue;
			}
			Npc npc = (Npc) ai;
			if (npc.isInteractable()) {
				// The sprite position is shifted by the view offset before pixelToTile, the same
				// screen-space form pointerEvent passes for taps.
				int[] coords = board.pixelToTile(npc.getSpriteX() - board.getViewX(), npc.getSpriteY() - board.getViewY());
				GameObject gameObject = new GameObject();
				gameObject.setString("left", npc.getName());
				gameObject.setInt("mapid", mapId);
				gameObject.setInt("x", coords[0]);
				gameObject.setInt("y", coords[1]);
				npcList.addItemByKey(gameObject);
			}
		}
	}

	/**
	 * 切换到风险界面.
	 */
	public final void enterRisk() {
		// Shows the risk menu's bmap panel and binds mrisk on channel 4, which pointerEvent
		// handles as a minimap tap. It then lists the NPCs, starts loading the minimap and sets
		// titlePending so the next minimap paint writes the map name.
		Screen riskScreen = GameState.instance.getRiskMenu();
		Widget riskPanel = riskScreen.getItem("bmap");
		MainMIDlet.show((Screen2) riskPanel);

		ActionWidget backButton = (ActionWidget) riskPanel.findByName("mrisk");
		backButton.setListener(4, instance);

		UiManager.getCanvas().repaintAll();

		spawnNpcs(riskPanel);

		if (!"".equals(miniMapName)) {
			miniMap = ResourceCache.instance.loadModel(miniMapName + ".cpng");
		}
		titlePending = true;
	}

	/**
	 * 风险界面已显示时重新填充.
	 */
	public final void reenterRisk() {
		// Repeats enterRisk's refresh only when bmap exists and is already shown; otherwise it
		// does nothing.
		Screen riskScreen = GameState.instance.getRiskMenu();
		Widget riskPanel = riskScreen.getItem("bmap");
		if (riskPanel != null && riskPanel.isShown()) {
			ActionWidget backButton = (ActionWidget) riskPanel.findByName("mrisk");
			backButton.setListener(4, instance);

			UiManager.getCanvas().repaintAll();

			spawnNpcs(riskPanel);

			if (!"".equals(miniMapName)) {
				miniMap = ResourceCache.instance.loadModel(miniMapName + ".cpng");
			}
			titlePending = true;
		}
	}

	/**
	 * 清理小地图资源.
	 */
	public final void releaseMiniMap() {
		// Removes the cache entry by name and clears the field; both minimap painters then skip
		// drawing until it is loaded again.
		if (miniMap != null) {
			ResourceCache.instance.removeModel(miniMap.name);
			miniMap = null;
		}
	}

	public final int getMapId() {
		return mapId;
	}

	public final String getMapName() {
		return mapName;
	}

	public final TileBoard getMap() {
		return board;
	}

	public final boolean hasMapFlag8() {
		// Tests the bit of value 8 in mpty: e.g. 0x0C returns true and 0x04 returns false.
		if ((mapFlags & 8) == 8) {
			return true;
		}
		return false;
	}

	public final void addPlayerActor(Player player) {
		// Ignored while board is null; unlike addNpc, the player is not recorded in any table
		// here.
		if (board == null) {
			return;
		}
		board.addActor(player.getSprite());
	}

	public final void addNpc(Npc npc) {
		// The NPC is recorded before the board check so setBoard can replay it. If the board's
		// layer-2 cell at the NPC's mapx/mapy holds a MovableCharacter with no handler, that
		// figure becomes the NPC's sprite before the sprite is added as an actor.
		npcsById.put(new Integer(npc.getId()), npc);
		if (board == null) {
			return;
		}
		// 地图文件在 npc 的格子上摆的人物就是它的身体: 交给 npc 管
		Tile figure = board.getCell(npc.getInt2("mapx"), npc.getInt2("mapy"), 2);
		// A figure already bound to a handler is left alone, so replaying the same NPC does not
		// rebind it.
		if (figure instanceof MovableCharacter && ((MovableCharacter) figure).getAiHandler() == null) {
			((MovableCharacter) figure).setAiHandler(npc);
			npc.setSprite((MovableCharacter) figure);
		}
		board.addActor(npc.getSprite());
	}

	public final void removeNpc(int npcId) {
		// Unknown ids are ignored; the sprite is taken off the board only when a board is
		// attached.
		Npc npcActor = (Npc) npcsById.get(new Integer(npcId));
		if (npcActor != null) {
			npcsById.remove(new Integer(npcId));
			if (board != null) {
				board.removeActor(npcActor.getSprite());
			}
		}
	}

	public final Npc getNpc(int npcId) {
		Npc npcActor = (Npc) npcsById.get(new Integer(npcId));
		return npcActor;
	}

	public final void restorePlayers() {
		// Copies every player in the static table into playersById and adds its sprite, plus any
		// secondary mount's sprite, to the board, which must be non-null here.
		Enumeration tmpEnum = players.elements();
		Player tmpPlayer = null;
		while (tmpEnum.hasMoreElements()) {
			tmpPlayer = (Player) tmpEnum.nextElement();
			playersById.put(new Integer(tmpPlayer.getId()), tmpPlayer);
			board.addActor(tmpPlayer.getSprite());
			Ghost ghost = tmpPlayer.getSecondaryMount();
			if (ghost != null) {
				board.addActor(ghost.getSprite());
			}
		}
	}

	public final void onActorMoved(MovableCharacter oldObject, MovableCharacter newObject) {
		// Links newObject after oldObject unless already linked, and refocuses the camera when it
		// is the main player's sprite. A sprite on the board more than one tile away on either
		// axis snaps to oldObject's tile, e.g. old (5,5) and new (7,5) moves it to (5,5).
		if (!oldObject.containsNode(newObject)) {
			oldObject.insertAfter(newObject);
		}
		if (newObject == Player.mainPlayer.getSprite()) {
			resetFocus();
		}
		if (board.hasActor(newObject) && (Math.abs(oldObject.getTileX() - newObject.getTileX()) > 1 || Math.abs(oldObject.getTileY() - newObject.getTileY()) > 1)) {
			newObject.placeAt(oldObject.getTileX(), oldObject.getTileY());
		}
	}

	/**
	 * 查找或者添加一个玩家.
	 */
	public final Player findOrCreatePlayer(int playerId, int ghostId, boolean isGlobal) {
		// Looks up the main player first, then playersById. A miss creates a Player holding only
		// its id and sends a non-blocking packet (2,15) whose reply goes to that player. The
		// result is always put in playersById, and also in the static table when isGlobal is set.
		Player player = null;
		Ghost ghost = null;
		Hashtable localePlayers = playersById;

		if (Player.mainPlayer.getId() == playerId) {
			player = Player.mainPlayer;
			ghost = player.getSecondaryMount();
		}
		if (player == null) {
			player = (Player) localePlayers.get(new Integer(playerId));
			if (player != null) {
				ghost = player.getSecondaryMount();
			}
		}

		if (player == null) {
			player = new Player();
			player.setInt("id", playerId);
			Packet reader = menuHost.createPacket((byte) 2, (byte) 15).writeInt(playerId);
			reader.interceptor = player;
			reader.setBlocking(false).send();
		}

		localePlayers.put(new Integer(player.getId()), player);

		if (isGlobal) {
			players.put( new Integer(player.getId()), player);
		}

		// A ghostId of -1 detaches any mount and takes its sprite off the board.
		if (ghostId == -1) {
			if (player.getSecondaryMount() != null) {
				board.removeActor(player.getSecondaryMount().getSprite());
			}
			player.setSecondaryMount((Ghost) null);
		} else {
			// A missing ghost or one with another id is replaced by a new Ghost, and its details
			// are requested with packet (13,15); the old sprite is removed only when a board
			// exists.
			if (ghost == null || ghost.getId() != ghostId) {
				if (ghost != null && board != null) {
					board.removeActor(ghost.getSprite());
				}
				Ghost newGhost = new Ghost();
				// No request is sent if the new Ghost already reports the wanted id.
				if (newGhost.getId() != ghostId) {
					newGhost.setInt("id", ghostId);
					player.setSecondaryMount(newGhost);
					Packet ghostReader = menuHost.createPacket((byte) 13, (byte) 15).writeInt(ghostId);
					ghostReader.interceptor = newGhost;
					ghostReader.setBlocking(false).send();
				}
			}
		}
		return player;
	}

	/**
	 * 移除不在当前列表中的玩家.
	 * 
	 * @param currentPlayers 当前有效的玩家列表
	 * @param isGlobal 是否是使用的全局玩家列表
	 */
	public final void removeStalePlayers(Hashtable currentPlayers, boolean isGlobal) {
		// Walks the keys and values enumerations in step and removes each entry whose player id is
		// absent from currentPlayers. For the scene table, the player's sprite (unless it is the
		// main player) and any mount sprite are stepped first.
		Hashtable localPlayers;
		if (isGlobal) {
			localPlayers = players;
		} else {
			localPlayers = playersById;
		}

		Enumeration keysEmu = localPlayers.keys();
		Enumeration elementsEmu = localPlayers.elements();
		while (keysEmu.hasMoreElements()) {
			Integer playerId = (Integer) keysEmu.nextElement();
			Player tmpPlayer = (Player) elementsEmu.nextElement();
			Player cachedPlayer = (Player) currentPlayers.get(new Integer(tmpPlayer.getId()));
			if (cachedPlayer == null) {
				if (!isGlobal) {
					if (tmpPlayer != Player.mainPlayer) {
						tmpPlayer.stepSprite();
					}
					if (tmpPlayer.getSecondaryMount() != null) {
						tmpPlayer.getSecondaryMount().stepSprite();
					}
				}
				localPlayers.remove(playerId);
			}
		}
	}

	/**
	 * 清理玩家缓存列表.
	 * 
	 * @param isGlobal 是否处理全局列表
	 */
	public final void clearPlayers(boolean isGlobal) {
		if (isGlobal) {
			players.clear();
		} else {
			playersById.clear();
		}
	}

	/**
	 * 重置视区焦点到主角.
	 */
	public final void resetFocus() {
		// Also clears focusLocked; the camera call is skipped when there is no main player.
		focusLocked = false;
		if (Player.mainPlayer != null) {
			Player.mainPlayer.focusCamera();
		}
	}

	/**
	 * 按键事件.
	 */
    public final boolean keyEvent(int command, byte c_index, int c_value) {
        
        // Channel 1 steers the main player when no overlay is up, and channel 2 moves the
        // world-map target. c_value carries key bits where 1/2048, 2/131072, 4/8192 and 8/32768
        // pair into directions 1, 2, 4 and 8. Index 10 turns a key into movement and index 11
        // handles the release. The method always returns false.
        switch (command) {
	        case 1:
			{
				if (overlay == null) {
		            switch (c_index) {
		                // 方向键移动
					    case 10:
					    {
							if(Player.mainPlayer.isControllable()) {
								int direction = -1;
		                    	// 换算成方向 1,2,4,8
		                    	switch(c_value) {
		                    		case 1:
		                    		case 2048:
		                    			{
		                    				direction = 1;
		                    				break;
		                    			}
		                    		case 2:
		                    		case 131072:
		                    			{
		                    				direction = 2;
		                    				break;
		                    			}
		                    		case 4:
		                    		case 8192:
		                    			{
		                    				direction = 4;
		                    				break;
		                    			}
		                    		case 8:
		                    		case 32768:
		                    			{
		                    				direction = 8;
		                    				break;
		                    			}
		                    		default:
		                    			return false;
		                    	}
		                    	
		                    	// Under status A the key is consumed without changing direction.
		                    	if (Player.mainPlayer.isStatusA()) {
									break;
								}

		                    	// Status B is cleared and any saved move dropped, so the key
		                    	// overrides the walk in progress.
		                    	if (Player.mainPlayer.isStatusB()) {
									Player.mainPlayer.setStatusB((byte)0);
								}
		                    	Player.mainPlayer.getSprite().clearSavedMove();
		                    	
		                    	// Action 6 takes the direction at once; any other action stores it
		                    	// as pending on the sprite.
		                    	if (Player.mainPlayer.getSprite().getAction() == 6) {
									Player.mainPlayer.getSprite().setDirection((byte)direction);
								} else {
									Player.mainPlayer.getSprite().setPendingDir((byte)direction);
								}
							}
					    	break;
					    }
					    // 取消
					    case 11:
					    {
							// The release is ignored only when status C and status B are both set.
							if(!Player.mainPlayer.isStatusC() || !Player.mainPlayer.isStatusB()) {
								if(Player.mainPlayer.isControllable()) {
									// 松开方向键 (或 2 4 6 8) 时主角站定; 确定键按下的寻路不停
									if ((c_value & (1 | 2 | 4 | 8 | 2048 | 8192 | 32768 | 131072)) != 0) {
										GameState.clearPath();
									}
									resetFocus();
								}
	                        }
					    	break;
					    }
		            }
				}
				break;
			}
		    case 2:
			{
	            switch (c_index) {
				    case 10:
						{
							// Among type-0 world sprites, picks the one with the smallest
							// Manhattan distance from the current target that lies strictly in the
							// pressed direction; key 1 keeps smaller y. E.g. target (100,100) with
							// key 8 and candidates (130,90) and (160,100) at distances 40 and 60
							// picks (130,90).
							Vector vector = worldBoard.getStaticSprites();
							// 当前目标的坐标
							int current_x = targetElement.getCenterX();
							int current_y = targetElement.getCenterY();
							  
							// 在按键方向上找最近的实体
							DisplayElement nearestEntity = null;
					        for (int i = 0; i < vector.size(); i++) {
					        	DisplayElement tmpEntity = (DisplayElement) vector.elementAt(i);
					        	if (tmpEntity.getType() != 0) {
					        		continue;
					        	}
					        	int center_x = tmpEntity.getCenterX();
								int center_y = tmpEntity.getCenterY();
					        	
					        	// 是否在按键方向上
					        	boolean needVerify = true;
								if ((c_value == 8 || c_value == 32768) && center_x <= current_x) {
									needVerify = false;
								}
								if ((c_value == 4 || c_value == 8192) && center_x >= current_x) {
									needVerify = false;
								}
								if ((c_value == 1 || c_value == 2048) && center_y >= current_y) {
									needVerify = false;
								}
								if ((c_value == 2 || c_value == 131072) && center_y <= current_y) {
									needVerify = false;
								}
					        	
					        	if (needVerify) {
					        		if (nearestEntity == null) {
					        			nearestEntity = tmpEntity;
					        			continue;
					        		}
						        	// 与当前目标的距离
						        	int preF = Math.abs(nearestEntity.getCenterX() - current_x) + Math.abs(nearestEntity.getCenterY() - current_y);
						        	int preC = Math.abs(tmpEntity.getCenterX() - current_x) + Math.abs(tmpEntity.getCenterY() - current_y);
						        	
						        	DisplayElement greaterE = null;
						        	// Only a strictly smaller distance replaces the best, so on a
						        	// tie the earlier sprite in the list is kept.
						        	if (preC < preF) {
						        		greaterE = tmpEntity;
						        	}
						        	if (greaterE != null) {
										nearestEntity = greaterE;
									}
					        	}
					        }

					        // With no candidate the target stays, and the view is recentred
					        // anyway.
					        if (nearestEntity != null) {
								targetElement = nearestEntity;
							}
					        worldBoard.centerAt(targetElement.getCenterX(), (targetElement.getCenterY()));

					        // With c_value 16 no direction test excludes anything, so the nearest
					        // type-0 sprite is chosen (the current target itself at distance 0 if
					        // it is listed) before the menu command is sent.
					        switch (c_value) {
		                        case 16:
		                        {
		                        	UiManager.handleCommand(new Command2("menu"));
		                        	break;
		                        }
					        }
						}
						break;
			    }
				break;
			}
		}
		return false;
	}
    
    /**
	 * 移动主角到指定格子.
	 */
    public final void moveToCell(int x, int y) {
    	
    	// Ignored under status A. When the sprite is not fresh, findPath runs on the caller's
    	// thread; when fresh, a Runnable2 holding this scene and the cell runs on a new thread.
    	if(Player.mainPlayer.isStatusA()) {
			return;
		}
    	
		if(!Player.mainPlayer.getSprite().isFresh()) {
			Player.mainPlayer.getSprite().findPath(x, y);
		} else {
			// 在线程中寻路
			new Thread(new Runnable2(this, x, y)).start();
		}
    	
    }
    
    /**
     * 触屏事件.
     */
    public final boolean pointerEvent(int command, byte c_index, int c_x, int c_y) {
		// On channel 1, taps check the HUD buttons in a fixed order (minimap, guide, role info,
		// pet, modal panel, go) and return true on the first hit; any other tap becomes a walk
		// target. Channel 2 handles world-map click, press and drag, and channel 4 turns a tap on
		// the centred minimap into a map cell.
		switch (command) {
			case 1:
			{
				if (overlay == null) {
					switch(c_index) {
						case 21:
						case 23: {
							if(GameState.instance.miniMapButton != null && RectUtil.containsPoint(c_x, c_y, GameState.instance.miniMapButton.getAbsoluteLeft(), GameState.instance.miniMapButton.getAbsoluteTop(), GameState.instance.miniMapButton.width, GameState.instance.miniMapButton.height)) {
								UiManager.handleCommand(new Command2("minico"));
								return true;
							}
							if(GameState.instance.guideButton != null && GameState.instance.guideButton.isVisible() && RectUtil.containsPoint(c_x, c_y, GameState.instance.guideButton.getAbsoluteLeft(), GameState.instance.guideButton.getAbsoluteTop(), GameState.instance.guideButton.width, GameState.instance.guideButton.height)) {
								GameState.instance.guideButton.runAction(16); // 它的命令 go(guid2) 开始指引
								return true;
							}
							if(GameState.instance.roleInfoButton != null && RectUtil.containsPoint(c_x, c_y, GameState.instance.roleInfoButton.getAbsoluteLeft(), GameState.instance.roleInfoButton.getAbsoluteTop(), GameState.instance.roleInfoButton.width, GameState.instance.roleInfoButton.height)) {
								UiManager.handleCommand(UiManager.parseCommand("go(rlif)", (Widget)null));
								return true;
							}
							// 宠物信息
							if(GameState.instance.petButton != null && RectUtil.containsPoint(c_x, c_y, GameState.instance.petButton.getAbsoluteLeft(), GameState.instance.petButton.getAbsoluteTop(), GameState.instance.petButton.width, GameState.instance.petButton.height)
									&& Player.mainPlayer != null && Player.mainPlayer.getActiveMount() != null) {
								PetController.instance.openPetList("normal", Player.mainPlayer.getActiveMount());
								return true;
							}
							// Taps inside a shown modal panel are swallowed so they do not walk
							// the player.
							if(GameState.instance.modalPanel != null && GameState.instance.modalPanel.isShown() && RectUtil.containsPoint(c_x, c_y, GameState.instance.modalPanel.getAbsoluteLeft(), GameState.instance.modalPanel.getAbsoluteTop(), GameState.instance.modalPanel.width, GameState.instance.modalPanel.height)) {
								return true;
							}
							if(showGoIcon && GameState.instance.goButton != null && RectUtil.containsPoint(c_x, c_y, GameState.instance.goButton.getAbsoluteLeft(), GameState.instance.goButton.getAbsoluteTop(), GameState.instance.goButton.width, GameState.instance.goButton.height)) {
								UiManager.handleCommand(UiManager.parseCommand("go(rlpg)", (Widget)null));
								return true;
							}
	                        if(Player.mainPlayer.isControllable()) {
								int[] coords = null;
								// Tapping an NPC walks to that NPC's own tile (col, row) instead
								// of the tapped pixel's tile.
								MovableCharacter clickedActor = board.findActorAt(c_x, c_y);
								Npc npc;
								if(clickedActor != null && (npc = (Npc)clickedActor.getAiHandler()) != null && npc != Player.mainPlayer && !(npc instanceof Player) && !(npc instanceof Ghost)) {
									coords = new int[] {clickedActor.col, clickedActor.row};
								}
								if(coords == null) {
									coords = board.pixelToTile(c_x, c_y);
								}
	
								// Open windows close before the new walk target is set.
								GameState.clearWindows();
								
								// pendingTarget drives the animated target marker in paint until
								// the main sprite is fresh again.
								pendingTarget = coords;
								Player.mainPlayer.getSprite().clearSavedMove();
								moveToCell(coords[0], coords[1]);
	                        }
						}
					}
				}
				break;
			}
			case 2:
		    {
		    	switch (c_index) {
		            // 单击屏幕  ->  地图焦点切换
		            case 21:
		            {
		            	// Only a click on a sprite changes the target and opens the menu; a click
		            	// on empty map does nothing.
		            	DisplayElement clickedSprite = worldBoard.findSpriteAt(c_x, c_y);
	                    if (clickedSprite != null) {
	                    	targetElement = clickedSprite;
		                    UiManager.handleCommand(new Command2("menu"));
	                    }
		            	break;
		            }
		            // 按下屏幕	->	记录当前点下的坐标
		            case 20:
		            {
			        	dragX = c_x;
			        	dragY = c_y;
		            	break;
		            }
		            // 拖动屏幕
		            case 22:
		            {
	                    // The view moves against the finger: a drag of 12 px to the right lowers
	                    // view x by 12.
	                    int dX = c_x - dragX;
	                    int dY = c_y - dragY;
	                    dragX = c_x;
	                    dragY = c_y;

	                    worldBoard.scrollTo(worldBoard.getViewX() - dX, worldBoard.getViewY() - dY);
		            	break;
		            }
		    	}
		    	break;
		    }
			case 4:
			{
				switch(c_index) {
					// 点击小地图 -> 主角移动到该处
					case 21:
					{
						Screen riskScreen = GameState.instance.getRiskMenu();
						Widget riskPanel = riskScreen.getItem("bmap");
						if (riskPanel == null || miniMap == null || miniMap.isLoading() || board == null || !Player.mainPlayer.isControllable()) {
							break;
						}
						int mw = miniMap.getImage().getWidth();
						int mh = miniMap.getImage().getHeight();
						// The minimap is centred in a 300 by 300 area, e.g. a 200x150 image sits
						// at (50,75).
						int mx = (300 - mw) >> 1;
						int my = (300 - mh) >> 1;
						int bx = board.pixelWidth;
						int by = board.pixelHeight;
						if (RectUtil.containsPoint(c_x, c_y, mx, my, mw, mh)) {
							// 计算点中坐标
							int x = ((c_x - mx) * bx / mw) - board.getViewX();
							int y = ((c_y - my) * by / mh) - board.getViewY();
							int[] coords;
							// 移动到选择的坐标
							coords = board.pixelToTile(x, y);
							
							Player.mainPlayer.getSprite().clearSavedMove();
	                        moveToCell(coords[0], coords[1]);
						}
						break;
					}
				}
				break;
			}
		}
		return false;
	}

	/**
	 * 重新绘制.
	 */
	public final void paint(int part, Graphics _g, int w, int h) {
		// Part 1 draws the scene, HUD, chat and markers; part 4 draws the large minimap; part 2
		// draws the world map; part 3 draws nothing.
		Graphics g = _g;
		
		g.setFont(Constants.defaultFont);

		switch (part) {
			/**
			 * 渲染部分.
			 */
			case 1: {
				// Neither the scene, the HUD nor chat is drawn while an overlay is present.
				if (overlay != null) {
					return;
				}
				
				if (board != null) {
					board.paint(g);
				}
				if (showAvatar == 0) {
					// Status panels are drawn when the status bar is visible or the main sprite is
					// fresh.
					if (Player.mainPlayer != null && (MainMIDlet.isStatusVisible() || Player.mainPlayer.getSprite().isFresh())) {
						if (GameState.instance.playerPanel != null) {
							GameState.instance.playerPanel.paintIfVisible(g);
							if (Player.mainPlayer != null) {
								
								if(Player.mainPlayer.headImage != null) {
									GraphicsUtil.drawImage(g, Player.mainPlayer.headImage, 0, GameState.instance.playerIconSlot.getAbsoluteLeft() + (GameState.instance.playerIconSlot.width >> 1), GameState.instance.playerIconSlot.getAbsoluteTop() + (GameState.instance.playerIconSlot.height >> 1), 3);
								}
								
								// hp
								int width = GameState.instance.playerHpBar.width;
								int x = Player.mainPlayer.getHp();
								int y = Player.mainPlayer.getMaxHp();
								// scaleBar gives the width of the slice, and drawing the region
								// from x 0 crops the bar image from its left edge.
								int cellWidth = scaleBar(x, y, width);
								GraphicsUtil.drawImageRegion(g, hpBar, 0, 0, cellWidth, hpBar.getHeight(), 0, GameState.instance.playerHpBar.getAbsoluteLeft(), GameState.instance.playerHpBar.getAbsoluteTop(),
										20);
								
								// mp
								width = GameState.instance.playerMpBar.width;
								x = Player.mainPlayer.getMp();
								y = Player.mainPlayer.getMaxMp();
								cellWidth = scaleBar(x, y, width);
								GraphicsUtil.drawImageRegion(g, mpBar, 0, 0, cellWidth, mpBar.getHeight(), 0, GameState.instance.playerMpBar.getAbsoluteLeft(), GameState.instance.playerMpBar.getAbsoluteTop(),
										20);
								
								// exp
								width = GameState.instance.playerExpBar.width;
								long x2 = Player.mainPlayer.getExp();
								long y2 = Player.mainPlayer.getMaxExp();
								cellWidth = scaleBar(x2, y2, width);
								GraphicsUtil.drawImageRegion(g, expBar, 0, 0, cellWidth, expBar.getHeight(), 0, GameState.instance.playerExpBar.getAbsoluteLeft(), GameState.instance.playerExpBar.getAbsoluteTop(),
										20);
								
								BitmapFont font = ((Label) GameState.instance.playerLevelLabel).getRenderer();
								if(font != null) {
									font.drawAligned(g, Player.mainPlayer.getGrade2() + "", GameState.instance.playerLevelLabel.getAbsoluteLeft() + (GameState.instance.playerLevelLabel.width >> 1), GameState.instance.playerLevelLabel.getAbsoluteTop() + (GameState.instance.playerLevelLabel.height >> 1), 3);
								}
								// Effect icons use panel-relative positions, so the origin moves
								// to the panel and is moved back afterwards.
								if(Player.mainPlayer.getEffectCount() > 0) {
									int x_ = GameState.instance.playerPanel.getAbsoluteLeft();
									int y_ = GameState.instance.playerPanel.getAbsoluteTop();
									g.translate(x_, y_);
									if(GameState.instance.playerStatusIcon != null) {
										GameState.instance.playerStatusIcon.paintIfVisible(g);
									}
									if(GameState.instance.playerStatusBlink != null) {
										// (tickCount >> 3) & 1 flips every 8 ticks, making the
										// low-HP blink; the same test drives the mail, go and
										// minimap blinks.
										if(Player.mainPlayer.isLowHp() && ((WorkerThread.INC_WORKER.tickCount >> 3) & 1) == 1) {
											GameState.instance.playerStatusBlink.paintIfVisible(g);
										}
									}
									g.translate(-x_,  -y_);
								}
							}
						}
						if(Player.mainPlayer.getActiveMount() != null) {
							Ghost mainPlayer = Player.mainPlayer.getActiveMount();
							if(GameState.instance.petPanel != null) {
								GameState.instance.petPanel.paintIfVisible(g);
								
								// hp
								int width = GameState.instance.petHpBar.width;
								int x = mainPlayer.getHp();
								int y = mainPlayer.getMaxHp();
								int cellWidth = scaleBar(x, y, width);
								GraphicsUtil.drawImageRegion(g, otherHpBar, 0, 0, cellWidth, otherHpBar.getHeight(), 0, GameState.instance.petHpBar.getAbsoluteLeft(), GameState.instance.petHpBar.getAbsoluteTop(),
										20);
								
								// mp
								width = GameState.instance.petMpBar.width;
								x = mainPlayer.getMp();
								y = mainPlayer.getMaxMp();
								cellWidth = scaleBar(x, y, width);
								GraphicsUtil.drawImageRegion(g, otherMpBar, 0, 0, cellWidth, otherMpBar.getHeight(), 0, GameState.instance.petMpBar.getAbsoluteLeft(), GameState.instance.petMpBar.getAbsoluteTop(),
										20);
								
								// exp
								width = GameState.instance.petExpBar.width;
								long x2 = mainPlayer.getExp();
								long y2 = mainPlayer.getMaxExp();
								cellWidth = scaleBar(x2, y2, width);
								GraphicsUtil.drawImageRegion(g, otherExpBar, 0, 0, cellWidth, otherExpBar.getHeight(), 0, GameState.instance.petExpBar.getAbsoluteLeft(), GameState.instance.petExpBar.getAbsoluteTop(),
										20);
								BitmapFont font = ((Label) GameState.instance.petLevelLabel).getRenderer();
								if(font != null) {
									font.drawAligned(g, mainPlayer.getGrade2() + "", GameState.instance.petLevelLabel.getAbsoluteLeft() + (GameState.instance.petLevelLabel.width >> 1), GameState.instance.petLevelLabel.getAbsoluteTop() + (GameState.instance.petLevelLabel.height >> 1), 3);
								}
								if(mainPlayer.getEffectCount() > 0) {
									int x_ = GameState.instance.petPanel.getAbsoluteLeft();
									int y_ = GameState.instance.petPanel.getAbsoluteTop();
									g.translate(x_, y_);
									if(GameState.instance.petStatusIcon != null) {
										GameState.instance.petStatusIcon.paintIfVisible(g);
									}
									if(GameState.instance.petStatusBlink != null) {
										if(Player.mainPlayer.isLowHp() && ((WorkerThread.INC_WORKER.tickCount >> 3) & 1) == 1) {
											GameState.instance.petStatusBlink.paintIfVisible(g);
										}
									}
									g.translate(-x_,  -y_);
								}
							}
						}
					}
				}
				if (showMailIcon && ((WorkerThread.INC_WORKER.tickCount >> 3) & 1) == 1) {
					Image bigMail = MailController.loadIcon((byte) 0).getImage();
					GraphicsUtil.drawImage(g, bigMail, 0, GameState.instance.mailSlot.getAbsoluteLeft(), GameState.instance.mailSlot.getAbsoluteTop(), 20);
				}
				if (showGoIcon && ((WorkerThread.INC_WORKER.tickCount >> 3) & 1) == 1) {
					GraphicsUtil.drawImage(g, GameState.instance.goIcon, 0, GameState.instance.goButton.getAbsoluteLeft(), GameState.instance.goButton.getAbsoluteTop(), 20);
				}
				
				if (showMinimap == 0) {
					paintCompactMap(_g);
				}
				
				if(GameState.instance.miniMapButton != null) {
					GameState.instance.miniMapButton.paintIfVisible(g);
				}
				// 新手指引的按钮: 指引状态为 0 时显示 (2/-16)
				if(GameState.instance.guideButton != null) {
					GameState.instance.guideButton.paintIfVisible(g);
				}
				
				// The player level label's bitmap font is reused for the coordinate readout.
				BitmapFont font = ((Label)GameState.instance.playerLevelLabel).getRenderer();
				if(Player.mainPlayer != null && font != null && GameState.instance.coordinateLabel != null) {
					int tmpX = GameState.instance.coordinateLabel.getAbsoluteLeft() + GameState.instance.coordinateLabel.width;
					int tmpY = GameState.instance.coordinateLabel.getAbsoluteTop();
					// Column and row are joined by a full-width dot and right-aligned at the
					// label's right edge.
					font.drawAligned(g, Player.mainPlayer.getSprite().col + "．" + Player.mainPlayer.getSprite().row, tmpX, tmpY, 24);
				}
				
				if(GameState.instance.mapNameLabel != null) {
					GraphicsUtil.drawText(g, mapName, GameState.instance.mapNameLabel.getAbsoluteLeft() + GameState.instance.mapNameLabel.width, GameState.instance.mapNameLabel.getAbsoluteTop(), 24, 0, 0xFFFFFF,  40);
				}
				// Pending refresh work runs each frame before chat and markers are drawn.
				GameState.refreshPending();
				paintChat(_g);
				
				// The marker is drawn at the tapped tile and advanced one frame per paint; once
				// the sprite is fresh the target is dropped.
				if (GameState.instance.targetMarker != null && pendingTarget != null) {
					int[] xy = board.tileToPixel(pendingTarget[0], pendingTarget[1]);
					GameState.instance.targetMarker.paint(_g, xy[0], xy[1]);
					GameState.instance.targetMarker.nextFrame();
					if(Player.mainPlayer.getSprite().isFresh()) {
						pendingTarget = null;
					}
				}
				
				if(GameState.instance.timerSlot != null && timeLeft > 0) {
					GameState.instance.paintTimer(_g);
				}
				
				break;
			}
			/**
			 * 小地图部分.
			 */
			case 4: {
				paintMiniMap(_g);
				break;
			}
			/**
			 * 世界地图
			 */
			case 2: {
				if (worldBoard != null) {
					worldBoard.paint(g);

					if (shouAnim != null) {
						// The target centre is in map coordinates, so the origin shifts by minus
						// the view offset and is restored before the next frame step.
						g.translate(-worldBoard.getViewX(), -worldBoard.getViewY());
						shouAnim.paint(g, targetElement.getCenterX(), (targetElement.getCenterY()));
						g.translate(worldBoard.getViewX(), worldBoard.getViewY());
						shouAnim.nextFrame();
					}
				}
				break;
			}
			case 3: {
				break;
			}
		}
	}
	
	public static void paintChat(Graphics _g) {
		// Uses the large system font for chat and skips the task and top areas while a battle
		// scene is current, then restores the default font.
		if(ChatPanel.instance != null) {
			_g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE));
			
			ChatPanel.instance.paintCast(_g);
			if(BattleScene.current == null) {
				ChatPanel.instance.paintTask(_g);
				ChatPanel.instance.paintTop(_g);
			}
			ChatPanel.instance.paintMap(_g);
			
			_g.setFont(Constants.defaultFont);
		}
	}
	
	
	private void paintMiniMap(Graphics _g) {
		// Draws the minimap centred in 300x300 with NPC icons, a blinking marker for every player
		// in the static table, and red 2x2 dots for pendingTargets. Positions scale as x*mw/bx+mx:
		// sprite x 1600 on a 3200-wide map with a 200-wide image at mx 50 lands at 150.
		if (miniMap != null && !miniMap.isLoading() && board != null) {
			int mw = miniMap.getImage().getWidth();
			int mh = miniMap.getImage().getHeight();
			int mx = (300 - mw) >> 1;
			int my = (300 - mh) >> 1;
			int bx = board.pixelWidth;
			int by = board.pixelHeight;

			if (titlePending) {
				Screen riskScreen = GameState.instance.getRiskMenu();
				Screen2 riskPanel = (Screen2) riskScreen.getItem("bmap");
				if (riskPanel != null) {
					Label labelWidget = (Label) riskPanel.findByName("mname");
					labelWidget.setText(mapName);
					titlePending = false;
				}
			}

			GraphicsUtil.drawImage(_g, miniMap.getImage(), 0, mx, my, 20);
			// Draw border
			_g.setColor( 0x01454E);
			_g.drawRect(mx, my, mw - 1, mh);

			// Icons are fetched only once and then cached in fields.
			if (quesIcon == null) {
				quesIcon = ResourceCache.instance.getModel("ui_s_00.cpng").getImage();
			}
			if (sighIcon == null) {
				sighIcon = ResourceCache.instance.getModel("ui_s_01.cpng").getImage();
			}

			if (npcImage == null) {
				npcImage = ResourceCache.instance.getModel("ui_s_npc.cpng").getImage();
			}

			if (playerImage == null) {
				playerImage = ResourceCache.instance.getModel("ui_s_p0.cpng").getImage();
			}
			if (otherPlayerImage == null) {
				otherPlayerImage = ResourceCache.instance.getModel("ui_s_p1.cpng").getImage();
			}

			if (playerImage00 == null) {
				playerImage00 = ResourceCache.instance.getModel("ui_s_p00.cpng").getImage();
			}
			if (playerImage10 == null) {
				playerImage10 = ResourceCache.instance.getModel("ui_s_p10.cpng").getImage();
			}

			Npc actor;
			Vector actors = board.getActors();
			int actorCount = actors.size();
			for (int i = 0; i < actorCount; i++) {
				Owner ai = ((MovableCharacter) actors.elementAt(i)).getAiHandler();
				if (ai == null || ai instanceof Player || (ai instanceof Ghost)) {
					continue;
				}
				actor = (Npc) ai;
				if (actor.isInteractable()) {
					int mNpcX = actor.getSpriteX() * mw / bx + mx;
					int mNpcY = actor.getSpriteY() * mh / by + my;
					String icon = actor.getString2("icon");
					if ("ques".equals(icon)) {
						GraphicsUtil.drawImage(_g, quesIcon, 0, mNpcX, mNpcY, 3);
					} else if ("sigh".equals(icon)) {
						GraphicsUtil.drawImage(_g, sighIcon, 0, mNpcX, mNpcY, 3);
					} else {
						// 普通npc图标
						GraphicsUtil.drawImage(_g, npcImage, 0, mNpcX, mNpcY, 3);
					}
				}
			}

			Player tmpPlayer;

			Enumeration mgPlayersEnums = players.elements();
			while (mgPlayersEnums.hasMoreElements()) {
				tmpPlayer = (Player) mgPlayersEnums.nextElement();

				int playerX = tmpPlayer.getSpriteX() * mw / bx + mx;
				int playerY = tmpPlayer.getSpriteY() * mh / by + my;
				boolean isCurrentPlayer = tmpPlayer == Player.mainPlayer;
				// The blink swaps both marker pairs at once, so the main player and other players
				// keep distinct images in each phase.
				if (((WorkerThread.INC_WORKER.tickCount >> 3) & 1) == 1) {
					GraphicsUtil.drawImage(_g, isCurrentPlayer ? playerImage : playerImage00, 0, playerX, playerY, 3);
				} else {
					GraphicsUtil.drawImage(_g, isCurrentPlayer ? otherPlayerImage : playerImage10, 0, playerX, playerY, 3);
				}
			}
			
			// 标出待到达的格子
			int[][] tempA = pendingTargets;
			if (tempA != null) {
				for (int i = 0; i < tempA.length; i++) {
					// tileToPixel yields screen space, so the view offset is added back before
					// scaling into minimap space.
					int[] xy = board.tileToPixel(tempA[i][0], tempA[i][1]);
					int x = xy[0] + board.getViewX();
					int y = xy[1] + board.getViewY();
					int a = x * mw / bx + mx;
					int b = y * mh / by + my;
					_g.setColor( 0xff0000 );
					_g.fillRect(a, b, 2, 2);
				}
			}
			// The route dots are cleared once the main sprite is fresh.
			if(Player.mainPlayer.getSprite().isFresh()) {
				pendingTargets = null;
			}
		}
	}
	
	private void paintCompactMap(Graphics _g) {
		// Draws the minimap in the bottom-right of compactMapArea with a black frame. NPCs appear
		// as quest icons or 3x3 cyan dots, and the main player as a yellow box of 3 or 4 pixels
		// with a black outline.
		if (GameState.instance.compactMapArea != null) {
			
			if (miniMap == null || miniMap.isLoading() || board == null) {
				return;
			}
			
			// 小地图的宽高
			int mw = miniMap.getImage().getWidth();
			int mh = miniMap.getImage().getHeight();
			// 地图真实的宽高
			int bx = board.pixelWidth;
			int by = board.pixelHeight;
			
			// 贴近区域右下角
			int mx = GameState.instance.compactMapArea.left + GameState.instance.compactMapArea.width - mw;
			int my = GameState.instance.compactMapArea.top + GameState.instance.compactMapArea.height - mh;
			
			GraphicsUtil.drawImage(_g, miniMap.getImage(), 0, mx, my, 20);
			// Draw border
			_g.setColor( 0x000000 );
			_g.drawRect(mx - 1, my - 1, mw + 1, mh + 1);

			if (quesIcon == null) {
				quesIcon = ResourceCache.instance.loadModel("ui_s_00.cpng").getImage();
			}
			if (sighIcon == null) {
				sighIcon = ResourceCache.instance.loadModel("ui_s_01.cpng").getImage();
			}

			Npc actor;
			Vector actors = board.getActors();
			int actorCount = actors.size();
			for (int i = 0; i < actorCount; i++) {
				Owner ai = ((MovableCharacter) actors.elementAt(i)).getAiHandler();
				if (ai == null || ai instanceof Player || (ai instanceof Ghost)) {
					continue;
				}
				actor = (Npc) ai;
				if (actor.isInteractable()) {
					int mNpcX = actor.getSpriteX() * mw / bx;
					int mNpcY = actor.getSpriteY() * mh / by;
					String icon = actor.getString2("icon");
					if ("ques".equals(icon)) {
						GraphicsUtil.drawImage(_g, quesIcon, 0, mx + mNpcX, my + mNpcY, 3);
					} else if ("sigh".equals(icon)) {
						GraphicsUtil.drawImage(_g, sighIcon, 0, mx + mNpcX, my + mNpcY, 3);
					} else {
						// 绘制普通npc的点
						int color = 0x000000;
						int preColor = 0x00ffff;
						int h = my + mNpcY;
						int w = mx + mNpcX;
						Graphics g = _g;
						int old = g.getColor();

						g.setColor(preColor);
						g.fillRect(w, h, 3, 3);
						g.setColor(color);

						// right
						g.drawLine(w + 2, h, w + 2, h + 2);
						// bottom
						g.drawLine(w, h + 2, w + 2, h + 2);
						
						g.setColor(old);
					}
				}
			}
			
			// 绘制主角自己
			int mNpcX = Player.mainPlayer.getSpriteX() * mw / bx;
			int mNpcY = Player.mainPlayer.getSpriteY() * mh / by;
			
			int size = 3;
			// The player box grows from 3 to 4 pixels in every other 8-tick phase.
			if (((WorkerThread.INC_WORKER.tickCount >> 3) & 1) == 1) {
				size = 4;
			}
			
			int color = 0x000000;
			int preColor = 0xffff00;
			int h = my + mNpcY;
			int w = mx + mNpcX;
			Graphics g = _g;
			int old = g.getColor();

			g.setColor(preColor);
			// For size 3 the fill is a single pixel; for size 4 it is 2x2.
			g.fillRect(w + 1, h + 1, size - 2, size - 2);
			g.setColor(color);
			
			// top
			g.drawLine(w + 1, h, w + size - 2, h);
			// bottom
			g.drawLine(w + 1, h + size - 1, w + size - 2, h + size - 1);
			// left
			g.drawLine(w, h + 1, w, h + size - 2);
			// right
			g.drawLine(w + size - 1, h + 1, w + size - 1, h + size - 2);
			
			g.setColor(old);
		}
	}
	
	// value 当前值
	// pixelWidth 最大值
	// totalWidth 条的总宽度
	public static int scaleBar(long value, long pixelWidth, int totalWidth) {
		// Scales value/max to totalWidth in long arithmetic, with max 0 treated as 1. The result
		// is clamped to totalWidth, and 2 is returned for zero or negative results so the bar
		// still shows. E.g. 30 of 120 over 80 px gives 20, 150 of 120 gives 80, and 1 of 1000
		// rounds to 0 and gives 2.
		long bar_width =  (value * totalWidth / (pixelWidth == 0? 1 : pixelWidth));
		if(bar_width >= totalWidth) {
			return totalWidth;
		}
		if(bar_width <= 0) {
			return 2;
		}
		return (int) bar_width;
	}

	public final boolean tick(int signal) {
		// Signal 258 uploads the walked path and viewport, 257 refreshes the chat areas, and 259
		// loads the minimap and returns true; every signal returns false while board is null.
		if (board == null) {
			return false;
		}

		switch (signal) {
		case 258:
		{
    		// After a tick that found the player moving, or in action 2 with a mount, the next
    		// tick sends nothing.
    		if(!refreshReady) {
    			refreshReady = true;
    			break;
    		}
    		
    		if(Player.mainPlayer.getSprite().isMoving()) {
    			refreshReady = false;
    		}
    		if(Player.mainPlayer.getSprite().getAction() == 2 && Player.mainPlayer.getSecondaryMount() != null) {
    			refreshReady = false;
    		}
    		
			MovableCharacter mainPlayerActor = Player.mainPlayer.getSprite();
    		// Packet (3,0) carries mapId, then for a controllable player the count of history
    		// points plus one, each point and the current tile, else 0; then the current tile, or
    		// -1,-1 when the pixel position is not walkable. E.g. two history points give a count
    		// of 3 followed by six coordinate shorts.
    		Packet writer = MainMIDlet.connection.createPacket((byte) 3, (byte) 0);
    		writer.replaceable = true;
    		writer.setBlocking(false);
    		
			Game tmpGame = Game.instance;
			int mapIdtmp = tmpGame.mapId;
    		
    		writer.writeInt(mapIdtmp);
    		
    		Vector path;
    		path = mainPlayerActor.getHistory();
    		// History is cleared whether or not it is sent, so points gathered while the player is
    		// not controllable are dropped.
    		mainPlayerActor.clearHistory();
    		
    		if(Player.mainPlayer.isControllable()) {
    			int l = 0;
                if(path != null && path.size() > 0) {
                    l = path.size();
                }
                writer.writeShort(l + 1);
                for(int i = 0; i < l; i++) {
                    int coord[] = (int[])path.elementAt(i);
                    writer.writeShort(coord[0]);
                    writer.writeShort(coord[1]);
                }
                writer.writeShort(mainPlayerActor.getTileX());
                writer.writeShort(mainPlayerActor.getTileY());
    		} else {
    			writer.writeShort(0);
    		}
    		
    		if(board.isWalkable(mainPlayerActor.getX(), 
    				mainPlayerActor.getY())) {
                writer.writeShort(mainPlayerActor.getTileX());
                writer.writeShort(mainPlayerActor.getTileY());
    		} else {
                writer.writeShort(-1);
                writer.writeShort(-1);
    		}
			writer.send();

    		// The range is used as {x, y, w, h} in tiles: packet (3,3) sends x, y, x+w, y+h and
    		// the player cap.
    		int awa[] = board.getVisibleTileRange();
    		
    		Packet writer2 = MainMIDlet.connection.createPacket((byte)3, (byte)3);
    		writer2.replaceable = true;
    		writer2.setBlocking(false);
    		writer2.writeShort(awa[0]).writeShort(awa[1]).writeShort(awa[0] + awa[2]).writeShort(awa[1] + awa[3]).writeShort((figureMode == 2 ? 0 : visiblePlayers)).send();
			
			break;
		}
		case 257: {
			if (ChatPanel.instance != null) {
				ChatPanel.instance.updateCast();
				ChatPanel.instance.updateTask();
				ChatPanel.instance.updateTop();
				ChatPanel.instance.updateMap();
			}
			break;
		}
		case 259: {
			if (!"".equals(miniMapName)) {
				// Signal 259 reloads the same minimap resource that enterRisk loads.
				miniMap = ResourceCache.instance.loadModel(miniMapName + ".cpng");
			}
			return true;
		}
		}
		return false;
	}

	/**
	 * Required by Task; does nothing here.
	 */
	public final void reset(int percent) {
	}

	/**
	 * 小地图按钮打开小地图, go(wmap) 打开世界地图.
	 */
	public final boolean invoke(Object command, Object[] args) {
		// Handles minico by opening the risk screen and go(wmap) by opening the world map; any
		// other command returns false. args is read only when the command is go.
		if ("minico".equals(command)) {
			enterRisk();
			return true;
		}
		if ("go".equals(command) && "wmap".equals(args[0])) {
			initWorldMap();
			return true;
		}
		return false;
	}

	/**
	 * 立即把走过的路径和视区发给服务器.
	 */
	public final void flush() {
		// Runs the same upload as a timed 258 tick, including the refreshReady gate, so a call
		// right after a moving tick only resets the gate and sends nothing.
		tick(258);
	}

	public static void previousNameMode() {
		// Steps backward with wraparound: 0 to 2, 2 to 1, 1 to 0.
		if (nameMode == 0) {
			nameMode = 2;
		} else {
			nameMode--;
		}
	}

	public static void nextNameMode() {
		// Steps forward with wraparound: 0 to 1, 1 to 2, 2 to 0.
		if (nameMode == 2) {
			nameMode = 0;
		} else {
			nameMode++;
		}
	}

	public static void previousFigureMode() {
		// Steps backward with wraparound: 0 to 2, then down to 0.
		if (figureMode == 0) {
			figureMode = 2;
		} else {
			figureMode--;
		}
	}

	public static void nextFigureMode() {
		// Steps forward with wraparound: 2 returns to 0.
		if (figureMode == 2) {
			figureMode = 0;
		} else {
			figureMode++;
		}
	}

	/**
	 * 释放相关资源.
	 */
	public final void dispose() {
		// Scheduled signals are removed before the board is released, so tick no longer reaches
		// it. The static players table and the world-map board are left as they are.
		ResourceCache.instance.removeModel("bfg.cpng");
		if (miniMap != null) {
			ResourceCache.instance.removeModel(miniMap.name);
		}
		WorkerThread.INC_WORKER.removeTasks(this);
	    if (board != null) {
	        board.release();
	    }
	    clearPlayers(false);
	    npcsById.clear();
	    board = null;
	    miniMap = null;
	}
}
