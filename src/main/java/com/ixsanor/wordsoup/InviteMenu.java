/*
 * Looks up a player on the server, then starts an invite or, in share mode, sends the loaded
 * puzzle as a custom game; an unknown email address can be mailed instead. The worker threads in
 * findPlayer, sendInvite and sendEmail never touch views: each posts one MESSAGE_ code to handler,
 * and handler turns it into a GameDialog transition. findPlayer must succeed first, because
 * sendInvite reads foundUserId and foundUsername and sendEmail reads query, all of which
 * findPlayer leaves behind. settings.inviteSelectorIndex picks the buddy or recent tab. The static
 * helpers keep player lists free of duplicates that differ only in case.
 */
package com.ixsanor.wordsoup;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Finds a player by username or email and invites them to a match or, in share mode, sends them
 * a custom puzzle. An address without a player gets an email instead. The buddy and recent player
 * lists below the search let the user pick a player, and add or remove buddies.
 */
public class InviteMenu extends GenericMenu {

	// Handler messages from the worker threads.
	private static final int MESSAGE_FOUND = 0;
	private static final int MESSAGE_EMAIL_NOT_FOUND = 1;
	private static final int MESSAGE_NAME_NOT_FOUND = 2;
	/**
	 * MESSAGE_ERROR is the starting value in both the findPlayer and sendInvite threads, and it
	 * falls into the handler's last branch along with any unlisted code.
	 */
	private static final int MESSAGE_ERROR = 3;
	private static final int MESSAGE_SENT = 4;
	private static final int MESSAGE_EMAILED = 5;

	/**
	 * These are indexes into selectorIds and the values stored in settings.inviteSelectorIndex;
	 * refreshPlayerList treats any stored value other than SELECTOR_RECENT as buddies.
	 */
	private static final int SELECTOR_BUDDIES = 0;
	private static final int SELECTOR_RECENT = 1;
	private final int[] selectorIds = { R.id.selector_buddies, R.id.selector_recent };

