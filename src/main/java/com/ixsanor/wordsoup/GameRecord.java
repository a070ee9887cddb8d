package com.ixsanor.wordsoup;

import java.io.Serializable;

/*
 * This class represents a game. The game object must be serializable in order to be written to a file
 */
public class GameRecord implements Serializable {
	/**
	 * Saved games are read back against this value. Changing it makes older saved records fail to
	 * deserialize. Adding or removing fields while it stays the same leaves new fields at their
	 * default values.
	 */
	private static final long serialVersionUID = 7727937818711379419L;

	public long bestTime;
	public long gameId;
	public long uid1;			// User id for user 1 (always user 1)
	public long uid2;			// User id for user 2 (0 if computer)
	public long created;		// From server
	public long updated;		// From server
	public long lastTime;
	/**
	 * The draw thread sets this to System.currentTimeMillis() before each game loop pass, so one
	 * frame shares one timestamp.
	 */
	public long gameTime;
	/**
	 * The timer thread moves this by 1000 each second, down for timed games and up otherwise, and
	 * never leaves it below 0.
	 */
	public int  time;
	public int  score;
	public long scoreAnimationTime;
	public int  turn;
	public int  messageIndex;
	public long messageAnimationTime;
	public String languageCode; 

	public long wordFoundAnimationTime;
	public int  wordFoundIndex;
	public int  wordFoundPoints;
	
	public long powerUpTimeAnimationTime;
	public long powerUpHintAnimationTime;
	public long powerUpMirrorAnimationTime;
	
	public String 	listName;
	public String 	listDescription;
	public int  	gameStage;			// Initialization, animating, playing, game over
	public boolean	isMirroredVertically;
	public boolean	isMirroredHorizontally;
	public int[]  	startPositions;
	public int[]  	endPositions;
	public char[] 	letters;
	public String[] words;
	public long wordListAnimationTime;
	public boolean wordListPressed;
	public boolean[] found;
	public boolean[] found1;
	public boolean[] found2;
	public int[] powerUps;
	public int  numPowerUps;
	public int  hintIndex;
	public int  hintPresses; 
	public boolean allowGridPress;
	public boolean gridPressed;
	public boolean powerUpPressed;
	/**
	 * While true, the timer thread stops changing time.
	 */
	public boolean isAnimatingPowerUpTime;
	public boolean isAnimatingPowerUpHint;
	public boolean isAnimatingPowerUpMirror;
	public boolean hasNewChat;
	public boolean hasViewedPreviousRound;
	public boolean allowPowerUpTime;
	public boolean allowPowerUpHint;
	public boolean allowPowerUpMirror;
	public int roundIndex;
	public String[] roundScores;
	public String[] shareList;
	public int[] hintIndices;
	public boolean hintsMirrored;
	
	public int hiliteColorIndex;   
	public int hintColor;
	public int[] hiliteColors;
	public int[] hintColors;
	public int[] hiliteAnimationType;
	public long[] hiliteAnimationTime;
	public float[][]  hiliteAnimationStart;
	public float[][]  hiliteAnimationEnd;
	public float[][]  particles;
	
	public int[]  gridAnimationType;
	public long[] gridAnimationTime;
	
	public float touchStartX;
	public float touchStartY;
	public float touchEndX;
	public float touchEndY;
	public float currentScrollOffset;
	public float lastScrollOffset;
	
	//These are raw values returned by the server
	public String chat;		//All chat messages
	public String data;		//This string is used to save and restore the game
	public String type;		//server, human, computer
	public String username1;	//Uid 1's user name (server)
	public String username2;	//Uid 2's user name (server)
	public String u1state;		// String created from the states
	public String u2state;	
	public String gstate;


}
