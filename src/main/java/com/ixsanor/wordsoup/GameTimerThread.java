/*
 * Counts game time on a background thread, adding one tick per second while the game is in the
 * playing stage and no time power-up animation is running. Timed games count down and stop at
 * zero, untimed games count up. Each tick also wakes the surface draw thread if it is paused.
 */
package com.ixsanor.wordsoup;

import java.lang.ref.WeakReference;

public class GameTimerThread extends Thread {
	
	public static final int SFX_TIMER_START_TIME = 0;

	private volatile boolean      isRunning;
	private WeakReference<Game>   gameReference;
	private int tickValue;
	
	public GameTimerThread(boolean timedGame, Game game) {

		if (timedGame) {
			// Timed games subtract 1000 per tick, so a time of 3000 reaches 0 after three ticks
			// and is then held at 0 by the clamp below.
			tickValue = -1000;
		}
		else {
			tickValue = 1000;
		}
		
		gameReference = new WeakReference<Game> (game);
		setRunning(true);
	}
	
	@Override
	public void run() {

		while (isRunning) {
			try {
				sleep(1000);
				
				// The game is read from the weak reference on every tick, so this thread does not
				// by itself keep the game object reachable.
				Game game = gameReference.get();

				//Only update the time while the game is in the play stage (2)
				if (game.gameRecord.gameStage == Game.STAGE_PLAYING && game.gameRecord.isAnimatingPowerUpTime != true) {				
					if(game.gameRecord.time == SFX_TIMER_START_TIME) {
					}
					game.gameRecord.time += tickValue;
					
					if (game.gameRecord.time <= 0) {
						game.gameRecord.time = 0;
					}

					//Unpause the surface draw thread
					if (game.surfaceDrawPaused == true) {
						
						// Clears the flag and notifies while holding surfaceMonitor, the monitor
						// the draw thread waits on, so that thread's re-check sees the flag
						// cleared and it resumes rendering.
						synchronized(game.surfaceMonitor) {
							game.surfaceDrawPaused = false;
							game.surfaceMonitor.notify();
						}
					}
				}
			} 
			catch (Exception ex) {
			}
		}
	}

	
	public void setRunning(boolean isRunning) {
		this.isRunning = isRunning;
	}
}
