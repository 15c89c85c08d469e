/*
 * Drives the manual lyrics search screen end to end: the launcher intent opens
 * SearchDummyActivity, which is used as a SearchActivity, the helpers type an artist and title and
 * press search, and the tests follow the started intents to MainActivity and back.
 * LyricsSites.start runs once before any test in the class. A freshly created LyricsCandidate is
 * expected to see the entries the last search produced, so the tests compare the intent extras
 * against new instances. Preferences committed in one test feed MainActivity's setup in that test.
 */
package net.pelrinia.walkmanlyricsextension;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import lyricsites.LyricsSites;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    @BeforeClass
    public static void startLyricsSites() {
        LyricsSites.start();
    }

    /**
     * Asserts that the package's launcher entry is SearchDummyActivity before building it with
     * that exact intent, so a change of launcher activity breaks these tests first.
     */
    private static SearchActivity launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SearchDummyActivity.class.getName(), launcher.getComponent().getClassName());
        return Robolectric.buildActivity(SearchDummyActivity.class, launcher).setup().get();
    }

    private static void search(SearchActivity activity, String artist, String title) {
        ((TextView) activity.findViewById(R.id.artistInputText)).setText(artist);
        ((TextView) activity.findViewById(R.id.titleInputText)).setText(title);
        activity.findViewById(R.id.searchButton).performClick();
    }

    @Test
    public void aSearchListsCandidatesAndATapOpensTheLyricsScreenWithOne() {
        SearchActivity activity = launch();
        ListView results = activity.findViewById(R.id.searchResultList);

        search(activity, "Kite Harbor", "Paper Lanterns");
        // Candidates may arrive after the click returns, so the test waits until the list is
        // non-empty, then idles the main looper for two seconds of virtual time so the posted
        // update reaches the ListView.
        TestSupport.waitFor(() -> new LyricsCandidate().getListSize() > 0);
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(results.getCount() > 0);
        shadowOf(results).performItemClick(0);

        // Tapping row 0 must start MainActivity carrying that candidate's address, database number
        // and the typed title, and must finish the search screen.
        Intent lyricsScreen = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), lyricsScreen.getComponent().getClassName());
        assertEquals(new LyricsCandidate().getAddress(0), lyricsScreen.getStringExtra(Utils.INTENT_CANDIDATE_ADDRESS));
        assertEquals(new LyricsCandidate().getDatabaseNumber(0), lyricsScreen.getStringExtra(Utils.INTENT_CANDIDATE_DATABASE));
        assertEquals("Paper Lanterns", lyricsScreen.getStringExtra(Utils.INTENT_TITLE));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aCandidateListedByTheLyricsScreenKeepsItsTrack() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // These values must be committed before MainActivity is built, since the test then waits
        // for its info text to end in "[English 1]".
        prefs.edit().putString(Utils.NOW_PLAYING_ARTIST, "Kite Harbor").putString(Utils.NOW_PLAYING_TITLE, "Paper Lanterns")
                .putString("lyrics_database_2", "nothing").putString("lyrics_database_3", "nothing").commit();
        MainActivity lyrics = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.waitFor(() -> info(lyrics).endsWith("[English 1]"));
        lyrics.onOptionsItemSelected(new RoboMenuItem(R.id.menu_search_lyrics));
        // The search screen is built from the intent MainActivity started rather than from the
        // launcher, so row 0 can be tapped without typing a search first.
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class, shadowOf(lyrics).getNextStartedActivity()).setup().get();

        shadowOf((ListView) activity.findViewById(R.id.searchResultList)).performItemClick(0);
        MainActivity chosen = Robolectric.buildActivity(MainActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();

        TestSupport.waitFor(() -> info(chosen).endsWith("[English 1]"));
        // Picking the candidate must keep the seeded artist and title at the top of the info text
        // and leave the stored now-playing title unchanged.
        assertTrue(info(chosen).startsWith("Kite Harbor\nPaper Lanterns\n"));
        assertEquals("Paper Lanterns", prefs.getString(Utils.NOW_PLAYING_TITLE, null));
    }

    private static String info(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.main_info)).getText().toString();
    }

    @Test
    public void anEmptyTitleCancelsTheSearch() {
        SearchActivity activity = launch();

        // An empty title is enough to cancel even with an artist filled in; the latest toast must
        // be the cancel message.
        search(activity, "Kite Harbor", "");

        assertEquals(activity.getString(R.string.cancel_manual_search), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backReturnsToTheLyricsScreenOnlyWhenItOpenedTheSearch() {
        Application app = RuntimeEnvironment.getApplication();
        // The INTENT_FIRST_ACTIVITY extra set to "MainActivity" marks a search opened from the
        // lyrics screen, and back then starts MainActivity; a search opened from the launcher
        // starts nothing and just finishes.
        Intent fromLyrics = new Intent(app, SearchActivity.class).putExtra(Utils.INTENT_FIRST_ACTIVITY, "MainActivity");
        SearchActivity opened = Robolectric.buildActivity(SearchActivity.class, fromLyrics).setup().get();
        opened.onBackPressed();
        assertEquals(MainActivity.class.getName(), shadowOf(opened).getNextStartedActivity().getComponent().getClassName());

        SearchActivity launched = launch();
        launched.onBackPressed();
        assertNull(shadowOf(launched).getNextStartedActivity());
        assertTrue(launched.isFinishing());
    }
}
