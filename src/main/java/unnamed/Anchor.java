/*
 * Wraps a MIDP Graphics anchor bit mask in shared, immutable instances and turns it into
 * horizontal and vertical offsets. fromValue maps a raw mask to one of the static constants. The
 * is* predicates test its bits, and alignX and alignY use those predicates to place a component
 * inside an area. Centering is also inferred when an edge is given on only one axis, so TOP alone
 * centers horizontally and LEFT alone centers vertically.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Anchor {

    public static final Anchor TOP_LEFT = new Anchor(Graphics.TOP | Graphics.LEFT);
    public static final Anchor TOP = new Anchor(Graphics.TOP);

    private static Anchor TOP_RIGHT = new Anchor(Graphics.TOP | Graphics.RIGHT);
    private static Anchor TOP_HCENTER = new Anchor(Graphics.TOP | Graphics.HCENTER);

    public static final Anchor LEFT = new Anchor(Graphics.LEFT);
    private static Anchor LEFT_VCENTER = new Anchor(Graphics.LEFT | Graphics.VCENTER);
    private static Anchor CENTER = new Anchor(Graphics.HCENTER | Graphics.VCENTER);
    public static final Anchor RIGHT = new Anchor(Graphics.RIGHT);
    private static Anchor RIGHT_VCENTER = new Anchor(Graphics.RIGHT | Graphics.VCENTER);
    private static Anchor BOTTOM_LEFT = new Anchor(Graphics.BOTTOM | Graphics.LEFT);
    public static final Anchor BOTTOM = new Anchor(Graphics.BOTTOM);
    private static Anchor BOTTOM_RIGHT = new Anchor(Graphics.BOTTOM | Graphics.RIGHT);
    private static Anchor BOTTOM_HCENTER = new Anchor(Graphics.BOTTOM | Graphics.HCENTER);
    private static Anchor BASELINE = new Anchor(Graphics.BASELINE);

    /**
     * Raw OR of Graphics constants. It is set once in the constructor and never changed, which
     * lets one instance per mask be shared by every caller.
     */
    private int flags;

    static {
        new Anchor(Graphics.BASELINE | Graphics.TOP);
        new Anchor(Graphics.BASELINE | Graphics.LEFT);
        new Anchor(Graphics.BASELINE | Graphics.HCENTER | Graphics.VCENTER);
        new Anchor(Graphics.BASELINE | Graphics.RIGHT);
        new Anchor(Graphics.BASELINE | Graphics.BOTTOM);
    }

    private Anchor(int flags) {
        this.flags = flags;
    }

    public final boolean isTop() {
        return (flags & Graphics.TOP) == Graphics.TOP;
    }

    public final boolean isBottom() {
        return (flags & Graphics.BOTTOM) == Graphics.BOTTOM;
    }

    public final boolean isLeft() {
        return (flags & Graphics.LEFT) == Graphics.LEFT;
    }

    public final boolean isRight() {
        return (flags & Graphics.RIGHT) == Graphics.RIGHT;
    }

    /**
     * True for the full HCENTER|VCENTER mask, or when TOP or BOTTOM is set with neither LEFT nor
     * RIGHT. Example: TOP (16) carries no horizontal bit, so it counts as horizontally centered,
     * while TOP|LEFT (20) does not.
     */
    public final boolean isHCenter() {
        return (flags & (Graphics.HCENTER | Graphics.VCENTER)) == (Graphics.HCENTER | Graphics.VCENTER)
            || ((isTop() || isBottom()) && !isLeft() && !isRight());
    }

    /**
     * Mirrors isHCenter on the vertical axis. LEFT alone (4) and RIGHT|VCENTER count as vertically
     * centered; LEFT|TOP does not.
     */
    public final boolean isVCenter() {
        return (flags & (Graphics.HCENTER | Graphics.VCENTER)) == (Graphics.HCENTER | Graphics.VCENTER)
            || ((isLeft() || isRight()) && !isTop() && !isBottom());
    }

    public final boolean isBaseline() {
        return (flags & Graphics.BASELINE) == Graphics.BASELINE;
    }

    /**
     * Centering is checked before RIGHT, and every other mask aligns at 0. Example: area 100 and
     * component 40 give 30 when centered or 60 when right-aligned. A component wider than the area
     * gives a negative offset, e.g. 10 and 15 centered gives -2, because integer division
     * truncates toward zero.
     */
    public final int alignX(int areaWidth, int componentWidth) {
        if (isHCenter()) {
            return (areaWidth - componentWidth) / 2;
        }
        else if (isRight()) {
            return areaWidth - componentWidth;
        }
        return 0;
    }

    /**
     * Same rule vertically: centering is tested before BOTTOM, and everything else returns 0.
     */
    public final int alignY(int areaHeight, int componentHeight) {
        if (isVCenter()) {
            return (areaHeight - componentHeight) / 2;
        }
        else if (isBottom()) {
            return areaHeight - componentHeight;
        }
        return 0;
    }

    /**
     * Returns the shared instance for one of the fourteen listed masks, so results can be compared
     * with ==. Any other mask, including BASELINE combined with another bit, yields null, so
     * callers must handle null.
     */
    public static Anchor fromValue(int flags) {

        Anchor anchor = null;
        switch (flags) {
        case Graphics.TOP | Graphics.LEFT:
            anchor = TOP_LEFT;
            break;
        case Graphics.TOP:
            anchor = TOP;
            break;
        case Graphics.TOP | Graphics.RIGHT:
            anchor = TOP_RIGHT;
            break;
        case Graphics.TOP | Graphics.HCENTER:
            anchor = TOP_HCENTER;
            break;

        case Graphics.LEFT:
            anchor = LEFT;
            break;
        case Graphics.LEFT | Graphics.VCENTER:
            anchor = LEFT_VCENTER;
            break;
        case Graphics.HCENTER | Graphics.VCENTER:
            anchor = CENTER;
            break;
        case Graphics.RIGHT:
            anchor = RIGHT;
            break;
        case Graphics.RIGHT | Graphics.VCENTER:
            anchor = RIGHT_VCENTER;
            break;
        case Graphics.BOTTOM | Graphics.LEFT:
            anchor = BOTTOM_LEFT;
            break;
        case Graphics.BOTTOM:
            anchor = BOTTOM;
            break;
        case Graphics.BOTTOM | Graphics.RIGHT:
            anchor = BOTTOM_RIGHT;
            break;
        case Graphics.BOTTOM | Graphics.HCENTER:
            anchor = BOTTOM_HCENTER;
            break;
        case Graphics.BASELINE:
            anchor = BASELINE;
            break;

        }

        return anchor;
    }

    /**
     * Object's default text followed by the raw mask; e.g. TOP|LEFT ends in " 20".
     */
    public final String toString() {
        return super.toString() + " " + flags;
    }
}
