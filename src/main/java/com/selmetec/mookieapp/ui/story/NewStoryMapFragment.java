/*
 * Lets the user pick a location on a map and return it to the host activity. The starting
 * GeoLocation comes from the fragment arguments and is drawn as a marker once the asynchronously
 * loaded GoogleMap arrives. The Select action reads the camera's center, not the marker, into a
 * new GeoLocation that is returned under "selected_location". The map field is set only in the
 * map-ready callback, so the select action and onDestroy both check it for null. The my-location
 * layer is switched on when the map arrives and off in onDestroy, each time only if location
 * permission is held.
 */
package com.selmetec.mookieapp.ui.story;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selmetec.mookieapp.MookieApp;
import com.selmetec.mookieapp.R;
import com.selmetec.mookieapp.model.types.GeoLocation;
import com.selmetec.mookieapp.util.SysBox;
import com.selmetec.mookieapp.util.UiBox;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * This fragment shows a Google Map view, centered at the current story location. When the user taps
 * the "Select" button, a result is returned to the calling activity with the map camera center
 * position as the selected location.
 */
public class NewStoryMapFragment extends Fragment {

    /**
     * Read from the arguments in onCreate; it must be non-null by the time the map-ready callback
     * runs, because the marker position is taken from it there.
     */
    GeoLocation storyLocation;

    /**
     * Null until getMapAsync delivers the map; a Select tap before then finishes the activity
     * without a result.
     */
    private GoogleMap map;


    /**
     * Constructor for the fragment.
     */
    public NewStoryMapFragment() {
        // A retained fragment is not recreated on configuration changes, so storyLocation and map
        // survive and onCreate does not run again.
        setRetainInstance(true);
        // Without this flag onCreateOptionsMenu is never called and the Select item would not
        // appear.
        setHasOptionsMenu(true);
    }

    @SuppressWarnings("RedundantCast")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // get the story location passed as a parameter
        Bundle args = getArguments();
        // Callers must put a Serializable GeoLocation under "storyLocation"; any other type makes
        // this cast throw ClassCastException.
        this.storyLocation = (GeoLocation) args.getSerializable("storyLocation");
    }

    /**
     * The permission is checked again because setMyLocationEnabled throws SecurityException when
     * location permission is missing.
     */
    @Override
    public void onDestroy() {
        // switch off the my-location layer
        if (this.map != null && SysBox.hasLocationPermission(MookieApp.get()))
            this.map.setMyLocationEnabled(false);
        super.onDestroy();
    }

    @SuppressWarnings("RedundantCast")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_new_story_map, container, false);

        // initialise the views
        initViews(rootView);

        return rootView;
    }

    private void initViews(View rootView) {
        // get the hint text view and set a condensed typeface
        TextView txtNewStoryMapHint = (TextView)rootView.findViewById(R.id.txtNewStoryMapHint);
        txtNewStoryMapHint.setTypeface(MookieApp.fonts().getCondensedTypeface());

        // show the map
        MapFragment mapFragment = (MapFragment)UiBox.getMapFragmentManager(this).findFragmentById(R.id.mapNewStoryMap);
        // The map arrives later through this callback, so code outside it cannot assume map is
        // set.
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @SuppressWarnings("RedundantCast")
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map = googleMap;

                // defensive coding
                if (map != null) {
                    // show location marker if permission granted
                    if (SysBox.hasLocationPermission(MookieApp.get()))
                        map.setMyLocationEnabled(true);
                    // enable gestures and zoom controls, hide the map toolbar
                    map.getUiSettings().setAllGesturesEnabled(true);
                    map.getUiSettings().setZoomControlsEnabled(true);
                    map.getUiSettings().setMapToolbarEnabled(false);
                    // use terrain map type
                    map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);

                    // The marker can be dragged, but Select reads the camera center, so moving the
                    // marker alone does not change the returned location.
                    MarkerOptions storyMarkerOptions = new MarkerOptions()
                            .draggable(true)
                            .position(new LatLng(storyLocation.getLatitude(), storyLocation.getLongitude()))
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_location_marker));

                    // Zoom 15 is a street-level view, centered on the marker that was just placed
                    // at the story location.
                    Marker storyMarker = map.addMarker(storyMarkerOptions);

                    // center the map on story location
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(storyMarker.getPosition(), 15));
                }
            }
        });
    }

    @SuppressWarnings("RedundantCast")
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.new_story_map, menu);
    }

    @SuppressWarnings("RedundantCast")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                getActivity().finish();
                break;
            case R.id.action_new_story_map_select:{
                // get the map camera center position
                if (map != null) {
                    // target is the point under the screen center; if the user pans until 45.0,
                    // 7.0 sits in the middle, that pair is what is returned.
                    LatLng mapCenter = map.getCameraPosition().target;
                    GeoLocation location = new GeoLocation(mapCenter.latitude, mapCenter.longitude);
                    // return the selected location to the caller
                    Intent result = new Intent();
                    result.putExtra("selected_location", location);
                    // Leaving out setResult when map is null means the caller receives the default
                    // RESULT_CANCELED.
                    getActivity().setResult(Activity.RESULT_OK, result);
                }
                // finish activity
                getActivity().finish();
                break;
            }
            default:
                // Items this fragment does not handle go to the superclass, which decides whether
                // they are consumed.
                return super.onOptionsItemSelected(item);
        }

        // Returning true marks both home and Select as handled.
        return true;
    }

}
