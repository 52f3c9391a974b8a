/*
 * Runs after the login that CardPayCallback opened on code 11. A failed login only shows its
 * message; a successful one resubmits the same card number, password and amount through the
 * original PayController.
 */
package unnamed;

final class CardRetryCallback implements ResultListener {

	/**
	 * 父对象
	 */
	private CardPayCallback parent;
	
	private final String amount;

	private final String cardNo;

	private final String password;
	
	CardRetryCallback(CardPayCallback parent, String cardNo, String password, String amount) {
		this.parent = parent;
		this.amount = amount;
		this.cardNo = cardNo;
		this.password = password;
	}
	
	public final void onResult(Message result) {
		if (!result.success) {
			Display2.showMessage(result.message);
			return;
		}
		parent.owner.submitCard(cardNo, password, amount);
	}
}
