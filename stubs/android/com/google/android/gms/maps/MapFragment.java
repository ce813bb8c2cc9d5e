// Stand-in for the Maps MapFragment: shows a plain view and hands its GoogleMap to getMapAsync callbacks.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MapFragment extends Fragment {
    private final List<OnMapReadyCallback> callbacks = new ArrayList<>();
    private GoogleMap map;

    public static MapFragment newInstance(GoogleMapOptions options) {
        MapFragment fragment = new MapFragment();
        Bundle args = new Bundle();
        args.putSerializable("MapOptions", options);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Draws no map, only a flat coloured view, where the real fragment renders map tiles into
        // its view.
        View view = new View(getActivity());
        view.setBackgroundColor(0xFFE8E4DA);
        if (map == null) {
            GoogleMapOptions options = getArguments() == null ? null : (GoogleMapOptions) getArguments().getSerializable("MapOptions");
            map = new GoogleMap(options == null ? new GoogleMapOptions() : options);
        }
        map.bind(view);
        deliver();
        return view;
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        callbacks.add(callback);
        if (map != null) {
            deliver();
        }
    }

    private void deliver() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                while (!callbacks.isEmpty()) {
                    callbacks.remove(0).onMapReady(map);
                }
            }
        });
    }
}
