/*
 * Base activity for the game's menu screens, which subclasses start by calling the two-argument
 * onCreate with their layout resource. That method loads registration info, settings and player
 * lists through MainMenu under a shared lock, measures the screen and sets the content view. It
 * then calls the setupViews hook, which places the banner ad, and connects Facebook session
 * tracking. The lifecycle overrides pair the work up: Flurry sessions open in onStart and close in
 * onStop, music starts on resume and stops on pause unless continueMusic is set, and every
 * lifecycle event is forwarded to the Facebook UiLifecycleHelper. The many setup helpers each find
 * views by id and size, pad and style them with the shared font, converting design-unit constants
 * through Game.toPx against the measured screen size. onDestroy cancels any open dialog, tears
 * down ads and drops the shared references.
 */
package com.ixsanor.wordsoup;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.LoginButton;
import com.flurry.android.FlurryAgent;

import java.util.Random;

/**
 * Subclasses supply their layout through onCreate(Bundle, int) and can override setupViews,
 * destroyViews, facebookFunctionsOn and facebookFunctionsOff, which this class calls at fixed
 * points in the lifecycle. Each styling helper below depends on screenWidth, screenHeight and
 * interfaceFont, so it may only be called after onCreate has set them and before onDestroy clears
 * the font.
 */
public class GenericMenu extends Activity {
	
	/**
	 * Static, so one value is shared by every instance of every subclass in the process, not one
	 * value per screen.
	 */
	public static boolean isRunning = false;
	/**
	 * Static and shared across screens; onCreate and onDestroy both reset it to false, so a newly
	 * created screen starts with it cleared and a destroyed one leaves it cleared.
	 */
	protected static boolean isShowingDialog = false;
	/**
	 * Not created in this class; onDestroy sets it to null along with the other shared references.
	 */
	protected Handler handler;

	/**
	 * Loaded in onCreate through MainMenu.loadRegistrationInfo and cleared in onDestroy; onStart
	 * reads registrationCompleted and userId from it, so it must be non-null by the time onStart
	 * runs.
	 */
	protected RegistrationInfo registrationInfo;
	/**
	 * Loaded in onCreate and passed to the sound manager on resume and pause and to
	 * MainMenu.setupAds; it is null after onDestroy.
	 */
	protected SettingsInfo settings;
	protected PlayerLists playerLists;
	/**
	 * Obtained with the application context. onResume and onPause check it for null because
	 * onDestroy clears it.
	 */
	protected SoundManager soundManager;
	/**
	 * Font shared by almost every styling helper. setupMatchProgress and setupDailyPuzzleElements
	 * take a Typeface argument instead and do not read this field.
	 */
	protected Typeface interfaceFont;
	/**
	 * Built from the application context's LAYOUT_INFLATER_SERVICE in onCreate and cleared in
	 * onDestroy.
	 */
	protected LayoutInflater inflater;
	/**
	 * onDestroy cancels this dialog if it is still showing, and only then drops the reference.
	 */
	protected GameDialog gameDialog;
	/**
	 * Screen size in pixels, taken once in onCreate from the default display's metrics. Every
	 * Game.toPx call in this class passes both values, so sizes computed later use this single
	 * measurement.
	 */
	protected float screenWidth;
	protected float screenHeight;
	
	// Facebook Vars
	protected UiLifecycleHelper facebookUiHelper;
	/**
	 * True only between onResume and onPause. onSessionStateChange ignores session changes while
	 * it is false.
	 */
	protected boolean facebookIsResumed = false;
	/**
	 * Bundle key under which onSaveInstanceState stores pendingPublishReauthorization and onCreate
	 * reads it back.
	 */
	public static final String PENDING_PUBLISH_KEY = "pendingPublishReauthorization";
	/**
	 * Survives activity recreation through the saved-instance bundle; it defaults to false on a
	 * fresh start.
	 */
	protected boolean pendingPublishReauthorization = false;

    /**
     * Registered with the UiLifecycleHelper in onCreate. The SDK calls it when the session state
     * changes, and it forwards everything to onSessionStateChange, which applies the resumed-state
     * filter.
     */
    protected Session.StatusCallback facebookCallback = new Session.StatusCallback() {
    	@Override
		public void call(Session session, SessionState state, Exception exception) {
    		onSessionStateChange(session, state, exception);
		}
    };

	// ADS
	protected boolean continueMusic;
	/**
	 * Set in setupViews and compared in destroyViews, onStart and onStop. Teardown depends on it
	 * keeping the value setupViews gave it, so destroyViews releases the same network that was set
	 * up.
	 */
	protected int currentAdNetworkIndex;
	/**
	 * Ad network ids. They are compared against currentAdNetworkIndex and passed on to
	 * MainMenu.setupAds and MainMenu.destroyAds.
	 */
	public static final int BANNER_FLURRY = 0;
	public static final int BANNER_ADMOB = 1;
	
	/**
	 * viewType values for setSampledBitmap. The value decides how the Object argument is cast and
	 * where the decoded bitmap goes: a View background, an ImageView drawable, or a Window
	 * background.
	 */
	public static final int SAMPLED_RELATIVE_LAYOUT = 0;
	public static final int SAMPLED_IMAGE_VIEW = 1;
	public static final int SAMPLED_WINDOW = 2;
	
	/**
	 * The constants from here on are either ARGB colours or sizes in design units. Sizes are
	 * passed to Game.toPx with Game.WIDTH for widths and horizontal spacing, and with Game.HEIGHT
	 * for heights, vertical spacing and text sizes. Colours carry alpha in the top byte: for
	 * example, 0x88000000 is black at alpha 0x88, which is 136 of 255, about 53 percent opaque.
	 */
	public static final int TEXT_COLOR = 0xFFFFFFFF;
	public static final int TEXT_SIZE = 20;
	public static final int SUBTITLE_TEXT_COLOR = 0xFFFFFFFF;
	public static final int SUBTITLE_TEXT_SIZE = 38;
	public static final int SECTION_TITLE_TEXT_COLOR = 0xFFFFFFFF;
	public static final int SECTION_TITLE_TEXT_SIZE = 27;
	public static final int LABEL_TEXT_SIZE = 20;
	public static final int TEXT_PADDING_BOTTOM = 15;
	public static final int SECTION_TITLE_PADDING_BOTTOM = 5;
	public static final int SUBTITLE_PADDING_BOTTOM = 10;
	public static final int LABEL_PADDING_BOTTOM = 5;
	public static final int BUTTON_HEIGHT = 59;
	public static final int BUTTON_WIDTH = 189;
	public static final int BUTTON_PADDING_RIGHT = 11;
	public static final int BUTTON_PADDING_BOTTOM = 11;
	public static final int BUTTON_TEXT_COLOR = 0xFFFFFFFF;
	public static final int BUTTON_TEXT_SIZE = 22;
	public static final int TITLE_PADDING_TOP = 13;
	public static final int TITLE_PADDING_BOTTOM = 14;
	public static final int SPACER_HEIGHT = 12;
	public static final int PLAYER_TEXT_SIZE = 28;
	public static final int SHADOW_COLOR = 0xFF000000;
	public static final int SHADOW_OFFSET = 2;
	public static final int COINS_BUTTON_WIDTH = 112;
	public static final int COINS_BUTTON_HEIGHT = 90;
	public static final int COINS_BUTTON_MARGIN_LEFT = 40;
	public static final int COIN_BALANCE_TEXT_COLOR = 0xFFFFFFFF;
	public static final int COIN_BALANCE_TEXT_SIZE = 20;
	public static final int COIN_BALANCE_PADDING_LEFT = 113;
	public static final int COIN_BALANCE_PADDING_RIGHT = 15;
	public static final int COIN_BALANCE_PADDING_BOTTOM = 12;
	public static final int DIVIDER_HEIGHT = 1;
	public static final int DIVIDER_MARGIN_TOP = 10;
	public static final int DIVIDER_MARGIN_BOTTOM = 15;
	public static final int DIVIDER_COLOR = 0x88000000;
	public static final int EDIT_TEXT_SINGLE_WIDTH = 400;
	public static final int EDIT_TEXT_SINGLE_HEIGHT = 44;
	public static final int EDIT_TEXT_SINGLE_MARGIN_LEFT = 20;
	public static final int EDIT_TEXT_PADDING_HORIZONTAL = 20;
	public static final int EDIT_TEXT_SINGLE_PADDING_TOP = 3;
	public static final int EDIT_TEXT_TEXT_SIZE = 20;
	public static final int EDIT_TEXT_MULTI_HEIGHT = 178;
	public static final int EDIT_TEXT_TEXT_COLOR = 0xFF000000;
	public static final int EDIT_TEXT_HINT_COLOR = 0xFF888888;
	public static final int EDIT_TEXT_MULTI_WIDTH = 400;
	public static final int EDIT_TEXT_MULTI_PADDING_VERTICAL = 20;
	public static final int CUSTOM_PUZZLE_ICON_MARGIN_LEFT = 21;
	public static final int EDIT_TEXT_SEARCH_QUERY_WIDTH = 260;
	public static final int EDIT_TEXT_SEARCH_QUERY_MARGIN_HORIZONTAL = 15;
	public static final int GAME_DETAIL_ICON_WIDTH = 65;
	public static final int GAME_DETAIL_ICON_HEIGHT = 65;
	public static final int GAME_DETAIL_ICON_MARGIN_LEFT = 5;
	public static final int EDIT_TEXT_SEARCH_BUTTON_HEIGHT = 50;
	public static final int EDIT_TEXT_SEARCH_BUTTON_MARGIN_TOP = 3;
	public static final int EDIT_TEXT_SEARCH_BUTTON_WIDTH = 140;
	public static final int CONTACT_TEXT_SIZE = 18;
	public static final int CONTACT_PADDING_HORIZONTAL = 20;
	public static final int CONTACT_PADDING_VERTICAL = 5;
	public static final int CONTACT_LIST_PADDING_BOTTOM = 45;
	public static final int PLAYER_PADDING_HORIZONTAL = 25;
	public static final int PLAYER_PADDING_VERTICAL = 7;
	public static final int MATCH_PROGRESS_WIDTH = 372;
	public static final int MATCH_PROGRESS_HEIGHT = 183;
	public static final int MATCH_PROGRESS_TEXT_COLOR = 0xFF000000;
	public static final int MATCH_PROGRESS_TEXT_SIZE = 22;
	public static final int CHAT_TEXT_SIZE = 20;
	public static final int CHAT_PADDING_HORIZONTAL = 5;
	public static final int CHAT_PADDING_VERTICAL = 1;
	public static final int CHAT_SCROLLER_PADDING_HORIZONTAL = 22;
	public static final int RADIO_BUTTON_TEXT_COLOR = 0xFFFFFFFF;
	public static final int RADIO_BUTTON_PADDING_RIGHT = 20;
	public static final int RADIO_BUTTON_PADDING_LEFT = 60;
	public static final int RADIO_BUTTON_TEXT_SIZE = 21;
	public static final int RADIO_GROUP_MARGIN_TOP = 0;
	public static final int RADIO_GROUP_MARGIN_LEFT = 40;
	public static final int DAILY_PADDING_HORIZONTAL = 30;
	public static final int DAILY_SPACER_HEIGHT_BOTTOM = 75;
	public static final int DAILY_BUTTON_WIDTH = 85;
	public static final int DAILY_BUTTON_HEIGHT = 81;
	public static final int DAILY_BUTTON_MARGIN_RIGHT = 24;
	public static final int DAILY_HEADER_WIDTH = 376;
	public static final int DAILY_HEADER_HEIGHT = 37;
	public static final int DAILY_HEADER_MARGIN_TOP = 30;
	public static final int DAILY_TITLE_TEXT_COLOR = 0xFF393535;
	public static final int DAILY_TITLE_TEXT_SIZE = 44;
	public static final int DAILY_DESCRIPTION_TEXT_COLOR = 0xFF737373;
	public static final int DAILY_DESCRIPTION_TEXT_SIZE = 20;
	public static final int DAILY_DESCRIPTION_MARGIN_BOTTOM = 20;
	public static final int DAILY_DATE_TEXT_COLOR = 0xFF393535;
	public static final int DAILY_DATE_TEXT_SIZE = 25;
	public static final int DAILY_LINK_TEXT_COLOR = 0xFF454545;
	public static final int DAILY_LINK_TEXT_SIZE = 25;
	public static final int DAILY_LINK_PADDING_VERTICAL = 7;
	public static final int DAILY_DIV_MARGIN_HORIZONTAL = 30;
	public static final int DAILY_DIV_MARGIN_VERTICAL = 15;
	public static final int DAILY_DIV_HEIGHT = 10;
	/**
	 * Selector and Facebook dimensions are declared as float, but they go through Game.toPx in the
	 * same way as the int constants.
	 */
	public static final float SELECTOR_WIDTH = 400;
	public static final float SELECTOR_HEIGHT = 60;
	public static final float SELECTOR_MARGIN_LEFT = 40;
	public static final float SELECTOR_MARGIN_BOTTOM = 90;
	public static final int SELECTOR_PADDING_RIGHT = 3;
	public static final int SELECTOR_PADDING_BOTTOM = 8;
	public static final int SELECTOR_TEXT_COLOR = 0xFFFFFFFF;
	public static final int SELECTOR_TEXT_SIZE = 20;
	public static final int NEW_GAME_MODE_PADDING = 3;
	public static final int NEW_GAME_MODE_TEXT_COLOR = 0xFFFFFFFF;
	public static final int NEW_GAME_MODE_TEXT_SIZE = 25;
	public static final int NEW_GAME_MODE_DESCRIPTION_TEXT_COLOR = 0xAAFFFFFF;
	public static final int NEW_GAME_MODE_DESCRIPTION_TEXT_SIZE = 18;
	public static final int NEW_GAME_ITEM_PADDING = 11;
	public static final int NEW_GAME_ICON_WIDTH = 76;
	public static final int NEW_GAME_ICON_HEIGHT = 76;
	public static final int NEW_GAME_ICON_PADDING_LEFT = 5;
	public static final int NEW_GAME_ICON_PADDING_RIGHT = 8;
	public static final int GAME_RECORD_ICON_WIDTH = 76;
	public static final int GAME_RECORD_ICON_HEIGHT = 76;
	public static final int GAME_RECORD_ICON_PADDING_LEFT = 5;
	public static final int GAME_RECORD_ICON_PADDING_RIGHT = 0;
	public static final int GAME_RECORD_ITEM_PADDING_VERTICAL = 11;
	public static final int GAME_RECORD_ITEM_PADDING_HORIZONTAL = 25;
	public static final int GAME_RECORD_NAME_TEXT_COLOR = 0xFFFFFFFF;
	public static final int GAME_RECORD_NAME_TEXT_SIZE = 25;
	public static final int GAME_RECORD_META_TEXT_COLOR = 0xAAFFFFFF;
	public static final int GAME_RECORD_META_TEXT_SIZE = 18;
	public static final int GAME_RECORD_NAME_PADDING = 3;
	public static final int GAME_LIST_TITLE_BACKGROUND_COLOR = 0x44000000;
	public static final int GAME_LIST_TITLE_TEXT_SIZE = 22;
	public static final int GAME_LIST_TITLE_TEXT_COLOR = 0xFFFFFFFF;
	public static final int GAME_LIST_TITLE_PADDING_VERTICAL = 10;
	public static final int CATEGORY_LIST_ITEM_ICON_WIDTH = 35;
	public static final int CATEGORY_LIST_ITEM_ICON_HEIGHT = 35;
	public static final int CATEGORY_LIST_ITEM_ICON_MARGIN_RIGHT = 7;
	public static final int LABEL_TEXT_COLOR = 0xFFFFFFFF;
	public static final int ITEM_DIVIDER_COLOR = 0x88000000;
	public static final int ITEM_DIVIDER_PADDING_HORIZONTAL = 0;
	public static final int ITEM_HIGHLIGHT_COLOR = 0x88388821;
	public static final int SCROLLER_PADDING_HORIZONTAL = 25;
	public static final int SCROLLER_MARGIN_HORIZONTAL = 19;
	public static final int CONTACT_FUNCTION_TEXT_COLOR = 0xFFE6E5BF;
	public static final int CONTACT_FUNCTION_DESCRIPTION_TEXT_COLOR = 0xFFFFFFFF;
	public static final int CONTACT_FUNCTION_DESCRIPTION_TEXT_SIZE = 20;
	public static final int CONTACT_FUNCTION_TEXT_SIZE = 20;
	public static final int CONTACT_FUNCTION_MARGIN_VERTICAL = 20;
	public static final int PLAYER_FUNCTION_MARGIN_TOP = 3;
	public static final int PLAYER_FUNCTION_MARGIN_LEFT = 10;
	public static final int PLAYER_FUNCTION_ICON_WIDTH = 57;
	public static final int PLAYER_FUNCTION_ICON_HEIGHT = 57;
	public static final int UTILITY_BUTTON_WIDTH = 75;
	public static final int UTILITY_BUTTON_HEIGHT = 75;
	public static final int UTILITY_MARGIN_HORIZONTAL = 4;
	public static final int UTILITY_LABEL_TEXT_SIZE = 16;
	public static final int UTILITY_LABEL_TEXT_COLOR = 0xFFFFFFFF;
	public static final int UTILITY_LABEL_PADDING_BOTTOM = 5;
	public static final int UTILITY_LABEL_PADDING_RIGHT = 10;
	public static final int UTILITY_CONTAINER_MARGIN_BOTTOM = 25;
	public static final int UTILITY_CONTAINER_MARGIN_LEFT = 8;
	public static final int UTILITY_CONTAINER_MARGIN_TOP = 15;
	public static final int AWARD_PADDING_VERTICAL = 18;
	public static final int AWARD_PADDING_HORIZONTAL = 10;
	public static final int PURCHASE_BUTTON_WIDTH = 80;
	public static final int PURCHASE_BUTTON_HEIGHT = 55;
	public static final int PURCHASE_BUTTON_MARGIN_TOP = 0;
	public static final int AWARD_COINS_TEXT_COLOR = 0xFFFFFFFF;
	public static final int AWARD_COINS_TEXT_SIZE = 18;
	public static final int POWER_UP_LABEL_TEXT_COLOR = 0xFFFFFFFF;
	public static final int POWER_UP_LABEL_TEXT_SIZE = 17;
	public static final int POWER_UP_LABEL_PADDING_BOTTOM = 4;
	public static final int POWER_UP_LABEL_PADDING_RIGHT = 4;
	public static final float FACEBOOK_LOGIN_BUTTON_WIDTH = 130;
	public static final float FACEBOOK_INVITE_BUTTON_MARGIN_TOP = 10;
	public static final float FACEBOOK_INVITE_BUTTON_MARGIN_RIGHT = 25;
	public static final float FACEBOOK_POST_TEXT_SIZE_NAME = 26;
	public static final float FACEBOOK_POST_TEXT_PADDING_HORIZONTAL = 5;
	public static final float FACEBOOK_POST_PADDING_LEFT = 40;
	public static final float FACEBOOK_POST_PADDING_RIGHT = 40;
	public static final float FACEBOOK_POST_TEXT_PADDING_BOTTOM = 10;
	public static final float FACEBOOK_POST_TEXT_SIZE_CAPTION = 20;
	public static final float FACEBOOK_POST_DESCRIPTION_HEIGHT = 65;
	public static final float FACEBOOK_POST_DESCRIPTION_MARGIN_TOP = 15;
	public static final float FACEBOOK_POST_DESCRIPTION_WIDTH = 340;
	public static final float FACEBOOK_POST_DESCRIPTION_PADDING_HORIZONTAL = 20;
	public static final float FACEBOOK_POST_DESCRIPTION_PADDING_TOP = 2;
	public static final int FACEBOOK_POST_HINT_COLOR = 0x66000000;
	public static final int FACEBOOK_POST_TEXT_COLOR = 0xFF000000;

