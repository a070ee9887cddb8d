/*
 * Runs one word-search round as an Android activity. On creation it loads the saved state,
 * settings and skin, keeps only the GameRecord whose id arrives in the intent, and builds a
 * GameSurface. onResume turns the record's stored animation offsets back into clock times and
 * starts a draw thread and a timer thread; onPause stops both threads, turns the times back into
 * offsets against gameTime, and merges the record into the stored state under MainMenu.lock.
 * Touches go through handleTouch to the grid, power-up and word-list handlers, which change the
 * shared gameRecord. Grid spaces are indexed row*10+column over a 10 by 12 grid.
 */
package com.ixsanor.wordsoup;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.flurry.android.FlurryAgent;

import java.util.Random;

/**
 * Holds per-round screen, skin and input state, while the persistent game data lives in
 * gameRecord, which is shared with the draw and timer threads.
 */
public class Game extends Activity {
	/**
	 * Skin sizes are written for a 480 by 800 layout and scaled by toPx to the real screen; a skin
	 * width of 100 on a 720 pixel wide screen becomes 150.
	 */
	public static final float REFERENCE_SCREEN_WIDTH = 480.0f;
	public static final float REFERENCE_SCREEN_HEIGHT = 800.0f;

	/**
	 * X and Y index the two-element float arrays used for points and sizes; WIDTH and HEIGHT reuse
	 * the same slots for size pairs.
	 */
	public static final int X = 0;
	public static final int Y = 1;
	public static final int WIDTH = X;
	public static final int HEIGHT = Y;

	/**
	 * Grid spaces are numbered row by row, index = y*10 + x, giving 120 indices from 0 to 119;
	 * every index helper below depends on this layout.
	 */
	public static final int GRID_SPACES_X = 10;
	public static final int GRID_SPACES_Y = 12;

	/**
	 * Indices into the skin TypedArray. loadSkinImage(cur) reads its size from cur+1 and cur+2, so
	 * each image entry is followed by its width and height: SKIN_BACKGROUND at 1 uses 2 and 3, and
	 * SKIN_TIMER_ICON at 7 uses 8 and 9.
	 */
	public static final int SKIN_FONT = 0;
	public static final int SKIN_BACKGROUND = 1;
	public static final int SKIN_WORD_FOUND_ICON_LEFT = 10;
	public static final int SKIN_WORD_FOUND_ICON_RIGHT = 13;
	public static final int SKIN_WORD_FOUND_ICON_BACKGROUND = 16;
	public static final int SKIN_BACKGROUND_POWER_UP_TIME = 4;
	public static final int SKIN_TIMER_ICON = 7;
	public static final int SKIN_POWER_UP_DIMENSIONS = 19;
	public static final int SKIN_POWER_UP_TIME = 21;
	public static final int SKIN_POWER_UP_TIME_USED = 22;
	public static final int SKIN_POWER_UP_MIRROR_HORIZONTAL = 23;
	public static final int SKIN_POWER_UP_MIRROR_HORIZONTAL_USED = 24;
	public static final int SKIN_POWER_UP_MIRROR_VERTICAL = 25;
	public static final int SKIN_POWER_UP_MIRROR_VERTICAL_USED = 26;
	public static final int SKIN_POWER_UP_HINT = 27;
	public static final int SKIN_POWER_UP_HINT_USED = 28;
	public static final int SKIN_MESSAGE_DIMENSIONS = 29;
	public static final int SKIN_MESSAGE_REINFORCE_0 = 31;
	public static final int SKIN_MESSAGE_REINFORCE_1 = 32;
	public static final int SKIN_MESSAGE_REINFORCE_2 = 33;
	public static final int SKIN_MESSAGE_REINFORCE_3 = 34;
	public static final int SKIN_MESSAGE_REINFORCE_4 = 35;
	public static final int SKIN_MESSAGE_READY = 36;
	public static final int SKIN_MESSAGE_GO = 37;
	public static final int SKIN_MESSAGE_CLEAR = 38;
	public static final int SKIN_MESSAGE_TIME = 39;
	public static final int SKIN_POWER_UP_TIME_PARTICLE = 100;

	/**
	 * Power-up codes, which also index powerUpIcons. Each used code is the unused code plus one,
	 * and handlePowerUp depends on this when it stores powerUpSelected+1 to mark a power-up as
	 * spent.
	 */
	public static final int POWER_UP_TIME = 0;
	public static final int POWER_UP_TIME_USED = 1;
	public static final int POWER_UP_MIRROR_HORIZONTAL = 2;
	public static final int POWER_UP_MIRROR_HORIZONTAL_USED = 3;
	public static final int POWER_UP_MIRROR_VERTICAL = 4;
	public static final int POWER_UP_MIRROR_VERTICAL_USED = 5;
	public static final int POWER_UP_HINT = 6;
	public static final int POWER_UP_HINT_USED = 7;

	/**
	 * Results of isGameOver; 0 means the round goes on.
	 */
	public static final int GAME_OVER_TIME = 1;
	public static final int GAME_OVER_CLEAR = 2;

	/**
	 * Indices into messages. Slots 0 to 4 hold the reinforcement messages picked at random, so
	 * these start at 5 and the array needs 9 slots.
	 */
	public static final int MESSAGE_READY = 5;
	public static final int MESSAGE_GO = 6;
	public static final int MESSAGE_CLEAR = 7;
	public static final int MESSAGE_TIME = 8;

	public static final int REINFORCE_MESSAGE_COUNT = 5;
	/**
	 * A reinforcement message needs more than 9 points, which under getWordPoints means only
	 * 3-letter (11) or 4-letter (10) words.
	 */
	public static final int REINFORCE_MESSAGE_POINT_THRESHOLD = 9;

	/**
	 * Stages advance in this numeric order: gameLoop sets STARTING and ENDING, and
	 * prepareGameTimes moves on to PLAYING and ENDED.
	 */
	public static final int STAGE_STARTED = 0;
	public static final int STAGE_STARTING = 1;
	public static final int STAGE_PLAYING = 2;
	public static final int STAGE_ENDING = 3;
	public static final int STAGE_ENDED = 4;

	/**
	 * After this many hint presses the hint icon is switched to its used code.
	 */
	public static final int POWER_UP_HINT_PRESS_LIMIT = 3;

	//skin related items
	public TypedArray skin;
	/**
	 * Skin assets loaded by setupViews from the skin TypedArray; destroyViews recycles the bitmaps
	 * and the array.
	 */
	public Typeface gameFont;
	public Bitmap[] wordFoundIcons;
	public Bitmap[] powerUpIcons;
	public Bitmap background;
	public Bitmap backgroundPowerUpTime;
	public Bitmap timerIcon;
	public Bitmap powerUpTimeParticle;
	public Bitmap[] messages;

	//game bounds
	public RectF wordListBounds;
	/**
	 * Hit-test rectangles in screen pixels. handleTouch and gridReleased read them without null
	 * checks, so they must be set before touches arrive. The extended grid is a margin around
	 * gridBounds in which releases snap to the nearest edge space.
	 */
	public RectF extendedGridBounds;
	public RectF gridBounds;

	//power up bounds
	public RectF powerUpBounds3;
	/**
	 * With one power-up only powerUpBounds1 is tested; with two, powerUpBounds2 selects
	 * powerUps[0] and powerUpBounds3 selects powerUps[1].
	 */
	public RectF powerUpBounds2;
	public RectF powerUpBounds1;

	//game state
	public boolean surfaceReady;
	/**
	 * surfaceReady is false until the surface is usable; startSurfaceDrawThread starts the thread
	 * paused while it is false.
	 */
	public float screenWidth;
	public float screenHeight;
	public float density;

	//game records
	public GameState gameState;
	/**
	 * gameState is only held for as long as it takes to pick out or merge gameRecord, and is null
	 * otherwise.
	 */
	public GameRecord gameRecord;

	//settings related items
	public SettingsInfo settings;
	/**
	 * continueMusic is set by the back key so onPause leaves the music playing, and onResume
	 * clears it again.
	 */
	public SoundManager soundManager;
	public boolean autoPlay;
	public boolean continueMusic;

	/**
	 * stopSurfaceDrawThread notifies surfaceMonitor while drawing is paused, so that a draw thread
	 * waiting on it can see the cleared running flag and exit.
	 */
	public boolean surfaceDrawPaused;
	public Object surfaceMonitor = new Object();

	/**
	 * Grid column and row of the space where the drag started, and of the last in-line space
	 * crossed; gridDragged uses them to play the crossing sound once per new space.
	 */
	public int letterCrossX;
	public int letterCrossY;
	public int letterCrossLastX;
	public int letterCrossLastY;
	public boolean stretchSoundPlayed = false;
	/**
	 * Lower bound of the word-list scroll offset, which stays between this value and 0.
	 */
	public float maximumScrollDistance;

