/*
 * Exercises the preference screen of SettingsActivity. openSettings reaches it the way a user
 * does, through MainActivity's settings menu item, and waits until the storage entries reflect the
 * saved save_location. Each test then works on the fragment through small helpers that set list
 * values, call click listeners directly, read summaries and enabled state, and press buttons on
 * dialogs found by fragment tag. Notification-listener access is faked through the secure setting
 * that lists enabled listeners, and noAccess clears it before every test so player options start
 * disabled. Assertions on sp see what the fragment wrote to the default preferences.
 */
package net.pelrinia.walkmanlyricsextension;

import static net.pelrinia.walkmanlyricsextension.TestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.*;
import android.provider.Settings;
import android.widget.*;

import java.io.*;
import java.nio.file.Files;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Keys used often: the background colour picker and the two document-tree entries whose
     * enabled state depends on save_location.
     */
    private static final String BG = "background_color", EXT = "document_tree_external_storage", LYR = "document_tree_lyrics_location";
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * Set by open; every helper below reads controller and f, so open must run first in each test.
     */
    private ActivityController<SettingsActivity> controller;
    private SettingsActivity.SettingFragment f;

    @Before
    public void noAccess() {
        access(false);
    }

    /**
     * Writing the flattened NotificationListener component grants access; an empty string revokes
     * it for every listener.
     */
    static void access(boolean granted) {
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                granted ? new ComponentName(app, NotificationListener.class).flattenToString() : "");
    }

    /** Opens the settings from the lyrics screen's menu and waits for preparePref. */
    static ActivityController<SettingsActivity> openSettings() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.menu_settings);
        ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        Preference ext = fragment(c.get()).findPreference(EXT), lyrics = fragment(c.get()).findPreference(LYR);
        // An unset save_location counts as "only_database". In that mode the external-storage
        // entry must be disabled and the lyrics-location entry enabled; any other mode flips both.
        boolean database = "only_database".equals(PreferenceManager.getDefaultSharedPreferences(c.get())
                .getString("save_location", "only_database"));
        // The enabled states can settle after setup returns, so this blocks until both match;
        // without the wait a test could read stale states.
        waitFor(() -> ext.isEnabled() != database && lyrics.isEnabled() == database);
        return c;
    }

    static SettingsActivity.SettingFragment fragment(Activity a) {
        // The cast fails if the R.id.prefs container holds any fragment other than
        // SettingFragment.
        return (SettingsActivity.SettingFragment) a.getFragmentManager().findFragmentById(R.id.prefs);
    }

    private void open() {
        controller = openSettings();
        f = fragment(controller.get());
    }

    /**
     * Calls the click listener directly instead of performClick, then flushes fragment
     * transactions so any dialog it shows can be found by tag. Returns the next started intent, or
     * null when the click started nothing.
     */
    private Intent click(String key) {
        Preference p = f.findPreference(key);
        p.getOnPreferenceClickListener().onPreferenceClick(p);
        controller.get().getFragmentManager().executePendingTransactions();
        return shadowOf(controller.get()).getNextStartedActivity();
    }

    private void set(String key, String value) {
        ((ListPreference) f.findPreference(key)).setValue(value);
    }

    private boolean on(String key) {
        return f.findPreference(key).isEnabled();
    }

    private CharSequence summary(String key) {
        return f.findPreference(key).getSummary();
    }

    private AlertDialog dialog(String tag) {
        DialogFragment d = (DialogFragment) controller.get().getFragmentManager().findFragmentByTag(tag);
        // Returns null when no fragment carries the tag, which lets a test assert that a dialog
        // was not shown.
        return d == null ? null : (AlertDialog) d.getDialog();
    }

    private SeekBar bar(String tag, int id) {
        return dialog(tag).findViewById(id);
    }

    private void press(String tag, int button) {
        dialog(tag).getButton(button).performClick();
        // The condition is already true, so anything this call adds comes from waitFor itself,
        // after the button's handler has run.
        waitFor(() -> true);
    }

    private void check(boolean on) {
        ((CheckBoxPreference) f.findPreference("hide_launcher_icon")).setChecked(on);
    }

    private int iconState() {
        // The launcher icon follows SearchDummyActivity's component setting, so hiding the icon
        // disables that component.
        return app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, SearchDummyActivity.class));
    }

    @Test
    public void settingsScreen() throws Exception {
        open();
        for (String key : new String[] {"work_with_music_players", "online_search", "appearance", "background",
                "menu_arrangement", "text_style", "operation", "button_arrangement", "experimental"}) {
            assertTrue(key, f.findPreference(key) instanceof PreferenceScreen);
        }
        // Changing the theme must set need_reboot and RESULT_OK on the activity, and the summary
        // shows the entry label "Dark" rather than the stored value "dark".
        assertFalse(sp.getBoolean("need_reboot", false));
        set("theme", "dark");
        assertEquals("Dark", summary("theme"));
        assertTrue(sp.getBoolean("need_reboot", false));
        assertEquals(Activity.RESULT_OK, shadowOf(controller.get()).getResultCode());

        ((EditTextPreference) f.findPreference("transparency")).setText("300");
        // A transparency of 300 is out of range and shows as 255, the largest byte value.
        assertEquals("255", summary("transparency"));

        check(true);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, iconState());

        set("your_app", "another");
        // Choosing "another" opens the app picker, and the stored your_app value becomes "all"
        // until a player is picked.
        assertEquals(AppListActivity.class.getName(),
                shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
        assertEquals("all", sp.getString("your_app", null));

        // The font click must request ACTION_OPEN_DOCUMENT. The result handler copies the picked
        // stream into custom_font.ttf in the files directory and stores "my.ttf", the last part of
        // the decoded document path Fonts/my.ttf.
        Intent pick = click("custom_font");
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        byte[] bytes = {1, 2, 3, 4, 5};
        Uri uri = Uri.parse("content://com.android.externalstorage.documents/document/primary%3AFonts%2Fmy.ttf");
        shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(bytes));
        // onActivityResult is called on the fragment directly with request code 0, and the
        // registered stream supplies the five bytes that must land in the copied file.
        f.onActivityResult(0, Activity.RESULT_OK, new Intent().setData(uri));
        assertArrayEquals(bytes, Files.readAllBytes(new File(app.getFilesDir(), "custom_font.ttf").toPath()));
        assertEquals("my.ttf", sp.getString("custom_font", null));
        assertEquals("my.ttf", summary("custom_font"));
    }

    @Test
    public void entriesOpenTheHelpAndInformationScreens() {
        open();
        PreferenceScreen root = f.getPreferenceScreen(), operation = (PreferenceScreen) f.findPreference("operation");
        // The information entries sit in the last group of the root screen, in the order of
        // screens[1] to screens[6]; screens[0] comes from the last entry of the operation screen.
        PreferenceGroup about = (PreferenceGroup) root.getPreference(root.getPreferenceCount() - 1);
        Class<?>[] screens = {DocumentTreeUsageActivity.class, MyWelcomeActivity.class, FrequentlyAskedQuestionsActivity.class,
                ManagePreferenceActivity.class, AboutApplicationActivity.class, MyWebViewActivity.class, CryptocurrencyActivity.class};
        for (int i = 0; i < screens.length; i++) {
            if (i == 0) {
                // Index 0 opens the document-tree help from the operation screen. Later indexes
                // map to about entry i - 1, so screens[3] is reached through
                // about.getPreference(2).
                operation.getPreference(operation.getPreferenceCount() - 1).performClick(operation);
            } else {
                about.getPreference(i - 1).performClick(root);
            }
            Intent started = shadowOf(controller.get()).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
            // resolveActivity confirms that each target is declared in the manifest. Only the web
            // view entry carries a data URI, the privacy policy asset.
            assertNotNull(app.getPackageManager().resolveActivity(started, 0));
            assertEquals(screens[i] == MyWebViewActivity.class ? "file:///android_asset/privacy_policy.html" : null, started.getDataString());
        }
    }

    @Test
    public void colourPickersSetSummaries() {
        open();
        // With no colour stored the summary is "Default", and under the default theme the green
        // bar opens at 0xff.
        assertEquals("Default", summary(BG));
        click(BG);
        assertEquals(0xff, bar(BG, R.id.picker_green).getProgress());
        bar(BG, R.id.picker_red).setProgress(0x33);
        bar(BG, R.id.picker_green).setProgress(0x66);
        bar(BG, R.id.picker_blue).setProgress(0x99);
        // Positive stores the bars as a hex summary: red 0x33, green 0x66 and blue 0x99 give
        // "336699".
        press(BG, AlertDialog.BUTTON_POSITIVE);
        assertEquals("336699", summary(BG));
        click(BG);
        // Neutral clears the colour, removing background_color_int and restoring the "Default"
        // summary.
        press(BG, AlertDialog.BUTTON_NEUTRAL);
        assertEquals("Default", summary(BG));
        assertFalse(sp.contains("background_color_int"));

        set("theme", "dark_red");
        // After switching to the dark_red theme the pickers start from that theme's values: green
        // 0x22 for the background and blue 127 for the text colour.
        click(BG);
        assertEquals(0x22, bar(BG, R.id.picker_green).getProgress());
        click("text_color");
        assertEquals(127, bar("text_color", R.id.picker_blue).getProgress());
        bar("text_color", R.id.picker_red).setProgress(0);
        press("text_color", AlertDialog.BUTTON_POSITIVE);
        // Setting only red to 0 keeps the other two channels at 0x7f, so the text colour reads
        // "007f7f". The background summary stays "Default" because changing the theme stored no
        // colour.
        assertEquals("007f7f", summary("text_color"));
        assertEquals("Default", summary(BG));
    }

    @Test
    public void pickedAppBecomesPlayer() throws Exception {
        // Grants notification access and registers a launcher activity labelled "Example Player"
        // so it appears in AppListActivity's list.
        access(true);
        ComponentName player = new ComponentName("com.example.player", "com.example.player.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(player).nonLocalizedLabel = "Example Player";
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(player, filter);

        open();
        set("your_app", "another");
        // Settings are paused before the picker is built and resumed only after the picker has
        // finished, which is the order of a real return from it.
        controller.pause();
        ActivityController<AppListActivity> list = Robolectric.buildActivity(AppListActivity.class,
                shadowOf(controller.get()).getNextStartedActivity()).setup();
        ListView view = list.get().findViewById(R.id.app_list);
        int position = -1;
        // Finds the row whose item equals the label; position stays -1 if no row matches.
        for (int i = 0; i < view.getCount(); i++) {
            if ("Example Player".equals(view.getItemAtPosition(i))) position = i;
        }
        view.performItemClick(null, position, position);
        assertTrue(list.get().isFinishing());
        list.pause();
        controller.resume();
        list.stop().destroy();
        waitFor(() -> true);
        // The picked package is stored both as your_app and as your_true_app.
        assertEquals("com.example.player", sp.getString("your_app", null));
        assertEquals("com.example.player", sp.getString("your_true_app", null));

        open();
        assertEquals("com.example.player", summary("your_app"));
        set("your_app", "com.maxmpz.audioplayer");
        // A package the screen recognises gets a label as its summary instead of the package name,
        // and your_true_app follows the new choice.
        assertEquals("Poweramp", summary("your_app"));
        assertEquals("com.maxmpz.audioplayer", sp.getString("your_true_app", null));
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "ja")
    public void englishOptionSwitchesTheDefaultLanguageBack() {
        // Under the ja qualifier, checking use_english switches the default locale to Locale.US,
        // and unchecking it restores Japanese.
        open();
        ((CheckBoxPreference) f.findPreference("use_english")).setChecked(true);
        assertEquals(java.util.Locale.US, java.util.Locale.getDefault());
        ((CheckBoxPreference) f.findPreference("use_english")).setChecked(false);
        assertEquals("ja", java.util.Locale.getDefault().getLanguage());
    }

    private void assertEntries(boolean ext, boolean lyrics, boolean font) {
        // Compares the three enabled flags as one string so that a failure shows all of them at
        // once.
        assertEquals(ext + " " + lyrics + " " + font, on(EXT) + " " + on(LYR) + " " + on("custom_font"));
    }

    @Test
    public void storageAndFontEntriesFollowTheirChoices() {
        open();
        // By default only the lyrics-location entry is enabled. priority_tag enables the
        // external-storage entry instead, and the custom text font enables custom_font. Reopening
        // the screen must keep these states.
        assertEntries(false, true, false);
        set("save_location", "priority_tag");
        set("text_font", "custom");
        assertEntries(true, false, true);
        open();
        assertEntries(true, false, true);
        set("save_location", "only_database");
        set("text_font", "serif");
        assertEntries(false, true, false);
    }

    @Test
    public void playerOptionsNeedNotificationAccess() {
        // Without notification access the player entries are disabled and your_app reads "Not
        // set". Tapping work_with_music_players shows a dialog whose positive button opens the
        // system listener settings.
        open();
        for (String key : new String[] {"your_app", "notification", "notification_open", "delete_notification"}) {
            assertFalse(key, on(key));
        }
        assertEquals("Not set", summary("your_app"));
        click("work_with_music_players");
        press("allow_notification_access", AlertDialog.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS,
                shadowOf(controller.get()).getNextStartedActivity().getAction());

        // After access is granted, pause and resume refresh the screen: your_app becomes enabled
        // with the "All players" summary, and the access dialog is no longer shown.
        access(true);
        controller.pause().resume();
        assertTrue(on("your_app"));
        assertEquals("All players", summary("your_app"));
        click("work_with_music_players");
        assertNull(dialog("allow_notification_access"));
    }

    @Test
    public void otherOptionRules() {
        open();
        set("playback_controls", "both");
        // Choosing "both" for playback_controls shows the gestures_desc dialog once pending
        // transactions have run.
        controller.get().getFragmentManager().executePendingTransactions();
        assertTrue(dialog("gestures_desc").isShowing());

        ((EditTextPreference) f.findPreference("transparency")).setText("");
        // An empty transparency is stored as "255".
        assertEquals("255", sp.getString("transparency", null));

        // Hiding and then showing the icon leaves the component explicitly enabled, not in its
        // default state.
        check(true);
        check(false);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, iconState());
    }
}
