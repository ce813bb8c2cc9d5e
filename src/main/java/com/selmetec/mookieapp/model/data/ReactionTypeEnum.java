/*
 * Reaction kinds; toString gives the lowercase value Response.fromJSON matches against "reaction".
 */
package com.selmetec.mookieapp.model.data;

public enum ReactionTypeEnum {
    LIKE("like"),
    COMMENT("comment");

    private final String value;

    ReactionTypeEnum(String type) {
        value = type;
    }

    @Override
    public String toString() {
        return value;
    }
}
