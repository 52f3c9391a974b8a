package unnamed;

/**
 * 登录历史弹出框 (loginHis.xml) 的一项: 帐号名 (label)
 */
public final class HistoryItem extends DataModel2 {
	public String label;

	protected final Object getProperty(String name) {
		if ("label".equals(name)) {
			return this.label;
		}
		return null;
	}
}
