/*
 * Runs a signup form that checks the email, password and name, sends them to the account API on a
 * background task, and on success stores the returned user and restarts into the main screen. A
 * tap on the signup layout, or Done on the name field (which clicks it), goes through onClick,
 * then checkData, then executeSignupTask. SignupTask shows a blocking progress dialog and calls
 * the API. When it finishes, it dismisses the dialog, re-attaches the click listener and reports
 * success or failure. The fragment is retained, so the task's callbacks reach the current activity
 * and view through getActivity() and getView(), and each callback checks that they still exist.
 */
package com.selmetec.mookieapp.ui.intro;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.selmetec.mookieapp.MookieApp;
import com.selmetec.mookieapp.R;
import com.selmetec.mookieapp.api.ThreadedAsyncTask;
import com.selmetec.mookieapp.model.data.User;
import com.selmetec.mookieapp.ui.main.Main2Activity;
import com.selmetec.mookieapp.ui.widgets.WebDocumentActivity;
import com.selmetec.mookieapp.util.UiBox;

import java.util.HashMap;

public class Signup2ActivityFragment extends Fragment implements View.OnClickListener {
	public Signup2ActivityFragment() {
		// Keeps this instance across configuration changes, so a SignupTask that is still running
		// keeps pointing at the same fragment, which then attaches to the new activity.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_signup2, container, false);
		initViews(rootView);
		return rootView;
	}

