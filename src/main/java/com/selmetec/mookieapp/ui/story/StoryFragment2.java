/*
 * Shows one story in detail: the owner dog's avatar and name, text with tappable hashtags, an
 * optional image, an embedded video, a location map, like and woof counters, the list of woofs and
 * a like/woof/share button bar. The story comes in as a serialized argument, and onCreateView
 * builds every section from it through the init methods. onStart loads the responses from the
 * server once and re-initializes the video player that onStop released. Likes and woof removals
 * change the story first and then start background tasks, while a new woof is added to the story
 * only after the server returns its id. In both cases the success callbacks redraw the screen
 * through updateLikeAndWoofIndicators and updateWoofList. The instance is retained across activity
 * recreation, so the story, the unsent draft and the refresh time survive view rebuilds.
 */
package com.selmetec.mookieapp.ui.story;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v7.app.AlertDialog;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.selmetec.mookieapp.MookieApp;
import com.selmetec.mookieapp.R;
import com.selmetec.mookieapp.api.ThreadedAsyncTask;
import com.selmetec.mookieapp.api.tasks.LikeStoryTask;
import com.selmetec.mookieapp.api.tasks.RemoveCommentTask;
import com.selmetec.mookieapp.api.tasks.UnlikeStoryTask;
import com.selmetec.mookieapp.model.data.DogProfile;
import com.selmetec.mookieapp.model.data.ReactionTypeEnum;
import com.selmetec.mookieapp.model.data.Response;
import com.selmetec.mookieapp.model.data.Story;
import com.selmetec.mookieapp.model.data.YoutubeVideo;
import com.selmetec.mookieapp.ui.main.ExploreStoriesActivity;
import com.selmetec.mookieapp.ui.main.Main2Activity;
import com.selmetec.mookieapp.ui.profile.DogProfileViewActivity;
import com.selmetec.mookieapp.ui.widgets.FullscreenImageActivity;
import com.selmetec.mookieapp.ui.widgets.HashtagClickableSpan;
import com.selmetec.mookieapp.ui.youtube.YouTubePlayerActivity;
import com.selmetec.mookieapp.util.DebugBox;
import com.selmetec.mookieapp.util.GeoBox;
import com.selmetec.mookieapp.util.ImageBox;
import com.selmetec.mookieapp.util.ShareBox;
import com.selmetec.mookieapp.util.SysBox;
import com.selmetec.mookieapp.util.UiBox;
import com.selmetec.mookieapp.util.YoutubeBox;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerFragment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Acts as click listener for the three button-bar layouts (see onClick); every other view gets its
 * own anonymous listener.
 */
public class StoryFragment2 extends Fragment implements View.OnClickListener {

    /**
     * The same key is passed to YoutubeBox.getYoutubeVideoTitle and to both
     * YouTubePlayerFragment.initialize calls.
     */
    private final static String YOUTUBE_API_DEVELOPER_KEY_MINE_PROD = "YOUR_YOUTUBE_API_KEY";


    /**
     * Set from the "story" argument in onCreate and then changed in place by like, woof, pin and
     * refresh handling; every section of the screen is drawn from this object.
     */
    private Story story;
    /**
     * Holds a non-selectable header with the story body, followed by one row per woof.
     */
    private ListView listStoryResponses;
    /**
     * Found by tag or newly added in initMap; kept only so the map can be requested.
     */
    private MapFragment mapFragment;
    /**
     * Set in onMapReady and null until then, or for good when the story has no location, which is
     * why onDestroy checks it.
     */
    private GoogleMap map;
    /**
     * Built over itemsResponses, so it shows whatever updateWoofList last put into that list.
     */
    private StoryCommentListAdapter adapterResponses;
    /**
     * Holds only COMMENT responses. The adapter keeps this same list object, so it is cleared and
     * refilled, never replaced, and each refill must be followed by notifyDataSetChanged.
     */
    private final List<Response> itemsResponses = new ArrayList();    // maps to adapterResponses

    // need to save "last woof" in case of orientation change
    private String lastWoof;

    // date of last data refresh
    private Date lastRefreshTime;

    /**
     * Holds the player from whichever initialize listener succeeded last; it is released in onStop
     * and replaced when onStart initializes the fragment again.
     */
    private YouTubePlayer youTubePlayer;

    /**
     * Player fragment whose add transaction was committed here, found by the tag only once the
     * commit has run.
     */
    private YouTubePlayerFragment addedYoutubeFragment;

    /**
     * True while a ReadStoryResponsesTask is outstanding; refreshItems ignores calls while it is
     * set, and the task's onPostExecute clears it.
     */
    private boolean isLoading = false;


    /**
     * setHasOptionsMenu makes the framework call the options-menu callbacks below for this
     * fragment. setRetainInstance keeps this instance and its fields when the activity is
     * recreated, so onCreate runs once while onCreateView runs for each new view hierarchy.
     */
    public StoryFragment2() {
        super();

        this.setHasOptionsMenu(true);
        this.setRetainInstance(true);
    }

    public Story getStory() {
        return story;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Requires an arguments bundle with a "story" entry. Because the instance is retained, the
        // story is not read again after a rotation, and changes made to it stay.
        story = (Story) getArguments().getSerializable("story");
    }

    @SuppressLint("MissingPermission")
    @Override
    public void onDestroy() {
        // The my-location layer is switched off only when the permission is held, matching
        // initMapParameters; map is null when the map never loaded.
        if (map != null && SysBox.hasLocationPermission(MookieApp.get()))
            map.setMyLocationEnabled(false);
        SysBox.clearTextLineCache();

        super.onDestroy();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // attachToRoot is false because the framework adds the returned view to the container
        // itself.
        final View rootView = inflater.inflate(R.layout.fragment_story2, container, false);

        // init all views
        initViews(rootView);

        return rootView;
    }

    /**
     * Every step reads from the story field, which onCreate has already set before the framework
     * calls onCreateView.
     */
    private void initViews(View rootView) {
        initResponseList(rootView);
        initDogData(rootView);
        initStoryText(rootView);
        initStoryImage(rootView);
        initStoryYoutubeThumb(rootView);
        initStoryResponseCounters(rootView);
        initMap(rootView);
        initButtonBar(rootView);
    }

