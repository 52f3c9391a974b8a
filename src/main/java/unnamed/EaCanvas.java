/*
 * The game's single full-screen canvas. It owns the PageContainer navigator and routes input and
 * painting. Whenever Display2 is active, keys, pointer events and painting go to it instead.
 * Otherwise keys go to the navigator's focus handler, and pointer events go to the widget hit on
 * press. Each paint clears to black, sizes the navigator to the canvas, paints it, then paints
 * running transitions. The navigator exists only after start(), and until then input and paint do
 * nothing beyond repainting.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import com.ea.product.MainMIDlet;

// 游戏唯一的画布: 承载界面导航 (PageContainer), 把按键和触屏交给控件树并绘制它
public class EaCanvas extends Canvas implements Task {
    // 按键码: 方向键和确定键, 左右软键, 数字键 1..9, 0, *, #
    private static final int[] KEY_CODES = { 1024, 2048, 4096, 8192, 16384, 32768, 65536, 131072, 262144, 524288, 1048576, 2097152 };
    /**
     * The character at each index belongs to the code at the same index in KEY_CODES. For example,
     * code 1024 maps to '1', and getKeyChar returns 0 for any code not in the table.
     */
    private static final String KEY_CHARS = "1234567890*#";
    /**
     * Set by the constructor. getCanvasState returns it only while the canvas is shown.
     */
    private static EaCanvas instance;

    private final MainMIDlet midlet;
    private PageContainer navigator;
    // 正在播放转场动画的控件
    private final Vector animated = new Vector();
    /**
     * Chosen on pointer press and kept until the next press, so release and drag reach the same
     * widget even if the pointer moves off it.
     */
    private Widget pointerTarget;

    public EaCanvas(MainMIDlet midlet) {
        this.midlet = midlet;
        this.setFullScreenMode(true);
        instance = this;
    }

    // 由 UiManager.init 调用: 建立导航并开始定时重绘
    public void start() {
        this.navigator = new PageContainer();
        WorkerThread.MAIN_WORKER_FIELD.schedule(this, 0);
    }

    public PageContainer getNavigator() {
        return this.navigator;
    }

    public MainMIDlet getMidlet() {
        return this.midlet;
    }

    public MIDlet getDisplay() {
        return this.midlet;
    }

    // 画布显示着时返回它, 否则为 null
    public static EaCanvas getCanvasState() {
        return instance != null && instance.isShown() ? instance : null;
    }

    public static int getKeyChar(int code) {
        for (int i = 0; i < KEY_CODES.length; ++i) {
            if (KEY_CODES[i] == code) {
                return KEY_CHARS.charAt(i);
            }
        }
        return 0;
    }

    // 把 MIDP 键值换成控件使用的按键码
    private int toCode(int keyCode) {
        // indexOf(int) looks up the key code as a character. For example, '5' (53) is at index 4
        // and becomes 16384. The keyCode > 0 test keeps negative device codes out of this lookup.
        // Soft keys -6 and -7 then map to 32 and 64, and other keys fall back to game actions.
        int i = KEY_CHARS.indexOf(keyCode);
        if (keyCode > 0 && i != -1) {
            return KEY_CODES[i];
        }
        if (keyCode == -6) {
            return 32;
        }
        if (keyCode == -7) {
            return 64;
        }
        switch (this.getGameAction(keyCode)) {
            case UP:
                return 1;
            case DOWN:
                return 2;
            case LEFT:
                return 4;
            case RIGHT:
                return 8;
            case FIRE:
                return 16;
            default:
                return 0;
        }
    }

    private void key(byte type, int keyCode) {
        FocusManager handler;
        // A code of 0 means an unmapped key. It reaches no handler but still triggers a repaint.
        int code = this.toCode(keyCode);
        // SDK 的 XML 页面显示着时按键给它
        if (code != 0 && Display2.isActive()) {
            Display2.keyEvent(type, code);
            this.repaint();
            return;
        }
        if (code != 0 && this.navigator != null && (handler = this.navigator.getOwnHandler()) != null) {
            handler.handleKey(type, code);
        }
        this.repaint();
    }

    protected void keyPressed(int keyCode) {
        // Press, release and repeat become types 10, 11 and 12, the values FocusManager.handleKey
        // tests.
        this.key((byte) 10, keyCode);
    }

    protected void keyReleased(int keyCode) {
        this.key((byte) 11, keyCode);
    }

    protected void keyRepeated(int keyCode) {
        this.key((byte) 12, keyCode);
    }

    private void pointer(byte type, int x, int y) {
        if (Display2.isActive()) {
            Display2.pointerEvent(type, x, y);
            this.repaint();
            return;
        }
        if (this.navigator == null) {
            return;
        }
        if (type == 20) {
            // Only a press (type 20) hit-tests again. Release (21) and drag (22) follow the target
            // from the press, and nothing receives them if the press hit no widget.
            this.pointerTarget = this.navigator.hitTest(x, y);
        }
        if (this.pointerTarget != null) {
            this.pointerTarget.handlePointer(type, x, y);
        }
        this.repaint();
    }

    protected void pointerPressed(int x, int y) {
        this.pointer((byte) 20, x, y);
    }

    protected void pointerReleased(int x, int y) {
        this.pointer((byte) 21, x, y);
    }

    protected void pointerDragged(int x, int y) {
        this.pointer((byte) 22, x, y);
    }

    protected void paint(Graphics g) {
        if (Display2.isActive()) {
            Display2.paint(g, this.getWidth(), this.getHeight());
            return;
        }
        g.setColor(0);
        g.fillRect(0, 0, this.getWidth(), this.getHeight());
        if (this.navigator == null) {
            return;
        }
        // Bounds are reset on every paint so the navigator follows any change in canvas size.
        this.navigator.setBounds(0, 0, this.getWidth(), this.getHeight());
        this.navigator.paintIfVisible(g);
        // The loop runs backwards so removing a finished transition does not shift the widgets
        // still to be visited. A true result from paintTransition means the widget is done and is
        // dropped.
        for (int i = this.animated.size() - 1; i >= 0; --i) {
            if (((Widget) this.animated.elementAt(i)).paintTransition(g)) {
                this.animated.removeElementAt(i);
            }
        }
    }

    public void addAnimated(Widget widget) {
        // A widget is listed once, even if asked to animate again while its transition is running.
        if (!this.animated.contains(widget)) {
            this.animated.addElement(widget);
        }
    }

    public void repaintRegion(int x, int y, int w, int h) {
        this.repaint(x, y, w, h);
    }

    public void refresh() {
        this.repaint();
    }

    public void repaintAll() {
        // serviceRepaints blocks until the pending paint has finished, so the screen is current
        // when this returns.
        this.repaint();
        this.serviceRepaints();
    }

    public void flush() {
        this.serviceRepaints();
    }

    // 控件树改变: 下次绘制时重新布局
    public void resetCommandHandler() {
        this.repaint();
    }

    // 定时重绘, 让动画和滚动显示出来
    public boolean tick(int id) {
        this.repaint();
        // Each tick only requests a repaint, which shows animation and scrolling progress.
        return false;
    }

    public void reset(int id) {
    }
}