	/**
	 * An overload, not an override of Activity.onCreate(Bundle). A subclass's own onCreate passes
	 * its layout resource here, and this method calls Activity.onCreate itself. Everything the
	 * helpers need is prepared before setContentView and setupViews run: the window features, the
	 * loaded data, the font, the screen size and the inflater.
	 */
	public void onCreate(Bundle savedInstanceState, int contentView) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView below, because Android rejects window feature requests
		// once content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// While this screen is in front, the hardware volume keys adjust the music stream, even at
		// moments when nothing is playing.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Keeps the soft keyboard closed when the screen opens, even if the layout gives an
		// EditText focus.
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// All three loaders receive the same MainMenu.lock, so these loads are serialised against
		// other users of that lock.
		registrationInfo = MainMenu.loadRegistrationInfo(MainMenu.lock, getApplicationContext());
	    settings = MainMenu.loadSettings(MainMenu.lock, getApplicationContext());
	    playerLists = MainMenu.loadPlayerLists(MainMenu.lock, getApplicationContext());
		// Uses the application context, so the shared SoundManager instance is not tied to this
		// activity.
		soundManager = SoundManager.getInstance(getApplicationContext());
		// Clears a flag that a previous screen might have left set.
		isShowingDialog = false;
		System.gc();
		
		// Get font
		interfaceFont = TypefaceSingleton.getInstance(getApplicationContext()).getFont();
		// The screen must be measured before setContentView and setupViews, because any helper a
		// subclass calls from setupViews converts sizes with these values.
		DisplayMetrics d = new DisplayMetrics();
		getWindow().getWindowManager().getDefaultDisplay().getMetrics(d);
		screenWidth = (float)d.widthPixels;
		screenHeight = (float)d.heightPixels;
		
		// Setup layout inflater
		inflater = (LayoutInflater)getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// Must precede setupViews: overrides of that hook, and the helpers they call, find views
		// by id and need the inflated layout to be present.
		setContentView(contentView);
		setupViews();
		
		// A bundle is present only when the activity is being recreated, so a fresh start keeps
		// the false default.
		if (savedInstanceState != null) {
            pendingPublishReauthorization = 
                savedInstanceState.getBoolean(PENDING_PUBLISH_KEY, false);
        }
		
