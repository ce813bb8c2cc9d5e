/*
 * Shows the intro screen and, when a session already exists, moves the user on to Main2Activity.
 * Its buttons open Login2Activity or Signup2Activity. On each resume it checks whether the API
 * reports a logged-in user and the model holds a user. If so and the user has a profile, it
 * restarts straight into Main2Activity. If the profile is missing, it first runs LoadingTask,
 * which fetches and caches the profile and installs it and the cached follow manager in the model.
 * onDetach dismisses that task's dialog when the hosting activity goes away.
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

import java.util.Arrays;
import java.util.List;

public class Intro3ActivityFragment extends Fragment implements View.OnClickListener {

    /**
     * Set by onResume each time a profile load starts, and read by onDetach to reach the running
     * task's dialog; nothing in this class clears it, so it can refer to a task that has already
     * finished.
     */
    private LoadingTask loadingTask;

    public Intro3ActivityFragment()
    {
        // A retained fragment object, with its loadingTask field, survives activity recreation
        // such as rotation, while onCreateView runs again for the new activity.
        setRetainInstance(true);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_intro3, container, false);

        initViews(rootView);

        return rootView;
    }


    private void initViews(View rootView)
    {
        ImageView imgIntroBackground = (ImageView)rootView.findViewById(R.id.imgIntroBackground);
        // If decoding the background fails, the exception is only printed and the image stays
        // empty, so the labels and listeners below are still set up.
        try {
            imgIntroBackground.setImageBitmap(BitmapFactory.decodeResource(MookieApp.get().getResources(), R.drawable.intro_background));
        } catch (Exception e) {
            e.printStackTrace();
        }

        TextView txtIntroHeadline = (TextView)rootView.findViewById(R.id.txtIntroHeadline);
        txtIntroHeadline.setTypeface(MookieApp.fonts().getLightTypeface());

        TextView txtIntroLoginBtn = (TextView)rootView.findViewById(R.id.txtIntroLoginBtn);
        txtIntroLoginBtn.setTypeface(MookieApp.fonts().getLightTypeface());
        TextView txtIntroJoinBtn = (TextView)rootView.findViewById(R.id.txtIntroJoinBtn);
        txtIntroJoinBtn.setTypeface(MookieApp.fonts().getLightTypeface());
        TextView txtIntroFacebookBtn = (TextView)rootView.findViewById(R.id.txtIntroFacebookBtn);
        txtIntroFacebookBtn.setTypeface(MookieApp.fonts().getLightTypeface());

        TextView txtIntroLogin2Btn = (TextView)rootView.findViewById(R.id.txtIntroLogin2Btn);
        txtIntroLogin2Btn.setTypeface(MookieApp.fonts().getLightTypeface());

        // Clicks are taken on the surrounding layouts rather than their labels, so the whole
        // button area responds; the second login label has no such layout and listens itself.
        rootView.findViewById(R.id.layoutIntroLoginBtn).setOnClickListener(this);
        rootView.findViewById(R.id.layoutIntroJoinBtn).setOnClickListener(this);
        rootView.findViewById(R.id.layoutIntroFacebookBtn).setOnClickListener(this);

        txtIntroLogin2Btn.setOnClickListener(this);
    }


    @Override
    public void onClick(View view) {
        // Both login entries open the same Login2Activity, and join opens Signup2Activity; ids not
        // listed fall through to default and do nothing.
        switch (view.getId()) {
            case R.id.layoutIntroLoginBtn:
                Intent intentLogin = new Intent(getActivity(), Login2Activity.class);
                startActivity(intentLogin);
                break;
            case R.id.layoutIntroJoinBtn:
                Intent intentJoin = new Intent(getActivity(), Signup2Activity.class);
                startActivity(intentJoin);
                break;
            case R.id.layoutIntroFacebookBtn:
                facebookLogin();
                break;


            case R.id.txtIntroLogin2Btn:
                Intent intentLogin2 = new Intent(getActivity(), Login2Activity.class);
                startActivity(intentLogin2);
                break;
            default:
                break;
        }
    }


    private void facebookLogin() {
        List<String> permissions = Arrays.asList("public_profile", "email", "user_friends");
    }























    /**
     * Fetches the current user's profile on a background thread behind a non-cancellable progress
     * dialog, then installs it in the model and restarts into Main2Activity.
     */
    private class LoadingTask extends AsyncTask<Void, Void, Void> {

        /**
         * Written in doInBackground and read in onPostExecute; AsyncTask makes the background
         * write visible on the main thread.
         */
        private UserProfile profile;
        private ProgressDialog dialog;


        @Override
        protected void onPreExecute() {
            DebugBox.out("Intro3ActivityFragment.LoadingTask.onPreExecute()");
            // The dialog is tied to the activity present when the task starts; because the
            // fragment is retained, a different activity may be attached by onPostExecute, hence
            // the liveness checks there.
            dialog = new ProgressDialog(getActivity());
            dialog.setMessage("Loading...");
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            DebugBox.out("Intro3ActivityFragment.LoadingTask.doInBackground()");

            // Only a non-null profile is cached; a null one leaves the cache unchanged and makes
            // onPostExecute log the user out.
            profile = MookieApp.api().userGetCurrentProfile();
            if (profile != null)
                MookieApp.model().getCache().saveUserProfile(profile);

            return null;
        }


        @Override
        protected void onPostExecute(Void result) {
            DebugBox.out("Intro3ActivityFragment.LoadingTask.onPostExecute()");

            // The dialog is handled before the cancel and null checks so it is closed on every
            // exit path.
            if (dialog != null) {
                if (dialog.isShowing() && getActivity() != null && !getActivity().isFinishing())
                    dialog.dismiss();
                dialog = null; // force discard the reference to the old activity in case the dialog fails to be dismissed
            }

            if (isCancelled()) {
                DebugBox.out("Intro3ActivityFragment.LoadingTask.onPostExecute()-task isCancelled");
                return;
            }

            // Credentials without a profile count as an error: a debug report is forced and the
            // user is logged out, leaving them on the intro screen.
            if (profile == null) {
                DebugBox.out("ERROR: User profile is not linked to user credentials.");
                MookieApp.debugForceReport();

                MookieApp.get().logOut(false);

                return;
            }

            // The profile is set on the model user before the restart so Main2Activity starts with
            // a complete user.
            MookieApp.model().getUser().setUserProfile(profile);

            // When no follow manager is cached, the model keeps whichever one it already has.
            FollowManager mgr = MookieApp.model().getCache().loadFollowManager();
            if (mgr != null)
                MookieApp.model().setFollowManager(mgr);

            DebugBox.out("Intro3ActivityFragment.LoadingTask.onPostExecute() - restartActivity: Main2Activity");
            MookieApp.restartActivity(getActivity(), Main2Activity.class);
        }


        @Override
        protected void onCancelled() {
            // Applies the same live-activity check as onPostExecute before dismissing.
            if (dialog.isShowing() && getActivity() != null && !getActivity().isFinishing())
                dialog.dismiss();
            super.onCancelled();
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        DebugBox.out("Intro3ActivityFragment.onResume() - LOADING");

        // Nothing is started for an activity that is already closing.
        if (getActivity().isFinishing())
            return;

        // Both the API session and a model user are required; if either is missing the intro
        // buttons stay up for login or signup.
        if ( ! MookieApp.api().userIsLogged() || MookieApp.model().getUser() == null)
            return;

        // Every resume that finds no profile starts a new LoadingTask; once a profile is present
        // the screen is skipped immediately.
        if (MookieApp.model().getUser().getUserProfile() == null) {
            DebugBox.out("Intro3ActivityFragment.onResume() - LOADING/2");
            loadingTask = new LoadingTask();
            loadingTask.execute();
        }
        else {
            DebugBox.out("Intro3ActivityFragment.onResume() - restartActivity: Main2Activity");
            MookieApp.restartActivity(getActivity(), Main2Activity.class);
        }
    }

    @Override
    public void onDetach() {
        // The dialog belongs to the activity being left; a fetch still needed on the next resume
        // shows a new dialog for the new activity.
        if (loadingTask != null && loadingTask.dialog != null && loadingTask.dialog.isShowing())
            loadingTask.dialog.dismiss();
        super.onDetach();
    }




}
