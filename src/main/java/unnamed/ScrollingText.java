/*
 * Single-line text widget that sizes itself to its text and, when the text is wider than its
 * content area, slides it back and forth using a ScrollTask2. layoutText places the text with
 * padding and alignment, records the home position, and replaces any previous scroll task. The
 * shared textX and scrollDirection are updated by the task through the static accessors, and each
 * run moves textX by scrollDirection. restartScroll and resetScroll take a widget argument and
 * start or stop the sliding.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class ScrollingText extends TextElement {
    protected int textX;
    protected int textY;
    protected int availHeight;
    
    /**
     * When true, the scroll task is only added to the scheduler during layout if the widget is
     * focused.
     */
    private boolean slideOnlyOnFocus = true;
    
    private WorkTask scrollTask;
    /**
     * The x position set by layout, which resetScroll puts the text back to.
     */
    private int homeX;
    private int scrollDirection = 1;

    public ScrollingText() {
        this("text");
    }

    public ScrollingText(String elementName) {
        super(elementName);
    }
    
    public boolean setAttribute(String name, String value) {
        if ("focusslideonly".equals(name)) {
            slideOnlyOnFocus = BoolParser.parseBoolean(value);
            return true;
        }
        return super.setAttribute(name, value);
    }

    public final Updatable getLayout() {
        return null;
    }

    public final Size getPreferredSize(int maxWidth) {
        Size size;
        if (isSizeDirty(maxWidth)) {
            size = super.getPreferredSize(maxWidth);
            String text = getText();
            Font font;
            if ((font = getFont()) != null) {
                Size base = getBaseSize();
                // Widens the base size to the text width, or to one space when the text is null,
                // and never shrinks it below the base size; the height gets the same rule using
                // the font height.
                size.width += Math.max(base.width, text != null ? font.stringWidth(text) : font.charWidth(' ')) - base.width;
                size.height += Math.max(base.height, font.getHeight()) - base.height;
            }
        } else {
            size = getCachedSize();
        }
        return size;
    }

    /**
     * Accepts no children: it adds nothing and returns null.
     */
    public final Widget2 addChild(Widget2 widget) {
        return null;
    }

    protected void layoutText() {
        Padding padding = getPadding();
        // Content height is the widget height minus the top and bottom padding; the text starts at
        // the top-left padding corner.
        availHeight = height - padding.top - padding.bottom;
        textX = padding.left;
        textY = padding.top;
        String text;
        if ((text = getDisplayText()) != null) {
            Font font = getFont();
            Alignment alignment = getAlignment();
            int textWidth = font.stringWidth(text);
            int contentWidth = width - padding.left - padding.right;
            if (alignment != null) {
                textX += alignment.offsetX(contentWidth, textWidth);
                textY += alignment.offsetY(availHeight, font.getHeight());
            }
            homeX = textX;
            // Any previous task is removed on each layout, so only the task built for the latest
            // geometry can run.
            if (scrollTask != null) {
                TaskScheduler.instance.removeTask(scrollTask);
                scrollTask = null;
            }
            // Text wider than the content area slides back and forth between minX and maxX
            if (textWidth > contentWidth) {
                final int overflow = textWidth - contentWidth;
                // Example: content width 100, text width 130, left padding 2, left-aligned, so
                // textX is 2. Then overflow is 30, minX = min(2, -28) = -28 and maxX = 2, and the
                // text slides 30 pixels left to show its end.
                final int minX = Math.min(textX, -overflow + padding.left);
                final int maxX = minX + overflow;
                // Sliding always starts to the right; it reverses only once textX leaves the
                // range.
                scrollDirection = 1;
                scrollTask = new ScrollTask2(this, minX, maxX);
                if (!slideOnlyOnFocus || isFocused()) {
                    TaskScheduler.instance.addTask(scrollTask);
                }
            }
        }
        layoutDirty = false;
    }

    public void paint(Graphics g) {
        paintWidget(g);
    }

    /**
     * Draws the display text at the position from layout, or from the scroll task, using the style
     * color or black when no color is set.
     */
    protected void paintContent(Graphics g) {
        String text;
        if ((text = getDisplayText()) != null) {
            Color color;
            if ((color = getColor()) != null) {
                g.setColor(color.getRgb());
            } else {
                g.setColor(0);
            }
            g.setFont(getFont());
            g.drawString(text, textX, textY, 0);
        }
    }

    /**
     * Does nothing if layout never created a task; otherwise it removes the existing task and adds
     * it again.
     */
    protected void restartScroll(Widget2 widget) {
        if (scrollTask != null) {
            TaskScheduler.instance.removeTask(scrollTask);
            TaskScheduler.instance.addTask(scrollTask);
        }
    }

    /**
     * Stops the sliding and puts the text back at its laid-out position, facing right again.
     */
    protected void resetScroll(Widget2 widget) {
        if (scrollTask != null) {
            TaskScheduler.instance.removeTask(scrollTask);
            textX = homeX;
            scrollDirection = 1;
        }
    }

    static int getScrollDirection(ScrollingText scrollText) {
        return scrollText.scrollDirection;
    }

    static void setScrollDirection(ScrollingText scrollText, int scrollDirection) {
        scrollText.scrollDirection = scrollDirection;
    }
}
