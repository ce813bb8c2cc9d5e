/*
 * Sends a follow request for the DogProfile under the "dog" key of the first Bundle; when the
 * reply's status is accepted, it adds that dog to the current dog's following list and saves the
 * follow model. The field carries the dog from onBackgroundTask to onSuccess.
 */
package com.selmetec.mookieapp.api.tasks;

import android.os.Bundle;

import com.selmetec.mookieapp.MookieApp;
import com.selmetec.mookieapp.api.ThreadedAsyncTask;
import com.selmetec.mookieapp.model.data.DogProfile;

import java.util.Map;

public class FollowDogTask extends ThreadedAsyncTask<Bundle, Void, Map<String, Object>> {

    private DogProfile dog;

    @Override
    protected Map<String, Object> onBackgroundTask(Bundle... params) throws Exception {
        Bundle values = params[0];
        dog = (DogProfile)values.getSerializable("dog");
        return MookieApp.api().followDog(dog);
    }

    @Override
    protected void onSuccess(Map<String, Object> resp) {
        super.onSuccess(resp);
        if(resp!=null){
            Object o = resp.get("status");
            // ALREADY_FOLLOWED, in any letter case, counts as success too, so the local list still
            // gains the dog; any other or missing status changes nothing.
            if(o instanceof String && (((String) o).equalsIgnoreCase("OK") || ((String) o).equalsIgnoreCase("ALREADY_FOLLOWED")) ){
                MookieApp.model().getFollowManager().addFollowing(MookieApp.dog(), dog);
                MookieApp.model().getCache().saveFollowManager(MookieApp.model().getFollowManager());
            }
        }
    }
}
