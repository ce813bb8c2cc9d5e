/*
 * Represents one reaction, a like or a comment, left by a dog on a story, with the story's id,
 * optional comment text and a visibility flag. fromJSON builds one from a server object and
 * returns null when the reaction type is missing or unknown, the dog cannot be read, or a
 * JSONException occurs. Story creates, matches and counts these objects to track reactions on its
 * posts.
 */
package com.selmetec.mookieapp.model.data;

import com.selmetec.mookieapp.util.DebugBox;
import com.selmetec.mookieapp.util.JsonBox;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Response extends BaseObject implements Serializable {
    private DogProfile dogProfile;
    private Integer storyObjectId;
    private ReactionTypeEnum reactionType;
    private String textContent;
    private boolean visible;

    /**
     * New responses start visible, so reactions Story creates locally are counted by
     * updateResponseCounters.
     */
    public Response() {
        visible = true;
    }

    public DogProfile getDogProfile() {
        return dogProfile;
    }

    public void setDogProfile(DogProfile dogProfile) {
        this.dogProfile = dogProfile;
    }

    public Integer getStoryObjectId() {
        return storyObjectId;
    }

    public void setStoryObjectId(Integer storyObjectId) {
        this.storyObjectId = storyObjectId;
    }

    public ReactionTypeEnum getReactionType() {
        return reactionType;
    }

    public void setReactionType(ReactionTypeEnum reactionType) {
        this.reactionType = reactionType;
    }

    public String getTextContent() {
        return textContent;
    }

    public void setTextContent(String textContent) {
        this.textContent = textContent;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public static Response fromJSON(JSONObject obj) {
        Response response = new Response();
        try {
            response.initFromJSON(obj);
            response.setVisible(JsonBox.jsonGetInt(obj, "is_visible", 0) == 1);
            response.setTextContent(JsonBox.jsonGetString(obj, "text_content", null));
            response.setStoryObjectId(JsonBox.jsonGetInt(obj, "story_id", 0));
            String reaction = JsonBox.jsonGetString(obj, "reaction", null);
            // A null reaction leaves the result null, and so does any string other than exactly
            // "like" or "comment"; matching is case-sensitive, so "Like" is rejected.
            if (reaction == null) {
                response = null;
            } else {
                if (reaction.equals(ReactionTypeEnum.LIKE.toString())) {
                    response.setReactionType(ReactionTypeEnum.LIKE);
                } else if (reaction.equals(ReactionTypeEnum.COMMENT.toString())) {
                    response.setReactionType(ReactionTypeEnum.COMMENT);
                } else {
                    DebugBox.out("Response has no reaction");
                    return null;
                }

                // Dog
                JSONObject objDog = obj.getJSONObject("dog");
                // The getJSONObject call above throws JSONException when "dog" is absent or not an
                // object, so that case reaches the catch and returns null.
                if (objDog != null) {
                    DogProfile dogProfile = DogProfile.fromJSON(objDog);
                    response.setDogProfile(dogProfile);
                } else {
                    DebugBox.out("Response has no dog");
                    response = null;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            response = null;
        }
        return response;
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder();
        // reactionType must be set before calling; output looks like "comment (ID: 7, Story: 3):
        // hi", and likes omit the text part.
        s.append(reactionType.toString())
                .append(" (")
                .append("ID: ")
                .append(getObjectId())
                .append(", Story: ")
                .append(storyObjectId)
                .append(")");
        if(reactionType == ReactionTypeEnum.COMMENT) {
            s.append(": ").append(textContent);
        }
        return s.toString();
    }
}
