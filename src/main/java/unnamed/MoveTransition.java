/*
 * Slides a copy of the target widget over a fixed duration. readParams loads the duration and four
 * fixed-point factors that are relative to the widget's size. start, after the base class creates
 * the copy, turns the start factors into a pixel origin. Each paint then moves the copy by the
 * size-scaled gap between the end and start factors, times the elapsed fraction, and draws it.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class MoveTransition extends Transition {
    private int duration;
    private long startTime = -1;
    // FixedPoint
    private int startX;
    private int endX;
    private int startY;
    private int endY;
    // pixels
    private int originX;
    /**
     * Set by start, not read from the stream.
     */
    private int originY;

    public final void readParams(DataInputStream stream) throws IOException {
        String params = stream.readUTF();
        String[] values = StringUtil.split(params, ',');
        duration = Integer.parseInt(values[0]);
        startX = FixedPoint.parse(values[1]);
        endX = FixedPoint.parse(values[2]);
        startY = FixedPoint.parse(values[3]);
        endY = FixedPoint.parse(values[4]);
    }

    public final void start(Widget widget) {
        super.start(widget);
        startTime = -1;
        // Example: a copy at left 10 with width 100 and startX -1.0 gives originX = 10 - 100 =
        // -90, one full width to the left.
        originX = displayCopy.getLeft() + FixedPoint.toInt(FixedPoint.multiply(FixedPoint.fromInt(displayCopy.getWidth2()), startX));
        originY = displayCopy.getTop() + FixedPoint.toInt(FixedPoint.multiply(FixedPoint.fromInt(displayCopy.getHeight2()), startY));
    }

    public final boolean paint(Graphics g) {
        if (target == null) {
            return true; // transition done
        }

        if (startTime == -1) {
            startTime = System.currentTimeMillis();
        }

        int time = (int) (System.currentTimeMillis() - startTime);
        if (time > duration) {
            time = duration;
        }

        int t = FixedPoint.divide(time, duration);
        // Continuing the example with endX 0, at half the duration x = -90 + 100 * 0.5 = -40; at t
        // = ONE the copy arrives at left 10.
        int x = originX + FixedPoint.toInt(FixedPoint.multiply(FixedPoint.fromInt(target.getWidth2()), FixedPoint.multiply(endX - startX, t)));
        int y = originY + FixedPoint.toInt(FixedPoint.multiply(FixedPoint.fromInt(target.getHeight2()), FixedPoint.multiply(endY - startY, t)));

        displayCopy.setPosition(x, y);
        displayCopy.paintIfVisible(g);
        if (time < duration) {
            return false; // transition still in progress
        }

        // Clearing both references makes later paint calls return true immediately.
        displayCopy = null;
        target = null;
        return true; // transition done
    }
}
