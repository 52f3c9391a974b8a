/*
 * Ordered JSON array backed by a Vector; parsing and value encoding are delegated to JsonObject's
 * parse and write helpers.
 */
package unnamed;

import java.util.Vector;

/**
 * JSON 数组, 值同 JsonObject。
 */
public final class JsonArray {
    public final Vector list = new Vector();

    public JsonArray() {
    }

    /** 从 JSON 文本读入 */
    public JsonArray(String text) throws JsonException {
        // The text is parsed by JsonObject.parse and the elements are copied into this array; any
        // top-level value other than an array is rejected.
        Object value = JsonObject.parse(text, new int[1]);
        if (!(value instanceof JsonArray)) {
            throw new JsonException("not an array: " + text);
        }
        for (int i = 0; i < ((JsonArray) value).list.size(); i++) {
            list.addElement(((JsonArray) value).list.elementAt(i));
        }
    }

    public final JsonArray put(Object value) {
        // A null value is stored as JsonObject.NULL, so every slot holds a non-null marker.
        list.addElement(value == null ? JsonObject.NULL : value);
        return this;
    }

    public final Object get(int index) throws JsonException {
        if (index < 0 || index >= list.size()) {
            throw new JsonException("index " + index);
        }
        return list.elementAt(index);
    }

    public final String toString() {
        StringBuffer sb = new StringBuffer("[");
        for (int i = 0; i < list.size(); i++) {
            if (i > 0) {
                sb.append(',');
            }
            JsonObject.write(sb, list.elementAt(i));
        }
        return sb.append(']').toString();
    }
}
