/*
 * Wraps a Story as a maps ClusterItem. Its position is copied from the story's location when it is
 * built, and it keeps the story and its text content for the renderer; the title and snippet are
 * fixed strings.
 */
package com.selmetec.mookieapp.ui.map;

import com.selmetec.mookieapp.model.data.Story;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

public class StoryMapClusterItem implements ClusterItem {

    private final Story story;

    private final LatLng storyLocation;
    private final String text;

    public StoryMapClusterItem(Story story) {
        // story and its location must be non-null, or this throws.
        this.storyLocation = new LatLng(story.getLocation().getLatitude(), story.getLocation().getLongitude());
        this.text = story.getTextContent();
        this.story = story;
    }

    @Override
    public LatLng getPosition() {
        return storyLocation;
    }

    @Override
    public String getTitle() {
        return "StoryMapClusterItem.title";
    }

    @Override
    public String getSnippet() {
        return "StoryMapClusterItem.snippet";
    }

    public String getText() {
        return text;
    }

    public Story getStory() {
        return story;
    }

}
