/*
 * Binds each DogProfileListItem to a list row that shows a dog's photo, name, extra info and about
 * text, a birthday cake icon, and a follow or following button. getView inflates a row only when
 * none is recycled, caches its child views in a ViewHolder kept as the row's tag, re-tags both
 * buttons with the current position, and then calls the three init helpers to fill the row. Follow
 * state is always checked against the first dog in the current user's dog list from
 * MookieApp.model(). The follow button starts a FollowDogTask, and the following button asks for
 * confirmation before it starts an UnfollowDogTask.
 */
package com.selmetec.mookieapp.ui.profile;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selmetec.mookieapp.MookieApp;
import com.selmetec.mookieapp.R;
import com.selmetec.mookieapp.api.tasks.FollowDogTask;
import com.selmetec.mookieapp.api.tasks.UnfollowDogTask;
import com.selmetec.mookieapp.model.data.DogProfile;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.List;

public class DogProfileListAdapter extends ArrayAdapter<DogProfileListItem> {

    /**
     * Held weakly so the adapter does not keep the activity alive; get() returns null once the
     * activity has been collected, and that value is what the upgrade and unfollow dialogs
     * receive.
     */
    private final WeakReference<Activity> parentActivity;

    public DogProfileListAdapter(Context context, int textViewResourceId, List<DogProfileListItem> serviceList) {
        super(context, textViewResourceId, serviceList);
        // The cast requires the context to be an Activity; any other Context throws
        // ClassCastException when the adapter is built.
        this.parentActivity = new WeakReference<>((Activity)context);
    }

