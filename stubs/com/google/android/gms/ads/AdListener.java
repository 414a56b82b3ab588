// Stand-in for the ads SDK's AdListener: the callbacks that the app overrides (see README).
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }

    public void onAdLeftApplication() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
