/*
 * Sets up the application process and holds what the rest of the app reaches through it. Static
 * accessors create the API client, model, analytics, fonts, images and class factory on first use,
 * and all of them rely on the constructor having set appInstance. onCreate runs in a fixed order:
 * crash reporting and Firebase first, then the API, location listener, preferences, breed and
 * country tables and store rate, and then it restores cached cart, user, profile and follows into
 * the model. One local broadcast receiver, built before initFirebase registers it, takes Firebase
 * tokens and push notifications; the token is kept in a field and in shared preferences, and sent
 * to the server at the end of onCreate.
 */
package com.selmetec.mookieapp;

import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.selmetec.mookieapp.analytics.MookieAnalytics;
import com.selmetec.mookieapp.analytics.MookieAnalyticsBackend;
import com.selmetec.mookieapp.api.MookieApi;
import com.selmetec.mookieapp.model.FollowManager;
import com.selmetec.mookieapp.model.MookieAppModel;
import com.selmetec.mookieapp.model.data.Breed;
import com.selmetec.mookieapp.model.data.Country;
import com.selmetec.mookieapp.model.data.DogProfile;
import com.selmetec.mookieapp.model.data.User;
import com.selmetec.mookieapp.model.data.UserProfile;
import com.selmetec.mookieapp.model.data.store.StoreShoppingCart;
import com.selmetec.mookieapp.model.data.store.StoreXRate;
import com.selmetec.mookieapp.model.types.PushNotification;
import com.selmetec.mookieapp.notifications.MookieFirebaseIDService;
import com.selmetec.mookieapp.ui.story.StoryActivity;
import com.selmetec.mookieapp.util.DebugBox;
import com.selmetec.mookieapp.util.FontsBox;
import com.selmetec.mookieapp.util.ImageBox;
import com.selmetec.mookieapp.util.ImageBoxGlide;
import com.selmetec.mookieapp.util.LocationListenerBox;
import com.selmetec.mookieapp.util.PreferencesBox;
import com.selmetec.mookieapp.util.StringBox;
import com.selmetec.mookieapp.util.SysBox;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;
import org.acra.config.ACRAConfiguration;
import org.acra.config.ConfigurationBuilder;
import org.acra.sender.HttpSender;

/**
 * Crash reports are sent by form POST and the user sees the crash_toast_text toast; the logcat
 * arguments attach the last 2000 log lines with time stamps, and initAcra reads formUri back from
 * this annotation as its default target.
 */
@ReportsCrashes(
        formUri = "http://reports.example/sys/report/android/acra_report.php",
        httpMethod = HttpSender.Method.POST,
        reportType = HttpSender.Type.FORM,
        mode = ReportingInteractionMode.TOAST,
        resToastText = R.string.crash_toast_text,
        logcatArguments = { "-t", "2000", "-v", "time" }
)
public class MookieApp extends MultiDexApplication {
    // Activity result codes 2 to 4; they do not collide with the platform's RESULT_CANCELED (0),
    // RESULT_OK (-1) or RESULT_FIRST_USER (1).
    public static final int ACTIVITY_RESULT_APP_LOGOUT = 2;

    public static final int ACTIVITY_RESULT_PROFILE_UPDATED = 3;
    public static final int ACTIVITY_RESULT_STORY_POSTED = 4;


    public static final int LOAD_COUNT_DOG_PROFILE_LIST = 20;
    public static final int LOAD_STORY_RESPONSE_LIMIT_DEFAULT = 300;
    public static final int MAP_STORY_LOAD_COUNT_DEFAULT = 100;
    public static final int IMAGE_GRID_STORY_LOAD_COUNT_DEFAULT = 60;
    public static final int LOAD_DOG_ACTIVITY_COUNT_DEFAULT = 100;
    public static final int LOAD_FOLLOW_COUNT_DEFAULT = 20;
    public static final int LOAD_COUNT_ARTICLE_LIST = 5;

    public static final int LOAD_GRID_COUNT_DEFAULT = 30;
    public static final int LOAD_LEAD_COUNT_DEFAULT = 20;
    public static final int LOAD_COUNT_DEFAULT = 10;

