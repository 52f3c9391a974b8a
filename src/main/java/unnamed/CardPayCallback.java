/*
 * Handles the server's reply to a prepaid-card payment sent by PayController.submitCard. A reply
 * with code 11 opens a login page inside the pay flow and installs a CardRetryCallback, which
 * resubmits the same card after login. A failed reply shows its message. A successful one fills
 * the controller's models and lastPayResult, detaches the pay form from its dependents, and shows
 * the success page bound to wayChooseModel.
 */
package unnamed;

final class CardPayCallback implements ResultListener {

	/** 所有者 */
	final PayController owner;

	private final String amount;

	private final String cardNo;

	private final String password;

	CardPayCallback(PayController owner, String amount, String cardNo, String password) {
		this.owner = owner;
		this.amount = amount;
		this.cardNo = cardNo;
		this.password = password;
	}

	/**
	 * 充值卡充值结果回调，用户已取消充值(owner.payInProgress为false)时丢弃结果
	 */
	public final void onResult(Message result) {
		if (!owner.payInProgress) {
			return;
		}
		// Closes the popup before the branches below, so every outcome, including the login
		// detour, starts without the loading overlay.
		PayController.clearLoadingPopup(owner);

		if (result.code == 11) {
			AppContext.inPayLogin = true;
			AppContext.getContext().callback = new CardRetryCallback(this, cardNo, password, amount);
			Display2.getCurrent().pushPage(new LoginController());
			return;
		}

		// 如果充值失败，显示错误消息
		if (!result.success) {
			Display2.showMessage(result.message);
			return;
		}

		owner.fillUcid();

		owner.payFormModel.setAmount(amount);
		owner.payFormModel.setMessage(result.message);

		owner.lastPayResult = (PayResult) result.data;
		owner.lastPayResult.wayName = owner.selectedWay.name;
		owner.lastPayResult.amount = Integer.parseInt(amount);

		// 充值成功,解除表单与原页面的关联;点击继续充值要回到选择充值方式页面，那里用了wayChooseModel
		DataModel2 form = owner.payFormModel;
		if (form.dependents != null) {
			// Walks backwards because matching dependents are removed from form.dependents inside
			// the loop; with three entries, removing index 2 first leaves indexes 0 and 1 where
			// they were.
			for (int i = form.dependents.size() - 1; i >= 0; i--) {
				DataModel2 dependent = (DataModel2) form.dependents.elementAt(i);
				if (form.dependents != null && dependent != null && form.dependents.contains(dependent)) {
					if (dependent.sources != null) {
						dependent.sources.removeElement(form);
					}
					form.dependents.removeElement(dependent);
				}
			}
		}
		owner.wayChooseModel.setFormModel(owner.payFormModel);

		// 充值成功，跳转到充值卡成功页面
		// 充值失败，跳转到失败页面
		Item2 page = Display2.showPage(result.success ? "/xml/pay/cardPaySucc.xml" : "/xml/pay/payFailed.xml", owner.wayChooseModel);
		page.show();
		page.repaint();
	}
}
