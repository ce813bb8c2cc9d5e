/*
 * Checks the product screen against products from the test server's store: the details it shows,
 * adding a product to the cart, and the two ways an add is refused. Each screen is opened with a
 * product looked up by name through the API. The texts are read from the window's decor view, and
 * the cart's state is checked both in the app's model and in the copy its cache stores.
 */
package com.selmetec.mookieapp.ui.store;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.selmetec.mookieapp.MookieApp;
import com.selmetec.mookieapp.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** A product's details, and adding it to the cart, which the app keeps in its cache. */
public class StoreProductTest extends StoreTestBase {

    /**
     * The product passed to the screen is the one the API lists, so its vendor, price and stock
     * come from the server.
     */
    private static StoreProductActivity open(String name) throws Exception {
        return started(StoreProductActivity.class, new Intent(MookieApp.get(), StoreProductActivity.class).putExtra("product", storeProduct(name)));
    }

    /**
     * Reads from any view, so the same helper works on a screen's decor view and on a dialog's.
     */
    private static String text(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void theProductShowsItsDetailsAndGoesIntoTheCart() throws Exception {
        loginWithDog("Coco");
        // The screen is used through its decor view, which is the type the text helper reads from.
        View screen = open("Travel water bowl").getWindow().getDecorView();
        assertEquals("Travel water bowl", text(screen, R.id.txtStoreProductItemName));
        assertEquals("BERLIN DOG WORKSHOP", text(screen, R.id.txtStoreProductItemVendor));
        assertEquals("WALKS", text(screen, R.id.txtStoreProductItemCategory));
        assertEquals("$13.04", text(screen, R.id.txtStoreProductItemPrice));

        screen.findViewById(R.id.layoutProductAddToCartBtn).performClick();
        assertEquals("Travel water bowl added to cart", ShadowToast.getTextOfLatestToast());
        // The cart is loaded back from the cache rather than from the model, which shows the add
        // was stored. The product is looked up again by name for the count.
        assertEquals(1, MookieApp.model().getCache().loadShoppingCart().getProductCount(storeProduct("Travel water bowl")));
    }

    @Test
    public void outOfStockOrAtItsLimitAProductIsNotAdded() throws Exception {
        loginWithDog("Milo");
        // Opening the screen already shows the out-of-stock label, before any attempt to add.
        View biscuits = open("Peanut butter biscuits").getWindow().getDecorView();
        assertEquals(View.VISIBLE, biscuits.findViewById(R.id.txtStoreProductItemOutOfStock).getVisibility());
        biscuits.findViewById(R.id.layoutProductAddToCartBtn).performClick();
        // The refusal shows as a dialog message, not a toast.
        assertEquals("This product is currently out of stock.", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.R.id.message));

        View bed = open("Wool dog bed").getWindow().getDecorView();
        bed.findViewById(R.id.layoutProductAddToCartBtn).performClick();
        // The second add goes over the limit of 1 this product has, so the count stays at one.
        bed.findViewById(R.id.layoutProductAddToCartBtn).performClick();
        assertEquals("You can't order more than 1 item(s) of this product.", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.R.id.message));
        // The refused biscuits never made an order, so only the bed's order is in the cart.
        assertEquals(1, MookieApp.model().getShoppingCart().getOrders().size());
        assertEquals(1, MookieApp.model().getShoppingCart().getProductCount(storeProduct("Wool dog bed")));
    }
}
