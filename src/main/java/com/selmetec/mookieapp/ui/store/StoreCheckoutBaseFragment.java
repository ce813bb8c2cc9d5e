/*
 * Base for checkout step fragments that holds the order interface and gives subclasses
 * null-tolerant access to the order, its card details and the shipping address callback.
 */
package com.selmetec.mookieapp.ui.store;

import android.support.v4.app.Fragment;

import com.selmetec.mookieapp.model.data.store.StoreAddress;
import com.selmetec.mookieapp.model.data.store.StoreCardDetails;
import com.selmetec.mookieapp.model.data.store.StoreOrder;

public abstract class StoreCheckoutBaseFragment extends Fragment {

    private StoreOrderCheckoutInterface orderInterface;

    public StoreOrderCheckoutInterface getOrderInterface() {
        return orderInterface;
    }

    public void setOrderInterface(StoreOrderCheckoutInterface orderInterface) {
        this.orderInterface = orderInterface;
    }

    /**
     * Does nothing when no order interface is bound.
     */
    protected void setShippingAddress(StoreAddress address) {
        if (orderInterface != null) {
            orderInterface.onShippingAddressEntered(address);
        }
    }

    /**
     * Returns null when no interface is bound, so callers must handle a missing order.
     */
    protected StoreOrder getOrder() {
        return orderInterface!=null ? orderInterface.getOrder() : null;
    }

    /**
     * Null when either the interface or its order is missing.
     */
    protected StoreCardDetails getOrderCardDetails() {
        return orderInterface!=null && orderInterface.getOrder()!=null ? orderInterface.getOrder().getCardDetails() : null;
    }

}