		// The Facebook helper is created after setupViews. Its onCreate receives the saved state
		// so the SDK can restore its session, and toggleFacebookFunctions then brings the screen
		// into line with the session as it is right now. The callback alone would not do this,
		// because it only reports later changes made while the screen is resumed.
		facebookUiHelper = new UiLifecycleHelper(this, facebookCallback);
        facebookUiHelper.onCreate(savedInstanceState);
        toggleFacebookFunctions();
        
	}
	
	/**
	 * Tears down in a fixed order. The dialog is cancelled first so its window does not stay
	 * attached to a destroyed activity. Then the Facebook helper is told, and destroyViews runs
	 * while currentAdNetworkIndex and settings are still set. Only then are the references
	 * dropped, and super.onDestroy runs last. After this, every shared field is null, so late
	 * callbacks that touch them must check for null, as onResume and onPause do for soundManager.
	 */
	@Override
    public void onDestroy() {

		if (gameDialog != null) {
			if (gameDialog.isShowing()) {
				gameDialog.cancel();
			}
		}
		
		facebookUiHelper.onDestroy();
	    
		destroyViews();
	    registrationInfo = null;
	    settings = null;
	    playerLists = null;
	    soundManager = null;
	    gameDialog = null;
	    isShowingDialog = false;
	    handler = null;
	    interfaceFont = null;
	    inflater = null;
	    
	    System.gc();
	    
	    super.onDestroy();
    }

	/**
	 * Hook that onCreate calls once, after setContentView. An override that skips super leaves
	 * currentAdNetworkIndex at its default of 0, which equals BANNER_FLURRY. In that case no AdMob
	 * banner is set up, and destroyViews also skips destroyAds, so the two stay consistent.
	 */
	protected void setupViews() {
		
		// Pick an ad!
        Random random = new Random(System.currentTimeMillis());
        // 1 equals BANNER_ADMOB, so the branch below runs, and destroyViews later tears down the
        // same network.
        currentAdNetworkIndex = 1;
        
        // Admob
        if (currentAdNetworkIndex == BANNER_ADMOB) {
            // Hands this activity, the loaded settings and the network index to MainMenu, which
            // places the banner.
            MainMenu.setupAds(GenericMenu.this,
                		settings,
                		currentAdNetworkIndex);
        }
	}
	
	/**
	 * Hook that onDestroy calls before it clears settings and the other fields. It checks the same
	 * index that setupViews set, so destroyAds is called only when setupAds was.
	 */
	protected void destroyViews() {

		// Destroy admob
		if (currentAdNetworkIndex == BANNER_ADMOB) {
			MainMenu.destroyAds(GenericMenu.this, currentAdNetworkIndex);
		}
		
	}
	
	/**
	 * Opens a Flurry analytics session for each visible period; onStop closes it.
	 */
	@Override
	public void onStart() {
		super.onStart();	
		// Get the userID
		if (registrationInfo.registrationCompleted) {
			FlurryAgent.setUserId(Long.toString(registrationInfo.userId));
		}
		// Configured before the session starts.
		FlurryAgent.setCaptureUncaughtExceptions(false);
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		if (currentAdNetworkIndex == BANNER_FLURRY) {
		}
	}

	/**
	 * Closes the Flurry session that onStart opened, so the two calls stay paired.
	 */
	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
		if (currentAdNetworkIndex == BANNER_FLURRY) {
		}
	}
	
	/**
	 * Clears continueMusic on every resume, so a flag set before an earlier pause does not carry
	 * over to the next one. It then restarts music with the current settings. facebookIsResumed is
	 * set after the helper has resumed, so session callbacks are acted on from this point.
	 */
	@Override
	public void onResume() {
		super.onResume();
		continueMusic = false;
		// Resume music
		if (soundManager != null) {
			soundManager.startMusic(settings);
		}
		facebookUiHelper.onResume();
		facebookIsResumed = true;
	}

	/**
	 * Music is stopped unless continueMusic was set to true after the last resume. The music
	 * decision happens before super.onPause. facebookIsResumed goes false after the helper pauses,
	 * so onSessionStateChange drops any session change that arrives while the screen is paused.
	 */
	@Override
	public void onPause() {
		if (continueMusic == false) {
			if (soundManager != null) {
				soundManager.stopMusic(settings);
			}
		}
		super.onPause();
		facebookUiHelper.onPause();
		facebookIsResumed = false;
	}
	
	/**
	 * Saves the reauthorization flag under PENDING_PUBLISH_KEY, then lets the Facebook helper
	 * write its own state into the same bundle.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(PENDING_PUBLISH_KEY, pendingPublishReauthorization);
		facebookUiHelper.onSaveInstanceState(outState);
	}
	
	/**
	 * Forwards every activity result to the Facebook helper, so that results from SDK login and
	 * permission screens reach the session. A subclass that overrides this and skips super would
	 * lose them.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    facebookUiHelper.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Styles groups of views inside container, each group given as an array of ids. A null array
	 * skips its group. Ids must resolve inside container to the expected types: TextView for the
	 * four text groups, Button for buttons, and any View for spacers and dividers. Buttons,
	 * spacers and dividers must also sit directly in a LinearLayout, because their LayoutParams
	 * are cast to LinearLayout.LayoutParams. Text sizes are set in pixel units, so the value from
	 * Game.toPx is used as-is and is not scaled again by the system font setting.
	 */
	protected void setupElements(ViewGroup container, 
			int[] subtitles, 
			int[] sectionTitles,
			int[] texts,
			int[] labels,
			int[] buttons,
			int[] spacers,
			int[] dividers) {
		
		// Padding scales with screen size
		int paddingSize = Game.toPx(SCROLLER_PADDING_HORIZONTAL, 
    			Game.WIDTH,
    			screenWidth, 
				screenHeight);
		// Computed once and used for both x and y, so every shadow in this method falls the same
		// distance down and to the right.
		int shadowOffset = Game.toPx(SHADOW_OFFSET, Game.WIDTH,
    			screenWidth, 
    			screenHeight);
		
		// Subtitle
		if (subtitles != null) {
			// Subtitles get the largest text of the four text groups (38 design units). Each gets
			// horizontal padding on both sides and bottom padding only, so consecutive items are
			// spaced by their bottom edges.
			for (int x = 0; x < subtitles.length; x++) {
				TextView element = 
					(TextView)container.findViewById(subtitles[x]);
				element.setTypeface(interfaceFont);
				element.setTextColor(SUBTITLE_TEXT_COLOR);
				element.setTextSize(TypedValue.COMPLEX_UNIT_PX, Game.toPx(SUBTITLE_TEXT_SIZE,	Game.HEIGHT, 
			    			screenWidth, 
							screenHeight));
				int bottomPadding = Game.toPx(SUBTITLE_PADDING_BOTTOM, Game.HEIGHT,
		    			screenWidth, 
		    			screenHeight);
				element.setPadding(paddingSize, 
						0, 
						paddingSize, 
						bottomPadding);
				// Blur radius 1, offset by shadowOffset in both directions, in SHADOW_COLOR.
				element.setShadowLayer(1, shadowOffset, shadowOffset, SHADOW_COLOR);
			}
		}
		
		// Section titles
		if (sectionTitles != null) {
			// Same treatment as subtitles, with section-title size (27) and a smaller bottom gap
			// (5).
			for (int x = 0; x < sectionTitles.length; x++) {
				TextView element = 
					(TextView)container.findViewById(sectionTitles[x]);
				element.setTypeface(interfaceFont);
				element.setTextColor(SECTION_TITLE_TEXT_COLOR);
				element.setTextSize(TypedValue.COMPLEX_UNIT_PX, Game.toPx(SECTION_TITLE_TEXT_SIZE,	Game.HEIGHT, 
			    			screenWidth, 
							screenHeight));
				int bottomPadding = Game.toPx(SECTION_TITLE_PADDING_BOTTOM, Game.HEIGHT,
		    			screenWidth, 
		    			screenHeight);
				element.setPadding(paddingSize, 
						0, 
						paddingSize, 
						bottomPadding);
				element.setShadowLayer(1, shadowOffset, shadowOffset, SHADOW_COLOR);
			}
		}
		
		// Standard text
		if (texts != null) {
			// Body text: size 20 with a bottom gap of 15, which leaves a larger space after
			// paragraphs than after labels.
			for (int x = 0; x < texts.length; x++) {
				TextView element = 
					(TextView)container.findViewById(texts[x]);
				element.setTypeface(interfaceFont);
				element.setTextColor(TEXT_COLOR);
				element.setTextSize(TypedValue.COMPLEX_UNIT_PX, Game.toPx(TEXT_SIZE,	Game.HEIGHT, 
			    			screenWidth, 
							screenHeight));
				int bottomPadding = Game.toPx(TEXT_PADDING_BOTTOM, Game.HEIGHT,
		    			screenWidth, 
		    			screenHeight);
				element.setPadding(paddingSize, 
						0, 
						paddingSize, 
						bottomPadding);
				element.setShadowLayer(1, shadowOffset, shadowOffset, SHADOW_COLOR);
			}
		}
		
		// Standard labels
		if (labels != null) {
			// Labels: the same size as body text, but with a bottom gap of only 5, so they sit
			// close to the control below them.
			for (int x = 0; x < labels.length; x++) {
				TextView element = 
					(TextView)container.findViewById(labels[x]);
				element.setTypeface(interfaceFont);
				element.setTextColor(LABEL_TEXT_COLOR);
				element.setTextSize(TypedValue.COMPLEX_UNIT_PX, Game.toPx(LABEL_TEXT_SIZE,	Game.HEIGHT, 
			    			screenWidth, 
							screenHeight));
				int bottomPadding = Game.toPx(LABEL_PADDING_BOTTOM, Game.HEIGHT,
		    			screenWidth, 
		    			screenHeight);
				element.setPadding(paddingSize, 
						0, 
						paddingSize, 
						bottomPadding);
				element.setShadowLayer(1, shadowOffset, shadowOffset, SHADOW_COLOR);
			}
		}
		
		// Standard buttons
		if (buttons != null) {
			// Each button gets the standard gg_button background and a fixed size of 189 by 59
			// design units, converted per axis.
			for (int x = 0; x < buttons.length; x++) {
				Button button = 
					(Button)container.findViewById(buttons[x]);
				// Turns off the system click sound for this view.
				button.setSoundEffectsEnabled(false);
				LinearLayout.LayoutParams params = 
					(LinearLayout.LayoutParams)button.getLayoutParams();
				button.setTypeface(interfaceFont);

				button.setTextColor(BUTTON_TEXT_COLOR);
				button.setTextSize(TypedValue.COMPLEX_UNIT_PX, Game.toPx(BUTTON_TEXT_SIZE,	Game.HEIGHT, 
			    			screenWidth, 
							screenHeight));
				button.setShadowLayer(1, shadowOffset, shadowOffset, SHADOW_COLOR);
				// The background is set before the padding below. A background drawable can bring
				// its own padding, which replaces the view's padding, so setting the padding last
				// keeps the computed values.
				button.setBackgroundResource(R.drawable.gg_button);
				// Width and height are written into the existing params, then applied again with
				// setLayoutParams so the new size takes effect.
				params.width = Game.toPx(BUTTON_WIDTH, Game.WIDTH,
		    			screenWidth, 
		    			screenHeight);
				params.height = Game.toPx(BUTTON_HEIGHT, Game.HEIGHT,
		    			screenWidth, 
		    			screenHeight);
				button.setLayoutParams(params);
				int rightPadding = Game.toPx(BUTTON_PADDING_RIGHT, Game.WIDTH,
		    			screenWidth, 
		    			screenHeight);
				int bottomPadding = Game.toPx(BUTTON_PADDING_BOTTOM, Game.HEIGHT,
		    			screenWidth, 
		    			screenHeight);
				// Padding on the right and bottom only (11 design units each). This moves the
				// label's centre up and to the left inside the fixed button size.
				button.setPadding(0, 
						0, 
						rightPadding, 
						bottomPadding);
			}
		}
		
		// Spacers
		if (spacers != null) {
			// Spacers get only a height of 12 design units; their width stays as defined in the
			// layout.
			for (int x = 0; x < spacers.length; x++) {
				View element = 
					(View)container.findViewById(spacers[x]);
				LinearLayout.LayoutParams params = 
					(LinearLayout.LayoutParams)element.getLayoutParams();
				params.height = Game.toPx(SPACER_HEIGHT, Game.HEIGHT,
		    			screenWidth, 
		    			screenHeight);
				element.setLayoutParams(params);
			}
		}
		
		// Dividers
		if (dividers != null) {
			// Dividers are translucent black lines, one design unit tall after conversion. Their
			// side margins use the same paddingSize as the text insets above, so their ends line
			// up with the text.
			for (int x = 0; x < dividers.length; x++) {
				View element = 
					(View)container.findViewById(dividers[x]);
				element.setBackgroundColor(DIVIDER_COLOR);
				LinearLayout.LayoutParams params = 
					(LinearLayout.LayoutParams)element.getLayoutParams();
				params.height = Game.toPx(1, Game.HEIGHT,
		    			screenWidth, 
		    			screenHeight);
				int marginTop = Game.toPx(DIVIDER_MARGIN_TOP, Game.HEIGHT,
		    			screenWidth, 
		    			screenHeight);
				int marginBottom = Game.toPx(DIVIDER_MARGIN_BOTTOM, Game.HEIGHT,
		    			screenWidth, 
		    			screenHeight);
				params.setMargins(paddingSize, 
						marginTop, 
						paddingSize, 
						marginBottom);
				element.setLayoutParams(params);
			}
		}
	}
	
	/**
	 * Looks the id up in the whole activity, not in a container. The parent must be a LinearLayout
	 * for the cast. FIT_CENTER scales the image to fit inside the view while keeping its aspect
	 * ratio, and padding is applied only at the top and bottom.
	 */
	protected void setupTitle(int id) {
		
		ImageView title = 
			(ImageView)findViewById(id);
		LinearLayout.LayoutParams params = 
			(LinearLayout.LayoutParams)title.getLayoutParams();
		title.setScaleType(ScaleType.FIT_CENTER);
		
		int paddingTop = Game.toPx(TITLE_PADDING_TOP, Game.HEIGHT, 
				screenWidth, 
    			screenHeight);
		int paddingBottom = Game.toPx(TITLE_PADDING_BOTTOM, Game.HEIGHT, 
				screenWidth, 
    			screenHeight);
		title.setPadding(0, 
    			paddingTop, 
    			0, 
    			paddingBottom);
		
		title.setLayoutParams(params);
		
	}
	
	/**
	 * Applies the same sizing as the one-argument version, then loads the image through
	 * setSampledBitmap, which lowers the resolution if decoding runs out of memory.
	 */
	protected void setupTitle(int id, int resource) {
		
		ImageView title = 
			(ImageView)findViewById(id);
		this.setupTitle(id);
		
		setSampledBitmap(title, 
    			SAMPLED_IMAGE_VIEW, 
    			resource);
	}
	
	/**
	 * Gives the scroller equal left and right margins of 19 design units and no vertical margin.
	 * Its parent must be a LinearLayout.
	 */
	protected void setupScroller(int id) {
		
		ScrollView scroller = 
			(ScrollView)findViewById(id);
		LinearLayout.LayoutParams params = 
			(LinearLayout.LayoutParams)scroller.getLayoutParams();
		
		int marginSides = Game.toPx(SCROLLER_MARGIN_HORIZONTAL, Game.WIDTH, 
				screenWidth, 
    			screenHeight);
		params.setMargins(marginSides, 
    			0, 
    			marginSides, 
    			0);
		
		scroller.setLayoutParams(params);
		
	}
	
	/**
	 * Adds bottom padding of 45 design units to the list so its last row can scroll above the
	 * bottom edge; the other sides are zeroed.
	 */
	protected void setupContactList(int id) {
		
		LinearLayout list = 
			(LinearLayout)findViewById(id);
		int paddingBottom = Game.toPx(CONTACT_LIST_PADDING_BOTTOM, Game.HEIGHT,
    			screenWidth, 
    			screenHeight);
		list.setPadding(0, 
				0, 
				0, 
				paddingBottom);
		
	}
	
	/**
	 * The selector container must sit in a RelativeLayout. It gets a fixed size of 400 by 60
	 * design units and left and bottom margins. Every button is then styled with the off
	 * background, so calling this after setSelector clears any highlighted choice; call
	 * setSelector afterwards to mark one.
	 */
	protected void setupContactSelector(int id, int[] selectorIds) {
		
		LinearLayout container = 
			(LinearLayout)findViewById(id);
		RelativeLayout.LayoutParams params = 
			(RelativeLayout.LayoutParams)container.getLayoutParams();
		
		params.width = Game.toPx(SELECTOR_WIDTH, Game.WIDTH,
    			screenWidth, 
    			screenHeight);
		params.height = Game.toPx(SELECTOR_HEIGHT, Game.HEIGHT,
    			screenWidth, 
    			screenHeight);
		
		int marginLeft = Game.toPx(SELECTOR_MARGIN_LEFT, Game.WIDTH,
    			screenWidth, 
    			screenHeight);
		int marginBottom = Game.toPx(SELECTOR_MARGIN_BOTTOM, Game.HEIGHT,
    			screenWidth, 
    			screenHeight);
		params.leftMargin = marginLeft;
		params.bottomMargin = marginBottom;
		container.setLayoutParams(params);
		
		// Now for buttons
		int shadowOffset = Game.toPx(SHADOW_OFFSET, Game.WIDTH,
    			screenWidth, 
    			screenHeight);
		// Selector ids are looked up in the whole activity, not inside the container found above.
		for (int x = 0; x < selectorIds.length; x++) {
			TextView button = 
				(TextView)findViewById(selectorIds[x]);
			button.setSoundEffectsEnabled(false);
			button.setTypeface(interfaceFont);
			button.setTextColor(SELECTOR_TEXT_COLOR);
			button.setTextSize(TypedValue.COMPLEX_UNIT_PX, Game.toPx(SELECTOR_TEXT_SIZE,	Game.HEIGHT, 
	    			screenWidth, 
					screenHeight));
			button.setShadowLayer(1, shadowOffset, shadowOffset, SHADOW_COLOR);
			button.setBackgroundResource(R.drawable.gg_selector_off);
			int rightPadding = Game.toPx(SELECTOR_PADDING_RIGHT, Game.WIDTH,
	    			screenWidth, 
	    			screenHeight);
			int bottomPadding = Game.toPx(SELECTOR_PADDING_BOTTOM, Game.HEIGHT,
	    			screenWidth, 
	    			screenHeight);
			button.setPadding(0, 
					0, 
					rightPadding, 
					bottomPadding);	
		}
		
	}
	
	/**
	 * Gives the button at position index the on background and every other button the off
	 * background. For example, ids {a, b, c} with index 1 turns b on and a and c off. An index
	 * outside the array, such as -1, leaves all of them off.
	 */
	protected void setSelector(int[] buttonIds, int index) {
		for (int x = 0; x < buttonIds.length; x++) {
			TextView button = 
				(TextView)findViewById(buttonIds[x]);
	    	// Detaches the old drawable's callback before replacing it, so the old drawable no
	    	// longer refers back to this view.
	    	if (button.getBackground() != null) {
	    		button.getBackground().setCallback(null);
	    	}
			if (x == index) {
				button.setBackgroundResource(R.drawable.gg_selector_on);
			} else {
				button.setBackgroundResource(R.drawable.gg_selector_off);
			}
		}
	}
	
	/**
	 * Builds a new, unattached divider that the caller adds to a LinearLayout. It fills the
	 * parent's width, and its height is a literal 1 pixel, not passed through Game.toPx, unlike
	 * the dividers styled in setupElements.
	 */
	protected View getNewDivider(Context context) {
		
		View divider = new View(context);
		divider.setBackgroundColor(DIVIDER_COLOR);
		
		LinearLayout.LayoutParams params =
				new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
		
		int paddingSize = Game.toPx(ITEM_DIVIDER_PADDING_HORIZONTAL, 
    			Game.WIDTH,
    			screenWidth, 
				screenHeight);
		
		params.setMargins(paddingSize, 0, paddingSize, 0);
		
		divider.setLayoutParams(params);
		
		return divider;
	}

	/**
	 * Call with a row's touch action. ACTION_DOWN tints the row with a translucent green. UP,
	 * CANCEL and OUTSIDE clear it to transparent. Any other action, such as ACTION_MOVE, leaves
	 * the current colour unchanged.
	 */
	protected void highlightRow(int action, View view) {
		if (action == MotionEvent.ACTION_DOWN) {
			view.setBackgroundColor(ITEM_HIGHLIGHT_COLOR);
		}
		if (action == MotionEvent.ACTION_CANCEL || 
				action == MotionEvent.ACTION_OUTSIDE || 
				action == MotionEvent.ACTION_UP) {
			view.setBackgroundColor(Color.TRANSPARENT);
		}
	}
	
	/**
	 * Styles a new-game row inflated into container. The row must hold a RelativeLayout
	 * new_game_container with an icon, a mode title and a description. NEW_GAME_ITEM_PADDING is
	 * converted once per axis, so the horizontal and vertical padding can differ in pixels.
	 */
	protected void setupNewGameItem(LinearLayout container) {
		
		RelativeLayout newGameContainer = 
			(RelativeLayout)container.findViewById(R.id.new_game_container);
		
		int paddingSize = Game.toPx(NEW_GAME_ITEM_PADDING, 
    			Game.WIDTH,
    			screenWidth, 
				screenHeight);
		int paddingSizeVertical = Game.toPx(NEW_GAME_ITEM_PADDING, 
    			Game.HEIGHT,
    			screenWidth, 
				screenHeight);
		
		newGameContainer.setPadding(paddingSize, 
				paddingSizeVertical, 
				paddingSize, 
				paddingSizeVertical);
		
		// Image view
		ImageView icon = 
			(ImageView)newGameContainer.findViewById(R.id.new_game_icon);
		// A freshly built RelativeLayout.LayoutParams carries no rules, so any positioning rules
		// the icon had in the layout file are dropped. Only the size and margins set here apply to
		// it.
		RelativeLayout.LayoutParams params = 
				new RelativeLayout.LayoutParams(Game.toPx(NEW_GAME_ICON_WIDTH, 
		    			Game.WIDTH,
		    			screenWidth, 
						screenHeight),
						Game.toPx(NEW_GAME_ICON_HEIGHT, 
			    			Game.HEIGHT,
			    			screenWidth, 
							screenHeight));
		
		int leftMargin = Game.toPx(NEW_GAME_ICON_PADDING_LEFT, Game.WIDTH,
    			screenWidth, 
    			screenHeight);
		int rightMargin = Game.toPx(NEW_GAME_ICON_PADDING_RIGHT, Game.WIDTH,
    			screenWidth, 
    			screenHeight);
		
		params.setMargins(leftMargin, 
				0, 
				rightMargin, 
				0);
		
		icon.setLayoutParams(params);
		
		int shadowOffset = Game.toPx(SHADOW_OFFSET, Game.WIDTH,
    			screenWidth, 
    			screenHeight);
		
		// Game mode
		TextView gameMode = 
			(TextView)newGameContainer.findViewById(R.id.new_game_mode);
		gameMode.setTypeface(interfaceFont);
		gameMode.setTextColor(NEW_GAME_MODE_TEXT_COLOR);
		gameMode.setTextSize(TypedValue.COMPLEX_UNIT_PX, Game.toPx(NEW_GAME_MODE_TEXT_SIZE, Game.HEIGHT, 
    			screenWidth, 
				screenHeight));
		gameMode.setShadowLayer(1, shadowOffset, shadowOffset, SHADOW_COLOR);
		int bottomModePadding = Game.toPx(NEW_GAME_MODE_PADDING, Game.HEIGHT,
    			screenWidth, 
    			screenHeight);
		// The same vertical-derived value pads both the right and bottom of the mode title.
		gameMode.setPadding(0, 
				0, 
				bottomModePadding, 
				bottomModePadding);
		
		// Game mode description
		TextView gameModeDescription = 
			(TextView)newGameContainer.findViewById(R.id.new_game_description);
		gameModeDescription.setTypeface(interfaceFont);
		gameModeDescription.setTextColor(NEW_GAME_MODE_DESCRIPTION_TEXT_COLOR);
		gameModeDescription.setTextSize(TypedValue.COMPLEX_UNIT_PX, Game.toPx(NEW_GAME_MODE_DESCRIPTION_TEXT_SIZE, Game.HEIGHT, 
    			screenWidth, 
				screenHeight));
		gameModeDescription.setShadowLayer(1, shadowOffset, shadowOffset, SHADOW_COLOR);
		gameModeDescription.setPadding(0, 
				0, 
				0, 
				bottomModePadding);
	
	}
	
	/**
	 * Styles a game-record row: icon, name, status and updated time. The container must hold a
	 * LinearLayout game_record_container with those four ids.
	 */
	protected void setAsGameRecord(LinearLayout container) {
		
		LinearLayout gameRecordContainer = 
			(LinearLayout)container.findViewById(R.id.game_record_container);
		
		int leftPadding = Game.toPx(GAME_RECORD_ITEM_PADDING_HORIZONTAL, 
    			Game.WIDTH,
    			screenWidth, 
				screenHeight);
		
		int vertPadding = Game.toPx(GAME_RECORD_ITEM_PADDING_VERTICAL, 
    			Game.HEIGHT,
    			screenWidth, 
				screenHeight);
		
		// The left padding uses the horizontal constant, while top, right and bottom all use the
		// vertical value.
		gameRecordContainer.setPadding(leftPadding, 
				vertPadding, 
				vertPadding, 
				vertPadding);
		
		// Image view
		ImageView icon = 
			(ImageView)gameRecordContainer.findViewById(R.id.game_record_icon);
		// New params replace the icon's layout-file params, so any weight or gravity set there is
		// dropped.
		LinearLayout.LayoutParams params = 
				new LinearLayout.LayoutParams(Game.toPx(GAME_RECORD_ICON_WIDTH, 
		    			Game.WIDTH,
		    			screenWidth, 
						screenHeight),
						Game.toPx(GAME_RECORD_ICON_HEIGHT, 
			    			Game.HEIGHT,
			    			screenWidth, 
							screenHeight));
		
		int leftMargin = Game.toPx(GAME_RECORD_ICON_PADDING_LEFT, Game.WIDTH,
    			screenWidth, 
    			screenHeight);
		int rightMargin = Game.toPx(GAME_RECORD_ICON_PADDING_RIGHT, Game.WIDTH,
    			screenWidth, 
    			screenHeight);
		
		params.setMargins(leftMargin, 
				0, 
				rightMargin, 
				0);
		
		icon.setLayoutParams(params);
		
		int shadowOffset = Game.toPx(SHADOW_OFFSET, Game.WIDTH,
    			screenWidth, 
    			screenHeight);
		
		// Name
		TextView name = 
			(TextView)gameRecordContainer.findViewById(R.id.game_record_name);
		name.setTypeface(interfaceFont);
		name.setTextColor(GAME_RECORD_NAME_TEXT_COLOR);
		name.setTextSize(TypedValue.COMPLEX_UNIT_PX, Game.toPx(GAME_RECORD_NAME_TEXT_SIZE, Game.HEIGHT, 
    			screenWidth, 
				screenHeight));
		name.setShadowLayer(1, shadowOffset, shadowOffset, SHADOW_COLOR);
		int bottomNamePadding = Game.toPx(GAME_RECORD_NAME_PADDING, Game.HEIGHT,
    			screenWidth, 
    			screenHeight);
		name.setPadding(0, 
				0, 
				bottomNamePadding, 
				bottomNamePadding);
		
		// Status
		TextView status = 
			(TextView)gameRecordContainer.findViewById(R.id.game_record_status);
		status.setTypeface(interfaceFont);
		status.setTextColor(GAME_RECORD_META_TEXT_COLOR);
		status.setTextSize(TypedValue.COMPLEX_UNIT_PX, Game.toPx(GAME_RECORD_META_TEXT_SIZE, Game.HEIGHT, 
    			screenWidth, 
				screenHeight));
		status.setShadowLayer(1, shadowOffset, shadowOffset, SHADOW_COLOR);
		status.setPadding(0, 
				0, 
				0, 
				bottomNamePadding);
		
		// Updated
		TextView updated = 
			(TextView)gameRecordContainer.findViewById(R.id.game_record_updated);
		updated.setTypeface(interfaceFont);
		updated.setTextColor(GAME_RECORD_META_TEXT_COLOR);
		updated.setTextSize(TypedValue.COMPLEX_UNIT_PX, Game.toPx(GAME_RECORD_META_TEXT_SIZE, Game.HEIGHT, 
    			screenWidth, 
				screenHeight));
		updated.setShadowLayer(1, shadowOffset, shadowOffset, SHADOW_COLOR);
		updated.setPadding(0, 
				0, 
				0, 
				bottomNamePadding);
	
	}
	
	/**
	 * Styles header rows found in the whole activity. Each gets a translucent black band
	 * (0x44000000) and the same horizontal padding as game-record rows, so header text lines up
	 * with the rows beneath it.
	 */
	protected void setupGameListTitles(int[] ids) {
		for (int x = 0; x < ids.length; x++) {
			
			TextView title = 
				(TextView)findViewById(ids[x]);
			
			int shadowOffset = Game.toPx(SHADOW_OFFSET, Game.WIDTH,
	    			screenWidth, 
	    			screenHeight);
			
			title.setTypeface(interfaceFont);
			title.setTextColor(GAME_LIST_TITLE_TEXT_COLOR);
			title.setTextSize(TypedValue.COMPLEX_UNIT_PX, Game.toPx(GAME_LIST_TITLE_TEXT_SIZE, Game.HEIGHT, 
		    			screenWidth, 
						screenHeight));
			title.setShadowLayer(1, shadowOffset, shadowOffset, SHADOW_COLOR);
			title.setBackgroundColor(GAME_LIST_TITLE_BACKGROUND_COLOR);
			int paddingHorizontal = Game.toPx(GAME_RECORD_ITEM_PADDING_HORIZONTAL, 
	    			Game.WIDTH,
	    			screenWidth, 
					screenHeight);
			int paddingVertical = Game.toPx(GAME_LIST_TITLE_PADDING_VERTICAL, 
	    			Game.HEIGHT,
	    			screenWidth, 
					screenHeight);
			title.setPadding(paddingHorizontal, 
					paddingVertical, 
					paddingHorizontal, 
					paddingVertical);
		}
	}
	
	/**
	 * Styles a category row. The container must hold category_list_item_container with a name
	 * TextView and an icon ImageView. The name uses the game-record text style, and the icon is 35
	 * by 35 design units with a right margin.
	 */
	protected void setupCategoryListItem(LinearLayout container) {
		
		LinearLayout categoryItemContainer = 
			(LinearLayout)container.findViewById(R.id.category_list_item_container);
		
		int leftPadding = Game.toPx(GAME_RECORD_ITEM_PADDING_HORIZONTAL, 
    			Game.WIDTH,
    			screenWidth, 
				screenHeight);
		
		int vertPadding = Game.toPx(GAME_RECORD_ITEM_PADDING_VERTICAL, 
    			Game.HEIGHT,
    			screenWidth, 
				screenHeight);
		
		categoryItemContainer.setPadding(leftPadding, 
				vertPadding, 
				vertPadding, 
				vertPadding);
		
		int shadowOffset = Game.toPx(SHADOW_OFFSET, Game.WIDTH,
    			screenWidth, 
    			screenHeight);
		
		TextView name = 
			(TextView)categoryItemContainer.findViewById(R.id.category_list_item_name);
		name.setTypeface(interfaceFont);
		name.setTextColor(GAME_RECORD_NAME_TEXT_COLOR);
		name.setTextSize(TypedValue.COMPLEX_UNIT_PX, Game.toPx(GAME_RECORD_NAME_TEXT_SIZE, Game.HEIGHT, 
    			screenWidth, 
				screenHeight));
		name.setShadowLayer(1, shadowOffset, shadowOffset, SHADOW_COLOR);
		int bottomNamePadding = Game.toPx(GAME_RECORD_NAME_PADDING, Game.HEIGHT,
    			screenWidth, 
    			screenHeight);
		name.setPadding(0, 
				0, 
				bottomNamePadding, 
				bottomNamePadding);
		
		ImageView icon = 
			(ImageView)categoryItemContainer.findViewById(R.id.category_list_item_icon);
		// New params replace any the icon had in the layout file; only the size and the right
		// margin remain.
		LinearLayout.LayoutParams iconParams = 
				new LinearLayout.LayoutParams(Game.toPx(CATEGORY_LIST_ITEM_ICON_WIDTH, 
		    			Game.WIDTH,
		    			screenWidth, 
						screenHeight),
						Game.toPx(CATEGORY_LIST_ITEM_ICON_HEIGHT, 
			    			Game.HEIGHT,
			    			screenWidth, 
							screenHeight));
		
		int rightMargin = Game.toPx(CATEGORY_LIST_ITEM_ICON_MARGIN_RIGHT, Game.WIDTH,
    			screenWidth, 
    			screenHeight);
		
		iconParams.setMargins(0, 
				0, 
				rightMargin, 
				0);
		
		icon.setLayoutParams(iconParams);
		
	}
	
	/**
	 * Same styling as setupCategoryListItem, applied to the list_item_* ids instead.
	 */
	protected void setupListItem(LinearLayout container) {
		
		LinearLayout listItemContainer = 
			(LinearLayout)container.findViewById(R.id.list_item_container);
		
		int leftPadding = Game.toPx(GAME_RECORD_ITEM_PADDING_HORIZONTAL, 
    			Game.WIDTH,
    			screenWidth, 
				screenHeight);
		
		int vertPadding = Game.toPx(GAME_RECORD_ITEM_PADDING_VERTICAL, 
    			Game.HEIGHT,
    			screenWidth, 
				screenHeight);
		
		listItemContainer.setPadding(leftPadding, 
				vertPadding, 
				vertPadding, 
				vertPadding);
		
		int shadowOffset = Game.toPx(SHADOW_OFFSET, Game.WIDTH,
    			screenWidth, 
    			screenHeight);
		
		TextView name = 
			(TextView)listItemContainer.findViewById(R.id.list_item_name);
		name.setTypeface(interfaceFont);
		name.setTextColor(GAME_RECORD_NAME_TEXT_COLOR);
		name.setTextSize(TypedValue.COMPLEX_UNIT_PX, Game.toPx(GAME_RECORD_NAME_TEXT_SIZE, Game.HEIGHT, 
    			screenWidth, 
				screenHeight));
		name.setShadowLayer(1, shadowOffset, shadowOffset, SHADOW_COLOR);
		int bottomNamePadding = Game.toPx(GAME_RECORD_NAME_PADDING, Game.HEIGHT,
    			screenWidth, 
    			screenHeight);
		name.setPadding(0, 
				0, 
				bottomNamePadding, 
				bottomNamePadding);
		
		ImageView icon = 
			(ImageView)listItemContainer.findViewById(R.id.list_item_icon);
		LinearLayout.LayoutParams iconParams = 
				new LinearLayout.LayoutParams(Game.toPx(CATEGORY_LIST_ITEM_ICON_WIDTH, 
		    			Game.WIDTH,
		    			screenWidth, 
						screenHeight),
						Game.toPx(CATEGORY_LIST_ITEM_ICON_HEIGHT, 
			    			Game.HEIGHT,
			    			screenWidth, 
							screenHeight));
		
		int rightMargin = Game.toPx(CATEGORY_LIST_ITEM_ICON_MARGIN_RIGHT, Game.WIDTH,
    			screenWidth, 
    			screenHeight);
		
		iconParams.setMargins(0, 
				0, 
				rightMargin, 
				0);
		
		icon.setLayoutParams(iconParams);
		
	}
	
	/**
	 * Sizes a one-line text field to 400 by 44 design units with a left margin, and styles it with
	 * black text and a grey hint. The field's parent must be a LinearLayout.
	 */
	protected void setupEditTextSingle(EditText field) {
		
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)field.getLayoutParams();
		params.width = Game.toPx(EDIT_TEXT_SINGLE_WIDTH, Game.WIDTH,
    			screenWidth,
    			screenHeight);
		params.height = Game.toPx(EDIT_TEXT_SINGLE_HEIGHT, Game.HEIGHT,
    			screenWidth,
    			screenHeight);
		
		int marginLeft = Game.toPx(EDIT_TEXT_SINGLE_MARGIN_LEFT, Game.WIDTH,
    			screenWidth,
    			screenHeight);
		
		params.setMargins(marginLeft, 
				0, 
				0, 
				0);

		field.setLayoutParams(params);
		field.setTypeface(interfaceFont);
		field.setTextColor(EDIT_TEXT_TEXT_COLOR);
		field.setHintTextColor(EDIT_TEXT_HINT_COLOR);
		field.setTextSize(TypedValue.COMPLEX_UNIT_PX, Game.toPx(EDIT_TEXT_TEXT_SIZE, Game.HEIGHT,
    			screenWidth,
    			screenHeight));

		// Background first, then padding, for the same reason as for buttons: the drawable's own
		// padding would otherwise override the values set here. There is no bottom padding; the
		// small top padding places the text within the field's height.
		field.setBackgroundResource(R.drawable.edit_text_single);
		int paddingTop = Game.toPx(EDIT_TEXT_SINGLE_PADDING_TOP, Game.HEIGHT,
    			screenWidth,
    			screenHeight);
		int paddingHorizontal = Game.toPx(EDIT_TEXT_PADDING_HORIZONTAL, Game.WIDTH,
    			screenWidth,
    			screenHeight);
		field.setPadding(paddingHorizontal, 
        		paddingTop, 
        		paddingHorizontal, 
        		0);
		
	}
	
	/**
	 * Multi-line version: taller (178 design units), with the edit_text_multi background and equal
	 * top and bottom padding. It reuses the single-line field's left margin so both kinds of field
	 * line up.
	 */
	protected void setupEditTextMulti(EditText field) {
		
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)field.getLayoutParams();
		params.width = Game.toPx(EDIT_TEXT_MULTI_WIDTH, Game.WIDTH,
    			screenWidth,
    			screenHeight);
		params.height = Game.toPx(EDIT_TEXT_MULTI_HEIGHT, Game.HEIGHT,
    			screenWidth,
    			screenHeight);
		
		int marginLeft = Game.toPx(EDIT_TEXT_SINGLE_MARGIN_LEFT, Game.WIDTH,
    			screenWidth,
    			screenHeight);
		
		params.setMargins(marginLeft, 
				0, 
				0, 
				0);

		field.setLayoutParams(params);
		field.setTypeface(interfaceFont);
		field.setTextColor(EDIT_TEXT_TEXT_COLOR);
		field.setHintTextColor(EDIT_TEXT_HINT_COLOR);
		field.setTextSize(TypedValue.COMPLEX_UNIT_PX, Game.toPx(EDIT_TEXT_TEXT_SIZE, Game.HEIGHT,
    			screenWidth,
    			screenHeight));

		field.setBackgroundResource(R.drawable.edit_text_multi);
		int paddingVertical = Game.toPx(EDIT_TEXT_MULTI_PADDING_VERTICAL, Game.HEIGHT,
    			screenWidth,
    			screenHeight);
		int paddingHorizontal = Game.toPx(EDIT_TEXT_PADDING_HORIZONTAL, Game.WIDTH,
    			screenWidth,
    			screenHeight);
		field.setPadding(paddingHorizontal, 
				paddingVertical, 
        		paddingHorizontal, 
        		paddingVertical);
		
	}
	
	/**
	 * Gives the icon the new-game icon size of 76 by 76 design units, so it matches the icons in
	 * new-game rows. The parent must be a LinearLayout.
	 */
	protected void setupCustomPuzzleIcon(ImageView icon) {
		
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)icon.getLayoutParams();
		
		params.width = Game.toPx(NEW_GAME_ICON_WIDTH, Game.WIDTH,
    			screenWidth,
    			screenHeight);
		params.height = Game.toPx(NEW_GAME_ICON_HEIGHT, Game.HEIGHT,
    			screenWidth,
    			screenHeight);
		
		int marginLeft = Game.toPx(CUSTOM_PUZZLE_ICON_MARGIN_LEFT, Game.WIDTH,
    			screenWidth,
    			screenHeight);
		
		params.setMargins(marginLeft, 
    			0, 
    			0, 
    			0);
		
		icon.setLayoutParams(params);
		
	}
	
	/**
	 * Sizes a detail icon to 65 by 65 design units with a small left margin; the parent must be a
	 * LinearLayout.
	 */
	protected void setupGameDetailIcon(ImageView icon) {
		
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)icon.getLayoutParams();
		
		params.width = Game.toPx(GAME_DETAIL_ICON_WIDTH, Game.WIDTH,
    			screenWidth,
    			screenHeight);
		params.height = Game.toPx(GAME_DETAIL_ICON_HEIGHT, Game.HEIGHT,
    			screenWidth,
    			screenHeight);
		
		int marginLeft = Game.toPx(GAME_DETAIL_ICON_MARGIN_LEFT, Game.WIDTH,
    			screenWidth,
    			screenHeight);
		
		params.setMargins(marginLeft, 
    			0, 
    			0, 
    			0);
		
		icon.setLayoutParams(params);
		
	}
	
	/**
	 * Styles a search field and the button next to it. The field is narrower than a single-line
	 * field (260 design units) but just as tall. The button reuses the standard button look and
	 * BUTTON_HEIGHT, with a width of 140 and a small top margin. Both views' parents must be
	 * LinearLayouts.
	 */
	protected void setupSearchQueryElements(EditText query, Button button) {
		
		// Query
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)query.getLayoutParams();
		params.width = Game.toPx(EDIT_TEXT_SEARCH_QUERY_WIDTH, Game.WIDTH,
    			screenWidth,
    			screenHeight);
		params.height = Game.toPx(EDIT_TEXT_SINGLE_HEIGHT, Game.HEIGHT,
    			screenWidth,
    			screenHeight);
		
		int marginHorizontal = Game.toPx(EDIT_TEXT_SEARCH_QUERY_MARGIN_HORIZONTAL, Game.WIDTH,
    			screenWidth,
    			screenHeight);
		
		params.setMargins(marginHorizontal, 
				0, 
				marginHorizontal, 
				0);

		query.setLayoutParams(params);
		query.setTypeface(interfaceFont);
		query.setTextColor(EDIT_TEXT_TEXT_COLOR);
		query.setHintTextColor(EDIT_TEXT_HINT_COLOR);
		query.setTextSize(TypedValue.COMPLEX_UNIT_PX, Game.toPx(EDIT_TEXT_TEXT_SIZE, Game.HEIGHT,
    			screenWidth,
    			screenHeight));

		// Background set before padding so the drawable's padding does not replace it.
		query.setBackgroundResource(R.drawable.edit_text_single);
		int paddingTop = Game.toPx(EDIT_TEXT_SINGLE_PADDING_TOP, Game.HEIGHT,
    			screenWidth,
    			screenHeight);
		int paddingHorizontal = Game.toPx(EDIT_TEXT_PADDING_HORIZONTAL, Game.WIDTH,
    			screenWidth,
    			screenHeight);
		query.setPadding(paddingHorizontal, 
				paddingTop, 
				paddingHorizontal, 
				0);

		// Search Button
		int shadowOffset = Game.toPx(SHADOW_OFFSET, Game.WIDTH,
    			screenWidth, 
    			screenHeight);
		LinearLayout.LayoutParams params2 = 
			(LinearLayout.LayoutParams)button.getLayoutParams();
		button.setSoundEffectsEnabled(false);
		button.setTypeface(interfaceFont);

		button.setTextColor(BUTTON_TEXT_COLOR);
		button.setTextSize(TypedValue.COMPLEX_UNIT_PX, Game.toPx(BUTTON_TEXT_SIZE,	Game.HEIGHT, 
	    			screenWidth, 
					screenHeight));
		button.setShadowLayer(1, shadowOffset, shadowOffset, SHADOW_COLOR);
		// As with the field above, the background is set before padding, so the right and bottom
		// padding set at the end take effect.
		button.setBackgroundResource(R.drawable.gg_button);
		params2.width = Game.toPx(EDIT_TEXT_SEARCH_BUTTON_WIDTH, Game.WIDTH,
    			screenWidth, 
    			screenHeight);
		params2.height = Game.toPx(BUTTON_HEIGHT, Game.HEIGHT,
    			screenWidth, 
    			screenHeight);
		
		int marginTop = Game.toPx(EDIT_TEXT_SEARCH_BUTTON_MARGIN_TOP, Game.HEIGHT,
    			screenWidth, 
    			screenHeight);
		params2.setMargins(0, 
    			marginTop, 
    			0, 
    			0);
		button.setLayoutParams(params2);
		int rightPadding = Game.toPx(BUTTON_PADDING_RIGHT, Game.WIDTH,
    			screenWidth, 
    			screenHeight);
		int bottomPadding = Game.toPx(BUTTON_PADDING_BOTTOM, Game.HEIGHT,
    			screenWidth, 
    			screenHeight);
		button.setPadding(0, 
				0, 
				rightPadding, 
				bottomPadding);
	}
	
	/**
	 * Styles a contact row's name and email, which must be found inside container. Both use size
	 * 18 text with the same padding on every side. The email, held in a variable called status,
	 * uses the translucent meta colour.
	 */
	protected void setupContact(LinearLayout container) {
		
		int shadowOffset = Game.toPx(SHADOW_OFFSET, Game.WIDTH,
				screenWidth, 
    			screenHeight);
		
		int paddingHorizontal = Game.toPx(CONTACT_PADDING_HORIZONTAL, Game.WIDTH,
    			screenWidth, 
				screenHeight);
		
		int paddingVertical = Game.toPx(CONTACT_PADDING_VERTICAL, Game.HEIGHT, 
    			screenWidth, 
				screenHeight);
		
		// Name
		TextView name = 
			(TextView)container.findViewById(R.id.contact_name);
		name.setTypeface(interfaceFont);
		name.setTextColor(TEXT_COLOR);
		name.setTextSize(TypedValue.COMPLEX_UNIT_PX, Game.toPx(CONTACT_TEXT_SIZE, Game.HEIGHT, 
    			screenWidth, 
				screenHeight));
		name.setPadding(paddingHorizontal, 
				paddingVertical, 
				paddingHorizontal, 
				paddingVertical);
		name.setShadowLayer(1, shadowOffset, shadowOffset, SHADOW_COLOR);
		
		// Email
		TextView status = 
			(TextView)container.findViewById(R.id.contact_email);
		status.setTypeface(interfaceFont);
		status.setTextColor(GAME_RECORD_META_TEXT_COLOR);
		status.setTextSize(TypedValue.COMPLEX_UNIT_PX, Game.toPx(CONTACT_TEXT_SIZE, Game.HEIGHT, 
    			screenWidth, 
				screenHeight));
		status.setPadding(paddingHorizontal, 
				paddingVertical, 
				paddingHorizontal, 
				paddingVertical);
		status.setShadowLayer(1, shadowOffset, shadowOffset, SHADOW_COLOR);
	}
	
	/**
	 * Styles a player row: a size 28 name and a function icon of 57 by 57 design units, offset
	 * left and down by its margins. The icon's parent must be a LinearLayout.
	 */
	protected void setupPlayer(LinearLayout container) {
		
		int shadowOffset = Game.toPx(SHADOW_OFFSET, Game.WIDTH,
				screenWidth, 
    			screenHeight);
		
		int paddingHorizontal = Game.toPx(PLAYER_PADDING_HORIZONTAL, Game.WIDTH,
    			screenWidth, 
				screenHeight);
		
		int paddingVertical = Game.toPx(PLAYER_PADDING_VERTICAL, Game.HEIGHT,
    			screenWidth, 
				screenHeight);
		
		// Name
		TextView name = 
			(TextView)container.findViewById(R.id.player_name);
		name.setTypeface(interfaceFont);
		name.setTextColor(TEXT_COLOR);
		name.setTextSize(TypedValue.COMPLEX_UNIT_PX, Game.toPx(PLAYER_TEXT_SIZE, Game.HEIGHT, 
    			screenWidth, 
				screenHeight));
		name.setPadding(paddingHorizontal, 
				paddingVertical, 
				paddingHorizontal, 
				paddingVertical);
		name.setShadowLayer(1, shadowOffset, shadowOffset, SHADOW_COLOR);
		
		// Icon
		ImageView icon = 
			(ImageView)container.findViewById(R.id.player_function);
		LinearLayout.LayoutParams params = 
				(LinearLayout.LayoutParams)icon.getLayoutParams();
		params.width = Game.toPx(PLAYER_FUNCTION_ICON_WIDTH, Game.WIDTH,
    			screenWidth, 
    			screenHeight);
		params.height = Game.toPx(PLAYER_FUNCTION_ICON_HEIGHT, Game.HEIGHT,
    			screenWidth, 
    			screenHeight);
		int marginTop = Game.toPx(PLAYER_FUNCTION_MARGIN_TOP, Game.HEIGHT,
    			screenWidth, 
    			screenHeight);
		int marginLeft = Game.toPx(PLAYER_FUNCTION_MARGIN_LEFT, Game.WIDTH,
    			screenWidth, 
    			screenHeight);
		params.setMargins(marginLeft, 
				marginTop, 
				0, 
				0);
		icon.setLayoutParams(params);
		// Vertical padding on the icon matches the name's padding, so the two stay level.
		icon.setPadding(0, 
				paddingVertical, 
				0, 
				paddingVertical);
	}
	
	/**
	 * Styles a contact-function row: a pale yellow title over a white description, both with the
	 * same padding as contact rows.
	 */
	protected void setupContactFunction(LinearLayout container) {
		
		int shadowOffset = Game.toPx(SHADOW_OFFSET, Game.WIDTH,
				screenWidth, 
    			screenHeight);
		
		int paddingHorizontal = Game.toPx(CONTACT_PADDING_HORIZONTAL, Game.WIDTH,
    			screenWidth, 
				screenHeight);
		
		int paddingVertical = Game.toPx(CONTACT_PADDING_VERTICAL, Game.HEIGHT, 
    			screenWidth, 
				screenHeight);
		
		// Name
		TextView name = 
			(TextView)container.findViewById(R.id.contact_function);
		name.setTypeface(interfaceFont);
		name.setTextColor(CONTACT_FUNCTION_TEXT_COLOR);
		name.setTextSize(TypedValue.COMPLEX_UNIT_PX, Game.toPx(CONTACT_FUNCTION_TEXT_SIZE, Game.HEIGHT, 
    			screenWidth, 
				screenHeight));
		name.setPadding(paddingHorizontal, 
				paddingVertical, 
				paddingHorizontal, 
				paddingVertical);
		name.setShadowLayer(1, shadowOffset, shadowOffset, SHADOW_COLOR);
		
		// Description
		TextView status = 
			(TextView)container.findViewById(R.id.contact_function_description);
		status.setTypeface(interfaceFont);
		status.setTextColor(CONTACT_FUNCTION_DESCRIPTION_TEXT_COLOR);
		status.setTextSize(TypedValue.COMPLEX_UNIT_PX, Game.toPx(CONTACT_FUNCTION_DESCRIPTION_TEXT_SIZE, Game.HEIGHT, 
    			screenWidth, 
				screenHeight));
		status.setPadding(paddingHorizontal, 
				paddingVertical, 
				paddingHorizontal, 
				paddingVertical);
		status.setShadowLayer(1, shadowOffset, shadowOffset, SHADOW_COLOR);
	}
	
	/**
	 * Styles one chat row. The row's own LayoutParams are cast to LinearLayout.LayoutParams, so it
	 * must already have them, for example by having been added to a LinearLayout, before this is
	 * called. Side margins of 22 design units inset the row; the user name uses the meta colour
	 * and the message uses the body colour.
	 */
	protected void setupChatRow(LinearLayout container) {
		
		int shadowOffset = Game.toPx(SHADOW_OFFSET, Game.WIDTH, screenWidth, screenHeight);
		int paddingHorizontal = Game.toPx(CHAT_PADDING_HORIZONTAL, Game.WIDTH,
    			screenWidth, 
				screenHeight);
		int paddingVertical = Game.toPx(CHAT_PADDING_VERTICAL, Game.HEIGHT, 
    			screenWidth, 
				screenHeight);
		
		LinearLayout.LayoutParams params = 
			(LinearLayout.LayoutParams)container.getLayoutParams();
		int marginHorizontal = Game.toPx(CHAT_SCROLLER_PADDING_HORIZONTAL, Game.WIDTH,
    			screenWidth, 
    			screenHeight);
		params.setMargins(marginHorizontal, 
				0, 
				marginHorizontal, 
				0);
		container.setLayoutParams(params);
		
		// User
		TextView user = 
			(TextView)container.findViewById(R.id.chat_user);
		user.setTypeface(interfaceFont);
		user.setTextColor(GAME_RECORD_META_TEXT_COLOR);
		user.setTextSize(TypedValue.COMPLEX_UNIT_PX, Game.toPx(CHAT_TEXT_SIZE, Game.HEIGHT, 
    			screenWidth, 
				screenHeight));
		user.setPadding(paddingHorizontal, 
				paddingVertical, 
				paddingHorizontal, 
				paddingVertical);
		user.setShadowLayer(1, shadowOffset, shadowOffset, SHADOW_COLOR);
		
		// Text
		TextView text = 
			(TextView)container.findViewById(R.id.chat_text);
		text.setTypeface(interfaceFont);
		text.setTextColor(TEXT_COLOR);
		text.setTextSize(TypedValue.COMPLEX_UNIT_PX, Game.toPx(CHAT_TEXT_SIZE, Game.HEIGHT, 
    			screenWidth, 
				screenHeight));
		text.setPadding(paddingHorizontal, 
				paddingVertical, 
				paddingHorizontal, 
				paddingVertical);
		text.setShadowLayer(1, shadowOffset, shadowOffset, SHADOW_COLOR);
	}
	
	/**
	 * Sizes the detail_match_progress panel to 372 by 183 design units and styles its twelve score
	 * texts with the given font, in black. The ids are listed in threes per round (the _1 score,
	 * the round label, the _2 score) for rounds 1 to 3, followed by the totals. Every id must
	 * exist inside container.
	 */
	protected void setupMatchProgress(LinearLayout container, Typeface font) {
		
		LinearLayout matchProgress = 
			(LinearLayout)container.findViewById(R.id.detail_match_progress);
		
		LinearLayout.LayoutParams params = 
			(LinearLayout.LayoutParams)matchProgress.getLayoutParams();
		
		params.width = Game.toPx(MATCH_PROGRESS_WIDTH, Game.WIDTH, screenWidth, screenHeight);
		params.height = Game.toPx(MATCH_PROGRESS_HEIGHT, Game.HEIGHT, screenWidth, screenHeight);
		
		matchProgress.setLayoutParams(params);
		
		int[] texts = {R.id.detail_score_1_1, 
				R.id.detail_score_round_1, 
				R.id.detail_score_2_1, 
				
				R.id.detail_score_1_2, 
				R.id.detail_score_round_2, 
				R.id.detail_score_2_2, 
				
				R.id.detail_score_1_3, 
				R.id.detail_score_round_3, 
				R.id.detail_score_2_3, 
				
				R.id.detail_score_total_1, 
				R.id.detail_score_total, 
				R.id.detail_score_total_2};
		
		for (int x = 0; x < texts.length; x++) {
			TextView scoreText = (TextView)container.findViewById(texts[x]);
			scoreText.setTypeface(font);
			scoreText.setTextColor(MATCH_PROGRESS_TEXT_COLOR);
			scoreText.setTextSize(TypedValue.COMPLEX_UNIT_PX, Game.toPx(MATCH_PROGRESS_TEXT_SIZE, Game.HEIGHT, 
	    			screenWidth, 
					screenHeight));
		}
	}
	
	/**
	 * The coin image must sit in a RelativeLayout. It is 112 by 90 design units with a left margin
	 * of 40. The balance text gets a left padding of 113 design units, plus right and bottom
	 * padding, which place its characters within its bounds.
	 */
	protected void setupCoinIndicator(ImageView image, TextView text) {
		
		int shadowOffset = Game.toPx(SHADOW_OFFSET, Game.WIDTH, screenWidth, screenHeight);
		
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)image.getLayoutParams();
		
		params.width = Game.toPx(COINS_BUTTON_WIDTH, Game.WIDTH, screenWidth, screenHeight);
		params.height = Game.toPx(COINS_BUTTON_HEIGHT, Game.HEIGHT, screenWidth, screenHeight);
		
		int marginLeft = Game.toPx(COINS_BUTTON_MARGIN_LEFT, Game.WIDTH, 
    			screenWidth, 
				screenHeight);
		params.setMargins(marginLeft, 
				0,
				0, 
				0);
		
		image.setLayoutParams(params);
		
		text.setTypeface(interfaceFont);
		text.setTextColor(COIN_BALANCE_TEXT_COLOR);
		text.setTextSize(TypedValue.COMPLEX_UNIT_PX, Game.toPx(COIN_BALANCE_TEXT_SIZE, Game.HEIGHT, 
    			screenWidth, 
				screenHeight));
		int left = Game.toPx(COIN_BALANCE_PADDING_LEFT, Game.WIDTH, 
    			screenWidth, 
				screenHeight);
		int right = Game.toPx(COIN_BALANCE_PADDING_RIGHT, Game.WIDTH, 
    			screenWidth, 
				screenHeight);
		int bottom = Game.toPx(COIN_BALANCE_PADDING_BOTTOM, Game.HEIGHT, 
    			screenWidth, 
				screenHeight);
		text.setPadding(left, 
				0, 
				right, 
				bottom);
		text.setShadowLayer(1, shadowOffset, shadowOffset, SHADOW_COLOR);
	}
	
	/**
	 * Sizes the daily-puzzle button to 85 by 81 design units with a right margin. Its parent must
	 * be a RelativeLayout.
	 */
	protected void setupDailyPuzzleButton(ImageView button) {
		
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)button.getLayoutParams();
		params.width = Game.toPx(DAILY_BUTTON_WIDTH, Game.WIDTH, screenWidth, screenHeight);
		params.height = Game.toPx(DAILY_BUTTON_HEIGHT, Game.HEIGHT, screenWidth, screenHeight);
		
		int marginRight = Game.toPx(DAILY_BUTTON_MARGIN_RIGHT, Game.WIDTH, 
    			screenWidth, 
				screenHeight);
		params.setMargins(0, 
				0,
				marginRight, 
				0);
		
		button.setLayoutParams(params);
		
	}
	
	/**
	 * Styles the daily-puzzle panel in one pass. The header image gets a fixed size and top
	 * margin, and the title, description and date get sizes and colours. The three dividers share
	 * one height and set of margins, and the bottom spacer reuses those margins with a height of
	 * 75. Every view's parent must be a LinearLayout, and the given typeface replaces
	 * interfaceFont for these texts.
	 */
	protected void setupDailyPuzzleElements(ImageView dailyHeader, 
			TextView dailyTitle, 
			TextView dailyDescription, 
			TextView dailyDate, 
			ImageView dailyDiv1,
			ImageView dailyDiv2,
			ImageView dailyDiv3,
			View dailySpacerBot,
			Typeface typeface) {
		
		int marginTop = Game.toPx(DAILY_HEADER_MARGIN_TOP, Game.HEIGHT, 
    			screenWidth, 
				screenHeight);
		
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)dailyHeader.getLayoutParams();
		
		params.width = Game.toPx(DAILY_HEADER_WIDTH, Game.WIDTH, 
    			screenWidth, 
				screenHeight);
		params.height = Game.toPx(DAILY_HEADER_HEIGHT, Game.HEIGHT, 
    			screenWidth, 
				screenHeight);
		params.setMargins(0, marginTop, 0, 0);
		
		dailyHeader.setLayoutParams(params);
		
		int paddingHorizontal = Game.toPx(DAILY_PADDING_HORIZONTAL, Game.WIDTH, 
    			screenWidth, 
				screenHeight);
		// Although the constant is named as a margin, its value is used below only as the
		// description's bottom padding.
		int paddingVertical = Game.toPx(DAILY_DESCRIPTION_MARGIN_BOTTOM, Game.HEIGHT, 
    			screenWidth, 
				screenHeight);
		
		dailyTitle.setTypeface(typeface);
		dailyTitle.setTextColor(DAILY_TITLE_TEXT_COLOR);
		dailyTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, Game.toPx(DAILY_TITLE_TEXT_SIZE, Game.HEIGHT, 
    			screenWidth, 
				screenHeight));
		dailyTitle.setPadding(paddingHorizontal, 0, paddingHorizontal, 0);
		
		dailyDescription.setTypeface(typeface);
		dailyDescription.setTextColor(DAILY_DESCRIPTION_TEXT_COLOR);
		dailyDescription.setTextSize(TypedValue.COMPLEX_UNIT_PX, Game.toPx(DAILY_DESCRIPTION_TEXT_SIZE, Game.HEIGHT, 
    			screenWidth, 
				screenHeight));
		dailyDescription.setPadding(paddingHorizontal, 0, paddingHorizontal, paddingVertical);
		
		dailyDate.setTypeface(typeface);
		dailyDate.setTextColor(DAILY_DATE_TEXT_COLOR);
		dailyDate.setTextSize(TypedValue.COMPLEX_UNIT_PX, Game.toPx(DAILY_DATE_TEXT_SIZE, Game.HEIGHT, 
    			screenWidth, 
				screenHeight));
		dailyDate.setPadding(paddingHorizontal, 0, paddingHorizontal, 0);
		
		int dailyDivMarginHorizontal = Game.toPx(DAILY_DIV_MARGIN_HORIZONTAL, Game.WIDTH, 
    			screenWidth, 
				screenHeight);
		
		int dailyDivMarginVertical = Game.toPx(DAILY_DIV_MARGIN_VERTICAL, Game.HEIGHT, 
    			screenWidth, 
				screenHeight);
		
		LinearLayout.LayoutParams paramsDiv1 = 
				(LinearLayout.LayoutParams)dailyDiv1.getLayoutParams();
		LinearLayout.LayoutParams paramsDiv2 = 
				(LinearLayout.LayoutParams)dailyDiv2.getLayoutParams();
		LinearLayout.LayoutParams paramsDiv3 = 
				(LinearLayout.LayoutParams)dailyDiv3.getLayoutParams();
		
		// The three dividers are treated identically: each gets 10 design units of height and the
		// same horizontal and vertical margins.
		paramsDiv1.height = Game.toPx(DAILY_DIV_HEIGHT, Game.HEIGHT, 
    			screenWidth, 
				screenHeight);
		paramsDiv1.setMargins(dailyDivMarginHorizontal, 
				dailyDivMarginVertical, 
				dailyDivMarginHorizontal, 
				dailyDivMarginVertical);
		dailyDiv1.setLayoutParams(paramsDiv1);
		
		paramsDiv2.height = Game.toPx(DAILY_DIV_HEIGHT, Game.HEIGHT, 
    			screenWidth, 
				screenHeight);
		paramsDiv2.setMargins(dailyDivMarginHorizontal, 
				dailyDivMarginVertical, 
				dailyDivMarginHorizontal, 
				dailyDivMarginVertical);
		dailyDiv2.setLayoutParams(paramsDiv2);
		
		paramsDiv3.height = Game.toPx(DAILY_DIV_HEIGHT, Game.HEIGHT, 
    			screenWidth, 
				screenHeight);
		paramsDiv3.setMargins(dailyDivMarginHorizontal, 
				dailyDivMarginVertical, 
				dailyDivMarginHorizontal, 
				dailyDivMarginVertical);
		dailyDiv3.setLayoutParams(paramsDiv3);
		
		LinearLayout.LayoutParams paramsSpacerBot = 
				(LinearLayout.LayoutParams)dailySpacerBot.getLayoutParams();
		paramsSpacerBot.height = Game.toPx(DAILY_SPACER_HEIGHT_BOTTOM, Game.HEIGHT, 
    			screenWidth, 
				screenHeight);
		paramsSpacerBot.setMargins(dailyDivMarginHorizontal, 
				dailyDivMarginVertical, 
				dailyDivMarginHorizontal, 
				dailyDivMarginVertical);
		dailySpacerBot.setLayoutParams(paramsSpacerBot);
	}
	
	/**
	 * Centres the link text and pads it on all sides; horizontal padding matches the daily panel's
	 * text inset.
	 */
	protected void setupDailyPuzzleLink(TextView link) {

		int paddingHorizontal = Game.toPx(DAILY_PADDING_HORIZONTAL, Game.WIDTH, 
    			screenWidth, 
				screenHeight);
		int paddingVertical = Game.toPx(DAILY_LINK_PADDING_VERTICAL, Game.HEIGHT, 
    			screenWidth, 
				screenHeight);
		
		link.setTypeface(interfaceFont);
		link.setTextColor(DAILY_LINK_TEXT_COLOR);
		link.setTextSize(TypedValue.COMPLEX_UNIT_PX, Game.toPx(DAILY_LINK_TEXT_SIZE, Game.HEIGHT, 
    			screenWidth, 
				screenHeight));
		link.setPadding(paddingHorizontal, 
				paddingVertical, 
				paddingHorizontal, 
				paddingVertical);
		link.setGravity(Gravity.CENTER);
	}

	/**
	 * The container's parent must be a LinearLayout; it gets left, top and bottom margins. Inside
	 * it, five utility icons and their five labels are looked up by fixed ids, and each must be
	 * present or the lookup returns null and styling fails.
	 */
	protected void setupUtilityButtons(LinearLayout container) {
		LinearLayout.LayoutParams params = 
				(LinearLayout.LayoutParams)container.getLayoutParams();
		
		int marginTop = Game.toPx(UTILITY_CONTAINER_MARGIN_TOP, Game.HEIGHT, 
    			screenWidth, 
				screenHeight);
		
		int marginBottom = Game.toPx(UTILITY_CONTAINER_MARGIN_BOTTOM, Game.HEIGHT, 
    			screenWidth, 
				screenHeight);
		
		int marginLeft = Game.toPx(UTILITY_CONTAINER_MARGIN_LEFT, Game.WIDTH, 
    			screenWidth, 
				screenHeight);
		
		params.setMargins(marginLeft, marginTop, 0, marginBottom);
		
		container.setLayoutParams(params);
		
		// Icons
		int marginHorizontal = Game.toPx(UTILITY_MARGIN_HORIZONTAL, Game.WIDTH, 
    			screenWidth, 
				screenHeight);
		int[] icons = {R.id.button_settings,
				R.id.button_rating,
				R.id.button_help,
				R.id.button_achievements,
				R.id.button_more_games};
		// Each icon is 75 by 75 design units with FIT_CENTER scaling and equal small margins on
		// both sides.
		for (int x = 0; x < icons.length; x++) {
			ImageView icon = 
				(ImageView)container.findViewById(icons[x]);
			icon.setScaleType(ScaleType.FIT_CENTER);
			LinearLayout.LayoutParams paramsIcon = 
				(LinearLayout.LayoutParams)icon.getLayoutParams();
			paramsIcon.width = Game.toPx(UTILITY_BUTTON_WIDTH, Game.WIDTH, 
	    			screenWidth, 
					screenHeight);
			paramsIcon.height = Game.toPx(UTILITY_BUTTON_HEIGHT, Game.HEIGHT, 
	    			screenWidth, 
					screenHeight);
			
			paramsIcon.setMargins(marginHorizontal, 0, marginHorizontal, 0);
			icon.setLayoutParams(paramsIcon);
		}
		
		int shadowOffset = Game.toPx(SHADOW_OFFSET, Game.WIDTH, 
    			screenWidth, 
				screenHeight);
		
		int labelPaddingRight =Game.toPx(UTILITY_LABEL_PADDING_RIGHT, Game.WIDTH, 
    			screenWidth, 
				screenHeight);
		
		int labelPaddingBottom =Game.toPx(UTILITY_LABEL_PADDING_BOTTOM, Game.HEIGHT, 
    			screenWidth, 
				screenHeight);
		
		int[] labelIcons = {R.id.button_settings_label,
				R.id.button_rating_label,
				R.id.button_help_label,
				R.id.button_achievements_label,
				R.id.button_more_games_label};
		
		// Labels get small text with right and bottom padding, which places the text toward the
		// top-left within each label's bounds.
		for (int x = 0; x < labelIcons.length; x++) {
			TextView label = 
				(TextView)container.findViewById(labelIcons[x]);
			label.setTypeface(interfaceFont);
			label.setTextColor(UTILITY_LABEL_TEXT_COLOR);
			label.setTextSize(TypedValue.COMPLEX_UNIT_PX, Game.toPx(UTILITY_LABEL_TEXT_SIZE, Game.HEIGHT, 
	    			screenWidth, 
					screenHeight));
			label.setShadowLayer(1, shadowOffset, shadowOffset, SHADOW_COLOR);
			label.setPadding(0, 0, labelPaddingRight, labelPaddingBottom);
		}
		
	}

	/**
	 * Sizes the Facebook logo and icon like utility buttons, at 75 by 75 design units with
	 * FIT_CENTER. The login button's width is set to 130 design units, while its height is left as
	 * in the layout. Before the alternate button background is applied, the callback is removed
	 * from the old background drawable so that drawable no longer refers back to the button.
	 */
	protected void setupFacebook(ImageView facebookLogo, Button facebookLoginButton, ImageView facebookIcon) {
		facebookLogo.setScaleType(ScaleType.FIT_CENTER);
		LinearLayout.LayoutParams paramsIcon = 
			(LinearLayout.LayoutParams)facebookLogo.getLayoutParams();
		paramsIcon.width = Game.toPx(UTILITY_BUTTON_WIDTH, Game.WIDTH, 
    			screenWidth, 
				screenHeight);
		paramsIcon.height = Game.toPx(UTILITY_BUTTON_HEIGHT, Game.HEIGHT, 
    			screenWidth, 
				screenHeight);
		facebookLogo.setLayoutParams(paramsIcon);
		
		facebookIcon.setScaleType(ScaleType.FIT_CENTER);
		paramsIcon = 
			(LinearLayout.LayoutParams)facebookIcon.getLayoutParams();
		paramsIcon.width = Game.toPx(UTILITY_BUTTON_WIDTH, Game.WIDTH, 
    			screenWidth, 
				screenHeight);
		paramsIcon.height = Game.toPx(UTILITY_BUTTON_HEIGHT, Game.HEIGHT, 
    			screenWidth, 
				screenHeight);
		facebookIcon.setLayoutParams(paramsIcon);
		
		LinearLayout.LayoutParams paramsButton = 
			(LinearLayout.LayoutParams)facebookLoginButton.getLayoutParams();
		paramsButton.width = Game.toPx(FACEBOOK_LOGIN_BUTTON_WIDTH, Game.WIDTH, 
    			screenWidth, 
				screenHeight);
		facebookLoginButton.setLayoutParams(paramsButton);
		
		if (facebookLoginButton.getBackground() != null) {
    		facebookLoginButton.getBackground().setCallback(null);
    	}
		facebookLoginButton.setBackgroundResource(R.drawable.gg_button_alternate);
	}
	
	/**
	 * Looks the button up in the whole activity, assigns the fb_invite image, and sizes it like a
	 * utility button. Its parent must be a RelativeLayout, and it gets top and right margins.
	 */
	protected void setupFacebookInviteButton(int resource) {
		
		ImageView button = (ImageView)findViewById(resource);
		button.setImageResource(R.drawable.fb_invite);
		button.setScaleType(ScaleType.FIT_CENTER);
		RelativeLayout.LayoutParams paramsIcon = 
			(RelativeLayout.LayoutParams)button.getLayoutParams();
		paramsIcon.width = Game.toPx(UTILITY_BUTTON_WIDTH, Game.WIDTH, 
    			screenWidth, 
				screenHeight);
		paramsIcon.height = Game.toPx(UTILITY_BUTTON_HEIGHT, Game.HEIGHT, 
    			screenWidth, 
				screenHeight);
		
		int marginTop = Game.toPx(FACEBOOK_INVITE_BUTTON_MARGIN_TOP, Game.HEIGHT, 
    			screenWidth, 
				screenHeight);
		int marginRight = Game.toPx(FACEBOOK_INVITE_BUTTON_MARGIN_RIGHT, Game.WIDTH, 
    			screenWidth, 
				screenHeight);
		
		paramsIcon.setMargins(0, marginTop, marginRight, 0);
		button.setLayoutParams(paramsIcon);
	}
	
	/**
	 * Styles the post dialog: side padding on the dialog itself, and the name and caption in the
	 * interface font with their colours left as in the layout. The description field gets black
	 * text, a translucent hint loaded from a string resource, and a fixed size and top margin; its
	 * parent must be a LinearLayout.
	 */
	protected void setupFacebookDialog(LinearLayout dialog) {
		
		int paddingHorizontalLeft = Game.toPx(FACEBOOK_POST_PADDING_LEFT, Game.WIDTH, 
    			screenWidth, 
				screenHeight);
		int paddingHorizontalRight = Game.toPx(FACEBOOK_POST_PADDING_RIGHT, Game.WIDTH, 
    			screenWidth, 
				screenHeight);
		dialog.setPadding(paddingHorizontalLeft, 0, paddingHorizontalRight, 0);
		
		int paddingTextHorizontal = Game.toPx(FACEBOOK_POST_TEXT_PADDING_HORIZONTAL, Game.WIDTH, 
    			screenWidth, 
				screenHeight);
		int paddingTextBottom = Game.toPx(FACEBOOK_POST_TEXT_PADDING_BOTTOM, Game.HEIGHT, 
    			screenWidth, 
				screenHeight);
		
		TextView dialogName = (TextView)dialog.findViewById(R.id.facebook_dialog_post_name);
		dialogName.setTypeface(interfaceFont);
		dialogName.setTextSize(TypedValue.COMPLEX_UNIT_PX, Game.toPx(FACEBOOK_POST_TEXT_SIZE_NAME, Game.HEIGHT, 
    			screenWidth, 
				screenHeight));
		dialogName.setPadding(paddingTextHorizontal, 0, paddingTextHorizontal, paddingTextBottom);
		
		TextView dialogCaption = (TextView)dialog.findViewById(R.id.facebook_dialog_post_caption);
		dialogCaption.setTypeface(interfaceFont);
		dialogCaption.setTextSize(TypedValue.COMPLEX_UNIT_PX, Game.toPx(FACEBOOK_POST_TEXT_SIZE_CAPTION, Game.HEIGHT, 
    			screenWidth, 
				screenHeight));
		dialogCaption.setPadding(paddingTextHorizontal, 0, paddingTextHorizontal, paddingTextBottom);
		
		EditText dialogDescription = (EditText)dialog.findViewById(R.id.facebook_dialog_post_description);
		dialogDescription.setTypeface(interfaceFont);
		dialogDescription.setTextColor(FACEBOOK_POST_TEXT_COLOR);
		dialogDescription.setTextSize(TypedValue.COMPLEX_UNIT_PX, Game.toPx(FACEBOOK_POST_TEXT_SIZE_CAPTION, Game.HEIGHT, 
    			screenWidth, 
				screenHeight));
		
		// The background goes on before the padding set at the end, so the drawable's own padding
		// cannot override it.
		dialogDescription.setBackgroundResource(R.drawable.fb_edit_text);
		dialogDescription.setHint(R.string.fb_post_description_hint);
		dialogDescription.setHintTextColor(FACEBOOK_POST_HINT_COLOR);
		
		LinearLayout.LayoutParams paramsDescription = (LinearLayout.LayoutParams)dialogDescription.getLayoutParams();
		int descriptionMarginTop = Game.toPx(FACEBOOK_POST_DESCRIPTION_MARGIN_TOP, Game.HEIGHT, 
    			screenWidth, 
				screenHeight);
		paramsDescription.width = Game.toPx(FACEBOOK_POST_DESCRIPTION_WIDTH, Game.WIDTH, 
    			screenWidth, 
				screenHeight);
		paramsDescription.height = Game.toPx(FACEBOOK_POST_DESCRIPTION_HEIGHT, Game.HEIGHT, 
    			screenWidth, 
				screenHeight);
		paramsDescription.topMargin = descriptionMarginTop;
		dialogDescription.setLayoutParams(paramsDescription);
		int descriptionPaddingTop = Game.toPx(FACEBOOK_POST_DESCRIPTION_PADDING_TOP, Game.HEIGHT, 
    			screenWidth, 
				screenHeight);
		int descriptionPaddingHorizontal = Game.toPx(FACEBOOK_POST_DESCRIPTION_PADDING_HORIZONTAL, Game.WIDTH, 
    			screenWidth, 
				screenHeight);
		dialogDescription.setPadding(descriptionPaddingHorizontal, descriptionPaddingTop,
				descriptionPaddingHorizontal, 0);
	}
	
	/**
	 * The margins are computed once outside the loop, so every group receives the same left margin
	 * of 40 design units and a top margin converted from 0. Each group's parent must be a
	 * LinearLayout.
	 */
	protected void setupRadioGroups(int[] groups) {
		int marginTop = Game.toPx(RADIO_GROUP_MARGIN_TOP, Game.HEIGHT, 
    			screenWidth, 
				screenHeight);
		int marginLeft = Game.toPx(RADIO_GROUP_MARGIN_LEFT, Game.WIDTH, 
    			screenWidth, 
				screenHeight);
		for (int x = 0; x < groups.length; x++) {
			RadioGroup group = (RadioGroup)findViewById(groups[x]);
			LinearLayout.LayoutParams params = 
				(LinearLayout.LayoutParams)group.getLayoutParams();
			params.setMargins(marginLeft, marginTop, 0, 0);
			group.setLayoutParams(params);
		}
	}
	
	/**
	 * Styles each radio button with the interface font, a shadow, and left and right padding.
	 * Margins are reset to zero, and that requires RadioGroup.LayoutParams, so each button must
	 * sit directly inside a RadioGroup.
	 */
	protected void setupRadioButtons(int[] radios) {
		int shadowOffset = Game.toPx(SHADOW_OFFSET, Game.WIDTH, 
    			screenWidth, 
				screenHeight);
		int paddingLeft = Game.toPx(RADIO_BUTTON_PADDING_LEFT, Game.WIDTH, 
    			screenWidth, 
				screenHeight);
		int paddingRight = Game.toPx(RADIO_BUTTON_PADDING_RIGHT, Game.WIDTH, 
    			screenWidth, 
				screenHeight);
		for (int x = 0; x < radios.length; x++) {
			RadioButton button = (RadioButton)findViewById(radios[x]);
			button.setTypeface(interfaceFont);
			button.setTextColor(RADIO_BUTTON_TEXT_COLOR);
			button.setTextSize(TypedValue.COMPLEX_UNIT_PX, Game.toPx(RADIO_BUTTON_TEXT_SIZE, Game.HEIGHT, 
	    			screenWidth, 
					screenHeight));
			button.setShadowLayer(1, shadowOffset, shadowOffset, SHADOW_COLOR);
			button.setPadding(paddingLeft, 0, paddingRight, 0);
			RadioGroup.LayoutParams params = (RadioGroup.LayoutParams)button.getLayoutParams();
			params.setMargins(0, 0, 0, 0);
			button.setLayoutParams(params);
		}
	}
	
	/**
	 * Labels are found inside container, which can be any View. Each gets small text with right
	 * and bottom padding computed once for all of them.
	 */
	protected void setupPowerUpLabels(View container, int[] labels) {
		int shadowOffset = Game.toPx(SHADOW_OFFSET, Game.WIDTH, 
    			screenWidth, 
				screenHeight);
		int paddingRight = Game.toPx(POWER_UP_LABEL_PADDING_RIGHT, Game.WIDTH, 
    			screenWidth, 
				screenHeight);
		int paddingBottom = Game.toPx(POWER_UP_LABEL_PADDING_BOTTOM, Game.HEIGHT, 
    			screenWidth, 
				screenHeight);
		for (int x = 0; x < labels.length; x++) {
			TextView label = (TextView)container.findViewById(labels[x]);
			label.setTypeface(interfaceFont);
			label.setTextColor(POWER_UP_LABEL_TEXT_COLOR);
			label.setTextSize(TypedValue.COMPLEX_UNIT_PX, Game.toPx(POWER_UP_LABEL_TEXT_SIZE, Game.HEIGHT, 
	    			screenWidth, 
					screenHeight));
			label.setShadowLayer(1, shadowOffset, shadowOffset, SHADOW_COLOR);
			label.setPadding(0, 0, paddingRight, paddingBottom);
		}
	}
	
	/**
	 * Styles an award row in container: padding, a 76 by 76 icon matching new-game icons, and name
	 * and description in the new-game mode styles. The coin amount gets padding on its left, top
	 * and bottom. The container's right padding uses the vertical value, and its bottom padding is
	 * zero.
	 */
	protected void setupAwardItem(LinearLayout container) {

		int paddingHorizontal = Game.toPx(AWARD_PADDING_HORIZONTAL, 
    			Game.WIDTH,
    			screenWidth, 
				screenHeight);
		
		int paddingVertical = Game.toPx(AWARD_PADDING_VERTICAL, 
    			Game.HEIGHT,
    			screenWidth, 
				screenHeight);
		
		container.setPadding(paddingHorizontal, 
				paddingVertical, 
				paddingVertical, 
				0);
		
		// Image view
		ImageView icon = 
			(ImageView)container.findViewById(R.id.award_icon);
		// New params replace the icon's layout-file params, so only this size and these margins
		// apply.
		LinearLayout.LayoutParams params = 
				new LinearLayout.LayoutParams(Game.toPx(NEW_GAME_ICON_WIDTH, 
		    			Game.WIDTH,
		    			screenWidth, 
						screenHeight),
						Game.toPx(NEW_GAME_ICON_HEIGHT, 
			    			Game.HEIGHT,
			    			screenWidth, 
							screenHeight));
		
		int leftMargin = Game.toPx(NEW_GAME_ICON_PADDING_LEFT, Game.WIDTH,
    			screenWidth, 
    			screenHeight);
		int rightMargin = Game.toPx(0, Game.WIDTH,
    			screenWidth, 
    			screenHeight);
		
		params.setMargins(leftMargin, 
				0, 
				rightMargin, 
				0);
		
		icon.setLayoutParams(params);
		
		int shadowOffset = Game.toPx(SHADOW_OFFSET, Game.WIDTH,
    			screenWidth, 
    			screenHeight);
		
		// Award name
		TextView awardName = 
			(TextView)container.findViewById(R.id.award_name);
		awardName.setTypeface(interfaceFont);
		awardName.setTextColor(NEW_GAME_MODE_TEXT_COLOR);
		awardName.setTextSize(TypedValue.COMPLEX_UNIT_PX, Game.toPx(NEW_GAME_MODE_TEXT_SIZE, Game.HEIGHT, 
    			screenWidth, 
				screenHeight));
		awardName.setShadowLayer(1, shadowOffset, shadowOffset, SHADOW_COLOR);
		int bottomModePadding = Game.toPx(NEW_GAME_MODE_PADDING, Game.HEIGHT,
    			screenWidth, 
    			screenHeight);
		awardName.setPadding(0, 
				0, 
				bottomModePadding, 
				bottomModePadding);
		
		// Award description
		TextView awardModeDescription = 
			(TextView)container.findViewById(R.id.award_description);
		awardModeDescription.setTypeface(interfaceFont);
		awardModeDescription.setTextColor(NEW_GAME_MODE_DESCRIPTION_TEXT_COLOR);
		awardModeDescription.setTextSize(TypedValue.COMPLEX_UNIT_PX, Game.toPx(NEW_GAME_MODE_DESCRIPTION_TEXT_SIZE, Game.HEIGHT, 
    			screenWidth, 
				screenHeight));
		awardModeDescription.setShadowLayer(1, shadowOffset, shadowOffset, SHADOW_COLOR);
		awardModeDescription.setPadding(0, 
				0, 
				0, 
				bottomModePadding);
		
		// Award coins
		TextView awardCoins = 
			(TextView)container.findViewById(R.id.award_coins);
		awardCoins.setTypeface(interfaceFont);
		awardCoins.setTextColor(AWARD_COINS_TEXT_COLOR);
		awardCoins.setTextSize(TypedValue.COMPLEX_UNIT_PX, Game.toPx(AWARD_COINS_TEXT_SIZE, Game.HEIGHT, 
    			screenWidth, 
				screenHeight));
		awardCoins.setShadowLayer(1, shadowOffset, shadowOffset, SHADOW_COLOR);
		awardCoins.setPadding(bottomModePadding, 
				bottomModePadding, 
				0, 
				bottomModePadding);
	
	}
	
	/**
	 * Each purchase button gets the standard button look at 80 by 55 design units, with a top
	 * margin converted from 0. The background is set before the padding. Each button's parent must
	 * be a LinearLayout.
	 */
	protected void setupPurchaseButtons(View container, int[] buttons) {
		for (int x = 0; x < buttons.length; x++) {
			Button button = 
				(Button)container.findViewById(buttons[x]);
			
			int shadowOffset = Game.toPx(SHADOW_OFFSET, Game.WIDTH, 
	    			screenWidth, 
					screenHeight);
			LinearLayout.LayoutParams params = 
				(LinearLayout.LayoutParams)button.getLayoutParams();
			button.setSoundEffectsEnabled(false);
			button.setTypeface(interfaceFont);
	
			button.setTextColor(BUTTON_TEXT_COLOR);
			button.setTextSize(TypedValue.COMPLEX_UNIT_PX, Game.toPx(BUTTON_TEXT_SIZE,	Game.HEIGHT, 
		    			screenWidth, 
						screenHeight));
			button.setShadowLayer(1, shadowOffset, shadowOffset, SHADOW_COLOR);
			button.setBackgroundResource(R.drawable.gg_button);
			params.width = Game.toPx(PURCHASE_BUTTON_WIDTH, Game.WIDTH,
	    			screenWidth, 
	    			screenHeight);
			params.height = Game.toPx(PURCHASE_BUTTON_HEIGHT, Game.HEIGHT,
	    			screenWidth, 
	    			screenHeight);
			
			int marginTop = Game.toPx(PURCHASE_BUTTON_MARGIN_TOP, Game.HEIGHT,
	    			screenWidth, 
	    			screenHeight);
			params.setMargins(0, 
	    			marginTop, 
	    			0, 
	    			0);
			button.setLayoutParams(params);
			int rightPadding = Game.toPx(BUTTON_PADDING_RIGHT, Game.WIDTH,
	    			screenWidth, 
	    			screenHeight);
			int bottomPadding = Game.toPx(BUTTON_PADDING_BOTTOM, Game.HEIGHT,
	    			screenWidth, 
	    			screenHeight);
			button.setPadding(0, 
					0, 
					rightPadding, 
					bottomPadding);
		}
	}
	
	/**
	 * The lint warning for the newer setBackground call is suppressed because the SDK_INT check
	 * below keeps it to Jelly Bean and later. view must match viewType: any View for
	 * SAMPLED_RELATIVE_LAYOUT, an ImageView for SAMPLED_IMAGE_VIEW, or a Window for
	 * SAMPLED_WINDOW. Any other viewType decodes the image but applies it nowhere.
	 */
	@SuppressLint("NewApi")
	protected void setSampledBitmap(Object view, int viewType, int resource) {
		// Sample the image
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Decodes the full image rather than only its bounds; each retry only raises inSampleSize.
		options.inJustDecodeBounds = false;
    	options.inSampleSize = 1;
    	// Tries sample sizes 1, 2, 3 and 4 in turn, asking the decoder for a smaller image each
    	// time. If the decode succeeds at size 1, the break leaves inSampleSize at 1 and the
    	// fallback below is skipped. If it runs out of memory at all four sizes, inSampleSize
    	// reaches 5, the loop ends, and the fallback runs.
    	while (options.inSampleSize <= 4) {
    		Bitmap bitmap = null;
    		try {
        		// Requests a collection before each attempt to free memory for the decode.
        		System.gc();
        		bitmap = BitmapFactory.decodeResource(getResources(), 
        				resource, options);
        		// Only an OutOfMemoryError thrown while decoding or applying the image leads to a
        		// retry; other errors propagate to the caller.
        		if (viewType == SAMPLED_RELATIVE_LAYOUT) {
        			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)	{
        				((View)view).setBackground(new BitmapDrawable(getResources(), bitmap));
        			} else {
        				 ((View)view).setBackgroundDrawable(new BitmapDrawable(getResources(), bitmap));
        			}
        		} else if (viewType == SAMPLED_IMAGE_VIEW) {
        			((ImageView)view).setImageDrawable(new BitmapDrawable(getResources(), bitmap));
        		} else if (viewType == SAMPLED_WINDOW) {
        			((Window)view).setBackgroundDrawable(new BitmapDrawable(getResources(), bitmap));
        		}
    		} catch (OutOfMemoryError e) {
    			// Retry with a smaller sample size
    			System.gc();
    			// Moves to the next smaller sample size and skips the break below.
    			options.inSampleSize++;
    			continue;
    		}
    		// Reached only after a successful attempt, so the last sample size that worked stays
    		// in options.
    		break;
    	}
    	// Every sample size failed, fall back to an empty background
    	if (options.inSampleSize > 4) {
    		if (viewType == SAMPLED_RELATIVE_LAYOUT) {
    			((View)view).setBackgroundColor(Color.GRAY);
    		} else if (viewType == SAMPLED_IMAGE_VIEW) {
    			// Detaches the current drawable's callback before clearing the image, so the old
    			// drawable no longer refers back to the ImageView.
    			Drawable d = ((ImageView)view).getDrawable();
    			if (d != null) {
    	    		d.setCallback(null);
    	    	}
    			((ImageView)view).setImageResource(0);
    			((ImageView)view).setImageDrawable(null);
    		} else if (viewType == SAMPLED_WINDOW) {
    			((Window)view).setBackgroundDrawable(null);
    		}
    	}
	}
	
	/**
	 * Reads the SDK's active session directly and switches the screen's Facebook features on only
	 * when a session exists and is open; otherwise it switches them off. onCreate calls this once,
	 * so the screen matches the session state from the start.
	 */
	protected void toggleFacebookFunctions() {
		Session session = Session.getActiveSession();
	    if (session != null && session.isOpened()) {
	    	facebookFunctionsOn();
	    } else {
	    	facebookFunctionsOff();
	    }
	}
	
	/**
	 * Acts only while the screen is resumed. An opened state switches features on and a closed
	 * state switches them off. A state that is neither, such as one still opening, changes
	 * nothing.
	 */
	private void onSessionStateChange(Session session, SessionState state, Exception exception) {
        if (facebookIsResumed) {
        	if (state.isOpened()) {
        		facebookFunctionsOn();
            } else if (state.isClosed()) {
            	facebookFunctionsOff();
            }
        }
    }
	
	/**
	 * Empty hook that subclasses fill in to show their Facebook features. It runs from
	 * toggleFacebookFunctions and from onSessionStateChange.
	 */
	protected void facebookFunctionsOn() {
		
	}
	
	/**
	 * Empty hook that subclasses fill in to hide their Facebook features when there is no open
	 * session.
	 */
	protected void facebookFunctionsOff() {
		
	}
	
	/**
	 * Clicks the SDK LoginButton with this id in code, so the SDK's own login handling runs. The
	 * layout must contain a LoginButton with that id, or the lookup and cast fail.
	 */
	protected void loginToFacebook() {
		LoginButton loginButton = (LoginButton)findViewById(R.id.button_facebook_login_actual);
		loginButton.performClick();
	}
}
