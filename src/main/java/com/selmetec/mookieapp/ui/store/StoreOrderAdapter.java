/*
 * Lists store orders, each row showing a numbered summary of that order's items. getView reuses
 * recycled rows through a ViewHolder stored as the view tag, so the typeface is set only when a
 * row is first inflated. The summary text is rebuilt for the order at each position on every call.
 */
package com.selmetec.mookieapp.ui.store;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.selmetec.mookieapp.MookieApp;
import com.selmetec.mookieapp.R;
import com.selmetec.mookieapp.model.data.store.StoreOrder;
import com.selmetec.mookieapp.model.data.store.StoreOrderItem;

import java.util.List;

public class StoreOrderAdapter extends ArrayAdapter<StoreOrder> {

    /**
     * Caches the summary TextView so recycled rows skip findViewById.
     */
    private class ViewHolder {
        TextView txtStoreOrderItems;
    }

    public StoreOrderAdapter(Context context, int textViewResourceId, List<StoreOrder> items) {
        super(context, textViewResourceId, items);
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        ViewHolder holder = null;

        if (v == null) {
            LayoutInflater layoutInflater = LayoutInflater.from(this.getContext());
            // A null parent means the row root's layout params from XML are not applied.
            v = layoutInflater.inflate(R.layout.item_store_order_list, null);

            holder = new ViewHolder();
            holder.txtStoreOrderItems = (TextView)v.findViewById(R.id.txtStoreOrderItems);
            holder.txtStoreOrderItems.setTypeface(MookieApp.fonts().getLightTypeface());

            v.setTag(holder);
        } else {
            // Recycled views always carry a ViewHolder, because every view created in the branch
            // above sets one.
            holder = (ViewHolder)v.getTag();
        }

        StoreOrder order = this.getItem(position);

        // For example, items "Mug" x2 and "Cap" x1 build "1. Mug (2)\n2. Cap (1)".
        String orders = "";
        int count = 1;
        for(StoreOrderItem item: order.getItems()){
            // Add next line
            if(count > 1){
                orders += "\n";
            }

            // Add label
            orders += count + ". ";

            // Add product name
            orders += item.getProduct().getName();

            // Add quantity
            orders += " (" + item.getQuantity() + ")";

            count++;
        }

        // The string stays empty only when the loop never ran, meaning the order has no items.
        if(orders.length() == 0){
            holder.txtStoreOrderItems.setText("Empty order");
        } else {
            holder.txtStoreOrderItems.setText(orders);
        }

        return v;
    }
}
