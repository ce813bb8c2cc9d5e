package com.selmetec.mookieapp.model.data.store;

import com.selmetec.mookieapp.model.types.Timestamp;
import com.selmetec.mookieapp.util.JsonBox;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * Receipt data of a charged order.
 */
public class StoreChargeInfo implements Serializable {
    private Timestamp createdAt;
    private String receiptNumber;
    private String receiptEmail;
    private String cardLast4;
    private String cardBrand;

    public Timestamp getCreatedAt() {
        return createdAt;
    }

    public String getReceiptNumber() {
        return receiptNumber;
    }

    public String getReceiptEmail() {
        return receiptEmail;
    }

    public String getCardLast4() {
        return cardLast4;
    }

    public String getCardBrand() {
        return cardBrand;
    }

    // null when created_at is missing
    public static StoreChargeInfo fromJSON(JSONObject obj) {
        StoreChargeInfo chargeInfo = new StoreChargeInfo();
        try {
            chargeInfo.createdAt = Timestamp.from(JsonBox.jsonGetLong(obj, "created_at"));
            chargeInfo.receiptNumber = JsonBox.jsonGetString(obj, "receipt_number", null);
            chargeInfo.receiptEmail = JsonBox.jsonGetString(obj, "receipt_email", null);
            chargeInfo.cardLast4 = JsonBox.jsonGetString(obj, "card_last4", null);
            chargeInfo.cardBrand = JsonBox.jsonGetString(obj, "card_brand", null);
        } catch (JSONException e) {
            e.printStackTrace();
            chargeInfo = null;
        }
        return chargeInfo;
    }
}
