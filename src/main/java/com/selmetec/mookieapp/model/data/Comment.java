/*
 * Holds one comment: the DogProfile attached to it, its text, an optional image URL and a
 * visibility flag, along with the id and timestamps inherited from BaseObject.
 */
package com.selmetec.mookieapp.model.data;

import java.io.Serializable;

public class Comment extends BaseObject implements Serializable {

    private DogProfile dogProfile;
    private boolean visible;
    private String textContent;
    private String imageContentUrl;

    /**
     * New comments start visible; the field is set here rather than at its declaration, and
     * setVisible can hide them later.
     */
    public Comment() {
        super();
        visible = true;
    }

    public DogProfile getDogProfile() {
        return dogProfile;
    }

    public void setDogProfile(DogProfile dogProfile) {
        this.dogProfile = dogProfile;
    }

    public String getTextContent() {
        return textContent;
    }

    public void setTextContent(String textContent) {
        this.textContent = textContent;
    }

    public String getImageContentUrl() {
        return imageContentUrl;
    }

    public void setImageContentUrl(String imageContentUrl) {
        this.imageContentUrl = imageContentUrl;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
