/*
 * One selectable recharge amount whose label, numeric value and checked flag getProperty returns
 * as strings.
 */
package unnamed;

/**
 * 充值数量选项项目
 */
public final class AmountItem extends DataModel2 {

	public String checked = "false";
	public int amountVal;
	public String amountValName;

	
	/**
	 * 获取域值。
	 *
	 * @param name String 数据域的名称
	 * @return Object 域值。若不存在指定的域，返回null。
	 */
	protected final Object getProperty(String name) {
		Object res = null;

		if ( "amountValName".equals(name) ) {
			res = this.amountValName;
		} else if ( "amountVal".equals(name) ) {
			// Converts the int to its decimal text, so amountVal 50 is returned as "50" like the
			// other String values.
			res = new StringBuffer().append(this.amountVal).toString();
		} else if ( "isChecked".equals(name) ) {
			res = this.checked;
		}

		return res;
	}
}
