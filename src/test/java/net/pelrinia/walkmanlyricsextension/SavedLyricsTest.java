/*
 * Browses lyrics saved as text files under Lyrics on external storage: artist folders in
 * SavedArtistListActivity, their titles in SavedLyricsListActivity and the text in
 * SavedLyricsActivity. setUp grants write permission and writes three files in two artist folders,
 * and each test builds the next screen from the intent the previous list click started. The second
 * test deletes one artist by long press and then everything through the menu, each after a
 * confirmation dialog.
 */
package net.pelrinia.walkmanlyricsextension;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SavedLyricsTest {
    private final File root = new File(Environment.getExternalStorageDirectory(), "Lyrics");

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Granting write permission lets the activities read, change and delete files under root.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Beta is written first, yet the list expects Alpha before Beta, so it is not in creation
        // order.
        write("Beta/Song.txt", "la la");
        write("Alpha/One.txt", "x");
        write("Alpha/Two.txt", "y");
    }

    private void write(String path, String text) throws Exception {
        File f = new File(root, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static List<String> items(Activity a, int id) {
        ListView lv = a.findViewById(id);
        List<String> out = new ArrayList<>();
        // A null adapter gives an empty list, so an emptied screen compares equal to List.of().
        for (int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++) {
            out.add((String) lv.getAdapter().getItem(i));
        }
        return out;
    }

    private static Intent click(Activity a, int id, int pos) {
        ListView lv = a.findViewById(id);
        // No row view is needed; the position doubles as the row id.
        lv.performItemClick(null, pos, pos);
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void browseEditAndSave() throws Exception {
        Activity artists = Robolectric.buildActivity(SavedArtistListActivity.class).setup().get();
        assertEquals(List.of("Alpha", "Beta"), items(artists, R.id.artistlist));

        Intent toTitles = click(artists, R.id.artistlist, 1);
        // The artist folder name travels to the titles screen in ARTIST_DIR.
        assertEquals("Beta", toTitles.getStringExtra("ARTIST_DIR"));
        Activity titles = Robolectric.buildActivity(SavedLyricsListActivity.class, toTitles).setup().get();
        // The title is the file name without its .txt extension.
        assertEquals(List.of("Song"), items(titles, R.id.lyricslist));

        Intent toLyrics = click(titles, R.id.lyricslist, 0);
        Activity lyrics = Robolectric.buildActivity(SavedLyricsActivity.class, toLyrics).setup().get();
        EditText edit = lyrics.findViewById(R.id.lyrics_main_edit);
        assertEquals("la la", edit.getText().toString());
        // The text is read-only until the edit menu item enables it.
        assertFalse(edit.isEnabled());

        shadowOf(lyrics).clickMenuItem(R.id.menu_edit);
        assertTrue(edit.isEnabled());
        edit.setText("new words");
        shadowOf(lyrics).clickMenuItem(R.id.menu_save_lyrics);
        assertFalse(edit.isEnabled());
        // Saving disables the field again and overwrites the file in UTF-8.
        assertEquals("new words", new String(Files.readAllBytes(new File(root, "Beta/Song.txt").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void longPressDeletesArtistAndMenuDeletesAll() {
        Activity artists = Robolectric.buildActivity(SavedArtistListActivity.class).setup().get();
        ListView lv = artists.findViewById(R.id.artistlist);
        // The long-press listener is called directly on row 0, Alpha, and the deletion waits for
        // the delete_saved_artist confirmation.
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, 0, 0);
        TestSupport.confirm(artists, "delete_saved_artist");
        assertFalse(new File(root, "Alpha").exists());
        assertTrue(new File(root, "Beta/Song.txt").exists());
        // The list is refreshed after the deletion, leaving only Beta.
        assertEquals(List.of("Beta"), items(artists, R.id.artistlist));

        shadowOf(artists).clickMenuItem(R.id.menu_delete_all_lyrics);
        // Deleting everything removes the remaining artist folder and empties the list.
        TestSupport.confirm(artists, "delete_all_saved_lyrics");
        assertFalse(new File(root, "Beta").exists());
        assertEquals(List.of(), items(artists, R.id.artistlist));
    }
}
