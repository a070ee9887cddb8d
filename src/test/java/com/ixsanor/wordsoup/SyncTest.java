/*
 * Tests background syncing between two players registered on the server, of whom only me is saved
 * on this phone. The alarm the app schedules leads to SynchService, which runKStartedSync runs on
 * the test thread. What the service saves, notifies and broadcasts is then checked. The other
 * player acts by calling GummiNetwork directly, as a second phone would. The tests cover an
 * arriving invitation, a queued resign being sent, and the poll interval reaching the alarm.
 */
package com.ixsanor.wordsoup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    private Context context;
    private RegistrationInfo me;
    private RegistrationInfo other;

    @Before
    public void twoPlayers() {
        context = RuntimeEnvironment.getApplication();
        // GenericMenu.isRunning is static, so it is reset before each test, as Phones.sync also
        // does, to stop a value from an earlier test carrying over.
        GenericMenu.isRunning = false;
        me = Screens.player(RegistrationTest.unique("me"), true);
        other = Screens.player(RegistrationTest.unique("other"), false);
    }

    /** The other player invites this phone's user; returns the new game's gid and created time. */
    private String[] inviteMe() {
        return GummiNetwork.parseResult(GummiNetwork.gameInit("invite", other.userId, me.userId,
                other.username, me.username, "", "EN"), 3);
    }

    private ShadowAlarmManager.ScheduledAlarm alarm() {
        // Returns the next alarm the app scheduled, or null if there is none.
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
    }

    /** Runs the SynchService that the app started, as the system would. */
    static void runStartedSync(Context context) {
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(SynchService.class.getName(), started.getComponent().getClassName());
        // The service is built and onHandleIntent is called directly, so the sync completes on
        // this thread. The looper is then idled to deliver what the sync posted.
        Robolectric.buildService(SynchService.class, started).create().get().onHandleIntent(started);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void alarmSyncSavesTheNewGameNotifiesAndRefreshesTheList() throws Exception {
        long gid = Long.parseLong(inviteMe()[1]);
        MainMenu menu = Screens.start(MainMenu.class, new Intent(context, MainMenu.class));
        // A phone hands the receiver that MainMenu registered the MainMenu itself as its context;
        // Robolectric hands it the base context, so the test delivers UPDATE_UI as a phone does.
        BroadcastReceiver updater = shadowOf(RuntimeEnvironment.getApplication())
                .getReceiversForIntent(new Intent(SynchUpdater.ACTION_UPDATE_UI)).get(0);
        menu.unregisterReceiver(updater);

        // Firing the alarm's PendingIntent and idling the looper makes the app react as it would
        // to its alarm, which must start the sync service.
        alarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        runStartedSync(context);

        GameRecord saved = MainMenu.loadGameState(MainMenu.lock, context).games.get(gid);
        assertNotNull(saved);
        assertEquals("PENDING", saved.gstate);
        assertTrue(MainMenu.loadSettings(MainMenu.lock, context).lastCheck > 0);
        Notification notification = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(1);
        assertEquals(other.username + " invited you to a match.", notification.tickerText.toString());
        Intent update = null;
        // Keeps the last UPDATE_UI broadcast, in case more than one was sent.
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (SynchUpdater.ACTION_UPDATE_UI.equals(sent.getAction())) {
                update = sent;
            }
        }
        updater.onReceive(menu, update);
        LinearLayout myTurn = menu.findViewById(R.id.game_list_my_turn);
        // The refreshed list must show the inviter first in the my-turn section.
        assertEquals(other.username, ((TextView) myTurn.getChildAt(0).findViewById(R.id.game_record_name)).getText().toString());
    }

    @Test
    public void queuedTurnIsSentAndLeavesTheQueue() {
        String[] invite = inviteMe();
        long gid = Long.parseLong(invite[1]);
        // Accepting the invite with the created time from its reply lets me resign from the game.
        GummiNetwork.gameAck(gid, me.userId, Long.parseLong(invite[2]), "yes");
        GameState state = MainMenu.loadGameState(MainMenu.lock, context);
        TurnAttempt resign = new TurnAttempt();
        resign.gameId = gid;
        resign.userId = me.userId;
        resign.data = "";
        resign.isResign = true;
        state.turnRetryQueue.add(resign);
        MainMenu.saveGameState(MainMenu.lock, context, state);

        // Runs the same alarm-driven sync path a phone does, which must send and remove the queued
        // turn.
        Phones.sync();

        GameState after = MainMenu.loadGameState(MainMenu.lock, context);
        assertTrue(after.turnRetryQueue.isEmpty());
        assertTrue(after.turnAckRetryQueue.isEmpty());
        assertEquals("RESIGNED", after.games.get(gid).gstate);
        assertEquals(2, after.games.get(gid).turn);
    }

    @Test
    public void savedIntervalIsKeptAndReachesTheAlarm() {
        SettingsInfo settings = MainMenu.loadSettings(MainMenu.lock, context);
        settings.pollInterval = 600000L;
        MainMenu.saveSettings(MainMenu.lock, context, settings);
        assertEquals(600000L, settings.pollInterval);
        assertEquals(600000L, MainMenu.loadSettings(MainMenu.lock, context).pollInterval);

        // Starting MainMenu schedules the sync alarm, whose repeat interval must be the saved
        // 600000 ms.
        Screens.start(MainMenu.class, new Intent(context, MainMenu.class));
        assertEquals(600000L, alarm().interval);
    }
}
