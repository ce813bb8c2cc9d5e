/*
 * Shows stories as clustered markers on a Google map and opens a story when its marker is tapped.
 * onCreate reads the optional story and dog profile arguments. onCreateView then asks for the map
 * asynchronously, configures it and centres the camera. When the map finishes loading, onMapLoaded
 * builds the cluster manager and either adds the single story or queries stories around the
 * visible region. On success, the background task replaces all cluster items. The map and
 * mClusterManager fields are shared by every step, so refreshing expects both to have been set by
 * this earlier sequence.
 */
package com.selmetec.mookieapp.ui.main;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.selmetec.mookieapp.MookieApp;
import com.selmetec.mookieapp.R;
import com.selmetec.mookieapp.api.ThreadedAsyncTask;
import com.selmetec.mookieapp.model.data.DogProfile;
import com.selmetec.mookieapp.model.data.Story;
import com.selmetec.mookieapp.model.types.GeoLocation;
import com.selmetec.mookieapp.ui.map.StoryMapClusterItem;
import com.selmetec.mookieapp.ui.map.StoryMapClusterRenderer;
import com.selmetec.mookieapp.ui.story.StoryActivity;
import com.selmetec.mookieapp.util.DebugBox;
import com.selmetec.mookieapp.util.SysBox;
import com.selmetec.mookieapp.util.UiBox;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;

import java.util.List;

