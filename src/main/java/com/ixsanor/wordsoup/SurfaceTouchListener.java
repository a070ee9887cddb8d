package com.ixsanor.wordsoup;

import android.view.MotionEvent;
import android.view.View;

import java.lang.ref.WeakReference;

/**
 * SurfaceTouchListener - Listens for screen touches in the main game surface.  Tells our Game
 * object about touches so that letters can be selected.
 */
public class SurfaceTouchListener implements View.OnTouchListener
{
    /**
     * A weak reference, so the listener does not keep a finished Game alive.
     */
    private WeakReference<Game> gameReference;                  // Reference to the Game object for tracking touches.

    public SurfaceTouchListener(Game game)
    {
        this.gameReference = new WeakReference<Game>(game);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        // Becomes null once the Game is collected; the next line then throws NullPointerException.
        Game game = gameReference.get();

        // Only handle the touch while the game is playing.  Otherwise ignore it.
        if (game.gameRecord.gameStage == Game.STAGE_PLAYING)
        {
            // Give control to our Game, which will keep track of the touch.
            game.handleTouch(event.getX(), event.getY(), event.getAction());

            // Unpause surface drawing and wake up whoever waits on the surface monitor.
            synchronized(game.surfaceMonitor)
            {
                // Written inside the monitor, so the waiting drawing thread sees the change when
                // notify() wakes it.
                game.surfaceDrawPaused = false;
                game.surfaceMonitor.notify();
            }
        }
        // Always consumes the event, even outside play, so no other listener receives it.
        return true;
    }

}
