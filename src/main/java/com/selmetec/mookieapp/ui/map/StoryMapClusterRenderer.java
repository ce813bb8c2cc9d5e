/*
 * Builds map marker icons for stories. A single story gets a profile-image icon, and a group of
 * more than one gets a cluster icon showing a profile image and the item count. Each icon first
 * uses a default image resource chosen from the dog profile's object id. If a thumbnail URL
 * exists, the icon is rebuilt when the image loads and applied both to the marker options and to
 * the live marker. Each IconGenerator owns one reused ImageView, so each render overwrites that
 * view's image before makeIcon captures it.
 */
package com.selmetec.mookieapp.ui.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.selmetec.mookieapp.MookieApp;
import com.selmetec.mookieapp.R;
import com.selmetec.mookieapp.util.ImageBox;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.google.maps.android.ui.IconGenerator;

public class StoryMapClusterRenderer extends DefaultClusterRenderer<StoryMapClusterItem> {

    /**
     * mIconGenerator draws single markers from mImageView, while mClusterIconGenerator draws
     * clusters from the inflated cluster layout, whose image view is mClusterImageView.
     */
    private final IconGenerator mIconGenerator;
    private final IconGenerator mClusterIconGenerator;

    private final ImageView mClusterImageView;
    private final ImageView mImageView;
    /**
     * Side length in pixels of the single-marker image view, and the width and height requested
     * for each thumbnail load.
     */
    private final int mDimension;

    public StoryMapClusterRenderer(Context context, GoogleMap map, ClusterManager<StoryMapClusterItem> clusterManager) {
        super(context, map, clusterManager);

        mIconGenerator = new IconGenerator(context);
        mClusterIconGenerator = new IconGenerator(context);

        View multiProfile = LayoutInflater.from(context).inflate(R.layout.layout_map_story_cluster, null);
        mClusterIconGenerator.setContentView(multiProfile);
        mClusterImageView = (ImageView) multiProfile.findViewById(R.id.image);

        mImageView = new ImageView(context);
        // getDimension returns a pixel float, which the cast truncates.
        mDimension = (int) context.getResources().getDimension(R.dimen.custom_profile_image);
        mImageView.setLayoutParams(new ViewGroup.LayoutParams(mDimension, mDimension));
        int padding = (int) context.getResources().getDimension(R.dimen.custom_profile_padding);
        mImageView.setPadding(padding, padding, padding, padding);
        mIconGenerator.setContentView(mImageView);
    }

    @Override
    protected void onBeforeClusterItemRendered(final StoryMapClusterItem item, final MarkerOptions markerOptions) {
        // The default resource is set first so that the marker has an icon even when there is no
        // thumbnail or its load fails.
        int id = MookieApp.get().getDefaultDogProfileImageId(item.getStory().getDogProfile().getObjectId());
        mImageView.setImageResource(id);

        // makeIcon captures the current content of the image view, so the image has to be set
        // before this call.
        Bitmap icon = mIconGenerator.makeIcon();
        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(icon));

        final String thumbUrl = item.getStory().getDogProfile().getImageProfileThumbUrl();
        if (thumbUrl != null) {
            // When the thumbnail arrives the icon is rebuilt and written into the MarkerOptions, and
            // into the marker once it has been added; on error or prepare the default icon is kept.
            MookieApp.images().loadImageMapIcon(thumbUrl, id, mDimension, mDimension, new ImageBox.LoadTargetCallback() {
                @Override
                public void onSuccess(Bitmap bitmap) {
                    mImageView.setImageBitmap(bitmap);
                    Bitmap icon = mIconGenerator.makeIcon();
                    markerOptions.icon(BitmapDescriptorFactory.fromBitmap(icon));
                    Marker marker = getMarker(item);
                    if (marker != null) {
                        marker.setIcon(BitmapDescriptorFactory.fromBitmap(icon));
                    }
                }

                @Override public void onError(Drawable errorDrawable) { }

                @Override public void onPrepare(Drawable placeHolderDrawable) { }

            });
        }
    }


    @Override
    protected void onBeforeClusterRendered(final Cluster<StoryMapClusterItem> cluster, final MarkerOptions markerOptions) {

        // Draw the cluster with the profile photo of one of its stories and the item count
        StoryMapClusterItem frontItem = null;
        // Items are scanned in the cluster's iteration order, and the loop stops at the first one
        // whose profile has a full image URL.
        for (StoryMapClusterItem item : cluster.getItems()) {
            // Find first item with a profile photo
            if (item.getStory().getDogProfile().getImageProfileUrl() != null) {
                frontItem = item;
                break;
            }
        }
        if (frontItem == null) {
            // This fallback is reached only when no item has a profile image URL, and it picks the
            // first item in iteration order.
            frontItem = cluster.getItems().iterator().next();
        }

        int id = MookieApp.get().getDefaultDogProfileImageId(frontItem.getStory().getDogProfile().getObjectId());
        mClusterImageView.setImageResource(id);

        // The item count is drawn as the icon text; for example, a cluster of 5 stories shows "5".
        Bitmap icon = mClusterIconGenerator.makeIcon(String.valueOf(cluster.getSize()));
        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(icon));

        final String thumbUrl = frontItem.getStory().getDogProfile().getImageProfileThumbUrl();
        if (thumbUrl != null) {
            MookieApp.images().loadImageMapIcon(thumbUrl, id, mDimension, mDimension, new ImageBox.LoadTargetCallback() {
                @Override
                public void onSuccess(Bitmap bitmap) {
                    mClusterImageView.setImageBitmap(bitmap);
                    // The icon is rebuilt with the same count text, now using the loaded photo.
                    Bitmap icon = mClusterIconGenerator.makeIcon(String.valueOf(cluster.getSize()));
                    markerOptions.icon(BitmapDescriptorFactory.fromBitmap(icon));
                    Marker marker = getMarker(cluster);
                    if (marker != null) {
                        marker.setIcon(BitmapDescriptorFactory.fromBitmap(icon));
                    }
                }

                @Override public void onError(Drawable errorDrawable) { }
                @Override public void onPrepare(Drawable placeHolderDrawable) { }
            });
        }
    }


    @Override
    protected boolean shouldRenderAsCluster(Cluster<StoryMapClusterItem> cluster) {
        // Render as a cluster whenever it holds more than one item.
        return cluster.getSize() > 1;
    }

    @Override
    protected void onClusterItemRendered(StoryMapClusterItem clusterItem, Marker marker) {
        // Only delegates to the default renderer behaviour.
        super.onClusterItemRendered(clusterItem, marker);
    }

}
