/*
 * Static drawing helpers for MIDP lcdui Graphics. drawImage forwards a whole image to
 * drawImageRegion, which clamps the source rectangle and uses drawRegion only when a sub-region or
 * transform is needed; drawing exceptions are logged instead of thrown. drawTiled fills an area
 * with a solid-colour tile held in a shared colour-keyed cache that clearCache empties, drawText
 * draws text over a one-pixel outline or shadow, and scaleArray resamples a pixel array by nearest
 * neighbour.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GraphicsUtil
{
    public static final int[][] symmetryTable =
    {
        new int[]{0, 1, 2, 3, 4, 5, 6, 7},
        new int[]{1, 0, 3, 2, 5, 4, 7, 6},
        new int[]{2, 3, 0, 1, 6, 7, 4, 5},
        new int[]{3, 2, 1, 0, 7, 6, 5, 4},
        new int[]{4, 6, 5, 7, 0, 2, 1, 3},
        new int[]{5, 7, 4, 6, 1, 3, 0, 2},
        new int[]{6, 4, 7, 5, 2, 0, 3, 1},
        new int[]{7, 5, 6, 4, 3, 1, 2, 0}
    };

    public static boolean enabled = true;
    public static int tileSize = 16;
    public static boolean debug = false;

    /**
     * Maps an Integer colour to its tile Image; a tile keeps the tileSize in force when it was
     * created until clearCache runs.
     */
    private static Hashtable imageCache = new Hashtable();

    public static final void drawImage(Graphics g, Image image, int s, int x, int y, int anchor)
    {
        if (image == null)
        {
            return;
        }
        try
        {
            drawImageRegion
            (
                g,
                image,
                0,
                0,
                image.getWidth(),
                image.getHeight(),
                0,
                x,
                y,
                anchor
            );
        }
        catch (Exception exc)
        {
            ConsoleForm.logInfo("图片绘制异常", exc);
        }
    }

    public static final void drawImageRegion
    (
        Graphics g,
        Image image,

        int sx,
        int sy,
        int sw,
        int sh,

        int transform,

        int dx,
        int dy,

        int anchor
    )
    {
        if (image == null)
        {
            return;
        }
        try
        {
            int width = image.getWidth();
            int height = image.getHeight();

            // A size of -1 selects the full image dimension regardless of sx or sy; otherwise the
            // size is clamped to what remains after the start, e.g. width 100, sx 30, sw 90 gives
            // w 70.
            int w = sw == -1 ? width : sw > (width - sx) ? width - sx : sw;
            int h = sh == -1 ? height : sh > (height - sy) ? height - sy : sh;

            // Only a region covering the whole image with no transform takes the plain drawImage
            // path.
            boolean ignore = !(sx == 0 && sy == 0 && w == width && h == height);

            if (ignore || transform != 0)
            {
                g.drawRegion(image, sx, sy, w, h, transform, dx, dy, anchor);
            }
            else
            {
                g.drawImage(image, dx, dy, anchor);
            }
        }
        catch (Exception e)
        {
            ConsoleForm.logInfo("图片绘制异常", e);
        }
    }

    public static void drawTiled
    (
        Graphics g,
        int color,
        int x, int y, int width, int height
    )
    {
        Image tile = (Image) imageCache.get(new Integer(color));

        if (tile == null)
        {
            tile = createSolidImage(GraphicsUtil.tileSize, GraphicsUtil.tileSize, color);
            imageCache.put(new Integer(color), tile);
        }

        int oldClipW = g.getClipWidth();
        int oldClipH = g.getClipHeight();
        int oldClipX = g.getClipX();
        int oldClipY = g.getClipY();

        // Tile counts round up so partial tiles cover the far edge, e.g. width 40 with 16-pixel
        // tiles draws 3 columns, and the clip trims the 8 overhanging pixels.
        int tilesY = height / GraphicsUtil.tileSize + (height % GraphicsUtil.tileSize == 0 ? 0 : 1);
        int tilesX = width / GraphicsUtil.tileSize + (width % GraphicsUtil.tileSize == 0 ? 0 : 1);

        // clipRect intersects with the caller's clip, which was saved above and is restored after
        // the loop.
        g.clipRect(x, y, width, height);

        for (int h = 0; h < tilesY; ++h)
        {
            for (int w = 0; w < tilesX; ++w)
            {
                g.drawImage(tile, x + w * GraphicsUtil.tileSize, y + h * GraphicsUtil.tileSize, 0);
            }
        }
        g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
    }

    private static Image createSolidImage(int width, int height, int color)
    {
        int[] buffer = new int[width * height];

        for (int i = 0; i < buffer.length; i++)
        {
            buffer[i] = color;
        }

        // processAlpha is true, so the colour's top byte is used as alpha, and a colour given
        // without alpha bits yields a fully transparent tile.
        return Image.createRGBImage(buffer, width, height, true);
    }

    public static void clearCache()
    {
        imageCache.clear();
    }

    /**
     * Draws the outline in borderColor first unless borderColor is negative, then the text at (x,
     * y) on top in textColor. Flag bits 16, 8, 32 and 4 add one-pixel copies above, right, below
     * and left; all four (60) give a full outline, and when 8 and 32 are both set (40) without the
     * rest, a single copy at (+1, +1) replaces the separate right and below copies.
     */
    public static void drawText
    (
        Graphics g,
        String text,
        int x,
        int y,
        int anchor,
        int borderColor,
        int textColor,
        int flags
    )
    {
        if (borderColor >= 0)
        {
            g.setColor(borderColor);
            if ((flags & 60) == 60)
            {
                g.drawString(text, x, y - 1, anchor);
                g.drawString(text, x + 1, y, anchor);
                g.drawString(text, x, y + 1, anchor);
                g.drawString(text, x - 1, y, anchor);
            }
            else if ((flags & 40) == 40)
            {
                g.drawString(text, x + 1, y + 1, anchor);
            }
            else
            {
                if ((flags & 16) == 16)
                {
                    g.drawString(text, x, y - 1, anchor);
                }
                if ((flags & 8) == 8)
                {
                    g.drawString(text, x + 1, y, anchor);
                }
                if ((flags & 32) == 32)
                {
                    g.drawString(text, x, y + 1, anchor);
                }
                if ((flags & 4) == 4)
                {
                    g.drawString(text, x - 1, y, anchor);
                }
            }
        }
        g.setColor(textColor);
        g.drawString(text, x, y, anchor);
    }

    /**
     * Nearest-neighbour resample: each output pixel copies source row y * oldHeight / newHeight
     * and column x * oldWidth / newWidth, with newScanlen as the source row stride and newWidth as
     * the output stride; e.g. halving width 4 to 2 reads columns 0 and 2.
     */
    public static int[] scaleArray
    (
        int newWidth,
        int newHeight,
        int newScanlen,
        int oldWidth,
        int oldHeight,
        int[] pixels
    )
    {
        int[] scaledPixels = new int[newWidth * newHeight];

        for (int y = 0; y < newHeight; ++y)
        {
            int dst = y * newWidth;
            int src = (y * oldHeight / newHeight) * newScanlen;

            for (int x = 0; x < newWidth; ++x)
            {
                scaledPixels[dst + x] = pixels[src + x * oldWidth / newWidth];
            }
        }

        return scaledPixels;
    }
}
