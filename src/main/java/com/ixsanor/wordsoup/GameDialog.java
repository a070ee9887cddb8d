/*
 * Shows one themed Android dialog that works as a modal loading spinner or as an OK or yes/no
 * prompt, all built from a single layout. The constructor sizes the window, registers its text and
 * button views with the owning GenericMenu, and wires the buttons for the starting type.
 * transitionDialog later switches the same window to another type: it clears the old listeners,
 * hides the spinner and wires the buttons again. Button handlers call back into the owning
 * activity through a weak reference, casting it to the class that the type or owner code implies.
 * Cancelling runs destroy and clears that owner class's static isShowingDialog flag.
 */
package com.ixsanor.wordsoup;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

public class GameDialog extends Dialog
{
	// Constants
	public final static int LOADING = 0;
	/**
	 * Type codes are matched with == only, so each must be distinct; they are, with 4, 7 and 8
	 * unused. Only GENERIC_CONFIRM has a branch in both the constructor and transitionDialog. The
	 * success, error, invite-send, RESIGNING, RESPOND_FAIL and request types are wired only in
	 * transitionDialog. LOADING and the other confirmations are wired only in the constructor.
	 */
	public final static int GENERIC_CONFIRM = 1;
	public final static int REGISTRATION_SUCCESS = 2;
	public final static int RANDOM_SUCCESS = 3;
	public final static int RESIGN_CONFIRM = 5;
	public final static int CUSTOM_SUBMIT_CONFIRM = 9;
	public final static int REPLAY_CONFIRM = 13;
	public final static int REMATCH_CONFIRM = 14;
	public final static int RESIGNING = 15;
	public final static int INVITE_ACCEPT = 16;
	public final static int RESPOND_FAIL = 17;
	public final static int SIGNIN_SUCCESS = 18;
	public final static int PLAYER_ADD_CONFIRM = 19;
	public final static int PLAYER_REMOVE_CONFIRM = 20;
	public final static int INVITE_CONFIRM_SHARE = 10;
	public final static int INVITE_CONFIRM_EMAIL = 11;
	public final static int INVITE_SUCCESS = 12;
	public final static int CATEGORY_LOAD_ERROR = 6;
	public final static int CONFIRM_FACEBOOK_LOGIN = 21;
	public final static int CONFIRM_FACEBOOK_REQUEST = 22;

	/**
	 * Owner codes are compared separately from type codes, so sharing numbers with them is
	 * harmless. The cancel listener maps each code to one activity class's static flag, and
	 * several handlers branch on the code to choose which activity to cast to.
	 */
	public final static int OWNER_REGISTRATION = 1;
	public final static int OWNER_NEW_GAME_MENU = 2;
	public final static int OWNER_GAME_DETAIL = 3;
	public final static int OWNER_LIST_BROWSER = 4;
	public final static int OWNER_CUSTOM_MENU = 5;
	public final static int OWNER_INVITE_MENU = 6;
	public final static int OWNER_GAME_RESULT = 7;
	public final static int OWNER_CHAT_MENU = 8;
	public final static int OWNER_SETTINGS_MENU = 9;
	public final static int OWNER_MAIN_MENU = 10;
	public final static int OWNER_AWARDS_MENU = 11;

	/**
	 * Milliseconds for one full 0 to 360 degree turn of the loading icon.
	 */
	public final static int LOADING_ANIMATION_DURATION = 1000;
	// End Constants

	private int type;             // Dialog type
	/**
	 * Chooses which static isShowingDialog flag onCancel resets, and which activity
	 * PLAYER_ADD_CONFIRM and INVITE_SUCCESS act on.
	 */
	private int owner;            // Owner context identifier
	/**
	 * Held weakly so an open dialog does not keep the activity reachable; every handler reads it
	 * with get() and casts the result to the activity type the dialog type expects.
	 */
	private WeakReference<Context> owner_context;

