/*
 * Shows the shopping cart's orders in a list and reacts to taps inside each row. The adapter
 * reports taps as Messages to a Handler that holds this fragment weakly, and each message's what
 * value picks checkout, item details, add one, or remove one. Checkout sends the order to the
 * server on a background task behind a progress dialog, then starts the checkout screen for a
 * result. The result code is matched back to a cart order by object id, which is then either reset
 * or marked charged. Cart edits are followed by notifyDataSetChanged and by saving the cart to the
 * model's cache.
 */
package com.selmetec.mookieapp.ui.store;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.selmetec.mookieapp.MookieApp;
import com.selmetec.mookieapp.R;
import com.selmetec.mookieapp.api.ThreadedAsyncTask;
import com.selmetec.mookieapp.model.data.store.StoreOrder;
import com.selmetec.mookieapp.model.data.store.StoreOrderItem;

import java.lang.ref.WeakReference;
import java.util.List;

public class StoreShoppingCartActivityFragment extends Fragment{

    private StoreOrderCheckoutAdapter adapterOrders;
    private ListView listOrders;
    private CheckoutButtonHandler uiHandler;
    /**
     * Passed to startActivityForResult in onSuccess and matched again in onActivityResult.
     */
    private static final int ORDER_CHECKOUT_REQUEST = 1234;

    public StoreShoppingCartActivityFragment() {
        // Retaining the instance keeps its fields across configuration changes, but onCreateView
        // still runs again and rebuilds the adapter and handler.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_store_shopping_cart, container, false);

        initViews(rootView);

        return rootView;

    }

    private void initViews(View rootView) {
        // The adapter wraps the order list from the cart model, the same list the handler removes
        // orders from before calling notifyDataSetChanged.
        adapterOrders = new StoreOrderCheckoutAdapter(getActivity(), R.layout.fragment_store_shopping_cart, MookieApp.model().getShoppingCart().getOrders());

        // The adapter sends row button taps to this handler instead of calling the fragment
        // directly.
        uiHandler = new CheckoutButtonHandler(this);
        adapterOrders.setUiHandler(uiHandler);

        listOrders = (ListView) rootView.findViewById(R.id.listStoreShoppingCartOrders);
        listOrders.setAdapter(adapterOrders);

    }

    /**
     * Static, with only a WeakReference to the fragment, so the handler does not keep the fragment
     * reachable; fragment.get() returns null once it is collected.
     */
    private static class CheckoutButtonHandler extends Handler {
        private final WeakReference<StoreShoppingCartActivityFragment> fragment;

        public CheckoutButtonHandler(StoreShoppingCartActivityFragment fragment) {
            this.fragment = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            // The what codes are view or layout resource ids. For checkout, obj is the StoreOrder
            // itself; for the other cases it is an Object[] with the item at index 0 and, for
            // removal, its order at index 1.
            if (msg.what == R.id.layoutStoreOrderCheckoutBtn){
                if (!MookieApp.model().getUser().isEmailVerified()){
                }
                StoreOrder order = (StoreOrder) msg.obj;
                // The rate from the order's item currency to USD is stored on the order before it
                // is sent to the server.
                double rate = MookieApp.get().getStoreXRate().getRateToUSD(order.getItemsCurrency());
                order.setXrate(rate);
                fragment.get().createOrderAndCheckout(order);
            }

            if (msg.what == R.layout.layout_store_order_item){
                Object[] params = (Object[]) msg.obj;
                StoreOrderItem item = (StoreOrderItem) params[0];
                fragment.get().viewOrderItemDetails(item);
            }

            if (msg.what == R.id.layoutStoreOrderItemQuantityAddBtn){
                Object[] params = (Object[]) msg.obj;
                StoreOrderItem item = (StoreOrderItem) params[0];
                // Adding goes through the cart's addProduct with one unit, keyed by the item's
                // product, rather than raising the item's quantity directly.
                MookieApp.model().getShoppingCart().addProduct(MookieApp.model().getUser().getUserProfile(), item.getProduct(), 1);
                fragment.get().adapterOrders.notifyDataSetChanged();
                MookieApp.model().getCache().saveShoppingCart(MookieApp.model().getShoppingCart());

            }

            if (msg.what == R.id.layoutStoreOrderItemQuantityRemoveBtn){
                Object[] params = (Object[]) msg.obj;
                StoreOrderItem item = (StoreOrderItem) params[0];
                StoreOrder order = (StoreOrder) params[1];

                // Example: an item at quantity 1 drops to 0 and leaves its order; if that was the
                // order's only product, getProductCount is 0, so the order leaves the cart, and an
                // empty cart shows a toast and closes the screen.
                item.setQuantity(item.getQuantity()-1);
                if (item.getQuantity() == 0) order.getItems().remove(item);
                if (order.getProductCount(null)>0) {
                    fragment.get().adapterOrders.notifyDataSetChanged();
                }else {
                    MookieApp.model().getShoppingCart().getOrders().remove(order);
                    if (MookieApp.model().getShoppingCart().getOrders().size() == 0){
                        Toast.makeText(MookieApp.get(), "Your shopping cart is empty.", Toast.LENGTH_SHORT).show();
                        fragment.get().getActivity().finish();
                    }else{
                        fragment.get().adapterOrders.notifyDataSetChanged();
                    }
                }
                // Runs on every removal path, including the one that finishes the activity, so the
                // cached cart matches memory.
                MookieApp.model().getCache().saveShoppingCart(MookieApp.model().getShoppingCart());
            }

            super.handleMessage(msg);
        }
    }

