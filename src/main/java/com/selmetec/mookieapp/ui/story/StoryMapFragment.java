/*
 * Shows stories as clustered markers on a Google map: a single story, a list passed in the
 * arguments, or stories fetched for the area on screen. onCreate reads the story, list and dog
 * profile from the arguments. onCreateView asks the embedded map fragment for the map
 * asynchronously, and onMapReady configures the map and centers the camera. Cluster setup waits
 * for onMapLoaded, so it never runs before the map exists. The refresh menu and the fallback path
 * run a background query over the padded visible bounds, and the results are re-clustered in
 * onSuccess.
 */
package com.selmetec.mookieapp.ui.story;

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
import com.selmetec.mookieapp.util.DebugBox;
import com.selmetec.mookieapp.util.SysBox;
import com.selmetec.mookieapp.util.UiBox;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;

import java.util.ArrayList;
import java.util.List;

/**
 * This fragment is its own listener for cluster and item clicks; the two info-window click
 * handlers accept the event and do nothing.
 */
public class StoryMapFragment extends Fragment implements GoogleMap.OnMapLoadedCallback,
        ClusterManager.OnClusterClickListener<StoryMapClusterItem>,
        ClusterManager.OnClusterInfoWindowClickListener<StoryMapClusterItem>,
        ClusterManager.OnClusterItemClickListener<StoryMapClusterItem>,
        ClusterManager.OnClusterItemInfoWindowClickListener<StoryMapClusterItem> {

    /**
     * Stays null until onMapReady delivers the map; code reached through onMapLoaded, or through
     * the menu once the cluster manager exists, dereferences it without a check.
     */
    private GoogleMap map;
    /**
     * True until the first onMapLoaded finishes, so addClusterItems shows the passed story list
     * only on that first load and falls back to a region query afterwards.
     */
    private boolean firstStart = true;
    /**
     * When non-null, this single story wins over storyList, both for the first camera position and
     * for the markers.
     */
    private Story story;
    private ArrayList<Story> storyList;
    private DogProfile dogProfile;
    /**
     * Created in initClusterManager, so it is null until the map has loaded, and again from
     * onMapReady on a new view until that map has loaded.
     */
    private ClusterManager<StoryMapClusterItem> mClusterManager;

    public StoryMapFragment() {
        super();
        // A retained instance keeps map and the other fields across configuration changes;
        // initMap asks each new view's map fragment for its map, and onMapReady replaces map.
        setRetainInstance(true);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are optional; without them all three fields stay null, and the map falls back
        // to the user's location and a region query.
        if (getArguments() != null) {

            story = (Story) getArguments().getSerializable("story");
            // Raw cast: every element is assumed to be a Story, and a wrong element only fails
            // later when it is read.
            storyList = (ArrayList) getArguments().getSerializable("storyList");
            dogProfile = (DogProfile) getArguments().getSerializable("dogProfile");
        }
    }

    @Override
    public void onDestroy() {

        if (map != null) {
            // Turning the my-location layer on or off needs location permission in the Maps API,
            // so the call is guarded by the same check used when it was enabled.
            if (SysBox.hasLocationPermission(MookieApp.get())) {
                map.setMyLocationEnabled(false);
            }
        }

        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View rootView = inflater.inflate(R.layout.fragment_story_map, container, false);
        initViews(rootView);
        return rootView;
    }

    private void initViews(View rootView) {

        initMap(rootView);
    }

    private void initMap(View rootView) {

        // The map is looked up by the id mapStory; if no such fragment is found, no map is set up
        // and none of the cluster code ever runs.
        MapFragment mapFragment = ((MapFragment) UiBox.getMapFragmentManager(this).findFragmentById(R.id.mapStory));
        if (mapFragment != null) {

            mapFragment.getMapAsync(new OnMapReadyCallback() {

                @Override
                public void onMapReady(GoogleMap googleMap) {
                    map = googleMap;
                    // A manager made for an earlier view's map is dropped until this map loads.
                    mClusterManager = null;
                    if (map != null) {
                        // Registering this fragment makes onMapLoaded, and with it the cluster
                        // setup, run only after the map has finished loading.
                        map.setOnMapLoadedCallback(StoryMapFragment.this);
                        if (SysBox.hasLocationPermission(MookieApp.get())) {
                            map.setMyLocationEnabled(true);
                        }
                        map.getUiSettings().setAllGesturesEnabled(true);
                        map.getUiSettings().setZoomControlsEnabled(true);
                        map.getUiSettings().setMapToolbarEnabled(false);
                        map.getUiSettings().setIndoorLevelPickerEnabled(false);
                        map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);

                        // The start point is picked in order: the single story, the first
                        // story of the list, the map's own my-location fix, then the app-wide
                        // location listener. If none applies, the camera stays at the map's
                        // default position.
                        LatLng initLocation = null;
                        if (story != null) {
                            initLocation = new LatLng(story.getLocation().getLatitude(), story.getLocation().getLongitude());
                        } else if (storyList != null && storyList.size() > 0) {
                            initLocation = new LatLng(storyList.get(0).getLocation().getLatitude(), storyList.get(0).getLocation().getLongitude());
                        } else if (map.getMyLocation() != null) {
                            initLocation = new LatLng(map.getMyLocation().getLatitude(), map.getMyLocation().getLongitude());
                        } else if (MookieApp.get().getLocationListener().hasLocation()) {
                            initLocation = new LatLng(MookieApp.get().getLocationListener().getLatitude(), MookieApp.get().getLocationListener().getLongitude());
                        }

                        if (initLocation != null) {
                            // Zoom 13 is a closer view than the zoom 10 that clusterStoryList
                            // later animates to for a passed list.
                            map.moveCamera(CameraUpdateFactory.newLatLngZoom(initLocation, 13));
                        }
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

        switch (item.getItemId()) {

            case R.id.menu_refresh:
                // Returning true marks the item as handled, so the superclass is not consulted.
                // Before the map has loaded there is no cluster manager, and nothing is refreshed.
                if (mClusterManager != null)
                    refreshStoriesOnVisibleMap();
                return true;

            case android.R.id.home:
                getActivity().finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onMapLoaded() {

        DebugBox.out("onMapLoaded");
        initClusterManager();

        // This is cleared only after initClusterManager, so the first call to addClusterItems
        // still sees firstStart as true.
        firstStart = false;
    }

    private void refreshStoriesOnVisibleMap() {

        // The visible bounds are padded by 0.05 degrees on every side. For example, a view from
        // 37.50,127.00 to 37.60,127.10 is queried as 37.45,126.95 to 37.65,127.15, so markers just
        // off screen load as well.
        LatLngBounds region = map.getProjection().getVisibleRegion().latLngBounds;
        GeoLocation southwest = new GeoLocation(region.southwest.latitude - 0.05, region.southwest.longitude - 0.05);
        GeoLocation northeast = new GeoLocation(region.northeast.latitude + 0.05, region.northeast.longitude + 0.05);

        GetStoriesOnLocationTask task = new GetStoriesOnLocationTask();
        Bundle params = new Bundle();
        params.putSerializable("southwest", southwest);
        params.putSerializable("northeast", northeast);
        // The bounds and the dog profile travel to the task in a Bundle and are read back by the
        // same keys in onBackgroundTask.
        params.putSerializable("dogProfile", dogProfile);
        task.executeParallel(params);
    }

    private void initClusterManager() {

        mClusterManager = new ClusterManager<>(getActivity(), map);
        mClusterManager.setRenderer(new StoryMapClusterRenderer(getActivity(), map, mClusterManager));

        // set map listener
        map.setOnCameraIdleListener(mClusterManager);
        map.setOnMarkerClickListener(mClusterManager);
        map.setOnInfoWindowClickListener(mClusterManager);

        // cluster listener
        mClusterManager.setOnClusterClickListener(this);
        mClusterManager.setOnClusterInfoWindowClickListener(this);

        // cluster item listener
        mClusterManager.setOnClusterItemClickListener(this);
        mClusterManager.setOnClusterItemInfoWindowClickListener(this);

        // Items are added last, after the renderer and all listeners are in place.
        addClusterItems();
    }

    private void addClusterItems() {

        // With a single story, only that story is added. On the first load with a list, the list
        // is clustered. In every other case, including a later reload, the visible region is
        // queried.
        if (story != null) {
            StoryMapClusterItem item = new StoryMapClusterItem(story);
            mClusterManager.addItem(item);
            mClusterManager.cluster();
        } else if (firstStart && storyList != null && storyList.size() > 0) {

            LatLng initLocation = new LatLng(storyList.get(0).getLocation().getLatitude(), storyList.get(0).getLocation().getLongitude());
            // Zoom 10 gives a wider view than the zoom 13 used for the first camera move.
            clusterStoryList(storyList, initLocation, 10);
        } else {
            refreshStoriesOnVisibleMap();
        }
    }

    @Override
    public void onClusterItemInfoWindowClick(StoryMapClusterItem item) {

    }

    @Override
    public boolean onClusterItemClick(final StoryMapClusterItem item) {

        // The camera glides to the item at the current zoom. Returning true consumes the click, so
        // the map's default marker handling (centering and opening the info window) does not run.
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(item.getPosition(), map.getCameraPosition().zoom), new GoogleMap.CancelableCallback() {

            @Override
            public void onFinish() {
                // The story screen opens only after the animation finishes. If the animation is
                // cancelled, nothing opens.
                if (item.getStory() != null) {

                    // run after a short delay
                    new Handler().postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            Intent intent = new Intent(getActivity(), StoryActivity.class);
                            intent.putExtra("story", item.getStory());
                            intent.putExtra("enableMapClick", false);
                            // enableMapClick false is passed to StoryActivity along with the
                            // story.
                            startActivity(intent);
                        }
                    }, 100L);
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

    @Override
    public boolean onClusterClick(Cluster<StoryMapClusterItem> cluster) {

        // Any non-empty cluster zooms in one level around its center; for example, zoom 12 becomes
        // 13.
        if (cluster.getItems().size() >= 1) {

            float zoomLevel = map.getCameraPosition().zoom + 1;
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(cluster.getPosition(), zoomLevel));
        }

        return true;
    }

    private void clusterStoryList(List<Story> result, LatLng initLocation, float zoomLevel) {

        // Existing items are cleared first, so a refresh replaces the markers instead of adding
        // duplicates of stories already shown.
        mClusterManager.clearItems();
        for (Story story : result) {
            StoryMapClusterItem item = new StoryMapClusterItem(story);
            mClusterManager.addItem(item);
        }
        mClusterManager.cluster();

        map.animateCamera(CameraUpdateFactory.newLatLngZoom(initLocation, zoomLevel));
    }

    private class GetStoriesOnLocationTask extends ThreadedAsyncTask<Bundle, Void, List<Story>> {

        @Override
        protected void onPreExecute() {

            // The refreshing toast appears before the query starts, whatever the outcome.
            Toast.makeText(getActivity(), "Refreshing map...", Toast.LENGTH_SHORT).show();
        }

        @Override
        protected List<Story> onBackgroundTask(Bundle... params) throws Exception {

            Bundle param = params[0];
            GeoLocation southwest = (GeoLocation) param.getSerializable("southwest");
            GeoLocation northeast = (GeoLocation) param.getSerializable("northeast");
            DogProfile dogProfile = (DogProfile) param.getSerializable("dogProfile");
            // The query asks for at most 100 stories inside the given bounds.
            return MookieApp.api().storyGetStoriesOnLocation(southwest, northeast, dogProfile, 100);
        }

        @Override
        protected void onSuccess(List<Story> result) {

            // A null or empty result leaves the current markers and camera untouched.
            if (result != null && result.size() > 0) {

                LatLng initLocation = new LatLng(result.get(0).getLocation().getLatitude(), result.get(0).getLocation().getLongitude());
                // The current zoom is kept, and the camera recenters on the first returned story.
                StoryMapFragment.this.clusterStoryList(result, initLocation, map.getCameraPosition().zoom);
            }
        }

        @Override
        protected void onFail() {

            // The toast is shown only while the fragment still has a live activity and a view,
            // because the task can finish after the user has left the screen.
            if (getActivity() != null && !getActivity().isFinishing() && getView() != null) {
                Toast.makeText(getActivity(), "Refresh failed. Please try again later.", Toast.LENGTH_SHORT).show();
            }
        }
    }

}
