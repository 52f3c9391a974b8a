/*
 * Each has-flag is paired with its value, and next links to the following part, forming a singly
 * linked chain.
 */
package unnamed;

// 选择器的一段: #id, .class, 标签名, :状态
public final class SelectorPart {
    public boolean hasId;
    public String id;
    public boolean hasClass;
    public String className;
    public boolean matchesType;
    public String typeName;
    public boolean hasState;
    public String[] states;
    public SelectorPart next;
}
