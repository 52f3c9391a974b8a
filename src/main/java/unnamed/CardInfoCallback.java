package unnamed;

import java.util.Vector;

final class CardInfoCallback implements ResultCallback {

	final PayController page;

	CardInfoCallback(PayController page) {
		this.page = page;
	}

	public final void onResult(Message message) {
		if (!message.success) {
			tobBar.showTip(message.description);
			return;
		}
		this.page.payConfig = (PayWayDetail) message.result;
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
			this.page.amountModel.unit = payConfig.amountInput.unit;
			AmountModel amountModel = this.page.amountModel;
			Vector vector = payConfig.amountInput.amounts;
			int _selected = payConfig.amountInput.defaultAmount;
			amountModel.clearList("amountLst");
			if (vector != null) {
			    AmountItem pt;
			    for (int i = 0; i < vector.size(); i++) {
					Integer integer = (Integer) vector.elementAt(i);
					pt = new AmountItem();
					pt.label = integer + amountModel.unit;
					pt.value = integer.intValue();
					pt.selected = (_selected == pt.value) ? "true" : "false";
					amountModel.addItem("amountLst", pt);
				}
				amountModel.notifyChanged("amountLst");
			}
			this.page.payFormModel.setAmount(Integer
					.toString(payConfig.amountInput.defaultAmount));
		}
		this.page.payFormModel.setTip(this.page.payConfig.amountInput.tip);
		this.page.payWayModel.accountFmt = (this.page.payConfig.firstConstraint.numeric) ? "numeric" : "any";
		this.page.payWayModel.pwdFmt = (this.page.payConfig.secondConstraint.numeric) ? "numeric" : "any";
		this.page.payWayModel.notifyChanged("accountFmt");
		this.page.payWayModel.notifyChanged("pwdFmt");
		this.page.payWayModel.addChild(this.page.payFormModel);
		this.page.payWayModel.addChild(this.page.amountModel);
		if (this.page.selectedWayId == 1022) {
			this.page.payFormModel.addChild(this.page.amountModel);
			this.page.payFormModel.setTip("或直接选择");
			PayCtrl.queryUPoint(new UpointCallback(this));
		} else {
			PayController.clearLoadingPopup(this.page);
			Form2 win = tobBar.openForm("/xml/pay/payInputCard.xml", page.payWayModel);
			win.show();
			win.activate();
		}
	}
}
