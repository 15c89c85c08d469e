/*
 * Hosts the app's settings screen: the activity shows a PreferenceFragment built from
 * R.xml.preferences, loads a banner ad, stops the FloatingWindow service, and finishes itself
 * whenever the close-system-dialogs broadcast arrives while it is resumed. The fragment keeps
 * summaries and enabled states in step with the default SharedPreferences by refreshing them on
 * resume and after each change. It also reacts to particular keys by switching the locale,
 * toggling a component, redirecting the player choice or undoing options the running Android
 * version cannot support. Every change also sets the need-reboot flag and marks the activity
 * result as RESULT_OK. Dialog fragments report back through the activity's two listener methods,
 * which open system screens or write color choices into the same preferences, and the fragment's
 * listener then redraws the summaries.
 */
package net.pelrinia.walkmanlyricsextension;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Receives button callbacks from AlertDialogFragment and color results from
 * ColorPickerDialogFragment, each tagged with an integer dialog ID; the IDs acted on here (0 and 2
 * for alerts, 0 and 1 for colors) are the same numbers SettingFragment passes to newInstance. The
 * deprecation warning suppressed here comes from the android.preference classes used throughout.
 */
@SuppressWarnings("deprecation")
public class SettingsActivity extends PreferenceActivity implements AlertDialogFragment.OnAlertClickedListener, ColorPickerDialogFragment.OnPickerClickedListener {

    // Close this screen when system dialogs are closed
    public BroadcastReceiver myReceiver = new BroadcastReceiver() {
        // Registered only between onResume and onPause, so a broadcast that arrives while the
        // screen is not in front is never seen; any broadcast it does receive finishes the
        // activity, whatever its extras.
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be in place before the fragment is put into R.id.prefs and before the
        // AdView is looked up, since both are found in it.
        setContentView(R.layout.activity_settings);

        // replace, not add, removes any fragment the FragmentManager restored into the container
        // after a configuration change, so a recreated activity does not end up with two settings
        // lists.
        getFragmentManager()
                .beginTransaction()
                .replace(R.id.prefs, new SettingFragment())
                .commit();

        // The title is set only when an action bar is present; without one the call is skipped.
        if (getActionBar() != null)
            this.setTitle(getString(R.string.title_activity_settings));

        // Read once for the two checks below. Utils.startFirst runs while the stored version-code
        // preference is below 133; a missing preference reads as 0, so a fresh install always runs
        // it. Ads are personalized unless ads_personalized_pref has been stored as false.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // Start first
        if (133 > sp.getInt(getString(R.string.version_code_pref), 0))
            Utils.startFirst(getApplicationContext(), sp);

        // AdMob
        if (sp.getBoolean(getString(R.string.ads_personalized_pref), true))
            ((AdView)findViewById(R.id.adView)).loadAd(new AdRequest.Builder().build());
        else {
            // Non-personalized request: the Google Mobile Ads SDK reads the extras bundle attached
            // for AdMobAdapter, and the key "npa" with value "1" asks for non-personalized ads.
            AdView adView = findViewById(R.id.adView);
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            AdRequest adRequest = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                    .build();
            adView.loadAd(adRequest);
        }

        // Stop floating window
        Intent stopFloatingWindowIntent = new Intent(this, FloatingWindow.class);
        // Stopping a service that is not running has no effect, so this is issued on every
        // creation without checking first.
        stopService(stopFloatingWindowIntent);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Close system message
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        // Registered here and removed in onPause, so the receiver is active exactly while the
        // activity is resumed.
        registerReceiver(myReceiver, filter);
    }

