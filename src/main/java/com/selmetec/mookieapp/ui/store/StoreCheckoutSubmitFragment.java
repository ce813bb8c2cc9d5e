/*
 * Shows the last checkout step: it fills read-only item, shipping and pricing summaries from the
 * order held by the base class, then charges the card when the user taps submit. refresh() shows
 * the total and the card and attaches the submit listener only when card details with a token are
 * present. A tap notifies the order interface, stores the seller note on the order and starts
 * StripeBuyTask. The task disables the button and shows a dialog that cannot be cancelled, calls
 * the store submit API off the UI thread, and on its result marks the order charged or charge_fail
 * and tells the interface which.
 */
package com.selmetec.mookieapp.ui.store;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.selmetec.mookieapp.MookieApp;
import com.selmetec.mookieapp.R;
import com.selmetec.mookieapp.api.ThreadedAsyncTask;
import com.selmetec.mookieapp.model.data.UserProfile;
import com.selmetec.mookieapp.model.data.store.StoreAddress;
import com.selmetec.mookieapp.model.data.store.StoreOrder;
import com.selmetec.mookieapp.model.data.store.StoreOrderItem;
import com.selmetec.mookieapp.model.data.store.StoreProduct;
import com.selmetec.mookieapp.util.DebugBox;
import com.selmetec.mookieapp.util.UiBox;

import java.util.Locale;

/**
 * This is just to display a confirmation to the user that the order is
 * to be submitted and to confirm the total shown.
 */
public class StoreCheckoutSubmitFragment extends StoreCheckoutBaseFragment implements View.OnClickListener {


    /**
     * One cached fragment shared by every caller of newInstance, so all of them get the same
     * object and whatever state it holds.
     */
    private static StoreCheckoutSubmitFragment instance = null;

    /**
     * Creates the fragment only on the first call; each later call returns the same object and
     * replaces its order interface with the one passed in.
     */
    public static StoreCheckoutSubmitFragment newInstance(StoreOrderCheckoutInterface orderInterface){
        if (instance == null)
            StoreCheckoutSubmitFragment.instance = new StoreCheckoutSubmitFragment();
        StoreCheckoutSubmitFragment.instance.setOrderInterface(orderInterface);
        return StoreCheckoutSubmitFragment.instance;
    }

    public StoreCheckoutSubmitFragment() {
        // Keeps this fragment object and its fields across activity recreation such as rotation;
        // onCreateView still runs again and rebuilds the views each time.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_store_checkout_submit, container, false);
        initViews(rootView);
        return rootView;
    }

    /**
     * Applies fonts and fills the three summary sections from the current order; the price and
     * card texts are set later by refresh(), not here.
     */
    private void initViews(View rootView){
        TextView txtStoreCheckoutSubmitTitle, txtStoreCheckoutSubmitInfo, txtStoreCheckoutSubmitPrice, txtStoreCheckoutSubmitPayCard, txtStoreCheckoutSubmitBtnHint;
        EditText editStoreCheckoutSubmitNote;
        TextView txtStoreCheckoutSubmitBtn;
        txtStoreCheckoutSubmitTitle = (TextView) rootView.findViewById(R.id.txtStoreCheckoutSubmitTitle);
        txtStoreCheckoutSubmitTitle.setTypeface(MookieApp.fonts().getLightTypeface());
        txtStoreCheckoutSubmitInfo = (TextView) rootView.findViewById(R.id.txtStoreCheckoutSubmitInfo);
        txtStoreCheckoutSubmitInfo.setTypeface(MookieApp.fonts().getCondensedTypeface());
        txtStoreCheckoutSubmitPrice = (TextView) rootView.findViewById(R.id.txtStoreCheckoutSubmitPrice);
        txtStoreCheckoutSubmitPrice.setTypeface(MookieApp.fonts().getLightTypeface());
        txtStoreCheckoutSubmitPayCard = (TextView) rootView.findViewById(R.id.txtStoreCheckoutSubmitPayCard);
        txtStoreCheckoutSubmitPayCard.setTypeface(MookieApp.fonts().getCondensedTypeface());
        editStoreCheckoutSubmitNote = (EditText) rootView.findViewById(R.id.editStoreCheckoutSubmitNote);
        editStoreCheckoutSubmitNote.setTypeface(MookieApp.fonts().getLightTypeface());
        txtStoreCheckoutSubmitBtn = (TextView) rootView.findViewById(R.id.txtStoreCheckoutSubmitBtn);
        txtStoreCheckoutSubmitBtn.setTypeface(MookieApp.fonts().getLightTypeface());
        txtStoreCheckoutSubmitBtnHint = (TextView) rootView.findViewById(R.id.txtStoreCheckoutSubmitBtnHint);
        txtStoreCheckoutSubmitBtnHint.setTypeface(MookieApp.fonts().getCondensedTypeface());

        LinearLayout layoutStoreOrderCheckoutItemsDetailsHolder = (LinearLayout) rootView.findViewById(R.id.layoutStoreOrderCheckoutItemsDetailsHolder);
        // Each add method looks up its child views inside the holder it is given, so those ids
        // must sit inside the matching holder layout.
        addOrderItems(getOrder(), layoutStoreOrderCheckoutItemsDetailsHolder);
        LinearLayout layoutStoreOrderCheckoutShippingDetailsHolder = (LinearLayout) rootView.findViewById(R.id.layoutStoreOrderCheckoutShippingDetailsHolder);
        addShippingDetails(getOrder(), layoutStoreOrderCheckoutShippingDetailsHolder);
        LinearLayout layoutStoreOrderCheckoutPricingDetailsHolder = (LinearLayout) rootView.findViewById(R.id.layoutStoreOrderCheckoutPricingDetailsHolder);
        addPricingDetails(getOrder(), layoutStoreOrderCheckoutPricingDetailsHolder);

        UiBox.initialScrollTop((ScrollView) rootView.findViewById(R.id.layoutStoreCheckoutSubmit));
    }

