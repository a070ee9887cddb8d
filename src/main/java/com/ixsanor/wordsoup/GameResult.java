/*
 * Shows the result screen after a play: a scrollable word list with points per word, a one-column
 * or two-player score area, and a mini board whose highlight follows the word at the scroll
 * position. For RANDOM and INVITE games, setupViews first calls sendMove, which updates and saves
 * the stored GameRecord (round score, found words, turn, round index, winner) and then sends the
 * move on a background thread, queueing a retry when a server step fails. A proxy GameRecord for
 * the round to show is then parsed from the updated data string, and updateStatistics bumps award
 * counters in settings. Leaving through the done button or back key goes through attemptAdDisplay,
 * which either shows a fetched fullscreen ad, whose dismissal or clickthrough moves on, or goes
 * straight to GameDetail. Game state and settings are loaded and saved with MainMenu.lock passed
 * in, and every write here happens inside a synchronized block on it.
 */
package com.ixsanor.wordsoup;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.greystripe.sdk.GSAd;
import com.greystripe.sdk.GSAdErrorCode;
import com.greystripe.sdk.GSAdListener;
import com.greystripe.sdk.GSFullscreenAd;

public class GameResult extends GenericMenu
{
	/**
	 * The word list gets SPINNER_ITEMS_SHOWN - 1 blank rows after the last word so the scroll
	 * range reaches the last word's row.
	 */
	public static final int SPINNER_ITEMS_SHOWN = 4;
	/**
	 * Row height and text size are in design units and are converted to pixels with Game.toPx in
	 * setupViews.
	 */
	public static final float SPINNER_ITEM_HEIGHT = 39;
	public static final float SPINNER_ITEM_TEXT_SIZE = 22;
	public static final int SPINNER_ITEM_TEXT_COLOR = Color.BLACK;
	
	/**
	 * gameRecord is the stored game; gameRecordToDisplay is the same object for single-player
	 * types and a separately parsed proxy for RANDOM and INVITE, so the round shown can differ
	 * from the stored one.
	 */
	public GameRecord gameRecord;
	public GameRecord gameRecordToDisplay;
	public Typeface miniBoardFont;

	/**
	 * Finger Y at ACTION_DOWN and the scroll offset the current drag started from; a drag scrolls
	 * to scrollPositionY minus the finger's travel.
	 */
	private int scrollTouchPositionY;
	private int scrollPositionY;
	
	/**
	 * When false, that player's per-word points, speed bonus and total show as "-".
	 */
	private boolean showScore1;
	private boolean showScore2;
	/**
	 * Points of the found words in the shown round; subtracting them from the stored round score
	 * gives the speed bonus.
	 */
	private int wordsOnlyScore1;
	private int wordsOnlyScore2;
	/**
	 * Last highlighted word index, so the spinner sound plays only when the highlighted word
	 * changes.
	 */
	private int lastWordIndex = 0;
	
	/**
	 * Only the multiplayer scoring reads this; single-player types leave it at 0.
	 */
	private int roundIndexToDisplay;
	
	/**
	 * Set from the intent in setupViews; when true no move is sent, no ad is shown and the
	 * per-game counters are skipped.
	 */
	private boolean viewingPreviousRound;
	
	/**
	 * Stays null when the ad condition in onCreate is false, which attemptAdDisplay checks before
	 * using it.
	 */
	private GSFullscreenAd fullscreenAd;
	private GSAdListener fullscreenAdListener;
	
