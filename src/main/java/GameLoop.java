final class GameLoop implements Runnable {

	private final gs60sol4 game;

	GameLoop(gs60sol4 solitaire) {
		game = solitaire;
	}

	/**
	 * Polls every 50 ms until stopped; failures in the background task or the sound tick are
	 * swallowed so the loop keeps running.
	 */
	public final void run() {
		while (!game.stopGameLoop) {
			if (game.backgroundTask != 0) {
				try {
					gs60sol4.gameOf(game).menus.runBackgroundTask(game.backgroundTask);
				} catch (Exception e) {
					
				}
				// Cleared even when the task throws, so one task never runs twice.
				game.backgroundTask = 0;
			}
			try {
			if (game.soundPlayer != null)
				game.soundPlayer.tick();
			}catch(Exception e) {
				
			}
			try {
				Thread.sleep(50);
			} catch (Exception e) {

			}
		}
	}
}
