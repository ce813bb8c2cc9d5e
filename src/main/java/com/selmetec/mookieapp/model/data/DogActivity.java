/*
 * Builds an activity-feed entry from a server JSON object and resolves the dog and story ids it
 * references against maps of already-parsed DogProfile and Story objects that the caller supplies.
 * fromJSON turns the type string into a DogActivityTypeEnum and attaches the referenced objects.
 * It returns null on an unknown type, an unresolved id, a missing required dog or a JSONException,
 * so callers must drop null results. isValid is a separate, stricter check on a built object and
 * is not called during parsing.
 */
package com.selmetec.mookieapp.model.data;

import android.text.TextUtils;

import com.selmetec.mookieapp.util.DebugBox;
import com.selmetec.mookieapp.util.JsonBox;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.Serializable;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DogActivity extends BaseObject implements Serializable {

    /**
     * The dog that performed the activity; both fromJSON and isValid require it for every type.
     */
    private DogProfile dogProfile;
    private DogActivityTypeEnum activityType;

    /**
     * The other dog the activity targets, such as the followed dog; set only when
     * act_dog_profile_id is non-zero and found in the dog map.
     */
    private DogProfile actDogProfile;
    /**
     * Holds 0, not null, after fromJSON when the JSON has no act_story_id, while actStory then
     * stays null.
     */
    private Integer actStoryId;
    private Story actStory;
    private Integer actPostId;
    private Integer actResponseId;

    private String responseComment;

    public DogProfile getDogProfile() {
        return dogProfile;
    }

    public void setDogProfile(DogProfile dogProfile) {
        this.dogProfile = dogProfile;
    }

    public DogActivityTypeEnum getActivityType() {
        return activityType;
    }

    public void setActivityType(DogActivityTypeEnum activityType) {
        this.activityType = activityType;
    }

    public DogProfile getActDogProfile() {
        return actDogProfile;
    }

    public void setActDogProfile(DogProfile actDogProfile) {
        this.actDogProfile = actDogProfile;
    }

    public Integer getActStoryId() {
        return actStoryId;
    }

    public void setActStoryId(Integer actStoryId) {
        this.actStoryId = actStoryId;
    }

    public Story getActStory() {
        return actStory;
    }

    public void setActStory(Story actStory) {
        this.actStory = actStory;
    }

    public Integer getActPostId() {
        return actPostId;
    }

    public void setActPostId(Integer actPostId) {
        this.actPostId = actPostId;
    }

    public Integer getActResponseId() {
        return actResponseId;
    }

    public void setActResponseId(Integer actResponseId) {
        this.actResponseId = actResponseId;
    }

    public String getResponseComment() {
        return responseComment;
    }

    public void setResponseComment(String responseComment) {
        this.responseComment = responseComment;
    }

    /**
     * Both maps must already hold every dog and story the JSON may reference, because a referenced
     * id absent from a map makes the whole activity null rather than partly filled. For example,
     * {activity_type: follow, dog_profile_id: 5, act_dog_profile_id: 9} yields an activity with
     * both dogs only if 5 and 9 are keys of dogMap.
     */
    public static DogActivity fromJSON(JSONObject json, Map<Integer, DogProfile> dogMap, Map<Integer, Story> storyMap) {
        DogActivity activity = new DogActivity();

        try {
            activity.initFromJSON(json);

            final String activityType = JsonBox.jsonGetString(json, "activity_type", null);
            // A missing or empty type nulls the result but does not return early; control still
            // reaches the final return.
            if (TextUtils.isEmpty(activityType)) {
                DebugBox.out("Activity has no type");
                activity = null;
            } else {
                // Matching is exact and case-sensitive against each constant's wire string from
                // toString, so FOLLOW matches only follow.
                if (activityType.equals(DogActivityTypeEnum.ADD_COMMENT.toString())) {
                    activity.setActivityType(DogActivityTypeEnum.ADD_COMMENT);
                } else if (activityType.equals(DogActivityTypeEnum.DELETE_COMMENT.toString())) {
                    activity.setActivityType(DogActivityTypeEnum.DELETE_COMMENT);
                } else if (activityType.equals(DogActivityTypeEnum.LIKE.toString())) {
                    activity.setActivityType(DogActivityTypeEnum.LIKE);
                }  else if (activityType.equals(DogActivityTypeEnum.UNLIKE.toString())) {
                    activity.setActivityType(DogActivityTypeEnum.UNLIKE);
                } else if (activityType.equals(DogActivityTypeEnum.NEW_POST.toString())) {
                    activity.setActivityType(DogActivityTypeEnum.NEW_POST);
                }  else if (activityType.equals(DogActivityTypeEnum.FOLLOW.toString())) {
                    activity.setActivityType(DogActivityTypeEnum.FOLLOW);
                } else if (activityType.equals(DogActivityTypeEnum.UNFOLLOW.toString())) {
                    activity.setActivityType(DogActivityTypeEnum.UNFOLLOW);
                } else {
                    DebugBox.out("Unknown activity type: "+activityType);
                    return null;
                }

                // When this overload yields null, dogProfile stays unset and the type check
                // further down decides the outcome; a non-null id missing from dogMap rejects the
                // activity at once.
                final Integer dogProfileId = JsonBox.jsonGetInt(json, "dog_profile_id");
                if (dogProfileId != null) {
                    final DogProfile dog = dogMap.get(dogProfileId);
                    if (dog != null) {
                        activity.setDogProfile(dog);
                    } else {
                        DebugBox.out("Activity has no dog, but has ID="+dogProfileId);
                        return null;
                    }
                }

                // 0 serves as the absent marker, so only non-zero ids are looked up, and each
                // looked-up id must resolve.
                final int actDogProfileId = JsonBox.jsonGetInt(json, "act_dog_profile_id", 0);
                if (actDogProfileId != 0) {
                    final DogProfile dog = dogMap.get(actDogProfileId);
                    if (dog != null) {
                        activity.setActDogProfile(dog);
                    } else {
                        DebugBox.out("Activity has no activity_dog, but has ID="+actDogProfileId);
                        return null;
                    }
                }

                final int actStoryId = JsonBox.jsonGetInt(json, "act_story_id", 0);
                if (actStoryId != 0) {
                    final Story story = storyMap.get(actStoryId);
                    if (story != null) {
                        activity.setActStory(story);
                    } else {
                        DebugBox.out("Activity has no activity_story, but has ID="+actStoryId);
                        return null;
                    }
                }

                // Stored even when 0, so getActStoryId reports 0 rather than null for activities
                // without a story; the post and response ids use the same 0 default.
                activity.setActStoryId(actStoryId);
                activity.setActPostId(JsonBox.jsonGetInt(json, "act_post_id", 0));
                activity.setActResponseId(JsonBox.jsonGetInt(json, "act_response_id", 0));

                activity.setResponseComment(JsonBox.jsonGetString(json, "response_comment", null));

                // Every type needs the acting dog, and FOLLOW and UNFOLLOW also need the other
                // dog. Comment, like and post types may lack the other dog here, although isValid
                // later requires it for all of them except NEW_POST.
                if (activity.getActivityType() == DogActivityTypeEnum.ADD_COMMENT
                        || activity.getActivityType() == DogActivityTypeEnum.DELETE_COMMENT
                        || activity.getActivityType() == DogActivityTypeEnum.LIKE
                        || activity.getActivityType() == DogActivityTypeEnum.UNLIKE
                        || activity.getActivityType() == DogActivityTypeEnum.NEW_POST) {
                    if (activity.getDogProfile() == null) {
                        DebugBox.out("Activity "+activity.getActivityType()+" has no dog");
                        activity = null;
                    }
                } else if (activity.getActivityType() == DogActivityTypeEnum.FOLLOW
                        || activity.getActivityType() == DogActivityTypeEnum.UNFOLLOW) {
                    if (activity.getDogProfile() == null) {
                        DebugBox.out("Activity "+activity.getActivityType()+" has no dog");
                        activity = null;
                    } else if (activity.getActDogProfile() == null) {
                        DebugBox.out("Activity "+activity.getActivityType()+" has no other dog");
                        activity = null;
                    }
                }
            }

        } catch (JSONException e) {
            // Parsing errors are logged and turned into a null result instead of propagating.
            ThrowableExtension.printStackTrace(e);
            activity = null;
        }

        return activity;
    }

    /**
     * Returns false whenever dogProfile or activityType is null. NEW_POST needs only the acting
     * dog, ADD_COMMENT also needs the other dog and a non-empty responseComment, and the remaining
     * five types need the other dog. For example, a LIKE parsed without act_dog_profile_id passes
     * fromJSON but fails here.
     */
    public boolean isValid() {
        boolean isValid = false;

        if (this.dogProfile != null) {
            if (activityType == DogActivityTypeEnum.FOLLOW) {
                isValid = (this.actDogProfile != null);
            } else if (activityType == DogActivityTypeEnum.UNFOLLOW) {
                isValid = (this.actDogProfile != null);
            } else if (activityType == DogActivityTypeEnum.ADD_COMMENT) {
                isValid = (this.actDogProfile != null
                        && !TextUtils.isEmpty(responseComment));
            } else if (activityType == DogActivityTypeEnum.DELETE_COMMENT) {
                isValid = (this.actDogProfile != null);
            } else if (activityType == DogActivityTypeEnum.LIKE) {
                isValid = (this.actDogProfile != null);
            } else if (activityType == DogActivityTypeEnum.UNLIKE) {
                isValid = (this.actDogProfile != null);
            } else if (activityType == DogActivityTypeEnum.NEW_POST) {
                isValid = true;
            }
        }

        return isValid;
    }
}
