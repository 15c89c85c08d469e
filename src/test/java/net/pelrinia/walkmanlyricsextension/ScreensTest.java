/*
 * Robolectric checks of the app's static screens. Each test builds one activity through its full
 * lifecycle, then reads what its views show or which packaged asset its WebView loaded. The loaded
 * helper ties a WebView's last URL to a real file under the assets folder, so a renamed or missing
 * asset fails the test. The ja test repeats the FAQ check under a Japanese resource qualifier so
 * the localized page must be chosen. The welcome test moves through its pages by clicking the page
 * layout itself.
 */
package net.pelrinia.walkmanlyricsextension;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private String loaded(Activity a) throws Exception {
        String url = shadowOf((WebView) a.findViewById(R.id.webView)).getLastLoadedUrl();
        String prefix = "file:///android_asset/";
        assertTrue(url, url.startsWith(prefix));
        app.getAssets().open(url.substring(prefix.length())).close();
        return url.substring(prefix.length());
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void aboutFaqPrivacyAndCryptocurrency() throws Exception {
        Activity about = Robolectric.buildActivity(AboutApplicationActivity.class).setup().get();
        assertEquals("Version 5.9.3", text(about, R.id.app_version));
        assertEquals("licenses.html", loaded(about));

        assertEquals("faq_en.html", loaded(Robolectric.buildActivity(FrequentlyAskedQuestionsActivity.class).setup().get()));

        Intent privacy = new Intent(app, MyWebViewActivity.class).setData(Uri.parse("file:///android_asset/privacy_policy.html"));
        Activity web = Robolectric.buildActivity(MyWebViewActivity.class, privacy).setup().get();
        assertEquals("privacy_policy.html", loaded(web));
        assertFalse(web.isFinishing());
        // Built without a data URI, the web view screen must finish itself during setup, unlike
        // the one given the privacy page above.
        assertTrue(Robolectric.buildActivity(MyWebViewActivity.class).setup().get().isFinishing());

        Activity crypto = Robolectric.buildActivity(CryptocurrencyActivity.class).setup().get();
        // The cryptocurrency text has no id to look up, so it is read as the first child of the
        // content frame.
        TextView content = (TextView) ((ViewGroup) crypto.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(app.getString(R.string.cryptocurrency_description), content.getText().toString());
    }

    @Test
    @Config(qualifiers = "ja")
    public void faqInJapanese() throws Exception {
        assertEquals("faq_ja.html", loaded(Robolectric.buildActivity(FrequentlyAskedQuestionsActivity.class).setup().get()));
    }

    @Test
    public void settingsDummyIgnoresBack() {
        Activity settings = Robolectric.buildActivity(SettingsDummyActivity.class).setup().get();
        assertNotNull(settings.findViewById(R.id.prefs));
        // Back on the settings placeholder must leave it running, so isFinishing stays false.
        settings.onBackPressed();
        assertFalse(settings.isFinishing());
    }

    @Test
    public void welcomeShowsFivePagesThenCloses() {
        Activity welcome = Robolectric.buildActivity(MyWelcomeActivity.class).setup().get();
        LinearLayout page = (LinearLayout) ((ViewGroup) welcome.findViewById(android.R.id.content)).getChildAt(0);
        List<String> titles = new ArrayList<>();
        // Each pass reads the title from the page's second child before clicking, and the activity
        // must not be finishing before any of the five clicks; only after the fifth does the final
        // assertion expect it to finish.
        for (int i = 0; i < 5; i++) {
            titles.add(((TextView) page.getChildAt(1)).getText().toString());
            assertFalse(welcome.isFinishing());
            page.performClick();
        }
        assertEquals(List.of(app.getString(R.string.app_name), app.getString(R.string.welcome_usage_title),
                app.getString(R.string.welcome_appearance_title), app.getString(R.string.welcome_wrong_lyrics_title),
                app.getString(R.string.welcome_please_title)), titles);
        assertTrue(welcome.isFinishing());
    }
}
