/*
 * Reads a composite transition record: an unsigned-byte child count, then for each child a type
 * byte and that type's parameters. Children are read with readParams rather than load, so they
 * carry no name. start does nothing, and paint always returns false.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class GroupTransition extends Transition {
    private Transition[] children;

    public final void readParams(DataInputStream stream) throws IOException {
        children = new Transition[stream.readUnsignedByte()];
        for (int i = 0, len = children.length; i < len; ++i) {
            int type = stream.readUnsignedByte();
            children[i] = UiManager.createTransition(type);
            children[i].readParams(stream);
        }
    }

    public final void start(Widget widget) {
    }

    public final boolean paint(Graphics g) {
        return false;
    }
}
