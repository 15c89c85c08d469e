// Stand-in for the Google Mobile Ads listener. Here the app overrides its callbacks; the
// stand-in ads never call them.
package com.google.android.gms.ads;

/**
 * Unlike the real listener, this stub lacks other callbacks such as onAdLoaded.
 */
public abstract class AdListener {

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
