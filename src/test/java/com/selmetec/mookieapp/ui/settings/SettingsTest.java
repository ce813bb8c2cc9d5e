/*
 * Tests the settings list opened from the main screen's drawer, going by the preference keys in
 * it. entry looks an item up by key, and startAcraAfresh reinitialises ACRA so its debug report
 * goes out from this test's app. The tests cover version and password-reset entries, a debug
 * report reaching the test report server, log-out with its confirm dialog, and the version entry's
 * fallbacks when no app can open the store link.
 */
package com.selmetec.mookieapp.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.Preference;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;

import com.selmetec.mookieapp.MookieApp;
import com.selmetec.mookieapp.MookieTestBase;
import com.selmetec.mookieapp.R;
import com.selmetec.mookieapp.model.data.User;
import com.selmetec.mookieapp.ui.intro.Intro3Activity;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

import org.acra.ACRA;
import org.acra.sender.SenderService;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The settings, shown over the main screen from its drawer. */
public class SettingsTest extends MookieTestBase {

    /**
     * Scans the adapter in order for a Preference with this key, skipping items that are not
     * Preferences, and returns null when none matches.
     */
    private static Preference entry(ListView list, String key) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                return (Preference) item;
            }
        }
        return null;
    }

    // ACRA keeps the first app of this JVM in statics: start it again for this one, as a new process would
    private static void startAcraAfresh() throws Exception {
        // Sets ACRA's static mApplication field to null, then calls MookieApp's private initAcra
        // through reflection on the current app.
        Field app = ACRA.class.getDeclaredField("mApplication");
        app.setAccessible(true);
        app.set(null, null);
        Method init = MookieApp.class.getDeclaredMethod("initAcra");
        init.setAccessible(true);
        init.invoke(MookieApp.get());
    }

    @Test
    public void theDrawerOpensTheSettings() throws Exception {
        User user = loginWithDog("Setty");
        ListView list = openSettings();
        // The list's context is the main activity, which is used for its views, strings and
        // finishing state.
        Activity main = (Activity) list.getContext();
        assertEquals(View.VISIBLE, main.findViewById(R.id.container).getVisibility());
        // The version entry's title and the reset entry's summary, which names the user's email,
        // are read off the list.
        assertEquals("Version 1.0", entry(list, "prefAboutVersion").getTitle());
        assertEquals("Send password reset link to " + user.getEmail(), entry(list, "prefAccountResetPassword").getSummary());

        clickPreference(list, "prefAboutVersion");
        // Tapping the version entry starts a market: link to the app's store page.
        assertEquals("market://details?id=com.selmetec.mookieapp", nextStarted().getDataString());

        clickPreference(list, "prefAccountResetPassword");
        // A password reset only shows a toast with the sent message; no screen is started.
        assertEquals(main.getString(R.string.reset_password_email_sent), ShadowToast.getTextOfLatestToast());

        // an extra-large tablet gets the same list
        RuntimeEnvironment.setQualifiers("+xlarge");
        // With the xlarge qualifier set, the reopened settings still contain the log-out entry.
        assertNotNull(entry(openSettings(), "prefAccountResetLogout"));
    }

    @Test
    public void theDebugReportReachesTheCrashReportServer() throws Exception {
        loginWithDog("Acra");
        ListView list = openSettings();
        // ACRA must be reset before the tap, or the report would be tied to an earlier app of this
        // JVM.
        startAcraAfresh();
        // The report count is taken first, so only a report added by this tap is read.
        int before = server.reports.size();
        clickPreference(list, "prefAccountDebug");
        assertEquals("Anonymous debug information sent. Thank you!", ShadowToast.getTextOfLatestToast());

        // the host runs the sender service ACRA asked for
        Intent send = shadowOf(MookieApp.get()).getNextStartedService();
        assertEquals(SenderService.class.getName(), send.getComponent().getClassName());
        // The sender service is run in-process and its intent handled directly, which is what
        // sends the report.
        Robolectric.buildIntentService(SenderService.class, send).create().handleIntent();
        waitFor(() -> server.reports.size() > before);
        // The new report is the one at index before; it names the app's package and is marked
        // silent.
        Map<String, String> report = server.reports.get(before);
        assertEquals("com.selmetec.mookieapp", report.get("PACKAGE_NAME"));
        assertEquals("true", report.get("IS_SILENT"));
    }

    @Test
    public void logOutAsksFirstThenGoesBackToTheIntro() throws Exception {
        loginWithDog("Byebye");
        ListView list = openSettings();
        Activity main = (Activity) list.getContext();

        clickPreference(list, "prefAccountResetLogout");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(MookieApp.api().userIsLogged());
        assertNull(nextStarted());

        clickPreference(list, "prefAccountResetLogout");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(MookieApp.api().userIsLogged());
        assertNull(MookieApp.model().getUser());
        Intent intro = nextStarted();
        assertEquals(Intro3Activity.class.getName(), intro.getComponent().getClassName());
        assertTrue((intro.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(main.isFinishing());
    }

    @Test
    public void versionOpensTheStoreAppElseItsWebPageElseSaysSo() throws Exception {
        loginWithDog("Storey");
        ListView list = openSettings();
        // checkActivities(true) makes starting an intent that no activity resolves fail, so the
        // app's fallbacks are used.
        shadowOf(MookieApp.get()).checkActivities(true);

        // no store app and no browser
        clickPreference(list, "prefAboutVersion");
        // With no store app and no browser nothing starts, and a toast says the market is not
        // available.
        assertNull(nextStarted());
        assertEquals(MookieApp.get().getString(R.string.main_feedback_market_na), ShadowToast.getTextOfLatestToast());

        // a browser only
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        shadowOf(MookieApp.get().getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(MookieApp.get().getPackageManager()).addIntentFilterForActivity(browser, web);
        clickPreference(list, "prefAboutVersion");
        String page = nextStarted().getDataString();
        // The fallback opens an https page ending in the app's details path.
        assertTrue(page, page.startsWith("https://") && page.endsWith("/details?id=com.selmetec.mookieapp"));
    }
}
