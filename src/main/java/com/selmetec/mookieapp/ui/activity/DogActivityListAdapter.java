package com.selmetec.mookieapp.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.selmetec.mookieapp.MookieApp;
import com.selmetec.mookieapp.R;
import com.selmetec.mookieapp.model.data.DogActivity;
import com.selmetec.mookieapp.model.data.DogActivityTypeEnum;
import com.selmetec.mookieapp.model.data.DogProfile;
import com.selmetec.mookieapp.model.data.Post;
import com.selmetec.mookieapp.model.data.Story;
import com.selmetec.mookieapp.ui.profile.DogProfileViewActivity;
import com.selmetec.mookieapp.ui.story.StoryActivity;
import com.selmetec.mookieapp.util.UiBox;
import com.google.android.flexbox.FlexboxLayout;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;

/**
 * Every row in the list describes a group of activities of the same dog
 */
public class DogActivityListAdapter extends ArrayAdapter<DogActivityGroupListItem> {
	// Private
	final private WeakReference<Activity> parentActivity;

	public static final int STORY_DETAIL_REQUEST = 123;
	public static final int DOG_PROFILE_REQUEST = 456;

	/*
	 * ViewHolder pattern: caches view references in order to prevent repeated calls to findViewById()
	 */
	private class ViewHolder {
		ImageView imgDogActivityItemProfile;
		TextView txtDogActivityItemName;
		TextView txtDogActivityItemFollowingBtn;
		ViewGroup layoutDogActivityItemFollowingBtn;
		TextView txtDogActivityItemCreatedAt;
		TextView txtDogActivityItemInfo;
		ViewGroup layoutDogActivityItemContentBrief;
		TextView txtDogActivityItemContentBrief;
		FlexboxLayout layoutDogActivityItemThumbFlexCollection;
	}

	/**
	 * Constructor
	 */
	public DogActivityListAdapter(Context context,
								  int textViewResourceId,
								  List<DogActivityGroupListItem> items) {
		// The adapter keeps the application context while the activity is held only weakly; the
		// cast means the context passed in must be an Activity.
		super(context.getApplicationContext(), textViewResourceId, items);

		parentActivity = new WeakReference<>((Activity) context);
	}