	// ----- LIFECYCLE ----- //
	
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState, R.layout.game_result);    
    	
        // The ad is fetched up front so it may be ready by the time the player leaves.
        if( viewingPreviousRound == false && settings != null && settings.showAds == true )
        {
	        fullscreenAd = new GSFullscreenAd( this, "YOUR_GREYSTRIPE_APP_ID" );

	        // Clickthrough and dismissal both move on to GameDetail, because displaying the ad
	        // takes the place of that step in attemptAdDisplay.
	        fullscreenAdListener = new GSAdListener()
	        {
				@Override
				public void onAdClickthrough( GSAd fullscreenAd )
				{
					goToGameDetail();
				}

				@Override
				public void onAdDismissal( GSAd fullscreenAd )
				{
					goToGameDetail();
				}

				@Override
				public void onFailedToFetchAd( GSAd fullscreenAd, GSAdErrorCode errorCode )
				{
					// A failed fetch only logs; leaving then relies on the isAdReady check in
					// attemptAdDisplay.
					FlurryAgent.logEvent( "GSadRequestFail" );
				}

				@Override
				public void onFetchedAd( GSAd fullscreenAd )
				{
					FlurryAgent.logEvent( "GSadRequestSucceed" );
				}
	        };

        	// The listener is added before fetch so the fetch callbacks reach it.
        	fullscreenAd.addListener( fullscreenAdListener );
        	fullscreenAd.fetch();
        	
        	FlurryAgent.logEvent( "GSadRequest" );
        }
    }

    // ----- VIEWS ----- //
    
    @Override
    public void setupViews()
    {
    	super.setupViews();

    	//@formatter:off
    	long gid;
    	GameState gameState;

    	// The game id comes from the launching intent, defaulting to 0, and keys the freshly
    	// loaded games map.
    	gid					     			= getIntent().getLongExtra( "gid", 0 );
    	gameState						= MainMenu.loadGameState( MainMenu.lock, getApplicationContext() );
    	gameRecord 						= gameState.games.get( gid );
    	viewingPreviousRound 			= getIntent().getBooleanExtra( "viewingPreviousRound", false );
    	// Defaults kept by single-player types: the stored record is shown as is, both score
    	// columns visible, round 0.
    	gameRecordToDisplay				= gameRecord;
    	showScore2						= true;
    	showScore1						= true;
    	wordsOnlyScore2					= 0;
    	wordsOnlyScore1					= 0;
    	roundIndexToDisplay				= 0;
    	//@formatter:on

    	/*
    	 * If the game is a multiplayer game and the user has not viewed the round results, send move.
    	 * Calculate the index of the last roundIndex to display. If the current player is player 2, then
    	 * it's the old roundIndex. If the current player is player 1 and the game state is ready,
    	 * then the last roundIndex is the old roundIndex. If the game is over, then it's the
    	 * 3rd roundIndex.
    	 * 
    	 * Then use proxy gameRecords to calculate and fill in the mini-board results for the
    	 * previously played round.
    	 */

        // Message 0 from the send thread closes the "sending move" dialog once the network work
        // has finished. The handler exists before sendMove starts that thread.
        handler = new Handler()
    	{
			@Override
			public void handleMessage( Message msg )
			{
				if( msg.what == 0 )
				{
					gameDialog.cancel();
				}
			}
    	};
    	
    	// sendMove runs synchronously up to starting its thread, so gameRecord already holds the
    	// new turn, round index and data when the lines below read them.
    	if( gameRecord.type.equalsIgnoreCase( "RANDOM" ) == true || gameRecord.type.equalsIgnoreCase( "INVITE" ) == true )
    	{
        	if( viewingPreviousRound == false )
        	{        	
        		sendMove();
        	}
        	else
        	{
        		// User is viewing the previous round. Save flag
        		
        		synchronized( MainMenu.lock )
        		{
	        		// Viewing a previous round sends nothing; it only records that the round was
	        		// seen and saves the record.
	        		gameRecord.hasViewedPreviousRound = true;
	        		gameState.games.put( gameRecord.gameId, gameRecord );
	        		MainMenu.saveGameState( MainMenu.lock, getApplicationContext(), gameState );
        		}
        	}

    		// Example: player 1 finishing round 1 makes sendMove set turn 2 and roundIndex 2, so
    		// turn 2 steps the shown round back to 1.
    		roundIndexToDisplay = gameRecord.roundIndex;
    		
    		if( gameRecord.turn == 2 )
    			roundIndexToDisplay--;
        	
        	// When player 1 is next in a READY game, player 1's column is hidden.
        	if( gameRecord.turn == 1 && gameRecord.gstate != null && gameRecord.gstate.equalsIgnoreCase( "READY" ) == true )
        		showScore1 = false;

        	// A finished game shows round 3 with both columns, overriding the cases above.
        	if( gameRecord.gstate != null && gameRecord.gstate.equalsIgnoreCase( "OVER" ) == true )
        	{
        		roundIndexToDisplay = 3;
        		showScore1 = true;
        	}
        	
        	// The proxy gets gameRecord's data with its first character replaced by the round
        	// digit, e.g. round 2 puts "2" in front of data.substring(1), and is then parsed,
        	// leaving gameRecord itself unchanged.
        	gameRecordToDisplay = new GameRecord();
        	gameRecordToDisplay.gstate = "READY";
        	gameRecordToDisplay.data   = Integer.toString( roundIndexToDisplay ) + gameRecord.data.substring(1);
        	
        	GameCreator.fromMultiplayerDataString( gameRecordToDisplay );
    	}

    	// Font for the word rows, loaded from the asset path named in a string resource.
    	miniBoardFont = Typeface.createFromAsset( getApplicationContext().getAssets(), getString(R.string.mini_board_font) );

    	//@formatter:off
		int textIds[]	   	 	= new int[]{R.id.result_user_1, R.id.result_user_2, R.id.result_speed_bonus_label,
							R.id.result_speed_bonus_1, R.id.result_speed_bonus_2, R.id.result_score_label_multi,
    						R.id.result_score_1_multi, R.id.result_score_2_multi, R.id.result_word_found_label,
    						R.id.result_points_label, R.id.result_time_label,
    						R.id.result_time, R.id.result_score_label_single, R.id.result_score_single};	
		int buttonIds[]	    	= new int[]{R.id.button_done};    	
		//@formatter:on
		
    	RelativeLayout layout = (RelativeLayout) findViewById( R.id.menu_root );
    	setupElements( layout, null, null, null, textIds, buttonIds, null, null );
    	
    	LinearLayout userContainer 			= (LinearLayout) findViewById( R.id.result_user_container );
    	LinearLayout speedBonusContainer	= (LinearLayout) findViewById( R.id.result_speed_container );
    	LinearLayout scoreMultiContainer	= (LinearLayout) findViewById( R.id.result_score_container_multi );
    	
    	LinearLayout singleLabelContainer	= (LinearLayout) findViewById( R.id.result_single_label_container );
    	LinearLayout scoreSingleContainer 	= (LinearLayout) findViewById( R.id.result_score_container_single );
    	LinearLayout timeContainer 			= (LinearLayout) findViewById( R.id.result_time_container );
    	    	
    	int layoutId;
    	// SOLO, BROWSE and CUSTOM get the one-column rows plus time and score; every other type
    	// gets the two-column rows.
    	if( gameRecord.type.equalsIgnoreCase( "SOLO" ) == true || gameRecord.type.equalsIgnoreCase( "BROWSE" ) == true ||
    		gameRecord.type.equalsIgnoreCase( "CUSTOM" ) == true )
    	{
    		layoutId = R.layout.word_spinner_item_single;
    		singleLabelContainer.setVisibility( View.VISIBLE );
    		scoreSingleContainer.setVisibility( View.VISIBLE );
    		timeContainer.setVisibility( View.VISIBLE );
    		
    		TextView time = (TextView) findViewById( R.id.result_time );
    		TextView score = (TextView) findViewById( R.id.result_score_single );
    		
    		// Single-player time and score come from gameRecord directly.
    		time.setText( GameSurface.formatTime( gameRecord.time ) );
    		score.setText( Integer.toString( gameRecord.score ) );
    	}
    	else
    	{
    		layoutId = R.layout.word_spinner_item_multi;
    		userContainer.setVisibility( View.VISIBLE );
    		speedBonusContainer.setVisibility( View.VISIBLE );
    		scoreMultiContainer.setVisibility( View.VISIBLE );
    	}
    	
    	LinearLayout wordSpinnerContainer = (LinearLayout) findViewById( R.id.word_spinner_container );
    	
    	// final so the touch listener can use it; it is also the unit for turning scroll offsets
    	// into word indices.
    	final int wordSpinnerItemHeight = Game.toPx( SPINNER_ITEM_HEIGHT, Game.HEIGHT, screenWidth, screenHeight );
    	float wordSpinnerItemTextSize = Game.toPx( SPINNER_ITEM_TEXT_SIZE, Game.HEIGHT, screenWidth, screenHeight );

    	// Example: 10 words with SPINNER_ITEMS_SHOWN 4 inflates 13 rows, rows 10 to 12 blank, so
    	// scrollY can reach row 9, which selects the last word.
    	for( int i = 0; i < gameRecordToDisplay.words.length + SPINNER_ITEMS_SHOWN - 1; i++ )      	
    	{
    		//@formatter:off
    		LinearLayout   container = (LinearLayout) inflater.inflate( layoutId, null );
    		TextView 	   			  word 	     = (TextView) container.findViewById( R.id.spinner_item_word );
    		TextView 	   			  score1     = (TextView) container.findViewById( R.id.spinner_item_score_1 );
    		TextView 	   			  score2     = (TextView) container.findViewById( R.id.spinner_item_score_2 );
    		//@formatter:on
    		
			if( i < gameRecordToDisplay.words.length )
			{
				word.setTypeface( miniBoardFont );
				word.setTextColor( SPINNER_ITEM_TEXT_COLOR );
				word.setTextSize( TypedValue.COMPLEX_UNIT_PX, wordSpinnerItemTextSize );
				word.setText( gameRecordToDisplay.words[i] );
				
				// Points depend on the word alone, so a word is worth the same to both players.
				int wordPoints = Game.getWordPoints( gameRecordToDisplay.words[i] );
				
	    		if( layoutId == R.layout.word_spinner_item_single )
				{
					score1.setTypeface( miniBoardFont );
					score1.setTextColor( SPINNER_ITEM_TEXT_COLOR );
					score1.setTextSize( TypedValue.COMPLEX_UNIT_PX, wordSpinnerItemTextSize );
					score1.setText( Integer.toString( wordPoints ) );					
				}
				
				if( layoutId == R.layout.word_spinner_item_multi )
				{
					score1.setTypeface( miniBoardFont );
					score1.setTextColor( SPINNER_ITEM_TEXT_COLOR );
					score1.setTextSize( TypedValue.COMPLEX_UNIT_PX, wordSpinnerItemTextSize );
					// Each column starts at "-" and shows points only if its player found the word
					// and the column is visible; found1 and found2 are indexed like words.
					score1.setText( "-" );
					
					score2.setTypeface( miniBoardFont );
					score2.setTextColor( SPINNER_ITEM_TEXT_COLOR );
					score2.setTextSize( TypedValue.COMPLEX_UNIT_PX, wordSpinnerItemTextSize );
					score2.setText( "-" );
					
					if( showScore1 == true && gameRecordToDisplay.found1[i] == true )
					{
						score1.setText( Integer.toString( wordPoints ) );
						
						// Only shown points are summed, so a hidden column keeps its sum at 0 and
						// its bonus is hidden as well.
						wordsOnlyScore1 += wordPoints;
					}
					
					if( showScore2 == true && gameRecordToDisplay.found2[i] == true )
					{
						score2.setText( Integer.toString( wordPoints ) );

						wordsOnlyScore2 += wordPoints;
					}
				}
			}
			
			wordSpinnerContainer.addView( container, i );
	    	// The height is set after addView, once the container has given the row layout params.
	    	container.getLayoutParams().height = wordSpinnerItemHeight;
		}

    	if( gameRecord.type.equalsIgnoreCase( "RANDOM" ) == true || gameRecord.type.equalsIgnoreCase( "INVITE" ) == true )
    	{
	    	// ----- SCORING ----- //    	
	    	
	    	TextView username1		 	  = (TextView) findViewById( R.id.result_user_1 );
	    	TextView username2		 	  = (TextView) findViewById( R.id.result_user_2 );
	    	TextView speedBonus1	 	  = (TextView) findViewById( R.id.result_speed_bonus_1 );
	    	TextView speedBonus2	 	  = (TextView) findViewById( R.id.result_speed_bonus_2 );
	    	TextView totalScore1	 	  = (TextView) findViewById( R.id.result_score_1_multi );
	    	TextView totalScore2	 	  = (TextView) findViewById( R.id.result_score_2_multi );
	    	
	    	username1.setText( gameRecord.username1 );
	    	username2.setText( gameRecord.username2 );
	    	
	    	// Scores come from the proxy's roundScores for the shown round.
	    	int score1 = getUserScore( roundIndexToDisplay, 1 );
	    	int score2 = getUserScore( roundIndexToDisplay, 2 );
	    	
	    	// Stored round scores already include the speed bonus: a stored 45 with 38 points from
	    	// words shows a bonus of 7.
	    	int speedBonus1Value = score1 - wordsOnlyScore1;
	    	int speedBonus2Value = score2 - wordsOnlyScore2;
	    	
	    	speedBonus1.setText( showScore1 == true ? Integer.toString( speedBonus1Value ) : "-" );
	    	speedBonus2.setText( showScore2 == true ? Integer.toString( speedBonus2Value ) : "-" );

	    	totalScore1.setText( showScore1 == true ? Integer.toString( score1 ) : "-" );
	    	totalScore2.setText( showScore2 == true ? Integer.toString( score2 ) : "-" );
    	}
    	
    	// ----- MINI-BOARD ----- //  
    	
    	final MiniBoard miniBoard = new MiniBoard( this, 0 );
    	
    	LinearLayout container = (LinearLayout) findViewById( R.id.mini_board_container );
    	container.addView( miniBoard );
    		    	
    	scrollTouchPositionY = 0;
    	scrollPositionY = 0;
    	
    	//@formatter:off
		final ScrollView scroller = (ScrollView) findViewById( R.id.scroller );
        // The listener scrolls the view itself and returns true, consuming each event so the
        // ScrollView's own drag and fling do not run.
        scroller.setOnTouchListener( new View.OnTouchListener()
        {
            @Override
            public boolean onTouch( View v, MotionEvent event )
            {
            	if( event.getAction() == MotionEvent.ACTION_DOWN )
            	{
            		scrollTouchPositionY = (int) event.getY();
            	}
            	else if( event.getAction() == MotionEvent.ACTION_UP )
            	{
            		scrollPositionY = scroller.getScrollY();
            		
            		snapScroll( wordSpinnerItemHeight );
            	}
            	else if( event.getAction() == MotionEvent.ACTION_MOVE )
            	{
            		// Dragging down by dt pixels moves toward the top: from offset 200, a 30-pixel
            		// drag down scrolls to 170.
            		int dt = (int)(event.getY()) - scrollTouchPositionY;
                	
            		scroller.scrollTo( 0, scrollPositionY - dt );
            	}

            	int wordIndex;
            	
            	//@formatter:on

        		wordIndex = ( scroller.getScrollY() + ( wordSpinnerItemHeight / 2 ) ) / wordSpinnerItemHeight;
        		
        		miniBoard.setHiliteIndices( wordIndex );
        		miniBoard.postInvalidate();
    			
        		// The sound plays once per change of highlighted word, not per touch event.
        		if( lastWordIndex != wordIndex )
        		{
            		soundManager.playSound( SoundManager.SFX_SPINNER, getApplicationContext(), settings );
        			
            		lastWordIndex = wordIndex;
        		}
            	
            	return true;
            }
        });  
    	
		Button done = (Button) findViewById( R.id.button_done );
		done.setOnClickListener( new View.OnClickListener()  
        {  
            @Override  
            public void onClick( View v )  
            {
                soundManager.playSound( SoundManager.SFX_BUTTON, getApplicationContext(), settings );              
                
            	// Leaving goes through the ad path, which finishes the activity either at once or
            	// after the ad is dismissed or clicked.
            	attemptAdDisplay();
            }  
        });

        // ----- STATISTICS ----- //
		
    	updateStatistics();
    	
    	RelativeLayout menu_root = (RelativeLayout) findViewById( R.id.menu_root );
    	setSampledBitmap( menu_root, SAMPLED_RELATIVE_LAYOUT, R.drawable.menu_bg );
	}
	
    // ----- SEND MOVE ----- //  
    
	private void sendMove()
	{
		// ----- LOCAL GAME RECORD UPDATE ----- //
		
		synchronized( MainMenu.lock )
		{
			// Speed bonus is the remaining time in whole seconds rounded up: 12,345 ms gives 12 +
			// 1 = 13, 12,000 ms gives 12, and 0 gives 0.
			int speedBonus = gameRecord.time / 1000;
			
			if( gameRecord.time != 0 && gameRecord.time % 1000 > 0 )
			{
				speedBonus++;
			}
	
			// Player 1 writes slot (roundIndex-1)*2 and player 2 the slot after it, the layout
			// getUserScore reads; only player 1's move advances roundIndex, and each move passes
			// the turn.
			if( gameRecord.turn == 1 )
			{
				gameRecord.roundScores[ (gameRecord.roundIndex-1)*2 + 0 ] = Integer.toString( gameRecord.score + speedBonus );
				// found1 and found2 take the reference to this play's found array.
				gameRecord.found1 = gameRecord.found;
				gameRecord.turn = 2;
				gameRecord.roundIndex++;
			}
			else if( gameRecord.turn == 2 )
			{
				gameRecord.roundScores[ (gameRecord.roundIndex-1)*2 + 1 ] = Integer.toString( gameRecord.score + speedBonus );
				gameRecord.found2 = gameRecord.found;
				gameRecord.turn = 1;
			}
			
			// ----- WINNER DETERMINATION ----- //
	    	
	    	if( gameRecord.roundIndex == 4 )
	    	{
	    		int matchScore1 = getUserScore(1, 1) + getUserScore(2, 1) + getUserScore(3, 1);
	    		int matchScore2 = getUserScore(1, 2) + getUserScore(2, 2) + getUserScore(3, 2);
		
	    		if( matchScore1 > matchScore2 )
	    		{
	    			gameRecord.turn = 1;
	    		}
	    	
	    		if( matchScore2 > matchScore1 )
	    		{
	    			gameRecord.turn = 2;
	    		}
		
	    		if( matchScore1 == matchScore2 )
	    		{
	    			gameRecord.turn = 0; 
	    		}
	    		
	    		gameRecord.gstate = "OVER";
	    	}
		
	    	// The record is serialized with a flag for whether the local user is player 1, then
	    	// parsed back so its fields match the string that is saved and sent.
	    	gameRecord.data = GameCreator.toMultiplayerDataString( gameRecord, (gameRecord.uid1 == registrationInfo.userId) ? true : false );
	    	GameCreator.fromMultiplayerDataString( gameRecord );
	    	
	    	// A fresh load under the lock keeps other games' latest state when this record is put
	    	// back.
	    	GameState gameState = MainMenu.loadGameState( MainMenu.lock, getApplicationContext() );
	    	
	    	gameState.games.put( gameRecord.gameId, gameRecord );
	    	
	    	MainMenu.saveGameState( MainMenu.lock, getApplicationContext(), gameState );
		}
    	
    	// ----- SENDING MOVE TO SERVER ----- //
    	
    	String[] text = new String[]
    	{
    		getString( R.string.result_sending_move ),
    	};
    	
    	// The dialog is shown before the thread starts, and it is closed through handler message
    	// 0, which the thread sends at its end.
    	gameDialog = new GameDialog( this, GameDialog.LOADING, GameDialog.OWNER_GAME_RESULT, text );
    	gameDialog.show();
    	
        Thread sendMoveThread = new Thread()
        {
			@Override
			public void run()
			{
				// The network calls run without MainMenu.lock, so the statistics update on the UI
				// thread does not wait for them; the lock is taken only to queue a failed step.
				boolean addToTurnRetryQueue = false;
				boolean addToTurnAckRetryQueue = false;
				
				long dataAck = 0;
				boolean isGameOver = false;
				int winner = 0;
				
				try
				{
					// Game-over flag and winner are captured first, and the same values go into
					// whichever retry entry is queued.
					isGameOver = gameRecord.gstate.equalsIgnoreCase( "OVER" ) ? true : false;
					winner = gameRecord.turn;
					
					String result = GummiNetwork.turn( gameRecord.gameId, registrationInfo.userId, gameRecord.data );
					
					if( result != null && result.startsWith( "GG_OK" ) == true )
					{
						// On GG_OK the reply is split into two tokens, the second being the
						// acknowledgement number passed to turnAck.
						String[] tokens = GummiNetwork.parseResult( result, 2 );
						
						if( tokens != null )
						{
							dataAck = Long.parseLong( tokens[1] );
							result = GummiNetwork.turnAck( gameRecord.gameId, registrationInfo.userId, dataAck,
														   isGameOver ? "yes" : "no", winner, "no" );
							
							// GG_IGNORE and GG_GAME_NOT_FOUND count as done too; only other
							// replies or null queue an acknowledgement retry.
							if( result != null && ( result.startsWith( "GG_OK" ) == true || result.startsWith( "GG_IGNORE" ) == true ||
								result.startsWith( "GG_GAME_NOT_FOUND" ) == true ) )
							{
								// turnAck was successfully sent
							}
							else
							{
								addToTurnAckRetryQueue = true;
							}
						}
						else
						{
							// A failed or unparsable turn reply queues the whole move, data
							// included, instead of the acknowledgement, so at most one queue gets
							// an entry.
							addToTurnRetryQueue = true;
						}
					}
					else
					{
						addToTurnRetryQueue = true;
					}
					
					synchronized( MainMenu.lock )
					{
						// The state is reloaded under the lock before appending, so records saved
						// since sendMove's own save are not lost.
						GameState gameState = MainMenu.loadGameState( MainMenu.lock, getApplicationContext() );
						
						if( addToTurnRetryQueue == true )
						{
							TurnAttempt turnAttempt = new TurnAttempt();
							turnAttempt.gameId = gameRecord.gameId;
							turnAttempt.userId = registrationInfo.userId;
							turnAttempt.data = gameRecord.data;
							turnAttempt.isGameOver = isGameOver;
							turnAttempt.winner = winner;
							turnAttempt.isResign = false;
							gameState.turnRetryQueue.add( turnAttempt );
							
							MainMenu.saveGameState( MainMenu.lock, getApplicationContext(), gameState );
						}
						
						if( addToTurnAckRetryQueue == true )
						{
							TurnAckAttempt turnAckAttempt = new TurnAckAttempt();
							turnAckAttempt.gameId = gameRecord.gameId;
							turnAckAttempt.userId = registrationInfo.userId;
							turnAckAttempt.dataAck = dataAck;
							turnAckAttempt.isGameOver = isGameOver;
							turnAckAttempt.winner = winner;
							turnAckAttempt.isResign = false;
							gameState.turnAckRetryQueue.add( turnAckAttempt );
							
							MainMenu.saveGameState( MainMenu.lock, getApplicationContext(), gameState );
						}
					}
				}        	
				catch( Exception e )
				{			
				}
				
				// Sent whatever happened above, so the sending dialog always closes.
				handler.sendEmptyMessage( 0 );
			}
        };

        sendMoveThread.start();
	}
	
    // ----- STATISTICS ----- //  
    
	private void updateStatistics()
	{
		synchronized( MainMenu.lock )
		{
			// Sync saving is held off while counters change and is turned back on at the end only
			// for the types named there.
			SynchService.disableSave();
			
			if( viewingPreviousRound == false )
			{
				// Awards fire on exact counts, which a counter rising by one passes once.
				AwardsMenu.incrementStat( settings, "numPlayed" );
				
				long numPlayed = AwardsMenu.getStatistic( settings, "numPlayed" );
				
				if( numPlayed == 1 )
					AwardsMenu.addAward( settings, "numPlayed1" );
				
				if( numPlayed == 50 )
					AwardsMenu.addAward( settings, "numPlayed50" );
				
				if( numPlayed == 250 )
					AwardsMenu.addAward( settings, "numPlayed250" );
				
				// Single Game Statistics
				
				if( gameRecord.type.equalsIgnoreCase( "SOLO" ) == true || gameRecord.type.equalsIgnoreCase( "BROWSE" ) == true )
				{
					// The thresholds nest: 90,000 ms counts toward speed10m, speed5m and speed2m,
					// while 400,000 ms counts only toward speed10m.
					if( gameRecord.time < 10 * 60 * 1000 )
					{
						AwardsMenu.incrementStat( settings, "speed10m" );
					}
					
					if( gameRecord.time < 5 * 60 * 1000 )
					{
						AwardsMenu.incrementStat( settings, "speed5m" );
					}
					
					if( gameRecord.time < 2 * 60 * 1000 )
					{
						AwardsMenu.incrementStat( settings, "speed2m" );
					}
					
					// These checks read the current counters, whether or not this game changed
					// them.
					if( AwardsMenu.getStatistic( settings, "speed10m" ) == 1 )
					{
						AwardsMenu.addAward( settings, "speed10m" );
					}
	
					if( AwardsMenu.getStatistic( settings, "speed5m" ) == 25 )
					{
						AwardsMenu.addAward( settings, "speed5m" );
					}
	
					if( AwardsMenu.getStatistic( settings, "speed2m" ) == 50 )
					{
						AwardsMenu.addAward( settings, "speed2m" );
					}
					
				}
	
				// Multiplayer Game Sent - Speed Component
	
				if( gameRecord.type.equalsIgnoreCase( "RANDOM" ) == true || gameRecord.type.equalsIgnoreCase( "INVITE" ) == true )
				{
					// Same rounded-up bonus as sendMove: score 190 with 7,500 ms left gives 190 +
					// 8 = 198, counting toward score100 only.
					int speedBonus = gameRecord.time / 1000;
					
					if( gameRecord.time != 0 && gameRecord.time % 1000 > 0 )
					{
						speedBonus++;
					}
					
					int score = gameRecord.score + speedBonus;
					
					// Multiplayer Statistics
	
					if( score > 100 )
					{
						AwardsMenu.incrementStat( settings, "score100" );
					}
					
					if( score > 200 )
					{
						AwardsMenu.incrementStat( settings, "score200" );
					}
					
					if( score > 250 )
					{
						AwardsMenu.incrementStat( settings, "score250" );
					}
					
					if( AwardsMenu.getStatistic( settings, "score100" ) == 1 )
					{
						AwardsMenu.addAward( settings, "score100" );
					}
	
					if( AwardsMenu.getStatistic( settings, "score200" ) == 25 )
					{
						AwardsMenu.addAward( settings, "score200" );
					}
	
					if( AwardsMenu.getStatistic( settings, "score250" ) == 50 )
					{
						AwardsMenu.addAward( settings, "score250" );
					}  
				}
				
				// Awards
	
				if( gameRecord.numPowerUps > 0 )
				{
					if( gameRecord.numPowerUps >= 1 )
					{
						int value = gameRecord.powerUps[0];
	
						if( value == Game.POWER_UP_TIME || value == Game.POWER_UP_TIME_USED )
						{
							AwardsMenu.incrementStat( settings, "time" );
						}
						
						if( value == Game.POWER_UP_MIRROR_HORIZONTAL || value == Game.POWER_UP_MIRROR_HORIZONTAL_USED )
						{
							AwardsMenu.incrementStat( settings, "mirror" );
						}
	
						if( value == Game.POWER_UP_MIRROR_VERTICAL || value == Game.POWER_UP_MIRROR_VERTICAL_USED )
						{
							AwardsMenu.incrementStat( settings, "mirror" );
						}
	
						if( value == Game.POWER_UP_HINT || value == Game.POWER_UP_HINT_USED )
						{
							AwardsMenu.incrementStat( settings, "hint" );
						}
						
					}
					
					if( gameRecord.numPowerUps >= 2 )
					{
						int value = gameRecord.powerUps[1];
						
						if( value == Game.POWER_UP_TIME || value == Game.POWER_UP_TIME_USED )
						{
							AwardsMenu.incrementStat( settings, "time" );
						}
	
						if( value == Game.POWER_UP_MIRROR_HORIZONTAL || value == Game.POWER_UP_MIRROR_HORIZONTAL_USED )
						{
							AwardsMenu.incrementStat( settings, "mirror" );
						}
	
						if( value == Game.POWER_UP_MIRROR_VERTICAL || value == Game.POWER_UP_MIRROR_VERTICAL_USED )
						{
							AwardsMenu.incrementStat( settings, "mirror" );
						}
	
						if( value == Game.POWER_UP_HINT || value == Game.POWER_UP_HINT_USED )
						{
							AwardsMenu.incrementStat( settings, "hint" );
						}			
					}
	
					if( AwardsMenu.getStatistic( settings, "mirror" ) == 25 )
					{
						AwardsMenu.addAward( settings, "mirror25" );
					}
	
					if( AwardsMenu.getStatistic( settings, "hint" ) == 25 )
					{
						AwardsMenu.addAward( settings, "hint25" );
					}
	
					if( AwardsMenu.getStatistic( settings, "time" ) == 50 )
					{
						AwardsMenu.addAward( settings, "time50" );
					}
	
					// powerup100 fires when the three counters together reach exactly 100.
					if( AwardsMenu.getStatistic( settings, "mirror" ) + AwardsMenu.getStatistic( settings, "hint" )
					+ AwardsMenu.getStatistic( settings, "time" ) == 100 )
					{
						AwardsMenu.addAward( settings, "powerup100" );
					}
				}
			}
			
			// This block sits outside the viewingPreviousRound check, so it runs for any display
			// of a finished game; a win counts only when the winning player's uid is the local
			// user's.
			if( gameRecord.gstate != null && gameRecord.gstate.equalsIgnoreCase( "OVER" ) )
			{
				if( gameRecord.turn == 0 )
				{
					AwardsMenu.incrementStat( settings, "tie" );
				}
				
				if( AwardsMenu.getStatistic( settings, "tie" ) == 1 )
				{
					AwardsMenu.addAward( settings, "tie" );
				}
	
				if( gameRecord.turn == 1 && registrationInfo.userId == gameRecord.uid1 )
				{
					AwardsMenu.incrementStat( settings, "win" );
				}
	
				if( gameRecord.turn == 2 && registrationInfo.userId == gameRecord.uid2 )
				{
					AwardsMenu.incrementStat( settings, "win" );
				}
	
				long value = AwardsMenu.getStatistic( settings, "win" );
				
				if( value == 25 )
				{
					AwardsMenu.addAward( settings, "win25" );
				}
	
				if( value == 100 )
				{
					AwardsMenu.addAward( settings, "win100" );
				}
	
				if( value == 500 )
				{
					AwardsMenu.addAward( settings, "win500" );
				}			
			}
	
			// Counters and awards live in settings, so one save persists them all.
			MainMenu.saveSettings( MainMenu.lock, getApplicationContext(), settings );
	
			// For the listed cases sync saving stays disabled after this method returns.
			if( (gameRecord.type.equalsIgnoreCase( "CUSTOM" ) == true && gameRecord.uid2 == registrationInfo.userId) == true
			  || gameRecord.type.equalsIgnoreCase( "RANDOM" ) == true || gameRecord.type.equalsIgnoreCase( "INVITE" ) == true)
			{
				// Do not enable sync if CUSTOM game is a game where you are player 2. Do not enable sync if
				// RANDOM or INVITE games.
			}
			else
			{
				SynchService.enableSave();
			}
		}	
	}
	
    // ----- POPUPS ----- //
    
    @Override
    public void onBackPressed()
    {
    	// Back behaves like the done button, without the button sound.
    	attemptAdDisplay();
    }
    
    private void attemptAdDisplay()
    {
        // Displaying the ad does not leave the screen; the listener does on dismissal or
        // clickthrough. The failure event is logged whenever the ad is skipped, including when ads
        // are off.
        if( viewingPreviousRound == false && settings != null && settings.showAds == true && fullscreenAd != null && fullscreenAd.isAdReady() == true )
        {
    		fullscreenAd.display();

    		FlurryAgent.logEvent( "GSadDisplayed" );
        }
        else
        {
        	goToGameDetail();
        	
    		FlurryAgent.logEvent( "GSadDisplayFailed" );
        }    	
    }
    
    private void goToGameDetail()
    {
		// gameRecord is null after destroyViews, so a late call only finishes the activity.
		if( gameRecord != null )
		{
			Intent intent = new Intent( getApplicationContext(), GameDetail.class );

			intent.putExtra( "gid", gameRecord.gameId );

			startActivity( intent );
		}
				
    	finish();    	
    }
    
	// ----- HELPERS ----- //  
    
	private int getUserScore( int round, int user )
	{
		int score = 0;
		// Two slots per round, player 1 then player 2: round 3, user 2 gives index 5. A "-" slot
		// counts as 0.
		int index = (round - 1) * 2 + (user - 1);
		
		if( gameRecordToDisplay.roundScores[index].equalsIgnoreCase( "-" ) == false )
		{
			score = Integer.parseInt( gameRecordToDisplay.roundScores[index] );
		}
		
		return score;
	}
	
    /**
     * Rounds the offset to the nearest row like the touch listener, animates there, and records
     * the target so the next drag starts from it even before the animation ends.
     */
    private void snapScroll( int wordSpinnerItemHeight )
    {
    	ScrollView scroller = (ScrollView) findViewById( R.id.scroller );
    	
		int wordIndex = ( scroller.getScrollY() + ( wordSpinnerItemHeight / 2 ) ) / wordSpinnerItemHeight;
		int finalScrollPosition = wordIndex * wordSpinnerItemHeight;

		scroller.smoothScrollTo( 0, finalScrollPosition );
		
		scrollPositionY = finalScrollPosition;
    }
    
    // ----- DESTROY VIEWS ----- //
    
    @Override
    public void destroyViews()
    {
    	//@formatter:off
		int textIds[]	   	 	= new int[]{R.id.result_user_1, R.id.result_user_2, R.id.result_speed_bonus_label,
							R.id.result_speed_bonus_1, R.id.result_speed_bonus_2, R.id.result_score_label_multi,
    						R.id.result_score_1_multi, R.id.result_score_2_multi, R.id.result_word_found_label,
    						R.id.result_points_label, R.id.result_time_label,
    						R.id.result_time, R.id.result_score_label_single, R.id.result_score_single};
		
		//@formatter:on
    	
		for( int i = 0; i < textIds.length; i++ )
		{
			// Same text ids as setupViews; each view's typeface and text are cleared.
			TextView v = (TextView) findViewById( textIds[i] );
			v.setTypeface( null );
			v.setText( null );
		}

    	Button done = (Button) findViewById( R.id.button_done );
	    done.setOnClickListener( null );             
		done.setTypeface( null );
		done.setText( null );  
 
		ScrollView scroller = (ScrollView) findViewById( R.id.scroller );
		scroller.setOnTouchListener( null );
		
		LinearLayout scrollerContainer = (LinearLayout) findViewById( R.id.scroller_container );
		
		// The drawable's callback is cleared before the background is removed, dropping its link
		// back to the view.
		if( scrollerContainer.getBackground() != null )
		{
			scrollerContainer.getBackground().setCallback( null );
		}
		
		scrollerContainer.setBackgroundResource( 0 );
		
	   	LinearLayout wordSpinnerContainer = (LinearLayout) findViewById( R.id.word_spinner_container );
    	
    	// Padding rows are cleared too, since they use the same row layout; the null check skips
    	// any id a row lacks.
    	for( int i = 0; i < wordSpinnerContainer.getChildCount(); i++ )
    	{
    		LinearLayout   container = (LinearLayout) wordSpinnerContainer.getChildAt( i );
    		
    		//@formatter:off    	
	    	int imgIds[] = new int[]
    		{
    			R.id.spinner_item_word, R.id.spinner_item_score_1, R.id.spinner_item_score_2,
    		};

    		//@formatter:on

    		for( int j = 0; j < imgIds.length; j++ )
    		{
    			TextView tv = (TextView) container.findViewById( imgIds[j] );
    			
    			if( tv != null )
    			{
	    			tv.setTypeface( null );
	    			tv.setText( null );
    			}
    		}
		}
		
    	LinearLayout container = (LinearLayout) findViewById( R.id.mini_board_container );
    	// Removing the mini board takes it out of the view hierarchy.
    	container.removeAllViews();
    		 	
    	RelativeLayout menu_root = (RelativeLayout) findViewById( R.id.menu_root );
    	
    	if( menu_root.getBackground() != null )
    	{
    		menu_root.getBackground().setCallback( null );
    	}
    	
    	menu_root.setBackgroundResource( 0 );
		
		// After this goToGameDetail no longer starts GameDetail, and the ad and its listener are
		// released.
		gameRecord = null;
    	miniBoardFont = null;

    	fullscreenAd = null;
    	fullscreenAdListener = null;
    	
    	// The base cleanup runs last, after this screen's own views are cleared.
    	super.destroyViews();
    }
    
}