	// MetaData Information
	//
	// LOADING
	// 0: Loading Text Display
	//
	// GENERIC_CONFIRM
	// 0: Dialog Text Display
	//
	// REGISTRATION_SUCCESS
	// 0: Dialog Text Display
	//
	// RANDOM_SUCCESS
	// 0: Dialog Text Display
	//
	// RESIGN_CONFIRM
	// 0: Dialog Text Display
	//
	// CUSTOM_SUBMIT_CONFIRM
	// 0: Dialog Text Display
	//
	// REPLAY_CONFIRM
	// 0: Dialog Text Display
	//
	// REMATCH_CONFIRM
	// 0: Dialog Text Display
	//
	// RESIGNING
	// 0: Loading Text Display
	//
	// CATEGORY_LOAD_ERROR
	// 0: Dialog Text Display
	//
	// INVITE_ACCEPT
	// 0: Dialog Text Display
	//
	// RESPOND_FAIL
	// 0: Dialog Text Display
	//
	// SIGNIN_SUCCESS
	// 0: Dialog Text Display
	//
	// PLAYER_ADD_CONFIRM
	// 0: Dialog Text Display
	// 1: Player Email
	//
	// PLAYER_REMOVE_CONFIRM
	// 0: Dialog Text Display
	// 1: Player Email
	//
	// INVITE_CONFIRM_SHARE
	// 0: Dialog Text Display
	//
	// INVITE_CONFIRM_EMAIL
	// 0: Dialog Text Display
	//
	// INVITE_SUCCESS
	// 0: Dialog Text Display
	//
	// CONFIRM_FACEBOOK_LOGIN
	// 0: Dialog Text Display
	//
	// CONFIRM_FACEBOOK_REQUEST
	// 0: Dialog Text Display
	// 1: Invite Gummi
	// 2: Game Filename
	// 3: Request ID (used to delete request)
	public GameDialog(Context c, int type_in, int owner_in, final String[] metaData)
	{
        // Constructor
		//
		// type_in: dialog type
		// owner_in: type of object that instantiated dialog
		// metaData: any extra info required for dialog

		super(c, R.style.Theme_Dialog);

		// Disable Title Bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Not cancelable by default
		setCancelable(false);
		// Content is set only after requestWindowFeature, because the platform rejects window
		// features requested once content exists; every findViewById below depends on this layout.
		setContentView(R.layout.game_dialog);

		// Size Window
		DisplayMetrics displayMetrics = new DisplayMetrics();
        // Metrics come from the default display, so these are full-screen pixel counts; they are
        // converted to float only because Game.toPx takes floats.
        getWindow().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		float screenWidth = displayMetrics.widthPixels;
		float screenHeight = displayMetrics.heightPixels;
		Resources res = c.getApplicationContext().getResources();
        // The integer resources are passed through Game.toPx to get the final window size in pixels.
        int width = Game.toPx(res.getInteger(R.integer.dialog_width), Game.WIDTH, screenWidth, screenHeight);
        int height = Game.toPx(res.getInteger(R.integer.dialog_height), Game.HEIGHT, screenWidth, screenHeight);
        // Applied after setContentView, so it overrides whatever size the layout itself would give
        // the window.
        getWindow().setLayout(width,height);

		// Register Information With Menu
		int text_elements[] = new int[] {R.id.game_dialog_text, R.id.game_dialog_loading_text};
		// c must be a GenericMenu, since it is cast here and again for the window background.
		// These id lists must match the ones in destroy, which clears the same three buttons and
		// two text views.
		int button_elements[] = new int[] {R.id.game_dialog_button_ok, R.id.game_dialog_button_yes, R.id.game_dialog_button_no};
		((GenericMenu)c).setupElements((LinearLayout)findViewById(R.id.dialog_root), null, null, null, text_elements, button_elements, null, null);

		// Set Instance Variables
		this.type = type_in;
		// Stored before the cancel listener is attached, because onCancel reads owner to pick
		// which flag to reset.
		this.owner = owner_in;

		// Assign Context To Weak Reference (so it can be garbage collected)
		owner_context = new WeakReference<Context>(c);

		// Add Cancel Listener
		setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				// Cleanup runs first on every cancel path, including the back key when cancelable
				// and each handler's cancel(). It strips backgrounds, text, typefaces and
				// listeners, and nothing here rebuilds them afterwards.
				destroy();

				// Only the flag matching owner is cleared; an owner code outside 1 to 11 clears
				// none.
				if(owner == OWNER_REGISTRATION) Registration.isShowingDialog = false;
				if(owner == OWNER_NEW_GAME_MENU) NewGameMenu.isShowingDialog = false;
				if(owner == OWNER_GAME_DETAIL) GameDetail.isShowingDialog = false;
				if(owner == OWNER_LIST_BROWSER) ListBrowser.isShowingDialog = false;
				if(owner == OWNER_CUSTOM_MENU) CustomMenu.isShowingDialog = false;
				if(owner == OWNER_INVITE_MENU) InviteMenu.isShowingDialog = false;
				if(owner == OWNER_GAME_RESULT) GameResult.isShowingDialog = false;
				if(owner == OWNER_CHAT_MENU) ChatMenu.isShowingDialog = false;
				if(owner == OWNER_SETTINGS_MENU) SettingsMenu.isShowingDialog = false;
				if(owner == OWNER_MAIN_MENU) MainMenu.isShowingDialog = false;
				if(owner == OWNER_AWARDS_MENU) AwardsMenu.isShowingDialog = false;
			}
		});

		// Get Buttons
		Button button_ok = (Button)findViewById(R.id.game_dialog_button_ok);
		Button button_yes = (Button)findViewById(R.id.game_dialog_button_yes);
		// The handlers below capture these local references; transitionDialog looks the buttons up
		// again by id.
		Button button_no = (Button)findViewById(R.id.game_dialog_button_no);

		// Setup Elements Based On Type
		if(type == LOADING)
		{
			// Repeats the constructor default, so the back key cannot close the spinner; it stays
			// until transitionDialog replaces it or the dialog is dismissed.
			setCancelable(false);
			showLoading(metaData[0]);
		}

		if(type == GENERIC_CONFIRM)
		{
			// Cancelable, so the back key also reaches onCancel and its cleanup, the same as
			// pressing OK.
			setCancelable(true);
			setButtons(true);
			setDialogText(metaData[0]);

			button_ok.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					playButtonSound();
					// cancel rather than dismiss, so the OnCancelListener's cleanup and flag reset
					// run.
					cancel();
				}
			});
		}


		// Unlike the other confirmations, yes does not cancel here, so the dialog stays on screen
		// after resign() is called.
		if(type == RESIGN_CONFIRM)
		{
			setCancelable(true);
			setButtons(false);
			setDialogText(metaData[0]);

			button_yes.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					playButtonSound();
					// Requires the owning activity to be a GameDetail whatever owner code was
					// given.
					final GameDetail detail = (GameDetail)owner_context.get();
					detail.resign();
				}
			});

			button_no.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					playButtonSound();
					cancel();
				}
			});
		}

		if(type == CUSTOM_SUBMIT_CONFIRM)
		{
			setCancelable(true);
			setButtons(false);
			setDialogText(metaData[0]);

			button_yes.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					playButtonSound();
					final CustomMenu menu = (CustomMenu)owner_context.get();
					// The custom game is started before cancel, while the dialog still holds its
					// listeners.
					menu.customGame();
					cancel();
				}
			});

			button_no.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					playButtonSound();
					cancel();
				}
			});
		}

		if(type == REPLAY_CONFIRM)
		{
			setCancelable(true);
			setButtons(false);
			setDialogText(metaData[0]);

			button_yes.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					playButtonSound();
					final GameDetail detail = (GameDetail)owner_context.get();
					detail.restart();
					cancel();
				}
			});

			button_no.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					playButtonSound();
					cancel();
				}
			});
		}

		if(type == REMATCH_CONFIRM)
		{
			// Yes turns this prompt into a spinner in place, rather than closing it.
			setCancelable(true);
			setButtons(false);
			setDialogText(metaData[0]);

			button_yes.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					playButtonSound();
					// Locked while the rematch runs, so the back key cannot close the spinner that
					// follows.
					setCancelable(false);
					final GameDetail detail = (GameDetail)owner_context.get();
					detail.restart();
					// The dialog stays open as a spinner after restart() is called; it closes only
					// through a later transitionDialog or a dismissal.
					showLoading(detail.getApplicationContext().getString(R.string.detail_rematch_loading));
				}
			});

			button_no.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					playButtonSound();
					cancel();
				}
			});
		}

		if(type == INVITE_ACCEPT)
		{
			// Not cancelable even before a choice, so the user must answer; both answers swap to
			// the spinner with a text that matches the choice.
			setCancelable(false);
			setButtons(false);
			setDialogText(metaData[0]);

			button_yes.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					playButtonSound();
					setCancelable(false);
					final GameDetail detail = (GameDetail)owner_context.get();
					// true accepts the invite; the no handler below passes false.
					detail.respondToInvite(true);
					showLoading(detail.getApplicationContext().getString(R.string.detail_respond_invite_yes));
				}
			});

			button_no.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					playButtonSound();
					setCancelable(false);
					final GameDetail detail = (GameDetail)owner_context.get();
					detail.respondToInvite(false);
					showLoading(detail.getApplicationContext().getString(R.string.detail_respond_invite_no));
				}
			});
		}

		// metaData[1] is the player email given to the buddy list. The yes handler picks the
		// activity by owner code; with any owner other than InviteMenu or GameDetail it only
		// cancels.
		if(type == PLAYER_ADD_CONFIRM)
		{
			setCancelable(true);
			setButtons(false);
			setDialogText(metaData[0]);

			button_yes.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					playButtonSound();

					if(owner == OWNER_INVITE_MENU)
					{
						final InviteMenu invite = (InviteMenu)owner_context.get();
						InviteMenu.addToPlayerList(invite.playerLists.buddies, metaData[1], false);
						// The lists are saved right after the change, under the shared
						// MainMenu.lock, so the stored copy matches memory before the view
						// refreshes.
						MainMenu.savePlayerLists(MainMenu.lock, invite.getApplicationContext(), invite.playerLists);
						invite.refreshPlayerList();
					}
					else if(owner == OWNER_GAME_DETAIL)
					{
						final GameDetail detail = (GameDetail)owner_context.get();
						InviteMenu.addToPlayerList(detail.playerLists.buddies, metaData[1], false);
						MainMenu.savePlayerLists(MainMenu.lock, detail.getApplicationContext(), detail.playerLists);
						// In GameDetail the player is now a buddy, so the button that offers to
						// add them is hidden instead of a list being refreshed.
						detail.hideBuddyButton();
					}

					cancel();
				}
			});

			button_no.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					playButtonSound();
					cancel();
				}
			});
		}

		// Removal always casts the owner to InviteMenu, whatever owner code was passed.
		if(type == PLAYER_REMOVE_CONFIRM)
		{
			setCancelable(true);
			setButtons(false);
			setDialogText(metaData[0]);

			button_yes.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					playButtonSound();

					final InviteMenu invite = (InviteMenu)owner_context.get();
					// metaData[1] identifies the entry to drop from the buddy list.
					InviteMenu.removeFromPlayerList(invite.playerLists.buddies, metaData[1]);
					MainMenu.savePlayerLists(MainMenu.lock, invite.getApplicationContext(), invite.playerLists);
					invite.refreshPlayerList();

					cancel();
				}
			});

			button_no.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					playButtonSound();
					cancel();
				}
			});
		}

		if(type == CONFIRM_FACEBOOK_LOGIN)
		{
			setCancelable(true);
			setButtons(false);
			setDialogText(metaData[0]);

			button_yes.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					playButtonSound();
					final GenericMenu menu = (GenericMenu)owner_context.get();
					// Login is started before the prompt closes.
					menu.loginToFacebook();
					cancel();
				}
			});

			button_no.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					playButtonSound();
					cancel();
				}
			});
		}

		// Set Window Background
		((GenericMenu)c).setSampledBitmap(getWindow(), GenericMenu.SAMPLED_WINDOW, R.drawable.gg_popup_bg);
	}

	//
	// Other Public Methods
	//
	public void transitionDialog(int new_type, final String[] metaData)
	{
		// Get Buttons
		Button button_ok = (Button)findViewById(R.id.game_dialog_button_ok);
		Button button_yes = (Button)findViewById(R.id.game_dialog_button_yes);
		Button button_no = (Button)findViewById(R.id.game_dialog_button_no);

		// Remove ALL Click Listeners
		button_ok.setOnClickListener(null);
		// Listeners are cleared first so a button left over from the old type cannot fire its old
		// action. A type with no branch below leaves all three buttons inert, with the standard
		// pane showing.
		button_yes.setOnClickListener(null);
		button_no.setOnClickListener(null);

		// Hide Loading If It's Showing
		hideLoading();

		// Same wiring as the constructor's GENERIC_CONFIRM: OK only, cancelable, and OK cancels.
		if(new_type == GENERIC_CONFIRM)
		{
			setCancelable(true);
			setButtons(true);
			setDialogText(metaData[0]);

			button_ok.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					playButtonSound();
					cancel();
				}
			});
		}

		// Not cancelable, so OK is the only way out; it closes the dialog and then moves from
		// Registration to the main menu.
		if(new_type == REGISTRATION_SUCCESS)
		{
			setCancelable(false);
			setButtons(true);
			setDialogText(metaData[0]);

			button_ok.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					playButtonSound();
					final Registration reg = (Registration)owner_context.get();
					cancel();

					// Send User To Main Menu
					Intent intent = new Intent(reg.getApplicationContext(), MainMenu.class);
					// The new activity is started before finish(), so MainMenu takes
					// Registration's place rather than leaving an empty task.
					reg.startActivity(intent);
					reg.finish();
				}
			});
		}

		// Handled the same way as REGISTRATION_SUCCESS, with its own text.
		if(new_type == SIGNIN_SUCCESS)
		{
			setCancelable(false);
			setButtons(true);
			setDialogText(metaData[0]);

			button_ok.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					playButtonSound();
					final Registration reg = (Registration)owner_context.get();
					cancel();

					// Send User To Main Menu
					Intent intent = new Intent(reg.getApplicationContext(), MainMenu.class);
					reg.startActivity(intent);
					reg.finish();
				}
			});
		}

		// The owner must be a NewGameMenu; it is finished only after the dialog is cancelled, so
		// the dialog's cleanup runs first.
		if(new_type == RANDOM_SUCCESS)
		{
			setCancelable(false);
			setButtons(true);
			setDialogText(metaData[0]);

			// Show Ok Button, Then Finish New Game Menu
			button_ok.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Cancel Dialog
					playButtonSound();
					cancel();

					// Finish New Game Menu
					final NewGameMenu newg = (NewGameMenu)owner_context.get();
					newg.finish();
				}
			});
		}


		// The owner must be a ListBrowser. With no category data, OK closes the browser itself
		// rather than returning to it.
		if(new_type == CATEGORY_LOAD_ERROR)
		{
			setCancelable(false);
			setButtons(true);
			setDialogText(metaData[0]);

			button_ok.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					playButtonSound();
					// Cancel Dialog
					cancel();

					// Finish List Browser
					final ListBrowser browser = (ListBrowser)owner_context.get();
					browser.finish();
				}
			});
		}

		// Yes switches to the sending spinner and locks cancelling, so the dialog stays open while
		// the invite is sent.
		if(new_type == INVITE_CONFIRM_SHARE)
		{
			setCancelable(true);
			setButtons(false);
			setDialogText(metaData[0]);

			button_yes.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					playButtonSound();
					setCancelable(false);
					final InviteMenu invite = (InviteMenu)owner_context.get();
					final String loadingText = invite.getString(R.string.invite_sending);
					// Here the spinner is shown before sendInvite(); the email branch below calls
					// sendEmail() first and shows the spinner afterwards.
					showLoading(loadingText);
					invite.sendInvite();
				}
			});

			button_no.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					playButtonSound();
					cancel();
				}
			});
		}

		// Same flow as INVITE_CONFIRM_SHARE, but it sends by email.
		if(new_type == INVITE_CONFIRM_EMAIL)
		{
			setCancelable(true);
			setButtons(false);
			setDialogText(metaData[0]);

			button_yes.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					playButtonSound();
					setCancelable(false);
					final InviteMenu invite = (InviteMenu)owner_context.get();
					invite.sendEmail();
					final String loadingText = invite.getString(R.string.invite_sending);
					showLoading(loadingText);
				}
			});

			button_no.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					playButtonSound();
					cancel();
				}
			});
		}

		// OK closes both the dialog and the owning InviteMenu or GameDetail; for any other owner
		// it only closes the dialog.
		if(new_type == INVITE_SUCCESS)
		{
			setCancelable(false);
			setButtons(true);
			setDialogText(metaData[0]);

			button_ok.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					playButtonSound();
					cancel();

					if(owner == OWNER_INVITE_MENU)
					{
						final InviteMenu invite = (InviteMenu)owner_context.get();
						invite.finish();
					}

					if(owner == OWNER_GAME_DETAIL)
					{
						final GameDetail detail = (GameDetail)owner_context.get();
						detail.finish();
					}
				}
			});
		}

		// Spinner only. The buttons keep the null listeners set above, but they sit in the hidden
		// standard pane.
		if(new_type == RESIGNING)
		{
			setCancelable(false);
			showLoading(metaData[0]);
		}

		// The owner must be a GameDetail; after a failed response OK closes it rather than leaving
		// a stale screen.
		if(new_type == RESPOND_FAIL)
		{
			setCancelable(false);
			setButtons(true);
			setDialogText(metaData[0]);

			button_ok.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					playButtonSound();

					// Cancel Dialog
					cancel();

					// Finish Game Detail
					final GameDetail detail = (GameDetail)owner_context.get();
					detail.finish();
				}
			});
		}

		// metaData holds 0 as text, 1 as a numeric id, 2 as a game filename and 3 as the request
		// id. Not cancelable, so the user must choose.
		if(new_type == CONFIRM_FACEBOOK_REQUEST)
		{

			setCancelable(false);
			setButtons(false);
			setDialogText(metaData[0]);

			button_yes.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					playButtonSound();
					final MainMenu main = (MainMenu)owner_context.get();
					// metaData[1] is parsed on click; a value that is not a decimal long throws
					// NumberFormatException at that point.
					main.inviteFromFacebook(Long.valueOf(metaData[1]), metaData[2]);
					// Yes leaves the dialog open as a spinner; no removes the request and closes.
					showLoading(main.getApplicationContext().getString(R.string.detail_respond_invite_yes));
				}
			});

			button_no.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					playButtonSound();
					final MainMenu main = (MainMenu)owner_context.get();
					// metaData[3] is the request id sent for deletion before the dialog closes.
					main.deleteFacebookRequest(new String(metaData[3]));
					cancel();
				}
			});
		}

	}

	////////////////////////////////////////////////////////
	// Begin Private Methods ///////////////////////////////
	////////////////////////////////////////////////////////

	//
	// Dialog Control Methods
	//
	private void setButtons(boolean ok_only)
	{
		/*
			This function shows either ok only buttons or
			yes and no buttons.
		*/

		LinearLayout ok_container = (LinearLayout)findViewById(R.id.game_dialog_button_ok_container);
		// Both containers are always set, so exactly one button row is visible after each call.
		LinearLayout yes_no_container = (LinearLayout)findViewById(R.id.game_dialog_button_yes_no_container);

		if(ok_only)
		{
			ok_container.setVisibility(View.VISIBLE);
			yes_no_container.setVisibility(View.GONE);
		}
		else
		{
			ok_container.setVisibility(View.GONE);
			yes_no_container.setVisibility(View.VISIBLE);
		}
	}

	private void setDialogText(String text)
	{
		/*
			This function allows you to change the text
			of the message in the dialog.
		*/

		TextView message = (TextView)findViewById(R.id.game_dialog_text);
		// Sets the message TextView, game_dialog_text, which is in the standard pane. The spinner
		// label, game_dialog_loading_text, is set by showLoading instead.
		message.setText(text);
	}

	private void playButtonSound()
	{
		// Reads the owner as a GenericMenu; when it has no soundManager, the click is silent.
		GenericMenu gm = (GenericMenu)owner_context.get();
		if(gm.soundManager != null) gm.soundManager.playSound(SoundManager.SFX_BUTTON, gm.getApplicationContext(), gm.settings);
	}

	private void showLoading(String loadingText)
	{
		/*
			This function shows the loading container and
			hides the standard container.  It also starts
			the loading icon's animation.
		*/

		LinearLayout container = (LinearLayout)findViewById(R.id.game_dialog_standard_container);
		// The standard and loading panes swap visibility, so the message and buttons are hidden
		// while the spinner shows.
		LinearLayout loading_container = (LinearLayout)findViewById(R.id.game_dialog_loading_container);

		// Hide/Show Correct Panes
		container.setVisibility(View.GONE);
		loading_container.setVisibility(View.VISIBLE);

		// Assign Text
		TextView loading_text = (TextView)findViewById(R.id.game_dialog_loading_text);
		loading_text.setText(loadingText);

		// Rotate Image
		ImageView loadingIcon = (ImageView)findViewById(R.id.game_dialog_loading_icon);

		// Pivots at half the icon's own width and height, so it spins around its centre rather
		// than its corner.
		RotateAnimation rotate = new RotateAnimation(0,360,Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		rotate.setDuration(LOADING_ANIMATION_DURATION);
		rotate.setInterpolator(new LinearInterpolator());
		// Repeats with no end at a constant speed until hideLoading or destroy clears it; one turn
		// takes LOADING_ANIMATION_DURATION.
		rotate.setRepeatCount(Animation.INFINITE);

		loadingIcon.setVisibility(View.VISIBLE);
		loadingIcon.startAnimation(rotate);
	}

	private void hideLoading()
	{
		/*
			This function hides the loading container and
			shows the standard container.  It also stops
			the loading icon animation.
		*/

		// Hide And Stop Rotation
		ImageView loadingIcon = (ImageView)findViewById(R.id.game_dialog_loading_icon);
		// clearAnimation stops the spin; setAnimation(null) also drops the view's reference to the
		// animation object.
		loadingIcon.clearAnimation();
		loadingIcon.setAnimation(null);
		loadingIcon.setVisibility(View.GONE);

		LinearLayout container = (LinearLayout)findViewById(R.id.game_dialog_standard_container);
		LinearLayout loading_container = (LinearLayout)findViewById(R.id.game_dialog_loading_container);

		// Hide/Show Correct Panes
		container.setVisibility(View.VISIBLE);
		// Restores the message and buttons; it is called on every transition, even when no spinner
		// was showing.
		loading_container.setVisibility(View.GONE);
	}

	//
	// Destroy Method
	//
	private void destroy()
	{
		// Remove Background
		View layout = getWindow().getDecorView();
		// The callback is detached first, so the drawable no longer refers back to the decor view
		// once removed.
		if(layout.getBackground() != null) layout.getBackground().setCallback(null);
		layout.setBackgroundDrawable(null);
		// Both the drawable and resource setters are cleared, along with the window background
		// below, so no reference to the popup background remains.
		layout.setBackgroundResource(0);
		getWindow().setBackgroundDrawable(null);


		// Remove Button_elements
		int button_elements[] = new int[] {R.id.game_dialog_button_ok, R.id.game_dialog_button_yes, R.id.game_dialog_button_no};
		Button button = null;

		for(int i = 0; i < button_elements.length; i++)
		{
			button = (Button)findViewById(button_elements[i]);
			// Null-checked so a layout without one of these ids is skipped rather than failing.
			if(button != null)
			{
				if(button.getBackground() != null) button.getBackground().setCallback(null);
				button.setBackgroundResource(0);
				button.setText(null);
				button.setTypeface(null);
				button.setOnClickListener(null);
			}
		}


		// Remove Text Views
		int text_elements[] = new int[] {R.id.game_dialog_text, R.id.game_dialog_loading_text};
		TextView TV = null;

		for(int i = 0; i < text_elements.length; i++)
		{
			TV = (TextView)findViewById(text_elements[i]);
			if(TV != null)
			{
				TV.setTypeface(null);
				TV.setText(null);
			}
		}


		// Remove Loading Image View
		ImageView loadingIcon = (ImageView)findViewById(R.id.game_dialog_loading_icon);

		// Detaches the drawable and stops the animation before clearing the image, mirroring
		// hideLoading.
		if(loadingIcon.getDrawable() != null) loadingIcon.getDrawable().setCallback(null);
		loadingIcon.clearAnimation();
		loadingIcon.setAnimation(null);
		loadingIcon.setImageResource(0);

		// Force Garbage Collection
		System.gc();
	}
}
