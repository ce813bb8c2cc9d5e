/*
 * Reads a Story, a DogProfile and a Response from the "story", "dog" and "response" keys of the
 * first Bundle and asks the API to remove that comment from the story on the dog's behalf,
 * returning null without touching local model or cache.
 */
package com.selmetec.mookieapp.api.tasks;

import android.os.Bundle;

import com.selmetec.mookieapp.MookieApp;
import com.selmetec.mookieapp.api.ThreadedAsyncTask;
import com.selmetec.mookieapp.model.data.DogProfile;
import com.selmetec.mookieapp.model.data.Response;
import com.selmetec.mookieapp.model.data.Story;

public class RemoveCommentTask extends ThreadedAsyncTask<Bundle, Void, Void> {

    @Override
    protected Void onBackgroundTask(Bundle... params) throws Exception{
        Bundle values = params[0];
        Story story = (Story)values.getSerializable("story");
        DogProfile dog = (DogProfile)values.getSerializable("dog");
        Response response = (Response)values.getSerializable("response");

        MookieApp.api().storyResponseRemoveComment(story, dog, response);
        return null;
    }
}
