/*
 * Turns each StoreOrder into a list row that shows the vendor, date, total and product names. A
 * row layout is inflated only when no view can be recycled, and its TextViews are kept in a
 * ViewHolder tag, so later getView calls only rebind text.
 */
package com.selmetec.mookieapp.ui.store;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.selmetec.mookieapp.MookieApp;
import com.selmetec.mookieapp.R;
import com.selmetec.mookieapp.model.data.store.StoreOrder;
import com.selmetec.mookieapp.model.data.store.StoreOrderItem;
import com.selmetec.mookieapp.model.data.store.StoreProduct;
import com.selmetec.mookieapp.model.data.store.StoreVendor;

import java.util.List;

public class StoreOrderHistoryAdapter extends ArrayAdapter<StoreOrder> {
	public StoreOrderHistoryAdapter(Context context, int textViewResourceId, List<StoreOrder> items) {
		// textViewResourceId goes only to ArrayAdapter; getView inflates its own row layout.
		super(context, textViewResourceId, items);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		// A new row is built and its fonts are set only when there is no view to recycle.
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_store_order_history_list, null);

			holder = new ViewHolder();
			holder.txtStoreOrderHistoryVendorName = (TextView) convertView.findViewById(R.id.txtStoreOrderHistoryVendorName);
			holder.txtStoreOrderHistoryItems = (TextView) convertView.findViewById(R.id.txtStoreOrderHistoryItems);
			holder.txtStoreOrderHistoryDate = (TextView) convertView.findViewById(R.id.txtStoreOrderHistoryDate);
			holder.txtStoreOrderHistoryAmount = (TextView) convertView.findViewById(R.id.txtStoreOrderHistoryAmount);

			holder.txtStoreOrderHistoryVendorName.setTypeface(MookieApp.fonts().getLightTypeface());
			holder.txtStoreOrderHistoryItems.setTypeface(MookieApp.fonts().getLightTypeface());
			holder.txtStoreOrderHistoryDate.setTypeface(MookieApp.fonts().getLightTypeface());
			holder.txtStoreOrderHistoryAmount.setTypeface(MookieApp.fonts().getLightTypeface());

			convertView.setTag(holder);
		}
		else {
			holder = (ViewHolder) convertView.getTag();
		}

		StoreOrder order = getItem(position);

		// The vendor shown is that of the first item's product, so an order must hold at least one
		// item.
		StoreVendor vendor = order.getItems().get(0).getProduct().getVendor();
		holder.txtStoreOrderHistoryVendorName.setText(vendor.getName());
		// When charge info exists, its creation date is shown instead of the order's own creation
		// date.
		if (order.getChargeInfo() != null) {
			holder.txtStoreOrderHistoryDate.setText(order.getChargeInfo().getCreatedAt().format("MMM dd, yyyy"));
		}
		else {
			holder.txtStoreOrderHistoryDate.setText(order.getCreatedAt().format("MMM dd, yyyy"));
		}
		holder.txtStoreOrderHistoryAmount.setText(StoreOrder.getPriceAsUsd(order.getCalculatedTotalPrice(), order.getItemsCurrency()));

		String line = "";

		// Joins product names with <br> and renders them through Html.fromHtml, so each name gets
		// its own line. For example, names A and B give "A<br>B".
		for (int i = 0; i < order.getItems().size(); i++) {
			if (i > 0) {
				line += "<br>";
			}
			StoreOrderItem item = order.getItems().get(i);
			StoreProduct product = item.getProduct();
			line += String.format("%s", product.getName());
		}
		holder.txtStoreOrderHistoryItems.setText(Html.fromHtml(line));

		return convertView;
	}

	/**
	 * Holds the row's four TextViews so findViewById runs once per inflated row.
	 */
	private class ViewHolder {
		TextView txtStoreOrderHistoryVendorName;
		TextView txtStoreOrderHistoryItems;
		TextView txtStoreOrderHistoryDate;
		TextView txtStoreOrderHistoryAmount;
	}
}
