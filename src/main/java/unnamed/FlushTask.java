/*
 * Runnable whose run calls flush on the shared static Game instance.
 */
package unnamed;

final class FlushTask implements Runnable {
	FlushTask(GameState gameState) {
	}

	@Override
	public void run() {
		Game.instance.flush();
	}
}
