/*
 * Browses the store: a category's products, one vendor's products reached from a row, and the
 * featured products in the shop fragment. Products come from the storeProduct data of
 * StoreTestBase, and every list fills asynchronously, so each check waits for its row count first.
 * The expected names and prices are compared in list order.
 */
package com.selmetec.mookieapp.ui.store;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.selmetec.mookieapp.MookieApp;
import com.selmetec.mookieapp.R;
import com.selmetec.mookieapp.ui.main.MainShopFragment;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The products of a category, of a vendor, and the featured ones. */
public class StoreBrowseTest extends StoreTestBase {

    @Test
    public void aCategoryListsItsProductsAndAVendorLinkListsThatVendorsProducts() throws Exception {
        loginWithDog("Buster");
        // The category comes from the product "Rope leash", so the list shows that product's
        // category, titled "Walks".
        StoreProductSearchActivity search = started(StoreProductSearchActivity.class,
                new Intent(MookieApp.get(), StoreProductSearchActivity.class).putExtra("category", storeProduct("Rope leash").getCategory()));
        ListView list = search.findViewById(R.id.listStoreProducts);
        // Rows load asynchronously; the test waits for three names before checking titles, order
        // and prices.
        waitFor(() -> shown(list, R.id.txtStoreProductItemName).size() == 3);
        assertEquals("Walks", search.getSupportActionBar().getTitle());
        assertEquals(Arrays.asList("Travel water bowl", "Reflective collar", "Rope leash"), shown(list, R.id.txtStoreProductItemName));
        // the euro price is shown in dollars: 12 / 0.92
        assertEquals(Arrays.asList("$13.04", "$15.00", "$24.00"), shown(list, R.id.txtStoreProductItemPrice));

        // The vendor link of the first row, the travel water bowl, is tapped on a freshly built
        // row view, which starts the vendor screen.
        list.getAdapter().getView(0, null, list).findViewById(R.id.txtStoreProductItemVendor).performClick();
        StoreVendorActivity vendor = started(StoreVendorActivity.class, nextStarted());
        ListView products = vendor.findViewById(R.id.listStoreVendorProducts);
        waitFor(() -> shown(products, R.id.txtStoreProductItemName).size() == 3);
        // The vendor screen shows one vendor name above its three products.
        assertEquals(Arrays.asList("Berlin Dog Workshop"), shown(products, R.id.txtStoreVendorItemName));
        assertEquals(Arrays.asList("Travel water bowl", "Liver treats", "Wool dog bed"), shown(products, R.id.txtStoreProductItemName));
    }

    @Test
    public void theShopListsTheFeaturedProducts() throws Exception {
        loginWithDog("Nala");
        // The shop fragment is hosted in a plain Activity and added with commitNow, so its views
        // exist before the lookup below.
        Activity host = Robolectric.setupActivity(Activity.class);
        host.getFragmentManager().beginTransaction().add(android.R.id.content, MainShopFragment.getInstance()).commitNow();
        // The pull-to-refresh widget wraps the real ListView, which getRefreshableView returns.
        ListView list = ((PullToRefreshListView) host.findViewById(R.id.listShopArticles)).getRefreshableView();
        waitFor(() -> shown(list, R.id.txtStoreProductItemName).size() == 2);
        // The shop shows two featured products, in this order.
        assertEquals(Arrays.asList("Wool dog bed", "Rope leash"), shown(list, R.id.txtStoreProductItemName));
    }
}
