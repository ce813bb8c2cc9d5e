/*
 * Models one store order: a list of StoreOrderItem entries plus shipping, discount, status, card
 * and charge data. The total is derived as the sum of item prices plus shipping minus discount, in
 * the currency of the first item. Conversion to US dollars divides by the rate that the app's
 * StoreXRate gives for that currency. A new order starts in STATUS_INITED with an empty item list.
 */
package com.selmetec.mookieapp.model.data.store;

import com.selmetec.mookieapp.MookieApp;
import com.selmetec.mookieapp.model.data.BaseObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class StoreOrder extends BaseObject {
    public static final String STATUS_INITED = "inited";
    public static final String STATUS_NEW = "new";
    public static final String STATUS_CHARGED = "charged";
    public static final String STATUS_CHARGE_FAIL = "charge_fail";
    public static final String STATUS_ABORTED = "aborted";

    public StoreOrder() {
        setItems(new ArrayList<StoreOrderItem>());
        setStatus(STATUS_INITED);
    }

    // clears the stored identity of the order and its items
    public void reset() {
        // Items, prices, address and card data are kept; only the status and the object ids and
        // timestamps of the order and of each item are cleared.
        setStatus(STATUS_INITED);
        setObjectId(null);
        setCreatedAt(null);
        setUpdatedAt(null);
        for (StoreOrderItem item : getItems()) {
            item.setObjectId(null);
            item.setCreatedAt(null);
            item.setUpdatedAt(null);
        }
    }

    public List<StoreOrderItem> getItems() {
        return items;
    }

    public void setItems(List<StoreOrderItem> items) {
        this.items = items;
    }

    public int getShippingPrice() {
        return shippingPrice;
    }

    public void setShippingPrice(int shippingPrice) {
        this.shippingPrice = shippingPrice;
    }

    public String getShippingPriceCurrency() {
        return shippingPriceCurrency;
    }

    public void setShippingPriceCurrency(String shippingPriceCurrency) {
        this.shippingPriceCurrency = shippingPriceCurrency;
    }

    public String getShippingDetails() {
        return shippingDetails;
    }

    public void setShippingDetails(String shippingDetails) {
        this.shippingDetails = shippingDetails;
    }

    public StoreAddress getShippingAddress() {
        return shippingAddress;
    }

    public void setShippingAddress(StoreAddress shippingAddress) {
        this.shippingAddress = shippingAddress;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public double getXrate() {
        return xRate;
    }

    public void setXrate(double xRate) {
        this.xRate = xRate;
    }

    public int getDiscountPrice() {
        return discountPrice;
    }

    public void setDiscountPrice(int discount) {
        this.discountPrice = discount;
    }

    public String getNoteToSeller() {
        return noteToSeller;
    }

    public void setNoteToSeller(String noteToSeller) {
        this.noteToSeller = noteToSeller;
    }

    public StoreCardDetails getCardDetails() {
        return cardDetails;
    }

    public void setCardDetails(StoreCardDetails cardDetails) {
        this.cardDetails = cardDetails;
    }

    // items price plus shipping, minus discount, in the items currency
    public int getCalculatedTotalPrice() {
        // Item prices summing to 1000, shipping 200 and discount 150 give 1050.
        return getItemsPrice() + getShippingPrice() - getDiscountPrice();
    }

    public int getCalculatedTotalPriceInUsd() {
        String currency = getItemsCurrency();
        int calculatedTotalPrice = getCalculatedTotalPrice();
        double rate = MookieApp.get().getStoreXRate().getRateToUSD(currency);
        // Divides the total by the rate for the items currency, rounds with roundCurrency, then
        // multiplies by 100 and rounds to an int. A total of 3000 at rate 1.5 gives 2000.0, and
        // 200000 if roundCurrency leaves that value unchanged.
        double priceInUsd = (double)calculatedTotalPrice / rate;
        priceInUsd = StoreXRate.roundCurrency(priceInUsd);
        return (int) Math.round(priceInUsd * 100.0);
    }

    public void setTotalPrice(int totalPrice) {
        this.totalPrice = totalPrice;
    }

    public int getTotalPrice() {
        // Returns the stored value, which only setTotalPrice changes; it is separate from
        // getCalculatedTotalPrice.
        return totalPrice;
    }

    public int getItemsPrice() {
        int result = 0;
        // Adds getPrice of every item; an empty list gives 0.
        for (StoreOrderItem item : items) {
            result += item.getPrice();
        }
        return result;
    }

    public String getItemsCurrency() {
        // Only the first item's currency is read, and an order with no items falls back to USD.
        if (items == null || items.size() == 0)
            return "USD";
        else
            return items.get(0).getUnitPriceCurrency();
    }

    public static String getPriceAsUsd(int price, String currency) {
        String priceAsUsd = "$";
        double rate = MookieApp.get().getStoreXRate().getRateToUSD(currency);
        // Same conversion as getCalculatedTotalPriceInUsd but without the multiply-by-100 step.
        // Price 3000 at rate 1.5 gives $2000.00 if roundCurrency keeps 2000.0, and the decimal
        // separator follows the device's default locale.
        double priceInUsd = (double)price / rate;
        priceInUsd = StoreXRate.roundCurrency(priceInUsd);
        priceAsUsd += String.format(Locale.getDefault(), "%.2f", priceInUsd);
        return priceAsUsd;
    }

    public static String getPriceAsCurrency(int price, String currency, String outputCurrency) {
        return getPriceAsUsd(price, currency);
    }

    public int getProductCount(final StoreProduct product) {
        int count = 0;
        for (StoreOrderItem item : items) {
            // A null product counts every item's quantity; otherwise only items whose product
            // equals the given one are counted. For 2 units of A and 3 of B this gives 5 for null
            // and 2 for A.
            if (product == null) {
                count += item.getQuantity();
                continue;
            }
            if (item.getProduct().equals(product)) {
                count += item.getQuantity();
            }
        }
        return count;
    }

    public StoreChargeInfo getChargeInfo() {
        return chargeInfo;
    }

    public void setChargeInfo(StoreChargeInfo chargeInfo) {
        this.chargeInfo = chargeInfo;
    }

    public Integer getUserProfileObjectId() {
        return userProfileObjectId;
    }

    public void setUserProfileObjectId(Integer userProfileObjectId) {
        this.userProfileObjectId = userProfileObjectId;
    }

    private List<StoreOrderItem> items;
    private String shippingDetails;
    private int shippingPrice;
    private String shippingPriceCurrency;
    private StoreAddress shippingAddress;
    private String status;
    private double xRate;
    private int totalPrice;
    private int discountPrice;
    private String noteToSeller;
    private StoreCardDetails cardDetails;
    private StoreChargeInfo chargeInfo;
    private Integer userProfileObjectId;
}