	/**
	 * Returns the view that displays the data at the specified position in the data set
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null) {
			// 1) First time!!!
			final LayoutInflater inflater = LayoutInflater.from(getContext());
			// Inflating with a null parent drops the root's layout params from the XML, so the row
			// uses the list's default params.
			convertView = inflater.inflate(R.layout.item_dog_activity_list, null);

			// Every row is described in a ViewHolder
			holder = new ViewHolder();

			// Dog profile image
			holder.imgDogActivityItemProfile = (ImageView) convertView.findViewById(R.id.imgDogActivityItemProfile);
			// Set here for new rows and reset in the else branch, so the tag always matches the
			// position this row currently shows.
			holder.imgDogActivityItemProfile.setTag(position);
			holder.imgDogActivityItemProfile.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					int position = (Integer) view.getTag();

					// Current Activity
					final Activity activity = parentActivity.get();

					// Uses the position stored in the tag rather than the captured one, because
					// the listener is attached only when the row is first inflated and the row is
					// later reused for other positions.
					DogActivityGroupListItem item = (DogActivityGroupListItem) getItem(position);
					if (item != null) {
						// Throws on an empty group; the adapter assumes each group holds at least
						// one activity.
						DogActivity dogActivity = item.getActivityList().get(0);
						if (dogActivity != null) {
							DogProfile dog = dogActivity.getDogProfile();

							Intent intent = new Intent(activity, DogProfileViewActivity.class);
							intent.putExtra("dogProfile", dog);
							// The returned activity is not null-checked, so a click after the
							// parent activity is collected would fail here.
							activity.startActivityForResult(intent, DOG_PROFILE_REQUEST);
						}
					}
				}
			});

			// Dog Name
			holder.txtDogActivityItemName = (TextView) convertView.findViewById(R.id.txtDogActivityItemName);

			// Following dog button
			holder.txtDogActivityItemFollowingBtn = (TextView) convertView.findViewById(R.id.txtDogActivityItemFollowingBtn);
			holder.layoutDogActivityItemFollowingBtn = (ViewGroup) convertView.findViewById(R.id.layoutDogActivityItemFollowingBtn);

			// Activity created at
			holder.txtDogActivityItemCreatedAt = (TextView) convertView.findViewById(R.id.txtDogActivityItemCreatedAt);

			// Activity brief info
			holder.txtDogActivityItemInfo = (TextView) convertView.findViewById(R.id.txtDogActivityItemInfo);

			// Content brief
			holder.layoutDogActivityItemContentBrief = (ViewGroup) convertView.findViewById(R.id.layoutDogActivityItemContentBrief);

			holder.txtDogActivityItemContentBrief = (TextView) convertView.findViewById(R.id.txtDogActivityItemContentBrief);

			// Thumb image collection
			holder.layoutDogActivityItemThumbFlexCollection = (FlexboxLayout) convertView.findViewById(R.id.layoutDogActivityItemThumbFlexCollection);

			holder.txtDogActivityItemName.setTypeface(MookieApp.fonts().getTypeface("dog_name_item"));

			holder.txtDogActivityItemFollowingBtn.setTypeface(MookieApp.fonts().getCondensedTypeface());

			holder.txtDogActivityItemCreatedAt.setTypeface(MookieApp.fonts().getLightTypeface());

			holder.txtDogActivityItemInfo.setTypeface(MookieApp.fonts().getLightTypeface());

			holder.txtDogActivityItemContentBrief.setTypeface(MookieApp.fonts().getTypeface("dog_activity_story_comment"));

			// Save in the convertView
			convertView.setTag(holder);
		} else {
			// 2) Already have a row with this layout. Simply get its Viewholder
			holder = (ViewHolder) convertView.getTag();

			// Reset tag so the profile image click refers to the current position
			holder.imgDogActivityItemProfile.setTag(position);
		}

		// 3) Common work, regardless the if above
		DogActivityGroupListItem item = (DogActivityGroupListItem) getItem(position);
		if (item != null) {
			DogActivity dogActivity;
			// Every row type reads its name, date and avatar from the first activity, matching the
			// group type from DogActivityGroupListItem.
			dogActivity = item.getActivityList().get(0);
			if (dogActivity != null) {
				holder.txtDogActivityItemName.setText(dogActivity.getDogProfile().getName());
				holder.txtDogActivityItemCreatedAt.setText(UiBox.humanFriendlyDate(dogActivity.getCreatedAt().getMillis(), false));

				// load the image in the view
				if (dogActivity.getDogProfile().getImageProfileThumbUrl() != null) {
					MookieApp.images().loadDogProfileImage(dogActivity.getDogProfile().getImageProfileThumbUrl(), holder.imgDogActivityItemProfile, R.drawable.bajadera_empty);
				} else {
					// Without a thumb URL, the placeholder picture is chosen from the dog's object
					// id, so the same dog keeps the same default image.
					int id = MookieApp.get().getDefaultDogProfileImageId(dogActivity.getDogProfile().getObjectId());
					holder.imgDogActivityItemProfile.setImageDrawable(getContext().getResources().getDrawable(id));
				}

				// Invalid activities keep the name, date and avatar but clear the follow button,
				// info text, content brief and thumbs.
				if (dogActivity.isValid()) {
					initFollowButton(holder, dogActivity);

					if (dogActivity.getActivityType() == DogActivityTypeEnum.FOLLOW) {
						fillActivityDetailsFollow(holder, item);
					} else if (dogActivity.getActivityType() == DogActivityTypeEnum.LIKE) {
						fillActivityDetailsLike(holder, item);
					} else if (dogActivity.getActivityType() == DogActivityTypeEnum.ADD_COMMENT) {
						fillActivityDetailsAddComment(holder, dogActivity);
					} else if (dogActivity.getActivityType() == DogActivityTypeEnum.NEW_POST) {
						fillActivityDetailsNewPost(holder, item);
					}
				} else {
					holder.layoutDogActivityItemFollowingBtn.setVisibility(View.INVISIBLE);
					holder.txtDogActivityItemInfo.setText("");
					holder.layoutDogActivityItemContentBrief.setVisibility(View.GONE);
					holder.layoutDogActivityItemThumbFlexCollection.setVisibility(View.GONE);
				}
			}
		}

		return convertView;
	}

	private void fillActivityDetailsFollow(ViewHolder holder, DogActivityGroupListItem item) {
		DogActivity dogActivity;

		dogActivity = item.getActivityList().get(0);

		// Brief info message
		String sInfo;
		if (item.getActivityList().size() == 1) {
			sInfo = String.format(Locale.getDefault(), "%s started following %s",
				dogActivity.getDogProfile().getName(),
				dogActivity.getActDogProfile().getName());
		} else if (item.getActivityList().size() == 2) {
			DogActivity dogActivityNext;

			dogActivityNext = item.getActivityList().get(1);

			sInfo = String.format(Locale.getDefault(), "%s started following %s and %s",
				dogActivity.getDogProfile().getName(),
				dogActivity.getActDogProfile().getName(),
				dogActivityNext.getActDogProfile().getName());
		} else {
			// The count excludes the first dog, who is already named: with 5 activities this reads
			// "A started following B and 4 other dogs".
			sInfo = String.format(Locale.getDefault(), "%s started following %s and %d other dogs",
				dogActivity.getDogProfile().getName(),
				dogActivity.getActDogProfile().getName(),
				item.getActivityList().size()-1);
		}
		holder.txtDogActivityItemInfo.setText(sInfo);

		// Hide "Content brief"
		holder.layoutDogActivityItemContentBrief.setVisibility(View.GONE);

		// Add all followed dogs as thumbs
		holder.layoutDogActivityItemThumbFlexCollection.removeAllViews();
		// Any group with at least one activity gets a thumb per followed dog, so the collection is
		// hidden only for an empty list.
		boolean someThumbPresent = false;
		for (DogActivity dogActivityFollow : item.getActivityList()) {
			addDogProfileThumb(holder.layoutDogActivityItemThumbFlexCollection, dogActivityFollow);
			someThumbPresent = true;
		}

		// Hide 'thumb collection' if empty
		holder.layoutDogActivityItemThumbFlexCollection.setVisibility((someThumbPresent ? View.VISIBLE : View.GONE));
	}

	private void fillActivityDetailsLike(ViewHolder holder, DogActivityGroupListItem item) {
		DogActivity dogActivity;
		Story story;

		dogActivity = item.getActivityList().get(0);

		// Show multiple stories
		boolean bMultipleStories = (item.getActivityList().size() > 1);

		// Brief info message
		String sInfo;
		if (bMultipleStories) {
			sInfo = String.format(Locale.getDefault(), "%s liked %d stories",
				dogActivity.getDogProfile().getName(),
				item.getActivityList().size());
			holder.layoutDogActivityItemContentBrief.setVisibility(View.GONE);
		} else {
			sInfo = String.format(Locale.getDefault(), "%s liked %s's story",
				dogActivity.getDogProfile().getName(),
				dogActivity.getActDogProfile().getName());

			story = dogActivity.getActStory();
			if ((story != null) && !TextUtils.isEmpty(story.getTextContent())) {
				holder.txtDogActivityItemContentBrief.setText(story.getTextContent());
				holder.layoutDogActivityItemContentBrief.setVisibility(View.VISIBLE);
			} else {
				holder.layoutDogActivityItemContentBrief.setVisibility(View.GONE);
			}
		}
		holder.txtDogActivityItemInfo.setText(sInfo);

		// Story thumbs for all stories
		holder.layoutDogActivityItemThumbFlexCollection.removeAllViews();
		boolean someThumbPresent = false;
		for (DogActivity dogActivityLike : item.getActivityList()) {
			// Uses |= so the collection stays visible if at least one story produced an image,
			// even when the others did not.
			someThumbPresent |= addStoryThumb(holder.layoutDogActivityItemThumbFlexCollection, dogActivityLike, bMultipleStories);
		}

		// Hide 'thumb collection' if empty
		holder.layoutDogActivityItemThumbFlexCollection.setVisibility((someThumbPresent ? View.VISIBLE : View.GONE));
	}

	private void fillActivityDetailsAddComment(ViewHolder holder, DogActivity dogActivity) {
		// Brief info message
		String sInfo;
		sInfo = String.format(Locale.getDefault(), "%s commented %s's story",
			dogActivity.getDogProfile().getName(),
			dogActivity.getActDogProfile().getName());
		holder.txtDogActivityItemInfo.setText(sInfo);

		// Show comment text ...
		holder.txtDogActivityItemContentBrief.setText(dogActivity.getResponseComment());
		// Shown unconditionally, unlike the like and new-post cases, even when the comment text is
		// empty.
		holder.layoutDogActivityItemContentBrief.setVisibility(View.VISIBLE);

		// No multiple thumbs
		holder.layoutDogActivityItemThumbFlexCollection.setVisibility(View.GONE);
	}

	private void fillActivityDetailsNewPost(ViewHolder holder, DogActivityGroupListItem item) {
		DogActivity dogActivity;

		dogActivity = item.getActivityList().get(0);

		// Show multiple stories
		boolean bMultipleStories = (item.getActivityList().size() > 1);

		// Brief info message
		String sInfo;
		if (bMultipleStories) {
			sInfo = String.format(Locale.getDefault(), "%s added %d new stories",
				dogActivity.getDogProfile().getName(),
				item.getActivityList().size());
		} else {
			sInfo = String.format(Locale.getDefault(), "%s added a new story",
				dogActivity.getDogProfile().getName());
		}
		holder.txtDogActivityItemInfo.setText(sInfo);

		if (bMultipleStories) {
			// Do not show a brief text content
			holder.layoutDogActivityItemContentBrief.setVisibility(View.GONE);
		} else {
			// Show a part of story's text
			String sStoryTextContent = dogActivity.getActStory().getTextContent();
			if (!TextUtils.isEmpty(sStoryTextContent)) {
				holder.txtDogActivityItemContentBrief.setText(sStoryTextContent);
				holder.layoutDogActivityItemContentBrief.setVisibility(View.VISIBLE);
			} else {
				holder.layoutDogActivityItemContentBrief.setVisibility(View.GONE);
			}
		}

		// Story thumbs for all stories
		holder.layoutDogActivityItemThumbFlexCollection.removeAllViews();
		boolean someThumbPresent = false;
		for (DogActivity dogActivityLike : item.getActivityList()) {
			someThumbPresent |= addStoryThumb(holder.layoutDogActivityItemThumbFlexCollection, dogActivityLike, bMultipleStories);
		}

		// Hide 'thumb collection' if empty
		holder.layoutDogActivityItemThumbFlexCollection.setVisibility((someThumbPresent ? View.VISIBLE : View.GONE));
	}

	/**
	 * Each thumb is inflated without attaching and then added to the collection, so
	 * findViewWithTag finds the image view of this thumb. Returns true only when a post image or
	 * video thumb was loaded.
	 */
	private boolean addStoryThumb(ViewGroup layoutDogActivityItemThumbFlexCollection, DogActivity dogActivity, boolean bShowProfileIfNoPost) {
		boolean imageChosen = false;

		View layoutDogActivityItemThumb = LayoutInflater.from(parentActivity.get()).inflate(R.layout.item_dog_activity_thumb_image, layoutDogActivityItemThumbFlexCollection, false);

		ImageView imgDogActivityThumb = (ImageView) layoutDogActivityItemThumb.findViewWithTag("thumb");
		if (imgDogActivityThumb != null) {
			if (dogActivity.getActStory() == null) {
				Log.d("xx", "xx");
				return imageChosen;
			}
			layoutDogActivityItemThumbFlexCollection.addView(layoutDogActivityItemThumb);
			// Only the first post of the story is used for the thumb, and the story is assumed
			// to have at least one post.
			Post post = dogActivity.getActStory().getPostList().get(0);

			String sImage = post.getImageContentThumbUrl();
			// Prefers the thumb URL, falls back to the full image URL, then to a video thumbnail.
			if (TextUtils.isEmpty(sImage)) {
				sImage = post.getImageContentUrl();
			}

			if (!TextUtils.isEmpty(sImage)) {
				// Post has an image
				MookieApp.images().loadStoryThumbImage(sImage, imgDogActivityThumb, R.drawable.bajadera_empty);
				imageChosen = true;
			} else {
				if (post.getYoutubeVideo() != null) {
					// The story contains a post with a youtube video
					sImage = post.getYoutubeVideo().getThumbUrl();
					MookieApp.images().loadStoryThumbImage(sImage, imgDogActivityThumb, R.drawable.bajadera_empty);
					imageChosen = true;
				} else {
					// Dog for the story that has text only
					if (bShowProfileIfNoPost && !TextUtils.isEmpty(dogActivity.getActDogProfile().getImageProfileThumbUrl())) {
						sImage = dogActivity.getActDogProfile().getImageProfileThumbUrl();
						MookieApp.images().loadStoryThumbImage(sImage, imgDogActivityThumb, R.drawable.bajadera_empty);
					}
				}
			}

			imgDogActivityThumb.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Obtain story id
					DogActivity dogActivity = (DogActivity)v.getTag();
					if (dogActivity != null) {
						Integer storyId = dogActivity.getActStoryId();
						if (storyId != null) {
							// Launch activity to show the story
							Activity activity = parentActivity.get();
							Intent intent = new Intent(activity, StoryActivity.class);
							intent.putExtra("story", dogActivity.getActStory());
							// The story is opened only when it has a story id; otherwise the toast
							// below is shown.
							activity.startActivityForResult(intent, STORY_DETAIL_REQUEST);

							return;
						}
					}

					Toast.makeText(MookieApp.get(), "Unable to show story at this time. Please try again later.", Toast.LENGTH_SHORT).show();
				}
			});

			imgDogActivityThumb.setTag(dogActivity);
		}

		return imageChosen;
	}

	private void addDogProfileThumb(ViewGroup layoutDogActivityItemThumbFlexCollection, DogActivity dogActivity) {
		// The thumb is inflated without attaching and then added to the collection, as in
		// addStoryThumb.
		View layoutDogActivityItemThumb = LayoutInflater.from(parentActivity.get()).inflate(R.layout.item_dog_activity_thumb_image, layoutDogActivityItemThumbFlexCollection, false);
		layoutDogActivityItemThumbFlexCollection.addView(layoutDogActivityItemThumb);

		ImageView imgDogActivityThumb = (ImageView) layoutDogActivityItemThumb.findViewWithTag("thumb");
		if (imgDogActivityThumb != null) {
			String sImage = dogActivity.getActDogProfile().getImageProfileThumbUrl();
			if (!TextUtils.isEmpty(sImage)) {
				MookieApp.images().loadDogProfileImageThumb(sImage, imgDogActivityThumb, R.drawable.bajadera_empty);
			}

			imgDogActivityThumb.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Obtain dog profile
					DogActivity dogActivity = (DogActivity)v.getTag();
					if (dogActivity != null) {
						DogProfile dog = dogActivity.getActDogProfile();
						if (dog != null) {
							// Launch activity to show dog profile
							Activity activity = parentActivity.get();
							Intent intent = new Intent(activity, DogProfileViewActivity.class);
							intent.putExtra("dogProfile", dog);
							// Started without a result, unlike the avatar click, which uses
							// DOG_PROFILE_REQUEST.
							activity.startActivity(intent);

							return;
						}
					}

					Toast.makeText(MookieApp.get(), "Unable to show dog profile at this time. Please try again later.", Toast.LENGTH_SHORT).show();
				}
			});

			imgDogActivityThumb.setTag(dogActivity);
		}
	}

	private void initFollowButton(ViewHolder holder, DogActivity dogActivity) {
		// The first dog in the user's list is treated as the one whose follow state matters.
		List<DogProfile> dogList = MookieApp.model().getUser().getUserProfile().getDogList();
		if ((dogList != null) && (dogList.size() != 0)) {
			// Only primary dog can follow
			DogProfile dog = dogList.get(0);

			// Button visibility logic...
			if (dogActivity.getDogProfile().equals(dog)) {
				// Author is primary dog. No need for following notice
				holder.layoutDogActivityItemFollowingBtn.setVisibility(View.INVISIBLE);
			} else {
				// Is the author of this activity also in the following list of primary dog?
				List<DogProfile> following = MookieApp.model().getFollowManager().getFollowing(dog);

				boolean followed = false;
				if (following != null) {
					// Relies on DogProfile equality, so profiles must compare by identity of the
					// dog and not by object reference.
					followed = following.contains(dogActivity.getDogProfile());
				}

				// Show the "following" notice only for followed dogs
				if (followed) {
					holder.layoutDogActivityItemFollowingBtn.setVisibility(View.VISIBLE);
				} else {
					holder.layoutDogActivityItemFollowingBtn.setVisibility(View.INVISIBLE);
				}
			}
		} else {
			// User has no dog
			holder.layoutDogActivityItemFollowingBtn.setVisibility(View.INVISIBLE);
		}
	}
}
