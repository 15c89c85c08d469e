/*
 * Watches posted notifications from the player chosen in preferences, or from any player except
 * one hard-coded package when the "all players" value is chosen, and finds that app's active media
 * session. A worker thread waits one second, then posts to the main-thread Handler made in
 * onCreate, where fetchMediaInfo reads the playback state and metadata. It stores now-playing
 * values in the default shared preferences, posts or cancels a lyrics notification with id 0 as
 * the preferences direct, and sends playing or stopped broadcasts to this package when
 * MainActivity is current or, for playing, when the FloatingWindow service runs. When a
 * notification is removed, it waits a second and cancels all of this app's notifications if no
 * music is active. Session lookup works only while the user has granted this listener notification
 * access, which isEnabled reports.
 */
package net.pelrinia.walkmanlyricsextension;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.os.Build;
import android.os.Handler;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import java.util.List;
import java.util.Set;

public class NotificationListener extends NotificationListenerService {

    /**
     * Created in onCreate on the main thread; the worker thread in startMediaSession posts through
     * it, so fetchMediaInfo and its notification and broadcast calls run on the main thread.
     */
    private Handler mHandler;

    /**
     * True when the user has granted this package notification-listener access; startMediaSession
     * returns without acting when it is false, and NowPlayingReceiver uses it to decide whether to
     * skip its broadcast path.
     */
    public static boolean isEnabled(Context context) {
        Set<String> enabledPackages = NotificationManagerCompat.getEnabledListenerPackages(context);
        return (enabledPackages.contains(context.getPackageName()));
    }

    @Override
    public void onCreate() {

        super.onCreate();
        // A Handler built with no Looper binds to the current thread's looper; onCreate runs on
        // the main thread, so posted runnables run there too.
        mHandler = new Handler();
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
    }

    @Override
    public void onNotificationPosted(final StatusBarNotification sbn) {

        // MediaSessionManager and getActiveSessions exist only from API 21; on older versions
        // nothing happens here and NowPlayingReceiver handles now-playing broadcasts instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return;

        // Notification channel for Oreo or newer
        Utils.setNotificationChannel(this,
                getString(R.string.notification_id_lyrics),
                getString(R.string.notification_lyrics),
                NotificationManager.IMPORTANCE_LOW);

        // Check package name
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // If the preference is unset, the default is the all-players value, so every posting app
        // except the excluded package is accepted.
        String chosenPackageName = pref.getString(
                getString(R.string.your_true_app_pref),
                getString(R.string.app_allplayers_val));
        String postingPackageName = sbn.getPackageName();

        // Example: with the all-players value, a notification from any package other than the
        // hard-coded one starts a session lookup; with a specific package chosen, only an exact
        // match does. Any matching post, including repeated updates during playback, triggers this
        // again.
        if ( (chosenPackageName.equals(postingPackageName)) ||
                (chosenPackageName.equals(getString(R.string.app_allplayers_val))
                        && ! "com.android.chrome".equals(postingPackageName))) {
            startMediaSession(postingPackageName);
        }
    }

    @Override
    public void onNotificationRemoved(final StatusBarNotification sbn) {

        /// Using Thread class for waiting a little and don't blocking main UI thread
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    Thread.sleep(1000); // wait for seeking time
                } catch (InterruptedException e) {
                    Utils.logException(e);
                }

                SharedPreferences pref = PreferenceManager
                        .getDefaultSharedPreferences(getApplicationContext());


