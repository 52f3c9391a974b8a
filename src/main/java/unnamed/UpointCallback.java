package unnamed;

final class UpointCallback implements ResultCallback {
	
	final CardInfoCallback parent;
	
	UpointCallback(CardInfoCallback cardInfoCallback) {
		this.parent = cardInfoCallback;
	}

	public final void onResult(Message msg) {
		PayController.clearLoadingPopup(this.parent.page);
		if (msg.code == 11) {
			LoginBridge.pending = true;
			LoginBridge.getInstance().callback = new SuccessCallback(this);
			tobBar.getInstance().startView(new LoginController());
			return;
		}
		if (!msg.success) {
			tobBar.showTip(msg.description);
			return;
		}
		this.parent.page.balance = ((Integer) msg.result).intValue();
		if (Integer.parseInt(this.parent.page.payFormModel.amount) > this.parent.page.balance) {
			this.parent.page.payFormModel.setAmount(Integer
					.toString(this.parent.page.balance));
		}
		Form2 form2 = tobBar.openForm("/xml/pay/payInputUpoint.xml",
				this.parent.page.payFormModel);
		form2.show();
		form2.activate();
	}
}
