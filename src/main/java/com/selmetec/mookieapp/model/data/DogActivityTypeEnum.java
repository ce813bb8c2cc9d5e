/*
 * Activity kinds, each carrying the lowercase string the server sends; toString returns that
 * string so DogActivity.fromJSON can match it.
 */
package com.selmetec.mookieapp.model.data;

public enum DogActivityTypeEnum {
    FOLLOW("follow"),
    ADD_COMMENT("add_comment"),
    LIKE("like"),
    NEW_POST("new_post"),
    UNFOLLOW("unfollow"),
    DELETE_COMMENT("delete_comment"),
    UNLIKE("unlike");

    private final String value;

    DogActivityTypeEnum(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return this.value;
    }
}
