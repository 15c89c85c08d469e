/*
 * Runs each lyrics source alone against the served pages from LyricsSites. The fetch helper writes
 * the source choice to preferences and builds a MusicInfo over two bare TextViews. It optionally
 * searches by artist and title, checks the shown lyrics, the bracketed source label and the first
 * candidate, and then loads that candidate or a given address in URL mode. The remaining tests
 * cover matching the listed title, keeping candidates across reloads, searching by title when the
 * artist does not match, and the no-lyrics message.
 */
package net.pelrinia.walkmanlyricsextension;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import java.time.Duration;

import lyricsites.LyricsSites;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Each lyrics source against the stand-in sites of stubs/lyricsites (issue 7).
 */
@RunWith(RobolectricTestRunner.class)
public class LyricsSitesTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    /**
     * These views are never attached to a window; MusicInfo writes the label and lyrics into them,
     * and the checks read them back.
     */
    private final TextView info = new TextView(context);
    private final TextView lyrics = new TextView(context);

    @BeforeClass
    public static void startSites() {
        LyricsSites.start();
    }

    /**
     * Chooses only the given source and, given an artist, searches (unless an address is given)
     * and checks the shown lyrics, label and first candidate, then loads that candidate or the
     * address in URL mode over lyrics already shown. Mojim's task leaves a space at each line
     * end, hence the replace.
     */
    private MusicInfo fetch(int source, String label, String artist, String title, String address) {
        // Only the first source slot is set; the other two are set to nothing, so results can come
        // from this source alone.
        prefs.edit().putString(context.getString(R.string.lyrics_database_1_pref), context.getString(source))
                .putString(context.getString(R.string.lyrics_database_2_pref), context.getString(R.string.nothing_val))
                .putString(context.getString(R.string.lyrics_database_3_pref), context.getString(R.string.nothing_val))
                .commit();
        MusicInfo musicInfo = new MusicInfo(context, prefs, null, null, info, lyrics, null);
        // Passing no artist returns a configured MusicInfo without fetching, for tests that drive
        // it themselves.
        if (artist == null) {
            return musicInfo;
        }
        String want = LyricsSites.lyrics(artist, title);
        if (address == null) {
            musicInfo.getLyricsFromWeb(artist, title);
            TestSupport.waitFor(() -> lyrics.getText().toString().replace(" \n", "\n").equals(want));
            // The source label must close the info text, on its own line in square brackets.
            assertTrue(info.getText().toString().endsWith("\n[" + label + "]"));
            // A new LyricsCandidate sees the search's results, so the candidate list is shared
            // state rather than held per instance.
            LyricsCandidate candidates = new LyricsCandidate();
            assertEquals(context.getString(source), candidates.getDatabaseNumber(0));
            assertTrue(candidates.getDescription(0).contains(title));
            address = candidates.getAddress(0);
            // Clearing the info text makes the label check after the URL load prove that this load
            // wrote it.
            info.setText("");
        }
        // Pre-filled text shows that the URL load replaces lyrics already on screen.
        lyrics.setText("Lyrics that another source found first");
        musicInfo.getLyricsFromDatabaseUrl(context.getString(source), address);
        TestSupport.waitFor(() -> lyrics.getText().toString().replace(" \n", "\n").equals(want));
        assertTrue(info.getText().toString().endsWith("\n[" + label + "]"));
        return musicInfo;
    }

    @Test
    public void azlyrics() {
        fetch(R.string.english_1_val, "English 1", "Kite Harbor", "Paper Lanterns", null);
    }

    @Test
    public void lyricscom() {
        fetch(R.string.english_2_val, "English 2", "The Velvet Pines", "Copper Road", null);
    }

    /** The artist page lists "Tin Bells" before "Tin Bells Again". */
    @Test
    public void lyricscomTakesTheListedTitle() {
        fetch(R.string.english_2_val, "English 2", "Orla Quay", "Tin Bells", null);
        lyrics.setText("");
        // The "[Live]" suffix must not stop the match: the lyrics expected are those of the plain
        // title, which the artist page lists before the longer one.
        fetch(R.string.english_2_val, null, null, null, null).getLyricsFromWeb("Orla Quay", "Tin Bells [Live]");
        TestSupport.waitFor(() -> lyrics.getText().toString().equals(LyricsSites.lyrics("Orla Quay", "Tin Bells")));
    }

    @Test
    public void lyricsfreak() {
        fetch(R.string.english_3_val, "English 3", "Marlow Finch", "Static Summer", null);
    }

    @Test
    public void musixmatch() {
        fetch(R.string.comprehensive_1_val, "Comprehensive", "Juniper Vale", "Glass Orchard", null);
    }

    @Test
    public void jlyric() {
        fetch(R.string.japanese_1_val, "日本語1", "星野あかり", "夜明けの灯台", null);
    }

    @Test
    public void petitlyrics() {
        fetch(R.string.japanese_2_val, "日本語2", "青葉ソラ", "風のしおり", null);
    }

    @Test
    public void mojim() {
        fetch(R.string.chinese_1_val, "中文1", "林夏宇", "紙飛機的夏天", null);
    }

    @Test
    public void liriklaguindonesia() {
        fetch(R.string.indonesian_1_val, "Bahasa Indonesia", "Senja Biru", "Pelangi Di Pelabuhan", null);
    }

    @Test
    public void lyricsmint() {
        fetch(R.string.indian_1_val, "Indian 1", "Aarav Malhotra", "Chandni Raat Mein", null);
    }

    @Test
    public void megalyrics() {
        fetch(R.string.russian_1_val, "Русский", "Северный Ветер", "Тихая гавань", null);
    }

    @Test
    public void songteksten() {
        fetch(R.string.dutch_1_val, "Nederlands", "De Wolkenjagers", "Fietsen Door De Regen", null);
    }

    @Test
    public void testimania() {
        fetch(R.string.italian_1_val, "Italiano", "Lucia Moretti", "Luna Sul Porto", null);
    }

    @Test
    public void vagalume() {
        fetch(R.string.portuguese_1_val, "Português", "Marina Tavares", "Varanda Azul", null);
    }

    @Test
    public void lyricscokrUrl() {
        fetch(R.string.korean_1_val, "한국", "하늘정원", "별빛 편지", "http://www.lyrics.co.kr/?p=byeolbit-pyeonji");
    }

    @Test
    public void lyricstedUrl() {
        fetch(R.string.indian_2_val, "Indian 2", "Kavya Sen", "Baarish Ki Dhun",
                "http://www.lyricsted.com/song-lyrics-baarish-ki-dhun/");
    }

    @Test
    public void musicaUrl() {
        MusicInfo musicInfo = fetch(R.string.spanish_1_val, "Español", "Los Faroles Del Sur", "Camino De Sal",
                "http://www.musica.com/letras.asp?letra=camino-de-sal");
        LyricGetFromMusica search = new LyricGetFromMusica(musicInfo, "Los Faroles Del Sur", "Camino De Sal");
        // Feeds a results page with no hits through the inner JavaScript interface, after which
        // the background step must return null.
        search.new DemoJavaScriptInterface().showHTML("<div class=\"gsc-results\">No results for this search</div>");
        assertNull(search.doInBackground());
    }

    @Test
    public void candidatesOutliveAnotherLoadOfTheirTrack() {
        MusicInfo musicInfo = fetch(R.string.english_1_val, null, null, null, null);
        // Loading two other tracks first checks that candidates are tied to the track now loaded.
        musicInfo.refreshLyricsService(null, "Marlow Finch", "Static Summer", null);
        musicInfo.refreshLyricsService(null, "Kite Harbor", "Paper Lanterns", null);
        musicInfo.getLyricsFromWeb("Kite Harbor", "Paper Lanterns");
        TestSupport.waitFor(() -> lyrics.getText().toString().equals(LyricsSites.lyrics("Kite Harbor", "Paper Lanterns")));
        // Reloading the same track after a web search must keep its single candidate rather than
        // clear it.
        musicInfo.refreshLyricsService(null, "Kite Harbor", "Paper Lanterns", null);
        assertEquals(1, new LyricsCandidate().getListSize());
    }

    @Test
    public void artistNotMatchingSearchesTitleAlone() {
        // When the artist matches nothing, a title-only search still finds a candidate, but no
        // lyrics are put on screen.
        fetch(R.string.english_1_val, null, null, null, null).getLyricsFromWeb("Nobody Known", "Paper Lanterns");
        LyricsCandidate candidates = new LyricsCandidate();
        TestSupport.waitFor(() -> candidates.getListSize() > 0);
        assertEquals("Paper Lanterns by Kite Harbor", candidates.getDescription(0));
        assertEquals("", lyrics.getText().toString());
    }

    @Test
    public void unknownSongLeavesNoLyricsMessage() throws InterruptedException {
        fetch(R.string.english_1_val, null, null, null, null).setLyrics(null, "Nobody Known", "No Such Song", null, true);
        // The real sleep lets background searches finish; the looper idle then delivers their
        // posted results, including delayed ones.
        Thread.sleep(5000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(context.getString(R.string.no_lyrics), lyrics.getText().toString());
        assertEquals(0, new LyricsCandidate().getListSize());
    }
}
