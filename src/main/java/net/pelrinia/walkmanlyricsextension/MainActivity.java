/*
 * Builds the lyrics screen with a theme from the preferences, then wires MusicInfo, an
 * AutoScroller and a PlaybackPosition token over one scroll view, plus ads. Between onResume and
 * onPause it follows three sources. The app's playing, stopped and refresh broadcasts drive
 * scrolling from a locally counted position. Player broadcasts go on to NowPlayingService. Changes
 * to the now_playing_* preferences reload a different track. The extras of the starting or new
 * intent choose what shows first, and the options menu hands the shown track to other screens and
 * dialogs, whose results return through the three listener methods.
 */
package net.pelrinia.walkmanlyricsextension;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;

/**
 * The lyrics screen. It shows the track being played through MusicInfo, follows the app's own
 * broadcasts and the players' broadcasts while it is in front, and scrolls the lyrics with the
 * playback.
 */
public class MainActivity extends Activity implements AlertDialogFragment.OnAlertClickedListener,
        SaveDialogFragment.OnSaveClickedListener, ListDialogFragment.OnListClickedListener {

    public static final String NAME = "net.pelrinia.walkmanlyricsextension.MainActivity";

    /**
     * The player actions that NowPlayingReceiver is declared for in the manifest. That receiver
     * drops them while this screen is in front, so this screen takes them itself then.
     */
    static final String[] PLAYER_ACTIONS = {
            "com.sonyericsson.music.playbackcontrol.ACTION_TRACK_STARTED",
            "com.sonyericsson.music.playbackcontrol.ACTION_PAUSED",
            "com.sonyericsson.music.TRACK_PREPARED",
            "com.sonyericsson.music.TRACK_TO_BE_PREPARED",
            "com.maxmpz.audioplayer.TRACK_CHANGED",
            "com.jetappfactory.jetaudio.playstatechanged",
            "com.jetappfactory.jetaudio.metachanged",
            "com.jetappfactory.jetaudioplus.playstatechanged",
            "com.jetappfactory.jetaudioplus.metachanged",
            "com.jrtstudio.AnotherMusicPlayer.playstatechanged",
            "com.jrtstudio.AnotherMusicPlayer.metachanged",
            "com.jrtstudio.music.playstatechanged",
            "com.jrtstudio.music.metachanged",
            "music.musicplayer.blue.playstatechanged",
            "music.musicplayer.blue.metachanged",
            "com.amazon.mp3.playstatechanged",
            "com.amazon.mp3.metachanged",
            "com.android.music.playstatechanged",
            "com.android.music.metachanged",
            "com.android.mediacenter.playstatechanged",
            "com.android.mediacenter.metachanged",
            "music.musicplayer.playstatechanged",
            "music.musicplayer.metachanged"
    };

    /**
     * The default preferences, holding both the settings and the now_playing_* track that the
     * service and MusicInfo store.
     */
    SharedPreferences sharedPreferences;
    MusicInfo musicInfo;
    AutoScroller autoScroller;
    PlaybackPosition playbackPosition;
    /**
     * The track on screen. Broadcasts and preference changes are compared against these two fields
     * so that only a different track reloads, and TextUtils.equals treats two nulls as equal.
     */
    private String mShownArtist;
    private String mShownTitle;
    /**
     * Playback of the shown track, counted from the playing and stopped broadcasts: the position
     * reached before the last start, and when that start was.
     */
    private boolean mPlaying;
    private long mPlayedPosition;
    private long mPlayingSince;

    /**
     * The app's own broadcasts: playing and stopped from NotificationListener, refresh from
     * SaveLyricsTagTask.
     */
    private final BroadcastReceiver appReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Utils.BC_PLAYING.equals(intent.getAction())) {
                String artist = intent.getStringExtra(Utils.BC_TAG_ARTIST);
                String title = intent.getStringExtra(Utils.BC_TAG_TITLE);
                // A different track resets the counted position to 0 and stops scrolling before
                // the start below. The same track keeps its position, so a resume continues where
                // it paused.
                if (!TextUtils.equals(artist, mShownArtist) || !TextUtils.equals(title, mShownTitle)) {
                    showTrack(null, artist, title, intent.getStringExtra(Utils.BC_TAG_ALBUM),
                            intent.getLongExtra(Utils.BC_TAG_DURATION, -1));
                    autoScroller.stop();
                    playbackPosition.pause();
                    mPlaying = false;
                    mPlayedPosition = 0;
                }
                // Repeated playing broadcasts are ignored while already playing, so mPlayingSince
                // keeps the first start time.
                if (!mPlaying) {
                    mPlaying = true;
                    mPlayingSince = SystemClock.elapsedRealtime();
                    // Both scrolling and the position token start from the milliseconds counted so
                    // far, not from zero.
                    autoScroller.startPlus(mPlayedPosition, musicInfo.getDuration());
                    // The setting is read at every start, so switching it on applies from the next
                    // playing broadcast.
                    if (sharedPreferences.getBoolean(getString(R.string.show_playback_position_pref), false)) {
                        playbackPosition.start(mPlayedPosition, musicInfo.getDuration());
                    }
                }
            } else if (Utils.BC_STOPPED.equals(intent.getAction())) {
                if (mPlaying) {
                    mPlaying = false;
                    // For example, a start at elapsedRealtime 10,000 and a stop at 25,000, with
                    // 5,000 already counted, give 20,000. A stop without a prior start adds
                    // nothing.
                    mPlayedPosition += SystemClock.elapsedRealtime() - mPlayingSince;
                }
                autoScroller.pause();
                playbackPosition.pause();
                // A tag change that Utils queued while music played is written now.
                if (LyricsInQueue.getDocumentFile() != null) {
                    new SaveLyricsTagTask(getApplicationContext(), LyricsInQueue.getFile(), LyricsInQueue.getDocumentFile(), getFragmentManager())
                            .execute(LyricsInQueue.getArtist(), LyricsInQueue.getTitle(), LyricsInQueue.getLyrics());
                    // The queue is emptied once the task is created, so a later stop does not
                    // write the same change again.
                    LyricsInQueue.removeInQueue();
                }
            } else if (Utils.BC_REFRESH.equals(intent.getAction())) {
                // Lyrics are reloaded for the stored now-playing track, which can differ from a
                // candidate shown by hand.
                musicInfo.refreshLyricsService(sharedPreferences.getString(Utils.NOW_PLAYING_URI, null),
                        sharedPreferences.getString(Utils.NOW_PLAYING_ARTIST, null),
                        sharedPreferences.getString(Utils.NOW_PLAYING_TITLE, null),
                        sharedPreferences.getString(Utils.NOW_PLAYING_ALBUM, null));
            }
        }
    };

    /**
     * Player broadcasts while this screen is in front, handed to NowPlayingService as
     * NowPlayingReceiver does. The track shows once the service has stored it.
     */
    private final BroadcastReceiver playerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // From Lollipop, with the notification listener enabled, the playing and stopped
            // broadcasts already come from NotificationListener, so player broadcasts are dropped
            // here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && NotificationListener.isEnabled(context)) {
                return;
            }
            Intent serviceIntent = new Intent(context, NowPlayingService.class);
            // The player's extras are copied whole. Its action is added as an "action" extra
            // because the service intent carries its own component, not the player's action.
            serviceIntent.putExtras(intent);
            serviceIntent.putExtra("action", intent.getAction());
            startService(serviceIntent);
        }
    };

    /**
     * Registered only between onResume and onPause, like the two receivers.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener nowPlayingListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            // MusicInfo stores the values it shows under the same keys, so only another track
            // reloads.
            if ((Utils.NOW_PLAYING_TITLE.equals(key) || Utils.NOW_PLAYING_ARTIST.equals(key))
                    && (!TextUtils.equals(prefs.getString(Utils.NOW_PLAYING_TITLE, null), mShownTitle)
                    || !TextUtils.equals(prefs.getString(Utils.NOW_PLAYING_ARTIST, null), mShownArtist))) {
                // With a null URI, showNowPlaying uses the stored one.
                showNowPlaying(null);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Light blue is used when the preference was never set.
        String mThemeValue = sharedPreferences.getString(getString(R.string.theme_pref), getString(R.string.theme_light_blue_val));

        // setTheme must run before setContentView to affect the inflated views. Exact dark and
        // light matches are tried first, then substring matches in the listed order, and a value
        // matching none keeps the activity's default theme.
        if (mThemeValue.equals(getString(R.string.theme_dark_val))) {
            setTheme(R.style.DarkSearch);
        } else if (mThemeValue.equals(getString(R.string.theme_light_val))) {
            setTheme(R.style.LightSearch);
        } else if (mThemeValue.contains(getString(R.string.theme_dark_blue_val))) {
            setTheme(R.style.DarkBlueSearch);
        } else if (mThemeValue.contains(getString(R.string.theme_light_blue_val))) {
            setTheme(R.style.LightBlueSearch);
        } else if (mThemeValue.contains(getString(R.string.theme_dark_green_val))) {
            setTheme(R.style.DarkGreenSearch);
        } else if (mThemeValue.contains(getString(R.string.theme_light_green_val))) {
            setTheme(R.style.LightGreenSearch);
        } else if (mThemeValue.contains(getString(R.string.theme_dark_red_val))) {
            setTheme(R.style.DarkRedSearch);
        } else if (mThemeValue.contains(getString(R.string.theme_light_red_val))) {
            setTheme(R.style.LightRedSearch);
        } else if (mThemeValue.contains(getString(R.string.theme_dark_val))) {
            setTheme(R.style.DarkSearch);
        } else if (mThemeValue.contains(getString(R.string.theme_light_val))) {
            setTheme(R.style.LightSearch);
        }

        setContentView(R.layout.activity_main);

        ScrollView scrollView = findViewById(R.id.main_scroll);
        TextView lyricsText = findViewById(R.id.main_lyrics);
        Button positionToken = findViewById(R.id.main_position);
        // Visibility is decided once here, so changing the setting only shows or hides the token
        // after the screen is created again.
        positionToken.setVisibility(sharedPreferences.getBoolean(getString(R.string.show_playback_position_pref), false) ? View.VISIBLE : View.GONE);
        autoScroller = new AutoScroller(scrollView, lyricsText);
        playbackPosition = new PlaybackPosition(positionToken, scrollView);

        AdRequest.Builder adRequest = new AdRequest.Builder();
        // Ads are personalized unless the setting was turned off, since the default is true.
        if (!sharedPreferences.getBoolean(getString(R.string.ads_personalized_pref), true)) {
            // "npa" = "1" asks AdMob for non-personalized ads.
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            adRequest.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }
        ((AdView) findViewById(R.id.adView)).loadAd(adRequest.build());
        InterstitialAd interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.interstitial_ad_unit_id));

        musicInfo = new MusicInfo(getApplicationContext(), sharedPreferences, getFragmentManager(),
                (ImageView) findViewById(R.id.main_artwork), (TextView) findViewById(R.id.main_info), lyricsText, interstitialAd);

        setPlaybackControls(scrollView);
        // onCreate handles only the launching intent; later ones arrive through onNewIntent.
        showIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this intent instead of the launching one.
        setIntent(intent);
        showIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flags are applied on every resume because the system may clear them while the screen
        // is away.
        if (sharedPreferences.getBoolean(getString(R.string.fullscreen_mode_pref), false)) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }

        IntentFilter appFilter = new IntentFilter();
        appFilter.addAction(Utils.BC_PLAYING);
        appFilter.addAction(Utils.BC_STOPPED);
        appFilter.addAction(Utils.BC_REFRESH);
        // Receivers are registered here and unregistered in onPause, so broadcasts reach this
        // screen only while it is in front.
        registerReceiver(appReceiver, appFilter);
        IntentFilter playerFilter = new IntentFilter();
        for (String action : PLAYER_ACTIONS) {
            playerFilter.addAction(action);
        }
        registerReceiver(playerReceiver, playerFilter);
        sharedPreferences.registerOnSharedPreferenceChangeListener(nowPlayingListener);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(appReceiver);
        unregisterReceiver(playerReceiver);
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(nowPlayingListener);
    }

    @Override
    protected void onDestroy() {
        // Stops scrolling and the position token before the views they drive are destroyed.
        autoScroller.stop();
        playbackPosition.pause();
        super.onDestroy();
    }

    /**
     * A candidate chosen in SearchActivity, the track of the now-playing notification (the
     * intent's data), the lyrics handed over by the floating window, or else the now-playing track.
     */
    private void showIntent(Intent intent) {
        // The order of checks decides what shows: a chosen candidate first, then handed-over
        // lyrics, then the track of the intent's data or the stored one.
        if (intent.hasExtra(Utils.INTENT_CANDIDATE_DATABASE)) {
            if (intent.getStringExtra(Utils.INTENT_TITLE) != null) {
                mShownArtist = intent.getStringExtra(Utils.INTENT_ARTIST);
                mShownTitle = intent.getStringExtra(Utils.INTENT_TITLE);
                musicInfo.refreshLyricsService(null, mShownArtist, mShownTitle, null);
            } else {
                // A candidate listed before any search of the search screen comes without artist
                // and title: it is loaded for the stored track.
                refreshNowPlaying(intent);
            }
            // Either branch above has already set mShownArtist and mShownTitle before the
            // candidate's lyrics are requested.
            musicInfo.getLyricsFromDatabaseUrl(intent.getStringExtra(Utils.INTENT_CANDIDATE_DATABASE),
                    intent.getStringExtra(Utils.INTENT_CANDIDATE_ADDRESS));
        } else if (intent.hasExtra(Utils.INTENT_LYRICS)) {
            refreshNowPlaying(intent);
        } else {
            // getData may be null, and showNowPlaying then falls back to the stored URI.
            showNowPlaying(intent.getData());
        }
    }

    /**
     * Shows the track stored in the now_playing_* preferences with its stored lyrics, else those
     * that the intent hands over.
     */
    private void refreshNowPlaying(Intent intent) {
        mShownArtist = sharedPreferences.getString(Utils.NOW_PLAYING_ARTIST, null);
        mShownTitle = sharedPreferences.getString(Utils.NOW_PLAYING_TITLE, null);
        musicInfo.refreshLyricsService(sharedPreferences.getString(Utils.NOW_PLAYING_URI, null),
                mShownArtist, mShownTitle, sharedPreferences.getString(Utils.NOW_PLAYING_ALBUM, null), intent);
    }

    /**
     * Shows the track stored in the now_playing_* preferences, at the given URI when one is given.
     */
    private void showNowPlaying(Uri uri) {
        // A missing or empty stored URI leaves uri null.
        if (uri == null && !TextUtils.isEmpty(sharedPreferences.getString(Utils.NOW_PLAYING_URI, null))) {
            uri = Uri.parse(sharedPreferences.getString(Utils.NOW_PLAYING_URI, null));
        }
        showTrack(uri, sharedPreferences.getString(Utils.NOW_PLAYING_ARTIST, null),
                sharedPreferences.getString(Utils.NOW_PLAYING_TITLE, null),
                sharedPreferences.getString(Utils.NOW_PLAYING_ALBUM, null),
                sharedPreferences.getLong(Utils.NOW_PLAYING_DURATION, -1));
    }

    private void showTrack(Uri uri, String artist, String title, String album, long duration) {
        mShownArtist = artist;
        mShownTitle = title;
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager or active network counts as offline, and MusicInfo
        // receives only this true or false flag.
        NetworkInfo networkInfo = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
        musicInfo.setLyrics(uri, artist, title, album, duration, networkInfo != null && networkInfo.isConnected());
    }

    /**
     * Previous, play/pause and next as buttons, as gestures on the lyrics (see gestures_desc), or
     * both, by playback_controls_pref.
     */
    private void setPlaybackControls(ScrollView scrollView) {
        // Buttons are the default. The gestures value hides the button bar, though its buttons
        // keep their listeners, and the both value keeps the bar and adds gestures.
        String controls = sharedPreferences.getString(getString(R.string.playback_controls_pref), getString(R.string.playback_controls_buttons_val));
        if (getString(R.string.playback_controls_gestures_val).equals(controls)) {
            findViewById(R.id.main_controls).setVisibility(View.GONE);
        }
        findViewById(R.id.main_previous).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMediaKey(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
            }
        });
        findViewById(R.id.main_play_pause).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMediaKey(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
            }
        });
        findViewById(R.id.main_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMediaKey(KeyEvent.KEYCODE_MEDIA_NEXT);
            }
        });

        if (getString(R.string.playback_controls_gestures_val).equals(controls) || getString(R.string.both_val).equals(controls)) {
            final GestureDetector gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    sendMediaKey(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
                    return true;
                }

                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                    // Only a mostly horizontal swipe counts, so vertical scrolling stays free.
                    if (Math.abs(velocityX) <= Math.abs(velocityY)) {
                        return false;
                    }
                    // For example, velocityX -1200 with velocityY 300 is a leftward swipe and
                    // sends next, while a rightward one sends previous.
                    sendMediaKey(velocityX < 0 ? KeyEvent.KEYCODE_MEDIA_NEXT : KeyEvent.KEYCODE_MEDIA_PREVIOUS);
                    return true;
                }
            });
            scrollView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    gestureDetector.onTouchEvent(event);
                    // Returning false leaves every touch to the ScrollView, so scrolling still
                    // works while the detector watches alongside.
                    return false;
                }
            });
        }
    }

    private void sendMediaKey(int keyCode) {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            // Dispatching a down and then an up event mimics one full press of a media key.
            audioManager.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
            audioManager.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.menu_search_lyrics) {
            Intent intent = new Intent(getApplicationContext(), SearchActivity.class);
            // The value tells SearchActivity which screen opened it.
            intent.putExtra(Utils.INTENT_FIRST_ACTIVITY, "MainActivity");
            intent.putExtra(Utils.INTENT_ARTIST, musicInfo.getArtistNew());
            intent.putExtra(Utils.INTENT_TITLE, musicInfo.getTitle());
            startActivity(intent);
            overridePendingTransition(R.anim.in_right, R.anim.out_left);
        } else if (itemId == R.id.menu_candidates) {
            // Dialog id 0, filled from the items of a new LyricsCandidate.
            ListDialogFragment.newInstance(0, new LyricsCandidate().getItems()).show(getFragmentManager(), "candidates");
        } else if (itemId == R.id.menu_save_lyrics) {
            SaveDialogFragment.newInstance(musicInfo.getTrackArtist(), musicInfo.getTitle(), musicInfo.getTrackFile(), musicInfo.getDisplayedLyrics())
                    .show(getFragmentManager(), "save_lyrics");
        } else if (itemId == R.id.menu_no_lyrics) {
            // The no_lyrics_mark string is saved in the database for the shown track instead of
            // lyrics.
            Utils.saveInDatabase(getApplicationContext(), sharedPreferences, musicInfo.getTrackArtist(), musicInfo.getTitle(), getString(R.string.no_lyrics_mark));
        } else if (itemId == R.id.menu_edit) {
            Intent intent = new Intent(getApplicationContext(), EditLyricsActivity.class);
            // An empty path is passed when the shown track has no file.
            intent.putExtra(Utils.INTENT_PATH, musicInfo.getTrackFile() != null ? musicInfo.getTrackFile().getPath() : "");
            intent.putExtra(Utils.INTENT_TRACKARTIST, musicInfo.getTrackArtist());
            intent.putExtra(Utils.INTENT_ARTIST, musicInfo.getArtistNew());
            intent.putExtra(Utils.INTENT_TITLE, musicInfo.getTitle());
            intent.putExtra(Utils.INTENT_LYRICS, musicInfo.getDisplayedLyrics());
            startActivity(intent);
        } else if (itemId == R.id.menu_floating_window) {
            startActivity(new Intent(getApplicationContext(), OpenFloatingWindowActivity.class));
        } else if (itemId == R.id.menu_saved_lyrics_list) {
            startActivity(new Intent(getApplicationContext(), SavedArtistListActivity.class));
        } else if (itemId == R.id.menu_settings) {
            startActivity(new Intent(getApplicationContext(), SettingsActivity.class));
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onListClicked(int id, int position) {
        // The position is looked up in a new LyricsCandidate, so it must list the same items in
        // the same order as the one behind the dialog.
        LyricsCandidate lyricsCandidate = new LyricsCandidate();
        musicInfo.getLyricsFromDatabaseUrl(lyricsCandidate.getDatabaseNumber(position), lyricsCandidate.getAddress(position));
    }

    @Override
    public void onSaveClicked(String artist, String title, File file, String lyrics) {
        // Utils may queue the write while music plays, and the stopped broadcast in appReceiver
        // then writes the queued change.
        Utils.saveLyricsTag(getApplicationContext(), getFragmentManager(), file, artist, title, lyrics);
    }

    @Override
    public void onPositiveClicked(int id) {
        // The alerts that Utils shows over this screen only inform; none asks for an action here.
    }
}
