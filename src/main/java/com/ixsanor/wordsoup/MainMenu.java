/*
 * Runs the game's main menu: on creation it sends an unregistered user to the registration screen,
 * and otherwise registers the poll receiver, restarts the polling alarms and sets up in-app
 * billing. Each resume reloads settings and player lists from private files, prunes old finished
 * games, and rebuilds the my-turn, waiting and finished lists before applying awards, the daily
 * coin bonus and pending coin purchases. Background threads and billing callbacks report back
 * through Handlers created in setupViews, which update dialogs and the coin label. The static load
 * and save helpers serialise each persisted object to its own private file under a caller-supplied
 * lock, and this class always passes the shared static lock. A failed load writes back fresh
 * defaults.
 */
package com.ixsanor.wordsoup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphObject;
import com.flurry.android.FlurryAdSize;
import com.flurry.android.FlurryAgent;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONObject;

/**
 * Fields used here but not declared, such as settings, registrationInfo, playerLists,
 * soundManager, gameDialog, isShowingDialog and inflater, are inherited from GenericMenu, as are
 * setup helpers like setupElements, setupScroller and setupCoinIndicator.
 */
public class MainMenu extends GenericMenu {
    
    /**
     * Dialog showing the result of a purchase.
     */
    private GameDialog purchaseResultPopup;
    
    /**
     * Whether this activity is currently in the foreground.
     */
    public static boolean isInForeground = false;
    
    /**
     * Lock object for synchronization.
     */
    public static Object lock = new Object();
    
    /**
     * The total number of games. Used to enforce the maximum concurrent games limit.
     */
    private int gameCount;
    
    /*
     * In-app billing
     */
    public BillingService billingService;
    
    /**
     * Registered with ResponseHandler in onCreate and onStart and unregistered in onStop. A
     * PURCHASED state reported to it triggers collectPendingCoinPurchases.
     */
    public PurchaseObserverWordSoup purchaseObserver;
    
    /**
     * Created in setupViews and nulled in destroyViews. Message 0 shows the success dialog with a
     * chime, and any other value shows the failure dialog. Senders check it for null because it
     * does not exist outside that window.
     */
    public Handler purchaseHandler;
    
    /**
     * Opened by the coin button, but only when billing is supported and no other dialog is
     * showing.
     */
    private PurchasePopup purchasePopup;
    
    /**
     * IntentService receiver.
     */
    private SynchUpdater pollUpdater;
    
    /**
     * Handler that determines whether daily puzzle links are successfully downloaded.
     */
    public Handler dailyHandler;
    
    /**
     * Comparison algorithm for sorting game records by time played, newest first.
     */
    private Comparator<Long> gameRecordComparator;
    
    /**
     * Handler that determines if a facebook game invitation has been accepted successfully.
     */
    public Handler facebookRequestHandler;
    
    /**
     * The facebook request id of an open game request.
     */
    private String facebookRequestId;
    
    /**
     * Flag to indicate that a facebook request is being handled.
     */
    private boolean isHandlingFacebookRequest;
    
    /**
     * Game dialog used to notify the player of the facebook request processing status.
     */
    private GameDialog facebookRequestDialog;
    
    /**
     * Max number of active games.
     */
    public static final int MAX_CONCURRENT_GAMES = 15;
    
    /**
     * Finished game expiration time for standard games.
     */
    public static final long MAX_GAME_AGE_STANDARD = 172800000; // 48 hours
    
    /**
     * Finished game expiration time for custom games.
     */
    public static final long MAX_GAME_AGE_CUSTOM = 604800000; // 7 days
    
    /**
     * Max number of expired games.
     */
    public static final int MAX_FINISHED_GAMES = 15;
    
    /**
     * Default coin balance for a new installation.
     */
    public static final int DEFAULT_COIN_BALANCE = 15;
    
    /**
     * Number of coins disbursed daily.
     */
    public static final int DAILY_BONUS_COINS = 10;
    
    /**
     * 24 hours in milliseconds.
     */
    public static final long DAILY_BONUS_TIME = 86400000;
    
    /**
     * flag to indicate that the polling interval has been changed by the settings menu.
     */
    public static boolean pollIntervalChanged = false;
    
    /**
     * Help link.
     */
    public static final String helpLink = "http://www.studio.example/help.html";
    
    /**
     * More Games link.
     */
    public static final String moreGamesLink = "market://search?q=pub:\"Sample Studio\"";
    
    /**
     * Ratings link.
     */
    public static final String ratingLink = "market://details?id=com.ixsanor.wordsoup";
    
    /**
     * Facebook page link.
     */
    public static final String facebookLink = "http://www.facebook.com/pages/Sample-Studio/100000000000000";
    
