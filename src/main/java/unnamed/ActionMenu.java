/*
 * LCDUI List with a single back command. show appends an optional item and, when current is true,
 * makes the list the visible Displayable, and the back command restores the owner. setMidlet must
 * be called before show or commandAction, and setOwner before back is pressed.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import com.ea.product.MainMIDlet;

// 服务器定时推送 (249) 弹出的系统菜单: 一个 LCDUI 列表, 盖在游戏画布上, "返回" 回到原来的界面
public final class ActionMenu extends List implements CommandListener {
    private final Command back = new Command("返回", Command.BACK, 1);
    private Displayable owner;
    private MainMIDlet midlet;

    public ActionMenu(String title, int type) {
        super(title, type);
        this.addCommand(this.back);
        this.setCommandListener(this);
    }

    public void setOwner(Displayable owner) {
        this.owner = owner;
    }

    public void setMidlet(MainMIDlet midlet) {
        this.midlet = midlet;
    }

    // 显示菜单; 有文字时作为一项列出
    public void show(int selected, String text, boolean append, boolean current) {
        // Each call with non-null text appends another item to the list.
        if (text != null) {
            this.append(text, null);
        }
        if (current) {
            this.midlet.getDisplay().setCurrent(this);
        }
    }

    public void commandAction(Command command, Displayable displayable) {
        // The listener does not check which command fired; it always returns to owner.
        this.midlet.getDisplay().setCurrent(this.owner);
    }
}
