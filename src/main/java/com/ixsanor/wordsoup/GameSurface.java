/*
 * Draws one frame of the word-search game onto a SurfaceView, and while drawing it advances the
 * timed animations kept in the shared GameRecord. The constructor reads layout metrics and colors
 * from the Game's skin and derives the grid cell size. It also splits the word list into two
 * balanced rows, seeds the power-up particles and publishes hit rectangles back onto the Game.
 * Each call to render compares stored start stamps with gameRecord.gameTime, picks the phase of
 * each animation and draws it. When a phase ends, render rewrites the record (animation types,
 * allow flags, hint indices, game stage) and may call back into Game. surfaceCreated and
 * surfaceDestroyed toggle game.surfaceReady and wake a thread waiting on game.surfaceMonitor.
 */
package com.ixsanor.wordsoup;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;

import java.lang.ref.WeakReference;
import java.util.Random;

public class GameSurface extends SurfaceView implements SurfaceHolder.Callback{
	/**
	 * Approximate pi; render multiplies it by elapsed milliseconds to get the sine argument that
	 * sways each power-up particle.
	 */
	public final static float PI = 3.14f;
	
	public final static char TIME_COLON = ':';
	public final static char TIME_ZERO = '0';
	
	/**
	 * All durations here are in milliseconds and are compared against differences of
	 * gameRecord.gameTime in render.
	 */
	public final static float SCORE_ANIMATION_DURATION = 300.0f;
	/**
	 * The score grows by up to 30%: at the start of the pulse the size is 1.3 times
	 * scoreValueTextSize, falling linearly back to 1.0.
	 */
	public final static float SCORE_ANIMATION_SCALE_FACTOR = 0.3f;
	
	/**
	 * An expanding letter peaks near 1.5 times letterTextSize (the overshoot curve briefly exceeds
	 * that), then the shrink phase brings it back to 1.0.
	 */
	public final static float LETTER_EXPAND_FACTOR = 0.5f;
	public final static float LETTER_EXPAND_ANIMATION_DURATION = 250.0f;
	public final static float LETTER_SHRINK_ANIMATION_DURATION = 250.0f;
	public final static float LETTER_MIRROR_ANIMATION_DURATION = 1000.0f;
	
	/**
	 * Codes stored per cell in gameRecord.gridAnimationType and per word in
	 * gameRecord.hiliteAnimationType; render drives the transitions between them.
	 */
	public final static int NO_ANIMATION = 0;
	public final static int LETTER_EXPAND_ANIMATION = 1;
	public final static int LETTER_SHRINK_ANIMATION = 2;
	public final static int LETTER_MIRROR_HORIZONTAL_ANIMATION = 3;
	public final static int LETTER_MIRROR_VERTICAL_ANIMATION = 4;
	public final static int HILITE_ALIGN_ANIMATION = 5;
	public final static int HILITE_MIRROR_HORIZONTAL_ANIMATION = 6;
	public final static int HILITE_MIRROR_VERTICAL_ANIMATION = 7;
	
	public final static float HILITE_ALIGN_ANIMATION_DURATION = 500.0f;
	public final static float HILITE_MIRROR_ANIMATION_DURATION = 1000.0f;
	public final static float HINT_FADE_DURATION = 400.0f;
	
	/**
	 * The time power-up runs fade in, hold, fade out: 1000 + 13000 + 1000 = 15000 ms in total,
	 * shared by the overlay and the particle drawing.
	 */
	public final static float POWER_UP_TIME_FADE_DURATION = 1000.0f;
	public final static float POWER_UP_TIME_HOLD_DURATION = 13000.0f;
	
	public final static int LETTER_EXPAND_SEQUENCE = 50;
	/**
	 * Per-line stagger in ms: a mirror highlight lasts HILITE_MIRROR_ANIMATION_DURATION plus this
	 * times one less than the grid's row or column count.
	 */
	public final static int LETTER_MIRROR_SEQUENCE = 50;
	
	/**
	 * A message scales in over MESSAGE_EXPAND_DURATION, holds for the reinforce or general hold
	 * time, then fades and drops over MESSAGE_FADE_DURATION.
	 */
	public final static float MESSAGE_EXPAND_DURATION = 400.0f;
	public final static float MESSAGE_FADE_DURATION = 400.0f;
	public final static float MESSAGE_GENERAL_HOLD_DURATION = 1200.0f;
	public final static float MESSAGE_REINFORCE_HOLD_DURATION = 400.0f;
	
	/**
	 * The found-word banner fades in for 200 ms, holds for 2000 ms and fades out for 200 ms, 2400
	 * ms in all.
	 */
	public final static float WORD_FOUND_FADE_DURATION = 200.0f;
	public final static float WORD_FOUND_HOLD_DURATION = 2000.0f;
	
	public final static float WORD_LIST_ENTER_DURATION = 2200.0f;
	
	public final static float GAME_OVER_DURATION = 2000.0f;
	
	/**
	 * Top of the word list hit area, converted by Game.toPx along the Y axis before use.
	 */
	public final static int WORD_LIST_UPPER_BOUND = 642;
	
	//BACKGROUNDS
	public final static int PLAIN_BACKGROUND = 0xffaaaaaa;
	
	/**
	 * Fallback fill color for the time power-up overlay when game.backgroundPowerUpTime is null.
	 */
	public final static int PLAIN_BACKGROUND_POWER_UP_TIME = -10837797;
	
	/**
	 * Fill colors that drawPlainPowerUp uses when no icon bitmap exists for a power-up type.
	 */
	public final static int PLAIN_POWER_UP_HINT = -9656764;
	
	public final static int PLAIN_POWER_UP_MIRROR_HORIZONTAL = -4156611;
	public final static int PLAIN_POWER_UP_MIRROR_VERTICAL = -6014149;
	
	//Black: 0x000000
	public final static int PLAIN_POWER_UP_EDGE_COLOR = -16777216;
	public final static int PLAIN_POWER_UP_TIME = -13804688;
	public final static int PLAIN_POWER_UP_USED = -1434945159;
	
	//POWER UP PARTICLES, AND ANIMATION
	public final static int POWER_UP_TIME_NUM_PARTICLES = 20;
	/**
	 * Column indices into each particle row of gameRecord.particles, which holds
	 * PARTICLE_NUM_PARAMS floats per particle.
	 */
	public final static int PARTICLE_X = 0;
	public final static int PARTICLE_Y = 1;
	public final static int PARTICLE_SPEED = 2;
	public final static int PARTICLE_WAVE = 3;
	public final static int PARTICLE_PHASE = 4;
	public final static int PARTICLE_NUM_PARAMS = 6;
	/**
	 * These bounds feed the random draws in the constructor: wave size is an integer from 10 to
	 * 44, and the phase factor is 1 divided by an integer from 1000 to 3999.
	 */
	public final static int PARTICLE_MAX_PHASE = 4000;
	public final static int PARTICLE_MIN_PHASE = 1000;
	public final static int PARTICLE_MAX_WAVE_SIZE = 45;
	public final static int PARTICLE_MIN_WAVE_SIZE = 10;
	
	public final static float MAX_ALPHA = 255;
	
	//SKIN DATA
	public final static int SKIN_GRID_BORDER = 40;
	/**
	 * Keys into the skin, passed by the constructor to Game.loadSkinFloats, loadSkinFloat or
	 * skin.getColor/getFloat.
	 */
	public final static int SKIN_GRID_START = 42;
	public final static int SKIN_GRID_END = 44;
	public final static int SKIN_LETTER_TEXT_SIZE = 46;
	public final static int SKIN_LETTER_TEXT_COLOR = 47;
	public final static int SKIN_LETTER_SHADOW_COLOR = 48;
	public final static int SKIN_LETTER_SHADOW_OFFSET = 49;
	public final static int SKIN_TEXT_COLOR = 51;
	public final static int SKIN_TEXT_SHADOW_COLOR = 52;
	public final static int SKIN_TEXT_FOUND_COLOR = 53;
	public final static int SKIN_TEXT_SHADOW_OFFSET = 54;
	public final static int SKIN_TIMER_TEXT_SIZE = 56;
	public final static int SKIN_TIMER_TEXT_POSITION = 57;
	public final static int SKIN_TIMER_ICON_POSITION = 59;
	public final static int SKIN_SCORE_VALUE_TEXT_SIZE = 61;
	public final static int SKIN_SCORE_VALUE_POSITION = 62;
	public final static int SKIN_SCORE_POINTS_TEXT_SIZE = 64;
	public final static int SKIN_SCORE_POINTS_POSITION = 65;
	public final static int SKIN_WORD_LIST_TEXT_SIZE = 67;
	public final static int SKIN_WORD_LIST_POSITION_1 = 68;
	public final static int SKIN_WORD_LIST_POSITION_2 = 70;
	public final static int SKIN_WORD_LIST_SPACING = 72;
	public final static int SKIN_WORD_LIST_BORDER = 73;
	public final static int SKIN_MESSAGE_POSITION = 74;
	public final static int SKIN_MESSAGE_TRANSLATE_DISTANCE = 76;
	public final static int SKIN_FOUND_WORD_TEXT_SIZE = 77;
	public final static int SKIN_FOUND_WORD_POSITION = 78;
	public final static int SKIN_FOUND_WORD_TEXT_OFFSET = 80;
	public final static int SKIN_FOUND_POINTS_TEXT_SIZE = 81;
	public final static int SKIN_FOUND_POINTS_POSITION = 82;
	public final static int SKIN_POWER_UP_POSITION_1 = 84;
	public final static int SKIN_POWER_UP_POSITION_2 = 86;
	public final static int SKIN_POWER_UP_POSITION_3 = 88;
	public final static int SKIN_HILITER_THICKNESS = 90;
	/**
	 * The five highlight colors are read from consecutive keys starting here, so this entry takes
	 * keys 91 through 95.
	 */
	public final static int SKIN_HILITER_COLORS = 91;
	public final static int SKIN_WORD_LIST_BOUNCE_DISTANCE = 103;
	public final static int SKIN_EXTENDED_GRID_START = 96;
	public final static int SKIN_EXTENDED_GRID_END = 98;
	
