/*
 * Explore section kinds, each tied to a fixed integer code that getValue exposes.
 */
package com.selmetec.mookieapp.model.data;

public enum ExploreSectionTypeEnum {
    ARTICLE_LIST(10),
    STORY_LIST(20),
    DOG_PROFILE_LIST(30),
    ;

    private final int value;

    ExploreSectionTypeEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

}