	private void initViews(final View rootView) {
		// Background image
		ImageView imgIntroBackground = (ImageView) rootView.findViewById(R.id.imgIntroBackground);
		try {
			// A decoding failure is only printed, and the form still works without the background.
			imgIntroBackground.setImageBitmap(BitmapFactory.decodeResource(MookieApp.get().getResources(), R.drawable.intro_background));
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Done button in keyboard (name field)
		EditText editSignupName = (EditText) rootView.findViewById(R.id.editSignupName);
		editSignupName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean processed = false;
				// Done on this field acts like a tap on the signup button, so it passes through
				// the same checks. Other IME actions return false and keep their default handling.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					rootView.findViewById(R.id.layoutSignupBtn).performClick();
					processed = true;
				}
				return processed;
			}
		});

		// Show/hide password
		final EditText editSignupPassword = (EditText) rootView.findViewById(R.id.editSignupPassword);
		editSignupPassword.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				// Only the finger lift is handled. Down and move events return false, so the
				// EditText still gains focus and places the cursor.
				if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
					TextView txtView = (TextView) view;
					Drawable[] buttons = txtView.getCompoundDrawables();
					// Index 2 of getCompoundDrawables is the right-hand drawable, so the toggle
					// hotspot exists only when a right drawable is set. Without one, touches
					// behave normally.
					if (buttons.length > 0 && buttons[2] != null) {
						int x, y;
						int widthStart, widthEnd, heightStart, heightEnd;

						x = (int) motionEvent.getX();
						y = (int) motionEvent.getY();

						// The hit zone is the right padding band that holds the drawable. For
						// example, a width of 600 with a total right padding of 80 accepts x from
						// 520 to 600, and y from the top padding down to the bottom edge.
						widthStart = txtView.getWidth() - txtView.getTotalPaddingRight();	// Drawable right
						widthEnd = txtView.getWidth();
						heightStart = txtView.getTotalPaddingTop();
						heightEnd = txtView.getHeight();

						if (x >= widthStart && x <= widthEnd && y >= heightStart && y <= heightEnd) {
							// Changing the transformation method resets the cursor, so the
							// selection is saved here and restored after the switch.
							int start = editSignupPassword.getSelectionStart();
							int end = editSignupPassword.getSelectionEnd();

							// A non-null method means the text is masked. Setting null shows the
							// text plainly, and the next tap installs a new mask.
							if (editSignupPassword.getTransformationMethod() != null) {
								editSignupPassword.setTransformationMethod(null);
							} else {
								editSignupPassword.setTransformationMethod(new PasswordTransformationMethod());
							}

							editSignupPassword.setSelection(start, end);

							// Returning true keeps the EditText's own touch handling from running
							// for this lift.
							return true;
						}
					}
				}
				return false;
			}
		});

		// Headline
		TextView txtSignupHeadline = (TextView) rootView.findViewById(R.id.txtSignupHeadline);
		txtSignupHeadline.setTypeface(MookieApp.fonts().getLightTypeface());

		// Terms
		TextView txtSignupInfo = (TextView) rootView.findViewById(R.id.txtSignupInfo);
		txtSignupInfo.setTypeface(MookieApp.fonts().getLightTypeface());
		// The terms string is parsed as HTML so its markup displays formatted. The whole text view
		// opens the terms page on click, not a single link inside it.
		txtSignupInfo.setText(Html.fromHtml(getString(R.string.signup_info)));
		txtSignupInfo.setOnClickListener(this);

		// Signup btn
		TextView txtSignupBtn = (TextView) rootView.findViewById(R.id.txtSignupBtn);
		txtSignupBtn.setTypeface(MookieApp.fonts().getLightTypeface());
		rootView.findViewById(R.id.layoutSignupBtn).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.layoutSignupBtn:
				// When the app config demands an upgrade, only the upgrade dialog is shown.
				// Otherwise, valid input first clears any existing user and session, then starts
				// the signup task.
				if (MookieApp.get().isConfigUpgradeRequired()) {
					MookieApp.get().showUpgradeDialog(getActivity());
				} else {
					// Check data and execute signup
					if (checkData()) {
						// Clear user and session first
						MookieApp.get().logOut(false);

						// Go signup
						executeSignupTask();
					}
				}
				break;
			case R.id.txtSignupInfo:
				Intent intent = new Intent(this.getActivity(), WebDocumentActivity.class);
				// Opens the bundled terms page from the app assets in the web document screen,
				// passing progressStyle and transparentBackground along as extras.
				intent.putExtra("url", "file:///android_asset/terms.html");
				intent.putExtra("progressStyle", 1);
				intent.putExtra("transparentBackground", true);
				startActivity(intent);
				break;
		}
	}

	private boolean checkData() {
		// Fields are checked in the order email, password, name. The first empty one gets an alert
		// anchored to it and stops the chain, so at most one alert shows per tap. Values are
		// trimmed, so whitespace-only input counts as empty.
		boolean checksOk = false;

		// Email field
		EditText editSignupEmail = (EditText) getView().findViewById(R.id.editSignupEmail);
		String email = editSignupEmail.getText().toString().trim();
		if (email.length() == 0) {
			UiBox.alertOnView(getActivity(), null, R.mipmap.icon_launcher, editSignupEmail, getString(R.string.signup_must_enter_email));
		} else {
			// Password field
			EditText editSignupPassword = (EditText) getView().findViewById(R.id.editSignupPassword);
			String password = editSignupPassword.getText().toString().trim();
			if (password.length() == 0) {
				UiBox.alertOnView(getActivity(), null, R.mipmap.icon_launcher, editSignupPassword, getString(R.string.signup_must_enter_password));
			} else {
				// Name field
				EditText editSignupName = (EditText) getView().findViewById(R.id.editSignupName);
				String name = editSignupName.getText().toString().trim();
				if (name.length() == 0) {
					UiBox.alertOnView(getActivity(), null, R.mipmap.icon_launcher, editSignupName, getString(R.string.signup_must_enter_name));
				} else {
					checksOk = true;
				}
			}
		}

		return checksOk;
	}

	/**
	 * Reads the three fields again, trimmed as in checkData, and hands them over in a Bundle so
	 * the background step does not touch views. The button is disabled before launch, so further
	 * taps and Done presses cannot start a second task until onPostExecute re-enables it.
	 */
	private void executeSignupTask() {
		// Disable Button and hide keyboard
		disableSignupButton();
		UiBox.hideSoftKeyboard(getActivity(), getView().findViewById(R.id.editSignupEmail));

		// Get email, password, name
		String email = ((EditText) getView().findViewById(R.id.editSignupEmail)).getText().toString().trim();
		String password = ((EditText) getView().findViewById(R.id.editSignupPassword)).getText().toString().trim();
		String name = ((EditText) getView().findViewById(R.id.editSignupName)).getText().toString().trim();

		// Launch signup task
		SignupTask task = new SignupTask();
		Bundle params = new Bundle();
		params.putString("email", email);
		params.putString("password", password);
		params.putString("name", name);
		task.execute(params);
	}

	private void disableSignupButton() {
		// The view may already be gone when the task finishes; then
		// there is no button to update.
		if (getView() != null) {
			getView().findViewById(R.id.layoutSignupBtn).setOnClickListener(null);
		}
	}

	/**
	 * Re-attaches this fragment as the click listener, undoing disableSignupButton. It is skipped
	 * when the view no longer exists.
	 */
	private void enableSignupButton() {
		if (getView() != null) {
			getView().findViewById(R.id.layoutSignupBtn).setOnClickListener(this);
		}
	}

	/**
	 * onPreExecute shows the dialog, onBackgroundTask performs the API call, and onPostExecute
	 * cleans up before calling the base class. onSuccess and onFail report the outcome.
	 */
	private class SignupTask extends ThreadedAsyncTask<Bundle, Void, User> {
		private ProgressDialog dialog;
		/**
		 * Set during the background step so that both onSuccess and onFail can include it in the
		 * analytics event.
		 */
		private String email;

		@Override
		protected void onPreExecute() {
			// Create and show progress dialog
			dialog = new ProgressDialog(getActivity());
			dialog.setMessage(getString(R.string.signup_signing_up));
			// Neither touches outside nor the back key dismiss it, so the button stays off until the
			// request's result is handled.
			dialog.setCanceledOnTouchOutside(false);
			dialog.setCancelable(false);
			dialog.show();
		}

		@Override
		protected User onBackgroundTask(Bundle... params) throws Exception {
			// Extract bundle args
			Bundle param = params[0];
			email = param.getString("email");
			String password = param.getString("password");
			String name = param.getString("name");

			// Execute signup call
			return MookieApp.api().userSignup(email, password, name);
		}

		@Override
		protected void onPostExecute(User result) {
			// Dismiss and clean dialog
			if (dialog != null) {
				// Dismissing a dialog whose activity is gone or finishing can throw, so dismiss
				// runs only while the activity is alive. The reference is dropped either way.
				if (dialog.isShowing() && getActivity() != null && !getActivity().isFinishing()) {
					dialog.dismiss();
				}
				dialog = null;
			}

			// Enable button again
			enableSignupButton();

			// Runs last, after the dialog is gone and the button is usable again.
			super.onPostExecute(result);
		}

		@Override
		protected void onSuccess(User result) {
			// Set user in memory model
			MookieApp.model().setUser(result);

			// Check it is logged
			if (MookieApp.api().userIsLogged()) {
				// Analytics
				HashMap<String, String> event = new HashMap<String, String>();
				// This branch runs only once the API reports a logged-in session. Otherwise the
				// user is stored in the model but nothing else happens, and the form stays on
				// screen.
				event.put("result", "OK");
				event.put("email", email);
				MookieApp.analytics().trackEvent("signup", event);

				// Save stuff to preferences for later use
				MookieApp.get().getPreferences().putString("user.username", result.getUsername());
				MookieApp.get().getPreferences().putString("user.email", result.getEmail());

				// Launch next activity
				if (getActivity() != null && !getActivity().isFinishing()) {
					// Leaves signup for Main2Activity. This is skipped if the activity is gone or
					// finishing.
					MookieApp.restartActivity(getActivity(), Main2Activity.class);
				}
			}
		}

		@Override
		protected void onFail() {
			// Check activity is valid
			if (getActivity() != null && !getActivity().isFinishing()) {
				String msg;
				// The server result code picks the message. -3, -9 and -10 select the
				// username-taken, email-taken and either-taken texts. -4 and -12 share the
				// invalid-email text, and -11 selects the password-too-short text. Any other code,
				// for example -7, is formatted into the unknown-failure string.
				switch (this.getLastResultCode()) {
					case -3:
						msg = getString(R.string.signup_fail_username_taken);
						break;
					case -9:
						msg = getString(R.string.signup_fail_email_taken);
						break;
					case -10:
						msg = getString(R.string.signup_fail_username_or_email_taken);
						break;
					case -4:
					case -12:
						msg = getString(R.string.signup_fail_invalid_email);
						break;
					case -11:
						msg = getString(R.string.signup_fail_password_too_short);
						break;
					default:
						msg = String.format(getString(R.string.signup_fail_unknown), this.getLastResultCode());
						break;
				}

				// Analytics
				HashMap<String, String> event = new HashMap<String, String>();
				// Both the failure event and the toast sit inside the activity check, so a failure
				// after the screen closes is neither tracked nor shown.
				event.put("result", "FAIL");
				event.put("email", email);
				MookieApp.analytics().trackEvent("signup", event);

				// Alert error
				Toast.makeText(MookieApp.get(), msg, Toast.LENGTH_SHORT).show();
			}
		}
	}
}
