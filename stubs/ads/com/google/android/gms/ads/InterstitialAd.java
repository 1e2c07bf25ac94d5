// Stand-in for the ad SDK's full-screen InterstitialAd (see README): loading succeeds at once, and
// show opens the ad and closes it on the next turn of the main loop, through the listener.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    private String adUnitId;
    private AdListener adListener;
    private boolean isLoaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        isLoaded = adUnitId != null;
        if (isLoaded && adListener != null)
            adListener.onAdLoaded();
    }

    public void show() {
        if (isLoaded && adListener != null) {
            isLoaded = false;
            AdView.open(adListener);
        }
    }
}
