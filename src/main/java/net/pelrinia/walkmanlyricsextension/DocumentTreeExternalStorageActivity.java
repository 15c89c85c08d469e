/*
 * Explains how to grant access to an external storage folder and lets the user pick one. A help
 * page in the device language is shown in a WebView. The tree URI returned by the picker gets a
 * persistent read and write grant and is stored, with the folder's display name, in the default
 * shared preferences.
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

public class DocumentTreeExternalStorageActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_document_tree_external_storage);
        if (getActionBar() != null) {
            getActionBar().hide();
        }
        // Language codes are compared as Locale.getLanguage returns them; any language not listed
        // falls back to the English page.
        String language = getResources().getConfiguration().locale.getLanguage();
        WebView webView = findViewById(R.id.webView);
        if ("en".equals(language)) {
            webView.loadUrl("file:///android_asset/document_tree_en.html");
        } else if ("ja".equals(language)) {
            webView.loadUrl("file:///android_asset/document_tree_ja.html");
        } else if ("zh".equals(language)) {
            // Chinese splits on country: TW gets its own page, and every other country gets the
            // general Chinese page.
            if ("TW".equals(getResources().getConfiguration().locale.getCountry())){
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
        } else if ("vi".equals(language)) {
            webView.loadUrl("file:///android_asset/document_tree_vi.html");
        } else if ("el".equals(language)) {
            webView.loadUrl("file:///android_asset/document_tree_el.html");
        } else {
            webView.loadUrl("file:///android_asset/document_tree_en.html");
        }

        Button toSettingButton = findViewById(R.id.to_settings);
        toSettingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing returns to the previous screen on the back stack.
                finish();
            }
        });
        Button openPickerButton = findViewById(R.id.open_picker);
        openPickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The document tree picker needs API 21; on older versions the button does
                // nothing.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                    // onActivityResult matches request code 0.
                    startActivityForResult(intent, 0);
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        super.onActivityResult(requestCode, resultCode, resultIntent);
        // A cancelled picker leaves the stored folder unchanged.
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case 0:
                DocumentFile resultDirectoryFile = DocumentFile.fromTreeUri(getApplicationContext(), resultIntent.getData());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Without a persistable grant, the access from the picker would end with the
                    // app process; taking it lets the saved URI be opened later.
                    getContentResolver().takePersistableUriPermission(resultIntent.getData(), Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                }
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                SharedPreferences.Editor editor = sharedPreferences.edit();
                // The URI string and the folder name go under separate keys, written together in
                // one apply.
                editor.putString(getString(R.string.external_storage_uri_pref), resultIntent.getDataString());
                editor.putString(getString(R.string.external_storage_name_pref), resultDirectoryFile.getName());
                editor.apply();
                break;
        }
    }
}