    /**
     * The order goes into the Bundle under "order", the key onBackgroundTask reads it back from.
     */
    private void createOrderAndCheckout(StoreOrder order) {
        //create the order, then launch the checkout activity
        CreateNewOrderTask task = new CreateNewOrderTask();
        Bundle params = new Bundle();
        params.putSerializable("order", order);
        task.execute(params);
    }

    private void viewOrderItemDetails(StoreOrderItem item) {
        Intent intent = new Intent(getActivity(), StoreProductActivity.class);
        intent.putExtra("product", item.getProduct());
        // The product screen opens with enableAddToCart false.
        intent.putExtra("enableAddToCart", false);
        startActivity(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == ORDER_CHECKOUT_REQUEST){

            // Result codes are the hashCode of the strings "aborted" and "charged", so the
            // checkout screen must return exactly those hashes.
            if (resultCode == "aborted".hashCode()){
                StoreOrder order = (StoreOrder) data.getSerializableExtra("order");

                List<StoreOrder> orders = MookieApp.model().getShoppingCart().getOrders();
                for (StoreOrder o : orders) {

                    // Matching is by object id; an order without one is asserted to still be
                    // "inited" and skipped.
                    if (o.getObjectId() == null) {
                        MookieApp.asrt(o.getStatus().equals("inited"));
                        continue;
                    }
                    if (o.getObjectId().equals(order.getObjectId())) {
                        // On abort, the matching cart order is reset.
                        o.reset();
                        break;
                    }
                }

            }else if (resultCode == "charged".hashCode()){

                //fetch order from intent and remove it from shopping cart
                StoreOrder order = (StoreOrder) data.getSerializableExtra("order");

                List<StoreOrder> orders = MookieApp.model().getShoppingCart().getOrders();
                for (StoreOrder o : orders) {

                    if (o.getObjectId() == null) {
                        MookieApp.asrt(o.getStatus().equals("inited"));
                        continue;
                    }
                    if (o.getObjectId().equals(order.getObjectId())) {
                        // The cart's copy takes the charged status, shipping address and seller
                        // note from the order returned by checkout.
                        o.setStatus("charged");
                        o.setShippingAddress(order.getShippingAddress());
                        o.setNoteToSeller(order.getNoteToSeller());
                        MookieApp.model().getShoppingCart().getOrders().remove(order);

                        if (MookieApp.model().getShoppingCart().getOrders().size() == 0){
                            Toast.makeText(MookieApp.get(), "Your shopping cart is empty.", Toast.LENGTH_SHORT).show();
                            getActivity().finish();
                        }else{
                            adapterOrders.notifyDataSetChanged();
                        }
                        MookieApp.model().getCache().saveShoppingCart(MookieApp.model().getShoppingCart());
                        // Leaving the loop right after the list was changed stops the for-each
                        // from reading the changed list again.
                        break;
                    }
                }
            }

        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Inner class, so it uses the fragment's getActivity() and startActivityForResult.
     */
    private class CreateNewOrderTask extends ThreadedAsyncTask<Bundle, Void, StoreOrder> {

        private ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(getActivity());
            dialog.setMessage("Please wait...");
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                }
            });
            // The dialog cannot be dismissed by tapping outside it or by back, which blocks repeat
            // checkout taps while the request runs.
            dialog.setCanceledOnTouchOutside(false);
            // With these settings, neither back nor a tap outside closes the dialog while the
            // request runs.
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected StoreOrder onBackgroundTask(Bundle... args) throws Exception {
            // Reads the order under the "order" key set in createOrderAndCheckout and returns what
            // storeCreateNewOrder returns.
            StoreOrder order = (StoreOrder) args[0].getSerializable("order");
            return MookieApp.api().storeCreateNewOrder(order);
        }

        @Override
        protected void onPostExecute(StoreOrder result) {
            if (dialog != null){
                // Dismissing only while the activity is alive and not finishing; the reference is
                // cleared in either case.
                if(dialog.isShowing() && getActivity() != null && !getActivity().isFinishing()){
                    dialog.dismiss();
                }
                dialog = null;
            }

            super.onPostExecute(result);
        }

        @Override
        public void onSuccess(StoreOrder result) {

            // The checkout screen opens only for a non-null server order and a live activity, and
            // its result comes back through ORDER_CHECKOUT_REQUEST.
            if(result != null && getActivity() != null && !getActivity().isFinishing()){
                Intent intent = new Intent(getActivity(), StoreCheckoutActivity.class);
                intent.putExtra("order", result);
                startActivityForResult(intent, ORDER_CHECKOUT_REQUEST);
            }

        }

        @Override
        protected void onFail() {

            if(getActivity() != null && !getActivity().isFinishing()){
                // The toast includes getLastResultCode() so the failing result code is visible to
                // the user.
                Toast.makeText(MookieApp.get(), "Unable to process order at the moment ("+getLastResultCode()+"). " +
                        "Please try again later.", Toast.LENGTH_SHORT).show();
            }

        }

    }

}
