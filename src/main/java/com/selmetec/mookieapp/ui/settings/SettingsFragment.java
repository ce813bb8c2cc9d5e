/*
 * Shows the app's settings as a preference list loaded from R.xml.mookie_preferences and attaches
 * click handlers to known preference keys. Those keys cover the version and store page, password
 * reset, logout, legal documents, a debug report and credits pages. Each handler is attached only
 * when findPreference finds its key, so a key missing from the XML is skipped. onCreate fills the
 * screen through setupSimplePreferencesScreen2, which isSimplePreferences allows on every device,
 * since there is no multi-pane layout. The handlers that show documents all start
 * WebDocumentActivity with the same three extras: url, progressStyle and transparentBackground.
 */
package com.selmetec.mookieapp.ui.settings;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.selmetec.mookieapp.MookieApp;
import com.selmetec.mookieapp.R;
import com.selmetec.mookieapp.ui.intro.Intro3Activity;
import com.selmetec.mookieapp.ui.widgets.WebDocumentActivity;
import com.selmetec.mookieapp.util.UiBox;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

public class SettingsFragment extends PreferenceFragment {

    /**
     * When true, isSimplePreferences returns true on every device regardless of API level or
     * screen size.
     */
    private static final boolean ALWAYS_SIMPLE_PREFS = true;
    private final static int STRIPE_CARD_DETAILS_REQUEST = 200;

    public SettingsFragment() {
        // Both flags are set again in onCreate; repeating them has no extra effect.
        setRetainInstance(true);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
        setRetainInstance(true);

        setupSimplePreferencesScreen2();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {						
    	// A custom layout replaces the default one; PreferenceFragment expects it to contain a
    	// ListView with id android.R.id.list to bind the preferences to.
    	View rootView = inflater.inflate(R.layout.fragment_settings, container, false);
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_settings, menu);
    }
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	// Only the home button is handled here and closes the host activity; every other item
    	// falls through to the superclass.
    	boolean rc = false;
        
    	int id = item.getItemId();
        if (id == android.R.id.home) {
    		getActivity().finish();
            rc = true;
        }

        if (rc) return true;
        
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

	private void setupSimplePreferencesScreen() {
    }

    /**
     * Shows the simplified settings UI if the device configuration dictates
     * that a simplified, single-pane UI should be shown.
     */
    @SuppressWarnings("deprecation")
	private void setupSimplePreferencesScreen2() {
        // The simple layout always applies, as ALWAYS_SIMPLE_PREFS is set.
        if (!isSimplePreferences(getActivity())) {
            return;
        }

        addPreferencesFromResource(R.xml.mookie_preferences);

        // About >> Version:
        Preference prefAboutVersion = (Preference) findPreference("prefAboutVersion");
        if (prefAboutVersion != null){
        	try {
        		// The title shows the installed package's versionName. If the lookup fails, the
        		// title from the XML stays and the stack trace is printed.
        		PackageInfo pinfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
                    prefAboutVersion.setTitle("Version " + pinfo.versionName);
        	} catch (PackageManager.NameNotFoundException e) {
        		ThrowableExtension.printStackTrace(e);
        	}        
        	prefAboutVersion.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
        		@Override
        		public boolean onPreferenceClick(Preference preference) {
                    // Tries the store app's URI first, then the store's web page. A toast is shown
                    // only when neither intent finds an activity to handle it.
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.selmetec.mookieapp"));
                        startActivity(intent);
                    } catch (ActivityNotFoundException e1) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.selmetec.mookieapp"));
                            startActivity(intent);
                        } catch (ActivityNotFoundException e2) {
                            Toast.makeText(MookieApp.get(), getString(R.string.main_feedback_market_na), Toast.LENGTH_SHORT).show();
                        }
                    }

