package com.selmetec.mookieapp.model.data.store;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Exchange rates as units of each currency per one USD.
 */
public class StoreXRate implements Serializable {
    private final HashMap<String, Double> ratesPerUsd = new HashMap<>();

    public StoreXRate(Map<String, Double> ratesPerUsd) {
        this.ratesPerUsd.putAll(ratesPerUsd);
    }

    // USD is always 1; an unknown currency gives 0
    public double getRateToUSD(String currency) {
        if ("USD".equals(currency))
            return 1.0;
        Double rate = ratesPerUsd.get(currency);
        return rate == null ? 0.0 : rate;
    }

    // rounds to the nearest cent
    public static double roundCurrency(double value) {
        return Math.round(value * 100.0) / 100.0;
    }
}
