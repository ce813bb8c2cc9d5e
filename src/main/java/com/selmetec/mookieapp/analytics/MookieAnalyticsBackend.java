/*
 * Implements the analytics contract with both method bodies empty, so init and trackEvent accept
 * any arguments and have no effect.
 */
package com.selmetec.mookieapp.analytics;

import android.content.Context;

import java.util.Map;

public class MookieAnalyticsBackend implements MookieAnalytics {

    @Override
    public void init (Context context) {

    }

    @Override
    public void trackEvent (String eventName, Map<String, String> attributes) {

    }
}
