/*
 * Shows and sends the chat for one game, chosen by the "gid" intent extra. The chat log is one
 * string in GameRecord.chat: each line is the sender id, a delimiter and the message, followed by
 * a doubled delimiter. Sending runs on a background thread that calls GummiNetwork.chat under
 * MainMenu.lock, appends the line to the stored record and saves. It then sends 0 or 1 to the
 * handler, which clears the input and redraws the log, or shows an error in the dialog.
 * displayChatLog rebuilds all rows from scratch each time.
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
import android.widget.ScrollView;
import android.widget.TextView;

public class ChatMenu extends GenericMenu {

	/**
	 * The game shown. After a successful send it is replaced by the freshly loaded stored record.
	 */
	private GameRecord gameRecord;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.chat_menu);
	}
	
	@Override
	public void setupViews() {
		super.setupViews();
		
		final long gid = getIntent().getLongExtra("gid", 0);
		GameState gameState = MainMenu.loadGameState(MainMenu.lock, getApplicationContext());
		gameRecord = gameState.games.get(gid);
		
		int[] subtitles = { R.id.chat_subtitle };
		int[] chatLabel = { R.id.chat_label };
		int[] spacers = { R.id.spacer_0, R.id.spacer_1, R.id.spacer_2, R.id.spacer_3, R.id.spacer_4 };
		setupElements((RelativeLayout)findViewById(R.id.menu_root), subtitles, null, null, null, null, spacers, null);
		setupScroller(R.id.menu_scroller);
		setupGameListTitles(chatLabel);
		
		TextView chatSubtitle = (TextView)findViewById(R.id.chat_subtitle);
		// The subtitle shows the other player: uid2 when the current user is uid1, otherwise uid1.
		chatSubtitle.setText(getUsername(gameRecord.uid1 == registrationInfo.userId ? gameRecord.uid2 : gameRecord.uid1));
		
		final EditText chatMessage = (EditText)findViewById(R.id.chat_message);
		Button sendButton = (Button)findViewById(R.id.button_send);
		
		setupSearchQueryElements(chatMessage, sendButton);
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				soundManager.playSound(SoundManager.SFX_BUTTON, getApplicationContext(), settings);
				sendChatMessage();
			}	
		});
		
		// Message 0 means the send succeeded and 1 means it failed. Both act on the loading dialog
		// that sendChatMessage created, which must exist before a send result arrives.
		handler = new Handler() {

			public void handleMessage(Message msg) {
				
				String[] resultPrompt = new String[1];
				
				if (msg.what == 0) {
					
					gameDialog.cancel();
					chatMessage.setText("");
					displayChatLog();
					
				} else if (msg.what == 1) {
					
					resultPrompt[0] = getString(R.string.request_error);
					gameDialog.transitionDialog(GameDialog.GENERIC_CONFIRM, resultPrompt);
					
				}
				
			}
			
		};
		
		displayChatLog();
		
		setupTitle(R.id.menu_title, R.drawable.title_chat);
		
		RelativeLayout menuRoot = (RelativeLayout)findViewById(R.id.menu_root);
		setSampledBitmap(menuRoot, SAMPLED_RELATIVE_LAYOUT, R.drawable.menu_bg);
	}
	
	private void sendChatMessage() {
		final String message = getChatMessage();
		
		// The text has already been trimmed and stripped of reserved characters, so a
		// whitespace-only entry also counts as empty.
		if (message.equalsIgnoreCase("")) {
			
			String[] metaData = { getString(R.string.chat_no_message) };
			gameDialog = new GameDialog(this, GameDialog.GENERIC_CONFIRM, GameDialog.OWNER_CHAT_MENU, metaData);
			gameDialog.show();
			
		} else {
			
			String[] metaData = { getString(R.string.chat_sending_message) };
			gameDialog = new GameDialog(this, GameDialog.LOADING, GameDialog.OWNER_CHAT_MENU, metaData);
			gameDialog.show();
			
			Thread sendChatThread = new Thread () {

				@Override
				public void run() {
					
					// Holding MainMenu.lock across the network call, load and save keeps other
					// code that locks on it from writing game state in between.
					synchronized (MainMenu.lock) {

						int handlerMessage;

						try {
							
							String result = GummiNetwork.chat(gameRecord.gameId, registrationInfo.userId, message);
							
							// Only a response starting with "GG_OK" counts as success. A null or
							// any other response sends 1.
							if (result != null && result.startsWith("GG_OK")) {
	
								final char chatDelimiterCharCode = (char)0xa6;
								final String chatDelimiter = Character.toString(chatDelimiterCharCode);
								final String chatLineDelimiter = chatDelimiter + chatDelimiter;
							
								// State is reloaded inside the lock and the message is added to
								// this game's stored record, so changes that a synch made to any
								// game since the screen opened are kept.
								GameState gameState = MainMenu.loadGameState(MainMenu.lock, getApplicationContext());
								GameRecord storedRecord = gameState.games.get(gameRecord.gameId);
								if (storedRecord != null) {
									gameRecord = storedRecord;
								}
								
								if (gameRecord.chat == null) {
									
									gameRecord.chat = "";
									
								}
								
								// For example, user 42 sending "hi" appends "42", the delimiter,
								// "hi", then two delimiters.
								gameRecord.chat += Long.toString(registrationInfo.userId) + chatDelimiter +
										message + chatLineDelimiter;
								
								gameState.games.put(gameRecord.gameId, gameRecord);
								MainMenu.saveGameState(MainMenu.lock, getApplicationContext(), gameState);
								handlerMessage = 0;
							
							} else {

								handlerMessage = 1;
									
							}
							
						} catch (Exception ex) {

							handlerMessage = 1;
							
						}

						// The handler was created on the UI thread in setupViews, so the result is
						// handled there.
						handler.sendEmptyMessage(handlerMessage);
						
					}
					
				}
				
			};
			sendChatThread.start();
			
		}
		
	}
	
	private void displayChatLog() {
		
		final char chatDelimiterCharCode = (char)0xa6;
		final String chatDelimiter = Character.toString(chatDelimiterCharCode);
		final String chatLineDelimiter = chatDelimiter + chatDelimiter;
		
		// A blank log returns early and leaves any existing rows in place.
		if (gameRecord.chat == null || gameRecord.chat.trim().equalsIgnoreCase("")) {
			return;
		}

		// Splits on the doubled delimiter. String.split drops trailing empty strings, so the final
		// line terminator does not yield an empty row.
		String[] chatLines = gameRecord.chat.split(chatLineDelimiter);
		
		if (chatLines == null) {
			return;
		}
		
		// Old rows are cleared first so that redrawing after a send does not duplicate them.
		destroyChatLog();
		LinearLayout chatLog = (LinearLayout)findViewById(R.id.chat_log);
		
		for (int i = 0; i < chatLines.length; i++) {			

			try {

				// Inflating with the parent but without attaching it applies the parent's layout
				// parameters. The row is added explicitly below.
				LinearLayout chatLogRow = (LinearLayout)inflater.inflate(R.layout.chat_log_row, chatLog, false);

				TextView chatUser = (TextView)chatLogRow.findViewById(R.id.chat_user);
				TextView chatText = (TextView)chatLogRow.findViewById(R.id.chat_text);
				
			    // Part 0 is the sender id and part 1 is the text. A non-numeric id or a missing
			    // text part throws, and that row is skipped.
			    String chatLine[] = chatLines[i].split(chatDelimiter);
				long chatUserId = Long.parseLong(chatLine[0]);
				
				// An id that matches neither player gives a null name, which concatenation shows
				// as "null:".
				chatUser.setText(getUsername(chatUserId) + ":");
				chatText.setText(chatLine[1]);
				
				setupChatRow(chatLogRow);
				chatLog.addView(chatLogRow);

			} catch (Exception ex) {

				// Malformed chat lines are skipped.

			}
			
		}
		
		// Scrolling is posted so it runs after the new rows are laid out, leaving the latest
		// message visible.
		final ScrollView scroller = (ScrollView)findViewById(R.id.menu_scroller);
		scroller.post(new Runnable() {
            public void run() {
            	scroller.fullScroll(ScrollView.FOCUS_DOWN);
            }
	    });
		
	}
	
	private String getUsername(long userId) {
		return (gameRecord.uid1 == userId ? gameRecord.username1 : (gameRecord.uid2 == userId ? gameRecord.username2 : null));
	}
	
	private String getChatMessage() {
		
		EditText chatMessage = (EditText)findViewById(R.id.chat_message);
		String result = chatMessage.getText().toString().trim();
		// Removing these reserved characters, including the chat delimiter, keeps user text from
		// breaking the stored line format.
		final char[] restrictedDelimiters = { (char)0xa6, (char)0xa4, (char)0xa7, (char)0xac };
		
		String currentDelimiter;
		for (int i = 0; i < restrictedDelimiters.length; i++) {
			currentDelimiter = Character.toString(restrictedDelimiters[i]);
			result = result.replace(currentDelimiter, "");
		}
		return result;
		
	}
	
	/**
	 * Releases each row's text and typeface, then removes all rows from the log.
	 */
	private void destroyChatLog() {
		LinearLayout chatLog = (LinearLayout)findViewById(R.id.chat_log);

		View child;
		TextView chatUser;
		TextView chatText;
		
		// Every row is inflated from chat_log_row, so both text views are expected to be present.
		for (int i = 0; i < chatLog.getChildCount(); i++) {
			child = chatLog.getChildAt(i);

			chatUser = (TextView)child.findViewById(R.id.chat_user);
			chatUser.setTypeface(null);
			chatUser.setText(null);
			
			chatText = (TextView)child.findViewById(R.id.chat_text);
			chatText.setTypeface(null);
			chatText.setText(null);
		}
		
		chatLog.removeAllViews();
	}

	/**
	 * Clears the chat rows, input field, send button, labels, background and title image,
	 * including their callbacks and listeners, before the superclass teardown.
	 */
	@Override
	public void destroyViews() {
		
		destroyChatLog();
		
		int[] editTextIds = { R.id.chat_message };
		EditText editText;
		for (int i = 0; i < editTextIds.length; i++) {
			editText = (EditText)findViewById(editTextIds[i]);
			if (editText.getBackground() != null) {
				editText.getBackground().setCallback(null);
			}
			editText.setBackgroundResource(0);
			editText.setTypeface(null);
			editText.setText(null);
			// Dropping the listeners means the views no longer refer back to this activity.
			editText.setOnClickListener(null);
			editText.setOnTouchListener(null);
		}

		int[] buttons = { R.id.button_send };
		Button button;
		for (int i = 0; i < buttons.length; i++) {
			button = (Button)findViewById(buttons[i]);
			if (button.getBackground() != null) {
				button.getBackground().setCallback(null);
			}
			button.setBackgroundResource(0);
			button.setTypeface(null);
			button.setText(null);
			button.setOnClickListener(null);
		}
		
		int[] textViewIds = { R.id.chat_label, R.id.chat_subtitle };
		TextView textView;
		for (int i = 0; i < textViewIds.length; i++) {
			textView = (TextView)findViewById(textViewIds[i]);
			textView.setTypeface(null);
			textView.setText(null);
		}
		
		RelativeLayout menuRoot = (RelativeLayout)findViewById(R.id.menu_root);
		if (menuRoot.getBackground() != null) {
			menuRoot.getBackground().setCallback(null);
		}
		menuRoot.setBackgroundResource(0);
		
		ImageView menuTitle = (ImageView)findViewById(R.id.menu_title);
		if (menuTitle.getDrawable() != null) {
			menuTitle.getDrawable().setCallback(null);
		}
		menuTitle.setImageResource(0);
		
		super.destroyViews();
		
	}
	
}
