/*
 * Plays solo games end to end under Robolectric, from NewGameMenu through GameDetail and Game to
 * GameResult. It checks scoring, the saved record, statistics, coin costs, touch leniency and the
 * time, mirror and hint power-ups. Before each test, @Before registers and saves a new player on
 * this phone. pickNewGame, newGame and play chain the menu steps, each returning what the next
 * step needs, and GameDriver then works the game screen. These helpers are static and
 * package-visible.
 */
package com.ixsanor.wordsoup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SoloTest {

    private Context context;

    @Before
    public void registerThisPhone() {
        context = RuntimeEnvironment.getApplication();
        Screens.player(RegistrationTest.unique("solo"), true);
    }

    static void release(View view) {
        long now = SystemClock.uptimeMillis();
        // Only the lift is sent, as an ACTION_UP at view point (1, 1) with down time and event
        // time both set to now; the mode rows react to that alone.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /** Opens NewGameMenu and picks a row (0 solo, 1 browse, 2 custom, 3 random, 4 invite). */
    static NewGameMenu pickNewGame(int row) {
        NewGameMenu menu = Screens.start(NewGameMenu.class, new Intent(RuntimeEnvironment.getApplication(), NewGameMenu.class));
        LinearLayout modes = menu.findViewById(R.id.new_game_modes);
        // Rows are read at odd child indexes, so row 0 is child 1 and row 4 is child 9.
        release(modes.getChildAt(1 + 2 * row).findViewById(R.id.new_game_container));
        return menu;
    }

    /** Picks a row of NewGameMenu and returns the screen it opens. */
    static Intent newGame(int row) {
        NewGameMenu menu = pickNewGame(row);
        // A one-element array lets the lambda keep the intent it polled, because a lambda cannot
        // assign a local variable. waitFor fails the test if nothing has started after fifteen
        // seconds.
        Intent[] next = new Intent[1];
        Screens.waitFor(() -> (next[0] = Screens.next(menu)) != null);
        return next[0];
    }

    /** Opens GameDetail on the intent, picks the power-ups by view id, and returns Game's intent. */
    static Intent play(Intent detailIntent, int... powerUps) {
        GameDetail detail = Screens.start(GameDetail.class, detailIntent);
        // Play opens a dialog whose power-up buttons are clicked by id before Continue; Game's
        // intent is then the detail screen's next started activity.
        Screens.click(detail, R.id.button_play);
        for (int powerUp : powerUps) {
            Screens.clickDialog(powerUp);
        }
        Screens.clickDialog(R.id.button_continue);
        return Screens.next(detail);
    }

    @Test
    public void soloGameFromNewGameMenuToResult() {
        Intent detail = newGame(0);
        assertEquals(GameDetail.class.getName(), detail.getComponent().getClassName());
        GameDriver driver = new GameDriver(play(detail));
        driver.waitForPlay();
        driver.findAllWords();

        // Every word is found, so the expected score is the sum of Game.getWordPoints over all
        // words; for example, words worth 3 and 5 give "8".
        int expected = 0;
        for (String word : driver.game.gameRecord.words) {
            expected += Game.getWordPoints(word);
        }
        Intent result = driver.finish();
        assertEquals(GameResult.class.getName(), result.getComponent().getClassName());
        GameResult screen = Screens.start(GameResult.class, result);
        assertEquals(Integer.toString(expected), ((TextView) screen.findViewById(R.id.result_score_single)).getText().toString());
        // The result's gid extra is the key of the saved record; 0 is only the fallback when the
        // extra is absent.
        GameRecord saved = MainMenu.loadGameState(MainMenu.lock, context).games.get(result.getLongExtra("gid", 0));
        assertEquals(Game.STAGE_ENDED, saved.gameStage);
        SettingsInfo settings = MainMenu.loadSettings(MainMenu.lock, context);
        assertEquals(1L, AwardsMenu.getStatistic(settings, "numPlayed"));
        assertTrue(settings.awardsNew.contains("numPlayed1"));

        Screens.click(screen, R.id.button_done);
        GameDetail replay = Screens.start(GameDetail.class, Screens.next(screen));
        assertEquals(replay.getString(R.string.button_text_replay), ((TextView) replay.findViewById(R.id.button_play)).getText().toString());
        Screens.click(replay, R.id.button_play);
        // Replaying a played game first asks for confirmation, answered yes, before the usual
        // power-up dialog is continued.
        Screens.clickDialog(R.id.game_dialog_button_yes);
        Screens.clickDialog(R.id.button_continue);
        GameDriver again = new GameDriver(Screens.next(replay));
        // A replay must reuse the saved word list and start again from 0.
        assertEquals(java.util.Arrays.asList(saved.words), java.util.Arrays.asList(again.game.gameRecord.words));
        assertEquals(0, again.game.gameRecord.score);
    }

    @Test
    public void twoWordListWithANullEntryPlaysOnTwoRows() {
        GameRecord record = new GameRecord();
        // The null entry is dropped. The -1 passed here matches the key the record is saved under
        // and the gid extra, so Game opens this hand-built record.
        GameCreator.initializeGame(context, record, "SOLO", -1, "EN", "Pair", "", new String[] {"CAT", null, "DOG"});
        assertEquals(Arrays.asList("CAT", "DOG"), Arrays.asList(record.words));
        GameState state = MainMenu.loadGameState(MainMenu.lock, context);
        state.games.put(-1L, record);
        MainMenu.saveGameState(MainMenu.lock, context, state);
        GameDriver driver = new GameDriver(new Intent(context, Game.class).putExtra("gid", -1L));
        // Set only once the list is split after its first word.
        assertNotEquals(0f, driver.game.maximumScrollDistance, 0f);
    }

    /** Drags from the first word's start to the cell before its end, with touch leniency on or off. */
    private GameRecord dragOneShort(boolean leniency) {
        // Leniency is saved before play and newGame open the game.
        SettingsInfo settings = MainMenu.loadSettings(MainMenu.lock, context);
        settings.touchLeniency = leniency;
        MainMenu.saveSettings(MainMenu.lock, context, settings);
        GameDriver driver = new GameDriver(play(newGame(0)));
        driver.waitForPlay();
        GameRecord record = driver.game.gameRecord;
        int start = record.startPositions[0];
        int end = record.endPositions[0];
        // The board is read as 10 cells wide, with position % 10 as the column and position / 10
        // as the row. length is the larger of the column and row distances, one less than the
        // word's cell count.
        int length = Math.max(Math.abs(end % 10 - start % 10), Math.abs(end / 10 - start / 10));
        // (end - start) / length is one cell's step along the word, so stopping short works in any
        // direction. Start 12 and end 15 give length 3, step 1 and a drag to 14; start 0 and end
        // 33 give step 11 and a drag to 22.
        driver.drag(start, end - (end - start) / length);
        return record;
    }

    @Test
    public void dragThatStopsShortFindsAWordOnlyWithTouchLeniency() {
        // Each call opens a new game with its own layout.
        GameRecord exact = dragOneShort(false);
        assertFalse(exact.found[0]);
        assertEquals(0, exact.score);
        assertTrue(dragOneShort(true).found[0]);
    }

    @Test
    public void twoPowerUpsCostOneCoin() {
        long balance = MainMenu.loadSettings(MainMenu.lock, context).coinBalance;
        GameDriver driver = new GameDriver(play(newGame(0), R.id.power_up_time, R.id.power_up_hint));
        assertEquals(2, driver.game.gameRecord.numPowerUps);
        // Both power-ups together cost one coin, already deducted from the saved balance once
        // Game's intent is returned.
        assertEquals(balance - 1, MainMenu.loadSettings(MainMenu.lock, context).coinBalance);
    }

    /** Taps the first power-up slot, as the player would. */
    private static void usePowerUp(GameDriver driver) {
        // The first two floats read are used as an x, y point, and the tap lands 5 units right of
        // it and 5 units below it.
        float[] at = driver.game.loadSkinFloats(84);
        driver.touch(MotionEvent.ACTION_DOWN, at[0] + 5, at[1] + 5);
        driver.touch(MotionEvent.ACTION_UP, at[0] + 5, at[1] + 5);
    }

    @Test
    public void timePowerUpStopsTheClock() throws Exception {
        GameDriver driver = new GameDriver(play(newGame(0), R.id.power_up_time));
        driver.waitForPlay();
        usePowerUp(driver);
        assertTrue(driver.game.gameRecord.isAnimatingPowerUpTime);
        int time = driver.game.gameRecord.time;
        // Real time passes while the app's threads run, yet the clock must not move while the
        // power-up holds it.
        Thread.sleep(2200);
        assertEquals(time, driver.game.gameRecord.time);
    }

    @Test
    public void mirrorPowerUpMovesTheLetters() {
        GameDriver driver = new GameDriver(play(newGame(0), R.id.power_up_mirror_h));
        driver.waitForPlay();
        GameRecord record = driver.game.gameRecord;
        int start = record.startPositions[0];
        char first = record.letters[start];
        usePowerUp(driver);
        driver.settle();
        assertTrue(record.isMirroredHorizontally);
        // The first word's start moves to a new cell but keeps its letter, and dragging the
        // updated positions must still find the word, so positions and letters move together.
        assertNotEquals(start, record.startPositions[0]);
        assertEquals(first, record.letters[record.startPositions[0]]);
        driver.drag(record.startPositions[0], record.endPositions[0]);
        assertTrue(record.found[0]);
    }

    @Test
    public void hintPowerUpMarksAWordsEnd() {
        GameDriver driver = new GameDriver(play(newGame(0), R.id.power_up_hint));
        driver.waitForPlay();
        usePowerUp(driver);
        GameRecord record = driver.game.gameRecord;
        assertTrue(record.isAnimatingPowerUpHint);
        boolean marksAnEnd = false;
        for (int i = 0; i < record.words.length; i++) {
            // Passes if the hint cell is the start or the end of any word.
            marksAnEnd |= record.startPositions[i] == record.hintIndex || record.endPositions[i] == record.hintIndex;
        }
        assertTrue(marksAnEnd);
    }
}
