/*
 * Draws a bordered single-line box. On a matching key or tap, it replaces the screen with an LCDUI
 * Form holding a TextField built from the password, numeric, maxlength and label attributes.
 * commandAction copies the text back only on OK, then drops the field and shows the canvas again
 * in either case. So edit must come before commandAction, and field exists only while the form is
 * open.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

/**
 * 输入框 (textfield): 确定键或点按时打开手机的输入界面, 确定后文字回到输入框;
 * 属性 password (显示为 *), format (numeric 只收数字), maxlength, label (输入界面的标题)
 */
public final class TextInput extends TextElement implements CommandListener {
    /**
     * Shared by every input; commandAction compares the incoming command against these by
     * identity.
     */
    private static final Command OK = new Command("确定", Command.OK, 1);
    private static final Command CANCEL = new Command("取消", Command.CANCEL, 2);
    private boolean password;
    private boolean numeric;
    /**
     * Default capacity of 20 characters, also passed to TextField as its maximum size.
     */
    private int maxLength = 20;
    private String label = "";
    private TextField field;

    public TextInput() {
        super("textfield");
        // Starts as an empty string rather than null.
        this.text = "";
    }

    public final boolean setAttribute(String name, String value) {
        if ("password".equals(name)) {
            this.password = BoolParser.parse(value);
        } else if ("format".equals(name)) {
            this.numeric = "numeric".equals(value);
        } else if ("maxlength".equals(name)) {
            // A non-numeric value makes Integer.parseInt throw NumberFormatException to the
            // caller.
            this.maxLength = Integer.parseInt(value);
        } else if ("label".equals(name)) {
            this.label = value;
        } else {
            return super.setAttribute(name, value);
        }
        return true;
    }

    public final boolean isFocusable() {
        // Focusable only while enabled.
        return this.enabledFlag;
    }

    protected final String getDisplayText() {
        if (this.text == null || !this.password) {
            return this.text;
        }
        // One asterisk per character, so "abc" shows as "***".
        StringBuffer masked = new StringBuffer();
        for (int i = 0; i < this.text.length(); ++i) {
            masked.append('*');
        }
        return masked.toString();
    }

    public final Size getPreferredSize(int maxWidth) {
        // Takes all the width offered; height is the font height plus 6 for the border and
        // padding.
        return new Size(maxWidth, this.getFont().getHeight() + 6);
    }

    protected final void paintContent(Graphics g) {
        g.setColor(0xFFFFFF);
        g.fillRect(1, 1, this.width - 2, this.height - 2);
        g.setColor(0x808080);
        g.drawRect(1, 1, this.width - 3, this.height - 3);
        String shown = this.getDisplayText();
        if (shown != null) {
            Font font = this.getFont();
            g.setFont(font);
            g.setColor(0);
            // Text is centred vertically: a height of 22 with a 16-pixel font starts drawing at y
            // 3.
            g.drawString(shown, 4, (this.height - font.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
        }
    }

    public final boolean handleKeyPress(byte action, int keyCode) {
        // Only this one action and key-code pair opens the editor; every other pair falls through
        // to the superclass.
        if (action == 10 && keyCode == 16) {
            this.edit();
            return true;
        }
        return super.handleKeyPress(action, keyCode);
    }

    public final boolean handleKey(byte key, int x, int y) {
        // Only key 21 opens the editor here; other keys go to the superclass.
        if (key == 21) {
            this.edit();
            return true;
        }
        return super.handleKey(key, x, y);
    }

    // 打开手机的输入界面
    private void edit() {
        EaCanvas canvas = UiManager.getCanvas();
        // Without a canvas there would be nothing for commandAction to return to, so editing is
        // skipped.
        if (canvas == null) {
            return;
        }
        String value = this.text == null ? "" : this.text;
        int constraints = (this.numeric ? TextField.NUMERIC : TextField.ANY) | (this.password ? TextField.PASSWORD : 0);
        // Text longer than maxLength opens as empty, because LCDUI's TextField throws
        // IllegalArgumentException for initial text beyond its maximum size.
        this.field = new TextField(this.label, value.length() > this.maxLength ? "" : value, this.maxLength, constraints);
        Form form = new Form(this.label);
        form.append(this.field);
        form.addCommand(OK);
        form.addCommand(CANCEL);
        form.setCommandListener(this);
        // Takes over the display; the canvas stays hidden until commandAction shows it again.
        Display.getDisplay(canvas.getDisplay()).setCurrent(form);
    }

    public final void commandAction(Command c, Displayable d) {
        if (c == OK) {
            this.setText(this.field.getString());
        }
        // Reached for both commands; on cancel the text stays unchanged, and the field reference
        // is dropped either way.
        this.field = null;
        EaCanvas canvas = UiManager.getCanvas();
        Display.getDisplay(canvas.getDisplay()).setCurrent(canvas);
    }
}
