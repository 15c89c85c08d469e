/*
 * Checks how player broadcasts and media-session state turn into the now-playing preferences, the
 * lyrics notification and the app's own broadcasts. deliver() selects a player in your_true_app,
 * turns notifications on, sends the broadcast and, if the receiver started NowPlayingService, runs
 * its onHandleIntent inline, so each assertion sees one full pass. noAccess runs before and after
 * every test to reset listener access and the screen in front, and grant() gives access when a
 * test needs the listener path. In mediaSession, PlayerController stands in for MediaController,
 * so a posted notification reads a fixed track and a play state the test sets.
 */
package net.pelrinia.walkmanlyricsextension;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.pm.PackageManager;
import android.media.MediaMetadata;
import android.media.session.*;
import android.os.*;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;

import java.util.Collections;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowMediaController;

/** Issue 8, items 1, 2, 12 and 13. */
@RunWith(RobolectricTestRunner.class)
public class NowPlayingTest {
    /**
     * Package names of three players; which one is stored in your_true_app decides which
     * broadcasts are accepted.
     */
    private static final String WALKMAN = "com.sonyericsson.music";
    private static final String POWERAMP = "com.maxmpz.audioplayer";
    private static final String JETAUDIO = "com.jetappfactory.jetaudio";
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);

    /** Robolectric's sessions have no binder: every controller reports the player's session. */
    @Implements(MediaController.class)
    public static class PlayerController extends ShadowMediaController {
        /**
         * Static, so every controller reads the same value; the test sets it before each
         * onNotificationPosted.
         */
        static int state;

        @Implementation
        protected PlaybackState getPlaybackState() {
            // Playback position 0 at normal speed; only the state matters to the listener.
            return new PlaybackState.Builder().setState(state, 0, 1).build();
        }

        @Implementation
        protected MediaMetadata getMetadata() {
            // The 245000 ms duration is the value later asserted for now_playing_duration.
            return new MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, "Song")
                    .putLong(MediaMetadata.METADATA_KEY_DURATION, 245000).build();
        }

        @Implementation
        protected String getPackageName() {
            // Reporting the selected player's package makes the controller count as that player's
            // session.
            return POWERAMP;
        }
    }

    /**
     * NotificationManagerCompat keeps the last listener setting it read, and MyLifecycleListener
     * the last screen in front: no access and no screen, before and after.
     */
    @Before
    @After
    public void noAccess() {
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners", "");
        // Reading the setting right after emptying it makes the remembered value "no access".
        NotificationListener.isEnabled(app);
        // Pausing a plain Activity leaves no lyrics screen as the one in front.
        Robolectric.buildActivity(Activity.class).setup().pause();
    }

    private void grant() {
        // The flattened component name of NotificationListener in the secure setting counts as
        // granted access.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app, NotificationListener.class).flattenToString());
    }

    private void deliver(String player, Intent broadcast) {
        prefs.edit().putString("your_true_app", player).putBoolean("notification", true).commit();
        app.sendBroadcast(broadcast);
        shadowOf(Looper.getMainLooper()).idle();
        // Null when the receiver ignored the broadcast, for example one from a player that is not
        // selected.
        Intent started = shadowOf(app).getNextStartedService();
        if (started != null) {
            Robolectric.buildIntentService(NowPlayingService.class, started).create().get().onHandleIntent(started);
        }
    }

    @Test
    public void playerBroadcasts() {
        // The track URI becomes the data of the notification intent that opens MainActivity.
        deliver(WALKMAN, new Intent("com.sonyericsson.music.playbackcontrol.ACTION_TRACK_STARTED").putExtra("TRACK_NAME", "Song")
                .putExtra("ARTIST_NAME", "Singer").putExtra("TRACK_URI", "content://media/external/audio/media/7"));
        assertEquals("Singer", prefs.getString("now_playing_artist", null));
        assertTrue(prefs.getBoolean("play_pause_status", false));
        Notification notification = shadowOf(nm).getNotification(0);
        assertEquals(app.getString(R.string.notification_id_lyrics), notification.getChannelId());
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("content://media/external/audio/media/7", open.getDataString());

        Bundle track = new Bundle();
        track.putString("title", "Lanterns");
        track.putString("path", "/sdcard/Music/lanterns.mp3");
        track.putInt("dur", 245);
        // With notification_open set to open_search, the next notifications open SearchActivity
        // carrying the title.
        prefs.edit().putString("notification_open", "open_search").commit();
        deliver(POWERAMP, new Intent("com.maxmpz.audioplayer.TRACK_CHANGED").putExtra("track", track));
        assertEquals("file:///sdcard/Music/lanterns.mp3", prefs.getString("now_playing_uri", null));
        assertEquals(245000, prefs.getLong("now_playing_duration", 0));
        notification = shadowOf(nm).getNotification(0);
        assertEquals(app.getString(R.string.notification_id_lyrics), notification.getChannelId());
        assertEquals("Lanterns", shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("intent_title"));

        // The generic metachanged extras also give seconds, 245 to 245000 ms, and the id 7 becomes
        // a media content URI; playing false still updates the track.
        deliver("com.android.music", new Intent("com.android.music.metachanged").putExtra("track", "Road")
                .putExtra("duration", 245).putExtra("id", 7).putExtra("playing", false));
        assertEquals(245000, prefs.getLong("now_playing_duration", 0));
        assertEquals("content://media/external/audio/media/7", prefs.getString("now_playing_uri", null));
        open = shadowOf(shadowOf(nm).getNotification(0).contentIntent).getSavedIntent();
        assertEquals(SearchActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("Road", open.getStringExtra("intent_title"));
    }

    @Test
    public void otherPlayersAndPlayStatesPostNothing() {
        // A broadcast from a player other than the selected one is dropped, so play_pause_status
        // is never written.
        deliver(POWERAMP, new Intent("com.sonyericsson.music.playbackcontrol.ACTION_TRACK_STARTED").putExtra("TRACK_NAME", "Song"));
        deliver(WALKMAN, new Intent("com.android.music.metachanged").putExtra("track", "Song").putExtra("playing", true));
        assertFalse(prefs.contains("play_pause_status"));
        // The shared playstatechanged action is accepted when scrobbling_source names the selected
        // player.
        deliver(POWERAMP, new Intent("com.android.music.playstatechanged").putExtra("scrobbling_source", POWERAMP)
                .putExtra("track", "Song").putExtra("playing", true));
        assertTrue(prefs.getBoolean("play_pause_status", false));
        // Pause only sets the play flag; no title is stored and no notification is posted.
        deliver(WALKMAN, new Intent("com.sonyericsson.music.playbackcontrol.ACTION_PAUSED"));
        assertFalse(prefs.getBoolean("play_pause_status", true));
        assertFalse(prefs.contains("now_playing_title"));
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void jetAudio() {
        // Without a playing extra the metachanged is ignored.
        deliver(JETAUDIO, new Intent("com.jetappfactory.jetaudio.metachanged").putExtra("track", "Song"));
        assertFalse(prefs.contains("now_playing_title"));
        // Here id and duration are longs and the duration is already in ms, so 245000 is kept as
        // is and id 5 builds the content URI.
        deliver(JETAUDIO, new Intent("com.jetappfactory.jetaudio.metachanged").putExtra("track", "Song")
                .putExtra("playing", true).putExtra("id", 5L).putExtra("duration", 245000L));
        assertEquals(245000, prefs.getLong("now_playing_duration", 0));
        assertEquals("content://media/external/audio/media/5",
                shadowOf(shadowOf(nm).getNotification(0).contentIntent).getSavedIntent().getDataString());
        // playstatechanged updates only the play flag; the title stays Song, not Other.
        deliver(JETAUDIO, new Intent("com.jetappfactory.jetaudio.playstatechanged").putExtra("track", "Other").putExtra("playing", false));
        assertFalse(prefs.getBoolean("play_pause_status", true));
        assertEquals("Song", prefs.getString("now_playing_title", null));
    }

    @Test
    public void receiverLeavesBroadcastsToTheLyricsScreenAndTheListener() {
        // With MainActivity in front, the broadcast still starts the service once, without a
        // wake-lock extra.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        app.sendBroadcast(new Intent("com.android.music.metachanged").putExtra("track", "Song"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shadowOf(app).getNextStartedService().hasExtra("android.support.content.wakelockid"));
        assertNull(shadowOf(app).getNextStartedService());
        // After the screen leaves and access is granted, the receiver starts no service and leaves
        // the work to the listener.
        main.pause();
        grant();
        app.sendBroadcast(new Intent("com.android.music.metachanged").putExtra("track", "Song"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    @Config(shadows = PlayerController.class)
    public void mediaSession() {
        grant();
        // auto_search off keeps a web search from starting during the session test.
        prefs.edit().putString("your_true_app", POWERAMP).putBoolean("auto_search", false).commit();
        // A real MediaSession's controller is registered, but the shadow makes it report the fixed
        // track.
        shadowOf(app.getSystemService(MediaSessionManager.class)).addController(new MediaSession(app, "player").getController());
        NotificationListener listener = Robolectric.buildService(NotificationListener.class).create().get();
        StatusBarNotification posted = new StatusBarNotification(POWERAMP, POWERAMP, 1, null, 0, 0, 0, new Notification(),
                android.os.Process.myUserHandle(), 0);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        PlayerController.state = PlaybackState.STATE_PLAYING;
        // The listener reads the session in the background, so waitFor polls until the play flag
        // lands.
        listener.onNotificationPosted(posted);
        TestSupport.waitFor(() -> prefs.getBoolean("play_pause_status", false));
        assertEquals("Song", prefs.getString("now_playing_title", null));
        assertEquals(245000, prefs.getLong("now_playing_duration", 0));
        assertEquals(MainActivity.class.getName(),
                shadowOf(shadowOf(nm).getNotification(0).contentIntent).getSavedIntent().getComponent().getClassName());
        // The first app broadcast is BC_PLAYING; the pause that follows sends BC_STOPPED and
        // removes the notification.
        assertEquals(Utils.BC_PLAYING, shadowOf(app).getBroadcastIntents().get(0).getAction());

        PlayerController.state = PlaybackState.STATE_PAUSED;
        listener.onNotificationPosted(posted);
        TestSupport.waitFor(() -> !prefs.getBoolean("play_pause_status", true));
        assertEquals(Utils.BC_STOPPED, shadowOf(app).getBroadcastIntents().get(1).getAction());
        assertEquals(0, shadowOf(nm).size());

        // With no lyrics screen in front but a FloatingWindow service reported running, playing
        // still sends a third broadcast.
        main.pause();
        ActivityManager.RunningServiceInfo floating = new ActivityManager.RunningServiceInfo();
        floating.service = new ComponentName(app, FloatingWindow.class);
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(floating));
        PlayerController.state = PlaybackState.STATE_PLAYING;
        listener.onNotificationPosted(posted);
        TestSupport.waitFor(() -> shadowOf(app).getBroadcastIntents().size() == 3);
        assertEquals(Utils.BC_PLAYING, shadowOf(app).getBroadcastIntents().get(2).getAction());
    }

    @Test
    public void appUpdate() {
        grant();
        // With access granted, an update broadcast posts no notification.
        prefs.edit().putInt("version_code", 83).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, shadowOf(nm).size());
        // Without access and with the launcher icon hidden, the update posts notification 1, which
        // opens ConnectActivity, and disables SearchDummyActivity.
        noAccess();
        prefs.edit().putBoolean("hide_launcher_icon", true).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent open = shadowOf(shadowOf(nm).getNotification(1).contentIntent).getSavedIntent();
        assertEquals(ConnectActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("intent_after_app_update", false));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(app, SearchDummyActivity.class)));
    }

    @Test
    @Config(qualifiers = "ja")
    public void englishStartUp() {
        prefs.edit().putBoolean("use_english", true).commit();
        MyApplication started = new MyApplication();
        started.attachBaseContext(app.getBaseContext());
        started.onCreate();
        assertEquals("ja", app.getBaseContext().getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals("en", started.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals(0, new LyricsCandidate().getListSize());
    }
}
