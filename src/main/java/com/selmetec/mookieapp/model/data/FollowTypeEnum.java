/*
 * Follow directions whose toString gives the lowercase strings following and follower.
 */
package com.selmetec.mookieapp.model.data;

public enum FollowTypeEnum {
    FOLLOWING("following"),
    FOLLOWER("follower");

    private final String value;

    FollowTypeEnum(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return this.value;
    }
}
