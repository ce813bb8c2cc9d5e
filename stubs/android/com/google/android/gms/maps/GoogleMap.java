// Stand-in for the Maps GoogleMap: keeps markers, camera, UI settings and listeners; taps, drags and double taps on its view act on them.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_TERRAIN = 3;

    private static final int DEFAULT_WIDTH_DP = 360;
    private static final int DEFAULT_HEIGHT_DP = 640;
    private static final int MARKER_RADIUS_DP = 24;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private View view;
    private int mapType;
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
    private boolean myLocationEnabled;
    private OnCameraIdleListener onCameraIdleListener;
    private OnMarkerClickListener onMarkerClickListener;
    private OnInfoWindowClickListener onInfoWindowClickListener;
    private OnMapClickListener onMapClickListener;
    private CancelableCallback pendingCallback;
    private Marker infoWindowMarker;
    private boolean dragging;

    private final Runnable cameraIdle = new Runnable() {
        @Override
        public void run() {
            CancelableCallback callback = pendingCallback;
            pendingCallback = null;
            if (callback != null) {
                callback.onFinish();
            }
            if (onCameraIdleListener != null) {
                onCameraIdleListener.onCameraIdle();
            }
        }
    };

    GoogleMap(GoogleMapOptions options) {
        mapType = options.mapType;
        uiSettings.setMapToolbarEnabled(options.mapToolbarEnabled);
        uiSettings.setZoomControlsEnabled(options.zoomControlsEnabled);
        uiSettings.scrollGesturesEnabled = options.scrollGesturesEnabled && !options.liteMode;
        uiSettings.zoomGesturesEnabled = options.zoomGesturesEnabled && !options.liteMode;
    }

    void bind(View view) {
        this.view = view;
        final GestureDetector detector = new GestureDetector(view.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                tap(new Point((int) e.getX(), (int) e.getY()));
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (uiSettings.zoomGesturesEnabled) {
                    move(new CameraUpdate(camera.target, camera.zoom + 1), null);
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                if (uiSettings.scrollGesturesEnabled) {
                    Projection projection = getProjection();
                    Point center = projection.toScreenLocation(camera.target);
                    camera = new CameraPosition(projection.fromScreenLocation(new Point(center.x + (int) dx, center.y + (int) dy)), camera.zoom);
                    dragging = true;
                }
                return true;
            }
        });
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                detector.onTouchEvent(event);
                if (event.getActionMasked() == MotionEvent.ACTION_UP && dragging) {
                    dragging = false;
                    handler.removeCallbacks(cameraIdle);
                    handler.post(cameraIdle);
                }
                return true;
            }
        });
    }

    private void tap(Point point) {
        Projection projection = getProjection();
        float radius = MARKER_RADIUS_DP * view.getResources().getDisplayMetrics().density;
        Marker hit = null;
        for (int i = markers.size() - 1; i >= 0 && hit == null; i--) {
            Point p = projection.toScreenLocation(markers.get(i).getPosition());
            // A marker counts as hit within a 24 dp circle centred one radius above its position,
            // not within the drawn icon's bounds as in the Maps SDK.
            if (Math.hypot(p.x - point.x, p.y - radius - point.y) <= radius) {
                hit = markers.get(i);
            }
        }
        if (hit == null) {
            infoWindowMarker = null;
            if (onMapClickListener != null) {
                onMapClickListener.onMapClick(projection.fromScreenLocation(point));
            }
        } else if (hit == infoWindowMarker) {
            if (onInfoWindowClickListener != null) {
                onInfoWindowClickListener.onInfoWindowClick(hit);
            }
        } else if (onMarkerClickListener == null || !onMarkerClickListener.onMarkerClick(hit)) {
            infoWindowMarker = hit;
            move(new CameraUpdate(hit.getPosition(), camera.zoom), null);
        }
    }

    private void move(CameraUpdate update, CancelableCallback callback) {
        if (pendingCallback != null) {
            CancelableCallback cancelled = pendingCallback;
            pendingCallback = null;
            cancelled.onCancel();
        }
        // Every camera change here is instant, with zoom clamped to 2..21 and the idle listener
        // and callback posted to the main looper; the Maps SDK animates animateCamera over time.
        camera = new CameraPosition(update.target, Math.max(2, Math.min(21, update.zoom)));
        pendingCallback = callback;
        handler.removeCallbacks(cameraIdle);
        handler.post(cameraIdle);
    }

    public Marker addMarker(MarkerOptions options) {
        return new Marker(options, markers);
    }

    public void clear() {
        markers.clear();
        infoWindowMarker = null;
    }

    public void moveCamera(CameraUpdate update) {
        move(update, null);
    }

    public void animateCamera(CameraUpdate update) {
        move(update, null);
    }

    public void animateCamera(CameraUpdate update, CancelableCallback callback) {
        move(update, callback);
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Projection getProjection() {
        float density = view.getResources().getDisplayMetrics().density;
        int width = view.getWidth() > 0 ? view.getWidth() : (int) (DEFAULT_WIDTH_DP * density);
        int height = view.getHeight() > 0 ? view.getHeight() : (int) (DEFAULT_HEIGHT_DP * density);
        return new Projection(camera, width, height, density);
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMapType(int type) {
        mapType = type;
    }

    /**
     * Only a flag is stored; the Maps SDK throws SecurityException here when location permission
     * has not been granted.
     */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    @SuppressWarnings("MissingPermission")
    public Location getMyLocation() {
        if (!myLocationEnabled) {
            return null;
        }
        LocationManager manager = (LocationManager) view.getContext().getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        for (String provider : manager.getProviders(true)) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (best == null || location.getTime() > best.getTime())) {
                best = location;
            }
        }
        return best;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        onCameraIdleListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        onInfoWindowClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    public void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
        // The callback fires on the next turn of the main looper, not after the tiles have
        // rendered as in the Maps SDK.
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onMapLoaded();
            }
        });
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }
}
