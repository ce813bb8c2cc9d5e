/*
 * Drives the account screens through Robolectric against the server, typing into their fields and
 * pressing their buttons. Results are read from the next started activity or from the latest
 * toast. Both helpers poll, because the screens answer after a server round trip, so each test
 * resets ShadowToast before an action whose message it waits for. The last test logs a session out
 * on the server side and traps the app's process exit with a temporary SecurityManager.
 */
package com.selmetec.mookieapp.ui.intro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.Preference;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import com.selmetec.mookieapp.MookieApp;
import com.selmetec.mookieapp.MookieTestBase;
import com.selmetec.mookieapp.R;
import com.selmetec.mookieapp.util.PreferencesBox;
import com.jakewharton.processphoenix.ProcessPhoenix;
import com.selmetec.mookieapp.ui.main.Main2Activity;
import com.selmetec.mookieapp.ui.profile.ProfileActivity;
import com.selmetec.mookieapp.ui.settings.SettingsFragment;

import java.net.URL;
import java.security.Permission;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Sign up, log in, reset password, log out, from their screens. */
public class AccountTest extends MookieTestBase {
    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * Fills the signup form with a fixed name and presses the button. The result is left to the
     * caller, which waits for a toast or a started activity.
     */
    private static Activity signUp(String email, String password) {
        Activity a = Robolectric.setupActivity(Signup2Activity.class);
        type(a, R.id.editSignupEmail, email);
        type(a, R.id.editSignupPassword, password);
        type(a, R.id.editSignupName, "Anna");
        a.findViewById(R.id.layoutSignupBtn).performClick();
        return a;
    }

