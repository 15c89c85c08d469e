/*
 * Shows the about screen: fixed version and release labels above a license page that a WebView
 * loads from the app's bundled assets.
 */
package net.pelrinia.walkmanlyricsextension;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.TextView;

public class AboutApplicationActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_application);
        ((TextView) findViewById(R.id.app_version)).setText("Version 5.9.3");
        ((TextView) findViewById(R.id.release_day)).setText("2021-06-30");
        WebView webView = findViewById(R.id.webView);
        webView.loadUrl("file:///android_asset/licenses.html");
    }
}
