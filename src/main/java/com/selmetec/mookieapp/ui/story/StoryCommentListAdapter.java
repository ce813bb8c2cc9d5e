/*
 * Renders each comment Response as a row showing the author dog's avatar, name, relative creation
 * date and text. Rows are reused through a ViewHolder stored in the row's tag. The avatar's own
 * tag holds the position the row currently shows and is rewritten on every bind. This lets the
 * click listener, created once per inflated row, look up the right item and open
 * DogProfileViewActivity with that item's DogProfile. The activity used to start it is held
 * weakly, while the adapter itself is built on the application context.
 */
package com.selmetec.mookieapp.ui.story;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selmetec.mookieapp.MookieApp;
import com.selmetec.mookieapp.R;
import com.selmetec.mookieapp.model.data.DogProfile;
import com.selmetec.mookieapp.model.data.Response;
import com.selmetec.mookieapp.ui.profile.DogProfileViewActivity;
import com.selmetec.mookieapp.util.UiBox;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Custom array adapter for the list of story comments (responses of type "comment").
 */
public class StoryCommentListAdapter extends ArrayAdapter<Response> {

    /**
     * A weak reference keeps the adapter from holding the activity in memory; get() can return
     * null once the activity has been collected.
     */
    private final WeakReference<Activity> parentActivity;


    /*
     * Constructor.
     */
    @SuppressWarnings("RedundantCast")
    public StoryCommentListAdapter(Context context, int textViewResourceId,
                                   List<Response> objects) {
        // The superclass gets the application context, so inflation and resource lookups use it.
        // The caller must still pass an Activity, because the next line casts context and a
        // non-Activity throws ClassCastException.
        super(context.getApplicationContext(), textViewResourceId, objects);
        this.parentActivity = new WeakReference<Activity>((Activity)context);
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        View row = convertView;
        ViewHolder holder;

        if(row==null)
        {
            // building a new view to inflate from
            LayoutInflater inflater = LayoutInflater.from(getContext());
            row = inflater.inflate(R.layout.item_story_comment_list, null);

            // build the view holder, for better performance
            holder = new ViewHolder();
            holder.imgStoryCommentDogProfile = (ImageView)row.findViewById(R.id.imgStoryCommentDogProfile);
            // This tag is the only link from the click listener to the data; it is refreshed on
            // reuse so a recycled row does not open the wrong profile.
            holder.imgStoryCommentDogProfile.setTag(position);
            holder.imgStoryCommentDogProfile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time, so it reflects the latest bind rather
                    // than the row's first one.
                    int listItemPosition = (Integer)v.getTag();
                    Activity actualParentActivity = parentActivity.get();
                    // getItem reads the backing list when the tap happens, so it sees the list's
                    // contents at that moment.
                    Response item = getItem(listItemPosition);
                    if (item != null) {
                        DogProfile dogProfile = item.getDogProfile();
                        Intent i = new Intent(actualParentActivity, DogProfileViewActivity.class);
                        i.putExtra("dogProfile", dogProfile);
                        actualParentActivity.startActivity(i);
                    }
                }
            });
            holder.txtStoryCommentDogName = (TextView)row.findViewById(R.id.txtStoryCommentDogName);
            holder.txtStoryCommentStoryPublishedAt = (TextView)row.findViewById(R.id.txtStoryCommentStoryPublishedAt);
            holder.txtStoryCommentStoryText = (TextView)row.findViewById(R.id.txtStoryCommentStoryText);

            holder.txtStoryCommentDogName.setTypeface(MookieApp.fonts().getTypeface("dog_name_item"));
            holder.txtStoryCommentStoryPublishedAt.setTypeface(MookieApp.fonts().getCondensedTypeface());
            holder.txtStoryCommentStoryText.setTypeface(MookieApp.fonts().getTypeface("story_comment"));

            row.setTag(holder);
        } else {
            // reuse the same view slot, just update its values
            holder = (ViewHolder)row.getTag();
            // For example, a row first inflated for position 0 and later recycled to show position
            // 7 gets tag 7, so tapping its avatar opens item 7's dog.
            holder.imgStoryCommentDogProfile.setTag(position);
        }

        Response response = getItem(position);
        // A null item leaves a recycled row showing whatever values it held before.
        if (response != null) {
            holder.txtStoryCommentDogName.setText(response.getDogProfile().getName());
            holder.txtStoryCommentStoryText.setText(response.getTextContent());
            // Creation time is passed as epoch milliseconds for formatting as a relative date.
            holder.txtStoryCommentStoryPublishedAt.setText(UiBox.humanFriendlyDate(response.getCreatedAt().getMillis(), false));
            // With a thumbnail URL, the image is loaded through MookieApp.images() with a
            // placeholder drawable. Without one, a default image is chosen by MookieApp from the
            // dog's object id.
            if (response.getDogProfile().getImageProfileThumbUrl() != null) {
                MookieApp.images().loadDogProfileImage(response.getDogProfile().getImageProfileThumbUrl(), holder.imgStoryCommentDogProfile, R.drawable.bajadera_empty);
            } else {
                int resId = MookieApp.get().getDefaultDogProfileImageId(response.getDogProfile().getObjectId());
                holder.imgStoryCommentDogProfile.setImageDrawable(getContext().getResources().getDrawable(resId));
            }
        }

        // The same row object comes back as convertView on later calls, with its holder still in
        // the tag.
        return row;
    }


    /*
     * ViewHolder for better listview scrolling performance
     */
    private class ViewHolder {
        ImageView imgStoryCommentDogProfile;
        TextView txtStoryCommentDogName;
        TextView txtStoryCommentStoryText;
        TextView txtStoryCommentStoryPublishedAt;
    }


}
