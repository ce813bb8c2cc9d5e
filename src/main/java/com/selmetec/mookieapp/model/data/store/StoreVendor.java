package com.selmetec.mookieapp.model.data.store;

import com.selmetec.mookieapp.model.data.BaseObject;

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
}
