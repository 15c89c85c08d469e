/*
 * Takes intents whose "action" extra holds a music player's broadcast action and records the
 * current track and play state in the default shared preferences. A preference names the one
 * player to follow, and each case of one large switch accepts only that player's broadcasts. An
 * accepted case stores artist, title, album, a track URI and a duration under fixed keys. Two
 * local flags carry results past the switch: one lets a second read of the "playing" extra settle
 * the play state, and the other, together with a non-empty title and the notification preference,
 * posts one notification that opens search, a floating window or the main screen. The wake lock
 * held by the WakefulBroadcastReceiver that started the service is released at the very end.
 */
package net.pelrinia.walkmanlyricsextension;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.WakefulBroadcastReceiver;

import java.io.File;

/**
 * IntentService runs onHandleIntent on a single worker thread, one intent at a time, so two
 * broadcasts never edit the preferences at once here, and each one sees the values the previous
 * one applied.
 */
public class NowPlayingService extends IntentService {

    /**
     * Passes the given name to IntentService, which uses it to name its worker thread.
     */
    public NowPlayingService(String name) {
        super(name);
    }

    /**
     * The platform creates a service through its public no-argument constructor, so this is the
     * one in use, and it fixes the worker thread name.
     */
    public NowPlayingService() {
        super("NowPlayingService");
    }

