/*
 * Binds DogProfileListItem rows in the same way as DogProfileListAdapter, using a different row
 * layout. A ViewHolder is cached in the row tag, both buttons are re-tagged with the position on
 * every bind, and the init helpers fill the name, extra info, photo, birthday icon and follow
 * buttons. There is no about text here, the extra-info line is hidden when it is empty, and the
 * full profile image URL is loaded instead of the thumbnail. Only following can be started from
 * this list: the following button gets no click listener, so no unfollow is offered.
 */
package com.selmetec.mookieapp.ui.profile;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selmetec.mookieapp.MookieApp;
import com.selmetec.mookieapp.R;
import com.selmetec.mookieapp.api.tasks.FollowDogTask;
import com.selmetec.mookieapp.model.data.DogProfile;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.List;

public class DogProfileListAdapter2 extends ArrayAdapter<DogProfileListItem> {

    /**
     * Held weakly so the adapter does not keep the activity alive; get() can return null once the
     * activity is collected, and that value reaches the upgrade dialog.
     */
    private final WeakReference<Activity> parentActivity;

    public DogProfileListAdapter2(Context context, int textViewResourceId, List<DogProfileListItem> serviceList) {
        super(context, textViewResourceId, serviceList);
        // The cast requires the context to be an Activity; any other Context throws
        // ClassCastException.
        this.parentActivity = new WeakReference<>((Activity)context);
    }

