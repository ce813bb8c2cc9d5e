/*
 * Checks the exchange-rate table: rates are per US dollar, USD itself is 1, an unknown code gives
 * 0, and rounding keeps two decimals.
 */
package com.selmetec.mookieapp.model.data.store;

import static org.junit.Assert.assertEquals;

import java.util.Collections;
import org.junit.Test;

public class StoreXRateTest {
    @Test
    public void ratesArePerUsdAndUnknownCurrenciesGiveZero() {
        StoreXRate xRate = new StoreXRate(Collections.singletonMap("EUR", 0.9));
        assertEquals(1.0, xRate.getRateToUSD("USD"), 0);
        assertEquals(0.9, xRate.getRateToUSD("EUR"), 0);
        assertEquals(0.0, xRate.getRateToUSD("GBP"), 0);
    }

    @Test
    public void roundCurrencyRoundsToCents() {
        assertEquals(11.11, StoreXRate.roundCurrency(10.0 / 0.9), 0);
        // 2.5 / 0.9 = 2.777..., so 2.78 shows rounding up rather than truncation.
        assertEquals(2.78, StoreXRate.roundCurrency(2.5 / 0.9), 0);
    }
}
