/*
 * Builds the settings screen from the stored settings and saves each change the moment a radio
 * button or the reset button is clicked. setupViews first styles the views through GenericMenu
 * helpers, then checks the button that matches each current value and attaches a click listener to
 * every option. Most listeners follow the same steps: take MainMenu.lock, call
 * SynchService.disableSave, change the settings fields, write them with MainMenu.saveSettings,
 * call SynchService.enableSave, then log a FlurryAgent event. destroyViews undoes the setup by
 * clearing text, typefaces, listeners and drawables before calling the superclass.
 */
package com.ixsanor.wordsoup;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class SettingsMenu extends GenericMenu {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.settings_menu);
	}
	
	@Override
	public void setupViews() {
		super.setupViews();
		
		// These arrays only group view IDs by role for the GenericMenu helpers. The same IDs are
		// listed again in destroyViews, so a view added to or removed from one place must be
		// changed in the other as well.
		int[] infoTexts = new int[]{R.id.settings_updates_info_label, R.id.settings_reorder_info_label, R.id.settings_lenient_info_label, R.id.settings_reset_info_label, R.id.settings_account_info_label};
		int[] buttons = new int[]{R.id.button_reset};
		int[] gameListTitles = new int[]{R.id.settings_updates_label, R.id.settings_notifications_label, R.id.settings_reorder_label, R.id.settings_lenient_label, R.id.settings_skin_label, R.id.settings_sfx_label, R.id.settings_reset_label, R.id.settings_account_label};
		int[] radioGroups = new int[]{R.id.settings_updates, R.id.settings_notifications, R.id.settings_reorder, R.id.settings_lenient, R.id.settings_skin, R.id.settings_sfx};
		int[] radioButtons = new int[]{R.id.settings_updates_30s, R.id.settings_updates_2m, R.id.settings_updates_5m, R.id.settings_updates_10m, R.id.settings_updates_30m, R.id.settings_updates_1h, R.id.settings_updates_6h, R.id.settings_updates_24h, R.id.settings_updates_never, R.id.settings_notifications_status_vibrate_sound, R.id.settings_notifications_status_vibrate, R.id.settings_notifications_status, R.id.settings_notifications_off, R.id.settings_reorder_on, R.id.settings_reorder_off, R.id.settings_lenient_on, R.id.settings_lenient_off, R.id.settings_skin_0, R.id.settings_skin_1, R.id.settings_skin_2, R.id.settings_sfx_on, R.id.settings_sfx_off};
		int[] spacers = new int[]{R.id.spacer_0, R.id.spacer_1, R.id.spacer_2, R.id.spacer_3, R.id.spacer_4, R.id.spacer_5, R.id.spacer_6, R.id.spacer_7, R.id.spacer_8, R.id.spacer_9, R.id.spacer_10, R.id.spacer_11, R.id.spacer_12, R.id.spacer_13, R.id.spacer_14, R.id.spacer_15, R.id.spacer_16};
		setupElements((RelativeLayout)findViewById(R.id.menu_root), null, null, infoTexts, null, buttons, spacers, null);
		setupScroller(R.id.menu_scroller);
		setupGameListTitles(gameListTitles);
		setupRadioGroups(radioGroups);
		setupRadioButtons(radioButtons);
		
		// updateRadioButtons and updateIntervals are parallel arrays: the button at index i
		// selects the interval at index i. Both must keep the same length and order, because the
		// loop below indexes the buttons by the length of updateIntervals.
		int[] updateRadioButtons = new int[]{R.id.settings_updates_30s, R.id.settings_updates_2m, R.id.settings_updates_5m, R.id.settings_updates_10m, R.id.settings_updates_30m, R.id.settings_updates_1h, R.id.settings_updates_6h, R.id.settings_updates_24h, R.id.settings_updates_never};
		long[] updateIntervals = new long[]{UPDATE_30S, UPDATE_2M, UPDATE_5M, UPDATE_10M, UPDATE_30M, UPDATE_1H, UPDATE_6H, UPDATE_24H, UPDATE_DISABLED};
		for (int i=0; i<updateIntervals.length; i++) {
			// The interval is copied into a final local so each anonymous listener captures its
			// own value instead of the loop index.
			final long pollIntervalSetting = updateIntervals[i];
			RadioButton updateRadioButton = (RadioButton)findViewById(updateRadioButtons[i]);
			// Only the button whose interval equals the stored pollInterval is checked. If the
			// stored value matches none of the nine intervals, no update button starts checked.
			if (updateIntervals[i] == settings.pollInterval) {
				updateRadioButton.setChecked(true);
			}
			updateRadioButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					// Saving is switched off in SynchService and the write happens under
					// MainMenu.lock, so the service does not save while the settings are being
					// changed and written.
					synchronized (MainMenu.lock) {
						SynchService.disableSave();
						settings.pollInterval = pollIntervalSetting;
						MainMenu.saveSettings(MainMenu.lock, getApplicationContext(), settings);
						SynchService.enableSave();
						// The event name holds the interval in seconds. For example, UPDATE_2M is
						// 120000 ms, which gives "update120", and UPDATE_DISABLED gives -1/1000 =
						// 0, so it logs "update0".
						FlurryAgent.logEvent("update"+Long.toString(pollIntervalSetting/1000));
						// Sets a static flag on MainMenu so code that reads it learns the polling
						// interval has changed.
						MainMenu.pollIntervalChanged = true;
					}
				}
			});
		}
		
		RadioButton notifyStatusBarVibrateSound = (RadioButton)findViewById(R.id.settings_notifications_status_vibrate_sound);
		RadioButton notifyStatusBarVibrate = (RadioButton)findViewById(R.id.settings_notifications_status_vibrate);
		RadioButton notifyStatusBar = (RadioButton)findViewById(R.id.settings_notifications_status);
		RadioButton notifyOff = (RadioButton)findViewById(R.id.settings_notifications_off);
		// Only four combinations of the three notify flags map to a button. Any other stored
		// combination, such as sound on with the status bar off, leaves all four notification
		// buttons unchecked.
		if (settings.notifyStatusBar && settings.notifyVibrate && settings.notifySound) notifyStatusBarVibrateSound.setChecked(true);
		if (settings.notifyStatusBar && settings.notifyVibrate && !settings.notifySound) notifyStatusBarVibrate.setChecked(true);
		if (settings.notifyStatusBar && !settings.notifyVibrate && !settings.notifySound) notifyStatusBar.setChecked(true);
		if (!settings.notifyStatusBar && !settings.notifyVibrate && !settings.notifySound) notifyOff.setChecked(true);
		
		// Each notification listener writes all three flags together, so after any click the
		// stored combination is one of the four that the checks above recognise.
		notifyStatusBarVibrateSound.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				synchronized (MainMenu.lock) {
					SynchService.disableSave();
					settings.notifyStatusBar = true;
					settings.notifyVibrate = true;
					settings.notifySound = true;
					MainMenu.saveSettings(MainMenu.lock, getApplicationContext(), settings);
					SynchService.enableSave();
					FlurryAgent.logEvent("notifyStatusBarVibrateSound");
				}
			}
		});
		
		notifyStatusBarVibrate.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				synchronized (MainMenu.lock) {
					SynchService.disableSave();
					settings.notifyStatusBar = true;
					settings.notifyVibrate = true;
					settings.notifySound = false;
					MainMenu.saveSettings(MainMenu.lock, getApplicationContext(), settings);
					SynchService.enableSave();
					FlurryAgent.logEvent("notifyStatusBarVibrate");
				}
			}
		});
		
		notifyStatusBar.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				synchronized (MainMenu.lock) {
					SynchService.disableSave();
					settings.notifyStatusBar = true;
					settings.notifyVibrate = false;
					settings.notifySound = false;
					MainMenu.saveSettings(MainMenu.lock, getApplicationContext(), settings);
					SynchService.enableSave();
					FlurryAgent.logEvent("notifyStatusBar");
				}
			}
		});
		
		notifyOff.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				synchronized (MainMenu.lock) {
					SynchService.disableSave();
					settings.notifyStatusBar = false;
					settings.notifyVibrate = false;
					settings.notifySound = false;
					MainMenu.saveSettings(MainMenu.lock, getApplicationContext(), settings);
					SynchService.enableSave();
					FlurryAgent.logEvent("notifyOff");
				}
			}
		});
		
		RadioButton reorderOff = (RadioButton)findViewById(R.id.settings_reorder_off);
		RadioButton reorderOn = (RadioButton)findViewById(R.id.settings_reorder_on);
		// The two conditions are opposites, so exactly one of the reorder buttons starts checked.
		if (!settings.reorderWordList) reorderOff.setChecked(true);
		if (settings.reorderWordList) reorderOn.setChecked(true);
		
		// Turning reordering off is logged as "arrangeKeep" and turning it on as "arrangeMove".
		reorderOff.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				synchronized (MainMenu.lock) {
					SynchService.disableSave();
					settings.reorderWordList = false;
					MainMenu.saveSettings(MainMenu.lock, getApplicationContext(), settings);
					SynchService.enableSave();
					FlurryAgent.logEvent("arrangeKeep");
				}
			}
		});
		
		reorderOn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				synchronized (MainMenu.lock) {
					SynchService.disableSave();
					settings.reorderWordList = true;
					MainMenu.saveSettings(MainMenu.lock, getApplicationContext(), settings);
					SynchService.enableSave();
					FlurryAgent.logEvent("arrangeMove");
				}
			}
		});
		
		RadioButton lenientOff = (RadioButton)findViewById(R.id.settings_lenient_off);
		RadioButton lenientOn = (RadioButton)findViewById(R.id.settings_lenient_on);
		// The leniency buttons use the same pattern as reorder: the boolean picks which button is
		// checked, and each click stores that boolean.
		if (!settings.touchLeniency) lenientOff.setChecked(true);
		if (settings.touchLeniency) lenientOn.setChecked(true);
		
		lenientOff.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				synchronized (MainMenu.lock) {
					SynchService.disableSave();
					settings.touchLeniency = false;
					MainMenu.saveSettings(MainMenu.lock, getApplicationContext(), settings);
					SynchService.enableSave();
					FlurryAgent.logEvent("lenientOff");
				}
			}
		});
		
		lenientOn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				synchronized (MainMenu.lock) {
					SynchService.disableSave();
					settings.touchLeniency = true;
					MainMenu.saveSettings(MainMenu.lock, getApplicationContext(), settings);
					SynchService.enableSave();
					FlurryAgent.logEvent("lenientOn");
				}
			}
		});
		
		// The position of a button in this array is the value stored in skinIndex, for example
		// settings_skin_2 stores 2. Reordering the array would change which skin each button
		// selects.
		int[] skinRBs = new int[]{R.id.settings_skin_0, R.id.settings_skin_1, R.id.settings_skin_2};
		for (int i=0; i<skinRBs.length; i++) {
			RadioButton skinRB= ((RadioButton)findViewById(skinRBs[i]));
			final int skinIndex = i;
			// setChecked is called with a comparison, so every button other than the current skin
			// is explicitly unchecked.
			skinRB.setChecked(settings.skinIndex == skinIndex);
			skinRB.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					// The skin listener saves the setting but logs no analytics event.
					SynchService.disableSave();
					settings.skinIndex = skinIndex;
					MainMenu.saveSettings(MainMenu.lock, getApplicationContext(), settings);
					SynchService.enableSave();
				}
			});
		}
		
		RadioButton sfxOn = (RadioButton)findViewById(R.id.settings_sfx_on);
		RadioButton sfxOff = (RadioButton)findViewById(R.id.settings_sfx_off);
		// As with the other toggles, only one of the two sound buttons ends up checked.
		if (settings.playSfx) sfxOn.setChecked(true);
		if (!settings.playSfx) sfxOff.setChecked(true);
		
		sfxOn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				synchronized (MainMenu.lock) {
					SynchService.disableSave();
					settings.playSfx = true;
					// The sound toggle writes playMusic along with playSfx, so music always
					// follows the sound-effects choice.
					settings.playMusic = true;
					MainMenu.saveSettings(MainMenu.lock, getApplicationContext(), settings);
					SynchService.enableSave();
					FlurryAgent.logEvent("sfxOn");
				}
			}
		});
		
		sfxOff.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				synchronized (MainMenu.lock) {
					SynchService.disableSave();
					settings.playSfx = false;
					settings.playMusic = false;
					MainMenu.saveSettings(MainMenu.lock, getApplicationContext(), settings);
					SynchService.enableSave();
					FlurryAgent.logEvent("sfxOff");
				}
			}
		});
		
		// Reset keeps only local games (negative IDs) and forces a fresh server check
		Button resetButton = (Button)findViewById(R.id.button_reset);
		resetButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				synchronized (MainMenu.lock) {
					// Plays the button sound before the game list is reloaded and rewritten.
					soundManager.playSound(SoundManager.SFX_BUTTON, getApplicationContext(), settings);
					SynchService.disableSave();
					// The surviving games are copied into a new map instead of being removed from
					// the live map while its key set is iterated. For example, keys {-3, 5, -1}
					// leave a new map holding only -3 and -1.
					HashMap<Long, GameRecord> newGameList = new HashMap<Long, GameRecord>();
					// The game state is loaded fresh from storage inside the lock, so the filter
					// works on the saved copy and not on any in-memory list.
					GameState gameState = MainMenu.loadGameState(MainMenu.lock, getApplicationContext());
					Set<Long> keySet = gameState.games.keySet();
					Iterator<Long> iterator = keySet.iterator();
					while (iterator.hasNext()) {
						Long currentGID = iterator.next();
						if (currentGID < 0) {
							newGameList.put(currentGID, gameState.games.get(currentGID));
						}
					}
					// The filtered map replaces the whole games map before it is written back with
					// saveGameState.
					gameState.games = newGameList;
					MainMenu.saveGameState(MainMenu.lock, getApplicationContext(), gameState);
					// Setting lastCheck to zero makes the last server check look as old as
					// possible; the settings are then saved while saving is still disabled.
					settings.lastCheck = 0;
					MainMenu.saveSettings(MainMenu.lock, getApplicationContext(), settings);
					SynchService.enableSave();
				}
				// The reset itself always runs. Only the confirmation dialog is skipped when
				// another dialog is already showing, which prevents dialogs from stacking.
				if (!isShowingDialog) {
			    	isShowingDialog = true;
			    	String[] metaData = new String[]{
			    			getString(R.string.settings_reset_success)
				    	};
			    	// The dialog is tagged with OWNER_SETTINGS_MENU and shows the reset-success
			    	// string as its only metadata entry.
			    	gameDialog = new GameDialog(SettingsMenu.this, GameDialog.GENERIC_CONFIRM, GameDialog.OWNER_SETTINGS_MENU, metaData);
			    	gameDialog.show();
			    	// The "manualReset" event is logged only when the dialog is shown, so a reset
			    	// during an open dialog is not recorded.
			    	FlurryAgent.logEvent("manualReset");
				}
			}
		});
		
		// The account label's layout text acts as a template. Its {USERNAME}, {EMAIL} and
		// {VERSION} placeholders are replaced in order, and then the result is written back to the
		// label.
		TextView accountInfo = (TextView)findViewById(R.id.settings_account_info_label);
		String accountInfoString = accountInfo.getText().toString();
		accountInfoString = accountInfoString.replace("{USERNAME}", registrationInfo.username);
		accountInfoString = accountInfoString.replace("{EMAIL}", registrationInfo.email);
		String gameVersion = "";
		PackageInfo pinfo;
		try {
			// getPackageInfo with flags 0 reads this app's own package to get its versionName.
			pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			gameVersion = pinfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// If the package lookup fails, a localised "unknown" string is shown in place of the
			// version.
			gameVersion = getString(R.string.settings_version_unknown);
		}
		accountInfoString = accountInfoString.replace("{VERSION}", gameVersion);
		accountInfo.setText(accountInfoString);
		
		setupTitle(R.id.menu_title, R.drawable.title_settings);
		
		RelativeLayout menuRoot = ((RelativeLayout)findViewById(R.id.menu_root));
		// The background is set through setSampledBitmap instead of directly, using the
		// RelativeLayout mode.
		setSampledBitmap(menuRoot, SAMPLED_RELATIVE_LAYOUT, R.drawable.menu_bg);
		
	}
	
	@Override
	public void destroyViews() {
		// This list must match the radio buttons set up in setupViews. findViewById returns null
		// for an ID missing from the layout, and the calls below would then throw.
		int[] RBs = new int[]{R.id.settings_updates_30s, R.id.settings_updates_2m, R.id.settings_updates_5m, R.id.settings_updates_10m, R.id.settings_updates_30m, R.id.settings_updates_1h, R.id.settings_updates_6h, R.id.settings_updates_24h, R.id.settings_updates_never, R.id.settings_notifications_status_vibrate_sound, R.id.settings_notifications_status_vibrate, R.id.settings_notifications_status, R.id.settings_notifications_off, R.id.settings_reorder_on, R.id.settings_reorder_off, R.id.settings_lenient_on, R.id.settings_lenient_off, R.id.settings_skin_0, R.id.settings_skin_1, R.id.settings_skin_2, R.id.settings_sfx_on, R.id.settings_sfx_off};
		for (int i=0; i<RBs.length; i++) {
			RadioButton RB = (RadioButton)findViewById(RBs[i]);
			RB.setTypeface(null);
			RB.setText(null);
			// Removing the listeners drops the anonymous classes, which hold references to this
			// activity and its settings.
			RB.setOnClickListener(null);
		}
		
		int[] TVs = new int[]{R.id.settings_updates_info_label, R.id.settings_reorder_info_label, R.id.settings_lenient_info_label, R.id.settings_reset_info_label, R.id.settings_account_info_label, R.id.settings_updates_label, R.id.settings_notifications_label, R.id.settings_reorder_label, R.id.settings_lenient_label, R.id.settings_skin_label, R.id.settings_sfx_label, R.id.settings_reset_label, R.id.settings_account_label};
		for (int i=0; i<TVs.length; i++) {
			TextView TV = (TextView)findViewById(TVs[i]);
			TV.setTypeface(null);
			TV.setText(null);
			// Setting the background resource to 0 removes each label's background drawable.
			TV.setBackgroundResource(0);
		}
		
		int[] BTs = new int[]{R.id.button_reset};
		for (int i=0; i<BTs.length; i++) {
			Button BT = (Button)findViewById(BTs[i]);
			BT.setTypeface(null);
			BT.setText(null);
			// setCallback(null) detaches the drawable from its view before the background is
			// cleared, so the drawable no longer refers to the view. The null check covers buttons
			// with no background.
			if (BT.getBackground() != null) BT.getBackground().setCallback(null);
			BT.setBackgroundResource(0);
			BT.setOnClickListener(null);
		}
		
		RelativeLayout RL = (RelativeLayout)findViewById(R.id.menu_root);
		// The root layout's sampled background and the title image are detached and cleared the
		// same way.
		if (RL.getBackground() != null) RL.getBackground().setCallback(null);
		RL.setBackgroundResource(0);
		
		ImageView IV = (ImageView)findViewById(R.id.menu_title);
		if (IV.getDrawable() != null) IV.getDrawable().setCallback(null);
		IV.setImageResource(0);
		
		// The superclass cleanup runs last, after every view specific to this menu has been
		// released.
		super.destroyViews();
	}
	
	/**
	 * Polling intervals are in milliseconds, and UPDATE_DISABLED (-1) marks polling as off. The
	 * largest, UPDATE_24H, is 86,400,000, which still fits in int arithmetic before it is widened
	 * to long.
	 */
	public static final long UPDATE_DISABLED = -1;
	public static final long UPDATE_30S = 1000*30;
	public static final long UPDATE_2M = 1000*60*2;
	public static final long UPDATE_5M = 1000*60*5;
	public static final long UPDATE_10M = 1000*60*10;
	public static final long UPDATE_30M = 1000*60*30;
	public static final long UPDATE_1H = 1000*60*60;
	public static final long UPDATE_6H = 1000*60*60*6;
	public static final long UPDATE_24H = 1000*60*60*24;
}
