/*
 * Edits the signed-in user's profile and the first dog in that profile on one screen, and sends
 * both to the server in a single save. The profile comes from the fragment arguments on first
 * creation and from saved state after that. onCreate picks the dog, initViews fills the form, and
 * click and touch listeners update the working birth date and breed fields. Each picture is taken
 * from the camera or picked from the gallery, then square-cropped to at most 768 pixels per side
 * and rotated by its EXIF angle after the crop. The picture is held in a temp file whose URI, path
 * and modified flag live in fields until save or destroy. Saving validates the two names, builds
 * copies of the user and dog from the form, and hands them with the image flags and paths to a
 * background task that uploads, updates the cache and finishes the activity.
 */
package com.selmetec.mookieapp.ui.profile;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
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
import com.selmetec.mookieapp.model.data.Breed;
import com.selmetec.mookieapp.model.data.DogProfile;
import com.selmetec.mookieapp.model.data.UserProfile;
import com.selmetec.mookieapp.model.types.Timestamp;
import com.selmetec.mookieapp.ui.search.BreedSelectActivity;
import com.selmetec.mookieapp.util.DebugBox;
import com.selmetec.mookieapp.util.FileBox;
import com.selmetec.mookieapp.util.SysBox;
import com.selmetec.mookieapp.util.UiBox;
import com.soundcloud.android.crop.Crop;
import com.soundcloud.android.crop.CropUtil;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ProfileFragment2 extends Fragment implements View.OnClickListener,
        DatePickerDialog.OnDateSetListener {

    /**
     * Largest edge of a cropped profile picture, for both dog and user. Also passed to the
     * rotation step, so the rotated file keeps the same bound.
     */
    private final int PROFILE_IMAGE_WIDTH = 768;
    private final int PROFILE_IMAGE_HEIGHT = 768;

    /**
     * Activity request codes, one per image source and one for the crop that follows it. They let
     * onActivityResult tell dog from user and the source stage from the crop stage.
     */
    private final int REQUEST_CROP2_DOG_TAKE_IMAGE = 140;
    private final int REQUEST_CROP2_DOG_GET_IMAGE = 150;
    private final int REQUEST_CROP2_DOG_CROP_IMAGE = 160;
    private final int REQUEST_CROP2_USER_TAKE_IMAGE = 170;
    private final int REQUEST_CROP2_USER_GET_IMAGE = 180;
    private final int REQUEST_CROP2_USER_CROP_IMAGE = 190;

    /**
     * Request code for the breed chooser, handled first in onActivityResult.
     */
    private final int REQUEST_SELECT_BREED = 23;

    /**
     * Profile being edited. The save never writes into this instance: it builds a copy with the
     * form's values and sends that.
     */
    private UserProfile userProfile;
    /**
     * First entry of the user's dog list, or null when the list is empty. Null puts the form in
     * new-dog mode: the hint dialog shows, default images are used, and save creates a fresh
     * DogProfile.
     */
    private DogProfile dogProfile;

    /**
     * Set once the first-visit hint has been shown, and kept in saved state so the hint is not
     * shown again when the view is rebuilt.
     */
    private boolean hintDisplayed = false;
    /**
     * Working birth date and breed shown on the form; null means unset. On first creation, when a
     * dog exists, onCreate copies them from the stored dog.
     */
    private Timestamp dogBirthDate = null;
    private Breed dogBreed = null;
    /**
     * Guards against a second save while one is running. It is cleared as the save starts and set
     * again when the task ends.
     */
    private boolean postEnabled;
    /**
     * EXIF rotation in degrees, read from the source image before cropping and applied to the crop
     * output when the crop result arrives. It is not put in saved state.
     */
    private int tempUserImageFileRotation;
    private int tempDogImageFileRotation;
    /**
     * Temp file that receives the camera capture and then the crop output. Only the path of this
     * URI is used for file access.
     */
    private Uri tempUserImageFileUri;
    private Uri tempDogImageFileUri;
    /**
     * True once a picture was picked or removed. With a null path it means removal, and both
     * values go to the API unchanged.
     */
    public boolean dogImageModified;
    public boolean userImageModified;
    /**
     * Local path of the cropped file to upload. It is null when nothing was picked or after a
     * removal; the matching modified flag tells those two apart.
     */
    public String dogImagePath;
    public String userImagePath;

    /**
     * A retained instance keeps its fields while the host activity is recreated for a
     * configuration change. The options menu is enabled so the save action is shown.
     */
    public ProfileFragment2() {
        setRetainInstance(true);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When there is no saved state, the arguments must hold a UserProfile under "userProfile".
        // The dog-list check below dereferences it with no null check.
        if(savedInstanceState != null){
            DebugBox.out("Profile2Fragment.onCreate/savedInstanceState=" + savedInstanceState);
            // The default true means a restored state that lacks the key still allows saving.
            setPostEnabled(savedInstanceState.getBoolean("postEnabled", true));
            tempUserImageFileUri = savedInstanceState.getParcelable("tempUserImageFileUri");
            userImagePath = savedInstanceState.getString("userImagePath", null);
            userImageModified = savedInstanceState.getBoolean("userImageModified", false);
            tempDogImageFileUri = savedInstanceState.getParcelable("tempDogImageFileUri");
            dogImagePath = savedInstanceState.getString("dogImagePath", null);
            dogImageModified = savedInstanceState.getBoolean("dogImageModified", false);
            userProfile = (UserProfile)savedInstanceState.getSerializable("userProfile");
            hintDisplayed = savedInstanceState.getBoolean("hintDisplayed", false);
            dogBirthDate = (Timestamp) savedInstanceState.getSerializable("dogBirthDate");
            dogBreed = (Breed) savedInstanceState.getSerializable("dogBreed");

            DebugBox.out("Profile2Fragment.onCreate/savedInstanceState/postEnabled=" + isPostEnabled());
            DebugBox.out("Profile2Fragment.onCreate/savedInstanceState/tempUserImageFileUri=" + tempUserImageFileUri);
            DebugBox.out("Profile2Fragment.onCreate/savedInstanceState/userImagePath=" + userImagePath);
            DebugBox.out("Profile2Fragment.onCreate/savedInstanceState/userImageModified=" + userImageModified);
            DebugBox.out("Profile2Fragment.onCreate/savedInstanceState/dogImagePath=" + dogImagePath);
            DebugBox.out("Profile2Fragment.onCreate/savedInstanceState/dogImageModified=" + dogImageModified);
            DebugBox.out("Profile2Fragment.onCreate/savedInstanceState/tempDogImageFileUri=" + tempDogImageFileUri);
            DebugBox.out("Profile2Fragment.onCreate/savedInstanceState/userProfile=" + userProfile);
            DebugBox.out("Profile2Fragment.onCreate/savedInstanceState/hintDisplayed=" + hintDisplayed);
            DebugBox.out("Profile2Fragment.onCreate/savedInstanceState/dogBirthDate=" + dogBirthDate);
            DebugBox.out("Profile2Fragment.onCreate/savedInstanceState/dogBreed=" + dogBreed);
        }
        else {
            setPostEnabled(true);
            tempUserImageFileUri = null;
            userImagePath = null;
            userImageModified = false;
            tempDogImageFileUri = null;
            dogImagePath = null;
            dogImageModified = false;
            userProfile = (UserProfile) getArguments().getSerializable("userProfile");
            hintDisplayed = false;
            dogBirthDate = null;
            dogBreed = null;
        }

        // Only the first dog is edited. Birth date and breed are taken from it on first creation,
        // so values restored above are kept.
        if (userProfile.getDogList().size() > 0) {
            dogProfile = userProfile.getDogList().get(0);
            if (savedInstanceState == null) {
                dogBirthDate = dogProfile.getBirthDate();
                dogBreed = dogProfile.getBreed();
            }
        }

    }

    @Override
    public void onDestroy() {
        DebugBox.out("Profile2Fragment.onDestroy");
        // Temp image files are deleted when the fragment goes away. Because the instance is
        // retained, this happens when the host is finished, not on rotation.
        removeTempDogFile();
        removeTempUserFile();
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_profile, menu);
    }

    /**
     * Home closes the screen without saving. Save is refused when an upgrade is required or nobody
     * is logged in, and otherwise goes ahead only if checkData passes and no save is running.
     * Handled items return true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                getActivity().finish();
                break;
            case R.id.action_profile_save:
                if(MookieApp.get().isConfigUpgradeRequired()) {
                    MookieApp.get().showUpgradeDialog(getActivity());
                    break;
                }

                if (MookieApp.api().userIsLogged()) {
                    if(checkData()) {
                        if (isPostEnabled()) {
                            executeProfileSaveTask();
                        } else {
                            Toast.makeText(MookieApp.get(), "Profile update in progress, please wait.", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Deletes the file behind the temp dog URI's path and clears the field, so the next capture
     * gets a new file. The result of delete is ignored, and nothing happens when the URI is null.
     */
    private void removeTempDogFile(){
        if(tempDogImageFileUri != null){
            DebugBox.out("Deleting temporary dog file " + tempDogImageFileUri.getPath());
            new File(tempDogImageFileUri.getPath()).delete();
            tempDogImageFileUri = null;
        }
    }

    /**
     * Same as removeTempDogFile, for the user picture's temp file.
     */
    private void removeTempUserFile(){
        if(tempUserImageFileUri != null){
            DebugBox.out("Deleting temporary user file " + tempUserImageFileUri.getPath());
            new File(tempUserImageFileUri.getPath()).delete();
            tempUserImageFileUri = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        DebugBox.out("ProfileFragment.onCreateView");
        View rootView = inflater.inflate(R.layout.fragment_profile, container, false);
        initViews(rootView);
        return rootView;
    }

    /**
     * Keys must match the reads in onCreate. The two rotation values are not saved, because they
     * are only needed between a source result and its crop result.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        DebugBox.out("Profile2Activity.onSaveInstanceState");
        DebugBox.out("Profile2Activity.onSaveInstanceState/postEnabled=" + isPostEnabled());
        DebugBox.out("Profile2Activity.onSaveInstanceState/tempUserImageFileUri=" + tempUserImageFileUri);
        DebugBox.out("Profile2Activity.onSaveInstanceState/userImagePath=" + userImagePath);
        DebugBox.out("Profile2Activity.onSaveInstanceState/userImageModified=" + userImageModified);
        DebugBox.out("Profile2Activity.onSaveInstanceState/tempDogImageFileUri=" + tempDogImageFileUri);
        DebugBox.out("Profile2Activity.onSaveInstanceState/dogImagePath=" + dogImagePath);
        DebugBox.out("Profile2Activity.onSaveInstanceState/dogImageModified=" + dogImageModified);
        DebugBox.out("Profile2Activity.onSaveInstanceState/userProfile=" + userProfile);
        DebugBox.out("Profile2Activity.onSaveInstanceState/hintDisplayed=" + hintDisplayed);
        DebugBox.out("Profile2Activity.onSaveInstanceState/dogBirthDate=" + dogBirthDate);
        DebugBox.out("Profile2Activity.onSaveInstanceState/dogBreed=" + dogBreed);
        outState.putBoolean("postEnabled", isPostEnabled());
        outState.putParcelable("tempUserImageFileUri", tempUserImageFileUri);
        outState.putString("userImagePath", userImagePath);
        outState.putBoolean("userImageModified", userImageModified);
        outState.putParcelable("tempDogImageFileUri", tempDogImageFileUri);
        outState.putString("dogImagePath", dogImagePath);
        outState.putBoolean("dogImageModified", dogImageModified);
        outState.putSerializable("userProfile", userProfile);
        outState.putBoolean("hintDisplayed", hintDisplayed);
        outState.putSerializable("dogBirthDate", dogBirthDate);
        outState.putSerializable("dogBreed", dogBreed);
        super.onSaveInstanceState(outState);
    }

    /**
     * Sets the light font on every field and wires the date and breed pickers, with tap targets
     * that clear them. Fills the dog fields when a dog exists, loads both images and routes the
     * two image buttons to onClick.
     */
    private void initViews(View rootView) {
        TextView txtProfileUserTitle = (TextView)rootView.findViewById(R.id.txtProfileUserTitle);
        txtProfileUserTitle.setTypeface(MookieApp.fonts().getLightTypeface());

        final TextView txtProfileDogBirthdate = (TextView)rootView.findViewById(R.id.txtProfileDogBirthdate);
        txtProfileDogBirthdate.setTypeface(MookieApp.fonts().getLightTypeface());
        txtProfileDogBirthdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker opens at the current birth date, or at today when none is set.
                // Calendar.MONTH is zero-based and is passed straight through, and the chosen date
                // comes back in onDateSet.
                Calendar calendar = Calendar.getInstance();
                if(dogBirthDate != null) {
                    calendar.setTimeInMillis(dogBirthDate.getMillis());
                }
                int year = calendar.get(Calendar.YEAR);
                int month = calendar.get(Calendar.MONTH);
                int day = calendar.get(Calendar.DATE);
                DatePickerDialog dialog = DatePickerDialog.newInstance(ProfileFragment2.this, year, month, day);
                dialog.show(getFragmentManager(), "datePicker");
            }
        });
        // a tap on the right compound drawable clears the birth date
        txtProfileDogBirthdate.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    TextView txtView = (TextView) view;
                    Drawable[] drawableButtons = txtView.getCompoundDrawables();
                    if (drawableButtons.length > 0) {
                        // getCompoundDrawables returns left, top, right and bottom in that order,
                        // so index 2 is the clear icon. The hit box runs from width minus total
                        // right padding to the right edge. For example, with width 600 and total
                        // right padding 80, any x from 520 to 600 clears the date. Returning true
                        // uses up the event, so the click listener does not open the picker.
                        Drawable rightButton = drawableButtons[2];
                        if (rightButton != null) {
                            int x = (int) event.getX();
                            int y = (int) event.getY();
                            int startX = txtView.getWidth() - txtView.getTotalPaddingRight();
                            int endX = txtView.getWidth();
                            int startY = txtView.getTotalPaddingTop();
                            int endY = txtView.getHeight();
                            if (x >= startX && x <= endX && y >= startY && y <= endY) {
                                dogBirthDate = null;
                                txtProfileDogBirthdate.setText("");
                                return true;
                            }
                        }
                    }
                }
                return false;
            }
        });

        final TextView txtProfileDogBreed = (TextView)rootView.findViewById(R.id.txtProfileDogBreed);
        txtProfileDogBreed.setTypeface(MookieApp.fonts().getLightTypeface());
        txtProfileDogBreed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The chooser gets the current breed code so it can mark it. Its answer comes back
                // under REQUEST_SELECT_BREED.
                Intent intent = new Intent(getActivity(), BreedSelectActivity.class);
                if(dogBreed != null) {
                    intent.putExtra("selected_breed_code", dogBreed.getCode());
                }
                startActivityForResult(intent, REQUEST_SELECT_BREED);
            }
        });
        // a tap on the right compound drawable clears the breed
        txtProfileDogBreed.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    TextView txtView = (TextView) view;
                    Drawable[] drawableButtons = txtView.getCompoundDrawables();
                    if (drawableButtons.length > 0) {
                        // Same right-drawable hit test as the birth date field. Using up the event
                        // stops the breed chooser from opening on a clear tap.
                        Drawable rightButton = drawableButtons[2];
                        if (rightButton != null) {
                            int x = (int) event.getX();
                            int y = (int) event.getY();
                            int startX = txtView.getWidth() - txtView.getTotalPaddingRight();
                            int endX = txtView.getWidth();
                            int startY = txtView.getTotalPaddingTop();
                            int endY = txtView.getHeight();
                            if (x >= startX && x <= endX && y >= startY && y <= endY) {
                                dogBreed = null;
                                txtProfileDogBreed.setText("");
                                return true;
                            }
                        }
                    }
                }
                return false;
            }
        });

        EditText editProfileDogName = (EditText)rootView.findViewById(R.id.editProfileDogName);
        editProfileDogName.setTypeface(MookieApp.fonts().getLightTypeface());

        EditText editProfileDogLocation = (EditText)rootView.findViewById(R.id.editProfileDogLocation);
        editProfileDogLocation.setTypeface(MookieApp.fonts().getLightTypeface());

        EditText editProfileDogAbout = (EditText)rootView.findViewById(R.id.editProfileDogAbout);
        editProfileDogAbout.setTypeface(MookieApp.fonts().getLightTypeface());

        // New-dog mode shows the hint only once per fragment. The dog image is still set up, so a
        // picture picked before a rebuild is shown again.
        if(dogProfile == null){
            if(!hintDisplayed) {
                AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
                b.setTitle("THIS IS YOUR PROFILE PAGE");
                b.setMessage("For start, enter a dog name and select a favorite picture.");
                b.setPositiveButton("OK", null);
                b.show();
                hintDisplayed = true;
            }

            initDogImage(rootView);
        }
        else {
            editProfileDogName.setText(dogProfile.getName());
            editProfileDogLocation.setText(dogProfile.getLocation());
            // The date is shown as month abbreviation, two-digit day and year, the same format
            // onDateSet uses.
            if(dogBirthDate != null) {
                txtProfileDogBirthdate.setText(dogBirthDate.format("MMM dd, yyyy"));
            }
            if(dogBreed != null) {
                txtProfileDogBreed.setText(dogBreed.getName());
            }
            editProfileDogAbout.setText(dogProfile.getAbout());

            initDogImage(rootView);
        }

        EditText editProfileUserName = (EditText)rootView.findViewById(R.id.editProfileUserName);
        editProfileUserName.setTypeface(MookieApp.fonts().getLightTypeface());
        editProfileUserName.setText(userProfile.getDisplayName());

        EditText editProfileUserAbout = (EditText)rootView.findViewById(R.id.editProfileUserAbout);
        editProfileUserAbout.setTypeface(MookieApp.fonts().getLightTypeface());
        editProfileUserAbout.setText(userProfile.getAbout());

        initUserImage(rootView);

        rootView.findViewById(R.id.btnProfileDogImage).setOnClickListener(this);
        rootView.findViewById(R.id.btnProfileUserImage).setOnClickListener(this);

    }

    /**
     * Chooses the dog picture in priority order. A pending change with a path loads the temp file,
     * and a pending removal shows the generic default. Otherwise a stored URL loads remotely, an
     * existing dog gets the default for its object id, and a new dog gets the generic default.
     */
    private void initDogImage(View rootView) {
        ImageView imgProfileDogImage = (ImageView)rootView.findViewById(R.id.imgProfileDogImage);

        if(dogImageModified) {
            if(dogImagePath != null) {
                DebugBox.out("initViews/loading temp dog image: " + dogImagePath);
                MookieApp.images().loadDogProfileImage(new File(dogImagePath).getPath(), imgProfileDogImage, R.drawable.bajadera_empty);
            }
            else {
                int imageResId = MookieApp.get().getDefaultDogProfileImageId(null);
                imgProfileDogImage.setImageDrawable(getResources().getDrawable(imageResId));
            }
        }
        else if (dogProfile != null && dogProfile.getImageProfileUrl() != null) {
            DebugBox.out("initViews/loading stored dog image: " + dogProfile.getImageProfileUrl());
            MookieApp.images().loadDogProfileImage(dogProfile.getImageProfileUrl(), imgProfileDogImage, R.drawable.bajadera_empty);
        }
        else if (dogProfile != null) {
            int imageResId = MookieApp.get().getDefaultDogProfileImageId(dogProfile.getObjectId());
            imgProfileDogImage.setImageDrawable(getResources().getDrawable(imageResId));
        }
        else {
            int imageResId = MookieApp.get().getDefaultDogProfileImageId(null);
            imgProfileDogImage.setImageDrawable(getResources().getDrawable(imageResId));
        }
    }

    /**
     * Same priority for the user picture: a pending change, then the stored URL, then the no-image
     * drawable. It uses the same loader as the dog picture.
     */
    private void initUserImage(View rootView) {
        ImageView imgProfileUserImage = (ImageView)rootView.findViewById(R.id.imgProfileUserImage);

        if(userImageModified) {
            if(userImagePath != null) {
                DebugBox.out("initViews/loading temp user image: " + userImagePath);
                MookieApp.images().loadDogProfileImage(new File(userImagePath).getPath(), imgProfileUserImage, R.drawable.bajadera_empty);
            }
            else {
                imgProfileUserImage.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.no_image_user_profile));
            }
        }
        else if (userProfile.getImageProfileUrl() != null) {
            DebugBox.out("initViews/loading stored user image: " + userProfile.getImageProfileUrl());
            MookieApp.images().loadDogProfileImage(userProfile.getImageProfileUrl(), imgProfileUserImage, R.drawable.bajadera_empty);
        }
        else {
            imgProfileUserImage.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.no_image_user_profile));
        }

    }

    /**
     * Decides whether the "Remove image" option is offered. A stored URL or a picked path is
     * enough; the modified flag is not checked.
     */
    private boolean hasDogImage(){
        return ((dogProfile != null && dogProfile.getImageProfileUrl() != null)
                || dogImagePath != null);
    }

    private boolean hasUserImage(){
        return ((userProfile != null && userProfile.getImageProfileUrl() != null)
                || userImagePath != null);
    }

    /**
     * Storage permission is required before the image options open. Codes 43 and 44 tell
     * onRequestPermissionsResult which picture the request was for.
     */
    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.btnProfileDogImage:
                if (SysBox.hasStoragePermission(getActivity())) {
                    addDogImage();
                }
                else {
                    requestStoragePermission(43);
                }
                break;
            case R.id.btnProfileUserImage:
                if (SysBox.hasStoragePermission(getActivity())) {
                    addUserImage();
                }
                else {
                    requestStoragePermission(44);
                }
                break;
            default:
                break;
        }
    }

    private void requestStoragePermission(int request) {
        String[] permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
        ActivityCompat.requestPermissions(getActivity(), permissions, request);
    }

    /**
     * One permission is requested, so exactly one granted result is needed. An empty result array
     * counts as denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch(requestCode){
            case 43:
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    addDogImage();
                }
                else {
                    Toast.makeText(MookieApp.get(), "You need to enable storage access.", Toast.LENGTH_SHORT).show();
                }
                break;
            case 44:
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    addUserImage();
                }
                else {
                    Toast.makeText(MookieApp.get(), "You need to enable storage access.", Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }
    }

    private void addDogImage(){
        AlertDialog.Builder b = new AlertDialog.Builder(getActivity());

        // The two parallel lists map a dialog row to a fixed option code whether or not "Remove
        // image" is present. For example, row index 2 exists only when hasDogImage is true, and it
        // maps to code 3.
        final List<Integer> optCodes = new ArrayList<Integer>();
        final List<String> optTitles = new ArrayList<String>();

        optCodes.add(1);
        optTitles.add("Take image from camera");

        optCodes.add(2);
        optTitles.add("Select from gallery");

        if(hasDogImage()) {
            optCodes.add(3);
            optTitles.add("Remove image");
        }

        b.setItems(optTitles.toArray(new String[optTitles.size()]), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                int option = optCodes.get(which);
                if(option == 1){
                    addDogCameraImage();
                }
                else if(option == 2){
                    addDogGalleryImage();
                }
                else if(option == 3){
                    // Removal sets the modified flag with a null path, so the save sends a
                    // removal. The temp file is deleted, and the view shows the per-dog default,
                    // or bajadera_empty for a new dog.
                    dogImageModified = true;
                    dogImagePath = null;

                    removeTempDogFile();

                    ImageView imageView = (ImageView)ProfileFragment2.this.getView().findViewById(R.id.imgProfileDogImage);
                    int imageResId = (dogProfile != null) ? MookieApp.get().getDefaultDogProfileImageId(dogProfile.getObjectId()) : R.drawable.bajadera_empty;
                    imageView.setImageDrawable(getResources().getDrawable(imageResId));
                }
            }
        });
        b.show();

    }

    private void addUserImage(){
        AlertDialog.Builder b = new AlertDialog.Builder(getActivity());

        final List<Integer> optCodes = new ArrayList<Integer>();
        final List<String> optTitles = new ArrayList<String>();

        optCodes.add(1);
        optTitles.add("Take image from camera");

        optCodes.add(2);
        optTitles.add("Select from gallery");

        // Same option mapping as addDogImage, with hasUserImage deciding whether "Remove image" is
        // offered.
        if(hasUserImage()) {
            optCodes.add(3);
            optTitles.add("Remove image");
        }

        b.setItems(optTitles.toArray(new String[optTitles.size()]), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                int option = optCodes.get(which);
                if(option == 1){
                    addUserCameraImage();
                }
                else if(option == 2){
                    addUserGalleryImage();
                }
                else if(option == 3){
                    // Removal sets the modified flag with a null path and deletes the user temp
                    // file; the view shows the no-image drawable.
                    userImageModified = true;
                    userImagePath = null;

                    removeTempUserFile();

                    ImageView imageView = (ImageView)ProfileFragment2.this.getView().findViewById(R.id.imgProfileUserImage);
                    imageView.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.no_image_user_profile));
                }
            }
        });
        b.show();

    }

    /**
     * Creates the capture target and keeps its file URI, which later serves as both crop source
     * and crop destination. From API 24 the camera app gets a FileProvider content URI, because
     * file URIs can no longer be shared with other apps; older versions get the file URI. A
     * missing temp file ends the flow with a toast.
     */
    private void addDogCameraImage(){

        File tempImageFile = FileBox.getTempFile(MookieApp.get(), true);
        if(tempImageFile == null) {
            Toast.makeText(MookieApp.get(), "Unable to take new camera image.\nHave you disabled storage permission?", Toast.LENGTH_LONG).show();
            return;
        }
        setTempDogImageFileUri(SysBox.getUriFromFile(tempImageFile));
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (Build.VERSION.SDK_INT >= 24) {
            Uri authorityUri = FileProvider.getUriForFile(MookieApp.get(), "com.mookieapp.fileprovider", tempImageFile);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, authorityUri);
        }
        else {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, getTempDogImageFileUri());
        }
        startActivityForResult(intent, REQUEST_CROP2_DOG_TAKE_IMAGE);

    }

    /**
     * Opens the gallery picker through the crop library. The picked image returns with the dog
     * gallery request code.
     */
    private void addDogGalleryImage(){
        Crop.pickImage(getActivity(), this, REQUEST_CROP2_DOG_GET_IMAGE);
    }

    /**
     * Same as addDogCameraImage, for the user picture.
     */
    private void addUserCameraImage(){

        File tempImageFile = FileBox.getTempFile(MookieApp.get(), true);
        if(tempImageFile == null) {
            Toast.makeText(MookieApp.get(), "Unable to take new camera image.\nHave you disabled storage permission?", Toast.LENGTH_LONG).show();
            return;
        }
        setTempUserImageFileUri(SysBox.getUriFromFile(tempImageFile));
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (Build.VERSION.SDK_INT >= 24) {
            Uri authorityUri = FileProvider.getUriForFile(MookieApp.get(), "com.mookieapp.fileprovider", tempImageFile);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, authorityUri);
        }
        else {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, getTempUserImageFileUri());
        }
        startActivityForResult(intent, REQUEST_CROP2_USER_TAKE_IMAGE);

    }

    private void addUserGalleryImage(){
        Crop.pickImage(getActivity(), this, REQUEST_CROP2_USER_GET_IMAGE);
    }

    /**
     * Images pass through two results. The source result reads the rotation, picks the crop
     * destination and starts a square crop. The crop result rotates the file, decodes it, shows it
     * and records its path. A cancel at either stage returns early and leaves earlier choices
     * untouched.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        DebugBox.out("ProfileFragment.onActivityResult: requestCode=" + requestCode
            + ", resultCode=" + resultCode
            + ", data=" + ((data == null) ? "null" : data.describeContents()));

        if(resultCode == Activity.RESULT_CANCELED) {
            DebugBox.out("Canceled");
            return;
        }

        switch(requestCode) {
            case REQUEST_SELECT_BREED:
                if(data != null && data.getExtras() != null && getView() != null) {
                    // Only a Breed under "selected_breed" updates the working breed and its label,
                    // then returns.
                    Serializable item = data.getExtras().getSerializable("selected_breed");
                    if(item instanceof  Breed) {
                        dogBreed = (Breed)item;
                        TextView txtProfileDogBreed = (TextView) getView().findViewById(R.id.txtProfileDogBreed);
                        txtProfileDogBreed.setText(dogBreed.getName());
                        return;
                    }
                }
                // no break
            case REQUEST_CROP2_DOG_TAKE_IMAGE:
                // no break
            case REQUEST_CROP2_DOG_GET_IMAGE:
                Uri sourceDogUri;
                // A gallery result carries the picked image in data; a camera capture was written
                // to the temp file, so that file is the source.
                if(requestCode == REQUEST_CROP2_DOG_GET_IMAGE){
                    sourceDogUri = data.getData();
                }
                else {
                    sourceDogUri = getTempDogImageFileUri();
                }

                // The angle is kept in a field because it is applied only when the later crop
                // result arrives.
                int sourceDogImageRotation = CropUtil.getExifRotation(CropUtil.getFromMediaUri(MookieApp.get(), MookieApp.get().getContentResolver(), sourceDogUri));
                setTempDogImageFileRotation(sourceDogImageRotation);
                if(sourceDogImageRotation != 0) {
                    DebugBox.out("Source image rotated by " + sourceDogImageRotation + " degrees");
                }

                // a camera image is cropped in place, a gallery image into a new temp file
                if(requestCode == REQUEST_CROP2_DOG_GET_IMAGE) {
                    // A gallery pick needs a new temp file. Replacing the URI makes
                    // destinationDogUri below point to it, while a camera capture is cropped onto
                    // itself.
                    File tempImageFile = FileBox.getTempFile(MookieApp.get(), true);
                    if(tempImageFile == null) {
                        Toast.makeText(MookieApp.get(), "Unable to crop image.\nHave you disabled storage permission?", Toast.LENGTH_LONG).show();
                        return;
                    }
                    setTempDogImageFileUri(SysBox.getUriFromFile(tempImageFile));
                }
                Uri destinationDogUri = getTempDogImageFileUri();
                // The crop is square and capped at 768 on each side. For example, a 3000x2000
                // source gives at most a 768x768 file, written at destinationDogUri.
                Crop.of(sourceDogUri, destinationDogUri).asSquare().withMaxSize(PROFILE_IMAGE_WIDTH, PROFILE_IMAGE_HEIGHT).start(getActivity(), this, REQUEST_CROP2_DOG_CROP_IMAGE);
                break;
            case REQUEST_CROP2_DOG_CROP_IMAGE:
                // Rotation is applied after cropping, to the crop output in place, and only for a
                // nonzero EXIF angle.
                if(getTempDogImageFileRotation() != 0) {
                    DebugBox.out("Rotating image by " + getTempDogImageFileRotation() + " degrees");
                    UiBox.rotateImage(getTempDogImageFileUri().getPath(), PROFILE_IMAGE_WIDTH, PROFILE_IMAGE_HEIGHT, getTempDogImageFileRotation());
                }

                // If the file cannot be decoded, the bitmap is null: the path and flag stay as
                // they were, and the previous choice remains the one to upload.
                Bitmap cropDogBitmap = BitmapFactory.decodeFile(getTempDogImageFileUri().getPath());
                if(cropDogBitmap != null) {
                    ImageView imgProfileDogImage = (ImageView)getView().findViewById(R.id.imgProfileDogImage);
                    imgProfileDogImage.setImageBitmap(cropDogBitmap);
                    dogImagePath = getTempDogImageFileUri().getPath();
                    dogImageModified = true;
                }
                break;
            case REQUEST_CROP2_USER_TAKE_IMAGE:
                // no break
            case REQUEST_CROP2_USER_GET_IMAGE:
                Uri sourceUserUri;
                // Same source choice as for the dog, with the test reversed: a capture uses the
                // temp file, a gallery pick uses data.
                if(requestCode == REQUEST_CROP2_USER_TAKE_IMAGE){
                    sourceUserUri = getTempUserImageFileUri();
                }
                else {
                    sourceUserUri = data.getData();
                }

                int sourceUserImageRotation = CropUtil.getExifRotation(CropUtil.getFromMediaUri(MookieApp.get(), MookieApp.get().getContentResolver(), sourceUserUri));
                setTempUserImageFileRotation(sourceUserImageRotation);
                if(sourceUserImageRotation != 0) {
                    DebugBox.out("Source image rotated by " + sourceUserImageRotation + " degrees");
                }

                // a camera image is cropped in place, a gallery image into a new temp file
                if(requestCode == REQUEST_CROP2_USER_GET_IMAGE) {
                    // A gallery pick gets a new temp file for the crop output; a capture is
                    // cropped in place.
                    File tempImageFile2 = FileBox.getTempFile(MookieApp.get(), true);
                    if(tempImageFile2 == null) {
                        Toast.makeText(MookieApp.get(), "Unable to crop image.\nHave you disabled storage permission?", Toast.LENGTH_LONG).show();
                        return;
                    }
                    setTempUserImageFileUri(SysBox.getUriFromFile(tempImageFile2));
                }
                Uri destinationUserUri = getTempUserImageFileUri();
                Crop.of(sourceUserUri, destinationUserUri).asSquare().withMaxSize(PROFILE_IMAGE_WIDTH, PROFILE_IMAGE_HEIGHT).start(getActivity(), this, REQUEST_CROP2_USER_CROP_IMAGE);
                break;
            case REQUEST_CROP2_USER_CROP_IMAGE:
                // Rotates and decodes the user crop output; only a successful decode records the
                // path and sets userImageModified.
                if(getTempUserImageFileRotation() != 0) {
                    DebugBox.out("Rotating image by " + getTempUserImageFileRotation() + " degrees");
                    UiBox.rotateImage(getTempUserImageFileUri().getPath(), PROFILE_IMAGE_WIDTH, PROFILE_IMAGE_HEIGHT, getTempUserImageFileRotation());
                }

                Bitmap cropUserBitmap = BitmapFactory.decodeFile(getTempUserImageFileUri().getPath());
                if(cropUserBitmap != null) {
                    ImageView imgProfileUserImage = (ImageView)getView().findViewById(R.id.imgProfileUserImage);
                    imgProfileUserImage.setImageBitmap(cropUserBitmap);
                    userImagePath = getTempUserImageFileUri().getPath();
                    userImageModified = true;
                }
                break;
        }

    }

    /**
     * Names are trimmed, so whitespace alone counts as empty. The dog name is checked first, and
     * only the first missing name is flagged on its field.
     */
    private boolean checkData() {
        boolean rc = false;

        EditText editProfileDogName = (EditText)getView().findViewById(R.id.editProfileDogName);
        String dogName = editProfileDogName.getText().toString().trim();
        if(dogName.length() == 0) {
            UiBox.alertOnView(getActivity(), null, R.mipmap.icon_launcher, editProfileDogName, "You need to enter dog name.");
        }
        else {
            EditText editProfileUserName = (EditText) getView().findViewById(R.id.editProfileUserName);
            String userName = editProfileUserName.getText().toString().trim();
            if (userName.length() == 0) {
                UiBox.alertOnView(getActivity(), null, R.mipmap.icon_launcher, editProfileUserName, "You need to enter your name.");
            }
            else {
                rc = true;
            }
        }
        return rc;
    }

    /**
     * Saving is disabled first, so another tap shows the "in progress" toast. The user is copied
     * with the copy constructor. An empty dog list gets a new DogProfile appended; otherwise a
     * copy of dogProfile replaces index 0, so other dogs stay as they are.
     */
    private void executeProfileSaveTask() {
        setPostEnabled(false);

        UserProfile user = new UserProfile(userProfile);

        EditText editProfileUserName = (EditText)getView().findViewById(R.id.editProfileUserName);
        String userName = editProfileUserName.getText().toString().trim();
        user.setDisplayName(userName);

        EditText editProfileUserAbout = (EditText)getView().findViewById(R.id.editProfileUserAbout);
        String userAbout = editProfileUserAbout.getText().toString().trim();
        user.setAbout(userAbout);

        DogProfile dog;
        if(user.getDogList().size() == 0) {
            dog = new DogProfile();
        }
        else {
            dog = new DogProfile(dogProfile);
        }

        EditText editProfileDogName = (EditText)getView().findViewById(R.id.editProfileDogName);
        String dogName = editProfileDogName.getText().toString().trim();
        dog.setName(dogName);

        dog.setBirthDate(dogBirthDate);

        dog.setBreed(dogBreed);

        EditText editProfileDogAbout = (EditText)getView().findViewById(R.id.editProfileDogAbout);
        String dogAbout = editProfileDogAbout.getText().toString().trim();
        dog.setAbout(dogAbout);

        EditText editProfileDogLocation = (EditText)getView().findViewById(R.id.editProfileDogLocation);
        String dogLocation = editProfileDogLocation.getText().toString().trim();
        dog.setLocation(dogLocation);

        if(user.getDogList().size() == 0) {
            user.getDogList().add(dog);
        }
        else {
            user.getDogList().set(0, dog);
        }

        // These bundle keys must match the reads in onBackgroundTask. The image flags and paths
        // are passed as they stand, including null paths for removals.
        UserAndDogProfileSaveTask task = new UserAndDogProfileSaveTask();
        Bundle params = new Bundle();
        params.putSerializable("userProfile", user);
        params.putBoolean("dogImageModified", dogImageModified);
        params.putString("dogImagePath", dogImagePath);
        params.putBoolean("userImageModified", userImageModified);
        params.putString("userImagePath", userImagePath);
        if(dogImageModified) {
            DebugBox.out("Updating dog image: " + dogImagePath);
        }
        if(userImageModified) {
            DebugBox.out("Updating user image: " + userImagePath);
        }
        task.executeParallel(params);

    }

    @Override
    public void onDateSet(DatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth) {

        Calendar calendar = Calendar.getInstance();
        // The time is set to 12:00:00, so an offset of under twelve hours keeps the same calendar
        // day. Milliseconds keep the value from the current time.
        calendar.set(year, monthOfYear, dayOfMonth, 12,0,0);
        dogBirthDate = Timestamp.from(calendar.getTime());

        TextView txtProfileDogBirthdate = (TextView)getView().findViewById(R.id.txtProfileDogBirthdate);
        txtProfileDogBirthdate.setText(dogBirthDate.format("MMM dd, yyyy"));

    }

    /**
     * Shows a progress dialog, runs the profile save off the UI thread, and turns the returned
     * profile into cache and model updates. Saving is enabled again when the task ends.
     */
    private class UserAndDogProfileSaveTask extends ThreadedAsyncTask<Bundle, Void, UserProfile> {

        private ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(getActivity());
            dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
            dialog.setInverseBackgroundForced(false);
            // A null number format hides the "current/max" text and leaves only the progress bar
            // and percent.
            dialog.setProgressNumberFormat(null);
            dialog.setTitle("SAVE PROFILE");

            dialog.show();
        }

        @Override
        protected UserProfile onBackgroundTask(Bundle... params) throws Exception {

            // Values are read from the bundle rather than the fragment's fields, so edits made
            // while saving do not change what is uploaded.
            Bundle param = params[0];
            UserProfile user = (UserProfile)param.getSerializable("userProfile");
            boolean dogImageModified = param.getBoolean("dogImageModified");
            String dogImagePath = param.getString("dogImagePath");
            boolean userImageModified = param.getBoolean("userImageModified");
            String userImagePath = param.getString("userImagePath");

            return MookieApp.api().userProfileSave(user, dogImageModified, dogImagePath, userImageModified, userImagePath, new MookieApi.EventListener() {
                @Override
                public void setProgressMessage(final String message) {
                    // Progress messages may arrive on a worker thread, so the title change is
                    // posted to the UI thread, and only while the dialog is showing and the
                    // activity is alive.
                    if (dialog.isShowing() && getActivity() != null && !getActivity().isFinishing()) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dialog.setTitle(message);
                            }
                        });
                    }
                }

                @Override
                public void publishProgress(int progress) {
                    if (dialog.isShowing() && getActivity() != null && !getActivity().isFinishing()) {
                        dialog.setProgress(progress);
                    }
                }
            });
        }

        @Override
        protected void onPostExecute(UserProfile result) {
            // The dialog is closed only when it is showing and its activity is still alive, then
            // cleared. Saving is re-enabled before the result is passed to the base class.
            if(dialog != null) {
                if (dialog.isShowing() && getActivity() != null && !getActivity().isFinishing()) {
                    dialog.dismiss();
                }

                dialog = null;
            }
            setPostEnabled(true);
            super.onPostExecute(result);
        }

        @Override
        protected void onSuccess(UserProfile result) {
            // The returned profile replaces the cached dog list, the cached profile and the
            // model's user. The activity is finished with result code 3 only when it still exists;
            // the toast shows either way.
            MookieApp.model().getCache().saveDogList(result.getDogList());
            MookieApp.model().getCache().saveUserProfile(result);
            MookieApp.model().getUser().setUserProfile(result);
            Toast.makeText(MookieApp.get(), "Profile updated", Toast.LENGTH_SHORT).show();
            if(getActivity() != null && !getActivity().isFinishing()) {
                getActivity().setResult(3);
                getActivity().finish();
            }
        }

        @Override
        protected void onFail() {
            if(getActivity() != null && !getActivity().isFinishing()) {
                // getLastResultCode is shown to the user inside the failure message, and only
                // while the activity is alive.
                Toast.makeText(MookieApp.get(), "Unable to update profile at the moment (" + getLastResultCode() + "). Please try again later.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    public boolean isPostEnabled() {
        return postEnabled;
    }

    /**
     * While false, the save action shows the "in progress" toast instead of starting another save.
     */
    public void setPostEnabled(boolean postEnabled) {
        this.postEnabled = postEnabled;
    }

    public Uri getTempUserImageFileUri() {
        return tempUserImageFileUri;
    }

    public void setTempUserImageFileUri(Uri tempUserImageFileUri) {
        this.tempUserImageFileUri = tempUserImageFileUri;
    }

    public Uri getTempDogImageFileUri() {
        return tempDogImageFileUri;
    }

    public void setTempDogImageFileUri(Uri tempDogImageFileUri) {
        this.tempDogImageFileUri = tempDogImageFileUri;
    }

    public int getTempUserImageFileRotation() {
        return tempUserImageFileRotation;
    }

    public void setTempUserImageFileRotation(int tempUserImageFileRotation) {
        this.tempUserImageFileRotation = tempUserImageFileRotation;
    }

    public int getTempDogImageFileRotation() {
        return tempDogImageFileRotation;
    }

    public void setTempDogImageFileRotation(int tempDogImageFileRotation) {
        this.tempDogImageFileRotation = tempDogImageFileRotation;
    }

}
