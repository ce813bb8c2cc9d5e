/*
 * Keeps a cart as a list of StoreOrder objects, which addProduct groups by vendor. addProduct
 * finds the order whose first item comes from the product's vendor, then raises the matching
 * item's quantity or appends a new item. When no order matches, it opens a new order with the
 * vendor's shipping data. getProductCount uses the same vendor lookup before counting.
 */
package com.selmetec.mookieapp.model.data.store;

import com.selmetec.mookieapp.model.data.UserProfile;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class StoreShoppingCart implements Serializable {
    public StoreShoppingCart() {
        setOrders(new ArrayList<StoreOrder>());
    }

    public List<StoreOrder> getOrders() {
        return orders;
    }

    public void setOrders(List<StoreOrder> orders) {
        this.orders = orders;
    }

    public StoreOrder getOrderForProduct(final StoreProduct product) {
        StoreOrder order = null;
        for (StoreOrder o : orders) {
            // Orders with no items are skipped because the vendor is read from the first item. The
            // first order with a matching vendor object id wins, and null means that vendor has no
            // order yet.
            if (o.getItems().isEmpty())
                continue;
            StoreOrderItem item = o.getItems().get(0);
            if (item.getProduct().getVendor().getObjectId().equals(product.getVendor().getObjectId())) {
                order = o;
                break;
            }
        }
        return order;
    }

    public void addProduct(final UserProfile userProfile, final StoreProduct product, int count) {
        StoreOrder order = getOrderForProduct(product);
        if (order != null) {
            // increase order item quantity
            int itemIndex = -1;
            for (int i=0; i<order.getItems().size(); i++) {
                StoreOrderItem item = order.getItems().get(i);
                StoreProduct p = item.getProduct();
                // Items are matched by product object id, so a different StoreProduct instance
                // with the same id still adds to the existing quantity.
                if (p.getObjectId().equals(product.getObjectId())) {
                    itemIndex = i;
                    break;
                }
            }
            if (itemIndex == -1) {
                // add new item
                StoreOrderItem orderItem = new StoreOrderItem();
                orderItem.setProduct(product);
                orderItem.setUnitPrice(product.getUnitPrice());
                orderItem.setUnitPriceCurrency(product.getUnitPriceCurrency());
                orderItem.setQuantity(count);
                order.getItems().add(orderItem);
            } else {
                int quantity = order.getItems().get(itemIndex).getQuantity();
                // count is added as given: quantity 2 plus count 3 leaves the item at 5.
                order.getItems().get(itemIndex).setQuantity(quantity + count);
            }
        } else {
            // add new order with new item
            order = new StoreOrder();
            // userProfile is read only when a new order is opened. The order takes the vendor's
            // shipping details, price and currency as they are at this moment.
            order.setUserProfileObjectId(userProfile.getObjectId());
            order.setShippingDetails(product.getVendor().getShippingDetails());
            order.setShippingPrice(product.getVendor().getShippingPrice());
            order.setShippingPriceCurrency(product.getVendor().getShippingPriceCurrency());
            StoreOrderItem item = new StoreOrderItem();
            item.setProduct(product);
            item.setUnitPrice(product.getUnitPrice());
            item.setUnitPriceCurrency(product.getUnitPriceCurrency());
            item.setQuantity(count);
            order.getItems().add(item);
            orders.add(order);
        }
    }

    public int getProductCount(final StoreProduct product) {
        int count = 0;
        StoreOrder order = getOrderForProduct(product);
        if (order != null) {
            count = order.getProductCount(product);
        }
        return count;
    }

    public boolean isEmpty() {
        // An order with no items still makes the cart count as non-empty.
        boolean ret = getOrders() == null || getOrders().size() == 0;
        return ret;
    }

    private List<StoreOrder> orders;
}
