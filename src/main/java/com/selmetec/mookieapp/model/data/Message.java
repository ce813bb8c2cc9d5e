/*
 * Models a message between two user profiles, holding text plus separate deletion and read
 * timestamps for the sender (from) side and the recipient (to) side. It has only accessors, with
 * no parsing and no derived state.
 */
package com.selmetec.mookieapp.model.data;

import com.selmetec.mookieapp.model.types.Timestamp;

import java.io.Serializable;

public class Message extends BaseObject implements Serializable {

    private UserProfile fromUserProfile;
    private UserProfile toUserProfile;
    private String textContent;
    /**
     * Each side has its own deletion and read time, so one party's action is recorded without
     * altering the other party's view of the same message.
     */
    private Timestamp fromDeletedAt;
    private Timestamp toDeletedAt;
    private Timestamp fromReadAt;
    private Timestamp toReadAt;

    public UserProfile getFromUserProfile() {
        return fromUserProfile;
    }

    public void setFromUserProfile(UserProfile fromUserProfile) {
        this.fromUserProfile = fromUserProfile;
    }

    public UserProfile getToUserProfile() {
        return toUserProfile;
    }

    public void setToUserProfile(UserProfile toUserProfile) {
        this.toUserProfile = toUserProfile;
    }

    public String getTextContent() {
        return textContent;
    }

    public void setTextContent(String textContent) {
        this.textContent = textContent;
    }

    public Timestamp getFromDeletedAt() {
        return fromDeletedAt;
    }

    public void setFromDeletedAt(Timestamp fromDeletedAt) {
        this.fromDeletedAt = fromDeletedAt;
    }

    public Timestamp getToDeletedAt() {
        return toDeletedAt;
    }

    public void setToDeletedAt(Timestamp toDeletedAt) {
        this.toDeletedAt = toDeletedAt;
    }

    public Timestamp getFromReadAt() {
        return fromReadAt;
    }

    public void setFromReadAt(Timestamp fromReadAt) {
        this.fromReadAt = fromReadAt;
    }

    public Timestamp getToReadAt() {
        return toReadAt;
    }

    public void setToReadAt(Timestamp toReadAt) {
        this.toReadAt = toReadAt;
    }
}