public class ExploreStoriesMapFragment extends Fragment implements GoogleMap.OnMapLoadedCallback,
                                                                        ClusterManager.OnClusterClickListener<StoryMapClusterItem>,
                                                                        ClusterManager.OnClusterInfoWindowClickListener<StoryMapClusterItem>,
                                                                        ClusterManager.OnClusterItemClickListener<StoryMapClusterItem>,
                                                                        ClusterManager.OnClusterItemInfoWindowClickListener<StoryMapClusterItem>
{

    /**
     * Lazily created shared instance returned by getInstance; every caller gets the same fragment
     * object.
     */
    private static Fragment instance;

    /**
     * After the first call this always returns the same fragment, so arguments set by one caller
     * apply to that single object.
     */
    public static Fragment getInstance(){
        if (instance == null)
            instance = new ExploreStoriesMapFragment();
        return instance;
    }

    /**
     * Stays null until the asynchronous onMapReady callback assigns it.
     */
    private  GoogleMap map;
    /**
     * When non-null, the map shows only this story and centres on it instead of querying the
     * server.
     */
    private Story story;
    /**
     * Forwarded unchanged to the story query; may be null when no arguments were given.
     */
    private DogProfile dogProfile;
    /**
     * Created only in initClusterManager, after the map has loaded; the query task adds its
     * results here.
     */
    private ClusterManager<StoryMapClusterItem> mClusterManager;


    public ExploreStoriesMapFragment() {
        // Retained across configuration changes, so map, story and cluster state survive
        // recreation of the activity.
        setRetainInstance(true);
        // Without this, onCreateOptionsMenu would not be called and the refresh item would not
        // appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments are optional; without them both fields stay null and the map queries stories
        // around the user's position.
        if (getArguments() != null) {
            story = (Story) getArguments().getSerializable("story");
            dogProfile = (DogProfile) getArguments().getSerializable("dogProfile");
        }

    }

    @Override
    public void onDestroy() {
        // The location layer is switched off only under the same permission check used to switch
        // it on, since setMyLocationEnabled needs location permission.
        if (map != null) {
            if (SysBox.hasLocationPermission(MookieApp.get())) {
                map.setMyLocationEnabled(false);
            }
        }
        // The shared instance outlives its activity, so the map and cluster manager are released here.
        map = null;
        mClusterManager = null;
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_story_map, container, false);
        initViews(rootView);
        return rootView;
    }

    private void initViews(View rootView){
        initMap(rootView);
    }

    private void initMap(View rootView){
        MapFragment mapFragment =  (MapFragment) UiBox.getMapFragmentManager(this).findFragmentById(R.id.mapStory);
        // A recreated view holds a new map fragment, so a retained instance requests its map again.
        if (mapFragment != null) {

            mapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    map = googleMap;
                    mClusterManager = null;

                    if (map != null)
                    {
                        // Cluster setup waits for onMapLoaded, so it runs only once the map has
                        // rendered.
                        map.setOnMapLoadedCallback(ExploreStoriesMapFragment.this);

                        if (SysBox.hasLocationPermission(MookieApp.get())) {
                            map.setMyLocationEnabled(true);
                        }
                        map.getUiSettings().setAllGesturesEnabled(true);
                        map.getUiSettings().setZoomControlsEnabled(true);
                        map.getUiSettings().setMapToolbarEnabled(false);
                        map.getUiSettings().setIndoorLevelPickerEnabled(false);

                        map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);

                        // Prefer the story location, then the map's own location, then the app's last known location
                        LatLng initLocation = null;
                        if (story != null){
                            initLocation = new LatLng(story.getLocation().getLatitude(), story.getLocation().getLongitude());
                        } else{
                            // getMyLocation can still be null right after the location layer is
                            // enabled, hence the fallback to the app-wide listener.
                            if (map.getMyLocation() != null){
                                initLocation = new LatLng(map.getMyLocation().getLatitude(), map.getMyLocation().getLongitude());
                            } else if (MookieApp.get().getLocationListener().hasLocation()) {
                                initLocation = new LatLng(MookieApp.get().getLocationListener().getLatitude(), MookieApp.get().getLocationListener().getLongitude());
                            }
                        }


                        // With no location source at all, the camera stays at the map's default;
                        // otherwise it zooms to level 15 on the chosen point.
                        if (initLocation != null)
                            map.moveCamera(CameraUpdateFactory.newLatLngZoom(initLocation, 15));
                    }
                }
            });
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_story_map, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Up navigation finishes the hosting activity instead of popping a back stack.
            case android.R.id.home:
                getActivity().finish();
                break;
            case R.id.menu_refresh:
                refreshStoriesOnVisibleMap();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onMapLoaded() {
        DebugBox.out("onMapLoaded");
        initClusterManager();
    }

    /**
     * Pads the visible bounds by 0.05 degrees on each side before querying; for example, a
     * south-west corner at (51.50, -0.15) becomes (51.45, -0.20). Does nothing until map is set.
     */
    private void refreshStoriesOnVisibleMap(){
        if (map == null)
            return;

        VisibleRegion visRegion = map.getProjection().getVisibleRegion();
        LatLngBounds latLngBounds = visRegion.latLngBounds;

        // Query a slightly larger area than the visible region
        GeoLocation southwest = new GeoLocation(latLngBounds.southwest.latitude - 0.05, latLngBounds.southwest.longitude - 0.05);
        GeoLocation northeast = new GeoLocation(latLngBounds.northeast.latitude + 0.05, latLngBounds.northeast.longitude + 0.05);

        GetStoriesOnLocationTask task = new GetStoriesOnLocationTask();
        Bundle params = new Bundle();
        params.putSerializable("southwest", southwest);
        params.putSerializable("northeast", northeast);
        params.putSerializable("dogProfile", dogProfile);
        // The query itself runs in the task's onBackgroundTask, away from the UI thread.
        task.executeParallel(params);

    }

    /**
     * Must run after map is assigned. The manager becomes the map's camera-idle, marker-click and
     * info-window listener, so it reclusters on camera moves and forwards clicks to this
     * fragment's handlers.
     */
    private void initClusterManager(){
        // Initialize the manager with the context and the map.
        mClusterManager = new ClusterManager<StoryMapClusterItem>(getActivity(), map);

        // Use custom cluster item renderer:
        mClusterManager.setRenderer(new StoryMapClusterRenderer(getActivity(), map, mClusterManager));

        // Point the map's listeners at the listeners implemented by the cluster manager.
        map.setOnCameraIdleListener(mClusterManager);
        map.setOnMarkerClickListener(mClusterManager);
        map.setOnInfoWindowClickListener(mClusterManager);
        mClusterManager.setOnClusterClickListener(this);
        mClusterManager.setOnClusterInfoWindowClickListener(this);
        mClusterManager.setOnClusterItemClickListener(this);
        mClusterManager.setOnClusterItemInfoWindowClickListener(this);

        // Items are added only after all listeners are registered.
        addClusterItems();
    }

    private void addClusterItems() {

        // A story argument shows just that one marker, with no network query.
        if (story != null){
            StoryMapClusterItem item = new StoryMapClusterItem(story);
            mClusterManager.addItem(item);
            mClusterManager.cluster(); //to make the map update
        }
        else{
            // Without a story, stories are fetched for the current viewport.
            refreshStoriesOnVisibleMap();
        }
    }

    @Override
    public void onClusterItemInfoWindowClick(StoryMapClusterItem item) {

    }

    /**
     * Centres on the item at the current zoom, then opens StoryActivity 100 ms after the animation
     * finishes. A cancelled animation opens nothing. Returning true consumes the click, so the
     * map's default marker handling does not run.
     */
    @Override
    public boolean onClusterItemClick(final StoryMapClusterItem item) {

        CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(item.getPosition(), map.getCameraPosition().zoom);
        map.animateCamera(cu, new GoogleMap.CancelableCallback() {

            @Override
            public void onFinish() {
            if (item.getStory() != null) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                    Intent storyIntent = new Intent(getActivity(), StoryActivity.class);
                    storyIntent.putExtra("story", item.getStory());
                    // The extra is passed as false when the story is opened from this map;
                    // StoryActivity reads it.
                    storyIntent.putExtra("enableMapClick", false);
                    startActivity(storyIntent);
                    }
                }, 100);
            }
            }

            @Override
            public void onCancel() {

            }
        });

        return true;
    }

    @Override
    public void onClusterInfoWindowClick(Cluster<StoryMapClusterItem> cluster) {

    }

    /**
     * Zooms in one level on the cluster's position, for example from 12 to 13. Returning true
     * suppresses the default click handling.
     */
    @Override
    public boolean onClusterClick(Cluster<StoryMapClusterItem> cluster) {

        if (cluster.getItems().size() >= 1){
            float zoomLevel = map.getCameraPosition().zoom+1;
            CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(cluster.getPosition(), zoomLevel);
            map.animateCamera(cu);
        }

        return true;
    }

    /**
     * Fetches stories inside the padded bounds off the UI thread; a non-empty result replaces
     * every marker on the map.
     */
    private class GetStoriesOnLocationTask extends ThreadedAsyncTask<Bundle, Void, List<Story>> {

        @Override
        protected void onPreExecute() {
            // Shown on the UI thread before the background query starts.
            Toast.makeText(getActivity(), "Refreshing map...", Toast.LENGTH_SHORT).show();
        }

        @Override
        protected List<Story> onBackgroundTask(Bundle... params) throws Exception {
            // Expects the bundle built by refreshStoriesOnVisibleMap, with the keys southwest,
            // northeast and dogProfile.
            Bundle bundle = params[0];

            GeoLocation southwest = (GeoLocation) bundle.getSerializable("southwest");
            GeoLocation northeast= (GeoLocation) bundle.getSerializable("northeast");
            DogProfile dogProfile = (DogProfile) bundle.getSerializable("dogProfile");

            return MookieApp.api().storyGetStoriesOnLocation(southwest, northeast, dogProfile, 100);

        }

        @Override
        protected void onSuccess(List<Story> result) {

            // A null or empty result leaves the existing markers and camera untouched.
            if (result != null && result.size() > 0 && mClusterManager != null && map != null){

                // Cleared first so markers from the previous region do not pile up.
                mClusterManager.clearItems();
                for (Story story : result){
                    StoryMapClusterItem item =  new StoryMapClusterItem(story);
                    mClusterManager.addItem(item);
                }
                mClusterManager.cluster(); //to make the map update

                // Pans to the first returned story while keeping the current zoom.
                LatLng initLocation = new LatLng(result.get(0).getLocation().getLatitude(), result.get(0).getLocation().getLongitude());
                float zoomLevel = map.getCameraPosition().zoom;
                map.animateCamera(CameraUpdateFactory.newLatLngZoom(initLocation, zoomLevel));
            }
        }

        @Override
        protected void onFail() {

            // Toasts only while the fragment is still attached and has a view, because the task
            // can finish after the user has left.
            if (getActivity() != null && !getActivity().isFinishing()
                    && getView() != null) {

                Toast.makeText(getActivity(), "Refresh failed. Please try again later.", Toast.LENGTH_SHORT).show();
            }
        }

    }
}
