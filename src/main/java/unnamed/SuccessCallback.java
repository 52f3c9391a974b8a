package unnamed;

final class SuccessCallback implements ResultCallback {
	
	private UpointCallback parent;
	
	SuccessCallback(UpointCallback upointCallback) {
		this.parent = upointCallback;
	}

	public final void onResult(Message msg) {
		if (!msg.success)
			tobBar.showTip(msg.description);
		else
			this.parent.parent.page.loadPayWay();
	}

}
