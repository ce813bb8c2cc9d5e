package com.selmetec.mookieapp.model.data.store;

import com.selmetec.mookieapp.model.data.BaseObject;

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
}
