/*
 * Login form that signs the user in and opens Main2Activity. The email field is prefilled from the
 * "user.email" preference, and the password field starts empty. The password field sends the
 * keyboard's Done action to the login button, and a tap on its right-hand icon toggles masking. A
 * login click passes checkData, logs out any current session and runs LoginTask behind a progress
 * dialog. LoginTask logs in, then fetches and caches the profile. On success it stores the user,
 * tracks an analytics event, saves username and email to preferences and restarts into
 * Main2Activity. On failure it shows a toast chosen by the task's result code. The button's
 * listener is removed while a task runs and restored when the task completes or its dialog is
 * cancelled.
 */
package com.selmetec.mookieapp.ui.intro;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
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
import com.selmetec.mookieapp.model.data.UserProfile;
import com.selmetec.mookieapp.ui.main.Main2Activity;
import com.selmetec.mookieapp.util.UiBox;

import java.util.HashMap;
import java.util.Map;

public class Login2ActivityFragment extends Fragment implements View.OnClickListener {

    public Login2ActivityFragment()
    {
        setRetainInstance(true);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_login2, container, false);

        initViews(rootView);

        return rootView;
    }


    private void initViews(final View rootView)
    {
        ImageView imgIntroBackground = (ImageView)rootView.findViewById(R.id.imgIntroBackground);
        try {
            imgIntroBackground.setImageBitmap(BitmapFactory.decodeResource(MookieApp.get().getResources(), R.drawable.intro_background));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // This key is written after each successful login in onSuccess below; with no stored value
        // the default "" leaves the field blank.
        String email = MookieApp.get().getPreferences().getString("user.email", "");

        ((EditText)rootView.findViewById(R.id.editLoginEmail)).setText(email);

        String password = "";
        final EditText editLoginPassword = (EditText)rootView.findViewById(R.id.editLoginPassword);
        editLoginPassword.setText(password);
        // Done is routed through performClick so the same validation applies as for a tap; while
        // the button's listener is removed during a login, performClick does nothing.
        editLoginPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId==EditorInfo.IME_ACTION_DONE){
                    rootView.findViewById(R.id.layoutLoginBtn).performClick();
                    return true;
                }
                return false;
            }
        });
        // Tapping the right-hand compound drawable toggles password visibility
        editLoginPassword.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Only ACTION_UP is examined; returning false for every other event leaves normal
                // cursor placement and focus to the EditText.
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    TextView txtView = (TextView) view;
                    Drawable[] buttons = txtView.getCompoundDrawables();
                    // getCompoundDrawables returns left, top, right, bottom, so index 2 is the
                    // right-hand icon; with no icon there, the tap is treated as an ordinary
                    // touch.
                    if (buttons.length > 0 && buttons[2] != null) {
                        int motionX = (int) motionEvent.getX();
                        int motionY = (int) motionEvent.getY();
                        // The hit box spans the right padding area, which includes the icon. For
                        // example, with width 600 and total right padding 80, x must lie in
                        // 520..600 and y between the top padding and the height.
                        if ((motionX >= (txtView.getWidth() - txtView.getTotalPaddingRight())) &&
                                (motionX <= txtView.getWidth()) && (motionY >= txtView.getTotalPaddingTop()) &&
                                (motionY <= txtView.getHeight())) {

                            // The selection is captured here and reapplied after the
                            // transformation change, so the cursor position survives the toggle.
                            int selectionStart = editLoginPassword.getSelectionStart();
                            int selectionEnd = editLoginPassword.getSelectionEnd();

                            // A null transformation means the text is shown plainly, so each tap
                            // alternates between plain and masked.
                            if (editLoginPassword.getTransformationMethod() != null)
                                editLoginPassword.setTransformationMethod(null);
                            else
                                editLoginPassword.setTransformationMethod(new PasswordTransformationMethod());
                            editLoginPassword.setSelection(selectionStart, selectionEnd);

                            // Consuming the release keeps the icon tap from also acting as a
                            // normal tap on the field.
                            return true;
                        }
                    }
                }
                return false;
            }
        });

        TextView txtLoginHeadline = (TextView)rootView.findViewById(R.id.txtLoginHeadline);
        txtLoginHeadline.setTypeface(MookieApp.fonts().getLightTypeface());
        TextView txtLoginForgotPassword = (TextView)rootView.findViewById(R.id.txtLoginForgotPassword);
        txtLoginForgotPassword.setTypeface(MookieApp.fonts().getLightTypeface());
        // The forgot-password label listens on itself, while the login action listens on its
        // layout below.
        txtLoginForgotPassword.setOnClickListener(this);
        TextView txtLoginBtn = (TextView)rootView.findViewById(R.id.txtLoginBtn);
        txtLoginBtn.setTypeface(MookieApp.fonts().getLightTypeface());

        rootView.findViewById(R.id.layoutLoginBtn).setOnClickListener(this);
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.txtLoginForgotPassword:
                Intent intent = new Intent(getActivity(), ResetPassword2Activity.class);
                startActivity(intent);
                break;
            case R.id.layoutLoginBtn:
                // The current session is logged out only after validation passes, so an empty form
                // leaves an existing login untouched.
                if (checkData(true)) {
                    MookieApp.get().logOut(false);
                    executeLoginTask();
                }
                break;
            default:
                break;
        }
    }


    /**
     * Fields are trimmed, and email is checked before password. If both are empty, only the email
     * alert appears, anchored on the email field. With prompt false the check is silent; this
     * class always passes true.
     */
    private boolean checkData(boolean prompt)
    {
        EditText editLoginEmail = (EditText)getView().findViewById(R.id.editLoginEmail);
        String email = editLoginEmail.getText().toString().trim();
        if (email.length() == 0) {
            if (prompt)
                UiBox.alertOnView(getActivity(), null, R.mipmap.icon_launcher, editLoginEmail, getString(R.string.login_must_enter_email));
            return false;
        }

        EditText editLoginPassword = (EditText)getView().findViewById(R.id.editLoginPassword);
        String password = editLoginPassword.getText().toString().trim();
        if (password.length() == 0) {
            if (prompt)
                UiBox.alertOnView(getActivity(), null, R.mipmap.icon_launcher, editLoginPassword, getString(R.string.login_must_enter_password));
            return false;
        }

        return true;
    }



    /**
     * Removing the listener first stops a second tap from starting another LoginTask. The listener
     * is restored in onPostExecute or when the dialog is cancelled.
     */
    private void executeLoginTask() {
        disableLoginButton();

        UiBox.hideSoftKeyboard(getActivity(), getView().findViewById(R.id.editLoginEmail));

        EditText editLoginEmail = (EditText)getView().findViewById(R.id.editLoginEmail);
        String email = editLoginEmail.getText().toString().trim();

        EditText editLoginPassword = (EditText)getView().findViewById(R.id.editLoginPassword);
        String password = editLoginPassword.getText().toString().trim();

        // Values travel in a Bundle under "email" and "password", the keys onBackgroundTask reads
        // back.
        LoginTask task = new LoginTask();
        Bundle params = new Bundle();
        params.putString("email", email);
        params.putString("password", password);
        task.execute(params);
    }



    /**
     * Runs login and profile fetch off the main thread. The cancelled flag lets the user dismiss
     * the wait without the late result acting on the UI.
     */
    private class LoginTask extends ThreadedAsyncTask<Bundle, Void, User> {

        private ProgressDialog dialog;

        /**
         * Kept from the background step so onSuccess and onFail can include it in their analytics
         * events.
         */
        private String email;

        /**
         * Set when the user cancels the progress dialog; the result is then ignored.
         */
        private volatile boolean cancelled;


        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(getActivity());
            dialog.setMessage(getString(R.string.login_logging_in));
            // The dialog stays cancellable with the back key, while touches outside it are
            // ignored. Cancelling re-enables the button at once, but the background call keeps
            // running.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    cancelled = true;
                    enableLoginButton();
                }
            });
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }


        @Override
        protected User onBackgroundTask(Bundle... params) throws Exception {
            Bundle param = params[0];
            email = param.getString("email");
            String password = param.getString("password");

            User result = MookieApp.api().userLogin(email, password);
            // The profile is fetched only when login returned a user and no cancel has arrived. A
            // null profile still lets the login through without a profile.
            if (result != null && !cancelled) {
                UserProfile profile = MookieApp.api().userGetCurrentProfile();
                if (profile != null) {
                    result.setUserProfile(profile);
                    MookieApp.model().getCache().saveUserProfile(profile);
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(User result) {
            // A login cancelled from the dialog is dropped without touching the UI.
            if (cancelled) {
                dialog = null;
                return;
            }
            if (dialog != null) {
                if (dialog.isShowing() && getActivity() != null && !getActivity().isFinishing())
                    dialog.dismiss();
                dialog = null; // force discard the reference to the old activity in case the dialog fails to be dismissed
            }
            // The button is re-enabled and the dialog handled before the base class receives the
            // result.
            enableLoginButton();
            super.onPostExecute(result);
        }

        @Override
        protected void onSuccess(User result) {
            // The returned user is stored in the model even when the API does not report a
            // logged-in state.
            MookieApp.model().setUser(result);

            // Analytics, preferences and the restart happen only when the API reports a session;
            // otherwise the form simply stays open.
            if (MookieApp.api().userIsLogged()) {
                Map<String, String> event = new HashMap<>();
                event.put("result", "OK");
                event.put("email", email);
                MookieApp.analytics().trackEvent("login", event);

                // The saved email is what this form and the reset-password form prefill next time.
                MookieApp.get().getPreferences().putString("user.username", result.getUsername());
                MookieApp.get().getPreferences().putString("user.email", result.getEmail());

                // The restart is skipped when the activity is gone or finishing, since it needs a
                // live activity.
                if (getActivity() != null && !getActivity().isFinishing())
                    MookieApp.restartActivity(getActivity(), Main2Activity.class);
            }
        }

        @Override
        protected void onFail() {
            // Nothing is shown or tracked when the activity is gone or finishing.
            if (getActivity() == null || getActivity().isFinishing())
                return;

            String msg;
            // Codes -2 and -5 get their own messages; any other code is formatted into the generic
            // message, so -9, for example, appears in that text.
            switch (getLastResultCode()) {
                case -2:
                    msg = getString(R.string.login_fail_credentials);
                    break;
                case -5:
                    msg = getString(R.string.login_fail_server);
                    break;
                default:
                    msg = String.format(getString(R.string.login_fail_unknown), getLastResultCode());
                    break;
            }

            Map<String, String> event = new HashMap<>();
            event.put("result", "FAIL");
            event.put("email", email);
            MookieApp.analytics().trackEvent("login", event);

            // The application context is used so the toast does not depend on the activity.
            Toast.makeText(MookieApp.get(), msg, Toast.LENGTH_SHORT).show();
        }

    }



    /**
     * Disabling only removes the click listener, so the button stays visible. The null view check
     * covers a fragment whose view has already been destroyed.
     */
    private void disableLoginButton()
    {
        if (getView() != null) {
            getView().findViewById(R.id.layoutLoginBtn).setOnClickListener(null);
        }
    }


    /**
     * Restores this fragment as listener; does nothing when the view no longer exists.
     */
    private void enableLoginButton()
    {
        if (getView() != null) {
            getView().findViewById(R.id.layoutLoginBtn).setOnClickListener(this);
        }
    }




}
