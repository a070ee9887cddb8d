/*
 * Shows a daily-puzzle screen built from news headlines and turns those headlines into a solo word
 * game. getDailyPuzzleLinks fetches a news page, cuts out the "Top Stories" block, parses each
 * anchor into a DailyPuzzleLink and saves the list through MainMenu. setupViews reloads that saved
 * list, shows the date of the first link, and adds one tappable headline per link that opens its
 * URL. The play button holds MainMenu.lock, strips each headline down to letters of the current
 * alphabet, stores a new game record and opens GameDetail; destroyViews clears what setupViews
 * added before the superclass teardown.
 */
package com.ixsanor.wordsoup;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class DailyPuzzle extends GenericMenu {
	/**
	 * Loaded in setupViews from the list saved by getDailyPuzzleLinks; element 0 supplies the date
	 * that is shown and used in the game's name.
	 */
	private ArrayList<DailyPuzzleLink> dailyPuzzleLinks;
	private Typeface dailyFont;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.daily_puzzle);
	}

	@Override
	public void setupViews() {
		super.setupViews();

		dailyPuzzleLinks = MainMenu.loadDailyLinks(MainMenu.lock,
				getApplicationContext());
		dailyFont = Typeface.createFromAsset(getApplicationContext()
				.getAssets(), getString(R.string.daily_font));

		ImageView dailyHeader = (ImageView) findViewById(R.id.daily_header);
		TextView dailyTitle = (TextView) findViewById(R.id.daily_title);
		TextView dailyDescription = (TextView) findViewById(R.id.daily_description);
		TextView dailyDate = (TextView) findViewById(R.id.daily_date);
		LinearLayout dailyContainer = (LinearLayout) findViewById(R.id.daily_container);
		ImageView dailyDiv1 = (ImageView) findViewById(R.id.daily_div_1);
		ImageView dailyDiv2 = (ImageView) findViewById(R.id.daily_div_2);
		ImageView dailyDiv3 = (ImageView) findViewById(R.id.daily_div_3);
		View dailySpacerBot = findViewById(R.id.spacer_bot);
		Button dailyPlay = (Button) findViewById(R.id.daily_play);

		int[] buttons = { R.id.daily_play };
		// Only the play button goes through the shared menu styling; headline views are styled
		// separately by setupDailyPuzzleLink.
		setupElements((RelativeLayout) findViewById(R.id.menu_root), null,
				null, null, null, buttons, null, null);

		setupDailyPuzzleElements(dailyHeader, dailyTitle, dailyDescription,
				dailyDate, dailyDiv1, dailyDiv2, dailyDiv3, dailySpacerBot,
				dailyFont);

		// Every link from one fetch shares a single timestamp, so the first link's time dates the
		// whole set.
		SimpleDateFormat simpleDate = new SimpleDateFormat("MMMM d, yyyy");
		dailyDate.setText(simpleDate.format(
				new Date(dailyPuzzleLinks.get(0).timestamp)).toUpperCase());

		for (int i = 0; i < dailyPuzzleLinks.size(); i++) {
			final DailyPuzzleLink dailyPuzzleLink = dailyPuzzleLinks.get(i);

			TextView dailyPuzzleLinkTV = new TextView(this);
			setupDailyPuzzleLink(dailyPuzzleLinkTV);

			dailyPuzzleLinkTV.setText(dailyPuzzleLink.text.toUpperCase());
			dailyPuzzleLinkTV.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Intent.ACTION_VIEW,
							Uri.parse(dailyPuzzleLink.link));
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
					soundManager.playSound(SoundManager.SFX_BUTTON, getApplicationContext(), settings);
					// Records an analytics event each time a headline is opened.
					FlurryAgent.logEvent("articleViewed");
				}
			});
			// Index i keeps the headlines in list order, ahead of any views already in the
			// container.
			dailyContainer.addView(dailyPuzzleLinkTV, i);
		}

		dailyPlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The lock keeps this read-modify-write of the game state apart from other holders
				// of MainMenu.lock, and disableSave and enableSave bracket it.
				synchronized (MainMenu.lock) {
					SynchService.disableSave(); // Prevent overlapping
												// operations
					SimpleDateFormat shortDate = new SimpleDateFormat("M/d/yy");
					SimpleDateFormat longDate = new SimpleDateFormat(
							"MMMM d, yyyy");
					String listName = getString(R.string.daily_puzzle_name)
							+ " "
							+ shortDate.format(new Date(
									dailyPuzzleLinks.get(0).timestamp));
					String listDescription = getString(R.string.daily_puzzle_description)
							+ " "
							+ longDate.format(new Date(
									dailyPuzzleLinks.get(0).timestamp)) + ".";
					String languageLetters = GameCreator.getAlphabetLetters(
							getApplicationContext(), settings.languageCode);
					StringBuffer listWordsBuffer = new StringBuffer();
					for (int i = 0; i < dailyPuzzleLinks.size(); i++) {
						String text = dailyPuzzleLinks.get(i).text.trim()
								.toUpperCase();
						// Newlines and hyphens become spaces so they split words:
						// "WELL-KNOWN\nFACT" becomes "WELL KNOWN FACT".
						text = text.replace('\n', ' ');
						text = text.replace('-', ' ');
						for (int j = 0; j < text.length(); j++) {
							char currentLetter = text.charAt(j);
							// Every character outside the language's alphabet string is dropped,
							// except spaces; if that alphabet lacks the apostrophe, "DON'T"
							// becomes "DONT".
							if (languageLetters.indexOf(currentLetter) != -1
									|| currentLetter == ' ') {
								listWordsBuffer.append(currentLetter);
							}
						}
						// A space separates one headline's words from the next headline's.
						listWordsBuffer.append(' ');
					}
					String listWordsBufferString = listWordsBuffer.toString();
					// Replacement repeats until no double space is left, because one pass turns
					// three spaces into two.
					while (listWordsBufferString.contains("  ")) {
						listWordsBufferString = listWordsBufferString.replace(
								"  ", " ");
					}
					// String.split drops trailing empty strings, so the separator after the last
					// headline adds no empty word.
					String[] listWords = listWordsBufferString.split(" ");
					GameState gameState = MainMenu.loadGameState(MainMenu.lock,
							getApplicationContext());
					GameRecord gameRecord = new GameRecord();
					GameCreator.initializeGame(getApplicationContext(),
							gameRecord, "SOLO",
							NewGameMenu.getNextSoloGameId(gameState),
							settings.languageCode, listName, listDescription,
							listWords);
					long gameRecordId = gameRecord.gameId;
					// The record is added to the loaded state under its new id, and the whole
					// state is saved before GameDetail is opened with that id as "gid".
					gameState.games.put(gameRecordId, gameRecord);
					MainMenu.saveGameState(MainMenu.lock,
							getApplicationContext(), gameState);
					SynchService.enableSave(); // Allow normal operations
					soundManager.playSound(SoundManager.SFX_BUTTON, getApplicationContext(), settings);
					Intent gameDetailIntent = new Intent(
							getApplicationContext(), GameDetail.class);
					gameDetailIntent.putExtra("gid", gameRecordId);
					startActivity(gameDetailIntent);
					// finish takes this screen off the back stack, so going back skips it.
					finish();
				}
			}
		});

		RelativeLayout menuRoot = (RelativeLayout) findViewById(R.id.menu_root);
		setSampledBitmap(menuRoot, SAMPLED_RELATIVE_LAYOUT, R.drawable.daily_bg);
	}

	public static boolean getDailyPuzzleLinks(Context context) {
		// Returns true only when at least one link was parsed and saved; a null response, a
		// failure prefix or a missing marker returns false.
		String newsResults = GummiNetwork.sendRequest(
				GummiNetwork.NEWS_SOURCE, new ArrayList<>());
		if (newsResults == null
				|| newsResults.startsWith("REQUEST FAILED")
				|| newsResults.startsWith("RESPONSE FAILED")) {
			return false;
		} else {
			System.out.printf("NEWS RESULTS = %s\n", newsResults);
			int linksFound = 0;
			long currentTime = System.currentTimeMillis();
			ArrayList<DailyPuzzleLink> dailyPuzzleLinks = new ArrayList<DailyPuzzleLink>();
			// Parsing is limited to the text from the "Top Stories" marker up to the first "</li>"
			// after it.
			int topStoryStart = newsResults.indexOf("Top Stories");
			if (topStoryStart == -1) {
				return false;
			} else {
				int topStoryEnd = newsResults.indexOf("</li>", topStoryStart);
				if (topStoryEnd == -1) {
					return false;
				} else {
					newsResults = newsResults.substring(topStoryStart,
							topStoryEnd);
					try {
						int offset = 0;
						while (true) {
							int linkStartIndex = newsResults.indexOf(
									"<a href=\"", offset);
							// The closing tag is searched from the anchor's start, so each text
							// segment runs from an anchor's start up to its own closing tag.
							int linkEndIndex = newsResults.indexOf("</a>",
									linkStartIndex);
							if (linkStartIndex == -1 || linkEndIndex == -1) {
								break;
							}
							String dailyPuzzleLinkString = newsResults
									.substring(linkStartIndex, linkEndIndex);
							DailyPuzzleLink newLink = new DailyPuzzleLink();
							newLink.timestamp = currentTime;
							// The href value runs from just after the opening quote to the next
							// quote and is appended to NEWS_SOURCE: for "<a
							// href="/story/7">Title", link is NEWS_SOURCE + "/story/7".
							newLink.link = GummiNetwork.NEWS_SOURCE
									+ dailyPuzzleLinkString.substring(
											"<a href=\"".length(),
											dailyPuzzleLinkString.indexOf("\"",
													"<a href=\"".length()));
							// Text is whatever follows the segment's last '>', so for "<a
							// href="/s">Hi" the text is "Hi".
							newLink.text = dailyPuzzleLinkString
									.substring(dailyPuzzleLinkString
											.lastIndexOf(">") + 1);
							dailyPuzzleLinks.add(newLink);
							linksFound++;
							// The next search starts just past this anchor's closing tag.
							offset = linkEndIndex + "</a>".length();
						}
						// Links are saved only when at least one was found; any parsing exception
						// skips saving and ends in the final return false.
						if (linksFound > 0) {
							MainMenu.saveDailyLinks(MainMenu.lock, context,
									dailyPuzzleLinks);
							return true;
						}
					} catch (Exception e) {
					}
				}
			}
		}
		return false;
	}

	@Override
	public void destroyViews() {
		// Clears fonts, text, backgrounds and listeners so the removed views keep no references to
		// this activity or its resources.
		LinearLayout dailyContainer = (LinearLayout) findViewById(R.id.daily_container);
		for (int i = 0; i < dailyContainer.getChildCount(); i++) {
			TextView TV = (TextView) dailyContainer.getChildAt(i);
			TV.setTypeface(null);
			TV.setText(null);
			TV.setBackgroundResource(0);
			TV.setOnClickListener(null);
		}
		dailyContainer.removeAllViews();

		int[] TVs = { R.id.daily_title, R.id.daily_description, R.id.daily_date };
		for (int i = 0; i < TVs.length; i++) {
			TextView TV = (TextView) findViewById(TVs[i]);
			TV.setTypeface(null);
			TV.setText(null);
			TV.setBackgroundResource(0);
		}
		int[] IVs = { R.id.daily_header, R.id.daily_div_1, R.id.daily_div_2,
				R.id.daily_div_3 };
		for (int i = 0; i < IVs.length; i++) {
			ImageView IV = (ImageView) findViewById(IVs[i]);
			if (IV.getDrawable() != null) {
				// Drawables keep a callback to their view; clearing it lets the drawable and the
				// view be released separately.
				IV.getDrawable().setCallback(null);
			}
			IV.setImageResource(0);
		}
		int[] BTs = { R.id.daily_play };
		for (int i = 0; i < BTs.length; i++) {
			Button BT = (Button) findViewById(BTs[i]);
			BT.setTypeface(null);
			BT.setText(null);
			if (BT.getBackground() != null) {
				BT.getBackground().setCallback(null);
			}
			BT.setBackgroundResource(0);
			BT.setOnClickListener(null);
		}
		super.destroyViews();
	}
}
