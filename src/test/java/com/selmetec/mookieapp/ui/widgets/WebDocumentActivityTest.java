/*
 * Drives the settings screen into WebDocumentActivity and checks what the page loads, its wait
 * dialog and its intent options. Each test logs in, clicks a settings preference and reads the
 * intent that the click started. The loaded URL is mapped back to a bundled asset, and the asset's
 * HTML is searched for the expected heading. The second test also starts the activity directly,
 * with extras that turn off the progress dialog, clear the background and keep link clicks in the
 * same WebView.
 */
package com.selmetec.mookieapp.ui.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.webkit.WebView;
import android.widget.ListView;

import com.selmetec.mookieapp.MookieApp;
import com.selmetec.mookieapp.MookieTestBase;
import com.selmetec.mookieapp.R;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The terms, privacy policy and credits pages, as the settings open them. */
public class WebDocumentActivityTest extends MookieTestBase {

    private static String asset(String url) throws Exception {
        try (InputStream in = MookieApp.get().getAssets().open(url.substring("file:///android_asset/".length()))) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void thePrivacyPolicyOpensFromTheSettings() throws Exception {
        loginWithDog("Lawyer");
        ListView settings = openSettings();
        clickPreference(settings, "prefAccountTermsOfUse");
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 1 of the dialog's list leads to the privacy policy, as the heading check below
        // shows; the other test uses item 0 for the terms.
        choice.getListView().performItemClick(null, 1, 1);
        Intent intent = nextStarted();
        assertEquals(WebDocumentActivity.class.getName(), intent.getComponent().getClassName());

        WebDocumentActivity page = started(WebDocumentActivity.class, intent);
        WebView web = (WebView) page.findViewById(R.id.webDocument);
        String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(asset(url).contains("<h2>Privacy Policy</h2>"));
        // The latest dialog is now the activity's wait dialog, which must stay up until the page
        // reports full progress.
        Dialog wait = ShadowDialog.getLatestDialog();
        assertTrue(wait.isShowing());
        // Progress 100 through the chrome client is what closes the dialog; idle() lets any posted
        // dismissal run before the check.
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        idle();
        assertFalse(wait.isShowing());
    }

    @Test
    public void termsAndCreditsOpenTheirPagesWithTheOptionsGiven() throws Exception {
        loginWithDog("Credits");
        ListView settings = openSettings();
        clickPreference(settings, "prefAccountTermsOfUse");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        // The page to show travels in the "url" extra, so its asset can be read without starting
        // the activity.
        assertTrue(asset(nextStarted().getStringExtra("url")).contains("<h2>Terms of Use</h2>"));
        clickPreference(settings, "prefCreditsOpenSource");
        assertTrue(asset(nextStarted().getStringExtra("url")).contains("<h2>Open source licences</h2>"));

        // no progress dialog, a transparent page, links followed in place
        Intent intent = new Intent(MookieApp.get(), WebDocumentActivity.class)
                .putExtra("url", "file:///android_asset/terms.html")
                .putExtra("progressStyle", WebDocumentActivity.PROGRESS_STYLE_NONE)
                .putExtra("transparentBackground", true);
        // The latest dialog is kept so that finding it unchanged afterwards proves that no
        // progress dialog was shown.
        Dialog before = ShadowDialog.getLatestDialog();
        WebDocumentActivity page = started(WebDocumentActivity.class, intent);
        idle();
        assertEquals(before, ShadowDialog.getLatestDialog());
        WebView web = (WebView) page.findViewById(R.id.webDocument);
        // A transparent background shows as colour 0.
        assertEquals(0, shadowOf(web).getBackgroundColor());
        // Returning true means the WebView handles the link itself, loading the new URL in place
        // and starting no activity, so nextStarted() finds nothing.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "file:///android_asset/privacy.html"));
        assertEquals("file:///android_asset/privacy.html", shadowOf(web).getLastLoadedUrl());
        assertNull(nextStarted());
    }
}
