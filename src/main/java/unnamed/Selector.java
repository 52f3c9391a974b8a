package unnamed;

// 样式选择器: 由内到外的各段 (SelectorMatcher 用)
public final class Selector {
    public SelectorPart head;
}
