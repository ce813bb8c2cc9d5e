/*
 * Plain holder that pairs a DogProfile with a creation time and a FollowTypeEnum saying whether
 * the relation is following or follower. It has no parsing logic and, unlike the other models
 * here, neither extends BaseObject nor implements Serializable.
 */
package com.selmetec.mookieapp.model.data;

import com.selmetec.mookieapp.model.types.Timestamp;

public class Follow {

    private DogProfile dogProfile;
    private Timestamp createdAt;
    /**
     * Direction of the relation as seen from the owning list, taken from FollowTypeEnum.
     */
    private FollowTypeEnum followType;

    public FollowTypeEnum getFollowType() {
        return followType;
    }

    public void setFollowType(FollowTypeEnum followType) {
        this.followType = followType;
    }

    public DogProfile getDogProfile() {
        return dogProfile;
    }

    public void setDogProfile(DogProfile dogProfile) {
        this.dogProfile = dogProfile;
    }

    public Timestamp getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Timestamp createdAt) {
        this.createdAt = createdAt;
    }
}
