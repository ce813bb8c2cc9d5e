/*
 * Represents a dog's story: an ordered list of Posts plus the Responses (likes and comments) left
 * on it, with cached like, comment and total response counters. Content getters such as
 * getImageUrl or getTextContent scan posts in list order and return the first match, so the
 * earliest post supplying a value wins. addLike, removeLike, addComment and removeComment change
 * responseList and then reset the total to likes plus comments, while updateResponseCounters
 * recounts from visible responses. fromJSON builds a story from a server object, either fully or
 * with only flat fields.
 */
package com.selmetec.mookieapp.model.data;

import android.text.TextUtils;
import android.util.Log;

import com.selmetec.mookieapp.MookieApp;
import com.selmetec.mookieapp.model.types.GeoLocation;
import com.selmetec.mookieapp.model.types.Timestamp;
import com.selmetec.mookieapp.util.DebugBox;
import com.selmetec.mookieapp.util.JsonBox;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Story extends BaseObject implements Serializable {

    /**
     * Possible privacyMode values; fromJSON never reads a privacy field, so parsed stories keep
     * PRIVACY_MODE_PUBLIC from the constructor.
     */
    public static final int PRIVACY_MODE_PUBLIC = 10;
    public static final int PRIVACY_MODE_PRIVATE = 20;

    private DogProfile dogProfile;
    private int privacyMode;
    private boolean visible;
    private List<Post> postList;
    /**
     * Kept equal to likeCounter + commentCounter; each add and remove method re-derives it from
     * the other two instead of incrementing it.
     */
    private int responseCounter;
    /**
     * Stored by reference, not copied, so stories built with the copy constructor or
     * copyResponsesFrom share one list with their source and a like added on either shows up in
     * both, while the counters stay separate.
     */
    private List<Response> responseList;
    private int likeCounter;
    private int commentCounter;
    private boolean isLikedByMe;
    private boolean isPinned;
    private Timestamp publishedAt;
    private String shortCode;

    /**
     * Goes through the setters so postList is a fresh ArrayList; new stories are public, visible,
     * unpinned, not liked and have zero counters.
     */
    public Story() {
        setPrivacyMode(PRIVACY_MODE_PUBLIC);
        setVisible(true);
        setPostList(new ArrayList<Post>());
        setResponseCounter(0);
        setResponseList(new ArrayList<Response>());
        setLikeCounter(0);
        setCommentCounter(0);
        setIsLikedByMe(false);
        setPinned(false);
        setShortCode(null);
    }

    /**
     * postList is copied into a new list but its Post objects are shared; dogProfile and
     * publishedAt are shared as well.
     */
    public Story(Story story) {
        super(story);
        setDogProfile(story.getDogProfile());
        setPrivacyMode(story.getPrivacyMode());
        setVisible(story.isVisible());
        setPublishedAt(story.getPublishedAt());
        setPostList(story.getPostList());
        setResponseCounter(story.getResponseCounter());
        setResponseList(story.getResponseList());
        setLikeCounter(story.getLikeCounter());
        setCommentCounter(story.getCommentCounter());
        setIsLikedByMe(story.isLikedByMe());
        setPinned(story.isPinned());
        setShortCode(story.getShortCode());
    }

    /**
     * Takes over only the reaction state, leaving posts, dog, privacy, visibility and the pinned
     * flag untouched.
     */
    public void copyResponsesFrom(Story story) {
        setResponseCounter(story.getResponseCounter());
        setResponseList(story.getResponseList());
        setLikeCounter(story.getLikeCounter());
        setCommentCounter(story.getCommentCounter());
        setIsLikedByMe(story.isLikedByMe());

    }

    public DogProfile getDogProfile() {
        return dogProfile;
    }

    public void setDogProfile(DogProfile dogProfile) {
        this.dogProfile = dogProfile;
    }

    public int getPrivacyMode() {
        return privacyMode;
    }

    public void setPrivacyMode(int privacyMode) {
        this.privacyMode = privacyMode;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public List<Post> getPostList() {
        return postList;
    }

    public void setPostList(List<Post> postList) {
        this.postList = new ArrayList<Post>(postList);
    }

    public boolean hasImage() {
        boolean found = false;
        for (Post p : postList) {
            if (p.getImageContentUrl() != null && !p.getImageContentUrl().isEmpty()) {
                found = true;
                break;
            }
        }
        return found;
    }

    public String getImageUrl() {
        String url = null;
        for (Post p : postList) {
            if (p.getImageContentUrl() != null && !p.getImageContentUrl().isEmpty()) {
                url = p.getImageContentUrl();
                break;
            }
        }
        return url;
    }

    public GeoLocation getLocation() {
        GeoLocation location = null;
        for (Post p : postList) {
            if (p.hasLocation()) {
                location = p.getLocation();
                break;
            }
        }
        return location;
    }

    /**
     * Unlike getTextContent, an empty string counts as found here because only null is skipped, so
     * a first post with "" hides a later post's label.
     */
    public String getLocationText() {
        String locationText = null;
        for (Post p : postList) {
            if (p.getLocationText() != null) {
                locationText = p.getLocationText();
                break;
            }
        }
        return locationText;
    }

    public Timestamp getPublishedAt() {
        return publishedAt;
    }

    public void setPublishedAt(Timestamp publishedAt) {
        this.publishedAt = publishedAt;
    }

    public boolean hasTextContent() {
        boolean found = false;
        for (Post p : postList) {
            if (!TextUtils.isEmpty(p.getTextContent())) {
                found = true;
                break;
            }
        }
        return found;
    }

    public String getTextContent() {
        String text = null;
        for (Post p : postList) {
            if (!TextUtils.isEmpty(p.getTextContent())) {
                text = p.getTextContent();
                break;
            }
        }
        return text;
    }

    public boolean hasUrlList() {
        boolean found = false;
        for (Post p : postList) {
            List<String> urlList = p.getUrlList();
            if (urlList.size() > 0) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Returns the live list of the first post that has URLs, not a merged list, and null rather
     * than an empty list when no post has any; hasUrlList tells the two cases apart beforehand.
     */
    public List<String> getUrlList() {
        List<String> urlList;
        for (Post p : postList) {
            urlList = p.getUrlList();
            if (urlList.size() > 0) {
                return urlList;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        // Posts are numbered from 1 and followed by a separator and the total, so two posts end
        // with " 2 post(s)".
        StringBuffer buffer = new StringBuffer("[STORY]\n");
        int postCounter = 0;
        for (Post p : postList) {
            postCounter++;
            buffer.append("#").append(postCounter).append(' ');
            buffer.append(p.toString()).append('\n');
        }
        buffer.append("---------------------").append('\n');
        buffer.append(" ").append(postCounter).append(" post(s)");
        return buffer.toString();
    }

    public int getResponseCounter() {
        return responseCounter;
    }

    public void setResponseCounter(int responseCounter) {
        this.responseCounter = responseCounter;
    }

    public List<Response> getResponseList() {
        return responseList;
    }

    public void setResponseList(List<Response> responseList) {
        this.responseList = responseList;
    }

    public int getLikeCounter() {
        return likeCounter;
    }

    public void setLikeCounter(int likeCounter) {
        this.likeCounter = likeCounter;
    }

    public int getCommentCounter() {
        return commentCounter;
    }

    public void setCommentCounter(int commentCounter) {
        this.commentCounter = commentCounter;
    }

    public boolean isLikedByMe() {
        return isLikedByMe;
    }

    public void setIsLikedByMe(boolean liked) {
        isLikedByMe = liked;
    }

    public boolean isPinned() {
        return isPinned;
    }

    public void setPinned(boolean pinned) {
        isPinned = pinned;
    }

    public String getShortCode() {
        return shortCode;
    }

    public void setShortCode(String shortCode) {
        this.shortCode = shortCode;
    }

    public boolean isLiked(DogProfile dog) {
        boolean liked = false;
        // Responses without a dog are reported through MookieApp.asrt(false) and skipped; a match
        // needs type LIKE and the same dog objectId compared with equals.
        for (Response response : getResponseList()) {
            if (response.getDogProfile() == null) {
                MookieApp.asrt(false);
                continue;
            }
            if (response.getReactionType() == ReactionTypeEnum.LIKE &&
                    response.getDogProfile().getObjectId().equals(dog.getObjectId())) {
                liked = true;
                break;
            }
        }
        return liked;
    }

    public void addLike(DogProfile dog) {
        // Calling again for a dog that already likes the story changes nothing, so the like is
        // never counted twice. The new like has no objectId and is visible by default.
        if (!isLiked(dog)) {
            Response like = new Response();
            like.setDogProfile(dog);
            like.setStoryObjectId(getObjectId());
            like.setReactionType(ReactionTypeEnum.LIKE);
            getResponseList().add(like);

            // A negative stored counter is logged and treated as 0 before incrementing, so -3
            // becomes 1, not -2; the total is then rebuilt from both counters.
            int numLikes = getLikeCounter();
            if (numLikes < 0) {
                Log.e("MOOKIE", "Story.addLike: Invalid like counter for story: " + getObjectId());
                numLikes = 0;
            }
            setLikeCounter(numLikes + 1);
            setResponseCounter(getLikeCounter() + getCommentCounter());
        }
    }

    public void removeLike(DogProfile dog) {
        // Removes only the first LIKE by this dog and then stops, so the index shift after
        // remove(i) never matters; no match leaves list and counters unchanged.
        for (int i = 0; i < getResponseList().size(); i++) {
            Response response = getResponseList().get(i);
            if (response.getReactionType() == ReactionTypeEnum.LIKE &&
                    response.getDogProfile().getObjectId().equals(dog.getObjectId())) {
                getResponseList().remove(i);

                // Decrementing 0 would give -1, which is logged and clamped to 0.
                int numLikes = getLikeCounter() - 1;
                if (numLikes < 0) {
                    Log.e("MOOKIE", "Story.removeLike: Invalid like counter for story: " + getObjectId());
                    numLikes = 0;
                }
                setLikeCounter(numLikes);
                setResponseCounter(getLikeCounter() + getCommentCounter());
                break;
            }
        }
    }

    /**
     * Unlike addLike there is no duplicate check; objectId comes from the caller and is what
     * removeComment later matches on.
     */
    public void addComment(DogProfile dog, Integer objectId, String text) {
        Response comment = new Response();
        comment.setObjectId(objectId);
        comment.setStoryObjectId(getObjectId());
        comment.setReactionType(ReactionTypeEnum.COMMENT);
        comment.setCreatedAt(new Timestamp());
        comment.setUpdatedAt(new Timestamp());
        comment.setDogProfile(dog);
        comment.setTextContent(text);
        getResponseList().add(comment);

        int numComments = getCommentCounter();
        if (numComments < 0) {
            Log.e("MOOKIE", "Story.addComment: Invalid comment counter for story: " + getObjectId());
            numComments = 0;
        }
        setCommentCounter(numComments + 1);
        setResponseCounter(getLikeCounter() + getCommentCounter());
    }

    public void removeComment(DogProfile dog, Response response) {
        for (int i = 0; i < getResponseList().size(); i++) {
            Response r = getResponseList().get(i);
            // A comment is removed only when its id, type and dog all match, so a comment by
            // another dog is left in place.
            if (r.getObjectId().equals(response.getObjectId()) &&
                    r.getReactionType() == ReactionTypeEnum.COMMENT &&
                    r.getDogProfile().getObjectId().equals(dog.getObjectId())) {
                getResponseList().remove(i);

                int numComments = getCommentCounter() - 1;
                if (numComments < 0) {
                    Log.e("MOOKIE", "Story.removeComment: Invalid comment counter for story: " + getObjectId());
                    numComments = 0;
                }
                setCommentCounter(numComments);
                setResponseCounter(getLikeCounter() + getCommentCounter());
                break;
            }
        }
    }

    /**
     * Rebuilds all three counters from visible responses only: 3 visible likes, 1 hidden like and
     * 2 visible comments give likes 3, comments 2, total 5. A mismatch with the stored values is
     * logged, but the recounted values always replace them.
     */
    public void updateResponseCounters() {
        int numLikes = 0;
        int numComments = 0;
        for (int i = 0; i < getResponseList().size(); i++) {
            Response r = getResponseList().get(i);
            if (r.getReactionType() == ReactionTypeEnum.LIKE) {
                if (r.isVisible()) {
                    numLikes++;
                }
            } else if (r.getReactionType() == ReactionTypeEnum.COMMENT) {
                if (r.isVisible()) {
                    numComments++;
                }
            }
        }
        final int numResponses = numLikes + numComments;
        if (numLikes != getLikeCounter() || numComments != getCommentCounter()
                || numResponses != getResponseCounter()) {
            Log.e("MOOKIE", "Story.updateResponseCounters: invalid counters for story: " + getObjectId());
        }
        setLikeCounter(numLikes);
        setCommentCounter(numComments);
        setResponseCounter(numResponses);
    }

    public static Story fromJSON(JSONObject obj) {
        // Defaults to a full parse including dog, posts and responses.
        return Story.fromJSON(obj, true);
    }

    public static Story fromJSON(JSONObject obj, boolean fullProfile) {
        Story story = new Story();
        try {
            story.initFromJSON(obj);
            // is_visible must equal 1, whereas is_liked and is_pinned accept any positive value: a
            // value of 2 makes the story liked or pinned but not visible.
            story.setVisible(JsonBox.jsonGetInt(obj, "is_visible", 0) == 1);
            story.setPublishedAt(Timestamp.from(JsonBox.jsonGetLong(obj, "published_at", 0)));
            // Counters are taken as sent and not checked against responseList here;
            // updateResponseCounters can recompute them afterwards.
            story.setResponseCounter(JsonBox.jsonGetInt(obj, "num_responses", 0));
            story.setLikeCounter(JsonBox.jsonGetInt(obj, "num_likes", 0));
            story.setCommentCounter(JsonBox.jsonGetInt(obj, "num_comments", 0));
            story.setIsLikedByMe(JsonBox.jsonGetInt(obj, "is_liked", 0) > 0);
            story.setPinned(JsonBox.jsonGetInt(obj, "is_pinned", 0) > 0);
            story.setShortCode(JsonBox.jsonGetString(obj, "short_code", null));

            if (fullProfile) {
                // Dog
                JSONObject objDog = obj.getJSONObject("dog");
                // getJSONObject throws JSONException when "dog" is absent, so a full parse without
                // a dog ends in the catch and returns null.
                if (objDog != null) {
                    DogProfile dogProfile = DogProfile.fromJSON(objDog);
                    story.setDogProfile(dogProfile);
                } else {
                    DebugBox.out("Story has no dog");
                    return null;
                }
            } else {
                // Handle dog_profile_id
                DogProfile dogProfile = new DogProfile();
                // Without a full profile the dog is a bare DogProfile holding only dog_profile_id
                // (0 as the passed default), and postList and responseList stay empty.
                dogProfile.setObjectId(JsonBox.jsonGetInt(obj, "dog_profile_id", 0));
                story.setDogProfile(dogProfile);
            }

            if (fullProfile) {
                // PostList
                JSONArray objPostList = obj.getJSONArray("postList");
                // An empty postList returns null; a missing one throws from getJSONArray and also
                // yields null through the catch.
                if (objPostList == null || objPostList.length() <= 0) {
                    DebugBox.out("Story has no posts");
                    return null;
                }
                List<Post> postList = new ArrayList<>();
                for (int i = 0; i < objPostList.length(); i++) {
                    JSONObject objPost = objPostList.getJSONObject(i);
                    Post post = Post.fromJSON(objPost);
                    // Posts that fail to parse are dropped, so a story can end up with fewer posts
                    // than the array held, even none.
                    if (post != null) {
                        postList.add(post);
                    }
                }
                story.setPostList(postList);
            }

            if (fullProfile) {
                // ResponseList
                JSONArray objResponseList = obj.optJSONArray("responseList");
                if (objResponseList != null) {
                    List<Response> responseList = new ArrayList<>();
                    for (int i = 0; i < objResponseList.length(); i++) {
                        JSONObject objResponse = objResponseList.getJSONObject(i);
                        Response response = Response.fromJSON(objResponse);
                        if (response != null) {
                            responseList.add(response);
                        }
                    }
                    story.setResponseList(responseList);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // Any JSONException, including one from getJSONObject inside the loops, discards the
            // whole story.
            story = null;
        }
        return story;
    }

    public String getShareUrl() {
        // Null without a short code; otherwise the code is appended to a fixed share prefix.
        return getShortCode() == null ? null : "https://share.example/s/" + getShortCode();
    }
}
