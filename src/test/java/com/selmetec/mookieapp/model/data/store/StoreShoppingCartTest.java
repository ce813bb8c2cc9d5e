/*
 * Checks the shopping cart through the shared store fixture. Products added under one login split
 * into one order per vendor, and a repeated product adds to its units rather than becoming a new
 * item. Each order's total includes shipping and converts to US cents.
 */
package com.selmetec.mookieapp.model.data.store;

import static org.junit.Assert.assertEquals;

import com.selmetec.mookieapp.MookieApp;
import com.selmetec.mookieapp.ui.store.StoreTestBase;

import org.junit.Test;

/** The cart's rules: one order per vendor, a product's units merged, totals with shipping, prices in USD. */
public class StoreShoppingCartTest extends StoreTestBase {

    @Test
    public void ordersGroupByVendorAndTotalWithShippingInUsd() throws Exception {
        loginWithDog("Rocky");
        StoreOrder dollars = cartOrder("Rope leash", "Reflective collar", "Rope leash");
        StoreOrder euros = cartOrder("Wool dog bed");
        assertEquals(2, MookieApp.model().getShoppingCart().getOrders().size());
        assertEquals(2, dollars.getItems().size());
        assertEquals(2, MookieApp.model().getShoppingCart().getProductCount(storeProduct("Rope leash")));
        // Two leashes at 24, a collar at 15 and shipping of 6 give 69, which the next line expects
        // as 6900 US cents.
        assertEquals(24 * 2 + 15 + 6, dollars.getCalculatedTotalPrice());
        assertEquals(6900, dollars.getCalculatedTotalPriceInUsd());
        assertEquals(89 + 9, euros.getCalculatedTotalPrice());
        // 98 / 0.92 = 106.52 dollars, in cents
        assertEquals(10652, euros.getCalculatedTotalPriceInUsd());
        // 89 / 0.92 = 96.739, rounded to cents and written with a dollar sign.
        assertEquals("$96.74", StoreOrder.getPriceAsUsd(89, "EUR"));
    }
}
