package unnamed;

public final class PayWay extends DataModel2 {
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

}