    /**
     * Runs once for each delivered intent, on the worker thread. All preference writes go into one
     * editor that is applied once after the switch, so within a case a later put for the same key
     * replaces an earlier one. The notification step reads the local uri, artist and title rather
     * than the stored preferences.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService can pass null when it is restarted after its process was stopped, and
        // nothing is recorded then.
        if (intent == null) {
            return;
        }

        // Gates the notification at the end. It is set by cases that accept a track, or after the
        // switch when a reported "playing" flag is true.
        boolean foundMetadata = false;
        // Set when a case hands the play state to the common check after the switch, which reads
        // the "playing" extra again.
        boolean setToPlayingDataFound = false;

        Bundle intentBundle = intent.getExtras();
        String uri = null, artist = null, title = null;
        String album = null;
        // -1 marks a duration that was not supplied. The Walkman, Amazon and Foobar2000 cases
        // always store this value.
        long totalDuration = -1;

        // Results go to the app's default shared preferences under keys such as now_playing_title
        // and play_pause_status.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = prefs.edit();

        // The followed player, which defaults to the Walkman value when none was chosen. Depending
        // on the player, it is compared with the sender's package, its scrobbling source, its
        // "player" extra, or only with a fixed resource value.
        String selectedTrueApp = prefs.getString(getString(R.string.your_true_app_pref), getString(R.string.app_walkman_val));
        // The sender's package and scrobbling source are used below to tell apart the players that
        // share the generic com.android.music actions.
        String receivedIntentPackage = intentBundle.getString("package");
        String receivedIntentScrobblingSource = intentBundle.getString("scrobbling_source");

        // Each case is a broadcast action from some player. An action with no matching case leaves
        // every preference unchanged.
        switch(intent.getStringExtra("action")) {
        //region Walkman
            // Walkman Base
            case "com.sonyericsson.music.playbackcontrol.ACTION_TRACK_STARTED":
                // Walkman broadcasts carry the track URI and names but no duration, so -1 is
                // stored.
                if (getString(R.string.app_walkman_val).equals(selectedTrueApp)) {
                    // Be notified that music has been playing.
                    editor.putBoolean("play_pause_status", true);
                    uri = intentBundle.getString("TRACK_URI");
                    artist = intentBundle.getString("ARTIST_NAME");
                    title = intentBundle.getString("TRACK_NAME");
                    album = intentBundle.getString("ALBUM_NAME");

                    totalDuration = -1;
                    foundMetadata = true;

                    editor.putString("now_playing_uri", uri);
                    editor.putString("now_playing_artist", artist);
                    editor.putString("now_playing_title", title);
                    editor.putString("now_playing_album", album);
                    editor.putLong("now_playing_duration", totalDuration);
                }
                break;
            // A pause only changes the status, and the last stored track stays.
            case "com.sonyericsson.music.playbackcontrol.ACTION_PAUSED":
                if (getString(R.string.app_walkman_val).equals(selectedTrueApp)) {
                    // Be notified that music has stopped.
                    editor.putBoolean("play_pause_status", false);
                }
                break;
            // Preparing a track updates the metadata without touching the play state, which keeps
            // whatever TRACK_STARTED or ACTION_PAUSED last wrote.
            case "com.sonyericsson.music.TRACK_PREPARED":
            case "com.sonyericsson.music.TRACK_TO_BE_PREPARED":
                if (getString(R.string.app_walkman_val).equals(selectedTrueApp)) {
                    // Be notified that a track will be played or has been prepared.
                    uri = intentBundle.getString("TRACK_URI");
                    artist = intentBundle.getString("ARTIST_NAME");
                    title = intentBundle.getString("TRACK_NAME");
                    album = intentBundle.getString("ALBUM_NAME");

                    totalDuration = -1;
                    foundMetadata = true;

                    editor.putString("now_playing_uri", uri);
                    editor.putString("now_playing_artist", artist);
                    editor.putString("now_playing_title", title);
                    editor.putString("now_playing_album", album);
                    editor.putLong("now_playing_duration", totalDuration);
                }
                break;
        //endregion

        //region Poweramp
            case "com.maxmpz.audioplayer.TRACK_CHANGED":
                // Poweramp puts its track in a nested "track" bundle. Its play state arrives
                // separately, through the com.android.music.playstatechanged case below.
                if (getString(R.string.app_poweramp_val).equals(selectedTrueApp)) {
                    foundMetadata = true;

                    Bundle track = intent.getBundleExtra("track");
                    String file = track.getString("path");

                    artist = track.getString("artist");
                    title = track.getString("title");
                    album = track.getString("album");
                    // The path becomes a file: URI. Without a path an empty string is stored, so
                    // the previous track's URI does not remain.
                    if (file != null) {
                        uri = Uri.fromFile(new File(file)).toString();
                        editor.putString("now_playing_uri", uri);
                    } else {
                        editor.putString("now_playing_uri", "");
                        uri = null;
                    }

                    // "dur" comes in seconds: 245 becomes 245000 ms. A missing value reads 0.
                    totalDuration = track.getInt("dur") * 1000;

                    editor.putString("now_playing_artist", artist);
                    editor.putString("now_playing_title", title);
                    editor.putString("now_playing_album", album);
                    editor.putLong("now_playing_duration", totalDuration);
                }
                break;
        //endregion

        //region Jet Audio
            case "com.jetappfactory.jetaudio.playstatechanged":
            case "com.jetappfactory.jetaudio.metachanged":
                // Jet Audio
                if (getString(R.string.app_jetaudio_val).equals(selectedTrueApp)) {
                    // A broadcast without "playing" is ignored, so metadata is taken only while
                    // playing, and a false value only records the pause.
                    if (intentBundle.containsKey("playing")) {

                        if (intentBundle.getBoolean("playing")) {
                            editor.putBoolean("play_pause_status", true);

                            // The "id" extra is appended as a row id to the external MediaStore
                            // audio URI, and a missing id appends -1.
                            Uri trackUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, intentBundle.getLong("id", -1));
                            if (trackUri != null) {
                                uri = trackUri.toString();
                            } else {
                                uri = null;
                            }

                            // Jet Audio sends the title under "track".
                            artist = intentBundle.getString("artist");
                            title = intentBundle.getString("track");
                            album = intentBundle.getString("album");
                            // Read as a long with 0 as the default, and stored as sent with no
                            // unit conversion.
                            totalDuration = intentBundle.getLong("duration");

                            foundMetadata = true;

                            editor.putString("now_playing_uri", uri);
                            editor.putString("now_playing_artist", artist);
                            editor.putString("now_playing_title", title);
                            editor.putString("now_playing_album", album);
                            editor.putLong("now_playing_duration", totalDuration);
                        } else {
                            editor.putBoolean("play_pause_status", false);
                        }
                    }
                }
                break;
        //endregion

        //region Jet Audio Plus
            case "com.jetappfactory.jetaudioplus.playstatechanged":
            case "com.jetappfactory.jetaudioplus.metachanged":
                // Handled the same way as Jet Audio, for the Plus app's own actions and preference
                // value.
                if (getString(R.string.app_jetaudioplus_val).equals(selectedTrueApp)) {
                    if (intentBundle.containsKey("playing")) {

                        if (intentBundle.getBoolean("playing")) {
                            editor.putBoolean("play_pause_status", true);

                            Uri trackUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, intentBundle.getLong("id", -1));
                            if (trackUri != null) {
                                uri = trackUri.toString();
                            } else {
                                uri = null;
                            }

                            artist = intentBundle.getString("artist");
                            title = intentBundle.getString("track");
                            album = intentBundle.getString("album");
                            totalDuration = intentBundle.getLong("duration");

                            foundMetadata = true;

                            editor.putString("now_playing_uri", uri);
                            editor.putString("now_playing_artist", artist);
                            editor.putString("now_playing_title", title);
                            editor.putString("now_playing_album", album);
                            editor.putLong("now_playing_duration", totalDuration);
                        } else {
                            editor.putBoolean("play_pause_status", false);
                        }
                    }
                }
                break;
        //endregion

        //region JRT Studio Another Music Player
            case "com.jrtstudio.AnotherMusicPlayer.playstatechanged":
            case "com.jrtstudio.AnotherMusicPlayer.metachanged":
                // JRT Studio players send a "path" string, stored as the URI unchanged, and the
                // duration under "length".
                if (getString(R.string.app_jrtstudio_another_val).equals(selectedTrueApp)) {
                    if (intentBundle.containsKey("playing")) {
                        if (intentBundle.getBoolean("playing")) {
                            editor.putBoolean("play_pause_status", true);

                            uri = intentBundle.getString("path");
                            artist = intentBundle.getString("artist");
                            title = intentBundle.getString("track");
                            album = intentBundle.getString("album");
                            totalDuration = intentBundle.getLong("length");

                            foundMetadata = true;

                            editor.putString("now_playing_uri", uri);
                            editor.putString("now_playing_artist", artist);
                            editor.putString("now_playing_title", title);
                            editor.putString("now_playing_album", album);
                            editor.putLong("now_playing_duration", totalDuration);
                        } else {
                            editor.putBoolean("play_pause_status", false);
                        }
                    }
                }
                break;
        //endregion

        //region JRT Studio Music Player
            case "com.jrtstudio.music.playstatechanged":
            case "com.jrtstudio.music.metachanged":
                // Handled the same way as Another Music Player, for this app's actions.
                if (getString(R.string.app_jrtstudio_val).equals(selectedTrueApp)) {
                    if (intentBundle.containsKey("playing")) {
                        if (intentBundle.getBoolean("playing")) {
                            editor.putBoolean("play_pause_status", true);

                            uri = intentBundle.getString("path");
                            artist = intentBundle.getString("artist");
                            title = intentBundle.getString("track");
                            album = intentBundle.getString("album");
                            totalDuration = intentBundle.getLong("length");

                            foundMetadata = true;

                            editor.putString("now_playing_uri", uri);
                            editor.putString("now_playing_artist", artist);
                            editor.putString("now_playing_title", title);
                            editor.putString("now_playing_album", album);
                            editor.putLong("now_playing_duration", totalDuration);
                        } else {
                            editor.putBoolean("play_pause_status", false);
                        }
                    }
                }
                break;
        //endregion

        //region JRT Studio Blue
            case "music.musicplayer.blue.playstatechanged":
            case "music.musicplayer.blue.metachanged":
                // Handled the same way as the other JRT Studio players, for the Blue app's
                // actions.
                if (getString(R.string.app_jrtstudio_blue_val).equals(selectedTrueApp)) {
                    if (intentBundle.containsKey("playing")) {
                        if (intentBundle.getBoolean("playing")) {
                            editor.putBoolean("play_pause_status", true);

                            uri = intentBundle.getString("path");
                            artist = intentBundle.getString("artist");
                            title = intentBundle.getString("track");
                            album = intentBundle.getString("album");
                            totalDuration = intentBundle.getLong("length");

                            foundMetadata = true;

                            editor.putString("now_playing_uri", uri);
                            editor.putString("now_playing_artist", artist);
                            editor.putString("now_playing_title", title);
                            editor.putString("now_playing_album", album);
                            editor.putLong("now_playing_duration", totalDuration);
                        } else {
                            editor.putBoolean("play_pause_status", false);
                        }
                    }
                }
                break;
        //endregion

        //region Amazon Music
            case "com.amazon.mp3.playstatechanged":
                if (getString(R.string.app_amazonmusic_val).equals(selectedTrueApp)) {
                    // Amazon reports the play state as an int. 0 or 1 store paused, 2 or 3 store
                    // playing along with the metadata, and any other value writes nothing. A
                    // missing key reads 0, so it counts as paused.
                    int playState = intentBundle.getInt("com.amazon.mp3.playstate");
                    if (playState == 0 || playState == 1) {
                        editor.putBoolean("play_pause_status", false);
                    } else if (playState == 2 || playState == 3) {
                        editor.putBoolean("play_pause_status", true);

                        artist = intentBundle.getString("com.amazon.mp3.artist");
                        title = intentBundle.getString("com.amazon.mp3.track");
                        album = intentBundle.getString("com.amazon.mp3.album");
                        totalDuration = -1;

                        foundMetadata = true;

                        // uri is still null here. SharedPreferences treats putString with null as
                        // removing the key, so an earlier track's URI is cleared.
                        editor.putString("now_playing_uri", uri);
                        editor.putString("now_playing_artist", artist);
                        editor.putString("now_playing_title", title);
                        editor.putString("now_playing_album", album);
                        editor.putLong("now_playing_duration", totalDuration);
                    }
                }
                break;
            // A metadata change leaves the play state as it was last set.
            case "com.amazon.mp3.metachanged":
                if (getString(R.string.app_amazonmusic_val).equals(selectedTrueApp)) {
                    artist = intentBundle.getString("com.amazon.mp3.artist");
                    title = intentBundle.getString("com.amazon.mp3.track");
                    album = intentBundle.getString("com.amazon.mp3.album");
                    totalDuration = -1;

                    foundMetadata = true;

                    editor.putString("now_playing_uri", uri);
                    editor.putString("now_playing_artist", artist);
                    editor.putString("now_playing_title", title);
                    editor.putString("now_playing_album", album);
                    editor.putLong("now_playing_duration", totalDuration);
                }
                break;
        //endregion

        //region com.android.music play state
            case "com.android.music.playstatechanged":
                if (
                        "com.maxmpz.audioplayer".equals(receivedIntentScrobblingSource) ||
                        intentBundle.containsKey("com.maxmpz.audioplayer.source")
                ) {
                    // Poweramp's broadcast only contributes its play state
                    if (getString(R.string.app_poweramp_val).equals(selectedTrueApp) && intentBundle.containsKey("playing")) {
                        setToPlayingDataFound = true;
                    }
                    // This break leaves the switch, so uri and title stay null. After the switch a
                    // true "playing" still sets foundMetadata, but the null title keeps the
                    // notification from being posted.
                    break;
                }

                // BlackPlayer is recognised by the package extra, and the selected value must
                // equal that package.
                if (
                        getString(R.string.app_blackplayerex_val).equals(receivedIntentPackage) ||
                        getString(R.string.app_blackplayerfree_val).equals(receivedIntentPackage)
                ) {
                    if (selectedTrueApp.equals(receivedIntentPackage)) {
                        Uri trackUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, intentBundle.getLong("id", -1));

                        // The duration is read as an int. If it arrives as a long, Bundle.getInt
                        // returns the -1 default.
                        totalDuration = intentBundle.getInt("duration", -1);

                        if (trackUri != null) {
                            uri = trackUri.toString();
                        } else {
                            uri = null;
                        }

                        artist = intentBundle.getString("artist");
                        title = intentBundle.getString("track");
                        album = intentBundle.getString("album");

                        editor.putString("now_playing_uri", uri);
                        editor.putString("now_playing_artist", artist);
                        editor.putString("now_playing_title", title);
                        editor.putString("now_playing_album", album);
                        editor.putLong("now_playing_duration", totalDuration);
                        // The status is written here and again after the switch from the same
                        // extra, so the two agree. The flag is set only when the key exists, which
                        // lets a true value turn on foundMetadata and so the notification.
                        if (intentBundle.getBoolean("playing", false)) {
                            editor.putBoolean("play_pause_status", true);
                        } else {
                            editor.putBoolean("play_pause_status", false);
                        }
                        setToPlayingDataFound = intentBundle.containsKey("playing");
                    }
                } else if (
                        getString(R.string.app_phonograph_val).equals(receivedIntentScrobblingSource) ||
                        getString(R.string.app_retromusic_val).equals(receivedIntentScrobblingSource)
                ) {
                    if (selectedTrueApp.equals(receivedIntentScrobblingSource)) {
                        // Phonograph and Retro Music are matched by scrobbling source, and their
                        // id is read as an int. getInt gives -1 if the id arrives as a long.
                        Uri trackUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, intentBundle.getInt("id", -1));

                        totalDuration = intentBundle.getInt("duration", -1);

                        if (trackUri != null) {
                            uri = trackUri.toString();
                        } else {
                            uri = null;
                        }

                        artist = intentBundle.getString("artist");
                        title = intentBundle.getString("track");
                        album = intentBundle.getString("album");

                        editor.putString("now_playing_uri", uri);
                        editor.putString("now_playing_artist", artist);
                        editor.putString("now_playing_title", title);
                        editor.putString("now_playing_album", album);
                        editor.putLong("now_playing_duration", totalDuration);

                        if (intentBundle.getBoolean("playing", false)) {
                            editor.putBoolean("play_pause_status", true);
                        } else {
                            editor.putBoolean("play_pause_status", false);
                        }
                        setToPlayingDataFound = intentBundle.containsKey("playing");
                    }
                } else if (getString(R.string.app_foobar2000_val).equals(intentBundle.getString("player"))) /* for Foobar2000 */ {
                    // When Foobar2000 is not the selected player, this break ends the switch with
                    // nothing written.
                    if (!selectedTrueApp.equals(intentBundle.getString("player"))) {
                        break;
                    }

                    totalDuration = -1;

                    artist = intentBundle.getString("artist");
                    title = intentBundle.getString("track");
                    album = intentBundle.getString("album");
                    // Foobar2000 supplies no id, so the stored URI key is removed.
                    uri = null;

                    editor.putString("now_playing_uri", uri);
                    editor.putString("now_playing_artist", artist);
                    editor.putString("now_playing_title", title);
                    editor.putString("now_playing_album", album);
                    editor.putLong("now_playing_duration", totalDuration);

                    // The flag is set only for a true value here, so a pause writes false directly
                    // and skips the common check.
                    if (intentBundle.containsKey("playing")) {
                        if (intentBundle.getBoolean("playing")) {
                            setToPlayingDataFound = true;

                            editor.putBoolean("play_pause_status", true);
                        } else {
                            editor.putBoolean("play_pause_status", false);
                        }
                    }
                } else if (getString(R.string.app_gonemad_val).equals(receivedIntentScrobblingSource)/* for GoneMAD */) {
                    if (!selectedTrueApp.equals(receivedIntentScrobblingSource)) {
                        break;
                    }

                    // GoneMAD's duration is treated as seconds: 245 becomes 245000, and the -1
                    // default becomes -1000. No URI is built for this player.
                    totalDuration = intentBundle.getLong("duration", -1) * 1000;
                    uri = null;

                    artist = intentBundle.getString("artist");
                    title = intentBundle.getString("track");
                    album = intentBundle.getString("album");

                    editor.putString("now_playing_uri", uri);
                    editor.putString("now_playing_artist", artist);
                    editor.putString("now_playing_title", title);
                    editor.putString("now_playing_album", album);
                    editor.putLong("now_playing_duration", totalDuration);

                    if (intentBundle.containsKey("playing")) {
                        if (intentBundle.getBoolean("playing")) {
                            setToPlayingDataFound = true;

                            editor.putBoolean("play_pause_status", true);
                        } else {
                            editor.putBoolean("play_pause_status", false);
                        }
                    }
                } else if (getString(R.string.app_googleplaymusic_val).equals(selectedTrueApp)) { // for Google Play Music
                    // This branch is chosen by the selected value alone, once the sender matched
                    // none of the player checks above. Its URI key is always removed.
                    totalDuration = intentBundle.getLong("duration", -1);

                    artist = intentBundle.getString("artist");
                    title = intentBundle.getString("track");
                    album = intentBundle.getString("album");

                    editor.putString("now_playing_uri", null);
                    editor.putString("now_playing_artist", artist);
                    editor.putString("now_playing_title", title);
                    editor.putString("now_playing_album", album);
                    editor.putLong("now_playing_duration", totalDuration);


                    // intent.hasExtra and getBooleanExtra read the same extras as intentBundle.
                    if (intent.hasExtra("playing")) {
                        if (intent.getBooleanExtra("playing", false)) {
                            setToPlayingDataFound = true;

                            editor.putBoolean("play_pause_status", true);
                        } else {
                            editor.putBoolean("play_pause_status", false);
                        }
                    }
                } else {
                    // When Walkman, Poweramp or the all-players value is selected, other
                    // com.android.music broadcasts are ignored. Any other selection accepts them
                    // from any sender.
                    if (
                            getString(R.string.app_walkman_val).equals(selectedTrueApp) ||
                            getString(R.string.app_poweramp_val).equals(selectedTrueApp) ||
                            getString(R.string.app_allplayers_val).equals(selectedTrueApp)
                    ) {
                        break;
                    }
                    // generic folks
                    Uri trackUri = null;

                    // try to get duration
                    totalDuration = intentBundle.getLong("duration", -1);
                    // Senders store extras as either long or int. Bundle.getLong returns the
                    // default when the value is an int, so the int read is tried next. A duration
                    // still missing stays -1.
                    if (totalDuration < 0) {
                        totalDuration = intentBundle.getInt("duration", -1);
                    }
                    // such small values are taken as seconds
                    if (0 < totalDuration && totalDuration < 600) {
                        // For example, 245 becomes 245000 ms while 245000 is kept. Zero and
                        // negative values are left unchanged.
                        totalDuration *= 1000;
                    }

                    // The id uses the same long-then-int fallback. Only a positive id builds a
                    // content URI, and otherwise the URI key is removed.
                    long audioId = intentBundle.getLong("id", -1);
                    if (audioId < 0) {
                        audioId = intentBundle.getInt("id", -1);
                    }

                    if (audioId > 0) {
                        trackUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, audioId);
                    }

