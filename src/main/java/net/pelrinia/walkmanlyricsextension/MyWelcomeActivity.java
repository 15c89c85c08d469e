/*
 * Defines the first-run welcome screens using a welcome-screen library. A title page with the
 * launcher icon and app name comes first, followed by four illustrated pages on usage, appearance,
 * wrong lyrics and a closing request, each with its own background color. Skipping is turned off
 * and the back key is swallowed, so the user leaves only by paging through; with swipeToDismiss,
 * swiping past the last page closes the screen.
 */
package net.pelrinia.walkmanlyricsextension;

import com.stephentuso.welcome.BasicPage;
import com.stephentuso.welcome.TitlePage;
import com.stephentuso.welcome.WelcomeActivity;
import com.stephentuso.welcome.WelcomeConfiguration;

public class MyWelcomeActivity extends WelcomeActivity {

    @Override
    protected WelcomeConfiguration configuration() {
        return new WelcomeConfiguration.Builder(this)
                .defaultBackgroundColor(R.color.slategray)
                .page(new TitlePage(R.mipmap.ic_launcher, getString(R.string.app_name)))
                .page(new BasicPage(R.drawable.welcome_usage, getString(R.string.welcome_usage_title), getString(R.string.welcome_usage_comment))
                    .background(R.color.lightblue))
                .page(new BasicPage(R.drawable.welcome_appearance, getString(R.string.welcome_appearance_title), getString(R.string.welcome_appearance_comment))
                    .background(R.color.thistle))
                .page(new BasicPage(R.drawable.welcome_wrong_lyrics, getString(R.string.welcome_wrong_lyrics_title), getString(R.string.welcome_wrong_lyrics_comment))
                    .background(R.color.sandybrown))
                .page(new BasicPage(R.drawable.welcome_please, getString(R.string.welcome_please_title), getString(R.string.welcome_please_comment))
                    .background(R.color.lightseagreen))

                .swipeToDismiss(true)
                .canSkip(false)
                .build();
    }

    @Override
    public void onBackPressed() {

        // 戻るボタンを無効にする
    }
}
