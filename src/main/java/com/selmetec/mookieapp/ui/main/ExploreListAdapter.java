/*
 * Builds the rows of a mixed explore list. Each ExploreListItem carries an integer type, and that
 * type picks three things: a layout in inflateViewForItem, a ViewHolder of looked-up child views
 * in createViewHolderForItem, and the data binding in fillDataForItem. getView calls these three
 * in that order and stores the holder as the view's tag, so a recycled view skips the lookups. The
 * holder records the item type and section type it was built for, and getView checks both before
 * reusing a view. Story rows tag their dog image with the row position, so a click can fetch that
 * story's dog profile and open the profile screen.
 */
package com.selmetec.mookieapp.ui.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selmetec.mookieapp.MookieApp;
import com.selmetec.mookieapp.R;
import com.selmetec.mookieapp.model.data.DogProfile;
import com.selmetec.mookieapp.model.data.ExploreSectionTypeEnum;
import com.selmetec.mookieapp.model.data.Story;
import com.selmetec.mookieapp.ui.profile.DogProfileViewActivity;
import com.selmetec.mookieapp.util.UiBox;

import java.util.List;

/**
 * getViewTypeCount and getItemViewType are not overridden, so the list can hand back a recycled
 * view of any layout; getView has to check the holder itself before reusing it.
 */
public class ExploreListAdapter extends ArrayAdapter<ExploreListItem> {