	/**
	 * Read from the intent in setupViews. It picks the share strings, the "custom" game type, the
	 * share email and the share bookkeeping.
	 */
	private boolean isShareMode;
	/**
	 * Assigned only in share mode, so it stays null in invite mode; every use of it sits behind an
	 * isShareMode check.
	 */
	private GameRecord puzzle;
	/**
	 * The last query sent to the server; sendEmail uses it as the recipient address.
	 */
	private String query;
	/**
	 * Written by the findPlayer thread on a GG_OK answer, then read by the handler and by
	 * sendInvite.
	 */
	private long foundUserId;
	private String foundUsername;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.invite_menu);
	}

	@Override
	public void setupViews() {
		super.setupViews();

		// The intent extra defaults to false, so the menu opens in invite mode unless the caller
		// sets it.
		isShareMode = getIntent().getBooleanExtra("isShareMode", false);
		if (isShareMode) {
			long gid = getIntent().getLongExtra("gid", 0);
			// The whole saved game state is loaded just to take the one record; a missing "gid"
			// extra looks up id 0.
			puzzle = MainMenu.loadGameState(MainMenu.lock, getApplicationContext()).games.get(gid);
		}

		setupScroller(R.id.menu_scroller);
		setupContactList(R.id.contact_list);
		setupContactSelector(R.id.selector_container, selectorIds);

		final EditText queryField = (EditText) findViewById(R.id.invite_search_query);
		Button inviteButton = (Button) findViewById(R.id.button_invite);
		setupSearchQueryElements(queryField, inviteButton);
		inviteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				soundManager.playSound(SoundManager.SFX_BUTTON, getApplicationContext(), settings);
				// Trimming turns a query of only spaces into "", which hits the blank-query
				// dialog, and lets " Bob " match the user's own name.
				findPlayer(queryField.getText().toString().trim());
			}
		});

		for (int i = 0; i < selectorIds.length; i++) {
			final int selectorIndex = i;
			findViewById(selectorIds[i]).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					soundManager.playSound(SoundManager.SFX_SELECT, getApplicationContext(), settings);
					// The tab choice is saved so the menu reopens on the same tab. The save runs
					// under MainMenu.lock between SynchService.disableSave and enableSave, the
					// same bracket recordShare uses.
					synchronized (MainMenu.lock) {
						SynchService.disableSave();
						settings.inviteSelectorIndex = selectorIndex;
						MainMenu.saveSettings(MainMenu.lock, getApplicationContext(), settings);
						SynchService.enableSave();
					}
					// This must come after the save, because refreshPlayerList reads
					// settings.inviteSelectorIndex.
					refreshPlayerList();
				}
			});
		}

		// The handler is created here in setupViews and is bound to that thread's looper. metaData
		// always carries a single message string for the dialog.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				String[] metaData = new String[1];
				if (msg.what == MESSAGE_FOUND) {
					// The {USERNAME} placeholder is filled with the name as the server spelled it.
					// For example, a query of "bob" can show "Bob".
					metaData[0] = getString(isShareMode ? R.string.invite_share_success : R.string.invite_success)
							.replace("{USERNAME}", foundUsername);
					// A found player leads to the same confirm dialog type in both modes; only the
					// text differs.
					gameDialog.transitionDialog(GameDialog.INVITE_CONFIRM_SHARE, metaData);
				} else if (msg.what == MESSAGE_EMAIL_NOT_FOUND) {
					metaData[0] = getString(isShareMode ? R.string.invite_share_email_not_found : R.string.invite_email_not_found);
					// An address with no player offers the mail step. A plain name with no player
					// only gets a notice.
					gameDialog.transitionDialog(GameDialog.INVITE_CONFIRM_EMAIL, metaData);
				} else if (msg.what == MESSAGE_NAME_NOT_FOUND) {
					metaData[0] = getString(R.string.invite_username_not_found);
					gameDialog.transitionDialog(GameDialog.GENERIC_CONFIRM, metaData);
				} else if (msg.what == MESSAGE_SENT) {
					metaData[0] = getString(isShareMode ? R.string.invite_share_send_success : R.string.invite_send_success);
					gameDialog.transitionDialog(GameDialog.INVITE_SUCCESS, metaData);
				} else if (msg.what == MESSAGE_EMAILED) {
					metaData[0] = getString(isShareMode ? R.string.invite_share_email_success : R.string.invite_email_success);
					gameDialog.transitionDialog(GameDialog.GENERIC_CONFIRM, metaData);
				} else {
					metaData[0] = getString(R.string.request_error);
					gameDialog.transitionDialog(GameDialog.GENERIC_CONFIRM, metaData);
				}
			}
		};

		refreshPlayerList();

		setupTitle(R.id.menu_title, isShareMode ? R.drawable.title_share : R.drawable.title_invite);
		RelativeLayout menuRoot = (RelativeLayout) findViewById(R.id.menu_root);
		setSampledBitmap(menuRoot, SAMPLED_RELATIVE_LAYOUT, R.drawable.menu_bg);
	}

	/**
	 * The flag is raised before the dialog shows. findPlayer and the list's add/remove icons check
	 * it, so taps are dropped while a dialog is open.
	 */
	private void showDialog(int type, String[] metaData) {
		isShowingDialog = true;
		gameDialog = new GameDialog(this, type, GameDialog.OWNER_INVITE_MENU, metaData);
		gameDialog.show();
	}

	/**
	 * Looks the query up on the server behind a loading dialog. A blank query and the user's own
	 * name or address are answered at once.
	 */
	private void findPlayer(final String user) {
		// Dropping the call here keeps a double tap from starting a second lookup.
		if (isShowingDialog) {
			return;
		}
		if (user.length() == 0) {
			showDialog(GameDialog.GENERIC_CONFIRM, new String[] { getString(R.string.invite_blank_query) });
			return;
		}
		// Both comparisons ignore case, so "ALICE" is caught when the registered name is "alice".
		if (user.equalsIgnoreCase(registrationInfo.username) || user.equalsIgnoreCase(registrationInfo.email)) {
			showDialog(GameDialog.GENERIC_CONFIRM, new String[] {
					getString(isShareMode ? R.string.invite_share_self : R.string.invite_self) });
			return;
		}
		// Kept for sendEmail, which mails this exact text if no player is found.
		query = user;
		showDialog(GameDialog.LOADING, new String[] { getString(R.string.invite_find_user_loading_text) });

		new Thread() {
			@Override
			public void run() {
				int handlerMessage = MESSAGE_ERROR;
				String result = GummiNetwork.findUser(user);
				// Tokens 1 and 2 are read as the user id and the name. A null token array counts
				// as an error even when the answer starts with GG_OK.
				String[] tokens = GummiNetwork.parseResult(result, 3);
				if (result.startsWith("GG_OK") && tokens != null) {
					foundUserId = Long.parseLong(tokens[1]);
					foundUsername = tokens[2];
					handlerMessage = MESSAGE_FOUND;
				} else if (result.startsWith("GG_USER_NOT_FOUND")) {
					handlerMessage = user.contains("@") ? MESSAGE_EMAIL_NOT_FOUND : MESSAGE_NAME_NOT_FOUND;
				}
				// Any other server answer keeps MESSAGE_ERROR.
				handler.sendEmptyMessage(handlerMessage);
			}
		}.start();
	}

	/**
	 * Sends the found player an invite to a match or, in share mode, the puzzle as a custom game,
	 * and acknowledges it as a rematch does. A shared puzzle lists the recipient and counts toward
	 * the share awards.
	 */
	public void sendInvite() {
		new Thread() {
			@Override
			public void run() {
				// The whole exchange runs under MainMenu.lock, because a failed ack and a share
				// both load and save the game state and settings.
				synchronized (MainMenu.lock) {
					int handlerMessage = MESSAGE_ERROR;
					try {
						// Share mode sends the puzzle's data string with the puzzle's own
						// language. An invite sends empty data with the user's language setting.
						String result = isShareMode
								? GummiNetwork.gameInit("custom", registrationInfo.userId, foundUserId, registrationInfo.username,
										foundUsername, GameCreator.toDataString(puzzle), puzzle.languageCode)
								: GummiNetwork.gameInit("invite", registrationInfo.userId, foundUserId, registrationInfo.username,
										foundUsername, "", settings.languageCode);
						String[] tokens = GummiNetwork.parseResult(result, 3);
						if (result.startsWith("GG_OK") && tokens != null) {
							// Tokens 1 and 2 are the new game's id and creation value, and both
							// are passed back unchanged to gameAck.
							long gameId = Long.parseLong(tokens[1]);
							long created = Long.parseLong(tokens[2]);
							result = GummiNetwork.gameAck(gameId, registrationInfo.userId, created, "yes");
							// A failed ack does not fail the invite. It is queued in the saved
							// gameAckRetryQueue with the same four values, and the user still sees
							// MESSAGE_SENT.
							if (!result.startsWith("GG_OK")) {
								GameAckAttempt gameAckAttempt = new GameAckAttempt();
								gameAckAttempt.gameId = gameId;
								gameAckAttempt.userId = registrationInfo.userId;
								gameAckAttempt.created = created;
								gameAckAttempt.accept = "yes";
								GameState gameState = MainMenu.loadGameState(MainMenu.lock, getApplicationContext());
								gameState.gameAckRetryQueue.add(gameAckAttempt);
								MainMenu.saveGameState(MainMenu.lock, getApplicationContext(), gameState);
							}
							// A share is recorded only after the server created the game.
							if (isShareMode) {
								recordShare();
							}
							handlerMessage = MESSAGE_SENT;
						}
					} catch (Exception e) {
						handlerMessage = MESSAGE_ERROR;
					}
					handler.sendEmptyMessage(handlerMessage);
				}
			}
		}.start();
	}

	/**
	 * This runs with MainMenu.lock already held by sendInvite. The recipient takes the first null
	 * slot of shareList; with no free slot the name is not added, but the puzzle is still saved
	 * and the share still counts. The awards fire on exact counts, so a count going from 4 to 5
	 * grants share5, and a count of 6 grants nothing.
	 */
	private void recordShare() {
		SynchService.disableSave();
		for (int i = 0; i < puzzle.shareList.length; i++) {
			if (puzzle.shareList[i] == null) {
				puzzle.shareList[i] = foundUsername;
				break;
			}
		}
		// The state is loaded fresh so other saved games stay as they are; only this puzzle's
		// record is replaced under its id.
		GameState gameState = MainMenu.loadGameState(MainMenu.lock, getApplicationContext());
		gameState.games.put(puzzle.gameId, puzzle);
		MainMenu.saveGameState(MainMenu.lock, getApplicationContext(), gameState);

		AwardsMenu.incrementStat(settings, "share");
		long numShared = AwardsMenu.getStatistic(settings, "share");
		if (numShared == 5) {
			AwardsMenu.addAward(settings, "share5");
		}
		if (numShared == 50) {
			AwardsMenu.addAward(settings, "share50");
		}
		MainMenu.saveSettings(MainMenu.lock, getApplicationContext(), settings);
		SynchService.enableSave();
	}

	/**
	 * Mails the invitation, or the puzzle's letters and words, to the address that has no player.
	 * GameDialog shows its loading pane after this returns, so the result is posted from a thread.
	 */
	public void sendEmail() {
		// Captured before the thread starts, so a later findPlayer that changes query cannot
		// redirect this mail.
		final String toEmail = query;
		new Thread() {
			@Override
			public void run() {
				String letterGrid = isShareMode ? new String(puzzle.letters) : "";
				// In share mode the words are sent comma-joined, so {"APPLE","PEAR"} becomes
				// "APPLE,PEAR". An invite sends empty strings.
				String wordList = isShareMode ? android.text.TextUtils.join(",", puzzle.words) : "";
				String result = GummiNetwork.email(isShareMode ? "share" : "invite", registrationInfo.email, toEmail,
						letterGrid, wordList);
				handler.sendEmptyMessage(result.startsWith("GG_OK") ? MESSAGE_EMAILED : MESSAGE_ERROR);
			}
		}.start();
	}

	/**
	 * Rebuilds the list under the selector the settings hold: the buddies with a remove icon, or
	 * the recent players with an add icon for those who are not buddies yet.
	 */
	public void refreshPlayerList() {
		// A corrupt or unknown stored index falls back to the buddies tab.
		final int selectorIndex = settings.inviteSelectorIndex == SELECTOR_RECENT ? SELECTOR_RECENT : SELECTOR_BUDDIES;
		setSelector(selectorIds, selectorIndex);
		final ArrayList<String> players = selectorIndex == SELECTOR_BUDDIES ? playerLists.buddies : playerLists.recentPlayers;

		LinearLayout list = (LinearLayout) findViewById(R.id.contact_list);
		list.removeAllViews();
		// An empty list gets one explanatory row and no divider, then the method returns.
		if (players.isEmpty()) {
			LinearLayout empty = (LinearLayout) inflater.inflate(R.layout.contact_function, null);
			((TextView) empty.findViewById(R.id.contact_function)).setText(
					selectorIndex == SELECTOR_BUDDIES ? R.string.invite_no_buddies : R.string.invite_no_recent);
			((TextView) empty.findViewById(R.id.contact_function_description)).setText(
					selectorIndex == SELECTOR_BUDDIES ? R.string.invite_no_buddies_description : R.string.invite_no_recent_description);
			setupContactFunction(empty);
			list.addView(empty);
			return;
		}

		for (final String player : players) {
			LinearLayout row = (LinearLayout) inflater.inflate(R.layout.player_list_item, null);
			((TextView) row.findViewById(R.id.player_name)).setText(player);
			setupPlayer(row);
			// Tapping a name fills the search field and runs the same lookup the invite button
			// runs.
			row.findViewById(R.id.player_name).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					soundManager.playSound(SoundManager.SFX_SELECT, getApplicationContext(), settings);
					((EditText) findViewById(R.id.invite_search_query)).setText(player);
					findPlayer(player);
				}
			});

			ImageView function = (ImageView) row.findViewById(R.id.player_function);
			// On the buddies tab the remove icon always shows. On the recent tab the add icon is
			// hidden for anyone already a buddy, matched ignoring case; INVISIBLE keeps its space
			// so the rows stay aligned.
			final boolean remove = selectorIndex == SELECTOR_BUDDIES;
			function.setImageResource(remove ? R.drawable.player_remove : R.drawable.player_add);
			function.setVisibility(remove || !existsInPlayerList(playerLists.buddies, player) ? View.VISIBLE : View.INVISIBLE);
			function.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!isShowingDialog) {
						soundManager.playSound(SoundManager.SFX_BUTTON, getApplicationContext(), settings);
						String prompt = getString(remove ? R.string.invite_confirm_player_remove : R.string.invite_confirm_player_add)
								.replace("{USERNAME}", player);
						// The dialog receives the prompt and the bare player name, in that order.
						showDialog(remove ? GameDialog.PLAYER_REMOVE_CONFIRM : GameDialog.PLAYER_ADD_CONFIRM,
								new String[] { prompt, player });
					}
				}
			});
			list.addView(row);
			list.addView(getNewDivider(getApplicationContext()));
		}
	}

	/**
	 * Adds a name to a player list once, ignoring case. With mostRecentFirst a name already in the
	 * list moves to the front and a new one goes there; otherwise a new name is appended. A null or
	 * empty name changes nothing.
	 */
	public static void addToPlayerList(ArrayList<String> playerList, String name, boolean mostRecentFirst) {
		if (name == null || name.length() == 0) {
			return;
		}
		if (mostRecentFirst) {
			// Removing every case variant first leaves one entry. For example, [bob, Alice] plus
			// "alice" becomes [alice, bob], and the new spelling wins.
			removeFromPlayerList(playerList, name);
			playerList.add(0, name);
		} else if (!existsInPlayerList(playerList, name)) {
			playerList.add(name);
		}
	}

	public static void removeFromPlayerList(ArrayList<String> playerList, String name) {
		// The list is walked backwards so that removing index i does not shift an unchecked entry
		// into i. Every match is removed, not just the first.
		for (int i = playerList.size() - 1; i >= 0; i--) {
			if (playerList.get(i).equalsIgnoreCase(name)) {
				playerList.remove(i);
			}
		}
	}

	/**
	 * This is a linear case-insensitive scan; a null name matches nothing and returns false.
	 */
	public static boolean existsInPlayerList(ArrayList<String> playerList, String name) {
		for (String player : playerList) {
			if (player.equalsIgnoreCase(name)) {
				return true;
			}
		}
		return false;
	}
}
