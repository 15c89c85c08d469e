/*
 * Boots the app under Robolectric and prints what its screens show. First it opens the activity
 * behind the package's launch intent. When start.title is set, it also stores preferences that
 * pick the player and turn on the notification, then sends the track-started broadcast. Next it
 * idles the main looper so the app's receiver runs, and runs the service that receiver started by
 * hand. Finally it takes the posted notification's tap intent and opens the lyrics screen with it,
 * polling until the loading text is replaced or 20 seconds pass.
 */
package net.pelrinia.walkmanlyricsextension;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;

import lyricsites.LyricsSites;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start command. It runs the app under Robolectric, its host here, as its user does:
 * it opens the launcher activity that the manifest declares and prints the texts the screen
 * shows. Given -Dstart.title (with -Dstart.artist and -Dstart.file, an audio file, if wanted) it
 * then plays the player's part: the chosen player (Walkman) broadcasts that the track started,
 * the host runs the service that the app's receiver starts, the user taps the now-playing
 * notification, and the lyrics screen is printed. The lyrics-site stand-in serves the web search.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        LyricsSites.start();
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Resolves the launcher class named in the launch intent's component. This fails if the
        // package declares no launcher activity, because launch would then be null.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() drives create, start and resume, so the printed views are the ones a user would
        // see.
        print(Robolectric.buildActivity(launcher, launch).setup().get());

        String title = System.getProperty("start.title");
        // Without start.title, only the launcher screen is printed.
        if (title == null) {
            return;
        }
        // The user's settings: the player, and the now-playing notification.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.your_app_pref), app.getString(R.string.app_walkman_val))
                .putString(app.getString(R.string.your_true_app_pref), app.getString(R.string.app_walkman_val))
                .putBoolean(app.getString(R.string.notification_pref), true)
                .commit();

        Intent started = new Intent("com.sonyericsson.music.playbackcontrol.ACTION_TRACK_STARTED");
        // When start.artist is unset, the extra is stored as null.
        started.putExtra("ARTIST_NAME", System.getProperty("start.artist"));
        started.putExtra("TRACK_NAME", title);
        if (System.getProperty("start.file") != null) {
            started.putExtra("TRACK_URI", Uri.fromFile(new File(System.getProperty("start.file"))).toString());
        }
        app.sendBroadcast(started);
        // Idling delivers the broadcast to the receiver, and the receiver's startService call is
        // then recorded by the shadow.
        shadowOf(app.getMainLooper()).idle();
        Intent serviceIntent = shadowOf(app).getNextStartedService();
        // Robolectric does not run an IntentService's worker thread, so onHandleIntent is called
        // directly on this thread. If no service was started, serviceIntent is null here.
        Robolectric.buildIntentService(NowPlayingService.class, serviceIntent).create().get().onHandleIntent(serviceIntent);

        NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Takes the first posted notification; an IndexOutOfBoundsException here means the service
        // posted none.
        Notification notification = shadowOf(notificationManager).getAllNotifications().get(0);
        // The saved intent of the notification's PendingIntent is exactly what a tap would launch.
        Intent tapped = shadowOf(notification.contentIntent).getSavedIntent();
        Activity lyricsScreen = Robolectric.buildActivity(MainActivity.class, tapped).setup().get();
        final TextView lyrics = lyricsScreen.findViewById(R.id.main_lyrics);
        // The lyrics arrive from background work posted to the main thread. Each 100 ms pass idles
        // the main looper so that work is delivered. The loop ends when the text is no longer the
        // loading string or 20 seconds pass, and whatever is shown then gets printed.
        long end = System.currentTimeMillis() + 20000;
        while (lyrics.getText().toString().equals(app.getString(R.string.loading_lyrics)) && System.currentTimeMillis() < end) {
            shadowOf(app.getMainLooper()).idle();
            Thread.sleep(100);
        }
        print(lyricsScreen);
    }

    private static void print(Activity activity) {
        // Prints a header line with the activity's title and simple class name, then the texts in
        // its view tree.
        System.out.println("==== " + activity.getTitle() + " (" + activity.getClass().getSimpleName() + ")");
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        // Views that are invisible or gone are skipped along with all their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            // An empty TextView falls back to its hint, so empty input fields still print their
            // prompt; a null or empty hint prints nothing.
            CharSequence text = ((TextView) view).getText().length() > 0 ? ((TextView) view).getText() : ((TextView) view).getHint();
            if (text != null && text.length() > 0) {
                System.out.println(text);
            }
        } else if (view instanceof ViewGroup) {
            // Children are printed depth first in layout order, so output follows the on-screen
            // structure.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
