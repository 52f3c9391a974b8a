package unnamed;

public final class PayTypeItem extends DataModel2 {
	public int typeId;
	public String name;
	public String checked = "false";
	public String focused = "false";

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


}
