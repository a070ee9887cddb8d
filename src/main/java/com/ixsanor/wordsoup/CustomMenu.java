/*
 * Lets the player type a puzzle name and a word list, preview the generated puzzle on a mini
 * board, and on confirmation store it as a new solo game and open it. setupViews wires the
 * preview, back and submit buttons, which switch between a create panel and a preview panel.
 * generatePreview filters the words against the current language's alphabet and builds gameRecord
 * through GameCreator. customGame saves that record and charges a coin under MainMenu.lock, then
 * launches GameDetail. The typed name and words are kept in settings across pauses, and
 * destroyViews releases fonts, drawables and listeners before the base class teardown.
 */
package com.ixsanor.wordsoup;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;

public class CustomMenu extends GenericMenu {
	/**
	 * Mini board size in design units; setupViews converts both values to pixels with Game.toPx
	 * against Game.WIDTH and Game.HEIGHT and the screen size.
	 */
	public static final int MINI_BOARD_WIDTH = 296;
	public static final int MINI_BOARD_HEIGHT = 271;
	public Typeface miniBoardFont;
	/**
	 * Puzzle built by the latest preview; it is null after setupViews until Preview succeeds, and
	 * customGame saves whichever record the last preview produced.
	 */
	public GameRecord gameRecord;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.custom_menu);
	}

	@Override
	public void onPause() {
		// The trimmed name and words are written to settings and saved on every pause, so
		// setupViews can restore the draft; customGame blanks both fields first, which leaves an
		// empty draft.
		EditText nameField = (EditText) this.findViewById(R.id.custom_name);
		EditText wordsField = (EditText) this.findViewById(R.id.custom_words);
		this.settings.customLastName = nameField.getText().toString().trim();
		this.settings.customLastWords = wordsField.getText().toString().trim();
		MainMenu.saveSettings(MainMenu.lock, this.getApplicationContext(),
				this.settings);
		super.onPause();
	}

	@Override
	public void setupViews() {
		super.setupViews();

		int[] titleIds = { R.id.custom_subtitle };
		int[] spacerIds = { R.id.spacer_0, R.id.spacer_1, R.id.spacer_2,
				R.id.spacer_3, R.id.spacer_4, R.id.spacer_5, R.id.spacer_6,
				R.id.spacer_7, R.id.spacer_8, R.id.spacer_9, R.id.spacer_10 };
		int[] buttonIds = { R.id.button_preview, R.id.button_go_back,
				R.id.button_submit };
		int[] textIds = { R.id.custom_info, R.id.custom_preview_name,
				R.id.custom_num_placed, R.id.custom_words_not_placed,
				R.id.custom_submit_info };
		RelativeLayout menuRoot = (RelativeLayout) this
				.findViewById(R.id.menu_root);
		setupElements(menuRoot, null, titleIds, null, textIds, buttonIds,
				spacerIds, null);
		this.setupScroller(R.id.menu_scroller);

		ImageView customIcon = (ImageView) this.findViewById(R.id.custom_icon);
		this.setupCustomPuzzleIcon(customIcon);
		final EditText nameField = (EditText) this.findViewById(R.id.custom_name);
		final EditText wordsField = (EditText) this.findViewById(R.id.custom_words);
		this.setupEditTextSingle(nameField);
		this.setupEditTextMulti(wordsField);
		// Only non-blank saved values are restored, so a blank or null draft leaves the fields as
		// the layout defines them.
		if (this.settings.customLastName != null
				&& !this.settings.customLastName.trim().equalsIgnoreCase("")) {
			nameField.setText(this.settings.customLastName);
		}
		if (this.settings.customLastWords != null
				&& !this.settings.customLastWords.trim().equalsIgnoreCase("")) {
			wordsField.setText(this.settings.customLastWords);
		}
		// Any earlier preview is dropped when the views are rebuilt, so the player must preview
		// again before submitting.
		this.gameRecord = null;

		// Setup mini board.
		this.miniBoardFont = Typeface.createFromAsset(this
				.getApplicationContext().getAssets(), this
				.getString(R.string.mini_board_font));
		final MiniBoard miniBoard = new MiniBoard(this, 1);
		LinearLayout miniBoardContainer = (LinearLayout) this
				.findViewById(R.id.mini_board_container);
		LinearLayout.LayoutParams boardParams = (LinearLayout.LayoutParams) miniBoardContainer
				.getLayoutParams();
		boardParams.width = Game.toPx(MINI_BOARD_WIDTH, Game.WIDTH,
				screenWidth, screenHeight);
		boardParams.height = Game.toPx(MINI_BOARD_HEIGHT, Game.HEIGHT,
				screenWidth, screenHeight);
		miniBoardContainer.setLayoutParams(boardParams);
		miniBoardContainer.addView(miniBoard);

		final LinearLayout createContainer = (LinearLayout) this
				.findViewById(R.id.custom_create_container);
		final LinearLayout previewContainer = (LinearLayout) this
				.findViewById(R.id.custom_preview_container);

		Button previewButton = (Button) this.findViewById(R.id.button_preview);
		previewButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Text with no letter from the language's alphabet, such as "123 !!", gets a
				// notice dialog instead of a preview, and the create panel stays visible.
				if (!containsWords(wordsField.getText().toString())) {
					// The static flag stops a second dialog from opening while one is already
					// showing; it is set here before the dialog is shown.
					if (!GenericMenu.isShowingDialog) {
						GenericMenu.isShowingDialog = true;
						String[] metaData = { getString(R.string.custom_no_words) };
						gameDialog = new GameDialog(CustomMenu.this,
								GameDialog.GENERIC_CONFIRM,
								GameDialog.OWNER_CUSTOM_MENU, metaData);
						gameDialog.show();
						soundManager.playSound(SoundManager.SFX_BUTTON,
								getApplicationContext(), settings);
					}
				} else {
					// generatePreview fills gameRecord before postInvalidate, so the mini board's
					// next draw shows the new puzzle.
					generatePreview(nameField.getText().toString(), wordsField
							.getText().toString());
					miniBoard.postInvalidate();
					createContainer.setVisibility(View.GONE);
					previewContainer.setVisibility(View.VISIBLE);
					soundManager.playSound(SoundManager.SFX_BUTTON,
							getApplicationContext(), settings);
				}
			}
		});

		Button goBackButton = (Button) this.findViewById(R.id.button_go_back);
		goBackButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				createContainer.setVisibility(View.VISIBLE);
				previewContainer.setVisibility(View.GONE);
				soundManager.playSound(SoundManager.SFX_BUTTON,
						getApplicationContext(), settings);
			}
		});

		Button submitButton = (Button) this.findViewById(R.id.button_submit);
		submitButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (!GenericMenu.isShowingDialog) {
					GenericMenu.isShowingDialog = true;
					// The cost check happens only when Submit is pressed; the coin itself is taken
					// in customGame after the player confirms.
					if (CustomMenu.this.settings.coinBalance == 0) {
						String[] metaData = { getString(R.string.custom_no_coins) };
						gameDialog = new GameDialog(CustomMenu.this,
								GameDialog.GENERIC_CONFIRM,
								GameDialog.OWNER_CUSTOM_MENU, metaData);
						gameDialog.show();
					} else {
						String[] metaData = { getString(R.string.custom_confirm_submit) };
						gameDialog = new GameDialog(CustomMenu.this,
								GameDialog.CUSTOM_SUBMIT_CONFIRM,
								GameDialog.OWNER_CUSTOM_MENU, metaData);
						gameDialog.show();
						FlurryAgent.logEvent("newGameCustomSubmit");
					}
					soundManager.playSound(SoundManager.SFX_BUTTON,
							getApplicationContext(), settings);
				}
			}
		});

		this.setupTitle(R.id.menu_title, R.drawable.title_custom_game);

		menuRoot = (RelativeLayout) this.findViewById(R.id.menu_root);
		this.setSampledBitmap(menuRoot, SAMPLED_RELATIVE_LAYOUT, R.drawable.menu_bg);
	}

	/**
	 * Builds a new GameRecord from the typed text and fills the preview labels, then hides Submit
	 * when no word could be placed.
	 */
	private void generatePreview(String nameText, String wordsText) {
		this.gameRecord = new GameRecord();

		String languageLetters = GameCreator.getAlphabetLetters(this
				.getApplicationContext(), this.settings.languageCode);
		// Newlines become spaces, and then any character that is neither a space nor in the
		// alphabet is dropped. With an A–Z alphabet, "cat\ndog!" becomes "CAT DOG".
		String trimmedWords = wordsText.toUpperCase().replace('\n', ' ');
		StringBuffer bufWords = new StringBuffer();
		for (int ii = 0; ii < trimmedWords.length(); ii++) {
			char letter = trimmedWords.charAt(ii);
			if (languageLetters.indexOf(letter) != -1 || letter == ' ') {
				bufWords.append(letter);
			}
		}
		// Runs of spaces split into empty strings, for example "CAT  DOG" gives "CAT", "", "DOG".
		// The loop below drops these empty strings, so wordList holds only real words.
		String[] words = bufWords.toString().split(" ");
		ArrayList<String> lstTmpWords = new ArrayList<String>();
		int numWords = 0;
		for (int ii = 0; ii < words.length; ii++) {
			if (words[ii] != null
					&& !words[ii].trim().equalsIgnoreCase(""))
			{
				lstTmpWords.add(new String(words[ii].trim()));
				numWords++;
			}
		}
		String[] wordList = new String[numWords];
		for (int ii = 0; ii < lstTmpWords.size(); ii++) {
			wordList[ii] = lstTmpWords.get(ii);
		}
		
		// The name is trimmed and stripped of the restricted characters before it is stored in the
		// record or shown as the preview title.
		nameText = nameText.trim();
		nameText = sanitizeName(nameText);
		
		// The record is created as a "CUSTOM" game in the current language. GameCreator may place
		// fewer words than it is given, and the code below detects that case by comparing lengths.
		GameCreator.initializeGame(this.getApplicationContext(),
				this.gameRecord, "CUSTOM", 0L,
				this.settings.languageCode, nameText, "", wordList);

		// Set user info.
		this.gameRecord.uid1 = this.registrationInfo.userId;
		this.gameRecord.username1 = this.registrationInfo.username;

		// Update mini board, and display text info.
		TextView previewName = (TextView) this
				.findViewById(R.id.custom_preview_name);
		previewName
				.setText(nameText.equalsIgnoreCase("") ? this
						.getString(R.string.custom_no_name) : nameText);
		TextView numPlaced = (TextView) this
				.findViewById(R.id.custom_num_placed);
		String numPlacedString = this.getString(R.string.custom_num_placed);
		// The count shown is the number of words actually placed, put into the {NUMBER}
		// placeholder of the string resource.
		numPlacedString = numPlacedString.replace("{NUMBER}", Integer
				.toString(this.gameRecord.words.length));
		numPlaced.setText(numPlacedString);
		boolean wordsNotPlaced = (wordList.length != this.gameRecord.words.length);
		TextView wordsNotPlacedLabel = (TextView) this
				.findViewById(R.id.custom_words_not_placed);
		wordsNotPlacedLabel.setVisibility(wordsNotPlaced ? View.VISIBLE
				: View.GONE);
		StringBuffer wordListNotPlaced = new StringBuffer();
		// Each entered word is looked up in the placed words, ignoring case, to list the ones that
		// were not placed. With CAT, DOG and OX entered and only CAT and DOG placed, the buffer
		// holds "OX, ".
		if (wordsNotPlaced) {
			for (int ii = 0; ii < wordList.length; ii++) {
				boolean wordFound = false;
				for (int jj = 0; jj < this.gameRecord.words.length; jj++) {
					if (this.gameRecord.words[jj]
							.equalsIgnoreCase(wordList[ii])) {
						wordFound = true;
						break;
					}
				}
				if (!wordFound) {
					wordListNotPlaced.append(wordList[ii]).append(", ");
				}
			}
			// The two deletions remove the trailing ", ", so "OX, " becomes "OX".
			for (int ii = 0; ii < 2; ii++) {
				wordListNotPlaced
						.deleteCharAt(wordListNotPlaced.length() - 1);
			}
			wordsNotPlacedLabel.setText(this
					.getString(R.string.custom_words_not_placed)
					+ " " + wordListNotPlaced.toString());
		}

		// Hide submit button if the game can't be submitted.
		Button submitButton = (Button) this.findViewById(R.id.button_submit);
		TextView submitInfo = (TextView) this
				.findViewById(R.id.custom_submit_info);
		// A puzzle with no placed words cannot be submitted, so both the button and its info text
		// are hidden.
		if (gameRecord.words.length == 0) {
			submitButton.setVisibility(View.GONE);
			submitInfo.setVisibility(View.GONE);
		} else {
			submitButton.setVisibility(View.VISIBLE);
			submitInfo.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Stores the previewed puzzle as a new solo game, charges one coin, updates the custom-game
	 * statistic and awards, then opens the game and closes this menu.
	 */
	public void customGame() {
		// The game state and settings are loaded, changed and saved inside one lock, and
		// SynchService saving is paused until both saves are done.
		synchronized (MainMenu.lock) {
			// Save new game.
			SynchService.disableSave();
			GameState gameState = MainMenu.loadGameState(MainMenu.lock, this
					.getApplicationContext());
			// The new id comes from the freshly loaded state, so it accounts for games added since
			// this menu opened.
			this.gameRecord.gameId = NewGameMenu
					.getNextSoloGameId(gameState);
			gameState.games.put(this.gameRecord.gameId, this.gameRecord);
			MainMenu.saveGameState(MainMenu.lock, this
					.getApplicationContext(), gameState);

			// Charge one coin.
			this.settings.coinBalance--;

			// Update awards stat.
			AwardsMenu.incrementStat(this.settings, "custom");
			// The statistic is read after it is incremented, so the first custom game gives a
			// count of 1. Each award triggers only when the count equals its threshold exactly.
			long numCustomGames = AwardsMenu.getStatistic(this.settings,
					"custom");
			if (numCustomGames == 1) {
				AwardsMenu.addAward(this.settings, "custom1");
			}
			if (numCustomGames == 25) {
				AwardsMenu.addAward(this.settings, "custom25");
			}
			if (numCustomGames == 250) {
				AwardsMenu
						.addAward(this.settings, "custom250");
			}

			// One save stores both the coin deduction and the award changes.
			MainMenu.saveSettings(MainMenu.lock, this
					.getApplicationContext(), this.settings);
			SynchService.enableSave();
		}

		// Clear custom game menu last game state.
		EditText nameField = (EditText) this.findViewById(R.id.custom_name);
		EditText wordsField = (EditText) this.findViewById(R.id.custom_words);
		// Clearing the fields here means the onPause triggered by finish saves an empty draft.
		nameField.setText("");
		wordsField.setText("");

		// Launch the game.
		Intent gameIntent = new Intent(this.getApplicationContext(),
				GameDetail.class);
		gameIntent.putExtra("gid",
				this.gameRecord.gameId);
		this.startActivity(gameIntent);
		
		// The menu closes after GameDetail starts, so going back does not return to this screen.
		finish();
	}

	/**
	 * Returns true when at least one character of the uppercased text is in the language's
	 * alphabet. Empty text or text with only spaces or punctuation returns false.
	 */
	private boolean containsWords(String words) {
		boolean boRes = true;

		String trimmedWords = words.toUpperCase();
		String languageLetters = GameCreator.getAlphabetLetters(this
				.getApplicationContext(), this.settings.languageCode);
		boolean validLetterFound = false;
		for (int kk = 0; kk < trimmedWords.length(); kk++) {
			char letter = trimmedWords.charAt(kk);
			if (languageLetters.indexOf(letter) != -1) {
				validLetterFound = true;
				break;
			}
		}
		if (!validLetterFound) {
			boRes = false;
		}

		return boRes;
	}
	
	/*
	 * Sanitize custom puzzle name to remove restricted delimiter characters.
	 */
	private String sanitizeName(String inName) {
		String outName = inName;
		// Each code is turned into a one-character string, and every occurrence of it is removed
		// from the name.
		char[] restrictedCharCodes = { 166, 164, 167, 172 };
		for (int ii = 0; ii < restrictedCharCodes.length; ii++) {
			char curCharCode = restrictedCharCodes[ii];
			String curCharString = Character.toString(curCharCode);
			outName = outName.replace(curCharString, "");
		}
		return outName;
	}

	@Override
	public void destroyViews() {		
		// Free Typeface objects for views that have them.
		int[] fontTextIds = { R.id.custom_subtitle, R.id.custom_info,
				R.id.custom_preview_name, R.id.custom_num_placed,
				R.id.custom_words_not_placed, R.id.custom_submit_info };
		// The same text views styled in setupViews lose their typeface and text here.
		for (int ii = 0; ii < fontTextIds.length; ii++) {
			TextView tv = (TextView) this.findViewById(fontTextIds[ii]);
			tv.setTypeface(null);
			tv.setText(null);
		}

		// Free bitmaps.
		ImageView imageView = null;
		imageView = (ImageView) this.findViewById(R.id.custom_icon);
		if (imageView.getDrawable() != null) {
			imageView.getDrawable().setCallback(null);
		}
		// Resource id 0 clears the image after its drawable callback is detached.
		imageView.setImageResource(0);

		// Both edit fields also lose their background, typeface, text and listeners.
		int[] previewIds = { R.id.custom_name, R.id.custom_words };
		for (int ii = 0; ii < previewIds.length; ii++) {
			EditText tv = (EditText) this.findViewById(previewIds[ii]);
			if (tv.getBackground() != null) {
				tv.getBackground().setCallback(null);
			}
			tv.setBackgroundResource(0);
			tv.setTypeface(null);
			tv.setText(null);
			tv.setOnClickListener(null);
			tv.setOnTouchListener(null);
		}

		int[] buttonIds = { R.id.button_preview, R.id.button_go_back,
				R.id.button_submit };
		for (int ii = 0; ii < buttonIds.length; ii++) {
			Button button = (Button) this.findViewById(buttonIds[ii]);
			if (button.getBackground() != null) {
				button.getBackground().setCallback(null);
			}
			button.setBackgroundResource(0);
			button.setTypeface(null);
			button.setText(null);
			button.setOnClickListener(null);
		}
		
		LinearLayout miniBoardContainer = (LinearLayout) this
				.findViewById(R.id.mini_board_container);
		// Removing the views detaches the MiniBoard created in setupViews.
		miniBoardContainer.removeAllViews();

		RelativeLayout menuRoot = (RelativeLayout) this
				.findViewById(R.id.menu_root);
		if (menuRoot.getBackground() != null) {
			menuRoot.getBackground().setCallback(null);
		}
		menuRoot.setBackgroundResource(0);

		ImageView titleBarImage = (ImageView) this
				.findViewById(R.id.menu_title);
		if (titleBarImage.getDrawable() != null) {
			titleBarImage.getDrawable().setCallback(null);
		}
		titleBarImage.setImageResource(0);

		// The base class teardown runs last, after every view this menu set up has been cleared.
		super.destroyViews();
	}
}