                    if (trackUri != null) {
                        uri = trackUri.toString();
                    } else {
                        uri = null;
                    }

                    artist = intentBundle.getString("artist");
                    title = intentBundle.getString("track");
                    album = intentBundle.getString("album");

                    editor.putString("now_playing_uri", uri);
                    editor.putString("now_playing_artist", artist);
                    editor.putString("now_playing_title", title);
                    editor.putString("now_playing_album", album);
                    editor.putLong("now_playing_duration", totalDuration);

                    // In this play-state branch foundMetadata is set only through the common check
                    // after the switch, which means only when "playing" is true.
                    if (intentBundle.containsKey("playing")) {
                        if (intentBundle.getBoolean("playing")) {
                            setToPlayingDataFound = true;

                            editor.putBoolean("play_pause_status", true);
                        } else {
                            editor.putBoolean("play_pause_status", false);
                        }

                        if (intentBundle.getBoolean("playing", false)) {
                            editor.putBoolean("play_pause_status", true);
                        } else {
                            editor.putBoolean("play_pause_status", false);
                        }
                    }
                }
                break;
        //endregion

        //region Media Center
            case "com.android.mediacenter.playstatechanged":
                // Media Center takes the same fields for its play-state and metadata actions and
                // sets foundMetadata in both, but never writes the play state. A missing duration
                // reads 0.
                if (getString(R.string.app_mediacenter_val).equals(selectedTrueApp)) {
                    Uri trackUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, intentBundle.getLong("id", -1));

                    totalDuration = intentBundle.getLong("duration");

                    if (trackUri != null) {
                        uri = trackUri.toString();
                    } else {
                        uri = null;
                    }

                    artist = intentBundle.getString("artist");
                    title = intentBundle.getString("track");
                    album = intentBundle.getString("album");

                    foundMetadata = true;

                    editor.putString("now_playing_uri", uri);
                    editor.putString("now_playing_artist", artist);
                    editor.putString("now_playing_title", title);
                    editor.putString("now_playing_album", album);
                    editor.putLong("now_playing_duration", totalDuration);
                }
                break;
            // Same as the play-state case just above.
            case "com.android.mediacenter.metachanged":
                if (getString(R.string.app_mediacenter_val).equals(selectedTrueApp)) {
                    Uri trackUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, intentBundle.getLong("id", -1));

                    totalDuration = intentBundle.getLong("duration");

                    if (trackUri != null) {
                        uri = trackUri.toString();
                    } else {
                        uri = null;
                    }

                    artist = intentBundle.getString("artist");
                    title = intentBundle.getString("track");
                    album = intentBundle.getString("album");

                    foundMetadata = true;

                    editor.putString("now_playing_uri", uri);
                    editor.putString("now_playing_artist", artist);
                    editor.putString("now_playing_title", title);
                    editor.putString("now_playing_album", album);
                    editor.putLong("now_playing_duration", totalDuration);
                }
                break;
        //endregion

        //region Everything else
            case "com.android.music.metachanged":
                // Metadata on the generic action goes through the same sender checks as the
                // play-state case. Here, though, each accepted branch sets foundMetadata itself,
                // so a notification can follow even while the sender reports a pause.
                if (
                        getString(R.string.app_blackplayerex_val).equals(receivedIntentPackage) ||
                        getString(R.string.app_blackplayerfree_val).equals(receivedIntentPackage)
                ) {
                    if (!selectedTrueApp.equals(receivedIntentPackage)) {
                        break;
                    }
                    Uri trackUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, intentBundle.getLong("id", -1));

                    totalDuration = intentBundle.getInt("duration", -1);

                    if (trackUri != null) {
                        uri = trackUri.toString();
                    } else {
                        uri = null;
                    }

                    artist = intentBundle.getString("artist");
                    title = intentBundle.getString("track");
                    album = intentBundle.getString("album");

                    foundMetadata = true;

                    editor.putString("now_playing_uri", uri);
                    editor.putString("now_playing_artist", artist);
                    editor.putString("now_playing_title", title);
                    editor.putString("now_playing_album", album);
                    editor.putLong("now_playing_duration", totalDuration);

                    // The play state is left to the common check after the switch, and only when
                    // the extra is present. Otherwise play_pause_status keeps its earlier value.
                    setToPlayingDataFound = intentBundle.containsKey("playing");
                } else if (
                        getString(R.string.app_phonograph_val).equals(receivedIntentScrobblingSource) ||
                        getString(R.string.app_retromusic_val).equals(receivedIntentScrobblingSource)
                ) {
                    if (!selectedTrueApp.equals(receivedIntentScrobblingSource)) {
                        break;
                    }
                    Uri trackUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, intentBundle.getInt("id", -1));

                    totalDuration = intentBundle.getInt("duration", -1);

                    if (trackUri != null) {
                        uri = trackUri.toString();
                    } else {
                        uri = null;
                    }

                    artist = intentBundle.getString("artist");
                    title = intentBundle.getString("track");
                    album = intentBundle.getString("album");

                    foundMetadata = true;

                    editor.putString("now_playing_uri", uri);
                    editor.putString("now_playing_artist", artist);
                    editor.putString("now_playing_title", title);
                    editor.putString("now_playing_album", album);
                    editor.putLong("now_playing_duration", totalDuration);

                    setToPlayingDataFound = intentBundle.containsKey("playing");
                } else if (getString(R.string.app_foobar2000_val).equals(intentBundle.getString("player"))) /* for Foobar2000 */ {
                    if (!selectedTrueApp.equals(intentBundle.getString("player"))) {
                        break;
                    }

                    totalDuration = -1;

                    artist = intentBundle.getString("artist");
                    title = intentBundle.getString("track");
                    album = intentBundle.getString("album");
                    uri = null;

                    foundMetadata = true;

                    editor.putString("now_playing_uri", uri);
                    editor.putString("now_playing_artist", artist);
                    editor.putString("now_playing_title", title);
                    editor.putString("now_playing_album", album);
                    editor.putLong("now_playing_duration", totalDuration);

                    if (intentBundle.containsKey("playing")) {
                        if (intentBundle.getBoolean("playing")) {
                            setToPlayingDataFound = true;

                            editor.putBoolean("play_pause_status", true);
                        } else {
                            editor.putBoolean("play_pause_status", false);
                        }
                    }
                } else if (getString(R.string.app_gonemad_val).equals(receivedIntentScrobblingSource)/* for GoneMAD */) {
                    if (!selectedTrueApp.equals(receivedIntentScrobblingSource)) {
                        break;
                    }

                    // Uses the same seconds-to-milliseconds conversion as the play-state case.
                    totalDuration = intentBundle.getLong("duration", -1) * 1000;
                    uri = null;

                    artist = intentBundle.getString("artist");
                    title = intentBundle.getString("track");
                    album = intentBundle.getString("album");

                    foundMetadata = true;

                    editor.putString("now_playing_uri", uri);
                    editor.putString("now_playing_artist", artist);
                    editor.putString("now_playing_title", title);
                    editor.putString("now_playing_album", album);
                    editor.putLong("now_playing_duration", totalDuration);

                    setToPlayingDataFound = intentBundle.containsKey("playing");
                } else if (getString(R.string.app_googleplaymusic_val).equals(selectedTrueApp)) {
                    totalDuration = intentBundle.getLong("duration", -1);

                    artist = intentBundle.getString("artist");
                    title = intentBundle.getString("track");
                    album = intentBundle.getString("album");

                    foundMetadata = true;

                    editor.putString("now_playing_uri", null);
                    editor.putString("now_playing_artist", artist);
                    editor.putString("now_playing_title", title);
                    editor.putString("now_playing_album", album);
                    editor.putLong("now_playing_duration", totalDuration);


                    if (intent.hasExtra("playing")) {
                        if (intent.getBooleanExtra("playing", false)) {
                            setToPlayingDataFound = true;

                            editor.putBoolean("play_pause_status", true);
                        } else {
                            editor.putBoolean("play_pause_status", false);
                        }
                    }
                } else {
                    if (
                            getString(R.string.app_walkman_val).equals(selectedTrueApp) ||
                            getString(R.string.app_poweramp_val).equals(selectedTrueApp) ||
                            getString(R.string.app_allplayers_val).equals(selectedTrueApp)
                    ) {
                        break;
                    }
                    /// generic folks
                    Uri trackUri = null;

                    // try to get duration
                    totalDuration = intentBundle.getLong("duration", -1);
                    if (totalDuration < 0) {
                        totalDuration = intentBundle.getInt("duration", -1);
                    }
                    // such small values are taken as seconds
                    if (0 < totalDuration && totalDuration < 600) {
                        // For example, 245 becomes 245000 ms, and values of 600 or more are kept
                        // as milliseconds.
                        totalDuration *= 1000;
                    }

                    long audioId = intentBundle.getLong("id", -1);
                    if (audioId < 0) {
                        audioId = intentBundle.getInt("id", -1);
                    }

                    if (audioId > 0) {
                        trackUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, audioId);
                    }

                    if (trackUri != null) {
                        uri = trackUri.toString();
                    } else {
                        uri = null;
                    }

                    artist = intentBundle.getString("artist");
                    title = intentBundle.getString("track");
                    album = intentBundle.getString("album");

                    // Unlike the play-state branch, foundMetadata is set here whatever the value
                    // of "playing".
                    foundMetadata = true;

                    editor.putString("now_playing_uri", uri);
                    editor.putString("now_playing_artist", artist);
                    editor.putString("now_playing_title", title);
                    editor.putString("now_playing_album", album);
                    editor.putLong("now_playing_duration", totalDuration);

                    setToPlayingDataFound = intentBundle.containsKey("playing");
                }
                break;
            // These unprefixed actions carry the same fields as the other JRT Studio players.
            case "music.musicplayer.playstatechanged":
            case "music.musicplayer.metachanged":
                if (getString(R.string.app_jrtstudio_music_val).equals(selectedTrueApp)) {
                    if (intentBundle.containsKey("playing")) {
                        if (intentBundle.getBoolean("playing")) {
                            editor.putBoolean("play_pause_status", true);

                            uri = intentBundle.getString("path");
                            artist = intentBundle.getString("artist");
                            title = intentBundle.getString("track");
                            album = intentBundle.getString("album");
                            totalDuration = intentBundle.getLong("length");

                            foundMetadata = true;

                            editor.putString("now_playing_uri", uri);
                            editor.putString("now_playing_artist", artist);
                            editor.putString("now_playing_title", title);
                            editor.putString("now_playing_album", album);
                            editor.putLong("now_playing_duration", totalDuration);
                        } else {
                            editor.putBoolean("play_pause_status", false);
                        }
                    }
                }
                break;
        //endregion
        }

        // A reported play state decides the status; playing also allows the notification
        if (setToPlayingDataFound) {
            // Reading again with a false default returns the sent value, because the flag is set
            // only when the key exists or is true. A true value also permits the notification for
            // cases that did not set foundMetadata themselves.
            if (intentBundle.getBoolean("playing", false)) {
                editor.putBoolean("play_pause_status", true);
                foundMetadata = true;
            } else {
                editor.putBoolean("play_pause_status", false);
            }
        }

        // apply() updates the in-memory preferences at once and writes them to disk in the
        // background, so readers in this process see the new values right away.
        editor.apply();

        // A notification needs the option turned on, an accepted track and a non-empty title.
        // State-only broadcasts, such as Walkman's pause or Poweramp's play state, fail these
        // checks.
        if (prefs.getBoolean(getString(R.string.notification_pref), false) && foundMetadata && title != null && title.length() > 0) {
            PendingIntent intent_to_kick = null;
            // The preference chooses what a tap opens. Any value other than search or floating
            // opens the main screen.
            String notificationIntentOpen = prefs.getString(getString(R.string.notification_open_pref), getString(R.string.open_lyrics_val));
            if (getString(R.string.open_search_val).equals(notificationIntentOpen)) {

                // NEW_TASK is needed to start an activity from a service context, and CLEAR_TASK
                // starts it in a fresh task that replaces the app's existing one.
                Intent intentOpen = new Intent(getApplicationContext(), SearchActivity.class);
                intentOpen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intentOpen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                // The track URI becomes the intent data when known, and artist and title travel as
                // extras for the search.
                if (uri != null) {
                    intentOpen.setData(Uri.parse(uri));
                }
                intentOpen.putExtra("intent_artist", artist);
                intentOpen.putExtra("intent_title", title);

                // Request code 0 with FLAG_UPDATE_CURRENT reuses a matching PendingIntent and
                // swaps in the new extras, so a tap always carries the latest artist and title.
                // Matching ignores extras but not data, so a different URI gives a separate
                // PendingIntent.
                intent_to_kick = PendingIntent.getActivity(getApplicationContext(), 0, intentOpen, PendingIntent.FLAG_UPDATE_CURRENT);

                // Every branch posts with id 0, so each new track replaces the single notification
                // instead of adding another. setAutoCancel(false) keeps it in place after a tap.
                NotificationManagerCompat.from(getApplicationContext()).notify(
                        0,
                        new NotificationCompat.Builder(getApplicationContext(), getString(R.string.notification_id_lyrics))
                                .setAutoCancel(false)
                                .setContentTitle(title)
                                .setContentText(artist)
                                .setTicker(getString(R.string.app_name))
                                .setSmallIcon(R.mipmap.ic_notification)
                                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                                .setContentIntent(intent_to_kick)
                                .build());
            } else if (getString(R.string.open_floating_val).equals(notificationIntentOpen)) {
                // The floating-window opener receives no track data. NO_HISTORY keeps it off the
                // back stack once the user leaves it.
                Intent intentOpen = new Intent(getApplicationContext(), OpenFloatingWindowActivity.class);

                intentOpen.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

                intent_to_kick = PendingIntent.getActivity(getApplicationContext(), 0, intentOpen, PendingIntent.FLAG_UPDATE_CURRENT);

                NotificationManagerCompat.from(getApplicationContext()).notify(
                        0,
                        new NotificationCompat.Builder(getApplicationContext(), getString(R.string.notification_id_lyrics))
                                .setAutoCancel(false)
                                .setContentTitle(title)
                                .setContentText(artist)
                                .setTicker(getString(R.string.app_name))
                                .setSmallIcon(R.mipmap.ic_notification)
                                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                                .setContentIntent(intent_to_kick)
                                .build());
            } else {
                // The default choice opens the main screen with the track URI as data, but without
                // the artist and title extras.
                Intent intentOpen = new Intent(getApplicationContext(), MainActivity.class);
                intentOpen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intentOpen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                if (uri != null) {
                    intentOpen.setData(Uri.parse(uri));
                }

                intent_to_kick = PendingIntent.getActivity(getApplicationContext(), 0, intentOpen, PendingIntent.FLAG_UPDATE_CURRENT);

                NotificationManagerCompat.from(getApplicationContext()).notify(
                        0,
                        new NotificationCompat.Builder(getApplicationContext(), getString(R.string.notification_id_lyrics))
                                .setAutoCancel(false)
                                .setContentTitle(title)
                                .setContentText(artist)
                                .setTicker(getString(R.string.app_name))
                                .setSmallIcon(R.mipmap.ic_notification)
                                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                                .setContentIntent(intent_to_kick)
                                .build());
            }
        }

        // Releases the wake lock that WakefulBroadcastReceiver took when it started this service.
        // It runs after the preference and notification work, so the device stays awake until that
        // work is done.
        WakefulBroadcastReceiver.completeWakefulIntent(intent);
    }
}