    /**
     * addHeaderView with null data and isSelectable false makes the header unclickable as an item,
     * and getItemAtPosition returns no Response for it, so the instanceof check in the click
     * handler skips it.
     */
    private void initResponseList(View rootView) {
        listStoryResponses = (ListView) rootView.findViewById(R.id.listStoryResponses);

        ViewGroup header = (ViewGroup) LayoutInflater.from(MookieApp.get()).inflate(R.layout.layout_story2_header, listStoryResponses, false);
        listStoryResponses.addHeaderView(header, null, false);

        // The adapter receives itemsResponses by reference, which is how updateWoofList reaches
        // the displayed rows.
        adapterResponses = new StoryCommentListAdapter(getActivity(), R.layout.fragment_story2, itemsResponses);
        listStoryResponses.setAdapter(adapterResponses);

        listStoryResponses.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Let's handle click on the woofs list: a dog can delete only its own comments.

                Object item = parent.getItemAtPosition(position);

                if (item instanceof Response) {
                    Response response = (Response) item;
                    // Only the first dog in the user's list counts as the current dog here, as in
                    // the like toggle and in woof sending.
                    List<DogProfile> dogList = MookieApp.model().getUser().getUserProfile().getDogList();

                    if (dogList != null && dogList.size() > 0) {
                        final DogProfile dog = dogList.get(0);

                        if (dog != null) {
                            // Ownership is decided by equal objectId values; a tap on another
                            // dog's woof shows no dialog at all.
                            if (response.getDogProfile().getObjectId().equals(dog.getObjectId())) {
                                // user clicked on own comment
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setMessage("Are you sure you want to delete your woof?");
                                builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // The upgrade flag is checked when the user confirms, not
                                        // when the dialog opens, so a flag set in between still
                                        // blocks the removal.
                                        if (MookieApp.get().isConfigUpgradeRequired())
                                            MookieApp.get().showUpgradeDialog(getActivity());
                                        else
                                            woofRemove(dog, response);
                                    }
                                });
                                builder.setNegativeButton("No", null);
                                builder.show();
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Uses the thumbnail URL when present and otherwise a built-in drawable picked by
     * MookieApp.getDefaultDogProfileImageId from the dog's objectId.
     */
    private void initDogData(View rootView) {
        // profile picture
        ImageView imgStoryDogProfile = (ImageView) rootView.findViewById(R.id.imgStoryDogProfile);
        if (story.getDogProfile().getImageProfileThumbUrl() != null)
            MookieApp.images().loadDogProfileImage(
                    story.getDogProfile().getImageProfileThumbUrl(),
                    imgStoryDogProfile,
                    R.drawable.bajadera_empty);
        else {
            int id = MookieApp.get().getDefaultDogProfileImageId(story.getDogProfile().getObjectId());
            imgStoryDogProfile.setImageDrawable(getActivity().getResources().getDrawable(id));
        }

        // click on dog picture to view profile
        imgStoryDogProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), DogProfileViewActivity.class);
                // The profile travels as an Intent extra, so DogProfile has to remain serializable
                // for this and for the task bundles below.
                intent.putExtra("dogProfile", story.getDogProfile());
                getActivity().startActivity(intent);
            }
        });

        // dog name
        TextView txtStoryDogName = (TextView) rootView.findViewById(R.id.txtStoryDogName);
        txtStoryDogName.setText(story.getDogProfile().getName());
        txtStoryDogName.setTypeface(MookieApp.fonts().getTypeface("dog_name_item"));
    }

    private void initStoryText(View rootView) {
        // publish date
        TextView txtStoryPublishedAt = (TextView) rootView.findViewById(R.id.txtStoryPublishedAt);
        // The date is formatted from epoch milliseconds by UiBox.humanFriendlyDate.
        txtStoryPublishedAt.setText(UiBox.humanFriendlyDate(story.getPublishedAt().getMillis(), true));
        txtStoryPublishedAt.setTypeface(MookieApp.fonts().getCondensedTypeface());

        // story text, shown only if present
        TextView txtStoryText = (TextView) rootView.findViewById(R.id.txtStoryText);
        if (story.hasTextContent()) {
            String storyTextContent = story.getTextContent();
            // Trimming happens before span computation, so the hashtag offsets refer to the text
            // that is actually displayed.
            storyTextContent = storyTextContent.trim();

            txtStoryText.setVisibility(View.VISIBLE);
            // LinkMovementMethod is what routes taps to the clickable spans from
            // processTextHashtags; without it the hashtags would be drawn but would not respond.
            txtStoryText.setMovementMethod(LinkMovementMethod.getInstance());
            txtStoryText.setText(processTextHashtags(storyTextContent));
            txtStoryText.setTypeface(MookieApp.fonts().getTypeface("story_text"));
        } else
            txtStoryText.setVisibility(View.GONE);
    }

    /**
     * Wraps each match from getSpans in its own HashtagClickableSpan over the same start and end
     * offsets. A tap reads the word under the finger through getClickedWord and opens
     * ExploreStoriesActivity with "#" plus that word as the search query. An empty word opens
     * nothing.
     */
    private SpannableString processTextHashtags(String inputText) {
        ArrayList<int[]> hashtagSpans = getSpans(inputText, '#');
        SpannableString spannableText = new SpannableString(inputText);

        // tap on hashtag will trigger search for stories in Explorer module
        for (int i = 0; i < hashtagSpans.size(); i ++) {
            int[] span = hashtagSpans.get(i);
            int hashTagStart = span[0];
            int hashTagEnd = span[1];

            // hashtag clickable span allows access to the clicked word
            HashtagClickableSpan hashtag = new HashtagClickableSpan(){
                @Override
                public void onClick(View widget) {
                    String hashtagText = this.getClickedWord((TextView) widget);

                    if (!TextUtils.isEmpty(hashtagText)) {
                        Intent intent = new Intent(getActivity(), ExploreStoriesActivity.class);
                        intent.putExtra("searchQuery", "#" + hashtagText);
                        startActivity(intent);
                    }
                }
            };
            // Flags 0 sets no SPAN_ flags; the text of a SpannableString cannot change afterwards,
            // so span growth behaviour does not matter.
            spannableText.setSpan(hashtag, hashTagStart, hashTagEnd , 0);
        }

        return spannableText;
    }

    /**
     * The pattern is the prefix char concatenated with "\\w+", so for '#' it matches the prefix
     * followed by one or more letters, digits or underscores. Example: in "Walk with #Rex_1
     * today!" the match "#Rex_1" gives {10, 16}, with an exclusive end. "#good-boy" gives only
     * "#good" because '-' is not a word character, and a lone "#" gives nothing.
     */
    private ArrayList<int[]> getSpans(String body, char prefix) {
        ArrayList<int[]> spans = new ArrayList<int[]>();
        Pattern pattern = Pattern.compile(prefix + "\\w+");
        Matcher matcher = pattern.matcher(body);

        // Check all occurrences
        while (matcher.find()) {
            int [] currentSpan = new int[2];
            currentSpan[0] = matcher.start();
            currentSpan[1] = matcher.end();
            spans.add(currentSpan);
        }

        return spans;
    }

    /**
     * The fullscreen click listener is attached only in onSuccess, so a story whose image fails to
     * load keeps the placeholder and cannot be tapped. The holder is made visible as soon as the
     * load starts, whatever its outcome.
     */
    private void initStoryImage(View rootView) {
        // image stuff
        final LinearLayout layoutStoryImageHolder = (LinearLayout) rootView.findViewById(R.id.layoutStoryImageHolder);
        if (story.hasImage()) {
            final ImageView imgStoryImage = (ImageView) rootView.findViewById(R.id.imgStoryImage);
            MookieApp.images().loadStoryImage(
                    story.getImageUrl(),
                    imgStoryImage,
                    R.drawable.bajadera_empty,
                    new ImageBox.LoadCallback() {
                        @Override
                        public void onSuccess() {
                            imgStoryImage.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(getActivity(), FullscreenImageActivity.class);
                                    intent.putExtra("url", story.getImageUrl());
                                    intent.putExtra("description", story.getTextContent());
                                    intent.putExtra("published_at", story.getPublishedAt());
                                    intent.putExtra("title", story.getDogProfile().getName());

                                    // The allow_download extra is added only when the user's first
                                    // dog equals the story's dog, that is, only for the user's own
                                    // story.
                                    DogProfile myself = null;
                                    if (MookieApp.model().getUser().getUserProfile().getDogList().size() > 0)
                                        myself = MookieApp.model().getUser().getUserProfile().getDogList().get(0);
                                    if (myself != null) {
                                        if (myself.equals(story.getDogProfile()))
                                            intent.putExtra("allow_download", true);
                                    }

                                    startActivity(intent);
                                }
                            });
                        }

                        // Load errors are ignored; the image simply stays without a click
                        // listener.
                        @Override
                        public void onError() {
                        }
                    }
            );

            layoutStoryImageHolder.setVisibility(View.VISIBLE);
        } else
            layoutStoryImageHolder.setVisibility(View.GONE);
    }

    /**
     * Runs from onCreateView and again from onStart, so it has to cope with being called twice for
     * the same view. Only the first post's video is looked at. When there is none, both the holder
     * and the title are hidden and no player is created.
     */
    private void initStoryYoutubeThumb(View rootView) {
        final YoutubeVideo video = story.getPostList().get(0).getYoutubeVideo();    // initially using only first post
        final TextView txtStoryYoutubeThumbVideoTitle = (TextView) rootView.findViewById(R.id.txtStoryYoutubeThumbVideoTitle);
        final LinearLayout layoutStoryYoutubeThumbHolder = (LinearLayout) rootView.findViewById(R.id.layoutStoryYoutubeThumbHolder);

        if (video == null) {
            layoutStoryYoutubeThumbHolder.setVisibility(View.GONE);
            txtStoryYoutubeThumbVideoTitle.setVisibility(View.GONE);
        } else {
            // fetch the video title in the background
            new HandlerThread("getYoutubeTitle") {
                @Override
                public void run() {
                    final String title = YoutubeBox.getYoutubeVideoTitle(MookieApp.get(), YOUTUBE_API_DEVELOPER_KEY_MINE_PROD, video.getId());
                    Log.d("MOOKIE", "Title: " + title);

                    // The title is stored on the YoutubeVideo object inside the story, so later
                    // readers of the story see it too.
                    video.setTitle(title);

                    if (getActivity() != null && !getActivity().isFinishing())
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                txtStoryYoutubeThumbVideoTitle.setVisibility(View.VISIBLE);
                                txtStoryYoutubeThumbVideoTitle.setText(title);
                            }
                        });
                    }
            }.start();

            // YouTube box
            TextView txtStoryYoutubeThumbIcon = (TextView) rootView.findViewById(R.id.txtStoryYoutubeThumbIcon);
            // Only fonts are set on the icon and fullscreen labels; their texts come from the
            // layout.
            txtStoryYoutubeThumbIcon.setTypeface(MookieApp.fonts().getLightTypeface());

            TextView txtStoryYoutubeThumbFullscreen = (TextView) rootView.findViewById(R.id.txtStoryYoutubeThumbFullscreen);
            txtStoryYoutubeThumbFullscreen.setTypeface(MookieApp.fonts().getLightTypeface());
            // The fullscreen label opens the separate YouTubePlayerActivity instead of using the
            // embedded player.
            txtStoryYoutubeThumbFullscreen.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    YoutubeBox.startYoutubePlayerActivity(getActivity(), video.getId(), YouTubePlayerActivity.class);
                }
            });

            // Start Youtube Fragment
            YouTubePlayerFragment youtubeFragment = (YouTubePlayerFragment) getFragmentManager().findFragmentByTag("YOUTUBE_FRAGMENT");
            // commit() only schedules the add, so when onStart calls this method right after
            // onCreateView the tag lookup can still return null. Falling back to
            // addedYoutubeFragment stops a second player fragment from being added under the same
            // tag.
            if (youtubeFragment == null)
                youtubeFragment = addedYoutubeFragment;
            // On the first run the fragment is created, initialized and added into the thumbnail
            // holder.
            if (youtubeFragment == null) {
                // init YouTube fragment
                youtubeFragment = new YouTubePlayerFragment();
                // On success the player is kept in the field. Unless the player restored its own
                // state, it gets the minimal control style and the video is cued, which loads it
                // without starting playback.
                youtubeFragment.initialize(YOUTUBE_API_DEVELOPER_KEY_MINE_PROD, new YouTubePlayer.OnInitializedListener () {
                    @Override
                    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer youTubePlayer, boolean wasRestored) {
                        StoryFragment2.this.youTubePlayer = youTubePlayer;

                        if (!wasRestored) {
                            youTubePlayer.setPlayerStyle(YouTubePlayer.PlayerStyle.MINIMAL);
                            youTubePlayer.cueVideo(video.getId());
                        }
                    }

                    @Override
                    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult youTubeInitializationResult) {
                        Log.e("MOOKIE", "YouTubeThumbnailView.onInitializationFailure: " + youTubeInitializationResult.toString());
                    }
                });

                // the Fragment operation with transaction
                getFragmentManager().beginTransaction().add(R.id.layoutStoryYoutubeThumbHolder, youtubeFragment, "YOUTUBE_FRAGMENT").commit();
                // Remembered so the next call reuses this fragment even before the transaction has
                // executed.
                addedYoutubeFragment = youtubeFragment;

            } else {
                // init YouTube fragment
                youtubeFragment.initialize(YOUTUBE_API_DEVELOPER_KEY_MINE_PROD, new YouTubePlayer.OnInitializedListener () {
                    @Override
                    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer youTubePlayer, boolean wasRestored) {
                        StoryFragment2.this.youTubePlayer = youTubePlayer;

                        if (!wasRestored) {
                            youTubePlayer.setPlayerStyle(YouTubePlayer.PlayerStyle.MINIMAL);
                            youTubePlayer.cueVideo(video.getId());
                        }
                    }

                    @Override
                    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult youTubeInitializationResult) {
                        Log.e("MOOKIE", "YouTubeThumbnailView.onInitializationFailure: " + youTubeInitializationResult.toString());
                    }
                });
            }

            // The holder becomes visible only in the branch where a video exists and the player
            // fragment has been placed into it.
            layoutStoryYoutubeThumbHolder.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only fonts are set here; the counter texts are filled in by updateLikeAndWoofIndicators once
     * the responses have been read.
     */
    private void initStoryResponseCounters(View rootView) {

        // like counters
        TextView txtStoryResponseLikes = (TextView) rootView.findViewById(R.id.txtStoryResponseLikes);
        txtStoryResponseLikes.setTypeface(MookieApp.fonts().getCondensedTypeface());

        // woof counters
        TextView txtStoryResponseWoofs = (TextView) rootView.findViewById(R.id.txtStoryResponseWoofs);
        txtStoryResponseWoofs.setTypeface(MookieApp.fonts().getCondensedTypeface());
    }

    /**
     * The map holder stays GONE unless the map really loads: a story without location, a null map
     * or any exception while setting up the fragment all leave it hidden, and only
     * initMapAfterLoading shows it. An existing map fragment is looked up by tag first, so
     * rebuilding the view does not add a second one.
     */
    private void initMap(View rootView) {
        // set as hidden initially, unhide only if there are geolocation data in post data
        rootView.findViewById(R.id.layoutStoryMapHolder).setVisibility(View.GONE);

        if (story.getLocation() != null) {
            try {
                mapFragment = (MapFragment) UiBox.getMapFragmentManager(this).findFragmentByTag("GoogleMapFragment");
                if (mapFragment == null) {
                    GoogleMapOptions mapOptions = new GoogleMapOptions();
                    // Lite mode draws the map as a static image; gestures and zoom controls are
                    // also switched off in initMapParameters.
                    mapOptions.liteMode(true);
                    mapOptions.mapToolbarEnabled(false);
                    mapOptions.mapType(GoogleMap.MAP_TYPE_TERRAIN);

                    mapFragment = MapFragment.newInstance(mapOptions);
                    FragmentTransaction fragmentTransaction = UiBox.getMapFragmentManager(this).beginTransaction();
                    fragmentTransaction.add(R.id.layoutStoryMapContainer, mapFragment, "GoogleMapFragment");
                    fragmentTransaction.commit();
                }

                // Now once the map fragment is ready, get the GoogleMap instance
                mapFragment.getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) { // when map is loaded
                        // This callback arrives some time after initMap returns; the map field
                        // stays null until then.
                        map = googleMap;

                        if (map == null)
                            DebugBox.out("Map is not available.");
                        else {
                            // Both steps use the map field, so they run only in the non-null
                            // branch.
                            initMapParameters();
                            initMapAfterLoading(rootView);
                        }
                    }
                });
            } catch (Exception exp) {
                // Exceptions are only printed, and the map holder stays hidden.
                exp.printStackTrace();
            }
        }
    }

    /**
     * Called only from onMapReady, with map non-null. setMyLocationEnabled needs location
     * permission, hence the SysBox check, and the SuppressLint annotation covers that the check is
     * made through a helper.
     */
    @SuppressLint("MissingPermission")
    private void initMapParameters() {
        if (SysBox.hasLocationPermission(MookieApp.get())) {
            map.setMyLocationEnabled(false);
        }

        map.getUiSettings().setAllGesturesEnabled(false);   // disable gestures on story detail page
        map.getUiSettings().setZoomControlsEnabled(false);  // disable zoom control on story detail page
    }

    /**
     * Places one marker with a custom icon at the story location and centres the camera on it at
     * zoom level 15. The label above the map uses the stored location text first, then a reverse
     * geocode from GeoBox, and then the raw coordinates.
     */
    private void initMapAfterLoading(View rootView) {
        // add a single marker for the story location
        LatLng mapPos = new LatLng(story.getLocation().getLatitude(), story.getLocation().getLongitude());
        Marker marker = map.addMarker(new MarkerOptions().position(mapPos));
        marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.icon_location_marker));
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(mapPos, 15));

        // story location info on top of map
        TextView txtStoryDogProfileLocation = (TextView) rootView.findViewById(R.id.txtStoryDogProfileLocation);
        txtStoryDogProfileLocation.setTypeface(MookieApp.fonts().getCondensedTypeface());

        String locationText = story.getLocationText();
        if (locationText == null)
            locationText = GeoBox.getReverseGeocodeLocation(getActivity(), story.getLocation());
        // Example of the last fallback: latitude 48.13743 and longitude 11.57549 give "@ 48.1374,
        // 11.5755". The default locale decides the decimal separator, so some locales show commas.
        if (locationText != null)
            txtStoryDogProfileLocation.setText(locationText);
        else
            txtStoryDogProfileLocation.setText(String.format(Locale.getDefault(), "@ %.4f, %.4f", story.getLocation().getLatitude(), story.getLocation().getLongitude()));

        // the map layer layoutStoryMapHolder was hidden by default at initMap()
        rootView.findViewById(R.id.layoutStoryMapHolder).setVisibility(View.VISIBLE);

        // map click can be disabled via the "enableMapClick" argument
        boolean enableMapClick;
        // The arguments are read again here rather than cached in onCreate; a missing bundle or a
        // missing flag leaves the map clickable.
        if (getArguments() != null)
            enableMapClick = getArguments().getBoolean("enableMapClick", true);
        else
            enableMapClick = true;     // default it to true

        // final-ize the variable above
        final boolean mapClickEnabled = enableMapClick;

        // on tapping map, start new activity for the map feature
        map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng point) {
                // The flag is captured when the map loads, so changing the arguments later does
                // not affect this listener.
                if (mapClickEnabled) {
                    Intent intent = new Intent(getActivity(), StoryMapActivity.class);
                    // StoryMapActivity receives the whole story and its owner profile as two
                    // separate extras.
                    intent.putExtra("story", story);
                    intent.putExtra("dogProfile", story.getDogProfile());
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * The click listener goes on the three button layouts, not on the inner texts, and onClick
     * tells them apart by id.
     */
    private void initButtonBar(View rootView) {
        // set button bar text properties
        TextView txtStoryLikeBtn = (TextView) rootView.findViewById(R.id.txtStoryLikeBtn);
        txtStoryLikeBtn.setTypeface(MookieApp.fonts().getCondensedTypeface());

        // set button bar text properties
        TextView txtStoryWoofBtn = (TextView) rootView.findViewById(R.id.txtStoryWoofBtn);
        txtStoryWoofBtn.setTypeface(MookieApp.fonts().getCondensedTypeface());

        // set button bar text properties
        TextView txtStoryShareBtn = (TextView) rootView.findViewById(R.id.txtStoryShareBtn);
        txtStoryShareBtn.setTypeface(MookieApp.fonts().getCondensedTypeface());

        // set onClick for button bar
        rootView.findViewById(R.id.layoutStoryLikeBtn).setOnClickListener(this);
        rootView.findViewById(R.id.layoutStoryWoofBtn).setOnClickListener(this);
        rootView.findViewById(R.id.layoutStoryShareBtn).setOnClickListener(this);
    }

    /**
     * Runs after onCreateOptionsMenu and again after every invalidateOptionsMenu, which the pin
     * and unpin tasks call. Owner items are hidden when the user has no dog or the first dog does
     * not own the story. For the owner exactly one of pin or unpin is visible, and delete keeps
     * the visibility given in the menu resource. A missing story argument leaves the menu as
     * inflated.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Reads the story from the arguments rather than from the story field.
        Story story = (Story) getArguments().getSerializable("story");
        if (story != null) {
            if (MookieApp.model().getUser().getUserProfile().getDogList().size() > 0) {
                DogProfile myself = MookieApp.model().getUser().getUserProfile().getDogList().get(0);

                if (myself.equals(story.getDogProfile())) {
                    // story is owned by current dog, show PIN/UNPIN according to the pinned state
                    menu.findItem(R.id.action_story_pin).setVisible(!story.isPinned());
                    menu.findItem(R.id.action_story_unpin).setVisible(story.isPinned());
                } else {
                    // for someone else's story, story owner menu is unavailable
                    menu.findItem(R.id.action_story_delete).setVisible(false);
                    menu.findItem(R.id.action_story_pin).setVisible(false);
                    menu.findItem(R.id.action_story_unpin).setVisible(false);
                }
            } else {
                // user has no dog, story owner menu is unavailable
                menu.findItem(R.id.action_story_delete).setVisible(false);
                menu.findItem(R.id.action_story_pin).setVisible(false);
                menu.findItem(R.id.action_story_unpin).setVisible(false);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        // Inflates the items whose visibility onPrepareOptionsMenu then adjusts.
        inflater.inflate(R.menu.menu_story, menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Returns true for every item handled here and passes unknown ids to the superclass.
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // For a story opened with the deepLink flag, Up restarts Main2Activity; otherwise
                // it just finishes the hosting activity.
                if (getArguments().getBoolean("deepLink", false))
                    MookieApp.restartActivity(getActivity(), Main2Activity.class);
                else
                    getActivity().finish();
                break;

            case R.id.action_story_refresh:
                Toast.makeText(MookieApp.get(), "Refreshing story...", Toast.LENGTH_SHORT).show();
                // An explicit refresh passes autoScrollToBottom as true, so the list scrolls to
                // the newest woof after loading; the request is dropped while another load is
                // still running.
                refreshItems(false, true);
                break;

            case R.id.action_story_pin:
                AlertDialog.Builder builderPinStory = new AlertDialog.Builder(getActivity());
                builderPinStory.setTitle("Pin this story");
                builderPinStory.setMessage("This will replace any previously pinned story. Are you sure?");
                builderPinStory.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The story for the task is read again from the arguments; on success
                        // PinStoryTask marks the story field as pinned and refreshes the menu.
                        PinStoryTask task = new PinStoryTask();
                        Story story = (Story) getArguments().getSerializable("story");

                        Bundle params = new Bundle();
                        params.putSerializable("story", story);

                        task.execute(params);
                    }
                });
                builderPinStory.setNegativeButton("No", null);
                builderPinStory.show();

                break;

            case R.id.action_story_unpin:
                AlertDialog.Builder builderUnpinStory = new AlertDialog.Builder(getActivity());
                builderUnpinStory.setTitle("Unpin this story");
                builderUnpinStory.setMessage("Are you sure?");
                builderUnpinStory.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Mirrors the pin case, with UnpinStoryTask clearing the pinned flag on
                        // success.
                        UnpinStoryTask task = new UnpinStoryTask();
                        Story story = (Story) getArguments().getSerializable("story");

                        Bundle params = new Bundle();
                        params.putSerializable("story", story);

                        task.execute(params);
                    }
                });
                builderUnpinStory.setNegativeButton("No", null);
                builderUnpinStory.show();

                break;

            case R.id.action_story_delete:
                // Unlike pin and unpin, delete is blocked while the app needs an upgrade.
                if (MookieApp.get().isConfigUpgradeRequired()) {
                    MookieApp.get().showUpgradeDialog(getActivity());
                } else {
                    AlertDialog.Builder builderDeleteStory = new AlertDialog.Builder(getActivity());
                    builderDeleteStory.setTitle("Delete this story");
                    builderDeleteStory.setMessage("Are you sure?");
                    builderDeleteStory.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            DeleteStoryTask task = new DeleteStoryTask();
                            Story story = (Story) getArguments().getSerializable("story");

                            Bundle params = new Bundle();
                            params.putSerializable("story", story);

                            // The hosting activity is finished right after the task starts,
                            // without waiting for the server's answer.
                            task.execute(params);

                            // close the story screen
                            getActivity().finish();
                        }
                    });
                    builderDeleteStory.setNegativeButton("No", null);
                    builderDeleteStory.show();
                }
                break;

            case R.id.action_story_youtube_test:
                // Debug item that plays a fixed URL through doYoutubeTest.
                doYoutubeTest("https://www.youtube.com/watch?v=toiPvtbJeUI");
                break;

            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Tries three ways of playing a video: the in-app player first, then the vnd.youtube: scheme,
     * and finally a plain VIEW of the URL. It moves to the next way only when startActivity
     * throws, typically because no activity handles the intent.
     */
    private void doYoutubeTest(String url) {
        final String marker0 = "watch?v=";   // format 1. https://www.youtube.com/watch?v=<id>
        final String marker1 = "/embed/";    // format 2. .../embed/<id>

        String videoId;
        if (url.contains(marker0))
            videoId = url.substring(url.indexOf(marker0) + marker0.length());
        else if (url.contains(marker1))
            videoId = url.substring(url.indexOf(marker1) + marker1.length());
        else
            videoId = url;

        try {
            Intent intent = new Intent(getActivity(), YouTubePlayerActivity.class);
            intent.putExtra("videoId", videoId);
            getActivity().startActivity(intent);
        } catch (Exception exp1) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + videoId));
                intent.putExtra("VIDEO_ID", videoId);
                getActivity().startActivity(intent);
            } catch (Exception exp2) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                getActivity().startActivity(intent);
            }
        }
    }

    /**
     * Shortcut without auto-scroll, used by onStart; isLoadingMore is only written to the debug
     * log by the other overload.
     */
    private void refreshItems(boolean isLoadingMore) {
        refreshItems(isLoadingMore, false);
    }

    /**
     * Starts one ReadStoryResponsesTask unless one is outstanding. A call made while isLoading is
     * true is dropped, not queued, so a menu refresh during the first load has no effect of its
     * own.
     */
    private void refreshItems(boolean isLoadingMore, boolean autoScrollToBottom) {
        DebugBox.out("StoryFragment2.refreshItems("+isLoadingMore+", "+autoScrollToBottom+")");
        if (!isLoading) {
            isLoading = true;
            if (readStoryResponsesTask != null)
                readStoryResponsesTask.cancel(true);
            readStoryResponsesTask = new ReadStoryResponsesTask();

            Bundle params = new Bundle();
            params.putSerializable("story", story);
            params.putBoolean("autoScrollToBottom", autoScrollToBottom);

            readStoryResponsesTask.execute(params);
        }
    }

    /**
     * The most recent response-loading task, kept so that refreshItems can cancel it before
     * starting another.
     */
    private ReadStoryResponsesTask readStoryResponsesTask;

    /**
     * The embedded player is released every time the fragment stops; onStart's call to
     * initStoryYoutubeThumb then initializes a new one.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (youTubePlayer != null)
            youTubePlayer.release();
    }

    /**
     * lastRefreshTime is set only by a successful read, so a retained instance that comes back
     * after a rotation or from the background does not reload the responses. The video section, by
     * contrast, is rebuilt on every start, and getView() is available because onStart follows
     * onCreateView.
     */
    @Override
    public void onStart() {
        super.onStart();

        // complete story refresh only if no refresh has been done yet
        if (lastRefreshTime == null)
            refreshItems(false);
        // refresh YouTube thumbnails
        initStoryYoutubeThumb(getView());
    }

    /**
     * Opens a full-width, title-less dialog for writing a woof. The draft survives through
     * lastWoof: onDismiss stores the trimmed text, the next dialog shows it again, and
     * AddCommentTask clears it only once the server accepts the woof, so a failed send keeps the
     * text. Sending dismisses the dialog, then starts AddCommentTask for the user's first dog when
     * the text is not empty.
     */
    private void showWoofDialog() {
        final Dialog dialog = new Dialog(getActivity(), R.style.DialogSlideAnim);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_woof_entry);

        TextView txtStoryNewCommentTitle = (TextView) dialog.findViewById(R.id.txtStoryNewCommentTitle);
        txtStoryNewCommentTitle.setTypeface(MookieApp.fonts().getLightTypeface());

        final EditText editStoryNewComment = (EditText) dialog.findViewById(R.id.editStoryNewComment);
        editStoryNewComment.setTypeface(MookieApp.fonts().getLightTypeface());
        // Every touch schedules showSoftInput 200 ms later. A finger-up inside the right compound
        // drawable, with text present, asks whether to clear the draft.
        editStoryNewComment.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                new Handler().postDelayed(new Runnable() {                      // with this approach, user won't have to tap twice to get the keyboard to show up
                    @Override
                    public void run() {
                        InputMethodManager imm = (InputMethodManager) MookieApp.get().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(editStoryNewComment, InputMethodManager.SHOW_FORCED);
                    }
                }, 200);

                // Only the finger-up of a tap is tested; other actions fall through with false so
                // the EditText handles them normally.
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    // a tap on the right compound drawable (clear button) asks to clear the woof
                    final int DRAWABLE_RIGHT = 2;

                    TextView txtView = (TextView) view;
                    // With empty text the tap is consumed by returning true, and the clear icon is
                    // not checked.
                    if (txtView.getText().length() == 0)
                        return true;
                    else {
                        Drawable[] buttons = txtView.getCompoundDrawables();
                        // getCompoundDrawables returns four entries in the order left, top, right,
                        // bottom, so index 2 is the right drawable, and null there means no clear
                        // icon is shown.
                        if (buttons.length > 0 && buttons[DRAWABLE_RIGHT] != null) {
                            int touchX = (int) motionEvent.getX();
                            int touchY = (int) motionEvent.getY();

                            // The hit box is the right padding strip that holds the drawable. For
                            // example, a width of 600 with a total right padding of 80 gives x
                            // from 520 to 600, while y runs from the top padding to the full
                            // height.
                            int lftX = txtView.getWidth() - txtView.getTotalPaddingRight();
                            int rgtX = txtView.getWidth();
                            int topY = txtView.getTotalPaddingTop();
                            int btmY = txtView.getHeight();

                            if (touchX >= lftX && touchX <= rgtX && touchY >= topY && touchY <= btmY) {
                                confirmWoofClear(editStoryNewComment);
                                return true;
                            }
                        }
                        // A tap outside the icon returns false so the cursor moves as usual.
                        return false;
                    }
                }

                return false;
            }
        });
        // Restores the unsent draft left by the previous dialog.
        if (lastWoof != null)
            editStoryNewComment.setText(lastWoof);

        // show keyboard on focus
        editStoryNewComment.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // While the field has focus, this dialog's window is set to keep the keyboard
                    // visible, in addition to the delayed showSoftInput.
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    // show software keyboard
                    new Handler().postDelayed(new Runnable() {                      // with this approach, user won't have to tap twice to get the keyboard to show up
                        @Override
                        public void run() {
                            InputMethodManager imm = (InputMethodManager) MookieApp.get().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(editStoryNewComment, InputMethodManager.SHOW_FORCED);
                        }
                    }, 200);
                }
            }
        });

        View layoutStoryNewCommentBtn = dialog.findViewById(R.id.layoutStoryNewCommentBtn);
        layoutStoryNewCommentBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is hidden and the dialog dismissed before any check, so empty text
                // or a user without dogs simply closes the dialog without sending.
                UiBox.hideSoftKeyboard(MookieApp.get(), editStoryNewComment);
                dialog.dismiss();

                final String woof = editStoryNewComment.getText().toString().trim();
                if (!TextUtils.isEmpty(woof)) {
                    // make sure user has a dog
                    List<DogProfile> dogList = MookieApp.model().getUser().getUserProfile().getDogList();
                    // Nothing is sent for a user without dogs, and no message tells them so.
                    if (dogList.size() != 0) {
                        final DogProfile dog = dogList.get(0);

                        // call API
                        Bundle params = new Bundle();
                        params.putSerializable("story", story);
                        params.putSerializable("dog", dog);
                        params.putString("comment", woof);

                        // The woof appears in the list only when AddCommentTask succeeds; nothing
                        // is inserted locally beforehand.
                        AddCommentTask task = new AddCommentTask();
                        task.execute(params);

                        // provide UI feedback
                        Toast.makeText(MookieApp.get(), "Sending your woof...", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // Runs for every dismissal, including the send button's, so lastWoof holds the text just
        // sent until AddCommentTask clears it on success.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                lastWoof = editStoryNewComment.getText().toString().trim();
            }
        });

        TextView txtStoryNewCommentBtn = (TextView) dialog.findViewById(R.id.txtStoryNewCommentBtn);
        txtStoryNewCommentBtn.setTypeface(MookieApp.fonts().getLightTypeface());

        // show dialog
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        // Copies the window's current attributes and widens them to MATCH_PARENT with wrap-content
        // height; they are applied only after show().
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

        dialog.show();
        dialog.getWindow().setAttributes(lp);
    }

    /**
     * Asks before emptying the draft field; only "Yes" clears it, and the empty text is what
     * onDismiss later stores in lastWoof.
     */
    private void confirmWoofClear(final EditText editStoryNewComment) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage("Clear your woof?");
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                editStoryNewComment.setText("");
            }
        });
        builder.setNegativeButton("No", null);
        builder.show();
    }


    /**
     * Handles the three button-bar taps by view id. Like and woof are blocked while an upgrade is
     * required; share is always allowed.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layoutStoryLikeBtn:
                // check if an upgrade is required
                if (MookieApp.get().isConfigUpgradeRequired())
                    MookieApp.get().showUpgradeDialog(getActivity());
                else {
                    // toggle like
                    List<DogProfile> dogList = MookieApp.model().getUser().getUserProfile().getDogList();
                    // A user without dogs gets no reaction to the like tap.
                    if (dogList.size() > 0) {
                        final DogProfile dog = dogList.get(0);
                        if (story.isLiked(dog))
                            likeRemove(dog);
                        else
                            likeAdd(dog);
                    }
                }
                break;
            case R.id.layoutStoryShareBtn:
                shareStory(story);
                break;
            case R.id.layoutStoryWoofBtn:
                // writing a woof requires an up-to-date app
                if (MookieApp.get().isConfigUpgradeRequired())
                    MookieApp.get().showUpgradeDialog(getActivity());
                else
                    showWoofDialog();
                break;
        }
    }

    /**
     * Updates the story and the indicators before calling the server, so the screen reacts at
     * once. On success the indicators are redrawn again; on failure only a toast appears and the
     * local like stays in place.
     */
    private void likeAdd(final DogProfile dog) {
        // add like to data, and update GUI
        story.addLike(dog);
        story.setIsLikedByMe(true);
        updateLikeAndWoofIndicators();

        // call API to add explicit like
        Bundle params = new Bundle();
        params.putSerializable("story", story);
        params.putSerializable("dog", dog);
        LikeStoryWithUpdateTask task = new LikeStoryWithUpdateTask();
        // Started with executeSerial, as are the unlike and woof-removal tasks; the other tasks in
        // this class use execute.
        task.executeSerial(params);
    }

    /**
     * Mirror of likeAdd: removes the like locally, redraws, then calls the API, and a failure
     * likewise keeps the local change.
     */
    private void likeRemove(final DogProfile dog) {
        // remove like and update UI
        story.removeLike(dog);
        story.setIsLikedByMe(false);
        updateLikeAndWoofIndicators();

        // call API to remove explicit like
        Bundle params = new Bundle();
        params.putSerializable("story", story);
        params.putSerializable("dog", dog);
        UnlikeStoryWithUpdateTask task = new UnlikeStoryWithUpdateTask();
        task.executeSerial(params);
    }

    /**
     * Removes the woof from the story and redraws the counters at once. The woof list itself is
     * refilled only when RemoveCommentWithUpdateTask succeeds, so the deleted row stays visible
     * until then.
     */
    private void woofRemove(final DogProfile dog, final Response woof) {
        // remove woof from data, and update GUI
        story.removeComment(dog, woof);
        updateLikeAndWoofIndicators();

        // call API to delete response / comment
        Bundle params = new Bundle();
        params.putSerializable("story", story);
        params.putSerializable("dog", dog);
        params.putSerializable("response", woof);
        RemoveCommentWithUpdateTask task = new RemoveCommentWithUpdateTask();
        task.executeSerial(params);

        // provide UI feedback
        Toast.makeText(MookieApp.get(), "Removing your woof...", Toast.LENGTH_SHORT).show();
    }

    /**
     * Builds two index-aligned lists: labels shown in the dialog, and action codes (1 for
     * clipboard, 2 to 5 for the four service intents, 99 for a generic share). An entry is added
     * only when its share URL or intent exists, and the generic entry always comes last. Example:
     * with no share URL and only the Instagram intent available, the labels are [SHARE TO
     * INSTAGRAM, SHARE TO OTHER APP...] and the codes [4, 99], so tapping row 0 runs code 4.
     */
    private void shareStory(Story story) {
        Uri imageUri = null;
        // The image goes to the share intents as a local URI for the bitmap currently in the
        // ImageView; the URI stays null for stories without an image or when the view is gone.
        if (story.hasImage() && getView() != null) {
            ImageView imageView = (ImageView) getView().findViewById(R.id.imgStoryImage);
            if (imageView != null)
                imageUri = UiBox.getLocalBitmapUri(imageView);
        }

        // prepare sharing channel list and associated operations
        List<String> shareTargetNameList = new ArrayList<>();
        final List<Integer> shareTargetList = new ArrayList<>();
        if (story.getShareUrl() != null) {
            shareTargetNameList.add("COPY LINK TO CLIPBOARD");
            shareTargetList.add(1);
        }

        final Intent facebookIntent = ShareBox.getStoryShareToFacebookIntent(getActivity(), story, imageUri);
        if (facebookIntent != null) {
            shareTargetNameList.add("SHARE TO FACEBOOK");
            shareTargetList.add(2);
        }

        final Intent twitterIntent = ShareBox.getStoryShareToTwitterIntent(getActivity(), story, imageUri);
        if (twitterIntent != null) {
            shareTargetNameList.add("SHARE TO TWITTER");
            shareTargetList.add(3);
        }

        final Intent instagramIntent = ShareBox.getStoryShareToInstagramIntent(getActivity(), story, imageUri);
        if (instagramIntent != null) {
            shareTargetNameList.add("SHARE TO INSTAGRAM");
            shareTargetList.add(4);
        }

        final Intent pinterestIntent = ShareBox.getStoryShareToPinterestIntent(getActivity(), story, imageUri);
        if (pinterestIntent != null) {
            shareTargetNameList.add("SHARE TO PINTEREST");
            shareTargetList.add(5);
        }

        // always add this menu item
        shareTargetNameList.add("SHARE TO OTHER APP...");
        shareTargetList.add(99);

        // show dialog
        if (shareTargetNameList.size() > 1) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setItems(shareTargetNameList.toArray(new String[shareTargetNameList.size()]), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();

                    // which is the tapped row index, mapped back to its action code through the
                    // parallel list.
                    final int target = shareTargetList.get(which);
                    if (target == 1) {
                        final String url = story.getShareUrl();
                        ClipboardManager clipMan = (ClipboardManager) (getActivity().getSystemService(Context.CLIPBOARD_SERVICE));
                        if (clipMan != null) {
                            clipMan.setPrimaryClip(ClipData.newPlainText(getString(R.string.app_name), url));
                            Toast.makeText(MookieApp.get(), "Link to story copied to clipboard.\n\n" + url, Toast.LENGTH_LONG).show();
                        } else
                            Toast.makeText(MookieApp.get(), "Unable to copy story link to clipboard.", Toast.LENGTH_LONG).show();
                    } else if (target == 2)
                        ShareBox.startActivity(getActivity(), facebookIntent);
                    else if (target == 3)
                        ShareBox.startActivity(getActivity(), twitterIntent);
                    else if (target == 4)
                        ShareBox.startActivity(getActivity(), instagramIntent);
                    else if (target == 5)
                        ShareBox.startActivity(getActivity(), pinterestIntent);
                    else {
                        // Code 99, like any code not matched above, falls through to the generic
                        // link share; a null intent does nothing.
                        Intent shareIntent = ShareBox.getStoryLinkShareIntent(story);
                        if (shareIntent != null)
                            ShareBox.startActivity(getActivity(), shareIntent);
                    }
                }
            });
            builder.show();
        } else {
            // Only the generic entry exists, so the chooser dialog is skipped and the link share
            // starts directly.
            Intent shareIntent = ShareBox.getStoryLinkShareIntent(story);
            if (shareIntent != null)
                ShareBox.startActivity(getActivity(), shareIntent);
        }
    }

    /**
     * Refills the adapter's list with the story's COMMENT responses in story order, dropping
     * likes. It does not notify the adapter, so every caller follows it with notifyDataSetChanged.
     */
    public void updateWoofList() {
        itemsResponses.clear();
        for (Response response : story.getResponseList()) {
            if (response.getReactionType() == ReactionTypeEnum.COMMENT)
                itemsResponses.add(response);
        }
    }

    /**
     * Redraws the counters, the like icon and the strip of liker avatars from the story. It
     * dereferences getView() directly, so it needs a live view; the task callbacks check getView()
     * before calling it.
     */
    private void updateLikeAndWoofIndicators() {
        int numLikes = story.getLikeCounter();
        int numWoofs = story.getCommentCounter();
        // The like icon reflects MookieApp.dog(), while the toggle in onClick uses the first dog
        // in the list. A user without a dog has liked nothing.
        boolean isLikedByMe = MookieApp.dog() != null && story.isLiked(MookieApp.dog());

        // like indicator
        TextView txtStoryResponseLikes = (TextView) getView().findViewById(R.id.txtStoryResponseLikes);
        String numLikesAsStr = String.valueOf(numLikes) + " LIKES"; // do not translate this
        txtStoryResponseLikes.setText(numLikesAsStr);
        // Example: 0 likes gives "0 LIKES" in the secondary text colour and hides the avatar
        // strip, while 3 likes gives "3 LIKES" in primary_dark. The woof counter below follows the
        // same rule.
        txtStoryResponseLikes.setTextColor(
                getResources().getColor((numLikes > 0 ? R.color.primary_dark : R.color.secondary_text))
        );

        // woof indicator
        TextView txtStoryResponseWoofs = (TextView) getView().findViewById(R.id.txtStoryResponseWoofs);
        String numWoofsAsStr = String.valueOf(numWoofs) + " WOOFS"; // do not translate this
        txtStoryResponseWoofs.setText(numWoofsAsStr);
        txtStoryResponseWoofs.setTextColor(
                getResources().getColor((numWoofs > 0 ? R.color.primary_dark : R.color.secondary_text))
        );

        // like button
        ImageView imgStoryLikeBtn = (ImageView) getView().findViewById(R.id.imgStoryLikeBtn);
        if (isLikedByMe)
            imgStoryLikeBtn.setImageDrawable(getResources().getDrawable(R.drawable.icon_like_active));
        else
            imgStoryLikeBtn.setImageDrawable(getResources().getDrawable(R.drawable.icon_like_inactive));

        // list of dogs that liked the story
        HorizontalScrollView layoutStoryLikeList = (HorizontalScrollView) getView().findViewById(R.id.layoutStoryLikeList);
        // Whether the strip shows depends on the like counter, while its avatars come from the
        // LIKE responses in the response list.
        if (numLikes > 0) {
            LinearLayout layoutStoryLikeListHolder = (LinearLayout) getView().findViewById(R.id.layoutStoryLikeListHolder);
            updateLikeDogImages(layoutStoryLikeListHolder);
            layoutStoryLikeList.setVisibility(View.VISIBLE);
        } else
            layoutStoryLikeList.setVisibility(View.GONE);
    }

    /**
     * Rebuilds the avatar strip from scratch on each call, adding one tiny ImageView per LIKE
     * response in list order, so repeated redraws never duplicate avatars.
     */
    private void updateLikeDogImages(LinearLayout holder) {
        // remove all existing likes
        holder.removeAllViews();

        // add current like images
        for (int i = 0; i < story.getResponseList().size(); i++) {
            Response response = story.getResponseList().get(i);
            if (response.getReactionType() == ReactionTypeEnum.LIKE) {
                final ImageView imgLiked = new ImageView(getActivity());
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        getResources().getDimensionPixelSize(R.dimen.dog_profile_image_tiny_width),
                        getResources().getDimensionPixelSize(R.dimen.dog_profile_image_tiny_height));
                int margin = getResources().getDimensionPixelSize(R.dimen.activity_half_margin);
                // Margins go on the top, right and bottom only; the right margin spaces the
                // avatars apart.
                layoutParams.setMargins(0, margin, margin, margin);

                imgLiked.setLayoutParams(layoutParams);
                imgLiked.setAdjustViewBounds(true);

                // click on dog picture to view profile
                imgLiked.setTag(response);
                // The listener reads the response back from the view's tag instead of capturing a
                // variable.
                imgLiked.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Object tag = v.getTag();
                        if (tag instanceof Response) {
                            Response response = (Response) tag;

                            Intent intent = new Intent(getActivity(), DogProfileViewActivity.class);
                            intent.putExtra("dogProfile", response.getDogProfile());
                            getActivity().startActivity(intent);
                        }
                    }
                });

                holder.addView(imgLiked);

                // Same avatar fallback as in initDogData.
                String dogProfileUrl = response.getDogProfile().getImageProfileThumbUrl();
                if (dogProfileUrl != null)
                    MookieApp.images().loadDogProfileImage(dogProfileUrl, imgLiked, R.drawable.bajadera_empty);
                else {
                    int id = MookieApp.get().getDefaultDogProfileImageId(response.getDogProfile().getObjectId());
                    imgLiked.setImageDrawable(getActivity().getResources().getDrawable(id));
                }
            }
        }
    }


    // -------------------------------------------------------
    // ASYNC TASK HANDLERS --START
    // -------------------------------------------------------

    private class LikeStoryWithUpdateTask extends LikeStoryTask {
        /**
         * Redraws the indicators once the server accepts the like, but only while the fragment
         * still has a live activity and view; likeAdd already changed the local state.
         */
        @Override
        protected void onSuccess(Void result) {
            if (getActivity() != null && !getActivity().isFinishing() && getView() != null)
                updateLikeAndWoofIndicators();
        }

        @Override
        protected void onFail() {
            // Uses the application context, so the toast does not depend on the activity still
            // existing.
            Toast.makeText(MookieApp.get(), "Unable to like story. Please try again later.", Toast.LENGTH_SHORT).show();
        }
    }

    private class UnlikeStoryWithUpdateTask extends UnlikeStoryTask {
        @Override
        protected void onSuccess(Void result) {
            // Same guard and redraw as for a like, after the server accepts the unlike.
            if (getActivity() != null && !getActivity().isFinishing() && getView() != null)
                updateLikeAndWoofIndicators();
        }

        @Override
        protected void onFail() {
            Toast.makeText(MookieApp.get(), "Unable to unlike story. Please try again later.", Toast.LENGTH_SHORT).show();
        }
    }

    private class RemoveCommentWithUpdateTask extends RemoveCommentTask {
        @Override
        protected void onSuccess(Void result) {
            // Here the woof list is refilled and the adapter notified, which finally removes the
            // deleted row; the list then scrolls to its end.
            if (getActivity() != null && !getActivity().isFinishing() && getView() != null) {
                // update data --> update UI
                updateLikeAndWoofIndicators();
                updateWoofList();
                adapterResponses.notifyDataSetChanged();
                UiBox.listSmoothScroll(listStoryResponses, adapterResponses.getCount(), true);
            }
        }

        @Override
        protected void onFail() {
            Toast.makeText(MookieApp.get(), "Unable to remove comment. Please try again later.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Posts a woof in the background and, on an OK result, adds it to the story with the id
     * returned by the server.
     */
    private class AddCommentTask extends ThreadedAsyncTask<Bundle, Void, String> {
        /**
         * Saved in the background step so onSuccess can read the dog and the text that were sent.
         */
        Bundle param;

        @Override
        protected String onBackgroundTask(Bundle... args) throws Exception {
            param = args[0];

            Story story = (Story) param.getSerializable("story");
            DogProfile dog = (DogProfile) param.getSerializable("dog");
            String comment = param.getString("comment");

            return MookieApp.api().storyResponseAddComment(story, dog, comment);
        }

        @Override
        protected void onSuccess(String result) {
            // A null result, a closed activity or a result other than "RESULT_OK:…" and
            // "RESULT_ALREADY_SENT" leads to no action and no message.
            if (getActivity() != null && !getActivity().isFinishing() && result!=null) {
                // Example: the result "RESULT_OK:42" gives response id 42 once the 10-character
                // prefix is removed.
                if (result.startsWith("RESULT_OK:")) {
                    // update story response list
                    Integer responseObjectId = Integer.parseInt(result.substring("RESULT_OK:".length()));
                    DogProfile dog = (DogProfile) param.getSerializable("dog");
                    String comment = param.getString("comment");
                    // The woof is added to the fragment's story field, which all of the redraw
                    // methods read.
                    story.addComment(dog, responseObjectId, comment);

                    // refresh UI
                    if (getView() != null) {
                        updateLikeAndWoofIndicators();
                        updateWoofList();
                        adapterResponses.notifyDataSetChanged();
                        UiBox.listSmoothScroll(listStoryResponses, adapterResponses.getCount(), true);
                    }
                    // The draft is cleared only here, after success, which is what lets a failed
                    // send keep its text for the next dialog.
                    lastWoof = null;
                } else if (result.contentEquals("RESULT_ALREADY_SENT")) {
                    Toast.makeText(MookieApp.get(), "Ooops, this comment is already sent.", Toast.LENGTH_SHORT).show();
                }
            }
        }

        @Override
        protected void onFail() {
            Toast.makeText(MookieApp.get(), "Unable to send comment. Please try again later.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reads the story's responses with 0 as the second argument to storyResponseRead, replaces the
     * story's response list wholesale, and then recomputes the counters and redraws.
     */
    private class ReadStoryResponsesTask extends ThreadedAsyncTask<Bundle, Void, Void> {
        List<Response> responseList;
        /**
         * Copied from the params so that onSuccess knows whether to scroll.
         */
        boolean autoScrollToBottom = false;

        @Override
        protected Void onBackgroundTask(Bundle... params) throws Exception {
            Bundle param = params[0];
            Story story = (Story) param.getSerializable("story");
            autoScrollToBottom = param.getBoolean("autoScrollToBottom", false);
            responseList = MookieApp.api().storyResponseRead(story, 0);

            return null;
        }

        /**
         * isLoading is cleared here unconditionally rather than in onSuccess, which does nothing
         * when the view is gone, so a later refreshItems is not blocked.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // update loading state
            isLoading = false;
        }

        @Override
        protected void onSuccess(Void result) {
            if (getActivity() != null && !getActivity().isFinishing() && getView() != null) {
                // A null list leaves the current responses untouched but still counts as a
                // refresh.
                if (responseList != null) {
                    // update data
                    story.getResponseList().clear();
                    story.getResponseList().addAll(responseList);
                    // The story recomputes its counters after the list swap, so
                    // updateLikeAndWoofIndicators reads counts that match the new list.
                    story.updateResponseCounters();

                    // update UI
                    updateLikeAndWoofIndicators();
                    updateWoofList();
                    adapterResponses.notifyDataSetChanged();
                    if (autoScrollToBottom)
                        UiBox.listSmoothScroll(listStoryResponses, adapterResponses.getCount(), true);
                }

                // even if no responses are returned, we will still treat this as a successful refresh
                lastRefreshTime = new Date();
            }
        }

        /**
         * A failed read leaves lastRefreshTime null, so the next onStart tries again.
         */
        @Override
        protected void onFail() {
        }
    }

    /**
     * Announces pinning with a toast, then pins the story through the API in the background.
     */
    private class PinStoryTask extends ThreadedAsyncTask<Bundle, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            Toast.makeText(MookieApp.get(), "Pinning story...", Toast.LENGTH_SHORT).show();
        }

        @Override
        protected Void onBackgroundTask(Bundle... args) throws Exception {
            Story story = (Story) args[0].getSerializable("story");
            MookieApp.api().storyPin(story);

            return null;
        }

        @Override
        protected void onSuccess(Void result) {
            // The story field is marked pinned even when the activity is gone; invalidating the
            // menu lets onPrepareOptionsMenu swap pin for unpin.
            StoryFragment2.this.story.setPinned(true);
            if (getActivity() != null && !getActivity().isFinishing()) {
                Toast.makeText(MookieApp.get(), "Story is pinned to the top. Refresh to update journal.", Toast.LENGTH_SHORT).show();

                // update options menu
                getActivity().invalidateOptionsMenu();
            }
        }

        /**
         * Failures are silent, and the pinned flag stays as it was.
         */
        @Override
        protected void onFail() {
        }
    }

    /**
     * Counterpart of PinStoryTask, clearing the pinned flag on success.
     */
    private class UnpinStoryTask extends ThreadedAsyncTask<Bundle, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            Toast.makeText(MookieApp.get(), "Unpinning story...", Toast.LENGTH_SHORT).show();
        }

        @Override
        protected Void onBackgroundTask(Bundle... args) throws Exception {
            Story story = (Story) args[0].getSerializable("story");
            MookieApp.api().storyUnpin(story);

            return null;
        }

        @Override
        protected void onSuccess(Void result) {
            // Cleared before the activity check, just as PinStoryTask sets it.
            StoryFragment2.this.story.setPinned(false);
            if (getActivity() != null && !getActivity().isFinishing()) {
                Toast.makeText(MookieApp.get(), "Story unpinned. Refresh to update journal.", Toast.LENGTH_SHORT).show();

                // update options menu
                getActivity().invalidateOptionsMenu();
            }
        }

        @Override
        protected void onFail() {
        }
    }

    /**
     * Deletes the story on the server while the menu handler is already finishing the screen; the
     * journal is not refreshed automatically, as the toast tells the user.
     */
    private class DeleteStoryTask extends ThreadedAsyncTask<Bundle, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            Toast.makeText(MookieApp.get(), "Deleting story...", Toast.LENGTH_SHORT).show();
        }

        @Override
        protected Void onBackgroundTask(Bundle... args) throws Exception {
            Story story = (Story) args[0].getSerializable("story");
            MookieApp.api().storyDelete(story);

            return null;
        }

        @Override
        protected void onSuccess(Void result) {
            if (getActivity() != null && !getActivity().isFinishing()) {
                Toast.makeText(MookieApp.get(), "Story deleted. Refresh to update journal.", Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Failures are silent here too.
         */
        @Override
        protected void onFail() {
        }
    }

    // -------------------------------------------------------
    // ASYNC TASK HANDLERS --END
    // -------------------------------------------------------

}