    /**
     * Builds one HTML string with a line per item: the product name, " (xN)" only when the
     * quantity is above 1, and the formatted price in bold, with lines joined by <br>. For
     * example, a mug with quantity 2 and a cap with quantity 1 give "Mug (x2)<strong>
     * p1</strong><br>Cap<strong> p2</strong>", where p1 and p2 are the formatted prices.
     */
    private void addOrderItems(StoreOrder order, LinearLayout holderLayout) {
        TextView txtStoreOrderDetailsItemsTitle, txtStoreStoreOrderDetailsItemsVendor, txtStoreOrderDetailsItemsDetails;
        txtStoreOrderDetailsItemsTitle = (TextView) holderLayout.findViewById(R.id.txtStoreOrderDetailsItemsTitle);
        txtStoreStoreOrderDetailsItemsVendor = (TextView) holderLayout.findViewById(R.id.txtStoreStoreOrderDetailsItemsVendor);
        txtStoreOrderDetailsItemsDetails = (TextView) holderLayout.findViewById(R.id.txtStoreOrderDetailsItemsDetails);
        txtStoreOrderDetailsItemsTitle.setTypeface(MookieApp.fonts().getLightTypeface());
        txtStoreStoreOrderDetailsItemsVendor.setTypeface(MookieApp.fonts().getLightTypeface());
        txtStoreOrderDetailsItemsDetails.setTypeface(MookieApp.fonts().getCondensedTypeface());

        // The vendor of the first item is shown for the whole order; an empty item list throws
        // IndexOutOfBoundsException here.
        txtStoreStoreOrderDetailsItemsVendor.setText(order.getItems().get(0).getProduct().getVendor().getName());
        String line = "";
        for (int i=0;i<order.getItems().size(); i++) {
            // The separator goes before every item except the first, so the text never ends with a
            // break.
            if (i > 0)
                line += "<br>";
            StoreOrderItem item = order.getItems().get(i);
            StoreProduct product = item.getProduct();
            line += String.format("%s", product.getName());
            // A quantity of 1 or less shows no multiplier.
            if (item.getQuantity() > 1)
                line += String.format(Locale.getDefault(), " (x%d)", item.getQuantity());
            line += "<strong> "+StoreOrder.getPriceAsUsd(item.getPrice(), item.getUnitPriceCurrency())+"</strong>";
        }
        // Html.fromHtml turns the tags into styling, so the TextView shows bold prices and real
        // line breaks.
        txtStoreOrderDetailsItemsDetails.setText(Html.fromHtml(line));
    }

