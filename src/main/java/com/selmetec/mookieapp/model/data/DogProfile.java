/*
 * Holds a dog's public profile and builds it from server JSON, taking the breed from the app-wide
 * breed map and resolving image URLs through MookieApp.getUrl. fromJSON also creates a minimal
 * UserProfile for the owning human from flat human_* keys, and returns null on JSONException.
 * getAdditionalInfo and getBirthdayInfo compose the one-line subtitle text from breed, location
 * and birth date.
 */
package com.selmetec.mookieapp.model.data;

import com.selmetec.mookieapp.MookieApp;
import com.selmetec.mookieapp.model.types.Timestamp;
import com.selmetec.mookieapp.util.JsonBox;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class DogProfile extends BaseObject implements Serializable {

    private final String MIDDLE_DOT = "\u00B7";
    /**
     * Separator placed, with a space on each side, between the parts that getAdditionalInfo joins.
     */
    private final String BULLET = "\u2022";

    private String name;
    private String about;
    private String location;
    private Breed breed;
    private String imageProfileUrl;
    private String imageProfileThumbUrl;
    private Timestamp birthDate;
    /**
     * Defaults to true for profiles built directly, but fromJSON overwrites it, so a profile
     * parsed without is_visible ends up invisible.
     */
    private boolean visible = true;

    private int numFollowing;
    private int numFollowers;
    private String shortCode;

    private UserProfile human;

    public DogProfile() {
    }

    /**
     * Copies fields through the getters. The thumb is read via getImageProfileThumbUrl, so a
     * source with no thumb has its full image URL stored as the copy's thumb. Breed, birth date
     * and human are shared references.
     */
    public DogProfile(DogProfile other) {
        super(other);
        this.setName(other.getName());
        this.setLocation(other.getLocation());
        this.setImageProfileUrl(other.getImageProfileUrl());
        this.setImageProfileThumbUrl(other.getImageProfileThumbUrl());
        this.setBirthDate(other.getBirthDate());
        this.setBreed(other.getBreed());
        this.setAbout(other.getAbout());
        this.setVisible(other.isVisible());
        this.setHuman(other.getHuman());
        this.setNumFollowing(other.getNumFollowing());
        this.setNumFollowers(other.getNumFollowers());
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getImageProfileUrl() {
        return imageProfileUrl;
    }

    public void setImageProfileUrl(String imageProfileUrl) {
        this.imageProfileUrl = imageProfileUrl;
    }

    public String getImageProfileThumbUrl() {
        // Falls back to the full-size image when no thumbnail is set, and returns null only when
        // both are null.
        return imageProfileThumbUrl != null ? imageProfileThumbUrl : getImageProfileUrl();
    }

    public void setImageProfileThumbUrl(String imageProfileThumbUrl) {
        this.imageProfileThumbUrl = imageProfileThumbUrl;
    }

    public Timestamp getBirthDate() {
        return birthDate;
    }

    public void setBirthDate(Timestamp birthDate) {
        this.birthDate = birthDate;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public Breed getBreed() {
        return breed;
    }

    public void setBreed(Breed breed) {
        this.breed = breed;
    }

    public String getAbout() {
        return about;
    }

    public void setAbout(String about) {
        this.about = about;
    }

    @Override
    public String toString() {
        // Gives, for example, Dog: 12 (Rex) for object id 12 and name Rex.
        return "Dog: "+this.getObjectId()+" ("+this.getName()+")";
    }

    /**
     * Joins the breed name, a non-blank location and, when showAge is set, the formatted birth
     * date, adding a separator only after something precedes it. With breed Beagle, location
     * Berlin and showAge false, the result is Beagle • Berlin; with no breed and a whitespace-only
     * location, it is empty.
     */
    public String getAdditionalInfo(boolean showAge) {
        StringBuilder additionalInfo = new StringBuilder();

        if (this.getBreed() != null) {
            additionalInfo.append(this.getBreed().getName());
        }

        if (this.getLocation() != null
                && this.getLocation().trim().length() > 0) {
            if (additionalInfo.length() > 0) {
                additionalInfo.append(' ').append(BULLET).append(' ');
            }
            additionalInfo.append(this.getLocation());
        }

        if (showAge
                && this.getBirthDate() != null) {
            if (additionalInfo.length() > 0) {
                additionalInfo.append(' ').append(BULLET).append(' ');
            }
            additionalInfo.append(this.getBirthdayInfo());
        }

        return additionalInfo.toString();
    }

    /**
     * Returns an empty string when no birth date is set; otherwise returns the date formatted with
     * the pattern MMM dd, yyyy.
     */
    public String getBirthdayInfo() {
        final StringBuilder birthdayInfo = new StringBuilder();

        if (this.getBirthDate() != null) {
            birthdayInfo.append(this.getBirthDate().format("MMM dd, yyyy"));
        }

        return birthdayInfo.toString();
    }

    public int getNumFollowing() {
        return numFollowing;
    }

    public void setNumFollowing(int numFollowing) {
        this.numFollowing = numFollowing;
    }

    public int getNumFollowers() {
        return numFollowers;
    }

    public void setNumFollowers(int numFollowers) {
        this.numFollowers = numFollowers;
    }

    public String getShortCode() {
        return shortCode;
    }

    public void setShortCode(String shortCode) {
        this.shortCode = shortCode;
    }

    public UserProfile getHuman() {
        return human;
    }

    public void setHuman(UserProfile human) {
        this.human = human;
    }

    public static DogProfile fromJSON(JSONObject json) {
        DogProfile dog = new DogProfile();

        try {
            dog.initFromJSON(json);

            dog.setName(JsonBox.jsonGetString(json, "name", null));
            dog.setAbout(JsonBox.jsonGetString(json, "about", null));
            dog.setShortCode(JsonBox.jsonGetString(json, "short_code", null));
            dog.setLocation(JsonBox.jsonGetString(json, "location", null));
            dog.setImageProfileUrl(MookieApp.getUrl(JsonBox.jsonGetString(json, "image_profile_url", null)));
            dog.setImageProfileThumbUrl(MookieApp.getUrl(JsonBox.jsonGetString(json, "image_profile_thumb_url", null)));
            dog.setNumFollowing(JsonBox.jsonGetInt(json, "num_following", 0));
            dog.setNumFollowers(JsonBox.jsonGetInt(json, "num_followers", 0));
            // Only the integer 1 counts as visible; 0, any other value or a missing key makes the
            // dog invisible.
            dog.setVisible(JsonBox.jsonGetInt(json, "is_visible", 0) == 1 ? true : false);

            // breed_code 0 means no breed, and a code absent from the app's breed map also leaves
            // breed null rather than failing.
            int breedCode = JsonBox.jsonGetInt(json, "breed_code", 0);
            if (breedCode != 0) {
                Breed breed = MookieApp.get().getBreedMap().get(breedCode);
                if (breed != null) {
                    dog.setBreed(breed);
                }
            }

            // A UserProfile is attached even when the JSON carries no human fields, with its id
            // defaulting to 0, so getHuman is non-null on every parsed dog.
            final UserProfile userProfile = new UserProfile();
            userProfile.setObjectId(JsonBox.jsonGetInt(json, "human_user_profile_id", 0));
            userProfile.setDisplayName(JsonBox.jsonGetString(json, "human_user_profile_name", null));
            userProfile.setImageProfileUrl(MookieApp.getUrl(JsonBox.jsonGetString(json, "human_image_profile_url", null)));
            userProfile.setImageProfileThumbUrl(MookieApp.getUrl(JsonBox.jsonGetString(json, "human_image_profile_thumb_url", null)));
            dog.setHuman(userProfile);

            // birth_date is read as a long that defaults to 0 and is handed to Timestamp.from.
            dog.setBirthDate(Timestamp.from(JsonBox.jsonGetLong(json, "birth_date", 0L)));

        } catch (JSONException e) {
			ThrowableExtension.printStackTrace(e);
            dog = null;
		}

        return dog;
    }

    /**
     * Null when there is no short code; otherwise a fixed share prefix followed by the code.
     */
    public String getShareUrl() {
        return (getShortCode() == null)
                ? null
                : "https://petshare.example/d/"+getShortCode();
    }
}
