/*
 * Declares getOrder and ten void callbacks that report the checkout's address and card entry,
 * submit requests, card validation, order creation or update, and charge outcomes. Nothing here
 * enforces an order among these calls.
 */
package com.selmetec.mookieapp.ui.store;

import com.selmetec.mookieapp.model.data.store.StoreAddress;
import com.selmetec.mookieapp.model.data.store.StoreCardDetails;
import com.selmetec.mookieapp.model.data.store.StoreOrder;

public interface StoreOrderCheckoutInterface {

    StoreOrder getOrder();

    void onShippingAddressEntered(StoreAddress shippingAddress);

    void onCardDetailsEntered(StoreCardDetails cardDetails);

    void onCardDetailsUnchanged();

    void onSubmitRequested();

    void onCardDetailsOK(StoreCardDetails newCard);

    void onCardDetailsError(Exception e);

    void onOrderUpdated(StoreOrder order);

    void onOrderCreated(StoreOrder order);

    void onOrderChargeOK();

    void onOrderChargeFail();
}
