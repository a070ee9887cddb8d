package com.ixsanor.wordsoup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * SynchUpdater - Tells the main menu to refresh its game list when the synch service reports updates.
 */
public class SynchUpdater extends BroadcastReceiver
{
	public static final String ACTION_UPDATE_UI = "com.ixsanor.wordsoup.intent.action.UPDATE_UI";
	
	/**
	 * Casting the context to MainMenu works only when this receiver is registered by a MainMenu. A
	 * receiver declared in the manifest gets the application context, and the cast throws.
	 */
	@Override
	public void onReceive(Context context, Intent intent)
	{
		if (MainMenu.isInForeground == true)
			((MainMenu)context).updateGameList();
	}

}
