/*
 * Registers an activity lifecycle listener and runs LyricsCandidate initialization at startup.
 * When the English preference is on, it forces an English locale on the base context before any
 * other code uses that context.
 */
package net.pelrinia.walkmanlyricsextension;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.preference.PreferenceManager;

import java.util.Locale;

public class MyApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks(new MyLifecycleListener());

        LyricsCandidate lyricsCandidate = new LyricsCandidate();
        lyricsCandidate.initialize();
    }

    /**
     * スマートフォンの言語設定の上書き
     */
    @Override
    protected void attachBaseContext(Context base) {
        // Runs before onCreate, so the preference is read through the given base context; the
        // English flag is false when it has never been set.
        Context updatedContext = base;
        // 言語設定
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(base);
        boolean useEnglish = preferences.getBoolean(base.getString(R.string.use_english_pref), false);
        if (useEnglish) {
            Configuration config = new Configuration();
            // From API 17 a configuration context built for English replaces the base; older
            // versions attach the base unchanged and then update its resources' configuration in
            // place. In both branches Locale.setDefault also makes Locale.getDefault return
            // English for the whole process.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                config.setLocale(new Locale("en"));
                Locale.setDefault(config.locale);
                updatedContext = base.createConfigurationContext(config);
                super.attachBaseContext(updatedContext);
            } else {
                config.locale = new Locale("en");
                Locale.setDefault(config.locale);
                super.attachBaseContext(updatedContext);
                updatedContext.getResources().updateConfiguration(config, updatedContext.getResources().getDisplayMetrics());
            }
        } else {
            super.attachBaseContext(updatedContext);
        }
    }
}
