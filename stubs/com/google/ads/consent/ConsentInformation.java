// Stand-in for the ads consent library's status lookup. Here there is no consent service, so
// every update reports that it failed and the app shows no consent form.
package com.google.ads.consent;

import android.content.Context;

public class ConsentInformation {

    private static final ConsentInformation INSTANCE = new ConsentInformation();

    private ConsentInformation() {
    }

    /**
     * The context is ignored here, while the real class uses it to keep consent settings.
     */
    public static ConsentInformation getInstance(Context context) {
        return INSTANCE;
    }

    /** Reports failure at once: there is no service to ask. */
    public void requestConsentInfoUpdate(String[] publisherIds, ConsentInfoUpdateListener listener) {
        listener.onFailedToUpdateConsentInfo("No consent service available");
    }

    /** The request location is never known here, so this is true. */
    public boolean isRequestLocationInEeaOrUnknown() {
        return true;
    }
}
