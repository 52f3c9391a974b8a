/*
 * Keeps a table of named values (String, Integer, String[] or int[]) that is loaded from a binary
 * resource stream or from key=value text, and writes it back in the same binary layout. readBody
 * replaces the table and readValues fills it from (key, type, value) triples. writeBody emits a
 * header, those triples and a trailer, then patches the total length into the header. The typed
 * getters cast whatever is stored under a key, so callers must ask for the type that was put
 * there.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * 属性集。
 */
public final class PropertySet extends Resource {
  /**
   * This is null after the private constructor until create, readBody or copy assigns it, and
   * every accessor dereferences it.
   */
  private Hashtable values;
  
  private PropertySet() {
  }
  
  /**
   * 从流读取属性集
   * @param stream 输入流
   * @param compress 流已经压缩
   */
  public PropertySet(InputStream stream, boolean compress) {
    super(stream, compress);
  }
  
  /**
   * 创建属性集
   * @param name 属性集标识
   * @return Properties
   */
  public static PropertySet create(String name) {
    PropertySet props = new PropertySet();
    props.name = name;
    props.values = new Hashtable();
    return props;
  }
  
  public final int getTypeId() {
    return 0x53505250;
  }
  
  public final int getVersionId() {
    return 0x53454E44;
  }
  
  /**
   * 读取数据内容(子类重写)
   * @param in
   * @throws IOException
   */
  protected final void readBody(DataInputStream in) throws IOException {
    values = new Hashtable();
    readValues(in);
  }
  
  /**
   * 按照键索引数值
   * @param key 要查找的键
   * @return 找到的Int值，或-1
   */
  public final int getInt(String key) {
    return getInt(key, -1);
  }
  
  /**
   * 按照键索引数值
   * @param key 要查找的键
   * @param def 若无匹配项目，返回的默认值
   * @return Integer
   */
  public final int getInt(String key, int def) {
    Object value = values.get(key);
    if (value == null) {
      return def;
    }
    // The stored value must be an Integer; a String stored by parseText or setString under the
    // same key would fail this cast.
    return ((Integer) (value)).intValue();
  }
  
  /**
   * 按照键索引数值
   * @param key 要查找的键
   * @return String
   */
  public final String getString(String key) {
    return (String) values.get(key);
  }
  
  /**
   * 按照键索引数值
   * @param key 要查找的键
   * @param def 若无匹配项目，返回的默认值
   * @return String
   */
  public final String getString(String key, String def) {
    Object value = values.get(key);
    if (value == null) {
      return def;
    }
    return (String) (value);
  }
  
  /**
   * 按照键索引数值
   * @param key 要查找的键
   * @return String[]
   */
  public final String[] getStringArray(String key) {
    Object value = values.get(key);
    if (value == null) {
      return null;
    }
    return (String[]) (value);
  }
  
  /**
   * 获得内部参数表的实例
   * @return HashTable
   */
  public final Hashtable getTable() {
    return values;
  }
  
  /**
   * 检查是否存在键
   * @param key
   * @return 布尔值
   */
  public final boolean hasKey(Object key) {
    return values.containsKey(key);
  }
  
  /**
   * 获得所有参数键的枚举
   * @return Enumeration
   */
  public final Enumeration getKeys() {
    return values.keys();
  }
  
  /**
   * 获得所有参数值的枚举
   * @return Enumeration
   */
  public final Enumeration getValues() {
    return values.elements();
  }
  
  /**
   * 执行 values[key] = value
   * @param key 键名
   * @param value 值
   * @return 设置之前原有的对象
   */
  public final Object setString(String key, String value) {
    return values.put(key, value);
  }
  
  /**
   * 以Integer对象形式执行 values[key] = value 
   * @param key 键名
   * @param value 值
   * @return 设置之前原有的Integer对象
   */
  public final int saveInt(String key, int value) {
    Object old = values.put(key, new Integer(value));
    // This returns -1 when the key had no previous value, so a previous value of -1 cannot be told
    // apart from none.
    return (old==null) ? -1 : ((Integer)old).intValue();
  }
  
  /**
   * 添加或替换参数(未检查属性的合法性)
   * @param key 键名
   * @param value 值
   * @return 设置之前原有的对象
   */
  public final Object put(Object key, Object value) {
    return values.put(key, value);
  }
  
  /**
   * 文本解析
   * @param text
   */
  public final void parseText(String text) {
    // Lines are split on '\n' and trimmed, so a trailing '\r' is dropped, and blank lines and
    // lines starting with '#' or '!' are skipped. Each line is cut at the first '=': "a=b=c" gives
    // key "a" and value "b=c", and a line without '=' gives an empty value. Key and value are not
    // trimmed separately, so "a = b" stores "a " and " b". Later lines overwrite earlier keys.
    int p1 = 0;
    int p2 = text.indexOf('\n', p1);
    String line;
    
    while (p1 < text.length()) {
      if (p2 == -1) {
        p2 = text.length();
      }
      line = text.substring(p1, p2);
      
      String[] entry;
      if (line == null || line.trim().length() == 0) {
        entry = null;
      } else {
        String comment = line.trim();
        // 注释忽略
        if (comment.startsWith("#") || comment.startsWith("!")) {
          entry = null;
        } else {
          int pos = comment.indexOf("=");
          if (pos == -1) {
            entry = new String[] { comment, "" };
          } else {
            // 根据等号的位置将其划分为相应的键和值
            entry = new String[] { comment.substring(0, pos),
                comment.substring(pos + 1) };
          }
        }
      }
      
      if (entry != null) {
        values.put(entry[0], entry[1]);
      }
      
      // This steps past the newline; when p2 was the text length, p1 goes beyond it and the loop
      // ends.
      p1 = p2 + 1;
      p2 = text.indexOf('\n', p1);
    }
  }
  
