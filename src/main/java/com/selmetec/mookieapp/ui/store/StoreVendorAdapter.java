/*
 * ArrayAdapter that binds each StoreVendor to an item_store_vendor_list row showing its cover
 * image, name, address, about text and description. getView inflates a row only when no recycled
 * view is passed in, and caches the row's child views in a ViewHolder stored as the view's tag.
 * Every field is bound again on each call.
 */
package com.selmetec.mookieapp.ui.store;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selmetec.mookieapp.MookieApp;
import com.selmetec.mookieapp.R;
import com.selmetec.mookieapp.model.data.store.StoreVendor;

import java.util.List;

public class StoreVendorAdapter extends ArrayAdapter<StoreVendor> {
    public StoreVendorAdapter(Context context, int textViewResourceId,
            List<StoreVendor> items) {
        super(context, textViewResourceId, items);
    }


    /**
     * Child views of one row, looked up once at inflation so that recycled rows skip findViewById.
     */
    private class ViewHolder {
        ImageView imgStoreVendorItemImageCover;
        TextView txtStoreVendorItemName;
        TextView txtStoreVendorItemLocation;
        TextView txtStoreVendorItemAbout;
        TextView txtStoreVendorItemDescription;
    }

    @Override public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        ViewHolder holder;

        if (v == null) {
            LayoutInflater vi = LayoutInflater.from(getContext());
            v = vi.inflate(R.layout.item_store_vendor_list, null);

            holder = new ViewHolder();
            holder.imgStoreVendorItemImageCover = (ImageView) v.findViewById(R.id.imgStoreVendorItemImageCover);
            holder.txtStoreVendorItemName = (TextView) v.findViewById(R.id.txtStoreVendorItemName);
            holder.txtStoreVendorItemLocation = (TextView) v.findViewById(R.id.txtStoreVendorItemLocation);
            holder.txtStoreVendorItemAbout = (TextView) v.findViewById(R.id.txtStoreVendorItemAbout);
            holder.txtStoreVendorItemDescription = (TextView) v.findViewById(R.id.txtStoreVendorItemDescription);

            // Typefaces are set only when a row is created, and recycled rows keep them.
            holder.txtStoreVendorItemName.setTypeface(MookieApp.fonts().getLightTypeface());
            holder.txtStoreVendorItemLocation.setTypeface(MookieApp.fonts().getLightTypeface());
            holder.txtStoreVendorItemAbout.setTypeface(MookieApp.fonts().getLightTypeface());
            holder.txtStoreVendorItemDescription.setTypeface(MookieApp.fonts().getLightTypeface());

            v.setTag(holder);
        }
        else{
            // A recycled view carries the holder that was attached when this method inflated it.
            holder = (ViewHolder) v.getTag();
        }

        StoreVendor item = getItem(position);

        // Without a cover URL, the row shows the generic profile placeholder, replacing any image
        // left on a recycled row.
        if (item.getImageCoverUrl() != null) {
            MookieApp.images().loadVendorImage(item.getImageCoverUrl(), holder.imgStoreVendorItemImageCover);
        }
        else{
            holder.imgStoreVendorItemImageCover.setImageDrawable(getContext().getResources().getDrawable(R.drawable.no_image_user_profile));
        }

        holder.txtStoreVendorItemName.setText(item.getName());
        // The address is set without a visibility toggle, so a null address clears the text but
        // the view stays visible.
        holder.txtStoreVendorItemLocation.setText(item.getAddress());

        // Visibility is set in both branches because a recycled row may have hidden this view for
        // an earlier vendor.
        if(item.getAbout() != null){
            holder.txtStoreVendorItemAbout.setVisibility(View.VISIBLE);
            holder.txtStoreVendorItemAbout.setText(item.getAbout());
        }
        else{
            holder.txtStoreVendorItemAbout.setVisibility(View.GONE);
        }

        if(item.getDescription() != null){
            holder.txtStoreVendorItemDescription.setVisibility(View.VISIBLE);
            holder.txtStoreVendorItemDescription.setText(item.getDescription());
        }
        else{
            holder.txtStoreVendorItemDescription.setVisibility(View.GONE);
        }

        return v;
    }
}
