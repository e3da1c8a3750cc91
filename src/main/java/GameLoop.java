final class GameLoop implements Runnable {

	private final Solitaire game;

	GameLoop(Solitaire solitaire) {
		game = solitaire;
	}

	/**
	 * Polls every 50 ms until stopped; failures in the key handler or host call are swallowed so
	 * the loop keeps running.
	 */
	public final void run() {
		while (!game.stopped) {
			if (game.pendingKey != 0) {
				try {
					Solitaire.owner(game).menuState.onStop(game.pendingKey);
				} catch (Exception e) {
					
				}
				// Cleared even when the handler throws, so one key is never handled twice.
				game.pendingKey = 0;
			}
			try {
			if (game.host != null)
				game.host.bonus();
			}catch(Exception e) {
				
			}
			try {
				Thread.sleep(50);
			} catch (Exception e) {

			}
		}
	}
}
