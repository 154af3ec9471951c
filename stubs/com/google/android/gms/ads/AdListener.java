// Stand-in for the Google Mobile Ads SDK, which no registry here serves: not the real SDK.
package com.google.android.gms.ads;

/** Callbacks of an ad; each does nothing unless overridden. */
public abstract class AdListener {
    public void onAdLoaded() {}

    public void onAdFailedToLoad(int errorCode) {}

    public void onAdOpened() {}

    public void onAdClicked() {}

    public void onAdLeftApplication() {}

    public void onAdClosed() {}
}
