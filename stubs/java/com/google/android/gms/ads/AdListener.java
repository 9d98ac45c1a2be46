/* Stand-in for Google Play services' AdListener (no ad service here): the ad callbacks, which do nothing unless overridden. */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLoaded() {
    }
}
