/*
 * Base type for the animations that the layout loaders attach to widgets. load reads a UTF name
 * followed by the subclass's own parameters from the same stream, so the stream must be positioned
 * at a transition record. start keeps the target and builds a display copy at the target's bounds,
 * shifted by the parent's absolute position. Subclasses draw that copy in paint and return true
 * once finished.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public abstract class Transition {
    private String name;
    protected Widget target;
    protected Widget displayCopy;
    private int offsetX;
    private int offsetY;

    /**
     * The array index is the transition tag read from layout data: 0 clip, 1 move, 2 flash, 3
     * none, 4 group. UiManager.createTransition instantiates classes by this index.
     */
    public static final Class[] transitionClasses = {
            Transition.clipClass == null ? (Transition.clipClass = loadClass("unnamed.ClipTransition")) : Transition.clipClass,
            Transition.moveClass == null ? (Transition.moveClass = loadClass("unnamed.MoveTransition")) : Transition.moveClass,
            Transition.flashClass == null ? (Transition.flashClass = loadClass("unnamed.FlashTransition")) : Transition.flashClass,
            Transition.noneClass == null ? (Transition.noneClass = loadClass("unnamed.NoneTransition")) : Transition.noneClass,
            Transition.groupClass == null ? (Transition.groupClass = loadClass("unnamed.GroupTransition")) : Transition.groupClass};
    private static Class clipClass;
    private static Class moveClass;
    private static Class flashClass;
    private static Class noneClass;
    private static Class groupClass;

    public final void load(DataInputStream stream) throws IOException {
        name = stream.readUTF();
        readParams(stream);
    }

    public abstract void readParams(DataInputStream stream) throws IOException;

    public void start(Widget target) {
        this.target = target;
        // The copy, not the target, is what the subclasses position, clip and paint.
        displayCopy = target.copyInto((Widget) null);
        displayCopy.setBounds(target.left, target.top, target.width, target.height);
        // Without a parent, the offset keeps whatever an earlier setOffsetFrom stored, which is
        // zero on a fresh instance.
        if (target.parent != null) {
            setOffsetFrom(target.parent);
        }
        // Adding the parent's absolute position converts the copy's parent-relative bounds into
        // the coordinates the subclasses paint at.
        displayCopy.left += offsetX;
        displayCopy.top += offsetY;
    }

    public final String getName() {
        return name;
    }

    public final void setOffsetFrom(Widget widget) {
        offsetX = widget.getAbsoluteLeft();
        offsetY = widget.getAbsoluteTop();
    }

    public abstract boolean paint(Graphics g);

    /**
     * Wraps the checked ClassNotFoundException so the static array initializer can call this
     * method; a missing class surfaces as NoClassDefFoundError when the class is initialized.
     */
    private static Class loadClass(String s) {
        try {
            return Class.forName(s);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
