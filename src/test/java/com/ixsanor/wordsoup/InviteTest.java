/*
 * Exercises the invite screen against the test server. It covers looking a player up by name or by
 * mail address, answering blank and own-name queries at once, and editing the saved buddy and
 * recent lists. It also covers sharing a custom puzzle. Invites go out from alice's account, as
 * the checks on uid1 and fromEmail show. A test that must see the receiving end switches to bob's
 * phone with phones.use and syncs before reading the saved game state there.
 */
package com.ixsanor.wordsoup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InviteTest {

    private Context context;
    private Phones phones;
    private RegistrationInfo alice;
    private RegistrationInfo bob;

    /**
     * Registers both players before each test; bob's phone is set up first and alice's last, and
     * the invites below are then sent as alice.
     */
    @Before
    public void twoPhones() {
        context = RuntimeEnvironment.getApplication();
        phones = new Phones();
        bob = phones.player("bob");
        alice = phones.player("alice");
    }

    /**
     * Opens InviteMenu, types the query and presses invite, then returns the menu without waiting,
     * so callers must wait for the dialog the lookup raises.
     */
    private InviteMenu find(Intent intent, String query) {
        InviteMenu menu = Screens.start(InviteMenu.class, intent);
        Screens.type(menu, R.id.invite_search_query, query);
        Screens.click(menu, R.id.button_invite);
        return menu;
    }

    /**
     * A plain game invite; the share test instead reaches InviteMenu through the intent GameDetail
     * opens.
     */
    private Intent invite() {
        return new Intent(context, InviteMenu.class).putExtra("isShareMode", false);
    }

    @Test
    public void invitingAPlayerByNameReachesTheirPhone() {
        // Option 4 of the new game menu must lead to this screen, so the test begins where a
        // player would.
        assertEquals(InviteMenu.class.getName(), SoloTest.newGame(4).getComponent().getClassName());
        InviteMenu menu = find(invite(), bob.username);
        // The success text carries a {USERNAME} placeholder, filled here the same way the screen
        // fills it.
        Screens.waitForDialog(menu.getString(R.string.invite_success).replace("{USERNAME}", bob.username));
        Screens.clickDialog(R.id.game_dialog_button_yes);
        Screens.waitForDialog(menu, R.string.invite_send_success);
        Screens.clickDialog(R.id.game_dialog_button_ok);
        assertTrue(menu.isFinishing());

        // The invite is only visible to bob after his phone syncs; it must arrive as a PENDING
        // INVITE whose first player is the sender.
        phones.use("bob");
        Phones.sync();
        List<GameRecord> games = new ArrayList<>(MainMenu.loadGameState(MainMenu.lock, context).games.values());
        assertEquals(1, games.size());
        assertEquals("INVITE", games.get(0).type);
        assertEquals("PENDING", games.get(0).gstate);
        assertEquals(alice.userId, games.get(0).uid1);
    }

    @Test
    public void anUnknownAddressIsSentAMail() {
        // A fresh unique address cannot match a registered user, so the screen offers to send a
        // mail instead.
        String address = RegistrationTest.unique("friend") + "@mail.example";
        InviteMenu menu = find(invite(), address);
        Screens.waitForDialog(menu, R.string.invite_email_not_found);
        Screens.clickDialog(R.id.game_dialog_button_yes);
        Screens.waitForDialog(menu, R.string.invite_email_success);
        // Reads the latest mail the test server recorded, which is the one this invite caused.
        Map<String, String> mail = TestServer.mails().get(TestServer.mails().size() - 1);
        assertEquals(address, mail.get("toEmail"));
        assertEquals(alice.email, mail.get("fromEmail"));
    }

    @Test
    public void anUnknownNameIsReported() {
        InviteMenu menu = find(invite(), RegistrationTest.unique("nobody"));
        Screens.waitForDialog(menu, R.string.invite_username_not_found);
    }

    @Test
    public void blankQueryAndOwnNameAreAnsweredAtOnce() {
        // Blank queries are checked with no wait for a dialog, showing they are answered without
        // going to the server.
        InviteMenu menu = find(invite(), "  ");
        assertEquals(menu.getString(R.string.invite_blank_query), Screens.dialogText());
        Screens.clickDialog(R.id.game_dialog_button_ok);
        Screens.type(menu, R.id.invite_search_query, alice.username);
        Screens.click(menu, R.id.button_invite);
        assertEquals(menu.getString(R.string.invite_self), Screens.dialogText());
    }

    /**
     * Collects the name of each row in the contact list; children without a player_name view are
     * skipped.
     */
    private static List<String> players(InviteMenu menu) {
        List<String> names = new ArrayList<>();
        LinearLayout list = menu.findViewById(R.id.contact_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.player_name);
            if (name != null) names.add(name.getText().toString());
        }
        return names;
    }

    @Test
    public void addingAndRemovingABuddyChangesTheSavedLists() {
        // Seeds the saved recent list before the screen opens, so the menu must read it at start.
        PlayerLists lists = MainMenu.loadPlayerLists(MainMenu.lock, context);
        lists.recentPlayers.add("carol");
        MainMenu.savePlayerLists(MainMenu.lock, context, lists);
        InviteMenu menu = Screens.start(InviteMenu.class, invite());
        // The default selector, buddies at index 0, starts empty; only switching to recent shows
        // the seeded name.
        assertEquals(List.of(), players(menu));
        Screens.click(menu, R.id.selector_recent);
        assertEquals(List.of("carol"), players(menu));

        // On a recent row the row button offers to add a buddy, and the add is saved at once.
        Screens.click(menu, R.id.player_function);
        assertEquals("Add carol to your buddies?", Screens.dialogText());
        Screens.clickDialog(R.id.game_dialog_button_yes);
        assertEquals(List.of("carol"), MainMenu.loadPlayerLists(MainMenu.lock, context).buddies);

        Screens.click(menu, R.id.selector_buddies);
        // Choosing buddies stores selector index 0 in the saved settings.
        assertEquals(0, MainMenu.loadSettings(MainMenu.lock, context).inviteSelectorIndex);
        // On a buddy row the same button removes the buddy, emptying both the saved list and the
        // shown rows.
        Screens.click(menu, R.id.player_function);
        Screens.clickDialog(R.id.game_dialog_button_yes);
        assertEquals(List.of(), MainMenu.loadPlayerLists(MainMenu.lock, context).buddies);
        assertEquals(List.of(), players(menu));
    }

    @Test
    public void sharingACustomPuzzleListsTheRecipientAndGivesThemTheGame() {
        CustomMenu custom = Screens.start(CustomMenu.class, new Intent(context, CustomMenu.class));
        Screens.type(custom, R.id.custom_name, "Pets");
        Screens.type(custom, R.id.custom_words, "CAT\nDOG\nBIRD");
        Screens.click(custom, R.id.button_preview);
        Screens.click(custom, R.id.button_submit);
        Screens.clickDialog(R.id.game_dialog_button_yes);
        // One-slot array so the lambda can hand back the intent it captured.
        Intent[] detail = new Intent[1];
        Screens.waitFor(() -> (detail[0] = Screens.next(custom)) != null);
        long gid = detail[0].getLongExtra("gid", 0);
        GameDetail screen = Screens.start(GameDetail.class, detail[0]);
        Screens.click(screen, R.id.button_share);

        InviteMenu menu = find(Screens.next(screen), bob.username);
        Screens.waitForDialog(menu.getString(R.string.invite_share_success).replace("{USERNAME}", bob.username));
        Screens.clickDialog(R.id.game_dialog_button_yes);
        Screens.waitForDialog(menu, R.string.invite_share_send_success);
        // The share records the recipient in the game's shareList and counts one share statistic.
        assertEquals(bob.username, MainMenu.loadGameState(MainMenu.lock, context).games.get(gid).shareList[0]);
        assertEquals(1L, AwardsMenu.getStatistic(MainMenu.loadSettings(MainMenu.lock, context), "share"));

        phones.use("bob");
        Phones.sync();
        // After syncing, bob's phone holds just the shared game, a CUSTOM puzzle with the same
        // words in order.
        GameRecord shared = MainMenu.loadGameState(MainMenu.lock, context).games.values().iterator().next();
        assertEquals("CUSTOM", shared.type);
        assertEquals(Arrays.asList("CAT", "DOG", "BIRD"), Arrays.asList(shared.words));
    }
}
