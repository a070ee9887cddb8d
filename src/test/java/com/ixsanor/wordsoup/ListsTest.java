/*
 * Drives the list browser and the custom puzzle screen on one registered phone. Browser tests read
 * the visible rows through rowNames, in which list rows are indented under their category, and tap
 * rows found through row. Custom tests type a name and words, preview them, and check the saved
 * GameRecord, coin balance and statistics once the screen opens GameDetail.
 */
package com.ixsanor.wordsoup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ListsTest {

    private Context context;

    /**
     * Each test needs a registered player, since creating a game saves a record and a custom
     * puzzle costs a coin.
     */
    @Before
    public void registerThisPhone() {
        context = RuntimeEnvironment.getApplication();
        Screens.player(RegistrationTest.unique("lists"), true);
    }

    /**
     * Category rows add their name and list rows add two spaces then theirs, so one flat list
     * shows the nesting: an open Animals gives "Animals", "  Farm", and so on.
     */
    private static List<String> rowNames(ListBrowser browser) {
        List<String> names = new ArrayList<>();
        LinearLayout container = browser.findViewById(R.id.categories_container);
        for (int i = 0; i < container.getChildCount(); i++) {
            TextView category = container.getChildAt(i).findViewById(R.id.category_list_item_name);
            TextView list = container.getChildAt(i).findViewById(R.id.list_item_name);
            if (category != null) names.add(category.getText().toString());
            if (list != null) names.add("  " + list.getText());
        }
        return names;
    }

    /**
     * Returns the inner container of the first row whose category or list name matches, since that
     * container takes the touch; gives null when no row matches.
     */
    private static View row(ListBrowser browser, String name) {
        LinearLayout container = browser.findViewById(R.id.categories_container);
        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            TextView category = child.findViewById(R.id.category_list_item_name);
            TextView list = child.findViewById(R.id.list_item_name);
            if (category != null && category.getText().toString().equals(name)) return child.findViewById(R.id.category_list_item_container);
            if (list != null && list.getText().toString().equals(name)) return child.findViewById(R.id.list_item_container);
        }
        return null;
    }

    @Test
    public void browseACategoryAndOpenAList() {
        // Option 1 of the new game menu must open the list browser.
        Intent browse = SoloTest.newGame(1);
        assertEquals(ListBrowser.class.getName(), browse.getComponent().getClassName());
        ListBrowser browser = Screens.start(ListBrowser.class, browse);
        // Categories load after the screen opens, so the test waits until all three show.
        Screens.waitFor(() -> rowNames(browser).equals(List.of("Animals", "Food", "Places")));

        // Releasing a category row expands it, putting its lists beneath it.
        SoloTest.release(row(browser, "Animals"));
        Screens.waitFor(() -> rowNames(browser).equals(List.of("Animals", "  Farm", "  Jungle", "  Ocean", "Food", "Places")));
        SoloTest.release(row(browser, "Farm"));
        Intent[] next = new Intent[1];
        Screens.waitFor(() -> (next[0] = Screens.next(browser)) != null);

        assertEquals(GameDetail.class.getName(), next[0].getComponent().getClassName());
        GameRecord game = MainMenu.loadGameState(MainMenu.lock, context).games.get(next[0].getLongExtra("gid", 0));
        assertEquals("BROWSE", game.type);
        assertEquals("Farm", game.listName);
        // The game's words only have to come from the Farm list, so a puzzle that uses fewer of
        // them still passes.
        assertTrue(Arrays.asList("COW", "HORSE", "PIG", "SHEEP", "GOAT", "HEN", "DUCK", "GOOSE").containsAll(Arrays.asList(game.words)));
    }

    @Test
    public void tappingAnOpenCategoryCollapsesIt() {
        ListBrowser browser = Screens.start(ListBrowser.class, new Intent(context, ListBrowser.class));
        Screens.waitFor(() -> rowNames(browser).size() == 3);
        SoloTest.release(row(browser, "Food"));
        Screens.waitFor(() -> rowNames(browser).size() == 6);
        // The second release collapses the category with no wait, so the collapse shows at once.
        SoloTest.release(row(browser, "Food"));
        assertEquals(List.of("Animals", "Food", "Places"), rowNames(browser));
    }

    /**
     * Opens the custom screen with the given name and words and presses preview, leaving the
     * submit step to the caller.
     */
    private CustomMenu custom(String name, String words) {
        CustomMenu menu = Screens.start(CustomMenu.class, new Intent(context, CustomMenu.class));
        Screens.type(menu, R.id.custom_name, name);
        Screens.type(menu, R.id.custom_words, words);
        Screens.click(menu, R.id.button_preview);
        return menu;
    }

    @Test
    public void customPuzzlePreviewsSubmitsForOneCoinAndOpens() {
        // Reads the balance first so the one-coin charge can be checked.
        long balance = MainMenu.loadSettings(MainMenu.lock, context).coinBalance;
        CustomMenu menu = custom("Pets", "CAT\nDOG\nBIRD");
        assertEquals(View.VISIBLE, menu.findViewById(R.id.custom_preview_container).getVisibility());
        // All three words fit the grid, so the preview reports 3 placed.
        assertEquals("3 words placed.", ((TextView) menu.findViewById(R.id.custom_num_placed)).getText().toString());

        Screens.click(menu, R.id.button_submit);
        assertEquals(menu.getString(R.string.custom_confirm_submit), Screens.dialogText());
        Screens.clickDialog(R.id.game_dialog_button_yes);
        Intent[] next = new Intent[1];
        Screens.waitFor(() -> (next[0] = Screens.next(menu)) != null);

        assertEquals(GameDetail.class.getName(), next[0].getComponent().getClassName());
        GameRecord game = MainMenu.loadGameState(MainMenu.lock, context).games.get(next[0].getLongExtra("gid", 0));
        assertEquals("CUSTOM", game.type);
        assertEquals(List.of("CAT", "DOG", "BIRD"), Arrays.asList(game.words));
        SettingsInfo settings = MainMenu.loadSettings(MainMenu.lock, context);
        // Submitting costs one coin and counts once under the custom statistic.
        assertEquals(balance - 1, settings.coinBalance);
        assertEquals(1L, AwardsMenu.getStatistic(settings, "custom"));
    }

    @Test
    public void typedPuzzleIsKeptForTheNextVisit() {
        // Built directly rather than through Screens.start so the test can take it through pause,
        // stop and destroy, after which a new screen must show the typed text.
        org.robolectric.android.controller.ActivityController<CustomMenu> first =
                org.robolectric.Robolectric.buildActivity(CustomMenu.class, new Intent(context, CustomMenu.class)).setup();
        Screens.type(first.get(), R.id.custom_name, "Pets");
        Screens.type(first.get(), R.id.custom_words, "CAT\nDOG");
        first.pause().stop().destroy();
        CustomMenu again = Screens.start(CustomMenu.class, new Intent(context, CustomMenu.class));
        assertEquals("Pets", ((TextView) again.findViewById(R.id.custom_name)).getText().toString());
        assertEquals("CAT\nDOG", ((TextView) again.findViewById(R.id.custom_words)).getText().toString());
    }

    @Test
    public void textWithoutLettersIsRefused() {
        // Input with no letters yields no words, so a dialog refuses it and the preview stays
        // hidden.
        CustomMenu menu = custom("Nothing", "123 !?");
        assertEquals(menu.getString(R.string.custom_no_words), Screens.dialogText());
        assertEquals(View.GONE, menu.findViewById(R.id.custom_preview_container).getVisibility());
    }
}