    // Process-wide instances created lazily by the static accessors below and kept for the life of
    // the process; only appInstance is set by the constructor instead.
    private static MookieApp appInstance;
    private static MookieApi apiInstance;
    private static MookieAppModel appModelInstance;
    private static ImageBox appImageBoxInstance;
    private static FontsBox appFontsInstance;
    private static BaseClassFactory appClassFactory;
    private static MookieAnalytics analyticsInstance;

    private PreferencesBox preferences;
    private LocationListenerBox locationListener;
    // Keyed by breed code and refilled from resources by loadBreedsFromResources; a repeated code
    // keeps the last entry read.
    private Map<Integer, Breed> breedMap = new HashMap<>();
    private List<Country> countryList;
    private StoreXRate storeXRate;
    private BroadcastReceiver mookieAppBroadcastReceiver;
    // May hold null when Firebase has no token yet at startup; a later registration broadcast
    // replaces it through setFirebaseInstanceToken.
    private String firebaseInstanceToken;

    // Set from outside through the setters below; showUpgradeDialog reads the message and falls
    // back to a built-in text when it is empty.
    private boolean configUpgradeRequired = false;
    private String configUpgradeMessage = null;

    // Returns null only if called before the constructor has run; every lazy accessor that needs a
    // Context goes through it.
    public static MookieApp get() {
        return appInstance;
    }
    // The factory decides the concrete API class; onCreate calls init(this) on it before any login
    // checks are made.
    public static MookieApi api() {
        if (apiInstance == null) {
            apiInstance = factory().getMookieApiClass();
        }
        return apiInstance;
    }
    // Initialised with the application instance, so the first call must come after construction.
    public static MookieAnalytics analytics() {
        if (analyticsInstance == null) {
            analyticsInstance = new MookieAnalyticsBackend();
            analyticsInstance.init(get());
        }
        return analyticsInstance;
    }
    public static MookieAppModel model() {
        if (appModelInstance == null) {
            appModelInstance = new MookieAppModel();
        }
        return appModelInstance;
    }
    // Maps style keys to font asset paths once; callers look fonts up by these keys, so a renamed
    // key must change at every call site too.
    public static FontsBox fonts() {
        if (appFontsInstance == null) {
            appFontsInstance = new FontsBox(get());
            appFontsInstance.setTypeface("story_text", "fonts/Lora-Regular.ttf");
            appFontsInstance.setTypeface("story_comment", "fonts/Roboto-Light.ttf");

            appFontsInstance.setTypeface("dog_name_item", "fonts/Roboto-Condensed.ttf");
            appFontsInstance.setTypeface("dog_activity_story_comment", "fonts/Lora-Italic.ttf");
            appFontsInstance.setTypeface("article_title", "fonts/Lora-Regular.ttf");
            appFontsInstance.setTypeface("article_text", "fonts/Lora-Italic.ttf");
        }
        return appFontsInstance;
    }
    public static ImageBox images() {
        if (appImageBoxInstance == null) {
            appImageBoxInstance = new ImageBoxGlide();
            appImageBoxInstance.init(get(), true);
        }
        return appImageBoxInstance;
    }
    public static BaseClassFactory factory() {
        if (appClassFactory == null) {
            appClassFactory = new ClassFactory();
        }
        return appClassFactory;
    }

