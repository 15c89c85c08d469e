/*
 * Shows the FAQ from a bundled HTML asset in a WebView and picks the file by the device's language
 * code. English, Japanese, Italian and Vietnamese have their own pages, and any other language
 * falls back to English.
 */
package net.pelrinia.walkmanlyricsextension;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.webkit.WebView;

import java.util.Locale;

public class FrequentlyAskedQuestionsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_frequently_asked_questions);

        WebView webView = findViewById(R.id.webView);
        // A transparent background lets the activity's own background show behind the page.
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.getSettings().setJavaScriptEnabled(true);

        // Configuration.locale gives the primary locale, and only its two-letter language code is
        // compared.
        Locale locale = getResources().getConfiguration().locale;
        String language = locale.getLanguage();

        if ("en".equals(language)) {
            webView.loadUrl("file:///android_asset/faq_en.html");
        } else if ("ja".equals(language)) {
            webView.loadUrl("file:///android_asset/faq_ja.html");
        } else if ("it".equals(language)) {
            webView.loadUrl("file:///android_asset/faq_it.html");
        } else if ("vi".equals(language)) {
            webView.loadUrl("file:///android_asset/faq_vi.html");
        } else {
            // Any unmatched language, for example "de", gets the English page.
            webView.loadUrl("file:///android_asset/faq_en.html");
        }

    }
}
