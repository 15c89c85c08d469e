/*
 * Lets the user choose the folder where lyrics are kept, or go back to the default. A picked tree
 * URI gets a persistent read and write grant and is stored with its display name in the default
 * shared preferences; the default button removes both keys.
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
import android.widget.Button;
import android.widget.Toast;

public class DocumentTreeLyricsLocationActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_document_tree_lyrics_location);

        Button default_button = findViewById(R.id.button_default_save_location);
        default_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setDefault();
            }
        });

        Button toSettingButton = findViewById(R.id.to_settings);
        toSettingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only finishes this screen; a pick or reset that was already saved is kept.
                finish();
            }
        });
        Button openPickerButton = findViewById(R.id.open_picker);
        openPickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Needs API 21; on older versions the picker never opens.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                    // Request code 1 is the only one onActivityResult acts on.
                    startActivityForResult(intent, 1);
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        super.onActivityResult(requestCode, resultCode, resultIntent);
        // A cancelled picker keeps the current location.
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case 1:
                DocumentFile resultDirectoryFile = DocumentFile.fromTreeUri(getApplicationContext(), resultIntent.getData());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    getContentResolver().takePersistableUriPermission(resultIntent.getData(), Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    // Keeping the grant lets the saved URI be opened again after a restart; the
                    // toast confirms the change.
                    Toast.makeText(this, getString(R.string.success_change_lyrics_location), Toast.LENGTH_LONG).show();
                }
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                SharedPreferences.Editor editor = sharedPreferences.edit();
                // Both keys are written in one apply, so the location and its name stay paired.
                editor.putString(getString(R.string.lyrics_location_uri_pref), resultIntent.getDataString());
                editor.putString(getString(R.string.lyrics_location_name_pref), resultDirectoryFile.getName());
                editor.apply();
                break;
        }
    }

    /**
     * Removes both location keys, so no chosen folder is stored, then confirms with the same toast
     * as a pick.
     */
    private void setDefault() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove(getString(R.string.lyrics_location_uri_pref));
        editor.remove(getString(R.string.lyrics_location_name_pref));
        editor.apply();
        Toast.makeText(this, getString(R.string.success_change_lyrics_location), Toast.LENGTH_LONG).show();
    }
}