    // Setting appInstance here, before attachBaseContext and onCreate, lets the static accessors
    // work from the earliest point of the process.
    public MookieApp() {
        super();
        appInstance = this;
        Log.d("MOOKIE", "MookieApp created.");
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Secondary dex files are installed on the base context before any class from them is
        // loaded.
        MultiDex.install(base);
        super.attachBaseContext(base);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Creates the class factory up front; api() would otherwise create it on demand.
        factory();
        // Broadcast receiver
        initBroadcastReceiver();
        // Component and activity lifecycle logging
        registerComponentCallbacks(componentCallbacks);
        // Both callbacks only log, so registering them changes no behaviour.
        registerActivityLifecycleCallbacks(lifecycleCallbacks);

        // Crash reporting
        initAcra();
        // Crash reporting
        initFabric();
        initLeakCanary();
        // Firebase API
        initFirebase();


        DebugBox.out(SysBox.getDeviceName());

        // The API must be initialised before userIsLogged() is called below and in logOut.
        api().init(this);
        // The LocationListener is NOT started until we call startTracking().
        setLocationListener(new LocationListenerBox(this));
        // Preferences are set before the logOut call further down; logOut(false) leaves them
        // untouched, but logOut(true) needs them.
        setPreferences(new PreferencesBox(this));

        loadBreedsFromResources();
        setCountryList(loadCountriesFromResources());
        // Store prices are shown in USD; the store's other currency, in units per USD.
        setStoreXRate(new StoreXRate(Collections.singletonMap("EUR", 0.92)));

        // A null result means nothing was cached, and the model keeps its own cart.
        StoreShoppingCart cart = model().getCache().loadShoppingCart();
        if (cart != null) {
            model().setShoppingCart(cart);
        }

        // Restores the session when the network is up or a user is still logged in, even offline.
        // Only when there is no network and no login does it call logOut(false), which clears
        // model and cache but keeps saved credentials.
        if (SysBox.isNetworkAvailable(this) || api().userIsLogged()) {
            if (api().userIsLogged()) {
                DebugBox.out("MookieApp.onCreate()-Using logged in data.");
                User currentUser = api().userGetCurrent();
                DebugBox.out("MookieApp.onCreate()-current user: " + (currentUser != null ? currentUser.getObjectId() + " (" + currentUser.getUsername() + ")" : "NULL"));

                model().setUser(currentUser);

                // The cached profile is attached to the user just set in the model; follows are
                // restored only when a profile was found.
                UserProfile profile = model().getCache().loadUserProfile();
                if (profile == null) {
                    DebugBox.out("MookieApp.onCreate()-Unable to load profile from cache.");
                } else {
                    DebugBox.out("MookieApp.onCreate()-Profile " + profile + " loaded from cache.");
                    model().getUser().setUserProfile(profile);
                    // Use cached follows if we have any.
                    FollowManager mgr = model().getCache().loadFollowManager();
                    if (mgr != null) {
                        model().setFollowManager(mgr);
                    }
                }
                DebugBox.out("MookieApp.onCreate()-Done.");
            } else {
                DebugBox.out("Not logged in yet.");
            }

        } else {
            DebugBox.out("Network is not available at the moment.");
            logOut(false);
        }


        // If we already have a Firebase token, send it to the server.
        if (!TextUtils.isEmpty(firebaseInstanceToken)) {
            Integer profileId = null;
            if (model().getUser() != null) {
                profileId = model().getUser().getObjectId();
            }

            MookieFirebaseIDService.sendRegistrationToServer(profileId, firebaseInstanceToken);
        }
    }