    /**
     * The overridden getView picks its own layout per item type, so textViewResourceId is only
     * passed on to ArrayAdapter; items is the backing list that getItem reads.
     */
    public ExploreListAdapter(Context context, int textViewResourceId,
                              List<ExploreListItem> items) {
        super(context, textViewResourceId, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // get the data row for this position
        ExploreListItem item = this.getItem(position);

        ViewHolder holder;
        // A recycled view is reused only when its holder's itemType matches this row's type (and,
        // for titles, its section type), otherwise the holder fields needed for binding would be
        // null.
        if(convertView == null) {

            // first and normal new entry
            convertView = this.inflateViewForItem(item, parent);
            // The holder is built from the view just inflated, because it caches findViewById
            // results taken from that exact view.
            holder = createViewHolderForItem(position, item, convertView);

            // set holder as tag
            convertView.setTag(holder);
        }else {

            // retrieve the holder with the view
            holder = (ViewHolder) convertView.getTag();

            // we cant reuse the convertView so we from type we inflate a new view
            if(item.getType() != holder.itemType
                    || (item.getType() == ExploreListItem.TYPE_TITLE && item.getSectionType() != holder.sectionType)) {

                // create the view
                convertView = this.inflateViewForItem(item, parent);

                // create the holder
                holder = this.createViewHolderForItem(position, item, convertView);

                // set holder as tag
                convertView.setTag(holder);

            }
        }
        // Binding runs for every row, new or reused, so every field a type displays must be set on
        // each call; otherwise a recycled view would keep values from the row it showed before.
        this.fillDataForItem(item, holder, position);
        return convertView;

    }

    /**
     * Returns a new view for the item's type, created with attachToRoot false because the list
     * attaches it itself; for a type not listed in the switch it returns null.
     */
    private View inflateViewForItem(ExploreListItem item, ViewGroup parent) {
        View v = null;

        switch(item.getType()) {

            case ExploreListItem.TYPE_TITLE:
                v = LayoutInflater.from(getContext()).inflate(R.layout.item_explore_list_title, parent, false);

                // The title background depends on the section type, which is why getView will not
                // reuse a title view across sections; a section type not matched here keeps the
                // layout's own background.
                if(item.getSectionType() == ExploreSectionTypeEnum.STORY_LIST) {
                    v.setBackgroundResource(R.drawable.selector_explore_title_story);
                } else
                if(item.getSectionType() == ExploreSectionTypeEnum.ARTICLE_LIST) {
                    v.setBackgroundResource(R.drawable.selector_explore_title_article);
                } else
                if(item.getSectionType() == ExploreSectionTypeEnum.DOG_PROFILE_LIST) {
                    v.setBackgroundResource(R.drawable.selector_explore_title_dogprofile);
                }
                break;

            case ExploreListItem.TYPE_ARTICLE:
                v = LayoutInflater.from(getContext()).inflate(R.layout.item_explore_list_article, parent, false);
                break;

            case ExploreListItem.TYPE_STORY:
                v = LayoutInflater.from(getContext()).inflate(R.layout.item_story_list, parent, false);
                break;

            case ExploreListItem.TYPE_DOGPROFILE:
                v = LayoutInflater.from(getContext()).inflate(R.layout.item_dog_profile_list, parent, false);
                break;

            case ExploreListItem.TYPE_DOGPROFILE_GRID:
                v = LayoutInflater.from(getContext()).inflate(R.layout.item_dog_profile_grid, parent, false);
                break;

            // Both show-more types share one layout, and the holder and binder treat them like
            // titles, reading only the title text.
            case ExploreListItem.TYPE_ARTICLE_SHOW_MORE:
            case ExploreListItem.TYPE_DOGPROFILE_SHOW_MORE:
                v = LayoutInflater.from(getContext()).inflate(R.layout.item_explore_dog_show_more, parent, false);
                break;
        }

        return v;
    }

    /**
     * Records the type and section so that getView can later decide whether to reuse the view,
     * then looks up only the children the type's layout has; the fields for other types stay null.
     * Fonts are set here once per inflated view rather than on every bind.
     */
    private ViewHolder createViewHolderForItem(int position, ExploreListItem item, View parentView) {
        ViewHolder holder = new ViewHolder();
        holder.itemType = item.getType();
        holder.sectionType = item.getSectionType();
        switch(holder.itemType) {

            case ExploreListItem.TYPE_TITLE:
            case ExploreListItem.TYPE_ARTICLE_SHOW_MORE:
            case ExploreListItem.TYPE_DOGPROFILE_SHOW_MORE:
                holder.txtExploreItemTitleText = (TextView) parentView.findViewById(R.id.txtExploreItemTitleText);
                holder.txtExploreItemTitleText.setTypeface(MookieApp.fonts().getLightTypeface());
                holder.txtExploreItemSubtitleText = (TextView) parentView.findViewById(R.id.txtExploreItemSubtitleText);
                holder.txtExploreItemSubtitleText.setTypeface(MookieApp.fonts().getLightTypeface());
                break;

            case ExploreListItem.TYPE_ARTICLE:
                holder.imgExploreItemArticleAuthorProfile = (ImageView) parentView.findViewById(R.id.imgExploreItemArticleAuthorProfile);
                holder.txtExploreItemArticleAuthorName = (TextView) parentView.findViewById(R.id.txtExploreItemArticleAuthorName);
                holder.txtExploreItemArticlePublishedAt = (TextView) parentView.findViewById(R.id.txtExploreItemArticlePublishedAt);
                holder.txtExploreItemArticleTitle = (TextView) parentView.findViewById(R.id.txtExploreItemArticleTitle);
                holder.txtExploreItemArticleTextContent = (TextView) parentView.findViewById(R.id.txtExploreItemArticleTextContent);
                holder.txtExploreItemArticleAuthorName.setTypeface(MookieApp.fonts().getLightTypeface());
                holder.txtExploreItemArticlePublishedAt.setTypeface(MookieApp.fonts().getLightTypeface());
                holder.txtExploreItemArticleTitle.setTypeface(MookieApp.fonts().getLightTypeface());
                holder.txtExploreItemArticleTextContent.setTypeface(MookieApp.fonts().getLightTypeface());
                break;

            case ExploreListItem.TYPE_STORY:

                holder.imgStoryItemDogProfile = (ImageView) parentView.findViewById(R.id.imgStoryItemDogProfile);
                // One listener per inflated view. It reads the row from the tag that
                // fillDataForItem sets rather than capturing the position, so a recycled view
                // opens the profile of the row it currently shows.
                holder.imgStoryItemDogProfile.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        int itemPosition = (Integer) v.getTag();
                        Story story = getItem(itemPosition).getStory();
                        // The adapter's context is cast to Activity, so this click works only when
                        // the adapter was created with an Activity context.
                        Activity currentActivity = (Activity) getContext();

                        DogProfile dog = story.getDogProfile();
                        Intent i = new Intent(currentActivity, DogProfileViewActivity.class);
                        // putExtra with an object argument requires DogProfile to be Parcelable or
                        // Serializable; the profile travels under the key dogProfile.
                        i.putExtra("dogProfile", dog);

                        currentActivity.startActivity(i);
                    }
                });
                holder.txtStoryItemDogName = (TextView) parentView.findViewById(R.id.txtStoryItemDogName);
                holder.txtStoryItemStoryPublishedAt = (TextView) parentView.findViewById(R.id.txtStoryItemStoryPublishedAt);
                holder.layoutStoryItemStoryTextHolder = (LinearLayout) parentView.findViewById(R.id.layoutStoryItemStoryTextHolder);
                holder.txtStoryItemStoryText = (TextView) parentView.findViewById(R.id.txtStoryItemStoryText);
                holder.layoutStoryItemStoryImageHolder = (LinearLayout) parentView.findViewById(R.id.layoutStoryItemStoryImageHolder);
                holder.imgStoryItemStoryImage = (ImageView) parentView.findViewById(R.id.imgStoryItemStoryImage);
                holder.imgStoryItemIconImage = (ImageView) parentView.findViewById(R.id.imgStoryItemIconImage);
                holder.imgStoryItemIconLocation = (ImageView) parentView.findViewById(R.id.imgStoryItemIconLocation);
                holder.layoutStoryItemLocationMapHolder = (LinearLayout) parentView.findViewById(R.id.layoutStoryItemLocationMapHolder);
                holder.imgStoryItemLocationMap = (ImageView) parentView.findViewById(R.id.imgStoryItemLocationMap);
                // The dog name uses a typeface looked up by the key dog_name_item, while the other
                // story texts use the light face.
                holder.txtStoryItemDogName.setTypeface(MookieApp.fonts().getTypeface("dog_name_item"));
                holder.txtStoryItemStoryPublishedAt.setTypeface(MookieApp.fonts().getLightTypeface());
                holder.txtStoryItemStoryText.setTypeface(MookieApp.fonts().getLightTypeface());
                break;

