/*
 * Tile map with up to four layers read from a tagged binary stream: a collision grid, a wrapping
 * scrolled ground layer, a fixed object grid and freely placed overlays. load fills the layers and
 * uses sheetColumns to turn frame indexes into source rectangles, so sheetColumns must be set
 * first; sprites must be set before painting. paint advances the ground scroll, then draws ground,
 * objects and overlays inside the given viewport, caching tile ranges per viewport. isFree,
 * isWalkable and isInside query the collision grid.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class TileMap implements Drawable {
    /**
     * Indexed [vertical half][horizontal half]; bits 1, 2, 4 and 8 select the same tile quarters
     * that the collision overlay in paint outlines.
     */
    private static final byte[][] EDGE_MASKS = {new byte[]{(byte) 1, (byte) 2}, new byte[]{(byte) 8, (byte) 4}};
    /**
     * Viewport of the last ground paint and its tile range, reused when the same rectangle comes
     * back.
     */
    private int cachedHeight;
    /**
     * A separate cache holding the object layer's viewport and tile range.
     */
    private int cachedObjHeight;
    private int[] cachedObjects;
    private int cachedObjWidth;
    private int cachedObjX;
    private int cachedObjY;
    private int cachedTiles[];
    private int cachedWidth;
    private int cachedX;
    private int cachedY;
    /**
     * One byte per tile, [row][column]. The low four bits block tile quarters, and bit 16 or 32
     * lets the ground layer be drawn there.
     */
    private byte[][] collision;
    private boolean initialized;
    private final TileBoard map;
    /**
     * Pixels the ground layer moves per step.
     */
    private byte moveStep;
    private int offsetX;
    private int offsetY;
    /**
     * Definition tables are indexed from 1; entry 0 stays empty because a map cell of 0 means
     * nothing to draw.
     */
    private short[][] objectDefs;
    private short[][] objectMap;
    private short[][] overlayDefs;
    private short[][] overlayMap;
    protected Resource[] sprites;
    /**
     * One row per sprite sheet; element 0 is the number of frames in one row of that sheet.
     */
    protected byte[][] sheetColumns;
    /**
     * 0 means no automatic scroll; any other value is passed to step on each paint.
     */
    private byte scrollDir;
    private short[][] tileDefs;
    /**
     * [row][column] indexes into tileDefs, sized by the ground chunk and wrapped when scrolled.
     */
    private short[][] groundMap;
    public static boolean showCollision = false;

    public TileMap(TileBoard mapInfo) {
        this.map = mapInfo;
    }

    public final void load(DataInputStream dataInputStream) throws IOException {
        int readInt;
        int i;
        byte readByte;
        // The stream starts with a chunk count, and each chunk starts with an int tag that picks
        // the layer it fills.
        short readShort = dataInputStream.readShort();
        for (int i2 = 0; i2 < readShort; i2++) {
            readInt = dataInputStream.readInt();
            i = 0;
            // A tag that matches no case reads nothing further, so the next int is taken as the
            // following tag.
            switch (readInt) {
                case 1129270355:
                    // collision layer
                    this.collision = new byte[this.map.rows][this.map.columns];
                    for (int i4 = 0; i4 < this.collision.length; i4++) {
                        for (int i3 = 0; i3 < this.collision[i4].length; i3++) {
                            byte[] bArr = this.collision[i4];
                            readByte = dataInputStream.readByte();
                            bArr[i3] = readByte;
                        }
                    }
                    break;
                case 1396920140:
                    // scrolling ground layer
                    this.scrollDir = dataInputStream.readByte();
                    this.moveStep = dataInputStream.readByte();
                    // Width is read before height; the grid is allocated as [height][width].
                    int readUnsignedByte = dataInputStream.readUnsignedByte();
                    readInt = dataInputStream.readUnsignedByte();
                    // Definitions come before the cells; for this tag their count is a single
                    // unsigned byte.
                    this.tileDefs = readEntries(dataInputStream, 1396920140);
                    this.groundMap = new short[readInt][readUnsignedByte];
                    for (int i4 = 0; i4 < this.groundMap.length; i4++) {
                        for (i = 0; i < this.groundMap[0].length; i++) {
                            this.groundMap[i4][i] = (short) dataInputStream.readUnsignedByte();
                        }
                    }
                    break;
                case 1397113428:
                    // object layer
                    this.objectDefs = readEntries(dataInputStream, 1397113428);
                    // Object cells are signed shorts covering the map's full grid.
                    this.objectMap = new short[this.map.rows][this.map.columns];
                    while (i < this.objectMap.length) {
                        for (readInt = 0; readInt < this.objectMap[0].length; readInt++) {
                            this.objectMap[i][readInt] = dataInputStream.readShort();
                        }
                        i++;
                    }
                    break;
                case 1397118032:
                    // freely placed overlays
                    readInt = 1;
                    // One more than the stored count, so definitions start at index 1.
                    short readUnsignedByte2 = (short) (dataInputStream.readUnsignedByte() + 1);
                    this.overlayDefs = new short[readUnsignedByte2][6];
                    while (readInt < readUnsignedByte2) {
                        readByte = dataInputStream.readByte();
                        this.overlayDefs[readInt][0] = (short) dataInputStream.readUnsignedByte();
                        // Only flag 1 carries a source rectangle; otherwise it stays zero and
                        // paintOverlays fills in the whole image size.
                        if (readByte == (byte) 1) {
                            this.overlayDefs[readInt][1] = dataInputStream.readShort();
                            this.overlayDefs[readInt][2] = dataInputStream.readShort();
                            this.overlayDefs[readInt][3] = dataInputStream.readShort();
                            this.overlayDefs[readInt][4] = dataInputStream.readShort();
                        }
                        this.overlayDefs[readInt][5] = (short) dataInputStream.readByte();
                        readInt++;
                    }
                    // Each placement holds a definition index, then x and y as shorts.
                    this.overlayMap = new short[dataInputStream.readUnsignedByte()][3];
                    while (i < this.overlayMap.length) {
                        this.overlayMap[i][0] = (short) dataInputStream.readUnsignedByte();
                        this.overlayMap[i][1] = dataInputStream.readShort();
                        this.overlayMap[i][2] = dataInputStream.readShort();
                        i++;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private short[][] readEntries(DataInputStream dataInputStream, int i) throws IOException {
        // The count plus one; slot 0 is left all zero.
        short[][] sArr = new short[((short) ((i == 1396920140 ? (short) dataInputStream.readUnsignedByte() : dataInputStream.readShort()) + 1))][6];
        for (int i2 = 1; i2 < sArr.length; i2++) {
            sArr[i2][0] = (short) dataInputStream.readUnsignedByte();
            byte b = this.sheetColumns[sArr[i2][0]][0];
            short readUnsignedByte = (short) dataInputStream.readUnsignedByte();
            // Frame index to source rectangle: with 5 frames per row, frame 12 and 16-pixel tiles
            // give x = 2*16 = 32 and y = 2*16 = 32.
            sArr[i2][1] = (short) ((readUnsignedByte % b) * this.map.tileWidth);
            sArr[i2][2] = (short) ((readUnsignedByte / b) * this.map.tileHeight);
            sArr[i2][3] = this.map.tileWidth;
            sArr[i2][4] = this.map.tileHeight;
            sArr[i2][5] = (short) dataInputStream.readByte();
        }
        return sArr;
    }

    public final boolean isFree(int i, int i2) {
        // Pixel coordinates; points in the outer ring, one tile wide, are never free.
        if (i >= this.map.tileWidth && i < this.map.pixelWidth - this.map.tileWidth && i2 >= this.map.tileHeight && i2 < this.map.pixelHeight - this.map.tileHeight) {
            if (this.collision != null) {
                int i3 = i / this.map.tileWidth;
                int i4 = i2 / this.map.tileHeight;
                // which quarter of the tile the point lies in
                int i5 = (i % this.map.tileWidth) / this.map.halfTileWidth;
                int i6 = (i2 % this.map.tileHeight) / this.map.halfTileHeight;
                if ((this.collision[i4][i3] & EDGE_MASKS[i6][i5]) != 0) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    public final boolean isWalkable(int i, int i2) {
        if (isInside(i, i2)) {
            // Tile coordinates. A tile is blocked when any of its four quarter bits is set, and
            // every tile is free when no collision layer was loaded.
            return this.collision == null ? true : ((this.collision[i2][i] & 15) != 0 ? 1 : 0) == 0;
        } else {
            return false;
        }
    }

    public final boolean isInside(int i, int i2) {
        // Excludes the outermost row and column on every side.
        return i > 0 && i < this.map.columns + -1 && i2 > 0 && i2 < this.map.rows + -1;
    }

    public final boolean pointerEvent(int i, byte dir, int i2, int i3) {
        return false;
    }

    public final boolean keyEvent(int i, byte dir, int i2) {
        return false;
    }

    protected final boolean hasGround() {
        return this.groundMap != null;
    }

    /**
     * Does nothing until ground definitions are loaded and moveStep is non-zero.
     */
    protected final void step(byte b) {
        if (this.tileDefs != null && this.moveStep != 0) {
            if (!this.initialized) {
                // The first call seeds the offset from the view position, scaled by moveStep over
                // the focus actor's stepX on both axes: viewX 64, moveStep 2 and stepX 4 give 32.
                setOffset((this.map.viewX * this.moveStep) / this.map.getFocusActor().stepX, (this.map.viewY * this.moveStep) / this.map.getFocusActor().stepX);
                this.initialized = true;
            }
            int dx = 0;
            int dy = 0;
            // 1 and 2 subtract or add moveStep to offsetY, 4 and 8 do the same to offsetX; other
            // values leave the offset unchanged.
            switch (b) {
                case (byte) 1:
                    dy = -1;
                    break;
                case (byte) 2:
                    dy = 1;
                    break;
                case (byte) 4:
                    dx = -1;
                    break;
                case (byte) 8:
                    dx = 1;
                    break;
                default:
                    return;
            }
            setOffset(this.offsetX + (dx * this.moveStep), this.offsetY + (dy * this.moveStep));
        }
    }

    private void setOffset(int i, int i2) {
        this.offsetX = i;
        this.offsetY = i2;
        // Wrapped by the ground layer's pixel size. Java's % keeps the sign, so with 10 columns of
        // 16 pixels, 170 becomes 10 and -170 becomes -10.
        this.offsetX %= this.groundMap[0].length * this.map.tileWidth;
        this.offsetY %= this.groundMap.length * this.map.tileHeight;
    }

    public final void paint(Graphics graphics, int i, int i2, int i3, int i4) {
        if (this.groundMap != null) {
            // Each paint advances the automatic scroll by one step.
            if (this.scrollDir != (byte) 0) {
                step(this.scrollDir);
            }
            paintGround(graphics, i, i2, i3, i4);
        }
        paintObjects(graphics, i, i2, i3, i4);
        paintOverlays(graphics, i, i2, i3, i4);
        // Debug overlay outlining each blocked quarter of every tile.
        if (showCollision && this.collision != null) {
            for (int i5 = 0; i5 < this.collision.length; i5++) {
                for (int i6 = 0; i6 < this.collision[i5].length; i6++) {
                    graphics.setColor(255);
                    if ((this.collision[i5][i6] & 1) == 1) {
                        graphics.drawRect(this.map.tileWidth * i6, this.map.tileHeight * i5, this.map.halfTileWidth, this.map.halfTileHeight);
                    }
                    if ((this.collision[i5][i6] & 2) == 2) {
                        graphics.drawRect((this.map.tileWidth * i6) + this.map.halfTileWidth, this.map.tileHeight * i5, this.map.halfTileWidth, this.map.halfTileHeight);
                    }
                    if ((this.collision[i5][i6] & 4) == 4) {
                        graphics.drawRect((this.map.tileWidth * i6) + this.map.halfTileWidth, (this.map.tileHeight * i5) + this.map.halfTileHeight, this.map.halfTileWidth, this.map.halfTileHeight);
                    }
                    if ((this.collision[i5][i6] & 8) == 8) {
                        graphics.drawRect(this.map.tileWidth * i6, (this.map.tileHeight * i5) + this.map.halfTileHeight, this.map.halfTileWidth, this.map.halfTileHeight);
                    }
                }
            }
        }
    }

    protected final void paintSprites(Graphics graphics, int i, int i2, int i3, int i4) {
        paintObjects(graphics, i, i2, i3, i4);
        paintOverlays(graphics, i, i2, i3, i4);
    }

    private void paintGround(Graphics graphics, int i, int i2, int i3, int i4) {
        int[] tileRange;
        // The tile range is only recomputed when the viewport rectangle changes.
        if (i == this.cachedX && i2 == this.cachedY && i3 == this.cachedWidth && i4 == this.cachedHeight) {
            tileRange = this.cachedTiles;
        } else {
            tileRange = this.map.getTileRange(i, i2, i3, i4);
            this.cachedTiles = tileRange;
            this.cachedX = i;
            this.cachedY = i2;
            this.cachedWidth = i3;
            this.cachedHeight = i4;
        }
        int endRow = tileRange[3] + tileRange[1] + 1;
        // The range is widened by one tile on each side so that partly scrolled tiles fill the
        // edges; tileRange holds the first column, first row, column count and row count.
        for (int row = tileRange[1] - 1; row < endRow; row++) {
            // With horizontal scrolling, rows past the ground layer's height end the paint; with
            // vertical scrolling, columns past its width are skipped.
            if ((this.scrollDir == (byte) 4 || this.scrollDir == (byte) 8) && row >= this.groundMap.length) {
                return;
            }
            // Clamped only for the collision lookup, since the widened range can step one tile
            // outside the map.
            int clampedRow = row < 0 ? 0 : row >= this.map.rows ? this.map.rows - 1 : row;
            int y = (this.offsetY % this.map.tileHeight) + (row * this.map.tileHeight);
            // With offsetY 20, tileHeight 16 and ten ground rows, row 0 draws at y = 4 from ground
            // row (-1 + 0) % 10 = -1, which wraps to 9.
            int wrappedRow = (((-this.offsetY) / this.map.tileHeight) + row) % this.groundMap.length;
            int groundRow = wrappedRow < 0 ? this.groundMap.length + wrappedRow : wrappedRow;
            int endColumn = tileRange[2] + tileRange[0] + 1;
            for (int column = tileRange[0] - 1; column < endColumn && ((this.scrollDir != (byte) 1 && this.scrollDir != (byte) 2) || column < this.groundMap[0].length); column++) {
                int clampedColumn = column < 0 ? 0 : column >= this.map.columns ? this.map.columns - 1 : column;
                // With a collision layer, ground is only drawn where bit 16 or 32 is set.
                if (this.collision == null || (this.collision[clampedRow][clampedColumn] & 48) != 0) {
                    int x = (this.offsetX % this.map.tileWidth) + (column * this.map.tileWidth);
                    int wrappedColumn = (((-this.offsetX) / this.map.tileWidth) + column) % this.groundMap[0].length;
                    int groundColumn = wrappedColumn < 0 ? this.groundMap[0].length + wrappedColumn : wrappedColumn;
                    // A ground value of 0 is an empty cell.
                    if (this.groundMap[groundRow][groundColumn] != 0) {
                        short[] sArr = this.tileDefs[this.groundMap[groundRow][groundColumn]];
                        GraphicsUtil.drawImageRegion(graphics, this.sprites[sArr[0]].getImage(), sArr[1], sArr[2], sArr[3], sArr[4], sArr[5], x, y, 0);
                    }
                }
            }
        }
    }

    private void paintObjects(Graphics graphics, int i, int i2, int i3, int i4) {
        int[] tileRange;
        if (this.objectMap == null) {
            return;
        }
        // Without a ground layer, the viewport is first filled with the background colour unless
        // that colour is -1.
        if (this.groundMap == null && this.map.backgroundColor != -1) {
            graphics.setColor(this.map.backgroundColor);
            graphics.fillRect(i, i2, i3, i4);
        }
        if (i == this.cachedObjX && i2 == this.cachedObjY && i3 == this.cachedObjWidth && i4 == this.cachedObjHeight) {
            tileRange = this.cachedObjects;
        } else {
            tileRange = this.map.getTileRange(i, i2, i3, i4);
            this.cachedObjects = tileRange;
            this.cachedObjX = i;
            this.cachedObjY = i2;
            this.cachedObjWidth = i3;
            this.cachedObjHeight = i4;
        }
        // Objects use the exact tile range, without widening, and are drawn at fixed tile
        // positions without the scroll offset.
        int endRow = tileRange[3] + tileRange[1];
        for (int row = tileRange[1]; row < endRow; row++) {
            int endColumn = tileRange[2] + tileRange[0];
            for (int column = tileRange[0]; column < endColumn; column++) {
                if (this.objectMap[row][column] != (short) 0) {
                    short[] sArr = this.objectDefs[this.objectMap[row][column]];
                    GraphicsUtil.drawImageRegion(graphics, this.sprites[sArr[0]].getImage(), sArr[1], sArr[2], sArr[3], sArr[4], sArr[5], column * this.map.tileWidth, row * this.map.tileHeight, 0);
                }
            }
        }
    }

    private void paintOverlays(Graphics graphics, int i, int i2, int i3, int i4) {
        if (this.overlayMap != null) {
            int length = this.overlayMap.length;
            short[] sArr;
            for (int i5 = 0; i5 < length; i5++) {
                sArr = this.overlayDefs[this.overlayMap[i5][0]];
                // Overlays whose sheet has no image yet are skipped.
                if (this.sprites[sArr[0]].getImage() != null) {
                    // a zero size means the whole image
                    if (sArr[3] == 0 || sArr[4] == 0) {
                        sArr[3] = (short) this.sprites[sArr[0]].getImage().getWidth();
                        sArr[4] = (short) this.sprites[sArr[0]].getImage().getHeight();
                    }
                    // Culled against the viewport, using the placement shifted by the source
                    // offset.
                    if (RectUtil.overlaps(this.overlayMap[i5][1] + sArr[1], this.overlayMap[i5][2] + sArr[2], sArr[3], sArr[4], i, i2, i3, i4)) {
                        GraphicsUtil.drawImageRegion(graphics, this.sprites[sArr[0]].getImage(), sArr[1], sArr[2], sArr[3], sArr[4], sArr[5], this.overlayMap[i5][1], this.overlayMap[i5][2], 0);
                    }
                }
            }
        }
    }

    /**
     * Draws only the ground layer, with the clip converted into map coordinates and the
     * translation undone afterwards; the scroll is not advanced.
     */
    public final void paint(int i, Graphics graphics, int i2, int i3) {
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        graphics.translate(i2, i3);
        paintGround(graphics, clipX - i2, clipY - i3, clipWidth, clipHeight);
        graphics.translate(-i2, -i3);
    }

    /**
     * Drops all layers and sheet data; the cached ranges and scroll offsets are kept.
     */
    public final void release() {
        this.groundMap = null;
        this.tileDefs = null;
        this.objectDefs = null;
        this.objectMap = null;
        this.overlayDefs = null;
        this.overlayMap = null;
        this.collision = null;
        this.sprites = null;
        this.sheetColumns = null;
    }
}
