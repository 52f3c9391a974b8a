/*
 * Lets an outside object paint a widget's content at a position and take its key and pointer
 * events.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

// 由外部对象代为绘制和处理输入的控件内容 (ActionWidget.setListener, ScrollBuffer)
public interface Drawable {
    void paint(int key, Graphics g, int x, int y);

    boolean keyEvent(int key, byte type, int code);

    boolean pointerEvent(int key, byte type, int x, int y);
}
