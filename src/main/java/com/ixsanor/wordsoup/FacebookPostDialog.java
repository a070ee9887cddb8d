/*
 * Shows a fixed-size dialog, opened from GameDetail, for posting a game to Facebook. It sizes
 * itself from resource integers and the screen, styles its views through the owning GenericMenu,
 * and fills the name and caption from the GameDetail. The post button stores the typed description
 * and calls publishStory. Cancelling the dialog runs destroy, which strips drawables, text, fonts
 * and listeners from its views.
 */
package com.ixsanor.wordsoup;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

public class FacebookPostDialog extends Dialog {
	/**
	 * Held weakly so the dialog does not keep the activity alive; it is read back only to play the
	 * button sound.
	 */
	private WeakReference<Context> contextReference;

	public FacebookPostDialog(Context context) {
		super(context, R.style.Theme_Dialog);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setCancelable(true);
		setContentView(R.layout.facebook_post_dialog);

		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindow().getWindowManager().getDefaultDisplay()
				.getMetrics(displayMetrics);

		float screenWidth = displayMetrics.widthPixels;
		float screenHeight = displayMetrics.heightPixels;

		Resources resources = context.getApplicationContext().getResources();
		// Width and height come from integer resources converted by Game.toPx against the real
		// screen size, then fixed on the window.
		int width = Game
				.toPx(resources.getInteger(R.integer.facebook_post_dialog_width),
						Game.WIDTH, screenWidth, screenHeight);
		int height = Game.toPx(
				resources.getInteger(R.integer.facebook_post_dialog_height), Game.HEIGHT,
				screenWidth, screenHeight);

		getWindow().setLayout(width, height);

		int[] labels = { R.id.facebook_dialog_post_name,
				R.id.facebook_dialog_post_caption };
		int[] buttons = { R.id.facebook_dialog_button_post };
		// The context must be a GameDetail that is also a GenericMenu, or these casts throw
		// ClassCastException.
		GenericMenu genericMenu = (GenericMenu) context;
		genericMenu.setupElements((LinearLayout) findViewById(R.id.dialog_root),
				null, null, null, labels, buttons, null, null);
		genericMenu
				.setupFacebookDialog((LinearLayout) findViewById(R.id.facebook_dialog_post_container));

		final GameDetail gameDetail = (GameDetail) context;
		contextReference = new WeakReference<Context>(context);

		setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				destroy();
			}
		});

		TextView postName = (TextView) findViewById(R.id.facebook_dialog_post_name);
		postName.setText(gameDetail.facebookPostName);

		TextView postCaption = (TextView) findViewById(R.id.facebook_dialog_post_caption);
		postCaption.setText(gameDetail.facebookPostCaption);

		Button postButton = (Button) findViewById(R.id.facebook_dialog_button_post);
		postButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String postDescription = getPostDescription();
				// A blank or whitespace-only entry falls back to the GameDetail's default
				// description.
				gameDetail.facebookPostDescription = postDescription
						.equalsIgnoreCase("") ? gameDetail.facebookPostDescriptionDefault
						: postDescription;
				playButtonSound();
				gameDetail.publishStory(false);
			}
		});

		((GenericMenu) context).setSampledBitmap(getWindow(), GenericMenu.SAMPLED_WINDOW,
				R.drawable.gg_fb_bg);
	}

	private String getPostDescription() {
		EditText description = (EditText) findViewById(R.id.facebook_dialog_post_description);
		return description.getText().toString().trim();
	}

	private void playButtonSound() {
		GenericMenu genericMenu = (GenericMenu) contextReference.get();
		// Plays the sound only when the activity has a sound manager.
		if (genericMenu.soundManager != null) {
			genericMenu.soundManager.playSound(SoundManager.SFX_BUTTON,
					genericMenu.getApplicationContext(), genericMenu.settings);
		}
	}

	/**
	 * Runs only on cancel: clears the window background and each view's drawables, text, fonts and
	 * listeners, skipping views that are not found, then requests garbage collection.
	 */
	private void destroy() {
		View dialogWindow = getWindow().getDecorView();
		if (dialogWindow.getBackground() != null) {
			dialogWindow.getBackground().setCallback(null);
		}
		dialogWindow.setBackgroundResource(0);
		getWindow().setBackgroundDrawable(null);

		int[] buttons = { R.id.facebook_dialog_button_post };
		for (int i = 0; i < buttons.length; i++) {
			Button button = (Button) findViewById(buttons[i]);
			if (button != null) {
				if (button.getBackground() != null) {
					button.getBackground().setCallback(null);
				}
				button.setBackgroundResource(0);
				button.setText(null);
				button.setTypeface(null);
				button.setOnClickListener(null);
			}
		}

		int[] TVs = { R.id.facebook_dialog_post_name,
				R.id.facebook_dialog_post_caption };
		for (int i = 0; i < TVs.length; i++) {
			TextView TV = (TextView) findViewById(TVs[i]);
			if (TV != null) {
				TV.setTypeface(null);
				TV.setText(null);
			}
		}

		int[] ETs = { R.id.facebook_dialog_post_description };
		for (int i = 0; i < ETs.length; i++) {
			EditText ET = (EditText) findViewById(ETs[i]);
			if (ET != null) {
				ET.setTypeface(null);
				ET.setText(null);
			}
		}

		System.gc();
	}
}