  /**
   * 由字节流读入值
   * @param in
   * @throws IOException 
   */
  private void readValues(DataInputStream in) throws IOException {
    int count = in.readInt();
    
    for (int i = 0; i < count; i++) {
      String key = in.readUTF();
      byte type = in.readByte();
      String value = in.readUTF();
      
      // A key field that lists several names separated by '|' stores the same value under each
      // name.
      String[] keys = StringUtil.split(key, '|');
      String[] valueSet = StringUtil.split(value, '|');
      
      for (int j = 0; j < keys.length; j++) {
        switch (type) {
        // Type 0 stores a String for a single piece and the String[] for several, and type 1
        // stores an Integer or int[] the same way. Any other type byte stores nothing for that
        // entry.
        case 0:
          values.put(keys[j],
            valueSet.length == 1 ? (Object) valueSet[0] : (Object) valueSet);
          break;
        case 1:
          int[] nums = new int[valueSet.length];
          int sign;
          for (int k = 0; k < nums.length; k++) {
            // A "0x" prefix selects base 16 for the rest of the text, so "0x1F" parses as 31 and
            // "42" as 42. Text that Integer.parseInt rejects throws NumberFormatException out of
            // readBody.
            sign = valueSet[k].startsWith("0x") ? 16 : 10;
            nums[k] = Integer.parseInt(
                sign == 16 ? valueSet[k].substring(2) : valueSet[k],
                sign);
          }
          values.put(keys[j], nums.length == 1
              ? (Object) new Integer(nums[0]) : (Object) nums);
          break;
        }
      }
    }
  }
  
  /**
   * 写入值
   * @param out
   * @throws IOException
   */
  private void writeBody(DataOutputStream out) throws IOException {
    DataOutputStream body;
    
    ByteArrayOutputStream mem = new ByteArrayOutputStream();
    body = new DataOutputStream(mem);
    // The header holds the type id in bytes 0 to 3 and a length placeholder in bytes 4 to 7,
    // followed by name, kind, format and loadMode.
    body.writeInt(getTypeId());
    body.writeInt(length);
    body.writeUTF(name);
    body.writeByte(kind);
    body.writeByte(format);
    body.writeByte(loadMode);
    body.writeInt(values.size());
    
    Enumeration keys = values.keys();
    Enumeration elements = values.elements();
    
    while (keys.hasMoreElements()) {
      String key = (String) keys.nextElement();
      Object value = elements.nextElement();
      
      // Each entry is written as key, type byte and UTF text, the layout readValues reads, with 0
      // for text and 1 for numbers. Arrays are joined with '|' so that readValues splits them back
      // apart.
      if (value instanceof String) {
        body.writeUTF(key);
        body.writeByte(0);
        body.writeUTF((String) value);
      } else if (value instanceof Integer) {
        body.writeUTF(key);
        body.writeByte(1);
        body.writeUTF(value.toString());
      } else if (value instanceof String[]) {
        body.writeUTF(key);
        body.writeByte(0);
        String keyset = StringUtil.join(value, "|");
        body.writeUTF(keyset);
      } else if (value instanceof int[]) {
        body.writeUTF(key);
        body.writeByte(1);
        String keyset = StringUtil.join(value, "|");
        body.writeUTF(keyset);
      }
    }
    
    body.writeInt(getVersionId());
    
    mem.close();
    byte[] internalPayload = mem.toByteArray();
    
    // 非压缩的属性表长度
    length = internalPayload.length;
    // 将长度写回头部的第4~7字节
    internalPayload[4] = (byte) (length >> 24);
    internalPayload[5] = (byte) (length >> 16);
    internalPayload[6] = (byte) (length >> 8);
    internalPayload[7] = (byte) length;
    out.write(internalPayload);
  }
  
  /**
   * 属性集内容转为字节数组
   * @return []byte
   */
  public final byte[] toBytes() {
    ByteArrayOutputStream stream = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(stream);
    try {
      writeBody(out);
      out.close();
    } catch (IOException e) {
      // On an IOException the trace is printed and whatever reached the stream is returned, which
      // may be an empty array.
      e.printStackTrace();
    }
    return stream.toByteArray();
  }
  
  public final Resource copy(Resource resource, boolean local) {
    PropertySet props = (PropertySet)resource;
    
    if (props == null) {
      props = new PropertySet();
    }
    
    super.copy(props, local);
    // The table is shared by reference, so puts through either set appear in both.
    props.values = values;
    return props;
  }
}
