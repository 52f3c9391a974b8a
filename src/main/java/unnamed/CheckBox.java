/*
 * A focusable text element that holds a checked flag, which the confirm key or a coordinate event
 * flips. Every change to the flag, including one made through setAttribute, repaints the element.
 * Its preferred size and its painting both place a square box, sized from the font height, in
 * front of the optional text.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * 勾选框 (checkbox): 确定键或点按时切换; 属性 checked ("true"/"false"), text 为旁边的文字
 */
public final class CheckBox extends TextElement {
    private boolean checked;

    public CheckBox() {
        super("checkbox");
    }

    public final boolean setAttribute(String name, String value) {
        if ("checked".equals(name)) {
            this.checked = BoolParser.parse(value);
            this.repaint();
            return true;
        }
        return super.setAttribute(name, value);
    }

    public final boolean isFocusable() {
        // The element can take focus only while enabledFlag is set.
        return this.enabledFlag;
    }

    public final boolean isChecked() {
        return this.checked;
    }

    // 取值用 getAttribute("checked")
    public final boolean hasState(String stateName) {
        return "checked".equals(stateName) ? this.checked : super.hasState(stateName);
    }

    public final Size getPreferredSize(int maxWidth) {
        Font font = this.getFont();
        // The width is the box (font height plus 4) followed by the text width. For example,
        // height 14 and text width 30 give 48, which the trailing 4 makes 52, and maxWidth caps
        // the result.
        int w = font.getHeight() + 4 + (this.text != null ? font.stringWidth(this.text) : 0);
        return new Size(Math.min(maxWidth, w + 4), font.getHeight() + 4);
    }

    protected final void paintContent(Graphics g) {
        Font font = this.getFont();
        // The box side is the font height minus 4, and the outline is drawn at (2,4). The check
        // fill starts 2 pixels inside the outline's corner and ends 1 pixel short of its far
        // edges. The text starts 6 pixels past the box side.
        int box = font.getHeight() - 4;
        g.setColor(0);
        g.drawRect(2, 4, box, box);
        if (this.checked) {
            g.fillRect(4, 6, box - 3, box - 3);
        }
        if (this.text != null) {
            g.setFont(font);
            g.drawString(this.text, box + 6, 2, Graphics.TOP | Graphics.LEFT);
        }
    }

    public final boolean handleKeyPress(byte action, int keyCode) {
        // Only action 10 with key code 16 flips the flag; any other key goes to the superclass.
        if (action == 10 && keyCode == 16) {
            this.checked = !this.checked;
            this.repaint();
            return true;
        }
        return super.handleKeyPress(action, keyCode);
    }

    public final boolean handleKey(byte key, int x, int y) {
        // Event type 21 flips the flag as well, whatever the coordinates; other types pass to the
        // superclass.
        if (key == 21) {
            this.checked = !this.checked;
            this.repaint();
            return true;
        }
        return super.handleKey(key, x, y);
    }
}
