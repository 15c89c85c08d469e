/*
 * Shows a localized help page in a WebView explaining how to grant folder access, then lets the
 * user either pick a document tree with the system picker or close the screen to return to
 * settings. The picker is started with request code 0, and onActivityResult acts only on that code
 * with a successful result. In that case it takes a persistable read/write grant on the returned
 * tree URI. It then stores the URI string and the folder's name in the default SharedPreferences,
 * under keys read from string resources.
 */
package net.pelrinia.walkmanlyricsextension;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.provider.DocumentFile;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

public class DocumentTreeUsageActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_document_tree_usage);

        // getActionBar can return null, for example when the theme has no action bar, so hide is
        // called only when one exists.
        if (getActionBar() == null) {

            // getActionBar()が使えないようなのでもう仕事していただくことはない
        } else {
            getActionBar().hide();
        }

        // The language code picks which bundled asset page to load; a language without its own
        // page, such as fr, falls through to the English page at the end of the chain.
        String language = getResources().getConfiguration().locale.getLanguage();
        WebView webView = findViewById(R.id.webView);

        if ("en".equals(language)) {
            webView.loadUrl("file:///android_asset/document_tree_en.html");

        } else if ("ja".equals(language)) {
            webView.loadUrl("file:///android_asset/document_tree_ja.html");

        } else if ("zh".equals(language)) {

            // Chinese is split by country: TW selects the Traditional Chinese page, and any other
            // country, including an empty one, gets document_tree_zh.html.
            if ("TW".equals(getResources().getConfiguration().locale.getCountry())) {

                webView.loadUrl("file:///android_asset/document_tree_zh_tw.html");

            } else {
                webView.loadUrl("file:///android_asset/document_tree_zh.html");
            }

        } else if ("es".equals(language)) {
            webView.loadUrl("file:///android_asset/document_tree_es.html");

        } else if ("pt".equals(language)) {
            webView.loadUrl("file:///android_asset/document_tree_pt.html");

        } else if ("in".equals(language)) {
            webView.loadUrl("file:///android_asset/document_tree_in.html");

        } else if ("it".equals(language)) {
            webView.loadUrl("file:///android_asset/document_tree_it.html");

        } else if ("el".equals(language)) {
            webView.loadUrl("file:///android_asset/document_tree_el.html");

        } else if ("vi".equals(language)) {
            webView.loadUrl("file:///android_asset/document_tree_vi.html");

        } else {
            webView.loadUrl("file:///android_asset/document_tree_en.html");
        }

        // 設定に飛ぶボタン
        Button settingsButton = findViewById(R.id.to_settings);

        settingsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // この画面を閉じる
                finish();
            }
        });

        // ドキュメントツリー選択画面を出すボタン
        Button openPicker = findViewById(R.id.open_picker);

        openPicker.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // ACTION_OPEN_DOCUMENT_TREE exists only from API 21, so on older versions a tap on
                // this button does nothing.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);

                    // Request code 0 must match the check in onActivityResult, or the picked tree
                    // is ignored.
                    startActivityForResult(intent, 0);
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled pick, or any result other than RESULT_OK, leaves the stored preferences
        // unchanged.
        if (resultCode == RESULT_OK && requestCode == 0) {

            DocumentFile documentFile = DocumentFile.fromTreeUri(getApplicationContext(), data.getData());

            // これで読み込んだ後もアクセスできるようになる
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                // Without this persistable grant, access to the tree would end with the current
                // process; the flags ask for both read and write access.
                getContentResolver().takePersistableUriPermission(data.getData(),
                        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }

            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            SharedPreferences.Editor editor = sharedPreferences.edit();

            // The raw URI string is stored so later code can rebuild the Uri, with the folder's
            // name stored beside it.
            editor.putString(getString(R.string.external_storage_uri_pref), data.getDataString());
            editor.putString(getString(R.string.external_storage_name_pref), documentFile.getName());
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so this returns without waiting.
            editor.apply();
        }
    }
}
