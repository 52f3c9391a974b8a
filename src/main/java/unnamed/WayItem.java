/*
 * Payment-way list entry that returns its name, id and checked flag by key, and gives wayId as the
 * $item action index.
 */
package unnamed;

public final class WayItem extends DataModel2 implements ListEntry {
	public int wayId;
	public String wayName;
	public String checked = "false";

	/**
	 * 获取域值。
	 *
	 * @param name String 数据域的名称
	 * @return Object 域值。若不存在指定的域，返回null。
	 */
	protected final Object getProperty(String name) {
		Object res = null;
		if ( "wayName".equals(name) ) {
			res = this.wayName;
		} else if ( "wayId".equals(name) ) {
			res = new StringBuffer().append(this.wayId).toString();
		} else if ( "isChecked".equals(name) ) {
			res = this.checked;
		}

		return res;
	}

	// 动作参数 $item 给出的项: 充值方式编号
	public final String getIndex() {
		// Returns the id as decimal text, so wayId 3 gives "3".
		return String.valueOf(this.wayId);
	}

}
