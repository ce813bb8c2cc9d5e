package com.selmetec.mookieapp.model.data.store;

import com.selmetec.mookieapp.model.data.BaseObject;

/**
 * Product sold by a vendor; the price is an int in the product currency.
 */
public class StoreProduct extends BaseObject {
    private String name;
    private String description;
    private String longDescription;
    private String imageCoverUrl;
    private StoreCategory category;
    private StoreVendor vendor;
    private int unitPrice;
    private String unitPriceCurrency;
    private boolean inStock;
    private int maxPerOrder;

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getLongDescription() {
        return longDescription;
    }

    public String getImageCoverUrl() {
        return imageCoverUrl;
    }

    public StoreCategory getCategory() {
        return category;
    }

    public StoreVendor getVendor() {
        return vendor;
    }

    public int getUnitPrice() {
        return unitPrice;
    }

    public String getUnitPriceCurrency() {
        return unitPriceCurrency;
    }

    public boolean isInStock() {
        return inStock;
    }

    public int getMaxPerOrder() {
        return maxPerOrder;
    }
}
