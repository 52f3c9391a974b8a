/*
 * Keeps an off-screen image of part of a larger world, two tiles wider and taller than the rounded
 * view, used as a wrapping buffer so scrolling repaints only newly exposed tile columns or rows.
 * setPosition passes the move to scroll, which clamps it and then either shifts offsetX/offsetY
 * inside the spare margin or moves mapX/mapY by whole tiles and has the Drawable target paint the
 * exposed strips through redrawEdges and redrawEdge. paint copies the buffer to the screen in four
 * pieces that undo the wrap. Methods touching the shared position state are synchronized, and
 * paint draws nothing until setPosition or invalidate has set ready.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ScrollBuffer
{
    private Drawable target;
    private Image image;
    private Graphics graphics;
    /**
     * viewX/viewY is the last requested position, mapX/mapY the world position stored at the
     * buffer's wrap origin, offsetX/offsetY the view's offset from that origin, and lastX/lastY
     * the origin the image content was last painted for.
     */
    private int viewX, viewY, mapX, mapY, lastX, lastY, offsetX, offsetY, worldWidth, worldHeight, bufWidth, bufHeight,
                tileW, tileH;
    private boolean ready = false;

    public ScrollBuffer(Drawable drawable, int width, int height, int bufW, int bufH, int tileW, int tileH)
    {
        this.target = drawable;
        this.worldWidth = width;
        this.worldHeight = height;
        this.tileW = tileW;
        this.tileH = tileH;
        // Rounds the view up to whole tiles, e.g. bufW 100 with 16-pixel tiles gives 112, and the
        // image adds two more tiles, 144 wide.
        this.bufWidth = (bufW / tileW) * tileW + (bufW % tileW == 0 ? 0 : tileW);
        this.bufHeight = (bufH / tileH) * tileH + (bufH % tileH == 0 ? 0 : tileH);
        int w = this.bufWidth + (tileW << 1);
        int h = this.bufHeight + (tileH << 1);
        try
        {
            this.image = Image.createImage(w, h);
            this.graphics = this.image.getGraphics();
        }
        catch (Exception e)
        {
            // Creation failures, including Errors such as running out of memory, are logged and
            // leave image and graphics null.
            ConsoleForm.logError(new StringBuffer("CarmackBuffer Exception ").append(w).append("x").append(h).toString(), e);
            e.printStackTrace();
        }
        catch (Error e)
        {
            ConsoleForm.logError(new StringBuffer("CarmackBuffer Error ").append(w).append("x").append(h).toString(), e);
            e.printStackTrace();
        }
    }

    public final synchronized boolean isReady()
    {
        return ready;
    }

    public final synchronized void paint(Graphics g, int x, int y)
    {
        if (!ready)
        {
            return;
        }

        // The image column holding the view's left edge is (lastX + offsetX) modulo the image
        // width; offsetX is subtracted here and added back in each use.
        int lastPartPaintX1 = (lastX + offsetX) % image.getWidth() - offsetX;
        int lastPartPaintY1 = (lastY + offsetY) % image.getHeight() - offsetY;

        // The pieces unwrap the buffer: the part right of and below that column goes to (x, y)
        // with anchor 0 (top-left), and the wrapped remainders use TOP|RIGHT (24), BOTTOM|LEFT
        // (36) and BOTTOM|RIGHT (40) so their far edges land on x + bufWidth and y + bufHeight.
        drawPart
        (
            g,
            image,

            lastPartPaintX1 + offsetX,
            lastPartPaintY1 + offsetY,

            image.getWidth() - lastPartPaintX1 - offsetX,
            image.getHeight() - lastPartPaintY1 - offsetY,

            x,
            y,

            0
        );

        drawPart
        (
            g,
            image,

            0,
            lastPartPaintY1 + offsetY,

            bufWidth - (image.getWidth() - lastPartPaintX1 - offsetX),
            image.getHeight() - lastPartPaintY1 - offsetY,

            x + bufWidth,
            y,

            24
        );

        drawPart
        (
            g,
            image,

            lastPartPaintX1 + offsetX,
            0,

            image.getWidth() - lastPartPaintX1 - offsetX,
            bufHeight - (image.getHeight() - lastPartPaintY1 - offsetY),

            x,
            y + bufHeight,

            36
        );

        drawPart
        (
            g,
            image,

            0,
            0,

            bufWidth - (image.getWidth() - lastPartPaintX1 - offsetX),
            bufHeight - (image.getHeight() - lastPartPaintY1 - offsetY),

            x + bufWidth,
            y + bufHeight,

            40
        );
    }

    private static void drawPart
    (
        Graphics g,
        Image image,
        int sx, int sy, int sw, int sh, int dx, int dy, int anchor
    )
    {
        GraphicsUtil.drawImageRegion(g, image, sx, sy, sw, sh, 0, dx, dy, anchor);
    }

    /**
     * Scrolls by the change from the previous request; the first call after construction or reset
     * runs scroll with ready false, which forces a full repaint.
     */
    public final synchronized void setPosition(int x, int y)
    {
        scroll
        (
            x - viewX,
            y - viewY
        );

        this.viewX = x;
        this.viewY = y;
        this.ready = true;
    }

    private synchronized void scroll
    (
        int deltaX,
        int deltaY
    )
    {
        if (deltaX == 0 && deltaY == 0 && this.ready)
        {
            return;
        }

        // Clamps the move so the view's world position mapX + offsetX stays within 0 to worldWidth
        // - bufWidth, e.g. 0 to 208 for a 320-wide world and a 112-pixel view.
        if ((this.mapX + this.offsetX + deltaX) < 0)
        {
            deltaX = -this.offsetX - this.mapX;
        }
        else if ((this.mapX + this.offsetX + deltaX) > this.worldWidth - this.bufWidth)
        {
            deltaX = this.worldWidth - this.bufWidth - this.offsetX - this.mapX;
        }

        if ((this.mapY + this.offsetY + deltaY) < 0)
        {
            deltaY = -this.offsetY - this.mapY;
        }
        else if ((this.mapY + this.offsetY + deltaY) > this.worldHeight - this.bufHeight)
        {
            deltaY = this.worldHeight - this.bufHeight - this.offsetY - this.mapY;
        }

        if (deltaX != 0)
        {
            int pendingDelta = this.offsetX;
            this.offsetX += deltaX;
            // A move that keeps offsetX inside the two-tile margin needs no new columns.
            if (this.offsetX >= 0 && this.offsetX <= (this.tileW << 1))
            {
                deltaX = 0;
            }
            else
            {
                // Otherwise offsetX is recentred to one tile and the origin moves by deltaX
                // rounded away from zero to whole tiles (one tile less when not ready), and
                // offsetX absorbs the rest so mapX + offsetX still equals the requested position;
                // e.g. tileW 16, offsetX 30, deltaX 10 moves mapX by 16 and leaves offsetX 24.
                this.offsetX = this.tileW;
                pendingDelta += deltaX - this.offsetX;
                deltaX = (deltaX / this.offsetX) * this.offsetX +
                         (deltaX % this.offsetX != 0 ? (deltaX > 0 ? this.offsetX : -this.offsetX) : 0) +
                         (!this.ready ? -this.offsetX : 0);

                this.offsetX += pendingDelta - deltaX;

                // Keeps the origin between 0 and worldWidth minus the image width, moving the
                // excess into offsetX so the view position is unchanged.
                if (this.mapX + deltaX < 0)
                {
                    this.offsetX += this.mapX + deltaX;
                    deltaX = -this.mapX;
                }
                else if (this.mapX + deltaX > this.worldWidth - this.image.getWidth())
                {
                    this.offsetX -= this.worldWidth - this.image.getWidth() - this.mapX - deltaX;
                    deltaX = this.worldWidth - this.image.getWidth() - this.mapX;
                }
            }
        }

        if (deltaY != 0)
        {
            int pendingDelta = this.offsetY;
            this.offsetY += deltaY;
            if (this.offsetY >= 0 && this.offsetY <= (this.tileH << 1))
            {
                deltaY = 0;
            }
            else
            {
                this.offsetY = this.tileH;
                pendingDelta += deltaY - this.offsetY;
                deltaY = (deltaY / this.offsetY) * this.offsetY +
                         (deltaY % this.offsetY != 0 ? (deltaY > 0 ? this.offsetY : -this.offsetY) : 0) +
                         (!this.ready ? -this.offsetY : 0);
                this.offsetY += pendingDelta - deltaY;

                if (this.mapY + deltaY < 0)
                {
                    this.offsetY += this.mapY + deltaY;
                    deltaY = -this.mapY;
                }
                else if (this.mapY + deltaY > this.worldHeight - this.image.getHeight())
                {
                    this.offsetY -= this.worldHeight - this.image.getHeight() - this.mapY - deltaY;
                    deltaY = this.worldHeight - this.image.getHeight() - this.mapY;
                }
            }
        }

        if (deltaX == 0 && deltaY == 0 && this.ready)
        {
            return;
        }

        this.mapX += deltaX;
        this.mapY += deltaY;
        // Repaints only when the origin moved or the buffer is not yet filled; the clip is saved
        // because redrawEdge replaces it.
        if (lastX != mapX || lastY != mapY || !this.ready)
        {
            int clipW = this.graphics.getClipWidth();
            int clipH = this.graphics.getClipHeight();
            int clipX = this.graphics.getClipX();
            int clipY = this.graphics.getClipY();

            boolean left = false, right = false, top = false, bottom = false;
            if (!this.ready)
            {
                // A first fill paints every part the wrap point splits the image into: A always, B
                // or C when the origin column or row is not at image coordinate 0, and D when both
                // are not.
                redrawEdges
                (
                    true,
                    this.mapX % this.image.getWidth() != 0,
                    this.mapY % this.image.getHeight() != 0,
                    this.mapX % this.image.getWidth() != 0 && this.mapY % this.image.getHeight() != 0,
                    true
                );
            }
            else
            {
                boolean refresh = false;
                boolean tile = true;

                // Horizontal moves repaint one tile-wide column: edge B (and D) on the right when
                // moving right, edge A (and C) on the left when moving left.
                if (this.mapX > lastX)
                {
                    refresh = true;
                    right = true;
                    bottom = this.mapY % this.image.getHeight() != 0;
                }
                else if (this.mapX < lastX)
                {
                    refresh = true;
                    left = true;
                    top = this.mapY % this.image.getHeight() != 0;
                }
                if (refresh)
                {
                    redrawEdges(left, right, top, bottom, tile);
                }

                // vertical movement redraws rows instead of columns
                refresh = false;
                tile = false;
                // Moving down repaints the bottom tile-high row through edges C and D; moving up
                // repaints the top row through A and B.
                if (this.mapY > lastY)
                {
                    refresh = true;
                    top = true;
                    bottom = this.mapX % this.image.getWidth() != 0;
                }
                else if (this.mapY < lastY)
                {
                    refresh = true;
                    left = true;
                    right = this.mapX % this.image.getWidth() != 0;
                }
                if (refresh)
                {
                    redrawEdges(left, right, top, bottom, tile);
                }
            }

            this.graphics.setClip(clipX, clipY, clipW, clipH);
            this.lastX = this.mapX;
            this.lastY = this.mapY;
        }
    }

    private void redrawEdges
    (
        boolean left,
        boolean right,
        boolean top,
        boolean bottom,
        boolean tile
    )
    {
        if (left)
        {
            redrawEdge('A', tile);
        }
        if (right)
        {
            redrawEdge('B', tile);
        }
        if (top)
        {
            redrawEdge('C', tile);
        }
        if (bottom)
        {
            redrawEdge('D', tile);
        }
    }

    /**
     * Splits the image at (mapX mod width, mapY mod height): A lies right of and below that point,
     * B left of it, C above it, D above-left, and the case labels are the char codes of 'A' to
     * 'D'. With ready false the whole part is clipped, otherwise a tile-wide column (tile true) or
     * tile-high row. The offsets passed to target.paint are image position minus world position,
     * e.g. mapOffsetX - mapX for A and x2 - mapX - width for B, whose columns follow the wrap.
     */
    private void redrawEdge(char edge, boolean tile)
    {
        int mapOffsetX = this.mapX % this.image.getWidth();
        int mapOffsetY = this.mapY % this.image.getHeight();

        switch (edge)
        {
        case 65:
            if (!this.ready)
            {
                this.graphics.setClip(mapOffsetX, mapOffsetY, this.image.getWidth() - mapOffsetX, this.image.getHeight() - mapOffsetY);
            }
            else if (tile)
            {
                this.graphics.setClip(mapOffsetX, mapOffsetY, this.tileW, this.image.getHeight() - mapOffsetY);
            }
            else
            {
                this.graphics.setClip(mapOffsetX, mapOffsetY, this.image.getWidth() - mapOffsetX, this.tileH);
            }
            this.target.paint(0, this.graphics, mapOffsetX - mapX, mapOffsetY - mapY);
            break;
        case 66:
            // With the origin column at 0 nothing wraps, so B spans the full width and its tile
            // column becomes the image's rightmost one.
            int x2 = mapOffsetX == 0 ? this.image.getWidth() : mapOffsetX;
            int y2 = mapOffsetY;

            if (!this.ready)
            {
                this.graphics.setClip(0, y2, x2, this.image.getHeight() - y2);
            }
            else if (tile)
            {
                this.graphics.setClip(x2 - this.tileW, y2, this.tileW, this.image.getHeight() - y2);
            }
            else
            {
                this.graphics.setClip(0, y2, x2, this.tileH);
            }

            this.target.paint(0, this.graphics, x2 - mapX - this.image.getWidth(), y2 - mapY);
            break;
        case 67:
            int x3 = mapOffsetX;
            int y3 = mapOffsetY == 0 ? this.image.getHeight() : mapOffsetY;

            if (!this.ready)
            {
                this.graphics.setClip(x3, 0, this.image.getWidth() - x3, y3);
            }
            else if (tile)
            {
                this.graphics.setClip(x3, 0, this.tileW, y3);
            }
            else
            {
                this.graphics.setClip(x3, y3 - this.tileH, this.image.getWidth() - x3, this.tileH);
            }

            this.target.paint(0, this.graphics, x3 - mapX, y3 - mapY - this.image.getHeight());
            break;
        case 68:
            int x4 = mapOffsetX == 0 ? this.image.getWidth() : mapOffsetX;
            int y4 = mapOffsetY == 0 ? this.image.getHeight() : mapOffsetY;

            if (!this.ready)
            {
                this.graphics.setClip(0, 0, x4, y4);
            }
            else if (tile)
            {
                this.graphics.setClip(x4 - this.tileW, 0, this.tileW, y4);
            }
            else
            {
                this.graphics.setClip(0, y4 - this.tileH, x4, this.tileH);
            }

            this.target.paint(0, this.graphics, x4 - this.mapX - this.image.getWidth(), y4 - this.mapY - this.image.getHeight());
        }
    }

    /**
     * Repaints all four parts in full, since ready is false during the calls, then restores the
     * clip and marks the buffer ready without changing the position.
     */
    public final synchronized void invalidate()
    {
        this.ready = false;
        int clipW = this.graphics.getClipWidth();
        int clipH = this.graphics.getClipHeight();
        int clipX = this.graphics.getClipX();
        int clipY = this.graphics.getClipY();
        redrawEdges(true, true, true, true, true);
        this.graphics.setClip(clipX, clipY, clipW, clipH);
        this.ready = true;
    }

    /**
     * Returns to the world origin and clears ready, so paint draws nothing until the next
     * setPosition refills the whole buffer.
     */
    public final synchronized void reset()
    {
        this.ready = false;
        this.offsetY = this.offsetX = this.mapY = this.mapX = this.lastY = this.lastX = this.viewY = this.viewX = 0;
    }

    public final Graphics getGraphics()
    {
        return graphics;
    }

    public final int getWidth()
    {
        return image.getWidth();
    }

    public final int getHeight()
    {
        return image.getHeight();
    }

    public final void release()
    {
        graphics = null;
        image = null;
        target = null;
    }

    public ScrollBuffer()
    {
    }
}
