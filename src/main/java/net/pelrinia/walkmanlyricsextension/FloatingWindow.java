/*
 * Runs a started service that shows the now-playing track's lyrics in a window floating over other
 * apps. onCreate registers a receiver for two app-specific actions. Each onStartCommand rebuilds
 * the window from preferences (size, position, colours, font, alignment), adds it through
 * WindowManager, creates a MusicInfo that writes into the window's two text views, wires the
 * buttons and triggers a first refresh. Every refresh or search reads the track from the
 * now_playing_* preference keys. The drag and resize handlers change one shared LayoutParams
 * object, and onDestroy unregisters the receiver, cancels the notification and removes the window.
 */
package net.pelrinia.walkmanlyricsextension;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;

public class FloatingWindow extends Service {

    /**
     * The system creates the service itself, so the constructor stays empty and setup happens in
     * onCreate and onStartCommand.
     */
    public FloatingWindow() {
    }

    /**
     * Assigned in onStartCommand and then used by the ad listener, the drag and resize handlers,
     * and onDestroy to attach, move and remove the overlay.
     */
    WindowManager windowManager;
    /**
     * Root of the inflated overlay; it is replaced on every start, and autoSearch looks up the
     * lyrics view through it.
     */
    View myview;
    /**
     * Usable screen bounds in pixels; drag clamping and resize limits are measured against these
     * two values.
     */
    int screenWidth;
    int screenHeight;
    /**
     * Default preferences, holding both the display settings and the now_playing_* track fields.
     */
    SharedPreferences sharedPreferences;
    /**
     * Rebuilt on every start and bound to that start's text views and ad.
     */
    MusicInfo musicInfo;