    @Override
	public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        
        // Only a freshly inflated row gets its listeners, typefaces and holder; recycled rows
        // reuse all three.
        if (convertView == null) {
	        LayoutInflater inflater = LayoutInflater.from(getContext());
	        convertView = inflater.inflate(R.layout.item_dog_profile_list2, null);
			holder = new ViewHolder();
            holder.imgDogProfileItemProfileImage = (ImageView)convertView.findViewById(R.id.imgDogProfileItemProfileImage);
        	holder.txtDogProfileItemName = (TextView)convertView.findViewById(R.id.txtDogProfileItemName);
        	holder.txtDogProfileItemAdditionalInfo = (TextView)convertView.findViewById(R.id.txtDogProfileItemAdditionalInfo);
            holder.layoutDogProfileItemFollowBtn = convertView.findViewById(R.id.layoutDogProfileItemFollowBtn);
            holder.txtDogProfileItemFollowBtn = (TextView)convertView.findViewById(R.id.txtDogProfileItemFollowBtn);
            holder.layoutDogProfileItemFollowingBtn = convertView.findViewById(R.id.layoutDogProfileItemFollowingBtn);
            holder.txtDogProfileItemFollowingBtn = (TextView)convertView.findViewById(R.id.txtDogProfileItemFollowingBtn);
            holder.imgDogProfileItemBirthdayCake = (ImageView)convertView.findViewById(R.id.imgDogProfileItemBirthdayCake);
            // Attached once per inflated row, so the position comes from the button's tag, which
            // every bind refreshes.
            holder.layoutDogProfileItemFollowBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // When the app config demands an upgrade, only the upgrade dialog is shown.
                    if(MookieApp.get().isConfigUpgradeRequired()){
                        MookieApp.get().showUpgradeDialog(parentActivity.get());
                        return;
                    }
                    int position = (Integer)v.getTag();
                    final DogProfileListItem item = getItem(position);
                    if(item != null && item.getDogProfile() != null){
                        // With no dogs of the user's own, or when the tapped dog is the user's
                        // first dog, the tap does nothing.
                        List<DogProfile> userDogList = MookieApp.model().getUser().getUserProfile().getDogList();
                        if(userDogList == null || userDogList.size() <= 0)
                            return;
                        DogProfile myDog = userDogList.get(0);
                        if(item.getDogProfile().equals(myDog))
                            return;
                        boolean isFollowing = false;
                        List <DogProfile> followingDogList = MookieApp.model().getFollowManager().getFollowing(myDog);
                        if(followingDogList != null)
                            isFollowing = followingDogList.contains(item.getDogProfile());
                        // Only a dog that is not yet followed starts a FollowDogTask; the buttons
                        // are swapped right after execute is called.
                        if(!isFollowing){
                            Bundle reqParams = new Bundle();
                            reqParams.putSerializable("dog", item.getDogProfile());
                            FollowDogTask task = new FollowDogTask();
                            task.execute(reqParams);
                            holder.layoutDogProfileItemFollowingBtn.setVisibility(View.VISIBLE);
                            holder.layoutDogProfileItemFollowBtn.setVisibility(View.INVISIBLE);
                        }
                    }
                }
            });
            // Tapping the following button does nothing in this list.
            holder.layoutDogProfileItemFollowingBtn.setOnClickListener(null);
        	// The name uses the light typeface here, while DogProfileListAdapter uses the
        	// condensed one.
        	holder.txtDogProfileItemName.setTypeface(MookieApp.fonts().getLightTypeface());
        	holder.txtDogProfileItemAdditionalInfo.setTypeface(MookieApp.fonts().getLightTypeface());
            holder.txtDogProfileItemFollowingBtn.setTypeface(MookieApp.fonts().getCondensedTypeface());
            holder.txtDogProfileItemFollowBtn.setTypeface(MookieApp.fonts().getCondensedTypeface());
	        convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Recycled rows must point at the item currently shown
        holder.layoutDogProfileItemFollowBtn.setTag(Integer.valueOf(position));
        // Example: a row built for position 3 and reused for position 8 is re-tagged 8, so the
        // follow tap resolves getItem(8).
        holder.layoutDogProfileItemFollowingBtn.setTag(Integer.valueOf(position));

        DogProfileListItem item = getItem(position);
        // A null item leaves the recycled row's previous content in place.
        if(item != null){
            initDogInfo(holder, item);
            initBirthdateCake(holder, item);
            initFollowButton(holder, item);
        }

        return convertView;
	}

    /**
     * Same holder as in DogProfileListAdapter without the about view; it is non-static, so it also
     * keeps a reference to the adapter.
     */
    private class ViewHolder {
        ImageView imgDogProfileItemProfileImage;
        TextView txtDogProfileItemName;
        TextView txtDogProfileItemAdditionalInfo;
        View layoutDogProfileItemFollowBtn;
        TextView txtDogProfileItemFollowBtn;
        View layoutDogProfileItemFollowingBtn;
        TextView txtDogProfileItemFollowingBtn;
        ImageView imgDogProfileItemBirthdayCake;
    }

    private void initDogInfo(ViewHolder holder, DogProfileListItem item){
        holder.txtDogProfileItemName.setText(item.getDogProfile().getName());

        String additionalInfo = item.getDogProfile().getAdditionalInfo(false);
        // TextUtils.isEmpty treats null and "" alike, so in both cases the line is removed with
        // GONE. The non-empty branch sets VISIBLE again because a recycled row may have been
        // hidden earlier.
        if(TextUtils.isEmpty(additionalInfo)){
            holder.txtDogProfileItemAdditionalInfo.setVisibility(View.GONE);
        }
        else{
            holder.txtDogProfileItemAdditionalInfo.setVisibility(View.VISIBLE);
            holder.txtDogProfileItemAdditionalInfo.setText(additionalInfo);
        }

        // The full profile image URL is loaded here, with a placeholder drawable; with no URL, a
        // default drawable picked from the dog's object id is used.
        if(item.getDogProfile().getImageProfileUrl() != null){
            MookieApp.images().loadDogProfileImage(item.getDogProfile().getImageProfileUrl(), holder.imgDogProfileItemProfileImage, R.drawable.bajadera_empty);
        }
        else{
            int resId = MookieApp.get().getDefaultDogProfileImageId(item.getDogProfile().getObjectId());
            holder.imgDogProfileItemProfileImage.setImageDrawable(getContext().getResources().getDrawable(resId));
        }
    }

    /**
     * The cake is visible only when isSameMonthAndDay(today) holds for a non-null birth date;
     * every other case sets GONE so recycled rows are reset.
     */
    private void initBirthdateCake(ViewHolder holder, DogProfileListItem item){
        if(item.getDogProfile().getBirthDate() != null){
            Date today = new Date();
            if(item.getDogProfile().getBirthDate().isSameMonthAndDay(today)){
                holder.imgDogProfileItemBirthdayCake.setImageDrawable(getContext().getResources().getDrawable(R.drawable.icon_birthday_cake));
                holder.imgDogProfileItemBirthdayCake.setVisibility(View.VISIBLE);
            }
            else
                holder.imgDogProfileItemBirthdayCake.setVisibility(View.GONE);
        }
        else
            holder.imgDogProfileItemBirthdayCake.setVisibility(View.GONE);
    }

    /**
     * Both buttons are hidden for a user with no dog and for the user's own first dog. Otherwise
     * following shows when the dog is in that first dog's following list and follow shows when it
     * is not, with a null list counted as not following.
     */
    private void initFollowButton(ViewHolder holder, DogProfileListItem item){
        List<DogProfile> userDogList = MookieApp.model().getUser().getUserProfile().getDogList();
        if(userDogList != null && userDogList.size() != 0){
            DogProfile myDog = userDogList.get(0);
            if(item.getDogProfile().equals(myDog)){
                holder.layoutDogProfileItemFollowingBtn.setVisibility(View.INVISIBLE);
                holder.layoutDogProfileItemFollowBtn.setVisibility(View.INVISIBLE);
            }
            else{
                boolean isFollowing = false;
                List <DogProfile> followingDogList = MookieApp.model().getFollowManager().getFollowing(myDog);
                if(followingDogList != null)
                    isFollowing = followingDogList.contains(item.getDogProfile());
                if(isFollowing){
                    holder.layoutDogProfileItemFollowingBtn.setVisibility(View.VISIBLE);
                    holder.layoutDogProfileItemFollowBtn.setVisibility(View.INVISIBLE);
                }
                else{
                    holder.layoutDogProfileItemFollowingBtn.setVisibility(View.INVISIBLE);
                    holder.layoutDogProfileItemFollowBtn.setVisibility(View.VISIBLE);
                }
            }
        }
        else{
            holder.layoutDogProfileItemFollowingBtn.setVisibility(View.INVISIBLE);
            holder.layoutDogProfileItemFollowBtn.setVisibility(View.INVISIBLE);
        }
    }
}