	private GameSurfaceDrawThread surfaceDrawThread;
	public GameTimerThread gameTimerThread;
	/**
	 * Power-up code found at the pressed slot, or -1 before any press.
	 */
	public int powerUpSelected;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature and the fullscreen flags below must be applied before
		// setContentView, or the window decor is already fixed.
		super.onCreate(savedInstanceState);
		
		//no titlebar
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		//get volume up/down keys working correctly
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		//load game state and settings
    	gameState = MainMenu.loadGameState(MainMenu.lock, getApplicationContext());
    	// The load helpers take MainMenu.lock, the same lock that onPause holds while it merges
    	// and saves state.
    	settings = MainMenu.loadSettings(MainMenu.lock, getApplicationContext());
		soundManager = SoundManager.getInstance(getApplicationContext());
		autoPlay = false;

		// One registered username turns on autoPlay, which gameLoop uses to finish timed games on
		// its own.
		RegistrationInfo info = MainMenu.loadRegistrationInfo(MainMenu.lock, getApplicationContext());
		if(info.username.equalsIgnoreCase("autoplay_tester")){
			autoPlay = true;
		}

		//load skin
		Resources resources = getApplicationContext().getResources();
		// settings.skinIndex picks which skin array resource provides every SKIN_ index below.
		skin = resources.obtainTypedArray(MainMenu.getAvailableSkins()[settings.skinIndex]);

		//get game settings from intent
		long gid = getIntent().getLongExtra("gid",0);

		//lookup game state
		gameRecord = gameState.games.get(gid);

		//only the game record is kept
		gameState = null;

		//fullscreen, not used on amazon
		if(!settings.isAmazon){
			// The fullscreen flag is skipped when settings.isAmazon is set.
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		//set activity layout as defined in xml
		setContentView(R.layout.game);

		//program components
		setupViews();

		// Ads are set up only for SOLO, BROWSE and CUSTOM games, matched without regard to case.
		if (gameRecord.type.equalsIgnoreCase("SOLO") ||
				gameRecord.type.equalsIgnoreCase("BROWSE") ||
				gameRecord.type.equalsIgnoreCase("CUSTOM"))
			MainMenu.setupAds(this, settings, 1);
	}

	/**
	 * Bitmaps are recycled in destroyViews before the ads are torn down, with a gc request before
	 * and after.
	 */
	@Override
	public void onDestroy() {
		System.gc();
		destroyViews();
		MainMenu.destroyAds(this, 1);
		System.gc();
		super.onDestroy();
	}

	/**
	 * The timer and draw threads are stopped before updateGameTimes turns clock times into
	 * offsets, so they do not use half-converted values. The stored state is then loaded again and
	 * only this game's entry is replaced, which keeps other games saved in the meantime; the whole
	 * sequence runs under MainMenu.lock.
	 */
	@Override
	public void onPause() {
		synchronized (MainMenu.lock) {
			stopGameTimerThread();
			stopSurfaceDrawThread();
			updateGameTimes();
			postMirrorCheck();
			//merge this game record into the stored game state
			gameState = MainMenu.loadGameState(MainMenu.lock, getApplicationContext());
			gameState.games.put(gameRecord.gameId, gameRecord);
			MainMenu.saveGameState(MainMenu.lock, this, gameState);
		}
		if (!continueMusic)
			soundManager.stopMusic(settings);
		super.onPause();
	}

	/**
	 * prepareGameTimes must run before the threads start, so they only ever see clock-based
	 * animation times.
	 */
	@Override
	public void onResume() {
		super.onResume();
		continueMusic = false;
		soundManager.startMusic(settings);
		synchronized (MainMenu.lock) {
			prepareGameTimes();
			startSurfaceDrawThread();
			startGameTimerThread();
		}
	}

