/*
 * Drives the store checkout under Robolectric, from the cart's checkout button to the result the
 * checkout hands back, and checks both the screens and the records on the test server. Each test
 * logs in, puts a product in the cart and calls checkout(), which reaches the checkout screen
 * through the cart's own button, so the order already has a server record by the time the form
 * shows. The first test fills in an address and a card that is refused, then backs out. The second
 * swaps PaidStripe in through its own @Config, reuses a saved address and submits. checkout() must
 * run before returnToCart(), because it sets both fields.
 */
package com.selmetec.mookieapp.ui.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.selmetec.mookieapp.MookieApp;
import com.selmetec.mookieapp.R;
import com.selmetec.mookieapp.model.data.User;
import com.selmetec.mookieapp.model.data.store.StoreAddress;
import com.selmetec.mookieapp.model.data.store.StoreOrder;
import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.model.Card;
import com.stripe.android.model.Token;

import java.util.Calendar;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Checkout from the cart: the order, the address, the card, the submit, and leaving. The unpaid test runs first,
 * in the default sandbox, so that it rather than the paid test's own sandbox holds the shared server.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoreCheckoutTest extends StoreTestBase {
    /**
     * Set by checkout() and read by returnToCart(), which delivers the checkout's result to this
     * cart screen.
     */
    private StoreShoppingCartActivity cart;
    /**
     * The intent the cart started for the checkout, kept so the result goes back under the same
     * request intent.
     */
    private Intent checkoutIntent;

    /** The billing service, paying in this test alone: the card's token comes back. */
    @Implements(Stripe.class)
    public static class PaidStripe {
        /**
         * Robolectric sends Stripe.createToken here while this shadow is active. The callback runs
         * at once on the calling thread, so the checkout sees the token without waiting. The
         * token's id ends with the card's last four digits.
         */
        @Implementation
        protected void createToken(Card card, String publishableKey, TokenCallback callback) {
            callback.onSuccess(new Token("tok_" + card.getLast4()));
        }
    }

    /** Opens the cart, taps its order's checkout and opens the checkout it starts. */
    private StoreCheckoutActivity checkout() {
        // A fresh cart screen for each call, stored in the field so that returnToCart() can
        // deliver the result to it.
        cart = started(StoreShoppingCartActivity.class, new Intent(MookieApp.get(), StoreShoppingCartActivity.class));
        ListView orders = cart.findViewById(R.id.listStoreShoppingCartOrders);
        // Row 0 is taken to be the order that cartOrder just filled. The row view comes straight
        // from the adapter with no convertView, and its checkout button is clicked. The view is
        // not one the list has laid out.
        orders.getAdapter().getView(0, null, orders).findViewById(R.id.layoutStoreOrderCheckoutBtn).performClick();
        // The assignment inside the poll stores the checkout intent as soon as one is started.
        // Without it, returnToCart() would have no request intent to match.
        waitFor(() -> (checkoutIntent = nextStarted()) != null);
        // Builds the checkout from the intent the cart actually started, so it gets whatever
        // extras the cart put on it.
        return started(StoreCheckoutActivity.class, checkoutIntent);
    }

    /**
     * Sets the text in one step rather than typing key by key. Any text watchers still see the new
     * value.
     */
    private static void type(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    /**
     * Fills every card field and presses the billing page's continue button. Whether the card is
     * accepted depends on which Stripe implementation the running test has in place.
     */
    private static void enterCard(StoreCheckoutActivity checkout) {
        type(checkout, R.id.editStoreCheckoutBillingCardName, "KIM DOE");
        type(checkout, R.id.editStoreCheckoutBillingCardNumber, "4242424242424242");
        type(checkout, R.id.editStoreCheckoutBillingCardSecurityCode, "123");
        type(checkout, R.id.editStoreCheckoutBillingCardExpMonth, "12");
        // The expiry year is two years ahead of the clock, reduced to its last two digits, so the
        // date is in the future whatever year the test runs.
        type(checkout, R.id.editStoreCheckoutBillingCardExpYear, String.valueOf((Calendar.getInstance().get(Calendar.YEAR) + 2) % 100));
        checkout.findViewById(R.id.layoutStoreCheckoutBillingContinueBtn).performClick();
        // Runs the work the continue button posted, so the toast or the next page is there before
        // the caller asserts.
        idle();
    }

    /** Hands the checkout's result back to the cart, as the system does when it finishes. */
    private void returnToCart(StoreCheckoutActivity checkout) {
        // The checkout must have called finish() itself; only then are its result code and intent
        // final.
        assertTrue(checkout.isFinishing());
        // Calls the cart's onActivityResult with the checkout's own code and data, under the
        // intent the cart used to start it.
        shadowOf(cart).receiveResult(checkoutIntent, shadowOf(checkout).getResultCode(), shadowOf(checkout).getResultIntent());
    }

    /**
     * The a/b prefixes set the run order under NAME_ASCENDING, so renaming either test changes
     * which one runs first.
     */
    @Test
    public void aCheckoutUnpaidCannotSubmitAndLeavingAbortsTheOrder() throws Exception {
        // The user is kept because the server stores the saved address under this user's objectId.
        User user = loginWithDog("Daisy");
        StoreOrder cartOrder = cartOrder("Rope leash");
        StoreCheckoutActivity checkout = checkout();
        // The id is read only after checkout(), because the order gets its server record there. It
        // is also read before leaving, because aborting clears it on the cart's copy, as the end
        // of this test checks.
        int orderId = cartOrder.getObjectId();
        // A record that has just been made from the cart has the status "new".
        assertEquals("new", server.store.orders.get(orderId).get("status").getAsString());

        // Tapping the country field opens a list dialog. The row clicked is DE's index in the
        // app's own country list, so the choice follows that list's order.
        checkout.findViewById(R.id.txtStoreCheckoutAddressCountry).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null,
                MookieApp.get().getCountryList().indexOf(MookieApp.get().getCountry("DE")), 0);
        type(checkout, R.id.editStoreCheckoutAddressFullName, "Kim Doe");
        type(checkout, R.id.editStoreCheckoutAddressStreet, "Kastanienallee 1");
        type(checkout, R.id.editStoreCheckoutAddressCity, "Berlin");
        type(checkout, R.id.editStoreCheckoutAddressPostalCode, "10435");
        // Continue sends the address to the server, and only the server's record shows when this
        // is done, so the next line polls for it.
        checkout.findViewById(R.id.layoutStoreCheckoutAddressContinueBtn).performClick();
        waitFor(() -> server.store.addresses.containsKey(user.getObjectId()));
        assertEquals("DE", server.store.addresses.get(user.getObjectId()).get("country").getAsString());
        ViewPager pages = checkout.findViewById(R.id.pagerStoreCheckout);
        // Page 1 is billing. Page 0, the address, is behind it.
        assertEquals(1, pages.getCurrentItem());

        // the billing stand-in answers unpaid
        enterCard(checkout);
        assertEquals("Card details are not valid. Please check.", ShadowToast.getTextOfLatestToast());
        // The submit breadcrumb is tried while billing is still unset. The toast and the unchanged
        // page below show that this jump is refused.
        checkout.findViewById(R.id.txtStoreCheckoutBreadcrumbSubmit).performClick();
        idle();
        assertEquals("You need to enter billing details.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, pages.getCurrentItem());

        // Leaving asks first. The positive button confirms, and the server's record of the order
        // then turns to "aborted".
        checkout.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> server.store.orders.get(orderId).get("status").getAsString().equals("aborted"));
        // Returns to the cart so that it reacts to the checkout's result.
        returnToCart(checkout);
        // After the abort, the cart's copy of the order has lost its server id and is back to
        // "inited", so it can be checked out again as a new order.
        assertNull(cartOrder.getObjectId());
        assertEquals("inited", cartOrder.getStatus());
    }

    /**
     * instrumentedPackages makes Robolectric instrument the Stripe library's classes, without
     * which the PaidStripe shadow would not take effect. Both settings apply to this test alone.
     */
    @Test
    @Config(shadows = PaidStripe.class, instrumentedPackages = "com.stripe.android")
    public void bCheckoutPaidChargesTheOrderAndTakesItOutOfTheCart() throws Exception {
        // A different dog from the first test, so the two do not share a cart or a profile.
        loginWithDog("Max");
        // an address saved at an earlier checkout fills the form
        StoreAddress saved = address();
        // The address goes into the profile before the checkout opens, so the address form starts
        // out filled from it.
        MookieApp.model().getUser().getUserProfile().getShippingAddressList().add(saved);
        cartOrder("Wool dog bed");
        StoreCheckoutActivity checkout = checkout();
        // this time it is used without saving it again
        ((CheckBox) checkout.findViewById(R.id.chkStoreCheckoutAddressSave)).setChecked(false);
        // With saving unticked, continuing still moves to billing. idle() runs whatever the click
        // posted.
        checkout.findViewById(R.id.layoutStoreCheckoutAddressContinueBtn).performClick();
        idle();
        // The profile's first address is still the very instance added above.
        assertSame(saved, MookieApp.model().getUser().getUserProfile().getShippingAddressList().get(0));
        enterCard(checkout);
        // The last four digits of the number that enterCard typed show on the submit page.
        assertEquals("Pay with card *4242", ((TextView) checkout.findViewById(R.id.txtStoreCheckoutSubmitPayCard)).getText().toString());
        // (89 + 9 shipping) / 0.92
        assertEquals("$106.52", ((TextView) checkout.findViewById(R.id.txtStoreCheckoutSubmitPrice)).getText().toString());

        // Writes a note into the submit page's note field before submitting.
        type(checkout, R.id.editStoreCheckoutSubmitNote, "Leave it at the door");
        checkout.findViewById(R.id.layoutStoreCheckoutSubmitBtn).performClick();
        // Polls for an AlertDialog that is showing. Other kinds of dialog that may open during the
        // submit do not end the wait.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString().startsWith("Thank you for the order."));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        returnToCart(checkout);
        // The cart handles the checkout's result by emptying itself and saying so.
        assertTrue(MookieApp.model().getShoppingCart().isEmpty());
        assertEquals("Your shopping cart is empty.", ShadowToast.getTextOfLatestToast());
        // The order is read back through the API's order history for this profile, asking for at
        // most 10 with no starting point. Its first entry is taken to be the order just charged.
        StoreOrder charged = MookieApp.api().storeGetOrderHistory(MookieApp.model().getUser().getUserProfile(), null, 10).get(0);
        assertEquals("charged", charged.getStatus());
        assertEquals("Wool dog bed", charged.getItems().get(0).getProduct().getName());
    }
}
