/*
 * Holds a tile board read from a binary stream. readBoard builds the tile set, static and dynamic
 * sprites, actors and placed tiles, and indexes sprites, blocking actors and tiles in grids laid
 * out as [row][column]. viewX and viewY form a pixel offset that scrollTo clamps; paint,
 * pixelToTile, tileToPixel, findSpriteAt and findActorAt use it to convert between screen and
 * board coordinates. The first paint hands the board to WorkerThread.INC_WORKER, and tick does
 * nothing before that. Images missing from ResourceCache are requested while loading, and
 * readBoard then waits for lookup(1) or a timeout.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class TileBoard extends Resource implements Task, Drawable, ValueProvider {
	/**
	 * Name read from the stream and returned by getName, separate from the inherited name that
	 * create sets.
	 */
	private String mapName;
	/**
	 * Board size in tiles; every grid below is allocated as [rows][columns].
	 */
	public short columns;
	public short rows;
	/**
	 * Board size in pixels, columns times tileWidth, set once in readBoard.
	 */
	public int pixelWidth;
	public int pixelHeight;
	public short tileWidth;
	public short tileHeight;
	/**
	 * Half tile sizes, added by tileToPixel so that it returns tile centres.
	 */
	public short halfTileWidth;
	public short halfTileHeight;
	protected TileMap tileSet;
	/**
	 * Sprites whose hasContent is false, also indexed by cell in spriteGrid; dynamicSprites hold
	 * the rest and are updated on each tick.
	 */
	private Vector staticSprites;
	private Vector dynamicSprites;
	/**
	 * Each cell holds the last static sprite added over it; the grid is created lazily in
	 * addSprite and read by paintOverlapping.
	 */
	private DisplayElement[][] spriteGrid;
	private Vector actors;
	/**
	 * Created only when the stream places at least one tile, so it may stay null.
	 */
	private Tile[][] tileGrid;
	/**
	 * Holds only actors that are not passable, at their row and column; created lazily in
	 * addActor.
	 */
	private MovableCharacter[][] actorGrid;
	/**
	 * Start at -1, so the first scrollTo to any other position registers as a change.
	 */
	protected int viewX = -1;
	protected int viewY = -1;
	/**
	 * Always a whole number of tiles after setViewportSize.
	 */
	private int viewportWidth;
	private int viewportHeight;
	/**
	 * Rebuilt on every paintActors; findActorAt searches it, so hit testing reflects the last
	 * frame drawn.
	 */
	private Vector drawQueue;
	private MovableCharacter focusActor;
	/**
	 * Set by the first paint and cleared by release; tick returns at once while this is false.
	 */
	private boolean attached;
	/**
	 * When false, paintActors draws no actors or dynamic sprites and tick skips actor updates.
	 */
	private boolean animated = true;
	private PathFinder navigator;
	/**
	 * The ScrollBuffer path is used only when this flag is on and a buffer exists.
	 */
	private boolean bufferOn;
	private ScrollBuffer scrollBuffer;
	private int fadeLevel;
	/**
	 * -1 means no background fill in paint.
	 */
	protected int backgroundColor = -1;
	/**
	 * Static, so all boards share it; readBoard resets it, counts each image it requests, and
	 * lookup(1) counts them back down.
	 */
	private static int pendingImageCount;

	private TileBoard() {
	}

	public TileBoard(final InputStream inputStream, final boolean b) {
		super(inputStream, b);
	}

	public TileBoard(final String name) {
		super(name);
	}

	/** 空地图, 等待服务器发来内容 */
	public static TileBoard create(final String name) {
		// No stream is read, so mapName and every list and grid stay null until filled in.
		final TileBoard board = new TileBoard();
		board.name = name;
		return board;
	}

	@Override
	public final int getFormatId() {
		return 1112494660;
	}

	@Override
	public final int getKind() {
		return 1111838276;
	}

	@Override
	protected final void loadFromStream(final InputStream inputStream, final boolean b) {
		super.loadFromStream(inputStream, b);
	}

	@Override
	protected final void readBoard(final DataInputStream dataInputStream) throws IOException {
		this.staticSprites = new Vector();
		this.dynamicSprites = new Vector();
		this.actors = new Vector();
		// Stream sections are read strictly in sequence: name, one ignored byte, tile size, board
		// size, images, tile set, sprite frames, sprite definitions, sprite placements,
		// animations, actors, tile templates and tile placements.
		this.mapName = dataInputStream.readUTF();
		dataInputStream.readByte();
		// readByte is signed, so tile sizes above 127 arrive negative and are rejected below;
		// valid sizes are 1 to 127.
		this.tileWidth = (short)dataInputStream.readByte();
		this.tileHeight = (short)dataInputStream.readByte();
		if (this.tileWidth <= 0 || this.tileHeight <= 0) {
			throw new IOException("invalid tile size " + this.tileWidth + "x" + this.tileHeight);
		}
		// For example, 16 gives 8 and an odd 15 gives 7.
		this.halfTileWidth = (short)(this.tileWidth >> 1);
		this.halfTileHeight = (short)(this.tileHeight >> 1);
		this.columns = dataInputStream.readShort();
		this.rows = dataInputStream.readShort();
		if (this.columns < 0 || this.rows < 0) {
			throw new IOException("invalid board size " + this.columns + "x" + this.rows);
		}
		// For example, 40 columns of 16-pixel tiles give 640 pixels.
		this.pixelWidth = this.columns * this.tileWidth;
		this.pixelHeight = this.rows * this.tileHeight;
		int n2;
		final int n = n2 = dataInputStream.readShort();
		if (n < 0) {
			throw new IOException("invalid image count " + n);
		}
		final Resource[] array = new Resource[n2];
		int n3 = 2;
		// Two bytes per image, read after each image entry and given to the tile set as
		// sheetColumns.
		final byte[][] array2 = new byte[n][n3];
		final String[] array3 = new String[n];
		final Vector<Resource> vector = new Vector<Resource>();
		TileBoard.pendingImageCount = 0;
		for (int i = 0; i < n; ++i) {
			// Bit 0 of the inherited format selects length-prefixed image bytes in the stream;
			// otherwise only a base name is stored and ".cpng" is appended for the cache lookup.
			if ((this.format & 0x1) != 0x0) {
				final int imageLength = dataInputStream.readInt();
				if (imageLength < 0) {
					throw new IOException("invalid image length " + imageLength);
				}
				final byte[] array4 = new byte[imageLength];
				dataInputStream.readFully(array4);
				array[i] = ResourceCache.instance.readModelBytes(array4);
			}
			else {
				final String utf = dataInputStream.readUTF();
				array3[i] = utf + ".cpng";
				array[i] = ResourceCache.instance.getModel(array3[i]);
				// On a cache miss, a fresh model is created and attached to this board, counted as
				// pending, and queued so that every miss goes out in one sendAllToServer call.
				if (array[i] == null) {
					array[i] = ResourceCache.newModelForFile(array3[i]);
					array[i].attachTo(this);
					++TileBoard.pendingImageCount;
					vector.addElement(array[i]);
				}
			}
			array2[i][0] = dataInputStream.readByte();
			array2[i][1] = dataInputStream.readByte();
		}
		if (vector.size() > 0) {
			// syncRms(false) comes before the request here, and syncRms(true) comes after the wait
			// at the end of loading.
			ResourceCache.syncRms(false);
			final Resource[] array5 = new Resource[vector.size()];
			vector.copyInto(array5);
			ResourceCache.instance.sendAllToServer(array5);
		}
		(this.tileSet = new TileMap(this)).sprites = array;
		this.tileSet.sheetColumns = array2;
		this.tileSet.load(dataInputStream);
		final short[][] sprites = DisplayElement.readSprites(dataInputStream);
		// Definitions, at most 255 because the count is an unsigned byte, act only as templates
		// that placements copy.
		final DisplayElement[] array6 = new DisplayElement[dataInputStream.readUnsignedByte()];
		for (int length = array6.length, j = 0; j < length; ++j) {
			final DisplayElement displayElement;
			(displayElement = new DisplayElement(this)).parts = array;
			displayElement.sprites = sprites;
			displayElement.readDefinition(dataInputStream);
			array6[j] = displayElement;
		}
		// Kinds 0 and 2 copy a definition by index, and kind 1 builds a type-1 element from a copy
		// of the ".anmt" model named in the stream. The index byte is read for every kind but used
		// only by kinds 0 and 2, and any other kind aborts the load.
		for (int unsignedByte = dataInputStream.readUnsignedByte(); --unsignedByte >= 0; ) {
			final byte byte1 = dataInputStream.readByte();
			final int unsignedByte2 = dataInputStream.readUnsignedByte();
			DisplayElement displayElement5 = null;
			if (byte1 == 0) {
				displayElement5 = array6[checkIndex(unsignedByte2, array6.length)].copyInto((DisplayElement)null);
			}
			else if (byte1 == 1) {
				(displayElement5 = new DisplayElement(this)).type = 1;
				final Resource animation = ResourceCache.instance.loadModel(dataInputStream.readUTF() + ".anmt");
				displayElement5.setAnimation((Animation)animation.copy((Resource)null, false));
			}
			else if (byte1 == 2) {
				displayElement5 = array6[checkIndex(unsignedByte2, array6.length)].copyInto((DisplayElement)null);
			}
			else {
				throw new IOException("invalid sprite kind " + byte1);
			}
			displayElement5.readLocation(dataInputStream);
			this.addSprite(displayElement5);
		}
		final Animation[] array7 = new Animation[dataInputStream.readUnsignedByte()];
		for (int length2 = array7.length, k = 0; k < length2; ++k) {
			array7[k] = new Animation(dataInputStream);
		}
		// Blocking actors must lie inside the board, because addActor writes them to
		// actorGrid[row][col]; passable actors are not checked.
		for (int unsignedByte3 = dataInputStream.readUnsignedByte(); --unsignedByte3 >= 0; ) {
			final int unsignedByte4 = dataInputStream.readUnsignedByte();
			final MovableCharacter movableCharacter;
			(movableCharacter = new MovableCharacter(this)).setAnimation(array7[checkIndex(unsignedByte4, array7.length)]);
			movableCharacter.readState(dataInputStream);
			if (!movableCharacter.isPassable()) {
				checkIndex(movableCharacter.col, this.columns);
				checkIndex(movableCharacter.row, this.rows);
			}
			this.addActor(movableCharacter);
		}
		final Tile[] array8 = new Tile[dataInputStream.readUnsignedByte()];
		for (int length3 = array8.length, l = 0; l < length3; ++l) {
			array8[l] = new Tile(this);
			array8[l].readSelf(dataInputStream);
		}
		int unsignedByte5;
		// Placement coordinates are unsigned bytes checked against the board size, so a later
		// placement on the same cell replaces the earlier one in tileGrid.
		if ((unsignedByte5 = dataInputStream.readUnsignedByte()) > 0) {
			this.tileGrid = new Tile[this.rows][this.columns];
		}
		while (--unsignedByte5 >= 0) {
			final Tile tile = array8[checkIndex(dataInputStream.readUnsignedByte(), array8.length)].copyInto((Tile)null);
			tile.col = checkIndex(dataInputStream.readUnsignedByte(), this.columns);
			tile.row = checkIndex(dataInputStream.readUnsignedByte(), this.rows);
			tile.placeAt(tile.col, tile.row);
			this.tileGrid[tile.row][tile.col] = tile;
		}
		// wait releases the monitor so lookup(1) can notify. After 60000 ms loading ends anyway,
		// even with images still pending.
		if (TileBoard.pendingImageCount > 0) {
			// woken by lookup(1) once every pending image has arrived
			synchronized (this) {
				try {
					this.wait(60000L);
				}
				catch (final InterruptedException ex) {
					ConsoleForm.logWarning("DBord wait Images", ex);
				}
			}
			ResourceCache.syncRms(true);
		}
	}

	/**
	 * Returns the index so that it can be used inline. For example, index 5 with length 5 throws
	 * and aborts the load.
	 */
	private static int checkIndex(final int index, final int length) throws IOException {
		if (index < 0 || index >= length) {
			throw new IOException("index " + index + " out of range " + length);
		}
		return index;
	}

	public final String getName() {
		return this.mapName;
	}

	public final void resetBackground(final int backgroundColor) {
		this.backgroundColor = 0;
	}

	/**
	 * Sprites with content go only to the dynamic list; the others are also stamped into
	 * spriteGrid.
	 */
	private void addSprite(final DisplayElement displayElement) {
		displayElement.attachTo(this);
		if (displayElement.hasContent()) {
			this.dynamicSprites.addElement((Object)displayElement);
			return;
		}
		this.staticSprites.addElement((Object)displayElement);
		if (this.spriteGrid == null) {
			this.spriteGrid = new DisplayElement[this.rows][this.columns];
		}
		final int[] array;
		// Bounds are used as tile cells [column, row, width, height] and clamped to the board. For
		// example, [-1, 2, 3, 2] on a 10×10 board marks rows 2–3 and columns 0–1.
		int i = Math.max((array = displayElement.computeBounds())[1], 0);
		final int n = Math.min(array[3] + array[1], this.rows);
		for (; i < n; ++i) {
			int j = Math.max(array[0], 0);
			final int n3 = Math.min(array[2] + array[0], this.columns);
			for (; j < n3; ++j) {
				this.spriteGrid[i][j] = displayElement;
			}
		}
	}

	/**
	 * Duplicates are ignored through Vector.contains. A blocking actor overwrites whatever actor
	 * held its cell, and callers must keep its row and column inside the board, as readBoard
	 * checks.
	 */
	public final void addActor(final MovableCharacter movableCharacter) {
		if (this.actors == null) {
			this.actors = new Vector();
		}
		if (this.hasActor(movableCharacter)) {
			return;
		}
		movableCharacter.attachTo(this);
		if (!movableCharacter.isPassable()) {
			if (this.actorGrid == null) {
				this.actorGrid = new MovableCharacter[this.rows][this.columns];
			}
			this.actorGrid[movableCharacter.row][movableCharacter.col] = movableCharacter;
		}
		this.actors.addElement((Object)movableCharacter);
	}

	public final void removeActor(final MovableCharacter o) {
		if (this.actors == null) {
			return;
		}
		// The cell is cleared only if it still holds this actor, so another actor that has since
		// taken the cell keeps it.
		if (!o.isPassable() && this.actorGrid[o.row][o.col] == o) {
			this.actorGrid[o.row][o.col] = null;
		}
		this.actors.removeElement(o);
		o.detach();
	}

	public final boolean hasActor(final MovableCharacter movableCharacter) {
		return this.actors != null && this.actors.contains((Object)movableCharacter);
	}

	public final Vector getActors() {
		return this.actors;
	}

	public final Tile[][] getTileGrid() {
		return this.tileGrid;
	}

	public final Vector getStaticSprites() {
		return this.staticSprites;
	}

	/**
	 * Rounds each side up to whole tiles: 100 pixels with 16-pixel tiles gives 112, while 96 stays
	 * 96. The tile size must already be known.
	 */
	public final void setViewportSize(final int n, final int n2) {
		this.viewportWidth = n / this.tileWidth * this.tileWidth + ((n % this.tileWidth == 0) ? 0 : this.tileWidth);
		this.viewportHeight = n2 / this.tileHeight * this.tileHeight + ((n2 % this.tileHeight == 0) ? 0 : this.tileHeight);
	}

	public final int getViewX() {
		return this.viewX;
	}

	public final int getViewY() {
		return this.viewY;
	}

	/**
	 * With a 112-pixel viewport, a target x of 300 asks for viewX 244 before clamping.
	 */
	public final boolean centerAt(final int n, final int n2) {
		return this.scrollTo(n - (this.viewportWidth >> 1), n2 - (this.viewportHeight >> 1));
	}

	/**
	 * Returns false only when the request equals the current view, otherwise true even if clamping
	 * leaves the view unchanged. An axis larger than the viewport is clamped to 0..size−viewport;
	 * a smaller axis is centred with a negative offset, so a 160-pixel board in a 240-pixel
	 * viewport gives −40.
	 */
	public final boolean scrollTo(final int viewX, final int viewY) {
		if (this.viewX == viewX && this.viewY == viewY) {
			return false;
		}
		int n = viewX;
		int n2 = viewY;
		if (this.pixelWidth > this.viewportWidth) {
			if ((n = viewX) < 0) {
				n = 0;
			}
			else if (viewX > this.pixelWidth - this.viewportWidth) {
				n = this.pixelWidth - this.viewportWidth;
			}
		}
		else {
			n = this.pixelWidth - this.viewportWidth >> 1;
		}
		if (this.pixelHeight > this.viewportHeight) {
			if ((n2 = viewY) < 0) {
				n2 = 0;
			}
			else if (viewY > this.pixelHeight - this.viewportHeight) {
				n2 = this.pixelHeight - this.viewportHeight;
			}
		}
		else {
			n2 = this.pixelHeight - this.viewportHeight >> 1;
		}
		// The scroll buffer is moved only when the clamped position actually changes.
		if (this.viewX != n || this.viewY != n2) {
			if (this.bufferOn && this.scrollBuffer != null) {
				this.scrollBuffer.setPosition(n, n2);
			}
			this.viewX = n;
			this.viewY = n2;
		}
		return true;
	}

	/**
	 * Returns [first column, first row, column count, row count]. With 16-pixel tiles, viewX 8 and
	 * a 64-pixel viewport: start 0, count 4 + 1 + 1 = 6, then cut so that start plus count stays
	 * within columns.
	 */
	public final int[] getVisibleTileRange() {
		final int[] array = new int[4];
		array[0] = this.viewX / this.tileWidth;
		array[1] = this.viewY / this.tileHeight;
		array[0] = ((array[0] < 0) ? 0 : array[0]);
		array[1] = ((array[1] < 0) ? 0 : array[1]);
		array[2] = this.viewportWidth / this.tileWidth + ((this.viewX % this.tileWidth == 0) ? 0 : 1) + ((this.viewportWidth - (this.tileWidth - this.viewX % this.tileWidth) % this.tileWidth == 0) ? 0 : 1);
		array[3] = this.viewportHeight / this.tileHeight + ((this.viewY % this.tileHeight == 0) ? 0 : 1) + ((this.viewportHeight - (this.tileHeight - this.viewY % this.tileHeight) % this.tileHeight == 0) ? 0 : 1);
		array[2] = ((array[0] + array[2] > this.columns) ? (this.columns - array[0]) : array[2]);
		array[3] = ((array[1] + array[3] > this.rows) ? (this.rows - array[1]) : array[3]);
		return array;
	}

	/**
	 * Same layout as getVisibleTileRange, for the pixel rectangle (x, y, width, height) after
	 * clipping it to the board.
	 */
	protected final int[] getTileRange(final int n, final int n2, final int n3, final int n4) {
		final int min = Math.min(n + n3, 0 + this.pixelWidth);
		final int min2 = Math.min(n2 + n4, 0 + this.pixelHeight);
		final int max = Math.max(n, 0);
		final int max2 = Math.max(n2, 0);
		final int n5 = min - max;
		final int n6 = min2 - max2;
		final int[] array = new int[4];
		array[0] = max / this.tileWidth;
		array[1] = max2 / this.tileHeight;
		array[2] = n5 / this.tileWidth + ((max % this.tileWidth == 0) ? 0 : 1) + ((n5 - (this.tileWidth - max % this.tileWidth) % this.tileWidth == 0) ? 0 : 1);
		array[3] = n6 / this.tileHeight + ((max2 % this.tileHeight == 0) ? 0 : 1) + ((n6 - (this.tileHeight - max2 % this.tileHeight) % this.tileHeight == 0) ? 0 : 1);
		array[2] = ((array[0] + array[2] > this.columns) ? (this.columns - array[0]) : array[2]);
		array[3] = ((array[1] + array[3] > this.rows) ? (this.rows - array[1]) : array[3]);
		array[0] = ((array[0] < 0) ? 0 : array[0]);
		array[1] = ((array[1] < 0) ? 0 : array[1]);
		return array;
	}

	/**
	 * Converts a screen pixel into a tile column and row by adding the view offset.
	 */
	public final int[] pixelToTile(final int n, final int n2) {
		final int[] array = new int[2];
		array[0] = (this.viewX + n) / this.tileWidth;
		array[1] = (this.viewY + n2) / this.tileHeight;
		return array;
	}

	/**
	 * Returns the screen pixel of a tile's centre. For example, column 3 with 16-pixel tiles and
	 * viewX 20 gives 48 + 8 − 20 = 36.
	 */
	public final int[] tileToPixel(final int n, final int n2) {
		final int[] array = new int[2];
		array[0] = n * this.tileWidth + this.halfTileWidth - this.viewX;
		array[1] = n2 * this.tileHeight + this.halfTileHeight - this.viewY;
		return array;
	}

	public final void setFocusActor(final MovableCharacter focusActor) {
		this.focusActor = focusActor;
	}

	public final MovableCharacter getFocusActor() {
		return this.focusActor;
	}

	public final int[][] findPath(final int startX, final int startY, final int endX, final int endY) {
		// The PathFinder is created on first use, bound to this board, and kept until release.
		if (this.navigator == null) {
			(this.navigator = new PathFinder()).setMap(this);
		}
		return this.navigator.findPath(startX, startY, endX, endY);
	}

	/**
	 * Takes board pixels. A blocking actor or tile in the cell blocks; otherwise a cell the tile
	 * set marks unwalkable can still pass if tileSet.isFree allows that exact pixel.
	 */
	public final boolean isWalkable(final int n, final int n2) {
		final int n3 = n / this.tileWidth;
		final int n4 = n2 / this.tileHeight;
		final Tile cell;
		if ((cell = this.getCell(n3, n4, 6)) != null && !cell.isPassable()) {
			return false;
		}
		if (!this.tileSet.isWalkable(n3, n4)) {
			if (!this.tileSet.isFree(n, n2)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Takes tile coordinates and checks both actors and placed tiles; coordinates off the board
	 * count as not free.
	 */
	public final boolean isFree(final int n, final int n2) {
		return this.isCellFree(n, n2, 6);
	}

	private boolean isCellFree(final int n, final int n2, final int n3) {
		if (n >= 0 && n < this.columns && n2 >= 0 && n2 < this.rows) {
			final Tile cell;
			if ((cell = this.getCell(n, n2, n3)) != null && !cell.isPassable()) {
				return false;
			}
			if (!this.tileSet.isWalkable(n, n2)) {
				return false;
			}
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * Bit 0x2 of the mask checks actors and bit 0x4 checks placed tiles, and an actor wins when
	 * both are set and present. Off-board coordinates give null.
	 */
	public final Tile getCell(final int n, final int n2, final int n3) {
		if (n < 0 || n >= this.columns) {
			return null;
		}
		if (n2 < 0 || n2 >= this.rows) {
			return null;
		}
		if ((n3 & 0x2) != 0x0 && this.actorGrid != null && this.actorGrid[n2][n] != null) {
			return this.actorGrid[n2][n];
		}
		if ((n3 & 0x4) != 0x0 && this.tileGrid != null && this.tileGrid[n2][n] != null) {
			return this.tileGrid[n2][n];
		}
		return null;
	}

	public final Tile getCellAtPixel(final int n, final int n2) {
		return this.getCell(n / this.tileWidth, n2 / this.tileHeight, 6);
	}

	/**
	 * Takes screen coordinates. Static sprites are searched from the last added, then dynamic
	 * ones, and the first whose bounds contain the point wins.
	 */
	public final DisplayElement findSpriteAt(final int n, final int n2) {
		final int x = this.viewX + n;
		final int y = this.viewY + n2;
		int i = this.staticSprites.size();
		while (--i >= 0) {
			final DisplayElement displayElement;
			final int[] bounds = (displayElement = (DisplayElement)this.staticSprites.elementAt(i)).getBounds();
			if (RectUtil.containsPoint(x, y, bounds[0], bounds[1], bounds[2], bounds[3])) {
				return displayElement;
			}
		}
		int j = this.dynamicSprites.size();
		while (--j >= 0) {
			final DisplayElement displayElement2;
			final int[] bounds2 = (displayElement2 = (DisplayElement)this.dynamicSprites.elementAt(j)).getBounds();
			if (RectUtil.containsPoint(x, y, bounds2[0], bounds2[1], bounds2[2], bounds2[3])) {
				return displayElement2;
			}
		}
		return null;
	}

	/**
	 * Only blocking actors that were stationary and visible at the last paint can be found, since
	 * moving actors never enter drawQueue.
	 */
	public final MovableCharacter findActorAt(final int n, final int n2) {
		if (this.drawQueue == null) {
			return null;
		}
		final int x = this.viewX + n;
		final int y = this.viewY + n2;
		int i = this.drawQueue.size();
		while (--i >= 0) {
			Object obj;
			if ((obj = this.drawQueue.elementAt(i)) instanceof MovableCharacter) {
				final MovableCharacter movableCharacter;
				final int[] bounds = (movableCharacter = (MovableCharacter)obj).getBounds();
				if (!movableCharacter.isPassable() && RectUtil.containsPoint(x, y, bounds[0], bounds[1], bounds[2], bounds[3])) {
					return movableCharacter;
				}
			}
		}
		return null;
	}

	public final void setAnimated(final boolean animated) {
		this.animated = animated;
	}

	/**
	 * With the buffer active, a nonzero level is drawn into the buffer once and 0 invalidates the
	 * buffer so it is redrawn; without a buffer, paint applies the fade every frame.
	 */
	public final void setFadeLevel(final int fadeLevel) {
		this.fadeLevel = fadeLevel;
		if (!this.bufferOn || this.scrollBuffer == null) {
			return;
		}
		if (fadeLevel != 0) {
			GraphicsUtil.drawTiled(this.scrollBuffer.getGraphics(), fadeLevel, 0, 0, this.scrollBuffer.getWidth(), this.scrollBuffer.getHeight());
		}
		else if (this.scrollBuffer != null) {
			this.scrollBuffer.invalidate();
		}
	}

	public final void resetMiniMap() {
		if (this.scrollBuffer != null) {
			// Re-centres on the focus actor first, so that the rebuilt buffer starts at the
			// current view.
			this.updateFocusDirection();
			this.scrollBuffer.reset();
			this.scrollBuffer.setPosition(this.viewX, this.viewY);
		}
	}

	public final void paint(final Graphics graphics) {
		final int x = this.viewX;
		final int y = this.viewY;
		final int viewportWidth = this.viewportWidth;
		final int viewportHeight = this.viewportHeight;
		if (!this.attached) {
			this.attached = true;
			WorkerThread.INC_WORKER.schedule(this, 0);
		}
		final int clipWidth = graphics.getClipWidth();
		final int clipHeight = graphics.getClipHeight();
		final int clipX = graphics.getClipX();
		final int clipY = graphics.getClipY();
		// Translating by the view lets everything below draw in board coordinates; the translation
		// and the caller's clip are restored at the end.
		graphics.translate(-x, -y);
		if (viewportWidth > 0 && viewportHeight > 0) {
			graphics.clipRect(x, y, viewportWidth, viewportHeight);
		}
		if (this.backgroundColor != -1) {
			graphics.setColor(this.backgroundColor);
			graphics.fillRect(x, y, viewportWidth, viewportHeight);
		}
		// Clipping to the board keeps the background fill of a small centred board from spilling
		// past its edges.
		graphics.clipRect(0, 0, this.pixelWidth, this.pixelHeight);
		if (this.bufferOn && this.scrollBuffer != null) {
			// Until the buffer is ready, nothing but the background is drawn in this frame.
			if (this.scrollBuffer.isReady()) {
				// A small board gives a negative view offset, which the buffer cannot take, so it
				// is clamped to 0.
				this.scrollBuffer.paint(graphics, (x < 0) ? 0 : x, (y < 0) ? 0 : y);
				this.paintActors(graphics);
			}
		}
		else {
			this.tileSet.paint(graphics, x, y, viewportWidth, viewportHeight);
			this.paintSprites(graphics, x, y, viewportWidth, viewportHeight);
			this.paintActors(graphics);
			if (this.fadeLevel != 0) {
				GraphicsUtil.drawTiled(graphics, this.fadeLevel, x, y, viewportWidth, viewportHeight);
			}
		}
		graphics.translate(x, y);
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * Draws only static sprites whose bounds overlap the given board rectangle.
	 */
	private void paintSprites(final Graphics graphics, final int n, final int n2, final int n3, final int n4) {
		if (this.staticSprites == null) {
			return;
		}
		for (int size = this.staticSprites.size(), i = 0; i < size; ++i) {
			final DisplayElement displayElement;
			if (RectUtil.rectsOverlap((displayElement = (DisplayElement)this.staticSprites.elementAt(i)).getBounds(), new int[] { n, n2, n3, n4 })) {
				displayElement.paintAt(graphics);
			}
		}
	}

	/**
	 * Redraws each static sprite that shares a cell with the element and has a greater pixelY,
	 * clipped to the overlap, so it covers the element. Each sprite is drawn once, in
	 * staticSprites order, and its clip is cleared afterwards.
	 */
	protected final void paintOverlapping(final Graphics graphics, final DisplayElement displayElement) {
		if (this.spriteGrid == null) {
			return;
		}
		final Vector<DisplayElement> vector = new Vector<DisplayElement>();
		final int[] bounds = displayElement.getBounds();
		final int[] bounds2 = displayElement.computeBounds();
		for (int n = Math.max(bounds2[1], 0); n < Math.min(bounds2[1] + bounds2[3], this.rows); ++n) {
			for (int n2 = Math.max(bounds2[0], 0); n2 < Math.min(bounds2[0] + bounds2[2], this.columns); ++n2) {
				final DisplayElement displayElement2;
				if ((displayElement2 = this.spriteGrid[n][n2]) != null && displayElement2.pixelY > displayElement.pixelY && !vector.contains(displayElement2)) {
					final int[] intersection = RectUtil.intersection(displayElement2.getBounds(), bounds);
					displayElement2.setClipRect(intersection);
					vector.addElement(displayElement2);
					// When GraphicsUtil.enabled is set, the element itself is also clipped to the
					// last overlap found.
					if (GraphicsUtil.enabled) {
						displayElement.setClipRect(intersection);
					}
				}
			}
		}
		final Vector vector2 = new Vector(vector.size());
		for (int size = this.staticSprites.size(), i = 0; i < size; ++i) {
			final DisplayElement displayElement3 = (DisplayElement)this.staticSprites.elementAt(i);
			if (vector.contains(this.staticSprites.elementAt(i))) {
				vector2.addElement((Object)displayElement3);
			}
			if (vector2.size() == size) {
				break;
			}
		}
		for (int j = 0; j < vector2.size(); ++j) {
			final DisplayElement displayElement4;
			(displayElement4 = (DisplayElement)vector2.elementAt(j)).paintClipped(graphics);
			displayElement4.clearClip();
		}
	}

	private void paintActors(final Graphics graphics) {
		if (this.actors == null || !this.animated) {
			return;
		}
		this.drawQueue = new Vector();
		final Vector<DisplayElement> vector = new Vector<DisplayElement>();
		// Actors whose position lies outside the viewport are not drawn and get clearOverlay
		// instead.
		for (int size = this.actors.size(), i = 0; i < size; ++i) {
			final MovableCharacter movableCharacter;
			if (RectUtil.containsPoint((movableCharacter = (MovableCharacter)this.actors.elementAt(i)).pixelX, movableCharacter.pixelY, this.viewX, this.viewY, this.viewportWidth, this.viewportHeight)) {
				if (movableCharacter.isMoving()) {
					vector.addElement(movableCharacter);
				}
				else {
					this.drawQueue.addElement((Object)movableCharacter);
				}
			}
			else {
				movableCharacter.clearOverlay();
			}
		}
		for (int size2 = this.dynamicSprites.size(), j = 0; j < size2; ++j) {
			final DisplayElement displayElement;
			if (RectUtil.containsPoint((displayElement = (DisplayElement)this.dynamicSprites.elementAt(j)).pixelX, displayElement.pixelY, this.viewX, this.viewY, this.viewportWidth, this.viewportHeight)) {
				this.drawQueue.addElement((Object)displayElement);
			}
		}
		// Sorting by pixelY draws lower elements over higher ones. Moving actors are sorted
		// separately and drawn after everything else.
		sortBySize(this.drawQueue);
		for (int size3 = this.drawQueue.size(), k = 0; k < size3; ++k) {
			((DisplayElement)this.drawQueue.elementAt(k)).paintAt(graphics);
		}
		sortBySize(vector);
		for (int size4 = vector.size(), l = 0; l < size4; ++l) {
			((DisplayElement)vector.elementAt(l)).paintAt(graphics);
		}
	}

	/**
	 * Returns true while the board is not attached and false after an update pass. release clears
	 * attached first, so tick stops before the lists are nulled.
	 */
	public final boolean tick(final int n) {
		if (!this.attached) {
			return true;
		}
		try {
			if (this.animated) {
				for (int size = this.actors.size(), i = 0; i < size; ++i) {
					((MovableCharacter)this.actors.elementAt(i)).update();
				}
			}
			for (int size2 = this.dynamicSprites.size(), j = 0; j < size2; ++j) {
				((DisplayElement)this.dynamicSprites.elementAt(j)).update();
			}
		}
		catch (final Exception ex) {
			// An update failure is logged, and the focus is still followed.
			ConsoleForm.logInfo("DBoard.run", ex);
		}
		this.updateFocusDirection();
		return false;
	}

	public final void updateFocusDirection() {
		if (this.focusActor != null) {
			int n2 = 0;
			final int viewX = this.viewX;
			final int viewY = this.viewY;
			// When only the clamped view stays the same, the direction stays 0 and step(0) is
			// sent; a horizontal change takes precedence over a vertical one.
			if (this.centerAt(this.focusActor.pixelX, this.focusActor.pixelY)) {
				// direction bits of the scroll: 4 left, 8 right, 1 up, 2 down
				if (this.viewX != viewX) {
					n2 = (this.viewX < viewX) ? 4 : 8;
				}
				else if (this.viewY != viewY) {
					n2 = (this.viewY < viewY) ? 1 : 2;
				}
				this.tileSet.step((byte)n2);
			}
		}
	}

	/**
	 * Bubble sort by ascending pixelY that swaps only on strictly less, so equal elements keep
	 * their order, and that stops after a pass with no swaps. For example, [30, 10, 20] becomes
	 * [10, 20, 30] in one pass, and a second pass confirms it.
	 */
	private static void sortBySize(final Vector vector) {
		final int n = vector.size() - 1;
		for (int i = 0; i < n; ++i) {
			int n2 = 0;
			for (int j = 0; j < n - i; ++j) {
				final DisplayElement displayElement = (DisplayElement)vector.elementAt(j);
				final DisplayElement displayElement2;
				if ((displayElement2 = (DisplayElement)vector.elementAt(j + 1)).pixelY < displayElement.pixelY) {
					n2 = 1;
					// Both removals take index j. Inserting the first element and then the second
					// at j leaves the second in front, which is the swap.
					vector.removeElementAt(j);
					vector.removeElementAt(j);
					vector.insertElementAt((Object)displayElement, j);
					vector.insertElementAt((Object)displayElement2, j);
				}
			}
			if (n2 == 0) {
				return;
			}
		}
	}

	public final void reset(final int n) {
	}

	/**
	 * Query -1 toggles TileMap.showCollision when the text of o matches a fixed command. Query 0
	 * takes {column, row} and checks actors only, plus tile set walkability. Query 1 counts down
	 * one pending image.
	 */
	public final Object lookup(final int n, final Object o) {
		switch (n) {
			case -1: {
				if ("碰撞".equals(o.toString())) {
					TileMap.showCollision = !TileMap.showCollision;
					return BoolUtil.TRUE_BOXED;
				}
				return BoolUtil.FALSE_BOXED;
			}
			case 0: {
				if (this.isCellFree(((int[])o)[0], ((int[])o)[1], 2)) {
					return BoolUtil.TRUE_BOXED;
				}
				return BoolUtil.FALSE_BOXED;
			}
			case 1: {
				// a pending tile image has finished loading
				if (--TileBoard.pendingImageCount <= 0) {
					// notify needs this board's monitor, the same object readBoard waits on.
					synchronized (this) {
						this.notify();
					}
				}
				return null;
			}
			default: {
				return null;
			}
		}
	}

	/**
	 * A buffer is built only when the tile set has no ground, and it is sized to the smaller of
	 * board and viewport on each axis, so setViewportSize must come first. Otherwise the flag is
	 * set with no buffer and paint draws directly.
	 */
	public final void enableScrollBuffer(final boolean bufferOn) {
		this.bufferOn = bufferOn;
		if (!this.tileSet.hasGround()) {
			int min;
			if (this.pixelWidth < this.viewportWidth) {
				min = this.pixelWidth;
			}
			else {
				min = this.viewportWidth;
			}
			final int n2 = this.pixelHeight;
			final int n3 = (n2 < this.viewportHeight) ? n2 : this.viewportHeight;
			this.scrollBuffer = new ScrollBuffer(this, this.pixelWidth, this.pixelHeight, min, n3, this.tileWidth, this.tileHeight);
		}
	}

	/**
	 * Draws tile set sprites and static sprites offset by (n2, n3); the current clip is shifted
	 * back into board coordinates to select them.
	 */
	public final void paint(final int n, final Graphics graphics, final int n2, final int n3) {
		final int clipWidth = graphics.getClipWidth();
		final int clipHeight = graphics.getClipHeight();
		final int clipX = graphics.getClipX();
		final int clipY = graphics.getClipY();
		graphics.translate(n2, n3);
		this.tileSet.paintSprites(graphics, clipX - n2, clipY - n3, clipWidth, clipHeight);
		this.paintSprites(graphics, clipX - n2, clipY - n3, clipWidth, clipHeight);
		graphics.translate(-n2, -n3);
	}

	public final boolean keyEvent(final int n, final byte b, final int n2) {
		return false;
	}

	public final boolean pointerEvent(final int n, final byte b, final int n2, final int n3) {
		return false;
	}

	/**
	 * The scroll buffer and tile set are released before their references are dropped.
	 */
	public final void release() {
		this.attached = false;
		this.staticSprites = null;
		this.dynamicSprites = null;
		this.spriteGrid = null;
		this.actors = null;
		this.drawQueue = null;
		this.tileGrid = null;
		this.actorGrid = null;
		this.focusActor = null;
		if (this.scrollBuffer != null) {
			this.scrollBuffer.release();
		}
		this.scrollBuffer = null;
		this.navigator = null;
		if (this.tileSet != null) {
			this.tileSet.release();
		}
		this.tileSet = null;
	}

	/**
	 * Removes each tile image from the cache by name. release nulls tileSet, so this must be
	 * called before release to have any effect.
	 */
	public final void releaseTextures() {
		if (this.tileSet != null) {
			for (int i = this.tileSet.sprites.length; --i >= 0;) {
				ResourceCache.instance.removeModel(this.tileSet.sprites[i].name);
			}
		}
	}
}
