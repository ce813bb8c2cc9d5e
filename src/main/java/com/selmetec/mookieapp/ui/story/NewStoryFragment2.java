/*
 * Builds and posts a story for an animal profile: text, an optional square-cropped image, an
 * optional location shown on a small map, an optional YouTube link shown as a thumbnail, and a
 * publish date. Images come from the camera, the gallery or a shared image and go through
 * onActivityResult, where each request code starts the next step (take or get, then crop, then
 * show) until storyImagePath holds the cropped file. Location comes from the app's location
 * listener, the chosen image's EXIF data or a separate map-picking activity. While the location is
 * not custom, updateLocation keeps following the device. Form state lives in fields that are saved
 * to and restored from the instance bundle. Posting hands a Bundle to AddNewStoryTask, which
 * uploads off the UI thread while postEnabled blocks a second post.
 */
package com.selmetec.mookieapp.ui.story;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.selmetec.mookieapp.MookieApp;
import com.selmetec.mookieapp.R;
import com.selmetec.mookieapp.api.MookieApi;
import com.selmetec.mookieapp.api.ThreadedAsyncTask;
import com.selmetec.mookieapp.model.FollowManager;
import com.selmetec.mookieapp.model.data.DogProfile;
import com.selmetec.mookieapp.model.data.Post;
import com.selmetec.mookieapp.model.data.Story;
import com.selmetec.mookieapp.model.data.UserProfile;
import com.selmetec.mookieapp.model.data.YoutubeVideo;
import com.selmetec.mookieapp.model.types.GeoLocation;
import com.selmetec.mookieapp.model.types.Timestamp;
import com.selmetec.mookieapp.ui.intro.Intro3Activity;
import com.selmetec.mookieapp.ui.widgets.EditTextEx;
import com.selmetec.mookieapp.util.DebugBox;
import com.selmetec.mookieapp.util.ExifHelper;
import com.selmetec.mookieapp.util.FileBox;
import com.selmetec.mookieapp.util.GeoBox;
import com.selmetec.mookieapp.util.LocationListenerBox;
import com.selmetec.mookieapp.util.StringBox;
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
import com.soundcloud.android.crop.Crop;
import com.soundcloud.android.crop.CropUtil;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/*
* This class is used to create a new story.
 */
public class NewStoryFragment2 extends Fragment implements View.OnClickListener, LocationListenerBox.PositionListener, DatePickerDialog.OnDateSetListener {
	/**
	 * Crop output is square with at most this many pixels per side, and rotateImage gets the same
	 * bound when it turns the cropped file.
	 */
	private final int STORY_IMAGE_WIDTH = 768;
	private final int STORY_IMAGE_HEIGHT = 768;
	/**
	 * Each request code tells onActivityResult which step is returning; the three CROP2 codes
	 * chain, since taking or getting an image starts the crop with REQUEST_CROP2_CROP_IMAGE.
	 */
	private final int REQUEST_SELECT_LOCATION = 100;
	private final int REQUEST_CROP2_TAKE_IMAGE = 170;
	private final int REQUEST_CROP2_GET_IMAGE = 180;
	private final int REQUEST_CROP2_CROP_IMAGE = 190;


	//Animal profile the story is created for.
	private DogProfile dogProfile;
	//Temporary image file and its rotation.
	private Uri tempImageFileUri;
	/**
	 * Rotation in degrees, read from the source image's EXIF before cropping, applied to the
	 * cropped file when the crop returns, and reset to 0 by removeTempFile.
	 */
	private int tempImageFileRotation;
	//Absolute path of image that wil be included in story.
	private String storyImagePath;
	//Location included in story.
	private GeoLocation storyLocation;
	// Location extracted from exif tags.
	private GeoLocation exifLocation;
	//Textual representation of location from GeoPoints.
	private String storyLocationText;
	//State indicating that location was modified after first attempt of set it.
	private boolean storyLocationCustom;
	//Date included in story.
	private Timestamp storyPublishedAt;
	// Date stored in exif tags
	private Timestamp exifTimestamp;
	//Map widget.
	private GoogleMap storyMap;
	//Marker included in map.
	private Marker storyMarker;
	//Flags: whether story can be posted (if thread is not running.).
	private boolean postEnabled;
	//Preloaded text from Intents.
	private String insertTextAtStart;

