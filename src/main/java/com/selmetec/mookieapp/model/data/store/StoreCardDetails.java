package com.selmetec.mookieapp.model.data.store;

import java.io.Serializable;
import java.util.Objects;

/**
 * Card entered at checkout and the token the payment service returned for it. Two details are
 * equal when the number, CVC and expiry match, whatever their token.
 */
public class StoreCardDetails implements Serializable {
    private String number;
    private String CVC;
    private int expMonth;
    private int expYear;
    private String tokenId;
    private String type;
    private String last4;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getCVC() {
        return CVC;
    }

    public void setCVC(String CVC) {
        this.CVC = CVC;
    }

    public int getExpMonth() {
        return expMonth;
    }

    public void setExpMonth(int expMonth) {
        this.expMonth = expMonth;
    }

    public int getExpYear() {
        return expYear;
    }

    public void setExpYear(int expYear) {
        this.expYear = expYear;
    }

    public String getTokenId() {
        return tokenId;
    }

    public void setTokenId(String tokenId) {
        this.tokenId = tokenId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getLast4() {
        return last4;
    }

    public void setLast4(String last4) {
        this.last4 = last4;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof StoreCardDetails)) return false;
        StoreCardDetails other = (StoreCardDetails) o;
        return Objects.equals(number, other.number) && Objects.equals(CVC, other.CVC)
                && expMonth == other.expMonth && expYear == other.expYear;
    }

    @Override
    public int hashCode() {
        return Objects.hash(number, CVC, expMonth, expYear);
    }

    // the number and CVC are left out, as this goes to the log
    @Override
    public String toString() {
        return "card " + type + " *" + last4 + " exp " + expMonth + "/" + expYear;
    }
}
