// Stand-in for the Google Mobile Ads request. Here it only lets the app build a request; the
// request carries nothing, as no ad is ever fetched.
package com.google.android.gms.ads;

import android.os.Bundle;

public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {

        /** Accepts the extras for an ad network; they are not used, as nothing is requested. */
        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
