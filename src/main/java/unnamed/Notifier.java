/*
 * Passes the text of a server-pushed notice to MainMIDlet.showMessage through one shared instance.
 */
package unnamed;

import com.ea.product.MainMIDlet;

/**
 * 服务器推送的提示文字 (技能模块 1548), 弹出消息框显示
 */
final class Notifier {
    static final Notifier instance = new Notifier();

    final void post(int type, String text) {
        MainMIDlet.showMessage(text);
    }
}
