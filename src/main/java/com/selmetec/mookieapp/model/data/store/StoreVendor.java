package com.selmetec.mookieapp.model.data.store;

import com.selmetec.mookieapp.MookieApp;
import com.selmetec.mookieapp.model.data.BaseObject;
import com.selmetec.mookieapp.util.JsonBox;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shop with its shipping terms, which new orders copy.
 */
public class StoreVendor extends BaseObject {
    private String name;
    private String address;
    private String about;
    private String description;
    private String imageCoverUrl;
    private String shippingDetails;
    private int shippingPrice;
    private String shippingPriceCurrency;
    private String orderNotificationEmail;

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public String getAbout() {
        return about;
    }

    public String getDescription() {
        return description;
    }

    public String getImageCoverUrl() {
        return imageCoverUrl;
    }

    public String getShippingDetails() {
        return shippingDetails;
    }

    public int getShippingPrice() {
        return shippingPrice;
    }

    public String getShippingPriceCurrency() {
        return shippingPriceCurrency;
    }

    public String getOrderNotificationEmail() {
        return orderNotificationEmail;
    }

    // null when a required field is missing
    public static StoreVendor fromJSON(JSONObject obj) {
        StoreVendor vendor = new StoreVendor();
        try {
            vendor.initFromJSON(obj);
            vendor.name = JsonBox.jsonGetString(obj, "name", null);
            vendor.address = JsonBox.jsonGetString(obj, "address", null);
            vendor.about = JsonBox.jsonGetString(obj, "about", null);
            vendor.description = JsonBox.jsonGetString(obj, "description", null);
            vendor.imageCoverUrl = MookieApp.getUrl(JsonBox.jsonGetString(obj, "image_cover_url", null));
            vendor.shippingDetails = JsonBox.jsonGetString(obj, "shipping_details", null);
            vendor.shippingPrice = JsonBox.jsonGetInt(obj, "shipping_price", 0);
            vendor.shippingPriceCurrency = JsonBox.jsonGetString(obj, "shipping_price_currency", null);
            vendor.orderNotificationEmail = JsonBox.jsonGetString(obj, "order_notification_email", null);
        } catch (JSONException e) {
            e.printStackTrace();
            vendor = null;
        }
        return vendor;
    }
}
