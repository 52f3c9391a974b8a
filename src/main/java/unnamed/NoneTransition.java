/*
 * Transition with no parameters and no start behaviour, whose paint draws nothing and returns
 * false on every call.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public class NoneTransition extends Transition {
    public final void readParams(DataInputStream stream) {
    }

    public final void start(Widget widget) {
    }

    public final boolean paint(Graphics g) {
        return false;
    }
}
