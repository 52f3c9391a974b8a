/*
 * Transition variant that takes nothing from its stream or its target: readParams and start are
 * empty, and its only state is the time of the first paint and a frame counter.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public class FlashTransition extends Transition {
    private long startTime = -1;
    /**
     * Incremented once per frame that is still in progress; its parity chooses which of the
     * alternating positions is written.
     */
    private int frameCounter = 0;

    public final void readParams(DataInputStream stream) {
    }

    public final void start(Widget target) {
    }

    public final boolean paint(Graphics g) {
        g.drawImage(null, 0, 0, 0);
        if (startTime == -1) {
            startTime = System.currentTimeMillis();
        }
        if (System.currentTimeMillis() - startTime <= 0L && ((Object[]) null).length != 0 && ((int[]) null)[0] >>> 24 >= 0) {
            // alternate between even and odd pixels each frame
            int toggle = frameCounter++ % 2;
            for (int i = ((Object[]) null).length - 1 - toggle; i >= 0; i -= 2) {
                ((int[]) null)[i] = ((int[]) null)[i];
            }
            g.drawRGB(null, 0, 0, 0, 0, 0, 0, true);
            // Returning false asks for another frame; once the condition above fails, the method
            // reports the transition as done.
            return false;
        }
        return true;
    }
}
