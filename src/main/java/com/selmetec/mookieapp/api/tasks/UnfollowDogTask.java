/*
 * Sends an unfollow request for the DogProfile under the "dog" key of the first Bundle; when the
 * reply's status is accepted, it removes that dog from the current dog's following list and saves
 * the follow model. The field carries the dog from onBackgroundTask to onSuccess.
 */
package com.selmetec.mookieapp.api.tasks;

import android.os.Bundle;

import com.selmetec.mookieapp.MookieApp;
import com.selmetec.mookieapp.api.ThreadedAsyncTask;
import com.selmetec.mookieapp.model.data.DogProfile;

import java.util.Map;

public class UnfollowDogTask extends ThreadedAsyncTask<Bundle, Void, Map<String, Object>> {

    private DogProfile dog;

    @Override
    protected Map<String, Object> onBackgroundTask(Bundle... params) throws Exception {
        Bundle values = params[0];
        dog = (DogProfile)values.getSerializable("dog");
        return MookieApp.api().unfollowDog(dog);
    }

    @Override
    protected void onSuccess(Map<String, Object> resp) {
        super.onSuccess(resp);
        if(resp!=null){
            Object o = resp.get("status");
            // NOT_FOLLOWED, in any letter case, counts as success too, so the local list still
            // drops the dog; any other or missing status changes nothing.
            if(o instanceof String && (((String) o).equalsIgnoreCase("OK")  || ((String) o).equalsIgnoreCase("NOT_FOLLOWED"))){
                MookieApp.model().getFollowManager().removeFollowing(MookieApp.dog(), dog);
                MookieApp.model().getCache().saveFollowManager(MookieApp.model().getFollowManager());
            }
        }
    }
}
