/*
 * Reveals a copy of the target widget through a clip rectangle whose size changes over a fixed
 * duration. readParams takes a duration in milliseconds and six fixed-point factors from one
 * comma-separated string. start lets the base class build the display copy and resets the clock.
 * Each paint clips to the current rectangle, draws the copy and restores the previous clip. Width
 * and height are fractions of the target's size, blended linearly from the start to the end value,
 * and the origin factors place the rectangle within the space the target leaves around it.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class ClipTransition extends Transition {
    private int duration;
    /**
     * -1 means not started yet; start resets it and paint sets it on its first call.
     */
    private long startTime = -1;
    // FixedPoint
    private int startWidth;
    private int endWidth;
    private int startHeight;
    private int endHeight;
    private int originX;
    private int originY;

    public final void readParams(DataInputStream stream) throws IOException {
        String params = stream.readUTF();
        String[] values = StringUtil.split(params, ',');
        duration = Integer.parseInt(values[0]);
        startWidth = FixedPoint.parse(values[1]);
        endWidth = FixedPoint.parse(values[2]);
        startHeight = FixedPoint.parse(values[3]);
        endHeight = FixedPoint.parse(values[4]);
        originX = FixedPoint.parse(values[5]);
        originY = FixedPoint.parse(values[6]);
    }

    public final void start(Widget widget) {
        super.start(widget);
        startTime = -1;
    }

    public final boolean paint(Graphics g) {
        if (target == null) {
            return true; // transition done
        }

        // The clock starts at the first paint after start, so any delay before the first frame is
        // not counted toward the duration.
        if (startTime == -1) {
            startTime = System.currentTimeMillis();
        }

        int time = (int) (System.currentTimeMillis() - startTime);
        if (time > duration) {
            time = duration;
        }

        int prevClipWidth = g.getClipWidth();
        int prevClipHeight = g.getClipHeight();
        int prevClipX = g.getClipX();
        int prevClipY = g.getClipY();

        // t runs from 0 to FixedPoint.ONE as time goes from 0 to duration; with startWidth 0,
        // endWidth 1.0 and a 200-pixel target, half the duration gives a clip 100 pixels wide.
        int t = FixedPoint.divide(time, duration);
        int width = FixedPoint.toInt(FixedPoint.multiply(FixedPoint.fromInt(target.getWidth2()), FixedPoint.multiply(startWidth, FixedPoint.ONE - t) + FixedPoint.multiply(endWidth, t)));
        int height = FixedPoint.toInt(FixedPoint.multiply(FixedPoint.fromInt(target.getHeight2()), FixedPoint.multiply(startHeight, FixedPoint.ONE - t) + FixedPoint.multiply(endHeight, t)));
        // An origin of 0 pins the clip to the left or top edge, 1.0 to the right or bottom, and
        // 0.5 centers it; for a 200-wide target and a 100-wide clip, 0.5 gives x = left + 50.
        int x = target.getLeft() + FixedPoint.toInt(FixedPoint.multiply(originX, FixedPoint.fromInt(target.getWidth2() - width)));
        int y = target.getTop() + FixedPoint.toInt(FixedPoint.multiply(originY, FixedPoint.fromInt(target.getHeight2() - height)));

        g.clipRect(x, y, width, height);
        displayCopy.paintIfVisible(g);
        // Restoring the saved clip keeps the narrowed rectangle from limiting whatever is painted
        // after this transition.
        g.setClip(prevClipX, prevClipY, prevClipWidth, prevClipHeight);

        if (time < duration) {
            return false; // transition still in progress
        }

        // Dropping both references makes every later paint return true at once.
        displayCopy = null;
        target = null;
        return true; // transition done
    }
}