    /**
     * Shows the order's shipping text exactly as given, with no HTML handling.
     */
    private void addShippingDetails(StoreOrder order, LinearLayout holderLayout) {
        TextView txtStoreOrderDetailsShippingTitle, txtStoreOrderDetailsShippingDetails;
        txtStoreOrderDetailsShippingTitle = (TextView) holderLayout.findViewById(R.id.txtStoreOrderDetailsShippingTitle);
        txtStoreOrderDetailsShippingDetails = (TextView) holderLayout.findViewById(R.id.txtStoreOrderDetailsShippingDetails);
        txtStoreOrderDetailsShippingTitle.setTypeface(MookieApp.fonts().getLightTypeface());
        txtStoreOrderDetailsShippingDetails.setTypeface(MookieApp.fonts().getCondensedTypeface());
        txtStoreOrderDetailsShippingDetails.setText(order.getShippingDetails());
    }

    /**
     * Fills the pricing rows. Shipping, discount and total are all formatted with the items'
     * currency. The total comes from the order's own calculation and is not summed here.
     */
    private void addPricingDetails(StoreOrder order, LinearLayout holderLayout) {
        TextView txtStoreOrderDetailsPricingTitle,
                txtStoreOrderDetailsPricingItemsTotal,
                txtStoreOrderDetailsPricingItemsTotalValue,
                txtStoreOrderDetailsPricingShipping,
                txtStoreOrderDetailsPricingShippingValue,
                txtStoreOrderDetailsPricingDiscount,
                txtStoreOrderDetailsPricingDiscountValue,
                txtStoreOrderDetailsPricingOrderTotal,
                txtStoreOrderDetailsPricingOrderTotalValue;
        View layoutStoreOrderDetailsPricingDiscount;
        txtStoreOrderDetailsPricingTitle = (TextView) holderLayout.findViewById(R.id.txtStoreOrderDetailsPricingTitle);
        txtStoreOrderDetailsPricingItemsTotal = (TextView) holderLayout.findViewById(R.id.txtStoreOrderDetailsPricingItemsTotal);
        txtStoreOrderDetailsPricingItemsTotalValue = (TextView) holderLayout.findViewById(R.id.txtStoreOrderDetailsPricingItemsTotalValue);
        txtStoreOrderDetailsPricingShipping = (TextView) holderLayout.findViewById(R.id.txtStoreOrderDetailsPricingShipping);
        txtStoreOrderDetailsPricingShippingValue = (TextView) holderLayout.findViewById(R.id.txtStoreOrderDetailsPricingShippingValue);
        layoutStoreOrderDetailsPricingDiscount = holderLayout.findViewById(R.id.layoutStoreOrderDetailsPricingDiscount);
        txtStoreOrderDetailsPricingDiscount = (TextView) holderLayout.findViewById(R.id.txtStoreOrderDetailsPricingDiscount);
        txtStoreOrderDetailsPricingDiscountValue = (TextView) holderLayout.findViewById(R.id.txtStoreOrderDetailsPricingDiscountValue);
        txtStoreOrderDetailsPricingOrderTotal = (TextView) holderLayout.findViewById(R.id.txtStoreOrderDetailsPricingOrderTotal);
        txtStoreOrderDetailsPricingOrderTotalValue = (TextView) holderLayout.findViewById(R.id.txtStoreOrderDetailsPricingOrderTotalValue);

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
        // The discount row appears only for a positive discount; zero or a negative value hides
        // the whole row with GONE, so it takes no space.
        if (order.getDiscountPrice() > 0) {
            layoutStoreOrderDetailsPricingDiscount.setVisibility(View.VISIBLE);
            txtStoreOrderDetailsPricingDiscountValue.setText(StoreOrder.getPriceAsUsd(order.getDiscountPrice(), order.getItemsCurrency()));
        }
        else
            layoutStoreOrderDetailsPricingDiscount.setVisibility(View.GONE);

        txtStoreOrderDetailsPricingOrderTotalValue.setText(StoreOrder.getPriceAsUsd(order.getCalculatedTotalPrice(), order.getItemsCurrency()));
    }


