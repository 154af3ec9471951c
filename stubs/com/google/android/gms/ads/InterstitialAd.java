// Stand-in for the Google Mobile Ads SDK, which no registry here serves: not the real SDK.
package com.google.android.gms.ads;

import android.content.Context;

/** A full-screen ad without network: loading makes it loaded, showing uses it up, opening and closing it at once. */
public class InterstitialAd {
    private AdListener listener;
    private boolean loaded;

    public InterstitialAd(Context context) {}

    public void setAdUnitId(String adUnitId) {}

    public void setAdListener(AdListener adListener) {
        listener = adListener;
    }

    public void loadAd(AdRequest request) {
        loaded = true;
        if (listener != null) listener.onAdLoaded();
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        loaded = false;
        if (listener == null) return;
        listener.onAdOpened();
        listener.onAdClosed();
    }
}
