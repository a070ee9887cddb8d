/*
 * Draws a small, read-only grid of a game's letters, scaled from fixed reference coordinates to
 * the owner screen's size. The owner code chosen at construction decides which activity supplies
 * the font and the game record, and both are read through a weak reference each time they are
 * needed. For the game-result owner, setHiliteIndices records the cells of one word, and onDraw
 * redraws those cells in opaque white over the dim base letters. For the custom-menu owner no
 * cells are highlighted.
 */
package com.ixsanor.wordsoup;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.View;

import java.lang.ref.WeakReference;

// ----------------------------------------------------------------------------
public class MiniBoard extends View
{
	// owners
	public static final int OWNER_GAME_RESULT = 0;
	/**
	 * Owner codes passed to the constructor; any other value leaves the font and game record null,
	 * so nothing is drawn.
	 */
	public static final int OWNER_CUSTOM_MENU = 1;
	
	// owner
	private int owner;
	
	// wrapped activity
	private WeakReference<GenericMenu> genericMenuReference;
	
	// mini board constants
	public static final float GRID_START_X = 49.0f;
	/**
	 * Grid corners in reference units, converted to pixels by Game.toPx in the constructor.
	 */
	public static final float GRID_START_Y = 18.0f;
	public static final float GRID_END_X = 246.0f;
	public static final float GRID_END_Y = 236.0f;
	public static final float LETTER_TEXT_SIZE = 14.0f;
	/**
	 * Same white as the highlight colour but with alpha 0x66, so unhighlighted letters appear
	 * faded.
	 */
	public static final int LETTER_COLOR = 0x66ffffff;
	public static final int LETTER_HILITE_COLOR = 0xffffffff;
	
	// mini board members
	private float gridStartX;
	private float gridStartY;
	private float gridEndX;
	private float gridEndY;
	private float gridSpaceWidth;
	private float gridSpaceHeight;
	private float letterTextSize;
	private Paint paint;
	private float letterOffsetX;
	private float letterOffsetY;
	/**
	 * Cell indices of the highlighted word in path order, padded with -1; sized to the longer grid
	 * side, the most cells a straight word can cover.
	 */
	private int[] hiliteIndices;
	
	// ------------------------------------------------------------------------
	// mini board constructor
	// ------------------------------------------------------------------------
	public MiniBoard(Context context, int owner)
	{
		// call super constructor
		super(context.getApplicationContext());
		
		// set owner
		this.owner = owner;
		
		// get generic menu
		GenericMenu genericMenu = (GenericMenu)context;
		// The context must be a GenericMenu, and for the two owner codes specifically a GameResult
		// or a CustomMenu, because later casts rely on it. The view itself is built on the
		// application context, and only a weak reference to the activity is kept.
		genericMenuReference = new WeakReference<GenericMenu>(genericMenu);
		
		// setup members
        gridStartX = Game.toPx(GRID_START_X, Game.X, genericMenu.screenWidth, genericMenu.screenHeight);
        gridStartY = Game.toPx(GRID_START_Y, Game.Y, genericMenu.screenWidth, genericMenu.screenHeight);
        gridEndX = Game.toPx(GRID_END_X, Game.X, genericMenu.screenWidth, genericMenu.screenHeight);
        gridEndY = Game.toPx(GRID_END_Y, Game.Y, genericMenu.screenWidth, genericMenu.screenHeight);
        // Each cell's size is the grid span divided evenly by the number of cells on that axis.
        gridSpaceWidth = (
        	(gridEndX - gridStartX) / Game.GRID_SPACES_X
        );
        gridSpaceHeight = (
        	(gridEndY - gridStartY) / Game.GRID_SPACES_Y
        );
        letterTextSize = Game.toPx(
        	LETTER_TEXT_SIZE, Game.HEIGHT, genericMenu.screenWidth, genericMenu.screenHeight
        );
        
        // setup paint
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setTypeface(getMiniBoardFont());
        paint.setTextSize(letterTextSize);
        paint.setTextAlign(Paint.Align.CENTER);
        
        // setup letter offset
        Rect letterBounds = new Rect();
        String letterPositioningAlphabet = genericMenu.getString(R.string.alphabet_en);
        paint.getTextBounds(
        	letterPositioningAlphabet, 0, letterPositioningAlphabet.length(), letterBounds
        );
        letterOffsetX = gridSpaceWidth / 2;
        // Text is centred horizontally, so the x offset is half a cell, and the baseline is placed
        // so the alphabet's bounding box sits centred in the cell: with a cell 20 pixels tall and
        // bounds 10 tall, the offset is (20 - 10) / 2 + 10 = 15 below the cell top.
        letterOffsetY = (gridSpaceHeight - letterBounds.height()) / 2;
        letterOffsetY += letterBounds.height();

        // setup highlight indices
        hiliteIndices = new int[Math.max(Game.GRID_SPACES_X, Game.GRID_SPACES_Y)];
        // For the game-result owner this already reads the first word's positions, so
        // gameRecordToDisplay must be set before the view is built.
        setHiliteIndices(0);
	}

