// Stand-in for the ads consent library's consent dialog. Here there is no form to fetch, so
// load() reports an error to the listener and show() does nothing.
package com.google.ads.consent;

import android.content.Context;
import java.net.URL;

public class ConsentForm {

    private final ConsentFormListener listener;

    private ConsentForm(ConsentFormListener listener) {
        this.listener = listener;
    }

    public void load() {
        if (listener != null) {
            listener.onConsentFormError("No consent form available");
        }
    }

    public void show() {
    }

    public static class Builder {

        private ConsentFormListener listener;

        /**
         * The context and privacy URL are ignored here, while the real builder uses the URL for
         * the form's privacy policy link.
         */
        public Builder(Context context, URL privacyUrl) {
        }

        public Builder withListener(ConsentFormListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder withPersonalizedAdsOption() {
            return this;
        }

        public Builder withNonPersonalizedAdsOption() {
            return this;
        }

        public ConsentForm build() {
            return new ConsentForm(listener);
        }
    }
}
