package com.selmetec.mookieapp.model.data.store;

import com.selmetec.mookieapp.model.data.BaseObject;
import com.selmetec.mookieapp.util.JsonBox;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One product line of an order; the unit price is copied from the product when added.
 */
public class StoreOrderItem extends BaseObject {
    private StoreProduct product;
    private int unitPrice;
    private String unitPriceCurrency;
    private int quantity;

    public StoreProduct getProduct() {
        return product;
    }

    public void setProduct(StoreProduct product) {
        this.product = product;
    }

    public int getUnitPrice() {
        return unitPrice;
    }

    public void setUnitPrice(int unitPrice) {
        this.unitPrice = unitPrice;
    }

    public String getUnitPriceCurrency() {
        return unitPriceCurrency;
    }

    public void setUnitPriceCurrency(String unitPriceCurrency) {
        this.unitPriceCurrency = unitPriceCurrency;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public int getPrice() {
        return unitPrice * quantity;
    }

    // null when a required field or the product is missing
    public static StoreOrderItem fromJSON(JSONObject obj) {
        StoreOrderItem item = new StoreOrderItem();
        try {
            item.initFromJSON(obj);
            item.setProduct(StoreProduct.fromJSON(obj.getJSONObject("product")));
            if (item.getProduct() == null) {
                return null;
            }
            item.setUnitPrice(JsonBox.jsonGetInt(obj, "unit_price", 0));
            item.setUnitPriceCurrency(JsonBox.jsonGetString(obj, "unit_price_currency", null));
            item.setQuantity(JsonBox.jsonGetInt(obj, "quantity", 0));
        } catch (JSONException e) {
            e.printStackTrace();
            item = null;
        }
        return item;
    }
}
