/*
 * Tests the daily puzzle flow against the test server. Pressing Daily fetches news headlines,
 * saves them as links and opens DailyPuzzle; Play turns the headline words into a solo game. When
 * the news page cannot be reached, the test expects the request error and no saved links.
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

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DailyTest {

    private Context context;

    @Before
    public void registerThisPhone() {
        context = RuntimeEnvironment.getApplication();
        Screens.player(RegistrationTest.unique("daily"), true);
    }

    private MainMenu pressDaily() {
        MainMenu menu = Screens.start(MainMenu.class, new Intent(context, MainMenu.class));
        Screens.click(menu, R.id.button_daily);
        return menu;
    }

    @Test
    public void dailyButtonSavesTheHeadlinesAndPlayMakesASoloGameOfTheirWords() {
        MainMenu menu = pressDaily();
        Intent[] next = new Intent[1];
        // The fetch finishes asynchronously, so the test polls until MainMenu has started its next
        // activity, capturing that intent in next[0].
        Screens.waitFor(() -> (next[0] = Screens.next(menu)) != null);
        assertEquals(DailyPuzzle.class.getName(), next[0].getComponent().getClassName());
        ArrayList<DailyPuzzleLink> links = MainMenu.loadDailyLinks(MainMenu.lock, context);
        assertEquals("Rain soaked city welcomes spring", links.get(0).text);
        assertTrue(links.get(0).link.startsWith(GummiNetwork.NEWS_SOURCE + "/articles/"));

        DailyPuzzle daily = Screens.start(DailyPuzzle.class, next[0]);
        LinearLayout container = daily.findViewById(R.id.daily_container);
        assertEquals(links.size(), container.getChildCount());
        // Headlines are shown uppercased, one child per link; child 1 is the second headline.
        assertEquals("MARKET RALLY LIFTS LOCAL SHARES", ((TextView) container.getChildAt(1)).getText().toString());
        container.getChildAt(1).performClick();
        // Tapping a headline opens its link as the intent's data.
        assertEquals(links.get(1).link, Screens.next(daily).getDataString());

        Screens.click(daily, R.id.daily_play);
        Intent detail = Screens.next(daily);
        GameRecord game = MainMenu.loadGameState(MainMenu.lock, context).games.get(detail.getLongExtra("gid", 0));
        assertEquals("SOLO", game.type);
        assertTrue(game.listName.startsWith(daily.getString(R.string.daily_puzzle_name) + " "));
        List<String> headlineWords = new ArrayList<>();
        for (DailyPuzzleLink link : links) {
            // Every word of the game must come from the uppercased headlines split on spaces.
            headlineWords.addAll(Arrays.asList(link.text.toUpperCase().split(" ")));
        }
        assertTrue(game.words.length > 0);
        assertTrue(headlineWords.containsAll(Arrays.asList(game.words)));

        MainMenu again = pressDaily();
        // This is checked without polling, so the second press must open DailyPuzzle at once.
        assertEquals(DailyPuzzle.class.getName(), Screens.next(again).getComponent().getClassName());
    }

    @Test
    public void unreachableNewsPageShowsRequestError() {
        // The finally block restores the server even if the wait fails, so later tests can reach
        // it.
        TestServer.setRunning(false);
        try {
            MainMenu menu = pressDaily();
            Screens.waitForDialog(menu, R.string.request_error);
        } finally {
            TestServer.setRunning(true);
        }
        assertTrue(MainMenu.loadDailyLinks(MainMenu.lock, context).isEmpty());
    }
}
