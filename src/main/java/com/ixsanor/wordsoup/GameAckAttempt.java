/*
 * Serializable record of a user's accept value for a game, with creation time.
 */
package com.ixsanor.wordsoup;

import java.io.Serializable;

public class GameAckAttempt implements Serializable {
	private static final long serialVersionUID = 7646502546589995397L;
	public long userId;
	public long gameId;
	public String accept;
	public long created;
}
