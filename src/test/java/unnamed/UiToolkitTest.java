/*
 * Tests the UI toolkit on the emulator without a game session: a screen file loading into a widget
 * tree, a parsed command with arguments reaching a registered handler, and key focus moving
 * between buttons, with a back button returning one page. startPhone starts the emulator and loads
 * control.cntl once, before any test loads a screen.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ea.product.Emulator;

// 界面工具包: 界面文件 (src/test/resources/uitest, 由 tools/screens.py 生成), 按键焦点, 命令分发
public class UiToolkitTest {
    @BeforeClass
    public static void startPhone() throws Exception {
        Emulator.start();
        UiManager.loadControls("control.cntl");
    }

    // 显示界面并按画布大小布局 (画布绘制时也是这样做的)
    private static Screen show(String name) {
        Screen screen = UiManager.loadScreen(name, null);
        UiManager.getNavigator().setPage(screen);
        // Lays the page out at 176 x 220.
        UiManager.getNavigator().setBounds(0, 0, 176, 220);
        return screen;
    }

    @Test
    public void screenFileLoadsIntoWidgetTree() {
        Screen screen = UiManager.loadScreen("uitest", null);
        assertEquals("uitest", screen.name);
        assertTrue(screen.stacksOnPrevious());
        assertTrue(screen.getFirstChild() instanceof Decoration);
        StyledActionWidget b1 = (StyledActionWidget) screen.findByName("b1");
        assertEquals("确定", b1.getText());
        // b2 comes right after b1 among the siblings.
        assertSame(b1.nextSibling, screen.findByName("b2"));
        // 按钮从 control.cntl 的模板得到背景和文字
        assertTrue(b1.getFirstChild() instanceof Decoration);
        assertEquals("确定", b1.getTextBox().getText());
    }

    @Test
    public void commandWithArgumentsReachesItsHandler() {
        // A one-slot array lets the anonymous handler hand back the arguments it got.
        final Object[][] got = new Object[1][];
        UiManager.getCommandHandler().addHandler(new CommandHandler() {
            public boolean invoke(Object name, Object[] args) {
                // Other names return false, so handleCommand can report them as unhandled.
                if (!"uitest".equals(name)) {
                    return false;
                }
                got[0] = args;
                return true;
            }
        });
        Widget b1 = UiManager.loadScreen("uitest", null).findByName("b1");
        // this.text resolves to b1's text, and the literal 7 arrives as the string "7".
        assertTrue(UiManager.handleCommand(UiManager.parseCommand("uitest(this.text, 7)", b1)));
        assertEquals("确定", got[0][0]);
        assertEquals("7", got[0][1]);
        // No handler claims this name, so handleCommand returns false.
        assertFalse(UiManager.handleCommand(new Command2("nosuchcommand")));
    }

    @Test
    public void keysMoveFocusAndBackButtonGoesBackOnePage() {
        Screen first = show("splg");
        // Shown on top of splg, so "!back" has a page to return to; focus starts on b1.
        Screen second = show("uitest");
        FocusManager focus = UiManager.getNavigator().getOwnHandler();
        assertSame(second.findByName("b1"), focus.getCurrent());
        // Key 2 moves focus from b1 to b2.
        focus.handleKey((byte) 10, 2);
        assertSame(second.findByName("b2"), focus.getCurrent());
        // b2 的动作是 "!back"
        focus.handleKey((byte) 10, 16);
        assertSame(first, UiManager.getCurrentScreen());
    }
}
