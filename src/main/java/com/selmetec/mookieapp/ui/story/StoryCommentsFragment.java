/*
 * Shows a story's comments with pull-to-refresh and a box for writing a new comment. The story
 * arrives as the "story" argument, and its response list is the single source of data.
 * buildCommentList filters that list down to COMMENT responses in storyComments, which backs the
 * adapter, so every change to the story's responses must be followed by that rebuild and
 * notifyDataSetChanged. Sending a comment runs AddCommentTask, which on "RESULT_OK" appends a
 * local Response instead of reloading. Pulling the list runs ReadStoryResponsesTask, which
 * replaces the whole response list from the server, clears the editor and scrolls toward the end.
 */
package com.selmetec.mookieapp.ui.story;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.selmetec.mookieapp.MookieApp;
import com.selmetec.mookieapp.R;
import com.selmetec.mookieapp.api.ThreadedAsyncTask;
import com.selmetec.mookieapp.model.data.DogProfile;
import com.selmetec.mookieapp.model.data.ReactionTypeEnum;
import com.selmetec.mookieapp.model.data.Response;
import com.selmetec.mookieapp.model.data.Story;
import com.selmetec.mookieapp.model.types.Timestamp;
import com.selmetec.mookieapp.util.DebugBox;
import com.selmetec.mookieapp.util.UiBox;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

public class StoryCommentsFragment extends Fragment implements View.OnClickListener {


    /**
     * The adapter holds this exact list, so it is refilled in place by buildCommentList and never
     * reassigned.
     */
    private final List<Response> storyComments = new ArrayList<>();
    private StoryCommentListAdapter adapterComments;
    private Story story;
    private ListView listStoryComments;
    private PullToRefreshListView pullToRefreshView;


    public StoryCommentsFragment() {
        // public no-arg constructor required for fragment subclasses
        setHasOptionsMenu(true);
        // A retained instance keeps story and storyComments across configuration changes instead
        // of reading them from the arguments again.
        setRetainInstance(true);
    }

