/*
 * Shows the details of one store order passed in through the fragment arguments under "order":
 * vendor, date, item rows, shipping text, price breakdown and card payment info. onCreate reads
 * the order before onCreateView inflates the layout. initViews then hands that same order to each
 * add method, and each one fills its own section of the root view. Tapping the vendor name opens
 * the vendor screen, and tapping an item row opens that item's product screen. The vendor shown
 * and opened is always the one on the first item's product.
 */
package com.selmetec.mookieapp.ui.store;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selmetec.mookieapp.MookieApp;
import com.selmetec.mookieapp.R;
import com.selmetec.mookieapp.model.data.store.StoreOrder;
import com.selmetec.mookieapp.model.data.store.StoreOrderItem;
import com.selmetec.mookieapp.model.data.store.StoreVendor;

public class StoreOrderActivityFragment extends Fragment implements View.OnClickListener {

    /**
     * The order on display. It is set once in onCreate and read by every view-building method and
     * by onClick.
     */
    private StoreOrder order;

    public StoreOrderActivityFragment() {
        // A retained instance is kept across configuration changes such as rotation, so onCreate
        // is not run again for it. onCreateView rebuilds the views from the order already held.
        setRetainInstance(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The arguments must hold a serializable StoreOrder under "order" before the fragment is
        // created. Without arguments getArguments() returns null and this line throws.
        order = (StoreOrder)getArguments().getSerializable("order");
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_store_order_details, container, false);

        this.initViews(rootView);

        return rootView;
    }

    private void initViews(View rootView) {
        // This reads item 0, so an order with no items throws here. onClick repeats the same
        // lookup when opening the vendor screen.
        final StoreVendor vendor = order.getItems().get(0).getProduct().getVendor();

        TextView txtStoreOrderDetailsVendorTitle = (TextView)rootView.findViewById(R.id.txtStoreOrderDetailsVendorTitle);

        TextView txtStoreOrderDetailsVendorName = (TextView)rootView.findViewById(R.id.txtStoreOrderDetailsVendorName);
        txtStoreOrderDetailsVendorName.setText(vendor.getName());
        // The fragment itself is the listener, and onClick tells this view apart by its id.
        txtStoreOrderDetailsVendorName.setOnClickListener(this);

        TextView txtStoreOrderDetailsDate = (TextView)rootView.findViewById(R.id.txtStoreOrderDetailsDate);
        // When charge info exists, the charge's creation date is shown; otherwise the order's own
        // creation date is shown. Both use the same "MMM dd, yyyy" pattern, so the two cases look
        // alike.
        if (order.getChargeInfo() != null) {
            txtStoreOrderDetailsDate.setText(order.getChargeInfo().getCreatedAt().format("MMM dd, yyyy"));
        } else {
            txtStoreOrderDetailsDate.setText(order.getCreatedAt().format("MMM dd, yyyy"));
        }

        txtStoreOrderDetailsVendorTitle.setTypeface(MookieApp.fonts().getLightTypeface());
        txtStoreOrderDetailsVendorName.setTypeface(MookieApp.fonts().getLightTypeface());
        txtStoreOrderDetailsDate.setTypeface(MookieApp.fonts().getCondensedTypeface());

        LinearLayout layoutStoreOrderDetailsItemsDetailsHolder = (LinearLayout)rootView.findViewById(R.id.layoutStoreOrderDetailsItemsDetailsHolder);
        this.addOrderItems(order, layoutStoreOrderDetailsItemsDetailsHolder);

        LinearLayout layoutStoreOrderDetailsShippingDetailsHolder = (LinearLayout)rootView.findViewById(R.id.layoutStoreOrderDetailsShippingDetailsHolder);
        this.addShippingDetails(order, layoutStoreOrderDetailsShippingDetailsHolder);

        LinearLayout layoutStoreOrderDetailsPricingDetailsHolder = (LinearLayout)rootView.findViewById(R.id.layoutStoreOrderDetailsPricingDetailsHolder);
        this.addPricingDetails(order, layoutStoreOrderDetailsPricingDetailsHolder);

        this.addBillingDetails(order, rootView);
    }

