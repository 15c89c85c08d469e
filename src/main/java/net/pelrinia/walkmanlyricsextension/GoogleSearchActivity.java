/*
 * Shows a Google lyrics search for the track it was started with inside an embedded WebView, and
 * lets the user go to the main screen, the system browser or the lyrics editor. onCreate copies
 * the track extras into fields, wires the three buttons, then builds the query URL from artist and
 * title and loads it. The fields are later handed on unchanged to the edit screen. The back key
 * walks the WebView's own history before it leaves the activity.
 */
package net.pelrinia.walkmanlyricsextension;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

/**
 * GoogleSearch activity.
 */
public class GoogleSearchActivity extends Activity {

    WebView mWebView;

    /**
     * Track data copied from the starting intent. Any of these may be null if the sender left out
     * the extra. They are only stored and forwarded, never changed here.
     */
    String mFile;
    String mTrackArtist;
    String mArtist;
    String mTitle;
    String mLyrics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_google_search);

        if (getActionBar() != null) {
            getActionBar().hide();
        }

        mFile = getIntent().getStringExtra("intent_path");
        mTrackArtist = getIntent().getStringExtra("intent_trackartist");
        mArtist = getIntent().getStringExtra("intent_artist");
        mTitle = getIntent().getStringExtra("intent_title");
        mLyrics = getIntent().getStringExtra("intent_lyrics");

        // Return button.
        Button returnBtn = findViewById(R.id.google_to_main);
        returnBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                startActivity(intent);
            }
        });

        // Open in Browser button.
        ImageButton browserButton = findViewById(R.id.google_to_browser);
        browserButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The URL is read at click time. After the user follows links in the WebView, the
                // browser opens the page now shown, not the first search.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mWebView.getUrl()));
                startActivity(intent);
            }
        });

        // Edit button.
        Button editButton = findViewById(R.id.google_to_edit);
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                // When the storage-free mode preference is on, editing is refused with a toast and
                // no activity starts. An unset preference counts as false, so editing is allowed.
                if (pref.getBoolean(getString(R.string.storage_permission_unnecessary_mode_pref), false)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.storage_permission_unnecessary_mode), Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(getApplicationContext(), EditLyricsActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("intent_path", mFile);
                intent.putExtra("intent_trackartist", mTrackArtist);
                intent.putExtra("intent_artist", mArtist);
                intent.putExtra("intent_title", mTitle);
                intent.putExtra("intent_lyrics", mLyrics);
                startActivity(intent);
            }
        });

        // Configure WebView.
        mWebView = findViewById(R.id.webView);
        mWebView.getSettings().setJavaScriptEnabled(false);
        // Setting a WebViewClient keeps link clicks loading inside this WebView. Its only added
        // work is logging each finished URL.
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                Utils.logDebug("GoogleURL:" + url);
            }
        });

        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        StringBuilder sb = new StringBuilder();
        // Artist X and title Y give search?q=<lyrics keyword>+"X'"+"Y'", where X' and Y' are what
        // Utils.getAccurateQuery returns (true marks the artist call). A null or empty artist or
        // title drops that quoted term.
        sb.append("https://www.google.com/search?q=").append(getString(R.string.google_lyrics));
        if ((mArtist != null) && (mArtist.length() > 0)) {
            sb.append("+\"").append(Utils.getAccurateQuery(this, pref, mArtist, true)).append("\"");
        }
        if ((mTitle != null) && (mTitle.length() > 0)) {
            sb.append("+\"").append(Utils.getAccurateQuery(this, pref,mTitle, false)).append("\"");
        }
        mWebView.loadUrl(sb.toString());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first steps through the pages visited in the WebView and closes the activity only
        // when there is no history left. Every other key returns false and is reported as not
        // handled.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mWebView.canGoBack()) {
                mWebView.goBack();
                return true;
            } else {
                return super.onKeyDown(keyCode, event);
            }
        }
        return false;
    }
}