    /**
     * Must be called after the view exists, because getView() is used directly. When a card token
     * is present, it shows the total, "Pay with card *" plus the last four digits and a brand
     * icon, and arms the submit button. Otherwise it removes the listener, so taps do nothing.
     */
    public void refresh() {
        if (this.getOrderCardDetails() != null && this.getOrderCardDetails().getTokenId() != null) {
            TextView txtStoreCheckoutSubmitPrice = (TextView) getView().findViewById(R.id.txtStoreCheckoutSubmitPrice);
            ImageView imgStoreCheckoutSubmitPayCard = (ImageView) getView().findViewById(R.id.imgStoreCheckoutSubmitPayCard);
            TextView txtStoreCheckoutSubmitPayCard = (TextView) getView().findViewById(R.id.txtStoreCheckoutSubmitPayCard);
            // display price in checkout
            String price = StoreOrder.getPriceAsUsd(this.getOrder().getCalculatedTotalPrice(), this.getOrder().getItemsCurrency());
            txtStoreCheckoutSubmitPrice.setText(price);
            String payWith = String.format("Pay with card *%s", this.getOrderCardDetails().getLast4());
            txtStoreCheckoutSubmitPayCard.setText(payWith);
            // Brand names are matched exactly and case-sensitively, so "visa" in lower case falls
            // to cc_unknown. A null type throws NullPointerException, because a switch on a String
            // calls its hashCode.
            switch (this.getOrderCardDetails().getType()) {
                case "Visa":
                    imgStoreCheckoutSubmitPayCard.setImageResource(R.drawable.cc_visa);
                    break;
                case "MasterCard":
                    imgStoreCheckoutSubmitPayCard.setImageResource(R.drawable.cc_mastercard);
                    break;
                case "Diners Club":
                    imgStoreCheckoutSubmitPayCard.setImageResource(R.drawable.cc_diners);
                    break;
                case "American Express":
                    imgStoreCheckoutSubmitPayCard.setImageResource(R.drawable.cc_amex);
                    break;
                case "Discover":
                    imgStoreCheckoutSubmitPayCard.setImageResource(R.drawable.cc_discover);
                    break;
                case "JCB":
                    imgStoreCheckoutSubmitPayCard.setImageResource(R.drawable.cc_jcb);
                    break;
                default:
                    imgStoreCheckoutSubmitPayCard.setImageResource(R.drawable.cc_unknown);
                    break;
            }
            // Arming is done by attaching the listener rather than by enabling the view, so the
            // button looks the same whether or not it is active.
            getView().findViewById(R.id.layoutStoreCheckoutSubmitBtn).setOnClickListener(this);
        }
        else {
            getView().findViewById(R.id.layoutStoreCheckoutSubmitBtn).setOnClickListener(null);
        }
    }

    @Override
    public void onClick(View v) {
        // onSubmitRequested is called before the token check, so the interface hears of every tap
        // even when no purchase starts.
        switch(v.getId()) {
            case R.id.layoutStoreCheckoutSubmitBtn:
                this.getOrderInterface().onSubmitRequested();
                String tokenId = this.getOrderCardDetails().getTokenId();
                if (tokenId != null) {
                    // The note is stored on the order first so that submitPurchase can copy it
                    // into the request bundle.
                    this.readFormNoteToSeller();
                    submitPurchase();
                }
                break;
        }
    }

    /**
     * An empty note is stored as null so no empty string is sent; text made only of spaces is kept
     * as typed.
     */
    private void readFormNoteToSeller() {
        EditText editStoreCheckoutSubmitNote = (EditText) getView().findViewById(R.id.editStoreCheckoutSubmitNote);
        String note = editStoreCheckoutSubmitNote.getText().toString();
        if (note.isEmpty())
            getOrder().setNoteToSeller(null);
        else
            getOrder().setNoteToSeller(note);
    }

    /**
     * The view can already be gone when the task's callbacks run, so both helpers check it before
     * touching the button.
     */
    private void disableSubmitButton() {
        if (this.getView() != null)
            getView().findViewById(R.id.layoutStoreCheckoutSubmitBtn).setOnClickListener(null);
    }

    private void enableSubmitButton() {
        if (this.getView() != null)
            getView().findViewById(R.id.layoutStoreCheckoutSubmitBtn).setOnClickListener(this);
    }

    /**
     * Precondition: the order has at least one item. The description names the first item's vendor
     * and the item count. For example, 3 items from vendor Acme give "MookieApp: 3 items from
     * Acme", and 1 item gives "1 item". The charged amount is the total in USD cents with the
     * currency fixed to "usd", while the on-screen prices are formatted from the items' currency.
     */
    private void submitPurchase() {

        MookieApp.asrt(this.getOrder().getItems().size() > 0 );

        StripeBuyTask task = new StripeBuyTask();
        Bundle params = new Bundle();

        // the vendor is taken from the first item
        StoreProduct product = getOrder().getItems().get(0).getProduct();
        int numItems = getOrder().getItems().size();
        String description = "MookieApp: "+ numItems +((numItems==1)?" item":" items") + " from " + ((StoreProduct)product).getVendor().getName();

        // The bundle keys written here must match those read in onBackgroundTask; a key that is
        // renamed on only one side comes back as null or 0.
        params.putSerializable("userProfile", MookieApp.model().getUser().getUserProfile());
        params.putInt("orderId", getOrder().getObjectId());
        params.putString("vendorEmail", product.getVendor().getOrderNotificationEmail());
        params.putString("cardToken", getOrder().getCardDetails().getTokenId());
        params.putString("noteToSeller", getOrder().getNoteToSeller());
        params.putSerializable("shippingAddress", getOrder().getShippingAddress());
        params.putString("description", description);
        params.putInt("amountInCents", getOrder().getCalculatedTotalPriceInUsd());
        params.putString("currency", "usd");

        task.executeParallel(params);
    }