    /**
     * The playing action refreshes and may also auto-search, while the refresh action only
     * refreshes; both read sharedPreferences and musicInfo, which are first set in onStartCommand.
     */
    public BroadcastReceiver myReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            if ("net.pelrinia.walkmanlyricsextension.playing".equals(intent.getAction())) {
                // Each track field is null when it was never written, and is passed on as null.
                String uri = sharedPreferences.getString("now_playing_uri", null);
                String artist = sharedPreferences.getString("now_playing_artist", null);
                String title = sharedPreferences.getString("now_playing_title", null);
                String album = sharedPreferences.getString("now_playing_album", null);

                musicInfo.refreshLyricsService(uri, artist, title, album);
                // autoSearch runs after the refresh and decides from the lyrics text as it stands
                // at that moment.
                autoSearch(uri, artist, title, album);

            } else if ("net.pelrinia.walkmanlyricsextension.refresh".equals(intent.getAction())) {
                String uri = sharedPreferences.getString("now_playing_uri", null);
                String artist = sharedPreferences.getString("now_playing_artist", null);
                String title = sharedPreferences.getString("now_playing_title", null);
                String album = sharedPreferences.getString("now_playing_album", null);

                // Unlike the playing action, a refresh never starts a search.
                musicInfo.refreshLyricsService(uri, artist, title, album);

            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // The service works only as a started service; any bind request throws here.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // On Android O and later the service runs in the foreground, with a minimum-importance
        // notification on its own channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String NOTIFICATION_CHANNEL_ID = getString(R.string.notification_id_overlay);
            String channelName = getString(R.string.notification_title_overlay);
            Utils.setNotificationChannel(this, NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_MIN);

            Intent channelSettingsIntent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
            channelSettingsIntent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
            channelSettingsIntent.putExtra(Settings.EXTRA_CHANNEL_ID, getString(R.string.notification_id_overlay));
            channelSettingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Tapping the notification opens the system settings page for this channel;
            // FLAG_UPDATE_CURRENT keeps one PendingIntent for request code 0 and replaces its
            // extras.
            PendingIntent notificationIntent = PendingIntent.getActivity(getApplicationContext(), 0, channelSettingsIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            Notification notification = new Notification.Builder(this, NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(getString(R.string.app_name))
                    .setTicker(getString(R.string.app_name))
                    .setSmallIcon(R.mipmap.ic_notification)
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                    .setContentText(getString(R.string.notification_title_overlay))
                    .setAutoCancel(false)
                    .setContentIntent(notificationIntent)
                    .build();
            // onDestroy cancels this same notification id 2, so the two ids must stay equal.
            startForeground(2, notification);
        }


        // A second start replaces the window that the first one added.
        if (myview != null && myview.getParent() != null) {
            // myview is null on the first start, and its parent is null when an earlier addView
            // threw, so removeView is called only for an attached view.
            windowManager.removeView(myview);
        }
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        FrameLayout baseFrame = new FrameLayout(this);
        // Passing a parent with attachToRoot false lets the layout root's attributes resolve
        // without attaching it; the WindowManager params set the real size later.
        myview = inflater.inflate(R.layout.floating_window, baseFrame, false);
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        final LinearLayout rootLayout = myview.findViewById(R.id.floating_root);
        TextView lyricsText = myview.findViewById(R.id.floating_lyrics);
        TextView infoText = myview.findViewById(R.id.floating_info);
        ImageButton settingsButton = myview.findViewById(R.id.floating_settings);
        ImageButton openButton = myview.findViewById(R.id.floating_open);
        ImageButton moveButton = myview.findViewById(R.id.floating_move);
        ImageButton closeButton = myview.findViewById(R.id.floating_close);
        ImageButton refreshButton = myview.findViewById(R.id.floating_refresh);
        ImageButton searchButton = myview.findViewById(R.id.floating_search);
        ImageButton sizeButton = myview.findViewById(R.id.floating_size);

        String theme = sharedPreferences.getString(getString(R.string.theme_pref), getString(R.string.theme_light_blue_val));

        // The size is stored as a string, for example "14" becomes 14 sp, and parseInt throws
        // NumberFormatException on any non-numeric value.
        int fontSize = Integer.parseInt(sharedPreferences.getString(getString(R.string.floating_text_size_pref), getString(R.string.number_14)));
        lyricsText.setTextSize(fontSize);
        infoText.setTextSize(fontSize);

        String bgColor = sharedPreferences.getString(getString(R.string.background_color_pref), getString(R.string.default_val));
        // Alpha from 0 to 255 is stored as a string, and the default 255 is fully opaque.
        int alpha = Integer.parseInt(sharedPreferences.getString(getString(R.string.transparency_pref), "255"));
        int color;
        int red, green, blue, retRed, retGreen, retBlue;

        // A background colour chosen by the user wins; otherwise light themes get white and all
        // others get the dark colour.
        if (!bgColor.equals(getString(R.string.default_val))) {
            color = sharedPreferences.getInt(getString(R.string.background_color_int_pref), ContextCompat.getColor(this, R.color.dark));
        } else {
            if (theme.contains(getString(R.string.theme_light_val))) {
                color = ContextCompat.getColor(this, R.color.white);
            } else {
                color = ContextCompat.getColor(this, R.color.dark);
            }
        }

        // Example: a white background (255,255,255) gives buttons of (205,205,205), and a channel
        // of 30 becomes 80.
        red = Color.red(color);
        green = Color.green(color);
        blue = Color.blue(color);

        // Button background is shifted by 50 per channel to contrast with the window background
        if (red < 128) {
            retRed = red + 50;
        } else {
            retRed = red - 50;
        }
        if (green < 128) {
            retGreen = green + 50;
        } else {
            retGreen = green - 50;
        }
        if (blue < 128) {
            retBlue = blue + 50;
        } else {
            retBlue = blue - 50;
        }
        // The window and both shifted buttons share the same alpha, and only move and refresh get
        // the contrasting colour.
        rootLayout.setBackgroundColor(Color.argb(alpha, red, green, blue));
        moveButton.setBackgroundColor(Color.argb(alpha, retRed, retGreen, retBlue));
        refreshButton.setBackgroundColor(Color.argb(alpha, retRed, retGreen, retBlue));


        String fontName = sharedPreferences.getString(getString(R.string.text_font_pref), getString(R.string.default_val));

        if (fontName.equals(getString(R.string.font_sans_serif_val))) {
            lyricsText.setTypeface(Typeface.SANS_SERIF);
            infoText.setTypeface(Typeface.SANS_SERIF);
        } else if (fontName.equals(getString(R.string.font_serif_val))) {
            lyricsText.setTypeface(Typeface.SERIF);
            infoText.setTypeface(Typeface.SERIF);
        } else if (fontName.equals(getString(R.string.font_monospace_val))) {
            lyricsText.setTypeface(Typeface.MONOSPACE);
            infoText.setTypeface(Typeface.MONOSPACE);
        } else if (fontName.equals(getString(R.string.custom_val))) {
            // createFromFile throws when the saved font file is missing or unreadable, so both
            // views fall back to the default typeface with a toast.
            try {
                File file = new File(getFilesDir(), getString(R.string.custom_font_file));
                lyricsText.setTypeface(Typeface.createFromFile(file));
                infoText.setTypeface(Typeface.createFromFile(file));
            } catch (Exception e) {
                lyricsText.setTypeface(Typeface.DEFAULT);
                infoText.setTypeface(Typeface.DEFAULT);
                Toast.makeText(getApplicationContext(), getString(R.string.failure_read_font), Toast.LENGTH_LONG).show();
            }
        } else {
            lyricsText.setTypeface(Typeface.DEFAULT);
            infoText.setTypeface(Typeface.DEFAULT);
        }

        String textColor = sharedPreferences.getString(getString(R.string.text_color_pref), getString(R.string.default_val));

        if (!textColor.equals(getString(R.string.default_val))) {
            // A grey of 127 per channel is used when a custom colour was selected but its integer
            // value was never saved.
            int textColorValue = sharedPreferences.getInt(getString(R.string.text_color_int_pref), Color.rgb(127, 127, 127));
            lyricsText.setTextColor(textColorValue);
            infoText.setTextColor(textColorValue);
        } else {
            // With no custom colour, dark themes get light grey text and all other themes get dim
            // gray text.
            if (theme.contains(getString(R.string.theme_dark_val))) {
                lyricsText.setTextColor(ContextCompat.getColor(this, R.color.lightgrey));
                infoText.setTextColor(ContextCompat.getColor(this, R.color.lightgrey));
            } else {
                lyricsText.setTextColor(ContextCompat.getColor(this, R.color.dimgray));
                infoText.setTextColor(ContextCompat.getColor(this, R.color.dimgray));
            }
        }

        String align = sharedPreferences.getString(getString(R.string.text_alignment_pref), getString(R.string.text_alignment_left_val));
        // Center maps to CENTER and right to END; any other stored value, including left, maps to
        // START.
        if (align.equals(getString(R.string.text_alignment_center_val))) {
            lyricsText.setGravity(Gravity.CENTER);
            infoText.setGravity(Gravity.CENTER);
        } else if (align.equals(getString(R.string.text_alignment_right_val))) {
            lyricsText.setGravity(Gravity.END);
            infoText.setGravity(Gravity.END);
        } else {
            lyricsText.setGravity(Gravity.START);
            infoText.setGravity(Gravity.START);
        }


        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        // Subtract 25dp from the usable height
        screenHeight = metrics.heightPixels - ((int) (getResources().getDisplayMetrics().density * 25.0f + 0.5f));

        // Defaults are 80% of the width and 60% of the adjusted height. Example: at 1080x1920 and
        // density 3.0, 25*3+0.5 truncates to 75, so screenHeight is 1845, and the window is 864 by
        // 1107.
        final int width = sharedPreferences.getInt(getString(R.string.floating_width_pref), (int) (screenWidth * 0.8));
        final int height = sharedPreferences.getInt(getString(R.string.floating_height_pref), (int) (screenHeight * 0.6));
        // Saved offsets start at 0,0, the top-left corner once gravity is applied below.
        final int x = sharedPreferences.getInt(getString(R.string.floating_x_pref), 0);
        final int y = sharedPreferences.getInt(getString(R.string.floating_y_pref), 0);

        final WindowManager.LayoutParams params;

        // O and later need TYPE_APPLICATION_OVERLAY, while older versions use TYPE_PHONE.
        // FLAG_NOT_FOCUSABLE keeps key focus with the app behind and passes outside touches
        // through. TRANSLUCENT lets the alpha show.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            params = new WindowManager.LayoutParams(
                    width,
                    height,
                    x,
                    y,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT
            );
        } else {
            params = new WindowManager.LayoutParams(
                    width,
                    height,
                    x,
                    y,
                    WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT
            );
        }

