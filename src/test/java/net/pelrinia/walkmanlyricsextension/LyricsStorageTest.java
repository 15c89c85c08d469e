/*
 * Covers how lyrics are stored and removed: in an audio file's tag, in the lyrics database files
 * under external storage, or both. Which of these is used follows the save-location preference,
 * with fallbacks and error dialogs for files that cannot be tagged. It also covers the editing
 * screen's save, remove and web-search buttons, SaveLyricsTagTask writing through a DocumentFile,
 * the query-cleaning rules of getAccurateQuery, and the file-name rules of toFileName.
 */
package net.pelrinia.walkmanlyricsextension;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.provider.DocumentFile;
import android.webkit.WebView;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LyricsStorageTest {
    private Application app;
    private SharedPreferences pref;
    private File ext;

    @Before
    public void setUp() {
        // Silences the tag library's logging so that reading broken files does not flood the
        // output.
        Logger.getLogger("org.jaudiotagger").setLevel(Level.OFF);
        app = RuntimeEnvironment.getApplication();
        pref = PreferenceManager.getDefaultSharedPreferences(app);
        ext = Environment.getExternalStorageDirectory();
    }

    private void location(String value) {
        pref.edit().putString(app.getString(R.string.save_location_pref), value).commit();
    }

    private static String tagLyrics(File f) throws Exception {
        Tag tag = AudioFileIO.read(f).getTag();
        // A file with no tag reads as "", the same as one whose lyrics field is empty.
        return tag == null ? "" : tag.getFirst(FieldKey.LYRICS);
    }

    private File lyricsFile(String artist, String title) {
        // Database entries live at Lyrics/<artist>/<title>.txt under external storage, with names
        // already cleaned by toFileName.
        return new File(ext, "Lyrics/" + artist + "/" + title + ".txt");
    }

    @Test
    public void editSavesAndDeletesTagThenSearchesGoogle() throws Exception {
        location("priority_tag");
        File mp3 = TestSupport.mp3(new File(ext, "Music/song.mp3"));
        Intent in = new Intent(app, EditLyricsActivity.class)
                .putExtra("intent_path", mp3.getPath())
                .putExtra("intent_trackartist", "Artist")
                .putExtra("intent_artist", "Artist, Guest")
                .putExtra("intent_title", "Song (Live)")
                .putExtra("intent_lyrics", "old");
        Activity edit = Robolectric.buildActivity(EditLyricsActivity.class, in).setup().get();
        EditText text = edit.findViewById(R.id.lyrics_in_edit);
        assertEquals("old", text.getText().toString());

        text.setText("sung words");
        edit.findViewById(R.id.save_lyrics).performClick();
        // Saving and removing each take effect only after their confirmation dialog is accepted.
        TestSupport.confirm(edit, "save_lyrics");
        assertEquals("sung words", tagLyrics(mp3));

        edit.findViewById(R.id.remove_lyrics).performClick();
        TestSupport.confirm(edit, "remove_lyrics");
        assertEquals("", tagLyrics(mp3));
        // Removing clears the edit field as well as the tag.
        assertEquals("", text.getText().toString());

        edit.findViewById(R.id.edit_to_google).performClick();
        Intent toGoogle = shadowOf(edit).getNextStartedActivity();
        Activity google = Robolectric.buildActivity(GoogleSearchActivity.class, toGoogle).setup().get();
        WebView web = google.findViewById(R.id.webView);
        // The query keeps only "Artist" and drops "(Live)" from the title, each phrase in quotes.
        assertEquals("https://www.google.com/search?q=lyrics+\"Artist\"+\"Song\"", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void saveLocationsAndRemoval() throws Exception {
        File mp3 = TestSupport.mp3(new File(ext, "Music/a.mp3"));
        String mark = app.getString(R.string.no_lyrics_mark);

        location("only_database");
        // only_database saves even the no-lyrics mark to the database and leaves the tag alone.
        // The "/" in "AC/DC" and the "?" in "T?" become "_" in the path.
        Utils.saveLyricsTag(app, null, mp3, "AC/DC", "T?", mark);
        assertEquals(mark, Utils.readInDatabase(app, pref, "AC/DC", "T?"));
        assertTrue(lyricsFile("AC_DC", "T_").exists());
        assertEquals(app.getString(R.string.marked_nolyrics), ShadowToast.getTextOfLatestToast());
        assertEquals("", tagLyrics(mp3));

        location("only_tag");
        Utils.saveLyricsTag(app, null, mp3, "A", "T", "in tag");
        assertEquals("in tag", tagLyrics(mp3));
        // only_tag writes nothing to the database.
        assertNull(Utils.readInDatabase(app, pref, "A", "T"));

        location("priority_tag");
        File notAudio = new File(ext, "Music/b.mp3");
        Files.write(notAudio.toPath(), new byte[]{1, 2, 3});
        // Under priority_tag, a file that cannot be tagged and no storage tree set leads to a
        // toast and no database entry.
        Utils.saveLyricsTag(app, null, notAudio, "A", "B", "in file");
        assertEquals(app.getString(R.string.storage_permission_lollipop), ShadowToast.getTextOfLatestToast());
        assertNull(Utils.readInDatabase(app, pref, "A", "B"));
        pref.edit().putString(app.getString(R.string.external_storage_uri_pref), "content://com.android.externalstorage.documents/tree/primary%3A").commit();
        // Once a tree URI is stored, a null file still saves the lyrics to the database.
        Utils.saveLyricsTag(app, null, null, "A", "B", "in file");
        assertEquals("in file", Utils.readInDatabase(app, pref, "A", "B"));

        // Empty lyrics delete the database file and clear the tag.
        Utils.saveLyricsTag(app, null, mp3, "A", "B", "");
        assertFalse(lyricsFile("A", "B").exists());
        assertEquals("", tagLyrics(mp3));

        // In this mode nothing is written, to either the tag or the database.
        pref.edit().putBoolean(app.getString(R.string.storage_permission_unnecessary_mode_pref), true).commit();
        Utils.saveLyricsTag(app, null, mp3, "A", "D", "nothing");
        assertEquals("", tagLyrics(mp3));
        assertNull(Utils.readInDatabase(app, pref, "A", "D"));
    }

    @Test
    public void onlyTagReportsFilesItCannotTag() throws Exception {
        location("only_tag");
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        File notAudio = new File(ext, "Music/b.mp3");
        File wav = new File(ext, "Music/c.wav");
        notAudio.getParentFile().mkdirs();
        Files.write(notAudio.toPath(), new byte[]{1, 2, 3});
        Files.write(wav.toPath(), new byte[]{1, 2, 3});
        // Each case gives a file, the fragment tag of the error dialog it must show, and the
        // ending that dialog's title must have.
        Object[][] cases = {{new File(ext, "Music/none.mp3"), "file_notfound", "5173"},
                {wav, "undealable_tag", "5161"}, {notAudio, "unknown", "5111"}};
        for (Object[] c : cases) {
            Utils.saveLyricsTag(host, host.getFragmentManager(), (File) c[0], "A", "T", "x");
            shadowOf(Looper.getMainLooper()).idle();
            DialogFragment d = (DialogFragment) host.getFragmentManager().findFragmentByTag((String) c[1]);
            assertTrue(d.getDialog().isShowing());
            assertTrue(d.getArguments().getString("title").endsWith((String) c[2]));
        }
        // None of the failures falls back to the database under only_tag.
        assertNull(Utils.readInDatabase(app, pref, "A", "T"));
    }

    @Test
    public void saveLyricsTagTaskWritesThroughDocumentAndFallsBack() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        File mp3 = TestSupport.mp3(new File(ext, "Music/t.mp3"));
        DocumentFile dir = DocumentFile.fromFile(mp3.getParentFile());

        // Writes through the file's own parent directory as a DocumentFile, and success ends with
        // the success_saved toast.
        new SaveLyricsTagTask(host, mp3, dir, host.getFragmentManager()).execute("A", "T", "tagged");
        TestSupport.waitFor(() -> app.getString(R.string.success_saved).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("tagged", tagLyrics(mp3));

        location("priority_tag");
        File notAudio = new File(ext, "Music/x.mp3");
        Files.write(notAudio.toPath(), new byte[]{1, 2, 3});
        new SaveLyricsTagTask(host, notAudio, dir, host.getFragmentManager()).execute("A", "X", "text");
        // A second toast marks the fallback; under priority_tag the text then lands in the
        // database.
        TestSupport.waitFor(() -> ShadowToast.shownToastCount() == 2);
        assertEquals("text", Utils.readInDatabase(app, pref, "A", "X"));

        // A DocumentFile for the storage root rather than the file's folder makes the write fail:
        // the toast must end with the given code and the earlier tag must survive.
        new SaveLyricsTagTask(host, mp3, DocumentFile.fromFile(ext), host.getFragmentManager()).execute("A", "T", "lost");
        TestSupport.waitFor(() -> ShadowToast.shownToastCount() == 3);
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("5212"));
        assertEquals("tagged", tagLyrics(mp3));
    }

    @Test
    public void accurateQueryRulesAndFileNames() {
        // By default parentheses, dash-wrapped parts and feat./ft. credits are dropped, full-width
        // parentheses included.
        assertEquals("Song", Utils.getAccurateQuery(app, pref, "Song (Live) -Remix- feat. B", false));
        assertEquals("Song", Utils.getAccurateQuery(app, pref, "Song\uff08x\uff09 ft. B", false));
        // In artist mode only the part before the first separator is kept; in title mode commas
        // stay.
        assertEquals("A", Utils.getAccurateQuery(app, pref, "A; B, C / D", true));
        assertEquals("A, B", Utils.getAccurateQuery(app, pref, "A, B", false));
        assertNull(Utils.getAccurateQuery(app, pref, null, true));

        // These preferences turn on removal of track numbers, extensions and brackets while
        // keeping parentheses.
        pref.edit().putBoolean("remove_tracknumber", true).putBoolean("remove_extension", true)
                .putBoolean("remove_brackets", true).putBoolean("remove_parenthesis", false).commit();
        assertEquals("Song", Utils.getAccurateQuery(app, pref, "01. Song.flac", false));
        assertEquals("Song", Utils.getAccurateQuery(app, pref, "3_Song [Demo]", false));
        assertEquals("Song", Utils.getAccurateQuery(app, pref, "1-02 Song", false));
        assertEquals("Song (x)", Utils.getAccurateQuery(app, pref, "Song (x)", false));
        // Artist mode ignores the track-number and extension rules.
        assertEquals("01. A.B", Utils.getAccurateQuery(app, pref, "01. A.B", true));

        pref.edit().putBoolean("remove_characters", true).commit();
        // remove_characters turns "-" and "_" into spaces and drops "#", "?" and "&".
        assertEquals("a b c", Utils.getAccurateQuery(app, pref, "a-b_c#?&", false));

        assertEquals("unknown", Utils.toFileName(null));
        // Each character reserved in file names becomes "_", and null becomes "unknown".
        assertEquals("a_b_c_d_e_f_g_h_i_j", Utils.toFileName("a<b>c:d*e?f\"g/h\\i|j"));
    }
}
