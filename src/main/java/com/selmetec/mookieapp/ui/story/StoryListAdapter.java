/*
 * Binds a list of Story objects to list rows, reusing inflated rows through a ViewHolder kept as
 * each row's tag. getView inflates a row and wires its listeners only when no recycled row is
 * given. On every call it then refills the holder from the story at that position and rewrites the
 * position tags that the listeners read. Tapping the avatar opens the dog's profile, and tapping
 * the like area toggles the like locally before starting a like or unlike task. Hashtags in the
 * story text become clickable spans that open a search, and the hosting activity is read from a
 * weak reference when a click happens.
 */
package com.selmetec.mookieapp.ui.story;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selmetec.mookieapp.MookieApp;
import com.selmetec.mookieapp.R;
import com.selmetec.mookieapp.api.tasks.LikeStoryTask;
import com.selmetec.mookieapp.api.tasks.UnlikeStoryTask;
import com.selmetec.mookieapp.model.data.DogProfile;
import com.selmetec.mookieapp.model.data.Post;
import com.selmetec.mookieapp.model.data.Story;
import com.selmetec.mookieapp.model.data.YoutubeVideo;
import com.selmetec.mookieapp.ui.main.ExploreStoriesActivity;
import com.selmetec.mookieapp.ui.profile.DogProfileViewActivity;
import com.selmetec.mookieapp.ui.widgets.HashtagClickableSpan;
import com.selmetec.mookieapp.util.UiBox;
import com.selmetec.mookieapp.util.YoutubeBox;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StoryListAdapter extends ArrayAdapter<Story> {
		
	/**
	 * Held weakly so the adapter does not keep the activity alive; every click handler calls get()
	 * at click time to start activities or show dialogs.
	 */
	private final WeakReference<Activity> parentActivity;
	
	public StoryListAdapter(Context context, int textViewResourceId, List<Story> items) {
		// The adapter keeps the application context while the constructor casts the given context
		// to Activity, so callers must pass an Activity or the cast throws ClassCastException.
		super(context.getApplicationContext(), textViewResourceId, items);
		parentActivity = new WeakReference<Activity>((Activity) context);
	}

	
	/**
	 * Caches the findViewById lookups for one inflated row so recycled rows skip the lookups.
	 */
	private class ViewHolder {
		ImageView imgStoryItemDogProfile;
		TextView txtStoryItemDogName;
		TextView txtStoryItemStoryPublishedAt;
		LinearLayout layoutStoryItemPin;
		
		LinearLayout layoutStoryItemDogWoofCount;
		TextView txtStoryItemDogWoofCount;
		
		LinearLayout layoutStoryItemDogLikeCount;
		TextView txtStoryItemDogLikeCount;
		ImageView imgStoryItemDogLike;
		
		LinearLayout layoutStoryItemStoryTextHolder;
		TextView txtStoryItemStoryText;
		
		LinearLayout layoutStoryItemStoryLocation;
		TextView txtStoryItemLocationText;
		
		LinearLayout layoutStoryItemStoryImageHolder;
		ImageView imgStoryItemStoryImage;
		
		LinearLayout layoutStoryItemYoutubeThumbHolder;
		TextView txtStoryItemYoutubeThumbTitle;
		ImageView imgStoryItemYoutubeThumb;
	}
	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		
		// Only a fresh row is inflated and given listeners and fonts; a recycled row keeps all of
		// these and only its data and tags change.
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_story_list, null);
			holder = new ViewHolder();
			holder.imgStoryItemDogProfile = (ImageView) convertView.findViewById(R.id.imgStoryItemDogProfile);
			holder.txtStoryItemDogName = (TextView) convertView.findViewById(R.id.txtStoryItemDogName);
			holder.txtStoryItemStoryPublishedAt = (TextView) convertView.findViewById(R.id.txtStoryItemStoryPublishedAt);
			holder.layoutStoryItemPin = (LinearLayout) convertView.findViewById(R.id.layoutStoryItemPin);
			
			holder.layoutStoryItemDogWoofCount = (LinearLayout) convertView.findViewById(R.id.layoutStoryItemDogWoofCount);
			holder.txtStoryItemDogWoofCount = (TextView) convertView.findViewById(R.id.txtStoryItemDogWoofCount);
			holder.layoutStoryItemDogLikeCount = (LinearLayout) convertView.findViewById(R.id.layoutStoryItemDogLikeCount);
			holder.txtStoryItemDogLikeCount = (TextView) convertView.findViewById(R.id.txtStoryItemDogLikeCount);
			holder.imgStoryItemDogLike = (ImageView) convertView.findViewById(R.id.imgStoryItemDogLike);
			
			holder.layoutStoryItemStoryTextHolder = (LinearLayout) convertView.findViewById(R.id.layoutStoryItemStoryTextHolder);
			holder.txtStoryItemStoryText = (TextView) convertView.findViewById(R.id.txtStoryItemStoryText);
			
			holder.layoutStoryItemStoryLocation = (LinearLayout) convertView.findViewById(R.id.layoutStoryItemStoryLocation);
			holder.txtStoryItemLocationText = (TextView) convertView.findViewById(R.id.txtStoryItemLocationText);
			holder.layoutStoryItemStoryImageHolder = (LinearLayout) convertView.findViewById(R.id.layoutStoryItemStoryImageHolder);
			holder.imgStoryItemStoryImage = (ImageView) convertView.findViewById(R.id.imgStoryItemStoryImage);
			
			holder.layoutStoryItemYoutubeThumbHolder = (LinearLayout) convertView.findViewById(R.id.layoutStoryItemYoutubeThumbHolder);
			holder.txtStoryItemYoutubeThumbTitle = (TextView) convertView.findViewById(R.id.txtStoryItemYoutubeThumbTitle);
			holder.imgStoryItemYoutubeThumb = (ImageView) convertView.findViewById(R.id.imgStoryItemYoutubeThumb);
			
			// Set Event Listeners				
			holder.imgStoryItemDogProfile.setTag(position);
			// The listener reads the position from the view tag rather than capturing it, because
			// the same row is later reused for other positions and the recycle branch rewrites the
			// tag.
			holder.imgStoryItemDogProfile.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int itemPosition = (Integer) v.getTag();
					
					Story story = getItem(itemPosition);
					if (story != null) {
						DogProfile dog = story.getDogProfile();
						Activity currentActivity = parentActivity.get();
						
						// Opening the profile of the dog whose profile is already on screen would
						// stack an identical activity, so an equals match ends the click here.
						if (currentActivity instanceof DogProfileViewActivity) {
							DogProfileViewActivity dogProfileViewActivity = (DogProfileViewActivity) currentActivity;
							if (dogProfileViewActivity.getDogProfile().equals(dog)) {
								return; // If users clicks clickable dog profile on "profile" view, then action is ignored.
							}
						}
						
						Intent intent = new Intent(currentActivity, DogProfileViewActivity.class);
						intent.putExtra("dogProfile", dog);
						currentActivity.startActivity(intent);
					}	
				}
			});				
			
			holder.layoutStoryItemDogLikeCount.setTag(position);
			// The holder belongs to this row, so the listener updates whatever story the row shows
			// when it is tapped.
			final ViewHolder finalHolder = holder;   // Holder reference used inside the listener
			holder.layoutStoryItemDogLikeCount.setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View v) {
					// Validate configuration before actual action execution
					if (MookieApp.get().isConfigUpgradeRequired()) {
						// When the configuration needs an upgrade, the dialog replaces the like
						// action completely.
						MookieApp.get().showUpgradeDialog(parentActivity.get());
						return;						
					}
					
					
					int itemPosition = (Integer) v.getTag();
					Story story = getItem(itemPosition);
					
					// Likes are always made as the user's first dog; a user with no dogs gets no
					// effect from the tap.
					if (MookieApp.model().getUser().getUserProfile().getDogList().size() > 0) {
						DogProfile dog = MookieApp.model().getUser().getUserProfile().getDogList().get(0);
						
						// The bundle hands the story and the liking dog to whichever task runs
						// below.
						Bundle params = new Bundle();
						params.putSerializable("story", story);
						params.putSerializable("dog", dog);
						
						// The toggle is optimistic: the model, icon, counter and colour change
						// first, and the server task is started last.
						boolean isLiked = story.isLikedByMe(); 
						if (isLiked) {							
							story.removeLike(dog);
							story.setIsLikedByMe(false);
														
							Animation bounce = AnimationUtils.loadAnimation(getContext(), R.anim.story_like_bounce);
							finalHolder.imgStoryItemDogLike.startAnimation(bounce);
							
							int numLikes = story.getLikeCounter();
							finalHolder.txtStoryItemDogLikeCount.setText(String.valueOf(numLikes));
							finalHolder.txtStoryItemDogLikeCount.setTextColor(getContext().getResources().getColor(R.color.secondary_text));
							
							Drawable icon = getContext().getResources().getDrawable(R.drawable.icon_like_inactive);									
							finalHolder.imgStoryItemDogLike.setImageDrawable(icon);
						
							// Sent after the local change so the icon flips at once, whatever the
							// request's outcome.
							UnlikeStoryTask task = new UnlikeStoryTask();
							task.executeSerial(params);						
						} else {
							story.addLike(dog);
							story.setIsLikedByMe(true);
													
							Animation bounce = AnimationUtils.loadAnimation(getContext(), R.anim.story_like_bounce);
							finalHolder.imgStoryItemDogLike.startAnimation(bounce);
							
							int numLikes = story.getLikeCounter();
							finalHolder.txtStoryItemDogLikeCount.setText(String.valueOf(numLikes));
							finalHolder.txtStoryItemDogLikeCount.setTextColor(getContext().getResources().getColor(R.color.red));
							
							Drawable icon = getContext().getResources().getDrawable(R.drawable.icon_like_active);									
							finalHolder.imgStoryItemDogLike.setImageDrawable(icon);
							
							LikeStoryTask task = new LikeStoryTask();
							task.executeSerial(params);		
						}
					}
				}
			});
			
			// Set fonts on views
			holder.txtStoryItemDogName.setTypeface(MookieApp.fonts().getTypeface("dog_name_item"));						
			// Fonts are set only at inflation because typefaces stay on the views through
			// recycling.
			holder.txtStoryItemStoryPublishedAt.setTypeface(MookieApp.fonts().getCondensedTypeface());			
			holder.txtStoryItemDogWoofCount.setTypeface(MookieApp.fonts().getCondensedTypeface());		
			holder.txtStoryItemDogLikeCount.setTypeface(MookieApp.fonts().getCondensedTypeface());
			holder.txtStoryItemLocationText.setTypeface(MookieApp.fonts().getCondensedTypeface());
			holder.txtStoryItemStoryText.setTypeface(MookieApp.fonts().getTypeface("story_text"));
			holder.txtStoryItemYoutubeThumbTitle.setTypeface(MookieApp.fonts().getLightTypeface());
			
			// Storing the holder on the row lets the recycle branch fetch it without new lookups.
			convertView.setTag(holder);
		} else {
			// Recycled row: its views may still show the previous story, which is why every branch
			// below sets visibility and content explicitly.
			holder = (ViewHolder) convertView.getTag();
			
			// Update position tags on recycled views.
			// It is important to update tag on each entry to point to appropriate object in story array.
			holder.layoutStoryItemDogLikeCount.setTag(position);
			holder.imgStoryItemDogProfile.setTag(position);
		}
		
		Story item = getItem(position);
		if (item != null) {
			// Without a thumbnail URL, a default image is picked from the dog's object id, so each
			// dog always gets the same fallback picture.
			if (item.getDogProfile().getImageProfileThumbUrl() != null) {
				MookieApp.images().loadDogProfileImage(item.getDogProfile().getImageProfileThumbUrl(), holder.imgStoryItemDogProfile, R.drawable.bajadera_empty);								
			} else {							
				int id = MookieApp.get().getDefaultDogProfileImageId(item.getDogProfile().getObjectId());
				holder.imgStoryItemDogProfile.setImageDrawable(getContext().getResources().getDrawable(id));
			}
			
			holder.txtStoryItemDogName.setText(item.getDogProfile().getName());
			// The publish time is passed as epoch milliseconds to the shared date formatter.
			holder.txtStoryItemStoryPublishedAt.setText(UiBox.humanFriendlyDate(item.getPublishedAt().getMillis(), true));
						
			if (item.isPinned()) {
				holder.layoutStoryItemPin.setVisibility(View.VISIBLE);
			} else {
				// INVISIBLE rather than GONE keeps the pin's space, so the header lays out the
				// same whether or not the story is pinned.
				holder.layoutStoryItemPin.setVisibility(View.INVISIBLE);
			}
			
			int numComments = item.getCommentCounter();
			// A negative counter hides the comment block; zero still shows "0".
			if (numComments >= 0) {
				holder.layoutStoryItemDogWoofCount.setVisibility(View.VISIBLE);
				holder.txtStoryItemDogWoofCount.setText(String.valueOf(item.getCommentCounter()));	
			} else {
				holder.layoutStoryItemDogWoofCount.setVisibility(View.GONE);
			}			
			
			String locationText = item.getLocationText();
			// Only null hides the location; an empty string shows an empty location row.
			if (locationText != null) {				
				holder.layoutStoryItemStoryLocation.setVisibility(View.VISIBLE);
				holder.txtStoryItemLocationText.setText(locationText);
			} else {
				holder.layoutStoryItemStoryLocation.setVisibility(View.GONE);				
			}
			
			// Story image
			if (item.hasImage()) {								
				MookieApp.images().loadStoryImage(item.getImageUrl(), holder.imgStoryItemStoryImage, R.drawable.bajadera_empty, null);
				holder.layoutStoryItemStoryImageHolder.setVisibility(View.VISIBLE);
			} else {
				holder.layoutStoryItemStoryImageHolder.setVisibility(View.GONE);					
			}
			
			// Story Like button
			boolean isLiked = false;
			// The heart shows active when the user's first dog is among the likers or the local
			// liked flag is set; with no dogs it stays inactive.
			if (MookieApp.model().getUser().getUserProfile().getDogList().size() > 0) {
				DogProfile dog = MookieApp.model().getUser().getUserProfile().getDogList().get(0); 
				isLiked = item.isLiked(dog) || item.isLikedByMe(); 
			}
			
			Drawable icon = getContext().getResources().getDrawable((isLiked ? R.drawable.icon_like_active : R.drawable.icon_like_inactive));
			holder.imgStoryItemDogLike.setImageDrawable(icon);
			
			int numLikes = item.getLikeCounter();
			// Same rule as the comment count: a negative like counter hides the block, and the
			// colour follows the liked state computed above.
			if (numLikes >= 0) {
				holder.layoutStoryItemDogLikeCount.setVisibility(View.VISIBLE);
				holder.txtStoryItemDogLikeCount.setText(String.valueOf(item.getLikeCounter()));
				holder.txtStoryItemDogLikeCount.setTextColor(getContext().getResources().getColor((isLiked ? R.color.red : R.color.secondary_text)));
			} else {
				holder.layoutStoryItemDogLikeCount.setVisibility(View.GONE);
			}
			
			// Only the story's first post is checked for a video, so the post list must not be
			// empty.
			Post post = item.getPostList().get(0);
			// Youtube thumb
			YoutubeVideo video = post.getYoutubeVideo();
			if (video == null) {
				holder.layoutStoryItemYoutubeThumbHolder.setVisibility(View.GONE);
			} else {
				// The thumbnail URL is built from the video id, with the video icon shown until it
				// loads.
				MookieApp.images().loadYoutubeThumbImage(YoutubeBox.getThumbUrl(video.getId()), holder.imgStoryItemYoutubeThumb, R.drawable.icon_story_video);					
				holder.layoutStoryItemYoutubeThumbHolder.setVisibility(View.VISIBLE);					 
			}
			
			// Story text
			if (item.hasTextContent()) {					
				holder.layoutStoryItemStoryTextHolder.setVisibility(View.VISIBLE);
				// Trimming happens before hashtag processing, so span offsets are counted in the
				// trimmed text.
				String storyTextContent = item.getTextContent();					
				// Remove leading and trailing whitespace
				storyTextContent = storyTextContent.trim();
				// Set content to text view and process highlight hashtags
				holder.txtStoryItemStoryText.setText(processTextHashtags(storyTextContent));
			} else {
				holder.layoutStoryItemStoryTextHolder.setVisibility(View.GONE);
			}
		}
		
		return convertView;
	}
	
	
	
	
	/**
	 * Wraps each hashtag match in its own clickable span. A click takes the word under the tap
	 * and, when it is not empty, opens ExploreStoriesActivity with a "searchQuery" extra of "#"
	 * plus that word.
	 */
	private SpannableString processTextHashtags(String inputText) {				
		ArrayList<int[]> hashtagSpans = getSpans(inputText, '#');
		
		SpannableString spannableText = new SpannableString(inputText);
		
		// Loop all spans and set the clickable hashtags
		for (int i = 0; i < hashtagSpans.size(); i++) {
		    final int[] span = hashtagSpans.get(i);
		    final int hashTagStart = span[0];
		    final int hashTagEnd = span[1];
		    
		    // set clickable span
		    HashtagClickableSpan hashtag = new HashtagClickableSpan() {
		        @Override
		        public void onClick(View widget) {		            
		            String hashtagText = getClickedWord((TextView)widget);
		            if (!TextUtils.isEmpty(hashtagText)) {
		            	Intent intent = new Intent(parentActivity.get(), ExploreStoriesActivity.class);
		            	intent.putExtra("searchQuery", "#" + hashtagText);
		            	parentActivity.get().startActivity(intent);
		            }
		        }
		    };
		    
		    // Flags 0 applies the default span behaviour over the match range [start, end).
		    spannableText.setSpan(hashtag, hashTagStart, hashTagEnd, 0);
		}
		
		return spannableText;
	}
	
	
	/**
	 * Collects [start, end) offsets of every match of the prefix followed by one or more word
	 * characters. For "Walk #park today" with '#', the single span is {5, 10}. A lone "#" or "#
	 * park" gives no span, and Java's \w stops at non-ASCII letters, so "#café" spans only "#caf".
	 */
	private ArrayList<int[]> getSpans(String body, char prefix) {				
		ArrayList<int[]> spans = new ArrayList<int[]>();

		// A char plus a String concatenates into the pattern text, here "#\w+".
		Pattern pattern = Pattern.compile(prefix + "\\w+");
		Matcher matcher = pattern.matcher(body);

		// Check all occurrences
		while (matcher.find()) {
		    int[] currentSpan = new int[2];
		    currentSpan[0] = matcher.start();
		    currentSpan[1] = matcher.end();
		    spans.add(currentSpan);
		}

		return spans;
	}

}
