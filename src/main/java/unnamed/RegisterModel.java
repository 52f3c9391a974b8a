/*
 * Holds a single string property, "agreed", which defaults to "true"; getProperty serves it by
 * name, and setAgreed notifies listeners under that same name.
 */
package unnamed;

/**
 * 注册页面 (register.xml) 的数据: 是否勾选同意帐号服务协议 (agreed)
 */
public final class RegisterModel extends DataModel2 {
	private String agreed = "true";

	protected final Object getProperty(String name) {
		if ("agreed".equals(name)) {
			return this.agreed;
		}
		return null;
	}

	public final void setAgreed(String val) {
		this.agreed = val;
		notifyChanged("agreed");
	}
}