        // TOP|START makes x and y offsets from the top-left corner, which the drag clamping relies
        // on.
        params.gravity = Gravity.TOP | Gravity.START;
        params.windowAnimations = android.R.style.Animation_Translucent;

        try {
            // Without the overlay permission addView throws SecurityException; the service keeps
            // running with an unattached view.
            windowManager.addView(myview, params);
        } catch (SecurityException e) {
            Utils.logException(e);
            Toast.makeText(getApplicationContext(), "SecurityException", Toast.LENGTH_LONG).show();
        }

        // The overlay is taken down while an interstitial ad is showing and added back with the
        // same params object when the ad closes.
        final InterstitialAd interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.interstitial_ad_unit_id));
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdOpened() {
                super.onAdOpened();
                windowManager.removeView(myview);
            }
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                // params already holds any drag or resize changes, since both touch listeners
                // alias this object.
                windowManager.addView(myview, params);
            }
            @Override
            public void onAdFailedToLoad(int errorCode) {
                Log.e("InterstitialAd", "error");
                Toast.makeText(getApplicationContext(), getString(R.string.ads_error), Toast.LENGTH_LONG).show();
            }
        });

        // MusicInfo writes the track info and lyrics into infoText and lyricsText and receives the
        // interstitial ad.
        musicInfo = new MusicInfo(getApplicationContext(), sharedPreferences, null, null, infoText, lyricsText, interstitialAd);

        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                // Stopping the service runs onDestroy, which removes the overlay once the settings
                // screen opens.
                stopSelf();
            }
        });

        openButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The lyrics currently shown are sent to MainActivity as the intent_lyrics extra.
                intent.putExtra("intent_lyrics", musicInfo.getLyricsText().getText());
                startActivity(intent);
                stopSelf();
            }
        });

        moveButton.setOnTouchListener(new View.OnTouchListener() {

            // This is the same object as params, so the resize listener and the ad listener see
            // every move.
            private WindowManager.LayoutParams paramsF = params;
            private int initialX;
            private int initialY;
            private float initialTouchX;
            private float initialTouchY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:

                        // The window position and the raw finger position at touch-down are the
                        // reference for the whole drag.
                        initialX = paramsF.x;
                        initialY = paramsF.y;
                        initialTouchX = event.getRawX();
                        initialTouchY = event.getRawY();
                        break;
                    case MotionEvent.ACTION_UP:
                        SharedPreferences.Editor editor = sharedPreferences.edit();

                        // Clamping happens only on release, and the clamped values are what gets
                        // saved. Example: with width 864 and screenWidth 1080, x=300 overflows and
                        // becomes 216, and x=-40 becomes 0.
                        if (paramsF.x < 0) {
                            paramsF.x = 0;
                        } else if (paramsF.x + paramsF.width > screenWidth) {
                            paramsF.x = screenWidth - paramsF.width;
                        }
                        if (paramsF.y < 0) {
                            paramsF.y = 0;
                        } else if (paramsF.y + paramsF.height > screenHeight) {
                            paramsF.y = screenHeight - paramsF.height;
                        }

                        editor.putInt(getString(R.string.floating_x_pref), paramsF.x);
                        editor.putInt(getString(R.string.floating_y_pref), paramsF.y);
                        editor.apply();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // The new position is the start position plus the finger's raw
                        // displacement; starting at x=100, a drag from rawX 500 to 560 gives
                        // x=160.
                        paramsF.x = initialX + (int) (event.getRawX() - initialTouchX);
                        paramsF.y = initialY + (int) (event.getRawY() - initialTouchY);
                        try {
                            windowManager.updateViewLayout(myview, paramsF);
                        } catch (IllegalArgumentException e) {
                            Utils.logException(e);
                            paramsF.x = 0;
                            paramsF.y = 0;
                        }
                        break;
                }
                // Returning false leaves the event unconsumed.
                return false;
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopSelf();
            }
        });

        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does the same as the playing broadcast: a refresh, then a search only if
                // autoSearch allows it.
                String uri = sharedPreferences.getString("now_playing_uri", null);
                String artist = sharedPreferences.getString("now_playing_artist", null);
                String title = sharedPreferences.getString("now_playing_title", null);
                String album = sharedPreferences.getString("now_playing_album", null);

                musicInfo.refreshLyricsService(uri, artist, title, album);
                autoSearch(uri, artist, title, album);
            }
        });

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String uri = sharedPreferences.getString("now_playing_uri", null);
                String artist = sharedPreferences.getString("now_playing_artist", null);
                String title = sharedPreferences.getString("now_playing_title", null);
                String album = sharedPreferences.getString("now_playing_album", null);

                // Searches every time, ignoring the auto-search preference and the length of the
                // current text.
                musicInfo.searchLyricsService(uri, artist, title, album);
            }
        });

        sizeButton.setOnTouchListener(new View.OnTouchListener() {

            private WindowManager.LayoutParams paramsF = params;
            private int initialWidth;
            private int initialHeight;
            private float initialTouchX;
            private float initialTouchY;
            // Counts move events since touch-down, so that only every third event resizes.
            private int count;

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        count = 0;
                        initialWidth = paramsF.width;
                        initialHeight = paramsF.height;
                        initialTouchX = event.getRawX();
                        initialTouchY = event.getRawY();
                        break;
                    case MotionEvent.ACTION_UP:
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        // The size was already clamped during the moves, so it is saved unchanged.
                        editor.putInt(getString(R.string.floating_width_pref), paramsF.width);
                        editor.putInt(getString(R.string.floating_height_pref), paramsF.height);
                        editor.apply();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Only resize on every third move event
                        if (count % 3 == 0) {
                            // Example: starting at 864 wide, a drag from rawX 900 to 800 gives
                            // newWidth 764.
                            int newWidth = initialWidth + (int) (event.getRawX() - initialTouchX);
                            int newHeight = initialHeight + (int) (event.getRawY() - initialTouchY);

                            // Width stays between half and all of screenWidth, and height between
                            // 20% and all of screenHeight; at screenWidth 1080, a newWidth of 400
                            // becomes 540.
                            if (newWidth < screenWidth * 0.5) {
                                paramsF.width = (int) (screenWidth * 0.5);
                            } else if (newWidth > screenWidth) {
                                paramsF.width = screenWidth;
                            } else {
                                paramsF.width = newWidth;
                            }
                            if (newHeight < screenHeight * 0.2) {
                                paramsF.height = (int) (screenHeight * 0.2);
                            } else if (newHeight > screenHeight) {
                                paramsF.height = screenHeight;
                            } else {
                                paramsF.height = newHeight;
                            }
                            try {
                                windowManager.updateViewLayout(myview, paramsF);
                            } catch (IllegalArgumentException e) {
                                Utils.logException(e);
                                // After a failed update the size falls back to the defaults, and
                                // the early return skips count++, so the next move tries again.
                                paramsF.width = (int) (screenWidth * 0.8);
                                paramsF.height = (int) (screenHeight * 0.6);
                                return false;
                            }
                        }
                        count++;
                        break;
                }
                return false;
            }
        });

        String uri = sharedPreferences.getString("now_playing_uri", null);
        String artist = sharedPreferences.getString("now_playing_artist", null);
        String title = sharedPreferences.getString("now_playing_title", null);
        String album = sharedPreferences.getString("now_playing_album", null);

        // The start intent goes to MusicInfo through this overload; after a sticky restart it can
        // be null.
        musicInfo.refreshLyricsService(uri, artist, title, album, intent);
        autoSearch(uri, artist, title, album);

        // START_STICKY has the system recreate the service after it is killed and call
        // onStartCommand again.
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("net.pelrinia.walkmanlyricsextension.playing");
        intentFilter.addAction("net.pelrinia.walkmanlyricsextension.refresh");
        // Registered once per instance here, while onStartCommand can run many times.
        registerReceiver(myReceiver, intentFilter);
    }

    @Override
    public void onDestroy() {
        if (myReceiver != null) {
            // This matches the registration in onCreate.
            unregisterReceiver(myReceiver);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Cancels the foreground notification by the id given to startForeground.
            notificationManager.cancel(2);
        }

        super.onDestroy();
        // A window that addView refused was never attached.
        if (myview.getParent() != null) {
            // Removal at the end takes the overlay off the screen when the service stops.
            windowManager.removeView(myview);
        }
    }

    private void autoSearch(String uri, String artist, String title, String album) {
        TextView lyricsText = myview.findViewById(R.id.floating_lyrics);
        // The search runs only when auto-search is on, which is the default, and the lyrics text
        // is shorter than 20 characters; an empty view (length 0) searches, while 20 or more
        // characters do not.
        if (sharedPreferences.getBoolean(getString(R.string.auto_search_pref), true) && lyricsText.getText().length() < 20) {
            musicInfo.searchLyricsService(uri, artist, title, album);
        }
    }
}
