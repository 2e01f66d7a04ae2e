// Stand-in for what Google Mobile Ads' full-screen ads (AppOpenAd, InterstitialAd) share: no ad
// server; show() reports the ad as shown and then dismissed.
package com.google.android.gms.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public abstract class FullScreenAd {
    private FullScreenContentCallback fullScreenContentCallback;

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.fullScreenContentCallback = callback;
    }

    /** Reports the ad as shown and then dismissed to the callback set at this moment. */
    public void show(Activity activity) {
        final FullScreenContentCallback callback = fullScreenContentCallback;
        // Unlike the library, nothing is shown without a callback.
        if (callback == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            callback.onAdShowedFullScreenContent();
            callback.onAdDismissedFullScreenContent();
        });
    }
}
