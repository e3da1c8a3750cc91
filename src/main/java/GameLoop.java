final class GameLoop implements Runnable {

	private final gs60sol4 game;

	GameLoop(gs60sol4 solitaire) {
		game = solitaire;
	}

	/**
	 * Polls every 50 ms until stopped; failures in the key handler or host call are swallowed so
	 * the loop keeps running.
	 */
	public final void run() {
		while (!game.stopRepaint) {
			if (game.paintCounter != 0) {
				try {
					gs60sol4.gameOf(game).menuState.setCursor(game.paintCounter);
				} catch (Exception e) {
					
				}
				// Cleared even when the handler throws, so one key is never handled twice.
				game.paintCounter = 0;
			}
			try {
			if (game.timer != null)
				game.timer.bonus();
			}catch(Exception e) {
				
			}
			try {
				Thread.sleep(50);
			} catch (Exception e) {

			}
		}
	}
}
