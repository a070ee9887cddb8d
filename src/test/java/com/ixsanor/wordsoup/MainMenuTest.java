/*
 * Checks the main menu on one registered phone by writing GameRecords into the saved state and
 * then opening the menu. The game list puts each record in a section with a status and age line.
 * Old finished games are pruned. The new game button stops at MAX_CONCURRENT_GAMES. Coin purchases
 * credit the saved balance, and the daily bonus and award notice appear once. The helpers game,
 * save and rows build records, merge them into the stored state, and read each section back as
 * "name | status" strings.
 */
package com.ixsanor.wordsoup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

    private Context context;
    private RegistrationInfo me;

    /**
     * Registers a unique player so the menu has a user id for deciding whose turn each game is.
     */
    @Before
    public void registerThisPhone() {
        context = RuntimeEnvironment.getApplication();
        me = Screens.player(RegistrationTest.unique("menu"), true);
    }

    private MainMenu open() {
        return Screens.start(MainMenu.class, new Intent(context, MainMenu.class));
    }

    /**
     * Builds a bare record dated ageMillis in the past; for example 3 * 3600000 makes the finished
     * tie show "Updated 3 hours ago".
     */
    private GameRecord game(long gid, String type, long ageMillis) {
        GameRecord record = new GameRecord();
        record.gameId = gid;
        record.type = type;
        record.updated = System.currentTimeMillis() - ageMillis;
        return record;
    }

    /**
     * Merges into the stored state rather than replacing it, so repeated calls add games.
     */
    private void save(GameRecord... records) {
        GameState state = MainMenu.loadGameState(MainMenu.lock, context);
        for (GameRecord record : records) {
            state.games.put(record.gameId, record);
        }
        MainMenu.saveGameState(MainMenu.lock, context, state);
    }

    /**
     * Reads each row of one section as "name | status"; children without a game_record_name view
     * are skipped.
     */
    private static List<String> rows(MainMenu menu, int listId) {
        List<String> rows = new ArrayList<>();
        LinearLayout list = menu.findViewById(listId);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.game_record_name);
            if (name != null) {
                TextView status = list.getChildAt(i).findViewById(R.id.game_record_status);
                rows.add(name.getText() + " | " + status.getText());
            }
        }
        return rows;
    }

    private SettingsInfo settings() {
        return MainMenu.loadSettings(MainMenu.lock, context);
    }

    @Test
    public void gameListShowsEachSavedGameInItsSectionAndOpensIt() {
        // A solo game with a list name and no stage set is expected under my turn as "Not
        // started".
        GameRecord solo = game(-5, "SOLO", 60000);
        solo.listName = "Fruit";
        // This invite is at turn 1 with the other player first, so it is expected under waiting,
        // naming bob and round 1.
        GameRecord waiting = game(7, "INVITE", 120000);
        waiting.uid1 = 99; waiting.username1 = "bob"; waiting.uid2 = me.userId; waiting.username2 = me.username;
        waiting.gstate = "READY"; waiting.turn = 1; waiting.data = "";
        // An OVER game at turn 0 is expected in finished as a tie with the opponent.
        GameRecord tie = game(8, "RANDOM", 3 * 3600000);
        tie.uid1 = me.userId; tie.username1 = me.username; tie.uid2 = 98; tie.username2 = "carol";
        tie.gstate = "OVER"; tie.turn = 0;
        save(solo, waiting, tie);

        MainMenu menu = open();
        assertEquals(List.of("Fruit | Not started"), rows(menu, R.id.game_list_my_turn));
        assertEquals(List.of("bob | Waiting for bob, round 1"), rows(menu, R.id.game_list_waiting));
        assertEquals(List.of("carol | Tie with carol"), rows(menu, R.id.game_list_finished));
        assertEquals(View.GONE, menu.findViewById(R.id.no_games_message).getVisibility());
        TextView updated = ((LinearLayout) menu.findViewById(R.id.game_list_finished)).getChildAt(0)
                .findViewById(R.id.game_record_updated);
        assertEquals("Updated 3 hours ago", updated.getText().toString());

        View row = ((LinearLayout) menu.findViewById(R.id.game_list_my_turn)).getChildAt(0)
                .findViewById(R.id.game_record_container);
        long now = SystemClock.uptimeMillis();
        // A lone ACTION_UP on the row container is enough to open GameDetail for that game id.
        row.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        Intent detail = Screens.next(menu);
        assertEquals(GameDetail.class.getName(), detail.getComponent().getClassName());
        assertEquals(-5, detail.getLongExtra("gid", 0));
    }

    @Test
    public void finishedGamesArePrunedAfterTwoDays() {
        // Both games are finished (stage 4), but only the one older than MAX_GAME_AGE_STANDARD is
        // dropped from the list and from the saved state.
        GameRecord old = game(-1, "SOLO", MainMenu.MAX_GAME_AGE_STANDARD + 60000);
        old.listName = "Old"; old.gameStage = 4;
        GameRecord recent = game(-2, "SOLO", 60000);
        recent.listName = "Recent"; recent.gameStage = 4;
        save(old, recent);

        MainMenu menu = open();
        assertEquals(1, rows(menu, R.id.game_list_finished).size());
        // The no-games message is expected to show even though the one recent finished game is
        // listed.
        assertEquals(View.VISIBLE, menu.findViewById(R.id.no_games_message).getVisibility());
        assertFalse(MainMenu.loadGameState(MainMenu.lock, context).games.containsKey(-1L));
    }

    @Test
    public void newGameOpensTheMenuUntilTheLimit() {
        MainMenu menu = open();
        Screens.click(menu, R.id.button_new_game);
        assertEquals(NewGameMenu.class.getName(), Screens.next(menu).getComponent().getClassName());

        // Saves MAX_CONCURRENT_GAMES + 1 solo games with distinct ids and ages, one over the
        // limit.
        for (int i = 1; i <= MainMenu.MAX_CONCURRENT_GAMES + 1; i++) {
            GameRecord solo = game(-i, "SOLO", i);
            solo.listName = "List " + i;
            save(solo);
        }
        MainMenu full = open();
        Screens.click(full, R.id.button_new_game);
        assertEquals(full.getString(R.string.max_concurrent_games), Screens.dialogText());
        // At the limit the button only shows a dialog and opens no screen.
        assertNull(Screens.next(full));
    }

    @Test
    public void purchaseOnTheStandInIsUnpaidAndLeavesTheBalance() {
        MainMenu menu = open();
        long balance = settings().coinBalance;
        Screens.click(menu, R.id.button_coins);
        TextView available = org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.purchase_coins_available);
        assertEquals("You have " + balance + " coins.", available.getText().toString());
        Screens.clickDialog(R.id.button_purchase1);
        Screens.waitForDialog(menu, R.string.purchase_fail);
        assertEquals(balance, settings().coinBalance);
    }

    @Test
    public void reportedPurchaseCreditsThePackagesCoins() {
        MainMenu menu = open();
        long balance = settings().coinBalance;
        // Reporting a purchase directly credits the package; coin_pkg03 is expected to add 70
        // coins, update the shown balance with its "x" prefix, and leave no pending purchases.
        menu.billingService.reportPurchase("coin_pkg03");
        Screens.waitForDialog(menu, R.string.purchase_success);
        assertEquals(balance + 70, settings().coinBalance);
        assertEquals("x" + (balance + 70), ((TextView) menu.findViewById(R.id.coin_balance)).getText().toString());
        assertEquals(0, MainMenu.loadPendingCoinPurchases(MainMenu.lock, context));
    }

    @Test
    public void dailyBonusIsPaidOnceADayAndBackedUp() {
        SettingsInfo settings = settings();
        // Sets the last bonus two bonus periods back so that one is due when the menu opens.
        settings.lastDailyBonus = System.currentTimeMillis() - 2 * MainMenu.DAILY_BONUS_TIME;
        MainMenu.saveSettings(MainMenu.lock, context, settings);
        long balance = settings.coinBalance;

        MainMenu menu = open();
        assertEquals(menu.getString(R.string.daily_bonus), Screens.dialogText());
        assertEquals(balance + 10, settings().coinBalance);
        // The server's sign-in reply carries the balance, so waiting for it to include the bonus
        // shows the new balance reached the server.
        String expected = "GG_OK\u00AC" + me.userId + "\u00AC" + me.username + "\u00AC" + (balance + 10);
        Screens.waitFor(() -> GummiNetwork.signin(me.email, me.password).equals(expected));

        Screens.clickDialog(R.id.game_dialog_button_ok);
        // Reopening the menu the same day pays no second bonus.
        open();
        assertEquals(balance + 10, settings().coinBalance);
    }

    @Test
    public void achievementsIconAndNoticeFollowTheNewAwards() {
        SettingsInfo settings = settings();
        // A non-empty awardsNew with notifyAwards set makes the menu show the notice once, clear
        // the flag and swap in the new-awards icon.
        settings.awardsNew = "tie";
        settings.notifyAwards = true;
        MainMenu.saveSettings(MainMenu.lock, context, settings);

        MainMenu menu = open();
        assertEquals(menu.getString(R.string.new_achievements), Screens.dialogText());
        assertFalse(settings().notifyAwards);
        ImageView icon = menu.findViewById(R.id.button_achievements);
        assertEquals(R.drawable.icon_achievements_new, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void utilityButtonsOpenTheirScreensAndLinks() {
        MainMenu menu = open();
        Screens.click(menu, R.id.button_settings);
        assertEquals(SettingsMenu.class.getName(), Screens.next(menu).getComponent().getClassName());
        Screens.click(menu, R.id.button_achievements);
        assertEquals(AwardsMenu.class.getName(), Screens.next(menu).getComponent().getClassName());
        Screens.click(menu, R.id.button_help);
        Intent help = Screens.next(menu);
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals(MainMenu.helpLink, help.getDataString());
        // The info button shows its own dialog, and the two buttons must not share a LayoutParams
        // object.
        Screens.click(menu, R.id.button_facebook_info);
        assertEquals(menu.getString(R.string.facebook_info), Screens.dialogText());
        assertNotSame(menu.findViewById(R.id.button_facebook).getLayoutParams(),
                menu.findViewById(R.id.button_facebook_info).getLayoutParams());
    }
}