	/**
	 * Grid geometry in pixels, derived in the constructor; cell (row, column) has its top-left
	 * corner at gridOffset plus column*gridSpaceWidth and row*gridSpaceHeight.
	 */
	public float gridOffsetX;
	public float gridOffsetY;
	public float gridSpaceWidth;
	public float gridSpaceHeight;
	
	/**
	 * Set by onSizeChanged; render uses it to size the time overlay, center messages and scale
	 * particle travel, so it stays 0 until the view has been laid out.
	 */
	public float surfaceWidth;
	public float surfaceHeight;
	
	private float[] gridBorder;
	public float[] gridStart;
	public float[] gridEnd;
	public float[] extendedGridStart;
	public float[] extendedGridEnd;
	private float letterTextSize;
	private int letterTextColor;
	private int letterShadowColor;
	private float[] letterShadowOffset;
	private int textColor;
	private int textShadowColor;
	private int textFoundColor;
	private float[] textShadowOffset;
	private float timerTextSize;
	private float[] timerTextPosition;
	private float[] timerIconPosition;
	private float scoreValueTextSize;
	private float[] scoreValuePosition;
	private float scorePointsTextSize;
	private float[] scorePointsPosition;
	private float wordListTextSize;
	private float[] wordListPosition1;
	private float[] wordListPosition2;
	private float wordListSpacing;
	private float wordListBorder;
	private float wordListBounceDistance;
	private float[] messagePosition;
	private float messageTranslateDistance;
	private float foundWordTextSize;
	private float[] foundWordPosition;
	private float foundWordTextOffset;
	private float foundPointsTextSize;
	private float[] foundPointsPosition;
	private float[] powerUpPosition1;
	private float[] powerUpPosition2;
	private float[] powerUpPosition3;
	private float hiliterThickness;
	public int[] hiliterColors;
	
	/**
	 * paint draws letters, bitmaps and plain power-ups; hilitePaint draws highlight lines and hint
	 * circles; textPaint draws timer, score, word list and banner text. render changes their size,
	 * color and alpha repeatedly, so each draw sets what it needs first.
	 */
	private Paint paint;
	private Paint hilitePaint;
	private Paint textPaint;
	/**
	 * Per-frame scratch values reused by every section of render; each section writes them before
	 * reading, so they carry no meaning from one section to the next.
	 */
	private int alpha;
	private long delta;
	private float normalizedTime;
	private float interpolatedTime;
	private float newLetterSize;
	
	/**
	 * Set when any cell is expanding or shrinking in the current frame, which keeps the mirror
	 * power-up from being re-enabled.
	 */
	private boolean hasLetterExpandAnimation;
	
	/**
	 * Held weakly so the view keeps no strong reference to the Game; every method calls get() and
	 * uses the result without a null check.
	 */
	private WeakReference<Game> gameReference;
	
	private String score;
	
	private long hiliteDeltaTime;
	private float hiliteDuration;
	private String timeRemainingString;
	
	private GameRecord gameRecord;
	
	/**
	 * Shared by the highlight mirror, power-up mirror and letter mirror sections of render, so it
	 * holds whichever value was assigned last.
	 */
	private boolean isHorizontal;
	private float[] start;
	private float[] end;
	private float[] mirrorStart;
	private float[] mirrorDelta;
	private long mirrorDeltaTime;
	private float mirrorDuration;
	
	private int slot;
	
	private String scorePointsString;
	
	private int index;
	private char letter;
	private String letterString;
	private float x;
	private float y;
	private float letterOffsetX;
	private float letterOffsetY;
	
	private float verticalOffset;
	private float horizontalOffset;
	private String word;
	private float dropDistance;
	private float messageDuration;
	
	/**
	 * Horizontal shift of the whole word list during its enter animation, running from
	 * -wordListBounceDistance back to 0.
	 */
	private float wordListBounceOffset;
	/**
	 * Copied from game.settings at construction; when true, each word list row shows unfound words
	 * before found ones.
	 */
	private boolean reorderWordList;
	private Rect bounds;
	/**
	 * Index of the first word on the second row of the word list, chosen in the constructor.
	 */
	private int wordListBreakIndex;
	private int column;
	private int loopIndex;
	private int startIndex;
	private int endIndex;
	private int pass;
	private boolean wordFound;
	
	private float pointsPositionX;
	
	private float[] powerUpPlainOffset;
	private float powerUpPlainRadius;
	/**
	 * False only while the time power-up overlay is at full alpha, which lets the next frame skip
	 * the base background; it is read at the top of render, before that frame updates it.
	 */
	private boolean willDrawBackground;
	
	private RectF destination;
	private float wordFoundHalfWidth;
	private float messageHeight;
	private float messageWidth;
	private float newHeight;
	private float newWidth;
	private float newPositionX;
	private float newPositionY;
	
	private int mirrorIndex;
	private int row;
	
	private float startX;
	private float startY;
	private float endX;
	private float endY;
	
	private boolean startPositionsMatch;
	private float deltaX;
	private float deltaY;
	
	private float radius;
	
	private float phase;
	
	private String points;
	
	/**
	 * Reused by formatGameTime on every frame instead of allocating a new buffer.
	 */
	private StringBuffer timeResult;
	
	private OvershootInterpolator overshootInterpolator;
	private DecelerateInterpolator decelerateInterpolator;
	private AccelerateInterpolator accelerateInterpolator;
	private LinearInterpolator linearInterpolator;
	private AnticipateInterpolator anticipateInterpolator;
	
