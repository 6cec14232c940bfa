/*
 * Robolectric tests of the account flows, driven through the app's own screens: registration,
 * sign-in, password reset, password change, reading the saved account at start, and sign-out. Each
 * test uses a fresh address from email(), so accounts left in the shared server by other tests
 * never collide. Every UI step is followed by idle(), so toasts, dialogs and server replies are in
 * place before the asserts read them.
 */
package com.velvirex.net;

import android.app.AlertDialog;
import android.view.View;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountTest extends AppHost {
    @Test
    public void createAccountRefusesEmptyFieldsAndAUsedEmail() {
        String email = email();
        Authenticate auth = authenticate(false);
        type(auth.getWindow().getDecorView(), R.id.editTextEmail, email);
        type(auth.getWindow().getDecorView(), R.id.editTextPassword, "secret");
        // Email and password are filled but the names are not, so the first failing check is the
        // first name; the toasts show the order: first name, then last name.
        auth.findViewById(R.id.buttonSave).performClick();
        assertEquals("First name required", toast());
        type(auth.getWindow().getDecorView(), R.id.editTextFirstName, "Ann");
        auth.findViewById(R.id.buttonSave).performClick();
        assertEquals("Last name required", toast());
        type(auth.getWindow().getDecorView(), R.id.editTextLastName, "Lee");
        auth.findViewById(R.id.buttonSave).performClick();
        // Lets the registration result reach the main looper before signedIn checks that
        // Authenticate finished.
        idle();
        signedIn(auth);
        assertEquals("Ann", server.account(email).path("profile").path("firstName").asText());
        assertEquals(email, global.getCurrentUser().account.profile.email);

        global.SignOut();
        // A second registration with the same email but new names and password must fail and leave
        // Authenticate open.
        auth = authenticate(false);
        type(auth.getWindow().getDecorView(), R.id.editTextFirstName, "Bo");
        type(auth.getWindow().getDecorView(), R.id.editTextLastName, "Ng");
        type(auth.getWindow().getDecorView(), R.id.editTextEmail, email);
        type(auth.getWindow().getDecorView(), R.id.editTextPassword, "other-pw");
        auth.findViewById(R.id.buttonSave).performClick();
        idle();
        assertTrue(toast().startsWith("Registration failed"));
        // Checks that the password never appears in any request URL the server recorded.
        assertTrue(server.urls.stream().noneMatch(url -> url.contains("other-pw")));
        assertFalse(auth.isFinishing());
    }

    @Test
    public void signInRefusesAWrongPassword() {
        String email = email();
        signUp(email);
        global.SignOut();
        Authenticate auth = authenticate(true);
        // The sign-in form has no name fields, so this lookup returns null.
        assertNull(auth.findViewById(R.id.editTextFirstName));
        auth.findViewById(R.id.buttonSave).performClick();
        assertEquals("Email address required", toast());
        type(auth.getWindow().getDecorView(), R.id.editTextEmail, email);
        auth.findViewById(R.id.buttonSave).performClick();
        assertEquals("Password required", toast());
        type(auth.getWindow().getDecorView(), R.id.editTextPassword, "wrong");
        auth.findViewById(R.id.buttonSave).performClick();
        idle();
        assertTrue(toast().startsWith("Sign in failed"));
        type(auth.getWindow().getDecorView(), R.id.editTextPassword, "secret");
        auth.findViewById(R.id.buttonSave).performClick();
        idle();
        signedIn(auth);
        assertEquals("Lee", global.getCurrentUser().account.profile.lastName);
    }

    @Test
    public void forgotPasswordMailsANewOneAndRefusesMistakes() {
        String email = email();
        signUp(email);
        global.SignOut();
        Authenticate auth = authenticate(true);
        auth.findViewById(R.id.authenticateForgotPassword).performClick();
        idle();
        // The latest AlertDialog is the reset dialog the link just opened.
        AlertDialog reset = dialog();
        press(reset, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Enter your login email address", toast());
        type(reset.getWindow().getDecorView(), R.id.forgotPasswordEmail, "nobody@example.com");
        press(reset, AlertDialog.BUTTON_POSITIVE);
        assertEquals("No account uses this email", toast());
        // With refusing set, the server sends no reply; the app reports an invalid response and
        // keeps the dialog and its input visible for a retry.
        server.refusing = true; // no reply
        press(reset, AlertDialog.BUTTON_POSITIVE);
        server.refusing = false;
        assertEquals("Invalid response from server", toast());
        assertTrue(reset.isShowing());
        assertEquals(View.VISIBLE, reset.findViewById(R.id.forgotPasswordWrap).getVisibility());
        type(reset.getWindow().getDecorView(), R.id.forgotPasswordEmail, email);
        press(reset, AlertDialog.BUTTON_POSITIVE);
        assertEquals("New password has has been emailed to you", toast());
        assertFalse(reset.isShowing());
        assertNotNull(server.mailed.get(email));
    }

    @Test
    public void changePasswordChecksOldPasswordAndConfirmation() {
        String email = email();
        signUp(email);
        launch();
        AlertDialog change = changePassword();
        View form = change.getWindow().getDecorView();
        // An account with a password shows the old-password field.
        assertEquals(View.VISIBLE, form.findViewById(R.id.changePasswordOldWrap).getVisibility());
        press(change, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Enter your old password", toast());
        type(form, R.id.changePasswordOld, "wrong");
        press(change, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Enter new password", toast());
        type(form, R.id.changePasswordNew, "better");
        type(form, R.id.changePasswordConfirm, "bettr");
        press(change, AlertDialog.BUTTON_POSITIVE);
        assertEquals("New password and confirmation do not match", toast());
        type(form, R.id.changePasswordConfirm, "better");
        press(change, AlertDialog.BUTTON_POSITIVE);
        // The local checks pass in order (old password present, new one present, confirmation
        // equal); only then does the server reject the wrong old password, and the fields stay
        // visible.
        assertEquals("The old password is wrong", toast());
        assertEquals(View.VISIBLE, form.findViewById(R.id.changePasswordFields).getVisibility());
        type(form, R.id.changePasswordOld, "secret");
        press(change, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Password changed successfully", toast());
        assertFalse(change.isShowing());
        // Signing in with the new password proves the change reached the server; the callback
        // asserts ok, with the reply as its message.
        global.GetApi().Login((ok, data) -> assertTrue(data, ok), email, "better");
        idle();
        assertTrue(server.urls.stream().noneMatch(url -> url.contains("better"))); // sent in the body

        // An account made by a provider's sign-in has no old password to give.
        global.SignOut();
        Authenticate auth = authenticate(false);
        auth.findViewById(R.id.authBtnFacebook).performClick();
        idle();
        signedIn(auth);
        change = changePassword();
        form = change.getWindow().getDecorView();
        // That account has no old password, so only the new password and its confirmation are
        // asked for.
        assertEquals(View.GONE, form.findViewById(R.id.changePasswordOldWrap).getVisibility());
        type(form, R.id.changePasswordNew, "fresh");
        type(form, R.id.changePasswordConfirm, "fresh");
        server.refusing = true; // no reply: the form comes back
        press(change, AlertDialog.BUTTON_POSITIVE);
        server.refusing = false;
        assertEquals("Invalid response from server", toast());
        assertEquals(View.VISIBLE, form.findViewById(R.id.changePasswordFields).getVisibility());
        // The typed values survived the failed reply, so pressing again succeeds once the server
        // answers.
        press(change, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Password changed successfully", toast());
    }

    @Test
    public void savedAccountIsReadWholeAtTheNextStart() throws Exception {
        // A two-byte letter that straddles the first 1024 bytes read
        String before = "{\"profile\":{\"email\":\"ann@example.com\",\"company\":\"";
        String after = "\",\"firstName\":\"Zo";
        // Before, the A padding and after add up to exactly 1023 single-byte characters, so the
        // two UTF-8 bytes of ë fall at bytes 1023 and 1024, one on each side of the first
        // 1024-byte read.
        String saved = before + "A".repeat(1023 - before.length() - after.length()) + after + "ë\"}}";
        // Written to account.json in the app's files directory before launch, so the start reads
        // this file rather than a fresh sign-up.
        java.nio.file.Files.write(new java.io.File(global.getFilesDir(), "account.json").toPath(), saved.getBytes("UTF-8"));
        launch();
        assertEquals("Zoë", global.getCurrentUser().account.profile.firstName);
    }

    AlertDialog changePassword() {
        // Drawer row 3 is Profile, whose change-password button opens the dialog returned here.
        drawerRow(3);
        shown(Profile.class).getView().findViewById(R.id.profileChangePassword).performClick();
        idle();
        return dialog();
    }

    @Test
    public void signOutEmptiesTheAccountAndAsksToSignInAgain() {
        signUp(email());
        launch();
        // A signed-in start shows no prompt.
        assertNull(dialog());
        drawerRow(3);
        shown(Profile.class);
        // Menu item 0 on Profile signs out; Dashboard then goes back to Appointments and shows the
        // signed-out prompt.
        menu(0);
        assertFalse(global.getCurrentUser().LoggedIn());
        assertTrue(dashboard.selectedFragment instanceof Appointments);
        assertEquals("Setup your profile or sign in!", shadowOf(dialog()).getMessage().toString());
    }
}