    /**
     * A non-static inner class, so it reaches the fragment's order and interface through
     * StoreCheckoutSubmitFragment.this. onPreExecute and onPostExecute touch views, while
     * onBackgroundTask only reads its bundle and calls the API.
     */
    private class StripeBuyTask extends ThreadedAsyncTask<Bundle, Void, String> {
        private ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            StoreCheckoutSubmitFragment.this.disableSubmitButton();
            // getActivity() must be non-null when the task starts, since the dialog is built on
            // it.
            dialog = new ProgressDialog(getActivity());
            dialog.setMessage("Please wait...");
            // Neither touches outside the dialog nor back cancel it, so it stays up, and the button
            // stays off, until the request finishes.
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected String onBackgroundTask(Bundle... params) throws Exception {
            // Only the first bundle is used. The order id is sent as a decimal string, so 42
            // becomes "42".
            Bundle param = params[0];
            UserProfile userProfile = (UserProfile) param.getSerializable("userProfile");
            String vendorEmail = param.getString("vendorEmail");
            String orderId = String.valueOf(param.getInt("orderId"));
            int amountInCents = param.getInt("amountInCents");
            String currency = param.getString("currency");
            String cardToken = param.getString("cardToken");
            String noteToSeller = param.getString("noteToSeller");
            String description = param.getString("description");
            StoreAddress shippingAddress = (StoreAddress) param.get("shippingAddress");
            // Returns the API's response text unchanged; onSuccess reads its outcome from the
            // text's prefix.
            return MookieApp.api().storeOrderSubmit(userProfile,
                    vendorEmail,
                    orderId,
                    amountInCents,
                    currency,
                    cardToken,
                    noteToSeller,
                    shippingAddress,
                    description);
        }

        @Override
        protected void onPostExecute(String result) {
            // The dialog is dismissed only while it is showing and the activity is not finishing,
            // so it never dismisses against a window that is going away. The field is cleared in
            // every case.
            if(dialog != null) {
                if(dialog.isShowing()
                        && getActivity() != null && !getActivity().isFinishing()) {
                    dialog.dismiss();
                }
                dialog = null;
            }
            // The base class is called only after the dialog is dealt with, so it handles the
            // result with the dialog already closed.
            super.onPostExecute(result);
        }

        @Override
        public void onSuccess(String result) {
            DebugBox.out(result);

            // Success is decided only by the "CHARGE_OK" prefix; any other text, such as an error
            // message, counts as a failed charge.
            if (result.startsWith("CHARGE_OK")) {
                StoreCheckoutSubmitFragment.this.getOrder().setStatus("charged");

                StoreCheckoutSubmitFragment.this.getOrderInterface().onOrderChargeOK();
            }
            else {
                // On a failed charge the button is not re-enabled here; what happens next is left
                // to onOrderChargeFail.
                StoreCheckoutSubmitFragment.this.getOrder().setStatus("charge_fail");
                // remove card details, it's a fail
                StoreCheckoutSubmitFragment.this.getOrder().setCardDetails(null);
                StoreCheckoutSubmitFragment.this.getOrderInterface().onOrderChargeFail();
            }

        }

        @Override
        protected void onFail() {
            // Runs only while the activity is alive. It re-arms the button so the user can retry,
            // and the toast shows the last result code. The toast uses the application context, so
            // it does not depend on the activity.
            if (getActivity() != null && !getActivity().isFinishing()) {
                StoreCheckoutSubmitFragment.this.enableSubmitButton();
                Toast.makeText(MookieApp.get(), "Unable to make purchase at the moment ("+getLastResultCode()+"). Please try again later.", Toast.LENGTH_SHORT).show();
            }
        }
    }

}