	/**
	 * Expects c to be the Game itself, since it is cast. gameRecord and its words must already be
	 * set, because the constructor measures the words and replaces gameRecord.particles. It
	 * publishes gridBounds, extendedGridBounds, wordListBounds, powerUpBounds1-3 and
	 * maximumScrollDistance onto the Game. width and height are the screen size, used for px
	 * conversion and particle placement.
	 */
	public GameSurface(Context c, float width, float height){
		super(c);
		
		getHolder().addCallback(this);
		
		Game game = (Game)c;
		
		gameReference = new WeakReference<Game>(game);
		
		gridBorder = game.loadSkinFloats(SKIN_GRID_BORDER);
		gridStart = game.loadSkinFloats(SKIN_GRID_START);
		gridEnd = game.loadSkinFloats(SKIN_GRID_END);
		
		// Worked example: with gridStart (0, 100), gridEnd (480, 700), gridBorder (10, 10) and a
		// 10 by 12 grid, the first cell starts at (10, 110). Each cell is (480-0-20)/10 = 46 wide
		// and (700-100-30)/12 = 47.5 tall.
		gridOffsetX = gridStart[0]+gridBorder[0];
		gridOffsetY = gridStart[1]+gridBorder[1];
		gridSpaceWidth = ((gridEnd[0]-gridStart[0]-gridBorder[0]*2)/Game.GRID_SPACES_X);
		gridSpaceHeight = ((gridEnd[1]-gridStart[1]-gridBorder[1]*3)/Game.GRID_SPACES_Y);
		
		letterTextSize = game.loadSkinFloat(SKIN_LETTER_TEXT_SIZE);
		letterTextColor = game.skin.getColor(SKIN_LETTER_TEXT_COLOR, 0);
		letterShadowColor = game.skin.getColor(SKIN_LETTER_SHADOW_COLOR, 0);
		letterShadowOffset = game.loadSkinFloats(SKIN_LETTER_SHADOW_OFFSET);
		textColor = game.skin.getColor(SKIN_TEXT_COLOR, 0);
		textShadowColor = game.skin.getColor(SKIN_TEXT_SHADOW_COLOR, 0);
		textFoundColor = game.skin.getColor(SKIN_TEXT_FOUND_COLOR, 0);
		textShadowOffset = game.loadSkinFloats(SKIN_TEXT_SHADOW_OFFSET);
		
		timerTextSize = game.loadSkinFloat(SKIN_TIMER_TEXT_SIZE);
		
		timerTextPosition = game.loadSkinFloats(SKIN_TIMER_TEXT_POSITION);
		timerIconPosition = game.loadSkinFloats(SKIN_TIMER_ICON_POSITION);
		
		scoreValueTextSize = game.loadSkinFloat(SKIN_SCORE_VALUE_TEXT_SIZE);
		
		scoreValuePosition = game.loadSkinFloats(SKIN_SCORE_VALUE_POSITION);
		
		scorePointsTextSize = game.loadSkinFloat(SKIN_SCORE_POINTS_TEXT_SIZE);
		
		scorePointsPosition = game.loadSkinFloats(SKIN_SCORE_POINTS_POSITION);
		
		wordListTextSize = game.loadSkinFloat(SKIN_WORD_LIST_TEXT_SIZE);
		wordListPosition1 = game.loadSkinFloats(SKIN_WORD_LIST_POSITION_1);
		wordListPosition2 = game.loadSkinFloats(SKIN_WORD_LIST_POSITION_2);
		
		wordListSpacing = Game.toPx(game.skin.getFloat(SKIN_WORD_LIST_SPACING, 0), Game.X, width, height);
		wordListBorder = Game.toPx(game.skin.getFloat(SKIN_WORD_LIST_BORDER,0), Game.X, width, height);
		wordListBounceDistance = Game.toPx(game.skin.getFloat(SKIN_WORD_LIST_BOUNCE_DISTANCE,0), Game.X, width, height);
		
		messagePosition = game.loadSkinFloats(SKIN_MESSAGE_POSITION);
		messageTranslateDistance = game.loadSkinFloat(SKIN_MESSAGE_TRANSLATE_DISTANCE);
		
		foundWordTextSize = game.loadSkinFloat(SKIN_FOUND_WORD_TEXT_SIZE);
		
		foundWordPosition = game.loadSkinFloats(SKIN_FOUND_WORD_POSITION);
		
		foundWordTextOffset = game.loadSkinFloat(SKIN_FOUND_WORD_TEXT_OFFSET);
		
		foundPointsTextSize = game.loadSkinFloat(SKIN_FOUND_POINTS_TEXT_SIZE);
		
		foundPointsPosition = game.loadSkinFloats(SKIN_FOUND_POINTS_POSITION);
		
		powerUpPosition1 = game.loadSkinFloats(SKIN_POWER_UP_POSITION_1);
		powerUpPosition2 = game.loadSkinFloats(SKIN_POWER_UP_POSITION_2);
		powerUpPosition3 = game.loadSkinFloats(SKIN_POWER_UP_POSITION_3);
		
		hiliterThickness = game.loadSkinFloat(SKIN_HILITER_THICKNESS);
		// Five colors; hiliteColorIndex cycles through them modulo hiliterColors.length.
		hiliterColors = new int[5];
		for(int colorIndex = 0; colorIndex < hiliterColors.length; colorIndex++)
			hiliterColors[colorIndex] = game.skin.getColor(SKIN_HILITER_COLORS+colorIndex, 0);
		
		// Letter paint is center-aligned, so letterOffsetX below places text at the horizontal
		// middle of a cell.
		paint = new Paint();
		paint.setTypeface(game.gameFont);
		paint.setTextSize(letterTextSize);
		paint.setTextAlign(Paint.Align.CENTER);
		
		hilitePaint = new Paint();
		hilitePaint.setAntiAlias(true);
		hilitePaint.setTextAlign(Paint.Align.CENTER);
		hilitePaint.setStrokeCap(Paint.Cap.ROUND);
		hilitePaint.setStrokeWidth(hiliterThickness);
		
		textPaint = new Paint();
		textPaint.setAntiAlias(true);
		textPaint.setTypeface(game.gameFont);
		textPaint.setColor(textColor);
		textPaint.setTextSize(wordListTextSize);
		
		scorePointsString = game.getString(R.string.score_points);
		
		// Measures the whole alphabet string once, so every letter shares one baseline instead of
		// each glyph using its own height.
		Rect letterBounds = new Rect();
		
		String letterPositioningAlphabet = game.getString(R.string.alphabet_en);
		
		paint.getTextBounds(letterPositioningAlphabet, 0, letterPositioningAlphabet.length(), letterBounds);
		
		// Baseline inside a cell: with gridSpaceHeight 47.5 and an alphabet height of 30,
		// letterOffsetY is (47.5-30)/2+30 = 38.75, which centers the alphabet's box vertically.
		letterOffsetX = gridSpaceWidth/2;
		letterOffsetY = (gridSpaceHeight-letterBounds.height())/2+letterBounds.height();
		
		String line1 = null;
		String line2 = null;
		float line1Width = 0.0f;
		float line2Width = 0.0f;
		float widthDelta = 0.0f;
		float lastWidthDelta = 0.0f;
		
		// Tries every split of the words into two rows and keeps the one whose widths differ
		// least. Row 1 adds w spacings to its measured text and row 2 adds (n-w-1). Example with
		// n=4, spacing 10 and word widths 40, 60, 50, 30 taken as summing: w=1 gives 50 vs 160,
		// w=2 gives 120 vs 90, w=3 gives 180 vs 30, so the break is 2. With fewer than two words
		// the loop never runs and wordListBreakIndex stays 0.
		for(int w = 1; w < game.gameRecord.words.length; w++){
			line1 = getWordListAtIndices(0, w);
			line2 = getWordListAtIndices(w, game.gameRecord.words.length);
			
			textPaint.getTextBounds(line1, 0, line1.length(), letterBounds);
			line1Width = letterBounds.width()+w*wordListSpacing;
			textPaint.getTextBounds(line2, 0, line2.length(), letterBounds);
			line2Width = letterBounds.width()+(game.gameRecord.words.length-w-1)*wordListSpacing;
			
			widthDelta = Math.abs(line1Width-line2Width);
			
			// The split at 1 seeds the best difference. A later split replaces it only when it is
			// strictly narrower.
			if(w == 1 || widthDelta < lastWidthDelta){
				wordListBreakIndex = w;
				lastWidthDelta = widthDelta;
				// Scroll limit is the negated overflow of the wider row plus both borders: with a
				// wider row of 120, border 5 and width 480 this gives -(120+10-480) = 350.
				game.maximumScrollDistance = -(Math.max(line1Width, line2Width)+wordListBorder*2-width);
			}
		}
		
		// Seeded from the clock, so the particle layout differs on each construction.
		long timeStamp = System.currentTimeMillis();
		Random random = new Random(timeStamp);
		
		game.gameRecord.particles = new float[POWER_UP_TIME_NUM_PARTICLES][PARTICLE_NUM_PARAMS];
		
		// X lies in [0, width), Y in [-height, height) so some particles start above the screen,
		// and speed lies in [1, 2).
		for(int p = 0; p < game.gameRecord.particles.length; p++){
			game.gameRecord.particles[p][PARTICLE_X] = random.nextFloat()*width;
			game.gameRecord.particles[p][PARTICLE_Y] = random.nextFloat()*height*2-height;
			game.gameRecord.particles[p][PARTICLE_SPEED] = 1+random.nextFloat();
			game.gameRecord.particles[p][PARTICLE_WAVE] = random.nextInt(PARTICLE_MAX_WAVE_SIZE-PARTICLE_MIN_WAVE_SIZE)+PARTICLE_MIN_WAVE_SIZE;
			game.gameRecord.particles[p][PARTICLE_PHASE] = 1.0f / (random.nextInt(PARTICLE_MAX_PHASE-PARTICLE_MIN_PHASE)+PARTICLE_MIN_PHASE);
		}
		
		// The rectangle covers exactly the cells, starting after the border, so it matches where
		// render draws the letters.
		game.gridBounds = new RectF(gridOffsetX, gridOffsetY, gridOffsetX+gridSpaceWidth*Game.GRID_SPACES_X, gridOffsetY+gridSpaceHeight*Game.GRID_SPACES_Y);
		
		float[] extendedGridStart = game.loadSkinFloats(SKIN_EXTENDED_GRID_START);
		float[] extendedGridEnd = game.loadSkinFloats(SKIN_EXTENDED_GRID_END);
		
		game.extendedGridBounds = new RectF(extendedGridStart[0], extendedGridStart[1], extendedGridEnd[0], extendedGridEnd[1]);
		
		game.wordListBounds = new RectF(0, Game.toPx(WORD_LIST_UPPER_BOUND, Game.Y, width, height), width, height);
		
		// The skin's entry 19 supplies the width and height used for all three power-up hit
		// rectangles and for the plain circle.
		float[] dimensions = game.loadSkinFloats(19);
		float powerUpWidth = dimensions[0];
		float powerUpHeight = dimensions[1];
		
		game.powerUpBounds1 = new RectF(powerUpPosition1[0], powerUpPosition1[1], powerUpPosition1[0]+powerUpWidth, powerUpPosition1[1]+powerUpHeight);
		
		game.powerUpBounds2 = new RectF(powerUpPosition2[0], powerUpPosition2[1], powerUpPosition2[0]+powerUpWidth, powerUpPosition2[1]+powerUpHeight);
		
		game.powerUpBounds3 = new RectF(powerUpPosition3[0], powerUpPosition3[1], powerUpPosition3[0]+powerUpWidth, powerUpPosition3[1]+powerUpHeight);
		
		powerUpPlainOffset = new float[2];
		powerUpPlainOffset[0] = powerUpWidth/2;
		powerUpPlainOffset[1] = powerUpHeight/2;
		
		// Plain power-up circles fill 80% of the smaller half-size: a 60 by 50 area gives radius
		// min(30, 25)*0.8 = 20, centered at (30, 25) from the icon's corner.
		powerUpPlainRadius = (Math.min(powerUpPlainOffset[0], powerUpPlainOffset[1]))*0.8f;
		
		willDrawBackground = true;
		
		bounds = new Rect();
		
		destination = new RectF();
		
		// Entry 29 supplies the full message bitmap width and height that the expand phase scales.
		dimensions = game.loadSkinFloats(29);
		messageWidth = dimensions[0];
		messageHeight = dimensions[1];
		
		reorderWordList = game.settings.reorderWordList;
		
		wordListBounceOffset = 0.0f;
		
		timeResult = new StringBuffer();
		
		overshootInterpolator = new OvershootInterpolator();
		decelerateInterpolator = new DecelerateInterpolator();
		accelerateInterpolator = new AccelerateInterpolator();
		linearInterpolator = new LinearInterpolator();
		anticipateInterpolator = new AnticipateInterpolator();
	}
	
	/**
	 * Records the real view size; the width and height passed to the constructor are used only
	 * during construction.
	 */
	public void onSizeChanged(int w, int h, int oldw, int oldh){
		surfaceWidth = w;
		surfaceHeight = h;
		
		super.onSizeChanged(w, h, oldw, oldh);
	}

	/**
	 * Switches the surface to 32-bit RGBA, marks it usable and wakes one waiter on
	 * game.surfaceMonitor.
	 */
	public void surfaceCreated(SurfaceHolder holder){
		getHolder().setFormat(PixelFormat.RGBA_8888);
		
		Game game = (Game)gameReference.get();
		game.surfaceReady = true;
		
		// The flag is cleared and the notify sent under the monitor, so that a thread waiting on
		// surfaceMonitor wakes once surfaceReady is true.
		synchronized(game.surfaceMonitor){
			game.surfaceDrawPaused = false;
			game.surfaceMonitor.notify();
		}
	}