    // Builds the receiver without registering it; initFirebase registers it for both actions, so
    // this must run first.
    private void initBroadcastReceiver() {

        mookieAppBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(intent.getAction().equals("INTENT_FIREBASE_REGISTRATION_COMPLETE")){
                    Bundle extras = intent.getExtras();
                    if (extras != null) {
                        String firebaseInstanceToken = extras.getString("FIREBASE_INSTANCE_TOKEN");
                        if (!TextUtils.isEmpty(firebaseInstanceToken)) {
                            DebugBox.out("mookieAppBroadcastReceiver.onReceive.setFirebaseInstanceToken" + firebaseInstanceToken);
                            setFirebaseInstanceToken(firebaseInstanceToken);
                        }
                    }
                } else if(intent.getAction().equals("INTENT_PUSH_NOTIFICATION")){
                    Bundle extras = intent.getExtras();
                    if (extras != null) {
                        // new push notification is received
                        if (SysBox.isNetworkAvailable(getApplicationContext())) {
                            // A push opens StoryActivity with the story id as a string only for a
                            // logged-in user while online. NEW_TASK is needed because the start
                            // comes from the application context, not from an activity.
                            if (api().userIsLogged() && extras.containsKey("pushNotification")) {
                                PushNotification push = (PushNotification) extras.getSerializable("pushNotification");
                                final Intent i = new Intent(getApplicationContext(), StoryActivity.class);
                                i.putExtra("loadStory", true);
                                i.putExtra("storyId", String.valueOf(push.getStoryId()));
                                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(i);
                            }
                        }
                    }
                }
            }
        };
    }

    private void initFirebase() {
        assert mookieAppBroadcastReceiver != null;
        // Listen for the Firebase registration and push broadcasts.
        LocalBroadcastManager.getInstance(this).registerReceiver(mookieAppBroadcastReceiver, new IntentFilter("INTENT_FIREBASE_REGISTRATION_COMPLETE"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mookieAppBroadcastReceiver, new IntentFilter("INTENT_PUSH_NOTIFICATION"));
        FirebaseApp.initializeApp(this);
        // getToken() may return null before Firebase has generated a token; the value is stored
        // anyway and a later broadcast overwrites it.
        String firebaseInstanceToken = FirebaseInstanceId.getInstance().getToken();
        // Token might be broadcasted later but let's save it in case
        // it is already here.
        DebugBox.out("initFirebase.setFirebaseInstanceToken" + firebaseInstanceToken);
        setFirebaseInstanceToken(firebaseInstanceToken);
    }

    private void test() {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    DebugBox.out("TEST OK");
                } catch (Exception e) {
                    e.printStackTrace();
                    DebugBox.out("TEST ERR");
                }
                DebugBox.out("TEST DONE");
            }
        });
        t.start();
    }
    // Each entry is "name;code", split at the last ';' so a name may itself contain ';'. For
    // example, "Boxer;12" gives code 12 and name "Boxer". Entries without ';' are skipped, and a
    // non-numeric code is logged and skipped.
    private void loadBreedsFromResources() {
        breedMap.clear();
        String[] breedInfo = getResources().getStringArray(R.array.breeds);
        for (String line : breedInfo) {
            int pos = line.lastIndexOf(';');
            if (pos != -1) {
                String name = line.substring(0, pos);
                String codeAsString = line.substring(pos + 1);
                try {
                    final int code = Integer.parseInt(codeAsString);
                    Breed b = new Breed();
                    b.setCode(code);
                    b.setName(name);
                    breedMap.put(code, b);
                } catch (NumberFormatException ex) {
                    DebugBox.out("Error parsing breed: " + line);
                    DebugBox.out(ex);
                }
            }
        }
    }
    // For example, "Canada;CA;STATE" gives code "CA" with stateOrProvinceRequired true, because
    // the flag is lower-cased before comparing; any other flag text gives false. Entries with any
    // other item count are dropped, and input order is kept.
    private List<Country> loadCountriesFromResources() {
        List<Country> countries = new ArrayList<Country>();

        String[] countryInfo = getResources().getStringArray(R.array.countries);
        for (String s : countryInfo) {
            // Format is: "Name;Code;Flag", where a flag of "state" means
            // a state or province is required.

            // Separator is always the ";" character.
            String items[] = StringBox.split(s, ";", true);

            // If there are not exactly 3 items in array (name, code,
            // state/nostate) we ignore such entry.
            if (items.length == 3) {
                String name = items[0];
                String code = items[1];
                boolean state = items[2].toLowerCase().contentEquals("state");

                Country spc = new Country();
                spc.setCode(code);
                spc.setName(name);
                spc.setStateOrProvinceRequired(state);

                countries.add(spc);
            }
        }

        return countries;
    }


    // Sends an error report through ACRA without a real exception, to check reporting end to end.
    public static void debugForceReport() {
        ACRA.getErrorReporter().handleSilentException(null);
    }

    // Called when the operating system has determined that the app should
    // trim its memory usage because the overall device memory is low,
    // or the app is running low in the amount of available memory.
    @Override
    public void onTrimMemory(int level) {
        // Every level is logged. The platform levels are RUNNING_MODERATE 5, RUNNING_LOW 10,
        // RUNNING_CRITICAL 15, UI_HIDDEN 20, BACKGROUND 40, MODERATE 60 and COMPLETE 80. So the
        // cleanup below runs for every named level except RUNNING_MODERATE.
        super.onTrimMemory(level);

        switch (level) {
            case TRIM_MEMORY_BACKGROUND: {
                DebugBox.out("TRIM_MEMORY_BACKGROUND");
                break;
            }
            case TRIM_MEMORY_COMPLETE: {
                DebugBox.out("TRIM_MEMORY_COMPLETE");
                break;
            }
            case TRIM_MEMORY_MODERATE: {
                DebugBox.out("TRIM_MEMORY_MODERATE");
                break;
            }
            case TRIM_MEMORY_RUNNING_CRITICAL: {
                DebugBox.out("TRIM_MEMORY_RUNNING_CRITICAL");
                break;
            }
            case TRIM_MEMORY_RUNNING_LOW: {
                DebugBox.out("TRIM_MEMORY_RUNNING_LOW");
                break;
            }
            case TRIM_MEMORY_RUNNING_MODERATE: {
                DebugBox.out("TRIM_MEMORY_RUNNING_MODERATE");
                break;
            }
            case TRIM_MEMORY_UI_HIDDEN: {
                DebugBox.out("TRIM_MEMORY_UI_HIDDEN");
                break;
            }

            default: {
                DebugBox.out("TRIM_MEMORY: " + level);
            }
        }

        // Clearing the image memory cache forces a reload from disk next time, trading speed for
        // memory under pressure.
        if (level >= TRIM_MEMORY_RUNNING_LOW) {
            // Clear the Glide's memory cache. The next time the images
            // will be loaded from disk.
            images().clearMemoryCache();

            System.gc();
        }


    }

    // Needs onCreate to have set the location listener; the listener does nothing until this is
    // called.
    public void startLocationTracking() {
        DebugBox.out("Start GPS tracking");
        getLocationListener().startTracking();
    }
    public void stopLocationTracking() {
        DebugBox.out("Stop GPS tracking");
        getLocationListener().stopTracking();
    }

    // The server logout runs on its own thread only when a user is logged in, while model and
    // cache are cleared at once on the caller's thread. The clearing therefore does not wait for
    // the server call. With clearLoginInfo set, the stored username, email and password are
    // blanked.
    public void logOut(boolean clearLoginInfo) {
        if (api().userIsLogged()) {
            // This may take some time, let's do it in a thread.
            Thread t = new Thread() {
                @Override
                public void run() {
                    api().userLogout();
                }
            };
            t.start();
        }

        // Clear model and cache.
        model().clear();
        model().getCache().clear();
        if (clearLoginInfo) {
            preferences.putString("user.username", "");
            preferences.putString("user.email", "");
            preferences.putString("user.password", "");
        }
    }
    // Picks one of ten placeholder drawables steadily per id. Integer.hashCode() is the value
    // itself, and the 0xFF mask keeps the index non-negative. For example, 1234 & 255 = 210 and
    // 210 % 10 = 0, giving bajadera_0; -1 gives 255 % 10 = 5; null gives index 0.
    public int getDefaultDogProfileImageId(Integer objectId) {
        int[] imageIdList = new int[] {
                R.drawable.bajadera_0,
                R.drawable.bajadera_1,
                R.drawable.bajadera_2,
                R.drawable.bajadera_3,
                R.drawable.bajadera_4,
                R.drawable.bajadera_5,
                R.drawable.bajadera_6,
                R.drawable.bajadera_7,
                R.drawable.bajadera_8,
                R.drawable.bajadera_9,
        };
        int h = (objectId == null ? 0 : objectId.hashCode()) & 0xFF;

        return imageIdList[h % imageIdList.length];
    }

    public LocationListenerBox getLocationListener() {
        return locationListener;
    }

    public void setLocationListener(LocationListenerBox locationListener) {
        this.locationListener = locationListener;
    }

    public PreferencesBox getPreferences() {
        return preferences;
    }

    public void setPreferences(PreferencesBox preferences) {
        this.preferences = preferences;
    }

    public Map<Integer, Breed> getBreedMap() {
        return breedMap;
    }

    public static void restartActivity(Activity activity, Class<?> cls) {
        restartActivity(activity, cls, null);
    }
    // CLEAR_TASK together with NEW_TASK empties the app's task, so the relaunched activity becomes
    // its only activity. Extras are copied only when a bundle is given.
    public static void restartActivity(Activity activity, Class<?> cls, Bundle extras) {
        Intent reLaunchIntent = new Intent(activity, cls);
        // Close any open activities of application's task.
        reLaunchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        if (extras != null) {
            reLaunchIntent.putExtras(extras);
        }

        // Finish current activity.
        activity.finish();
        activity.startActivity(reLaunchIntent);
    }

    public List<Country> getCountryList() {
        return countryList;
    }

    public void setCountryList(List<Country> countryList) {
        this.countryList = countryList;
    }

    // Scans in resource order with case-sensitive matching and returns null when no code matches;
    // countryList must be set, which onCreate does.
    public Country getCountry(String code) {
        for (Country country : countryList) {
            if (country.getCode().equals(code)) {
                return country;
            }
        }
        return null;
    }
    // Unlike the Java assert keyword, this check always runs and throws AssertionError when the
    // condition is false.
    public static void asrt(boolean assertCondition) {
        if (!assertCondition) {
            throw new AssertionError();
        }
    }

    public StoreXRate getStoreXRate() {
        return storeXRate;
    }

    public void setStoreXRate(StoreXRate storeXRate) {
        this.storeXRate = storeXRate;
    }

    // Logs memory and configuration events only; memory trimming itself is handled by the
    // onTrimMemory override above.
    private static ComponentCallbacks componentCallbacks = new ComponentCallbacks2() {
        @Override
        public void onTrimMemory(int level) {
            String info = "";
            info += "*** onTrimMemory (" + level + ")\n";
            Log.d("MOOKIE", info);
        }

        @Override
        public void onConfigurationChanged(Configuration newConfig) {
            String info = "";
            info += "*** onConfigurationChanged\n";
            info += " . newConfig: " + newConfig.toString() + "\n";
            Log.d("MOOKIE", info);
        }

        @Override
        public void onLowMemory() {
            String info = "";
            info += "*** onLowMemory\n";
            Log.d("MOOKIE", info);
        }
    };
    // Logs every activity lifecycle step with the activity's finishing state and, where given, its
    // saved-state bundle.
    private static final Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            String msg = "*** onActivityCreated (" + activity.toString() + ")\n";
            msg += " . isFinishing: " + activity.isFinishing() + "\n";
            msg += " . savedInstanceState: " + (savedInstanceState == null ? "NULL" : savedInstanceState.toString()) + "\n";
            Log.d("MOOKIE", msg);
        }

        @Override
        public void onActivityStarted(Activity activity) {
            String msg = "*** onActivityStarted (" + activity.toString() + ")\n";
            msg += " . isFinishing: " + activity.isFinishing() + "\n";
            Log.d("MOOKIE", msg);
        }

        @Override
        public void onActivityResumed(Activity activity) {
            String msg = "*** onActivityResumed (" + activity.toString() + ")\n";
            msg += " . isFinishing: " + activity.isFinishing() + "\n";
            Log.d("MOOKIE", msg);
        }

        @Override
        public void onActivityPaused(Activity activity) {
            String msg = "onActivityPaused (" + activity.toString() + ")\n";
            msg += " . isFinishing: " + activity.isFinishing() + "\n";
            Log.d("MOOKIE", msg);
        }

        @Override
        public void onActivityStopped(Activity activity) {
            String msg = "*** onActivityStopped (" + activity.toString() + ")\n";
            msg += " . isFinishing: " + activity.isFinishing() + "\n";
            Log.d("MOOKIE", msg);
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            String msg = "*** onActivitySaveInstanceState (" + activity.toString() + ")\n";
            msg += " . isFinishing: " + activity.isFinishing() + "\n";
            msg += " . outState: " + (outState == null ? "NULL" : outState.toString()) + "\n";
            Log.d("MOOKIE", msg);
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            String msg = "*** onActivityDestroyed (" + activity.toString() + ")\n";
            msg += " . isFinishing: " + activity.isFinishing() + "\n";
            Log.d("MOOKIE", msg);
        }
    };

    public boolean isConfigUpgradeRequired() {
        return configUpgradeRequired;
    }

    public void setConfigUpgradeRequired(boolean configUpgradeRequired) {
        this.configUpgradeRequired = configUpgradeRequired;
    }

    public String getConfigUpgradeMessage() {
        return configUpgradeMessage;
    }

    public void setConfigUpgradeMessage(String configUpgradeMessage) {
        this.configUpgradeMessage = configUpgradeMessage;
    }


    // The "mookie.reports" system property, when set, replaces the annotation's formUri. Any
    // exception during ACRA setup is printed and swallowed so startup continues, and DebugBox is
    // initialised either way.
    private void initAcra() {
        Log.d("MOOKIE", "Release mode");
        try {
            // The "mookie.reports" property points the reports elsewhere (the tests' server).
            final ACRAConfiguration config = new ConfigurationBuilder(this)
                    .setFormUri(System.getProperty("mookie.reports", MookieApp.class.getAnnotation(ReportsCrashes.class).formUri()))
                    .build();

            ACRA.init(this, config, false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        DebugBox.init("MOOKIE");
    }
    private void initFabric() {
        // Registers Crashlytics and Answers with Fabric as two separate calls.
        Fabric.with(this, new Crashlytics());
        Fabric.with(this, new Answers());
    }
    private void initLeakCanary() {
    }
    private void initFacebookSdk() {
    }

    // Shows the server-supplied upgrade message, or a default text when none is set. The button
    // tries the Play Store app, then the same page in a browser, and shows a toast if neither can
    // be opened.
    public void showUpgradeDialog(final Activity activity) {
        String msg = get().getConfigUpgradeMessage();
        if (TextUtils.isEmpty(msg)) {
            msg = "Please upgrade MookieApp to continue. Thank you.";
        }

        final AlertDialog.Builder b = new AlertDialog.Builder(activity);
        b.setMessage(msg);
        b.setPositiveButton("Open Play Store", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                // Open Google Play so the user can upgrade the app.
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.selmetec.mookieapp"));
                    activity.startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    // If Google Play is not installed (or not found), open
                    // the store page in a browser.
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.selmetec.mookieapp"));
                        activity.startActivity(intent);
                    } catch (ActivityNotFoundException ex2) {
                        Toast.makeText(get(), MookieApp.this.getString(R.string.main_feedback_market_na), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        b.show();
    }

    public static String getUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            url = null;
        } else if (!url.startsWith("http://") && !url.startsWith("https://")) {
            url = "https://" + url;
        }

        return url;
    }

    // Also stores the token under "FIREBASE_INSTANCE_TOKEN" in the private "pref_firebase"
    // preferences so other components can read it; apply() writes it in the background.
    public void setFirebaseInstanceToken(String value) {
        this.firebaseInstanceToken = value;

        // Saves the token into the shared preferences as well, so
        // we can access it anywhere.
        SharedPreferences pref = getApplicationContext().getSharedPreferences("pref_firebase", MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("FIREBASE_INSTANCE_TOKEN", value);
        editor.apply();
    }
    public String getFirebaseInstanceToken() {
        return this.firebaseInstanceToken;
    }

    // Returns the first dog in the logged-in user's profile. It returns null and logs an error
    // when the user is logged out, has no cached profile, or has an empty dog list.
    public static DogProfile dog() {
        DogProfile result = null;

        if (api().userIsLogged()) {
            if (model() != null &&
                    model().getUser() != null &&
                    model().getUser().getUserProfile() != null) {
                List<DogProfile> dogList = model().getUser().getUserProfile().getDogList();
                if (dogList != null && dogList.size() > 0) {
                    result = dogList.get(0);
                }
            }
        }
        if (result == null) {
            Log.e("MOOKIE", "dog() == null");
        }
        return result;
    }
}
