/*
 * Read-only account item that hands userName, password and nickName to DataModel2's property
 * lookup under the keys valName, valPwd and valNickName.
 */
package unnamed;

/**
 * 帐号信息项
 */
public final class AccountInfo extends DataModel2 {
	public String userName = "";
	public String password = "";
	public String nickName = "";
	/**
	 * 获取域值。
	 *
	 * @param name String 数据域的名称
	 * @return Object 域值。若不存在指定的域，返回null。
	 */
	protected final Object getProperty(String name) {
		Object res = null;

		if ( "valName".equals(name) ) {
			res = this.userName;
		} else if ( "valPwd".equals(name) ) {
			res = this.password;
		} else if ( "valNickName".equals(name) ) {
			res = this.nickName;
		}

		return res;
	}
}