	/**
	 * The options menu carries the post action. Retain instance keeps these fields across
	 * configuration changes, so the bundle restore in onCreate matters when the fragment is
	 * created again from saved state.
	 */
	public NewStoryFragment2() {
		this.setHasOptionsMenu(true);
		this.setRetainInstance(true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		DebugBox.out("NewStory2Fragment.onCreate");
		super.onCreate(savedInstanceState);
		// Reads back every key that onSaveInstanceState writes, so key names must match in both
		// methods; missing keys fall back to post enabled, rotation 0 and a non-custom location.
		if (savedInstanceState != null) {
			DebugBox.out("NewStoryFragment.onCreate/savedInstanceState=" + savedInstanceState);
			this.setPostEnabled(savedInstanceState.getBoolean("postEnabled", true));
			this.setTempImageFileUri((Uri) savedInstanceState.getParcelable("tempImageFileUri"));
			this.setTempImageFileRotation(savedInstanceState.getInt("tempImageFileRotation", 0));
			this.setStoryImagePath(savedInstanceState.getString("storyImagePath", null));
			this.setStoryLocation((GeoLocation) savedInstanceState.getSerializable("storyLocation"));
			this.setStoryLocationText(savedInstanceState.getString("storyLocationText"));
			this.setStoryLocationCustom(savedInstanceState.getBoolean("storyLocationCustom", false));
			this.setStoryPublishedAt((Timestamp) savedInstanceState.getSerializable("storyPublishedAt"));
			this.setExifLocation((GeoLocation) savedInstanceState.getSerializable("exifLocation"));
			this.setExifTimestamp((Timestamp) savedInstanceState.getSerializable("exifTimestamp"));

			DebugBox.out("NewStoryFragment.onCreate/savedInstanceState/postEnabled=" + this.isPostEnabled());
			DebugBox.out("NewStoryFragment.onCreate/savedInstanceState/tempImageFileUri=" + this.getTempImageFileUri());
			DebugBox.out("NewStoryFragment.onCreate/savedInstanceState/tempImageFileRotation=" + this.getTempImageFileRotation());
			DebugBox.out("NewStoryFragment.onCreate/savedInstanceState/storyImagePath=" + this.getStoryImagePath());
			DebugBox.out("NewStoryFragment.onCreate/savedInstanceState/storyLocation=" + this.getStoryLocation());
			DebugBox.out("NewStoryFragment.onCreate/savedInstanceState/storyLocationText=" + this.getStoryLocationText());
			DebugBox.out("NewStoryFragment.onCreate/savedInstanceState/storyLocationCustom=" + this.isStoryLocationCustom());
			DebugBox.out("NewStoryFragment.onCreate/savedInstanceState/storyPublishedAt=" + this.getStoryPublishedAt());
			DebugBox.out("NewStoryFragment.onCreate/savedInstanceState/exifLocation=" + this.getExifLocation());
			DebugBox.out("NewStoryFragment.onCreate/savedInstanceState/exifTimestamp=" + this.getExifTimestamp());
		} else {
			// Fresh form: posting allowed, no image, no location, and the publish date starts as a
			// new Timestamp.
			this.setPostEnabled(true);
			this.setTempImageFileUri(null);
			this.setTempImageFileRotation(0);
			this.setStoryImagePath(null);
			this.setStoryLocation(null);
			this.setStoryLocationText(null);
			this.setStoryLocationCustom(false);
			this.setStoryPublishedAt(new Timestamp());
			this.setExifLocation(null);
			this.setExifTimestamp(null);
		}
	}

	@Override
	public void onDestroy() {
		DebugBox.out("NewStory2Fragment.onDestroy()");
		// The temp file is deleted before teardown; after a successful crop storyImagePath names
		// that same file, so the chosen image is removed too.
		this.removeTempFile();
		if (this.storyMap != null) {
			// setMyLocationEnabled is only called while location permission is held, because the
			// Maps API throws a SecurityException without it.
			if (SysBox.hasLocationPermission(MookieApp.get())) {
				this.storyMap.setMyLocationEnabled(false);
			}
		}

		super.onDestroy();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Inflate the menu; this adds items to the action bar if it is present.
		inflater.inflate(R.menu.menu_new_story, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		switch (id) {
			// Up navigation closes the activity directly, without the confirmActivityFinish
			// prompt.
			case android.R.id.home:
				this.getActivity().finish();
				break;

			// Posting needs a logged-in user, content accepted by checkData and no upload in
			// progress; if the user is logged out the tap does nothing visible.
			case R.id.action_new_story_post:
				if (MookieApp.api().userIsLogged()) {
					if (this.checkData()) {
						if (this.isPostEnabled()) {
							this.executePostTask();
						} else {
							Toast.makeText(MookieApp.get(), "Story upload in progress, please wait.", Toast.LENGTH_SHORT).show();
						}
					}
				}

				break;

			default:
				return super.onOptionsItemSelected(item);
		}

		// Returning true marks the home and post items as handled here.
		return (true);
	}

	/**
	 * Creates a temp file, records it as tempImageFileUri and launches the camera to write into
	 * it; the result arrives as REQUEST_CROP2_TAKE_IMAGE and is then cropped in place.
	 */
	private void addCameraImage() {
		File tempFile = FileBox.getTempFile(MookieApp.get(), true);
		if (tempFile == null) {
			Toast.makeText(MookieApp.get(), "Unable to take new camera image.\nHave you disabled storage permission?", Toast.LENGTH_LONG).show();
		} else {
			this.setTempImageFileUri(SysBox.getUriFromFile(tempFile));
			// A new capture has no known rotation yet; it is read from EXIF once the camera
			// returns.
			this.setTempImageFileRotation(0);
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			if (Build.VERSION.SDK_INT >= 24) {
				intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(MookieApp.get(), "com.mookieapp.fileprovider", tempFile));
			} else {
				intent.putExtra(MediaStore.EXTRA_OUTPUT, this.getTempImageFileUri());
			}
			startActivityForResult(intent, REQUEST_CROP2_TAKE_IMAGE);
		}
	}

	private void addGalleryImage() {
		// The Crop library opens an image picker, and the pick comes back to this fragment with
		// REQUEST_CROP2_GET_IMAGE.
		Crop.pickImage(this.getActivity(), this, REQUEST_CROP2_GET_IMAGE);
	}

	/**
	 * Deletes the file behind tempImageFileUri by its path and clears the EXIF values and rotation
	 * that describe it; does nothing when no temp Uri is set, and ignores the result of delete.
	 */
	private void removeTempFile() {
		if(this.getTempImageFileUri() != null) {
			DebugBox.out("Deleting temporary file " + this.getTempImageFileUri().getPath());
			new File(this.getTempImageFileUri().getPath()).delete();
			this.setExifLocation(null);
			this.setExifTimestamp(null);
			this.setTempImageFileUri(null);
			this.setTempImageFileRotation(0);
		}
	}

	/**
	 * Writes the same keys that onCreate reads: the Uri as a Parcelable, GeoLocation and Timestamp
	 * as Serializables. The map, marker, dogProfile and insertTextAtStart are not saved;
	 * onCreateView reads the last two from the arguments again.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		DebugBox.out("NewStoryFragment.onSaveInstanceState");
		DebugBox.out("NewStoryFragment.onSaveInstanceState/postEnabled=" + this.isPostEnabled());
		DebugBox.out("NewStoryFragment.onSaveInstanceState/tempImageFileUri=" + this.getTempImageFileUri());
		DebugBox.out("NewStoryFragment.onSaveInstanceState/tempImageFileRotation=" + this.getTempImageFileRotation());
		DebugBox.out("NewStoryFragment.onSaveInstanceState/storyImagePath=" + this.getStoryImagePath());
		DebugBox.out("NewStoryFragment.onSaveInstanceState/storyLocation=" + this.getStoryLocation());
		DebugBox.out("NewStoryFragment.onSaveInstanceState/storyLocationText=" + this.getStoryLocationText());
		DebugBox.out("NewStoryFragment.onSaveInstanceState/storyLocationCustom=" + this.isStoryLocationCustom());
		DebugBox.out("NewStoryFragment.onSaveInstanceState/storyPublishedAt=" + this.getStoryPublishedAt());
		DebugBox.out("NewStoryFragment.onSaveInstanceState/exifLocation=" + this.getExifLocation());
		DebugBox.out("NewStoryFragment.onSaveInstanceState/exifTimestamp=" + this.getExifTimestamp());

		outState.putBoolean("postEnabled", this.isPostEnabled());
		outState.putParcelable("tempImageFileUri", this.getTempImageFileUri());
		outState.putInt("tempImageFileRotation", this.getTempImageFileRotation());
		outState.putString("storyImagePath", this.getStoryImagePath());
		outState.putSerializable("storyLocation", this.getStoryLocation());
		outState.putString("storyLocationText", this.getStoryLocationText());
		outState.putBoolean("storyLocationCustom", this.isStoryLocationCustom());
		outState.putSerializable("storyPublishedAt", this.getStoryPublishedAt());
		outState.putSerializable("exifLocation", this.getExifLocation());
		outState.putSerializable("exifTimestamp", this.getExifTimestamp());

		super.onSaveInstanceState(outState);
	}

	/**
	 * Looks up the current user's profile in order: the in-memory model, then the cache, then the
	 * API; the first non-null result wins. On success it stores the profile in the model and
	 * restores the follow manager from the cache; it returns null when all three lookups fail.
	 */
	private UserProfile loginIfAvailable() {
		UserProfile userProfile = null;
		if(MookieApp.model().getUser() != null) {
			userProfile = MookieApp.model().getUser().getUserProfile();
		}
		if(userProfile == null) {
			// Try to load from cache.
			userProfile = MookieApp.model().getCache().loadUserProfile();
			if (userProfile == null) {
				userProfile = MookieApp.api().userGetCurrentProfile();
			}
		}
		if(userProfile == null) {
			DebugBox.out("NewStoryFragment.loginIfAvailable: NOT LOGGED IN");
			userProfile = null;
		} else {
			// Storing the profile in the model lets executePostTask read it from there later.
			MookieApp.model().getUser().setUserProfile(userProfile);

			//Follow manager from cache.
			FollowManager followManager = MookieApp.model().getCache().loadFollowManager();
			// If no follow manager is cached, the model keeps whatever it already holds.
			if (followManager != null) {
				MookieApp.model().setFollowManager(followManager);
			}
		}

		return (userProfile);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		// Reads the arguments, chooses the dog profile, handles share intents and then builds the
		// views; getArguments() must be non-null.
		DebugBox.out("NewStoryFragment.onCreateView()");
		View rootView = inflater.inflate(R.layout.fragment_new_story, container, false);

		// Text passed in the arguments; an ACTION_SEND text share below replaces it. A retained
		// instance keeps the text and profile it already holds.
		if (this.dogProfile == null) {
			this.insertTextAtStart = this.getArguments().getString("insertTextAtStart");

			//Initialize from bundle.
			this.dogProfile = (DogProfile) this.getArguments().getSerializable("dogProfile");
		}

		// Only when no profile is passed does the fragment fall back to the user's first dog and
		// check the launching intent for shared content; when a profile is passed, share extras
		// are ignored.
		if(this.dogProfile == null) {
			//No dog profile given: use default dog profile from current user or restart Intro.
			DebugBox.out("NewStoryFragment.onCreateView(): default dog");
			UserProfile userProfile = this.loginIfAvailable();
			if(userProfile == null) {
				DebugBox.out("NewStoryFragment.onCreateView(): NOT LOGGED IN, starting intro activity");
				// Returns the layout without initViews, so nothing else in this method runs for a
				// logged-out user.
				MookieApp.restartActivity(this.getActivity(), Intro3Activity.class);
				return (rootView);
			}

			List<DogProfile> dogList = userProfile.getDogList();
			// Takes the first dog, so the user's dog list must not be empty.
			this.dogProfile = dogList.get(0);

			String intentAction = this.getActivity().getIntent().getAction();
			DebugBox.out("intentAction:" + intentAction);
			String intentText = this.getActivity().getIntent().getStringExtra(Intent.EXTRA_TEXT);
			DebugBox.out("intentText:" + intentText);
			Uri intentUri = this.getActivity().getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
			DebugBox.out("intentUri:" + intentUri);

			//Act according to intent's data.
			if(Intent.ACTION_SEND.equals(intentAction)) {
				if(intentUri != null) {
					// Starts the crop before the views exist; the cropped image comes back through
					// onActivityResult as REQUEST_CROP2_CROP_IMAGE.
					this.initFromShareImage(intentUri);
				} else if(intentText != null) {
					this.initFromShareText(intentText);
				}
			}
		}

		this.initViews(rootView);

		return (rootView);
	}

	/**
	 * Runs the same steps as the gallery branch of onActivityResult: import EXIF, read the
	 * rotation, then crop into a new temp file.
	 */
	private void initFromShareImage(Uri intentUri) {
		//Crop right away...
		Uri sourceUri = intentUri;
		// importExifData gets the file that the Uri resolves to, or null if it resolves to none.
		File sourceFile = CropUtil.getFromMediaUri(MookieApp.get(), MookieApp.get().getContentResolver(), sourceUri);
		this.importExifData(sourceFile == null ? null : sourceFile.getPath());
		// getFromMediaUri resolves the Uri to a File for CropUtil's EXIF reader; the rotation is
		// kept until the crop returns and is then applied to the cropped output.
		int tempImageFileRotation = CropUtil.getExifRotation(CropUtil.getFromMediaUri(MookieApp.get(), MookieApp.get().getContentResolver(), sourceUri));
		this.setTempImageFileRotation(tempImageFileRotation);
		if(tempImageFileRotation != 0) {
			DebugBox.out("Source image rotated by " + tempImageFileRotation + " degrees");
		}

		File outputFile = FileBox.getTempFile(MookieApp.get(), true);
		if (outputFile == null) {
			Toast.makeText(MookieApp.get(), "Unable to crop image.\nHave you disabled storage permission?", Toast.LENGTH_LONG).show();
		} else {
			this.setTempImageFileUri(SysBox.getUriFromFile(outputFile));
			Uri destinationUri = this.getTempImageFileUri();
			// Square crop of at most 768 by 768 written to the temp file, delivered to this
			// fragment with REQUEST_CROP2_CROP_IMAGE.
			Crop.of(sourceUri, destinationUri).asSquare().withMaxSize(STORY_IMAGE_WIDTH, STORY_IMAGE_HEIGHT).start(this.getActivity(), this, REQUEST_CROP2_CROP_IMAGE);
		}
	}

	/**
	 * Shared text is only stored here; initViews later decides whether it becomes plain text or a
	 * YouTube thumbnail.
	 */
	private void initFromShareText(String intentText) { this.insertTextAtStart = intentText; }

	/**
	 * Fills the header with the dog's name, publish date and avatar, reloads the story image if
	 * one is already chosen, seeds the text box and connects all click listeners.
	 */
	private void initViews(View rootView) {
		TextView txtNewStoryDogProfileName = (TextView) rootView.findViewById(R.id.txtNewStoryDogProfileName);
		txtNewStoryDogProfileName.setText(this.dogProfile.getName());
		txtNewStoryDogProfileName.setTypeface(MookieApp.fonts().getTypeface("dog_name_item"));
		TextView txtNewStoryDogProfilePublishedAt = (TextView) rootView.findViewById(R.id.txtNewStoryDogProfilePublishedAt);
		txtNewStoryDogProfilePublishedAt.setText(this.getStoryPublishedAt().format("MMM dd, yyyy"));
		txtNewStoryDogProfilePublishedAt.setTypeface(MookieApp.fonts().getCondensedTypeface());

		ImageView imgNewStoryDogProfile = (ImageView) rootView.findViewById(R.id.imgNewStoryDogProfile);

		// Without a thumbnail URL, the default picture is chosen from the profile's object id by
		// getDefaultDogProfileImageId.
		if (this.dogProfile.getImageProfileThumbUrl() != null) {
			MookieApp.images().loadDogProfileImage(this.dogProfile.getImageProfileThumbUrl(), imgNewStoryDogProfile, R.drawable.bajadera_empty);
		} else {
			// Default image
			int imageResId = MookieApp.get().getDefaultDogProfileImageId(this.dogProfile.getObjectId());
			imgNewStoryDogProfile.setImageDrawable(this.getActivity().getResources().getDrawable(imageResId));
		}

		ImageView imageView = (ImageView) rootView.findViewById(R.id.imgNewStoryImage);
		// When the view is rebuilt for a retained fragment, the image that was already cropped is
		// reloaded from its path.
		if(this.getStoryImagePath() != null) {
			MookieApp.images().loadStoryImage(new File(this.getStoryImagePath()).getPath(), imageView, R.drawable.bajadera_empty, null);
		} else {
			imageView.setImageDrawable(null);
		}

		final EditTextEx editNewStoryTextContent = (EditTextEx) rootView.findViewById(R.id.editNewStoryTextContent);
		editNewStoryTextContent.setTypeface(MookieApp.fonts().getTypeface("story_text"));

		//Initialize text from hint: static text or static text + youtube thumb.
		if(this.insertTextAtStart != null) {
			String youtubeVideoId = StringBox.getYoutubeVideoId(this.insertTextAtStart);

			if (TextUtils.isEmpty(youtubeVideoId)) {
				editNewStoryTextContent.setText(this.insertTextAtStart);
			} else {
				this.initYoutubeThumbState(rootView, youtubeVideoId);
			}

			editNewStoryTextContent.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {

				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {

				}

				@Override
				public void afterTextChanged(Editable s) {
					if(s.length() > 0) {

					}
				}
			});
		}

		// After a paste, if the whole text yields a YouTube id, every URL in it that yields that
		// same id is removed and the video is attached as a thumbnail; URLs that yield other ids
		// stay in the text.
		editNewStoryTextContent.setEditTextContextMenuListener(new EditTextEx.EditTextContextMenuListener() {
			@Override
			public void onMenuItem(int itemId) {
				if(itemId == android.R.id.paste || itemId == android.R.id.pasteAsPlainText) {
					// The full text after the paste is searched, so a link typed earlier can also
					// be matched.
					String content = editNewStoryTextContent.getText().toString();
					String videoId = StringBox.getYoutubeVideoId(content);
					if(!TextUtils.isEmpty(videoId)) {
						List<String> urlList = StringBox.extractUrls(content);
						Iterator<String> it = urlList.iterator();
						while(it.hasNext()) {
							String s = it.next();
							String videoIdT = StringBox.getYoutubeVideoId(s);
							if(!TextUtils.isEmpty(videoIdT)) {
								if(videoIdT.equals(videoId)) {
									content = content.replace(s, "");
								}
							}
						}
						editNewStoryTextContent.setText(content);
						// Calling this again replaces any thumbnail that is already attached.
						NewStoryFragment2.this.initYoutubeThumbState(rootView, videoId);
					}
				}
			}
		});

		TextView txtNewStoryYoutubeThumbTitle = (TextView) rootView.findViewById(R.id.txtNewStoryYoutubeThumbTitle);
		txtNewStoryYoutubeThumbTitle.setTypeface(MookieApp.fonts().getCondensedTypeface());

		// Tapping the image area opens the camera, gallery or remove choice in onClick.
		rootView.findViewById(R.id.layoutNewStoryImageHolder).setOnClickListener(this);
		this.initButtonBar(rootView);
	}

