/*
 * Intro screen that offers login and sign-up buttons and sends on users who are already logged in.
 * On each resume it checks the session. A logged-in user with a profile goes to Main2Activity,
 * while one without a profile gets a LoadingTask that fetches the current profile off the UI
 * thread behind a progress dialog that cannot be dismissed. When the task finishes, a found
 * profile is stored on the user model along with any cached follow manager, and the app restarts
 * into Main2Activity. If no profile comes back, a debug report is forced and the user is logged
 * out.
 */
package com.selmetec.mookieapp.ui.intro;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.selmetec.mookieapp.MookieApp;
import com.selmetec.mookieapp.R;
import com.selmetec.mookieapp.model.FollowManager;
import com.selmetec.mookieapp.model.data.UserProfile;
import com.selmetec.mookieapp.ui.main.Main2Activity;
import com.selmetec.mookieapp.util.DebugBox;

public class Intro2ActivityFragment  extends Fragment implements View.OnClickListener {

    public Intro2ActivityFragment() {
        // The instance is kept across activity recreation, but its views are still rebuilt in
        // onCreateView.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_intro2, container, false);

        initViews(rootView);

        return rootView;
    }

    private void initViews(View rootView) {
        ImageView imgIntroBackground = (ImageView)rootView.findViewById(R.id.imgIntroBackground);
        try {
            // A decoding failure only prints the stack trace; the rest of the screen is still set
            // up.
            imgIntroBackground.setImageBitmap(BitmapFactory.decodeResource(MookieApp.get().getResources(), R.drawable.intro_background));
        } catch (Exception e) {
            e.printStackTrace();
        }

        TextView txtIntroHeadline = (TextView)rootView.findViewById(R.id.txtIntroHeadline);
        txtIntroHeadline.setTypeface(MookieApp.fonts().getLightTypeface());

        // Login button
        TextView txtIntroLoginBtn = (TextView)rootView.findViewById(R.id.txtIntroLoginBtn);
        txtIntroLoginBtn.setTypeface(MookieApp.fonts().getLightTypeface());

        // Join button
        TextView txtIntroJoinBtn = (TextView)rootView.findViewById(R.id.txtIntroJoinBtn);
        txtIntroJoinBtn.setTypeface(MookieApp.fonts().getLightTypeface());

        rootView.findViewById(R.id.layoutIntroLoginBtn).setOnClickListener(this);
        rootView.findViewById(R.id.layoutIntroJoinBtn).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Clicks come from the two button layouts registered in initViews; any other id does
        // nothing.
        switch (v.getId()) {
            case R.id.layoutIntroLoginBtn: {
                Intent intent = new Intent(getActivity(), Login2Activity.class);
                startActivity(intent);
                break;
            }
            case R.id.layoutIntroJoinBtn: {
                Intent intent = new Intent(getActivity(), Signup2Activity.class);
                startActivity(intent);
                break;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        DebugBox.out("Intro2ActivityFragment.onResume()");

        // This runs on every resume, including the return from the login or sign-up screen, so a
        // login finished there is routed onward from here. getUser is checked for null before its
        // profile is read.
        if (!getActivity().isFinishing() && MookieApp.api().userIsLogged() && MookieApp.model().getUser() != null) {
            if (MookieApp.model().getUser().getUserProfile() == null) {
                // User with no Mookie profile
                DebugBox.out("Intro2ActivityFragment.onResume() - LOADING/2");
                // A new task is started on each resume that finds the profile missing.
                new LoadingTask().execute();
            } else {
                // Logged, has profile
                DebugBox.out("Intro2ActivityFragment.onResume() - restartActivity: Main2Activity");
                MookieApp.restartActivity(getActivity(), Main2Activity.class);
            }
        }
    }

    private class LoadingTask extends AsyncTask<Void, Void, Void> {
        private UserProfile profile;
        private ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            DebugBox.out("Intro2ActivityFragment.LoadingTask.onPreExecute()");
            dialog = new ProgressDialog(getActivity());
            dialog.setMessage("Loading...");
            // The dialog cannot be dismissed by the user, so the screen stays blocked until the
            // task finishes.
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            DebugBox.out("Intro2ActivityFragment.LoadingTask.doInBackground()");
            // Runs on the background thread. The profile is only cached here and is attached to
            // the user model later, on the UI thread.
            profile = MookieApp.api().userGetCurrentProfile();
            if (profile != null) {
                // Save in cache
                MookieApp.model().getCache().saveUserProfile(profile);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            DebugBox.out("Intro2ActivityFragment.LoadingTask.onPostExecute()");

            if (dialog != null) {
                // The dialog is dismissed only while it is showing and the activity is alive; the
                // reference is cleared either way.
                if (dialog.isShowing() && getActivity() != null && !getActivity().isFinishing()) {
                    dialog.dismiss();
                }
                dialog = null;
            }

            if (isCancelled()) {
                // Task was cancelled, skip results handling
                DebugBox.out("Intro2ActivityFragment.LoadingTask.onPostExecute()-task isCancelled");
                return;
            }

            if (profile == null) {
                DebugBox.out("ERROR: User profile is not linked to user credentials.");
                MookieApp.debugForceReport();
                // A logged-in session with no linked profile is forced to a debug report and then
                // logged out.
                MookieApp.get().logOut(false);
            } else {
                // Save current user profile information
                MookieApp.model().getUser().setUserProfile(profile);
                // If the cache has no follow manager, the model keeps the one it already has.
                FollowManager mgr = MookieApp.model().getCache().loadFollowManager();
                if (mgr != null) {
                    MookieApp.model().setFollowManager(mgr);
                }
                DebugBox.out("Intro2ActivityFragment.LoadingTask.onPostExecute() - restartActivity: Main2Activity");
                MookieApp.restartActivity(getActivity(), Main2Activity.class);
            }
        }

        @Override
        protected void onCancelled() {
            // Uses the same dismiss condition as onPostExecute, so a dialog is not dismissed on a
            // finishing activity.
            if (dialog.isShowing() && getActivity() != null && !getActivity().isFinishing()) {
                dialog.dismiss();
            }
            super.onCancelled();
        }
    }

}