    /**
     * Played games.
     */
    private GameState gameState;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.main_menu);
        // Loading AsyncTask here runs its static initialisation on the UI thread before any
        // background thread can touch it. A missing class is ignored.
        try {
            Class.forName("android.os.AsyncTask");
        } catch (ClassNotFoundException e) {}
        // An unregistered user gets no receiver, polling or billing: the menu finishes and the
        // registration activity starts in its place.
        if (!registrationInfo.registrationCompleted) {
            // User needs to register
            finish();
            Intent registrationIntent = new Intent(this.getApplicationContext(), Registration.class);
            startActivity(registrationIntent);        
        } else {
            // Create target for poll service.
            IntentFilter intentFilter = new IntentFilter("com.ixsanor.wordsoup.intent.action.UPDATE_UI");
            // The filter accepts UPDATE_UI broadcasts in the DEFAULT category. pollUpdater stays
            // registered until destroyViews unregisters it.
            intentFilter.addCategory("android.intent.category.DEFAULT");
            pollUpdater = new SynchUpdater();
            registerReceiver(pollUpdater, intentFilter);
            // restartPollingService cancels existing alarms before scheduling new ones, so opening
            // the menu again does not add a second schedule.
            restartPollingService();
            
            // Create purchase receiver.
            billingService = new BillingService();
            billingService.setContext(this);
            // onCreate runs on the UI thread, so this new Handler is bound to that thread's
            // looper.
            purchaseObserver = new PurchaseObserverWordSoup(new Handler());
            ResponseHandler.register(purchaseObserver);
            // isRunning is set only on the registered path and cleared again at the end of
            // destroyViews.
            isRunning = true;
        }
    }

    @Override
    public void onPause() {
        // Cleared before the superclass pause, so any reader of this static flag sees the menu as
        // gone from the moment pausing starts.
        isInForeground = false;
        super.onPause();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Both files are re-read on every resume, so changes saved while this menu was paused are
        // picked up. updateGameList and the checks below all work on these fresh copies.
        settings = loadSettings(lock, this.getApplicationContext()); // reload settings
        playerLists = loadPlayerLists(lock, this.getApplicationContext()); // reload the buddy list
        // The order matters. updateGameList rebuilds the lists and saves playerLists. The award,
        // bonus and purchase steps then edit and save the freshly loaded settings, each bracketing
        // its write with SynchService's disable and enable calls.
        updateGameList();
        checkAwards();
        checkDailyBonus();
        collectPendingCoinPurchases();
        toggleFacebookFunctions();
        // Set only after the refresh work, so the flag turns true once the lists and coin balance
        // are current.
        isInForeground = true;
        // Called on every resume. collectPendingCoinPurchases has already re-enabled saving just
        // before this point.
        SynchService.enableSave();
        // The flag is cleared before the alarms are rebuilt, so one change causes one restart,
        // using the interval from the settings loaded above.
        if (pollIntervalChanged) {
            pollIntervalChanged = false; // reset flag
            // restart alarm with updated polling interval
            restartPollingService();
        }
    }
    
    @Override
    public void onStart() {
        super.onStart();
        // Paired with the unregister in onStop. Apart from the registration in onCreate, the
        // observer is registered only while the activity is started.
        ResponseHandler.register(purchaseObserver);
    }
 
    @Override
    public void onStop() {
        super.onStop();
        ResponseHandler.unregister(purchaseObserver);
    }
    
    @Override
    public void setupViews() {
        super.setupViews();
        // These id arrays tell setupElements and setupGameListTitles which buttons, spacers,
        // messages and list titles to prepare. destroyViews later releases the same buttons and
        // labels.
        int[] BTs = new int[] {R.id.button_new_game, R.id.button_facebook_login};
        int[] LLs = new int[] {R.id.spacer_0, R.id.spacer_1, R.id.spacer_2, R.id.spacer_3, R.id.spacer_4, R.id.spacer_5, R.id.spacer_6, R.id.spacer_7, R.id.spacer_8};
        int[] TVs = new int[] {R.id.no_games_message};
        int[] GLs = new int[]{R.id.game_list_my_turn_label, R.id.game_list_waiting_label, R.id.game_list_finished_label};
        
        /* Layout - define appearance */
        RelativeLayout RL = (RelativeLayout) findViewById(R.id.menu_root);
        setupElements(RL, null, null, TVs, null, BTs, LLs, null);
        setupGameListTitles(GLs);
        
        // Layout - define scroller
        setupScroller(R.id.menu_scroller);
        
        /* Button Click Listeners */
        Button BT = (Button) findViewById(R.id.button_new_game);
        BT.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // gameCount holds only the games shown in the my-turn list, as counted by
                // updateGameList. The dialog opens once that number reaches
                // MAX_CONCURRENT_GAMES.
                if (gameCount >= MAX_CONCURRENT_GAMES) {
                    // isShowingDialog guards each dialog this button opens, so a second tap while
                    // any dialog is up does nothing.
                    if (!isShowingDialog) {
                        isShowingDialog = true;
                        String[] metaData = new String[] {getString(R.string.max_concurrent_games)};
                        gameDialog = new GameDialog(MainMenu.this, GameDialog.GENERIC_CONFIRM, GameDialog.OWNER_MAIN_MENU, metaData);
                        gameDialog.show();
                        FlurryAgent.logEvent("newGameMax");
                    }
                } else {
                    // Below the limit the new-game screen opens. gameCount is not changed here,
                    // because updateGameList recounts it on the next resume.
                    Intent gameIntent = new Intent(MainMenu.this.getApplicationContext(), NewGameMenu.class);
                    MainMenu.this.startActivity(gameIntent);
                    soundManager.playSound(SoundManager.SFX_BUTTON, getApplicationContext(), settings);
                    FlurryAgent.logEvent("newGamePressed");
                }
            }
        });
        
        // Coins
        ImageView coinBT = (ImageView) findViewById(R.id.button_coins);
        TextView coinTV = (TextView) findViewById(R.id.coin_balance);
        setupCoinIndicator(coinBT, coinTV);
        coinBT.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // The billing check chooses between the unsupported message and the purchase
                // popup. Both need isShowingDialog to be clear, but the coin sound plays even when
                // an open dialog blocks both.
                boolean billingSupported = billingService.checkBillingSupported();
                if (!billingSupported) {
                    if (!isShowingDialog) {
                        isShowingDialog = true;
                        String[] metaData = new String[] {getString(R.string.billing_unsupported)};
                        gameDialog = new GameDialog(MainMenu.this, GameDialog.GENERIC_CONFIRM, GameDialog.OWNER_MAIN_MENU, metaData);
                        gameDialog.show();
                        FlurryAgent.logEvent("billingUnsupported");
                    }
                } else {
                    if (!isShowingDialog) {
                        isShowingDialog = true;
                        purchasePopup = new PurchasePopup(MainMenu.this);
                        purchasePopup.show();
                        FlurryAgent.logEvent("purchaseShown");
                    }
                }
                soundManager.playSound(SoundManager.SFX_COIN_POPUP, getApplicationContext(), settings);
            }
        });
        
        // Daily Puzzle
        ImageView DLBT = (ImageView) findViewById(R.id.button_daily);
        setupDailyPuzzleButton(DLBT);
        DLBT.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                if (!isShowingDialog) {
                    // The cached links are read from disk on each tap. An empty list, which is
                    // also what loadDailyLinks returns after a missing or unreadable file, forces
                    // a download.
                    ArrayList<DailyPuzzleLink> dailyPuzzleLinks = loadDailyLinks(lock, getApplicationContext());
                    boolean retrievePuzzles = false;
                    int numPuzzles = dailyPuzzleLinks.size();
                    if (numPuzzles == 0) {
                        retrievePuzzles = true;
                    } else {
                        // Freshness compares the day of year of the first link's timestamp with
                        // today's, both in the device's default time zone. Links saved at 23:50
                        // and a tap at 00:10 the next day give different days, so the links are
                        // fetched again.
                        Calendar savedDay = Calendar.getInstance();
                        Calendar currentDay = Calendar.getInstance();
                        savedDay.setTimeInMillis(dailyPuzzleLinks.get(0).timestamp);
                        currentDay.setTimeInMillis(System.currentTimeMillis());
                        if (savedDay.get(Calendar.DAY_OF_YEAR) != currentDay.get(Calendar.DAY_OF_YEAR)) {
                            retrievePuzzles = true;
                        }
                    }
                    // When the cache is current, the puzzle screen opens at once. Otherwise a
                    // loading dialog is shown and the links are fetched off the UI thread.
                    if (!retrievePuzzles) {
                        // Daily puzzle
                        if (numPuzzles > 0) {
                            Intent dailyPuzzleIntent = new Intent(MainMenu.this.getApplicationContext(), DailyPuzzle.class);
                            MainMenu.this.startActivity(dailyPuzzleIntent);
                            soundManager.playSound(SoundManager.SFX_COIN_POPUP, getApplicationContext(), settings);
                            FlurryAgent.logEvent("dailyShown");
                        }
                    } else {
                        if (!isShowingDialog) {
                            isShowingDialog = true;
                            String[] metaData = new String[] {getString(R.string.daily_loading)};
                            gameDialog = new GameDialog(MainMenu.this, GameDialog.LOADING, GameDialog.OWNER_MAIN_MENU, metaData);
                            gameDialog.show();
                            soundManager.playSound(SoundManager.SFX_COIN_POPUP, getApplicationContext(), settings);
                            // The fetch runs on its own thread and reports through dailyHandler: 0
                            // when getDailyPuzzleLinks returns true, and 1 when it returns false
                            // or throws.
                            Thread getDailyPuzzleLinksThread = new Thread() {
                                public void run() {
                                    int handlerMessage = 1;
                                    try {
                                        if (DailyPuzzle.getDailyPuzzleLinks(getApplicationContext())) {
                                            handlerMessage = 0;
                                        }
                                    } catch (Exception exc) {}
                                    dailyHandler.sendEmptyMessage(handlerMessage);
                                }
                            };
                            getDailyPuzzleLinksThread.start();
                        }
                    }
                    
                }
            }
        });
        
        // Utility buttons
        LinearLayout LL = (LinearLayout) findViewById(R.id.button_utility_container);
        setupUtilityButtons(LL);
        
        // Settings
        ImageView SBT = (ImageView) findViewById(R.id.button_settings);
        SBT.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                Intent gameIntent = new Intent(MainMenu.this.getApplicationContext(), SettingsMenu.class);
                MainMenu.this.startActivity(gameIntent);
                soundManager.playSound(SoundManager.SFX_BUTTON, getApplicationContext(), settings);
                FlurryAgent.logEvent("settingsShown");
            }
        });
        
        // Ratings
        ImageView RBT = (ImageView) findViewById(R.id.button_rating);
        RBT.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Each external-link button fires an ACTION_VIEW intent in a new task, plays the
                // button sound and logs one analytics event. Ratings and more-games use market
                // URIs; help and the page button use web URLs.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ratingLink));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                MainMenu.this.startActivity(intent);
                soundManager.playSound(SoundManager.SFX_BUTTON, getApplicationContext(), settings);
                FlurryAgent.logEvent("ratingsPressed");
            }
        });
        
        // Help
        ImageView HBT = (ImageView) findViewById(R.id.button_help);
        HBT.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(helpLink));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                MainMenu.this.startActivity(intent);
                soundManager.playSound(SoundManager.SFX_BUTTON, getApplicationContext(), settings);
                FlurryAgent.logEvent("helpPressed");
            }
        });
        
        // Achievements
        ImageView ABT = (ImageView) findViewById(R.id.button_achievements);
        ABT.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                Intent gameIntent = new Intent(MainMenu.this.getApplicationContext(), AwardsMenu.class);
                MainMenu.this.startActivity(gameIntent);
                soundManager.playSound(SoundManager.SFX_BUTTON, getApplicationContext(), settings);
                FlurryAgent.logEvent("awardsShown");
            }
        });
        
        // More games
        ImageView MBT = (ImageView) findViewById(R.id.button_more_games);
        MBT.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(moreGamesLink));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                MainMenu.this.startActivity(intent);
                soundManager.playSound(SoundManager.SFX_BUTTON, getApplicationContext(), settings);
                FlurryAgent.logEvent("moreGamesPressed");
            }
        });
        
        // Facebook
        ImageView FBT = (ImageView) findViewById(R.id.button_facebook);
        Button LIBT = (Button) findViewById(R.id.button_facebook_login);
        ImageView FIBT = (ImageView) findViewById(R.id.button_facebook_info);
        // setupFacebook receives the page, login and info buttons. The login button's label and
        // click handler are replaced later by facebookFunctionsOn and facebookFunctionsOff.
        setupFacebook(FBT, LIBT, FIBT);
        FBT.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(facebookLink));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                MainMenu.this.startActivity(intent);
                soundManager.playSound(SoundManager.SFX_BUTTON, getApplicationContext(), settings);
                FlurryAgent.logEvent("facebookPage");
            }
        });
        
        FIBT.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                if (!isShowingDialog) {
                    isShowingDialog = true;
                    String[] metaData = new String[] {getString(R.string.facebook_info)};
                    gameDialog = new GameDialog(MainMenu.this, GameDialog.GENERIC_CONFIRM, GameDialog.OWNER_MAIN_MENU, metaData);
                    gameDialog.show();
                    soundManager.playSound(SoundManager.SFX_BUTTON, getApplicationContext(), settings);
                    FlurryAgent.logEvent("facebookInfoButton");
                }
            }
        });
        
        /**
         * Comparison algorithm for sorting game records by time played.
         */
        gameRecordComparator = new Comparator<Long>() {
            @Override
            public int compare(Long gid1, Long gid2) {
                // Each key's update time is looked up in the current gameState map, so gameState
                // must already hold the map whose keys are being sorted. Swapping the operands
                // sorts larger times first: a game updated at 2000 comes before one updated at
                // 1000.
                Long game1 = new Long(gameState.games.get(gid1).updated);
                Long game2 = new Long(gameState.games.get(gid2).updated);
                
                return game2.compareTo(game1);
            }          
        };
        
        /**
         * Handles the purchase result.
         */
        purchaseHandler = new Handler(){
            // Receives 0 from collectPendingCoinPurchases when coins are credited, and 1 from the
            // purchase observer when a request fails. It sets isShowingDialog itself, so other
            // guarded dialogs stay closed while the result is up.
            public void handleMessage(Message m) {
                // Determine if purchase succeeded or failed.
                isShowingDialog = true;
                String[] metaData = new String[] { m.what == 0 ?
                            getString(R.string.purchase_success) : getString(R.string.purchase_fail)};
                purchaseResultPopup = new GameDialog(MainMenu.this, GameDialog.GENERIC_CONFIRM, GameDialog.OWNER_MAIN_MENU, metaData);
                purchaseResultPopup.show();
                
                // refresh coin balance
                TextView TV = (TextView) findViewById(R.id.coin_balance);
                // The balance shown was already updated in settings by
                // collectPendingCoinPurchases; this handler only displays it.
                TV.setText("x" + Long.toString(settings.coinBalance));
                
                // Play chime if successful.
                if (m.what == 0) {
                    soundManager.playSound(SoundManager.SFX_COIN_PURCHASED, getApplicationContext(), settings);
                }
            }
        };
        
        // Handles daily puzzle links.
        dailyHandler = new Handler() {
            // Expects gameDialog to still be the loading dialog opened by the daily button.
            // Message 0 closes it and opens the puzzle; message 1 turns it into the error
            // confirmation.
            public void handleMessage(Message m) {
                if (m.what == 0) {
                    gameDialog.cancel();
                    // run daily puzzle activity
                    Intent dailyPuzzleIntent = new Intent(MainMenu.this.getApplicationContext(), DailyPuzzle.class);
                    MainMenu.this.startActivity(dailyPuzzleIntent);
                    FlurryAgent.logEvent("dailyShown");
                } else if (m.what == 1) {
                    String[] metaData = new String[] {getString(R.string.request_error)};
                    gameDialog.transitionDialog(GameDialog.GENERIC_CONFIRM, metaData);
                }
            }
        };
        
        // Defines the handler that determines whether or not a facebook game request was successfully accepted.
        defineFacebookRequestHandler();
        
        // Check if user was sent a facebook link.
        Intent intent = getIntent();
        // A launch link may carry a comma-separated request_ids parameter, and only the first id
        // is kept: request_ids=11,22 stores 11. The id is acted on later, once facebookFunctionsOn
        // finds an open session.
        Uri facebookUri = intent.getData();
        if (facebookUri != null) {
            String fbQueryParam = facebookUri.getQueryParameter("request_ids");
            if (fbQueryParam != null) {
                String[] components = fbQueryParam.split(",");
                facebookRequestId = components[0];
            }
        }
        
        setupTitle(R.id.menu_title, R.drawable.title_wordsoup);
        
        // Layout - Background
        RelativeLayout RLB = (RelativeLayout) findViewById(R.id.menu_root);
        setSampledBitmap(RLB, SAMPLED_RELATIVE_LAYOUT, R.drawable.menu_bg);
    }
    
    /**
     * Cancelling first means a restart after a change to the poll interval replaces the old alarm
     * schedule rather than adding another.
     */
    private void restartPollingService() {
        // make sure any existing alarms are cancelled.
        WakefulIntentService.cancelAlarms(this);
        
        // register app listeners
        WakefulIntentService.scheduleAlarms(new AppListener(), this, true);
    }
    
    /**
     * Rebuilds all three lists under the shared lock. Rows appear newest update first because the
     * keys come from getSortedKeys, and gameCount ends up as the number of my-turn rows, which is
     * the number the new-game button checks.
     */
    public void updateGameList() {
        synchronized (lock) {
            int[] LLs = new int[] {R.id.game_list_my_turn, R.id.game_list_waiting, R.id.game_list_finished};
            
            // Initialize game lists
            for (int i = 0; i < LLs.length; i++) {
                // Old rows are torn down first, releasing drawables and listeners, so new rows
                // never land in a list that still holds stale ones.
                destroyGameList(LLs[i]);
            }
            
            // Free up space by deleting finished games.
            removeFinishedGames();
            
            // Reset game count.
            gameCount = 0;
            
            // Load all games.
            gameState = loadGameState(lock, getApplicationContext());
            
            // Show the game list.
            ArrayList<Long> listGids = getSortedKeys();
            // One reference time for the whole pass keeps every row's age measured against the
            // same moment.
            long referenceTime = System.currentTimeMillis();
            // Each of the three passes scans every record. A record that fails all three tests,
            // such as an unfinished two-player game with turn 0, appears in no list.
            for (int i = 0; i < LLs.length; i++) {
                LinearLayout LL = (LinearLayout) findViewById(LLs[i]);
                int incView = 0;
                for (int j = 0; j < listGids.size(); j++) {
                    GameRecord record = gameState.games.get(listGids.get(j));
                    boolean showRecord = false;
                    if (LLs[i] == R.id.game_list_my_turn && isGameMyTurn(record)) {
                        showRecord = true;
                        gameCount++;
                    }
                    if (LLs[i] == R.id.game_list_waiting && isGameWaiting(record)) {
                        showRecord = true;
                    }
                    if (LLs[i] == R.id.game_list_finished && isGameFinished(record)) {
                        showRecord = true;
                    }
                    // Add the opponent to the recent players list.
                    if (record.type.equalsIgnoreCase("RANDOM") || record.type.equalsIgnoreCase("INVITE")) {
                        String otherUsername = getOpponentName(record, registrationInfo.userId);
                        InviteMenu.addToPlayerList(playerLists.recentPlayers, otherUsername, true);
                    }
                    if (showRecord) {
                        // Each shown record adds a row at incView and a divider at incView+1, so n
                        // rows make 2n children. incView stays 0 only when the list is empty.
                        LinearLayout inflatedLayout = (LinearLayout) inflater.inflate(R.layout.game_record_row, null);
                        setAsGameRecord(inflatedLayout);
                        
                        LinearLayout LLcontainer = (LinearLayout) inflatedLayout.findViewById(R.id.game_record_container);
                        
                        TextView TVname = (TextView) inflatedLayout.findViewById(R.id.game_record_name);
                        TextView TVstatus = (TextView) inflatedLayout.findViewById(R.id.game_record_status);
                        TextView TVupdated = (TextView) inflatedLayout.findViewById(R.id.game_record_updated);
                        ImageView IV = (ImageView) inflatedLayout.findViewById(R.id.game_record_icon);
                        
                        String gameName = getGameName(getApplicationContext(), record, registrationInfo.userId);
                        String gameStatus = getGameStatus(getApplicationContext(), record, registrationInfo.userId);
                        // A record updated 90 minutes before referenceTime gives 5,400,000 ms,
                        // which getTimeDifference renders as one hour ago.
                        long dateDiff = referenceTime - record.updated;
                        String gameUpdate = getString(R.string.updated) + getTimeDifference(getApplicationContext(), dateDiff);
                        int iconId = getGameIconId(record);
                        
                        TVname.setText(gameName);
                        TVstatus.setText(gameStatus);
                        TVupdated.setText(gameUpdate);
                        IV.setImageResource(iconId);
                        // Computed when the row is built. A later tap uses this captured value,
                        // even if the record has changed on disk before the next rebuild.
                        final boolean showPreviousRoundResults = isViewingPreviousRound(record);
                        final long gameId = record.gameId;
                        LLcontainer.setOnTouchListener(new View.OnTouchListener() {
    
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                // Down paints the pressed highlight, and up, cancel or outside
                                // clear it; only up opens the game. Returning true consumes every
                                // event, so the container keeps receiving the rest of the gesture.
                                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                    LLcontainer.setBackgroundColor(-2009561055);
                                }
                                if (event.getAction() == MotionEvent.ACTION_OUTSIDE || event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP) {
                                    LLcontainer.setBackgroundColor(0);
                                }
                                if (event.getAction() == MotionEvent.ACTION_UP) {
                                    // Unviewed previous-round results open GameResult with the
                                    // viewingPreviousRound extra; every other game opens
                                    // GameDetail. Both screens receive the game id in the gid
                                    // extra.
                                    if (showPreviousRoundResults) {
                                        Intent intent = new Intent(MainMenu.this.getApplicationContext(), GameResult.class);
                                        intent.putExtra("gid", gameId);
                                        intent.putExtra("viewingPreviousRound", true);
                                        MainMenu.this.startActivity(intent);
                                    } else {
                                        Intent intent = new Intent(MainMenu.this.getApplicationContext(), GameDetail.class);
                                        intent.putExtra("gid", gameId);
                                        MainMenu.this.startActivity(intent);
                                    }
                                    soundManager.playSound(SoundManager.SFX_SELECT, getApplicationContext(), settings);
                                }
                                return true;
                            }
                            
                        });
                        LL.addView(inflatedLayout, incView);
                        View separator = getNewDivider(getApplicationContext());
                        LL.addView(separator, incView + 1);
                        incView += 2;
                    }
                }
                // playerLists is saved after every pass, carrying the recent-player additions made
                // during it.
                savePlayerLists(lock, getApplicationContext(), playerLists);
                // An empty my-turn list shows the no-games message, while empty waiting and
                // finished lists hide their titles instead.
                if (LLs[i] == R.id.game_list_my_turn) {
                    TextView TVmsg = (TextView) findViewById(R.id.no_games_message);
                    int visibility2 = incView == 0 ? View.VISIBLE : View.GONE;
                    TVmsg.setVisibility(visibility2);
                }
                if (LLs[i] == R.id.game_list_waiting) {
                    TextView TVtitle = (TextView) findViewById(R.id.game_list_waiting_label);
                    int visibility = incView == 0 ? View.GONE : View.VISIBLE;
                    TVtitle.setVisibility(visibility);
                }
                if (LLs[i] == R.id.game_list_finished) {
                    TextView TVtitle = (TextView) findViewById(R.id.game_list_finished_label);
                    int visibility = incView == 0 ? View.GONE : View.VISIBLE;
                    TVtitle.setVisibility(visibility);
                }
            }
        }
    }
    
    /**
     * Unfinished SOLO, BROWSE and CUSTOM games are always on this list. An unfinished two-player
     * game is listed when turn names this user's slot: turn 1 with uid1 equal to the user, or turn
     * 2 with uid2. For example, turn 2 with uid2 equal to the user gives true. Since && binds
     * tighter than ||, each line is a separate clause.
     */
    private boolean isGameMyTurn(GameRecord record) {
        boolean result = 
            (record.type.equalsIgnoreCase("SOLO") || record.type.equalsIgnoreCase("BROWSE")) && !isGameFinished(record) ||
            record.type.equalsIgnoreCase("CUSTOM") && !isGameFinished(record) ||
            ((record.type.equalsIgnoreCase("RANDOM") || record.type.equalsIgnoreCase("INVITE")) && !isGameFinished(record) && ((record.turn == 1 && record.uid1 == registrationInfo.userId) || (record.turn == 2 && record.uid2 == registrationInfo.userId)));
        return result;
    }
    
    /**
     * This is the reverse of the two-player clause in isGameMyTurn, where turn names the
     * opponent's slot. SOLO, BROWSE and CUSTOM games never count as waiting.
     */
    private boolean isGameWaiting(GameRecord record) {
        boolean result = 
            ((record.type.equalsIgnoreCase("RANDOM") || record.type.equalsIgnoreCase("INVITE")) && !isGameFinished(record) && ((record.turn == 1 && record.uid2 == registrationInfo.userId) || (record.turn == 2 && record.uid1 == registrationInfo.userId)));
        return result;
    }
    
    /**
     * Single-player types are finished at STAGE_ENDED or when resigned or expired. Two-player
     * types are finished only by their gstate: resigned, over, removed or declined. A null gstate
     * never counts as finished for two-player types.
     */
    private boolean isGameFinished(GameRecord record) {
        boolean result =
            ((record.type.equalsIgnoreCase("SOLO") || record.type.equalsIgnoreCase("BROWSE") || record.type.equalsIgnoreCase("CUSTOM")) && (record.gameStage == Game.STAGE_ENDED || record.gstate != null && (record.gstate.equalsIgnoreCase("RESIGNED") || record.gstate.equalsIgnoreCase("EXPIRED")))) ||
            ((record.type.equalsIgnoreCase("RANDOM") || record.type.equalsIgnoreCase("INVITE")) && record.gstate != null && (record.gstate.equalsIgnoreCase("RESIGNED") || record.gstate.equalsIgnoreCase("OVER") || record.gstate.equalsIgnoreCase("REMOVED") || record.gstate.equalsIgnoreCase("DECLINED")));
        return result;
    }
    
    /**
     * True only for a RANDOM or INVITE game not yet viewed, where this user is uid2 and the round
     * data is non-empty, and the game is either OVER or READY on turn 2 past round 1. Example:
     * READY, turn 2, roundIndex 3, uid2 equal to the user, data set and not viewed gives true, so
     * tapping the row opens the previous round's results.
     */
    private boolean isViewingPreviousRound(GameRecord record) {
        boolean result =
            ((record.type.equalsIgnoreCase("RANDOM") || record.type.equalsIgnoreCase("INVITE")) && record.gstate != null && (record.gstate.equalsIgnoreCase("READY") && (record.turn == 2) && (record.roundIndex > 1) || record.gstate.equalsIgnoreCase("OVER")) && (record.data != null && !record.data.equalsIgnoreCase("")) && (record.uid2 == registrationInfo.userId) && !record.hasViewedPreviousRound);
        return result;
    }
    
    /**
     * Prunes finished games and saves the result. A CUSTOM game this user created, with uid1 equal
     * to the user, is kept until seven days after its last update and does not count toward the
     * limit. Every other finished game is removed after 48 hours. Because the keys run newest
     * first, the sixteenth and older of those games are removed whatever their age.
     */
    private void removeFinishedGames() {
        // saved game handling
        synchronized (lock) {
            long curTime = System.currentTimeMillis();
            gameState = loadGameState(lock, this.getApplicationContext());
            ArrayList<Long> listGids = getSortedKeys();
            int finishedGamesSeen = 0;
            // iterate over played games list
            for (int i = 0; i < listGids.size(); i++) {
                // listGids is a separate copy of the keys, so removing map entries inside the loop
                // does not disturb the iteration.
                long currentGid = listGids.get(i);
                GameRecord record = gameState.games.get(currentGid);
                if (isGameFinished(record)) {
                    long timeLapsed = curTime - record.updated;
                    
                    // delete expired custom games after 7 days
                    if (record.type.equalsIgnoreCase("CUSTOM") && record.uid1 == registrationInfo.userId) {
                        if (timeLapsed > MAX_GAME_AGE_CUSTOM) {
                            gameState.games.remove(currentGid);
                        }
                    // delete all other games a short period after they are completed
                    } else {
                        // Counted in newest-first order. With 20 such finished games all updated
                        // in the last hour, counts 16 to 20 exceed the limit, so the 5 oldest are
                        // removed.
                        finishedGamesSeen++;
                        // delete game after 48 hours
                        if  (timeLapsed > MAX_GAME_AGE_STANDARD || finishedGamesSeen > MAX_FINISHED_GAMES) {
                            gameState.games.remove(currentGid);
                        }  // not yet expired => do nothing
                    }
                    // active game => do nothing
                }
            }
            // The state is written even when nothing was removed; updateGameList reloads it from
            // disk straight afterwards.
            saveGameState(lock, this.getApplicationContext(), gameState);
        }
    }
    
    /**
     * For two-player games, returns username2 when this user is uid1, and username1 otherwise.
     * Every other type gets null.
     */
    public static String getOpponentName(GameRecord record, long ownUserId) {
        String resultString = null;
        if (record.type.equalsIgnoreCase("RANDOM") || record.type.equalsIgnoreCase("INVITE")) {
            resultString = record.uid1 == ownUserId ? record.username2 : record.username1;
        }
        return resultString;
    }
    
    /**
     * SOLO and BROWSE show the list name. CUSTOM shows a stock label when the name is blank after
     * trimming, and two-player types show the opponent. An unknown type gives null.
     */
    public static String getGameName(Context context, GameRecord record, long ownUserId) {
        String resultString = null;
        if (record.type.equalsIgnoreCase("SOLO") || record.type.equalsIgnoreCase("BROWSE")) {
            resultString = record.listName;
        } else if (record.type.equalsIgnoreCase("CUSTOM")) {
            resultString = record.listName.trim().equalsIgnoreCase("") ? context.getString(R.string.game_custom_no_name) : record.listName;
        } else if (record.type.equalsIgnoreCase("RANDOM") || record.type.equalsIgnoreCase("INVITE")) {
            resultString = getOpponentName(record, ownUserId);
        }
        return resultString;
    }
    
    /**
     * Picks a status template by gstate and type and fills its {USERNAME}, {TIME} and {NUMBER}
     * placeholders. RESIGNED is tested before type, so it applies to every type. Anything not
     * matched, such as a two-player gstate other than OVER, REMOVED, PENDING, DECLINED or READY,
     * returns null.
     */
    public static String getGameStatus(Context context, GameRecord record, long ownUserId) {
        String resultString = null;
        if (record.gstate != null && record.gstate.equalsIgnoreCase("RESIGNED")) {
            resultString = context.getString(R.string.status_resigned);
            // The opponent's name is used only for a two-player game whose turn points at the
            // opponent's slot. Every other case, including all single-player types, uses the you
            // string.
            resultString = (record.type.equalsIgnoreCase("RANDOM") || record.type.equalsIgnoreCase("INVITE")) && ((record.turn == 1 && record.uid2 == ownUserId) || (record.turn == 2 && record.uid1 == ownUserId)) ? resultString.replace("{USERNAME}", getOpponentName(record, ownUserId)) : resultString.replace("{USERNAME}", context.getString(R.string.status_you));
        } else if (record.type.equalsIgnoreCase("SOLO") || record.type.equalsIgnoreCase("BROWSE")) {
            // STAGE_STARTED gives the not-yet-played text, STAGE_ENDED gives the final time, and
            // any other stage gives the time so far, each formatted by GameSurface.formatTime.
            resultString = record.gameStage == Game.STAGE_STARTED ? context.getString(R.string.status_started_single) : 
                (record.gameStage == Game.STAGE_ENDED ? 
                        context.getString(R.string.status_ended_single).replace("{TIME}", GameSurface.formatTime(record.time)) : 
                            context.getString(R.string.status_playing_single).replace("{TIME}", GameSurface.formatTime(record.time)));  
        } else if (record.type.equalsIgnoreCase("CUSTOM")) {
            // EXPIRED is checked first. A started game reads as the user's own when uid1 is this
            // user, or as shared by username1 otherwise. Ended and in-progress stages reuse the
            // single-player time texts.
            resultString = record.gstate != null && record.gstate.equalsIgnoreCase("EXPIRED") ? context.getString(R.string.status_custom_expired) : 
                (record.gameStage == Game.STAGE_STARTED ? 
                        (record.uid1 == ownUserId ? context.getString(R.string.status_started_custom_own) : context.getString(R.string.status_started_custom_shared).replace("{USERNAME}", record.username1)) : 
                            (record.gameStage == Game.STAGE_ENDED ? 
                                    context.getString(R.string.status_ended_single).replace("{TIME}", GameSurface.formatTime(record.time)) : 
                                        context.getString(R.string.status_playing_single).replace("{TIME}", GameSurface.formatTime(record.time))));
        } else if (record.type.equalsIgnoreCase("RANDOM") || record.type.equalsIgnoreCase("INVITE")) {
            if (record.gstate != null && record.gstate.equalsIgnoreCase("OVER")) {
                // Turn 0 on an OVER game selects the tie text. Otherwise the opponent's name fills
                // the text when turn names the opponent's slot, and the you string fills it when
                // turn names this user's slot.
                if (record.turn == 0) {
                    resultString = context.getString(R.string.status_tie);
                    resultString = resultString.replace("{USERNAME}", getOpponentName(record, ownUserId));
                } else {
                    resultString = context.getString(R.string.status_over);
                    resultString = (record.turn == 1 && record.uid2 == ownUserId) || (record.turn == 2 && record.uid1 == ownUserId) ? resultString.replace("{USERNAME}", getOpponentName(record, ownUserId)) : resultString.replace("{USERNAME}", context.getString(R.string.status_you));
                }
            } else if (record.gstate != null && record.gstate.equalsIgnoreCase("REMOVED")) {
                resultString = context.getString(R.string.status_removed);
            } else if (record.gstate != null && record.gstate.equalsIgnoreCase("PENDING")) {
                resultString = context.getString(R.string.status_invited);
                // The invitation text always names username1, the player in the first slot.
                resultString = resultString.replace("{USERNAME}", record.username1);
            } else if (record.gstate != null && record.gstate.equalsIgnoreCase("DECLINED")) {
                resultString = context.getString(R.string.status_declined);
                // The you string is used when this user is uid2; otherwise the text names
                // username2.
                resultString = record.uid2 == ownUserId ? resultString.replace("{USERNAME}", context.getString(R.string.status_you)) : resultString.replace("{USERNAME}", record.username2);
            } else if (record.gstate != null && record.gstate.equalsIgnoreCase("READY")) {
                // The round number stays 1 until round data exists, then becomes roundIndex. Empty
                // data with roundIndex 3 still shows round 1.
                int roundNumber = 1;
                if (record.data != null && !record.data.equalsIgnoreCase("")) {
                    roundNumber = record.roundIndex;
                }
                // Turn on the opponent's slot gives the waiting text with their name and the
                // round. Turn on this user's slot gives the my-turn text before the round starts,
                // or the in-progress text with the elapsed time. Turn 0 matches neither branch and
                // leaves the result null.
                if ((record.turn == 1 && record.uid2 == ownUserId) || (record.turn == 2 && record.uid1 == ownUserId)) {
                    resultString = context.getString(R.string.status_waiting);
                    resultString = resultString.replace("{USERNAME}", getOpponentName(record, ownUserId));
                    resultString = resultString.replace("{NUMBER}", Integer.toString(roundNumber));
                } else if ((record.turn == 1 && record.uid1 == ownUserId) || (record.turn == 2 && record.uid2 == ownUserId)) {
                    if (record.gameStage == Game.STAGE_STARTED) {
                        resultString = context.getString(R.string.status_my_turn);
                        resultString = resultString.replace("{NUMBER}", Integer.toString(roundNumber));
                    } else {
                        resultString = context.getString(R.string.status_playing_multi);
                        resultString = resultString.replace("{NUMBER}", Integer.toString(roundNumber));
                        resultString = resultString.replace("{TIME}", GameSurface.formatTime(record.time));
                    }
                }
            }
        }
        return resultString;
    }
    
    /**
     * Without unread chat, each of the five types has its own icon. With unread chat, only RANDOM
     * and INVITE have chat variants, so the other types, and any unknown type, get 0.
     */
    public int getGameIconId(GameRecord record) {
        int iconId = 0;
        if (!record.hasNewChat) {
            if (record.type.equalsIgnoreCase("SOLO")) {
                iconId = R.drawable.new_game_mode_solo;
            } else if (record.type.equalsIgnoreCase("BROWSE")) {
                iconId = R.drawable.new_game_mode_browse;
            } else if (record.type.equalsIgnoreCase("CUSTOM")) {
                iconId = R.drawable.new_game_mode_custom;
            } else if (record.type.equalsIgnoreCase("RANDOM")) {
                iconId = R.drawable.new_game_mode_random;
            } else if (record.type.equalsIgnoreCase("INVITE")) {
                iconId = R.drawable.new_game_mode_invite;
            }
        } else {
            if (record.type.equalsIgnoreCase("RANDOM")) {
                iconId = R.drawable.new_game_mode_random_chat;
            } else if (record.type.equalsIgnoreCase("INVITE")) {
                iconId = R.drawable.new_game_mode_invite_chat;
            }
        }
        return iconId;
    }
    
    /**
     * Integer division gives whole units, and the largest non-zero unit is used with its singular
     * or plural suffix. Example: 5,400,000 ms is 90 minutes and 1 hour, so the result is 1, then
     * the single-hour suffix, then the ago suffix. Zero, negative differences and anything under
     * one second all reach the last branch and show 0 seconds.
     */
    public static String getTimeDifference(Context context, long dateDiff) {
        StringBuffer sb = new StringBuffer();
        long seconds = dateDiff/1000;
        long minutes = dateDiff/(60*1000);
        long hours = dateDiff/(60*60*1000);
        long days = dateDiff/(24*60*60*1000);
        String result;
        if (days > 0) {
            sb.append(days);
            sb.append(days == 1 ? context.getString(R.string.time_day_single) : context.getString(R.string.time_day_multiple));
            sb.append(context.getString(R.string.time_ago));
            result = sb.toString();
        } else if (hours > 0) {
            sb.append(hours);
            sb.append(hours == 1 ? context.getString(R.string.time_hour_single) : context.getString(R.string.time_hour_multiple));
            sb.append(context.getString(R.string.time_ago));
            result = sb.toString();
        } else if (minutes > 0) {
            sb.append(minutes);
            sb.append(minutes == 1 ? context.getString(R.string.time_minute_single) : context.getString(R.string.time_minute_multiple));
            sb.append(context.getString(R.string.time_ago));
            result = sb.toString();
        } else if (seconds > 0) {
            sb.append(seconds);
            sb.append(seconds == 1 ? context.getString(R.string.time_second_single) : context.getString(R.string.time_second_multiple));
            sb.append(context.getString(R.string.time_ago));
            result = sb.toString();
        } else {
            sb.append("0").append(context.getString(R.string.time_second_multiple)).append(context.getString(R.string.time_ago));
            result = sb.toString();
        }
        return result;
    }
    
    /**
     * Copies the key set into a new list and sorts it with gameRecordComparator, newest update
     * first. The comparator reads gameState, so callers load gameState before calling this.
     */
    private ArrayList<Long> getSortedKeys() {
        ArrayList<Long> listGids = new ArrayList<Long>();
        Set<Long> gids = gameState.games.keySet();
        Iterator<Long> iter = gids.iterator();
        while (iter.hasNext()) {
            listGids.add(new Long(iter.next()));
        }
        Collections.sort(listGids, gameRecordComparator);
        return listGids;
    }
    
    /**
     * The achievements icon shows the new-award image whenever awardsNew is non-empty. The old
     * drawable's callback is cleared before the image is replaced.
     */
    private void checkAwards() {
        boolean newAwards = settings.awardsNew != null && !settings.awardsNew.equalsIgnoreCase("");
        ImageView ABT = (ImageView) findViewById(R.id.button_achievements);
        if (ABT.getDrawable() != null) {
            ABT.getDrawable().setCallback(null);
        }
        ABT.setImageResource(newAwards ? R.drawable.icon_achievements_new : R.drawable.icon_achievements);
        // notifyAwards works once: it is cleared and saved before the dialog appears, so the
        // announcement is not repeated on the next resume. If another dialog is already showing,
        // the flag stays set and the announcement waits for a later resume.
        if (!isShowingDialog) {
            if (settings.notifyAwards) {
                isShowingDialog = true;
                synchronized (lock) {
                    // The write is wrapped in SynchService.disableSave and enableSave under the
                    // shared lock, the same pattern the daily bonus and purchase collection use.
                    SynchService.disableSave();
                    settings.notifyAwards = false;
                    saveSettings(lock, getApplicationContext(), settings);
                    SynchService.enableSave();
                }
                String[] metaData = new String[] {getString(R.string.new_achievements)};
                gameDialog = new GameDialog(MainMenu.this, GameDialog.GENERIC_CONFIRM, GameDialog.OWNER_MAIN_MENU, metaData);
                gameDialog.show();
                FlurryAgent.logEvent("awardEarned");
            }
        }
    }
    
    /**
     * Pays DAILY_BONUS_COINS at most once per 24 hours, measured from the last payout, and
     * increments the daily statistic, adding the daily100 award when it reaches exactly 100. The
     * currentTime > lastDailyBonus test means a clock set earlier than the last payout never pays.
     */
    private void checkDailyBonus() {
        boolean notify = false;
        long currentTime = System.currentTimeMillis();
        long lastDailyBonus = settings.lastDailyBonus;
        if (currentTime > lastDailyBonus && (currentTime - lastDailyBonus) >= MainMenu.DAILY_BONUS_TIME) {
            synchronized (lock) {
                SynchService.disableSave();
                // A stored 0 marks fresh settings. It becomes 1 and nothing is paid now, but any
                // current time is more than a day past 1, so the next call pays. For example, the
                // first resume after install stores 1, and a resume a minute later pays the first
                // 10 coins.
                if (lastDailyBonus == 0) { // setup next time for bonus awarded on the next day
                    settings.lastDailyBonus = 1;
                } else {
                    notify = true;
                    settings.lastDailyBonus = currentTime;
                    settings.coinBalance += MainMenu.DAILY_BONUS_COINS;
                    AwardsMenu.incrementStat(settings, "daily");
                    if (AwardsMenu.getStatistic(settings, "daily") == 100L) {
                        AwardsMenu.addAward(settings, "daily100");
                    }
                }
                saveSettings(lock, getApplicationContext(), settings);
                SynchService.enableSave();
            }
        }
        if (notify) {
            String[] metaData = new String[] {getString(R.string.daily_bonus)};
            gameDialog = new GameDialog(MainMenu.this, GameDialog.GENERIC_CONFIRM, GameDialog.OWNER_MAIN_MENU, metaData);
            gameDialog.show();
        }
        // The server backup and the analytics event happen only after a payout. The coin label
        // below is refreshed on every call.
        if (notify) {
            backupCoinBalance(settings.coinBalance);
            FlurryAgent.logEvent("dailyBonusCollected");
        }
        TextView TV = (TextView) findViewById(R.id.coin_balance);
        TV.setText("x" + Long.toString(settings.coinBalance));
    }
    
    /**
     * The balance is captured as a final parameter and sent by GummiNetwork.backup on a new
     * thread, which keeps the network call off the UI thread.
     */
    private void backupCoinBalance(final long balance) {
        Thread backupThread = new Thread() {
            public void run() {
                GummiNetwork.backup(registrationInfo.userId, balance);
            }
        };
        backupThread.start();
    }
    
    /**
     * Moves the pending purchase total into the balance under the lock: load it, add it, save
     * settings, then write 0 to the pending file, so each amount is credited once. A total of 0
     * still rewrites both files.
     */
    private void collectPendingCoinPurchases() {
        long pendingCoinPurchases = 0;
        synchronized (lock) {
            SynchService.disableSave();
            pendingCoinPurchases = loadPendingCoinPurchases(lock, getApplicationContext());
            settings.coinBalance += pendingCoinPurchases;
            saveSettings(lock, getApplicationContext(), settings);
            savePendingCoinPurchases(lock, this.getApplicationContext(), 0);
            SynchService.enableSave();
        }
        
        // Update UI (Only one message is sent.)
        if (pendingCoinPurchases > 0 && purchaseHandler != null) {
            // Purchases collected together still send a single success message, so only one result
            // dialog appears.
            purchaseHandler.sendEmptyMessage(0);
            
            // Log coin purchases
            String event = "Multiple";
            // A total equal to one package size maps to that package's analytics label. Any other
            // total, such as 12 and 25 collected together as 37, is logged as Multiple.
            if (pendingCoinPurchases == 12) { event = "1"; }
            if (pendingCoinPurchases == 25) { event = "2"; }
            if (pendingCoinPurchases == 70) { event = "3"; }
            if (pendingCoinPurchases == 150) { event = "4"; }
            if (pendingCoinPurchases == 400) { event = "5"; }
            FlurryAgent.logEvent("purchasedCoins" + event);
        }
    }
    
    /**
     * Strips the "package." prefix from the item id. For example,
     * "com.ixsanor.wordsoup.coin_pkg03" gives 70. Unknown ids give 0 coins.
     */
    public static long getNumCoinsFromItemId(String itemId, String appPackageName) {
        // replace removes every occurrence of the package prefix, and an id that never had the
        // prefix is matched as it is.
        String purchaseId = itemId.replace(appPackageName + ".", "");
        long result = 0;
        if (purchaseId.equalsIgnoreCase("coin_pkg01")) {
            result = 12;
        } else if (purchaseId.equalsIgnoreCase("coin_pkg02")) {
            result = 25;
        } else if (purchaseId.equalsIgnoreCase("coin_pkg03")) {
            result = 70;
        } else if (purchaseId.equalsIgnoreCase("coin_pkg04")) {
            result = 150;
        } else if (purchaseId.equalsIgnoreCase("coin_pkg05")) {
            result = 400;
        }
        return result;
    }
    
    /**
     * Puts the menu in its signed-in state: the login button is relabelled for logout and the info
     * button is hidden. If a request id is stored, the session is open and no request is already
     * being handled, the accept flow starts.
     */
    @Override
    protected void facebookFunctionsOn() {
        Session session = Session.getActiveSession();
        
        Button LIBT = (Button) findViewById(R.id.button_facebook_login);
        LIBT.setText(R.string.button_text_facebook_logout);
        LIBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                soundManager.playSound(SoundManager.SFX_BUTTON, getApplicationContext(), settings);
                // Both facebookFunctionsOn and facebookFunctionsOff send this button to
                // loginToFacebook; only the label differs.
                loginToFacebook();
            }
        });
        
        // Hide the facebook info button.
        ImageView FIBT = (ImageView) findViewById(R.id.button_facebook_info);
        // INVISIBLE hides the info button but keeps its space in the layout.
        FIBT.setVisibility(View.INVISIBLE);
        
        // Check to see if there is a pending facebook request.
        if (session != null && session.isOpened() && facebookRequestId != null && !isHandlingFacebookRequest) {
            /*
             * Retrieves the request object; the opponent's user id and username are read from it.
             * If successful, a dialog asks the user to confirm the game request.
             */
            isHandlingFacebookRequest = true;
            // isHandlingFacebookRequest is set before the asynchronous request starts, so a later
            // call, such as on the next resume, does not fetch the same request again.
            // defineFacebookRequestHandler and deleteFacebookRequest clear it.
            String[] metaData = new String[] {getString(R.string.main_fb_retrieving)};
            facebookRequestDialog = new GameDialog(MainMenu.this, GameDialog.LOADING, GameDialog.OWNER_MAIN_MENU, metaData);
            facebookRequestDialog.show();
            Request request = new Request(Session.getActiveSession(), facebookRequestId, null, HttpMethod.GET, new Request.Callback() {
                @Override
                public void onCompleted(Response response) {
                    /* Parse the request data and ask the user to confirm. */
                    GraphObject go = response.getGraphObject();
                    response.getError();
                    boolean success = false;
                    long remoteUserId = -1;
                    String remoteUsername = null;
                    String remoteUserFullName = null;
                    // The data property is read as a JSON string holding user_id and user_name,
                    // and from as an object holding name. A missing key, a failed cast or a parse
                    // error leaves success false, which shows the retrieve-failure message.
                    if (go != null && go.getProperty("data") != null) {
                        try {
                            JSONObject jsonObject = new JSONObject((String) go.getProperty("data"));
                            JSONObject jsonFrom = (JSONObject) go.getProperty("from");
                            // user_id arrives as a string and is parsed with Long.valueOf, so a
                            // non-numeric value throws and is caught above.
                            remoteUserId = Long.valueOf(jsonObject.getString("user_id"));
                            remoteUsername = jsonObject.getString("user_name");
                            remoteUserFullName = jsonFrom.getString("name");
                            success = true;
                        } catch (Exception exc) {}
                    }
                    if (success && remoteUserId != -1 && remoteUsername != null && remoteUserFullName != null) {
                        String requestPrompt = getString(R.string.main_fb_request_confirm).replace("{FULLNAME}", remoteUserFullName).replace("{USERNAME}", remoteUsername);
                        // CONFIRM_FACEBOOK_REQUEST receives the prompt, the remote user id, the
                        // username and the request id, in that order.
                        String[] metaData = new String[] {requestPrompt, Long.toString(remoteUserId), remoteUsername, facebookRequestId};
                        facebookRequestDialog.transitionDialog(GameDialog.CONFIRM_FACEBOOK_REQUEST, metaData);
                    } else {
                        String[] metaData = new String[] {getString(R.string.main_fb_retrieve_fail)};
                        facebookRequestDialog.transitionDialog(GameDialog.GENERIC_CONFIRM, metaData);
                    }
                }
            });
            // executeBatchAsync returns at once. The callback above updates facebookRequestDialog
            // when the response arrives.
            Request.executeBatchAsync(request);
        }
    }
    
    @Override
    protected void facebookFunctionsOff() {
        Button LIBT = (Button) findViewById(R.id.button_facebook_login);
        LIBT.setText(R.string.button_text_facebook_login);
        LIBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                soundManager.playSound(SoundManager.SFX_BUTTON, getApplicationContext(), settings);
                loginToFacebook();
            }
        });
        
        // Show the facebook info button.
        ImageView FIBT = (ImageView) findViewById(R.id.button_facebook_info);
        FIBT.setVisibility(View.VISIBLE);
    }
    
    /*
     * Creates an invite game with the facebook opponent and acknowledges it.
     */
    public void inviteFromFacebook(final long remoteUserId, final String remoteUsername) {
        // The whole invite runs on a new thread holding the shared lock, so other users of lock
        // wait through both network calls. The handler receives 0 for any failure, 1 when the game
        // was created and acknowledged, and 2 when it was created but the acknowledgement was not
        // confirmed.
        Thread inviteThread = new Thread() {
            public void run() {
                synchronized(lock) {
                    SynchService.disableSave();
                    long gid = 0;
                    long timeStamp = 0;
                    int originalResponse = 0;
                    try {
                        // Creates an invite game from this user to the remote user, using the
                        // saved language code. Only a reply starting with GG_OK goes on to the
                        // acknowledgement.
                        String initResult = GummiNetwork.gameInit("invite", registrationInfo.userId, remoteUserId, registrationInfo.username, remoteUsername, "", settings.languageCode);
                        if (initResult != null && initResult.startsWith("GG_OK")) {
                            // Parsed into 3 fields: index 1 holds the game id and index 2 the
                            // creation time. Both are passed to the acknowledgement and to any
                            // queued retry.
                            String[] resultValues = GummiNetwork.parseResult(initResult, 3);
                            if (resultValues != null) {
                                gid = Long.parseLong(resultValues[1]);
                                timeStamp = Long.parseLong(resultValues[2]);
                                String ackResult = GummiNetwork.gameAck(gid, registrationInfo.userId, timeStamp, "yes");
                                if (ackResult != null && ackResult.startsWith("GG_OK")) {
                                    String[] gameAckReturnValues = GummiNetwork.parseResult(ackResult, 2);
                                    if (gameAckReturnValues != null) {
                                        originalResponse = 1;
                                    } else {
                                        originalResponse = 2;
                                    }
                                } else if (ackResult != null && ackResult.startsWith("GG_IGNORE")) {
                                    originalResponse = 0;
                                } else if (ackResult != null && ackResult.startsWith("GG_GAME_NOT_FOUND")) {
                                    originalResponse = 0;
                                } else {
                                    originalResponse = 2;
                                }
                            } else {
                                originalResponse = 0;
                            }
                            
                            // Queue a retry of the game acknowledgement that was not confirmed.
                            if (originalResponse == 2) {
                                // The game state is reloaded from disk just before the append, so
                                // the attempt joins the latest saved retry queue rather than an
                                // older copy held in memory.
                                GameAckAttempt retryAckAttempt = new GameAckAttempt();
                                retryAckAttempt.gameId = gid;
                                retryAckAttempt.userId = registrationInfo.userId;
                                retryAckAttempt.created = timeStamp;
                                retryAckAttempt.accept = "yes";
                                gameState = loadGameState(lock, getApplicationContext());
                                gameState.gameAckRetryQueue.add(retryAckAttempt);
                                saveGameState(lock, getApplicationContext(), gameState);
                            }
                        } else {
                            originalResponse = 0;
                        }
                    } catch (Exception exc) {
                        // Any exception, including a game id or timestamp that fails to parse,
                        // reports 0.
                        originalResponse = 0;
                    }
                    // The message is sent while the lock is still held. SynchService saving is
                    // re-enabled only after the lock is released.
                    facebookRequestHandler.sendEmptyMessage(originalResponse);
                }
                SynchService.enableSave();
            }
        };
        inviteThread.start();
    }
    
    /**
     * Message 0 turns the dialog into the error text. Messages 1 and 2 both count as success: they
     * show the success text and delete the consumed request. Every message then clears
     * facebookRequestId and isHandlingFacebookRequest, so the same request is not processed again.
     */
    public void defineFacebookRequestHandler() {
        facebookRequestHandler = new Handler(){
            public void handleMessage(Message m) {
                String[] metaData = new String[1];
                if (m.what == 0) {
                    metaData[0] = getString(R.string.request_error);
                    facebookRequestDialog.transitionDialog(GameDialog.GENERIC_CONFIRM, metaData);
                } else if (m.what == 1 || m.what == 2) {
                    metaData[0] = getString(R.string.main_fb_request_success);
                    facebookRequestDialog.transitionDialog(GameDialog.GENERIC_CONFIRM, metaData);
                    // deleteFacebookRequest receives its own String copy of the id before the
                    // field is cleared below.
                    deleteFacebookRequest(new String(facebookRequestId));
                    FlurryAgent.logEvent("fbAcceptGameInvite");
                }
                facebookRequestId = null;
                isHandlingFacebookRequest = false;
            }
        };
    }
    
    /**
     * Clears the pending id and the in-progress flag, then sends an asynchronous DELETE for the
     * request. The response is ignored.
     */
    public void deleteFacebookRequest(String originalFacebookRequestId) {
        facebookRequestId = null;
        isHandlingFacebookRequest = false;
        Request request = new Request(Session.getActiveSession(), originalFacebookRequestId, null, HttpMethod.DELETE, new Request.Callback() {
            @Override
            public void onCompleted(Response response) {
                // Nothing to do.
            }
        });
        Request.executeBatchAsync(request);
    }
    
    /**
     * Returns a new array on each call, listing the three skin resource arrays.
     */
    public static int[] getAvailableSkins() {
        return new int[] {R.array.skin_default, R.array.skin_brief, R.array.skin_tidings};
    }
    
    /**
     * Any read failure, whether a missing file, a damaged stream or a class mismatch, yields an
     * unregistered record that is saved back at once. The nested initialise and save calls lock
     * the same object again, which Java allows because monitors are reentrant.
     */
    public static RegistrationInfo loadRegistrationInfo(Object synchLock, Context context) {
        synchronized(synchLock) {
            RegistrationInfo loadedInfo;
            try {
                FileInputStream fis = context.openFileInput(context.getString(R.string.file_registration));
                ObjectInputStream ois = new ObjectInputStream(fis);
                loadedInfo = (RegistrationInfo) ois.readObject(); // read object
                ois.close();
                fis.close();
            } catch (Exception exc) {
                loadedInfo = new RegistrationInfo();
                initializeRegistrationInfo(synchLock, loadedInfo, context);
                saveRegistrationInfo(synchLock, context, loadedInfo);
            }
            return loadedInfo;
        }
    }
    
    /**
     * A new record is unregistered: no user id, nothing submitted, so MainMenu sends the user to
     * the registration screen.
     */
    public static void initializeRegistrationInfo(Object synchLock, RegistrationInfo registrationInfo, Context context) {
        synchronized(synchLock) {
            registrationInfo.username = "";
            registrationInfo.email = "";
            registrationInfo.password = "";
            registrationInfo.userId = 0;
            registrationInfo.registrationSubmitted = false;
            registrationInfo.registrationCompleted = false;
        }
    }
    
    /**
     * Overwrites the registration file in private mode. A write failure is swallowed, so the
     * caller cannot tell whether the record was saved.
     */
    public static void saveRegistrationInfo(Object synchLock, Context context, RegistrationInfo registrationInfo) {
        synchronized(synchLock) {
            try {
                FileOutputStream fos = context.openFileOutput(context.getString(R.string.file_registration), Context.MODE_PRIVATE);
                ObjectOutputStream oos = new ObjectOutputStream(fos);
                oos.writeObject(registrationInfo);
                oos.flush();
                oos.close();
                fos.close();
            } catch (Exception exc) {} // ignore
        }
    }
    
    /**
     * The default built on failure has empty retry queues and an empty games map, so callers can
     * iterate them straight away. It is written back so the next load reads it from disk.
     */
    public static GameState loadGameState(Object synchLock, Context context) {
        synchronized(synchLock) {
            GameState loadedInfo;
            try {
                // The file name comes from a string resource, as for every other file this class
                // persists.
                FileInputStream fis = context.openFileInput(context.getString(R.string.file_saved));
                ObjectInputStream ois = new ObjectInputStream(fis);
                loadedInfo = (GameState) ois.readObject(); // read object
                ois.close();
                fis.close();
            } catch (Exception exc) {
                loadedInfo = new GameState();
                loadedInfo.gameAckRetryQueue = new ArrayList<>();
                loadedInfo.turnRetryQueue = new ArrayList<>();
                loadedInfo.turnAckRetryQueue = new ArrayList<>();
                loadedInfo.games = new HashMap<>();
                saveGameState(synchLock, context, loadedInfo);
            }
            return loadedInfo;
        }
    }
    
    /**
     * Writes the whole GameState, including the games map and all three retry queues, replacing
     * the previous file. Errors are ignored.
     */
    public static void saveGameState(Object synchLock, Context context, GameState gameState) {
        synchronized(synchLock) {
            try {
                FileOutputStream fos = context.openFileOutput(context.getString(R.string.file_saved), Context.MODE_PRIVATE);
                ObjectOutputStream oos = new ObjectOutputStream(fos);
                oos.writeObject(gameState);
                oos.flush();
                oos.close();
                fos.close();
            } catch (Exception exc) {} // ignore
        }
    }
    
    /**
     * Same recovery as loadGameState: unreadable settings are replaced by the initializeSettings
     * defaults, which are saved at once.
     */
    public static SettingsInfo loadSettings(Object synchLock, Context context) {
        synchronized(synchLock) {
            SettingsInfo loadedInfo;
            try {
                FileInputStream fis = context.openFileInput(context.getString(R.string.file_settings));
                ObjectInputStream ois = new ObjectInputStream(fis);
                loadedInfo = (SettingsInfo) ois.readObject(); // read object
                ois.close();
                fis.close();
            } catch (Exception exc) {
                loadedInfo = new SettingsInfo();
                initializeSettings(synchLock, loadedInfo, context);
                saveSettings(synchLock, context, loadedInfo);
            }
            return loadedInfo;
        }
    }
    
    /**
     * coinBalance starts at DEFAULT_COIN_BALANCE, and lastDailyBonus 0 is the value
     * checkDailyBonus treats as a first run. The statistics map is pre-filled with the listed
     * counter keys at 0, including daily, which checkDailyBonus increments.
     */
    public static void initializeSettings(Object synchLock, SettingsInfo settings, Context context) {
        synchronized(synchLock) {
            settings.showAds = true;
            settings.isAmazon = false;
            settings.playMusic = true;
            settings.playSfx = true;
            settings.pollInterval = SynchService.DEFAULT_POLL_INTERVAL;
            settings.lastCheck = 0;
            settings.lastCheckLocal = 0;
            settings.skinIndex = 0;
            settings.notifyStatusBar = true;
            settings.notifyVibrate = true;
            settings.reorderWordList = true;
            // This language code is what inviteFromFacebook sends when it creates a game.
            settings.languageCode = "EN";
            settings.customLastName = "";
            settings.customLastWords = "";
            settings.coinBalance = MainMenu.DEFAULT_COIN_BALANCE;
            settings.lastDailyBonus = 0;
            settings.awardsEarned = "";
            settings.awardsNew = "";
            settings.notifyAwards = false;
            settings.touchLeniency = true;
            settings.inviteSelectorIndex = 0;
            settings.notifySound = true;
            settings.statistics = new HashMap<String, Long>();
            settings.statistics.put("numPlayed", 0L);
            settings.statistics.put("speed10m", 0L);
            settings.statistics.put("speed5m", 0L);
            settings.statistics.put("speed2m", 0L);
            settings.statistics.put("custom", 0L);
            settings.statistics.put("share", 0L);
            settings.statistics.put("rematch", 0L);
            settings.statistics.put("replay", 0L);
            settings.statistics.put("tie", 0L);
            settings.statistics.put("score100", 0L);
            settings.statistics.put("score200", 0L);
            settings.statistics.put("score250", 0L);
            settings.statistics.put("mirror", 0L);
            settings.statistics.put("hint", 0L);
            settings.statistics.put("time", 0L);
            settings.statistics.put("win", 0L);
            settings.statistics.put("daily", 0L);
        }
    }
    
    /**
     * Persists the settings object this class changes for awards, the daily bonus and purchases.
     * Exceptions are ignored.
     */
    public static void saveSettings(Object synchLock, Context context, SettingsInfo settings) {
        synchronized(synchLock) {
            try {
                FileOutputStream fos = context.openFileOutput(context.getString(R.string.file_settings), Context.MODE_PRIVATE);
                ObjectOutputStream oos = new ObjectOutputStream(fos);
                oos.writeObject(settings);
                oos.flush();
                oos.close();
                fos.close();
            } catch (Exception exc) {} // ignore
        }
    }
    
    /**
     * The pending file holds a single long. If it cannot be read, 0 is returned and 0 is written,
     * so the next read succeeds.
     */
    public static long loadPendingCoinPurchases(Object synchLock, Context context) {
        synchronized(synchLock) {
            long loadedInfo = 0;
            try {
                FileInputStream fis = context.openFileInput(context.getString(R.string.file_pending));
                ObjectInputStream ois = new ObjectInputStream(fis);
                loadedInfo = ois.readLong(); // read value
                ois.close();
                fis.close();
            } catch (Exception exc) {
                savePendingCoinPurchases(synchLock, context, 0);
            }
            return loadedInfo;
        }
    }
    
    /**
     * Written with writeLong to match readLong in loadPendingCoinPurchases.
     * collectPendingCoinPurchases resets it to 0 after crediting.
     */
    public static void savePendingCoinPurchases(Object synchLock, Context context, long pendingCoinPurchases) {
        synchronized(synchLock) {
            try {
                FileOutputStream fos = context.openFileOutput(context.getString(R.string.file_pending), Context.MODE_PRIVATE);
                ObjectOutputStream oos = new ObjectOutputStream(fos);
                oos.writeLong(pendingCoinPurchases);
                oos.flush();
                oos.close();
                fos.close();
            } catch (Exception exc) {} // ignore
        }
    }
    
    /**
     * An unreadable file gives an empty list, which the daily button treats as a signal to
     * download. The cast is unchecked, so element types are not verified here.
     */
    public static ArrayList<DailyPuzzleLink> loadDailyLinks(Object synchLock, Context context) {
        synchronized(synchLock) {
            ArrayList<DailyPuzzleLink> loadedInfo;
            try {
                FileInputStream fis = context.openFileInput(context.getString(R.string.file_daily));
                ObjectInputStream ois = new ObjectInputStream(fis);
                loadedInfo = (ArrayList<DailyPuzzleLink>) ois.readObject(); // read object
                ois.close();
                fis.close();
            } catch (Exception exc) {
                loadedInfo = new ArrayList<DailyPuzzleLink>();
                saveDailyLinks(synchLock, context, loadedInfo);
            }
            return loadedInfo;
        }
    }
    
    /**
     * The stored list replaces the file. The daily button reads only the first link's timestamp to
     * decide freshness.
     */
    public static void saveDailyLinks(Object synchLock, Context context, ArrayList<DailyPuzzleLink> dailyPuzzleLinks) {
        synchronized(synchLock) {
            try {
                FileOutputStream fos = context.openFileOutput(context.getString(R.string.file_daily), Context.MODE_PRIVATE);
                ObjectOutputStream oos = new ObjectOutputStream(fos);
                oos.writeObject(dailyPuzzleLinks);
                oos.flush();
                oos.close();
                fos.close();
            } catch (Exception exc) {} // ignore
        }
    }
    
    /**
     * The default has empty buddies and recentPlayers lists. updateGameList adds to recentPlayers,
     * and savePlayerLists sorts buddies.
     */
    public static PlayerLists loadPlayerLists(Object synchLock, Context context) {
        synchronized(synchLock) {
            PlayerLists loadedInfo;
            try {
                FileInputStream fis = context.openFileInput(context.getString(R.string.file_players));
                ObjectInputStream ois = new ObjectInputStream(fis);
                loadedInfo = (PlayerLists) ois.readObject(); // read object
                ois.close();
                fis.close();
            } catch (Exception exc) {
                loadedInfo = new PlayerLists();
                loadedInfo.buddies = new ArrayList<>();
                loadedInfo.recentPlayers = new ArrayList<>();
                savePlayerLists(synchLock, context, loadedInfo);
            }
            return loadedInfo;
        }
    }
    
    public static void savePlayerLists(Object synchLock, Context context, PlayerLists playerLists) {
        // buddies is sorted in place on the caller's object before the lock is taken, so its
        // elements must be mutually comparable. recentPlayers is saved in its existing order.
        Collections.sort(playerLists.buddies);
        synchronized(synchLock) {
            try {
                FileOutputStream fos = context.openFileOutput(context.getString(R.string.file_players), Context.MODE_PRIVATE);
                ObjectOutputStream oos = new ObjectOutputStream(fos);
                oos.writeObject(playerLists);
                oos.flush();
                oos.close();
                fos.close();
            } catch (Exception exc) {} // ignore
        }
    }
    
    /**
     * Index 0 tries the named Flurry banner; when none is available it switches to 1 and records
     * that on the activity, which must be a GenericMenu. Index 1 adds a full-width AdMob banner
     * pinned to the bottom of ad_container. Other indexes, null settings, showAds false or a
     * layout without ad_container add nothing.
     */
    public static void setupAds(Activity activity, SettingsInfo settings, int adNetworkIndex) {
        if (settings != null && settings.showAds) {
            // Create an advertising instance.
            RelativeLayout LL = (RelativeLayout) activity.findViewById(R.id.ad_container);
            if (LL != null) {
                if (adNetworkIndex == 0) {
                    boolean flurryAdViewAvailable = FlurryAgent.isAdAvailable(activity, "WordSuper Banner", FlurryAdSize.BANNER_BOTTOM, 0);
                    if (flurryAdViewAvailable) {
                        FlurryAgent.getAd(activity, "WordSuper Banner", LL, FlurryAdSize.BANNER_BOTTOM, 0);
                    } else {
                        adNetworkIndex = 1;
                        ((GenericMenu)activity).currentAdNetworkIndex = adNetworkIndex;
                    }
                }
                if (adNetworkIndex == 1) {
                    AdView adView = new AdView(activity, AdSize.BANNER, "ADMOB_PUBLISHER_ID");
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                    adView.setLayoutParams(layoutParams);
                    LL.addView(adView);
                    AdRequest adRequest = new AdRequest();
                    adView.loadAd(adRequest);
                }
            }
        }
    }
    
    /**
     * Only index 1 removes anything: the first child is taken as the AdView, the container is
     * emptied and the view is destroyed. For index 0 the container is left as it is.
     */
    public static void destroyAds(Activity activity, int adNetworkIndex) {
        RelativeLayout AV = (RelativeLayout) activity.findViewById(R.id.ad_container);
        if (AV != null && AV.getChildCount() > 0) {
            if (adNetworkIndex == 1) {
                // Destroy Advertising View
                AdView adView = (AdView) AV.getChildAt(0);
                AV.removeAllViews();
                if (adView != null) {
                    adView.removeAllViews();
                    adView.destroy();
                }
            }
        }
    }
    
    /**
     * Only children that contain game_record_name are treated as rows, so dividers skip the
     * release steps. Each row's icon, texts, container and outer layout drop their drawables,
     * callbacks and listeners before all children are removed.
     */
    private void destroyGameList(int gameListId) {
        LinearLayout LL = (LinearLayout) findViewById(gameListId);    
        for (int i = 0; i < LL.getChildCount(); i++) {
            View child = LL.getChildAt(i);
            
            if (child.findViewById(R.id.game_record_name) != null) {
                // Image Views
                int[] IVs = new int[] { R.id.game_record_icon};
                for (int j = 0; j < IVs.length; j++) {
                    ImageView IV = (ImageView) child.findViewById(IVs[j]);
                    if (IV.getDrawable() != null) {
                        IV.getDrawable().setCallback(null);
                    }
                    IV.setImageResource(0);
                    IV.setOnClickListener(null);
                }
            
                // Text Views
                int[] TVs = new int[] { R.id.game_record_name, R.id.game_record_status, R.id.game_record_updated };
                for (int j = 0; j < TVs.length; j++) {
                    TextView TV = (TextView) child.findViewById(TVs[j]);
                    TV.setTypeface(null);
                    TV.setText(null);
                }
            
                //  Linear Layout
                LinearLayout LL2 = (LinearLayout) child.findViewById(R.id.game_record_container);
                if (LL2.getBackground() != null) {
                    LL2.getBackground().setCallback(null);
                }
                LL2.setBackgroundResource(0);
                LL2.setOnTouchListener(null);
                LL2.setOnClickListener(null);
                // The row's outer view is also a LinearLayout with a background, and it is
                // released the same way as the inner container.
                LL2 = (LinearLayout) child;
                if (LL2.getBackground() != null) {
                    LL2.getBackground().setCallback(null);
                }
                LL2.setBackgroundResource(0);
            }
        }
        LL.removeAllViews();
    }
    
    /**
     * Releases the game lists, buttons, labels, background and icons, then unregisters
     * pollUpdater, unloads sounds, unbinds billing, closes an open purchase result and nulls the
     * handlers. super.destroyViews runs last, after this class's own fields are released.
     */
    @Override
    public void destroyViews() {
        int[] LLs = new int[] {R.id.game_list_my_turn, R.id.game_list_waiting, R.id.game_list_finished};
        for (int i = 0; i < LLs.length; i++) {
            destroyGameList(LLs[i]);
        }
        
        int[] BTs = new int[] {R.id.button_new_game, R.id.button_facebook_login};
        for (int i = 0; i < BTs.length; i++) {
            Button BT = (Button) this.findViewById(BTs[i]);
            if (BT.getBackground() != null) {
                BT.getBackground().setCallback(null);
            }
            BT.setBackgroundResource(0);
            BT.setTypeface(null);
            BT.setText(null);
            BT.setOnClickListener(null);
        }
        
        int[] TVs = new int[] {R.id.game_list_my_turn_label, R.id.game_list_waiting_label, R.id.game_list_finished_label, R.id.no_games_message,
                R.id.button_settings_label, R.id.button_rating_label, R.id.button_help_label, R.id.button_achievements_label, R.id.button_more_games_label, R.id.coin_balance};
        for (int i = 0; i < TVs.length; i++) {
            TextView TV = (TextView) this.findViewById(TVs[i]);
            TV.setTypeface(null);
            TV.setText(null);
        }
        
        RelativeLayout RL = (RelativeLayout) findViewById(R.id.menu_root);
        if (RL.getBackground() != null) {
            RL.getBackground().setCallback(null);
        }
        RL.setBackgroundResource(0);
        
        // Image Views
        int[] IVs = new int[] { R.id.menu_title, R.id.button_settings, R.id.button_rating, R.id.button_help,
                R.id.button_achievements, R.id.button_more_games, R.id.button_facebook, R.id.button_facebook_info, R.id.button_coins, R.id.button_daily };
        for (int i = 0; i < IVs.length; i++) {
            ImageView IV = (ImageView) findViewById(IVs[i]);
            if (IV.getDrawable() != null) {
                IV.getDrawable().setCallback(null);
            }
            IV.setImageResource(0);
            IV.setOnClickListener(null);
        }
        
        gameRecordComparator = null;
        if (pollUpdater != null) {
            unregisterReceiver(pollUpdater);
        }
        pollUpdater = null;
        registrationInfo = null;
        // gameState is cleared under the lock because updateGameList, removeFinishedGames and
        // inviteFromFacebook replace it while holding that lock.
        synchronized(lock) {
            gameState = null;
        }
        settings = null;
        if (soundManager != null) {
            soundManager.unload();
        }
        soundManager = null;
        gameDialog = null;
        if (billingService != null) {
            billingService.unbind();
        }
        if (purchaseResultPopup != null && purchaseResultPopup.isShowing()) {
            purchaseResultPopup.cancel();
        }
        purchaseHandler = null;
        dailyHandler = null;
        facebookRequestHandler = null;
        // Cleared here to match the registered path in onCreate, which set it.
        isRunning = false;
        super.destroyViews();
    }
    
    /**
     * A {@link PurchaseObserver} is used to get callbacks when Android Market sends
     * messages to this application so that we can update the UI.
     */
    private class PurchaseObserverWordSoup extends PurchaseObserver {
        public PurchaseObserverWordSoup(Handler handler) {
            super(MainMenu.this, handler);
        }

        @Override
        public void onBillingSupported(boolean supported) {
            // No need to track locally.
        }

        @Override
        public void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId, int quantity, long purchaseTime, String developerPayload) {
            
            // Process successful purchases.
            if (purchaseState == Consts.PurchaseState.PURCHASED) {
                // The amount credited comes from the pending purchase file, not from itemId or
                // quantity.
                collectPendingCoinPurchases();
            }
        }

        @Override
        public void onRequestPurchaseResponse(BillingService.RequestPurchase request, Consts.ResponseCode responseCode) {
            // RESULT_OK and RESULT_USER_CANCELED show nothing. Any other response code shows the
            // failure dialog, provided purchaseHandler still exists.
            if (responseCode != Consts.ResponseCode.RESULT_OK && responseCode != Consts.ResponseCode.RESULT_USER_CANCELED) {
                if (purchaseHandler != null) {
                    purchaseHandler.sendEmptyMessage(1);
                }
            }
        }

        @Override
        public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request, Consts.ResponseCode responseCode) {
            // A successful restore response takes no action here.
            if (responseCode == Consts.ResponseCode.RESULT_OK) {
            }
        }
    }
}
