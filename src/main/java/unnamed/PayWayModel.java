/*
 * Pay-way form model whose six public text fields getProperty returns under their own field names,
 * with no setters or change notification.
 */
package unnamed;

public final class PayWayModel extends DataModel2 {
	public String accountLabel = "";
	public String pwdLabel = "";
	public String footTip = "";
	public String accountFmt = "";
	public String pwdFmt = "";
	public String payWayName = "";

	protected final Object getProperty(String name) {
		if ( name.equals("pwdLabel") ) {
			return this.pwdLabel;
		} else if (name.equals("accountLabel")) {
			return this.accountLabel;
		} else if (name.equals("payWayName")) {
		    return this.payWayName;
		} else if (name.equals("footTip")) {
		    return this.footTip;
		} else if (name.equals("pwdFmt")) {
		    return this.pwdFmt;
		} else if (name.equals("accountFmt")) {
		    return this.accountFmt;
		} else {
			// Any other non-null key goes to DataModel2's lookup instead of returning null here.
			return super.getProperty(name);
		}
	}
}
