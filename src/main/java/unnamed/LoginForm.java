/*
 * Login form model holding user name, password, auto-login flag and login type, which getProperty
 * reads by string key. Each private field has a setter that stores the value and then calls
 * notifyChanged with the same key getProperty uses for it. A second set of alias setters forwards
 * to those setters. The public fields showLoginType and choiceGameLogin have no setters, so
 * assigning them directly makes no notifyChanged call.
 */
package unnamed;

public final class LoginForm extends DataModel2 {
	private String labelName = "";
	public String choiceGameLogin = "";
	public String showLoginType = "true";

	private String valName = "";
	private String valPwd = "";
	private String valSelected = "false";
	private String loginTypeVal = "0";
	/**
	 * Starts as null, so getProperty returns null for loginTypeStr until setLoginTypeStr runs, the
	 * same result an unknown key gives.
	 */
	private String loginTypeStr = null;

	protected final Object getProperty(String name) {
		Object result = null;
		if ( "valName".equals(name) ) {
			result = this.valName;
		} else if ( "valPwd".equals(name) ) {
			result = this.valPwd;
		} else if ( "valSelected".equals(name) ) {
			result = this.valSelected;
		} else if ( "showLoginType".equals(name) ) {
			result = this.showLoginType;
		} else if ( "loginTypeStr".equals(name) ) {
			result = this.loginTypeStr;
		} else if ( "loginTypeVal".equals(name) ) {
			result = this.loginTypeVal;
		} else if ( "labelName".equals(name) ) {
			result = this.labelName;
		} else if ( "choiceGameLogin".equals(name) ) {
			result = this.choiceGameLogin;
		}
		// Any name not matched above falls through and returns null.
		return result;
	}
	
	public final void setValName(String val) {
		this.valName = val;
		notifyChanged("valName");
	}
	
	public final void setLabelName(String val) {
		this.labelName = val;
		notifyChanged("labelName");
	}

	public final void setValPwd(String val) {
		this.valPwd = val;
		notifyChanged("valPwd");
	}

	public final void setValSelected(String val) {
		this.valSelected = val;
		notifyChanged("valSelected");
	}
	
	public final void setLoginTypeVal(String val) {
		this.loginTypeVal = val;
		notifyChanged("loginTypeVal");
	}
	
	public final void setLoginTypeStr(String val) {
		this.loginTypeStr = val;
		notifyChanged("loginTypeStr");
	}

	// LoginController 用的名字
	public final void setUsername(String val) {
		setValName(val);
	}

	public final void setPassword(String val) {
		setValPwd(val);
	}

	public final void setAutoLogin(String val) {
		setValSelected(val);
	}

	public final void setLoginType(String val) {
		setLoginTypeVal(val);
	}

	public final void setLoginTypeName(String val) {
		setLoginTypeStr(val);
	}

	public final void setLoginTypeLabel(String val) {
		setLabelName(val);
	}
}
