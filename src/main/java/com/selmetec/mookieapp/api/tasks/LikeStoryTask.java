/*
 * Reads a Story and a DogProfile from the "story" and "dog" keys of the first Bundle and asks the
 * API to add that dog's like to the story; it returns null and updates no local model or cache.
 */
package com.selmetec.mookieapp.api.tasks;

import android.os.Bundle;

import com.selmetec.mookieapp.MookieApp;
import com.selmetec.mookieapp.api.ThreadedAsyncTask;
import com.selmetec.mookieapp.model.data.DogProfile;
import com.selmetec.mookieapp.model.data.Story;

public class LikeStoryTask extends ThreadedAsyncTask<Bundle, Void, Void> {

    @Override
    protected Void onBackgroundTask(Bundle... params) throws Exception{
        Bundle values = params[0];
        Story story = (Story)values.getSerializable("story");
        DogProfile dog = (DogProfile)values.getSerializable("dog");

        MookieApp.api().storyResponseAddLike(story, dog);
        return null;
    }
}
