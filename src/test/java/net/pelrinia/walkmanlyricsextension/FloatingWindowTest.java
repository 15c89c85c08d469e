/*
 * Exercises the FloatingWindow service through the views it adds to the WindowManager. It checks
 * that text, size, colour and font follow the preferences. It checks that refresh reads stored
 * lyrics, that search fetches from the web, and that move and size drags are saved as pixel values
 * clamped to the screen. Closing stops the service, and the window is gone after destroy. The last
 * test follows the notification's floating choice through OpenFloatingWindowActivity, with and
 * without the overlay permission.
 */
package net.pelrinia.walkmanlyricsextension;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.*;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.*;
import android.widget.TextView;

import lyricsites.LyricsSites;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;

/** Issue 8, item 3, and issue 5: the notification's floating choice. */
@RunWith(RobolectricTestRunner.class)
public class FloatingWindowTest {
    private static final String ARTIST = "Kite Harbor";
    private static final String TITLE = "Paper Lanterns";
    private static final String STORED = "Stored lines of the harbor song";
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * The shadow lists every view the service added to the WindowManager and drops views it
     * removes.
     */
    private final ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(WindowManager.class));

    @BeforeClass
    public static void startSites() {
        LyricsSites.start();
    }

    /** Drags the window's button by (dx, dy); returns the saved x, y, width and height. */
    private int[] drag(View window, int button, int dx, int dy) {
        // The down, move and up events share one timestamp and start from (100, 100), so only the
        // offset matters.
        View view = window.findViewById(button);
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100 + dx, 100 + dy, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100 + dx, 100 + dy, 0));
        // -1 is the default when a key is absent, so -1 means that drag did not save the value.
        return new int[] {prefs.getInt("floating_x", -1), prefs.getInt("floating_y", -1),
                prefs.getInt("floating_width", -1), prefs.getInt("floating_height", -1)};
    }

    @Test
    public void floatingWindow() {
        String handed = "Lyrics handed over by the lyrics screen";
        prefs.edit().putString("now_playing_artist", ARTIST).putString("now_playing_title", TITLE)
                .putString("floating_text_size", "20").putString("text_color", "custom").putInt("text_color_int", Color.RED)
                .putString("text_font", "monospace").putString("lyrics_database_2", "nothing").putString("lyrics_database_3", "nothing")
                .commit();
        // startCommand(0, 1) delivers the intent with no flags and start id 1, as a single start
        // would.
        ServiceController<FloatingWindow> service = Robolectric.buildService(FloatingWindow.class,
                new Intent().putExtra("intent_lyrics", handed)).create().startCommand(0, 1);
        View window = windows.getViews().get(0);
        TextView lyrics = window.findViewById(R.id.floating_lyrics);
        assertEquals(handed, lyrics.getText().toString());
        // The size preference is in sp, so the expected pixel size is 20 times scaledDensity.
        assertEquals(20f * app.getResources().getDisplayMetrics().scaledDensity, lyrics.getTextSize(), 0.01);
        assertEquals(Color.RED, lyrics.getCurrentTextColor());
        assertEquals(Typeface.MONOSPACE, lyrics.getTypeface());

        Utils.saveInDatabase(app, prefs, ARTIST, TITLE, STORED);
        window.findViewById(R.id.floating_refresh).performClick();
        // Refresh shows the lyrics saved for the now-playing artist and title.
        assertEquals(STORED, lyrics.getText().toString());
        window.findViewById(R.id.floating_search).performClick();
        // Search has to wait for background work to put the fetched lyrics in the view.
        TestSupport.waitFor(() -> lyrics.getText().toString().equals(LyricsSites.lyrics(ARTIST, TITLE)));

        WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
        int width = params.width;
        int height = params.height;
        // A move from the origin by (30, 40) saves x=30 and y=40, while width and height stay
        // unsaved at -1.
        assertArrayEquals(new int[] {30, 40, -1, -1}, drag(window, R.id.floating_move, 30, 40));
        // A resize adds the offset to the window's size, so (20, 10) saves width+20 and height+10,
        // and the position stays at 30, 40.
        assertArrayEquals(new int[] {30, 40, width + 20, height + 10}, drag(window, R.id.floating_size, 20, 10));

        window.findViewById(R.id.floating_close).performClick();
        // Close only asks the service to stop itself; the window stays until destroy runs.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        assertTrue(windows.getViews().isEmpty());
    }

    @Test
    public void playingBroadcastAndScreenEdges() {
        // With auto search off, only stored lyrics can fill the window.
        prefs.edit().putBoolean("auto_search", false).commit();
        // A second start command must reuse the window, not add another one.
        Robolectric.buildService(FloatingWindow.class).create().startCommand(0, 1).startCommand(0, 2);
        assertEquals(1, windows.getViews().size());
        View window = windows.getViews().get(0);
        Utils.saveInDatabase(app, prefs, ARTIST, TITLE, STORED);
        prefs.edit().putString("now_playing_artist", ARTIST).putString("now_playing_title", TITLE).commit();
        // The broadcast is limited to the app's package, and the service must reload lyrics for
        // the stored now-playing track when it arrives.
        app.sendBroadcast(new Intent(Utils.BC_PLAYING).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(STORED, ((TextView) window.findViewById(R.id.floating_lyrics)).getText().toString());

        int screen = app.getResources().getDisplayMetrics().widthPixels;
        int width = ((WindowManager.LayoutParams) window.getLayoutParams()).width;
        // The move is clamped so x ends at screen width minus window width and y ends at 0.
        assertArrayEquals(new int[] {screen - width, 0, -1, -1}, drag(window, R.id.floating_move, 5000, -5000));
        // Width is floored at half the screen: on a 480-pixel screen a drag of -5000 leaves 240.
        assertEquals(screen / 2, drag(window, R.id.floating_size, -5000, 0)[2]);
        // Width is capped at the full screen width.
        assertEquals(screen, drag(window, R.id.floating_size, 5000, 0)[2]);
    }

    @Test
    public void notificationOpensFloatingWindow() {
        prefs.edit().putBoolean("notification", true).putString("notification_open", "open_floating").commit();
        // onHandleIntent is called directly, with the broadcast action passed in the "action"
        // extra.
        Robolectric.buildIntentService(NowPlayingService.class).create().get().onHandleIntent(new Intent()
                .putExtra("action", "com.sonyericsson.music.playbackcontrol.ACTION_TRACK_STARTED").putExtra("TRACK_NAME", TITLE));
        // The notification posted with id 0 is the now-playing one, and its tap intent must target
        // OpenFloatingWindowActivity.
        Intent open = shadowOf(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(0).contentIntent).getSavedIntent();
        assertEquals(OpenFloatingWindowActivity.class.getName(), open.getComponent().getClassName());

        // Without the overlay permission, the opener must ask for it, start no service, and still
        // finish.
        ShadowSettings.setCanDrawOverlays(false);
        Activity opener = Robolectric.buildActivity(OpenFloatingWindowActivity.class, open).create().get();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(opener).getNextStartedActivity().getAction());
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(opener.isFinishing());

        ShadowSettings.setCanDrawOverlays(true);
        // With the permission, a fresh opener starts the service instead.
        Robolectric.buildActivity(OpenFloatingWindowActivity.class, open).create();
        assertEquals(FloatingWindow.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
