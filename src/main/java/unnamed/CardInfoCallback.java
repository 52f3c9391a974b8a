/*
 * Handles the reply to a pay-way detail request for a PayController. On failure it shows the
 * message. On success it stores the PayWayDetail on the page and copies its labels, input formats,
 * currency and preset amounts into the page's models, then nests payFormModel and amountModel
 * under payWayModel. Way 1022 goes on to a balance query answered by UpointCallback, which reads
 * the page through this callback; every other way clears the loading popup and opens the card
 * input page.
 */
package unnamed;

import java.util.Vector;

final class CardInfoCallback implements ResultListener {

	/**
	 * UpointCallback and SuccessCallback reach the page through this field.
	 */
	final PayController page;

	CardInfoCallback(PayController page) {
		this.page = page;
	}

	public final void onResult(Message message) {
		if (!message.success) {
			Display2.showMessage(message.message);
			return;
		}
		// The field is set even when data is null; the null checks below then skip labels and
		// amounts, and both formats fall back to any.
		this.page.payConfig = (PayWayDetail) message.data;
		PayWayDetail payConfig = this.page.payConfig;
		if (payConfig != null) {
			if (payConfig.firstConstraint != null) {
				this.page.payWayModel.accountLabel = payConfig.firstConstraint.label;
				this.page.payWayModel.notifyChanged("accountLabel");
			}
			if (payConfig.secondConstraint != null) {
				this.page.payWayModel.pwdLabel = payConfig.secondConstraint.label;
				this.page.payWayModel.notifyChanged("pwdLabel");
			}
			this.page.payWayModel.footTip = payConfig.code;
			this.page.payWayModel.notifyChanged("footTip");
			this.page.amountModel.unit = payConfig.amountInput.currency;
			AmountModel amountModel = this.page.amountModel;
			Vector vector = payConfig.amountInput.defaults;
			int _selected = payConfig.amountInput.defVal;
			// The list is cleared before the null check, so a reply without defaults leaves it
			// empty and sends no change for it.
			amountModel.clearList("amountLst");
			if (vector != null) {
			    AmountItem pt;
			    for (int i = 0; i < vector.size(); i++) {
					Integer integer = (Integer) vector.elementAt(i);
					pt = new AmountItem();
					pt.amountValName = integer + amountModel.unit;
					pt.amountVal = integer.intValue();
					// Only presets equal to defVal are checked, e.g. defaults 10, 50, 100 with
					// defVal 50 check just the second item.
					pt.checked = (_selected == pt.amountVal) ? "true" : "false";
					amountModel.addItem("amountLst", pt);
				}
				amountModel.notifyChanged("amountLst");
			}
			this.page.payFormModel.setAmount(Integer
					.toString(payConfig.amountInput.defVal));
		}
		if (payConfig != null) {
			this.page.payFormModel.setTip(payConfig.amountInput.label);
		}
		this.page.payWayModel.accountFmt = (payConfig != null && payConfig.firstConstraint != null && payConfig.firstConstraint.numeric) ? "numeric" : "any";
		this.page.payWayModel.pwdFmt = (payConfig != null && payConfig.secondConstraint != null && payConfig.secondConstraint.numeric) ? "numeric" : "any";
		this.page.payWayModel.notifyChanged("accountFmt");
		this.page.payWayModel.notifyChanged("pwdFmt");
		this.page.payWayModel.addChild(this.page.payFormModel);
		this.page.payWayModel.addChild(this.page.amountModel);
		// Way 1022 also lists the amounts inside the pay form and keeps the loading popup until
		// UpointCallback has the balance.
		if (this.page.selectedWayId == 1022) {
			this.page.payFormModel.addChild(this.page.amountModel);
			this.page.payFormModel.setTip("或直接选择");
			PayCtrl.queryUPoint(new UpointCallback(this));
		} else {
			PayController.clearLoadingPopup(this.page);
			Item2 win = Display2.showPage("/xml/pay/payInputCard.xml", page.payWayModel);
			win.show();
			win.activate();
		}
	}
}