	/**
	 * Marks the surface unusable.
	 */
	public void surfaceDestroyed(SurfaceHolder holder){
		Game game = (Game)gameReference.get();
		
		game.surfaceReady = false;
	}

	/**
	 * Size and format changes need no work here; onSizeChanged already tracks the size.
	 */
	public void surfaceChanged(SurfaceHolder holder, int fixedFormat, int width, int height){
		
	}
	
	/**
	 * Draws one frame back to front, so later sections cover earlier ones: background, time
	 * overlay, timer, score, highlights, drag line, hints, letters, word list, found-word banner,
	 * message, power-up icons, particles. It also advances every animation from
	 * gameRecord.gameTime, so phases complete only as gameTime moves forward across calls. A null
	 * canvas draws and advances nothing.
	 */
	public void render(Canvas canvas){
		if(canvas == null)
			return;
		
		Game game = (Game)gameReference.get();
		
		gameRecord = game.gameRecord;

		if(willDrawBackground){
			if(game.background != null){	
				paint.setAlpha(255);
				canvas.drawBitmap(game.background, 0, 0, paint);
			}
			else {
				canvas.drawColor(PLAIN_BACKGROUND);
			}
		}

		// Overlay alpha over 15000 ms: delta 500 gives 127 and delta 5000 gives 255. Delta 14250
		// becomes 250 ms into the fade-out and gives 255-63 = 192. Past 15000 ms the animation
		// stops and the time power-up is allowed again.
		if(gameRecord.isAnimatingPowerUpTime){
			delta = gameRecord.gameTime - gameRecord.powerUpTimeAnimationTime;
			alpha = 0;
			
			// A stamp ahead of gameTime is clamped so the phase math starts at 0.
			if(delta < 0)
				delta = 0;
			
			if(delta < POWER_UP_TIME_FADE_DURATION){
				willDrawBackground = true;
				
				normalizedTime = (float)delta / POWER_UP_TIME_FADE_DURATION;
				
				alpha = (int)(MAX_ALPHA * normalizedTime);
			}
			else if(delta >= POWER_UP_TIME_FADE_DURATION && delta < POWER_UP_TIME_FADE_DURATION + POWER_UP_TIME_HOLD_DURATION){
				willDrawBackground = false;
				
				alpha = (int)MAX_ALPHA;
			}
			else if(delta >= POWER_UP_TIME_FADE_DURATION + POWER_UP_TIME_HOLD_DURATION && delta < POWER_UP_TIME_FADE_DURATION + POWER_UP_TIME_HOLD_DURATION + POWER_UP_TIME_FADE_DURATION){
				willDrawBackground = true;
				
				delta = (long)(delta - (POWER_UP_TIME_FADE_DURATION + POWER_UP_TIME_HOLD_DURATION));
				normalizedTime = (float)delta / POWER_UP_TIME_FADE_DURATION;
				
				alpha = (int)MAX_ALPHA - (int)(MAX_ALPHA * normalizedTime);
			}
			else {
				gameRecord.isAnimatingPowerUpTime = false;
				gameRecord.powerUpTimeAnimationTime = 0;
				gameRecord.allowPowerUpTime = true;
			}
			
			// Checked again because the branch above may have just ended the animation, in which
			// case no overlay is drawn this frame.
			if(gameRecord.isAnimatingPowerUpTime){
				paint.setAlpha(alpha);
				
				if(game.backgroundPowerUpTime != null)			
					canvas.drawBitmap(game.backgroundPowerUpTime, 0, 0, paint);
				else {
					// setColor replaces alpha too, so alpha is reapplied after it, and paint's
					// color is put back to textColor afterwards.
					paint.setColor(PLAIN_BACKGROUND_POWER_UP_TIME);
					paint.setAlpha(alpha);
					
					canvas.drawRect(0, 0, (int)surfaceWidth, (int)surfaceHeight, paint);
					paint.setColor(textColor);
				}
			}
		}
		
		// Bitmaps draw with paint's alpha, so it is reset to opaque after any earlier fade.
		if(game.timerIcon != null){
			paint.setAlpha(255);
			canvas.drawBitmap(game.timerIcon, timerIconPosition[0], timerIconPosition[1], paint);
		}
		
		// Timer text is drawn twice, shadow first at the skin offset and then the main color on
		// top; score, word list and banner text use the same pattern.
		timeRemainingString = formatGameTime(gameRecord.time);
		
		textPaint.setTextSize(timerTextSize);
		textPaint.setTextAlign(Paint.Align.LEFT);
		
		textPaint.setColor(textShadowColor);
		canvas.drawText(timeRemainingString, timerTextPosition[0]+textShadowOffset[0], timerTextPosition[1]+textShadowOffset[1], textPaint);
		
		textPaint.setColor(textColor);
		canvas.drawText(timeRemainingString, timerTextPosition[0], timerTextPosition[1], textPaint);
		
		//Setting the score animation...
		newLetterSize = scoreValueTextSize;
		
		// A nonzero scoreAnimationTime starts the pulse. Example: base size 40 and delta 150 give
		// t = 0.5 and size 40 + 40*0.3*0.5 = 46; at 300 ms the stamp is cleared.
		if(gameRecord.scoreAnimationTime != 0){
			delta = gameRecord.gameTime - gameRecord.scoreAnimationTime;
			
			if(delta < 0)
				delta = 0;
			
			if(delta < SCORE_ANIMATION_DURATION){
				normalizedTime = (float)delta / SCORE_ANIMATION_DURATION;
				
				newLetterSize += scoreValueTextSize * SCORE_ANIMATION_SCALE_FACTOR * (1.0f - linearInterpolator.getInterpolation(normalizedTime));
			}
			else if(delta >= SCORE_ANIMATION_DURATION){
				gameRecord.scoreAnimationTime = 0;
				newLetterSize = scoreValueTextSize;
			}
		}
		
		score = Integer.toString(game.gameRecord.score);
		
		textPaint.setTextSize(newLetterSize);
		textPaint.setTextAlign(Paint.Align.RIGHT);
		
		textPaint.setColor(textShadowColor);
		canvas.drawText(score, scoreValuePosition[0]+textShadowOffset[0], scoreValuePosition[1]+textShadowOffset[1], textPaint);
		
		textPaint.setColor(textColor);
		canvas.drawText(score, scoreValuePosition[0], scoreValuePosition[1], textPaint);
		
		textPaint.setTextSize(scorePointsTextSize);
		textPaint.setTextAlign(Paint.Align.RIGHT);
		
		textPaint.setColor(textShadowColor);
		canvas.drawText(scorePointsString, scorePointsPosition[0]+textShadowOffset[0], scorePointsPosition[1]+textShadowOffset[1], textPaint);
		
		textPaint.setColor(textColor);
		canvas.drawText(scorePointsString, scorePointsPosition[0], scorePointsPosition[1], textPaint);
		
		// Each found word is in one of three highlight states; unfound words draw no highlight.
		for(loopIndex = 0; loopIndex < gameRecord.found.length; loopIndex++){
			if(gameRecord.found[loopIndex] && gameRecord.hiliteAnimationType[loopIndex] == HILITE_ALIGN_ANIMATION){
				start = game.getGridSpaceCenter(gameRecord.startPositions[loopIndex]);
				end = game.getGridSpaceCenter(gameRecord.endPositions[loopIndex]);
				
				delta = gameRecord.gameTime - gameRecord.hiliteAnimationTime[loopIndex];
				
				if(delta < 0)
					delta = 0;
				
				if(delta < HILITE_ALIGN_ANIMATION_DURATION){
					normalizedTime = (float)delta / HILITE_ALIGN_ANIMATION_DURATION;
					interpolatedTime = overshootInterpolator.getInterpolation(normalizedTime);
					
					// The stored start shows which end the drag began from. If it equals the
					// word's start center, the line is pulled to the end center; otherwise it goes
					// to the start center, so a backwards drag stays anchored where it began.
					startPositionsMatch = (start[0] == gameRecord.hiliteAnimationStart[loopIndex][0] && start[1] == gameRecord.hiliteAnimationStart[loopIndex][1]);
					
					deltaX = (startPositionsMatch)?(end[0]):(start[0]);
					deltaY = (startPositionsMatch)?(end[1]):(start[1]);
					deltaX -= gameRecord.hiliteAnimationEnd[loopIndex][0];
					deltaY -= gameRecord.hiliteAnimationEnd[loopIndex][1];
					// The loose end moves from the stored drag end toward the target with
					// overshoot, so it briefly passes the target before settling.
					deltaX = gameRecord.hiliteAnimationEnd[loopIndex][0] + interpolatedTime * deltaX;
					deltaY = gameRecord.hiliteAnimationEnd[loopIndex][1] + interpolatedTime * deltaY;
					
					hilitePaint.setColor(hiliterColors[gameRecord.hiliteColors[loopIndex]]);
					canvas.drawLine(gameRecord.hiliteAnimationStart[loopIndex][0], gameRecord.hiliteAnimationStart[loopIndex][1], deltaX, deltaY, hilitePaint);
				}
				else {
					// On completion the next drag line gets the next color (4 wraps to 0), and the
					// stored endpoints become exact cell centers for the static NO_ANIMATION draw.
					gameRecord.hiliteColorIndex = (gameRecord.hiliteColorIndex + 1) % hiliterColors.length;
					gameRecord.hiliteAnimationType[loopIndex] = NO_ANIMATION;
					gameRecord.hiliteAnimationTime[loopIndex] = 0;
					gameRecord.hiliteAnimationStart[loopIndex][0] = start[0];
					gameRecord.hiliteAnimationStart[loopIndex][1] = start[1];
					gameRecord.hiliteAnimationEnd[loopIndex][0] = end[0];
					gameRecord.hiliteAnimationEnd[loopIndex][1] = end[1];
				}
			}
			
			if((gameRecord.found[loopIndex]) && (gameRecord.hiliteAnimationType[loopIndex] == HILITE_MIRROR_HORIZONTAL_ANIMATION || gameRecord.hiliteAnimationType[loopIndex] == HILITE_MIRROR_VERTICAL_ANIMATION)){
				// Here hiliteAnimationStart and hiliteAnimationEnd are read as offsets added to
				// the current cell centers, not as absolute points as in the align case.
				isHorizontal = (gameRecord.hiliteAnimationType[loopIndex] == HILITE_MIRROR_HORIZONTAL_ANIMATION);
				start = game.getGridSpaceCenter(gameRecord.startPositions[loopIndex]);
				end = game.getGridSpaceCenter(gameRecord.endPositions[loopIndex]);
				
				// Duration grows with the grid: a horizontal mirror adds (GRID_SPACES_Y-1)*50 ms
				// and a vertical one (GRID_SPACES_X-1)*50 ms, so with 12 rows a horizontal mirror
				// lasts 1000+550 = 1550 ms.
				hiliteDeltaTime = (((isHorizontal)?(Game.GRID_SPACES_Y):(Game.GRID_SPACES_X))-1)*LETTER_MIRROR_SEQUENCE;
				hiliteDuration = HILITE_MIRROR_ANIMATION_DURATION+hiliteDeltaTime;
				
				delta = gameRecord.gameTime - gameRecord.hiliteAnimationTime[loopIndex];
				
				if(delta < 0)
					delta = 0;
				
				// Clamped so the line stays at its final offset until the letter mirror commit
				// resets it.
				if(delta >= hiliteDuration)
					delta = (long)hiliteDuration;
				
				normalizedTime = (float)delta / hiliteDuration;
				interpolatedTime = decelerateInterpolator.getInterpolation(normalizedTime);
				
				startX = start[0]+gameRecord.hiliteAnimationStart[loopIndex][0]*interpolatedTime;
				startY = start[1]+gameRecord.hiliteAnimationStart[loopIndex][1]*interpolatedTime;
				endX = end[0]+gameRecord.hiliteAnimationEnd[loopIndex][0]*interpolatedTime;
				endY = end[1]+gameRecord.hiliteAnimationEnd[loopIndex][1]*interpolatedTime;
				
				hilitePaint.setColor(hiliterColors[gameRecord.hiliteColors[loopIndex]]);
				canvas.drawLine(startX, startY, endX, endY, hilitePaint);
			}
			
			// Settled highlights use the stored absolute endpoints.
			if(gameRecord.found[loopIndex] && gameRecord.hiliteAnimationType[loopIndex] == NO_ANIMATION){
				hilitePaint.setColor(hiliterColors[gameRecord.hiliteColors[loopIndex]]);
				canvas.drawLine(gameRecord.hiliteAnimationStart[loopIndex][0], gameRecord.hiliteAnimationStart[loopIndex][1], gameRecord.hiliteAnimationEnd[loopIndex][0], gameRecord.hiliteAnimationEnd[loopIndex][1], hilitePaint);
			}
		}
		
		// A value of -1 in any touch coordinate means no drag line is shown.
		if(gameRecord.touchStartX != -1 && gameRecord.touchStartY != -1 && gameRecord.touchEndX != -1 && gameRecord.touchEndY != -1){
			hilitePaint.setColor(hiliterColors[gameRecord.hiliteColorIndex]);
			canvas.drawLine(gameRecord.touchStartX, gameRecord.touchStartY, gameRecord.touchEndX, gameRecord.touchEndY, hilitePaint);
		}
		
		// The hint circle grows with overshoot from 0 to hiliterThickness over 400 ms. It is then
		// committed into slot hintPresses-1 of hintIndices and hintColors, so hintPresses must be
		// at least 1 by then.
		if(gameRecord.isAnimatingPowerUpHint && gameRecord.powerUpHintAnimationTime != 0 && gameRecord.hintIndex != -1){
			delta = gameRecord.gameTime - gameRecord.powerUpHintAnimationTime;
			radius = hiliterThickness;
			
			if(delta < HINT_FADE_DURATION){
				normalizedTime = (float)delta / HINT_FADE_DURATION;
				
				radius *= overshootInterpolator.getInterpolation(normalizedTime);
			}
			else {
				gameRecord.hintIndices[gameRecord.hintPresses-1] = gameRecord.hintIndex;
				gameRecord.hintColors[gameRecord.hintPresses-1] = gameRecord.hintColor;
				
				gameRecord.isAnimatingPowerUpHint = false;
				gameRecord.powerUpHintAnimationTime = 0;
				gameRecord.hintIndex = -1;
				gameRecord.hintColor = -1;
				gameRecord.allowPowerUpMirror = true;
				gameRecord.allowPowerUpHint = true;
			}
			
			if(gameRecord.isAnimatingPowerUpHint){
				start = game.getGridSpaceCenter(gameRecord.hintIndex);
				
				// Each hint is a 1 px outline in the letter color followed by a filled disc in its
				// hint color. Stroke width is restored to hiliterThickness because the same paint
				// draws highlight lines.
				hilitePaint.setColor(letterTextColor);
				hilitePaint.setStyle(Paint.Style.STROKE);
				hilitePaint.setStrokeWidth(1.0f);
				
				canvas.drawCircle(start[0], start[1], radius, hilitePaint);
				hilitePaint.setColor(hiliterColors[gameRecord.hintColor]);
				hilitePaint.setStyle(Paint.Style.FILL);
				hilitePaint.setStrokeWidth(hiliterThickness);
				canvas.drawCircle(start[0], start[1], radius, hilitePaint);
			}
		}
		
		// While the mirror power-up runs, hints shrink away over 400 ms and stay hidden while
		// their indices are mirrored once, guarded by hintsMirrored. They grow back with overshoot
		// over the last 400 ms.
		if(gameRecord.isAnimatingPowerUpMirror){
			delta = gameRecord.gameTime - gameRecord.powerUpMirrorAnimationTime;
			
			if(delta < 0)
				delta = 0;
			
			radius = hiliterThickness;
			mirrorDeltaTime = (((isHorizontal)?(Game.GRID_SPACES_Y):(Game.GRID_SPACES_X))-1)*LETTER_MIRROR_SEQUENCE;
			mirrorDuration = HILITE_MIRROR_ANIMATION_DURATION+mirrorDeltaTime;
			
			if(delta < HINT_FADE_DURATION){
				normalizedTime = (float)delta / HINT_FADE_DURATION;
				
				// One minus the anticipate curve first rises slightly above full size, then drops
				// to 0 at t = 1.
				radius *= 1.0f - anticipateInterpolator.getInterpolation(normalizedTime);
			}
			else if(delta >= HINT_FADE_DURATION && delta < mirrorDuration-HINT_FADE_DURATION){
				radius = 0.0f;
				isHorizontal = (game.powerUpSelected == Game.POWER_UP_MIRROR_HORIZONTAL);
				
				if(!gameRecord.hintsMirrored){
					// Indices of -1 mark empty hint slots and are left alone.
					for(loopIndex = 0; loopIndex < gameRecord.hintIndices.length; loopIndex++){
						if(gameRecord.hintIndices[loopIndex] == -1)
							continue;
						
						gameRecord.hintIndices[loopIndex] = game.getMirrorIndex(isHorizontal, gameRecord.hintIndices[loopIndex]);
					}
				
					gameRecord.hintsMirrored = true;
				}
			}
			else if(delta >= mirrorDuration-HINT_FADE_DURATION && delta < mirrorDuration){
				delta = (long)(delta - (mirrorDuration-HINT_FADE_DURATION));
				normalizedTime = (float)delta / HINT_FADE_DURATION;
				
				radius *= overshootInterpolator.getInterpolation(normalizedTime);
			}
			else {
				// Past mirrorDuration the circles return to full size and the guard is reset for
				// the next mirror.
				radius = hiliterThickness;
				
				gameRecord.hintsMirrored = false;
			}
			
			// Radius 0 marks the hidden middle phase, so nothing is drawn.
			if(radius != 0){
				for(loopIndex = 0; loopIndex < gameRecord.hintIndices.length; loopIndex++){
					if(gameRecord.hintIndices[loopIndex] != -1){
						start = game.getGridSpaceCenter(gameRecord.hintIndices[loopIndex]);
						
						hilitePaint.setColor(letterTextColor);
						hilitePaint.setStyle(Paint.Style.STROKE);
						hilitePaint.setStrokeWidth(1.0f);
						
						canvas.drawCircle(start[0], start[1], radius, hilitePaint);
						hilitePaint.setColor(hiliterColors[gameRecord.hintColors[loopIndex]]);
						hilitePaint.setStyle(Paint.Style.FILL);
						hilitePaint.setStrokeWidth(hiliterThickness);
						canvas.drawCircle(start[0], start[1], radius, hilitePaint);
					}
				}
			}
		}
		
		// Outside a mirror, every stored hint is drawn at full size.
		if(!gameRecord.isAnimatingPowerUpMirror){
			radius = hiliterThickness;
			
			for(loopIndex = 0; loopIndex < gameRecord.hintIndices.length; loopIndex++){
				if(gameRecord.hintIndices[loopIndex] != -1){
					start = game.getGridSpaceCenter(gameRecord.hintIndices[loopIndex]);
					
					hilitePaint.setColor(letterTextColor);
					hilitePaint.setStyle(Paint.Style.STROKE);
					hilitePaint.setStrokeWidth(1.0f);
					
					canvas.drawCircle(start[0], start[1], radius, hilitePaint);
					hilitePaint.setColor(hiliterColors[gameRecord.hintColors[loopIndex]]);
					hilitePaint.setStyle(Paint.Style.FILL);
					hilitePaint.setStrokeWidth(hiliterThickness);
					canvas.drawCircle(start[0], start[1], radius, hilitePaint);
				}
			}
		}
		
		// Reset per frame and set again by any cell that is still scaling.
		hasLetterExpandAnimation = false;
		
		paint.setAntiAlias(true);
		
		// Row-major walk with loopIndex as the row: index = row*GRID_SPACES_X + column.
		for(loopIndex = 0; loopIndex < Game.GRID_SPACES_Y; loopIndex++)
			for(column = 0; column < Game.GRID_SPACES_X; column++){
				x = gridOffsetX+column*gridSpaceWidth;
				y = gridOffsetY+loopIndex*gridSpaceHeight;
				
				index = loopIndex*Game.GRID_SPACES_X+column;
				
				letter = gameRecord.letters[index];
				letterString = Character.toString(letter);
				
				if(gameRecord.gridAnimationType[index] == LETTER_EXPAND_ANIMATION){
					delta = gameRecord.gameTime - gameRecord.gridAnimationTime[index];
					
					if(delta < 0)
						delta = 0;
					
					// Example: delta 125 gives t = 0.5, overshoot(0.5) = 1.125 and a size of
					// letterTextSize*1.5625, above 1.5x because the overshoot curve passes 1
					// before settling.
					if(delta < LETTER_EXPAND_ANIMATION_DURATION){
						normalizedTime = (float)delta / LETTER_EXPAND_ANIMATION_DURATION;
						newLetterSize = letterTextSize*(1.0f+LETTER_EXPAND_FACTOR*overshootInterpolator.getInterpolation(normalizedTime));
						
						paint.setTextSize(newLetterSize);
					}
					else {
						// Switching to shrink with a fresh stamp lets the shrink block below run
						// in this same frame at delta 0, so the letter drawn now is 1.5x with no
						// gap.
						gameRecord.gridAnimationType[index] = LETTER_SHRINK_ANIMATION;
						gameRecord.gridAnimationTime[index] = gameRecord.gameTime;
					}
				}
				
				if(gameRecord.gridAnimationType[index] == LETTER_SHRINK_ANIMATION){
					delta = gameRecord.gameTime - gameRecord.gridAnimationTime[index];
					
					if(delta < 0)
						delta = 0;
					
					if(delta < LETTER_SHRINK_ANIMATION_DURATION){
						normalizedTime = (float)delta / LETTER_SHRINK_ANIMATION_DURATION;
						// Linear from 1.5x at delta 0 down to 1.0x at 250 ms; delta 125, for
						// example, gives 1.25x.
						newLetterSize = letterTextSize*(1.0f+LETTER_EXPAND_FACTOR*linearInterpolator.getInterpolation(1.0f-normalizedTime));
						
						paint.setTextSize(newLetterSize);
					}
					else {
						gameRecord.gridAnimationType[index] = NO_ANIMATION;
						gameRecord.gridAnimationTime[index] = 0;
					}
				}
				
				if(gameRecord.gridAnimationType[index] == LETTER_EXPAND_ANIMATION || gameRecord.gridAnimationType[index] == LETTER_SHRINK_ANIMATION){
					hasLetterExpandAnimation = true;
				}
				
				// A mirror moves each letter from its cell center toward the center of its mirror
				// cell, eased by the decelerate curve and clamped at 1000 ms.
				if(gameRecord.gridAnimationType[index] == LETTER_MIRROR_HORIZONTAL_ANIMATION || gameRecord.gridAnimationType[index] == LETTER_MIRROR_VERTICAL_ANIMATION){
					isHorizontal = (gameRecord.gridAnimationType[index] == LETTER_MIRROR_HORIZONTAL_ANIMATION);
					delta = gameRecord.gameTime - gameRecord.gridAnimationTime[index];
					
					if(delta < 0)
						delta = 0;
					
					if(delta >= LETTER_MIRROR_ANIMATION_DURATION)
						delta = (long)LETTER_MIRROR_ANIMATION_DURATION;
					
					normalizedTime = (float)delta / LETTER_MIRROR_ANIMATION_DURATION;
					
					mirrorIndex = game.getMirrorIndex(isHorizontal, index);
					
					mirrorStart = game.getGridSpaceCenter(index);
					mirrorDelta = game.getGridSpaceCenter(mirrorIndex);
					mirrorDelta[0] -= mirrorStart[0];
					mirrorDelta[1] -= mirrorStart[1];
					x += mirrorDelta[0] * decelerateInterpolator.getInterpolation(normalizedTime);
					y += mirrorDelta[1] * decelerateInterpolator.getInterpolation(normalizedTime);
					
					// The last grid space finishes the mirror and commits the new state
					if(delta >= LETTER_MIRROR_ANIMATION_DURATION && loopIndex == 11 && column == 9){
						// Commit order: all cell animations are cleared, then found highlights are
						// snapped to the centers of their current start and end cells and the
						// mirror flags cleared. game.mirrorGameState runs next, and input and
						// power-ups are enabled last.
						for(slot = 0; slot < gameRecord.letters.length; slot++){
							gameRecord.gridAnimationType[slot] = NO_ANIMATION;
							gameRecord.gridAnimationTime[slot] = 0;
						}
						
						for(slot = 0; slot < gameRecord.found.length; slot++){
							if(gameRecord.found[slot]){
								gameRecord.hiliteAnimationType[slot] = NO_ANIMATION;
								gameRecord.hiliteAnimationTime[slot] = 0;
								
								start = game.getGridSpaceCenter(gameRecord.startPositions[slot]);
								end = game.getGridSpaceCenter(gameRecord.endPositions[slot]);
								
								gameRecord.hiliteAnimationStart[slot][0] = start[0];
								gameRecord.hiliteAnimationStart[slot][1] = start[1];
								gameRecord.hiliteAnimationEnd[slot][0] = end[0];
								gameRecord.hiliteAnimationEnd[slot][1] = end[1];
							}
						}
						
						gameRecord.isAnimatingPowerUpMirror = false;
						gameRecord.powerUpMirrorAnimationTime = 0;
						
						game.mirrorGameState(isHorizontal);
						
						gameRecord.allowPowerUpMirror = true;
						gameRecord.allowPowerUpHint = true;
						gameRecord.allowGridPress = true;
					}
				}
				
				// paint's text size carries over from cell to cell, so cells with no animation
				// reset it to the base size.
				if(gameRecord.gridAnimationType[index] == NO_ANIMATION){
					paint.setTextSize(letterTextSize);
				}
				
				// The letter shadow subtracts letterShadowOffset, while the text shadows elsewhere
				// add textShadowOffset.
				paint.setColor(letterShadowColor);
				
				canvas.drawText(letterString, x+letterOffsetX-letterShadowOffset[0], y+letterOffsetY-letterShadowOffset[1], paint);
				
				paint.setColor(letterTextColor);
				
				canvas.drawText(letterString, x+letterOffsetX, y+letterOffsetY, paint);
			}
		
		paint.setAntiAlias(false);
		
		// Mirror is re-enabled only while playing, with no letter scaling or mirror running.
		if(!hasLetterExpandAnimation && !gameRecord.isAnimatingPowerUpMirror && gameRecord.gameStage == Game.STAGE_PLAYING){
			gameRecord.allowPowerUpMirror = true;
		}
		
		textPaint.setTextSize(wordListTextSize);
		textPaint.setTextAlign(Paint.Align.LEFT);
		
		// Word list x starts at the scroll offset plus the border, and each row restarts there.
		horizontalOffset = gameRecord.currentScrollOffset + wordListBorder;
		verticalOffset = wordListPosition1[1];
		
		alpha = (int)MAX_ALPHA;
		
		// Enter animation: alpha rises linearly from 0 to 255 over 2200 ms while the list slides
		// in from -wordListBounceDistance with overshoot. At t = 0 the offset is the full negative
		// distance and alpha is 0.
		if(gameRecord.wordListAnimationTime != 0){
			delta = gameRecord.gameTime - gameRecord.wordListAnimationTime;
			
			if(delta < 0)
				delta = 0;
			
			if(delta < WORD_LIST_ENTER_DURATION){
				normalizedTime = (float)delta / WORD_LIST_ENTER_DURATION;
				
				alpha = (int)(MAX_ALPHA*linearInterpolator.getInterpolation(normalizedTime));
				wordListBounceOffset = -wordListBounceDistance+wordListBounceDistance*overshootInterpolator.getInterpolation(normalizedTime);
			}
			
			if(delta >= WORD_LIST_ENTER_DURATION){
				gameRecord.wordListAnimationTime = 0;
				wordListBounceOffset = 0.0f;
				alpha = (int)MAX_ALPHA;
			}
		}
		
		if(!reorderWordList){
			// Words keep their original order; the second row begins at wordListBreakIndex, and
			// each word advances x by its measured width plus spacing.
			for(loopIndex = 0; loopIndex < game.gameRecord.words.length; loopIndex++){
				if(loopIndex == wordListBreakIndex){
					horizontalOffset = gameRecord.currentScrollOffset + wordListBorder;
					verticalOffset = wordListPosition2[1];
				}
				
				word = game.gameRecord.words[loopIndex];
				
				textPaint.setColor(textShadowColor);
				// Alpha is set after setColor because setColor resets it.
				textPaint.setAlpha(alpha);
				canvas.drawText(word, wordListBounceOffset+horizontalOffset+wordListPosition1[0]+textShadowOffset[0], verticalOffset+textShadowOffset[1], textPaint);
				
				wordFound = gameRecord.found[loopIndex];
				
				textPaint.setColor((wordFound)?(textFoundColor):(textColor));
				textPaint.setAlpha(alpha);
				canvas.drawText(word, wordListBounceOffset+horizontalOffset+wordListPosition1[0], verticalOffset, textPaint);
				
				textPaint.getTextBounds(word, 0, word.length(), bounds);
				horizontalOffset += bounds.width() + wordListSpacing;
			}
		}
		else {
			for(row = 1; row <= 2; row++){
				
				if(row == 2){
					horizontalOffset = gameRecord.currentScrollOffset + wordListBorder;
					verticalOffset = wordListPosition2[1];
				}
					
				
				// First pass draws the words not yet found, second pass the found ones
				for(pass = 1; pass <= 2; pass++){
					// Rows keep the same members as the unordered layout; only the order within a
					// row changes.
					startIndex = (row == 1)?(0):(wordListBreakIndex);
					endIndex = (row == 1)?(wordListBreakIndex):(game.gameRecord.words.length);

					for(loopIndex = startIndex; loopIndex < endIndex; loopIndex++){
						wordFound = gameRecord.found[loopIndex];
						
						if((pass == 1 && !wordFound) || (pass == 2 && wordFound)){
							word = game.gameRecord.words[loopIndex];
							
							textPaint.setColor(textShadowColor);
							textPaint.setAlpha(alpha);
							canvas.drawText(word, wordListBounceOffset+horizontalOffset+wordListPosition1[0]+textShadowOffset[0], verticalOffset+textShadowOffset[1], textPaint);
							
							textPaint.setColor((wordFound)?(textFoundColor):(textColor));
							textPaint.setAlpha(alpha);
							canvas.drawText(word, wordListBounceOffset+horizontalOffset+wordListPosition1[0], verticalOffset, textPaint);
							
							textPaint.getTextBounds(word, 0, word.length(), bounds);
							horizontalOffset += bounds.width() + wordListSpacing;
						}
					}
				}
			}
		}
		
		// Banner alpha follows an accelerate-curve fade in for 200 ms, full alpha for 2000 ms and
		// a decelerate-curve fade out for 200 ms; the index and stamp are cleared at 2400 ms.
		if(gameRecord.wordFoundIndex != -1 && gameRecord.wordFoundAnimationTime != 0){
			alpha = 0;
			
			delta = gameRecord.gameTime - gameRecord.wordFoundAnimationTime;
			
			if(delta < 0)
				delta = 0;
			
			if(delta < WORD_FOUND_FADE_DURATION){
				normalizedTime = (float)delta / WORD_FOUND_FADE_DURATION;
				
				alpha = (int)(MAX_ALPHA*accelerateInterpolator.getInterpolation(normalizedTime));
			}
			else if(delta >= WORD_FOUND_FADE_DURATION && delta < WORD_FOUND_FADE_DURATION + WORD_FOUND_HOLD_DURATION){
				alpha = (int)MAX_ALPHA;
			}
			else if(delta >= WORD_FOUND_FADE_DURATION + WORD_FOUND_HOLD_DURATION && delta < WORD_FOUND_FADE_DURATION + WORD_FOUND_HOLD_DURATION + WORD_FOUND_FADE_DURATION){
				delta = (long)(delta - (WORD_FOUND_FADE_DURATION + WORD_FOUND_HOLD_DURATION));
				normalizedTime = (float)delta / WORD_FOUND_FADE_DURATION;
				
				alpha = (int)(MAX_ALPHA*decelerateInterpolator.getInterpolation(1.0f-normalizedTime));
			}
			else if(delta >= WORD_FOUND_FADE_DURATION + WORD_FOUND_HOLD_DURATION + WORD_FOUND_FADE_DURATION){
				gameRecord.wordFoundIndex = -1;
				gameRecord.wordFoundAnimationTime = 0;
				
				alpha = 0;
			}
			
			// Rechecked because the last phase above may have just cleared the banner.
			if(gameRecord.wordFoundIndex != -1 && gameRecord.wordFoundAnimationTime != 0){
				textPaint.setTextSize(foundWordTextSize);
				
				word = gameRecord.words[gameRecord.wordFoundIndex];
				points = Integer.toString(gameRecord.wordFoundPoints);
				
				// With all three banner bitmaps present, icon 2 is stretched to the word's width,
				// and icons 0 and 1 sit against its left and right edges with a 1 px overlap.
				if(game.wordFoundIcons[0] != null && game.wordFoundIcons[1] != null && game.wordFoundIcons[2] != null){
					textPaint.getTextBounds(word, 0, word.length(), bounds);
					
					destination.set(0, 0, bounds.width(), game.wordFoundIcons[2].getHeight());
					
					wordFoundHalfWidth = (float)destination.width()/2;
					
					destination.offsetTo(foundWordPosition[0]-wordFoundHalfWidth, foundWordPosition[1]);
					
					paint.setAlpha(alpha);
					canvas.drawBitmap(game.wordFoundIcons[2], null, destination, paint);
					canvas.drawBitmap(game.wordFoundIcons[0], foundWordPosition[0]-wordFoundHalfWidth-game.wordFoundIcons[0].getWidth()+1, foundWordPosition[1], paint);
					canvas.drawBitmap(game.wordFoundIcons[1], foundWordPosition[0]+wordFoundHalfWidth-1, foundWordPosition[1], paint);
				}
				
				textPaint.setTextAlign(Paint.Align.CENTER);
				
				textPaint.setColor(textShadowColor);
				textPaint.setAlpha(alpha);
				canvas.drawText(word, foundWordPosition[0]+textShadowOffset[0], (foundWordTextOffset+foundWordPosition[1])+textShadowOffset[1], textPaint);
				
				textPaint.setColor(textColor);
				textPaint.setAlpha(alpha);
				canvas.drawText(word, foundWordPosition[0], foundWordTextOffset+foundWordPosition[1], textPaint);
				
				if(game.wordFoundIcons[0] != null && game.wordFoundIcons[1] != null && game.wordFoundIcons[2] != null){
					textPaint.setTextSize(foundPointsTextSize);
					
					// Points are centered relative to the banner's right edge, shifted by
					// foundPointsPosition[0].
					pointsPositionX = foundWordPosition[0]+wordFoundHalfWidth-1 + foundPointsPosition[0];
					
					textPaint.setTextAlign(Paint.Align.CENTER);
					
					textPaint.setColor(textShadowColor);
					textPaint.setAlpha(alpha);
					canvas.drawText(points, pointsPositionX+textShadowOffset[0], foundPointsPosition[1]+textShadowOffset[1], textPaint);
					
					textPaint.setColor(textColor);
					textPaint.setAlpha(alpha);
					canvas.drawText(points, pointsPositionX, foundPointsPosition[1], textPaint);
				}
				
				// Restores opaque alpha so later sections are not faded.
				textPaint.setAlpha((int)MAX_ALPHA);
				paint.setAlpha((int)MAX_ALPHA);
			}
		}
		
		// Message lifecycle: scale in with overshoot, hold (400 ms for reinforce messages, 1200 ms
		// otherwise), fade out with an anticipate drop, then act according to the message kind.
		if(gameRecord.messageIndex != -1 && gameRecord.messageAnimationTime != 0){
			delta = gameRecord.gameTime - gameRecord.messageAnimationTime;
			
			if(delta < MESSAGE_EXPAND_DURATION){
				normalizedTime = (float)delta / MESSAGE_EXPAND_DURATION;
				interpolatedTime = overshootInterpolator.getInterpolation(normalizedTime);
				
				// Scaled about its center: width and height follow the overshoot curve, x centers
				// on the surface and y centers on messagePosition[1], while alpha rises linearly.
				newWidth = interpolatedTime*messageWidth;
				newHeight = interpolatedTime*messageHeight;
				
				destination.set(0, 0, newWidth, newHeight);
				
				newPositionX = (surfaceWidth-newWidth)/2;
				newPositionY = messagePosition[1]-newHeight/2;
				
				destination.offsetTo(newPositionX, newPositionY);
				
				if(game.messages[gameRecord.messageIndex] != null){	
					paint.setAlpha((int)(normalizedTime*MAX_ALPHA));
					canvas.drawBitmap(game.messages[gameRecord.messageIndex], null, destination, paint);
				}
			}
			else {
				alpha = 0;
				dropDistance = 0.0f;
				// Indices below REINFORCE_MESSAGE_COUNT are treated as reinforce messages.
				messageDuration = (gameRecord.messageIndex < Game.REINFORCE_MESSAGE_COUNT)?(MESSAGE_REINFORCE_HOLD_DURATION):(MESSAGE_GENERAL_HOLD_DURATION);
				
				if(delta >= MESSAGE_EXPAND_DURATION && delta < MESSAGE_EXPAND_DURATION + messageDuration){
					alpha = (int)MAX_ALPHA;
				}
				else if(delta >= MESSAGE_EXPAND_DURATION + messageDuration && delta < MESSAGE_EXPAND_DURATION + messageDuration + MESSAGE_FADE_DURATION){
					delta = (long)(delta - (MESSAGE_EXPAND_DURATION + messageDuration));
					normalizedTime = (float)delta / MESSAGE_FADE_DURATION;
					// Over the 400 ms fade, alpha drops linearly and the message first lifts
					// slightly, then drops by messageTranslateDistance along the anticipate curve.
					dropDistance = anticipateInterpolator.getInterpolation(normalizedTime)*messageTranslateDistance;
					alpha = (int)(MAX_ALPHA - normalizedTime*MAX_ALPHA);
				}
				else if(delta >= MESSAGE_EXPAND_DURATION + messageDuration + MESSAGE_FADE_DURATION){
					if(gameRecord.messageIndex < Game.REINFORCE_MESSAGE_COUNT){
						alpha = 0;
						gameRecord.messageIndex = -1;
						gameRecord.messageAnimationTime = 0;
					}
					else {
						// READY chains straight into GO by restamping with the current time; GO
						// starts play and enables the grid and all power-ups.
						if(gameRecord.messageIndex == Game.MESSAGE_READY){
							alpha = 0;
							gameRecord.messageIndex = Game.MESSAGE_GO;
							gameRecord.messageAnimationTime = gameRecord.gameTime;
						}
						else if(gameRecord.messageIndex == Game.MESSAGE_GO){
							alpha = 0;
							gameRecord.messageIndex = -1;
							gameRecord.messageAnimationTime = 0;
							gameRecord.allowGridPress = true;
							gameRecord.allowPowerUpTime = true;
							gameRecord.allowPowerUpHint = true;
							gameRecord.allowPowerUpMirror = true;
							gameRecord.gameStage = Game.STAGE_PLAYING;
						}
						else if(gameRecord.messageIndex == Game.MESSAGE_TIME || gameRecord.messageIndex == Game.MESSAGE_CLEAR){
							alpha = 0;
							gameRecord.messageIndex = -1;
							gameRecord.messageAnimationTime = gameRecord.gameTime;
							gameRecord.allowGridPress = false;
							gameRecord.allowPowerUpTime = false;
							gameRecord.allowPowerUpHint = false;
							gameRecord.allowPowerUpMirror = false;
							gameRecord.gameStage = Game.STAGE_ENDED;
						}
					}
				}
				
				paint.setAlpha(alpha);
				
				// After the expand phase the bitmap is drawn at full size at messagePosition[0],
				// vertically centered on messagePosition[1] plus the drop.
				if(gameRecord.messageIndex != -1 && game.messages[gameRecord.messageIndex] != null)
					canvas.drawBitmap(game.messages[gameRecord.messageIndex], messagePosition[0], messagePosition[1]-messageHeight/2+dropDistance, paint);
			}
			
			paint.setAlpha((int)MAX_ALPHA);
		}
		
		// One power-up uses slot 1 and two use slots 2 and 3; any other count draws no power-up
		// icons.
		if(gameRecord.numPowerUps == 1){
			if(game.powerUpIcons[gameRecord.powerUps[0]] != null)
				canvas.drawBitmap(game.powerUpIcons[gameRecord.powerUps[0]], powerUpPosition1[0], powerUpPosition1[1], paint);
			else 
				drawPlainPowerUp(canvas, gameRecord.powerUps[0], powerUpPosition1[0], powerUpPosition1[1]);
		}
		else if(gameRecord.numPowerUps == 2){
			if(game.powerUpIcons[gameRecord.powerUps[0]] != null)
				canvas.drawBitmap(game.powerUpIcons[gameRecord.powerUps[0]], powerUpPosition2[0], powerUpPosition2[1], paint);
			else 
				drawPlainPowerUp(canvas, gameRecord.powerUps[0], powerUpPosition2[0], powerUpPosition2[1]);
			
			if(game.powerUpIcons[gameRecord.powerUps[1]] != null)
				canvas.drawBitmap(game.powerUpIcons[gameRecord.powerUps[1]], powerUpPosition3[0], powerUpPosition3[1], paint);
			else 
				drawPlainPowerUp(canvas, gameRecord.powerUps[1], powerUpPosition3[0], powerUpPosition3[1]);
		}
		
		// Particles share the overlay's 15000 ms timeline and fade. Vertical travel is the elapsed
		// fraction times surfaceHeight times speed: at delta 7500 with height 800 and speed 1.5, a
		// particle has moved 0.5*800*1.5 = 600 px.
		if(gameRecord.isAnimatingPowerUpTime){
			delta = gameRecord.gameTime - gameRecord.powerUpTimeAnimationTime;
			
			if(delta < 0L)
				delta = 0;
			
			alpha = 0;
			
			interpolatedTime = (float)delta / (POWER_UP_TIME_FADE_DURATION+POWER_UP_TIME_HOLD_DURATION+POWER_UP_TIME_FADE_DURATION);
			deltaY = interpolatedTime*surfaceHeight;
			// Sway is sin(PI*delta*phaseFactor)*wave; with a phaseFactor of 1/2000 the sine
			// completes a cycle about every 4000 ms.
			phase = PI*delta;
			
			if(delta < POWER_UP_TIME_FADE_DURATION){
				normalizedTime = (float)delta / POWER_UP_TIME_FADE_DURATION;
				
				alpha = (int)(MAX_ALPHA * normalizedTime);
			}
			else if(delta >= POWER_UP_TIME_FADE_DURATION && delta < POWER_UP_TIME_FADE_DURATION + POWER_UP_TIME_HOLD_DURATION){
				alpha = (int)MAX_ALPHA;
			}
			else if(delta >= POWER_UP_TIME_FADE_DURATION + POWER_UP_TIME_HOLD_DURATION && delta < POWER_UP_TIME_FADE_DURATION + POWER_UP_TIME_HOLD_DURATION + POWER_UP_TIME_FADE_DURATION){
				delta = (long)(delta - (POWER_UP_TIME_FADE_DURATION + POWER_UP_TIME_HOLD_DURATION));
				normalizedTime = (float)delta / POWER_UP_TIME_FADE_DURATION;
				
				alpha = (int)MAX_ALPHA - (int)(MAX_ALPHA * normalizedTime);
			}
			
			paint.setAlpha(alpha);
			
			if(game.powerUpTimeParticle != null){
				for(loopIndex = 0; loopIndex < gameRecord.particles.length; loopIndex++){
					y = gameRecord.particles[loopIndex][PARTICLE_Y]+deltaY*gameRecord.particles[loopIndex][PARTICLE_SPEED];
					
					if(y < 0 && y >= game.screenHeight)
						continue;
					
					x = gameRecord.particles[loopIndex][PARTICLE_X]+gameRecord.particles[loopIndex][PARTICLE_WAVE]*(float)Math.sin(phase*gameRecord.particles[loopIndex][PARTICLE_PHASE]);
					
					canvas.drawBitmap(game.powerUpTimeParticle, x, y, paint);
				}
			}
		}
		
		if(gameRecord.gameStage == Game.STAGE_ENDED){
			delta = gameRecord.gameTime - gameRecord.messageAnimationTime;
			
			// The game is finalized 2000 ms after STAGE_ENDED began, and messageAnimationTime is
			// cleared first so this runs once.
			if(delta >= GAME_OVER_DURATION && gameRecord.messageAnimationTime != 0){
				gameRecord.messageAnimationTime = 0;
				game.finalizeGame();
			}
		}
	}
	
