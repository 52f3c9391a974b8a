/*
 * Reads the whole stream into memory, decodes it with the given charset, then scans it left to
 * right for '<'…'>' pairs and reports each piece to the handler in document order. Text between
 * tags goes to showText with entities resolved and complete always true. An opening tag goes to
 * onEvent with its name and attribute table, and a closing tag goes to showMessage. A self-closing
 * tag triggers onEvent and then showMessage. dispose runs once the scan finishes, and is skipped
 * when an IOException is thrown.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

// 简单的 XML 解析: 把标签和文字依次交给 XmlHandler
public final class XmlParser {
    public static void parse(InputStream in, String encoding, XmlHandler handler) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != -1;) {
            out.write(b);
        }
        // Decoding only after every byte is read keeps multi-byte characters from being split.
        String xml = new String(out.toByteArray(), encoding);
        int pos = 0;
        while (pos < xml.length()) {
            int lt = xml.indexOf('<', pos);
            if (lt == -1) {
                lt = xml.length();
            }
            if (lt > pos) {
                handler.showText(unescape(xml.substring(pos, lt)), true);
            }
            if (lt == xml.length()) {
                break;
            }
            int gt = xml.indexOf('>', lt);
            if (gt == -1) {
                throw new IOException("unclosed tag at " + lt);
            }
            String tag = xml.substring(lt + 1, gt);
            pos = gt + 1;
            if (tag.startsWith("/")) {
                handler.showMessage(tag.substring(1).trim());
                continue;
            }
            boolean empty = tag.endsWith("/");
            if (empty) {
                tag = tag.substring(0, tag.length() - 1);
            }
            // 标签名和 名字="值" 形式的属性
            Hashtable attrs = new Hashtable();
            int sp = tag.indexOf(' ');
            String name = sp == -1 ? tag : tag.substring(0, sp);
            // Each pass takes the key from i up to the next '=', trimmed, and the value between
            // the first quote after it and the next quote of the same kind; for item a="1" b='2'
            // the name is item, a maps to 1 and b maps to 2.
            for (int i = sp; i != -1 && i < tag.length();) {
                int eq = tag.indexOf('=', i);
                if (eq == -1) {
                    break;
                }
                int q1 = eq + 1;
                while (tag.charAt(q1) != '"' && tag.charAt(q1) != '\'') {
                    ++q1;
                }
                int q2 = tag.indexOf(tag.charAt(q1), q1 + 1);
                attrs.put(tag.substring(i, eq).trim(), unescape(tag.substring(q1 + 1, q2)));
                i = q2 + 1;
            }
            handler.onEvent(name, attrs);
            if (empty) {
                // A self-closing tag gets its end event at once, so the handler sees the same
                // start/end pairing as for an open and close pair.
                handler.showMessage(name);
            }
        }
        handler.dispose();
    }

    private static String unescape(String s) {
        if (s.indexOf('&') == -1) {
            return s;
        }
        // &amp; is replaced last, so "&amp;lt;" becomes "&lt;" rather than "<".
        String[] from = { "&lt;", "&gt;", "&quot;", "&apos;", "&amp;" };
        String[] to = { "<", ">", "\"", "'", "&" };
        for (int i = 0; i < from.length; ++i) {
            s = StringUtil.replaceAll(s, from[i], to[i]);
        }
        return s;
    }
}
