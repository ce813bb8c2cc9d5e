/*
 * Declares the app's data-service contract: sign-up, login and session state, user and dog
 * profiles, stories with likes, comments and pins, articles, follows, packs, an explore feed, a
 * store and an installation record. It also defines the integer result codes that MookieAsyncTask
 * reports through getLastResultCode, and a progress callback passed into two of the calls. Most
 * calls declare throws Exception, which leaves error handling to callers such as
 * ThreadedAsyncTask. There, doInBackground catches the exception and processException turns it
 * into one of these codes.
 */
package com.selmetec.mookieapp.api;

import android.content.Context;
import android.support.annotation.Nullable;

import com.selmetec.mookieapp.model.data.Article;
import com.selmetec.mookieapp.model.data.Breed;
import com.selmetec.mookieapp.model.data.DogActivity;
import com.selmetec.mookieapp.model.data.DogProfile;
import com.selmetec.mookieapp.model.data.ExploreSection;
import com.selmetec.mookieapp.model.data.Follow;
import com.selmetec.mookieapp.model.data.Installation;
import com.selmetec.mookieapp.model.data.Pack;
import com.selmetec.mookieapp.model.data.Response;
import com.selmetec.mookieapp.model.data.Story;
import com.selmetec.mookieapp.model.data.User;
import com.selmetec.mookieapp.model.data.UserProfile;
import com.selmetec.mookieapp.model.data.store.StoreAddress;
import com.selmetec.mookieapp.model.data.store.StoreCategory;
import com.selmetec.mookieapp.model.data.store.StoreOrder;
import com.selmetec.mookieapp.model.data.store.StoreProduct;
import com.selmetec.mookieapp.model.data.store.StoreVendor;
import com.selmetec.mookieapp.model.types.GeoLocation;
import com.selmetec.mookieapp.model.types.Timestamp;

import java.util.List;
import java.util.Map;

public interface MookieApi {

    /**
     * Zero means success and negative values are errors. These numbers are not the
     * MookieApiException numbers: its WRONG_CREDENTIALS (-6) becomes RESULT_ERROR_NOT_FOUND (-2)
     * here, while -6 here means RESULT_ERROR_CRASH, which is stored for any exception that is not
     * a MookieApiException.
     */
    public static final int RESULT_OK = 0;
    public static final int RESULT_ERROR_UNKNOWN = -1;
    public static final int RESULT_ERROR_NOT_FOUND = -2;
    public static final int RESULT_ERROR_USERNAME_TAKEN = -3;
    public static final int RESULT_ERROR_INVALID_EMAIL_ADDRESS = -4;
    public static final int RESULT_ERROR_CONNECTION_FAILED = -5;
    public static final int RESULT_ERROR_CRASH = -6;
    public static final int RESULT_ERROR_EMAIL_NOT_FOUND = -7;
    public static final int RESULT_ERROR_SERVICE_ERROR = -8;

    /**
     * From -10 to -13 each value equals the MookieApiException constant of the same name, and
     * processException maps each to its twin. The exception's -9 (INVALID_PARAMETER) is not mapped
     * to RESULT_ERROR_EMAIL_TAKEN and falls through to RESULT_ERROR_UNKNOWN.
     */
    public static final int RESULT_ERROR_EMAIL_TAKEN = -9;
    public static final int RESULT_ERROR_USERNAME_OR_EMAIL_TAKEN = -10;
    public static final int RESULT_ERROR_PASSWORD_TOO_SHORT = -11;
    public static final int RESULT_ERROR_INVALID_EMAIL = -12;
    /**
     * ThreadedAsyncTask.onPostExecute checks for this code before success: it logs the user out
     * and restarts the process instead of calling onSuccess or onFail.
     */
    public static final int RESULT_ERROR_INVALID_SESSION = -13;

    /**
     * Callback that userProfileSave and storyAdd receive, with an int progress value and a message
     * string.
     */
    public interface EventListener {
        void publishProgress (int progress);
        void setProgressMessage (String progressMessage);
    }

    void init (Context context);

    /**
     * Failures surface as thrown exceptions; a MookieApiException's code decides which result code
     * a task records.
     */
    User userSignup(String username, String email, String password) throws Exception;
    User userLogin (String userNameOrEmail, String password) throws Exception;
    void userResetPassword (String email) throws Exception;
    /**
     * These four declare no checked exception, so they can be called without a try block.
     */
    void userLogout ();
    boolean userIsLogged ();
    User userGetCurrent ();
    UserProfile userGetCurrentProfile ();

