/*
 * Builds one checkout card per StoreOrder in a list: the vendor name, a row for each order item
 * with add, remove and image-tap controls, a shipping text block and a pricing breakdown. The
 * adapter never changes an order itself; each user action becomes a Message posted to uiHandler,
 * whose what is a resource id and whose obj is the order or an Object array, so the screen that
 * owns the handler performs the change and refreshes the list. Rows are recycled through
 * ViewHolder, and the checkout button finds its order through a position tag that is rewritten on
 * every bind.
 */
package com.selmetec.mookieapp.ui.store;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selmetec.mookieapp.MookieApp;
import com.selmetec.mookieapp.R;
import com.selmetec.mookieapp.model.data.store.StoreOrder;
import com.selmetec.mookieapp.model.data.store.StoreOrderItem;
import com.selmetec.mookieapp.model.data.store.StoreVendor;
import com.selmetec.mookieapp.util.DebugBox;

import java.util.List;

public class StoreOrderCheckoutAdapter extends ArrayAdapter<StoreOrder> {

    /**
     * Receives every action message from this adapter. While it is null, clicks send nothing,
     * though the quantity dialogs still appear. The listeners read this field at click time, so a
     * handler set after the rows are built still receives their messages.
     */
    private Handler uiHandler;

    public Handler getUiHandler() {
        return uiHandler;
    }

    public void setUiHandler(Handler uiHandler) {
        this.uiHandler = uiHandler;
    }

    public StoreOrderCheckoutAdapter(Context context, int textViewResourceId, List<StoreOrder> items) {
        super(context, textViewResourceId, items);
    }

    /**
     * Inflates and wires a row only when no recycled view is offered, then binds the order at the
     * position on every call. Item rows, shipping text, pricing and discount visibility are all
     * rewritten, so a reused row keeps nothing from the order it showed before.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_store_order_checkout_list, null);

            holder = new ViewHolder();

            holder.txtStoreOrderCheckoutVendorTitle = (TextView) convertView.findViewById(R.id.txtStoreOrderCheckoutVendorTitle);
            holder.txtStoreOrderCheckoutVendorName = (TextView) convertView.findViewById(R.id.txtStoreOrderCheckoutVendorName);
            holder.layoutStoreOrderCheckoutItemsHolder = (LinearLayout) convertView.findViewById(R.id.layoutStoreOrderCheckoutItemsHolder);
            holder.layoutStoreOrderCheckoutShippingDetailsHolder = (LinearLayout) convertView.findViewById(R.id.layoutStoreOrderCheckoutShippingDetailsHolder);
            holder.layoutStoreOrderCheckoutPricingDetailsHolder = (LinearLayout) convertView.findViewById(R.id.layoutStoreOrderCheckoutPricingDetailsHolder);
            holder.layoutStoreOrderCheckoutBtn = convertView.findViewById(R.id.layoutStoreOrderCheckoutBtn);

            // This listener is attached once per inflated row, and that row later serves many
            // positions, so it reads the position from the view tag instead of capturing it.
            holder.layoutStoreOrderCheckoutBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (uiHandler != null) {
                        int itemPosition = (Integer) v.getTag();
                        StoreOrder order = getItem(itemPosition);

                        // The message what is the button's view id and obj is the StoreOrder
                        // itself, not an array as with the item messages.
                        Message msg = uiHandler.obtainMessage(R.id.layoutStoreOrderCheckoutBtn, order);
                        msg.sendToTarget();
                    }
                }
            });

            // Fonts are set only at inflation because they are the same for every order and
            // survive recycling.
            holder.txtStoreOrderCheckoutVendorTitle.setTypeface(MookieApp.fonts().getLightTypeface());
            holder.txtStoreOrderCheckoutVendorName.setTypeface(MookieApp.fonts().getLightTypeface());

            TextView txtStoreOrderCheckoutBtn = (TextView) convertView.findViewById(R.id.txtStoreOrderCheckoutBtn);
            txtStoreOrderCheckoutBtn.setTypeface(MookieApp.fonts().getLightTypeface());

            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        StoreOrder order = getItem(position);

        // Must run on every bind: without it a recycled row's button would report the order it
        // showed before.
        holder.layoutStoreOrderCheckoutBtn.setTag(position);

        // The vendor comes from the first item's product, so every order needs at least one item,
        // or get(0) throws.
        StoreVendor vendor = order.getItems().get(0).getProduct().getVendor();

        holder.txtStoreOrderCheckoutVendorName.setText(vendor.getName());

        addOrderItems(order, holder.layoutStoreOrderCheckoutItemsHolder);

        addShippingDetails(order, holder.layoutStoreOrderCheckoutShippingDetailsHolder);

        addPricingDetails(order, holder.layoutStoreOrderCheckoutPricingDetailsHolder);

        return convertView;
    }

    /**
     * Rebuilds the item rows for one order inside the given container and wires each row's add,
     * remove and image buttons to that row's own final item and order.
     */
    private void addOrderItems(final StoreOrder order, LinearLayout holderLayout) {
        // The container may still hold the rows of the order a recycled view showed before;
        // without clearing, the rows would pile up.
        holderLayout.removeAllViews();

        for (final StoreOrderItem item : order.getItems()) {
            // Passing the parent with false gives the row layout params from the container without
            // attaching it, since addView attaches it below.
            View itemLayout = LayoutInflater.from(getContext()).inflate(R.layout.layout_store_order_item, holderLayout, false);

            fillOrderItemLayout(item, itemLayout);
            holderLayout.addView(itemLayout);

            itemLayout.findViewById(R.id.layoutStoreOrderItemQuantityAddBtn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With a maximum of 3 and a count of 3 for this product, the check fails, so a
                    // dialog explains the limit and no message is sent.
                    if (order.getProductCount(item.getProduct()) >= item.getProduct().getMaxPerOrder()) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                        builder.setMessage("You can't order more than " + item.getProduct().getMaxPerOrder() + " item(s) of this product.");
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        });
                        builder.show();

                        return;
                    }

