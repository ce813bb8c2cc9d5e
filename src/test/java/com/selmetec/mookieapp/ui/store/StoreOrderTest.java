/*
 * Checks that a charged order shows in the order history and that tapping its row opens its
 * details. The order is made and charged straight through the API by the base class's newOrder and
 * submit, with no checkout screen. The history screen then shows it, and the details screen
 * repeats the vendor, the total and the receipt number that came back from the charge.
 */
package com.selmetec.mookieapp.ui.store;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.selmetec.mookieapp.MookieApp;
import com.selmetec.mookieapp.R;
import com.selmetec.mookieapp.model.data.User;
import com.selmetec.mookieapp.model.data.store.StoreOrder;

import java.util.Arrays;

import org.junit.Test;

/** The order history lists the charged orders, and a row opens the order's details. */
public class StoreOrderTest extends StoreTestBase {

    @Test
    public void theHistoryListsTheChargedOrderAndARowOpensItsDetails() throws Exception {
        // The user's profile feeds the history screen, and the user's email shows in the receipt
        // line.
        User user = loginWithDog("Luna");
        StoreOrder order = newOrder("Rope leash");
        // The charge is made for the order's own calculated total. What comes back starts with
        // "CHARGE_OK:", and cutting that prefix off leaves the receipt number the details screen
        // shows.
        String receipt = submit(order, order.getCalculatedTotalPriceInUsd()).substring("CHARGE_OK:".length());

        // The history screen is given the profile whose orders it lists, as its "userProfile"
        // extra.
        StoreOrderHistoryActivity host = started(StoreOrderHistoryActivity.class,
                new Intent(MookieApp.get(), StoreOrderHistoryActivity.class).putExtra("userProfile", user.getUserProfile()));
        // The pull-to-refresh widget wraps the real ListView, and that inner list holds the
        // adapter.
        ListView list = ((PullToRefreshListView) host.findViewById(R.id.listStoreOrderHistory)).getRefreshableView();
        // The list fills in asynchronously, so the test polls until exactly one row has an amount
        // view.
        waitFor(() -> shown(list, R.id.txtStoreOrderHistoryAmount).size() == 1);
        assertEquals(Arrays.asList("Harbor Street Dog Shop"), shown(list, R.id.txtStoreOrderHistoryVendorName));
        assertEquals(Arrays.asList("Rope leash"), shown(list, R.id.txtStoreOrderHistoryItems));
        // 24 and 6 shipping
        assertEquals(Arrays.asList("$30.00"), shown(list, R.id.txtStoreOrderHistoryAmount));

        // The list may start with rows that are not orders, such as headers. The first position
        // holding a StoreOrder is the row to tap.
        int row = 0;
        while (!(list.getItemAtPosition(row) instanceof StoreOrder)) {
            row++;
        }
        // The click on that position starts the details screen, which nextStarted() then returns.
        list.performItemClick(null, row, 0);
        StoreOrderActivity details = started(StoreOrderActivity.class, nextStarted());
        assertEquals("Order Details #" + receipt, details.getSupportActionBar().getTitle());
        assertEquals("Harbor Street Dog Shop", ((TextView) details.findViewById(R.id.txtStoreOrderDetailsVendorName)).getText().toString());
        // The details page shows the same $30.00 total that the history row showed.
        assertEquals("$30.00", ((TextView) details.findViewById(R.id.txtStoreOrderDetailsPricingOrderTotalValue)).getText().toString());
        // The receipt line joins the charge's receipt number with the logged-in user's email.
        assertEquals("Receipt #" + receipt + " sent to " + user.getEmail(),
                ((TextView) details.findViewById(R.id.txtStoreOrderDetailsPayInfo)).getText().toString());
    }
}