    /**
     * The photo and the avatar each come as a pair: a flag to set the field null and a temporary
     * file path.
     */
    UserProfile userProfileSave(UserProfile profile, boolean setPhotoNull, String tempPhotoPath, boolean setAvatarNull, String tempAvatarPath, EventListener listener) throws Exception;

    DogProfile dogGet (String dogId, String userId) throws Exception;

    /**
     * Takes a Timestamp bound and a maximum count, as many list calls below do.
     */
    List<DogActivity> getDogActivityList(Timestamp beforeTimestamp, int maxCount) throws Exception;

    Story storyGet (String storyId, String dogId) throws Exception;
    void storyAdd(UserProfile profile, Story story, String tempPhotoPath, EventListener listener) throws Exception;
    void storyDelete (Story story) throws Exception;

    void storyResponseAddLike (Story story, DogProfile dog) throws Exception;
    void storyResponseRemoveLike (Story story, DogProfile dog) throws Exception;
    String storyResponseAddComment (Story story, DogProfile dog, String text) throws Exception;
    void storyResponseRemoveComment (Story story, DogProfile dog, Response response) throws Exception;
    List<Response> storyResponseRead (Story story, int maxResults) throws Exception;
    /**
     * Takes a list of stories and returns nothing.
     */
    void storyResponseGetUserLikes (DogProfile dog, List<Story> stories) throws Exception;

    void storyPin (Story story) throws Exception;
    void storyUnpin (Story story) throws Exception;
    Article articleGet (String articleId) throws Exception;
    List<Article> articleLoadList (Timestamp beforeTimestamp, int limit) throws Exception;

    List<DogProfile> dogSearchList (String location, Breed breed, boolean exactMatch, Timestamp beforeTimestamp, int limit) throws Exception;

    List<Story> storySearchDogPosts (String locationName, DogProfile ofDog, DogProfile byDog, Breed breed, Timestamp beforeTimestamp, int limit, boolean followingOnly, boolean onlyOwners) throws Exception;
    List<Story> storyGetStoriesOnLocation (GeoLocation northEast, GeoLocation southWest, DogProfile dog, int limit) throws Exception;
    List<Story> getFollowingStoryList(DogProfile dog, Timestamp beforeTimestamp, int limit) throws Exception;

    Map<String, Object> dogGetCounters(DogProfile dog) throws Exception;

    /**
     * The Timestamp parameter is named ifht here and in storeGetProductList.
     */
    List<Follow> getFollowingList(DogProfile dog, Timestamp ifht, int count) throws Exception;
    List<Follow> getFollowersList(DogProfile dog, Timestamp ifht, int count) throws Exception;
    /**
     * Follow and pack changes return an untyped Map<String, Object> rather than a model object.
     */
    Map<String, Object> unfollowDog(DogProfile dog) throws Exception;
    Map<String, Object> followDog(DogProfile dog) throws Exception;
    /**
     * The second argument is an int named i, here and in getFollowersIdList.
     */
    List<DogProfile> getFollowingIdList(DogProfile dog, int i) throws Exception;

    Map<String, Object> packJoin(Pack pack, DogProfile dog) throws Exception;
    Map<String, Object> packLeave(Pack pack, DogProfile dog) throws Exception;
    List<Pack> packGetList(DogProfile ofDog, int limit) throws Exception;
    List<DogProfile> getFollowersIdList(DogProfile dog, int i) throws Exception;
    List<DogProfile> packGetDogList(Pack pack, DogProfile ofDog, Timestamp beforeTimestamp, int limit) throws Exception;
    Map<String, Object> packCreate(Pack pack, DogProfile ofDog) throws Exception;
    Map<String, Object> packModify(Pack pack, DogProfile ofDog) throws Exception;

    List<ExploreSection> exploreGetSections () throws Exception;

    //Store
    List<StoreOrder> storeGetOrderHistory (UserProfile user, Timestamp beforeTimestamp, int limit) throws Exception;
    StoreOrder storeCreateNewOrder (StoreOrder order) throws Exception;
    String storeAbortOrder (UserProfile user, String couponCode) throws Exception;
    /**
     * Payment details arrive as separate arguments, with delivery type as an int and the PayPal
     * response as a String.
     */
    String storeOrderSubmit (UserProfile user, String couponCode, String paymentMethod, int deliveryType, String name, String phoneNumber, String email, StoreAddress address, String paypalResponse) throws Exception;
    List<StoreProduct> storeGetProductList (StoreVendor vendor, StoreCategory category, boolean sponsored, Timestamp ifht, int limit) throws Exception;

    /**
     * Both arguments may be null, and unlike most calls this one declares no checked exception.
     */
    Installation installationUpdate (@Nullable Integer badge, @Nullable String channel);

    void storeUpdateShippingAddress(UserProfile user) throws Exception;
}