	/**
	 * Back leaves the activity, and continueMusic stops onPause from cutting the music on the way
	 * back to the previous screen.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK)
			continueMusic = true;
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Functions to track interactions with Flurry
	 * onStart: begin tracking a session
	 */
	@Override
	public void onStart() {
		// Crash capture is turned off before the session starts.
		super.onStart();
		FlurryAgent.setCaptureUncaughtExceptions(false);
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	/**
	 * Functions to track interactions with Flurry
	 * onStop: end tracking a session
	 */
	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	/**
	 * When the surface is not ready yet, the new thread starts paused.
	 */
	public void startSurfaceDrawThread(){
		surfaceDrawPaused = ! surfaceReady;
		GameSurface surface = getSurface();
		surfaceDrawThread = new GameSurfaceDrawThread(this, surface, surface.getHolder());
		surfaceDrawThread.setRunning(true);
		surfaceDrawThread.start();
	}

	public void stopSurfaceDrawThread(){
		if(surfaceDrawThread != null){
			surfaceDrawThread.setRunning(false);
			// A paused thread may be waiting on surfaceMonitor, so it is woken first; otherwise
			// join below would wait forever.
			if(surfaceDrawPaused){
				synchronized (surfaceMonitor) {
					surfaceMonitor.notify();
				}
			}
			boolean retry = true;
			// join is retried after each interrupt until the thread has really ended, so the
			// caller never goes on while drawing continues.
			while(retry){
				try {
					surfaceDrawThread.join();
					retry = false;
				} catch (InterruptedException e) {}
			}
			surfaceDrawThread = null;
		}
	}

	/**
	 * RANDOM and INVITE games run a countdown; every other type passes false.
	 */
	public void startGameTimerThread(){
		boolean countingDown = gameRecord.type.equalsIgnoreCase("RANDOM") || gameRecord.type.equalsIgnoreCase("INVITE");
		gameTimerThread = new GameTimerThread(countingDown, this);
		gameTimerThread.start();
	}

	public void stopGameTimerThread(){
		if(gameTimerThread != null){
			// Unlike stopSurfaceDrawThread, this only clears the running flag and does not wait
			// for the thread to finish.
			gameTimerThread.setRunning(false);
		}
	}

	private void setupViews(){
		//view related items
		DisplayMetrics metrics = new DisplayMetrics();
		// The screen size has to be known before any loadSkinFloats call, because toPx scales
		// every skin value by it.
		getWindow().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		screenWidth = metrics.widthPixels;
		screenHeight = metrics.heightPixels;
		density = metrics.density;

		//load skin elements
		String gameFontName = skin.getString(SKIN_FONT);
		gameFont = Typeface.createFromAsset(getApplicationContext().getAssets(), gameFontName);

		background = loadSkinImage(SKIN_BACKGROUND);
		// Eight slots indexed by POWER_UP codes. Icons this game cannot show stay null, and the
		// mirror used codes are never loaded here.
		powerUpIcons = new Bitmap[8];

		for (int index = 0; index < powerUpIcons.length; index++)
			powerUpIcons[index] = null;

		//load only the power up icons this game needs
		float[] powerUpDimensions = loadSkinFloats(SKIN_POWER_UP_DIMENSIONS);

		if(requiresPowerUpImage(gameRecord, POWER_UP_TIME))
			powerUpIcons[POWER_UP_TIME] = loadSkinImage(SKIN_POWER_UP_TIME, powerUpDimensions[X], powerUpDimensions[Y]);

		if(requiresPowerUpImage(gameRecord, POWER_UP_TIME_USED))
			powerUpIcons[POWER_UP_TIME_USED] = loadSkinImage(SKIN_POWER_UP_TIME_USED, powerUpDimensions[X], powerUpDimensions[Y]);

		if(requiresPowerUpImage(gameRecord, POWER_UP_MIRROR_HORIZONTAL))
			powerUpIcons[POWER_UP_MIRROR_HORIZONTAL] = loadSkinImage(SKIN_POWER_UP_MIRROR_HORIZONTAL, powerUpDimensions[X], powerUpDimensions[Y]);

		if(requiresPowerUpImage(gameRecord, POWER_UP_MIRROR_VERTICAL))
			powerUpIcons[POWER_UP_MIRROR_VERTICAL] = loadSkinImage(SKIN_POWER_UP_MIRROR_VERTICAL, powerUpDimensions[X], powerUpDimensions[Y]);

		if(requiresPowerUpImage(gameRecord, POWER_UP_HINT))
			powerUpIcons[POWER_UP_HINT] = loadSkinImage(SKIN_POWER_UP_HINT, powerUpDimensions[X], powerUpDimensions[Y]);

		if(requiresPowerUpImage(gameRecord, POWER_UP_HINT_USED))
			powerUpIcons[POWER_UP_HINT_USED] = loadSkinImage(SKIN_POWER_UP_HINT_USED, powerUpDimensions[X], powerUpDimensions[Y]);

		// Slot 0 is the left cap, slot 1 the right cap and slot 2 the background of the word-found
		// icon.
		wordFoundIcons = new Bitmap[3];

		wordFoundIcons[0] = loadSkinImage(SKIN_WORD_FOUND_ICON_LEFT);
		wordFoundIcons[1] = loadSkinImage(SKIN_WORD_FOUND_ICON_RIGHT);
		wordFoundIcons[2] = loadSkinImage(SKIN_WORD_FOUND_ICON_BACKGROUND);

		// The time-bonus background and particle are only loaded when the game has a time
		// power-up, which saves memory in other games.
		backgroundPowerUpTime = null;
		powerUpTimeParticle = null;

		if(requiresPowerUpImage(gameRecord, POWER_UP_TIME) || requiresPowerUpImage(gameRecord, POWER_UP_TIME_USED)){
			backgroundPowerUpTime = loadSkinImage(SKIN_BACKGROUND_POWER_UP_TIME);
			powerUpTimeParticle = loadSkinImage(SKIN_POWER_UP_TIME_PARTICLE);
		}

		timerIcon = loadSkinImage(SKIN_TIMER_ICON);

		// Filled by MESSAGE_ index: 0 to 4 reinforcement, 5 ready, 6 go, 7 clear, 8 time, all at
		// the size stored in skin entries 29 and 30.
		messages = new Bitmap[9];
		float[] messageDimensions = loadSkinFloats(SKIN_MESSAGE_DIMENSIONS);
		messages[MESSAGE_GO] = loadSkinImage(SKIN_MESSAGE_GO, messageDimensions[X], messageDimensions[Y]);
		messages[MESSAGE_CLEAR] = loadSkinImage(SKIN_MESSAGE_CLEAR, messageDimensions[X], messageDimensions[Y]);
		messages[MESSAGE_TIME] = loadSkinImage(SKIN_MESSAGE_TIME, messageDimensions[X], messageDimensions[Y]);
		messages[0] = loadSkinImage(SKIN_MESSAGE_REINFORCE_0, messageDimensions[X], messageDimensions[Y]);
		messages[1] = loadSkinImage(SKIN_MESSAGE_REINFORCE_1, messageDimensions[X], messageDimensions[Y]);
		messages[2] = loadSkinImage(SKIN_MESSAGE_REINFORCE_2, messageDimensions[X], messageDimensions[Y]);
		messages[3] = loadSkinImage(SKIN_MESSAGE_REINFORCE_3, messageDimensions[X], messageDimensions[Y]);
		messages[4] = loadSkinImage(SKIN_MESSAGE_REINFORCE_4, messageDimensions[X], messageDimensions[Y]);
		messages[MESSAGE_READY] = loadSkinImage(SKIN_MESSAGE_READY, messageDimensions[X], messageDimensions[Y]);

		//setup surface and add surface to container
		surfaceReady = false;
		// The surface goes in at child index 0 because getSurface always reads child 0 of this
		// container.
		LinearLayout container = (LinearLayout) findViewById(R.id.game_surface_container);
		GameSurface surface = new GameSurface(this, screenWidth, screenHeight);
		surface.setOnTouchListener(new SurfaceTouchListener(this));
		surface.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		container.addView(surface, 0);
	}

	/**
	 * Reports whether an icon is needed: the record must hold the type itself, or the type is
	 * TIME_USED or HINT_USED and the record holds the unused TIME or HINT, which can turn into the
	 * used form during play. For powerUps {HINT, MIRROR_VERTICAL}, HINT, HINT_USED and
	 * MIRROR_VERTICAL give true and TIME gives false.
	 */
	private boolean requiresPowerUpImage(GameRecord record, int type){
		boolean valid;
		if(record.numPowerUps == 0)
			valid = false;
		else {
			valid = false;

			for (int index = 0; index < record.numPowerUps; index++){
				if (record.powerUps[index] == type)
					valid = true;
				else {
					if(type == POWER_UP_TIME_USED && record.powerUps[index] == POWER_UP_TIME)
						valid = true;
					if(type == POWER_UP_HINT_USED && record.powerUps[index] == POWER_UP_HINT)
						valid = true;
				}
			}
		}

		return valid;
	}
	
	/**
	 * Decodes the drawable named by skin entry cur and scales it to width by height. Each
	 * OutOfMemoryError or IllegalArgumentException raises inSampleSize by one and tries again;
	 * after the attempt at 16 fails it returns null.
	 */
	private Bitmap loadSkinImage(int cur, float width, float height){
		// A missing entry gives id 0, whose decode fails and uses up the retries.
		int id = skin.getResourceId(cur, 0); 

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = false;
		options.inSampleSize = 1;

		Bitmap bitmap = null;

		//retry with a larger sample size when decoding fails
		while(options.inSampleSize <= 16){
      		try{
      			Runtime.getRuntime().gc();
      			Bitmap use = BitmapFactory.decodeResource(getResources(), id, options);
      			bitmap = Bitmap.createScaledBitmap(use, (int)width, (int)height, true);
      			// createScaledBitmap can return the same bitmap when the size already matches, so
      			// the source is only recycled when a new bitmap was made.
      			if(bitmap != use)
      				use.recycle();
      			return bitmap;
      		}
      		catch(OutOfMemoryError e){
      			Runtime.getRuntime().gc();
      			options.inSampleSize++;
      		}
      		catch(IllegalArgumentException e){
      			Runtime.getRuntime().gc();
      			options.inSampleSize++;
      		}
		}

		return bitmap;
	}

    /**
     * Uses the size stored in the two skin entries after the image, cur+1 and cur+2.
     */
    private Bitmap loadSkinImage(int cur){
		float[] dimensions = loadSkinFloats(cur+1);
		return loadSkinImage(cur, dimensions[X], dimensions[Y]);

    }

    /**
     * Reads skin entries cur and cur+1 as a width and height in reference units and converts them
     * to pixels, with missing entries giving 0. On a 720 by 1280 screen, 240 and 100 become 360
     * and 160.
     */
    public float[] loadSkinFloats(int cur) {
    	float[] v = new float[2];

		v[X] = skin.getFloat(cur, 0.0f);
		v[Y] = skin.getFloat(cur+1, 0.0f);

		v[X] = toPx(v[X], X, screenWidth, screenHeight);
		v[Y] = toPx(v[Y], Y, screenWidth, screenHeight);

		return v;
	}

	/**
	 * A single value is always scaled along the height axis.
	 */
	public float loadSkinFloat(int cur){
		float value = skin.getFloat(cur, 0.0f);
		value = toPx(value, Y, screenWidth, screenHeight);
		return value;
	}

	/**
	 * Advances the stage machine once per call. STARTED turns into STARTING with the ready message
	 * and all input off. In PLAYING, once no power-up animation is running, a time-out or cleared
	 * board moves to ENDING with the matching message, which also turns input off.
	 */
	public void gameLoop(){
		if(gameRecord.gameStage == STAGE_STARTED){
			gameRecord.gameStage = STAGE_STARTING;
			gameRecord.allowGridPress = false;
			gameRecord.allowPowerUpTime = false;
			gameRecord.allowPowerUpHint = false;
			gameRecord.allowPowerUpMirror = false;
			gameRecord.messageIndex = MESSAGE_READY;
			gameRecord.messageAnimationTime = System.currentTimeMillis();
			gameRecord.wordListAnimationTime = gameRecord.messageAnimationTime;
			soundManager.playSound(SoundManager.SFX_GAME_START, getApplicationContext(), settings);
		}
		// The game-over check waits for power-up animations, so a finished round never cuts a
		// time, hint or mirror effect short.
		if (gameRecord.gameStage == STAGE_PLAYING && !gameRecord.isAnimatingPowerUpTime && !gameRecord.isAnimatingPowerUpHint && !gameRecord.isAnimatingPowerUpMirror){
			int isGameOver = isGameOver();
			if(isGameOver == GAME_OVER_TIME || isGameOver == GAME_OVER_CLEAR){
				gameRecord.gameStage = STAGE_ENDING;
				gameRecord.allowGridPress = false;
				gameRecord.allowPowerUpTime = false;
				gameRecord.allowPowerUpHint = false;
				gameRecord.allowPowerUpMirror = false;
				gameRecord.messageIndex = isGameOver == GAME_OVER_TIME ? MESSAGE_TIME : MESSAGE_CLEAR;
				gameRecord.messageAnimationTime = System.currentTimeMillis();
				soundManager.playSound(SoundManager.SFX_GAME_END, getApplicationContext(), settings);
			}
		}
		// In autoPlay every word is marked found, then between 1 and a quarter of the words (at
		// least 1) are unmarked at random and their points taken back, and time is set to 1 so the
		// countdown runs out next. With 10 words, maxFails is 2, so 1 or 2 words stay unfound.
		if (autoPlay 
			&& (gameRecord.type.equalsIgnoreCase("INVITE") || gameRecord.type.equalsIgnoreCase("RANDOM")) 
			&& !isAnimating() && gameRecord.gameStage == STAGE_PLAYING){
			//fill up the found array to emulate a completed game
			for(int i=0; i< gameRecord.words.length;i++){
				gameRecord.found[i] = true;
				gameRecord.score += getWordPoints(gameRecord.words[i]);
			}

			Random r = new Random(System.currentTimeMillis());
			int maxFails = (int)(gameRecord.words.length*0.25f);
			if(maxFails == 0) maxFails = 1;
			int fails = r.nextInt(maxFails)+1;
			// With fewer words than fails, fails is capped, which also makes an empty word list
			// end the loop at once.
			if(fails > gameRecord.words.length) fails = gameRecord.words.length;
			while(fails > 0){
				int i = r.nextInt(gameRecord.words.length);
				if(gameRecord.found[i]){
					gameRecord.found[i] = false;
					gameRecord.score -= getWordPoints(gameRecord.words[i]);
					fails--;
				}
			}

			gameRecord.time = 1;
		}
		// When nothing moves and play is under way, drawing pauses; input handling or the timer
		// must clear the flag to redraw.
		if(!isAnimating() && gameRecord.gameStage == STAGE_PLAYING){
			surfaceDrawPaused = true;
		}
	}

	/**
	 * True while any grid or highlight animation runs, a word-found badge or message is showing, a
	 * power-up animates, or a press is still held.
	 */
	private boolean isAnimating(){
		for(int i=0; i<gameRecord.gridAnimationType.length; i++)
			if(gameRecord.gridAnimationType[i] != GameSurface.NO_ANIMATION)
				return true;

		for(int i=0; i<gameRecord.hiliteAnimationType.length; i++)
			if(gameRecord.hiliteAnimationType[i] != GameSurface.NO_ANIMATION)
				return true;

		// wordFoundIndex and messageIndex use -1 to mean nothing is showing.
		if(gameRecord.wordFoundIndex != -1 || gameRecord.messageIndex != -1 || 
			gameRecord.isAnimatingPowerUpTime || gameRecord.isAnimatingPowerUpHint || 
			gameRecord.isAnimatingPowerUpMirror || gameRecord.gridPressed || gameRecord.powerUpPressed || 
			gameRecord.wordListPressed)
			return true;

		return false;
	}

	/**
	 * The record is not saved here; the onPause that finish() sets off merges it before GameResult
	 * reads it by gid.
	 */
	public void finalizeGame() {
		surfaceDrawPaused = true;
		final Intent gameResultIntent = new Intent(Game.this.getApplicationContext(), GameResult.class);
		gameResultIntent.putExtra("gid",gameRecord.gameId);
		Game.this.finish();
		Game.this.startActivity(gameResultIntent);
	}

	/**
	 * During play a mirror is only a flag. Once the round has ENDED the flags are applied to the
	 * letters and positions, so the saved record holds the board as it looks. Both flags can apply
	 * in turn.
	 */
	private void postMirrorCheck(){
		if(gameRecord.gameStage == STAGE_ENDED){
			if(gameRecord.isMirroredHorizontally)
				mirrorGameState(true);
			if(gameRecord.isMirroredVertically)
				mirrorGameState(false);
		}
	}

	/**
	 * Time only ends RANDOM and INVITE games. Otherwise the game is cleared once every found flag
	 * is true, which includes a record with no words.
	 */
	public int isGameOver(){
		if(gameRecord.time<= 0 && (gameRecord.type.equalsIgnoreCase("RANDOM") || gameRecord.type.equalsIgnoreCase("INVITE"))){
			return GAME_OVER_TIME;
		}

		for(int i=0; i<gameRecord.found.length; i++){
			if(!gameRecord.found[i])
				return 0;
		}

		return GAME_OVER_CLEAR;
	}

	/**
	 * Stored animation times are offsets against gameTime, written by updateGameTimes, and adding
	 * the current time turns them back into clock times. An animation that began 300 ms before
	 * gameTime resumes as if it began 300 ms ago; 0 means inactive and is left alone.
	 */
	public void prepareGameTimes(){
		long now = System.currentTimeMillis();

		for(int i=0; i< gameRecord.gridAnimationTime.length;i++)
			if(gameRecord.gridAnimationTime[i] != 0) gameRecord.gridAnimationTime[i] += now;
		for(int i=0; i< gameRecord.hiliteAnimationTime.length;i++)
			if(gameRecord.hiliteAnimationTime[i] != 0) gameRecord.hiliteAnimationTime[i] += now;
		if(gameRecord.wordFoundAnimationTime != 0) gameRecord.wordFoundAnimationTime += now;
		if(gameRecord.wordListAnimationTime != 0) gameRecord.wordListAnimationTime += now;
		if(gameRecord.scoreAnimationTime != 0) gameRecord.scoreAnimationTime += now;
		if(gameRecord.messageAnimationTime != 0) gameRecord.messageAnimationTime += now;
		if(gameRecord.powerUpTimeAnimationTime != 0) gameRecord.powerUpTimeAnimationTime += now;
		if(gameRecord.powerUpHintAnimationTime != 0) gameRecord.powerUpHintAnimationTime += now;
		if(gameRecord.powerUpMirrorAnimationTime != 0) gameRecord.powerUpMirrorAnimationTime += now;

		//transition from initial messages
		if(gameRecord.gameStage == STAGE_STARTING){
			gameRecord.messageIndex = -1;
			gameRecord.messageAnimationTime = 0;
			gameRecord.allowGridPress = true;
			gameRecord.allowPowerUpTime = true;
			gameRecord.allowPowerUpHint = true;
			gameRecord.allowPowerUpMirror = true;
			gameRecord.gameStage = STAGE_PLAYING;
		}
		//transition from final messages (time or clear)
		else if(gameRecord.gameStage == STAGE_ENDING){
			gameRecord.messageIndex = -1;
			gameRecord.messageAnimationTime = gameRecord.gameTime;
			gameRecord.allowGridPress = false;
			gameRecord.allowPowerUpTime = false;
			gameRecord.allowPowerUpHint = false;
			gameRecord.allowPowerUpMirror = false;
			gameRecord.gameStage = STAGE_ENDED;
		}
	}

	/**
	 * Subtracts gameTime from every active animation time so the record can be saved and later
	 * rebased by prepareGameTimes. Zero stays zero because it marks an inactive animation.
	 */
	public void updateGameTimes(){
		for(int i=0; i< gameRecord.gridAnimationTime.length;i++)
			if(gameRecord.gridAnimationTime[i] != 0) gameRecord.gridAnimationTime[i] -= gameRecord.gameTime;
		for(int i=0; i< gameRecord.hiliteAnimationTime.length;i++)
			if(gameRecord.hiliteAnimationTime[i] != 0) gameRecord.hiliteAnimationTime[i] -= gameRecord.gameTime;
		if(gameRecord.wordFoundAnimationTime != 0) gameRecord.wordFoundAnimationTime -= gameRecord.gameTime;
		if(gameRecord.wordListAnimationTime != 0) gameRecord.wordListAnimationTime -= gameRecord.gameTime;
		if(gameRecord.scoreAnimationTime != 0) gameRecord.scoreAnimationTime -= gameRecord.gameTime;
		if(gameRecord.messageAnimationTime != 0) gameRecord.messageAnimationTime -= gameRecord.gameTime;
		if(gameRecord.powerUpTimeAnimationTime != 0) gameRecord.powerUpTimeAnimationTime -= gameRecord.gameTime;
		if(gameRecord.powerUpHintAnimationTime != 0) gameRecord.powerUpHintAnimationTime -= gameRecord.gameTime;
		if(gameRecord.powerUpMirrorAnimationTime != 0) gameRecord.powerUpMirrorAnimationTime -= gameRecord.gameTime;
		gameRecord.updated = System.currentTimeMillis();
	}

	/**
	 * One gesture is owned by a single target. On down the grid is tried first, then the
	 * power-ups, then the word list, and no new target is taken while another is pressed.
	 */
	public void handleTouch(float x, float y, int action){
		if(action == MotionEvent.ACTION_DOWN){
			if(!gameRecord.gridPressed && !gameRecord.powerUpPressed && !gameRecord.wordListPressed){
				if(gridBounds.contains(x, y)){
					gameRecord.gridPressed = true;
					gridTouched(x, y);
				}
				else if(isPowerUpTouched(x, y)){
					// A power-up acts on the press itself, so its pressed flag is cleared in the
					// same call and moves are never routed to it.
					gameRecord.powerUpPressed = true;
					handlePowerUp(x, y);
					gameRecord.powerUpPressed = false;
				}
				else if(wordListBounds.contains(x, y)){
					gameRecord.wordListPressed = true;
					wordListTouched(x);
				}
			}
		}
		else if(action == MotionEvent.ACTION_MOVE){
			if(gameRecord.gridPressed){
				gridDragged(x,y);
			}
			else if(gameRecord.wordListPressed){
				wordListScrolled(x);
			}
		}
		else if(action == MotionEvent.ACTION_UP){
			if(gameRecord.gridPressed){
				gridReleased(x, y);
				gameRecord.gridPressed = false;
			}
			else if(gameRecord.wordListPressed){
				wordListReleased();
				gameRecord.wordListPressed = false;
			}

			// All press flags are cleared and the touch points set to -1, the value gridReleased
			// treats as no valid trace.
			gameRecord.wordListPressed = gameRecord.powerUpPressed = gameRecord.gridPressed = false;

			gameRecord.touchStartX = gameRecord.touchStartY = gameRecord.touchEndX = gameRecord.touchEndY = -1; 
		}
	}

	private void wordListTouched(float x){
		gameRecord.touchStartX = x;
	}

	/**
	 * The offset is the offset at the last release plus the horizontal drag, clamped to between
	 * maximumScrollDistance and 0. With last -50, start 200 and finger at 150 it is -100, or -80
	 * if the bound is -80.
	 */
	private void wordListScrolled(float x){
		gameRecord.currentScrollOffset = gameRecord.lastScrollOffset + (x - gameRecord.touchStartX);
		if(gameRecord.currentScrollOffset > 0)
			gameRecord.currentScrollOffset = 0;
		if(gameRecord.currentScrollOffset < maximumScrollDistance)
			gameRecord.currentScrollOffset = maximumScrollDistance;

	}

	/**
	 * Keeps the clamped offset so the next drag continues from it.
	 */
	private void wordListReleased(){
		gameRecord.lastScrollOffset = gameRecord.currentScrollOffset;
	}

	/**
	 * Only one or two power-ups are tested; any other count reports no hit.
	 */
	private boolean isPowerUpTouched(float x, float y){
		boolean powerUpTouched = false;
		if(gameRecord.numPowerUps == 0){
		}
		else if(gameRecord.numPowerUps == 1){
			powerUpTouched = powerUpBounds1.contains(x, y);
		}
		else if(gameRecord.numPowerUps == 2){
			if(powerUpBounds2.contains(x, y))
				powerUpTouched = true;
			if(powerUpBounds3.contains(x, y))
				powerUpTouched = true;
		}

		return powerUpTouched;
	}

	/**
	 * Finds the pressed slot, rejects used codes or kinds that are switched off, then starts the
	 * matching effect. A spent slot is marked by storing its used code, which is the unused code
	 * plus one.
	 */
	private void handlePowerUp(float x, float y){
		int index = -1;
		powerUpSelected = -1;
		if(gameRecord.numPowerUps == 1)
			index = 0;
		if(gameRecord.numPowerUps == 2){
			if(powerUpBounds2.contains(x, y))
				index = 0;
			else index = 1;
		}

		powerUpSelected = gameRecord.powerUps[index];

		boolean canUse = true;

		if(powerUpSelected == POWER_UP_TIME_USED || powerUpSelected == POWER_UP_MIRROR_HORIZONTAL_USED ||
			powerUpSelected == POWER_UP_MIRROR_VERTICAL_USED || powerUpSelected == POWER_UP_HINT_USED)
			canUse =  false;

		if(powerUpSelected == POWER_UP_TIME && !gameRecord.allowPowerUpTime)
			canUse = false;
		if(powerUpSelected == POWER_UP_MIRROR_HORIZONTAL && !gameRecord.allowPowerUpMirror)
			canUse = false;
		if(powerUpSelected == POWER_UP_MIRROR_VERTICAL && !gameRecord.allowPowerUpMirror)
			canUse = false;
		if(powerUpSelected == POWER_UP_HINT && !gameRecord.allowPowerUpHint)
			canUse = false;
		// Presses beyond the limit are refused; the third press already turns the slot into
		// HINT_USED, which the first check refuses.
		if(powerUpSelected == POWER_UP_HINT && gameRecord.allowPowerUpHint && gameRecord.hintPresses > POWER_UP_HINT_PRESS_LIMIT)
			canUse = false;

		if(canUse){
			if(powerUpSelected == POWER_UP_TIME){
				gameRecord.allowPowerUpTime = false;
				gameRecord.powerUpTimeAnimationTime = System.currentTimeMillis();
				gameRecord.isAnimatingPowerUpTime = true;
				gameRecord.powerUps[index] = powerUpSelected+1;

				soundManager.playSound(SoundManager.SFX_POWER_UP_TIME, getApplicationContext(), settings);
			}
			// Hint and mirror both turn off further hint and mirror use while they animate, and
			// the hint then turns grid presses back on at once.
			if(powerUpSelected == POWER_UP_HINT){
				gameRecord.allowPowerUpHint = false;
				gameRecord.allowPowerUpMirror = false;
				gameRecord.allowGridPress = false;
				gameRecord.powerUpHintAnimationTime = System.currentTimeMillis();
				gameRecord.isAnimatingPowerUpHint = true;

				gameRecord.hintPresses++;
				if(gameRecord.hintPresses == POWER_UP_HINT_PRESS_LIMIT)
					gameRecord.powerUps[index] = powerUpSelected + 1;

				// When no unfound word has a start or end space left to reveal, the hint is rolled
				// back: no animation runs and hint and mirror become usable again. The press still
				// counts toward the limit.
				int hintIndex = getUniqueHintIndex();
				if(hintIndex != -1){
					gameRecord.hintIndex = hintIndex;
					gameRecord.hintColor = gameRecord.hiliteColorIndex;
				}
				else {
					gameRecord.hintIndex = -1;
					gameRecord.hintColor = -1;
					gameRecord.isAnimatingPowerUpHint = false;
					gameRecord.powerUpHintAnimationTime = 0;
					gameRecord.allowPowerUpMirror = true;
					gameRecord.allowPowerUpHint = true;
				}
				gameRecord.allowGridPress = true;
				soundManager.playSound(SoundManager.SFX_POWER_UP_HINT, getApplicationContext(), settings);
			}

			// A mirror only toggles the flag and starts animations; the letters move in the record
			// only when the ended game is saved, through postMirrorCheck.
			if(powerUpSelected == POWER_UP_MIRROR_VERTICAL || powerUpSelected == POWER_UP_MIRROR_HORIZONTAL){
				gameRecord.allowPowerUpHint = false;
				gameRecord.allowPowerUpMirror = false;
				gameRecord.allowGridPress = false;
				gameRecord.powerUpMirrorAnimationTime = System.currentTimeMillis();
				gameRecord.isAnimatingPowerUpMirror = true;

				boolean horizontal = powerUpSelected == POWER_UP_MIRROR_HORIZONTAL ? true : false;

				if(horizontal)
					gameRecord.isMirroredHorizontally = !gameRecord.isMirroredHorizontally;
				if(!horizontal)
					gameRecord.isMirroredVertically = !gameRecord.isMirroredVertically;

				int hiliteAnimationType = horizontal ? GameSurface.HILITE_MIRROR_HORIZONTAL_ANIMATION : GameSurface.HILITE_MIRROR_VERTICAL_ANIMATION;
				// Each found highlight gets the offset from its current start and end space
				// centres to their mirrored spaces, which the highlight animation moves through.
				for(int i=0; i<gameRecord.found.length; i++){
					if(gameRecord.found[i]){
						gameRecord.hiliteAnimationType[i] = hiliteAnimationType;
						gameRecord.hiliteAnimationTime[i] = gameRecord.powerUpMirrorAnimationTime;
						int mirroredStartIndex = getMirrorIndex(horizontal, gameRecord.startPositions[i]);
						float[] mirroredStart = getGridSpaceCenter(gameRecord.startPositions[i]);
						float[] mirroredEnd = getGridSpaceCenter(mirroredStartIndex);
						gameRecord.hiliteAnimationStart[i][Game.X] = mirroredEnd[Game.X] - mirroredStart[Game.X];
						gameRecord.hiliteAnimationStart[i][Game.Y] = mirroredEnd[Game.Y] - mirroredStart[Game.Y];
						int mirroredEndIndex = getMirrorIndex(horizontal, gameRecord.endPositions[i]);
						float[] mirroredEndStart = getGridSpaceCenter(gameRecord.endPositions[i]);
						float[] mirroredEndEnd = getGridSpaceCenter(mirroredEndIndex);
						gameRecord.hiliteAnimationEnd[i][Game.X] = mirroredEndEnd[Game.X] - mirroredEndStart[Game.X];
						gameRecord.hiliteAnimationEnd[i][Game.Y] = mirroredEndEnd[Game.Y] - mirroredEndStart[Game.Y];
					}

				}

				int gridAnimationType = horizontal ? GameSurface.LETTER_MIRROR_HORIZONTAL_ANIMATION : GameSurface.LETTER_MIRROR_VERTICAL_ANIMATION;
				for(int i=0; i< gameRecord.letters.length; i++){
					// Letters start in waves: a horizontal flip staggers by row (i/10) and a
					// vertical flip by column (i%10). In a horizontal flip, index 25 waits 2
					// LETTER_MIRROR_SEQUENCE steps.
					int step = horizontal ? i/GRID_SPACES_X : i % GRID_SPACES_X;
					gameRecord.gridAnimationType[i] = gridAnimationType;
					gameRecord.gridAnimationTime[i] = gameRecord.powerUpMirrorAnimationTime + (step*GameSurface.LETTER_MIRROR_SEQUENCE);
				}

				soundManager.playSound(SoundManager.SFX_POWER_UP_MIRROR, getApplicationContext(), settings);
			}
		}
	}

	/**
	 * Starts a trace when the grid is pressed. The start and end points snap to the centre of the
	 * touched space, and its column and row are kept for the line checks in gridDragged.
	 */
	private void gridTouched(float x, float y){
		int letterIndex = getLetterIndex(x, y);
		if(letterIndex != -1 && gameRecord.allowGridPress){
			gameRecord.gridAnimationType[letterIndex] = GameSurface.LETTER_EXPAND_ANIMATION;
			gameRecord.gridAnimationTime[letterIndex] = System.currentTimeMillis();
			float[] center = getGridSpaceCenter(letterIndex);
			gameRecord.touchStartX = center[X];
			gameRecord.touchStartY = center[Y];
			gameRecord.touchEndX = center[X];
			gameRecord.touchEndY = center[Y];
			GameSurface surface = getSurface();
			float nx = x - surface.gridOffsetX;
			float ny = y - surface.gridOffsetY;
			int sx = (int)(nx / surface.gridSpaceWidth);
			int sy = (int)(ny / surface.gridSpaceHeight);
			letterCrossX = sx;
			letterCrossY = sy;
			letterCrossLastX = sx;
			letterCrossLastY = sy;

			soundManager.playSound(SoundManager.SFX_EXPAND, getApplicationContext(), settings);
		}
		else {
			// Setting -1 here makes gridReleased ignore the whole gesture.
			gameRecord.touchStartX = -1;
			gameRecord.touchStartY = -1;
			gameRecord.touchEndX = -1;
			gameRecord.touchEndY = -1;
		}
	}

	/**
	 * The end point follows the raw finger, not a space centre. The crossing sound plays when the
	 * finger enters a new space in a straight or diagonal line from the start; from (2,3), the
	 * space (5,6) gives dx = dy = 3 and counts.
	 */
	private void gridDragged(float x, float y){
		if(gameRecord.allowGridPress){
			gameRecord.touchEndX = x;
			gameRecord.touchEndY = y;

			GameSurface surface = getSurface();
			float nx = x - surface.gridOffsetX;
			float ny = y - surface.gridOffsetY;
			int sx = (int)(nx / surface.gridSpaceWidth);
			int sy = (int)(ny / surface.gridSpaceHeight);
			int dx = sx - letterCrossX;
			int dy = sy - letterCrossY;

			//only straight or diagonal lines from the start letter count
			boolean valid = dx == 0 || dy == 0 || dx == dy || dx == -dy;

			if(valid){				
				if(letterCrossLastX != sx || letterCrossLastY != sy){
					letterCrossLastX = sx;
					letterCrossLastY = sy;
					soundManager.playSound(SoundManager.SFX_LETTER_CROSSED, getApplicationContext(), settings);
				}
			}
		}
		else {
			gameRecord.touchEndX = -1;
			gameRecord.touchEndY = -1;
		}
	}

	/**
	 * Resolves a finished trace. The release space comes from the grid, or from the extended
	 * margin clamped to an edge. With touch leniency on, that space and its eight neighbours are
	 * tried in turn until one completes a word; with it off, only the space itself is tried.
	 */
	private void gridReleased(float x, float y){
		stretchSoundPlayed = false;
		if(gameRecord.allowGridPress && 
			gameRecord.touchStartX != -1 && gameRecord.touchStartY != -1 && 
			gameRecord.touchEndX != -1 && gameRecord.touchEndY != -1){
			int endingIndex = getLetterIndex(x, y);
			int outsideGridIndex = getExtendedLetterIndex(x, y);
			int chosenIndex = -1;

			if(endingIndex != -1 && gridBounds.contains(x, y))
				chosenIndex = endingIndex;
			else if(outsideGridIndex != -1 && extendedGridBounds.contains(x, y))
				chosenIndex = outsideGridIndex;

			if(chosenIndex != -1){
				boolean wordFound = false;
				int newEndingIndex = chosenIndex;

				// Vicinity 0 is the released space itself, so it always wins over its neighbours
				// when it makes a word.
				for(int vicinity=0; vicinity<9;vicinity++){
					endingIndex = getVicinityIndex(newEndingIndex, vicinity);
					if(endingIndex != -1){
						getGridSpaceCenter(endingIndex);
						// touchStartX/Y were snapped to a space centre, so this maps back to the
						// exact start space.
						int startingIndex = getLetterIndex(gameRecord.touchStartX, gameRecord.touchStartY);

						int orthogonalDistance = isOrthogonal(startingIndex, endingIndex);
						int diagonalDistance = isDiagonal(startingIndex, endingIndex);
						boolean singleTouch = startingIndex == endingIndex;

						// A candidate counts only when it lies in a straight or diagonal line from
						// the start, or is the start itself.
						if(orthogonalDistance != 0 || diagonalDistance != 0 || singleTouch){
							gameRecord.allowPowerUpHint = false;
							gameRecord.allowPowerUpMirror = false;

							int xd = 0;
							int yd = 0;
							// Direction codes become per-step moves: orthogonal 1/-1 is right/left
							// and 2/-2 is down/up; diagonal 1 is down-right, -1 up-left, 2
							// up-right and -2 down-left.
							if(orthogonalDistance != 0){
								switch(orthogonalDistance){
								case 1: xd = 1; yd = 0; break;
								case -1: xd = -1; yd = 0; break;
								case 2: xd = 0; yd = 1; break;
								case -2: xd = 0; yd = -1; break;
								}
							}
							else if(diagonalDistance != 0){
								switch(diagonalDistance){
								case 1: xd = 1; yd = 1; break;
								case -1: xd = -1; yd = -1; break;
								case 2: xd = 1; yd = -1; break;
								case -2: xd = -1; yd = 1; break;
								}
							}

							int animationDelay = 0;
							StringBuffer foundWordBuffer = new StringBuffer();
							int letterIndex = startingIndex;
							long animationTime = System.currentTimeMillis();

							// Walks from the start by yd*10+xd per step, collecting letters and
							// staggering expand animations. From 23 to 56 the step is 11 and the
							// letters come from 23, 34, 45, 56. A single touch has a step of 0 and
							// stops at once with one letter.
							do
							{
								foundWordBuffer.append(gameRecord.letters[letterIndex]);
								gameRecord.gridAnimationType[letterIndex] = GameSurface.LETTER_EXPAND_ANIMATION;
								gameRecord.gridAnimationTime[letterIndex] = animationTime + (animationDelay*GameSurface.LETTER_EXPAND_SEQUENCE);

								if(letterIndex == endingIndex){
									int wordIndex = getNewWordFoundIndex(foundWordBuffer.toString(), startingIndex, endingIndex);

									// The highlight is drawn from the snapped start centre to the
									// raw release point.
									if(wordIndex != -1){
										gameRecord.found[wordIndex] = true;
										gameRecord.hiliteColors[wordIndex] = gameRecord.hiliteColorIndex;
										gameRecord.hiliteAnimationType[wordIndex] = GameSurface.HILITE_ALIGN_ANIMATION;
										gameRecord.hiliteAnimationTime[wordIndex] = animationTime;
										gameRecord.hiliteAnimationStart[wordIndex][Game.X] = gameRecord.touchStartX;
										gameRecord.hiliteAnimationStart[wordIndex][Game.Y] = gameRecord.touchStartY;
										gameRecord.hiliteAnimationEnd[wordIndex][Game.X] = gameRecord.touchEndX;
										gameRecord.hiliteAnimationEnd[wordIndex][Game.Y] = gameRecord.touchEndY;
										gameRecord.wordFoundIndex = wordIndex;
										gameRecord.wordFoundPoints = getWordPoints(foundWordBuffer.toString());
										gameRecord.wordFoundAnimationTime = animationTime;
										gameRecord.score += gameRecord.wordFoundPoints;
										gameRecord.scoreAnimationTime = animationTime;

										//figure out if the reinforcement message should show
										int notFoundWords = 0;
										for(int index = 0; index < gameRecord.found.length; index++)
											if(!gameRecord.found[index])
												notFoundWords++;

										// Reinforcement needs a 3- or 4-letter word, more than
										// 1200 left on the timer and at least one word still
										// unfound.
										if(gameRecord.wordFoundPoints > REINFORCE_MESSAGE_POINT_THRESHOLD && gameRecord.time > 1200L && notFoundWords != 0){
											Random r = new Random(System.currentTimeMillis());
											int reinforcementIndex = r.nextInt(REINFORCE_MESSAGE_COUNT);
											gameRecord.messageIndex = reinforcementIndex;
											gameRecord.messageAnimationTime = animationTime;
										}

										//identify and play proper word found sound
										int wordFoundSound = SoundManager.SFX_FOUND1;
										// 6 to 8 points play FOUND2 and 9 to 11 play FOUND3;
										// anything else, such as 2 or 5, keeps FOUND1.
										if(gameRecord.wordFoundPoints >= 6 && gameRecord.wordFoundPoints <= 8)
											wordFoundSound = SoundManager.SFX_FOUND2;
										if(gameRecord.wordFoundPoints >= 9 && gameRecord.wordFoundPoints <= 11)
											wordFoundSound = SoundManager.SFX_FOUND3;
										soundManager.playSound(wordFoundSound, getApplicationContext(), settings);
										wordFound = true;
									}

									// The hint is turned back on after each complete walk, found
									// or not; mirror stays off from here.
									gameRecord.allowPowerUpHint = true;

									break;
								}
								else {
									letterIndex += yd*GRID_SPACES_X+xd;
									animationDelay++;
								}
							}
							while(true);
						}
					}

					//if word found or not using touch leniency then break out of loop
					if(wordFound || !settings.touchLeniency)
						break;
				}

				// The bad-move sound plays once, after all candidates fail, and not for each
				// neighbour tried.
				if(!wordFound)
					soundManager.playSound(SoundManager.SFX_BAD_MOVE, getApplicationContext(), settings);
			}
		}
	}

	/**
	 * Returns the index of the space offset from index by one of nine moves: 0 is the space itself
	 * and 1 to 8 are its neighbours in reading order. Off the grid it gives -1; index 0 with
	 * vicinity 1 moves to (-1,-1) and returns -1.
	 */
	public int getVicinityIndex(int index, int vicinity){
		int sx = index % GRID_SPACES_X;
		int sy = index / GRID_SPACES_X;
		int xm = 0;
		int ym = 0;

		switch(vicinity){
		case 0: xm = 0; ym = 0; break;
		case 1: xm = -1; ym = -1; break;
		case 2: xm = 0; ym = -1; break;
		case 3: xm = 1; ym = -1; break;
		case 4: xm = -1; ym = 0; break;
		case 5: xm = 1; ym = 0; break;
		case 6: xm = -1; ym = 1; break;
		case 7: xm = 0; ym = 1; break;
		case 8: xm = 1; ym = 1; break;
		}

		sx += xm;
		sy += ym;

		if(sx < 0 || sx >= GRID_SPACES_X || sy < 0 || sy >= GRID_SPACES_Y)
			return -1;

		return sy*GRID_SPACES_X+sx;
	}

	/**
	 * A mirror maps each space to its partner and back, so reading each letter from its mirror
	 * index gives the flipped board. Word positions move the same way, and highlight ends reset to
	 * the new space centres.
	 */
	public void mirrorGameState(boolean horizontal){
		char[] mirroredLetters = new char[gameRecord.letters.length];
		for(int i=0; i< gameRecord.letters.length; i++)
			mirroredLetters[i] = gameRecord.letters[getMirrorIndex(horizontal,i)];
		gameRecord.letters = mirroredLetters;
		for(int i=0; i< gameRecord.words.length; i++){
			gameRecord.startPositions[i] = getMirrorIndex(horizontal, gameRecord.startPositions[i]);
			gameRecord.endPositions[i] = getMirrorIndex(horizontal, gameRecord.endPositions[i]);
			float[] newStart = getGridSpaceCenter(gameRecord.startPositions[i]);
			float[] newEnd = getGridSpaceCenter(gameRecord.endPositions[i]);
			gameRecord.hiliteAnimationStart[i][Game.X] = newStart[Game.X];
			gameRecord.hiliteAnimationStart[i][Game.Y] = newStart[Game.Y];
			gameRecord.hiliteAnimationEnd[i][Game.X] = newEnd[Game.X];
			gameRecord.hiliteAnimationEnd[i][Game.Y] = newEnd[Game.Y];
		}
	}

	/**
	 * Lists the start and end spaces of every unfound word that are not yet in hintIndices and
	 * picks one at random, or -1 when none are left. A space shared by two words is listed twice
	 * and so is more likely to be picked.
	 */
	private int getUniqueHintIndex(){
		StringBuffer availableHints = new StringBuffer();
		for(int i=0; i<gameRecord.found.length; i++){
			if(!gameRecord.found[i]){
				int si = gameRecord.startPositions[i];
				int ei = gameRecord.endPositions[i];
				boolean foundS = false;
				boolean foundE = false;
				for(int hi=0; hi<gameRecord.hintIndices.length; hi++){
					int hintIndex = gameRecord.hintIndices[hi];
					if(si == hintIndex)
						foundS = true;
					if(ei == hintIndex)
						foundE = true;
				}
				if(!foundS)
					availableHints.append(si).append(',');
				if(!foundE)
					availableHints.append(ei).append(',');
			}
		}

		String availableHintsString = availableHints.toString();
		int hintIndex;
		if(availableHintsString.equalsIgnoreCase("")){
			hintIndex = -1;
		}
		else {
			// The list always ends with a comma; split drops that trailing empty token, so every
			// token parses as a number.
			String[] positionTokens = availableHintsString.split(",");
			Random r = new Random(System.currentTimeMillis());
			int selection = r.nextInt(positionTokens.length);
			hintIndex = Integer.parseInt(positionTokens[selection]);
		}

		return hintIndex;
	}

	/**
	 * A horizontal flip reverses the column and a vertical flip reverses the row: index 23 (column
	 * 3, row 2) becomes 26 horizontally and 93 vertically.
	 */
	public int getMirrorIndex(boolean horizontal, int index){
		int x = index % GRID_SPACES_X;
		int y = index / GRID_SPACES_X;

		if(horizontal)
			x = GRID_SPACES_X-1-x;
		if(!horizontal)
			y = GRID_SPACES_Y-1-y;

		return (y*GRID_SPACES_X)+x;
	}

	/**
	 * One letter scores 2, two letters 5, and from three letters on 11 minus one per extra letter,
	 * with a floor of 5: 3 letters give 11, 4 give 10, and 9 or more give 5.
	 */
	public static int getWordPoints(String foundWord) {
		int points = 2;
		if (foundWord.length() == 1)
			points = 2;
		else if (foundWord.length() == 2)
			points = 5;
		else {
			points = 11 - (foundWord.length() - 3);
			if(points < 5)
				points = 5;
		}

		return points;
	}

	/**
	 * First looks for an unfound word spelled forward or backward whose stored ends match the
	 * trace. Failing that, it takes the first unfound word with the same letters and rewrites its
	 * stored ends to the traced spaces, so later hints and mirrors use where the player found it.
	 */
	private int getNewWordFoundIndex(String foundWord, int startingIndex, int endingIndex) {
		String foundWordReverse = (new StringBuffer(foundWord).reverse()).toString();
		int wordIndex = -1;
		for (int index = 0; index < gameRecord.words.length; index++) {
			String currentWord = gameRecord.words[index];
			int currentStart = gameRecord.startPositions[index];
			int currentEnd = gameRecord.endPositions[index];
			boolean alreadyFound = gameRecord.found[index];
			if (!alreadyFound && currentWord.equalsIgnoreCase(foundWord) && currentStart == startingIndex && currentEnd == endingIndex) {
				wordIndex = index;
				break;
			}
			else if (!alreadyFound && currentWord.equalsIgnoreCase(foundWordReverse) && currentStart == endingIndex
					&& currentEnd == startingIndex) {
				wordIndex = index;
				break;
			}
		}
		//fall back to any unfound word with the same letters, adopting the new positions
		if(wordIndex == -1){
			for (int index = 0; index < gameRecord.words.length; index++) {
				String currentWord = gameRecord.words[index];
				boolean alreadyFound = gameRecord.found[index];
				if (!alreadyFound && currentWord.equalsIgnoreCase(foundWord)) {
					wordIndex = index;
					gameRecord.startPositions[wordIndex] = startingIndex;
					gameRecord.endPositions[wordIndex] = endingIndex;
					break;
				}
				else if (!alreadyFound && currentWord.equalsIgnoreCase(foundWordReverse)) {
					wordIndex = index;
					gameRecord.startPositions[wordIndex] = endingIndex;
					gameRecord.endPositions[wordIndex] = startingIndex;
					break;
				}
			}
		}

		if(wordIndex == -1)
			wordIndex = -1;
		return wordIndex;
	}

	/**
	 * Returns 0 for the same space or spaces not in line; 1 or -1 when the end is right or left on
	 * the same row; 2 or -2 when it is below or above in the same column.
	 */
	private int isOrthogonal(int start, int end){
		int orthogonal = 0;
		int startX = start % GRID_SPACES_X;
		int startY = start / GRID_SPACES_X;
		int endX = end % GRID_SPACES_X;
		int endY = end / GRID_SPACES_X;

		if (startX != endX || startY != endY) {
			if (startY == endY){
				if (startX < endX)
					orthogonal = 1;
				else if (endX < startX)
					orthogonal = -1;
			}
			if(startX == endX){
				if (startY < endY)
					orthogonal = 2;
				else if (endY < startY)
					orthogonal = -2;
			}
		}

		return orthogonal;
	}

	/**
	 * Returns a code only when the column and row distances are equal and not zero: 1 is
	 * down-right, -1 up-left, 2 up-right and -2 down-left. From 23 to 56 the distances are 3 and
	 * 3, so it returns 1.
	 */
	private int isDiagonal(int start, int end){
		int diagonal = 0;
		int startX = start % GRID_SPACES_X;
		int startY = start / GRID_SPACES_X;
		int endX = end % GRID_SPACES_X;
		int endY = end / GRID_SPACES_X;

		int distX = endX - startX;
		int distY = endY - startY;

		if (startX != endX || startY != endY) {
			int distance = Math.abs(distX);
			int distanceY = Math.abs(distY);
			if(distance == distanceY){
				if(distX > 0 && distY > 0)
					diagonal = 1;
				else if(distX > 0 && distY < 0)
					diagonal = 2;
				else if(distX < 0 && distY > 0)
					diagonal = -2;
				else if(distX < 0 && distY < 0)
					diagonal = -1;
			}
		}

		return diagonal;
	}

	/**
	 * Maps a screen point to a space using the surface's grid origin and space size. Only the flat
	 * range 0 to 119 is checked, not the column, so callers that need the point inside the grid
	 * also test gridBounds.
	 */
	private int getLetterIndex(float x, float y){
		GameSurface surface = getSurface();
		float nx = x - surface.gridOffsetX;
		float ny = y - surface.gridOffsetY;
		int sx = (int)(nx / surface.gridSpaceWidth);
		int sy = (int)(ny / surface.gridSpaceHeight);
		int index = sy*GRID_SPACES_X+sx;
		if(index < 0 || index >= (GRID_SPACES_X*GRID_SPACES_Y))
			index = -1;

		return index;
	}

	/**
	 * Only answers for points in the extended margin outside the grid; inside the grid, or outside
	 * the margin, it returns -1. The space is clamped to the nearest edge, so a point left of
	 * column 0 on row 4 gives index 40.
	 */
	private int getExtendedLetterIndex(float x, float y){
		int index = -1;

		if(!extendedGridBounds.contains(x, y) || (extendedGridBounds.contains(x, y) && gridBounds.contains(x, y)))
			return index;

		//clamp touches just outside the grid to the nearest edge space
		GameSurface surface = getSurface();
		float nx = x - surface.gridOffsetX;
		float ny = y - surface.gridOffsetY;
		int sx = (int)(nx / surface.gridSpaceWidth);
		int sy = (int)(ny / surface.gridSpaceHeight);

		if(sx < 0)
			sx=0;
		if(sy < 0)
			sy=0;
		if(sx >= GRID_SPACES_X)
			sx=GRID_SPACES_X-1;
		if(sy >= GRID_SPACES_Y)
			sy=GRID_SPACES_Y-1;

		index = sy*GRID_SPACES_X+sx;

		return index;
	}

	/**
	 * Returns the pixel centre of a space, or null for an index outside the letters array. With
	 * gridOffsetX 20 and a space width of 40, index 23 has centre x 20 + 120 + 20 = 160.
	 */
	public float[] getGridSpaceCenter(int index){
		float[] center = null;
		if(index >= 0 && index < gameRecord.letters.length){
			GameSurface surface = getSurface();
			float sx = (index % GRID_SPACES_X);
			float sy = (index / GRID_SPACES_X);
			float cx = surface.gridOffsetX + (surface.gridSpaceWidth*sx) + (surface.gridSpaceWidth/2.0f);
			float cy = surface.gridOffsetY + (surface.gridSpaceHeight*sy) + (surface.gridSpaceHeight/2.0f);

			center = new float[] {cx,cy};
		}

		return center;
	}

	/**
	 * Works only after setupViews has added the surface as child 0.
	 */
	public GameSurface getSurface(){
		LinearLayout container = (LinearLayout)findViewById(R.id.game_surface_container);
		GameSurface surface = (GameSurface)container.getChildAt(0);
		return surface;
	}

	/**
	 * Scales a reference-layout value to pixels along one axis and truncates it; any axis other
	 * than X or Y gives 0. At height 1280, 100 on Y becomes 160.
	 */
	public static int toPx(float x, int axis, float screenWidth, float screenHeight){
		int cx = 0;
		if(axis == Game.X) cx = (int) ((x * screenWidth) / Game.REFERENCE_SCREEN_WIDTH);
		else if(axis == Game.Y) cx = (int) ((x * screenHeight) / Game.REFERENCE_SCREEN_HEIGHT);
		return cx;
	}

	/**
	 * Bitmaps and the skin array are recycled before the references are dropped. A recycle
	 * failure is ignored, and the fields are cleared again afterwards regardless.
	 */
	public void destroyViews() {
		// The touch listener and surface are removed before any bitmap is recycled, so no further
		// touch reaches the handlers that read them.
		GameSurface surface = getSurface();
		surface.setOnTouchListener(null);
		LinearLayout container = (LinearLayout)findViewById(R.id.game_surface_container);
		container.removeAllViews();
		
		try{
			//release bitmap memory
			for (int index = 0; index < wordFoundIcons.length; index++) {
				if (wordFoundIcons[index] != null)
					wordFoundIcons[index].recycle();
				wordFoundIcons[index] = null;
			}
			for (int index = 0; index < powerUpIcons.length; index++) {
				if (powerUpIcons[index] != null)
					powerUpIcons[index].recycle();
				powerUpIcons[index] = null;
			}
			for (int index = 0; index < messages.length; index++) {
				if (messages[index] != null)
					messages[index].recycle();
				messages[index] = null;
			}

			if (background != null)
				background.recycle();
			background = null;
			if (backgroundPowerUpTime != null)
				backgroundPowerUpTime.recycle();
			backgroundPowerUpTime = null;
			if (timerIcon != null)
				timerIcon.recycle();
			timerIcon = null;
			if (powerUpTimeParticle != null)
				powerUpTimeParticle.recycle();
			powerUpTimeParticle = null;
			if (skin != null)
				skin.recycle();
		}
		catch (RuntimeException e){}

		// These loops run again in case the try block stopped partway through.
		for (int index = 0; index < wordFoundIcons.length; index++)
			wordFoundIcons[index] = null;
		for (int index = 0; index < powerUpIcons.length; index++)
			powerUpIcons[index] = null;
		for (int index = 0; index < messages.length; index++)
			messages[index] = null;

		background = null;
		backgroundPowerUpTime = null;
		timerIcon = null;
		powerUpTimeParticle = null;

		skin = null;
		gameFont = null;

		wordListBounds = null;
		extendedGridBounds = null;
		gridBounds = null;

		powerUpBounds3 = null;
		powerUpBounds2 = null;
		powerUpBounds1 = null;

		gameState = null;

		settings = null;
		soundManager = null;

		surfaceDrawThread = null;
		// surfaceMonitor is cleared, so stopSurfaceDrawThread must already have run; onPause does
		// this before onDestroy.
		surfaceMonitor = null;
		
		System.gc();
	}
}
