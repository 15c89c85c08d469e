package net.pelrinia.walkmanlyricsextension;

import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;

/**
 * Class to work with a ScrollView to implement the feature where
 * a view indicates the current playback position.
 *
 */

public class PlaybackPosition {

    private final Handler mPlaybackPositionHandler;

    // scroll is 1px for default
    private static final int DEFAULT_SCROLL_BY = 1;

    // total height of a scrollable view
    private int mHeight;

    // duration to scroll 1px
    private int scrollDuration;

    // state flag
    private boolean scrollState;

    // UI
    private final Button mButton;
    private final ScrollView mScrollView;

    PlaybackPosition(final Button button, final ScrollView scrollView) {

        mPlaybackPositionHandler = new Handler();
        mButton = button;
        mScrollView = scrollView;

        // This is 0 or less if the views are not laid out yet. start() measures again.
        mHeight = scrollView.getHeight() - button.getHeight();
        scrollState = false;
    }

    // move token
    public void move(long currentPosition, long totalDuration) {

        // token position without duration
        if (totalDuration <= 0) totalDuration = 300000; // 5 min

        // The position of the token should not exceed the combined height
        int offset = (int)(mHeight * currentPosition / totalDuration);
        mButton.setTranslationY(offset);
    }

    // move token by itself
    public void start(long currentPosition, long totalDuration) {
        // return when token invisible
        if (mButton.getVisibility() != View.VISIBLE) return;

        // token position without duration
        if (totalDuration <= 0) totalDuration = 300000; // 5 min

        // Try to check the height of view
        if (mHeight <= 0) {
            mHeight = mScrollView.getHeight() - mButton.getHeight();

            if (mHeight <= 0) return; // return on failure
        }

        move(currentPosition, totalDuration);

        // calculate duration for scrolling DEFAULT_SCROLL_BY px
        scrollDuration = (int)(totalDuration * DEFAULT_SCROLL_BY / mHeight);

        // start if stopped
        if (! scrollState) {
            // Only one loop is ever posted. Calling start again only updates the position and
            // scrollDuration, which the loop reads on its next post.
            mPlaybackPositionHandler.post(autoScrollRunnable);
            scrollState = true;
        }
    }

    public void pause() {

        // Removes every pending callback on this handler, which ends the loop.
        mPlaybackPositionHandler.removeCallbacksAndMessages(null);
        scrollState = false;
    }


    /** Calculate position of token and call recursively */
    private final Runnable autoScrollRunnable = new Runnable() {

        @Override
        public void run() {

            // Scroll the token to bottom
            mButton.setTranslationY(mButton.getY() + DEFAULT_SCROLL_BY);

            // run recursively
            mPlaybackPositionHandler.postDelayed(this, scrollDuration);
        }
    };
}
