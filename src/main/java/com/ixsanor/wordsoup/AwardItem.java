/*
 * Holds one award's display name, description and coin reward, and is serializable.
 */
package com.ixsanor.wordsoup;

import java.io.Serializable;

public class AwardItem implements Serializable {

	private static final long serialVersionUID = 6562242653051111111L;
	
	public String awardName;
	public String awardDescription;
	public int awardCoins;
	
}
