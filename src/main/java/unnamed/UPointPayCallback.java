/*
 * Handles the reply to a U-point payment sent by submitUPoint. Replies that arrive after cancelPay
 * are dropped. Code 11 opens a login with a UPointRetryCallback that resubmits the amount, and a
 * failure shows its message. Success fills payFormModel and lastPayResult and shows the U-point
 * success page bound to payFormModel.
 */
package unnamed;

final class UPointPayCallback implements ResultListener {

    final PayController    owner;

    private final String amount;

    UPointPayCallback(PayController pc, String amt) {
        owner = pc;
        amount = amt;
    }

    /**
     * U点充值结果回调，用户已取消充值(owner.payInProgress为false)时丢弃结果
     */
    public final void onResult(Message result) {
        if (!owner.payInProgress) {
            return;
        }
        PayController.clearLoadingPopup(owner);
        if (result.code == 11) {
            AppContext.inPayLogin = true;
            AppContext.getContext().callback = new UPointRetryCallback(this, amount);
            Display2.getCurrent().pushPage(new LoginController());
            return;
        }
        if (!result.success) {
            Display2.showMessage(result.message);
            return;
        }
        owner.payFormModel.setAmount(amount);
        owner.payFormModel.setMessage(result.message);
        owner.lastPayResult = (PayResult) result.data;
        owner.lastPayResult.wayName = owner.selectedWay.name;
        // The amount already passed Integer.parseInt in submitUPoint, so this parse sees the same
        // digits.
        owner.lastPayResult.amount = Integer.parseInt(amount);

        // 充值成功，跳转到U点成功页面
        // 充值失败，跳转到失败页面
        Item2 page = Display2.showPage(result.success ? "/xml/pay/uPointPaySucc.xml" : "/xml/pay/payFailed.xml", owner.payFormModel);
        page.show();
        page.repaint();
    }
}