    @Override
    protected void onPause() {
        // Must stay paired with the registration in onResume: unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        super.onPause();

        // Close system message
        unregisterReceiver(myReceiver);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_settings, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        // Lyrics and Search start with NEW_TASK and CLEAR_TASK, which together clear the existing
        // task, this settings screen included, and make the target its root; Connect is pushed on
        // top of this screen instead.
        if (id == R.id.menu_open_lyrics) {
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
        if (id == R.id.menu_open_search) {
            Intent intent = new Intent(getApplicationContext(), SearchActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
        if(id == R.id.menu_open_connect) {
            Intent intent = new Intent(getApplicationContext(), ConnectActivity.class);
            startActivity(intent);
        }

        // Every branch falls through to here, so the returned value always comes from the
        // superclass, even for items handled above.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Sets the result returned to a caller that started this activity for a result: RESULT_OK for
     * true, RESULT_CANCELED for false, each with an empty Intent. SettingFragment calls it with
     * true after every preference change, and nothing in this class sets it back.
     */
    public void setChanged(boolean changed) {

        int result = changed ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
        this.setResult(result, new Intent());
    }

    /**
     * ID 0 opens the system folder picker on Lollipop and later (ACTION_OPEN_DOCUMENT_TREE,
     * request code 0, started from the activity); ID 2, the alert the fragment shows when
     * notification access is off, opens the notification listener settings. Any other ID does
     * nothing.
     */
    @Override
    public void onPositiveClicked(int dialogID) {
        switch (dialogID) {
            case 0:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Intent activityLocating = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                    startActivityForResult(activityLocating, 0);
                }
                break;
            case 2:
                Intent intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    /**
     * ID 0 is the background color and ID 1 the text color. A positive color resets the choice:
     * the string preference goes back to default_val and the stored int is removed. Zero or
     * negative stores custom_val plus the int. Opaque colors have 0xFF in the top byte and are
     * therefore negative; white, 0xFFFFFFFF, is -1 and is stored as custom.
     */
    @Override
    public void onPickerClicked(int dialogID, int color) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = sp.edit();
        switch (dialogID) {
            case 0:
                if (color > 0) {
                    editor.putString(getString(R.string.background_color_pref), getString(R.string.default_val));
                    editor.remove(getString(R.string.background_color_int_pref));
                }
                else {
                    editor.putString(getString(R.string.background_color_pref), getString(R.string.custom_val));
                    editor.putInt(getString(R.string.background_color_int_pref), color);
                }
                break;
            case 1:
                if (color > 0) {
                    editor.putString(getString(R.string.text_color_pref), getString(R.string.default_val));
                    editor.remove(getString(R.string.text_color_int_pref));
                }
                else {
                    editor.putString(getString(R.string.text_color_pref), getString(R.string.custom_val));
                    editor.putInt(getString(R.string.text_color_int_pref), color);
                }
                break;
            default:
                break;
        }
        // One apply covers both writes; while the fragment's listener is registered, the change
        // reaches onSharedPreferenceChanged, which redraws the color summaries.
        editor.apply();
    }

    /**
     * Shows R.xml.preferences and holds all the per-key logic. Its listener is attached only while
     * resumed, so changes made while it is paused are picked up by the resetSummary call in
     * onResume.
     */
    public static class SettingFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // preparePref looks preferences up by key, so it must run after they are inflated
            // here. onCreate already runs on the UI thread, where runOnUiThread executes the
            // Runnable at once instead of posting it.
            addPreferencesFromResource(R.xml.preferences);

            // Set up preference listeners on the UI thread, which owns the preferences and their list
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    preparePref();
                }
            });
        }

