package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * JSON 对象 (SDK 的请求和回应)。值为 String、Integer、Long、Boolean、JsonObject、JsonArray 或 NULL。
 */
public class JsonObject {
    /** 空值 */
    public static final Object NULL = new NullObject();

    private final Hashtable map = new Hashtable();
    // 键的先后次序
    private final Vector keys = new Vector();

    public JsonObject() {
    }

    /** 从 JSON 文本读入 */
    public JsonObject(String text) throws JsonException {
        int[] pos = new int[1];
        Object value = parse(text, pos);
        if (!(value instanceof JsonObject)) {
            throw new JsonException("not an object: " + text);
        }
        JsonObject o = (JsonObject) value;
        for (int i = 0; i < o.keys.size(); i++) {
            put((String) o.keys.elementAt(i), o.map.get(o.keys.elementAt(i)));
        }
    }

    public final JsonObject put(String key, Object value) {
        if (!map.containsKey(key)) {
            keys.addElement(key);
        }
        map.put(key, value == null ? NULL : value);
        return this;
    }

    public final JsonObject put(String key, long value) {
        return put(key, new Long(value));
    }

    public final JsonObject put(String key, int value) {
        return put(key, new Integer(value));
    }

    public final Object get(String key) throws JsonException {
        Object value = map.get(key);
        if (value == null) {
            throw new JsonException("no key " + key);
        }
        return value;
    }

    public final String getString(String key) throws JsonException {
        return get(key).toString();
    }

    public final long getLong(String key) throws JsonException {
        Object value = get(key);
        try {
            return value instanceof Integer ? ((Integer) value).intValue() : Long.parseLong(value.toString());
        } catch (NumberFormatException e) {
            throw new JsonException(key + " is not a number");
        }
    }

    public final int getInt(String key) throws JsonException {
        return (int) getLong(key);
    }

    public final JsonObject getJsonObject(String key) throws JsonException {
        Object value = get(key);
        if (!(value instanceof JsonObject)) {
            throw new JsonException(key + " is not an object");
        }
        return (JsonObject) value;
    }

    public final Enumeration keys() {
        return keys.elements();
    }

    public String toString() {
        StringBuffer sb = new StringBuffer("{");
        for (int i = 0; i < keys.size(); i++) {
            if (i > 0) {
                sb.append(',');
            }
            quote(sb, (String) keys.elementAt(i));
            sb.append(':');
            write(sb, map.get(keys.elementAt(i)));
        }
        return sb.append('}').toString();
    }

    static void write(StringBuffer sb, Object value) {
        if (value instanceof String) {
            quote(sb, (String) value);
        } else {
            sb.append(value);
        }
    }

    static void quote(StringBuffer sb, String s) {
        sb.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c == '\n') {
                sb.append("\\n");
            } else if (c == '\r') {
                sb.append("\\r");
            } else if (c == '\t') {
                sb.append("\\t");
            } else if (c < ' ') {
                String hex = Integer.toHexString(c);
                sb.append("\\u0000".substring(0, 6 - hex.length())).append(hex);
            } else {
                sb.append(c);
            }
        }
        sb.append('"');
    }

    // 从 pos[0] 处读一个值, pos[0] 移到值之后
    static Object parse(String s, int[] pos) throws JsonException {
        char c = next(s, pos);
        if (c == '{') {
            JsonObject o = new JsonObject();
            if (next(s, pos) == '}') {
                return o;
            }
            pos[0]--;
            do {
                if (next(s, pos) != '"') {
                    throw new JsonException("key expected at " + pos[0]);
                }
                String key = string(s, pos);
                if (next(s, pos) != ':') {
                    throw new JsonException("':' expected at " + pos[0]);
                }
                o.put(key, parse(s, pos));
                c = next(s, pos);
            } while (c == ',');
            if (c != '}') {
                throw new JsonException("'}' expected at " + pos[0]);
            }
            return o;
        }
        if (c == '[') {
            JsonArray a = new JsonArray();
            if (next(s, pos) == ']') {
                return a;
            }
            pos[0]--;
            do {
                a.put(parse(s, pos));
                c = next(s, pos);
            } while (c == ',');
            if (c != ']') {
                throw new JsonException("']' expected at " + pos[0]);
            }
            return a;
        }
        if (c == '"') {
            return string(s, pos);
        }
        int start = pos[0] - 1;
        while (pos[0] < s.length() && ",:]} \t\r\n".indexOf(s.charAt(pos[0])) < 0) {
            pos[0]++;
        }
        String word = s.substring(start, pos[0]);
        if (word.equals("true")) {
            return BoolUtil.TRUE_BOXED;
        }
        if (word.equals("false")) {
            return BoolUtil.FALSE_BOXED;
        }
        if (word.equals("null")) {
            return NULL;
        }
        try {
            long n = Long.parseLong(word);
            return n == (int) n ? (Object) new Integer((int) n) : new Long(n);
        } catch (NumberFormatException e) {
            throw new JsonException("bad value " + word);
        }
    }

    // 下一个非空白字符
    private static char next(String s, int[] pos) throws JsonException {
        while (pos[0] < s.length()) {
            char c = s.charAt(pos[0]++);
            if (c > ' ') {
                return c;
            }
        }
        throw new JsonException("unexpected end");
    }

    // 读引号内的字符串, pos[0] 在开头的引号之后
    private static String string(String s, int[] pos) throws JsonException {
        StringBuffer sb = new StringBuffer();
        while (pos[0] < s.length()) {
            char c = s.charAt(pos[0]++);
            if (c == '"') {
                return sb.toString();
            }
            if (c == '\\' && pos[0] < s.length()) {
                c = s.charAt(pos[0]++);
                if (c == 'n') {
                    c = '\n';
                } else if (c == 'r') {
                    c = '\r';
                } else if (c == 't') {
                    c = '\t';
                } else if (c == 'b') {
                    c = '\b';
                } else if (c == 'f') {
                    c = '\f';
                } else if (c == 'u' && pos[0] + 4 <= s.length()) {
                    c = (char) Integer.parseInt(s.substring(pos[0], pos[0] + 4), 16);
                    pos[0] += 4;
                }
            }
            sb.append(c);
        }
        throw new JsonException("unterminated string");
    }
}