	/**
	 * Shows or hides the video thumbnail block. The block's tag holds the YoutubeVideo, and
	 * checkData and executePostTask read that tag to decide whether a video is attached. An empty
	 * id hides the block and clears the tag; the return value says whether the block is visible.
	 */
	private boolean initYoutubeThumbState(final View rootView, String videoId) {
		final View layoutNewStoryYoutubeThumbHolder = rootView.findViewById(R.id.layoutNewStoryYoutubeThumbHolder);

		if (TextUtils.isEmpty(videoId)) {
			layoutNewStoryYoutubeThumbHolder.setVisibility(View.GONE);
			layoutNewStoryYoutubeThumbHolder.setTag(null);
		} else {
			final YoutubeVideo video = new YoutubeVideo();
			video.setId(videoId);
			// The title is fetched on a separate thread and set on the tagged video object
			// whenever the fetch returns; the label update is then posted back to the UI thread.
			new HandlerThread("getYoutubeTitle") {
				@Override
				public void run() {
					final String title = YoutubeBox.getYoutubeVideoTitle(MookieApp.get(), "YOUR_YOUTUBE_API_KEY", videoId);
					Log.d("MOOKIE", "Title: " + title);
					video.setTitle(title);

					// Chequear si el fragmento todavía está funcional

					if (NewStoryFragment2.this.getActivity() != null && !NewStoryFragment2.this.getActivity().isFinishing()) {
						NewStoryFragment2.this.getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								TextView txtNewStoryYoutubeThumbVideoTitle = (TextView) rootView.findViewById(R.id.txtNewStoryYoutubeThumbVideoTitle);
								txtNewStoryYoutubeThumbVideoTitle.setText(title);
							}
						});
					}
				}
			}.start();

			ImageView imgNewStoryYoutubeThumb = (ImageView) rootView.findViewById(R.id.imgNewStoryYoutubeThumb);

			// The thumbnail is loaded from the video's thumb URL, with the video icon as its
			// placeholder resource.
			MookieApp.images().loadYoutubeThumbImage(YoutubeBox.getThumbUrl(videoId), imgNewStoryYoutubeThumb, R.drawable.icon_story_video);
			layoutNewStoryYoutubeThumbHolder.setVisibility(View.VISIBLE);
			layoutNewStoryYoutubeThumbHolder.setTag(video);

			// Tapping the thumbnail asks before detaching; choosing Yes hides the block and clears
			// its tag, which is the only way a video is removed from the post.
			imgNewStoryYoutubeThumb.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AlertDialog.Builder dialog = new AlertDialog.Builder(NewStoryFragment2.this.getActivity());
					dialog.setMessage("Do you want to remove Youtube video?");
					dialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
							layoutNewStoryYoutubeThumbHolder.setVisibility(View.GONE);
							layoutNewStoryYoutubeThumbHolder.setTag(null);
						}
					});
					dialog.setNegativeButton("No", null);
					dialog.show();
				}
			});
		}

		return (layoutNewStoryYoutubeThumbHolder.getVisibility() == View.VISIBLE);
	}

	/**
	 * Sets the button fonts and sends taps on the location, camera and gallery buttons to onClick.
	 */
	private void initButtonBar(View rootView) {
		TextView txtNewStoryLocationBtn = (TextView) rootView.findViewById(R.id.txtNewStoryLocationBtn);
		txtNewStoryLocationBtn.setTypeface(MookieApp.fonts().getCondensedTypeface());

		TextView txtNewStoryAddCameraImageBtn = (TextView) rootView.findViewById(R.id.txtNewStoryAddCameraImageBtn);
		txtNewStoryAddCameraImageBtn.setTypeface(MookieApp.fonts().getCondensedTypeface());

		TextView txtNewStoryAddGalleryImageBtn = (TextView) rootView.findViewById(R.id.txtNewStoryAddGalleryImageBtn);
		txtNewStoryAddGalleryImageBtn.setTypeface(MookieApp.fonts().getCondensedTypeface());

		rootView.findViewById(R.id.layoutNewStoryLocationBtn).setOnClickListener(this);
		rootView.findViewById(R.id.layoutNewStoryAddCameraImageBtn).setOnClickListener(this);
		rootView.findViewById(R.id.layoutNewStoryAddGalleryImageBtn).setOnClickListener(this);

	}

	/**
	 * Reuses the map fragment tagged "MAP_NEW_STORY" if it exists; otherwise it adds a terrain map
	 * to mapContainer. When the map is ready it places one marker at storyLocation, zooms to level
	 * 15, fills the location label and gives the location button its active look. storyLocation
	 * must be non-null when the callback runs.
	 */
	private void addMapForLocation() {
		// The tag lookup lets repeated calls from onResume and from the crop result reuse one map
		// fragment.
		MapFragment mapFragment = (MapFragment) UiBox.getMapFragmentManager(this).findFragmentByTag("MAP_NEW_STORY");
		if (mapFragment == null) {
			// All gestures are off so the map stays a fixed preview; taps are caught below to open
			// the full picker.
			GoogleMapOptions moption = new GoogleMapOptions();
			moption.mapType(GoogleMap.MAP_TYPE_TERRAIN)
					.mapToolbarEnabled(false)
					.zoomControlsEnabled(false)
					.rotateGesturesEnabled(false)
					.tiltGesturesEnabled(false)
					.scrollGesturesEnabled(false)
					.zoomGesturesEnabled(false);

			mapFragment = MapFragment.newInstance(moption);
			FragmentManager fm = UiBox.getMapFragmentManager(this);
			fm.beginTransaction().add(R.id.mapContainer, mapFragment, "MAP_NEW_STORY").commit();
		}

		mapFragment.getMapAsync(new OnMapReadyCallback() {
			@Override
			public void onMapReady(GoogleMap googleMap) {
				NewStoryFragment2.this.storyMap = googleMap;

				// A null map is handled like having no location: location state is cleared and the
				// user is told.
				if (NewStoryFragment2.this.storyMap == null) {
					NewStoryFragment2.this.removeLocation();
					Toast.makeText(MookieApp.get(), "Location not available at the moment.", Toast.LENGTH_SHORT).show();
				} else {
					if (SysBox.hasLocationPermission(MookieApp.get())) {
						// The own-location dot is turned off, so only the marker shows the story
						// position.
						NewStoryFragment2.this.storyMap.setMyLocationEnabled(false);
					}
					// Clearing first removes any earlier marker, so only one marker remains and
					// storyMarker refers to it.
					NewStoryFragment2.this.storyMap.clear();

					LatLng mapPos = new LatLng(NewStoryFragment2.this.getStoryLocation().getLatitude(), NewStoryFragment2.this.getStoryLocation().getLongitude());
					NewStoryFragment2.this.storyMarker = NewStoryFragment2.this.storyMap.addMarker(new MarkerOptions().position(mapPos));
					NewStoryFragment2.this.storyMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.icon_location_marker));

					NewStoryFragment2.this.storyMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mapPos, 15));

					TextView txtNewStoryLocation = (TextView) NewStoryFragment2.this.getView().findViewById(R.id.txtNewStoryLocation);
					txtNewStoryLocation.setTypeface(MookieApp.fonts().getCondensedTypeface());
					TextView txtNewStoryLocationHint = (TextView) NewStoryFragment2.this.getView().findViewById(R.id.txtNewStoryLocationHint);
					txtNewStoryLocationHint.setTypeface(MookieApp.fonts().getCondensedTypeface());

					// When reverse geocoding returns nothing, the label shows coordinates to four
					// decimals and storyLocationText keeps its previous value; for example 12.5
					// and -3.25 show as "@ 12.5000, -3.2500" in a locale that uses a dot as
					// decimal separator.
					String geoReversed = GeoBox.getReverseGeocodeLocation(NewStoryFragment2.this.getActivity(), NewStoryFragment2.this.getStoryLocation());
					if (geoReversed != null) {
						txtNewStoryLocation.setText(geoReversed);
						NewStoryFragment2.this.setStoryLocationText(geoReversed);
					} else {
						txtNewStoryLocation.setText(String.format(Locale.getDefault(), "@ %.4f, %.4f", NewStoryFragment2.this.getStoryLocation().getLatitude(), NewStoryFragment2.this.getStoryLocation().getLongitude()));
					}

					//Open selection screen on both callbacks.
					NewStoryFragment2.this.storyMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
						@Override
						public boolean onMarkerClick(Marker marker) {
							DebugBox.out("onMarkerClick");
							NewStoryFragment2.this.openCustomMapSelection();
							return (true);
						}

					});

					NewStoryFragment2.this.storyMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {

						@Override
						public void onMapClick(LatLng point) {
							DebugBox.out("onMapClick");
							NewStoryFragment2.this.openCustomMapSelection();
						}
					});

					// The map area appears only once the map is ready; the marker icon and darker
					// button color mark location as on, and removeLocation undoes both.
					NewStoryFragment2.this.getView().findViewById(R.id.layoutNewStoryMapHolder).setVisibility(View.VISIBLE);

					((ImageView) NewStoryFragment2.this.getView().findViewById(R.id.imgNewStoryLocationIcon)).setImageDrawable(NewStoryFragment2.this.getResources().getDrawable(R.drawable.icon_location_marker));
					((TextView) NewStoryFragment2.this.getView().findViewById(R.id.txtNewStoryLocationBtn)).setTextColor(NewStoryFragment2.this.getResources().getColor(R.color.primary_dark));
				}
			}
		});
	}


	/**
	 * Passes the current location to NewStoryMapActivity; the chosen point comes back as
	 * "selected_location" with REQUEST_SELECT_LOCATION.
	 */
	private void openCustomMapSelection() {
		Intent myIntent = new Intent(NewStoryFragment2.this.getActivity(), NewStoryMapActivity.class);
		myIntent.putExtra("storyLocation", NewStoryFragment2.this.getStoryLocation());
		NewStoryFragment2.this.startActivityForResult(myIntent, REQUEST_SELECT_LOCATION);
	}

	/**
	 * Asks for fine and coarse location together with request code 42, which
	 * onRequestPermissionsResult matches.
	 */
	private void requestLocationPermission() {
		String[] permission = {
				Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION
		};
		ActivityCompat.requestPermissions(this.getActivity(), permission, 42);
	}

	/**
	 * Callers pass 43 for the camera and 44 for the gallery, so a grant resumes the action that
	 * asked for it.
	 */
	private void requestStoragePermission(int requestCode) {
		String[] permission = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
		ActivityCompat.requestPermissions(this.getActivity(), permission, requestCode);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		switch (requestCode) {
			case 42: {
				// If request is cancelled, the result arrays are empty.
				if ((grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) ||
						(grantResults.length > 1 && grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
					// After the grant this fragment is attached as position listener and
					// addLocation runs after a 1000 ms delay; if the listener has no fix by then,
					// addLocation reports that location is not available.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							// Location permission was granted.
							MookieApp.get().getLocationListener().setPositionListener(NewStoryFragment2.this);
							NewStoryFragment2.this.addLocation();
						}
					}, 1000);
				} else {
					// Permission denied.
					Toast.makeText(MookieApp.get(), "You need to enable location.", Toast.LENGTH_SHORT).show();
				}
				break;
			}
			case 43: {
				// A storage grant resumes the camera capture; a denial only shows a toast.
				if (grantResults.length == 1
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.addCameraImage();
				} else {
					Toast.makeText(MookieApp.get(), "You need to enable storage access.", Toast.LENGTH_SHORT).show();
				}
				break;
			}

			case 44: {
				if (grantResults.length == 1
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// A storage grant resumes the gallery pick; a denial only shows a toast.
					this.addGalleryImage();
				} else {
					Toast.makeText(MookieApp.get(), "You need to enable storage access.", Toast.LENGTH_SHORT).show();
				}
				break;
			}
		}
	}

	/**
	 * Uses the listener's current position if it has one; otherwise it clears all location state.
	 * storyLocation is set before addMapForLocation because the map callback reads it.
	 */
	private void addLocation() {
		if (!MookieApp.get().getLocationListener().hasLocation()) {
			this.removeLocation();
			Toast.makeText(MookieApp.get(), "Location not available at the moment.", Toast.LENGTH_SHORT).show();
		} else {
			GeoLocation location = new GeoLocation(MookieApp.get().getLocationListener().getLatitude(), MookieApp.get().getLocationListener().getLongitude());
			this.setStoryLocation(location);
			this.addMapForLocation();
		}
	}

	/**
	 * Resets the location, its text and the custom flag so the next location comes from the device
	 * again, drops the map references and restores the inactive button look; it needs an existing
	 * view.
	 */
	private void removeLocation() {
		this.setStoryLocation(null);
		this.setStoryLocationText(null);
		this.setStoryLocationCustom(false);
		// onClick treats a null storyMap as "location off", so clearing it makes the next tap add
		// a location.
		this.storyMap = null;
		this.storyMarker = null;

		this.getView().findViewById(R.id.layoutNewStoryMapHolder).setVisibility(View.GONE);

		((ImageView) this.getView().findViewById(R.id.imgNewStoryLocationIcon)).setImageDrawable(this.getResources().getDrawable(R.drawable.icon_location));
		((TextView) this.getView().findViewById(R.id.txtNewStoryLocationBtn)).setTextColor(this.getResources().getColor(R.color.secondary_text));
	}

	@Override
	public void onResume() {
		super.onResume();
		DebugBox.out("NewStoryFragment.onResume()");

		// Redraws the map if a location was set before, for example after returning from the
		// picker, where the new location is placed by this call.
		if (this.getStoryLocation() != null) {
			this.addMapForLocation();
		}

		DebugBox.out("getApp().startLocationTracking()");
		// Tracking runs between onResume and onPause and delivers fixes to updateLocation.
		MookieApp.get().getLocationListener().setPositionListener(this);
		MookieApp.get().startLocationTracking();
	}

	@Override
	public void onPause() {
		super.onPause();
		DebugBox.out("NewStoryFragment.onPause()");

		DebugBox.out("getApp().stopLocationTracking()");
		// Stops location tracking while the screen is not in the foreground.
		MookieApp.get().stopLocationTracking();
	}

	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.layoutNewStoryAddCameraImageBtn:
				// Camera and gallery first check storage permission and, if it is missing, request
				// it with the code that resumes the same action.
				if (SysBox.hasStoragePermission(this.getActivity())) {
					this.addCameraImage();
				} else {
					this.requestStoragePermission(43);
				}
				break;

			case R.id.layoutNewStoryAddGalleryImageBtn:
				if (SysBox.hasStoragePermission(this.getActivity())) {
					this.addGalleryImage();
				} else {
					this.requestStoragePermission(44);
				}
				break;

			case R.id.layoutNewStoryImageHolder:
				final EditText editNewStoryTextContent = (EditText) this.getView().findViewById(R.id.editNewStoryTextContent);
				UiBox.hideSoftKeyboard(this.getActivity(), editNewStoryTextContent);

				AlertDialog.Builder b = new AlertDialog.Builder(this.getActivity());

				// Codes are kept beside the titles so the dialog's index maps to an action even
				// though "Remove image" only appears when an image is set; tapping index 2 gives
				// code 3.
				final List<Integer> optCodes = new ArrayList<Integer>();
				final List<String> optTitles = new ArrayList<String>();

				optCodes.add(1);
				optTitles.add("Take image from camera");
				optCodes.add(2);
				optTitles.add("Select from gallery");

				if (this.getStoryImagePath() != null) {
					optCodes.add(3);
					optTitles.add("Remove image");
				}

				b.setItems(optTitles.toArray(new String[optTitles.size()]), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

						int option = optCodes.get(which);
						if (option == 1) {
							NewStoryFragment2.this.addCameraImage();
						} else if (option == 2) {
							NewStoryFragment2.this.addGalleryImage();
						} else if (option == 3) {
							// Removing clears the path and deletes the temp file, which is the
							// cropped image, along with its EXIF values and rotation.
							NewStoryFragment2.this.setStoryImagePath(null);
							NewStoryFragment2.this.removeTempFile();

							ImageView imgNewStoryImage = (ImageView) NewStoryFragment2.this.getView().findViewById(R.id.imgNewStoryImage);
							imgNewStoryImage.setImageDrawable(null);
						}
					}
				});

				b.show();

				break;

			case R.id.layoutNewStoryLocationBtn:
				// The button toggles: with no map it turns location on (asking for permission
				// first), with a map it turns location off.
				if (this.storyMap == null) {
					if (SysBox.hasLocationPermission(this.getActivity())) {
						this.addLocation();
					} else {
						this.requestLocationPermission();
					}
				} else {
					this.removeLocation();
				}

				break;
		}
	}

	/**
	 * Reads the GPS position and capture time from the image file into exifLocation and
	 * exifTimestamp; a null path clears both. On IOException the stack trace is printed and both
	 * fields keep their earlier values.
	 */
	private void importExifData(String imagePath) {
		if(imagePath == null) {
			this.setExifLocation(null);
			this.setExifTimestamp(null);
		} else {
			ExifHelper exif = new ExifHelper();
			try {
				exif.createInFile(imagePath);
				exif.readExifData();
				exif.dump();
				this.setExifLocation(GeoBox.exifReadLongLat(exif.getInFile()));
				this.setExifTimestamp(GeoBox.exifReadTimestamp(exif.getInFile()));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * One dispatcher for the location picker and the three image steps; each image step starts the
	 * next, so camera and gallery both end in REQUEST_CROP2_CROP_IMAGE. A cancel is only logged at
	 * the top; each case checks resultCode itself.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		DebugBox.out("NewStoryFragment.onActivityResult: requestCode=" + requestCode + ", resultCode=" + resultCode + ", data=" + (data == null ? "null" : data.describeContents()));
		if (resultCode == Activity.RESULT_CANCELED) {
			DebugBox.out("Canceled");
		}

		switch (requestCode) {
			case REQUEST_SELECT_LOCATION:
				if (resultCode == Activity.RESULT_OK) {
					// A picked point sets the custom flag, so updateLocation no longer moves it to
					// the device position.
					GeoLocation location = (GeoLocation) data.getSerializableExtra("selected_location");
					if (location != null) {
						this.setStoryLocation(location);
						this.setStoryLocationCustom(true);

						final LatLng mapPos = new LatLng(NewStoryFragment2.this.getStoryLocation().getLatitude(), NewStoryFragment2.this.getStoryLocation().getLongitude());

						//Set location on map, previous instance might have been destroyed.
						if (this.storyMap == null) {
							MapFragment mapFragment = (MapFragment) UiBox.getMapFragmentManager(NewStoryFragment2.this).findFragmentByTag("MAP_NEW_STORY");
							if (mapFragment != null) {
								mapFragment.getMapAsync(new OnMapReadyCallback() {
									@Override
									public void onMapReady(GoogleMap googleMap) {
										NewStoryFragment2.this.storyMap = googleMap;

										if (NewStoryFragment2.this.storyMap == null) {
											DebugBox.out("Map is not available.");
										} else {
											// The marker is placed once the map has loaded; an
											// existing marker is moved instead of duplicated, and
											// a new one uses the default orange marker rather than
											// the custom icon.
											NewStoryFragment2.this.storyMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
												@Override
												public void onMapLoaded() {
													if (NewStoryFragment2.this.storyMarker == null) {
														NewStoryFragment2.this.storyMarker = NewStoryFragment2.this.storyMap.addMarker(new MarkerOptions().position(mapPos));
														NewStoryFragment2.this.storyMarker.setIcon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_ORANGE));
													} else {
														NewStoryFragment2.this.storyMarker.setPosition(mapPos);
													}
													NewStoryFragment2.this.storyMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mapPos, 15));

													TextView txtNewStoryLocation = (TextView) NewStoryFragment2.this.getView().findViewById(R.id.txtNewStoryLocation);
													txtNewStoryLocation.setTypeface(MookieApp.fonts().getCondensedTypeface());
													TextView txtNewStoryLocationHint = (TextView) NewStoryFragment2.this.getView().findViewById(R.id.txtNewStoryLocationHint);
													txtNewStoryLocationHint.setTypeface(MookieApp.fonts().getCondensedTypeface());

													// Same label rule as in addMapForLocation: a
													// geocoded address, or coordinates to four decimals.
													String geoReversed = GeoBox.getReverseGeocodeLocation(NewStoryFragment2.this.getActivity(), NewStoryFragment2.this.getStoryLocation());
													if (geoReversed != null) {
														txtNewStoryLocation.setText(geoReversed);
														NewStoryFragment2.this.setStoryLocationText(geoReversed);
													} else {
														txtNewStoryLocation.setText(String.format(Locale.getDefault(), "@ %.4f, %.4f", NewStoryFragment2.this.getStoryLocation().getLatitude(), NewStoryFragment2.this.getStoryLocation().getLongitude()));
													}
												}
											});
										}
									}
								});
							}
						}
					}
				}
				break;

			case REQUEST_CROP2_TAKE_IMAGE:
				// Any result except cancel continues. The camera wrote into the temp file, so the
				// crop's source and destination are the same file and the crop overwrites the
				// photo.
				if (resultCode != Activity.RESULT_CANCELED) {
					//Crop right away...
					Uri sourceUri = this.getTempImageFileUri();
					// EXIF is read from the captured file before the crop overwrites it.
					this.importExifData(sourceUri.getPath());

					int tempImageFileRotation = CropUtil.getExifRotation(CropUtil.getFromMediaUri(MookieApp.get(), MookieApp.get().getContentResolver(), sourceUri));
					this.setTempImageFileRotation(tempImageFileRotation);
					if(tempImageFileRotation != 0) {
						DebugBox.out("Source image rotated by " + tempImageFileRotation + " degrees");
					}
					Uri destinationUri = this.getTempImageFileUri();
					Crop.of(sourceUri, destinationUri).asSquare().withMaxSize(STORY_IMAGE_WIDTH, STORY_IMAGE_HEIGHT).start(this.getActivity(), this, REQUEST_CROP2_CROP_IMAGE);
				}
				break;

			case REQUEST_CROP2_GET_IMAGE:
				//Crop right away...
				if (resultCode != Activity.RESULT_CANCELED) {
					// For a gallery pick, the crop writes into a new temp file, so the source
					// image itself is not written to.
					Uri sourceUri = data.getData();
					File sourceFile = CropUtil.getFromMediaUri(MookieApp.get(), MookieApp.get().getContentResolver(), sourceUri);
					this.importExifData(sourceFile == null ? null : sourceFile.getPath());
					int tempImageFileRotation = CropUtil.getExifRotation(CropUtil.getFromMediaUri(MookieApp.get(), MookieApp.get().getContentResolver(), sourceUri));
					this.setTempImageFileRotation(tempImageFileRotation);
					if(tempImageFileRotation != 0) {
						DebugBox.out("Source image rotated by " + tempImageFileRotation + " degrees");
					}
					File outputFile = FileBox.getTempFile(MookieApp.get(), true);
					if (outputFile == null) {
						Toast.makeText(MookieApp.get(), "Unable to crop image.\nHave you disabled storage permission?", Toast.LENGTH_LONG).show();
					} else {
						this.setTempImageFileUri(SysBox.getUriFromFile(outputFile));
						Uri destinationUri = this.getTempImageFileUri();
						Crop.of(sourceUri, destinationUri).asSquare().withMaxSize(STORY_IMAGE_WIDTH, STORY_IMAGE_HEIGHT).start(this.getActivity(), this, REQUEST_CROP2_CROP_IMAGE);
					}
				}
				break;

			case REQUEST_CROP2_CROP_IMAGE:
				//Show cropped image
				if (resultCode != Activity.RESULT_CANCELED) {

					//Rotate before showing at first.
					if (this.getTempImageFileRotation() != 0) {
						DebugBox.out("Rotating image by " + this.getTempImageFileRotation() + " degrees");
						UiBox.rotateImage(this.getTempImageFileUri().getPath(), STORY_IMAGE_WIDTH, STORY_IMAGE_HEIGHT, this.getTempImageFileRotation());
					}

					// If decoding fails, the image view and storyImagePath stay unchanged; the
					// EXIF values are still cleared below.
					Bitmap croppedBitmap = BitmapFactory.decodeFile(this.getTempImageFileUri().getPath());
					if (croppedBitmap != null) {
						ImageView imgNewStoryImage = (ImageView) this.getView().findViewById(R.id.imgNewStoryImage);
						imgNewStoryImage.setImageBitmap(croppedBitmap);
						// storyImagePath and tempImageFileUri now name the same file, so
						// removeTempFile also deletes the story image.
						this.setStoryImagePath(this.getTempImageFileUri().getPath());

						TextView txtNewStoryDogProfilePublishedAt = (TextView) this.getView().findViewById(R.id.txtNewStoryDogProfilePublishedAt);
						// The date label is refreshed from storyPublishedAt; the EXIF timestamp
						// does not change it.
						txtNewStoryDogProfilePublishedAt.setText(this.getStoryPublishedAt().format("MMM dd, yyyy"));

						//If exif location is available, use it.
						if(this.getExifLocation() != null && this.getExifLocation().hasCoordinates()) {
							// An EXIF position counts as custom, so live device fixes will not
							// replace it.
							this.setStoryLocation(this.getExifLocation());
							this.setStoryLocationCustom(true);
							this.addMapForLocation();
						}
					}

					// EXIF values are used once: they are cleared after every crop result, whether
					// or not the image decoded.
					this.setExifLocation(null);
					this.setExifTimestamp(null);
				}
				break;
		}
	}

	/**
	 * Requires at least one of: trimmed text, an image path or an attached video; text of only
	 * whitespace counts as empty. On failure the alert is anchored on the text box.
	 */
	private boolean checkData() {
		final EditText editNewStoryTextContent = (EditText) this.getView().findViewById(R.id.editNewStoryTextContent);
		String postText = editNewStoryTextContent.getText().toString().trim();
		YoutubeVideo video = (YoutubeVideo) this.getView().findViewById(R.id.layoutNewStoryYoutubeThumbHolder).getTag();

		if (postText.length() == 0 && this.getStoryImagePath() == null && video == null) {
			UiBox.alertOnView(this.getActivity(), this.getString(R.string.app_name), R.mipmap.icon_launcher, editNewStoryTextContent, "You need to enter text, post an image or share Youtube video.");
			return (false);
		}

		return (true);
	}

	/**
	 * Blocks further posts, builds a Post from the form and a Story with zeroed counters that
	 * holds that one post, and passes both, the user profile and the image path to AddNewStoryTask
	 * in a Bundle.
	 */
	private void executePostTask() {
		this.setPostEnabled( false);

		//Post.
		Post post = new Post();
		final EditText editNewStoryTextContent = (EditText) this.getView().findViewById(R.id.editNewStoryTextContent);
		String postText = editNewStoryTextContent.getText().toString().trim();
		post.setTextContent(postText);
		post.setPublishedAt(this.getStoryPublishedAt());
		post.setLocation(this.getStoryLocation());
		post.setLocationText(this.getStoryLocationText());

		//Initial Story.
		Story story = new Story();
		story.setPublishedAt(this.getStoryPublishedAt());
		story.setResponseCounter(0);
		story.setLikeCounter(0);
		story.setCommentCounter(0);

		View layoutNewStoryYoutubeThumbHolder = this.getView().findViewById(R.id.layoutNewStoryYoutubeThumbHolder);
		// A video is attached only while its thumbnail block is visible; the tag is the
		// YoutubeVideo set by initYoutubeThumbState.
		if (layoutNewStoryYoutubeThumbHolder.getVisibility() == View.VISIBLE) {
			YoutubeVideo video = (YoutubeVideo) layoutNewStoryYoutubeThumbHolder.getTag();
			post.setYoutubeVideo(video);
		}

		story.getPostList().add(post);
		// The story is assigned to the dogProfile field set in onCreateView.
		story.setDogProfile(this.dogProfile);

		AddNewStoryTask task = new AddNewStoryTask();
		Bundle params = new Bundle();
		params.putSerializable("story", story);
		params.putSerializable("userProfile", MookieApp.model().getUser().getUserProfile());
		// The image path is null for a story with only text or only a video.
		params.putString("imageDataPath", this.getStoryImagePath());

		task.executeParallel(params);

		UiBox.hideSoftKeyboard(this.getActivity(), editNewStoryTextContent);
	}

	/**
	 * Shows a cancellable progress dialog, uploads through storyAdd in onBackgroundTask, then
	 * dismisses the dialog and allows posting again; onSuccess closes the screen and onFail
	 * reports the last result code.
	 */
	private class AddNewStoryTask extends ThreadedAsyncTask<Bundle, Void, Void> {
		private ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			this.dialog = new ProgressDialog(NewStoryFragment2.this.getActivity());
			this.dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			// Cancelling the dialog only hides it; the upload keeps running, so postEnabled stays
			// false until onPostExecute.
			this.dialog.setCanceledOnTouchOutside(false);
			this.dialog.setCancelable(true);
			// A null number format hides the numeric "current/max" text, leaving the bar and
			// percentage.
			this.dialog.setProgressNumberFormat(null);
			this.dialog.setTitle("PUBLISH STORY");
			this.dialog.show();
		}

		@Override
		protected Void onBackgroundTask(Bundle... params) throws Exception {
			// Reads the story, image path and profile that executePostTask put in the Bundle.
			Bundle p = params[0];
			Story story = (Story) p.getSerializable("story");
			String imageDataPath = p.getString("imageDataPath");
			UserProfile userProfile = (UserProfile) p.getSerializable("userProfile");

			//Update progress from upload progress listener.
			MookieApp.api().storyAdd(userProfile, story, imageDataPath, new MookieApi.EventListener() {
				@Override
				public void setProgressMessage(String message) {
					//Unused
				}

				@Override
				public void publishProgress(int progress) {
					// Upload progress is only shown while the dialog is still showing and the
					// activity exists and is not finishing.
					if (AddNewStoryTask.this.dialog.isShowing() && NewStoryFragment2.this.getActivity() != null && !NewStoryFragment2.this.getActivity().isFinishing()) {
						AddNewStoryTask.this.dialog.setProgress(progress);
					}
				}
			});

			return (null);
		}

		@Override
		protected void onPostExecute(Void result) {
			// The dialog is dismissed only while the activity is alive, and the reference is
			// dropped either way.
			if (this.dialog != null) {
				if (this.dialog.isShowing() && NewStoryFragment2.this.getActivity() != null && !NewStoryFragment2.this.getActivity().isFinishing()) {
					this.dialog.dismiss();
				}
				this.dialog = null;
			}

			// Posting is allowed again after every completion, success or failure.
			NewStoryFragment2.this.setPostEnabled(true);
			super.onPostExecute(result);
		}

		@Override
		protected void onSuccess(Void result) {
			Toast.makeText(MookieApp.get(), "Story posted. Refresh to load.", Toast.LENGTH_SHORT).show();

			if (NewStoryFragment2.this.getActivity() != null && !NewStoryFragment2.this.getActivity().isFinishing()) {
				// The calling activity receives result code 4, and then this activity finishes.
				NewStoryFragment2.this.getActivity().setResult(4);
				NewStoryFragment2.this.getActivity().finish();
			}
		}

		@Override
		protected void onFail() {
			if (NewStoryFragment2.this.getActivity() != null && !NewStoryFragment2.this.getActivity().isFinishing()) {
				// Invalid session.
				if (this.getLastResultCode() == -13) {
					MookieApp.restartActivity(NewStoryFragment2.this.getActivity(), Intro3Activity.class);
					Toast.makeText(MookieApp.get(), "Invalid Session", Toast.LENGTH_SHORT).show();
				}
				Toast.makeText(MookieApp.get(), "Unable to send story at the moment (" + this.getLastResultCode() + "). Please try again later.", Toast.LENGTH_SHORT).show();
			}
		}
	}
	/**
	 * Asks before closing: Yes finishes the activity and drops the unsent form, No keeps it.
	 */
	public void confirmActivityFinish() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this.getActivity());
		dialog.setMessage("Your story has not been sent yet.\n\nIf you press YES, any changes will be lost.\n\nDo you want to close screen?");
		dialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
				NewStoryFragment2.this.getActivity().finish();
			}
		});
		dialog.setNegativeButton("No", null);
		dialog.show();
	}

	/**
	 * Called by the location listener with each fix. It acts only while a map is shown and the
	 * location was not picked by the user or taken from EXIF; in that case storyLocation, the
	 * marker and the camera move to the fix. storyMarker must be set whenever storyMap is.
	 */
	@Override
	public void updateLocation(Location location) {
		if (this.storyMap != null) {
			if (!this.isStoryLocationCustom()) {
				this.setStoryLocation(new GeoLocation(location.getLatitude(), location.getLongitude()));
				LatLng mapPos = new LatLng(NewStoryFragment2.this.getStoryLocation().getLatitude(), NewStoryFragment2.this.getStoryLocation().getLongitude());
				this.storyMarker.setPosition(mapPos);
				this.storyMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mapPos, 15));
			}
		}
	}

	@Override
	public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
		//Update local timestamp.
		Calendar calendar = Calendar.getInstance();
		// monthOfYear goes straight into Calendar.set, which counts months from 0; noon is used as
		// the time of day for the picked date.
		calendar.set(year, monthOfYear, dayOfMonth, 0, 0, 0);
		Date now = new Date();
		// The check compares the start of the picked day against now.
		boolean inFuture = calendar.getTime().after(now);
		calendar.set(Calendar.HOUR_OF_DAY, 12); //At noon.
		if(inFuture) {
			Toast.makeText(MookieApp.get(), "Unable to set date in the future.", Toast.LENGTH_SHORT).show();
		} else {
			this.setStoryPublishedAt(Timestamp.from(calendar.getTime()));
			TextView txtNewStoryDogProfilePublishedAt = (TextView) this.getView().findViewById(R.id.txtNewStoryDogProfilePublishedAt);
			txtNewStoryDogProfilePublishedAt.setText(this.getStoryPublishedAt().format("MMM dd, yyyy"));
		}
	}

	/**
	 * False from executePostTask until the task completes;
	 * onOptionsItemSelected checks it before posting.
	 */
	public boolean isPostEnabled() {
		return postEnabled;
	}

	public void setPostEnabled(boolean postEnabled) {
		this.postEnabled = postEnabled;
	}

	/**
	 * removeTempFile and the crop steps use the getPath() of this Uri as a file path.
	 */
	public Uri getTempImageFileUri() {
		return tempImageFileUri;
	}

	public void setTempImageFileUri(Uri tempImageFileUri) {
		this.tempImageFileUri = tempImageFileUri;
	}

	public int getTempImageFileRotation() {
		return tempImageFileRotation;
	}

	public void setTempImageFileRotation(int tempImageFileRotation) {
		this.tempImageFileRotation = tempImageFileRotation;
	}

	public String getStoryImagePath() {
		return storyImagePath;
	}

	public void setStoryImagePath(String storyImagePath) {
		this.storyImagePath = storyImagePath;
	}

	private GeoLocation getStoryLocation() {
		return storyLocation;
	}

	private void setStoryLocation(GeoLocation storyLocation) {
		this.storyLocation = storyLocation;
	}

	private String getStoryLocationText() {
		return storyLocationText;
	}

	private void setStoryLocationText(String storyLocationText) {
		this.storyLocationText = storyLocationText;
	}

	/**
	 * True after a point is picked on the map or taken from EXIF; it stops updateLocation, and
	 * removeLocation clears it.
	 */
	public boolean isStoryLocationCustom() {
		return storyLocationCustom;
	}

	public void setStoryLocationCustom(boolean storyLocationCustom) {
		this.storyLocationCustom = storyLocationCustom;
	}

	public Timestamp getStoryPublishedAt() {
		return storyPublishedAt;
	}

	public void setStoryPublishedAt(Timestamp storyPublishedAt) {
		this.storyPublishedAt = storyPublishedAt;
	}

	public GeoLocation getExifLocation() {
		return exifLocation;
	}

	public void setExifLocation(GeoLocation exifLocation) {
		this.exifLocation = exifLocation;
	}

	public Timestamp getExifTimestamp() {
		return exifTimestamp;
	}

	public void setExifTimestamp(Timestamp exifTimestamp) {
		this.exifTimestamp = exifTimestamp;
	}
}