        @Override
        public void onResume() {
            super.onResume();

            // Summaries are rebuilt before the listener is attached, so values changed while
            // another activity was in front show correctly on return.
            resetSummary();
            getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onPause() {
            super.onPause();

            getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Runs for every key: all summaries are rebuilt, the need-reboot flag is written, and
            // at the end the host activity's result is set to RESULT_OK. Several branches below
            // write preferences themselves, and those writes come back through this method under
            // their own key.
            resetSummary();
            needReboot(sharedPreferences);

            if (key.equals(getString(R.string.playback_controls_pref))) {
                // A missing value counts as buttons; choosing gestures or both shows alert 7 with
                // the gesture description.
                if (getString(R.string.playback_controls_gestures_val).equals(sharedPreferences.getString(getString(R.string.playback_controls_pref), getString(R.string.playback_controls_buttons_val)))
                        || getString(R.string.both_val).equals(sharedPreferences.getString(getString(R.string.playback_controls_pref), getString(R.string.playback_controls_buttons_val)))) {
                    AlertDialogFragment dialog = AlertDialogFragment.newInstance(7, "", getString(R.string.gestures_desc));
                    dialog.show(getFragmentManager(), "gestures_desc");
                }
            }
            else if (key.equals(getString(R.string.use_english_pref))) {
                // With English on, the default locale becomes Locale.US; otherwise it returns to
                // the device locale read from the system resources, which changes to this app's
                // configuration do not affect. The new locale is then pushed into this fragment's
                // resources so later getString calls use it.
                if (sharedPreferences.getBoolean(getString(R.string.use_english_pref), false))
                    Locale.setDefault(Locale.US);
                else
                    Locale.setDefault(Resources.getSystem().getConfiguration().locale);
                Configuration config = new Configuration();
                config.locale = Locale.getDefault();
                getResources().updateConfiguration(config, null);
            }
            else if (key.equals(getString(R.string.hide_launcher_icon_pref))) {
                // Enables or disables the SearchDummyActivity component to match the checkbox;
                // DONT_KILL_APP keeps the running process alive through the change.
                PackageManager pm  = getActivity().getPackageManager();
                ComponentName componentName = new ComponentName(getActivity(), SearchDummyActivity.class);
                if (sharedPreferences.getBoolean(getString(R.string.hide_launcher_icon_pref), false))  {
                    pm.setComponentEnabledSetting(
                            componentName,
                            PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                            PackageManager.DONT_KILL_APP
                    );
                }
                else {
                    pm.setComponentEnabledSetting(
                            componentName,
                            PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                            PackageManager.DONT_KILL_APP
                    );
                }
            }
            else if (key.equals(getString(R.string.text_font_pref))) {
                // The custom font entry is usable only when the font choice is custom_val; a
                // missing value counts as default. preparePref applies the same rule when the
                // screen opens.
                if (getString(R.string.custom_val).equals(sharedPreferences.getString(getString(R.string.text_font_pref), getString(R.string.default_val))))
                    getPreferenceScreen().findPreference(getString(R.string.custom_font_pref)).setEnabled(true);
                else
                    getPreferenceScreen().findPreference(getString(R.string.custom_font_pref)).setEnabled(false);
            }
            else if (key.equals(getString(R.string.save_location_pref))) {
                // Only one of the two folder entries is enabled. The only-database value, also
                // assumed when nothing is stored, enables the lyrics location and disables
                // external storage; any other value does the reverse. preparePref repeats this for
                // the initial state.
                if (getString(R.string.save_location_only_database_val).equals(sharedPreferences.getString(getString(R.string.save_location_pref), getString(R.string.save_location_only_database_val)))) {
                    getPreferenceScreen().findPreference(getString(R.string.document_tree_external_storage_pref)).setEnabled(false);
                    getPreferenceScreen().findPreference(getString(R.string.document_tree_lyrics_location_pref)).setEnabled(true);
                }
                else {
                    getPreferenceScreen().findPreference(getString(R.string.document_tree_external_storage_pref)).setEnabled(true);
                    getPreferenceScreen().findPreference(getString(R.string.document_tree_lyrics_location_pref)).setEnabled(false);
                }
            }
            else if (key.equals(getString(R.string.your_app_pref))) {
                // your_true_app_pref remembers the last concrete player choice, while
                // your_app_pref is what the list shows; a missing list value counts as all
                // players.
                String your_app = sharedPreferences.getString(getString(R.string.your_app_pref), getString(R.string.app_allplayers_val));

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Lollipop and later accept all players, so only the another-app entry needs
                    // redirecting. It is never kept: the list is set back to the remembered choice
                    // (Walkman when none is remembered) and AppListActivity opens. Any concrete
                    // choice is copied into your_true_app_pref.
                    if (getString(R.string.app_another_val).equals(your_app)) {
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putString(getString(R.string.your_app_pref), sharedPreferences.getString(getString(R.string.your_true_app_pref), getString(R.string.app_walkman_val)));
                        editor.apply();
                        startActivity(new Intent(getActivity(), AppListActivity.class));
                    }
                    else {
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putString(getString(R.string.your_true_app_pref), your_app);
                        editor.apply();
                    }
                }
                else {
                    // Below Lollipop the all-players entry is refused. The remembered choice is
                    // restored both in storage and on the ListPreference, whose shown value does
                    // not follow a direct editor write, and alert 5 explains the version
                    // requirement.
                    if (getString(R.string.app_allplayers_val).equals(your_app)) {
                        String true_app = sharedPreferences.getString(getString(R.string.your_true_app_pref), getString(R.string.app_allplayers_val));

                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putString(getString(R.string.your_app_pref), true_app);
                        editor.apply();
                        ListPreference preference = (ListPreference) this.findPreference(getString(R.string.your_app_pref));
                        preference.setValue(true_app);
                        CharSequence name = preference.getEntry();
                        // getEntry is null when the value matches none of the list's entry values,
                        // so the raw stored value is shown instead.
                        if (name != null)
                            preference.setSummary(name);
                        else
                            preference.setSummary(preference.getValue());

                        // show alert
                        AlertDialogFragment dialog = AlertDialogFragment.newInstance(5, "", getString(R.string.over_api_21));
                        dialog.show(getFragmentManager(), "allow_app_allplayer");
                    }
                    else if (getString(R.string.app_another_val).equals(your_app)) {
                        // Same another-app redirection as on newer versions.
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putString(getString(R.string.your_app_pref), sharedPreferences.getString(getString(R.string.your_true_app_pref), getString(R.string.app_walkman_val)));
                        editor.apply();
                        startActivity(new Intent(getActivity(), AppListActivity.class));
                    }
                    else {
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putString(getString(R.string.your_true_app_pref), your_app);
                        editor.apply();
                    }
                }
            }
            else if (key.equals(getString(R.string.finish_remove_task_pref))) {
                // The setting needs Lollipop; on older versions the checkbox is forced back off,
                // and setChecked persists false, which calls this method again under the same key.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    CheckBoxPreference preference = (CheckBoxPreference) this.findPreference(getString(R.string.finish_remove_task_pref));
                    preference.setChecked(false);
                }
            }
            else if (key.equals(getString(R.string.show_playback_position_pref))) {
                // Same reversal below Lollipop as for finish_remove_task.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    CheckBoxPreference preference = (CheckBoxPreference) this.findPreference(getString(R.string.show_playback_position_pref));
                    preference.setChecked(false);
                }
            }
            else if (key.equals(getString(R.string.delete_notification_pref))) {
                // Same reversal below Lollipop as for finish_remove_task.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    CheckBoxPreference preference = (CheckBoxPreference) this.findPreference(getString(R.string.delete_notification_pref));
                    preference.setChecked(false);
                }
            }
            else if (key.equals(getString(R.string.transparency_pref))) {
                // Blank text counts as 255 and larger numbers become 255; setText writes the
                // result back, so entering 300 leaves 255 stored and shown. A written-back value
                // that differs calls this method again, where it is already in range.
                int transparency = 255;
                if (!"".equals(sharedPreferences.getString(getString(R.string.transparency_pref), "255")))
                    transparency = Integer.parseInt(sharedPreferences.getString(getString(R.string.transparency_pref), "255"));
                if (transparency > 255)
                    transparency = 255;
                EditTextPreference preference = (EditTextPreference) this.findPreference(getString(R.string.transparency_pref));
                preference.setText(String.valueOf(transparency));
            }

            ((SettingsActivity)getActivity()).setChanged(true);
        }

        /**
         * Attaches the click handlers and sets the initial enabled state of the font and folder
         * entries, since the change listener only covers later changes. Each handler returns true
         * to report the click as handled.
         */
        private void preparePref() {
            // This null check covers a call after the fragment has been detached.
            if (getActivity() != null) {
                final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());

                PreferenceScreen preferenceScreen = getPreferenceScreen();
                preferenceScreen.findPreference(
                        getString(R.string.document_tree_external_storage_pref))
                        .setOnPreferenceClickListener(
                                new Preference.OnPreferenceClickListener() {
                                    @Override
                                    public boolean onPreferenceClick(Preference preference) {
                                        // The folder activities need Lollipop; older versions get
                                        // alert 1 here, or alert 17 for the lyrics location,
                                        // explaining the requirement.
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                            Intent intent = new Intent(getActivity(), DocumentTreeExternalStorageActivity.class);
                                            startActivity(intent);
                                        }
                                        else {
                                            AlertDialogFragment dialog = AlertDialogFragment.newInstance(1, "", getString(R.string.over_api_21));
                                            dialog.show(getFragmentManager(), "unwritable_directory");
                                        }
                                        return true;
                                    }
                                }
                        );
                preferenceScreen.findPreference(
                        getString(R.string.document_tree_lyrics_location_pref))
                        .setOnPreferenceClickListener(
                                new Preference.OnPreferenceClickListener() {
                                    @Override
                                    public boolean onPreferenceClick(Preference preference) {
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                            Intent intent = new Intent(getActivity(), DocumentTreeLyricsLocationActivity.class);
                                            startActivity(intent);
                                        }
                                        else {
                                            AlertDialogFragment dialog = AlertDialogFragment.newInstance(17, "", getString(R.string.over_api_21));
                                            dialog.show(getFragmentManager(), "unwritable_directory");
                                        }
                                        return true;
                                    }
                                }
                        );
                // The picker opens on the stored background color. With none stored, it opens on
                // R.color.dark for any theme value containing theme_dark_val and on white
                // (0xFFFFFFFF) otherwise. ID 0 sends the result to the background case of
                // onPickerClicked.
                preferenceScreen.findPreference(
                        getString(R.string.background_color_pref))
                        .setOnPreferenceClickListener(
                                new Preference.OnPreferenceClickListener() {
                                    @Override
                                    public boolean onPreferenceClick(Preference preference) {
                                        String theme = sp.getString(getString(R.string.theme_pref), getString(R.string.theme_light_blue_val));
                                        if (theme.contains(getString(R.string.theme_dark_val))) {
                                            int backgroundColorInt = sp.getInt(getString(R.string.background_color_int_pref), ContextCompat.getColor(getActivity(), R.color.dark));
                                            ColorPickerDialogFragment dialog = ColorPickerDialogFragment.newInstance(0, backgroundColorInt);
                                            dialog.show(getFragmentManager(), "background_color");
                                        }
                                        else {
                                            int backgroundColorInt = sp.getInt(getString(R.string.background_color_int_pref), Color.rgb(255, 255, 255));
                                            ColorPickerDialogFragment dialog = ColorPickerDialogFragment.newInstance(0, backgroundColorInt);
                                            dialog.show(getFragmentManager(), "background_color");
                                        }
                                        return true;
                                    }
                                }
                        );
                preferenceScreen.findPreference(
                        getString(R.string.text_color_pref))
                        .setOnPreferenceClickListener(
                                new Preference.OnPreferenceClickListener() {
                                    @Override
                                    public boolean onPreferenceClick(Preference preference) {
                                        // Without a stored text color the picker starts at mid
                                        // grey, rgb(127, 127, 127) = 0xFF7F7F7F; ID 1 sends the
                                        // result to the text case of onPickerClicked.
                                        int textColorInt = sp.getInt(getString(R.string.text_color_int_pref), Color.rgb(127, 127, 127));
                                        ColorPickerDialogFragment dialog = ColorPickerDialogFragment.newInstance(1, textColorInt);
                                        dialog.show(getFragmentManager(), "text_color");
                                        return true;
                                    }
                                }
                        );
                preferenceScreen.findPreference(
                        getString(R.string.custom_font_pref))
                        .setOnPreferenceClickListener(
                                new Preference.OnPreferenceClickListener() {
                                    @Override
                                    public boolean onPreferenceClick(Preference preference) {
                                        // KitKat and later open the document picker for any MIME
                                        // type. The request is made from the fragment with code 0,
                                        // so the result arrives in this fragment's
                                        // onActivityResult, which copies the file; the toast tells
                                        // the user what to pick.
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                                            intent.setType("*/*");
                                            startActivityForResult(intent, 0);
                                            Toast.makeText(getActivity(), getString(R.string.select_custom_font), Toast.LENGTH_LONG).show();
                                        }
                                        else {
                                            AlertDialogFragment dialog = AlertDialogFragment.newInstance(1, "", getString(R.string.over_api_19));
                                            dialog.show(getFragmentManager(), "unwritable_directory");
                                        }
                                        return true;
                                    }
                                }
                        );
                // Below Lollipop a click only explains the requirement with alert 3; the checked
                // state it toggled is undone in onSharedPreferenceChanged.
                preferenceScreen.findPreference(
                        getString(R.string.finish_remove_task_pref))
                        .setOnPreferenceClickListener(
                                new Preference.OnPreferenceClickListener() {
                                    @Override
                                    public boolean onPreferenceClick(Preference preference) {
                                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                                            AlertDialogFragment dialog = AlertDialogFragment.newInstance(3, "", getString(R.string.over_api_21));
                                            dialog.show(getFragmentManager(), "finish_remove_task");
                                        }
                                        return true;
                                    }
                                }
                        );
                preferenceScreen.findPreference(
                        getString(R.string.fullscreen_mode_pref))
                        .setOnPreferenceClickListener(
                                new Preference.OnPreferenceClickListener() {
                                    @Override
                                    public boolean onPreferenceClick(Preference preference) {
                                        // Below KitKat a click shows alert 15 about the version
                                        // requirement; no other action is taken here.
                                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                                            AlertDialogFragment dialog = AlertDialogFragment.newInstance(15, "", getString(R.string.over_api_19));
                                            dialog.show(getFragmentManager(), "fullscreen_mode");
                                        }
                                        return true;
                                    }
                                }
                        );
                preferenceScreen.findPreference(
                        getString(R.string.show_playback_position_pref))
                        .setOnPreferenceClickListener(
                                new Preference.OnPreferenceClickListener() {
                                    @Override
                                    public boolean onPreferenceClick(Preference preference) {
                                        // Below Lollipop a click shows alert 11; the toggle is
                                        // undone in onSharedPreferenceChanged.
                                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                                            AlertDialogFragment dialog = AlertDialogFragment.newInstance(11, "", getString(R.string.over_api_21));
                                            dialog.show(getFragmentManager(), "show_playback_position");
                                        }
                                        return true;
                                    }
                                }
                        );
                preferenceScreen.findPreference(
                        getString(R.string.delete_notification_pref))
                        .setOnPreferenceClickListener(
                                new Preference.OnPreferenceClickListener() {
                                    @Override
                                    public boolean onPreferenceClick(Preference preference) {
                                        // Below Lollipop a click shows alert 13; the toggle is
                                        // undone in onSharedPreferenceChanged.
                                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                                            AlertDialogFragment dialog = AlertDialogFragment.newInstance(13, "", getString(R.string.over_api_21));
                                            dialog.show(getFragmentManager(), "delete_notification");
                                        }
                                        return true;
                                    }
                                }
                        );
                preferenceScreen.findPreference(
                        getString(R.string.notification_pref))
                        .setOnPreferenceClickListener(
                                new Preference.OnPreferenceClickListener() {
                                    @Override
                                    public boolean onPreferenceClick(Preference preference) {
                                        // Android O and later open this app's settings page for
                                        // the notification channel whose ID is
                                        // notification_id_lyrics; earlier versions do nothing
                                        // beyond reporting the click as handled.
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                            Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                                            intent.putExtra(Settings.EXTRA_APP_PACKAGE, getActivity().getPackageName());
                                            intent.putExtra(Settings.EXTRA_CHANNEL_ID, getString(R.string.notification_id_lyrics));
                                            startActivity(intent);
                                        }
                                        return true;
                                    }
                                }
                        );
                preferenceScreen.findPreference(
                        getString(R.string.work_with_music_players_prefscreen))
                        .setOnPreferenceClickListener(
                                new Preference.OnPreferenceClickListener() {
                                    @Override
                                    public boolean onPreferenceClick(Preference preference) {
                                        // On Lollipop and later, clicking this screen without
                                        // notification access shows alert 2, whose positive button
                                        // leads through onPositiveClicked to the notification
                                        // listener settings.
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                            if (!NotificationListener.isEnabled(getActivity())) {
                                                AlertDialogFragment dialog = AlertDialogFragment.newInstance(2, getString(R.string.need_notification), getString(R.string.need_notification_preference));
                                                dialog.show(getFragmentManager(), "allow_notification_access");
                                            }
                                        }
                                        return true;
                                    }
                                }
                        );

                // Initial state using the same rules as onSharedPreferenceChanged, which fires
                // only on later changes.
                if (!getString(R.string.custom_val).equals(sp.getString(getString(R.string.text_font_pref), getString(R.string.default_val))))
                    preferenceScreen.findPreference(getString(R.string.custom_font_pref)).setEnabled(false);

                if (getString(R.string.save_location_only_database_val).equals(sp.getString(getString(R.string.save_location_pref), getString(R.string.save_location_only_database_val)))) {
                    preferenceScreen.findPreference(getString(R.string.document_tree_external_storage_pref)).setEnabled(false);
                    preferenceScreen.findPreference(getString(R.string.document_tree_lyrics_location_pref)).setEnabled(true);
                }
                else {
                    preferenceScreen.findPreference(getString(R.string.document_tree_external_storage_pref)).setEnabled(true);
                    preferenceScreen.findPreference(getString(R.string.document_tree_lyrics_location_pref)).setEnabled(false);
                }
            }
        }

        /**
         * Sets need_reboot_pref to true on every preference change; nothing in this class sets it
         * back to false.
         */
        private void needReboot(SharedPreferences sharedPreferences) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean(getString(R.string.need_reboot_pref), true);
            editor.apply();
        }

        /**
         * Rebuilds summaries from stored values and sets the enabled state of the notification and
         * player entries. It runs on resume and after every change, so it must not write
         * preferences itself, or each write would call it again through the listener.
         */
        public void resetSummary() {
            SharedPreferences sp = getPreferenceManager().getSharedPreferences();
            String[] screen = {getString(R.string.work_with_music_players_prefscreen),
                               getString(R.string.online_search_prefscreen),
                               getString(R.string.appearance_prefscreen),
                               getString(R.string.background_prefscreen),
                               getString(R.string.menu_arrangement_prefscreen),
                               getString(R.string.text_style_prefscreen),
                               getString(R.string.operation_prefscreen),
                               getString(R.string.button_arrangement_prefscreen),
                               getString(R.string.experimental_prefscreen)
            };

            Preference preference = this.findPreference(getString(R.string.document_tree_external_storage_pref));
            // A non-empty stored storage name is shown after the storage_name prefix; an empty or
            // missing one shows not_set.
            if (sp.getString(getString(R.string.external_storage_name_pref), "").length() > 0) {
                preference.setSummary(getString(R.string.storage_name) + sp.getString(getString(R.string.external_storage_name_pref), ""));
            }
            else {
                preference.setSummary(getString(R.string.not_set));
            }

            preference = this.findPreference(getString(R.string.document_tree_lyrics_location_pref));
            // Same pattern for the lyrics folder, except that an unset folder shows default_name.
            if (sp.getString(getString(R.string.lyrics_location_name_pref), "").length() > 0) {
                preference.setSummary(getString(R.string.directory_name) + sp.getString(getString(R.string.lyrics_location_name_pref), ""));
            }
            else {
                preference.setSummary(getString(R.string.default_name));
            }

            preference = this.findPreference(getString(R.string.background_color_pref));
            // Custom colors show as six lower-case hex digits for red, green and blue, with alpha
            // dropped: 0xFF7F7F7F shows as 7f7f7f.
            if (getString(R.string.default_val).equals(sp.getString(getString(R.string.background_color_pref), getString(R.string.default_val))))
                preference.setSummary(getString(R.string.default_name));
            else {
                int backgroundColorInt = sp.getInt(getString(R.string.background_color_int_pref), ContextCompat.getColor(getActivity(), R.color.dark));
                preference.setSummary(String.format("%02x%02x%02x", Color.red(backgroundColorInt), Color.green(backgroundColorInt), Color.blue(backgroundColorInt)));
            }
            preference = this.findPreference(getString(R.string.text_color_pref));
            if (getString(R.string.default_val).equals(sp.getString(getString(R.string.text_color_pref), getString(R.string.default_val))))
                preference.setSummary(getString(R.string.default_name));
            else {
                int textColorInt = sp.getInt(getString(R.string.text_color_int_pref), Color.rgb(127, 127, 127));
                preference.setSummary(String.format("%02x%02x%02x", Color.red(textColorInt), Color.green(textColorInt), Color.blue(textColorInt)));
            }
            preference = this.findPreference(getString(R.string.custom_font_pref));
            // The stored value is the display name saved by onActivityResult, so it is shown as
            // is; without one the summary reads not_set.
            if (sp.getString(getString(R.string.custom_font_pref), null) != null)
                preference.setSummary(sp.getString(getString(R.string.custom_font_pref), null));
            else
                preference.setSummary(getString(R.string.not_set));

            // Only direct children of each screen are visited, and only list and edit-text
            // preferences get their summary from the value.
            for (int i = 0; i < screen.length; i++) {
                // Each key in screen is cast to PreferenceScreen. A ListPreference whose value
                // matches no entry gets a null summary, which leaves it blank.
                PreferenceScreen preferenceScreen = (PreferenceScreen) this.findPreference(screen[i]);
                for (int j = 0; j < preferenceScreen.getPreferenceCount(); j++) {
                    preference = preferenceScreen.getPreference(j);
                    if (preference instanceof ListPreference) {
                        preference.setSummary(((ListPreference)preference).getEntry());
                    }
                    else if (preference instanceof EditTextPreference)
                        preference.setSummary(((EditTextPreference)preference).getText());
                }
            }

            // Runs after the loop so it overrides any summary the loop gave this list. On Lollipop
            // and later without notification access, the three notification entries and the player
            // list are disabled and the list reads not_set. Otherwise all are enabled and the list
            // shows its entry, or the raw value when that value has no entry.
            ListPreference lp = (ListPreference) this.findPreference(getString(R.string.your_app_pref));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !NotificationListener.isEnabled(getActivity())) {
                this.getPreferenceScreen().findPreference(getString(R.string.notification_pref)).setEnabled(false);
                this.getPreferenceScreen().findPreference(getString(R.string.notification_open_pref)).setEnabled(false);
                this.getPreferenceScreen().findPreference(getString(R.string.delete_notification_pref)).setEnabled(false);
                lp.setSummary(getString(R.string.not_set));
                lp.setEnabled(false);
            }
            else {
                this.getPreferenceScreen().findPreference(getString(R.string.notification_pref)).setEnabled(true);
                this.getPreferenceScreen().findPreference(getString(R.string.notification_open_pref)).setEnabled(true);
                this.getPreferenceScreen().findPreference(getString(R.string.delete_notification_pref)).setEnabled(true);
                if (lp.getEntry() != null) {
                    lp.setSummary(lp.getEntry());
                    lp.setEnabled(true);
                }
                else {
                    lp.setSummary(lp.getValue());
                    lp.setEnabled(true);
                }
            }
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
            super.onActivityResult(requestCode, resultCode, resultData);

            // Only the font picker started by this fragment reaches this method with code 0; a
            // request started by the activity itself is delivered to the activity, not here.
            if (resultCode == Activity.RESULT_OK && requestCode == 0) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    Uri uri = resultData.getData();
                    try {
                        InputStream in = getActivity().getContentResolver().openInputStream(uri);
                        // FileOutputStream truncates the target when it opens, so any earlier
                        // custom font file is replaced; if openInputStream returns null, an empty
                        // file is left in its place.
                        OutputStream out = new BufferedOutputStream(new FileOutputStream(new File(getActivity().getFilesDir(), getString(R.string.custom_font_file))));

                        if (in != null) {
                            // Copies in 4096-byte chunks until read returns -1, writing only the
                            // bytes each read filled.
                            byte[] buff = new byte[4096];
                            int length;
                            while ((length = in.read(buff)) != -1) {
                                out.write(buff, 0, length);
                            }
                            in.close();
                        }
                        out.close();
                    } catch (IOException e) {
                        Utils.logException(e);
                        // A font that was not copied is not stored as set.
                        return;
                    }

                    String uriStr = resultData.getDataString();
                    // The display name is the text after the last "%2F", the URL-encoded slash,
                    // and +3 skips those three characters. For "primary%3AFonts%2Fmy.ttf" this
                    // gives "my.ttf". Without a "%2F" the last path segment is the name.
                    String name = uriStr.contains("%2F") ? uriStr.substring(uriStr.lastIndexOf("%2F") + 3) : uri.getLastPathSegment();
                    // Storing the name changes custom_font_pref, so the fragment's listener
                    // redraws the font summary with it.
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putString(getString(R.string.custom_font_pref), name);
                    editor.apply();
                }
            }
        }
    }
}
