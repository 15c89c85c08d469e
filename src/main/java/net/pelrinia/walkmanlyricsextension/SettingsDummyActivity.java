/*
 * Settings screen that inherits all its behavior from SettingsActivity and changes only back-key
 * handling, so a short press cannot leave it.
 */
package net.pelrinia.walkmanlyricsextension;

import android.view.KeyEvent;

/**
 * 戻るボタンを無効にし、戻るキーの長押しでプロセスを終了する設定画面
 */

public class SettingsDummyActivity extends SettingsActivity {

    private static long counter = 0;

    @Override
    public void onBackPressed() {

        // 戻るボタンを無効にする
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        boolean result;

        // 戻るキーの長押しでプロセスを終了する
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            // Killing its own process ends the whole app at once, including any other activities,
            // rather than finishing just this screen.
            android.os.Process.killProcess(android.os.Process.myPid());

            result = true;
        } else {
            // Other keys keep the parent class's default long-press handling.
            result = super.onKeyLongPress(keyCode, event);
        }

        return result;
    }
}