                // Cancel notification if pref allows
                AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
                // Cancels only when, after the wait, no audio is playing and the delete
                // preference, true by default, is on; a null AudioManager skips the cancel.
                if ((am != null) && !am.isMusicActive() &&
                        pref.getBoolean(getString(R.string.delete_notification_pref), true)) {
                    NotificationManagerCompat nm = NotificationManagerCompat.from(getApplicationContext());
                    // cancelAll removes every notification this app has posted, not just the
                    // lyrics notification with id 0.
                    nm.cancelAll();
                }
            }
        });
        thread.start();
    }

    private void startMediaSession(final String currentPlayerPackageName) {

        MediaSessionManager manager = (MediaSessionManager) getSystemService(MEDIA_SESSION_SERVICE);
        // getActiveSessions is called with this listener's component, so the access check comes
        // first.
        if (!isEnabled(this)) return;
        if (manager == null) return;

        MediaController controller = null;

        // Get active MediaSession
        List<MediaController> controllers = manager.getActiveSessions(
                new ComponentName(this, NotificationListener.class));
        // Takes the first session of the posting package that has a non-null playback state; if
        // none has one, nothing is fetched and preferences stay untouched.
        for (MediaController c : controllers) {
            if (currentPlayerPackageName.equals(c.getPackageName())) {
                if (c.getPlaybackState() != null) {
                    controller = c;
                    break;
                }
            }
        }

        if (controller == null) return;

        // Copied to a final local so the anonymous runnables can capture it.
        final MediaController finalController = controller;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    Thread.sleep(1000); // wait for seeking time
                } catch (InterruptedException e) {
                    Utils.logException(e);
                }
                // Hops back to the main thread through mHandler before building the compat
                // controller and reading its state.
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {

                        MediaControllerCompat mediaController = null;
                        // If building the compat controller throws RemoteException,
                        // mediaController stays null and fetchMediaInfo only logs and returns.
                        try {
                            MediaSessionCompat.Token token = MediaSessionCompat.Token.
                                    fromToken(finalController.getSessionToken());
                            mediaController = new MediaControllerCompat(getApplicationContext(),
                                    token);
                        } catch (RemoteException e) {
                            Utils.logException(e);
                        }
                        fetchMediaInfo(mediaController);
                    }
                });
            }
        });
        thread.start();
    }


    /**
     * Any null controller, playback state or metadata aborts before a single preference is
     * written; otherwise every edit below is kept in one editor and committed by the apply at the
     * end.
     */
    private void fetchMediaInfo(MediaControllerCompat mediaController) {

        if (mediaController == null) {
            Utils.logDebug("Failed to update media info, null MediaController.");
            return;
        }

        PlaybackStateCompat playbackState = mediaController.getPlaybackState();
        if (playbackState == null) {
            Utils.logDebug("Failed to update media info, null PlaybackState.");
            return;
        }

        MediaMetadataCompat metadata = mediaController.getMetadata();
        if (metadata == null) {
            Utils.logDebug("Failed to update media info, null MediaMetadata.");
            return;
        }

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = pref.edit();

        String packageName = mediaController.getPackageName();
        String artist = metadata.getString(MediaMetadata.METADATA_KEY_ARTIST);
        String title = metadata.getString(MediaMetadata.METADATA_KEY_TITLE);
        String album = metadata.getString(MediaMetadata.METADATA_KEY_ALBUM);
        // MediaMetadataCompat.getLong returns 0 when the duration key is missing, so 0 is stored
        // and broadcast in that case.
        long duration = metadata.getLong(MediaMetadata.METADATA_KEY_DURATION);

        editor.putString("now_playing_app", packageName);
        // This key is always written as null on this path.
        editor.putString("now_playing_uri", null); // no support on this API
        editor.putString("now_playing_artist", artist);
        editor.putString("now_playing_title", title);
        editor.putString("now_playing_album", album);
        editor.putLong("now_playing_duration", duration);


        // manage notification bar
        if (Utils.getNotificationChecked(this, pref)
                && title != null && title.length() > 0) {

            String notificationSelect = pref.getString(
                    getString(R.string.notification_open_pref),
                    getString(R.string.open_lyrics_val));

            // The default is the lyrics value, and any stored value that matches neither search
            // nor floating also falls through to the MainActivity branch.
            if (getString(R.string.open_search_val).equals(notificationSelect)) {

                // Open search activity pending intent
                Intent makeIntent = new Intent(getApplicationContext(), SearchActivity.class);
                makeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                makeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                makeIntent.putExtra("intent_artist", artist);
                makeIntent.putExtra("intent_title", title);
                makeIntent.putExtra("intent_previous_activity", "Notification");

                // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent per target
                // activity and replaces its extras, so the tap always carries the latest artist
                // and title.
                PendingIntent pendingIntent = PendingIntent.getActivity(
                        getApplicationContext(),
                        0,
                        makeIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);

                NotificationManagerCompat manager = NotificationManagerCompat.from(getApplicationContext());
                NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(),
                        getString(R.string.notification_id_lyrics))
                        .setAutoCancel(false)
                        .setContentTitle(title)
                        .setContentText(artist)
                        .setTicker(getString(R.string.app_name))
                        .setSmallIcon(R.mipmap.ic_notification)
                        .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                        .setContentIntent(pendingIntent);
                // All three branches use notification id 0, so each post replaces the previous
                // lyrics notification instead of stacking.
                manager.notify(0, builder.build());
            } else if (getString(R.string.open_floating_val).equals(notificationSelect)) {

                // Open floating pending intent
                Intent makeIntent = new Intent(getApplicationContext(), OpenFloatingWindowActivity.class);
                // NO_HISTORY keeps the launched activity out of the back stack once the user
                // leaves it.
                makeIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

                PendingIntent pendingIntent = PendingIntent.getActivity(
                        getApplicationContext(),
                        0,
                        makeIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);

                NotificationManagerCompat manager = NotificationManagerCompat.from(getApplicationContext());
                NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(),
                        getString(R.string.notification_id_lyrics))
                        .setAutoCancel(false)
                        .setContentTitle(title)
                        .setContentText(artist)
                        .setTicker(getString(R.string.app_name))
                        .setSmallIcon(R.mipmap.ic_notification)
                        .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                        .setContentIntent(pendingIntent);
                manager.notify(0, builder.build());

            } else {

                // Open lyrics pending intent
                Intent makeIntent = new Intent(getApplicationContext(), MainActivity.class);
                makeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                makeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

                PendingIntent pendingIntent = PendingIntent.getActivity(
                        getApplicationContext(),
                        0,
                        makeIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);

                NotificationManagerCompat manager = NotificationManagerCompat.from(getApplicationContext());
                NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(),
                        getString(R.string.notification_id_lyrics))
                        .setAutoCancel(false)
                        .setContentTitle(title)
                        .setContentText(artist)
                        .setTicker(getString(R.string.app_name))
                        .setSmallIcon(R.mipmap.ic_notification)
                        .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                        .setContentIntent(pendingIntent);
                manager.notify(0, builder.build());
            }
        }

        // Playing or Pause?
        switch (playbackState.getState()) {
            case PlaybackStateCompat.STATE_NONE:
            case PlaybackStateCompat.STATE_FAST_FORWARDING:
            case PlaybackStateCompat.STATE_REWINDING:
            case PlaybackStateCompat.STATE_BUFFERING:
            case PlaybackStateCompat.STATE_ERROR:
            case PlaybackStateCompat.STATE_CONNECTING:
            case PlaybackStateCompat.STATE_SKIPPING_TO_PREVIOUS:
            case PlaybackStateCompat.STATE_SKIPPING_TO_NEXT:
            case PlaybackStateCompat.STATE_SKIPPING_TO_QUEUE_ITEM:
                break;
            case PlaybackStateCompat.STATE_STOPPED:
            case PlaybackStateCompat.STATE_PAUSED:
                // Delete notification if pref allows
                if (pref.getBoolean(getString(R.string.delete_notification_pref),true)) {
                    NotificationManagerCompat nm = NotificationManagerCompat.from(getApplicationContext());
                    // A SecurityException gets one immediate retry; a second failure is only
                    // logged, and the paused status is still recorded.
                    try {
                        nm.cancelAll();
                    } catch (SecurityException e) {
                        try {
                            nm.cancelAll(); // retry once
                        } catch (SecurityException ee) {
                            Utils.logException(ee); // last hope
                        }
                    }
                }

                editor.putBoolean("play_pause_status", false);
                // The stopped broadcast goes out only while MainActivity is the current activity.
                if (MyLifecycleListener.getCurrentActivityName().equals(MainActivity.NAME) ) {

                    Intent intent = new Intent("net.pelrinia.walkmanlyricsextension.stopped");
                    // Limiting the intent to this package keeps the broadcast inside the app's own
                    // receivers.
                    intent.setPackage(getPackageName());
                    intent.putExtra("packagename", packageName);
                    intent.putExtra("artist", artist);
                    intent.putExtra("title", title);
                    intent.putExtra("album", album);
                    intent.putExtra("duration", duration);
                    sendBroadcast(intent);
                }
                break;
            case PlaybackStateCompat.STATE_PLAYING:
                editor.putBoolean("play_pause_status", true);
                // The playing broadcast also goes out when the FloatingWindow service is running,
                // even if MainActivity is not current.
                if (MyLifecycleListener.getCurrentActivityName().equals(MainActivity.NAME) ||
                        isServiceWorking()) {

                    Intent intent = new Intent("net.pelrinia.walkmanlyricsextension.playing");
                    intent.setPackage(getPackageName());
                    intent.putExtra("packagename", packageName);
                    intent.putExtra("artist", artist);
                    intent.putExtra("title", title);
                    intent.putExtra("album", album);
                    intent.putExtra("duration", duration);
                    sendBroadcast(intent);
                }
                break;
            default:
                Utils.logDebug("!Unknown State!");
                break;
        }
        // apply writes every queued key, including play_pause_status, in one asynchronous batch,
        // and it runs for every playback state, including unknown ones.
        editor.apply();
    }

    private boolean isServiceWorking() {

        // Scans the running services for one whose class name equals FloatingWindow's;
        // Integer.MAX_VALUE asks for all of them.
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service :
                manager.getRunningServices(Integer.MAX_VALUE)) {

            if (FloatingWindow.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
