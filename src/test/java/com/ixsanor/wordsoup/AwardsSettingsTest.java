/*
 * Robolectric tests of the awards and settings screens, each run for a freshly registered player.
 * They check that new awards pay their coins only once, that settings choices are saved and shown
 * checked when reopened, that a new update interval reaches the AlarmManager, and that reset drops
 * server games while keeping local ones. Screens drives the activities and dialogs.
 */
package com.ixsanor.wordsoup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AwardsSettingsTest {

    private Context context;
    private RegistrationInfo me;

    @Before
    public void registerThisPhone() {
        context = RuntimeEnvironment.getApplication();
        // A unique name for each test keeps accounts from earlier runs from colliding.
        me = Screens.player(RegistrationTest.unique("awards"), true);
    }

    private SettingsInfo settings() {
        return MainMenu.loadSettings(MainMenu.lock, context);
    }

    @Test
    public void newAwardsPayTheirCoinsOnce() {
        SettingsInfo settings = settings();
        // The award fields are strings of |name| entries; two awards are marked new and one is
        // already earned.
        settings.awardsEarned = "|win25|";
        settings.awardsNew = "|numPlayed1||tie|";
        MainMenu.saveSettings(MainMenu.lock, context, settings);
        long balance = settings.coinBalance;

        AwardsMenu awards = Screens.start(AwardsMenu.class, new Intent(context, AwardsMenu.class));
        LinearLayout list = awards.findViewById(R.id.award_list);
        assertEquals(25, list.getChildCount());
        assertEquals(awards.getString(R.string.award_numPlayed1), ((TextView) list.getChildAt(0).findViewById(R.id.award_name)).getText().toString());
        assertEquals("2 coins", ((TextView) list.getChildAt(0).findViewById(R.id.award_coins)).getText().toString());
        // The newly earned first row is drawn fully opaque (255), and the second row is drawn at
        // alpha 100.
        assertEquals(255, ((ImageView) list.getChildAt(0).findViewById(R.id.award_icon)).getImageAlpha());
        assertEquals(100, ((ImageView) list.getChildAt(1).findViewById(R.id.award_icon)).getImageAlpha());
        assertEquals("New award! You earned 12 coins.", Screens.dialogText());
        // Opening the screen credits the coins, empties awardsNew and moves "tie" into
        // awardsEarned.
        assertEquals(balance + 12, settings().coinBalance);
        assertEquals("", settings().awardsNew);
        assertTrue(settings().awardsEarned.contains("|tie|"));

        // A second opening must pay nothing more, because awardsNew is now empty.
        Screens.start(AwardsMenu.class, new Intent(context, AwardsMenu.class));
        assertEquals(balance + 12, settings().coinBalance);
    }

    private SettingsMenu openSettings() {
        return Screens.start(SettingsMenu.class, new Intent(context, SettingsMenu.class));
    }

    private static boolean checked(SettingsMenu menu, int id) {
        return ((RadioButton) menu.findViewById(id)).isChecked();
    }

    @Test
    public void eachSettingIsSavedAndShownCheckedWhenReopened() {
        int[] choices = { R.id.settings_updates_1h, R.id.settings_notifications_status, R.id.settings_reorder_off,
                R.id.settings_lenient_off, R.id.settings_skin_2, R.id.settings_sfx_off };
        SettingsMenu menu = openSettings();
        for (int choice : choices) {
            Screens.click(menu, choice);
        }
        SettingsInfo settings = settings();
        assertEquals(SettingsMenu.UPDATE_1H, settings.pollInterval);
        assertTrue(settings.notifyStatusBar);
        // Choosing the status-bar notification leaves vibrate and sound off.
        assertFalse(settings.notifyVibrate || settings.notifySound);
        assertFalse(settings.reorderWordList || settings.touchLeniency || settings.playSfx);
        assertEquals(2, settings.skinIndex);

        SettingsMenu again = openSettings();
        for (int choice : choices) {
            assertTrue(checked(again, choice));
        }
        String account = ((TextView) again.findViewById(R.id.settings_account_info_label)).getText().toString();
        assertEquals("Username: " + me.username + "\nEmail: " + me.email + "\nVersion: 1.0", account);
    }

    @Test
    public void intervalChangeReachesTheAlarm() {
        // MainMenu is started again after the change, and the assertion reads the repeating
        // alarm's interval as it stands after that second start.
        Screens.start(MainMenu.class, new Intent(context, MainMenu.class));
        Screens.click(openSettings(), R.id.settings_updates_10m);
        Screens.start(MainMenu.class, new Intent(context, MainMenu.class));
        assertEquals(SettingsMenu.UPDATE_10M,
                shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().interval);
    }

    @Test
    public void resetKeepsOnlyLocalGames() {
        GameState state = MainMenu.loadGameState(MainMenu.lock, context);
        GameRecord local = new GameRecord();
        // The test treats id -1 as the local game and 42 as a server game; only the -1 record may
        // survive the reset.
        local.gameId = -1;
        GameRecord server = new GameRecord();
        server.gameId = 42;
        state.games.put(-1L, local);
        state.games.put(42L, server);
        MainMenu.saveGameState(MainMenu.lock, context, state);
        SettingsInfo settings = settings();
        settings.lastCheck = 12345;
        MainMenu.saveSettings(MainMenu.lock, context, settings);

        SettingsMenu menu = openSettings();
        Screens.click(menu, R.id.button_reset);
        assertEquals(menu.getString(R.string.settings_reset_success), Screens.dialogText());
        assertEquals(java.util.Set.of(-1L), MainMenu.loadGameState(MainMenu.lock, context).games.keySet());
        // Reset also zeroes lastCheck, which was set to 12345 above.
        assertEquals(0, settings().lastCheck);
    }
}
