package unnamed;

import java.util.Hashtable;

// XmlParser 的回调: 开始标签, 文字, 结束标签, 文档结束
public interface XmlHandler {
    void onEvent(String tagName, Hashtable attrs);

    void showText(String text, boolean complete);

    void showMessage(String tagName);

    void dispose();
}