            case ExploreListItem.TYPE_DOGPROFILE:
                holder.imgDogProfileItemProfileImage = (ImageView) parentView.findViewById(R.id.imgDogProfileItemProfileImage);
                holder.txtDogProfileItemName = (TextView) parentView.findViewById(R.id.txtDogProfileItemName);
                holder.txtDogProfileItemAbout = (TextView) parentView.findViewById(R.id.txtDogProfileItemAbout);
                holder.txtDogProfileItemName.setTypeface(MookieApp.fonts().getLightTypeface());
                holder.txtDogProfileItemAbout.setTypeface(MookieApp.fonts().getLightTypeface());
                break;

            case ExploreListItem.TYPE_DOGPROFILE_GRID:
                // Only the container is kept; its six cells are found by id during each bind
                // through getDogProfileGridLayout.
                holder.layoutExploreDogProfileGrid = (LinearLayout) parentView.findViewById(R.id.layoutExploreDogProfileGrid);
                break;

        }

        return holder;
    }

    /**
     * Writes the item's data into the holder's views. This switch must cover the same types as the
     * one in createViewHolderForItem, because each case dereferences only the fields that method
     * filled for that type.
     */
    private void fillDataForItem(ExploreListItem item, ViewHolder holderView, int position) {
        switch(item.getType()) {
            case ExploreListItem.TYPE_TITLE:
            case ExploreListItem.TYPE_ARTICLE_SHOW_MORE:
            case ExploreListItem.TYPE_DOGPROFILE_SHOW_MORE:
                // The subtitle is not set here, so it shows whatever the inflated layout provides.
                holderView.txtExploreItemTitleText.setText(item.getTitleText());
                break;
            case ExploreListItem.TYPE_ARTICLE:

                // The chained getters need the article, its author profile and its publishedAt to
                // be non-null; only a null thumbnail URL has its own branch, which shows a bundled
                // placeholder.
                if(item.getArticle().getAuthorUserProfile().getImageProfileThumbUrl() != null) {
                    MookieApp.images().loadUserProfileImage(item.getArticle().getAuthorUserProfile().getImageProfileThumbUrl(), holderView.imgExploreItemArticleAuthorProfile);
                } else {
                    holderView.imgExploreItemArticleAuthorProfile.setImageDrawable(getContext().getResources().getDrawable(R.drawable.no_image_user_profile));
                }
                holderView.txtExploreItemArticleAuthorName.setText(item.getArticle().getAuthorUserProfile().getDisplayName());

                // The pattern yields an abbreviated month name, a zero-padded day and a four-digit
                // year.
                String msgTime = item.getArticle().getPublishedAt().format("MMM dd, yyyy");
                holderView.txtExploreItemArticlePublishedAt.setText(msgTime);
                holderView.txtExploreItemArticleTitle.setText(item.getArticle().getTitle());

                // The article body is held as HTML and is shown as styled text through
                // Html.fromHtml.
                holderView.txtExploreItemArticleTextContent.setText(Html.fromHtml(item.getArticle().getTextContent()));
                break;

            case ExploreListItem.TYPE_STORY:

                // Without a thumbnail URL, the image shown is the one getDefaultDogProfileImageId
                // returns for the dog's objectId.
                if ( item.getStory().getDogProfile().getImageProfileThumbUrl() != null) {
                    MookieApp.images().loadDogProfileImage(item.getStory().getDogProfile().getImageProfileThumbUrl(), holderView.imgStoryItemDogProfile, R.drawable.bajadera_empty);
                } else {
                    int id = MookieApp.get().getDefaultDogProfileImageId(item.getStory().getDogProfile().getObjectId());
                    holderView.imgStoryItemDogProfile.setImageDrawable(getContext().getResources().getDrawable(id));
                }
                // position is read back by the profile image click listener
                holderView.imgStoryItemDogProfile.setTag(position);
                holderView.txtStoryItemDogName.setText(item.getStory().getDogProfile().getName());
                holderView.txtStoryItemStoryPublishedAt.setText(UiBox.humanFriendlyDate(item.getStory().getPublishedAt().getMillis(), true));
                if(item.getStory().hasTextContent()) {
                    holderView.layoutStoryItemStoryTextHolder.setVisibility(View.VISIBLE);
                } else {
                    holderView.layoutStoryItemStoryTextHolder.setVisibility(View.GONE);
                    holderView.txtStoryItemStoryText.setText(item.getStory().getTextContent());
                }

                // The text view's visibility and its text are set for every story, whichever
                // branch ran above, so a reused row never shows the previous story's text.
                holderView.txtStoryItemStoryText.setVisibility(item.getStory().hasTextContent() ? View.VISIBLE : View.GONE);

                holderView.txtStoryItemStoryText.setText(item.getStory().getTextContent());

                // Small icons mark whether the story has an image or a location; a location counts
                // as present when it is not null.
                holderView.imgStoryItemIconImage.setVisibility( item.getStory().hasImage() ? View.VISIBLE : View.GONE);
                holderView.imgStoryItemIconLocation.setVisibility( item.getStory().getLocation() != null ? View.VISIBLE : View.GONE);

                // The large image holder is shown only when the story has an image and is hidden
                // otherwise, so a reused row does not keep the previous story's picture visible.
                if(item.getStory().hasImage()) {

                    MookieApp.images().loadStoryImage(item.getStory().getImageUrl(),
                            holderView.imgStoryItemStoryImage,
                            R.drawable.bajadera_empty, null);
                    holderView.layoutStoryItemStoryImageHolder.setVisibility(View.VISIBLE);

                } else {

                    holderView.layoutStoryItemStoryImageHolder.setVisibility(View.GONE);

                }

                break;

            case ExploreListItem.TYPE_DOGPROFILE:
                holderView.txtDogProfileItemName.setText(item.getDogProfile().getName());
                holderView.txtDogProfileItemAbout.setText(item.getDogProfile().getAbout());
                // Uses the same thumbnail-or-default pattern as story rows, with the default
                // chosen from this profile's objectId.
                if(item.getDogProfile().getImageProfileThumbUrl() != null) {
                    MookieApp.images().loadDogProfileImage(item.getDogProfile().getImageProfileThumbUrl(), holderView.imgDogProfileItemProfileImage, R.drawable.bajadera_empty);
                } else {
                    int id = MookieApp.get().getDefaultDogProfileImageId(item.getDogProfile().getObjectId());
                    holderView.imgDogProfileItemProfileImage.setImageDrawable(getContext().getResources().getDrawable(id));
                }
                break;
            case ExploreListItem.TYPE_DOGPROFILE_GRID:

                // Fills one grid cell per profile in order. Only six cells exist, so a list longer
                // than six makes getDogProfileGridLayout return null. Cells beyond the list length
                // are hidden.
                for(int i=0; i<item.getDogProfileList().size(); i++) {
                    FrameLayout dogGridLayout = (FrameLayout) getDogProfileGridLayout(holderView.layoutExploreDogProfileGrid, i);
                    // Set visible on every bind, because an earlier bind of this recycled view may
                    // have hidden the cell.
                    dogGridLayout.setVisibility(View.VISIBLE);
                    ImageView picture = (ImageView) dogGridLayout.findViewById(R.id.imgDogProfileGridItemProfileImage);
                    TextView name = (TextView) dogGridLayout.findViewById(R.id.txtDogProfileGridItemName);

                    if(item.getDogProfileList().get(i).getImageProfileThumbUrl() != null) {
                        // Grid cells use the thumb variant of the dog image loader, unlike the
                        // single-profile rows.
                        MookieApp.images().loadDogProfileImageThumb(item.getDogProfileList().get(i).getImageProfileThumbUrl(), picture, R.drawable.bajadera_empty);
                    } else {
                        int id = MookieApp.get().getDefaultDogProfileImageId(item.getDogProfileList().get(i).getObjectId());
                        picture.setImageDrawable(getContext().getResources().getDrawable(id));
                    }
                    name.setText(item.getDogProfileList().get(i).getName());
                }
                View unusedCell;
                // Starts at the first index past the list and stops when the lookup returns null
                // at index six. For example, with four profiles the cells at indexes 4 and 5 are
                // hidden. INVISIBLE rather than GONE keeps the empty cells' space, so the filled
                // cells stay in place.
                for(int i = item.getDogProfileList().size();
                        (unusedCell = getDogProfileGridLayout(holderView.layoutExploreDogProfileGrid, i)) != null; i++) {
                    unusedCell.setVisibility(View.INVISIBLE);
                }
                break;
        }
    }

    /**
     * Maps indexes 0 to 5 to the six cell ids in order and finds that cell under the given grid.
     * Any other index returns null, which the hiding loop uses as its stop condition. The id array
     * is rebuilt on each call.
     */
    private View getDogProfileGridLayout(LinearLayout layoutExploreDogProfileGrid, int index) {

        int[] layoutList = new int[] {
                R.id.layoutExploreDogProfileGrid1,
                R.id.layoutExploreDogProfileGrid2,
                R.id.layoutExploreDogProfileGrid3,
                R.id.layoutExploreDogProfileGrid4,
                R.id.layoutExploreDogProfileGrid5,
                R.id.layoutExploreDogProfileGrid6};

        if(index < 0 || index >= layoutList.length) {
            return null;
        }
        return layoutExploreDogProfileGrid.findViewById(layoutList[index]);
    }

    /**
     * Cache of child views for one inflated row; only the group of fields for the holder's
     * itemType is filled, and the rest stay null.
     */
    private static class ViewHolder {
        // for TYPE_TITLE
        TextView txtExploreItemTitleText;
        TextView txtExploreItemSubtitleText;

        /**
         * The item type the view was inflated for; getView compares it with each new row's type
         * before reusing the view.
         */
        int itemType;

        /**
         * Section type the view was inflated for, compared in getView for title rows.
         */
        ExploreSectionTypeEnum sectionType;
        // for TYPE_ARTICLE
        ImageView imgExploreItemArticleAuthorProfile;
        TextView txtExploreItemArticleAuthorName;
        TextView txtExploreItemArticlePublishedAt;
        TextView txtExploreItemArticleTitle;
        TextView txtExploreItemArticleTextContent;

        // for TYPE_STORY
        ImageView imgStoryItemDogProfile;
        TextView txtStoryItemDogName;
        TextView txtStoryItemStoryPublishedAt;
        LinearLayout layoutStoryItemStoryTextHolder;
        TextView txtStoryItemStoryText;
        LinearLayout layoutStoryItemStoryImageHolder;
        ImageView imgStoryItemStoryImage;
        ImageView imgStoryItemIconImage;
        ImageView imgStoryItemIconLocation;
        LinearLayout layoutStoryItemLocationMapHolder;
        ImageView imgStoryItemLocationMap;

        // for TYPE_DOGPROFILE
        ImageView imgDogProfileItemProfileImage;
        TextView txtDogProfileItemName;
        TextView txtDogProfileItemAbout;

        /**
         * Container of the six grid cells, which are looked up again on each bind.
         */
        LinearLayout layoutExploreDogProfileGrid;

    }

}
