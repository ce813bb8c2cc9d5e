/*
 * Requests a password-reset email for the address the user enters. The email field is prefilled
 * from the "user.email" preference that a successful login stores. A click on the reset button
 * validates the field, removes the button's listener and runs ResetPasswordTask behind a
 * non-cancellable dialog. After the API call, onPostExecute dismisses the dialog and restores the
 * listener. On success the activity gets a toast, RESULT_OK and is finished. On failure a toast
 * chosen by the task's result code is shown.
 */
package com.selmetec.mookieapp.ui.intro;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.selmetec.mookieapp.MookieApp;
import com.selmetec.mookieapp.R;
import com.selmetec.mookieapp.api.ThreadedAsyncTask;
import com.selmetec.mookieapp.util.UiBox;

public class ResetPassword2ActivityFragment extends Fragment implements View.OnClickListener {

    public ResetPassword2ActivityFragment()
    {
        // A retained instance keeps this object across activity recreation, while onCreateView
        // builds a fresh view each time.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_reset_password2, container, false);

        initViews(rootView);

        return rootView;
    }


    private void initViews(View rootView)
    {
        ImageView imgIntroBackground = (ImageView)rootView.findViewById(R.id.imgIntroBackground);
        try {
            // A decoding failure is printed and ignored, leaving the background empty while the
            // rest of the setup continues.
            imgIntroBackground.setImageBitmap(BitmapFactory.decodeResource(MookieApp.get().getResources(), R.drawable.intro_background));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Empty default when no login has stored an email yet.
        String email = MookieApp.get().getPreferences().getString("user.email", "");

        EditText editResetPasswordEmail = (EditText)rootView.findViewById(R.id.editResetPasswordEmail);
        editResetPasswordEmail.setText(email);

        TextView txtResetPasswordHeadline = (TextView)rootView.findViewById(R.id.txtResetPasswordHeadline);
        txtResetPasswordHeadline.setTypeface(MookieApp.fonts().getLightTypeface());
        TextView txtResetPasswordInfo = (TextView)rootView.findViewById(R.id.txtResetPasswordInfo);
        txtResetPasswordInfo.setTypeface(MookieApp.fonts().getLightTypeface());
        TextView txtResetPasswordBtn = (TextView)rootView.findViewById(R.id.txtResetPasswordBtn);
        txtResetPasswordBtn.setTypeface(MookieApp.fonts().getLightTypeface());

        rootView.findViewById(R.id.layoutResetPasswordBtn).setOnClickListener(this);
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.layoutResetPasswordBtn:
                // The task starts only when checkData accepts the field; otherwise an alert is
                // shown and the button stays active.
                if (checkData(true))
                    executeResetPasswordTask();
                break;
            default:
                break;
        }
    }


    /**
     * Rejects an email that is empty after trimming and anchors the alert on the field when prompt
     * is true. No format check is done here.
     */
    private boolean checkData(boolean prompt)
    {
        EditText editResetPasswordEmail = (EditText)getView().findViewById(R.id.editResetPasswordEmail);
        String email = editResetPasswordEmail.getText().toString().trim();
        if (email.length() == 0) {
            if (prompt)
                UiBox.alertOnView(getActivity(), null, R.mipmap.icon_launcher, editResetPasswordEmail, getString(R.string.reset_password_must_enter_email));
            return false;
        }

        return true;
    }


    private void disableResetPasswordButton()
    {
        if (getView() != null) {
            getView().findViewById(R.id.layoutResetPasswordBtn).setOnClickListener(null);
        }
    }


    /**
     * Does nothing when the view has already been destroyed, for example after the activity
     * finished.
     */
    private void enableResetPasswordButton()
    {
        if (getView() != null) {
            getView().findViewById(R.id.layoutResetPasswordBtn).setOnClickListener(this);
        }
    }



    private void executeResetPasswordTask() {
        // Removes the click listener so only one reset request runs at a time; restored on
        // completion.
        disableResetPasswordButton();

        // The keyboard is hidden before the dialog appears so it does not cover the progress
        // dialog.
        UiBox.hideSoftKeyboard(getActivity(), getView().findViewById(R.id.editResetPasswordEmail));

        EditText editResetPasswordEmail = (EditText)getView().findViewById(R.id.editResetPasswordEmail);
        String email = editResetPasswordEmail.getText().toString().trim();

        ResetPasswordTask task = new ResetPasswordTask();
        Bundle params = new Bundle();
        params.putString("email", email);
        task.execute(params);
    }



    /**
     * Sends the reset request off the main thread; the button is blocked for the whole request.
     */
    private class ResetPasswordTask extends ThreadedAsyncTask<Bundle, Void, Void> {

        private ProgressDialog dialog;


        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(getActivity());
            dialog.setMessage("Resetting password...");
            dialog.setCanceledOnTouchOutside(false);
            // The user cannot dismiss this dialog, so it and the button's listener are restored
            // only in onPostExecute.
            dialog.setCancelable(false);
            dialog.show();
        }


        @Override
        protected Void onBackgroundTask(Bundle... params) throws Exception {
            Bundle param = params[0];
            String email = param.getString("email");

            // Any value the call returns is discarded; the task returns null either way.
            MookieApp.api().userResetPassword(email);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (dialog != null) {
                if (dialog.isShowing() && getActivity() != null && !getActivity().isFinishing())
                    dialog.dismiss();
                dialog = null; // force discard the reference to the old activity in case the dialog fails to be dismissed
            }
            // The listener is restored before the base class receives the result, even if the
            // activity is about to finish.
            enableResetPasswordButton();
            super.onPostExecute(result);
        }

        @Override
        protected void onSuccess(Void result) {
            if (getActivity() == null || getActivity().isFinishing())
                return;

            Toast.makeText(MookieApp.get(), getString(R.string.reset_password_email_sent), Toast.LENGTH_LONG).show();
            // The caller receives RESULT_OK, and finishing returns the user to the previous
            // screen.
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
        }

        @Override
        protected void onFail() {
            if (getActivity() == null || getActivity().isFinishing())
                return;

            String msg;
            // Codes -7 and -4 get their own messages; any other code is formatted into the generic
            // reset message, for example -1 appears in that text.
            switch (getLastResultCode()) {
                case -7:
                    msg = getString(R.string.reset_password_fail_unknown_email);
                    break;
                case -4:
                    msg = getString(R.string.reset_password_fail_invalid_email);
                    break;
                default:
                    msg = String.format(getString(R.string.reset_password_fail_unknown), getLastResultCode());
                    break;
            }

            // The application context keeps the toast valid regardless of the activity.
            Toast.makeText(MookieApp.get(), msg, Toast.LENGTH_SHORT).show();
        }

    }


}
