/*
 * Plays multiplayer games between two phones that share one test server. phones.use switches whose
 * saved state and identity the app sees, and Phones.sync pulls server changes into it. The helpers
 * read a game from the current phone, send an invite through the network calls directly, and play
 * a round through GameDetail and GameDriver. Tests then check each side's game state, status text,
 * chat and notifications. The order of use, sync and play matters, since a phone only sees the
 * other player's move after it syncs.
 */
package com.ixsanor.wordsoup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MultiTest {

    private Context context;
    private Phones phones;
    private RegistrationInfo alice;
    private RegistrationInfo bob;

    /**
     * Registers alice's phone, then bob's.
     */
    @Before
    public void twoPhones() {
        context = RuntimeEnvironment.getApplication();
        phones = new Phones();
        alice = phones.player("alice");
        bob = phones.player("bob");
    }

    /**
     * Reads from whichever phone phones.use made current, so the same gid can differ between
     * players until they sync.
     */
    private GameRecord game(long gid) {
        return MainMenu.loadGameState(MainMenu.lock, context).games.get(gid);
    }

    /**
     * The status text depends on whose user id is passed, as "You won" against "bob won" shows.
     */
    private String status(long gid, RegistrationInfo me) {
        return MainMenu.getGameStatus(context, game(gid), me.userId);
    }

    private Intent detail(long gid) {
        return new Intent(context, GameDetail.class).putExtra("gid", gid);
    }

    /**
     * True once the latest dialog is gone or hidden.
     */
    private static boolean dialogClosed() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing();
    }

    /** Plays this phone's round from GameDetail: every word, or all but one until time runs out. */
    private GameResult playRound(long gid, boolean findAll) {
        // Play opens the power-up dialog first; pressing continue leads to the Game screen, which
        // GameDriver then drives.
        GameDetail screen = Screens.start(GameDetail.class, detail(gid));
        Screens.click(screen, R.id.button_play);
        Screens.waitFor(() -> ShadowDialog.getLatestDialog() instanceof PowerUpDialog && ShadowDialog.getLatestDialog().isShowing());
        Screens.clickDialog(R.id.button_continue);
        GameDriver driver = new GameDriver(Screens.next(screen));
        driver.waitForPlay();
        GameRecord round = driver.game.gameRecord;
        // A round starts with over 100000 ms on the clock, so setting time to 0 below ends it at
        // once.
        assertTrue(round.time > 100000);
        // With findAll false the last word is left unfound, so this player loses the round on
        // words.
        for (int i = 0; i < round.words.length - (findAll ? 0 : 1); i++) {
            driver.drag(round.startPositions[i], round.endPositions[i]);
        }
        if (!findAll) {
            round.time = 0;
        }
        // GameResult opens from the Game screen's next intent; waiting for its dialog to close
        // lets the result be sent before the caller goes on.
        GameResult result = Screens.start(GameResult.class, driver.finish());
        Screens.waitFor(MultiTest::dialogClosed);
        return result;
    }

    /** The other phone invites this one's user, as a rematch or the invite menu does; returns the gid. */
    private long invite(RegistrationInfo from, RegistrationInfo to) {
        // The reply is split into three fields: the second is the new game id, and the third is
        // passed back in the acknowledgement that accepts the invite.
        String[] reply = GummiNetwork.parseResult(GummiNetwork.gameInit("invite", from.userId, to.userId,
                from.username, to.username, "", "EN"), 3);
        GummiNetwork.gameAck(Long.parseLong(reply[1]), from.userId, Long.parseLong(reply[2]), "yes");
        return Long.parseLong(reply[1]);
    }

    /** Bob accepts or declines alice's invite on GameDetail. */
    private long answerInvite(boolean accept) {
        // The invite goes out from alice's phone, but bob answers it on his, after a sync brings
        // it in as PENDING.
        phones.use("alice");
        long gid = invite(alice, bob);
        phones.use("bob");
        Phones.sync();
        assertEquals("PENDING", game(gid).gstate);
        Screens.start(GameDetail.class, detail(gid));
        assertEquals(context.getString(R.string.detail_confirm_invite), Screens.dialogText());
        Screens.clickDialog(accept ? R.id.game_dialog_button_yes : R.id.game_dialog_button_no);
        String expected = accept ? "READY" : "DECLINED";
        // The answer goes to the server, so the test waits until the saved state shows READY or
        // DECLINED.
        Screens.waitFor(() -> expected.equals(game(gid).gstate));
        return gid;
    }

    @Test
    public void randomOpponentsPlayAWholeMatchAndBothSeeTheWinner() {
        // Option 3 of the new game menu asks for a random opponent; once both players have asked,
        // they are matched into one game.
        phones.use("alice");
        Screens.waitForDialog(SoloTest.pickNewGame(3), R.string.random_result_success);
        phones.use("bob");
        Screens.waitForDialog(SoloTest.pickNewGame(3), R.string.random_result_success);

        Phones.sync();
        // Bob's phone holds only the matched game, and he is its second player.
        long gid = MainMenu.loadGameState(MainMenu.lock, context).games.keySet().iterator().next();
        assertEquals(bob.userId, game(gid).uid2);
        // Bob plays first and finds every word; alice then plays rounds 1 to 3 missing one word
        // each time, so bob wins every round.
        playRound(gid, true);
        for (int round = 1; round <= 3; round++) {
            phones.use("alice");
            Phones.sync();
            assertEquals(round, game(gid).roundIndex);
            assertEquals(1, game(gid).turn);
            playRound(gid, false);
            phones.use("bob");
            Phones.sync();
            if (round == 1) {
                // In round 1 bob opens the game from the main menu; the first tap shows the
                // previous round's result rather than starting play, and is marked as viewed.
                ActivityController<MainMenu> main = Robolectric.buildActivity(MainMenu.class, new Intent(context, MainMenu.class)).setup();
                long now = SystemClock.uptimeMillis();
                ((LinearLayout) main.get().findViewById(R.id.game_list_my_turn)).getChildAt(0).findViewById(R.id.game_record_container)
                        .dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
                Intent previous = Screens.next(main.get());
                // Pausing and stopping the menu keeps it from acting on later syncs.
                main.pause().stop();
                assertEquals(GameResult.class.getName(), previous.getComponent().getClassName());
                assertTrue(previous.getBooleanExtra("viewingPreviousRound", false));
                GameResult results = Screens.start(GameResult.class, previous);
                // Alice's round ended on the clock, so her speed bonus is expected to be 0.
                assertEquals("0", ((TextView) results.findViewById(R.id.result_speed_bonus_1)).getText().toString());
                assertTrue(game(gid).hasViewedPreviousRound);
            }
            if (round < 3) {
                playRound(gid, true);
            }
        }
        // After alice's third round the game is OVER, with bob reported as the winner on both
        // phones.
        assertEquals("OVER", game(gid).gstate);
        assertEquals("You won", status(gid, bob));
        phones.use("alice");
        assertEquals(bob.username + " won", status(gid, alice));

        // On a finished game the play button becomes rematch, which sends a new invite; bob must
        // then hold exactly one PENDING game from alice.
        GameDetail over = Screens.start(GameDetail.class, detail(gid));
        assertEquals(context.getString(R.string.button_text_rematch), ((TextView) over.findViewById(R.id.button_play)).getText().toString());
        Screens.click(over, R.id.button_play);
        Screens.clickDialog(R.id.game_dialog_button_yes);
        Screens.waitForDialog(over, R.string.invite_send_success);
        phones.use("bob");
        Phones.sync();
        List<GameRecord> invites = new ArrayList<>();
        for (GameRecord record : MainMenu.loadGameState(MainMenu.lock, context).games.values()) {
            if ("PENDING".equals(record.gstate) && record.uid1 == alice.userId) invites.add(record);
        }
        assertEquals(1, invites.size());
    }

    @Test
    public void declinedInviteIsFinishedForBoth() {
        // After bob declines, alice's phone sees DECLINED once it syncs.
        long gid = answerInvite(false);
        phones.use("alice");
        Phones.sync();
        assertEquals("DECLINED", game(gid).gstate);
        assertEquals(bob.username + " declined", status(gid, alice));
    }

    @Test
    public void resignReachesTheOtherPlayer() {
        // After bob accepts and then resigns, alice's phone sees RESIGNED once it syncs.
        long gid = answerInvite(true);
        GameDetail screen = Screens.start(GameDetail.class, detail(gid));
        Screens.click(screen, R.id.button_resign);
        Screens.clickDialog(R.id.game_dialog_button_yes);
        Screens.waitFor(() -> "RESIGNED".equals(game(gid).gstate));
        phones.use("alice");
        Phones.sync();
        assertEquals("RESIGNED", game(gid).gstate);
        assertEquals(bob.username + " resigned", status(gid, alice));
    }

    /**
     * Joins each log row's user and text with a space; the expected lines like "bob: hello" show
     * the user view ends with a colon.
     */
    private static List<String> chatLines(ChatMenu chat) {
        List<String> lines = new ArrayList<>();
        LinearLayout log = chat.findViewById(R.id.chat_log);
        for (int i = 0; i < log.getChildCount(); i++) {
            lines.add(((TextView) log.getChildAt(i).findViewById(R.id.chat_user)).getText() + " "
                    + ((TextView) log.getChildAt(i).findViewById(R.id.chat_text)).getText());
        }
        return lines;
    }

    private ChatMenu openChat(long gid) {
        GameDetail screen = Screens.start(GameDetail.class, detail(gid));
        Screens.click(screen, R.id.button_chat);
        return Screens.start(ChatMenu.class, Screens.next(screen));
    }

    /**
     * Sends a message and waits until the last log line ends with it, since sending goes through
     * the server.
     */
    private static ChatMenu say(ChatMenu chat, String message) {
        Screens.type(chat, R.id.chat_message, message);
        Screens.click(chat, R.id.button_send);
        Screens.waitFor(() -> chatLines(chat).size() > 0 && chatLines(chat).get(chatLines(chat).size() - 1).endsWith(message));
        return chat;
    }

    @Test
    public void chatMessagesReachBothPlayersAndNotify() {
        long gid = answerInvite(true);
        say(openChat(gid), "hello");
        phones.use("alice");
        Phones.sync();
        // Bob's message flags the game as having new chat on alice's phone and posts notification
        // 1 naming him.
        assertTrue(game(gid).hasNewChat);
        assertEquals(bob.username + " sent you a message.",
                shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1).tickerText.toString());
        ChatMenu chat = openChat(gid);
        // A message that a sync brings in while the chat screen is open is kept when alice sends.
        phones.use("bob");
        say(openChat(gid), "there");
        phones.use("alice");
        Phones.sync();
        say(chat, "hi");
        // The log keeps server order, with the message synced in while alice's screen was open
        // placed before her own.
        List<String> expected = List.of(bob.username + ": hello", bob.username + ": there", alice.username + ": hi");
        assertEquals(expected, chatLines(chat));
        // A newly opened chat shows the same lines, so the log was saved as well as shown.
        assertEquals(expected, chatLines(openChat(gid)));
    }

    @Test
    public void moveSentWhileTheServerIsDownGoesOutOnTheNextSync() {
        long gid = answerInvite(true);
        GameDetail screen = Screens.start(GameDetail.class, detail(gid));
        Screens.click(screen, R.id.button_play);
        // Pressing play stores the round data before the server goes down, so only sending the
        // finished turn fails.
        Screens.waitFor(() -> ShadowDialog.getLatestDialog() instanceof PowerUpDialog);
        assertNotNull(game(gid).data);
        TestServer.setRunning(false);
        try {
            playRound(gid, true);
            // The failed turn waits in turnRetryQueue, and the next sync empties the queue by
            // sending it.
            assertEquals(1, MainMenu.loadGameState(MainMenu.lock, context).turnRetryQueue.size());
        } finally {
            TestServer.setRunning(true);
        }
        Phones.sync();
        assertTrue(MainMenu.loadGameState(MainMenu.lock, context).turnRetryQueue.isEmpty());
        phones.use("alice");
        Phones.sync();
        // Alice then sees round 1 at turn 1, which is what bob's delayed move sets.
        assertEquals(1, game(gid).turn);
        assertEquals(1, game(gid).roundIndex);
    }
}
