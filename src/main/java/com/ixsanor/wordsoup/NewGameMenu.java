/*
 * Shows five new-game modes as touchable rows and acts on the chosen one when a touch is released:
 * browse, custom and invite open another screen, while solo and random run a background request.
 * setupViews builds the rows from three parallel resource arrays, gives each row a touch listener,
 * and installs a Handler that the worker threads post result codes to. Solo and random show a
 * loading GameDialog, then do their network and game-state work on a thread that holds
 * MainMenu.lock with SynchService saving turned off. The threads report codes 0 to 3, and the
 * handler turns each code into a dialog change or, for code 3, opens GameDetail using soloGameId,
 * which the solo thread sets before it posts. destroyViews detaches listeners and drawables before
 * handing off to the superclass.
 */
package com.ixsanor.wordsoup;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

/**
 * Menu activity whose row index doubles as the mode code, so the TYPE_ values must stay equal to
 * the positions in the setupViews arrays.
 */
public class NewGameMenu extends GenericMenu {
    /**
     * Each value is the index of its row in the icons, modes and descriptions arrays, and the
     * touch listener compares that index with these constants.
     */
    public static final int TYPE_SOLO = 0;    
    public static final int TYPE_BROWSE = 1;
    public static final int TYPE_CUSTOM = 2;    
    public static final int TYPE_RANDOM = 3;
    public static final int TYPE_INVITE = 4;
    /**
     * Written by the solo worker thread just before it posts message 3, and read on the handler's
     * thread when that message arrives.
     */
    private long soloGameId;
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {       
        // Passes this menu's layout to the two-argument GenericMenu onCreate rather than setting
        // the content view here.
        super.onCreate(savedInstanceState, R.layout.new_game_menu);
    }
    
