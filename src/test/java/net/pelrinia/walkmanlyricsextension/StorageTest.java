/*
 * Covers the settings backup and the storage-folder screens. ManagePreferenceActivity exports the
 * preferences file into a picked document tree and imports it back, and DocumentTreeUsageActivity
 * stores picked trees that the settings screen then summarises. A small ContentProvider registered
 * for the external storage authority answers the name query and document creation, and registered
 * ShadowContentResolver streams take the place of real document files. Helpers press a button,
 * accept a confirmation dialog, capture the started picker intent and feed back a result,
 * returning the latest toast text as the outcome.
 */
package net.pelrinia.walkmanlyricsextension;

import static net.pelrinia.walkmanlyricsextension.TestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.*;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {
    private static final Uri TREE = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AMusic");
    private static final Uri DOC = Uri.parse("content://com.android.externalstorage.documents/document/primary%3AMusic%2Fnew");

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * Path of the default SharedPreferences XML: export must copy these bytes, and import must
     * overwrite them.
     */
    private final File prefsFile = new File(app.getFilesDir().getParentFile(),
            "shared_prefs/" + app.getPackageName() + "_preferences.xml");

    /** Stands in for the system's document provider. */
    public static class Documents extends ContentProvider {
        /**
         * Display name from the last call; it is static because Robolectric creates the provider
         * instance itself.
         */
        static String created;

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] columns, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(columns);
            // Answers with one row holding the part of the last path segment after the colon, for
            // example "Music" from primary:Music or "Songs" from 1234-5678:Songs.
            cursor.addRow(new Object[] {uri.getLastPathSegment().replaceAll(".*:", "")});
            return cursor;
        }
        @Override public Bundle call(String method, String arg, Bundle extras) {
            // Records the requested display name and answers every call, whatever its method, with
            // DOC as the new document's URI.
            created = extras.getString(DocumentsContract.Document.COLUMN_DISPLAY_NAME);
            Bundle out = new Bundle();
            out.putParcelable(DocumentsContract.EXTRA_URI, DOC);
            return out;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private void confirm(Activity a, int button, String tag) {
        a.findViewById(button).performClick();
        TestSupport.confirm(a, tag);
    }

    /**
     * Export must request a tree with ACTION_OPEN_DOCUMENT_TREE and import a file with
     * ACTION_GET_CONTENT; the tag chooses both the button and the confirmation dialog.
     */
    private String manage(Activity a, String tag, int result, Uri data) {
        confirm(a, tag.startsWith("export") ? R.id.button_export_preferences : R.id.button_import_preferences, tag);
        Intent request = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(tag.startsWith("export") ? Intent.ACTION_OPEN_DOCUMENT_TREE : Intent.ACTION_GET_CONTENT, request.getAction());
        return pick(a, request, result, data);
    }

    private String pick(Activity a, Intent request, int result, Uri data) {
        // Toasts are reset first, so a null return means this result showed no toast, as the
        // cancelled import expects.
        ShadowToast.reset();
        // A cancelled result carries no data intent.
        shadowOf(a).receiveResult(request, result, result == Activity.RESULT_OK ? new Intent().setData(data) : null);
        waitFor(() -> true);
        return ShadowToast.getTextOfLatestToast();
    }

    private String tree(Activity a, int result, Uri data) {
        a.findViewById(R.id.open_picker).performClick();
        Intent request = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.getAction());
        return pick(a, request, result, data);
    }

    @Test
    public void exportImportReset() throws Exception {
        Activity a = Robolectric.buildActivity(ManagePreferenceActivity.class).setup().get();
        // With nothing stored, export reports that no settings exist. Once a value is stored but
        // no provider answers for the tree, export fails.
        assertEquals("No settings found.", manage(a, "export_directory", Activity.RESULT_OK, TREE));
        sp.edit().putString("theme", "dark").commit();
        assertEquals("Could not export the settings.", manage(a, "export_directory", Activity.RESULT_OK, TREE));

        // Registering the provider and an output stream for DOC lets export succeed. The created
        // name must be "pref", fourteen digits and ".wle", and the stream must match the
        // preferences file byte for byte.
        Robolectric.setupContentProvider(Documents.class, TREE.getAuthority());
        ByteArrayOutputStream exported = new ByteArrayOutputStream();
        shadowOf(app.getContentResolver()).registerOutputStream(DOC, exported);
        assertEquals("Settings exported.", manage(a, "export_directory", Activity.RESULT_OK, TREE));
        assertTrue(Documents.created, Documents.created.matches("pref\\d{14}\\.wle"));
        assertArrayEquals(Files.readAllBytes(prefsFile.toPath()), exported.toByteArray());

        String backup = "<?xml version='1.0' encoding='utf-8' standalone='yes' ?>\n<map>\n"
                + "    <string name=\"theme\">light_red</string>\n</map>\n";
        File txt = new File(app.getCacheDir(), "pref1.txt");
        File wle = new File(app.getCacheDir(), "pref1.wle");
        // The same XML is saved as .txt and as .wle, and only the .wle file is accepted, so the
        // two outcomes differ by file name alone.
        Files.write(txt.toPath(), backup.getBytes(StandardCharsets.UTF_8));
        Files.copy(txt.toPath(), wle.toPath());
        assertEquals("This is not a settings file.", manage(a, "import_file", Activity.RESULT_OK, Uri.fromFile(txt)));
        // Writes to the prefs file URI are routed into the real file. After the import the file
        // equals the backup and the theme reads light_red.
        shadowOf(app.getContentResolver()).registerOutputStream(Uri.fromFile(prefsFile), new FileOutputStream(prefsFile));
        assertEquals("Settings imported.", manage(a, "import_file", Activity.RESULT_OK, Uri.fromFile(wle)));
        assertEquals(backup, new String(Files.readAllBytes(prefsFile.toPath()), StandardCharsets.UTF_8));
        assertEquals("light_red", sp.getString("theme", null));

        // Reset must clear the stored theme, set need_reboot and start SearchActivity.
        confirm(a, R.id.button_reset_preferences, "confirm_reset");
        assertNull(sp.getString("theme", null));
        assertTrue(sp.getBoolean("need_reboot", false));
        assertEquals(SearchActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void importErrors() {
        Activity a = Robolectric.buildActivity(ManagePreferenceActivity.class).setup().get();
        // Cancelling shows no toast. An OK result without data, or pointing at a missing file,
        // fails the import, and a content URI ending in .wle from an unknown authority is refused
        // as not a settings file.
        assertNull(manage(a, "import_file", Activity.RESULT_CANCELED, null));
        assertEquals("Could not import the settings.", manage(a, "import_file", Activity.RESULT_OK, null));
        assertEquals("Could not import the settings.", manage(a, "import_file", Activity.RESULT_OK,
                Uri.fromFile(new File(app.getCacheDir(), "gone.wle"))));
        assertEquals("This is not a settings file.", manage(a, "import_file", Activity.RESULT_OK,
                Uri.parse("content://nameless/pref.wle")));
    }

    @SuppressWarnings("unchecked")
    private Activity fromSettings(String key) throws Exception {
        SettingsActivity s = SettingsTest.openSettings().get();
        Preference p = SettingsTest.fragment(s).findPreference(key);
        assertTrue(p.isEnabled());
        p.getOnPreferenceClickListener().onPreferenceClick(p);
        Intent intent = shadowOf(s).getNextStartedActivity();
        return Robolectric.buildActivity((Class<Activity>) Class.forName(intent.getComponent().getClassName()),
                intent).setup().get();
    }

    @Test
    public void pickedTreesAreShownInSettings() throws Exception {
        // The provider must be registered before picking so the tree's name can be queried.
        Robolectric.setupContentProvider(Documents.class, TREE.getAuthority());
        Uri sd = Uri.parse("content://com.android.externalstorage.documents/tree/1234-5678%3ASongs");
        tree(Robolectric.buildActivity(DocumentTreeUsageActivity.class).setup().get(), Activity.RESULT_OK, TREE);
        assertEquals(TREE.toString(), sp.getString("external_storage_uri", null));
        assertEquals("Music", sp.getString("external_storage_name", null));

        // only_tag enables the external-storage entry. A cancelled pick keeps the old name, and a
        // new tree replaces both the URI and the name.
        sp.edit().putString("save_location", "only_tag").commit();
        Activity a = fromSettings("document_tree_external_storage");
        tree(a, Activity.RESULT_CANCELED, null);
        assertEquals("Music", sp.getString("external_storage_name", null));
        tree(a, Activity.RESULT_OK, sd);
        assertEquals(sd.toString(), sp.getString("external_storage_uri", null));
        assertEquals("Songs", sp.getString("external_storage_name", null));

        sp.edit().putString("save_location", "only_database").commit();
        a = fromSettings("document_tree_lyrics_location");
        // In only_database mode the lyrics-location entry is enabled, and choosing a tree shows a
        // confirmation toast and stores its URI and name.
        assertEquals("Lyrics location changed.", tree(a, Activity.RESULT_OK, TREE));
        assertEquals(TREE.toString(), sp.getString("lyrics_location_uri", null));
        assertEquals("Music", sp.getString("lyrics_location_name", null));
        // TREE was picked twice and sd once, and the count must be two, one per distinct tree.
        assertEquals(2, app.getContentResolver().getPersistedUriPermissions().size());

        PreferenceFragment f = SettingsTest.fragment(SettingsTest.openSettings().get());
        // Each summary shows the stored tree name after its prefix.
        assertEquals("Storage: Songs", f.findPreference("document_tree_external_storage").getSummary());
        assertEquals("Folder: Music", f.findPreference("document_tree_lyrics_location").getSummary());

        // The default button on the lyrics-location screen removes both keys, and a newly opened
        // settings screen shows "Default" again.
        a.findViewById(R.id.button_default_save_location).performClick();
        assertFalse(sp.contains("lyrics_location_uri"));
        assertFalse(sp.contains("lyrics_location_name"));
        f = SettingsTest.fragment(SettingsTest.openSettings().get());
        assertEquals("Default", f.findPreference("document_tree_lyrics_location").getSummary());
    }
}