    private void addOrderItems(StoreOrder order, LinearLayout holderLayout) {
        // Clears whatever the holder already contains before adding one inflated row per order
        // item, so rows cannot pile up.
        holderLayout.removeAllViews();

        for(final StoreOrderItem item : order.getItems()){
            // Passing the holder supplies layout params for the row without attaching it; addView
            // below attaches it explicitly.
            View itemLayout = LayoutInflater.from(getActivity()).inflate(R.layout.layout_store_order_item, holderLayout, false);
            // The quantity block of the shared item layout is hidden here, so the "Quantity: n"
            // text set in fillOrderItemLayout is never visible on this screen.
            itemLayout.findViewById(R.id.layoutStoreOrderItemQuantity).setVisibility(View.GONE);
            this.fillOrderItemLayout(item, itemLayout);
            holderLayout.addView(itemLayout);

            // item is final, so each anonymous listener captures its own row's item rather than
            // the last one in the loop.
            itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewOrderItemDetails(item);
                }
            });
        }
    }

    /**
     * The product extra has to be Serializable or Parcelable for this putExtra overload to
     * compile. false is passed under "enableAddToCart" for every item opened from this screen.
     */
    private void viewOrderItemDetails(StoreOrderItem item) {
        Intent intent = new Intent(getActivity(), StoreProductActivity.class);
        intent.putExtra("product", item.getProduct());
        intent.putExtra("enableAddToCart", false);
        startActivity(intent);
    }

    /**
     * Fills one item row: name, line price, per-unit price and quantity, then the cover image or a
     * placeholder. Fonts are set before text so each row matches the order header styling.
     */
    private void fillOrderItemLayout(StoreOrderItem item, View itemLayout) {
        ImageView imgStoreOrderItemProductImageCover = (ImageView)itemLayout.findViewById(R.id.imgStoreOrderItemProductImageCover);
        TextView txtStoreOrderItemProductName = (TextView)itemLayout.findViewById(R.id.txtStoreOrderItemProductName);
        TextView txtStoreOrderItemProductPrice = (TextView)itemLayout.findViewById(R.id.txtStoreOrderItemProductPrice);
        TextView txtStoreOrderItemProductPricePerItem = (TextView)itemLayout.findViewById(R.id.txtStoreOrderItemProductPricePerItem);
        TextView txtStoreOrderItemQuantity = (TextView)itemLayout.findViewById(R.id.txtStoreOrderItemQuantity);

        txtStoreOrderItemProductName.setTypeface(MookieApp.fonts().getLightTypeface());
        txtStoreOrderItemProductPrice.setTypeface(MookieApp.fonts().getBoldCondensedTypeface());
        txtStoreOrderItemProductPricePerItem.setTypeface(MookieApp.fonts().getCondensedTypeface());
        txtStoreOrderItemQuantity.setTypeface(MookieApp.fonts().getCondensedTypeface());

        txtStoreOrderItemProductName.setText(item.getProduct().getName());
        // Both the line price and the unit price are formatted with the item's unit-price
        // currency. The unit price is wrapped as, for example, "($5.00 each)".
        txtStoreOrderItemProductPrice.setText(StoreOrder.getPriceAsUsd(item.getPrice(), item.getUnitPriceCurrency()));
        txtStoreOrderItemProductPricePerItem.setText("(" + StoreOrder.getPriceAsUsd(item.getUnitPrice(), item.getUnitPriceCurrency()) + " each)");
        txtStoreOrderItemQuantity.setText("Quantity: " + item.getQuantity());

        // Without a cover URL, no image load is started and a bundled placeholder drawable is
        // shown instead.
        if (item.getProduct().getImageCoverUrl() != null) {
            MookieApp.images().loadProductCoverImage(item.getProduct().getImageCoverUrl(), imgStoreOrderItemProductImageCover);
        } else {
            imgStoreOrderItemProductImageCover.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.no_image_user_profile));
        }
    }

    /**
     * These views are looked up inside holderLayout rather than the root view, so they must be
     * children of the shipping holder in the layout.
     */
    private void addShippingDetails(StoreOrder order, LinearLayout holderLayout) {
        TextView txtStoreOrderDetailsShippingTitle = (TextView)holderLayout.findViewById(R.id.txtStoreOrderDetailsShippingTitle);
        TextView txtStoreOrderDetailsShippingDetails = (TextView)holderLayout.findViewById(R.id.txtStoreOrderDetailsShippingDetails);

        txtStoreOrderDetailsShippingTitle.setTypeface(MookieApp.fonts().getLightTypeface());
        txtStoreOrderDetailsShippingDetails.setTypeface(MookieApp.fonts().getCondensedTypeface());

        txtStoreOrderDetailsShippingDetails.setText(order.getShippingDetails());
    }

    /**
     * Fills the pricing section. Items total, shipping, discount and order total are all formatted
     * with the order's items currency. The total shown is getCalculatedTotalPrice and is not
     * summed from the other rows here.
     */
    private void addPricingDetails(StoreOrder order, LinearLayout holderLayout) {
        TextView txtStoreOrderDetailsPricingTitle = (TextView)holderLayout.findViewById(R.id.txtStoreOrderDetailsPricingTitle);
        TextView txtStoreOrderDetailsPricingItemsTotal = (TextView)holderLayout.findViewById(R.id.txtStoreOrderDetailsPricingItemsTotal);
        TextView txtStoreOrderDetailsPricingItemsTotalValue = (TextView)holderLayout.findViewById(R.id.txtStoreOrderDetailsPricingItemsTotalValue);
        TextView txtStoreOrderDetailsPricingShipping = (TextView)holderLayout.findViewById(R.id.txtStoreOrderDetailsPricingShipping);
        TextView txtStoreOrderDetailsPricingShippingValue = (TextView)holderLayout.findViewById(R.id.txtStoreOrderDetailsPricingShippingValue);

        View layoutStoreOrderDetailsPricingDiscount = holderLayout.findViewById(R.id.layoutStoreOrderDetailsPricingDiscount);
        TextView txtStoreOrderDetailsPricingDiscount = (TextView)holderLayout.findViewById(R.id.txtStoreOrderDetailsPricingDiscount);
        TextView txtStoreOrderDetailsPricingDiscountValue = (TextView)holderLayout.findViewById(R.id.txtStoreOrderDetailsPricingDiscountValue);

        TextView txtStoreOrderDetailsPricingOrderTotal = (TextView)holderLayout.findViewById(R.id.txtStoreOrderDetailsPricingOrderTotal);
        TextView txtStoreOrderDetailsPricingOrderTotalValue = (TextView)holderLayout.findViewById(R.id.txtStoreOrderDetailsPricingOrderTotalValue);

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

        // The discount row is shown only for a strictly positive discount. Zero or a negative
        // value hides the whole row with GONE, so it takes no space.
        if(order.getDiscountPrice() > 0){
            layoutStoreOrderDetailsPricingDiscount.setVisibility(View.VISIBLE);
            txtStoreOrderDetailsPricingDiscountValue.setText(StoreOrder.getPriceAsUsd(order.getDiscountPrice(), order.getItemsCurrency()));
        } else {
            layoutStoreOrderDetailsPricingDiscount.setVisibility(View.GONE);
        }

        txtStoreOrderDetailsPricingOrderTotalValue.setText(StoreOrder.getPriceAsUsd(order.getCalculatedTotalPrice(), order.getItemsCurrency()));
    }

    /**
     * Fills the payment block from the charge info and hides the block entirely when there is
     * none. This matches the date choice in initViews. These views are looked up from the root
     * view, not from a holder.
     */
    private void addBillingDetails(StoreOrder order, View rootView) {
        LinearLayout layoutStoreOrderDetailsPayInfo = (LinearLayout)rootView.findViewById(R.id.layoutStoreOrderDetailsPayInfo);

        if (order.getChargeInfo() == null) {
            layoutStoreOrderDetailsPayInfo.setVisibility(View.GONE);
        } else {
            TextView txtStoreOrderDetailsPayCard = (TextView)rootView.findViewById(R.id.txtStoreOrderDetailsPayCard);
            txtStoreOrderDetailsPayCard.setTypeface(MookieApp.fonts().getLightTypeface());
            // For example, last four digits "4242" give "Paid with card *4242".
            String payCard = String.format("Paid with card *%s", order.getChargeInfo().getCardLast4());
            txtStoreOrderDetailsPayCard.setText(payCard);

            TextView txtStoreOrderDetailsPayInfo = (TextView)rootView.findViewById(R.id.txtStoreOrderDetailsPayInfo);
            txtStoreOrderDetailsPayInfo.setTypeface(MookieApp.fonts().getLightTypeface());
            // The receipt number fills the first %s and the receipt email the second.
            String payInfo = String.format("Receipt #%s sent to %s", order.getChargeInfo().getReceiptNumber(), order.getChargeInfo().getReceiptEmail());
            txtStoreOrderDetailsPayInfo.setText(payInfo);

            ImageView imgStoreOrderDetailsPayCard = (ImageView)rootView.findViewById(R.id.imgStoreOrderDetailsPayCard);
            int cardIndex;
            String cardType = order.getChargeInfo().getCardBrand();
            // A String switch calls hashCode, so a null brand throws NullPointerException.
            // Matching is exact and case-sensitive, so "visa" falls through to -1.
            switch (cardType) {
                case "Visa":
                    cardIndex = 0;
                    break;
                case "MasterCard":
                    cardIndex = 1;
                    break;
                case "American Express":
                    cardIndex = 2;
                    break;
                case "Diners Club":
                    cardIndex = 3;
                    break;
                case "Discover":
                    cardIndex = 4;
                    break;
                case "JCB":
                    cardIndex = 5;
                    break;
                default:
                    cardIndex = -1;
                    break;
            }
            // Each index from 0 to 5 selects its brand drawable. -1, the result for any unmatched
            // brand, shows cc_unknown.
            switch (cardIndex) {
                case 0:
                    imgStoreOrderDetailsPayCard.setImageResource(R.drawable.cc_visa);
                    break;
                case 1:
                    imgStoreOrderDetailsPayCard.setImageResource(R.drawable.cc_mastercard);
                    break;
                case 2:
                    imgStoreOrderDetailsPayCard.setImageResource(R.drawable.cc_amex);
                    break;
                case 3:
                    imgStoreOrderDetailsPayCard.setImageResource(R.drawable.cc_diners);
                    break;
                case 4:
                    imgStoreOrderDetailsPayCard.setImageResource(R.drawable.cc_discover);
                    break;
                case 5:
                    imgStoreOrderDetailsPayCard.setImageResource(R.drawable.cc_jcb);
                    break;
                default:
                    imgStoreOrderDetailsPayCard.setImageResource(R.drawable.cc_unknown);
                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent;

        // Only the vendor name registers this fragment as a listener; any other id does nothing.
        switch(v.getId()){
            case R.id.txtStoreOrderDetailsVendorName:
                intent = new Intent(getActivity(), StoreVendorActivity.class);
                // The vendor again comes from the first item's product, the same one shown in the
                // header.
                intent.putExtra("vendor", this.order.getItems().get(0).getProduct().getVendor());
                startActivity(intent);
                break;
        }
    }

}
