/*
 * Shows the detail screen for one saved game, found by the "gid" intent extra, and offers the next
 * action (done, play, replay, resume or rematch), which setMode picks from the record's state,
 * stage, type and turn. Network work (building a new multiplayer match, resigning, starting a
 * rematch, answering an invite) runs on background threads that hold MainMenu.lock and then send
 * an integer code to the Handler built in setupViews, which closes or changes the current
 * gameDialog on the thread that created it. The lasting state is a GameState that MainMenu loads
 * and saves under that same lock; every change puts gameRecord back into gameState.games under its
 * gameId before saving. Facebook posting uses the active session: a press fetches the user's first
 * name and builds the post strings, and publishStory asks for publish permission if it is missing
 * before it posts to the feed. destroyViews detaches drawables, listeners and text when the screen
 * is torn down.
 */
package com.ixsanor.wordsoup;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.flurry.android.FlurryAgent;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class GameDetail extends GenericMenu
{
	/**
	 * The mode values also serve as indexes into modeButtonText in setupViews, so their order must
	 * match that array: 0 done, 1 play, 2 replay, 3 resume, 4 rematch.
	 */
	public final static int MODE_DONE = 0;
	public final static int MODE_PLAY = 1;
	public final static int MODE_REPLAY = 2;
	public final static int MODE_RESUME = 3;
	public final static int MODE_REMATCH = 4;
	
	/**
	 * Set only by setMode, and read by the play button and by the visibility rule for the resign
	 * button.
	 */
	private int mode;
	/**
	 * Set in setupViews and replaced in onResume with the copy held in saved state. The worker
	 * threads change it in place, and destroyViews sets it to null.
	 */
	public GameRecord gameRecord;
	public Typeface matchResultFont;
	
	private PowerUpDialog powerUpDialog;
	
	/**
	 * The name and caption strings are filled by prepareFacebookPostStrings. publishStory sends
	 * them, together with facebookPostDescription, as the post's name, caption and description.
	 */
	public String facebookPostName;
	public String facebookPostCaption;
	public String facebookPostDescriptionDefault;
	public String facebookPostDescription;
	private FacebookPostDialog facebookPostDialog;
	public final static String FACEBOOK_POST_LINK = "https://play.google.com/store/apps/details?id=com.ixsanor.wordsoup";
	public final static String FACEBOOK_POST_PICTURE = "http://studio.example/images/ws_icon.png";
	/**
	 * Written by the Graph "me" callback. The flag is cleared before each request, so a name left
	 * over from an earlier press is not trusted unless the new request succeeds.
	 */
	private String facebookUsername;
	private boolean facebookUsernameAcquired;
	
	/**
	 * The only permission that publishStory checks for, through isSubsetOf, before it posts.
	 */
	private final static List<String> PERMISSIONS = Arrays.asList("publish_actions");
	private static final int REAUTH_ACTIVITY_CODE = 100;
	
    @Override
	public void onCreate(Bundle savedInstanceState)
    {
		// Passes this screen's layout to GenericMenu's two-argument onCreate.
		super.onCreate(savedInstanceState, R.layout.game_detail);
    }

    @Override
	public void onResume()
	{
		super.onResume();
		
		// Reloads the record by the gameId of the record already held, so gameRecord must be
		// non-null here. Changes saved by other screens, such as a new share list, then show up
		// when the user comes back.
		GameState gameState = MainMenu.loadGameState(MainMenu.lock, getApplicationContext());
		gameRecord = gameState.games.get(gameRecord.gameId);
		// Only the sharing text is refreshed. The other views keep the values that setupViews gave
		// them.
		setSharingList();
	}
	
    @Override
    public void setupViews()
    {
    	super.setupViews();
    	
    	// The record is read under the shared lock, so it cannot be read while a worker thread is
    	// part-way through saving.
    	synchronized(MainMenu.lock)
    	{
    		// If the extra is missing, the id falls back to 0 and the record is whatever the games
    		// map returns for that key.
    		long gid = getIntent().getLongExtra("gid", 0L);
    		GameState gameState = MainMenu.loadGameState(MainMenu.lock, getApplicationContext());
    		gameRecord = gameState.games.get(gid);
    		
    		// Saving by SynchService is turned off for custom games shared to this user (uid2) and
    		// for every RANDOM or INVITE game. In this class it is turned back on only inside
    		// restart.
    		if((gameRecord.type.equalsIgnoreCase("CUSTOM") && gameRecord.uid2 == registrationInfo.userId) ||
    			gameRecord.type.equalsIgnoreCase("RANDOM") ||
    			gameRecord.type.equalsIgnoreCase("INVITE"))
    		{
    			SynchService.disableSave();
    		}
    	}
    	
    	// This font is handed to setupMatchProgress for the versus score table.
    	matchResultFont = Typeface.createFromAsset(getApplicationContext().getAssets(), getString(R.string.mini_board_font));
    	
    	int[] subtitles = {R.id.detail_subtitle};
    	int[] sectionTitles = {R.id.detail_section_progress, R.id.detail_section_sharing};
    	int[] texts = {R.id.detail_progress, R.id.detail_description, R.id.detail_sharing, R.id.detail_user_1, R.id.detail_user_2};
    	int[] labels = {R.id.detail_meta};
    	int[] buttons = {R.id.button_play, R.id.button_share, R.id.button_post};
    	int[] spacers = {R.id.spacer_0, R.id.spacer_1, R.id.spacer_2};
    	// Hands each group of view ids to GenericMenu so it can style them by role.
    	setupElements((RelativeLayout)findViewById(R.id.menu_root), subtitles, sectionTitles, texts, labels, buttons, spacers, new int[]{R.id.divider_0, R.id.divider_1, R.id.divider_2});
    	setupScroller(R.id.menu_scroller);
    	
    	final TextView subtitle = (TextView)findViewById(R.id.detail_subtitle);
    	final TextView meta = (TextView)findViewById(R.id.detail_meta);
    	final TextView description = (TextView)findViewById(R.id.detail_description);
    	final TextView progress = (TextView)findViewById(R.id.detail_progress);
    	final Button playButton = (Button)findViewById(R.id.button_play);
    	Button shareButton = (Button)findViewById(R.id.button_share);
    	final ImageView resignButton = (ImageView)findViewById(R.id.button_resign);
    	final ImageView buddyButton = (ImageView)findViewById(R.id.button_buddy);
    	ImageView chatButton = (ImageView)findViewById(R.id.button_chat);
    	LinearLayout progressContainer = (LinearLayout)findViewById(R.id.detail_progress_container);
    	LinearLayout sharingContainer = (LinearLayout)findViewById(R.id.detail_sharing_container);
		LinearLayout matchProgressContainer = (LinearLayout)findViewById(R.id.detail_match_progress_container);
    	
    	// Three separate type checks fill the header. A type outside SOLO, BROWSE, CUSTOM, RANDOM
    	// and INVITE gets no title or text, and SOLO and BROWSE share one layout.
    	if(gameRecord.type.equalsIgnoreCase("SOLO") ||
    		gameRecord.type.equalsIgnoreCase("BROWSE"))
    	{
    		setupTitle(R.id.menu_title, R.drawable.title_solo_game);
    		subtitle.setText(MainMenu.getGameName(getApplicationContext(), gameRecord, registrationInfo.userId));
    		// Builds the line from the word count, the words label and the friendly language name,
    		// with nothing inserted between them.
    		meta.setText(Integer.toString(gameRecord.words.length) + getString(R.string.detail_words) + GameCreator.getFriendlyLanguageName(getApplicationContext(), gameRecord.languageCode));
    		description.setText(gameRecord.listDescription);
    		progress.setText(getGameProgressString());
    		progressContainer.setVisibility(View.VISIBLE);
    	}
    	
    	if(gameRecord.type.equalsIgnoreCase("CUSTOM"))
    	{
    		setupTitle(R.id.menu_title, R.drawable.title_custom_game);
    		subtitle.setText(MainMenu.getGameName(getApplicationContext(), gameRecord, registrationInfo.userId));
    		meta.setText(Integer.toString(gameRecord.words.length) + getString(R.string.detail_words) + GameCreator.getFriendlyLanguageName(getApplicationContext(), gameRecord.languageCode));
    		progress.setText(getGameProgressString());
    		progressContainer.setVisibility(View.VISIBLE);
    		description.setText(getCustomDescriptionString());
    		setSharingList();
    		// Only the creator (uid1) sees the sharing section. An EXPIRED game also hides its
    		// progress.
    		sharingContainer.setVisibility((gameRecord.uid1 == registrationInfo.userId) ? View.VISIBLE : View.GONE);
    		if(gameRecord.gstate != null && gameRecord.gstate.equalsIgnoreCase("EXPIRED")) progressContainer.setVisibility(View.GONE);
    	}
    	
    	// Versus games show the per-round score table instead of word progress.
    	if(gameRecord.type.equalsIgnoreCase("RANDOM") ||
    		gameRecord.type.equalsIgnoreCase("INVITE"))
    	{
    		setupTitle(R.id.menu_title, R.drawable.title_versus);
    		subtitle.setText(MainMenu.getGameName(getApplicationContext(), gameRecord, registrationInfo.userId));
    		meta.setText(getString(R.string.detail_multiplayer) + GameCreator.getFriendlyLanguageName(getApplicationContext(), gameRecord.languageCode));
    		description.setText(MainMenu.getGameStatus(getApplicationContext(), gameRecord, registrationInfo.userId));
    		setupMatchProgress(matchProgressContainer, matchResultFont);
			setMatchProgressValues();
			matchProgressContainer.setVisibility(View.VISIBLE);
    	}
    	
    	// setMode must run before the button text is looked up and before the resign button's
    	// visibility is set, because both read mode.
    	setMode();
    	int[] modeButtonText = new int[]{R.string.button_text_done, R.string.button_text_play, R.string.button_text_replay, R.string.button_text_resume, R.string.button_text_rematch};
    	// For example, mode 4 (MODE_REMATCH) selects button_text_rematch.
    	playButton.setText(getString(modeButtonText[mode]));
    	playButton.setOnClickListener(new View.OnClickListener()
    	{
    		@Override
			public void onClick(View v)
    		{
    			// The isShowingDialog flag blocks a second tap from opening another dialog while
    			// one is up. It is set even for DONE and RESUME, which finish the screen.
    			if(!isShowingDialog)
    			{
    				isShowingDialog = true;
    				
    				if(mode == MODE_DONE)
    				{
    					finish();
    				}
    				
    				else if(mode == MODE_RESUME)
    				{
    					// Resuming opens Game on the same gid and closes this screen, so pressing
    					// back does not return here.
    					Intent gameIntent = new Intent(getApplicationContext(), Game.class);
    		    	    gameIntent.putExtra("gid", gameRecord.gameId);
    		    	    startActivity(gameIntent);
    		    	    finish();
    				}
    				
    				else if(mode == MODE_PLAY)
    				{
    					if(gameRecord.type.equalsIgnoreCase("SOLO") || gameRecord.type.equalsIgnoreCase("BROWSE") || gameRecord.type.equalsIgnoreCase("CUSTOM"))
	    				{
	    					powerUpDialog = new PowerUpDialog(GameDetail.this);
	    					powerUpDialog.show();
	    				}
    					else if(gameRecord.type.equalsIgnoreCase("RANDOM") || gameRecord.type.equalsIgnoreCase("INVITE"))
    					{
    						// A match that has not started yet has empty data, turn 2, and this
    						// user as uid2. Only in that case are the round boards built first,
    						// through startMultiplayerMatch. Every other playable multiplayer game
    						// goes straight to power-ups.
    						if((gameRecord.data == null || gameRecord.data.equalsIgnoreCase("")) && gameRecord.turn == 2 && gameRecord.uid2 == registrationInfo.userId)
    						{
    							// initialize a multiplayer match in the data field if we are just starting it
    							startMultiplayerMatch();
    						}
    						else
    						{
    							// go straight into the game if we are already in progress
    							powerUpDialog = new PowerUpDialog(GameDetail.this);
    	    					powerUpDialog.show();
    						}
    					}
	    			}
    				
    				else if(mode == MODE_REPLAY)
    				{
    					// Replaying asks for confirmation through a GameDialog owned by this
    					// screen instead of restarting the game at once.
    					String[] metaData = {getString(R.string.detail_replay_confirm)};
    					gameDialog = new GameDialog(GameDetail.this, GameDialog.REPLAY_CONFIRM, GameDialog.OWNER_GAME_DETAIL, metaData);
    					gameDialog.show();
    					FlurryAgent.logEvent("replay");
    				}
    				
    				else if(mode == MODE_REMATCH)
    				{
    					String[] metaData = {getString(R.string.detail_rematch_confirm)};
    					// The {USERNAME} placeholder in the prompt is replaced with the opponent's
    					// name.
    					metaData[0] = metaData[0].replace("{USERNAME}", MainMenu.getOpponentName(gameRecord, registrationInfo.userId));
    					gameDialog = new GameDialog(GameDetail.this, GameDialog.REMATCH_CONFIRM, GameDialog.OWNER_GAME_DETAIL, metaData);
    					gameDialog.show();
    					FlurryAgent.logEvent("rematch");
    				}
    				
    				// The click sound plays on every accepted press, including DONE.
    				soundManager.playSound(SoundManager.SFX_BUTTON, getApplicationContext(), settings);
	    		}
    		}
    	});
    	
    	setupGameDetailIcon(chatButton);
    	// The icon shows the new-chat state. updateChatStatus resets it when the chat is opened.
    	chatButton.setImageResource(gameRecord.hasNewChat ? R.drawable.icon_chat_new : R.drawable.icon_chat);
    	chatButton.setVisibility(gameRecord.type.equalsIgnoreCase("RANDOM") || gameRecord.type.equalsIgnoreCase("INVITE") ? View.VISIBLE : View.GONE);
    	chatButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The new-chat flag is cleared and saved before ChatMenu opens, so the icon is
				// already the plain one when the user returns.
				updateChatStatus();
				
				Intent chatIntent = new Intent(getApplicationContext(), ChatMenu.class);
    		    chatIntent.putExtra("gid", gameRecord.gameId);
    		    startActivity(chatIntent);
    		    
    		    soundManager.playSound(SoundManager.SFX_BUTTON, getApplicationContext(), settings);
    			FlurryAgent.logEvent("chat");
			}
		});
    	
    	// The add-buddy icon starts hidden. It is shown only for a multiplayer opponent who is not
    	// already in playerLists.buddies.
    	setupGameDetailIcon(buddyButton);
    	buddyButton.setImageResource(R.drawable.buddy_add);
    	buddyButton.setVisibility(View.GONE);
    	if(gameRecord.type.equalsIgnoreCase("RANDOM") || gameRecord.type.equalsIgnoreCase("INVITE"))
    	{
    		boolean isExistingBuddy = InviteMenu.existsInPlayerList(playerLists.buddies, MainMenu.getOpponentName(gameRecord, registrationInfo.userId));
    		if(!isExistingBuddy) buddyButton.setVisibility(View.VISIBLE);
    	}
    	buddyButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(!isShowingDialog)
				{
					isShowingDialog = true;
					
					soundManager.playSound(SoundManager.SFX_BUTTON, getApplicationContext(), settings);
					
					String username = MainMenu.getOpponentName(gameRecord, registrationInfo.userId);
					String prompt = getString(R.string.invite_confirm_player_add).replace("{USERNAME}", username);
					// The dialog receives both the finished prompt and the bare opponent name.
					String[] metaData = {prompt, username};
					gameDialog = new GameDialog(GameDetail.this, GameDialog.PLAYER_ADD_CONFIRM, GameDialog.OWNER_GAME_DETAIL, metaData);
					gameDialog.show();
				}
			}
		});
    	
    	setupGameDetailIcon(resignButton);
    	// Resigning is offered only while the game can still be played or resumed.
    	resignButton.setVisibility((mode == MODE_PLAY || mode == MODE_RESUME) ? View.VISIBLE : View.GONE);
    	resignButton.setOnClickListener(new View.OnClickListener()
    	{
    		@Override
			public void onClick(View v)
    		{
    			if(!isShowingDialog)
    			{
    				isShowingDialog = true;
    				
    				String[] metaData = {getString(R.string.detail_resign_confirm)};
    				gameDialog = new GameDialog(GameDetail.this, GameDialog.RESIGN_CONFIRM, GameDialog.OWNER_GAME_DETAIL, metaData);
    				gameDialog.show();
    				
    				soundManager.playSound(SoundManager.SFX_BUTTON, getApplicationContext(), settings);
    				FlurryAgent.logEvent("resign");
    			}
    		}
    	});
    	
    	// Sharing opens InviteMenu in share mode for this gid. This button does not check
    	// isShowingDialog.
    	shareButton.setOnClickListener(new View.OnClickListener()
    	{
    		@Override
			public void onClick(View v)
    		{
    			FlurryAgent.logEvent("shareCustom");
    			Intent inviteIntent = new Intent(getApplicationContext(), InviteMenu.class);
    			inviteIntent.putExtra("gid", gameRecord.gameId);
    			inviteIntent.putExtra("isShareMode", true);
		    	startActivity(inviteIntent);
		    	
    			soundManager.playSound(SoundManager.SFX_BUTTON, getApplicationContext(), settings);
    		}
    	});
    	
    	// Codes sent by the worker threads: 0 means match data was built, so power-ups open; 1
    	// means a request failed; 2 means resigning ended, so the screen closes; 3 means an invite
    	// was accepted; 4 means answering an invite failed; 5 means an invite was declined, so the
    	// screen closes; 6 and 7 mean a rematch invite was sent.
    	handler = new Handler()
    	{   
    	    @Override
			public void handleMessage(Message msg)
    	    {   
    	    	String[] resultPrompt = new String[1];
    	    	
    	    	// Code 0 cancels the loading dialog shown by startMultiplayerMatch, so gameDialog
    	    	// must still be that dialog when this message arrives.
    	    	if(msg.what == 0)
    		    {
    	    		gameDialog.cancel();
    				powerUpDialog = new PowerUpDialog(GameDetail.this);
					powerUpDialog.show();
    	    	}
    	    	
    	    	else if(msg.what == 1)
    	    	{
    	    		resultPrompt[0] = getString(R.string.request_error);
    				gameDialog.transitionDialog(GameDialog.GENERIC_CONFIRM, resultPrompt);
    	    	}
    	    	
    	    	else if(msg.what == 2)
    	    	{
    	    		gameDialog.cancel();
    	    		finish();
    	    	}
    	    	
    	    	else if(msg.what == 3)
    	    	{
    	    		gameDialog.cancel();
    	    	}
    	    	
    	    	else if(msg.what == 4)
    	    	{
    	    		resultPrompt[0] = getString(R.string.detail_respond_fail);
    				gameDialog.transitionDialog(GameDialog.RESPOND_FAIL, resultPrompt);
    	    	}
    	    	
    	    	else if(msg.what == 5)
    	    	{
    	    		gameDialog.cancel();
    	    		finish();
    	    	}
    	    	
    	    	else if(msg.what == 6 || msg.what == 7)
    	    	{
    	    		resultPrompt[0] = getString(R.string.invite_send_success);
    				gameDialog.transitionDialog(GameDialog.INVITE_SUCCESS, resultPrompt);
    	    	}
    	    }
    	};
    	
    	// The post button appears only for a solo-style game at STAGE_ENDED, or for a multiplayer
    	// game whose gstate is OVER.
    	boolean showPostButton = false;
    	if(gameRecord.type.equalsIgnoreCase("SOLO") || gameRecord.type.equalsIgnoreCase("BROWSE") || gameRecord.type.equalsIgnoreCase("CUSTOM"))
		{
			if(gameRecord.gameStage == Game.STAGE_ENDED) showPostButton = true;
		}
		if(gameRecord.gstate != null && (gameRecord.type.equalsIgnoreCase("RANDOM") || gameRecord.type.equalsIgnoreCase("INVITE")))
		{
			if(gameRecord.gstate.equalsIgnoreCase("OVER")) showPostButton = true;
		}
    	if(showPostButton)
    	{
    		Button postButton = (Button)findViewById(R.id.button_post);
			postButton.setVisibility(View.VISIBLE);
    	}
    	
    	// A PENDING invite opens the accept dialog as soon as the screen is set up. The answer is
    	// then sent through respondToInvite.
    	if(gameRecord.gstate != null && gameRecord.gstate.equalsIgnoreCase("PENDING"))
    	{
			String[] metaData = {getString(R.string.detail_confirm_invite)};
			gameDialog = new GameDialog(GameDetail.this, GameDialog.INVITE_ACCEPT, GameDialog.OWNER_GAME_DETAIL, metaData);
			gameDialog.show();
    	}
    	
    	RelativeLayout menuRoot = (RelativeLayout)findViewById(R.id.menu_root);
    	// The menu background is loaded as a sampled bitmap through GenericMenu.
    	setSampledBitmap(menuRoot, SAMPLED_RELATIVE_LAYOUT, R.drawable.menu_bg);
    }
    
    /**
     * Shows a loading dialog, then builds the three-round data string on a worker thread and saves
     * it. The thread sends code 0 on success and 1 on any failure.
     */
    private void startMultiplayerMatch()
    {
    	String[] metaData = {getString(R.string.detail_starting_multiplayer)};
		gameDialog = new GameDialog(GameDetail.this, GameDialog.LOADING, GameDialog.OWNER_GAME_DETAIL, metaData);
		gameDialog.show();
		
		// fetch the match lists and build the multiplayer data string locally
        Thread multiplayerThread = new Thread()
        {
        	public void run()
    		{
        		// The lock is held across the network fetch and the save, so other users of
        		// MainMenu.lock wait for the whole build to finish.
        		synchronized(MainMenu.lock)
        		{
	        		// The code starts as failure. Only the fully successful path sets it to 0, and
	        		// an exception falls through with 1 still in place.
	        		int handlerMessage = 1;
					try
					{
						String result = GummiNetwork.getMatchLists(settings.languageCode);
						if(result != null && result.startsWith("GG_OK"))
						{
							// The reply must parse into 13 tokens. Tokens 4, 8 and 12 each hold
							// one comma-separated word list, one list for each of the three
							// rounds.
							String[] tokens = GummiNetwork.parseResult(result, 13);
							if(tokens != null)
							{
								String[] matchLists = new String[3];
								matchLists[0] = tokens[4];
								matchLists[1] = tokens[8];
								matchLists[2] = tokens[12];
								
								// A single-character field separator is built from this char code
								// and placed after each header field.
								char dataDelimiterCharCode = 166;
								String dataDelimiter = Character.toString(dataDelimiterCharCode);
								StringBuffer data = new StringBuffer();
								// The header is a '1' field followed by six '-' fields, one score
								// slot per player per round. Writing the separator as | gives
								// "1|-|-|-|-|-|-|", and the three round encodings follow it.
								data.append('1').append(dataDelimiter);
								
								// six unplayed round scores
								int i;
								for(i = 0; i < 6; i++)
								{
									data.append('-').append(dataDelimiter);
								}
								
								for(i = 0; i < matchLists.length; i++)
								{
									String matchList = matchLists[i];
									String[] matchWords = matchList.split(",");
									// initializeGame overwrites gameRecord for each list in turn,
									// and toDataString captures it right away. The data for all
									// three rounds is therefore appended in order to one buffer.
									GameCreator.initializeGame(getApplicationContext(), gameRecord, gameRecord.type, gameRecord.gameId, gameRecord.languageCode, "", "", matchWords);
									data.append(GameCreator.toDataString(gameRecord));
								}
								
								gameRecord.data = data.toString();
								gameRecord.updated = System.currentTimeMillis();
								
								// After data holds all three rounds, the record is passed to
								// fromMultiplayerDataString.
								GameCreator.fromMultiplayerDataString(gameRecord);
								
								// The state is reloaded just before the put, so records saved by
								// others since the last load are kept.
								GameState gameState = MainMenu.loadGameState(MainMenu.lock, getApplicationContext());
								gameState.games.put(gameRecord.gameId, gameRecord);
								MainMenu.saveGameState(MainMenu.lock, getApplicationContext(), gameState);
								
								handlerMessage = 0;
							}
						}
					}
					catch(Exception e) {}
					
					// This message is sent whether the build succeeded, failed or threw.
					handler.sendEmptyMessage(handlerMessage);
        		}
        	}
        };
        multiplayerThread.start();
    }
    
    /**
     * Solo-style games are marked RESIGNED locally and the screen closes. Multiplayer games switch
     * the confirm dialog to a resigning state and send the turn on a worker thread.
     */
    public void resign()
    {
    	if(gameRecord.type.equalsIgnoreCase("SOLO") || gameRecord.type.equalsIgnoreCase("BROWSE") || gameRecord.type.equalsIgnoreCase("CUSTOM"))
    	{
    		synchronized(MainMenu.lock)
    		{
	    		gameRecord.gstate = "RESIGNED";
	    		gameRecord.updated = System.currentTimeMillis();
				
	    		GameState gameState = MainMenu.loadGameState(MainMenu.lock, getApplicationContext());
	    		gameState.games.put(gameRecord.gameId, gameRecord);
				MainMenu.saveGameState(MainMenu.lock, getApplicationContext(), gameState);
    		}
    		
    		// This cancels the RESIGN_CONFIRM dialog opened by the resign button, so gameDialog
    		// must be set when resign is called.
    		gameDialog.cancel();
    		finish();
    	}
    	
    	if(gameRecord.type.equalsIgnoreCase("RANDOM") || gameRecord.type.equalsIgnoreCase("INVITE"))
    	{
    		String[] metaData = {getString(R.string.detail_resigning)};
    		gameDialog.transitionDialog(GameDialog.RESIGNING, metaData);
    		
    		Thread resignThread = new Thread()
        	{
        		@Override
    			public void run()
        		{
        			synchronized(MainMenu.lock)
            		{
	        			try
	        			{
	        				boolean addToTurnRetryQueue = false;
	        				boolean addToTurnAckRetryQueue = false;
	        				long dataAck = 0;
	        				// The resignation is saved locally before any network call, so it is
	        				// kept even if sending it fails.
	        				GameState gameState = MainMenu.loadGameState(MainMenu.lock, getApplicationContext());
	        				
	        				gameRecord.gstate = "RESIGNED";
	        				gameRecord.updated = System.currentTimeMillis();
	        				// The turn is set to this user's own side: 1 when the user is uid1,
	        				// otherwise 2.
	        				gameRecord.turn = (gameRecord.uid1 == registrationInfo.userId) ? 1 : 2;
			    			gameState.games.put(gameRecord.gameId, gameRecord);
	        				MainMenu.saveGameState(MainMenu.lock, getApplicationContext(), gameState);
	    	    			
		    				// The turn is sent with the current data. A successful reply parses
		    				// into 2 tokens, and token 1 is the data ack id used by turnAck.
		    				String result = GummiNetwork.turn(gameRecord.gameId, registrationInfo.userId, gameRecord.data);
			    			if(result != null && result.startsWith("GG_OK"))
			    			{
			    				String[] tokens = GummiNetwork.parseResult(result, 2);
								if(tokens != null)
								{
									dataAck = Long.parseLong(tokens[1]);
									result = GummiNetwork.turnAck(gameRecord.gameId, registrationInfo.userId, dataAck, "no", 0, "yes");
									// The ack counts as done on GG_OK, GG_IGNORE or
									// GG_GAME_NOT_FOUND. Any other reply, or no reply, queues it
									// for retry.
									if(result == null || !(result.startsWith("GG_OK") || result.startsWith("GG_IGNORE") || result.startsWith("GG_GAME_NOT_FOUND"))) addToTurnAckRetryQueue = true;
								}
			    				else addToTurnRetryQueue = true;
			    			}
			    			else addToTurnRetryQueue = true;
			    			
			    			// A failed turn is stored in the saved turn retry queue with isResign
			    			// set and no winner. A failed ack is stored the same way in its own
			    			// queue.
			    			if(addToTurnRetryQueue)
			    			{
			    				TurnAttempt turnAttempt = new TurnAttempt();
			    				turnAttempt.gameId = gameRecord.gameId;
			    				turnAttempt.userId = registrationInfo.userId;
			    				turnAttempt.data = gameRecord.data;
			    				turnAttempt.isGameOver = false;
			    				turnAttempt.winner = 0;
			    				turnAttempt.isResign = true;
			    				gameState.turnRetryQueue.add(turnAttempt);
			    				MainMenu.saveGameState(MainMenu.lock, getApplicationContext(), gameState);
			    			}
			    			if(addToTurnAckRetryQueue)
			    			{
			    				TurnAckAttempt turnAckAttempt = new TurnAckAttempt();
			    				turnAckAttempt.gameId = gameRecord.gameId;
			    				turnAckAttempt.userId = registrationInfo.userId;
			    				turnAckAttempt.dataAck = dataAck;
			    				turnAckAttempt.isGameOver = false;
			    				turnAckAttempt.winner = 0;
			    				turnAckAttempt.isResign = true;
			    				gameState.turnAckRetryQueue.add(turnAckAttempt);
			    				MainMenu.saveGameState(MainMenu.lock, getApplicationContext(), gameState);
			    			}
	        			}
	        			catch(Exception e) {}
	        			
	        			// Sent whatever happened above, so the resigning dialog always closes.
	        			handler.sendEmptyMessage(2);
            		}
        		}
        	};
        	resignThread.start();
    	}
    }
    
    /**
     * For solo-style games, restart resets the same record with the same word list and opens
     * power-ups. For multiplayer games, it sends a new invite to the opponent on a worker thread.
     */
    public void restart()
    {
    	if(gameRecord.type.equalsIgnoreCase("SOLO") || gameRecord.type.equalsIgnoreCase("BROWSE") || gameRecord.type.equalsIgnoreCase("CUSTOM"))
    	{
    		synchronized(MainMenu.lock)
    		{
    			// Saving by SynchService is off while the record is rewritten, and it is turned
    			// back on after the state and settings are saved.
    			SynchService.disableSave();
    			// initializeGame rewrites the whole record, so the creation time and share list
    			// are copied beforehand and put back afterwards.
    			long originalCreated = gameRecord.created;
    			String[] originalShareList = gameRecord.shareList;
    			
	    		GameCreator.initializeGame(getApplicationContext(), gameRecord, gameRecord.type, gameRecord.gameId, gameRecord.languageCode, gameRecord.listName, gameRecord.listDescription, gameRecord.words);

	    		gameRecord.created = originalCreated;
	    		gameRecord.shareList = originalShareList;
	    		
		    	GameState gameState = MainMenu.loadGameState(MainMenu.lock, getApplicationContext());
				gameState.games.put(gameRecord.gameId, gameRecord);
				MainMenu.saveGameState(MainMenu.lock, getApplicationContext(), gameState);	
				
				AwardsMenu.incrementStat(settings, "replay");
				// The equality test awards replay3 only at the moment the count reaches exactly 3,
				// so later replays do not award it again.
				if(AwardsMenu.getStatistic(settings, "replay") == 3L)
				{
					AwardsMenu.addAward(settings, "replay3");
				}
				MainMenu.saveSettings(MainMenu.lock, getApplicationContext(), settings);
				
				SynchService.enableSave();
    		}
    		
    		powerUpDialog = new PowerUpDialog(GameDetail.this);
			powerUpDialog.show();
    	}
    	
    	if(gameRecord.type.equalsIgnoreCase("RANDOM") || gameRecord.type.equalsIgnoreCase("INVITE"))
    	{
			Thread inviteThread = new Thread()
        	{
				@Override
				public void run()
				{
					synchronized(MainMenu.lock)
		    		{
						int handlerMessage = 1;
						long gameId = 0;
						long created = 0;
						String result = null;
						
						try
						{
							long opponentUserId;
							String opponentUsername;
							// The opponent is whichever side of the game is not this user.
							if(gameRecord.uid1 == registrationInfo.userId)
							{
								opponentUserId = gameRecord.uid2;
								opponentUsername = gameRecord.username2;
							}
							else
							{
								opponentUserId = gameRecord.uid1;
								opponentUsername = gameRecord.username1;
							}
							
							// Asks the server for a new "invite" game against the opponent in the
							// user's language setting. A successful reply holds the new gameId in
							// token 1 and its created time in token 2.
							result = GummiNetwork.gameInit("invite", registrationInfo.userId, opponentUserId, registrationInfo.username, opponentUsername, "", settings.languageCode);
							if(result != null && result.startsWith("GG_OK"))
							{
								String[] tokens = GummiNetwork.parseResult(result, 3);
								if(tokens != null)
								{
									gameId = Long.parseLong(tokens[1]);
									created = Long.parseLong(tokens[2]);
									
									// The rematch statistic counts only invites that the server
									// created. rematch1 is awarded when the count becomes 1.
									AwardsMenu.incrementStat(settings, "rematch");
									if(AwardsMenu.getStatistic(settings, "rematch") == 1L)
									{
										AwardsMenu.addAward(settings, "rematch1");
									}
									MainMenu.saveSettings(MainMenu.lock, getApplicationContext(), settings);
									
									// The new game is accepted at once. GG_OK with a parsable
									// reply gives 6, and GG_IGNORE or GG_GAME_NOT_FOUND give the
									// error code 1. An unparsable OK, any other reply or no reply
									// gives 7.
									result = GummiNetwork.gameAck(gameId, registrationInfo.userId, created, "yes");
					    			if(result != null && result.startsWith("GG_OK"))
					    			{
					    				String[] tokens2 = GummiNetwork.parseResult(result, 2);
										if(tokens2 != null) handlerMessage = 6;
										else handlerMessage = 7;
					    			}
					    			else if(result != null && result.startsWith("GG_IGNORE")) handlerMessage = 1;
					    			else if(result != null && result.startsWith("GG_GAME_NOT_FOUND")) handlerMessage = 1;
					    			else handlerMessage = 7;
								}
							}
			    			
							// Code 7 stores the acceptance in the saved game ack retry queue. If
							// gameInit itself failed, the code stays 1 and nothing is queued.
							if(handlerMessage == 7)
							{
								GameAckAttempt gameAckAttempt = new GameAckAttempt();
								gameAckAttempt.gameId = gameId;
								gameAckAttempt.userId = registrationInfo.userId;
								gameAckAttempt.created = created;
								gameAckAttempt.accept = "yes";
								GameState gameState = MainMenu.loadGameState(MainMenu.lock, getApplicationContext());
								gameState.gameAckRetryQueue.add(gameAckAttempt);
								MainMenu.saveGameState(MainMenu.lock, getApplicationContext(), gameState);
							}
						}
						catch(Exception e)
						{
							handlerMessage = 1;
						}
						
						handler.sendEmptyMessage(handlerMessage);
		    		}
				}
	    	};
	    	inviteThread.start();
    	}
    }
    
    /**
     * Sends the accept or decline to the server on a worker thread. On GG_OK or GG_IGNORE it saves
     * gstate as READY (code 3) or DECLINED (code 5). Otherwise it reports code 4.
     */
    public void respondToInvite(final boolean accept)
    {
        Thread respondInviteThread = new Thread()
    	{
    		public void run()
    		{
    			synchronized(MainMenu.lock)
	    		{
    				// Failure is the default, so a bad reply or an exception both end in the
    				// RESPOND_FAIL prompt.
    				int handlerMessage = 4;
	    			try
	    			{
	    				String result = GummiNetwork.gameAck(gameRecord.gameId, registrationInfo.userId, gameRecord.created, accept ? "yes" : "no");
		    			if(result != null && (result.startsWith("GG_OK") || result.startsWith("GG_IGNORE")))
		    			{
		    				if(accept)
		    				{
		    					gameRecord.gstate = "READY";
			    				GameState gameState = MainMenu.loadGameState(MainMenu.lock, getApplicationContext());
								gameState.games.put(gameRecord.gameId, gameRecord);
								MainMenu.saveGameState(MainMenu.lock, getApplicationContext(), gameState);
								handlerMessage = 3;
		    				}
		    				else
		    				{
		    					gameRecord.gstate = "DECLINED";
			    				GameState gameState = MainMenu.loadGameState(MainMenu.lock, getApplicationContext());
								gameState.games.put(gameRecord.gameId, gameRecord);
								MainMenu.saveGameState(MainMenu.lock, getApplicationContext(), gameState);
								
								handlerMessage = 5;
		    				}
		    			}
	    			}
	    			catch(Exception e) {}
	    			
	    			handler.sendEmptyMessage(handlerMessage);
	    		}
    		}
    	};
        respondInviteThread.start();
    }
    
    /**
     * Terminal states win first. After that, STAGE_STARTED means play, STAGE_ENDED means replay
     * and any other stage means resume. For multiplayer games, OVER becomes rematch. DECLINED, or a turn
     * that belongs to the other player (turn 1 is uid1's, turn 2 is uid2's), leaves only Done.
     */
    private void setMode()
    {
    	if(gameRecord.gstate != null && (gameRecord.gstate.equalsIgnoreCase("RESIGNED") || gameRecord.gstate.equalsIgnoreCase("EXPIRED") || gameRecord.gstate.equalsIgnoreCase("REMOVED")))
    	{
    		mode = MODE_DONE;
    	}
    	else if(gameRecord.gameStage == Game.STAGE_STARTED)
    	{
    		mode = MODE_PLAY;
    	}
    	else if(gameRecord.gameStage == Game.STAGE_ENDED)
    	{
    		mode = MODE_REPLAY;
    	}
    	else
    	{
    		mode = MODE_RESUME;
    	}
    	
    	// Example: an INVITE game at STAGE_STARTED with turn 1, where this user is uid2. The stage
    	// first gives MODE_PLAY, then the turn rule changes it to MODE_DONE.
    	if(gameRecord.type.equalsIgnoreCase("RANDOM") || gameRecord.type.equalsIgnoreCase("INVITE"))
    	{
    		if(gameRecord.gstate != null && gameRecord.gstate.equalsIgnoreCase("OVER")) mode = MODE_REMATCH;
    		else if(gameRecord.gstate != null && gameRecord.gstate.equalsIgnoreCase("DECLINED")) mode = MODE_DONE;
    		else if((gameRecord.turn == 1 && gameRecord.uid2 == registrationInfo.userId) || (gameRecord.turn == 2 && gameRecord.uid1 == registrationInfo.userId)) mode = MODE_DONE;
    	}
    }
    
    /**
     * Does work only when the new-chat flag is set. It saves the cleared flag through the shared
     * state, then swaps the icon to the plain one.
     */
    private void updateChatStatus()
	{
    	if(gameRecord.hasNewChat)
    	{
    		synchronized(MainMenu.lock)
    		{
		    	GameState gameState = MainMenu.loadGameState(MainMenu.lock, getApplicationContext());
				gameRecord.hasNewChat = false;
				gameState.games.put(gameRecord.gameId, gameRecord);
				MainMenu.saveGameState(MainMenu.lock, getApplicationContext(), gameState);
    		}
    		
    		((ImageView)findViewById(R.id.button_chat)).setImageResource(R.drawable.icon_chat);
    	}
	}
    
    /**
     * Fills the sharing text only for a CUSTOM game owned by this user that has a share list. Null
     * entries are skipped and are not counted.
     */
    private void setSharingList()
    {
    	if(gameRecord.type.equalsIgnoreCase("CUSTOM"))
    	{
    		if(gameRecord.uid1 == registrationInfo.userId && gameRecord.shareList != null)
    		{
    			int shareCount = 0;
    			StringBuffer shareListString = new StringBuffer();
    			for(int i = 0; i < gameRecord.shareList.length; i++)
    			{
    				if(gameRecord.shareList[i] != null)
    				{
    					shareCount++;
    					shareListString.append(gameRecord.shareList[i]).append(", ");
    				}
    			}
    			
    			TextView sharing = (TextView)findViewById(R.id.detail_sharing);
    			if(shareCount == 0)
    			{
    				sharing.setText(getString(R.string.detail_not_shared));
    			}
    			else
    			{
    				// trim final ", "
    				for(int i = 0; i < 2; i++) shareListString.deleteCharAt(shareListString.length() - 1);
    				String sharingString = getString(R.string.detail_shared_with);
    				sharingString = sharingString + " " + shareListString;
    				sharing.setText(sharingString);
    				// The share button is hidden once ten or more entries are shared. This method
    				// never shows it again.
    				if(shareCount >= 10)
    				{
    					Button shareButton = (Button)findViewById(R.id.button_share);
    					shareButton.setVisibility(View.GONE);
    				}
    			}
    		}
    	}
    }
    
    /**
     * Fills the versus table. Even indexes belong to user 1 and odd indexes to user 2, and index i
     * belongs to round i/2+1. For example, i=3 fills detail_score_2_2.
     */
    private void setMatchProgressValues()
	{
		TextView user1 = (TextView)findViewById(R.id.detail_user_1);
		TextView user2 = (TextView)findViewById(R.id.detail_user_2);
		user1.setText(gameRecord.username1);
		user2.setText(gameRecord.username2);
		
		String[] scoresToDisplay;
		int roundIndex;
		if(gameRecord.data != null && !gameRecord.data.equalsIgnoreCase(""))
		{
			// The loop indexes the six roundScoreTVs, so roundScores must have no more than six
			// entries.
			scoresToDisplay = gameRecord.roundScores;
			roundIndex = gameRecord.roundIndex;
		}
		else
		{
			// With no match data yet, every slot shows "-" and round 1 counts as the current
			// round.
			scoresToDisplay = new String[6];
			for(int i = 0; i < scoresToDisplay.length; i++)
			{
				scoresToDisplay[i] = "-";
			}
			roundIndex = 1;
		}
		
		int[] userScores = {0, 0};
		int[] roundScoreTVs = {R.id.detail_score_1_1, R.id.detail_score_2_1, R.id.detail_score_1_2, R.id.detail_score_2_2, R.id.detail_score_1_3, R.id.detail_score_2_3};
		int[] totalScoreTVs = {R.id.detail_score_total_1, R.id.detail_score_total_2};
		for(int i = 0; i < scoresToDisplay.length; i++)
		{
			int currentRoundToDisplay = (i / 2) + 1;
			int currentUserToDisplay = (i % 2) + 1;
			
			TextView scoreTV = (TextView)findViewById(roundScoreTVs[i]);
			
			int scoreValue = 0;
			
			// When the game is READY, it is turn 1 and this user is uid1, user 2's score for the
			// current round is replaced by the hidden text. A hidden score adds 0 to the total.
			if(gameRecord.gstate != null &&
				gameRecord.gstate.equalsIgnoreCase("READY") &&
				gameRecord.turn == 1 &&
				gameRecord.uid1 == registrationInfo.userId &&
				currentUserToDisplay == 2 &&
				currentRoundToDisplay == roundIndex)
			{
				scoreTV.setText(getString(R.string.detail_score_hidden));
			}
			else
			{
				scoreTV.setText(scoresToDisplay[i]);
				// A "-" slot shows as it is and adds 0. Any other value must parse as an int.
				if(!scoresToDisplay[i].equalsIgnoreCase("-"))
				{
					scoreValue = Integer.parseInt(scoresToDisplay[i]);
				}
			}
			
			// Each slot's score goes to its player's total by index parity.
			userScores[i % 2] += scoreValue;
		}
		
		int[] totalScores = {R.id.detail_score_total_1, R.id.detail_score_total_2};
		for(int i = 0; i < totalScores.length; i++)
		{
			TextView totalScoreTV = (TextView)findViewById(totalScoreTVs[i]);
			totalScoreTV.setText(Integer.toString(userScores[i]));
		}
	}
    
    /**
     * The creator sees how long ago the game was created, and a recipient (uid2) also sees the
     * creator's name. Any other user gets null.
     */
    private String getCustomDescriptionString()
    {
    	String descriptionString = null;
    	if(gameRecord.uid1 == registrationInfo.userId)
		{
			descriptionString = getString(R.string.detail_creation_time);
			descriptionString = descriptionString.replace("{TIME}", MainMenu.getTimeDifference(getApplicationContext(), System.currentTimeMillis() - gameRecord.created));
		}
		else if(gameRecord.uid2 == registrationInfo.userId)
		{
			descriptionString = getString(R.string.detail_creation_shared);
			descriptionString = descriptionString.replace("{USERNAME}", gameRecord.username1);
			descriptionString = descriptionString.replace("{TIME}", MainMenu.getTimeDifference(getApplicationContext(), System.currentTimeMillis() - gameRecord.created));
		}
		return descriptionString;
    }
    
    private String getGameProgressString()
    {
    	int wordsFound = 0;
		for(int i = 0; i < gameRecord.found.length; i++) {if(gameRecord.found[i]) wordsFound++;}
		// The float division truncates toward zero. For example, 7 of 20 words gives 35, and 1 of
		// 3 gives 33.
		int percentageComplete = (int)(100.0f * wordsFound / gameRecord.words.length);
		
		String progressString = null;
		// A resignation takes priority over the stage. STAGE_STARTED reads as not started, and
		// every other stage shows the found count and percentage followed by a newline.
		if(gameRecord.gstate != null && gameRecord.gstate.equalsIgnoreCase("RESIGNED"))
		{
			progressString = getString(R.string.status_resigned);
			progressString = progressString.replace("{USERNAME}", getString(R.string.status_you));
		}
		else if(gameRecord.gameStage == Game.STAGE_STARTED)
		{
			progressString = getString(R.string.detail_progress_not_started);
		}
		else
		{
			progressString = getString(R.string.detail_progress_words_found);
			progressString = progressString.replace("{NUMBER}", Integer.toString(wordsFound));
			progressString = progressString.replace("{PERCENTAGE}", Integer.toString(percentageComplete)) + "\n";
		}
		return progressString;
    }
    
    /**
     * Hides the add-buddy icon and plays the coin sound.
     */
    public void hideBuddyButton()
    {
    	((ImageView)findViewById(R.id.button_buddy)).setVisibility(View.GONE);
    	soundManager.playSound(SoundManager.SFX_COIN_POPUP, getApplicationContext(), settings);
    }
    
    /**
     * Called when Facebook is available. The post button then fetches the user's first name before
     * opening the post dialog, and a publish that was waiting for new permissions continues here.
     */
    @Override
    protected void facebookFunctionsOn()
    {
    	Session session = Session.getActiveSession();
    	Button postButton = (Button)findViewById(R.id.button_post);
    	// The old listener is removed before the new one is attached, so only the Facebook flow
    	// answers the post button.
    	postButton.setOnClickListener(null);
		postButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
    		{
    			if(!isShowingDialog)
    			{
    				isShowingDialog = true;
    				
    				soundManager.playSound(SoundManager.SFX_BUTTON, getApplicationContext(), settings);
    				
    				// show waiting dialog
    				String[] metaData = {getString(R.string.fb_prepare)};
    				gameDialog = new GameDialog(GameDetail.this, GameDialog.LOADING, GameDialog.OWNER_GAME_DETAIL, metaData);
					gameDialog.show();

					// get author's username and construct strings including it
					facebookUsernameAcquired = false;
					final Session session = Session.getActiveSession();
					if(session != null && session.isOpened())
					{	
						Request request = Request.newMeRequest(session, new Request.GraphUserCallback()
						{
							@Override
							public void onCompleted(GraphUser user, Response response)
							{
								// A reply from a session that is no longer active is ignored. The
								// flag then stays false, and the reply is handled as a failure.
								if(session == Session.getActiveSession())
								{
									if(user != null)
									{
										facebookUsername = user.getFirstName();
										facebookUsernameAcquired = true;
									}
								}
								
								// A failed request or a missing first name turns the loading
								// dialog into an error prompt. Otherwise the strings are built and
								// the post dialog opens.
								if(!facebookUsernameAcquired || facebookUsername == null)
			    				{
			    					String[] metaData = {getString(R.string.request_error)};
									gameDialog.transitionDialog(GameDialog.GENERIC_CONFIRM, metaData);
			    				}
			    				else
			    				{
			    					gameDialog.cancel();
			    					prepareFacebookPostStrings();
			    			    	
			    			    	facebookPostDialog = new FacebookPostDialog(GameDetail.this);
				    				facebookPostDialog.show();
			    				}
							}
						});
						request.executeAsync();
					}
					else
					{
						metaData = new String[]{getString(R.string.request_error)};
						gameDialog.transitionDialog(GameDialog.GENERIC_CONFIRM, metaData);
					}
    			}
    		}
		});
		
	    // When a permission request returns with an updated token and a publish is pending, the
	    // pending flag is cleared and the post is published without checking permissions again.
	    if(pendingPublishReauthorization && session.getState().equals(SessionState.OPENED_TOKEN_UPDATED))
    	{
    		pendingPublishReauthorization = false;
    		publishStory(true);
    	}
    }
	
	/**
	 * Without publish permission, and unless told to assume it, this marks a publish as pending,
	 * requests the permission and returns; facebookFunctionsOn continues later. Otherwise it posts
	 * the prepared strings, link and picture to the user's feed.
	 */
	public void publishStory(final boolean assumePermissionSet)
	{
    	Session session = Session.getActiveSession();
		if(session != null)
		{
			List<String> permissions = session.getPermissions();
	        if(!assumePermissionSet && !isSubsetOf(PERMISSIONS, permissions))
	        {
	            pendingPublishReauthorization = true;
	            Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(this, PERMISSIONS);
	            session.requestNewPublishPermissions(newPermissionsRequest);
	            return;
	        }
	        else
	        {
	        	// Clears the pending flag when called with the permission assumed, so the same
	        	// grant cannot trigger a second post.
	        	if(assumePermissionSet) pendingPublishReauthorization = false;
	        	if(!isShowingDialog)
		    	{
	        		isShowingDialog = true;
	        		
	        		String[] metaData = {getString(R.string.fb_posting)};
					gameDialog = new GameDialog(GameDetail.this, GameDialog.LOADING, GameDialog.OWNER_GAME_DETAIL, metaData);
					gameDialog.show();
					
					Bundle postParams = new Bundle();
			        postParams.putString("name", facebookPostName);
			        postParams.putString("caption", facebookPostCaption);
			        postParams.putString("description", facebookPostDescription);
			        postParams.putString("link", FACEBOOK_POST_LINK);
			        postParams.putString("picture", FACEBOOK_POST_PICTURE);
	
			        Request.Callback callback = new Request.Callback()
			        {
						@Override
						public void onCompleted(Response response)
						{
							boolean postSuccess = false;
							try
							{
								response.getGraphObject().getInnerJSONObject().getString("id");
							}
							catch(Exception e) {}
							FacebookRequestError error = response.getError();
							// Success is decided only by the response carrying no error.
							if(error == null) postSuccess = true;
							
					        if(postSuccess)
					        {
					        	gameDialog.cancel();
					        	// On success, both the loading dialog and the post dialog close.
					        	facebookPostDialog.cancel();
					        	
					        	soundManager.playSound(SoundManager.SFX_COIN_POPUP, getApplicationContext(), settings);
								FlurryAgent.logEvent("fbPostGameResult");
					        }
					        else
					        {
					        	String[] metaData = {getString(R.string.request_error)};
								gameDialog.transitionDialog(GameDialog.GENERIC_CONFIRM, metaData);
					        }
						}
			        };
	
			        Request request = new Request(session, "me/feed", postParams, HttpMethod.POST, callback);
			        RequestAsyncTask task = new RequestAsyncTask(request);
			        task.execute();
		    	}
        	}
		}
	}
	
	/**
	 * Builds the post strings from the Facebook first name. Solo-style games use the list name,
	 * time and score. Multiplayer games report a tie, win or loss with the score.
	 */
	private void prepareFacebookPostStrings()
	{
		String name = facebookUsername;
		
		if(gameRecord.type.equalsIgnoreCase("SOLO") || gameRecord.type.equalsIgnoreCase("BROWSE") || gameRecord.type.equalsIgnoreCase("CUSTOM"))
		{
			String listName = gameRecord.listName;
			// A blank or missing list name uses the generic wording. Otherwise the trimmed list
			// name is put into the specific wording.
			if(listName == null || listName.trim().equalsIgnoreCase(""))
			{
				listName = getString(R.string.fb_list_name_generic);
			}
			else
			{
				listName = getString(R.string.fb_list_name_specific);
				listName = listName.replace("{LIST}", gameRecord.listName.trim());
			}
			
			facebookPostName = getString(R.string.fb_complete);
			facebookPostName = facebookPostName.replace("{NAME}", name);
			facebookPostName = facebookPostName.replace("{LIST}", listName);
			
			facebookPostCaption = getString(R.string.fb_complete_caption);
			facebookPostCaption = facebookPostCaption.replace("{TIME}", GameSurface.formatTime(gameRecord.time));
			facebookPostCaption = facebookPostCaption.replace("{SCORE}", Integer.toString(gameRecord.score));
		}
		
		if(gameRecord.gstate != null && (gameRecord.type.equalsIgnoreCase("RANDOM") || gameRecord.type.equalsIgnoreCase("INVITE")))
		{
			String opponentName = MainMenu.getOpponentName(gameRecord, registrationInfo.userId);
			
			int[] scores = {0, 0};
			for(int i = 0; i < gameRecord.roundScores.length; i++)
			{
				// Even indexes add to the uid1 side and odd indexes to the uid2 side. For example,
				// rounds 30/20, 25/35 and 40/10 give 95 against 65, so the difference is 30.
				scores[i % 2] += Integer.valueOf(gameRecord.roundScores[i]);
			}
			
			String scoreDifference = Integer.toString(Math.abs(scores[0] - scores[1]));
			
			String scoreString;
			// Turn 0 is treated as a tie. A turn matching this user's side is treated as a win,
			// and any other turn as a loss.
			if(gameRecord.turn == 0)
			{
				facebookPostName = getString(R.string.fb_tie);
				facebookPostCaption = getString(R.string.fb_tie_caption);
				scoreString = Integer.toString(scores[0]) + "-" + Integer.toString(scores[1]);
			}
			else if((gameRecord.turn == 1 && registrationInfo.userId == gameRecord.uid1) || (gameRecord.turn == 2 && registrationInfo.userId == gameRecord.uid2))
			{
				facebookPostName = getString(R.string.fb_win);
				facebookPostCaption = getString(R.string.fb_win_caption);
				// A win puts the higher total first ("95-65"), and a loss puts the lower total
				// first ("65-95").
				scoreString = Integer.toString(Math.max(scores[0], scores[1])) + "-" + Integer.toString(Math.min(scores[0], scores[1]));
			}
			else
			{
				facebookPostName = getString(R.string.fb_lose);
				facebookPostCaption = getString(R.string.fb_lose_caption);
				scoreString = Integer.toString(Math.min(scores[0], scores[1])) + "-" + Integer.toString(Math.max(scores[0], scores[1]));
			}
			facebookPostName = facebookPostName.replace("{NAME}", name);
			facebookPostName = facebookPostName.replace("{OPPONENT}", opponentName);
			
			facebookPostCaption = facebookPostCaption.replace("{DIFFERENCE}", scoreDifference);
			facebookPostCaption = facebookPostCaption.replace("{SCORE}", scoreString);
		}
		
		// The default description is filled with both the Facebook first name and the game
		// username.
		facebookPostDescriptionDefault = getString(R.string.fb_description_default);
		facebookPostDescriptionDefault = facebookPostDescriptionDefault.replace("{NAME}", name);
		facebookPostDescriptionDefault = facebookPostDescriptionDefault.replace("{USERNAME}", registrationInfo.username);
	}
    
	/**
	 * Called when Facebook is not available. The post button then opens a dialog asking the user
	 * to log in instead of posting.
	 */
	@Override
	protected void facebookFunctionsOff()
	{
		Button postButton = (Button)findViewById(R.id.button_post);
    	postButton.setOnClickListener(null);
		postButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
    		{
    			if(!isShowingDialog)
    			{
    				isShowingDialog = true;
    				
    				soundManager.playSound(SoundManager.SFX_BUTTON, getApplicationContext(), settings);
    				
    				String[] metaData = {getString(R.string.fb_post_login_required)};
    				gameDialog = new GameDialog(GameDetail.this, GameDialog.CONFIRM_FACEBOOK_LOGIN, GameDialog.OWNER_GAME_DETAIL, metaData);
    				gameDialog.show();
    			}
    		}
		});
	}
	
	/**
	 * Returns true when every element of subset is in superset. An empty subset gives true.
	 */
	private boolean isSubsetOf(Collection<String> subset, Collection<String> superset)
	{
	    for(String string : subset)
	    {
	        if(!superset.contains(string))
	        {
	            return false;
	        }
	    }
	    return true;
	}
	
	/**
	 * Removes typefaces, text, backgrounds, images and listeners from this screen's views, then
	 * sets gameRecord to null. The parent's teardown runs last.
	 */
	@Override
	public void destroyViews()
    {
    	int[] TVs = {R.id.detail_subtitle, R.id.detail_meta, R.id.detail_description, R.id.detail_section_progress, R.id.detail_progress, R.id.detail_section_sharing, R.id.detail_sharing, R.id.detail_user_1, R.id.detail_user_2, R.id.detail_score_1_1, R.id.detail_score_round_1, R.id.detail_score_2_1, R.id.detail_score_1_2, R.id.detail_score_round_2, R.id.detail_score_2_2, R.id.detail_score_1_3, R.id.detail_score_round_3, R.id.detail_score_2_3, R.id.detail_score_total_1, R.id.detail_score_total, R.id.detail_score_total_2};
    	for(int i = 0; i < TVs.length; i++)
    	{
    		TextView TV = (TextView)findViewById(TVs[i]);
    		TV.setTypeface(null);
    		TV.setText(null);
    	}
    	
    	int[] BTs = {R.id.button_play, R.id.button_share, R.id.button_post};
    	for(int i = 0; i < BTs.length; i++)
    	{
    		Button BT = (Button)findViewById(BTs[i]);
    		// The drawable's callback is detached before the background is removed, so the
    		// drawable no longer refers to the view.
    		if(BT.getBackground() != null) BT.getBackground().setCallback(null);
    		BT.setBackgroundResource(0);
    		BT.setTypeface(null);
    		BT.setText(null);
    		BT.setOnClickListener(null);
    	}
    	
    	ImageView IV = (ImageView)findViewById(R.id.button_resign);
    	if(IV.getDrawable() != null) IV.getDrawable().setCallback(null);
    	IV.setImageResource(0);
    	IV.setOnClickListener(null);
    	
    	ImageView IV1 = (ImageView)findViewById(R.id.button_buddy);
    	if(IV1.getDrawable() != null) IV1.getDrawable().setCallback(null);
    	IV1.setImageResource(0);
    	IV1.setOnClickListener(null);
    	
    	ImageView IV2 = (ImageView)findViewById(R.id.button_chat);
    	if(IV2.getDrawable() != null) IV2.getDrawable().setCallback(null);
    	IV2.setImageResource(0);
    	IV2.setOnClickListener(null);
    	
    	LinearLayout LL = (LinearLayout)findViewById(R.id.detail_match_progress);
    	if(LL.getBackground() != null) LL.getBackground().setCallback(null);
    	LL.setBackgroundResource(0);
    	
    	RelativeLayout RL = (RelativeLayout)findViewById(R.id.menu_root);
    	if(RL.getBackground() != null) RL.getBackground().setCallback(null);
    	RL.setBackgroundResource(0);
    	
    	ImageView IV3 = (ImageView)findViewById(R.id.menu_title);
    	if(IV3.getDrawable() != null) IV3.getDrawable().setCallback(null);
    	IV3.setImageResource(0);
    	
    	gameRecord = null;
    	
    	super.destroyViews();
    }
}
