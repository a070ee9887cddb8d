package com.ixsanor.wordsoup;

import java.io.Serializable;

/**
 * TurnAckAttempt - Stores information needed to attempt to send a TurnAck to the server.  Used to make the app "rock solid"
 * by handling connectivity problems.  If a TurnAck can't be delivered, it gets put in a queue and delivered as soon as possible.
 */
public class TurnAckAttempt implements Serializable
{
	/**
	 * Fixed so queued attempts serialized earlier still load after the class changes.
	 */
	private static final long serialVersionUID = -2077394792627051152L;
	
	public long gameId;
	public long userId;
	/**
	 * The acknowledgement value from line 1 of the server's GG_OK reply to the turn.
	 */
	public long dataAck;
	public boolean isGameOver;
	public int winner;
	public boolean isResign;
}
