/*
 * After the login that UpointCallback starts, reloads the pay ways on success or shows the failure
 * message.
 */
package unnamed;

final class SuccessCallback implements ResultListener {
	
	private UpointCallback parent;
	
	SuccessCallback(UpointCallback upointCallback) {
		this.parent = upointCallback;
	}

	public final void onResult(Message msg) {
		if (!msg.success)
			Display2.showMessage(msg.message);
		else
			this.parent.parent.page.loadPayWay();
	}

}
