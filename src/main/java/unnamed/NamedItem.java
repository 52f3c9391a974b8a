package unnamed;

/**
 * 有一个名字域的项目
 */
public final class NamedItem extends DataModel2 {
	
	public String itemName;
	
	/**
	 * 获取域值。
	 *
	 * @param name String 数据域的名称
	 * @return Object 域值。若不存在指定的域，返回null。
	 */
	protected final Object getProperty(String name) {
		Object res = null;

		// Exposed under the key "name"; itemName has no default and may be null.
		if ( "name".equals(name) ) {
			res = this.itemName;
		}

		return res;
	}


}