	/**
	 * Concatenates words[start..end) with no separators; the constructor measures the result and
	 * adds spacing separately. An empty range yields an empty string.
	 */
	private String getWordListAtIndices(int start, int end){
		Game game = (Game)gameReference.get();
		StringBuffer result = new StringBuffer();
		
		for(int x = start; x < end; x++)
			result.append(game.gameRecord.words[x]);
		
		return result.toString();
	}
	
	/**
	 * Formats milliseconds as m:ss, or as h:mm:ss once an hour is reached, dropping any fractional
	 * second. Examples: 65000 gives 1:05, 3725000 gives 1:02:05 and 59999 gives 0:59. Minutes are
	 * padded only when hours are shown.
	 */
	public static String formatTime(long milliseconds){
		StringBuffer result = new StringBuffer();
		
		long totalTime = milliseconds / 1000;
		
		long hours = totalTime / 3600;
		long minutes = (totalTime % 3600) / 60;
		long seconds = totalTime % 60;
		
		if(hours > 0){
			result.append(hours).append(TIME_COLON);
			
			if(minutes < 10)
				result.append(TIME_ZERO);
		}
		
		result.append(minutes).append(TIME_COLON);
		
		if(seconds < 10)
			result.append(TIME_ZERO);
		
		result.append(seconds);
		
		return result.toString();
	}
	