    @Override
	public View getView(int position, View convertView, ViewGroup parent) {
        // Declared final so the anonymous click listeners created for a new row can reach that
        // row's views.
        final ViewHolder holder;
        
        // A null convertView means there is no row to recycle, so the layout is inflated and the
        // listeners and typefaces are set up once for each row view.
        if (convertView == null) {
	        LayoutInflater inflater = LayoutInflater.from(getContext());
	        convertView = inflater.inflate(R.layout.item_dog_profile_list3, null);
			holder = new ViewHolder();
            holder.imgDogProfileItemProfileImage = (ImageView)convertView.findViewById(R.id.imgDogProfileItemProfileImage);
        	holder.txtDogProfileItemName = (TextView)convertView.findViewById(R.id.txtDogProfileItemName);
        	holder.txtDogProfileItemAdditionalInfo = (TextView)convertView.findViewById(R.id.txtDogProfileItemAdditionalInfo);
        	holder.txtDogProfileItemAbout = (TextView)convertView.findViewById(R.id.txtDogProfileItemAbout);
            holder.layoutDogProfileItemFollowBtn = convertView.findViewById(R.id.layoutDogProfileItemFollowBtn);
            holder.txtDogProfileItemFollowBtn = (TextView)convertView.findViewById(R.id.txtDogProfileItemFollowBtn);
            holder.layoutDogProfileItemFollowingBtn = convertView.findViewById(R.id.layoutDogProfileItemFollowingBtn);
            holder.txtDogProfileItemFollowingBtn = (TextView)convertView.findViewById(R.id.txtDogProfileItemFollowingBtn);
            holder.imgDogProfileItemBirthdayCake = (ImageView)convertView.findViewById(R.id.imgDogProfileItemBirthdayCake);
            // The listener is attached once per inflated row and is then reused for other
            // positions, so it cannot capture a position and reads it from the button's tag
            // instead.
            holder.layoutDogProfileItemFollowBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // When the app config demands an upgrade, only the upgrade dialog is shown and
                    // no follow request is sent.
                    if(MookieApp.get().isConfigUpgradeRequired()){
                        MookieApp.get().showUpgradeDialog(parentActivity.get());
                        return;
                    }
                    int position = (Integer)v.getTag();
                    final DogProfileListItem item = getItem(position);
                    if(item != null && item.getDogProfile() != null){
                        // Only the first dog of the user's own list takes part in follows: a null
                        // or empty list ignores the tap, and tapping the user's own dog also does
                        // nothing.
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
                        // A tap on a dog that is already followed sends nothing; otherwise the
                        // task is started and the buttons are swapped right after execute is
                        // called.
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
            // Follows the same checks as the follow handler (upgrade, position from tag, user's
            // first dog, own dog) but acts only when the dog is already in the following list.
            holder.layoutDogProfileItemFollowingBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(MookieApp.get().isConfigUpgradeRequired()){
                        MookieApp.get().showUpgradeDialog(parentActivity.get());
                        return;
                    }
                    int position = (Integer)v.getTag();
                    final DogProfileListItem item = getItem(position);
                    if(item != null && item.getDogProfile() != null){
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
                        if(isFollowing){
                            // The unfollow needs a Yes in this dialog; No has a null listener, so
                            // it only closes the dialog.
                            AlertDialog.Builder alert = new AlertDialog.Builder(parentActivity.get());
                            alert.setIcon(R.mipmap.icon_launcher);
                            alert.setMessage("Do you really want to unfollow " + item.getDogProfile().getName() + "?");
                            alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,int whichButton) {
                                    // The request uses the item captured when the button was
                                    // tapped, while the visibility swap goes to this row's holder.
                                    Bundle reqParams = new Bundle();
                                    reqParams.putSerializable("dog", item.getDogProfile());
                                    UnfollowDogTask task = new UnfollowDogTask();
                                    task.execute(reqParams);
                                    holder.layoutDogProfileItemFollowBtn.setVisibility(View.VISIBLE);
                                    holder.layoutDogProfileItemFollowingBtn.setVisibility(View.INVISIBLE);
                                }
                            });
                            alert.setNegativeButton("No",null);
                            alert.show();
                        }
                    }
                }
            });
        	// Typefaces are set only at inflation, because recycled rows keep them.
        	holder.txtDogProfileItemName.setTypeface(MookieApp.fonts().getCondensedTypeface());
        	holder.txtDogProfileItemAdditionalInfo.setTypeface(MookieApp.fonts().getLightTypeface());
        	holder.txtDogProfileItemAbout.setTypeface(MookieApp.fonts().getLightTypeface());
            holder.txtDogProfileItemFollowingBtn.setTypeface(MookieApp.fonts().getCondensedTypeface());
            holder.txtDogProfileItemFollowBtn.setTypeface(MookieApp.fonts().getCondensedTypeface());
	        // Storing the holder as the row tag lets recycled rows skip every findViewById lookup.
	        convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Recycled rows must point at the item currently shown
        holder.layoutDogProfileItemFollowBtn.setTag(Integer.valueOf(position));
        // Example: a row first built for position 3 and reused for position 12 gets tag 12 on both
        // buttons, so a later tap resolves getItem(12).
        holder.layoutDogProfileItemFollowingBtn.setTag(Integer.valueOf(position));

        // With a null item the recycled row keeps whatever the previous item left in it.
        DogProfileListItem item = getItem(position);
        if(item != null){
            // The helpers call item.getDogProfile() without a null check, so every non-null item
            // reaching here must carry a profile.
            initDogInfo(holder, item);
            initBirthdateCake(holder, item);
            initFollowButton(holder, item);
        }

        return convertView;
	}

    /**
     * Caches a row's child views; as a non-static inner class each holder also keeps a reference
     * to the adapter.
     */
    private class ViewHolder {
        ImageView imgDogProfileItemProfileImage;
        TextView txtDogProfileItemName;
        TextView txtDogProfileItemAdditionalInfo;
        TextView txtDogProfileItemAbout;
        View layoutDogProfileItemFollowBtn;
        TextView txtDogProfileItemFollowBtn;
        View layoutDogProfileItemFollowingBtn;
        TextView txtDogProfileItemFollowingBtn;
        ImageView imgDogProfileItemBirthdayCake;
    }

    /**
     * The thumbnail URL goes to the image helper with a placeholder drawable; with no URL, a
     * default drawable picked from the dog's object id is set instead.
     */
    private void initDogInfo(ViewHolder holder, DogProfileListItem item){
        holder.txtDogProfileItemName.setText(item.getDogProfile().getName());

        holder.txtDogProfileItemAdditionalInfo.setText(item.getDogProfile().getAdditionalInfo(false));

        holder.txtDogProfileItemAbout.setText(item.getDogProfile().getAbout());

        if(item.getDogProfile().getImageProfileThumbUrl() != null){
            MookieApp.images().loadDogProfileImage(item.getDogProfile().getImageProfileThumbUrl(), holder.imgDogProfileItemProfileImage, R.drawable.bajadera_empty);
        }
        else{
            int resId = MookieApp.get().getDefaultDogProfileImageId(item.getDogProfile().getObjectId());
            holder.imgDogProfileItemProfileImage.setImageDrawable(getContext().getResources().getDrawable(resId));
        }
    }

    /**
     * The cake shows only when getBirthDate().isSameMonthAndDay(today) is true. Every other case,
     * including a null birth date, sets GONE so a recycled row does not keep an earlier dog's
     * cake.
     */
    private void initBirthdateCake(ViewHolder holder, DogProfileListItem item){
        if(item.getDogProfile().getBirthDate() != null){
            Date today = new Date();
            if(item.getDogProfile().getBirthDate().isSameMonthAndDay(today)){
                // The drawable is set on every match, not only at inflation.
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
     * Exactly one button is visible only for a dog other than the user's first dog: following when
     * that dog is in the first dog's following list, follow otherwise, with a null list counted as
     * not following. INVISIBLE keeps the button's space in the layout.
     */
    private void initFollowButton(ViewHolder holder, DogProfileListItem item){
        List<DogProfile> userDogList = MookieApp.model().getUser().getUserProfile().getDogList();
        if(userDogList != null && userDogList.size() != 0){
            DogProfile myDog = userDogList.get(0);
            // The user's own first dog gets neither button, which matches the early return in both
            // click handlers.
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
            // A user with no dog gets no buttons, since both click handlers would ignore the tap
            // anyway.
            holder.layoutDogProfileItemFollowingBtn.setVisibility(View.INVISIBLE);
            holder.layoutDogProfileItemFollowBtn.setVisibility(View.INVISIBLE);
        }
    }
}
