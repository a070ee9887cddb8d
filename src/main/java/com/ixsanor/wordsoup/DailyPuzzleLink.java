/*
 * One fetched news link: fetch time, full URL and headline text, serializable.
 */
package com.ixsanor.wordsoup;

import java.io.Serializable;

public class DailyPuzzleLink implements Serializable {
	private static final long serialVersionUID = -7128742389786713895L;
	public long timestamp;
	public String link;
	public String text;
}
