package com.ixsanor.wordsoup;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/*
 * This class represents the entire game state. It is serializable so it can be stored to files
 */
public class GameState implements Serializable {
	
	/**
	 * Every element type held in these collections must also be Serializable, or writing the state
	 * fails.
	 */
	private static final long serialVersionUID = 4674677414888290626L;
	
	public HashMap<Long, GameRecord> games;		//Game objects indexed by their id
	public ArrayList<TurnAttempt> turnRetryQueue;
	public ArrayList<TurnAckAttempt> turnAckRetryQueue;
	public ArrayList<GameAckAttempt> gameAckRetryQueue;
}
