package com.ixsanor.wordsoup;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Test helpers that drive the app's screens as a person would. */
final class Screens {

    private Screens() {}

    /** Runs the main looper until the condition holds, while the app's own threads work. */
    static void waitFor(BooleanSupplier condition) {
        // Gives up after 15 seconds. Each pass runs what is queued on the main looper, then sleeps
        // 20 ms so the app's threads can progress.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        // The message carries the dialog on screen, or null if none is showing.
        fail("timed out; dialog: " + dialogText());
    }

    /** The text of the newest GameDialog once it shows the given text. */
    static void waitForDialog(Activity activity, int textId) {
        waitForDialog(activity.getString(textId));
    }

    static void waitForDialog(String text) {
        waitFor(() -> text.equals(dialogText()));
    }

    static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog may already be dismissed, and only a showing one counts.
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        return ((TextView) dialog.findViewById(R.id.game_dialog_text)).getText().toString();
    }

    static void clickDialog(int buttonId) {
        ShadowDialog.getLatestDialog().findViewById(buttonId).performClick();
        // Idling after the click runs what the click posted before the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next screen the activity started, or null. */
    static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Registers a player on the stand-in server as the app does and, when save is set, stores it
     * as this phone's completed registration.
     */
    static RegistrationInfo player(String name, boolean save) {
        RegistrationInfo info = new RegistrationInfo();
        // Expects three fields: index 1 is the new user id, and index 2 the ack value that
        // confirms the registration.
        String[] reply = GummiNetwork.parseResult(GummiNetwork.register(name, name + "@mail.example", "secret1"), 3);
        info.userId = Long.parseLong(reply[1]);
        info.ack = Integer.parseInt(reply[2]);
        // Confirms the registration on the server, as the app does after its reply.
        GummiNetwork.registerAck(info.userId, info.ack);
        info.username = name;
        info.email = name + "@mail.example";
        info.password = "secret1";
        info.registrationSubmitted = true;
        info.registrationCompleted = true;
        if (save) {
            MainMenu.saveRegistrationInfo(MainMenu.lock, RuntimeEnvironment.getApplication(), info);
        }
        return info;
    }

    static <T extends Activity> T start(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }
}
