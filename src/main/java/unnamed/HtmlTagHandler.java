/*
 * Builds rich-text content inside a FlowLayout from parse events. Tag events break lines, place
 * images, or push a style name. Text events wrap text with the innermost style and, inside a link,
 * turn the widgets they produce into focusable action widgets. The style stack and href are state
 * shared by the tag-start, tag-end and text callbacks, so events must arrive in document order.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

// FlowLayout 富文本的标签处理: <br/> 换行, <sp ct=""> 和 <a ct=""> 用名为 ct 的控件样式, <img src=""/> 插入图片;
// <a href=""> 的文字是链接: 可获得焦点 (样子是 control.cntl 的 lnkfc), 确定键或点按时执行 href 命令
final class HtmlTagHandler implements XmlHandler {
    private final FlowLayout layout;
    // 外层到内层的样式名
    private final Vector styles = new Vector();
    // 正在读的 <a> 的 href
    private String href;

    HtmlTagHandler(FlowLayout layout) {
        this.layout = layout;
    }

    public void onEvent(String name, Hashtable attrs) {
        if ("br".equals(name)) {
            FlowLayout.newLineOf(this.layout);
        } else if ("img".equals(name)) {
            ImageWidget image = new ImageWidget().setImageName((String) attrs.get("src"));
            int[] extent = image.computeExtent();
            // An image that would overflow the current line starts a new one first; e.g. line
            // width 100, image width 40 and max width 120 wrap.
            if (FlowLayout.getLineWidth(this.layout) + extent[2] > FlowLayout.getMaxWidth(this.layout)) {
                FlowLayout.newLineOf(this.layout);
            }
            image.setBounds(FlowLayout.getLineWidth(this.layout), FlowLayout.getLineY(this.layout), extent[2], extent[3]);
            FlowLayout.addToLineWidth(this.layout, extent[2]);
            this.layout.appendChild(image);
        } else {
            // A tag without ct pushes an empty name so the pop in showMessage stays balanced; the
            // empty name is later turned into no style.
            this.styles.addElement(attrs.get("ct") != null ? attrs.get("ct") : "");
            if ("a".equals(name)) {
                this.href = (String) attrs.get("href");
            }
        }
    }

    public void showMessage(String name) {
        if (!"br".equals(name) && !"img".equals(name) && !this.styles.isEmpty()) {
            this.styles.removeElementAt(this.styles.size() - 1);
        }
        if ("a".equals(name)) {
            this.href = null;
        }
    }

    public void showText(String text, boolean complete) {
        String style = this.styles.isEmpty() ? "" : (String) this.styles.lastElement();
        // The last child before wrapping marks where the widgets made from this text begin.
        Widget before = FlowLayout.itemsOf(this.layout).getLastChild();
        FlowLayout.wrapTextOf(this.layout, text, 0, "".equals(style) ? null : style);
        if (this.href == null) {
            return;
        }
        Widget look = UiManager.getNamedWidget("lnkfc");
        // 这段文字折成的各行都是链接
        Widget w = before == null ? FlowLayout.itemsOf(this.layout).getFirstChild() : before.nextSibling;
        for (; w != null; w = w.nextSibling) {
            TextWidget link = (TextWidget) w;
            link.applyBinding(true);
            link.setActionName(this.href);
            if (look != null) {
                link.focusStateId = (short) look.numericId;
            }
        }
    }

    public void dispose() {
    }
}