    @SuppressWarnings("RedundantCast")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        DebugBox.out( "StoryCommentsFragment.onCreate");
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // The "story" argument is required; onCreateView calls story.toString() and reads its
        // response list, so a missing story fails there.
        story = (Story)args.getSerializable("story");
    }

    @SuppressWarnings("RedundantCast")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        DebugBox.out(story.toString());

        // get all the comments, parsing the official story response list
        buildCommentList();

        View rootView = inflater.inflate(R.layout.fragment_story_comments, container, false);

        // init the views
        initViews(rootView);

        return rootView;
    }

    private void buildCommentList() {

        // Clearing first keeps repeated rebuilds from duplicating rows. For example, responses
        // [like, comment A, like, comment B] give [A, B], in their original order.
        storyComments.clear();

        for (Response response : story.getResponseList()) {
            if (response.getReactionType() == ReactionTypeEnum.COMMENT) {
                storyComments.add(response);
            }
        }
    }

    private void initViews(final View rootView) {

        // init the adapter for the list of comments
        adapterComments = new StoryCommentListAdapter(getActivity(), R.layout.fragment_story_comments, storyComments);

        // This id names the pull-to-refresh wrapper; the actual ListView is taken from
        // getRefreshableView below.
        pullToRefreshView = (PullToRefreshListView) rootView.findViewById(R.id.listStoryComments);
        pullToRefreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @SuppressWarnings("RedundantCast")
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                refreshItems();
            }
        });

        // create the list of comments
        listStoryComments = pullToRefreshView.getRefreshableView();
        listStoryComments.setAdapter(adapterComments);
        // With TRANSCRIPT_MODE_ALWAYS_SCROLL the list jumps to the bottom whenever its data
        // changes, so an appended comment comes into view.
        listStoryComments.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        listStoryComments.setClickable(false);

        // react on buttons & links
        rootView.findViewById(R.id.layoutStoryNewCommentBtn).setOnClickListener(this);
    }

    @SuppressWarnings("RedundantCast")
    private void refreshItems() {

        ReadStoryResponsesTask readStoryResponsesTask;

        // read story data params
        Bundle rsCredentials = new Bundle();
        // The story object itself is handed to the task, which reads its responses from the
        // server.
        rsCredentials.putSerializable("story", story);

        // read the story responses
        readStoryResponsesTask = new ReadStoryResponsesTask();
        readStoryResponsesTask.executeParallel(rsCredentials);
    }

    @SuppressWarnings("RedundantCast")
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.menu_story_comments, menu);
    }

    @SuppressWarnings("RedundantCast")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean consumed = true;

        switch (id) {
            case android.R.id.home:
                // back buttom (navigate up, switch activity)
                getActivity().finish();
                break;

            default:
                // Any item other than home is left to the superclass, and its answer is returned.
                consumed = super.onOptionsItemSelected(item);
                break;
        }

        return consumed;
    }

    @SuppressWarnings("RedundantCast")
    @Override
    public void onClick(View v) {

        // get the source control of the click event
        switch (v.getId()) {
            case R.id.layoutStoryNewCommentBtn:
                AddCommentTask addCommentTask;
                // show alert dialog if there is an upgrade task needed
                if (MookieApp.get().isConfigUpgradeRequired()) {
                    // The upgrade check comes first; when an upgrade is required, nothing is
                    // validated or sent.
                    MookieApp.get().showUpgradeDialog(getActivity());
                } else {
                    // validate data (field null or empty)
                    if (checkData(true)) {
                        // reading data from the form
                        String textComment = ((EditText)getView().findViewById(R.id.editStoryNewComment)).getText().toString().trim();

                        // props the async task with bundle params
                        Bundle params = new Bundle();
                        params.putSerializable("story", story);
                        params.putSerializable("dog", MookieApp.dog());
                        // The text is trimmed before sending, so "  hi " is sent as "hi".
                        params.putString("comment", textComment);

                        // create the asynctask and add the comment; when finished, the list with comments will be refreshed
                        addCommentTask = new AddCommentTask();
                        // Each tap starts a new task; a repeated submission reported by the server
                        // as RESULT_ALREADY_SENT is shown as a toast.
                        addCommentTask.execute(params);
                    }
                }
                break;
        }
    }

    /**
     * Text that is empty or only whitespace fails the check; the alert flag decides whether a
     * message is shown on the editor.
     */
    private boolean checkData(boolean alert) {

        boolean dataOK = true;
        EditText editStoryNewComment = (EditText)getView().findViewById(R.id.editStoryNewComment);
        String txtComment = editStoryNewComment.getText().toString().trim();

        if (txtComment.length() == 0) {
            // you must insert something
            dataOK = false;
            if (alert)
                UiBox.alertOnView(getActivity(), null, R.mipmap.icon_launcher, editStoryNewComment, "Comment can't be empty.");
        }
        return dataOK;
    }


    @SuppressWarnings("RedundantCast")
    private class AddCommentTask extends ThreadedAsyncTask<Bundle, Void, String> {

        /**
         * Kept so onSuccess can build the local Response from the same dog and text that were
         * sent.
         */
        Bundle param;

        @Override
        protected String onBackgroundTask(Bundle... params) throws Exception {

            String result;

            this.param = params[0];
            Story story = (Story)this.param.getSerializable("story");
            DogProfile dogProfile = (DogProfile)this.param.getSerializable("dog");
            String comment = this.param.getString("comment");

            // The returned string is compared against "RESULT_OK" and "RESULT_ALREADY_SENT" in
            // onSuccess.
            result = MookieApp.api().storyResponseAddComment(story, dogProfile, comment);

            return result;
        }

        @Override
        protected void onSuccess(String result) {

            // Updates are skipped when the fragment is detached or the activity is finishing; a
            // null result is ignored.
            if (getActivity() != null && !getActivity().isFinishing() && result != null) {
                if (result.contentEquals("RESULT_OK")) {
                    // params extraction
                    DogProfile dogProfile = (DogProfile)this.param.getSerializable("dog");
                    String comment = this.param.getString("comment");

                    // add a new comment response to the story
                    Response newResponse = new Response();
                    newResponse.setDogProfile(dogProfile);
                    newResponse.setReactionType(ReactionTypeEnum.COMMENT);
                    newResponse.setTextContent(comment);
                    newResponse.setCreatedAt(new Timestamp());
                    // The comment is appended to the story's own list and then the filtered list
                    // is rebuilt, so the story and the adapter stay in step without a server
                    // reload.
                    story.getResponseList().add(newResponse);
                    // The response counter is set to the story's like counter plus its comment
                    // counter.
                    story.setResponseCounter(story.getLikeCounter() + story.getCommentCounter());
                    buildCommentList();
                    adapterComments.notifyDataSetChanged();
                } else if (result.contentEquals("RESULT_ALREADY_SENT")) {
                    // Any other result string produces no feedback.
                    Toast.makeText(MookieApp.get(), "Ooops, this comment is already sent.", Toast.LENGTH_SHORT).show();
                }
            }
        }

        @Override
        protected void onFail() {
            // No error detail reaches this callback, so one generic message covers every failure.
            Toast.makeText(MookieApp.get(), "Unable to send comment. Please try again later.", Toast.LENGTH_SHORT).show();
        }

    }

    @SuppressWarnings("RedundantCast")
    private class ReadStoryResponsesTask extends ThreadedAsyncTask<Bundle, Void, Void> {

        /**
         * Written by the background call and read in onSuccess; it stays null if the call returned
         * nothing.
         */
        List<Response> responseList;

        @Override
        protected Void onBackgroundTask(Bundle... params) throws Exception {
            Story story = (Story)params[0].getSerializable("story");
            // read the story responses
            responseList = MookieApp.api().storyResponseRead(story, 0);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (getActivity() != null && !getActivity().isFinishing()) {
                // Stops the pull-to-refresh animation while the activity is still alive, before
                // handing on to the superclass.
                StoryCommentsFragment.this.pullToRefreshView.onRefreshComplete();
            }
            super.onPostExecute(result);
        }

        @Override
        protected void onSuccess(Void result) {

            if (getActivity() != null && !getActivity().isFinishing() && getView() != null && responseList != null) {

                // reset and rebuild the list of responses
                story.getResponseList().clear();
                // The story's list is replaced wholesale, so comments added locally by
                // AddCommentTask give way to the server's version.
                story.getResponseList().addAll(responseList);

                buildCommentList();

                adapterComments.notifyDataSetChanged();

                // scroll to bottom of the comment list
                listStoryComments.post(new Runnable() {
                    // Posting defers the work to the list's message queue, after the current
                    // data-change handling. The editor is cleared only here, on a successful
                    // refresh; AddCommentTask leaves the text as it was.
                    @SuppressWarnings("RedundantCast")
                    @Override
                    public void run() {
                        // reset comment editor
                        ((EditText)getView().findViewById(R.id.editStoryNewComment)).setText("");
                        // scroll to bottom of the list
                        UiBox.listSmoothScroll(listStoryComments, adapterComments.getCount(), false);
                    }
                });
            }
        }

        /**
         * A failed read leaves the story and the list unchanged.
         */
        @Override
        protected void onFail() {}

    }
}