   @Override
   public void setupViews() {
        super.setupViews();

        //*** Set up menu layout
        int[] newGameIds = {R.id.spacer_0};
        setupElements((RelativeLayout)findViewById(R.id.menu_root), null, null, null, null, null, newGameIds, null);
        //*** Set up scroller
        setupScroller(R.id.menu_scroller);  

        // The icons, modes and descriptions arrays are parallel and hold all five modes in TYPE_*
        // order, because one index i picks from all three and is compared with the TYPE_ values.
        int[] icons = new int[5];
        icons[0] = R.drawable.new_game_mode_solo;
        icons[1] = R.drawable.new_game_mode_browse;
        icons[2] = R.drawable.new_game_mode_custom;
        icons[3] = R.drawable.new_game_mode_random;
        icons[4] = R.drawable.new_game_mode_invite;
        
        int[] modes = new int[5];
        modes[0] = R.string.new_game_mode_solo;
        modes[1] = R.string.new_game_mode_browse;
        modes[2] = R.string.new_game_mode_custom;
        modes[3] = R.string.new_game_mode_random;
        modes[4] = R.string.new_game_mode_invite;
        
        int[] descriptions = new int[5];
        descriptions[0] = R.string.new_game_description_solo;
        descriptions[1] = R.string.new_game_description_browse;
        descriptions[2] = R.string.new_game_description_custom;
        descriptions[3] = R.string.new_game_description_random;
        descriptions[4] = R.string.new_game_description_invite;
               
        //***Set up new game menu items
        LinearLayout newGameModes = (LinearLayout)findViewById(R.id.new_game_modes); 
        // Starts at 1 so that rows go after the first existing child of new_game_modes. Each row
        // and each divider moves it on by one, so five modes fill positions 1 to 9.
        int containerInsertPosition = 1; //position at which the next game item or divider view is inserted
        for (int i = 0; i < modes.length; i++) {
            // Inflated without a parent because the row is attached later with addView at an
            // explicit index.
            LinearLayout newGameType = (LinearLayout)inflater.inflate(R.layout.new_game_item, null);
            final RelativeLayout container = (RelativeLayout)newGameType.findViewById(R.id.new_game_container);
            ImageView typeIcon = (ImageView)newGameType.findViewById(R.id.new_game_icon);
            TextView typeName = (TextView)newGameType.findViewById(R.id.new_game_mode);
            TextView typeDescription = (TextView)newGameType.findViewById(R.id.new_game_description);
            
            typeIcon.setImageResource(icons[i]);
            typeName.setText(modes[i]);
            typeDescription.setText(descriptions[i]);
            
            setupNewGameItem(newGameType);

            // The post-increment moves the insert point past this row, so the divider that follows
            // lands directly after it.
            newGameModes.addView(newGameType, containerInsertPosition++);
            
            //add divider if this isn't the last item
            if (i != modes.length-1) {
                // Added only between rows, so five rows get four dividers and no divider follows
                // the last one.
                newGameModes.addView(getNewDivider(this.getApplicationContext()), containerInsertPosition++);
            }        
            
            //set click listener to launch appropriate menu
            final int currentMode = i;
            // The listener checks currentMode, a final copy of i that the anonymous class can
            // capture, so each row keeps its own mode after the loop moves on.
            container.setOnTouchListener(
                new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent event) {
                        // Runs for every action, so pressing and moving only change the highlight,
                        // and only ACTION_UP below launches anything.
                        highlightRow(event.getAction(), container);
                        
                        if (event.getAction() == MotionEvent.ACTION_UP) {                       
                            //check gameType and launch appropriate menu
                            if (currentMode == NewGameMenu.TYPE_SOLO) {
                                // The static flag is set before the work starts, so a second
                                // release while it is still true starts no second dialog or
                                // thread.
                                if (GenericMenu.isShowingDialog == false) {
                                     GenericMenu.isShowingDialog = true;
                                     FlurryAgent.logEvent("newGameSolo");
                                     soloGame();
                                }
                            }                         
                            else if (currentMode == NewGameMenu.TYPE_BROWSE) {
                                FlurryAgent.logEvent("newGameBrowse");
                                // Browse, custom and invite start their screen and then finish
                                // this one, which takes the menu off the back stack.
                                Intent intent = new Intent(getApplicationContext(), com.ixsanor.wordsoup.ListBrowser.class);
                                startActivity(intent);  
                                finish();
                            }
                            else if (currentMode == NewGameMenu.TYPE_CUSTOM) {
                                FlurryAgent.logEvent("newGameCustom");
                                Intent intent = new Intent(getApplicationContext(), com.ixsanor.wordsoup.CustomMenu.class);
                                startActivity(intent);  
                                finish();
                            }
                            else if (currentMode == NewGameMenu.TYPE_RANDOM) {
                                // Same guard as solo: random shows a loading dialog, so a repeat
                                // release while the flag is true does nothing.
                                if (GenericMenu.isShowingDialog == false) {
                                     GenericMenu.isShowingDialog = true;
                                     FlurryAgent.logEvent("newGameRandom");
                                     randomGame();
                                }
                            }
                            else if (currentMode == NewGameMenu.TYPE_INVITE) {
                                FlurryAgent.logEvent("newGameInvite");
                                Intent intent = new Intent(getApplicationContext(), com.ixsanor.wordsoup.InviteMenu.class);
                                // Opens the invite screen with sharing off, as a new-game request
                                // rather than a share.
                                intent.putExtra("isShareMode", false);
                                startActivity(intent);  
                                finish();
                            }
                            
                            //play button sound
                            soundManager.playSound(SoundManager.SFX_SELECT, getApplicationContext(), settings);
                        }
                        
                        // Returning true consumes ACTION_DOWN, which is what makes the later MOVE
                        // and UP events of the same gesture reach this listener.
                        return true;
                    }
                }
            );
        }//end for loop        
        
        //********
        //*** Set up handler
        //******** 
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Code 1 also shows success because randomGame uses it when the game was created
                // but its acknowledgement went to the retry queue.
                if ((msg.what == 0) || (msg.what == 1)) {
                    String[] metaData = {getString(R.string.random_result_success)};
                    gameDialog.transitionDialog(GameDialog.RANDOM_SUCCESS, metaData);                    
                }
                else if (msg.what == 2) {
                    // Code 2 covers every failure path in both worker threads and swaps the
                    // loading dialog for a confirm dialog with the error text.
                    String[] metaData = {getString(R.string.request_error)};
                    gameDialog.transitionDialog(GameDialog.GENERIC_CONFIRM, metaData);                                        
                }
                else if (msg.what == 3) {
                    //remove loading dialog
                    gameDialog.cancel();   
                    
                    //launch solo game
                    Intent gameDetailIntent = new Intent(getApplicationContext(), GameDetail.class);
                    // soloGameId is the id of the record the solo thread saved just before posting
                    // 3, so the detail screen opens the new game.
                    gameDetailIntent.putExtra("gid", soloGameId);
                    startActivity(gameDetailIntent);    
                    finish();
                }
            }
        };     

        //***********
        //**** Setup menu title
        //***********
        setupTitle(R.id.menu_title, R.drawable.title_new_game);
        
        //*********
        //** Setup Menu background
        //*********
        RelativeLayout menuRoot = (RelativeLayout)findViewById(R.id.menu_root);
        // Loads the menu background as a sampled bitmap instead of a plain background resource.
        setSampledBitmap(menuRoot, SAMPLED_RELATIVE_LAYOUT, R.drawable.menu_bg);
    }
    
    /**
     * Shows a loading dialog, then fetches a word list, builds a local solo game from it and saves
     * it, all on a worker thread.
     */
    private void soloGame() {
        String[] metaData = {getString(R.string.solo_loading_text)};
        // Kept in the gameDialog field so that the handler can later transition or cancel this
        // same dialog.
        gameDialog = new GameDialog(this, GameDialog.LOADING, GameDialog.OWNER_NEW_GAME_MENU, metaData);    
        gameDialog.show();           
        
        Thread soloThread = new Thread() {

            @Override
            public void run() {    
               // Holds the lock that is also passed to loadGameState and saveGameState, so the
               // load, change and save happen as one step for other code that locks it.
               synchronized (MainMenu.lock) {
                   //disable save functionality in synchservice while we're in these methods
                   SynchService.disableSave();
                   
                   // Starts at the error code and is set to 3 only after the save succeeds, so an
                   // exception at any earlier step falls into the empty catch and still reports 2.
                   int handlerMessage = 2;
                   String result;
                   try {
                       result = GummiNetwork.getList(settings.languageCode);
                        if ((result != null) && result.startsWith("GG_OK")) {
                            // Asks parseResult for five fields; only tokens[1] to tokens[4] are
                            // read below, and a null result means error.
                            String[] tokens = GummiNetwork.parseResult(result, 5);
                            
                            if (tokens != null) {
                                String wordListHostUserId = tokens[1];
                                String wordListHostDisplayName = tokens[2];
                                String wordListUserGameName = tokens[3];
                                // A missing or blank word field counts as failure, so no game is
                                // created without words.
                                if ((tokens[4] != null) && (!tokens[4].trim().equalsIgnoreCase(""))) {
                                    // Splits on commas and trims each entry, so "cat, dog ,owl"
                                    // becomes cat, dog and owl.
                                    String[] wordListWords = tokens[4].split(",");
                                    for(int i = 0; i < wordListWords.length; i++) {
                                        wordListWords[i] = wordListWords[i].trim();                                       
                                    }

                                    //load gameState
                                    GameState gameState = MainMenu.loadGameState(MainMenu.lock, getApplicationContext());
                                    
                                    //create new record and set attributes
                                    GameRecord soloGame = new GameRecord();                                    
                                    // The id comes from getNextSoloGameId on the state loaded just
                                    // above, so it is checked against the same map the record is
                                    // put into.
                                    GameCreator.initializeGame(getApplicationContext(), soloGame, "SOLO", getNextSoloGameId(gameState), wordListHostUserId, wordListHostDisplayName, wordListUserGameName, wordListWords);
                                    // Read back from the record after initializeGame instead of
                                    // reusing the value passed in.
                                    soloGameId = soloGame.gameId;
                                    
                                    //add to gameState
                                    gameState.games.put(soloGameId, soloGame);    
                                    
                                    //save GameState
                                    MainMenu.saveGameState(MainMenu.lock, getApplicationContext(), gameState);

                                    //trigger next screen
                                    handlerMessage = 3;
                                }      
                                else {
                                    handlerMessage = 2;
                                }
                            }
                            else {
                                handlerMessage = 2;
                            }                                                                                         
                        }    
                        else {
                            handlerMessage = 2;
                        }
                    } 
                    catch (Exception e) {  
                    }

                   //update dialog with OK/Error Message
                   handler.sendEmptyMessage(handlerMessage);
                   
                   //allow save
                   SynchService.enableSave();
               }
           }           
        };
        // Returns at once; the result arrives later on the handler, and SynchService saving is
        // turned back on after the message is sent.
        soloThread.start();     
    }
    
    /**
     * Shows a loading dialog, then asks the server for a random game and acknowledges it on a
     * worker thread, queueing the acknowledgement for retry when it cannot be confirmed.
     */
    private void randomGame() {
        String[] metaData = {getString(R.string.random_loading_text)};
        gameDialog = new GameDialog(this, GameDialog.LOADING, GameDialog.OWNER_NEW_GAME_MENU, metaData);    
        gameDialog.show();           
        
        Thread randomThread = new Thread() {

            @Override
            public void run() {    
               // Serialised with the solo thread and other users of MainMenu.lock, because the
               // retry path below loads and saves the game state.
               synchronized (MainMenu.lock) {
                   //disable save functionality in synchservice while we're in these methods
                   SynchService.disableSave();
                   
                   // Codes: 0 means created and acknowledged, 1 means created but the
                   // acknowledgement is queued for retry, and 2 means error.
                   int handlerMessage = 2;
                   
                   String result;
                   // Both are declared outside the try so the retry record below can use the
                   // values parsed from the server.
                   long gameId = 0;
                   long created = 0;
                   try {
                       result = GummiNetwork.gameInit("random", registrationInfo.userId, 0, registrationInfo.username, "NONE", "", settings.languageCode);
                       
                       if ((result != null) && result.startsWith("GG_OK")) {
                           // tokens[1] is read as the game id and tokens[2] as its created value.
                           String[] tokens = GummiNetwork.parseResult(result, 3);    
                           
                           if (tokens != null) {
                               // A parse failure on either number leaves this false, so no
                               // acknowledgement is sent and the result stays 2.
                               boolean idsParsed = false;
                               try {
                                   gameId = Long.parseLong(tokens[1]);
                                   created = Long.parseLong(tokens[2]);
                                   idsParsed = true;
                               }
                               catch (Exception e) {
                                   handlerMessage = 2;
                               }
                               
                               //acknowledge game
                               if (idsParsed) {
                                   try {
                                       // Accepts the new game by sending "yes" together with the
                                       // id and created value from gameInit.
                                       String gameAckResult = GummiNetwork.gameAck(gameId, registrationInfo.userId, created, "yes");                                       
                                       
                                       // GG_OK with parseable tokens gives 0; GG_OK that fails to
                                       // parse, a null reply or any unrecognised reply gives 1 so
                                       // it is retried later.
                                       if ((gameAckResult != null) && gameAckResult.startsWith("GG_OK")) {
                                           String[] gameAckTokens = GummiNetwork.parseResult(gameAckResult, 2);
                                       
                                           if (gameAckTokens != null) {
                                               handlerMessage = 0;
                                           }
                                           else {
                                               handlerMessage = 1;
                                           }
                                       }
                                       else if ((gameAckResult != null) && gameAckResult.startsWith("GG_IGNORE")) {
                                           // GG_IGNORE and GG_GAME_NOT_FOUND are final refusals,
                                           // so they report an error and are not queued.
                                           handlerMessage = 2;
                                       }
                                       else if ((gameAckResult != null) && gameAckResult.startsWith("GG_GAME_NOT_FOUND")) {
                                           handlerMessage = 2;
                                       }
                                       else {
                                           handlerMessage = 1;
                                       }
                                   }
                                   catch (Exception e) {
                                       // An exception while acknowledging reports an error and
                                       // does not queue a retry, unlike a null or unrecognised
                                       // reply.
                                       handlerMessage = 2;
                                   }
                               }
                           }
                           else {
                               handlerMessage = 2;
                           }                           
                       }
                       else {
                           handlerMessage = 2;                           
                       }                 
                       
                       // Only code 1 stores a retry attempt, so a failed gameInit or a refused
                       // acknowledgement adds nothing to the queue.
                       if (handlerMessage == 1) {
                           //*** If game ack failed, save attempt to retry queue for later
                           //Load gameState
                           GameState gameState = MainMenu.loadGameState(MainMenu.lock, getApplicationContext());
      
                           //Add new gameAckAttempt to GameAckRetryQueue
                           GameAckAttempt gameAckAttempt = new GameAckAttempt();
                           gameAckAttempt.gameId = gameId;
                           gameAckAttempt.userId = registrationInfo.userId;
                           gameAckAttempt.created = created;
                           gameAckAttempt.accept = "yes";
                           // The attempt holds the same gameId, userId, created and "yes" values
                           // as the call that was not confirmed.
                           gameState.gameAckRetryQueue.add(gameAckAttempt);
                           
                           // Saved under the lock that is already held, so the queued attempt
                           // lasts beyond this screen.
                           MainMenu.saveGameState(MainMenu.lock, getApplicationContext(), gameState);     
                           //*** End.  Save game ack attempt for later.                            
                       }                       
                   } 
                   catch (Exception e) {
                       // Any exception, including one thrown while saving the retry queue, turns
                       // the result into an error.
                       handlerMessage = 2;
                   }           
                   
                   //update dialog with OK/Error Message
                   handler.sendEmptyMessage(handlerMessage);
                   
                   //allow save
                   SynchService.enableSave();                   
               }
           }           
        };
        // Returns at once; the dialog changes when the thread posts its code to the handler.
        randomThread.start();     
    }

    //finds first free solo game id
    public static long getNextSoloGameId(GameState gameState) {             
        long tempSoloGameId = -1; //solo games use negative ids, counting down from -1
        // Walks down from -1 and stops at the first unused id: with -1 and -2 taken it returns -3,
        // and with only -2 taken it returns -1.
        while (gameState.games.get(tempSoloGameId) != null)
            tempSoloGameId--;
        
        return tempSoloGameId;        
    }       
    
    @Override
    public void destroyViews() {
        // Undoes setupViews: clears listeners, drawables, text and typefaces on each row before
        // the rows are removed.
        LinearLayout modeList = (LinearLayout)findViewById(R.id.new_game_modes);
        
        // Covers every child, including dividers and whatever child was already there; children
        // without a new_game_container give null and are skipped.
        for (int i = 0; i < modeList.getChildCount(); i++) {
            RelativeLayout container = (RelativeLayout)modeList.getChildAt(i).findViewById(R.id.new_game_container);
            if (container != null) {
                container.setOnTouchListener(null);
                container.setOnClickListener(null);
                if (container.getBackground() != null) {
                    // Drops the drawable's callback so it no longer refers to the view being torn
                    // down.
                    container.getBackground().setCallback(null);                    
                }
                container.setBackgroundResource(0);
                
                ImageView icon = (ImageView)container.findViewById(R.id.new_game_icon);
                if (icon.getDrawable() != null) {
                    icon.getDrawable().setCallback(null);                    
                }
                icon.setImageResource(0);
                
                TextView name = (TextView)container.findViewById(R.id.new_game_mode);
                name.setTypeface(null);
                name.setText(null);
                
                TextView description = (TextView)container.findViewById(R.id.new_game_description);
                description.setTypeface(null);
                description.setText(null);   
            }
        }
        // Removed only after each row has been cleared, since the loop above reaches rows through
        // this list.
        modeList.removeAllViews();
        
        RelativeLayout menuRoot = (RelativeLayout)findViewById(R.id.menu_root);
        // The background that setSampledBitmap set is detached and cleared the same way as the row
        // drawables.
        if (menuRoot.getBackground() != null) {
            menuRoot.getBackground().setCallback(null);                   
        }
        menuRoot.setBackgroundResource(0);

        ImageView menuTitle = (ImageView)findViewById(R.id.menu_title);
        if (menuTitle.getDrawable() != null) {
            menuTitle.getDrawable().setCallback(null);                    
        }
        menuTitle.setImageResource(0);

        // Called last so the superclass teardown runs after this menu's own views are released.
        super.destroyViews();
    }    
}
