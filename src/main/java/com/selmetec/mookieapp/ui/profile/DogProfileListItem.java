/*
 * Holds one list row's data: the dog shown, plus a follow type and follow creation time that the
 * list adapters here never read; the adapters use only getDogProfile.
 */
package com.selmetec.mookieapp.ui.profile;

import com.selmetec.mookieapp.model.data.DogProfile;
import com.selmetec.mookieapp.model.data.FollowTypeEnum;
import com.selmetec.mookieapp.model.types.Timestamp;

public class DogProfileListItem {

    /**
     * Starts null; the adapters' helpers dereference it without a check, so it must be set before
     * the item is bound.
     */
    private DogProfile dogProfile;
    private FollowTypeEnum followType;
    private Timestamp followCreatedAt;

    public DogProfile getDogProfile() {
        return dogProfile;
    }

    public void setDogProfile(DogProfile dogProfile) {
        this.dogProfile = dogProfile;
    }

    public FollowTypeEnum getFollowType() {
        return followType;
    }

    public void setFollowType(FollowTypeEnum followType) {
        this.followType = followType;
    }

    public Timestamp getFollowCreatedAt() {
        return followCreatedAt;
    }

    public void setFollowCreatedAt(Timestamp followCreatedAt) {
        this.followCreatedAt = followCreatedAt;
    }
}
