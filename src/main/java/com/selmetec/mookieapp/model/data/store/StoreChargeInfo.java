package com.selmetec.mookieapp.model.data.store;

import com.selmetec.mookieapp.model.types.Timestamp;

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
}
