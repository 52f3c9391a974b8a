/*
 * Category list entry: getProperty returns its name, its typeId as text and its checked and
 * focused flags. next() steps to the following entry, and getIndex gives the category number.
 */
package unnamed;

public final class TypeItem extends DataModel2 implements ListEntry {
	public int typeId;
	public String name;
	public String checked = "false";
	public String focused = "false";
	// 再次显示分类页时的选中状态
	public String defaultChecked = "false";

	/**
	 * 获取域值。
	 *
	 * @param other_name String 数据域的名称
	 * @return Object 域值。若不存在指定的域，返回null。
	 */
	protected final Object getProperty(String other_name) {
		Object res = null;
		if ( "name".equals(other_name) ) {
			res = this.name;
		} else if ( "typeId".equals(other_name) ) {
			res = new StringBuffer().append(this.typeId).toString();
		} else if ( "isChecked".endsWith(other_name) ) {
			res = this.checked;
		} else if ( "isFocused".equals(other_name) ) {
			res = this.focused;
		}

		return res;
	}

	// 列表中的下一项
	public final TypeItem next() {
		// Casts whatever getNext returns, so a following entry that is not a TypeItem throws
		// ClassCastException.
		return (TypeItem) getNext();
	}

	// 动作参数 $item 给出的项: 分类编号
	public final String getIndex() {
		return String.valueOf(this.typeId);
	}


}
