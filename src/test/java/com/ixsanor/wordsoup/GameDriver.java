package com.ixsanor.wordsoup;

import static org.junit.Assert.fail;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Plays a Game screen as a player and its display would: Robolectric's surface gives no canvas,
 * so the test stops the draw thread and renders the frames itself, moving the clock on by
 * FRAME_MILLIS a frame, and touches the surface through its touch listener.
 */
final class GameDriver {

    /**
     * Each frame moves game time on by 100 ms, so the 600-frame cap in until is 60 s of game time,
     * and settle's 40 frames are 4 s.
     */
    static final long FRAME_MILLIS = 100;

    final ActivityController<Game> controller;
    final Game game;
    private final GameSurface surface;
    private final Canvas canvas;
    /**
     * Only grows, so every frame sees a later game time than the last, however fast the test runs.
     */
    private long offset;

    GameDriver(Intent intent) {
        controller = Robolectric.buildActivity(Game.class, intent).setup();
        game = controller.get();
        game.stopSurfaceDrawThread();
        surface = game.getSurface();
        canvas = new Canvas(Bitmap.createBitmap((int) game.screenWidth, (int) game.screenHeight, Bitmap.Config.ARGB_8888));
    }

    void frame() {
        offset += FRAME_MILLIS;
        // Game time is wall clock plus offset, so it runs ahead by a full frame each call even
        // when no real time has passed.
        game.gameRecord.gameTime = System.currentTimeMillis() + offset;
        game.gameLoop();
        surface.render(canvas);
    }

    /** Renders frames until the condition holds, at most a game minute of them. */
    void until(BooleanSupplier condition) {
        for (int i = 0; i < 600; i++) {
            if (condition.getAsBoolean()) {
                return;
            }
            frame();
        }
        fail("the game never got there");
    }

    /** Waits for READY and GO to pass. */
    void waitForPlay() {
        until(() -> game.gameRecord.gameStage == Game.STAGE_PLAYING);
    }

    void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now and meta state is 0; only the action and
        // coordinates matter to the surface.
        surface.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** Drags from one grid cell to another and lets the animations finish. */
    void drag(int fromCell, int toCell) {
        float[] from = game.getGridSpaceCenter(fromCell);
        float[] to = game.getGridSpaceCenter(toCell);
        touch(MotionEvent.ACTION_DOWN, from[Game.X], from[Game.Y]);
        // One MOVE straight to the target cell, with no steps through the cells between.
        touch(MotionEvent.ACTION_MOVE, to[Game.X], to[Game.Y]);
        touch(MotionEvent.ACTION_UP, to[Game.X], to[Game.Y]);
        settle();
    }

    void settle() {
        for (int i = 0; i < 40; i++) {
            frame();
        }
    }

    /** Finds every word from its first letter to its last. */
    void findAllWords() {
        for (int i = 0; i < game.gameRecord.words.length; i++) {
            drag(game.gameRecord.startPositions[i], game.gameRecord.endPositions[i]);
        }
    }

    /** Plays the end of the round out; returns the screen the game opens, once it has closed. */
    Intent finish() {
        Intent[] next = new Intent[1];
        // The one-element array lets the lambda keep the intent it found; Screens.next is asked
        // once a frame until it returns non-null.
        until(() -> (next[0] = Screens.next(game)) != null);
        // The activity is torn down only after the next screen's intent has been taken.
        controller.pause().stop().destroy();
        return next[0];
    }
}
