/*
 * Drives the XML page toolkit on an emulated phone. showLogin loads the login page bound to a
 * LoginForm, shows it and lays the desktop out at 176 by 220. The tests then read widgets and send
 * key events through Display2, and Recorder collects the actions that reach the top handler. Model
 * setters and refresh calls push new values into bound widgets with no key event needed.
 * closePages runs after every test, so each test starts with the Recorder off the page stack.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ea.product.Emulator;

// XML 页面工具包: 页面读成控件, 焦点移动, 绑定随模型, 动作带参数到处理者
public class PageToolkitTest {
    // 记下收到的动作
    static final class Recorder implements PageHandler {
        /**
         * Each entry is a two-element array of the action name and its argument array, kept in
         * arrival order.
         */
        final Vector actions = new Vector();

        public boolean invoke(Object name, Object[] args) {
            actions.addElement(new Object[] { name, args });
            // Returns false after recording; the tests only inspect what was recorded.
            return false;
        }

        public void onShow() {
        }

        public void onHide() {
        }
    }

    private final Recorder handler = new Recorder();

    @BeforeClass
    public static void startPhone() throws Exception {
        // Runs once before any test, since showPage and keyEvent are used only after the emulator
        // has started.
        Emulator.start();
    }

    @After
    public void closePages() {
        // Pushing before removing means the removal finds the recorder on the stack whether or not
        // the test pushed it.
        Display2.getCurrent().pushPage(handler);
        Display2.getCurrent().removePage(handler);
    }

    private static Item2 showLogin(LoginForm form) {
        Item2 page = Display2.showPage("/xml/login/login.xml", form);
        page.show();
        // The layout pass places the widgets before focus moves or key events are tested.
        Display2.getCurrent().getDesktop().layout(0, 0, 176, 220);
        return page;
    }

    @Test
    public void pageParsesIntoWidgetsWithBoundValues() {
        LoginForm form = new LoginForm();
        form.setValName("alice");
        form.setValSelected("true");
        Item2 page = showLogin(form);
        TextInput name = (TextInput) page.findItem("name");
        assertEquals("alice", name.getText());
        assertEquals("true", page.findItem("auto").getAttribute("checked"));
        assertTrue(page.getBar() instanceof BottomBar);
        assertSame(page, Display2.getCurrent().getDesktop().currentScreen);
        // 模型变了, 绑定的控件跟着变
        form.setValName("bob");
        assertEquals("bob", name.getText());
        // Assigning the field alone is not checked; refresh with the property name re-evaluates
        // the bindings, here hiding the widget just before the page's last child.
        form.showLoginType = "false";
        form.refresh("showLoginType");
        assertFalse(page.lastChild.previousSibling.isVisible());
    }

    @Test
    public void upAndDownMoveFocusBetweenFieldsSkippingHiddenOnes() {
        LoginForm form = new LoginForm();
        form.showLoginType = "false";
        Item2 page = showLogin(form);
        KeyHandler keys = page.getKeyHandler();
        assertSame(page.findItem("name"), keys.focusedItem);
        assertTrue(((FocusableItem) page.findItem("name")).isFocused());
        // Key code 2 moves down: from the name field focus lands on a button and the field clears
        // its focus flag, and a second press reaches the password field.
        Display2.keyEvent((byte) 10, 2);
        assertTrue(keys.focusedItem instanceof ButtonElement);
        assertFalse(((FocusableItem) page.findItem("name")).isFocused());
        Display2.keyEvent((byte) 10, 2);
        assertSame(page.findItem("pwd"), keys.focusedItem);
        // Two presses of code 1 move up past the button and back to the name field.
        Display2.keyEvent((byte) 10, 1);
        Display2.keyEvent((byte) 10, 1);
        assertSame(page.findItem("name"), keys.focusedItem);
        // 第一项再往上不动; 最后一项是找回密码 (隐藏的切换按钮跳过)
        assertFalse(keys.handleFocus(false, null));
        // After ten downward presses focus must still be on a visible item, so moving past the end
        // never lands on the hidden toggle.
        for (int i = 0; i < 10; ++i) {
            Display2.keyEvent((byte) 10, 2);
        }
        assertTrue(keys.focusedItem.isVisible());
    }

    @Test
    public void actionReachesTopHandlerWithFieldValues() {
        Display2.getCurrent().pushPage(handler);
        Item2 page = showLogin(new LoginForm());
        ((TextInput) page.findItem("name")).setText("alice");
        ((TextInput) page.findItem("pwd")).setText("secret1");
        // 左软键: 登录
        Display2.keyEvent((byte) 10, 32);
        // Code 32 is the left soft key; its doLogin action arrives once, with the name, the
        // password and the auto-login checkbox value as strings.
        assertEquals(1, handler.actions.size());
        Object[] action = (Object[]) handler.actions.elementAt(0);
        assertEquals("doLogin", action[0]);
        Object[] args = (Object[]) action[1];
        assertEquals(3, args.length);
        assertEquals("alice", args[0]);
        assertEquals("secret1", args[1]);
        assertEquals("false", args[2]);
    }

    @Test
    public void listRendersModelItemsAndPopupTakesKeys() {
        Display2.getCurrent().pushPage(handler);
        showLogin(new LoginForm());
        DataModel2 model = new DataModel2();
        model.add("hisList", new NamedLabel("alice"));
        model.add("hisList", new NamedLabel("bob"));
        PopupBox popup = Display2.showPopup("/xml/login/loginHis.xml", model);
        // While the popup is open its key handler is the desktop's top form, so the following key
        // events go to the list rather than to the page.
        assertSame(popup.getKeyHandler(), Display2.getCurrent().getDesktop().getTopForm());
        // 焦点在第一项, 下移到 bob, 确定
        Display2.keyEvent((byte) 10, 2);
        // Code 16 confirms the focused row; chooseUsr receives that row's label, here "bob" after
        // one move down from "alice".
        Display2.keyEvent((byte) 10, 16);
        Object[] action = (Object[]) handler.actions.elementAt(0);
        assertEquals("chooseUsr", action[0]);
        assertEquals("bob", ((Object[]) action[1])[0]);
        // 取消 (左软键) 关掉弹出框
        Display2.keyEvent((byte) 10, 32);
        // A null parent shows that the popup was detached from the desktop.
        assertEquals(null, popup.parent);
    }

    // 显示着的多帧图片按帧时长换到下一帧
    @Test
    public void aShownPictureStepsToItsNextFrame() throws Exception {
        Picture picture = new Picture();
        // An 8 by 4 image cut into 4 by 4 frames gives two frames, indices 0 and 1, with a
        // frameduration of 20.
        picture.setAttribute("image", Image.createImage(8, 4));
        picture.setAttribute("framewidth", "4");
        picture.setAttribute("frameheight", "4");
        picture.setAttribute("frameduration", "20");
        picture.layout(0, 0, 4, 4);
        // The picture is painted once so that it counts as shown; the check then polls for up to
        // 2000 ms for frame 1.
        picture.paint(Image.createImage(4, 4).getGraphics());
        final Sprite sprite = Picture.getSprite(picture);
        GameSession.await("the second frame", 2000, new GameSession.Check() {
            public boolean ok() {
                return sprite.getFrame() == 1;
            }
        });
    }

    static final class NamedLabel extends DataModel2 {
        private final String label;

        NamedLabel(String label) {
            this.label = label;
        }

        protected Object getProperty(String name) {
            // Any property name other than "label" yields null, so the list row's only bound text
            // is "label".
            return "label".equals(name) ? label : null;
        }
    }
}
