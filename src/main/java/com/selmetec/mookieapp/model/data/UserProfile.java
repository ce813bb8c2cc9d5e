/*
 * Holds a user's public profile: display name, image URLs, about text, visibility, a list of
 * DogProfile entries and a list of shipping addresses. fromJSON builds a profile from JSON on top
 * of the inherited initFromJSON, and the copy constructor duplicates an existing profile. The
 * no-argument constructor makes a visible profile whose two lists start empty and non-null.
 */
package com.selmetec.mookieapp.model.data;

import com.selmetec.mookieapp.MookieApp;
import com.selmetec.mookieapp.model.data.store.StoreAddress;
import com.selmetec.mookieapp.util.JsonBox;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserProfile extends BaseObject implements Serializable {
    public UserProfile() {
        setVisible(true);
        setDogList(new ArrayList<DogProfile>());
        setShippingAddressList(new ArrayList<StoreAddress>());
    }

    // Copy constructor
    public UserProfile(final UserProfile userProfile) {
        super(userProfile);
        // The dog list is copied into a new ArrayList by setDogList, while the shipping address
        // list object is shared with the source. Because getImageProfileThumbUrl falls back to the
        // full URL, a source without a thumbnail gives the copy a thumbnail field equal to its
        // full image URL.
        setDisplayName(userProfile.getDisplayName());
        setImageProfileUrl(userProfile.getImageProfileUrl());
        setImageProfileThumbUrl(userProfile.getImageProfileThumbUrl());
        setAbout(userProfile.getAbout());
        setVisible(userProfile.isVisible());
        setDogList(userProfile.getDogList());
        setShippingAddressList(userProfile.getShippingAddressList());
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getImageProfileUrl() {
        return imageProfileUrl;
    }

    public void setImageProfileUrl(String imageProfileUrl) {
        this.imageProfileUrl = imageProfileUrl;
    }

    public String getImageProfileThumbUrl() {
        // A null thumbnail falls back to the full image URL, so the result is null only when both
        // URLs are null.
        return (imageProfileThumbUrl != null)
                ?
                imageProfileThumbUrl
                :
                getImageProfileUrl();
    }

    public void setImageProfileThumbUrl(String imageProfileThumbUrl) {
        this.imageProfileThumbUrl = imageProfileThumbUrl;
    }

    public String getAbout() {
        return about;
    }

    public void setAbout(String about) {
        this.about = about;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public List<DogProfile> getDogList() {
        return dogList;
    }

    public List<StoreAddress> getShippingAddressList() {
        return shippingAddressList;
    }

    public void setShippingAddressList(List<StoreAddress> shippingAddressList) {
        this.shippingAddressList = shippingAddressList;
    }

    public void setDogList(List<DogProfile> dogList) {
        // Stores a copy of the list, so later changes to the caller's list do not reach the
        // profile. A null argument makes the ArrayList constructor throw NullPointerException.
        this.dogList = new ArrayList<>(dogList);
    }

    @Override
    public String toString() {
        return "User: " + getObjectId() + " (" + getDisplayName() + ")";
    }

    // parse JSON object into object
    public static UserProfile fromJSON(JSONObject obj) {
        UserProfile userProfile = new UserProfile();
        try {
            userProfile.initFromJSON(obj);
            userProfile.setAbout(JsonBox.jsonGetString(obj, "about", null));
            userProfile.setDisplayName(JsonBox.jsonGetString(obj, "display_name", null));
            // Only is_visible equal to 1 makes the profile visible. This overrides the true set by
            // the constructor, so the 0 fallback gives an invisible profile.
            userProfile.setVisible(JsonBox.jsonGetInt(obj, "is_visible", 0) == 1);
            userProfile.setImageProfileUrl(MookieApp.getUrl(JsonBox.jsonGetString(obj, "image_profile_url", null)));
            userProfile.setImageProfileThumbUrl(MookieApp.getUrl(JsonBox.jsonGetString(obj, "image_profile_thumb_url", null)));
            // optJSONArray returns null when "dogList" is absent, which keeps the empty dog list
            // set by the constructor.
            JSONArray objDogList = obj.optJSONArray("dogList");
            if (objDogList != null) {
                List<DogProfile> dogList = new ArrayList<>();
                for (int i=0; i< objDogList.length(); ++i) {
                    // getJSONObject throws when an element is not an object, and the catch below
                    // then turns the whole profile into null. Entries for which
                    // DogProfile.fromJSON returns null are left out.
                    JSONObject objDog = objDogList.getJSONObject(i);
                    DogProfile dogProfile = DogProfile.fromJSON(objDog);
                    if (dogProfile != null) {
                        dogList.add(dogProfile);
                    }
                }
                userProfile.setDogList(dogList);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            userProfile = null;
        }
        // shippingAddressList is not read from JSON, so it stays the empty list made by the
        // constructor.
        return userProfile;
    }

    private String displayName;
    private String imageProfileUrl;
    private String about;
    private boolean visible;
    private String imageProfileThumbUrl;
    private List<DogProfile> dogList;
    private List<StoreAddress> shippingAddressList;
}
