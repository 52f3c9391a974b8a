/*
 * An action element that paints with the shared background fill and defaults to the standard
 * padding and centred alignment; every other style property comes from the superclass.
 */
package unnamed;

// 按钮 (button, 文字中的链接)
public final class ButtonElement extends ActionElement {
    public ButtonElement(String name) {
        super(name);
    }

    public final Updatable getBackground() {
        return BackgroundFill.INSTANCE;
    }

    protected final Object getStyleProperty(String name) {
        if ("padding".equals(name)) {
            return Widget2.DEFAULT_PADDING;
        }
        return "align".equals(name) ? Alignment.CENTER : super.getStyleProperty(name);
    }
}
