/*
 * Payment form model whose fields getProperty returns by key, two under other names: ucid as
 * valUcid and gameName as valGameName. Only amountLabel, msg and amount have setters that call
 * notifyChanged, and setTip and setMessage forward to the first two. The other public fields,
 * uPointRemain and showContinue among them, are assigned directly with no notification.
 */
package unnamed;

public final class PayFormModel extends DataModel2 {
	
	private String amountLabel = "";
	public String ucid = "";
	public String gameName = "";
	public String payWayName = "";
	public String amount = "";
	private String msg = "";
	public String showContinue = "false";
	// U点余额 (UpointCallback)
	public int uPointRemain = 0;
	
	public final void setAmountLabel(String al) {
		amountLabel = al;
		notifyChanged("amountLabel");
	}
	
	public final void setMsg(String v) {
		this.msg = v;
		notifyChanged("msg");
	}
	
	// 金额的说明 (同 setAmountLabel)
	public final void setTip(String v) {
		setAmountLabel(v);
	}

	// 充值结果的消息 (同 setMsg)
	public final void setMessage(String v) {
		setMsg(v);
	}

	public final void setAmount(String v) {
		this.amount = v;
		notifyChanged("amount");
	}
	
	protected final Object getProperty(String name) {
	    // Calls equals on name itself, so a null name throws NullPointerException here instead of
	    // returning null.
	    if (name.equals("valUcid")) {
	        return ucid;
	    } else if (name.equals("valGameName")) {
	        return gameName;
	    } else if (name.equals("payWayName")) {
	        return payWayName;
	    } else if (name.equals("amount")) {
	    	return amount;
	    } else if (name.equals("msg")) {
	    	return msg;
	    } else if (name.equals("amountLabel")) {
	    	return amountLabel;
	    }  else if (name.equals("uPointRemain")) {
	        // The int balance is returned as decimal text, so 120 becomes "120".
	        return new StringBuffer().append(this.uPointRemain).toString();
	    } else if (name.equals("showContinue")) {
	        return this.showContinue;
	    }
	    return null;
	}
}