                    return true;
        		}
        	});
        }
        
        // Account >> Reset Password:
        Preference prefAccountResetPassword = (Preference) findPreference("prefAccountResetPassword");
        if (prefAccountResetPassword != null) {

            // The email is read once, when the screen is built, so both the summary and the reset
            // request use that value even if the user's email changes afterwards.
            final String email = MookieApp.model().getUser().getEmail();

            prefAccountResetPassword.setSummary("Send password reset link to " + email);
            prefAccountResetPassword.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
        		@Override
        		public boolean onPreferenceClick(Preference preference) {

                    // The reset call runs on a new thread so it does not block the UI, and any
                    // exception is only printed. The toast below appears right away, whatever the
                    // call's outcome.
                    Thread thread = new Thread() {
                        @Override
                        public void run() {
                            try {
                                MookieApp.api().userResetPassword(email);
                            } catch (Exception e) {
                                ThrowableExtension.printStackTrace(e);
                            }
                        }
                    };
                    thread.start();

                    // Feedback to user:
                    Toast.makeText(MookieApp.get(), getString(R.string.reset_password_email_sent), Toast.LENGTH_SHORT).show();

                    return true;
        		}
        	});
        }

        // Account >> Logout:
        Preference prefAccountResetLogout = (Preference) findPreference("prefAccountResetLogout");
        if (prefAccountResetLogout != null){
            prefAccountResetLogout.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
        		@Override
        		public boolean onPreferenceClick(Preference preference) {

                    // Ask to confirm:
                    AlertDialog.Builder builder = new AlertDialog.Builder(SettingsFragment.this.getActivity());
                    builder.setMessage("Are you sure you want to logout?");
                    builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        // Logs out through MookieApp first, then restarts into Intro3Activity
                        // using this fragment's activity.
                        public void onClick(DialogInterface dialog, int whichButton) {

                            // DO LOGOUT:
                            MookieApp.get().logOut(true);

                            // RESTART TO LOGIN:
                            MookieApp.restartActivity(SettingsFragment.this.getActivity(), Intro3Activity.class);
                        }});
                    builder.setNegativeButton("No", null);
                    builder.show();

                    return true;
        		}
        	});
        }

        // Account >> Terms of Use:
        Preference prefAccountTermsOfUse = (Preference) findPreference("prefAccountTermsOfUse");
        if (prefAccountTermsOfUse != null){
        	prefAccountTermsOfUse.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
        		@Override
        		public boolean onPreferenceClick(Preference preference) {
                    // TERMS OF USE / PRIVACY POLICY display options:
                    AlertDialog.Builder builder = new AlertDialog.Builder(SettingsFragment.this.getActivity());
                    builder.setIcon(R.mipmap.icon_launcher);
                    String[] items = {"Terms of Use", "Privacy Policy"};
                    // which is the index into items: 0 opens the bundled terms page and 1 the
                    // bundled privacy page.
                    builder.setItems(items, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            Intent intent = new Intent(SettingsFragment.this.getActivity(), WebDocumentActivity.class);

                            if (which == 0) {
                                intent.putExtra("url", "file:///android_asset/terms.html");
                            } else if (which == 1) {
                                intent.putExtra("url", "file:///android_asset/privacy.html");
                            }

                            // These are the same display extras the credits pages pass to
                            // WebDocumentActivity.
                            intent.putExtra("progressStyle", 1);
                            intent.putExtra("transparentBackground", false);

                            startActivity(intent);
                        }
                    });
                    builder.show();

        			return true;
        		}
        	});
        }

        // Account >> Debug Report:
        Preference prefAccountDebug = (Preference) findPreference("prefAccountDebug");
        if (prefAccountDebug != null) {
            prefAccountDebug.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Sends the report and thanks the user. Returning false leaves the click
                    // unconsumed, so the default preference click handling still runs.
                    MookieApp.debugForceReport();
                    Toast.makeText(MookieApp.get(), "Anonymous debug information sent. Thank you!", Toast.LENGTH_SHORT).show();
                    return false;
                }
            });
        }

        // Account >> Billing Test:
        Preference prefAccountBillingTest = (Preference) findPreference("prefAccountBillingTest");
        if (prefAccountBillingTest != null) {
            prefAccountBillingTest.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    return true;
                }
            });
        }

        // Credits >> Icons:
        Preference prefCreditsIcons = (Preference) findPreference("prefCreditsIcons");
        if (prefCreditsIcons != null){
            prefCreditsIcons.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // The icon credits open a web page inside WebDocumentActivity rather than in
                    // an external browser.
                    Intent intent = new Intent(getActivity(), WebDocumentActivity.class);
                    intent.putExtra("url", "https://icons8.com");
                    intent.putExtra("progressStyle", 1);
                    intent.putExtra("transparentBackground", false);
                    startActivity(intent);
                    return false;
                }
            });
        }

        // Credits >> Open Source:
        Preference prefCreditsOpenSource = (Preference) findPreference("prefCreditsOpenSource");
        if (prefCreditsOpenSource != null) {
            prefCreditsOpenSource.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // The open-source notices come from a page bundled in the app's assets.
                    Intent intent = new Intent(getActivity(), WebDocumentActivity.class);
                    intent.putExtra("url", "file:///android_asset/opensource.html");
                    intent.putExtra("progressStyle", 1);
                    intent.putExtra("transparentBackground", false);
                    startActivity(intent);
                    return false;
                }
            });
        }
    }
    
    /**
     * Returns true when forced by the constant, on API levels below Honeycomb, or on any device
     * that UiBox does not report as an extra-large tablet. The constant is set, so extra-large
     * tablets get the same single-pane list.
     */
    private static boolean isSimplePreferences(Context context) {
        return ALWAYS_SIMPLE_PREFS
                || Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB
                || !UiBox.isXLargeTablet(context);
    }
}