	/**
	 * Same format as formatTime, but written into the shared timeResult buffer, which is cleared
	 * first. toString returns a new String, so the buffer can be reused on the next frame.
	 */
	private String formatGameTime(long milliseconds){
		timeResult.delete(0, timeResult.length());
		
		long totalTime = milliseconds / 1000;
		
		long hours = totalTime / 3600;
		long minutes = (totalTime % 3600) / 60;
		long seconds = totalTime % 60;
		
		if(hours > 0){
			timeResult.append(hours).append(TIME_COLON);
			
			if(minutes < 10)
				timeResult.append(TIME_ZERO);
		}
		
		timeResult.append(minutes).append(TIME_COLON);
		
		if(seconds < 10)
			timeResult.append(TIME_ZERO);
	
		timeResult.append(seconds);
		
		return timeResult.toString();
	}
	
	/**
	 * Draws a circle outline in the edge color, then fills it with a color picked by type code: 1
	 * or 7 used, 0 time, 6 hint, 2 horizontal mirror, 4 vertical mirror. An unmatched code fills
	 * with the edge color still set on paint. Afterwards paint's color and antialiasing are reset,
	 * but its style stays FILL.
	 */
	private void drawPlainPowerUp(Canvas canvas, int powerUpType, float x, float y){
		paint.setAntiAlias(true);
		
		paint.setColor(PLAIN_POWER_UP_EDGE_COLOR);
		paint.setStyle(Paint.Style.STROKE);
		canvas.drawCircle(powerUpPlainOffset[0]+x, powerUpPlainOffset[1]+y, powerUpPlainRadius, paint);
		
		if(powerUpType == 1 || powerUpType == 7)
			paint.setColor(PLAIN_POWER_UP_USED);
		
		if(powerUpType == 0)
			paint.setColor(PLAIN_POWER_UP_TIME);
		
		if(powerUpType == 6)
			paint.setColor(PLAIN_POWER_UP_HINT);
		
		if(powerUpType == 2)
			paint.setColor(PLAIN_POWER_UP_MIRROR_HORIZONTAL);
		
		if(powerUpType == 4)
			paint.setColor(PLAIN_POWER_UP_MIRROR_VERTICAL);
		
		paint.setStyle(Paint.Style.FILL);
		canvas.drawCircle(powerUpPlainOffset[0]+x, powerUpPlainOffset[1]+y, powerUpPlainRadius, paint);
		
		paint.setColor(textColor);
		paint.setAntiAlias(false);
	}
}
