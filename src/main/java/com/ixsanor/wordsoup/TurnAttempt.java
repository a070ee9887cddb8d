package com.ixsanor.wordsoup;

import java.io.Serializable;

/**
 * TurnAttempt - Stores information needed to attempt to send a Turn to the server.  Used to make the app "rock solid"
 * by handling connectivity problems.  If a Turn can't be delivered, it gets put in a queue and delivered as soon as possible.
 */
public class TurnAttempt implements Serializable
{
	/**
	 * Fixed so queued turns stored in the saved GameState still deserialize.
	 */
	private static final long serialVersionUID = -5595843082497066450L;
	
	public long gameId;
	public long userId;
	/**
	 * Sent as-is to GummiNetwork.turn; on GG_OK it is followed by a queued TurnAckAttempt.
	 */
	public String data;
	public boolean isGameOver;
	public int winner;
	public boolean isResign;
}
