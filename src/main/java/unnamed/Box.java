/*
 * Reads a container widget from a stream: first its own fields through the superclass, then a
 * count-prefixed list of children, each created from its tag by UiManager and appended in stream
 * order.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

// 图案/分组容器 (标签 8, "pattern"): 只容纳子控件
public class Box extends Widget {
    public Box() {
        super(8);
    }

    protected Box(int typeId) {
        super(typeId);
    }

    public void readSelf(DataInputStream in) throws IOException {
        super.readSelf(in);
        readChildren(this, in);
    }

    // 读子控件: ubyte 个数, 每个 {ubyte 标签, readSelf}
    static void readChildren(Widget parent, DataInputStream in) throws IOException {
        for (int n = in.readUnsignedByte(), i = 0; i < n; ++i) {
            Widget child = UiManager.createWidget(in.readUnsignedByte());
            // The child must read its whole subtree before the next tag byte is read, because the
            // stream is consumed strictly in order.
            child.readSelf(in);
            parent.appendChild(child);
        }
    }
}
