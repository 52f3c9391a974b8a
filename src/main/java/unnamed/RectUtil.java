/*
 * Integer rectangle helpers, where array rectangles are {x, y, width, height}, plus a bounded
 * random number source shared by all callers.
 */
package unnamed;

import java.util.Random;

public final class RectUtil
{
    private static final Random random = new Random();

    /**
     * Each rectangle covers x to x + width - 1, so rectangles that only share an edge do not
     * overlap: (0,0,10,10) and (10,0,5,5) fail on 10 <= 9.
     */
    public static final boolean overlaps
    (
        int leftA, int topA,
        int widthA, int heightA,
        int leftB, int topB,
        int widthB, int heightB
    )
    {
        if ((leftB + widthB) - 1 >= leftA &&
                leftB <= (leftA + widthA) - 1 &&
                (topB + heightB) - 1 >= topA &&
                topB <= (topA + heightA) - 1)
        {
            return true;
        }
        return false;
    }

    public static final boolean rectsOverlap
    (
        int[] rectA,
        int[] rectB
    )
    {
        return overlaps
               (
                   rectA[0],
                   rectA[1],
                   rectA[2],
                   rectA[3],
                   rectB[0],
                   rectB[1],
                   rectB[2],
                   rectB[3]
               );
    }

    /**
     * Bounds are half-open: a point at rectX + rectW or rectY + rectH lies outside.
     */
    public static final boolean containsPoint
    (
        int pointX, int pointY,
        int rectX, int rectY,
        int rectW, int rectH
    )
    {
        if (pointX >= rectX && pointX < rectX + rectW && pointY >= rectY && pointY < rectY + rectH)
        {
            return true;
        }
        return false;
    }

    /**
     * Clearing the sign bit makes the value non-negative before the modulo, giving 0 to max - 1; a
     * max of zero throws ArithmeticException.
     */
    public static final int nextRandom(int max)
    {
        return (random.nextInt() & 0x7FFFFFFF) % max;
    }

    /**
     * Grows src in place to cover both rectangles and returns it; an src with zero width or height
     * is overwritten with dst, and e.g. {0,0,10,10} with {5,5,10,10} becomes {0,0,15,15}.
     */
    public static int[] union(int[] src, int[] dst)
    {
        if (src[2] == 0 || src[3] == 0)
        {
            src[0] = dst[0];
            src[1] = dst[1];
            src[2] = dst[2];
            src[3] = dst[3];
        }
        else
        {
            int sRight = src[0] + src[2];
            int sBottom = src[1] + src[3];
            int dRight = dst[0] + dst[2];
            int dBottom = dst[1] + dst[3];

            int right = sRight > dRight ? sRight : dRight;
            int bottom = sBottom > dBottom ? sBottom : dBottom;

            src[0] = src[0] < dst[0] ? src[0] : dst[0];
            src[1] = src[1] < dst[1] ? src[1] : dst[1];

            src[2] = right - src[0];
            src[3] = bottom - src[1];
        }
        return src;
    }

    /**
     * Shrinks src in place to the common area; disjoint inputs leave a zero or negative size, e.g.
     * {0,0,5,5} with {10,0,5,5} gives width -5.
     */
    public static int[] intersection(int[] src, int[] dst)
    {
        int sRight = src[0] + src[2];
        int sBottom = src[1] + src[3];
        int dRight = dst[0] + dst[2];
        int dBottom = dst[1] + dst[3];

        int right = sRight < dRight ? sRight : dRight;
        int bottom = sBottom < dBottom ? sBottom : dBottom;

        src[0] = src[0] > dst[0] ? src[0] : dst[0];
        src[1] = src[1] > dst[1] ? src[1] : dst[1];

        src[2] = right - src[0];
        src[3] = bottom - src[1];
        return src;
    }
}
