/*
 * Contract for analytics: set up with an Android Context, then record named events that carry
 * string key-value attributes.
 */
package com.selmetec.mookieapp.analytics;

import android.content.Context;

import java.util.Map;

public interface MookieAnalytics {
    void init (Context context);

    void trackEvent (String eventName, Map<String, String> attributes);
}
