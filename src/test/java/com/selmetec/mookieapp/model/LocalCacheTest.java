/*
 * Checks that LocalCache saves a User with its nested profile, dog, breed, shipping address and
 * country, and loads it back with each field intact. Robolectric runs the test with a bare
 * MookieApp subclass as the application, so no start-up work runs before the cache is used. The
 * test builds the object graph by hand, saves it, loads it through the same cache and compares it
 * field by field, down to the country's boolean flag.
 */
package com.selmetec.mookieapp.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selmetec.mookieapp.MookieApp;
import com.selmetec.mookieapp.model.data.Breed;
import com.selmetec.mookieapp.model.data.Country;
import com.selmetec.mookieapp.model.data.DogProfile;
import com.selmetec.mookieapp.model.data.User;
import com.selmetec.mookieapp.model.data.UserProfile;
import com.selmetec.mookieapp.model.data.store.StoreAddress;
import com.selmetec.mookieapp.model.types.Timestamp;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = LocalCacheTest.App.class)
public class LocalCacheTest {
    // the app without its start-up work; LocalCache only needs its files folder
    public static class App extends MookieApp {
        /**
         * This does nothing, so MookieApp's own onCreate never runs for this test.
         */
        @Override
        public void onCreate() {
        }
    }

    @Test
    public void userRoundTripKeepsProfileDogAndAddress() {
        Breed breed = new Breed();
        breed.setCode(45);
        breed.setName("Labrador Retriever");
        DogProfile dog = new DogProfile();
        dog.setName("Rex");
        dog.setBreed(breed);
        Country country = new Country();
        country.setCode("US");
        country.setStateOrProvinceRequired(true);
        StoreAddress address = new StoreAddress();
        address.setCountry(country);
        address.setCity("Boston");
        UserProfile profile = new UserProfile();
        profile.setDisplayName("Ana");
        profile.getDogList().add(dog);
        profile.getShippingAddressList().add(address);
        User user = new User();
        user.setObjectId(7);
        // Timestamp takes seconds here: 1500000000 must come back from getMillis as 1500000000000
        // milliseconds.
        user.setCreatedAt(new Timestamp(1500000000L));
        user.setUsername("ana");
        user.setUserProfile(profile);

        LocalCache cache = new LocalCache();
        // The save result is asserted first, so a failed write fails the test here and not later
        // on an empty load.
        assertTrue(cache.saveUser(user));
        User loaded = cache.loadUser();

        assertEquals(Integer.valueOf(7), loaded.getObjectId());
        assertEquals(1500000000000L, loaded.getCreatedAt().getMillis());
        assertEquals("ana", loaded.getUsername());
        UserProfile loadedProfile = loaded.getUserProfile();
        assertEquals("Ana", loadedProfile.getDisplayName());
        assertEquals("Rex", loadedProfile.getDogList().get(0).getName());
        // The breed's numeric code is compared because the dog's nested breed must survive the
        // round trip as well as its name.
        assertEquals(45, loadedProfile.getDogList().get(0).getBreed().getCode());
        StoreAddress loadedAddress = loadedProfile.getShippingAddressList().get(0);
        assertEquals("Boston", loadedAddress.getCity());
        assertEquals("US", loadedAddress.getCountry().getCode());
        assertTrue(loadedAddress.getCountry().isStateOrProvinceRequired());
    }
}
