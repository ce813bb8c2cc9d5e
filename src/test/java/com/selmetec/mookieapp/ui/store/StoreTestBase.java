package com.selmetec.mookieapp.ui.store;

import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.selmetec.mookieapp.MookieApp;
import com.selmetec.mookieapp.MookieTestBase;
import com.selmetec.mookieapp.model.data.Country;
import com.selmetec.mookieapp.model.data.store.StoreAddress;
import com.selmetec.mookieapp.model.data.store.StoreOrder;
import com.selmetec.mookieapp.model.data.store.StoreProduct;
import com.selmetec.mookieapp.model.data.store.StoreShoppingCart;

import java.util.ArrayList;
import java.util.List;

/** The store tests' helpers: the server's products, the cart, orders, an address, and what a list shows. */
public abstract class StoreTestBase extends MookieTestBase {

    /** A product of the server's store, as the app lists it. */
    public static StoreProduct storeProduct(String name) throws Exception {
        for (StoreProduct product : MookieApp.api().storeGetProductList(null, null, false, null, 0)) {
            if (product.getName().equals(name)) {
                return product;
            }
        }
        throw new AssertionError(name);
    }

    /** Puts one of each product into the cart, as the product screen does; returns the first one's order. */
    public static StoreOrder cartOrder(String... names) throws Exception {
        StoreShoppingCart cart = MookieApp.model().getShoppingCart();
        for (String name : names) {
            cart.addProduct(MookieApp.model().getUser().getUserProfile(), storeProduct(name), 1);
        }
        return cart.getOrderForProduct(storeProduct(names[0]));
    }

    /** Makes the cart's order of these products on the server, as the cart's checkout button does. */
    public static StoreOrder newOrder(String... names) throws Exception {
        StoreOrder order = cartOrder(names);
        order.setXrate(MookieApp.get().getStoreXRate().getRateToUSD(order.getItemsCurrency()));
        return MookieApp.api().storeCreateNewOrder(order);
    }

    /** Submits the order as the checkout does with a paid card's token. */
    public static String submit(StoreOrder order, int amountInCents) throws Exception {
        return MookieApp.api().storeOrderSubmit(MookieApp.model().getUser().getUserProfile(), "orders@shop.test",
                String.valueOf(order.getObjectId()), amountInCents, "usd", "tok_paid", null, address(), "test order");
    }

    public static StoreAddress address() {
        StoreAddress address = new StoreAddress();
        Country country = new Country();
        country.setCode("DE");
        address.setCountry(country);
        address.setFullName("Kim Doe");
        address.setStreet("Kastanienallee 1");
        address.setAptSuiteNum("");
        address.setCity("Berlin");
        address.setStateProvince("");
        address.setPostalCode("10435");
        return address;
    }

    /** The texts of this view in the list's rows, as its adapter draws them. */
    public static List<String> shown(ListView list, int id) {
        List<String> texts = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            TextView text = adapter.getView(i, null, list).findViewById(id);
            if (text != null) {
                texts.add(text.getText().toString());
            }
        }
        return texts;
    }
}
