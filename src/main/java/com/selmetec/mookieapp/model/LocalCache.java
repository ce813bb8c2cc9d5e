/*
 * Persists app state as JSON files in the application's internal files directory using Gson, with
 * one file per kind of data and two for the follow model. Each save method builds a Gson,
 * serializes with an explicit TypeToken, writes the bytes through FileBox and returns false on a
 * failed write or any exception. Each load except loadFollowManager returns null when FileBox
 * yields no data or parsing throws, logging the error to DebugBox. saveFollowManager and
 * loadFollowManager move the follow model through a followers file and a following file, and clear
 * deletes all seven files.
 */
package com.selmetec.mookieapp.model;

import com.selmetec.mookieapp.MookieApp;
import com.selmetec.mookieapp.model.data.DogProfile;
import com.selmetec.mookieapp.model.data.ExploreSection;
import com.selmetec.mookieapp.model.data.User;
import com.selmetec.mookieapp.model.data.UserProfile;
import com.selmetec.mookieapp.model.data.store.StoreShoppingCart;
import com.selmetec.mookieapp.util.DebugBox;
import com.selmetec.mookieapp.util.FileBox;
import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;

public class LocalCache {

    /**
     * Each name is joined to the files directory by the path helpers below; renaming a file makes
     * the matching load miss data written under the old name.
     */
    private final static String FILENAME_USER = "user.json";

    private final static String FILENAME_USER_PROFILE = "user_profile.json";

    private final static String FILENAME_DOG_LIST = "dog_list.json";

    private final static String FILENAME_SHOPPING_CART = "shopping_cart.json";

    private final static String FILENAME_EXPLORE_TAB = "explore_tab.json";

    private final static String FILENAME_FOLLOW_MANAGER_FOLLOWERS = "friends_manager_followers.json";

    private final static String FILENAME_FOLLOW_MANAGER_FOLLOWING = "friends_manager_following.json";

    private static class SerializationExclusionStrategy implements ExclusionStrategy {

        @Override
        public boolean shouldSkipField(FieldAttributes fieldAttributes) {
            Expose expose = fieldAttributes.getAnnotation(Expose.class);
            return (expose != null && !expose.serialize());
        }

        @Override
        public boolean shouldSkipClass(Class<?> aClass) {
            return false;
        }

    }

    private static class DeserializationExclusionStrategy implements ExclusionStrategy {

        @Override
        public boolean shouldSkipField(FieldAttributes fieldAttributes) {
            Expose expose = fieldAttributes.getAnnotation(Expose.class);
            return (expose != null && !expose.deserialize());
        }

        @Override
        public boolean shouldSkipClass(Class<?> aClass) {
            return false;
        }

    }

    /**
     * Looked up on every call rather than cached, so every path helper depends on MookieApp.get()
     * being available.
     */
    private File getCachePath() {
        return MookieApp.get().getFilesDir();
    }

    /**
     * Paths are built by plain concatenation with "/", giving for example the files directory
     * followed by "/user.json".
     */
    private String getUserPath() {
        return getCachePath() + "/" + FILENAME_USER;
    }

    private String getUserProfilePath() {
        return getCachePath() + "/" + FILENAME_USER_PROFILE;
    }

    private String getDogListPath() {
        return getCachePath() + "/" + FILENAME_DOG_LIST;
    }

    private String getShoppingCartPath() {
        return getCachePath() + "/" + FILENAME_SHOPPING_CART;
    }

    private String getExploreTabPath() {
        return getCachePath() + "/" + FILENAME_EXPLORE_TAB;
    }

    private String getFollowManagerFollowersPath() {
        return getCachePath() + "/" + FILENAME_FOLLOW_MANAGER_FOLLOWERS;
    }

    private String getFollowManagerFollowingPath() {
        return getCachePath() + "/" + FILENAME_FOLLOW_MANAGER_FOLLOWING;
    }

    /**
     * Deletes every file this class writes; the results of FileBox.fileDelete are not checked, so
     * this method reports nothing.
     */
    public void clear() {
        FileBox.fileDelete(getUserPath());
        FileBox.fileDelete(getUserProfilePath());
        FileBox.fileDelete(getDogListPath());
        FileBox.fileDelete(getShoppingCartPath());
        FileBox.fileDelete(getExploreTabPath());
        FileBox.fileDelete(getFollowManagerFollowersPath());
        FileBox.fileDelete(getFollowManagerFollowingPath());
    }

