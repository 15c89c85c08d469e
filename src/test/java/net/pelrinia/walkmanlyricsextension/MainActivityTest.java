/*
 * Runs MainActivity under Robolectric through each place its lyrics can come from: the app's
 * database, an .lrc file beside the audio, a web search through LyricsSites, a chosen candidate,
 * and the playing, stopped and refresh broadcasts. Before each activity is built with setup(), the
 * test seeds the default SharedPreferences with the now-playing keys and a single English 1 lyrics
 * database, so the activity reads them during startup. Broadcasts and background searches only
 * land once the main looper is idled or TestSupport.waitFor has polled, so every assertion follows
 * one of those.
 */
package net.pelrinia.walkmanlyricsextension;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.provider.DocumentFile;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.time.Duration;

import lyricsites.LyricsSites;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The two lines check that the newline between them survives storage and display, since every
     * assertion compares the whole text for equality.
     */
    private static final String LYRICS = "First line of the song\nSecond line of the song";
    /**
     * This is the exact text the English 1 web search is expected to yield for Kite Harbor and
     * Paper Lanterns, compared character for character, so even a changed line break fails the web
     * tests.
     */
    private static final String PAPER_LANTERNS = "We folded paper lanterns by the quiet harbor wall\n"
            + "Every one was carrying a wish we were too shy to call\n"
            + "The tide came slowly in and lifted them away\n"
            + "We counted all the lights until the break of day";

    private Application app;
    private SharedPreferences prefs;

    @BeforeClass
    public static void startLyricsSites() {
        // Starts once for the whole class, before any activity exists, because the web-search and
        // candidate tests query LyricsSites.
        LyricsSites.start();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // An empty listener list means the secure settings grant notification access to nothing at
        // the start of each test.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners", "");
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Only the first database slot is filled (English 1, the rest nothing_val), so a web
        // search uses one source and the info line ends with "[English 1]"; commit() writes
        // synchronously, so the values are in place before the activity reads them.
        prefs.edit().putString(app.getString(R.string.lyrics_database_1_pref), app.getString(R.string.english_1_val))
                .putString(app.getString(R.string.lyrics_database_2_pref), app.getString(R.string.nothing_val))
                .putString(app.getString(R.string.lyrics_database_3_pref), app.getString(R.string.nothing_val))
                .commit();
    }

    /**
     * Writes the three keys the activity reads at start; the tests pass a null uri when there is
     * no audio file to look beside, so lyrics must come from the database or the web.
     */
    private void nowPlaying(String uri, String artist, String title) {
        prefs.edit().putString(Utils.NOW_PLAYING_URI, uri).putString(Utils.NOW_PLAYING_ARTIST, artist)
                .putString(Utils.NOW_PLAYING_TITLE, title).commit();
    }

    /**
     * setup() takes the activity through create, start and resume, so the layout and the first
     * lyrics lookup exist when this returns.
     */
    private ActivityController<MainActivity> start(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /**
     * Looks the view up on every call, so a check after a broadcast or refresh sees the current
     * text.
     */
    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * A fixed 240000 ms (four minutes) duration gives the scrolling test a known track length.
     */
    private void broadcast(String action, String artist, String title) {
        Intent intent = new Intent(action);
        intent.putExtra(Utils.BC_TAG_ARTIST, artist);
        intent.putExtra(Utils.BC_TAG_TITLE, title);
        intent.putExtra(Utils.BC_TAG_DURATION, 240000L);
        app.sendBroadcast(intent);
        // Idling the main looper delivers the broadcast to registered receivers before this
        // returns, so callers can assert at once.
        shadowOf(app.getMainLooper()).idle();
    }

    @Test
    public void showsTheLyricsFileOfTheNowPlayingTrack() {
        // The lyrics exist only in the database, so the info line must end with the only-database
        // marker.
        Utils.saveInDatabase(app, prefs, "Some Artist", "Some Title", LYRICS);
        nowPlaying(null, "Some Artist", "Some Title");

        MainActivity activity = start(null).get();

        assertEquals(LYRICS, text(activity, R.id.main_lyrics));
        // The info view is artist, title and the save location in brackets, one per line.
        assertEquals("Some Artist\nSome Title\n[" + app.getString(R.string.save_location_only_database) + "]", text(activity, R.id.main_info));
    }

    @Test
    public void showsTheLrcFileBesideTheAudioFileWithoutTimeStamps() throws IOException {
        // The .lrc file must share the audio file's base name, song, and sit in the same folder.
        File audio = TestSupport.mp3(new File(Environment.getExternalStorageDirectory(), "Music/song.mp3"));
        try (FileWriter lrc = new FileWriter(new File(audio.getParentFile(), "song.lrc"))) {
            // Two time-stamped lines; the expected view drops each [mm:ss.xx] tag but keeps every
            // newline, including the last one.
            lrc.write("[00:01.00]Morning comes over the hill\n[00:05.50]And the river sings along\n");
        }
        nowPlaying(Uri.fromFile(audio).toString(), "Lrc Artist", "Lrc Title");

        MainActivity activity = start(null).get();

        assertEquals("Morning comes over the hill\nAnd the river sings along\n", text(activity, R.id.main_lyrics));
        // Only the bracketed location is checked here, the lrc-file label.
        assertTrue(text(activity, R.id.main_info).endsWith("[" + app.getString(R.string.location_lrc_file) + "]"));
    }

    @Test
    public void searchesTheWebWhenNoLyricsAreStored() {
        // Nothing is stored for this track, so the text can only arrive from the background web
        // search, which waitFor polls for.
        nowPlaying(null, "Kite Harbor", "Paper Lanterns");

        final MainActivity activity = start(null).get();

        TestSupport.waitFor(() -> PAPER_LANTERNS.equals(text(activity, R.id.main_lyrics)));
        assertEquals("Kite Harbor\nPaper Lanterns\n[English 1]", text(activity, R.id.main_info));
        // A successful web result is also saved in the database under the same artist and title.
        assertEquals(PAPER_LANTERNS, Utils.readInDatabase(app, prefs, "Kite Harbor", "Paper Lanterns"));
    }

    @Test
    public void aTitleCleanedForTheSearchShowsWhatIsFoundOrTheNoLyricsMessage() {
        // The featured artist and the (Live) suffix must both be dropped before the search,
        // because the view is expected to hold LyricsSites' result for the bare pair.
        nowPlaying(null, "The Velvet Pines feat. Ada Quill", "Copper Road (Live)");
        MainActivity found = start(null).get();
        TestSupport.waitFor(() -> LyricsSites.lyrics("The Velvet Pines", "Copper Road").equals(text(found, R.id.main_lyrics)));

        nowPlaying(null, "Nobody Known", "No Such Song (Live)");
        MainActivity notFound = start(null).get();
        // The failing search gets ten seconds of looper time, after which the view shows the
        // no_lyrics string instead of staying blank.
        shadowOf(app.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(app.getString(R.string.no_lyrics), text(notFound, R.id.main_lyrics));
    }

    @Test
    public void aPlayingBroadcastForAnotherTrackSwitchesTheScreen() {
        // Both tracks are stored, so the broadcast must replace the first track's lyrics on the
        // screen without restarting the activity.
        Utils.saveInDatabase(app, prefs, "Next Artist", "Next Title", LYRICS);
        Utils.saveInDatabase(app, prefs, "Some Artist", "Some Title", "Lyrics of the first track here");
        nowPlaying(null, "Some Artist", "Some Title");
        MainActivity activity = start(null).get();

        broadcast(Utils.BC_PLAYING, "Next Artist", "Next Title");

        assertEquals(LYRICS, text(activity, R.id.main_lyrics));
        assertTrue(text(activity, R.id.main_info).startsWith("Next Artist\nNext Title"));
    }

    @Test
    public void aStoppedBroadcastWritesTheQueuedEntry() throws Exception {
        File audio = TestSupport.mp3(new File(Environment.getExternalStorageDirectory(), "Music/queued.mp3"));
        // The queued entry holds the mp3, its folder as a DocumentFile and the lyrics; the stopped
        // broadcast is what makes the activity write them.
        LyricsInQueue.addInQueue(audio, DocumentFile.fromFile(audio.getParentFile()), "Some Artist", "Some Title", LYRICS);
        MainActivity activity = start(null).get();

        broadcast(Utils.BC_STOPPED, "Some Artist", "Some Title");

        // Waits until the queue is empty and the latest toast is success_saved, since the write
        // happens off the test thread.
        TestSupport.waitFor(() -> LyricsInQueue.getFile() == null && app.getString(R.string.success_saved).equals(
                org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        // Reads the tag back with jaudiotagger to prove the lyrics went into the file itself.
        assertEquals(LYRICS, AudioFileIO.read(audio).getTag().getFirst(FieldKey.LYRICS));
        activity.finish();
    }

    @Test
    public void aRefreshBroadcastReloadsTheStoredLyrics() {
        Utils.saveInDatabase(app, prefs, "Some Artist", "Some Title", "Lyrics of the first track here");
        nowPlaying(null, "Some Artist", "Some Title");
        MainActivity activity = start(null).get();
        // The database changes after start, so LYRICS can only appear if the refresh makes the
        // activity read the store again.
        Utils.saveInDatabase(app, prefs, "Some Artist", "Some Title", LYRICS);

        // Null artist and title: a refresh carries no track of its own.
        broadcast(Utils.BC_REFRESH, null, null);

        assertEquals(LYRICS, text(activity, R.id.main_lyrics));
    }

    @Test
    public void aPlayerBroadcastInFrontGoesThroughTheServiceToTheScreen() {
        // Picks the player whose track-started broadcast the receiver accepts in this test.
        prefs.edit().putString(app.getString(R.string.your_true_app_pref), app.getString(R.string.app_walkman_val)).commit();
        Utils.saveInDatabase(app, prefs, "Player Artist", "Player Title", LYRICS);
        MainActivity activity = start(null).get();
        Intent started = new Intent("com.sonyericsson.music.playbackcontrol.ACTION_TRACK_STARTED");
        started.putExtra("ARTIST_NAME", "Player Artist");
        started.putExtra("TRACK_NAME", "Player Title");

        app.sendBroadcast(started);
        shadowOf(app.getMainLooper()).idle();
        // getNextStartedService consumes the entry, so the following peek returning null proves
        // exactly one service start.
        Intent serviceIntent = shadowOf(app).getNextStartedService();
        assertEquals(NowPlayingService.class.getName(), serviceIntent.getComponent().getClassName());
        assertNull(shadowOf(app).peekNextStartedService());
        // The IntentService's onHandleIntent runs directly on the test thread; the idle after it
        // delivers whatever the service sent on to the screen.
        Robolectric.buildIntentService(NowPlayingService.class, serviceIntent).create().get().onHandleIntent(serviceIntent);
        shadowOf(app.getMainLooper()).idle();

        assertEquals(LYRICS, text(activity, R.id.main_lyrics));
    }

    @Test
    public void aChosenCandidateIsLoadedThroughItsSource() {
        // With a candidate database and address in the intent, the activity loads that address
        // through its source instead of doing a fresh search.
        Intent intent = new Intent();
        intent.putExtra(Utils.INTENT_CANDIDATE_DATABASE, app.getString(R.string.english_1_val));
        intent.putExtra(Utils.INTENT_CANDIDATE_ADDRESS, candidateAddress());
        intent.putExtra(Utils.INTENT_ARTIST, "Kite Harbor");
        intent.putExtra(Utils.INTENT_TITLE, "Paper Lanterns");

        final MainActivity activity = start(intent).get();

        TestSupport.waitFor(() -> PAPER_LANTERNS.equals(text(activity, R.id.main_lyrics)));
    }

    /** The address that the English 1 source gives for the stand-in's Paper Lanterns. */
    private String candidateAddress() {
        // The candidate list is shared: a LyricsCandidate made here sees what another MusicInfo's
        // search adds, as the later check through a second new instance also relies on.
        LyricsCandidate candidates = new LyricsCandidate();
        // A MusicInfo with throwaway TextViews and null arguments is enough to fill the candidate
        // list through getLyricsFromWeb.
        new MusicInfo(app, prefs, null, null, new TextView(app), new TextView(app), null).getLyricsFromWeb("Kite Harbor", "Paper Lanterns");
        TestSupport.waitFor(() -> candidates.getListSize() > 0);
        return candidates.getAddress(0);
    }

    @Test
    public void theMenuReachesItsTargets() {
        Utils.saveInDatabase(app, prefs, "Some Artist", "Some Title", LYRICS);
        nowPlaying(null, "Some Artist", "Some Title");
        MainActivity activity = start(null).get();

        // Menu items are called directly with RoboMenuItem, and each getNextStartedActivity
        // consumes one started intent, so these checks must keep this order.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_search_lyrics));
        Intent search = shadowOf(activity).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("MainActivity", search.getStringExtra(Utils.INTENT_FIRST_ACTIVITY));
        assertEquals("Some Title", search.getStringExtra(Utils.INTENT_TITLE));

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_edit));
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditLyricsActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals("Some Artist", edit.getStringExtra(Utils.INTENT_TRACKARTIST));
        assertEquals(LYRICS, edit.getStringExtra(Utils.INTENT_LYRICS));

        // The no-lyrics item replaces the stored lyrics with the no_lyrics_mark string.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_no_lyrics));
        assertEquals(app.getString(R.string.no_lyrics_mark), Utils.readInDatabase(app, prefs, "Some Artist", "Some Title"));

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_save_lyrics));
        // Saving asks first; TestSupport.confirm answers the dialog tagged save_lyrics, and the
        // shown LYRICS then overwrite the mark.
        TestSupport.confirm(activity, "save_lyrics");
        assertEquals(LYRICS, Utils.readInDatabase(app, prefs, "Some Artist", "Some Title"));
    }

    @Test
    public void editingATrackWithoutAFileSavesAndDeletesItsLyricsFile() {
        Utils.saveInDatabase(app, prefs, "Web Artist", "Web Title", LYRICS);
        nowPlaying(null, "Web Artist", "Web Title");
        MainActivity activity = start(null).get();
        // The edit intent built by MainActivity is reused to start EditLyricsActivity exactly as
        // the menu would.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_edit));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        EditLyricsActivity edit = Robolectric.buildActivity(EditLyricsActivity.class, intent).setup().get();

        ((TextView) edit.findViewById(R.id.lyrics_in_edit)).setText("Edited words of the song");
        edit.findViewById(R.id.save_lyrics).performClick();
        TestSupport.confirm(edit, "save_lyrics");
        assertEquals("Edited words of the song", Utils.readInDatabase(app, prefs, "Web Artist", "Web Title"));
        edit.findViewById(R.id.remove_lyrics).performClick();
        TestSupport.confirm(edit, "remove_lyrics");
        // Removing clears the database entry, so the read returns null.
        assertNull(Utils.readInDatabase(app, prefs, "Web Artist", "Web Title"));

        // Dropping intent_path leaves a track with no file; the editor still starts from the
        // intent's lyrics, so saving stores LYRICS again.
        intent.removeExtra("intent_path");
        edit = Robolectric.buildActivity(EditLyricsActivity.class, intent).setup().get();
        edit.findViewById(R.id.save_lyrics).performClick();
        TestSupport.confirm(edit, "save_lyrics");
        assertEquals(LYRICS, Utils.readInDatabase(app, prefs, "Web Artist", "Web Title"));
    }

    @Test
    public void aCandidateFromTheMenuIsLoaded() {
        Utils.saveInDatabase(app, prefs, "Some Artist", "Some Title", LYRICS);
        nowPlaying(null, "Some Artist", "Some Title");
        // The address is fetched before the activity starts, so the candidate list is already
        // filled when the menu opens it.
        String address = candidateAddress();
        MainActivity activity = start(null).get();

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_candidates));
        shadowOf(app.getMainLooper()).idle();
        // The candidates dialog is reached through its fragment tag and cast to the platform
        // AlertDialog so the shadow can click a row.
        android.app.AlertDialog dialog = (android.app.AlertDialog) ((DialogFragment) activity.getFragmentManager().findFragmentByTag("candidates")).getDialog();
        assertEquals(address, new LyricsCandidate().getAddress(0));
        shadowOf(dialog).clickOnItem(0);
        // Clicking row 0 loads that candidate's address, which yields PAPER_LANTERNS.
        TestSupport.waitFor(() -> PAPER_LANTERNS.equals(text(activity, R.id.main_lyrics)));
    }

    @Test
    public void playbackScrollsTheLyricsAndMovesTheTokenUntilItStops() {
        // Two hundred lines make the text much taller than the scroll view, so there is room to
        // scroll.
        StringBuilder longLyrics = new StringBuilder();
        for (int i = 0; i < 200; i++) {
            longLyrics.append("Line ").append(i).append('\n');
        }
        Utils.saveInDatabase(app, prefs, "Long Artist", "Long Title", longLyrics.toString());
        // With this setting on, the main_position token is moved along with playback.
        prefs.edit().putBoolean(app.getString(R.string.show_playback_position_pref), true).commit();
        MainActivity activity = start(null).get();
        ScrollView scrollView = activity.findViewById(R.id.main_scroll);
        View token = activity.findViewById(R.id.main_position);

        broadcast(Utils.BC_PLAYING, "Long Artist", "Long Title");
        // After 29 seconds of a 240-second track the view has not scrolled; after a further 60
        // seconds both the scroll and the token have moved.
        shadowOf(app.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertEquals(0, scrollView.getScrollY());
        shadowOf(app.getMainLooper()).idleFor(Duration.ofSeconds(60));
        int scrolled = scrollView.getScrollY();
        assertTrue(scrolled > 0);
        assertTrue(token.getTranslationY() > 0);

        broadcast(Utils.BC_STOPPED, "Long Artist", "Long Title");
        float tokenAtStop = token.getTranslationY();
        // Once stopped, another minute changes neither the scroll nor the token; the zero delta
        // demands an exact float match.
        shadowOf(app.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals(scrolled, scrollView.getScrollY());
        assertEquals(tokenAtStop, token.getTranslationY(), 0);
    }

    @Test
    public void theControlsAndFullScreenFollowTheSettings() {
        // The gestures-only setting hides the on-screen controls, and full-screen mode sets
        // SYSTEM_UI_FLAG_FULLSCREEN on the decor view.
        prefs.edit().putString(app.getString(R.string.playback_controls_pref), app.getString(R.string.playback_controls_gestures_val))
                .putBoolean(app.getString(R.string.fullscreen_mode_pref), true).commit();

        MainActivity activity = start(null).get();

        assertEquals(View.GONE, activity.findViewById(R.id.main_controls).getVisibility());
        assertTrue((activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
        // The settings are read when an activity is created, so the both setting shows only on a
        // freshly started activity.
        prefs.edit().putString(app.getString(R.string.playback_controls_pref), app.getString(R.string.both_val)).commit();
        assertEquals(View.VISIBLE, start(null).get().findViewById(R.id.main_controls).getVisibility());
    }
}
