/*
 * Backs up, restores and resets the app's default shared preferences. Each button opens a
 * confirmation dialog. The dialog's id comes back through onPositiveClicked, which starts a folder
 * picker, a file picker or the reset. Picker results return in onActivityResult and are told apart
 * by EXPORT_CODE or IMPORT_CODE. Export copies the preferences XML into a new timestamped .wle
 * file in the chosen folder, and import copies a chosen .wle file over that same XML, line by line
 * as text in both directions. Reset clears the preferences, sets the reboot flag and restarts the
 * task at SearchActivity.
 */
package net.pelrinia.walkmanlyricsextension;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.OpenableColumns;
import android.support.v4.provider.DocumentFile;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 設定のバックアップや復元をするActivity
 */
public class ManagePreferenceActivity extends Activity implements AlertDialogFragment.OnAlertClickedListener {

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult, so the
     * folder pick of an export is told apart from the file pick of an import.
     */
    private static final int EXPORT_CODE = 0;
    private static final int IMPORT_CODE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_preference);

        Button manageExport = findViewById(R.id.button_export_preferences);
        Button manageImport = findViewById(R.id.button_import_preferences);
        Button manageReset = findViewById(R.id.button_reset_preferences);

        // Picking a folder needs ACTION_OPEN_DOCUMENT_TREE, which exists from API 21, so older
        // devices get an explanatory dialog instead; its id 5 has no case in onPositiveClicked, so
        // confirming it does nothing.
        manageExport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Android 5.0以降の機能
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Dialog id 1 makes onPositiveClicked call pickExportDir when the user
                    // confirms.
                    AlertDialogFragment.newInstance(
                            1, "", getString(R.string.export_directory))
                            .show(getFragmentManager(), "export_directory");
                } else {
                    AlertDialogFragment.newInstance(
                            5, "", getString(R.string.over_api_21))
                            .show(getFragmentManager(), "unwritable_directory");
                }
            }
        });
        // Same API check as export; id 3 leads to pickImportFile, while id 7 on older devices has
        // no action in onPositiveClicked.
        manageImport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    AlertDialogFragment.newInstance(
                            3, "", getString(R.string.import_file))
                            .show(getFragmentManager(), "import_file");
                } else {
                    AlertDialogFragment.newInstance(
                            7, "", getString(R.string.over_api_21))
                            .show(getFragmentManager(), "unwritable_directory");
                }
            }
        });
        manageReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Id 0 routes a confirmation to resetPref; there is no version check because reset
                // uses no document APIs.
                AlertDialogFragment.newInstance(
                        0, "", getString(R.string.confirm_reset))
                        .show(getFragmentManager(), "confirm_reset");
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);

        // A cancelled picker returns a result other than RESULT_OK and is ignored, so nothing is
        // read or written.
        if (resultCode == Activity.RESULT_OK) {
            // エクスポートの場合
            if(requestCode == EXPORT_CODE) {
                // The tree URI from the folder picker lets createFile add a new document inside
                // the chosen folder.
                DocumentFile tree = DocumentFile.fromTreeUri(this, resultData.getData());
                DocumentFile src;
                InputStream inputStream = null;
                InputStreamReader inputStreamReader = null;
                BufferedReader br = null;
                OutputStream outputStream = null;
                OutputStreamWriter outputStreamWriter = null;
                BufferedWriter bw = null;

                try {
                    src = DocumentFile.fromFile(new File(getFilesDir().getParentFile(),
                            "shared_prefs/net.pelrinia.walkmanlyricsextension_preferences.xml"));

                    if(!src.exists()) {
                        Toast.makeText(this, getString(R.string.not_found_preferences), Toast.LENGTH_LONG).show();
                        return;
                    }

                    inputStream = getContentResolver().openInputStream(src.getUri());
                    inputStreamReader = new InputStreamReader(inputStream);
                    br = new BufferedReader(inputStreamReader);
                    // The name is "pref", then the current time as 14 digits from year down to
                    // second in the default locale, then ".wle"; exports made in different seconds
                    // therefore get different names, and the .wle ending is what import checks
                    // for.
                    outputStream = getContentResolver().openOutputStream(tree.createFile("text/wle", "pref"
                            + new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(new Date(System.currentTimeMillis()))
                            + ".wle").getUri());
                    outputStreamWriter = new OutputStreamWriter(outputStream);
                    bw = new BufferedWriter(outputStreamWriter);

                    // Copies text line by line in the default charset; newLine writes the platform
                    // line separator, so line endings in the copy may differ from the source while
                    // the lines themselves stay the same.
                    String line;
                    while((line = br.readLine()) != null) {
                        bw.write(line);
                        bw.newLine();
                    }

                    Toast.makeText(this, getString(R.string.success_export), Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    Toast.makeText(this, getString(R.string.failure_export), Toast.LENGTH_LONG).show();
                    Utils.logException(e);
                } finally {
                    // Writers are closed before their streams so that buffered text is flushed
                    // into the output first; each close has its own try, so a failing close does
                    // not skip the ones after it.
                    if(bw != null) {
                        try {
                            bw.close();
                        } catch (IOException e) {
                            Utils.logException(e);
                        }
                    }
                    if(outputStreamWriter != null) {
                        try {
                            outputStreamWriter.close();
                        } catch (IOException e) {
                            Utils.logException(e);
                        }
                    }
                    if(outputStream != null) {
                        try {
                            outputStream.close();
                        } catch (IOException e) {
                            Utils.logException(e);
                        }
                    }
                    if(br != null) {
                        try {
                            br.close();
                        } catch (IOException e) {
                            Utils.logException(e);
                        }
                    }
                    if(inputStreamReader != null) {
                        try {
                            inputStreamReader.close();
                        } catch (IOException e) {
                            Utils.logException(e);
                        }
                    }
                    if(inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                            Utils.logException(e);
                        }
                    }
                }
            // インポートの場合
            } else if(requestCode == IMPORT_CODE) {
                InputStream inputStream = null;
                InputStreamReader inputStreamReader = null;
                BufferedReader br = null;
                OutputStream outputStream = null;
                OutputStreamWriter outputStreamWriter = null;
                BufferedWriter bw = null;
                DocumentFile dest;
                // Content or file URI of the document chosen in the picker.
                Uri fileUri = resultData.getData();

                if (fileUri != null) {
                    String fileName = getFilename(fileUri);
                    // Only names that end exactly in ".wle" are accepted; the check is
                    // case-sensitive, so "pref.WLE" is rejected, as is a URI whose name resolves
                    // to null.
                    if(fileName == null || !fileName.endsWith(".wle")) {
                        Toast.makeText(this, getString(R.string.failure_import_ext), Toast.LENGTH_LONG).show();
                        Utils.logDebug(getFilename(fileUri));
                        return;
                    }
                } else {
                    Toast.makeText(this, getString(R.string.failure_import), Toast.LENGTH_LONG).show();
                    return;
                }

                try {
                    // The destination is the live default preferences XML, the same path export
                    // reads, so the import replaces its whole content.
                    dest = DocumentFile.fromFile(new File(getFilesDir().getParentFile(),
                            "shared_prefs/net.pelrinia.walkmanlyricsextension_preferences.xml"));

                    inputStream = getContentResolver().openInputStream(fileUri);
                    inputStreamReader = new InputStreamReader(inputStream);
                    br = new BufferedReader(inputStreamReader);
                    // Opening the file URI for writing truncates the current preferences file
                    // before the copied lines go in.
                    outputStream = getContentResolver().openOutputStream(dest.getUri());
                    outputStreamWriter = new OutputStreamWriter(outputStream);
                    bw = new BufferedWriter(outputStreamWriter);

                    String line;
                    while((line = br.readLine()) != null) {
                        bw.write(line);
                        bw.newLine();
                    }

                    Toast.makeText(this, getString(R.string.success_import), Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    // Failure to open or read the chosen document ends here, with the exception
                    // logged and the failure toast shown.
                    Toast.makeText(this, getString(R.string.failure_import), Toast.LENGTH_LONG).show();
                    Utils.logException(e);
                } finally {
                    if(bw != null) {
                        try {
                            bw.close();
                        } catch (IOException e) {
                            Utils.logException(e);
                        }
                    }
                    if(outputStreamWriter != null) {
                        try {
                            outputStreamWriter.close();
                        } catch (IOException e) {
                            Utils.logException(e);
                        }
                    }
                    if(outputStream != null) {
                        try {
                            outputStream.close();
                        } catch (IOException e) {
                            Utils.logException(e);
                        }
                    }
                    if(br != null) {
                        try {
                            br.close();
                        } catch (IOException e) {
                            Utils.logException(e);
                        }
                    }
                    if(inputStreamReader != null) {
                        try {
                            inputStreamReader.close();
                        } catch (IOException e) {
                            Utils.logException(e);
                        }
                    }
                    if(inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                            Utils.logException(e);
                        }
                    }
                }
                // The process keeps the preferences it has read; this mode makes it read the
                // changed file again, so the next save does not write the old values back.
                getSharedPreferences(getPackageName() + "_preferences", MODE_MULTI_PROCESS);
            }
        }
    }

    /**
     * Resolves a display name for a picked document. For file URIs it is the last path segment,
     * and for content URIs it is the DISPLAY_NAME column of the provider's first row. Other
     * schemes, a null cursor or an empty cursor leave the result null, which import reports as a
     * wrong extension.
     */
    public String getFilename(Uri uri) {
        String result = null;
        if (uri == null) return null;

        if ("file".equals(uri.getScheme())) {
            result = new File(uri.getPath()).getName();
        } else if ("content".equals(uri.getScheme())) {
            String[] projection = { OpenableColumns.DISPLAY_NAME };
            // The projection holds only DISPLAY_NAME, which is why the value is read from column
            // 0.
            Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    result = cursor.getString(0);
                }
                cursor.close();
            }
        }

        return result;
    }

    /**
     * 設定ファイルを初期化して現在起動しているActivityを閉じる。
     */
    public void resetPref() {
        // Clear and the later putBoolean go through the same editor with two applies; the first
        // apply removes every key, and the second leaves the reboot flag as the only stored entry.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.clear().apply();
        Toast.makeText(this, getString(R.string.success_reset), Toast.LENGTH_LONG).show();
        // 再起動を促す
        editor.putBoolean(getString(R.string.need_reboot_pref), true);
        editor.apply();
        // NEW_TASK together with CLEAR_TASK clears the existing task, this activity included, so
        // SearchActivity starts as its root.
        Intent intent = new Intent(getApplicationContext(), SearchActivity.class);
        // 既存のActivityは破棄
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /**
     * 出力先フォルダを選択して、フォルダの選択先を<code>onActivityResult()</code>で取得する。
     */
    public void pickExportDir() {
        // The result is a tree URI, which the EXPORT_CODE branch of onActivityResult consumes.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        startActivityForResult(intent, EXPORT_CODE);
    }

    /**
     * インポートするファイルを選択して、ファイルの読み込み先を<code>onActivityResult()</code>で取得する。
     */
    public void pickImportFile() {
        // Any MIME type is allowed here, and the .wle extension is checked after the pick instead.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        startActivityForResult(intent, IMPORT_CODE);
    }

    @Override
    public void onPositiveClicked(int dataId) {
        switch (dataId) {
            case 0:
                resetPref();
                break;
            case 1:
                pickExportDir();
                break;
            case 3:
                pickImportFile();
                break;
        }
    }
}
