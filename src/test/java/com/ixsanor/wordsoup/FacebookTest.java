/*
 * Tests the Facebook features through StandIn, which holds the session, the posts and the app
 * requests. The tests cover the login button toggling the session, registering through Facebook,
 * posting a finished solo game, and accepting an app request that becomes an invite on the
 * sender's side. Main-looper idles deliver the session callbacks before the assertions.
 */
package com.ixsanor.wordsoup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.facebook.Session;
import com.facebook.StandIn;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FacebookTest {

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void logOut() {
        if (Session.getActiveSession() != null && Session.getActiveSession().isOpened()) {
            StandIn.toggleSession();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void loginButtonOpensAndClosesTheSession() {
        Screens.player(RegistrationTest.unique("face"), true);
        MainMenu menu = Screens.start(MainMenu.class, new Intent(context, MainMenu.class));
        assertEquals(menu.getString(R.string.button_text_facebook_login), text(menu, R.id.button_facebook_login));

        Screens.click(menu, R.id.button_facebook_login);
        assertTrue(Session.getActiveSession().isOpened());
        assertEquals(menu.getString(R.string.button_text_facebook_logout), text(menu, R.id.button_facebook_login));
        // The info button is hidden while logged in and shown again after logout.
        assertEquals(View.INVISIBLE, menu.findViewById(R.id.button_facebook_info).getVisibility());

        Screens.click(menu, R.id.button_facebook_login);
        assertFalse(Session.getActiveSession().isOpened());
        assertEquals(menu.getString(R.string.button_text_facebook_login), text(menu, R.id.button_facebook_login));
        assertEquals(View.VISIBLE, menu.findViewById(R.id.button_facebook_info).getVisibility());
    }

    @Test
    public void facebookRegistrationLandsOnMainMenu() {
        Registration registration = Screens.start(Registration.class, new Intent(context, Registration.class));
        Screens.click(registration, R.id.button_goto_facebook);
        Screens.click(registration, R.id.button_register_function);
        String registered = registration.getString(R.string.register_result_success);
        String signedIn = registration.getString(R.string.signin_result_success);
        // Either success text passes, since the flow may register a new account or sign into an
        // existing one.
        Screens.waitFor(() -> registered.equals(Screens.dialogText()) || signedIn.equals(Screens.dialogText()));
        Screens.clickDialog(R.id.game_dialog_button_ok);

        assertEquals(MainMenu.class.getName(), Screens.next(registration).getComponent().getClassName());
        RegistrationInfo info = MainMenu.loadRegistrationInfo(MainMenu.lock, context);
        assertTrue(info.registrationCompleted);
        assertTrue(info.username.startsWith("SamL_"));
        assertTrue(info.email.startsWith("WS_"));
    }

    private GameDetail finishedSoloGame() {
        Screens.player(RegistrationTest.unique("poster"), true);
        GameRecord game = new GameRecord();
        // An ended solo game stored under local id -1 is what GameDetail opens for posting.
        GameCreator.initializeGame(context, game, "SOLO", -1, "EN", "Fruit", "Fruit from the market", new String[] { "APPLE", "PEAR" });
        game.gameStage = Game.STAGE_ENDED;
        GameState state = MainMenu.loadGameState(MainMenu.lock, context);
        state.games.put(-1L, game);
        MainMenu.saveGameState(MainMenu.lock, context, state);
        return Screens.start(GameDetail.class, new Intent(context, GameDetail.class).putExtra("gid", -1L));
    }

    @Test
    public void postWithoutASessionAsksToLogIn() {
        GameDetail detail = finishedSoloGame();
        Screens.click(detail, R.id.button_post);
        assertEquals(detail.getString(R.string.fb_post_login_required), Screens.dialogText());
    }

    @Test
    public void postReachesTheStandInWithTheTypedDescription() {
        GameDetail detail = finishedSoloGame();
        // The session is opened before posting; without it the post asks for login, as the
        // previous test shows.
        StandIn.toggleSession();
        shadowOf(Looper.getMainLooper()).idle();
        // The count taken here excludes posts left by earlier tests, and the wait below expects
        // exactly one more.
        int before = StandIn.posts().size();
        Screens.click(detail, R.id.button_post);
        Screens.waitFor(() -> ShadowDialog.getLatestDialog() instanceof FacebookPostDialog);
        ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.facebook_dialog_post_description)).setText("Sweet!");
        Screens.clickDialog(R.id.facebook_dialog_button_post);
        Screens.waitFor(() -> StandIn.posts().size() == before + 1);

        List<Bundle> posts = StandIn.posts();
        Bundle post = posts.get(posts.size() - 1);
        assertEquals("Sweet!", post.getString("description"));
        assertEquals(detail.facebookPostName, post.getString("name"));
        assertEquals(detail.facebookPostCaption, post.getString("caption"));
    }

    @Test
    public void acceptedGameRequestCreatesTheInviteAndIsDeleted() throws Exception {
        Phones phones = new Phones();
        RegistrationInfo bob = phones.player("bob");
        RegistrationInfo alice = phones.player("alice");
        String requestId = RegistrationTest.unique("request");
        // The request data names bob's id and username as the sender, and "Bob Jones" is the name
        // shown for it.
        StandIn.holdAppRequest(requestId, "{\"user_id\":\"" + bob.userId + "\",\"user_name\":\"" + bob.username + "\"}",
                "777", "Bob Jones");
        StandIn.toggleSession();
        shadowOf(Looper.getMainLooper()).idle();

        // The launch URI's request_ids carries the held request id followed by a second id.
        Intent open = new Intent(context, MainMenu.class).setData(Uri.parse("http://apps.example/?request_ids=" + requestId + ",other"));
        // The activity is built directly so the intent's data reaches it and so it can be paused
        // and stopped before switching phones.
        org.robolectric.android.controller.ActivityController<MainMenu> controller =
                org.robolectric.Robolectric.buildActivity(MainMenu.class, open).setup();
        MainMenu menu = controller.get();
        Screens.waitForDialog("Bob Jones (" + bob.username + ") wants to play. Accept?");
        Screens.clickDialog(R.id.game_dialog_button_yes);
        Screens.waitForDialog(menu, R.string.main_fb_request_success);
        // After acceptance the request must disappear from StandIn.
        Screens.waitFor(() -> !StandIn.holdsAppRequest(requestId));
        controller.pause().stop();

        phones.use("bob");
        // After syncing as bob, the first saved game must be a pending INVITE whose uid1 is alice.
        Phones.sync();
        GameRecord invite = MainMenu.loadGameState(MainMenu.lock, context).games.values().iterator().next();
        assertEquals("INVITE", invite.type);
        assertEquals(alice.userId, invite.uid1);
        assertEquals("PENDING", invite.gstate);
    }
}
