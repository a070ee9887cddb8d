/*
 * Checks that launching the app with nothing saved sends a new user from MainMenu straight to
 * Registration, which opens on its section prompt.
 */
package com.ixsanor.wordsoup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void newUserLandsOnRegistration() {
        android.content.Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertNotNull(launch);
        // MainMenu is built from the launcher intent itself. With no registration saved, the next
        // screen it starts must be Registration.
        MainMenu menu = Robolectric.buildActivity(MainMenu.class, launch).setup().get();

        Intent next = shadowOf(menu).getNextStartedActivity();
        assertEquals(Registration.class.getName(), next.getComponent().getClassName());
        // Registration is started from MainMenu's own intent, so any extras it carries reach the
        // screen.
        Registration registration = Robolectric.buildActivity(Registration.class, next).setup().get();
        assertEquals(context.getString(R.string.register_prompt_goto),
                ((TextView) registration.findViewById(R.id.register_prompt)).getText().toString());
    }
}
