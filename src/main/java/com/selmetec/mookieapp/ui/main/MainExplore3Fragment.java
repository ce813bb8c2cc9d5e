/*
 * Builds an Explore screen with three sections (dog profiles in a two-column table, stories and
 * news articles) from the app model's shared explore section list. onStart redraws from that list
 * when it has content. When it is empty, onStart loads cached sections, draws them, then starts a
 * fetch; pull-to-refresh starts the same fetch through refreshItems. GetExploreSectionListTask
 * replaces the model list with the fetched sections, saves them to the cache and calls
 * fillExploreSections, which regroups items by section type and rebuilds each section's views.
 * Like taps change the story locally first and then send a request, and a result from the story
 * detail screen redraws the matching tagged story view and re-saves the cache.
 */
package com.selmetec.mookieapp.ui.main;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.selmetec.mookieapp.MookieApp;
import com.selmetec.mookieapp.R;
import com.selmetec.mookieapp.api.ThreadedAsyncTask;
import com.selmetec.mookieapp.api.tasks.LikeStoryTask;
import com.selmetec.mookieapp.api.tasks.UnlikeStoryTask;
import com.selmetec.mookieapp.model.data.Article;
import com.selmetec.mookieapp.model.data.DogProfile;
import com.selmetec.mookieapp.model.data.ExploreSection;
import com.selmetec.mookieapp.model.data.ExploreSectionTypeEnum;
import com.selmetec.mookieapp.model.data.Story;
import com.selmetec.mookieapp.ui.article.ArticleDetailActivity;
import com.selmetec.mookieapp.ui.article.ArticleListActivity;
import com.selmetec.mookieapp.ui.profile.DogProfileViewActivity;
import com.selmetec.mookieapp.ui.story.StoryActivity;
import com.selmetec.mookieapp.util.DebugBox;
import com.selmetec.mookieapp.util.UiBox;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Fragment for the Explore tab; it is also the click listener for the three section headers and
 * their show-more texts, routed in onClick.
 */
public class MainExplore3Fragment extends Fragment implements View.OnClickListener {

    /**
     * Holds the one fragment handed out by getInstance; it is assigned only there, on the first
     * call.
     */
    private static Fragment instance;
    /**
     * Request code that the story item click passes to startActivityForResult and that
     * onActivityResult checks before it reads a returned story.
     */
    private final int STORY_DETAIL_REQUEST = 123;
    private ListView listExplore;
    private ExploreListAdapter adapterExplore;

    /**
     * Flat per-type lists refilled by fillExploreSections on every call; they hold the same object
     * references as the model's sections, so changing an item here also changes the model list.
     */
    private final List<Article> articleList = new ArrayList<Article>();
    private final List<Story> storyList = new ArrayList<Story>();
    private final List<DogProfile> dogProfileList = new ArrayList<DogProfile>();
    /**
     * Set to the current time at the end of every onSuccess, whether or not the result was
     * applied.
     */
    private Date lastRefreshTime;

    /**
     * Most recent fetch task, kept so refreshItems and onDestroyView can cancel it.
     */
    private GetExploreSectionListTask getExploreSectionListTask;
    private List<ExploreListItem> listExploreItems;

    public MainExplore3Fragment()
    {
        // A retained instance keeps its fields and task reference when the activity is re-created,
        // but onCreateView still runs again, so every view lookup goes through getView() at the
        // time of use.
        setRetainInstance(true);
    }

    /**
     * Creates the fragment lazily on the first call and returns that same instance on every later
     * call.
     */
    public static Fragment getInstance()
    {
        if (instance == null)
        {
            instance = new MainExplore3Fragment();
        }
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        DebugBox.out("MainExplore3Fragment.onCreateView");
        // attachToRoot is false because the framework adds the returned view to the container
        // itself.
        View rootView = inflater.inflate(R.layout.fragment_main_explore_tab, container, false);
        initViews(rootView);
        return rootView;
    }

