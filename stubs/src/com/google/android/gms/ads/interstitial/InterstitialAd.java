// Stand-in for Google Mobile Ads' InterstitialAd: no ad server; a non-empty ad unit id "loads" a placeholder ad.
package com.google.android.gms.ads.interstitial;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenAd;
import com.google.android.gms.ads.LoadAdError;

public class InterstitialAd extends FullScreenAd {
    private InterstitialAd() {
    }

    public static void load(Context context, String adUnitId, AdRequest request,
            final InterstitialAdLoadCallback callback) {
        // The request is ignored; only the id decides.
        final boolean empty = adUnitId == null || adUnitId.isEmpty();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (empty) {
                callback.onAdFailedToLoad(new LoadAdError("The ad unit id is empty."));
            } else {
                callback.onAdLoaded(new InterstitialAd());
            }
        });
    }
}
