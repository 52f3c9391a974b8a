/*
 * Handles the balance reply for way 1022: code 11 opens login with SuccessCallback to reload
 * afterwards; otherwise it stores the balance, lowers a larger form amount to it, and opens the
 * balance input page.
 */
package unnamed;

final class UpointCallback implements ResultListener {
	
	final CardInfoCallback parent;
	
	UpointCallback(CardInfoCallback cardInfoCallback) {
		this.parent = cardInfoCallback;
	}

	public final void onResult(Message msg) {
		PayController.clearLoadingPopup(this.parent.page);
		if (msg.code == 11) {
			AppContext.inPayLogin = true;
			AppContext.getContext().callback = new SuccessCallback(this);
			Display2.getCurrent().pushPage(new LoginController());
			return;
		}
		if (!msg.success) {
			Display2.showMessage(msg.message);
			return;
		}
		this.parent.page.balance = ((Integer) msg.data).intValue();
		// The amount must parse as an integer; e.g. amount 100 with balance 60 becomes 60.
		if (Integer.parseInt(this.parent.page.payFormModel.amount) > this.parent.page.balance) {
			this.parent.page.payFormModel.setAmount(Integer
					.toString(this.parent.page.balance));
		}
		this.parent.page.payFormModel.uPointRemain = this.parent.page.balance;
		Item2 form2 = Display2.showPage("/xml/pay/payInputUpoint.xml",
				this.parent.page.payFormModel);
		form2.show();
		form2.activate();
	}
}
