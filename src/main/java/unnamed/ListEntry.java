package unnamed;

// 列表中的一项 (动作参数 $item): 它的编号
public interface ListEntry {
    String getIndex();
}
