/*
 * Binds store products to list rows, reusing each inflated row through a cached holder of its
 * image and text views. Each row gets the cover image, name, category, HTML description, price, an
 * out-of-stock label and, optionally, the vendor name. Tapping the vendor or category label starts
 * a vendor page or a category search. The product is looked up from the row position stored on
 * that label, and the screen is launched from the activity kept in a weak reference.
 */
package com.selmetec.mookieapp.ui.store;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selmetec.mookieapp.MookieApp;
import com.selmetec.mookieapp.R;
import com.selmetec.mookieapp.model.data.store.StoreOrder;
import com.selmetec.mookieapp.model.data.store.StoreProduct;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * An adapter for product article list view
 */
public class StoreProductAdapter extends ArrayAdapter<StoreProduct> {
    /**
     * Chosen per list: when false, every row hides its vendor label, so the vendor link is not
     * offered.
     */
    private final boolean showVendor;
    /**
     * Starting the vendor and category screens needs an activity; a weak reference does not keep
     * that activity from being garbage collected, in which case get() returns null.
     */
    private final WeakReference<Activity> parentActivity;

    /**
     * Constructor
     */
    public StoreProductAdapter(Context context, int textViewResourceId, List<StoreProduct> objects, boolean showVendor) {
        // The base adapter keeps only the application context, which getView uses for inflating
        // and resources. The given context must be an Activity, because it is cast below.
        super(context.getApplicationContext(), textViewResourceId, objects);
        this.showVendor = showVendor;
        this.parentActivity = new WeakReference<>((Activity) context);
    }

    /**
     * The view holder class
     */
    private class ViewHolder {
        ImageView imgStoreProductItemImageCover;
        TextView txtStoreProductItemName;
        TextView txtStoreProductItemVendor;
        TextView txtStoreProductItemCategory;
        TextView txtStoreProductItemDescription;
        TextView txtStoreProductItemPrice;
        TextView txtStoreProductItemOutOfStock;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A null convertView means no recycled row is available, so one is inflated, its child
        // views are looked up, styled and given listeners; a recycled row already carries all of
        // that in its tag.
        if (convertView == null) {
            LayoutInflater vi = LayoutInflater.from(getContext());
            convertView = vi.inflate(R.layout.item_store_product_list, null);

            holder = new ViewHolder();
            holder.imgStoreProductItemImageCover = (ImageView)convertView.findViewById(R.id.imgStoreProductItemImageCover);
            holder.txtStoreProductItemName = (TextView)convertView.findViewById(R.id.txtStoreProductItemName);
            holder.txtStoreProductItemVendor = (TextView)convertView.findViewById(R.id.txtStoreProductItemVendor);
            holder.txtStoreProductItemCategory = (TextView)convertView.findViewById(R.id.txtStoreProductItemCategory);
            holder.txtStoreProductItemDescription = (TextView)convertView.findViewById(R.id.txtStoreProductItemDescription);
            holder.txtStoreProductItemPrice = (TextView)convertView.findViewById(R.id.txtStoreProductItemPrice);
            holder.txtStoreProductItemOutOfStock = (TextView)convertView.findViewById(R.id.txtStoreProductItemOutOfStock);

            holder.txtStoreProductItemName.setTypeface(MookieApp.fonts().getLightTypeface());
            holder.txtStoreProductItemVendor.setTypeface(MookieApp.fonts().getLightTypeface());
            holder.txtStoreProductItemCategory.setTypeface(MookieApp.fonts().getCondensedTypeface());
            holder.txtStoreProductItemDescription.setTypeface(MookieApp.fonts().getLightTypeface());
            holder.txtStoreProductItemPrice.setTypeface(MookieApp.fonts().getLightTypeface());
            holder.txtStoreProductItemOutOfStock.setTypeface(MookieApp.fonts().getLightTypeface());

            // The listener is created once per inflated row, so it cannot capture a position; it
            // reads the position that getView writes into the label's tag on every bind.
            holder.txtStoreProductItemVendor.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Activity activity = parentActivity.get();
                    int position = (Integer) view.getTag();
                    StoreProduct product = getItem(position);

                    Intent intentToStoreVendor = new Intent(activity, StoreVendorActivity.class);
                    intentToStoreVendor.putExtra("vendor", product.getVendor());
                    activity.startActivity(intentToStoreVendor);
                }
            });

            holder.txtStoreProductItemCategory.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Activity activity = parentActivity.get();
                    int position = (Integer) view.getTag();
                    StoreProduct product = getItem(position);

                    Intent intentToCategory = new Intent(activity, StoreProductSearchActivity.class);
                    intentToCategory.putExtra("category", product.getCategory());
                    activity.startActivity(intentToCategory);
                }
            });

            // Storing the holder lets recycled rows skip the view lookups and listener setup.
            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }

        // get data
        StoreProduct item = getItem(position);
        // Tags are refreshed on each bind: if a row shown for position 2 is recycled for position
        // 14, the tag becomes 14, and a tap opens product 14's vendor or category.
        holder.txtStoreProductItemVendor.setTag(position);
        holder.txtStoreProductItemCategory.setTag(position);

        // set data
        if (item.getImageCoverUrl() != null)
            MookieApp.images().loadProductCoverImage(item.getImageCoverUrl(), holder.imgStoreProductItemImageCover, R.drawable.store_product_image_cover_default);
        else
            holder.imgStoreProductItemImageCover.setImageDrawable(getContext().getResources().getDrawable(R.drawable.store_product_image_cover_default));
        holder.txtStoreProductItemName.setText(item.getName());
        // The category is shown in upper case; this label is also the link to the category search.
        holder.txtStoreProductItemCategory.setText(item.getCategory().getName().toUpperCase());
        holder.txtStoreProductItemDescription.setText(Html.fromHtml(item.getDescription()));
        holder.txtStoreProductItemPrice.setText(StoreOrder.getPriceAsUsd(item.getUnitPrice(), item.getUnitPriceCurrency()));
        // Both states are set because a recycled row may still carry the previous product's
        // visibility.
        holder.txtStoreProductItemOutOfStock.setVisibility(item.isInStock() ? View.GONE : View.VISIBLE);

        // Visibility is set in both branches for the same recycling reason; the vendor name is
        // only read when the label is shown.
        if (showVendor) {
            holder.txtStoreProductItemVendor.setVisibility(View.VISIBLE);
            holder.txtStoreProductItemVendor.setText(item.getVendor().getName().toUpperCase());
        }
        else
            holder.txtStoreProductItemVendor.setVisibility(View.GONE);

        return convertView;
    }
}