    private static void waitForStart(Class<?> cls) {
        // A one-slot array holds the intent, since the lambda cannot assign a local. Polling stops
        // at the first started activity, whose class must then match.
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = nextStarted()) != null);
        assertEquals(cls.getName(), next[0].getComponent().getClassName());
    }

    private static String waitForToast() {
        // Polls because the toast appears after the server answers. A toast left from an earlier
        // action would end the wait at once.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void signUpOpensTheMainScreenWithTheUsersProfile() {
        // The address must be unused on the server for this signup to succeed, hence newEmail.
        String email = newEmail("anna");
        signUp(email, "secret123");
        waitForStart(Main2Activity.class);
        assertEquals(email, MookieApp.model().getUser().getEmail());
        assertNotNull(MookieApp.model().getUser().getUserProfile());
        // Building the main screen checks that it starts with the new user's session without
        // throwing.
        Robolectric.setupActivity(Main2Activity.class);
    }

    @Test
    public void signUpErrorsShowTheirMessages() {
        String email = newEmail("taken");
        signUp(email, "secret123");
        waitForStart(Main2Activity.class);
        // Once logged out, the second signup with the same address meets the taken-address error.
        MookieApp.api().userLogout();
        // Cleared so that waitForToast waits for this attempt's message, not the previous one.
        ShadowToast.reset();
        signUp(email, "secret123");
        assertEquals(MookieApp.get().getString(R.string.signup_fail_username_or_email_taken), waitForToast());
        ShadowToast.reset();
        signUp(newEmail("short"), "abc");
        assertEquals(MookieApp.get().getString(R.string.signup_fail_password_too_short), waitForToast());
        ShadowToast.reset();
        signUp("no-at-sign", "secret123");
        assertEquals(MookieApp.get().getString(R.string.signup_fail_invalid_email), waitForToast());
    }

    @Test
    public void logInOpensTheMainScreenAndAWrongPasswordShowsAMessage() throws Exception {
        String email = newEmail("bob");
        // The account is made through the API and then logged out, so only the login screen can
        // open the session.
        MookieApp.api().userSignup(email, "secret123", "Bob");
        MookieApp.api().userLogout();

        Activity a = Robolectric.setupActivity(Login2Activity.class);
        type(a, R.id.editLoginEmail, email);
        type(a, R.id.editLoginPassword, "wrong-password");
        a.findViewById(R.id.layoutLoginBtn).performClick();
        assertEquals(MookieApp.get().getString(R.string.login_fail_credentials), waitForToast());
        // A refused login leaves no session behind.
        assertFalse(MookieApp.api().userIsLogged());

        // The same screen is reused, and only the password changes.
        type(a, R.id.editLoginPassword, "secret123");
        a.findViewById(R.id.layoutLoginBtn).performClick();
        waitForStart(Main2Activity.class);
        assertEquals("Bob", MookieApp.model().getUser().getUserProfile().getDisplayName());
    }

    @Test
    public void resetPasswordConfirmsAndCloses() throws Exception {
        String email = newEmail("carl");
        MookieApp.api().userSignup(email, "secret123", "Carl");
        MookieApp.api().userLogout();
        Activity a = Robolectric.setupActivity(ResetPassword2Activity.class);
        // the server knows no account for this email: the screen does not say it was sent, and stays
        type(a, R.id.editResetPasswordEmail, newEmail("nobody"));
        a.findViewById(R.id.layoutResetPasswordBtn).performClick();
        // Some toast does appear, but it is not the sent message, and the screen stays open for
        // another try.
        assertNotEquals(MookieApp.get().getString(R.string.reset_password_email_sent), waitForToast());
        assertFalse(a.isFinishing());

        ShadowToast.reset();
        type(a, R.id.editResetPasswordEmail, email);
        a.findViewById(R.id.layoutResetPasswordBtn).performClick();
        assertEquals(MookieApp.get().getString(R.string.reset_password_email_sent), waitForToast());
        assertTrue(a.isFinishing());
    }

    @Test
    public void logOutFromSettingsGoesBackToTheIntro() throws Exception {
        loginWithDog("Fido");
        Main2Activity main = Robolectric.setupActivity(Main2Activity.class);
        // The drawer handler is called directly. idle lets the fragment transaction it starts
        // complete before the fragment is looked up.
        main.onClickEvent(main.findViewById(R.id.layoutMainMenuDrawerSettingsBtn));
        idle();
        SettingsFragment settings = (SettingsFragment) main.getFragmentManager().findFragmentById(R.id.container);
        Preference logout = settings.findPreference("prefAccountResetLogout");
        // The preference's listener is invoked directly. It asks for confirmation in an
        // AlertDialog, and the dialog's positive button confirms.
        logout.getOnPreferenceClickListener().onPreferenceClick(logout);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForStart(Intro3Activity.class);
        assertFalse(MookieApp.api().userIsLogged());
        // Logging out also clears the model's user.
        assertEquals(null, MookieApp.model().getUser());
    }

    @Test
    public void anInvalidSessionLogsOutAndRestartsIntoTheLogin() throws Exception {
        loginWithDog("Max");
        // The saved server token is read from preferences and sent to the server's logout action,
        // so the app still holds a token the server no longer accepts.
        String token = new PreferencesBox(MookieApp.get()).getString("currentServerToken", null);
        new URL(System.getProperty("mookie.server") + "/v/gate.php?action=logout&serverToken=" + token).openStream().close();

        Intent edit = new Intent(MookieApp.get(), ProfileActivity.class);
        edit.putExtra("userProfile", MookieApp.model().getUser().getUserProfile());
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, edit).setup().get();
        // Saving the profile makes a server call with that token, and its failure leads the app to
        // log out and restart.
        shadowOf(profile).clickMenuItem(R.id.action_profile_save);
        // The app restarts its process after logging out; the host's exit is caught here.
        SecurityManager host = System.getSecurityManager();
        // Every permission check passes and only exit is refused, which turns the restart's exit
        // into an exception here.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("process restart");
            }
        });
        try {
            // The condition never holds, so the expected way out of this wait is the
            // SecurityException from checkExit.
            waitFor(() -> false);
        } catch (SecurityException restarted) {
            assertFalse(MookieApp.api().userIsLogged());
            // The restart goes through ProcessPhoenix, which shows up as the started activity.
            waitForStart(ProcessPhoenix.class);
            return;
        } finally {
            // The host's manager is put back whatever happens, so later tests can exit normally.
            System.setSecurityManager(host);
        }
        // Reached only if the wait ended without an exit.
        fail("no restart");
    }
}
