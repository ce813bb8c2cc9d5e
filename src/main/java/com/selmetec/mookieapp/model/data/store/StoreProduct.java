package com.selmetec.mookieapp.model.data.store;

import com.selmetec.mookieapp.MookieApp;
import com.selmetec.mookieapp.model.data.BaseObject;
import com.selmetec.mookieapp.util.JsonBox;

import org.json.JSONException;
import org.json.JSONObject;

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

    // null when a required field, the vendor or the category is missing
    public static StoreProduct fromJSON(JSONObject obj) {
        StoreProduct product = new StoreProduct();
        try {
            product.initFromJSON(obj);
            product.name = JsonBox.jsonGetString(obj, "name", null);
            product.description = JsonBox.jsonGetString(obj, "description", null);
            product.longDescription = JsonBox.jsonGetString(obj, "long_description", null);
            product.imageCoverUrl = MookieApp.getUrl(JsonBox.jsonGetString(obj, "image_cover_url", null));
            product.unitPrice = JsonBox.jsonGetInt(obj, "unit_price", 0);
            product.unitPriceCurrency = JsonBox.jsonGetString(obj, "unit_price_currency", null);
            product.inStock = JsonBox.jsonGetInt(obj, "in_stock", 0) == 1;
            product.maxPerOrder = JsonBox.jsonGetInt(obj, "max_per_order", 0);
            product.vendor = StoreVendor.fromJSON(obj.getJSONObject("vendor"));
            product.category = StoreCategory.fromJSON(obj.getJSONObject("category"));
            if (product.vendor == null || product.category == null) {
                product = null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            product = null;
        }
        return product;
    }
}
