// Stand-in for the Stripe payments client: the billing service answers unpaid, so no card token is ever issued.
package com.stripe.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.stripe.android.model.Card;

public class Stripe {
    public Stripe(Context context) {
    }

    public void createToken(Card card, String publishableKey, final TokenCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onError(new Exception("Payment service unavailable: no card token issued."));
            }
        });
    }
}
