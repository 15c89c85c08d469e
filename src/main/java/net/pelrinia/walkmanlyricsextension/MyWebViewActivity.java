/*
 * Shows the page named by the launching intent's data URI in a WebView, and runs the ad consent
 * flow when that page is the bundled privacy policy asset. The flow first requests a consent
 * status update. It builds and loads a consent form only for users in the EEA or at an unknown
 * location, and shows the form once it has loaded. It then records a personalized or
 * non-personalized choice in the default preferences.
 */
package net.pelrinia.walkmanlyricsextension;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * ヘルプやプライバシーポリシーを表示する
 */
public class MyWebViewActivity extends Activity {

    /**
     * Assigned before load in the update callback, then read by the form's own loaded callback to
     * show it.
     */
    private ConsentForm consentForm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_web_view);
        WebView webView = findViewById(R.id.webView);
        String uri = getIntent().getDataString();
        // With no data URI the activity finishes; onCreate still runs on, but a null uri never
        // matches the asset check below.
        if(uri!=null && uri.length()>0) {
            webView.loadUrl(getIntent().getDataString());
        } else {
            finish();
        }
        // プライバシーポリシーが開かれたら広告表示の同意を表示する
        if("file:///android_asset/privacy_policy.html".equals(uri)) {
            showGDPR();
        }
    }

    /**
     * AdMobのGDPRダイアログを表示する
     */
    private void showGDPR() {
        String publisherId = "pub-XXXXXXXXXXXXXXXX";
        ConsentInformation consentInformation = ConsentInformation.getInstance(this);
        String[] publisherIds = {publisherId};
        // Both callbacks arrive asynchronously; a failed update is ignored and no form is shown.
        consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                // User's consent status successfully updated.
                ConsentInformation consentInformation = ConsentInformation.getInstance(getApplicationContext());
                // Outside the EEA, with a known location, no form is built at all.
                if (consentInformation.isRequestLocationInEeaOrUnknown()) {
                    consentForm = makeConsentForm(MyWebViewActivity.this);
                    consentForm.load();
                }
            }

            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
                // User's consent status failed to update.
            }
        });
    }

    /**
     * GDPRダイアログを作成
     * @param context コンテキスト
     * @return 同意ダイアログのフォーム
     */
    private ConsentForm makeConsentForm(Context context) {
        URL privacyUrl = null;
        try {
            privacyUrl = new URL("https://play.google.com/store/apps/details?id=net.pelrinia.walkmanlyricsextension");
        } catch (MalformedURLException e) {
            // Handle exception.
            Utils.logException(e);
        }
        return new ConsentForm.Builder(context, privacyUrl)
                .withListener(new ConsentFormListener() {
                    @Override
                    public void onConsentFormLoaded() {
                        // Consent form loaded successfully.
                        if(!isFinishing() && !isRestricted())
                            consentForm.show();
                    }

                    @Override
                    public void onConsentFormOpened() {
                        // Consent form was displayed.
                    }

                    @Override
                    public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
                        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                        SharedPreferences.Editor editor = preferences.edit();
                        // Any status other than the two explicit choices, such as UNKNOWN, leaves
                        // the stored ad preference unchanged and closes the page; apply still runs
                        // with an empty edit.
                        switch (consentStatus){
                            case PERSONALIZED:
                                editor.putBoolean(getString(R.string.ads_personalized_pref), true);
                                break;
                            case NON_PERSONALIZED:
                                editor.putBoolean(getString(R.string.ads_personalized_pref), false);
                                break;
                            default:
                                finish();
                                break;
                        }
                        editor.apply();
                    }

                    @Override
                    public void onConsentFormError(String errorDescription) {
                        // Consent form error.
                    }
                })
                .withPersonalizedAdsOption()
                .withNonPersonalizedAdsOption()
                .build();
    }
}