    /**
     * Sets fixed header texts and typefaces, connects the headers and show-more texts to onClick,
     * and connects pull-to-refresh. It holds no references to these views, and later code finds
     * them again through getView().
     */
    private void initViews(View rootView)
    {
        // The header layouts share child ids such as txtExploreItemTitleText, so each text lookup
        // is scoped to its own header view and not to rootView, or all three would find the same
        // text.
        View layoutExploreItemTitleMeetNewFriends = rootView.findViewById(R.id.layoutExploreItemTitleMeetNewFriends);
        {
            TextView txtMeetNewFriendsTitleText = (TextView)layoutExploreItemTitleMeetNewFriends.findViewById(R.id.txtExploreItemTitleText);
            txtMeetNewFriendsTitleText.setTypeface(MookieApp.fonts().getLightTypeface());
            txtMeetNewFriendsTitleText.setText("Meet New Friends");

            TextView txtMeetNewFriendsSubtitleText = (TextView)layoutExploreItemTitleMeetNewFriends.findViewById(R.id.txtExploreItemSubtitleText);
            txtMeetNewFriendsSubtitleText.setTypeface(MookieApp.fonts().getLightTypeface());
            txtMeetNewFriendsSubtitleText.setText("CLICK TO SHOW MORE");
        }

        View layoutExploreItemTitleLatestStories = rootView.findViewById(R.id.layoutExploreItemTitleLatestStories);
        {
            TextView txtLatestStoriesTitleText = (TextView)layoutExploreItemTitleLatestStories.findViewById(R.id.txtExploreItemTitleText);
            txtLatestStoriesTitleText.setTypeface(MookieApp.fonts().getLightTypeface());
            txtLatestStoriesTitleText.setText("Featured Stories");

            TextView txtLatestStoriesSubtitleText = (TextView)layoutExploreItemTitleLatestStories.findViewById(R.id.txtExploreItemSubtitleText);
            txtLatestStoriesSubtitleText.setTypeface(MookieApp.fonts().getLightTypeface());
            txtLatestStoriesSubtitleText.setText("CLICK TO SHOW MORE");
        }

        // Only the News title is set here; its subtitle keeps whatever the layout defines.
        View layoutExploreItemTitleNews = rootView.findViewById(R.id.layoutExploreItemTitleNews);
        {
            TextView txtNewsTitleText = (TextView)layoutExploreItemTitleNews.findViewById(R.id.txtExploreItemTitleText);
            txtNewsTitleText.setTypeface(MookieApp.fonts().getLightTypeface());
            txtNewsTitleText.setText("News");
        }

        TextView txtExploreItemDogProfileShowMore;
        txtExploreItemDogProfileShowMore = (TextView)rootView.findViewById(R.id.txtExploreItemDogProfileShowMore);
        txtExploreItemDogProfileShowMore.setTypeface(MookieApp.fonts().getLightTypeface());
        txtExploreItemDogProfileShowMore.setOnClickListener(this);

        TextView txtExploreItemStoriesShowMore;
        txtExploreItemStoriesShowMore = (TextView)rootView.findViewById(R.id.txtExploreItemStoriesShowMore);
        txtExploreItemStoriesShowMore.setTypeface(MookieApp.fonts().getLightTypeface());
        txtExploreItemStoriesShowMore.setOnClickListener(this);

        TextView txtExploreItemNewsShowMore;
        txtExploreItemNewsShowMore = (TextView)rootView.findViewById(R.id.txtExploreItemNewsShowMore);
        txtExploreItemNewsShowMore.setTypeface(MookieApp.fonts().getLightTypeface());
        txtExploreItemNewsShowMore.setOnClickListener(this);

        // Each header and its show-more text go to the same screen, because onClick groups both
        // ids of a pair in one case.
        layoutExploreItemTitleMeetNewFriends.setOnClickListener(this);
        layoutExploreItemTitleLatestStories.setOnClickListener(this);
        layoutExploreItemTitleNews.setOnClickListener(this);

        PullToRefreshScrollView pullToRefreshView = (PullToRefreshScrollView)rootView.findViewById(R.id.layoutExploreItems);
        // A pull starts refreshItems; the fetch's onPostExecute later calls onRefreshComplete to
        // end the pull indicator.
        pullToRefreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
                refreshItems();
            }
        });
    }

    /**
     * Refills the three lists by walking every model section and appending its items by type, in
     * section order. For example, two STORY_LIST sections with 3 and 2 stories give 5 entries in
     * storyList, and sections of other types add nothing. If a view exists, each group is then
     * hidden when empty, or cleared and rebuilt, so repeated calls replace content and do not
     * duplicate it.
     */
    private void fillExploreSections()
    {
       articleList.clear();
       storyList.clear();
       dogProfileList.clear();

        for(ExploreSection section : MookieApp.model().getExploreSectionList())
        {
            if ( section.getType()  == ExploreSectionTypeEnum.ARTICLE_LIST )
            {
                for( Article a : section.getArticleList())
                {
                    articleList.add(a);
                }
            }
            else if ( section.getType() == ExploreSectionTypeEnum.DOG_PROFILE_LIST )
            {
                for( DogProfile d : section.getDogProfileList())
                {
                    dogProfileList.add(d);
                }
            }
            else if ( section.getType() == ExploreSectionTypeEnum.STORY_LIST)
            {
                for( Story s : section.getStoryList())
                {
                    storyList.add(s);
                }
            }
        }

        // getView() is null before onCreateView or after the view is destroyed. The lists are
        // still refilled, but nothing is drawn until a later call such as onStart.
        if ( getView()!=  null ) {

            if (dogProfileList.size() == 0) {
                getView().findViewById(R.id.layoutExploreItemDogProfiles).setVisibility(View.GONE);
            } else {
                // Each section has its own try block, so a failure while building one section
                // hides and reports only that section and the others are still drawn.
                try {
                    getView().findViewById(R.id.layoutExploreItemDogProfiles).setVisibility(View.VISIBLE);

                    TableLayout tableExploreItemDogProfileHolder = (TableLayout) getView().findViewById(R.id.tableExploreItemDogProfileHolder);
                    // The table must be empty before filling, because
                    // fillExploreSectionItemDogTable finds its rows by child index and leftover
                    // rows would shift every lookup.
                    tableExploreItemDogProfileHolder.removeAllViews();
                    fillExploreSectionItemDogTable(tableExploreItemDogProfileHolder, dogProfileList);
                } catch (Exception e) {
                    getView().findViewById(R.id.layoutExploreItemDogProfiles).setVisibility(View.GONE);
                    DebugBox.out(e);
                    MookieApp.debugForceReport();
                }
            }

            if (storyList.size() == 0) {
                getView().findViewById(R.id.layoutExploreItemStories).setVisibility(View.GONE);
            } else {
                try {
                    getView().findViewById(R.id.layoutExploreItemStories).setVisibility(View.VISIBLE);

                    ViewGroup layoutExploreItemStoryHolder = (ViewGroup) getView().findViewById(R.id.layoutExploreItemStoryHolder);
                    layoutExploreItemStoryHolder.removeAllViews();

                    for (Story story : storyList) {
                        // With no parent passed, the item's root layout attributes from XML are
                        // not applied; addView gives it the holder's default layout parameters.
                        View storyView = LayoutInflater.from(getActivity()).inflate(R.layout.layout_explore_item_story, null, false);
                        fillExploreSectionItemStory(storyView, story);
                        // The tag lets onActivityResult find this view again from the story
                        // returned by the detail screen.
                        storyView.setTag(story);
                        layoutExploreItemStoryHolder.addView(storyView);
                    }
                } catch (Exception e) {
                    getView().findViewById(R.id.layoutExploreItemStories).setVisibility(View.GONE);
                    DebugBox.out(e);
                    MookieApp.debugForceReport();
                }
            }

            if (articleList.size() == 0) {
                getView().findViewById(R.id.layoutExploreItemNews).setVisibility(View.GONE);
            } else {
                try {
                    getView().findViewById(R.id.layoutExploreItemNews).setVisibility(View.VISIBLE);

                    ViewGroup layoutExploreItemNewsHolder = (ViewGroup) getView().findViewById(R.id.layoutExploreItemNewsHolder);
                    layoutExploreItemNewsHolder.removeAllViews();

                    for (Article article : articleList) {
                        // Article views get no tag, so onActivityResult never matches or redraws
                        // them.
                        View articleView = LayoutInflater.from(getActivity()).inflate(R.layout.layout_explore_item_article, null, false);
                        fillExploreSectionItemArticle(articleView, article);
                        layoutExploreItemNewsHolder.addView(articleView);
                    }
                } catch (Exception e) {
                    getView().findViewById(R.id.layoutExploreItemNews).setVisibility(View.GONE);
                    DebugBox.out(e);
                    MookieApp.debugForceReport();
                }
            }
        }
    }

    /**
     * Works in two passes. The first inflates every cell into rows of two and adds each row once
     * it is full; the second fills cell i at row i/2, column i%2. With 5 dogs, dogCount becomes 4,
     * two rows are built, and the dog at index 3 goes to row 1, column 1. With exactly one dog,
     * dogCount is 0, so the table stays empty while the section is still shown.
     */
    private void fillExploreSectionItemDogTable(TableLayout table, List<DogProfile> dogProfileList)
    {
        TableRow currentRow = null;
        // Dogs are shown in rows of two, an odd last dog is left out
        int dogCount = dogProfileList.size();
        if ((dogCount % 2) == 1)
            dogCount--;

        for(int i=0;i < dogCount; i++)
        {
            // An even index opens a new row. Because a row is added to the table only at the
            // following odd index, trimming to an even count means every row that is started also
            // gets added.
            if ( (i % 2) == 0 )
            {
                currentRow = new TableRow(getActivity());
                currentRow.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
            }

            // currentRow is passed so the cell's XML layout parameters resolve as TableRow
            // parameters, with attach false so addView controls when it is added.
            View dogView =  LayoutInflater.from(getActivity()).inflate(R.layout.item_dog_profile_griditem, currentRow, false);
            currentRow.addView(dogView);
            dogView.setBackgroundDrawable(getResources().getDrawable(R.drawable.listitem_background));

            if ( (i % 2) == 1)
                table.addView(currentRow);

        }

        for(int i=0;i < dogCount; i++)
        {
            int rowIndex = i / 2;
            int colIndex = i % 2;
            // Row index i/2 matches table children only because the table was empty before the
            // first pass added rows in order.
            TableRow row = (TableRow)table.getChildAt(rowIndex);
            View dogView = row.getChildAt(colIndex);
            fillExploreSectionItemDog(dogView,dogProfileList.get(i));
        }
    }


    /**
     * Fills one grid cell with the dog's name and picture, and sets a click that opens
     * DogProfileViewActivity with the dog as the "dogProfile" extra.
     */
    private void fillExploreSectionItemDog(View dogView, DogProfile dog)
    {
        // Copied to a final local so the anonymous click listener can capture it.
        final DogProfile finalDog = dog;

        ImageView imgDogProfileGridItemProfileImage = (ImageView)dogView.findViewById(R.id.imgDogProfileGridItemProfileImage);
        TextView txtDogProfileGridItemName = (TextView)dogView.findViewById(R.id.txtDogProfileGridItemName);

        txtDogProfileGridItemName.setTypeface(MookieApp.fonts().getCondensedTypeface());

        if ( dog.getImageProfileUrl() != null )
        {
            // A non-null profile URL is loaded as a thumbnail, with bajadera_empty passed as the
            // placeholder.
            MookieApp.images().loadDogProfileImageThumb(
                    dog.getImageProfileUrl(),
                    imgDogProfileGridItemProfileImage,
                    R.drawable.bajadera_empty);
        }
        else
        {
            // Without a profile URL, the app picks a built-in drawable from the dog's object id.
            int id = MookieApp.get().getDefaultDogProfileImageId(dog.getObjectId());
            imgDogProfileGridItemProfileImage.setImageDrawable(getResources().getDrawable(id));
        }

        txtDogProfileGridItemName.setText(dog.getName());

        dogView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), DogProfileViewActivity.class);
                intent.putExtra("dogProfile", finalDog);
                startActivity(intent);
            }
        });
    }

    /**
     * Binds every part of a story item and sets three click targets: the like count, the dog
     * picture and the whole item. onActivityResult also calls this on an existing view, so each
     * part is set in both its shown and hidden branches to overwrite the earlier state.
     */
    private void fillExploreSectionItemStory(View storyView, Story story)
    {
        final Story finalStory = story;

        ImageView imgStoryItemDogProfile = (ImageView)storyView.findViewById(R.id.imgStoryItemDogProfile);
        TextView txtStoryItemDogName = (TextView)storyView.findViewById(R.id.txtStoryItemDogName);
        TextView txtStoryItemStoryPublishedAt = (TextView)storyView.findViewById(R.id.txtStoryItemStoryPublishedAt);
        LinearLayout layoutStoryItemPin = (LinearLayout)storyView.findViewById(R.id.layoutStoryItemPin);
        LinearLayout layoutStoryItemDogLikeCount = (LinearLayout)storyView.findViewById(R.id.layoutStoryItemDogLikeCount);
        final ImageView imgStoryItemDogLike = (ImageView)storyView.findViewById(R.id.imgStoryItemDogLike);
        final TextView txtStoryItemDogLikeCount = (TextView)storyView.findViewById(R.id.txtStoryItemDogLikeCount);
        LinearLayout layoutStoryItemDogWoofCount = (LinearLayout)storyView.findViewById(R.id.layoutStoryItemDogWoofCount);
        TextView txtStoryItemDogWoofCount = (TextView)storyView.findViewById(R.id.txtStoryItemDogWoofCount);
        LinearLayout layoutStoryItemStoryTextHolder = (LinearLayout)storyView.findViewById(R.id.layoutStoryItemStoryTextHolder);
        TextView txtStoryItemStoryText = (TextView)storyView.findViewById(R.id.txtStoryItemStoryText);
        LinearLayout layoutStoryItemStoryImageHolder = (LinearLayout)storyView.findViewById(R.id.layoutStoryItemStoryImageHolder);
        ImageView imgStoryItemStoryImage = (ImageView)storyView.findViewById(R.id.imgStoryItemStoryImage);
        ImageView imgStoryItemIconImage = (ImageView)storyView.findViewById(R.id.imgStoryItemIconImage);
        LinearLayout layoutStoryItemStoryLocation = (LinearLayout)storyView.findViewById(R.id.layoutStoryItemStoryLocation);
        TextView txtStoryItemLocationText = (TextView)storyView.findViewById(R.id.txtStoryItemLocationText);
        LinearLayout layoutStoryItemLocationMapHolder = (LinearLayout) storyView.findViewById(R.id.layoutStoryItemLocationMapHolder);
        ImageView imgStoryItemLocationMap = (ImageView)storyView.findViewById(R.id.imgStoryItemLocationMap);


        txtStoryItemDogName.setTypeface(MookieApp.fonts().getTypeface("dog_name_item"));
        txtStoryItemStoryPublishedAt.setTypeface(MookieApp.fonts().getLightTypeface());
        txtStoryItemDogWoofCount.setTypeface(MookieApp.fonts().getLightTypeface());
        txtStoryItemDogLikeCount.setTypeface(MookieApp.fonts().getLightTypeface());
        txtStoryItemLocationText.setTypeface(MookieApp.fonts().getLightTypeface());
        txtStoryItemStoryText.setTypeface(MookieApp.fonts().getTypeface("story_text"));


        // Reads the dog profile without a null check. Inside fillExploreSections, any exception
        // here is caught and hides the whole stories section.
        txtStoryItemDogName.setText(story.getDogProfile().getName());

        txtStoryItemStoryPublishedAt.setText(UiBox.humanFriendlyDate(story.getPublishedAt().getMillis(), true));

        if (story.isPinned())
        {
            layoutStoryItemPin.setVisibility(View.VISIBLE);
        }
        else
        {
            // INVISIBLE, unlike GONE, keeps the pin's space in the layout.
            layoutStoryItemPin.setVisibility(View.INVISIBLE);
        }

        // A story is drawn as liked if the current dog liked it or it is flagged as liked by me;
        // with no current dog it is always drawn as not liked.
        boolean isLiked = false;
        DogProfile dog  = MookieApp.dog();
        if (dog != null) {

            boolean isLikedByDog = story.isLiked(dog);
            boolean isLikedByMe = story.isLikedByMe();

            isLiked = isLikedByDog || isLikedByMe;
        }



        Drawable icon = getActivity().getResources().getDrawable(isLiked ? R.drawable.icon_like_active : R.drawable.icon_like_inactive);
        imgStoryItemDogLike.setImageDrawable(icon);

        // A negative counter hides the count; zero is shown as "0".
        if (story.getLikeCounter() >= 0) {
            layoutStoryItemDogLikeCount.setVisibility(View.VISIBLE);
            txtStoryItemDogLikeCount.setText(String.valueOf(story.getLikeCounter()));
            txtStoryItemDogLikeCount.setTextColor(getActivity().getResources().getColor(isLiked ? R.color.red : R.color.secondary_text));
        } else {
            layoutStoryItemDogLikeCount.setVisibility(View.GONE);
        }

        // A tap first checks for a required upgrade and shows that dialog instead. It then acts
        // for the first dog in the user's dog list, which may differ from MookieApp.dog() used
        // when drawing, and does nothing if the user has no dogs. The story object and this view
        // change right away, and only then is the request task started.
        layoutStoryItemDogLikeCount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if ( MookieApp.get().isConfigUpgradeRequired())
                {
                    MookieApp.get().showUpgradeDialog(MainExplore3Fragment.this.getActivity());
                    return;
                }

                // The getter chain assumes the user and user profile are present whenever a tap
                // can happen.
                if ( MookieApp.model().getUser().getUserProfile().getDogList().size() > 0)
                {
                    DogProfile dog = MookieApp.model().getUser().getUserProfile().getDogList().get(0);

                    // The Bundle carries the story and the acting dog under "story" and "dog" for
                    // the like or unlike task.
                    Bundle params = new Bundle();
                    params.putSerializable("story",finalStory);
                    params.putSerializable("dog", dog);

                    // The toggle uses the same checks as drawing, so a story drawn as liked is
                    // unliked on the first click.
                    boolean isLiked   = finalStory.isLiked(dog) || finalStory.isLikedByMe();

                    if ( isLiked )
                    {
                        // The count shown next is read back from the story after removeLike, not
                        // computed in this listener, so it matches whatever the story now reports.
                        finalStory.removeLike(dog);
                        finalStory.setIsLikedByMe(false);

                        Animation bounce = AnimationUtils.loadAnimation(getActivity(), R.anim.story_like_bounce);
                        imgStoryItemDogLike.startAnimation(bounce);
                        int numLikes = finalStory.getLikeCounter();
                        txtStoryItemDogLikeCount.setText(String.valueOf(numLikes));
                        txtStoryItemDogLikeCount.setTextColor(getResources().getColor(R.color.secondary_text));
                        Drawable icon = getResources().getDrawable(R.drawable.icon_like_inactive);
                        imgStoryItemDogLike.setImageDrawable(icon);
                        UnlikeStoryTask task = new UnlikeStoryTask();
                        // The request starts after the local state and view have already changed,
                        // and nothing in this listener restores them if the request fails.
                        task.executeSerial(new Bundle[]{params});
                    }
                    else
                    {
                        // Mirrors the unlike branch: it changes the story, redraws the icon and
                        // count in the active colour, and then sends LikeStoryTask.
                        finalStory.addLike(dog);
                        finalStory.setIsLikedByMe(true);

                        Animation bounce = AnimationUtils.loadAnimation(getActivity(), R.anim.story_like_bounce);
                        imgStoryItemDogLike.startAnimation(bounce);
                        int numLikes = finalStory.getLikeCounter();
                        txtStoryItemDogLikeCount.setText(String.valueOf(numLikes));
                        txtStoryItemDogLikeCount.setTextColor(getResources().getColor(R.color.red));
                        Drawable icon = getResources().getDrawable(R.drawable.icon_like_active);
                        imgStoryItemDogLike.setImageDrawable(icon);
                        LikeStoryTask task = new LikeStoryTask();
                        task.executeSerial(new Bundle[]{params});
                    }
                }
            }
        });

        // Same rule as the like count: a negative comment counter hides the row, and zero is
        // shown.
        if (story.getCommentCounter() >= 0)
        {
            layoutStoryItemDogWoofCount.setVisibility(View.VISIBLE);
            txtStoryItemDogWoofCount.setText(String.valueOf(story.getCommentCounter()));
        }
        else
        {
            layoutStoryItemDogWoofCount.setVisibility(View.GONE);
        }

        if (story.hasTextContent())
        {
            layoutStoryItemStoryTextHolder.setVisibility(View.VISIBLE);
            txtStoryItemStoryText.setText(story.getTextContent());
        }
        else
        {
            layoutStoryItemStoryTextHolder.setVisibility(View.GONE);
        }

        // A null location text hides the whole location row.
        String locationText = story.getLocationText();
        if (locationText != null)
        {
            layoutStoryItemStoryLocation.setVisibility(View.VISIBLE);
            txtStoryItemLocationText.setText(locationText);
        }
        else
        {
            layoutStoryItemStoryLocation.setVisibility(View.GONE);
        }

        if (story.hasImage())
        {
            // A story image is loaded with bajadera_empty as the placeholder and a null last
            // argument; its holder is hidden when there is no image.
            MookieApp.images().loadStoryImage(
                    story.getImageUrl(),
                    imgStoryItemStoryImage,
                    R.drawable.bajadera_empty,
                    null);
            layoutStoryItemStoryImageHolder.setVisibility(View.VISIBLE);
        }
        else
        {
            layoutStoryItemStoryImageHolder.setVisibility(View.GONE);
        }


        // The author dog's thumbnail URL decides between a loaded image and the built-in drawable
        // picked from the object id.
        if ( story.getDogProfile().getImageProfileThumbUrl() != null )
        {
            MookieApp.images().loadDogProfileImage(
                    story.getDogProfile().getImageProfileThumbUrl(),
                    imgStoryItemDogProfile,
                    R.drawable.bajadera_empty
            );
        }
        else
        {
            int id = MookieApp.get().getDefaultDogProfileImageId(story.getDogProfile().getObjectId());
            imgStoryItemDogProfile.setImageDrawable(getResources().getDrawable(id));
        }

        // This has its own listener, so tapping the dog picture opens that dog's profile and not
        // the story.
        imgStoryItemDogProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), DogProfileViewActivity.class);
                intent.putExtra("dogProfile", finalStory.getDogProfile());
                startActivity(intent);
            }
        });


        // Tapping elsewhere on the item opens StoryActivity for a result, which comes back to
        // onActivityResult under STORY_DETAIL_REQUEST.
        storyView.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), StoryActivity.class);
                intent.putExtra("story",finalStory);
                startActivityForResult(intent, STORY_DETAIL_REQUEST);
            }
        });
    }


    /**
     * Binds one news item with author name and picture, date, title, HTML body and optional cover,
     * and opens ArticleDetailActivity with the article as the "article" extra on tap.
     */
    private void fillExploreSectionItemArticle(View articleView, Article article)
    {
        final Article finalArticle = article;

        ImageView imgExploreItemArticleCoverImage = (ImageView)articleView.findViewById(R.id.imgExploreItemArticleCoverImage);
        ImageView imgExploreItemArticleAuthorProfile = (ImageView)articleView.findViewById(R.id.imgExploreItemArticleAuthorProfile);
        TextView txtExploreItemArticleAuthorName = (TextView)articleView.findViewById(R.id.txtExploreItemArticleAuthorName);
        TextView txtExploreItemArticlePublishedAt = (TextView)articleView.findViewById(R.id.txtExploreItemArticlePublishedAt);
        TextView txtExploreItemArticleTitle = (TextView)articleView.findViewById(R.id.txtExploreItemArticleTitle);
        TextView txtExploreItemArticleTextContent = (TextView)articleView.findViewById(R.id.txtExploreItemArticleTextContent);

        txtExploreItemArticleAuthorName.setTypeface(MookieApp.fonts().getLightTypeface());
        txtExploreItemArticlePublishedAt.setTypeface(MookieApp.fonts().getLightTypeface());
        txtExploreItemArticleTitle.setTypeface(MookieApp.fonts().getTypeface("article_title"));
        txtExploreItemArticleTextContent.setTypeface(MookieApp.fonts().getTypeface("article_text"));

        txtExploreItemArticleAuthorName.setText(article.getAuthorUserProfile().getDisplayName());

        // The publish date is formatted with the fixed pattern given here, not with the device
        // locale's date style.
        txtExploreItemArticlePublishedAt.setText(article.getPublishedAt().format("MMM dd, yyyy"));

        txtExploreItemArticleTitle.setText(article.getTitle());

        // Html.fromHtml turns the article's HTML into styled text, so tags are rendered and not
        // shown literally.
        txtExploreItemArticleTextContent.setText(Html.fromHtml(article.getTextContent()));


        if ( article.getAuthorUserProfile().getImageProfileThumbUrl() != null )
        {
            MookieApp.images().loadUserProfileImage(
                    article.getAuthorUserProfile().getImageProfileThumbUrl(),
                    imgExploreItemArticleAuthorProfile
                     );
        }
        else
        {
            // Without an author thumbnail URL, a built-in no-image drawable is shown.
            imgExploreItemArticleAuthorProfile.setImageDrawable(getResources().getDrawable(R.drawable.no_image_user_profile));
        }


        // A null cover URL removes the cover image from the layout entirely.
        if (article.getImageContentUrl() != null) {
            MookieApp.images().loadArticleCoverImage(article.getImageContentUrl(), imgExploreItemArticleCoverImage);
            imgExploreItemArticleCoverImage.setVisibility(View.VISIBLE);
        } else {
            imgExploreItemArticleCoverImage.setVisibility(View.GONE);
        }

        articleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ArticleDetailActivity.class);
                intent.putExtra("article", finalArticle);
                startActivity(intent);
            }
        });
    }

    /**
     * Handles only RESULT_OK answers to STORY_DETAIL_REQUEST that carry a "story" extra. It finds
     * the first story view whose tagged Story equals the returned one, copies responses and pin
     * state into the tagged object, redraws that view and saves the model list. Because the tag is
     * the same object held in the model's sections, that save includes the change.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if ( resultCode == Activity.RESULT_OK)
        {
            if ( requestCode == STORY_DETAIL_REQUEST)
            {
                if ( data.hasExtra("story"))
                {
                    Story story = (Story)data.getSerializableExtra("story");

                    if ( getView() != null ) {
                        ViewGroup holder = (ViewGroup)getView().findViewById(R.id.layoutExploreItemStoryHolder);

                        if (holder != null) {
                            for (int i = 0; i < holder.getChildCount(); i++) {
                                View storyView = holder.getChildAt(i);
                                if (storyView.getTag() instanceof Story) {
                                    Story item = (Story) storyView.getTag();
                                    // Matching uses Story.equals, and the break stops at the first
                                    // match, so only one view is updated.
                                    if (item.equals(story)) {
                                        item.copyResponsesFrom(story);

                                        if (story.isPinned() != item.isPinned()) {
                                            item.setPinned(story.isPinned());
                                            if (story.isPinned()) {
                                            } else {

                                            }
                                        }

                                        // The view is redrawn from the updated item, so its
                                        // counts, like state and pin come from the detail screen.
                                        fillExploreSectionItemStory(storyView, item);
                                        MookieApp.model().getCache().saveExploreTabList(MookieApp.model().getExploreSectionList());
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // super is called for every result, including the ones this method ignores.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Scrolls the inner ScrollView of the pull-to-refresh container to the top; it does nothing
     * when the view or container is missing.
     */
    public void scrollUp() {
        View fragmentView = getView();
        if (fragmentView != null) {
            PullToRefreshScrollView layoutExploreItems = (PullToRefreshScrollView) fragmentView.findViewById(R.id.layoutExploreItems);
            if (layoutExploreItems != null) {
                layoutExploreItems.getRefreshableView().fullScroll(ScrollView.FOCUS_UP);
            }
        }
    }

    /**
     * Any earlier fetch is asked to cancel and its reference is replaced, so at most one task is
     * tracked, and the newest one is the one onDestroyView checks.
     */
    private void refreshItems()
    {
        DebugBox.out("MainExplore3Fragment.refreshItems");
        if ( getExploreSectionListTask != null )
        {
            getExploreSectionListTask.cancel(true);
        }
        getExploreSectionListTask = new GetExploreSectionListTask();
        // The empty Bundle array is passed as is; onBackgroundTask does not read its params.
        getExploreSectionListTask.executeParallel(new Bundle[]{});
    }

    /**
     * An empty model list loads cached sections if there are any and always starts a fetch. The
     * spinner is left as it is until the fetch's onPostExecute hides it. A non-empty list is
     * redrawn with no fetch, and the spinner is hidden right away.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        if (MookieApp.model().getExploreSectionList().size()==0)
        {
            DebugBox.out("MainExplore3Fragment.onStart-1a");
            // A null result from the cache means there is nothing to show yet; the fetch below
            // still runs.
            List<ExploreSection> cachedSections = MookieApp.model().getCache().loadExploreTabList();
            if ( cachedSections != null)
            {
                MookieApp.model().getExploreSectionList().clear();
                MookieApp.model().getExploreSectionList().addAll(cachedSections);

                fillExploreSections();
            }

            refreshItems();
        }
        else
        {
            DebugBox.out("MainExplore3Fragment.onStart-2a");
            fillExploreSections();
            setLoadingSpinnerVisible(false);
        }
    }

    /**
     * Cancels a fetch that has not finished when the view goes away; the task's callbacks also
     * check getView() before touching views.
     */
    @Override
    public void  onDestroyView()
    {
        super.onDestroyView();

        if ( getExploreSectionListTask != null )
        {
            if ( getExploreSectionListTask.getStatus() != AsyncTask.Status.FINISHED)
                getExploreSectionListTask.cancel(true);
        }
    }

    /**
     * Each case pairs a header id with its show-more id so both open the same screen.
     */
    @Override
    public void onClick(View v) {
        switch(v.getId())
        {
            case R.id.txtExploreItemStoriesShowMore:
            case R.id.layoutExploreItemTitleLatestStories:

                Intent intent = new Intent(getActivity(), ExploreStoriesActivity.class);
                startActivity(intent);

                break;

            case R.id.txtExploreItemDogProfileShowMore:
            case R.id.layoutExploreItemTitleMeetNewFriends:

                Intent i = new Intent(getActivity(), ExploreDogProfilesListActivity.class);
                // The dog list screen receives "onlyWithProfileImage" set to true.
                i.putExtra("onlyWithProfileImage", true);
                startActivity(i);

                break;

            case R.id.layoutExploreItemTitleNews:
            case R.id.txtExploreItemNewsShowMore:

                Intent i2 = new Intent(getActivity(), ArticleListActivity.class);
                startActivity(i2);

                break;
        }
    }

    /**
     * Fetch task for the explore sections. onPostExecute hides the spinner and ends the pull
     * indicator only while the activity exists, is not finishing and the view is present, and then
     * calls super. onSuccess replaces and caches the model list, and onFail shows a toast.
     */
    private class GetExploreSectionListTask extends ThreadedAsyncTask<Bundle, Void, List<ExploreSection>>
    {
        @Override
        protected List<ExploreSection> onBackgroundTask(Bundle... params) throws Exception {
            // The API result may be null and is returned as is; onSuccess then leaves the model
            // and views unchanged.
            List<ExploreSection> sectionList= MookieApp.api().exploreGetSections();

            if ( MookieApp.dog() != null)
            {
                if ( sectionList != null)
                {
                    for (ExploreSection section : sectionList)
                    {
                        if (section.getType() == ExploreSectionTypeEnum.STORY_LIST)
                        {

                        }
                    }
                }
            }
            return sectionList;
        }

        @Override
        protected void onPostExecute(List<ExploreSection> result)
        {
            // Each guard skips view work once the activity is gone or finishing or the fragment's
            // view is destroyed, so late results touch no detached views.
            if ( MainExplore3Fragment.this.getActivity() != null )
            {
                if ( !MainExplore3Fragment.this.getActivity().isFinishing())
                {
                    if ( MainExplore3Fragment.this.getView() != null )
                    {
                        setLoadingSpinnerVisible(false);
                        PullToRefreshScrollView pullToRefreshView =  (PullToRefreshScrollView)MainExplore3Fragment.this.getView().findViewById(R.id.layoutExploreItems);
                        pullToRefreshView.onRefreshComplete();
                    }
                }
            }

            super.onPostExecute(result);
        }

        private void setupEmptyView() {
            View layoutExploreListEmpty = LayoutInflater.from(getActivity()).inflate(R.layout.layout_empty_explore_list, null);
            TextView txtExploreListEmpty = (TextView) layoutExploreListEmpty.findViewById(R.id.txtExploreListEmpty);
            txtExploreListEmpty.setTypeface(MookieApp.fonts().getLightTypeface());
            ImageView imgExploreListEmpty = (ImageView)layoutExploreListEmpty.findViewById(R.id.imageView1);

            try {
                imgExploreListEmpty.setImageBitmap(
                        BitmapFactory.decodeResource(MookieApp.get().getResources(),
                                R.drawable.dog3and7and8_525h));
            }catch(Exception ex)
            {
                ex.printStackTrace();
            }
        }

        /**
         * Applies a non-null result only while a view exists: it replaces the shared model list,
         * saves the result to the cache and redraws. Without a view, the result is neither stored
         * nor cached.
         */
        @Override
        protected void onSuccess(List<ExploreSection> result) {

            if ( getView() != null) {

                if (result != null) {
                    MookieApp.model().getExploreSectionList().clear();
                    MookieApp.model().getExploreSectionList().addAll(result);

                    // The saved list is what onStart loads when it finds the model list empty.
                    MookieApp.model().getCache().saveExploreTabList(result);

                    fillExploreSections();
                }
            }

            lastRefreshTime = new Date();
        }

        /**
         * Uses the application context for the toast, and shows it only while the activity exists
         * and is not finishing; the content already shown is left unchanged.
         */
        @Override
        protected void onFail() {
            if ( MainExplore3Fragment.this.getActivity() != null)
            {
                if ( !MainExplore3Fragment.this.getActivity().isFinishing())
                {
                    Toast.makeText(MookieApp.get(), "Unable to get data at this time. Please try again later.", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Shows or removes the loading layout; it does nothing when the fragment has no view.
     */
    private void setLoadingSpinnerVisible(boolean isVisible)
    {
        if (getView() != null) {
            View layoutLoadingProgress = getView().findViewById(R.id.layoutLoadingProgress);
            layoutLoadingProgress.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }
    }

}