	// ------------------------------------------------------------------------
	// mini board on draw
	@Override
	protected void onDraw(Canvas canvas)
	{
		// check canvas
		if(canvas != null)
		{
			// get game record
			GameRecord gameRecord = getGameRecord();
			if(gameRecord != null)
			{
		        // draw letters
				for(int y = 0 ; y < Game.GRID_SPACES_Y ; y++)
				{
					for(int x = 0 ; x < Game.GRID_SPACES_X ; x++)
					{
						// calculate letter position
						float left = gridStartX + ((float)x * gridSpaceWidth);
						float top = gridStartY + ((float)y * gridSpaceHeight);
						
						// get letter
						int letterIndex = y * Game.GRID_SPACES_X + x;
						// Letters are stored row by row, so cell (x, y) is at y * GRID_SPACES_X +
						// x.
						char letter = gameRecord.letters[letterIndex];
						String letterString = Character.toString(letter);
						
						// draw letter
						paint.setColor(LETTER_COLOR);
						canvas.drawText(
							letterString, left + letterOffsetX, top + letterOffsetY, paint
						);
					}
				}
				
				// hilite letters
				if(owner == OWNER_GAME_RESULT)
				{
					// Second pass over the dimmed letters: each highlighted cell is drawn again in
					// full white, and -1 padding entries are skipped.
					for(int i = 0 ; i < hiliteIndices.length ; i++)
					{
						if(hiliteIndices[i] != -1)
						{
							// calculate letter position
							float left = gridStartX + ((float)(hiliteIndices[i] % Game.GRID_SPACES_X) * gridSpaceWidth);
							// Converts a cell index back to a column and a row using modulo and
							// division by the grid width.
							float top = gridStartY + ((float)(hiliteIndices[i] / Game.GRID_SPACES_X) * gridSpaceHeight);
							
							// get letter
							char letter = gameRecord.letters[hiliteIndices[i]];
							String letterString = Character.toString(letter);
							
							// draw letter
							paint.setColor(LETTER_HILITE_COLOR);
							canvas.drawText(
								letterString, left + letterOffsetX, top + letterOffsetY, paint
							);
						}
					}
				}
			}
		}
	}
	
	// ------------------------------------------------------------------------
	// set hilite
	public void setHiliteIndices(int wordIndex)
	{
		// check owner
		if(owner == OWNER_GAME_RESULT)
		{
			// reset hilite indices
			for(int i = 0 ; i < hiliteIndices.length ; i++) hiliteIndices[i] = -1;
			
			// get game record
			GameRecord gameRecord = getGameRecord();
			
			// get end points
			int start = gameRecord.startPositions[wordIndex];
			// Start and end are cell indices; for example, on a grid 10 cells wide, start 12 is
			// column 2, row 1.
			int end = gameRecord.endPositions[wordIndex];
			int startX = start % Game.GRID_SPACES_X;
			int startY = start / Game.GRID_SPACES_X;
			int endX = end % Game.GRID_SPACES_X;
			int endY = end / Game.GRID_SPACES_X;
			
			// setup direction
			int directionX = 0;
			int directionY = 0;
	        // Each axis step is -1, 0 or 1, following the sign of end minus start, so the walk
	        // follows horizontal, vertical or 45-degree words.
	        if(startX == endX) directionX = 0;
	        if(startX < endX) directionX = 1;
	        if(startX > endX) directionX = -1;
	        if(startY == endY) directionY = 0;
	        if(startY < endY) directionY = 1;
	        if(startY > endY) directionY = -1;

	        // setup hilite indices
	        int index = 0;
	        int x = startX;
	        int y = startY;
	        // Writes each visited cell and returns on reaching end; from (2,1) to (4,3) the step
	        // is (1,1), giving three cells. The stored endpoints must lie on one such straight
	        // line for end to be reached.
	        while(true)
	        {
	        	// set index
	        	int letterIndex = y * Game.GRID_SPACES_X + x;
	        	hiliteIndices[index] = letterIndex;
	        	
		        // check for index at end position
		        if(letterIndex == end) return;
		        
		        // increment variables
		        index++;
		        x += directionX;
		        y += directionY;
	        }
		}
	}
	
	// ------------------------------------------------------------------------
	// get mini board font
	private Typeface getMiniBoardFont()
	{
		// init typeface
		Typeface typeface = null;
		
		// check owner
		if(owner == OWNER_GAME_RESULT)
		{
			// The font is read from whichever activity owns the board; it stays null if the owner
			// code matches neither constant.
			GameResult gameResult = (GameResult)genericMenuReference.get();
			typeface = gameResult.miniBoardFont;
		}
		else if(owner == OWNER_CUSTOM_MENU)
		{
			CustomMenu customMenu = (CustomMenu)genericMenuReference.get();
			typeface = customMenu.miniBoardFont;
		}
		
		// return typeface
		return typeface;
	}
	
	// ------------------------------------------------------------------------
	// get game record
	private GameRecord getGameRecord()
	{
		// init game record
		GameRecord gameRecord = null;
		
		// check owner
		if(owner == OWNER_GAME_RESULT)
		{
			GameResult gameResult = (GameResult)genericMenuReference.get();
			gameRecord = gameResult.gameRecordToDisplay;
		}
		else if(owner == OWNER_CUSTOM_MENU)
		{
			CustomMenu customMenu = (CustomMenu)genericMenuReference.get();
			gameRecord = customMenu.gameRecord;
		}
		
		// return game record
		return gameRecord;
	}
	
}
