/*
 * Builds the awards screen from parallel tables keyed by award key: earned icons are fully opaque,
 * and newly earned awards are highlighted. Award state lives in settings as two strings of
 * delimiter-wrapped keys, awardsEarned and awardsNew. addAward appends a key to awardsNew. Opening
 * this screen credits the coins of the new awards, moves awardsNew into awardsEarned, saves under
 * MainMenu.lock and shows a dialog. The static statistic helpers read and increment counters in
 * settings.statistics.
 */
package com.ixsanor.wordsoup;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.HashMap;

public class AwardsMenu extends GenericMenu {
	
	public final static int AWARD_EARNED_ALPHA_VALUE = 255;
	public final static int AWARD_UNEARNED_ALPHA_VALUE = 100;
	public final static int AWARD_NEW_TEXT_COLOR = 0xFFFFE762;
	public final static String awardDelimiter = "|";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.awards_menu);
	}
	
	@Override
	public void setupViews() {
		super.setupViews();

		int[] topLevelSpacers = { R.id.spacer_0 };
		setupElements((RelativeLayout)findViewById(R.id.menu_root), null, null, null, null, null, topLevelSpacers, null);
		setupScroller(R.id.menu_scroller);
		
		HashMap<String,AwardItem> awards = new HashMap<String,AwardItem>();
		// The four arrays are parallel: index i in each describes the same award, so they must
		// keep equal length (25) and the same order. A shorter array makes the loop below throw on
		// a missing index.
		String[] awardKeys = { "numPlayed1", "speed10m", "custom1", "share5",
				"rematch1", "replay3", "tie", "score100", "mirror25", "hint25",
				"time50", "win25", "numPlayed50", "speed5m", "custom25",
				"share50", "score200", "powerup100", "win100", "daily100",
				"numPlayed250", "speed2m", "score250", "custom250", "win500" };
		
		int[] awardNames = { R.string.award_numPlayed1, R.string.award_speed10m,
				R.string.award_custom1, R.string.award_share5, R.string.award_rematch1,
				R.string.award_replay3, R.string.award_tie, R.string.award_score100,
				R.string.award_mirror25, R.string.award_hint25, R.string.award_time50,
				R.string.award_win25, R.string.award_numPlayed50, R.string.award_speed5m,
				R.string.award_custom25, R.string.award_share50, R.string.award_score200,
				R.string.award_powerup_100, R.string.award_win100, R.string.award_daily100,
				R.string.award_numPlayed250, R.string.award_speed2m, R.string.award_score250,
				R.string.award_custom250, R.string.award_win500 };
		
		int[] awardDescriptions = { R.string.award_numPlayed1_desc, R.string.award_speed10m_desc,
				R.string.award_custom1_desc, R.string.award_share5_desc, R.string.award_rematch1_desc,
				R.string.award_replay3_desc, R.string.award_tie_desc, R.string.award_score100_desc,
				R.string.award_mirror25_desc, R.string.award_hint25_desc, R.string.award_time50_desc,
				R.string.award_win25_desc, R.string.award_numPlayed50_desc, R.string.award_speed5m_desc,
				R.string.award_custom25_desc, R.string.award_share50_desc, R.string.award_score200_desc,
				R.string.award_powerup_100_desc, R.string.award_win100_desc, R.string.award_daily100_desc,
				R.string.award_numPlayed250_desc, R.string.award_speed2m_desc, R.string.award_score250_desc,
				R.string.award_custom250_desc, R.string.award_win500_desc };
		
		int[] awardCoins = { 2, 2, 5, 5, 5, 5, 10, 10, 10, 10, 15, 15, 20, 20, 20, 20,
				35, 35, 50, 50, 50, 50, 100, 100, 100 };
		
		for (int i = 0; i < awardKeys.length; i++) {
			AwardItem award = new AwardItem();
			award.awardName = getString(awardNames[i]);
			award.awardDescription = getString(awardDescriptions[i]);
			award.awardCoins = awardCoins[i];
			awards.put(awardKeys[i], award);
		}
		
		LinearLayout awardList = (LinearLayout)findViewById(R.id.award_list);
		int position = 0;
		int newCoinsEarned = 0;

		// Iterates the key array rather than the map so the rows appear in array order, since
		// HashMap iteration order is not defined.
		for (int i = 0; i < awardKeys.length; i++) {
			AwardItem award = awards.get(awardKeys[i]);
			
			LinearLayout awardItem = (LinearLayout) inflater.inflate(
					R.layout.award_item, null);
			ImageView awardIcon = (ImageView)awardItem.findViewById(R.id.award_icon);
			TextView awardName = (TextView)awardItem.findViewById(R.id.award_name);
			TextView awardDescription = (TextView)awardItem.findViewById(R.id.award_description);
			TextView awardCoinValue = (TextView)awardItem.findViewById(R.id.award_coins);
			
			// hasEarnedAward also checks awardsNew, so an award earned since the last visit
			// already shows at full opacity.
			awardIcon.setAlpha(hasEarnedAward(awardKeys[i]) ? AWARD_EARNED_ALPHA_VALUE : AWARD_UNEARNED_ALPHA_VALUE);
			awardName.setText(award.awardName);
			awardDescription.setText(award.awardDescription);
			
			String awardCoinsString = getString(R.string.award_coins_string);
			// The string resource holds a {NUMBER} placeholder that is replaced with this award's
			// coin value.
			awardCoinsString = awardCoinsString.replace("{NUMBER}", Integer.toString(award.awardCoins));
			awardCoinValue.setText(awardCoinsString);
			
			setupAwardItem(awardItem);
			awardList.addView(awardItem, position++);
			
			// Only awards still in awardsNew are highlighted and add to the coins credited below.
			if (isNewAward(awardKeys[i])) {
				awardName.setTextColor(AWARD_NEW_TEXT_COLOR);
				awardCoinValue.setTextColor(AWARD_NEW_TEXT_COLOR);
				newCoinsEarned += award.awardCoins;
			}
		}
		
		// For example, if awardsNew is "|tie||hint25|", then 10 + 10 = 20 coins are credited and
		// both keys are moved to awardsEarned. awardsNew is then cleared, so the next visit
		// credits nothing again.
		if (newCoinsEarned > 0) {
			isShowingDialog = true;
			synchronized (MainMenu.lock) {
				// SynchService saving is switched off while these settings are changed and
				// written, and switched back on afterward.
				SynchService.disableSave();
				if (settings.awardsEarned == null) {
					settings.awardsEarned = "";
				}
				if (settings.awardsNew == null) {
					settings.awardsNew = "";
				}
				// Plain concatenation keeps the format intact because every key is wrapped in
				// delimiters on both sides.
				settings.awardsEarned += settings.awardsNew;
				settings.awardsNew = "";
				settings.coinBalance += newCoinsEarned;
				MainMenu.saveSettings(MainMenu.lock, getApplicationContext(), settings);
				SynchService.enableSave();
			}
			
			String newCoinsString = getString(R.string.award_new_coins);
			newCoinsString = newCoinsString.replace("{NUMBER}", Integer.toString(newCoinsEarned));

			String[] metaData = { newCoinsString };
			gameDialog = new GameDialog(this, GameDialog.GENERIC_CONFIRM, GameDialog.OWNER_AWARDS_MENU, metaData);
			gameDialog.show();
		}
		
		setupTitle(R.id.menu_title, R.drawable.title_awards);
		
		RelativeLayout menuRoot = (RelativeLayout)findViewById(R.id.menu_root);
		setSampledBitmap(menuRoot, SAMPLED_RELATIVE_LAYOUT, R.drawable.menu_bg);
	}
	
	private boolean hasEarnedAward(String awardKey) {
		// Wrapping the key on both sides makes contains match whole keys only, so "|custom25|" is
		// not found inside "|custom250|".
		String key = awardDelimiter + awardKey + awardDelimiter;
		return (settings.awardsEarned != null && settings.awardsEarned.contains(key)) ||
				(settings.awardsNew != null && settings.awardsNew.contains(key));
	}
	
	private boolean isNewAward(String awardKey) {
		String key = awardDelimiter + awardKey + awardDelimiter;
		return (settings.awardsNew != null && settings.awardsNew.contains(key));
	}
	
	/**
	 * Returns 0 when there is no statistics map or no entry for the name.
	 */
	public static long getStatistic(SettingsInfo settings, String statName) {
		if (settings.statistics == null || !settings.statistics.containsKey(statName)) {
			return 0;
		} else {
			return settings.statistics.get(statName);
		}
	}
	
	/**
	 * An absent statistic becomes 1. When the statistics map is null, nothing is stored.
	 */
	public static void incrementStat(SettingsInfo settings, String statName) {
		long originalValue = getStatistic(settings, statName);
		if (settings.statistics != null) {
			settings.statistics.put(statName, originalValue + 1);
		}
	}
	
	/**
	 * Records a key as newly earned unless it is already in either string, and sets notifyAwards
	 * only when something is added. Settings are not saved here, so the caller must save them.
	 */
	public static void addAward(SettingsInfo settings, String awardKey) {
		String key = awardDelimiter + awardKey + awardDelimiter;
		if (settings.awardsEarned == null) {
			settings.awardsEarned = "";
		}
		if (settings.awardsNew == null) {
			settings.awardsNew = "";
		}
		if (!settings.awardsEarned.contains(key) && !settings.awardsNew.contains(key)) {
			settings.awardsNew += key;
			settings.notifyAwards = true;
		}
	}
	
	/**
	 * Drawable callbacks are cleared, and images, text and typefaces are released, before the
	 * superclass teardown. Clearing a callback means a drawable no longer refers to its view.
	 */
	@Override
	public void destroyViews() {
		LinearLayout awardList = (LinearLayout)findViewById(R.id.award_list);
		View child;

		for (int i = 0; i < awardList.getChildCount(); i++) {
			child = awardList.getChildAt(i);

			ImageView awardIcon = (ImageView)child.findViewById(R.id.award_icon);
			// Text views are cleared only for rows that have an award icon.
			if (awardIcon != null) {
				if (awardIcon.getDrawable() != null) {
					awardIcon.getDrawable().setCallback(null);
				}
				awardIcon.setImageResource(0);
				
				int[] textViewIds = { R.id.award_name, R.id.award_description, R.id.award_coins };
				for (int j = 0; j < textViewIds.length; j++) {
					TextView textView = (TextView) child.findViewById(textViewIds[j]);
					textView.setTypeface(null);
					textView.setText(null);
				}
			}
		}

		RelativeLayout menuRoot = (RelativeLayout)findViewById(R.id.menu_root);
		if (menuRoot.getBackground() != null) {
			menuRoot.getBackground().setCallback(null);
		}
		menuRoot.setBackgroundResource(0);
		
		ImageView menuTitle = (ImageView)findViewById(R.id.menu_title);
		if (menuTitle.getDrawable() != null) {
			menuTitle.getDrawable().setCallback(null);
		}
		menuTitle.setImageResource(0);		
		
		super.destroyViews();
	}
	
}
