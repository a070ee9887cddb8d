/*
 * Drives the Registration screen's register, sign-in, password-reset and cancel sections under
 * Robolectric. It then checks the dialogs shown, the next screen started and the RegistrationInfo
 * saved through MainMenu. open starts the screen and picks a section, register fills and submits
 * that form, and registerNewUser exposes the same path to other test classes. Tests that need an
 * existing account register one, then overwrite the phone's saved registration with a blank
 * RegistrationInfo, so the screen under test starts without a completed account while the server
 * still knows the user.
 */
package com.ixsanor.wordsoup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    /**
     * Static, so every call in the run advances it, including calls made through the throwaway
     * instances registerNewUser creates.
     */
    private static int serial = 0;

    /** A name and address no other test uses. */
    static String unique(String prefix) {
        // Appends the nanosecond clock's remainder by 100000000 and then the counter, so a time
        // part of 12345678 and counter 0 give "user123456780"; calls whose time parts match still
        // differ through the counter.
        return prefix + System.nanoTime() % 100000000 + (serial++);
    }

    /**
     * Each call starts a fresh Registration from an explicit intent, then clicks a section button;
     * click idles the main looper so the click's handlers have run before the caller types.
     */
    private Registration open(int section) {
        Registration registration = Screens.start(Registration.class,
                new Intent(RuntimeEnvironment.getApplication(), Registration.class));
        Screens.click(registration, section);
        return registration;
    }

    /**
     * Returns right after submitting, so callers must wait for the result dialog themselves while
     * the request completes.
     */
    private Registration register(String username, String email, String password) {
        Registration registration = open(R.id.button_goto_register);
        Screens.type(registration, R.id.register_username, username);
        Screens.type(registration, R.id.register_email, email);
        Screens.type(registration, R.id.register_password, password);
        Screens.click(registration, R.id.button_register_function);
        return registration;
    }

    @Test
    public void registerSavesCompletedRegistrationAndOpensMainMenu() {
        String name = unique("user");
        Registration registration = register(name, name + "@mail.example", "secret1");
        // The success dialog must be dismissed with OK before the started screen is checked.
        Screens.waitForDialog(registration, R.string.register_result_success);
        Screens.clickDialog(R.id.game_dialog_button_ok);

        assertEquals(MainMenu.class.getName(), Screens.next(registration).getComponent().getClassName());
        // A positive userId shows that the server's reply was stored, not just the typed fields.
        RegistrationInfo saved = MainMenu.loadRegistrationInfo(MainMenu.lock, registration);
        assertTrue(saved.registrationCompleted);
        assertEquals(name, saved.username);
        assertTrue(saved.userId > 0);
    }

    @Test
    public void takenUsernameAndEmailAreReported() {
        String name = unique("taken");
        registerNewUser(name);
        // Blanking the local record leaves the name and address taken on the server, so the next
        // two attempts go to the server again.
        MainMenu.saveRegistrationInfo(MainMenu.lock, RuntimeEnvironment.getApplication(), new RegistrationInfo());

        // Only the username clashes here and only the address in the next attempt, so each message
        // is tied to one field.
        Registration second = register(name, unique("other") + "@mail.example", "secret1");
        Screens.waitForDialog(second, R.string.register_result_username);
        Registration third = register(unique("other"), name + "@mail.example", "secret1");
        Screens.waitForDialog(third, R.string.register_result_email);
        assertFalse(MainMenu.loadRegistrationInfo(MainMenu.lock, third).registrationCompleted);
    }

    /** Registers a new user through the screen; the registration file then holds it. */
    static void registerNewUser(String name) {
        // A new instance gives static callers the private register helper.
        Registration registration = new RegistrationTest().register(name, name + "@mail.example", "secret1");
        Screens.waitForDialog(registration, R.string.register_result_success);
    }

    @Test
    public void signInChecksThePasswordAndStoresTheServersAccount() {
        String name = unique("signer");
        registerNewUser(name);
        RegistrationInfo registered = MainMenu.loadRegistrationInfo(MainMenu.lock, RuntimeEnvironment.getApplication());
        // Stores 42 for the account on the server; the sign-in at the end must bring that back as
        // the local coin balance. Only the first five characters of the reply are compared.
        assertEquals("GG_OK", GummiNetwork.backup(registered.userId, 42).substring(0, 5));
        MainMenu.saveRegistrationInfo(MainMenu.lock, RuntimeEnvironment.getApplication(), new RegistrationInfo());

        // The wrong password uses its own screen, so the correct sign-in starts on an activity not
        // already showing the failure dialog.
        Registration wrong = open(R.id.button_goto_signin);
        Screens.type(wrong, R.id.register_email, name + "@mail.example");
        Screens.type(wrong, R.id.register_password, "wrong11");
        Screens.click(wrong, R.id.button_register_function);
        Screens.waitForDialog(wrong, R.string.signin_result_fail);

        Registration right = open(R.id.button_goto_signin);
        Screens.type(right, R.id.register_email, name + "@mail.example");
        Screens.type(right, R.id.register_password, "secret1");
        Screens.click(right, R.id.button_register_function);
        Screens.waitForDialog(right, R.string.signin_result_success);
        Screens.clickDialog(R.id.game_dialog_button_ok);

        assertEquals(MainMenu.class.getName(), Screens.next(right).getComponent().getClassName());
        RegistrationInfo signedIn = MainMenu.loadRegistrationInfo(MainMenu.lock, right);
        assertTrue(signedIn.registrationCompleted);
        // Signing in must restore the user id assigned at registration.
        assertEquals(registered.userId, signedIn.userId);
        assertEquals(42, MainMenu.loadSettings(MainMenu.lock, right).coinBalance);
    }

    @Test
    public void badEmailIsRefusedBeforeAnyRequest() {
        // The screen's own check refuses the address, so the dialog is already up once click has
        // idled the looper and no waiting is needed.
        Registration registration = register(unique("user"), "not-an-address", "secret1");
        assertEquals(registration.getString(R.string.input_error_email_text), Screens.dialogText());
        assertFalse(MainMenu.loadRegistrationInfo(MainMenu.lock, registration).registrationSubmitted);
    }

    @Test
    public void resetAnswersForKnownAndUnknownAddresses() {
        String name = unique("forgot");
        registerNewUser(name);
        MainMenu.saveRegistrationInfo(MainMenu.lock, RuntimeEnvironment.getApplication(), new RegistrationInfo());

        // One address was registered and one never was, so the two results differ only in whether
        // the server knows the address.
        Registration known = open(R.id.button_goto_password);
        Screens.type(known, R.id.register_email, name + "@mail.example");
        Screens.click(known, R.id.button_register_function);
        Screens.waitForDialog(known, R.string.password_result_success);

        Registration unknown = open(R.id.button_goto_password);
        Screens.type(unknown, R.id.register_email, unique("nobody") + "@mail.example");
        Screens.click(unknown, R.id.button_register_function);
        Screens.waitForDialog(unknown, R.string.password_result_fail);
    }

    @Test
    public void cancelReturnsToTheSectionButtons() {
        Registration registration = open(R.id.button_goto_signin);
        Screens.click(registration, R.id.button_cancel);
        assertEquals(android.view.View.VISIBLE, registration.findViewById(R.id.button_goto_container).getVisibility());
        assertEquals(android.view.View.GONE, registration.findViewById(R.id.register_input_container).getVisibility());
        assertNull(Screens.next(registration));
    }

    @Test
    public void submittedButUnacknowledgedRegistrationReopensForTheRetryOnly() {
        // The record is marked submitted but not completed, and the screen opens on it with no
        // section click.
        RegistrationInfo submitted = new RegistrationInfo();
        submitted.username = "pending1";
        submitted.email = "pending1@mail.example";
        submitted.password = "secret1";
        submitted.registrationSubmitted = true;
        MainMenu.saveRegistrationInfo(MainMenu.lock, RuntimeEnvironment.getApplication(), submitted);

        Registration registration = Screens.start(Registration.class,
                new Intent(RuntimeEnvironment.getApplication(), Registration.class));
        // The form shows at once with the saved name locked and cancel disabled, so the only
        // action left is to resend the same registration.
        assertEquals(android.view.View.VISIBLE, registration.findViewById(R.id.register_input_container).getVisibility());
        assertEquals("pending1", ((android.widget.TextView) registration.findViewById(R.id.register_username)).getText().toString());
        assertFalse(registration.findViewById(R.id.register_username).isEnabled());
        assertFalse(registration.findViewById(R.id.button_cancel).isEnabled());
        assertTrue(registration.findViewById(R.id.button_register_function).isEnabled());
    }
}