                    if (uiHandler != null) {
                        // The obj is a one-element Object array holding the item, so the receiver
                        // must unpack it by index.
                        Message msg = uiHandler.obtainMessage(R.id.layoutStoreOrderItemQuantityAddBtn, new Object[]{item});
                        msg.sendToTarget();
                    }

                    DebugBox.out(item.getProduct().getName() + " added.");
                }
            });

            itemLayout.findViewById(R.id.layoutStoreOrderItemQuantityRemoveBtn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Above a quantity of 1 the remove message is sent at once. At 1, removing
                    // deletes the item, so the user must confirm first.
                    if (item.getQuantity() > 1) {
                        if (uiHandler != null) {
                            Message msg = uiHandler.obtainMessage(R.id.layoutStoreOrderItemQuantityRemoveBtn, new Object[]{item, order});
                            msg.sendToTarget();
                        }

                        DebugBox.out(item.getProduct().getName() + " removed.");

                    } else {
                        String question;

                        // The count returned for a null product picks the wording: above 1 the
                        // dialog asks only about this item, otherwise it warns that the order is
                        // cancelled too.
                        if (order.getProductCount(null) > 1) {
                            question = "Do you want to remove the last item?";
                        } else {
                            question = "Do you want to remove the last item, and cancel the order?";
                        }

                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                        builder.setMessage(question);
                        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();

                                if (uiHandler != null) {
                                    // The confirmed path sends the same what and {item, order}
                                    // payload as the direct decrement, so the receiver treats both
                                    // alike and must itself see that the quantity was 1.
                                    Message msg = uiHandler.obtainMessage(R.id.layoutStoreOrderItemQuantityRemoveBtn, new Object[]{item, order});
                                    msg.sendToTarget();
                                }

                                DebugBox.out(item.getProduct().getName() + " removed.");
                            }
                        });
                        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        });

                        builder.show();
                    }
                }
            });

            itemLayout.findViewById(R.id.layoutStoreOrderItemProductImageCover).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (uiHandler != null) {
                        // Unlike the other item actions, this message's what is the item layout's
                        // resource id, not a view id, so the handler must match
                        // R.layout.layout_store_order_item.
                        Message msg = uiHandler.obtainMessage(R.layout.layout_store_order_item, new Object[]{item});
                        msg.sendToTarget();
                    }
                }
            });
        }
    }

    /**
     * Fills one inflated item row. The line price comes from getPrice and the "each" price from
     * getUnitPrice, and both use the item's unit-price currency.
     */
    private void fillOrderItemLayout(StoreOrderItem item, View itemLayout) {

        ImageView imgStoreOrderItemProductImageCover = (ImageView) itemLayout.findViewById(R.id.imgStoreOrderItemProductImageCover);
        TextView txtStoreOrderItemProductName = (TextView) itemLayout.findViewById(R.id.txtStoreOrderItemProductName);
        TextView txtStoreOrderItemProductPrice = (TextView) itemLayout.findViewById(R.id.txtStoreOrderItemProductPrice);
        TextView txtStoreOrderItemProductPricePerItem = (TextView) itemLayout.findViewById(R.id.txtStoreOrderItemProductPricePerItem);
        TextView txtStoreOrderItemQuantity = (TextView) itemLayout.findViewById(R.id.txtStoreOrderItemQuantity);

        txtStoreOrderItemProductName.setTypeface(MookieApp.fonts().getLightTypeface());
        txtStoreOrderItemProductPrice.setTypeface(MookieApp.fonts().getBoldCondensedTypeface());
        txtStoreOrderItemProductPricePerItem.setTypeface(MookieApp.fonts().getCondensedTypeface());
        txtStoreOrderItemQuantity.setTypeface(MookieApp.fonts().getCondensedTypeface());

        txtStoreOrderItemProductName.setText(item.getProduct().getName());
        txtStoreOrderItemProductPrice.setText(StoreOrder.getPriceAsUsd(item.getPrice(), item.getUnitPriceCurrency()));
        txtStoreOrderItemProductPricePerItem.setText("(" + StoreOrder.getPriceAsUsd(item.getUnitPrice(), item.getUnitPriceCurrency()) + " each)");
        txtStoreOrderItemQuantity.setText("Quantity: " + item.getQuantity());

        // Without a cover URL a stock drawable is set, so a recycled or new row never shows a
        // blank image.
        if (item.getProduct().getImageCoverUrl() != null) {
            MookieApp.images().loadProductCoverImage(item.getProduct().getImageCoverUrl(), imgStoreOrderItemProductImageCover);
        } else {
            imgStoreOrderItemProductImageCover.setImageDrawable(getContext().getResources().getDrawable(R.drawable.no_image_user_profile));
        }
    }

    /**
     * Looks up the title and detail views inside the holder that getView passes in, so that
     * holder's layout must contain both ids.
     */
    private void addShippingDetails(StoreOrder order, LinearLayout holderLayout) {

        TextView txtStoreOrderDetailsShippingTitle = (TextView) holderLayout.findViewById(R.id.txtStoreOrderDetailsShippingTitle);
        TextView txtStoreOrderDetailsShippingDetails = (TextView) holderLayout.findViewById(R.id.txtStoreOrderDetailsShippingDetails);

        txtStoreOrderDetailsShippingTitle.setTypeface(MookieApp.fonts().getLightTypeface());
        txtStoreOrderDetailsShippingDetails.setTypeface(MookieApp.fonts().getCondensedTypeface());

        txtStoreOrderDetailsShippingDetails.setText(order.getShippingDetails());
    }

    /**
     * Fills the fixed pricing views. Every amount is formatted with the order's items currency,
     * and the grand total is read from getCalculatedTotalPrice rather than summed here.
     */
    private void addPricingDetails(StoreOrder order, LinearLayout holderLayout) {

        TextView txtStoreOrderDetailsPricingTitle = (TextView) holderLayout.findViewById(R.id.txtStoreOrderDetailsPricingTitle);

        TextView txtStoreOrderDetailsPricingItemsTotal = (TextView) holderLayout.findViewById(R.id.txtStoreOrderDetailsPricingItemsTotal);
        TextView txtStoreOrderDetailsPricingItemsTotalValue = (TextView) holderLayout.findViewById(R.id.txtStoreOrderDetailsPricingItemsTotalValue);

        TextView txtStoreOrderDetailsPricingShipping = (TextView) holderLayout.findViewById(R.id.txtStoreOrderDetailsPricingShipping);
        TextView txtStoreOrderDetailsPricingShippingValue = (TextView) holderLayout.findViewById(R.id.txtStoreOrderDetailsPricingShippingValue);

        View layoutStoreOrderDetailsPricingDiscount = holderLayout.findViewById(R.id.layoutStoreOrderDetailsPricingDiscount);
        TextView txtStoreOrderDetailsPricingDiscount = (TextView) holderLayout.findViewById(R.id.txtStoreOrderDetailsPricingDiscount);
        TextView txtStoreOrderDetailsPricingDiscountValue = (TextView) holderLayout.findViewById(R.id.txtStoreOrderDetailsPricingDiscountValue);

        TextView txtStoreOrderDetailsPricingOrderTotal = (TextView) holderLayout.findViewById(R.id.txtStoreOrderDetailsPricingOrderTotal);
        TextView txtStoreOrderDetailsPricingOrderTotalValue = (TextView) holderLayout.findViewById(R.id.txtStoreOrderDetailsPricingOrderTotalValue);

        txtStoreOrderDetailsPricingTitle.setTypeface(MookieApp.fonts().getLightTypeface());
        txtStoreOrderDetailsPricingItemsTotal.setTypeface(MookieApp.fonts().getCondensedTypeface());
        txtStoreOrderDetailsPricingItemsTotalValue.setTypeface(MookieApp.fonts().getCondensedTypeface());
        txtStoreOrderDetailsPricingShipping.setTypeface(MookieApp.fonts().getCondensedTypeface());
        txtStoreOrderDetailsPricingShippingValue.setTypeface(MookieApp.fonts().getCondensedTypeface());
        txtStoreOrderDetailsPricingDiscount.setTypeface(MookieApp.fonts().getCondensedTypeface());
        txtStoreOrderDetailsPricingDiscountValue.setTypeface(MookieApp.fonts().getCondensedTypeface());
        txtStoreOrderDetailsPricingOrderTotal.setTypeface(MookieApp.fonts().getBoldCondensedTypeface());
        txtStoreOrderDetailsPricingOrderTotalValue.setTypeface(MookieApp.fonts().getBoldCondensedTypeface());

        txtStoreOrderDetailsPricingItemsTotalValue.setText(StoreOrder.getPriceAsUsd(order.getItemsPrice(), order.getItemsCurrency()));
        txtStoreOrderDetailsPricingShippingValue.setText(StoreOrder.getPriceAsUsd(order.getShippingPrice(), order.getItemsCurrency()));

        // Both branches set the visibility because a recycled row keeps the last one. With a
        // discount of 0 the row is GONE, and with 5 it is shown with that amount.
        if (order.getDiscountPrice() > 0) {
            layoutStoreOrderDetailsPricingDiscount.setVisibility(View.VISIBLE);
            txtStoreOrderDetailsPricingDiscountValue.setText(StoreOrder.getPriceAsUsd(order.getDiscountPrice(), order.getItemsCurrency()));
        } else {
            layoutStoreOrderDetailsPricingDiscount.setVisibility(View.GONE);
        }

        txtStoreOrderDetailsPricingOrderTotalValue.setText(StoreOrder.getPriceAsUsd(order.getCalculatedTotalPrice(), order.getItemsCurrency()));
    }

    /**
     * Caches the lookups that getView repeats on every bind, and is stored as the row view's tag.
     */
    private class ViewHolder {

        TextView txtStoreOrderCheckoutVendorTitle;
        TextView txtStoreOrderCheckoutVendorName;

        LinearLayout layoutStoreOrderCheckoutItemsHolder;

        LinearLayout layoutStoreOrderCheckoutShippingDetailsHolder;

        LinearLayout layoutStoreOrderCheckoutPricingDetailsHolder;

        View layoutStoreOrderCheckoutBtn;
    }
}
