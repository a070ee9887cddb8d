package com.ixsanor.wordsoup;

import android.graphics.Canvas;
import android.view.SurfaceHolder;

import java.lang.ref.WeakReference;

public class GameSurfaceDrawThread extends Thread {

	private WeakReference<Game> gameReference;
	private volatile boolean          run;
	private GameSurface 		surface;
	private SurfaceHolder 	surfaceHolder;
	
	public GameSurfaceDrawThread(Game game, GameSurface surface, SurfaceHolder holder) {
		gameReference = new WeakReference<Game>(game);
		this.surface = surface;
		this.surfaceHolder = holder;
	}

	public void setRunning(boolean run) {
	    this.run = run;
	}
	
	@Override
	public void run() {
		
		Canvas   canvas;
		// Taken once before the loop. This strong local reference keeps the game reachable for as
		// long as the thread runs.
		Game     game = gameReference.get();
		
		while (run) {
			
			//This part waits if the surface thread was paused
			if (game.surfaceDrawPaused == true) {

				synchronized(game.surfaceMonitor) {
					
					try {
						// Checked again under the monitor, where every wake-up clears the flag or
						// stops the thread first, so a notify sent just before this cannot be lost.
						if (game.surfaceDrawPaused == true && run)
							game.surfaceMonitor.wait();
					} catch (InterruptedException e) {
					}
				}
			}
			
			//Render
			canvas = null;
			try {
				canvas = surfaceHolder.lockCanvas(null);
				// Timestamp, game update and render all happen under the holder lock, so code
				// synchronizing on the holder never sees a half-finished frame.
				synchronized (surfaceHolder) {
					game.gameRecord.gameTime = System.currentTimeMillis();
					game.gameLoop();
					surface.render(canvas);
				}
			} finally {
				if (canvas != null) {
					surfaceHolder.unlockCanvasAndPost(canvas);
				}
			}
		}
	}
}
