// Stand-in for Stripe's Card: card data with real Luhn, CVC and expiry checks and brand detection.
package com.stripe.android.model;

import java.util.Calendar;

public class Card {
    private final String number;
    private final Integer expMonth;
    private final Integer expYear;
    private final String cvc;

    public Card(String number, Integer expMonth, Integer expYear, String cvc) {
        this.number = number == null ? null : number.replaceAll("[\\s-]", "");
        this.expMonth = expMonth;
        this.expYear = expYear;
        this.cvc = cvc == null ? null : cvc.trim();
    }

    public boolean validateNumber() {
        if (number == null || !number.matches("\\d+")) {
            return false;
        }
        String brand = getBrand();
        int length = number.length();
        if ("American Express".equals(brand) ? length != 15 : "Diners Club".equals(brand) ? length != 14 : length != 16) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < length; i++) {
            int digit = number.charAt(length - 1 - i) - '0';
            if (i % 2 == 1) {
                digit *= 2;
                if (digit > 9) {
                    digit -= 9;
                }
            }
            sum += digit;
        }
        return sum % 10 == 0;
    }

    public boolean validateCVC() {
        return cvc != null && cvc.matches("American Express".equals(getBrand()) ? "\\d{3,4}" : "\\d{3}");
    }

    public boolean validateExpiryDate() {
        if (expMonth == null || expYear == null || expMonth < 1 || expMonth > 12) {
            return false;
        }
        Calendar now = Calendar.getInstance();
        int year = now.get(Calendar.YEAR);
        return expYear > year || (expYear == year && expMonth >= now.get(Calendar.MONTH) + 1);
    }

    public String getBrand() {
        if (number == null) {
            return "Unknown";
        }
        if (number.matches("3[47].*")) {
            return "American Express";
        }
        if (number.matches("(6011|65|64[4-9]|622).*")) {
            return "Discover";
        }
        if (number.matches("35.*")) {
            return "JCB";
        }
        if (number.matches("(30[0-5]|309|36|38|39).*")) {
            return "Diners Club";
        }
        if (number.matches("4.*")) {
            return "Visa";
        }
        if (number.matches("(5[1-5]|2[2-7]).*")) {
            return "MasterCard";
        }
        return "Unknown";
    }

    public String getType() {
        return getBrand();
    }

    public String getLast4() {
        return number != null && number.length() >= 4 ? number.substring(number.length() - 4) : null;
    }
}