    /**
     * Returns false when FileBox.fileWrite reports failure or anything throws. getBytes here and
     * new String in the loads both use the platform default charset, so save and load must run
     * under the same one.
     */
    public boolean saveUser(User user) {
        boolean result = true;
        try {
            Gson gson = createGsonBuilder();
            Type typeUser = new TypeToken<User>() {}.getType();
            String json = gson.toJson(user, typeUser);
            if(! FileBox.fileWrite(json.getBytes(), getUserPath()) ){
                result = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    /**
     * Returns null for a missing or unreadable file, for a parse error and for an empty file,
     * which Gson turns into null; callers cannot tell these cases apart.
     */
    public User loadUser() {
        User result = null;
        try {
            byte[] data = FileBox.fileRead( getUserPath() );
            if (data != null) {
                Gson gson = createGsonBuilder();
                String json = new String(data);
                Type typeUser = new TypeToken<User>(){}.getType();
                result = gson.fromJson(json, typeUser);
            }
        } catch (Exception e) {
            DebugBox.out(e);
        }
        return result;
    }

    /**
     * Same pattern as saveUser, writing user_profile.json instead.
     */
    public boolean saveUserProfile(UserProfile userProfile) {
        boolean result = true;
        try {
            Gson gson = createGsonBuilder();
            Type typeUserProfile = new TypeToken<UserProfile>() {}.getType();
            String json = gson.toJson(userProfile, typeUserProfile);
            if(! FileBox.fileWrite(json.getBytes(), getUserProfilePath()) ){
                result = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    public UserProfile loadUserProfile() {
        UserProfile result = null;
        try {
            byte[] data = FileBox.fileRead( getUserProfilePath() );
            if (data != null) {
                Gson gson = createGsonBuilder();
                String json = new String(data);
                Type typeUserProfile = new TypeToken<UserProfile>(){}.getType();
                result = gson.fromJson(json, typeUserProfile);
            }
        } catch (Exception e) {
            DebugBox.out(e);
        }
        return result;
    }

    public boolean saveDogList(List<DogProfile> dogList) {
        boolean result = true;
        try {
            Gson gson = createGsonBuilder();
            // The TypeToken keeps the List<DogProfile> element type, so the matching load rebuilds
            // DogProfile objects rather than generic maps.
            Type typeListOfDogProfile = new TypeToken<List<DogProfile>>() {}.getType();
            String json = gson.toJson(dogList, typeListOfDogProfile);
            if(! FileBox.fileWrite(json.getBytes(), getDogListPath()) ){
                result = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    /**
     * A stored JSON null, like a missing file, yields null rather than an empty list.
     */
    public List<DogProfile> loadDogList() {
        List<DogProfile> result = null;
        try {
            byte[] data = FileBox.fileRead( getDogListPath() );
            if (data != null) {
                Gson gson = createGsonBuilder();
                String json = new String(data);
                Type typeListOfDogProfile = new TypeToken<List<DogProfile>>(){}.getType();
                result = gson.fromJson(json, typeListOfDogProfile);
            }
        } catch (Exception e) {
            DebugBox.out(e);
        }
        return result;
    }

    public boolean saveShoppingCart(StoreShoppingCart shoppingCart) {
        boolean result = true;
        try {
            Gson gson = createGsonBuilder();
            Type typeStoreShoppingCart = new TypeToken<StoreShoppingCart>() {}.getType();
            String json = gson.toJson(shoppingCart, typeStoreShoppingCart);
            if(! FileBox.fileWrite(json.getBytes(), getShoppingCartPath()) ){
                result = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    public StoreShoppingCart loadShoppingCart() {
        StoreShoppingCart result = null;
        try {
            byte[] data = FileBox.fileRead( getShoppingCartPath() );
            if (data != null) {
                Gson gson = createGsonBuilder();
                Type typeStoreShoppingCart = new TypeToken<StoreShoppingCart>() {}.getType();
                String json = new String(data);
                result = gson.fromJson(json, typeStoreShoppingCart);
            }
        } catch (Exception e) {
            DebugBox.out(e);
        }
        return result;
    }

    /**
     * Writes the sections as one JSON array in list order; loadExploreTabList reads them back with
     * the same element type.
     */
    public boolean saveExploreTabList(List<ExploreSection> exploreSectionList) {
        boolean result = true;
        try {
            Gson gson = createGsonBuilder();
            Type typeListOfExploreSection = new TypeToken<List<ExploreSection>>() {}.getType();
            String json = gson.toJson(exploreSectionList, typeListOfExploreSection);
            if(! FileBox.fileWrite(json.getBytes(), getExploreTabPath()) ){
                result = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    public List<ExploreSection> loadExploreTabList() {
        List<ExploreSection> result = null;
        try {
            byte[] data = FileBox.fileRead( getExploreTabPath() );
            if (data != null) {
                Gson gson = createGsonBuilder();
                String json = new String(data);
                Type typeListOfExploreSection = new TypeToken<List<ExploreSection>>(){}.getType();
                result = gson.fromJson(json, typeListOfExploreSection);
            }
        } catch (Exception e) {
            DebugBox.out(e);
        }
        return result;
    }

    /**
     * Each map becomes a JSON object whose names are the dog ids as text, so id 42 is written as
     * the name "42"; loadFollowManager reads the names back with an Integer key type.
     */
    public boolean saveFollowManager(FollowManager followManager){
        boolean result = true;
        try {
            Gson gson = createGsonBuilder();

            HashMap<Integer, List<DogProfile>> followersMap = followManager.getFollowersMap();
            Type typeFollowersMap = new TypeToken<HashMap<String, List<DogProfile>>>() {}.getType();
            String jsonFollowersMap = gson.toJson(followersMap, typeFollowersMap);
            // The write result is checked here, so this method returns false if a file was not
            // written.
            if(! FileBox.fileWrite(jsonFollowersMap.getBytes(), getFollowManagerFollowersPath()) ){
                result = false;
            }

            // Written even when the followers write failed, so the two files can come from
            // different saves; result then stays false.
            HashMap<Integer, List<DogProfile>> followingMap = followManager.getFollowingMap();
            Type typeFollowingMap = new TypeToken<HashMap<String, List<DogProfile>>>() {}.getType();
            String jsonFollowingMap = gson.toJson(followingMap, typeFollowingMap);
            if(! FileBox.fileWrite(jsonFollowingMap.getBytes(), getFollowManagerFollowingPath()) ){
                result = false;
            }

        } catch (Exception e) {
            // Reached when serialization throws; a followers file already written stays on disk,
            // and the following file is not written.
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    /**
     * Always returns a FollowManager, never null: a missing or unparsable file leaves the matching
     * map empty.
     */
    public FollowManager loadFollowManager() {

        FollowManager followManager = new FollowManager();

        try {
            Gson gson = createGsonBuilder();

            byte[] data = FileBox.fileRead( getFollowManagerFollowersPath() );
            if (data != null) {
                try {
                    String json = new String(data);
                    // The Integer key type turns each JSON name back into an id, e.g. "42" into
                    // 42.
                    Type typeFollowersMap = new TypeToken<HashMap<Integer, List<DogProfile>>>(){}.getType();
                    HashMap<Integer, List<DogProfile>> followersMap = gson.fromJson(json, typeFollowersMap);
                    // If parsing the followers file throws, the following file is still read.
                    followManager.setFollowersMap( followersMap );
                } catch (Exception e) {
                    DebugBox.out(e);
                }
            }

            // A parse error here is caught by the outer try instead, which leaves the following
            // map empty but keeps the followers already set.
            data = FileBox.fileRead( getFollowManagerFollowingPath() );
            if (data != null) {
                String json = new String(data);
                Type typeFollowingMap = new TypeToken<HashMap<Integer, List<DogProfile>>>(){}.getType();
                HashMap<Integer, List<DogProfile>> followingMap = gson.fromJson(json, typeFollowingMap);
                followManager.setFollowingMap( followingMap );
            }
        } catch (Exception e) {
            DebugBox.out(e);
        }
        return followManager;
    }

    private Gson createGsonBuilder() {
        return new GsonBuilder()
                .addSerializationExclusionStrategy(new LocalCache.SerializationExclusionStrategy())
                .addDeserializationExclusionStrategy(new LocalCache.DeserializationExclusionStrategy())
                .serializeSpecialFloatingPointValues()
                .create();
    }

}
