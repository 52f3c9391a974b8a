/*
 * Runs after the login opened on code 11. A failed login shows its message; a successful one
 * resubmits the same U-point amount through the original PayController.
 */
package unnamed;

final class UPointRetryCallback implements ResultListener {

	/**
	 * 父对象
	 */
	private UPointPayCallback parent;
	
	private final String amount;
	
	UPointRetryCallback(UPointPayCallback parent,String amount) {
		this.parent = parent;
		this.amount = amount;
	}
	public final void onResult(Message result) {
		if (!result.success) {
			Display2.showMessage(result.message);
			return;
		}
		parent.owner.submitUPoint(amount);
	}
}
