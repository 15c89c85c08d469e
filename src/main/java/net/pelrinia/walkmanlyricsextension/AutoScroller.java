/*
 * Scrolls a lyrics ScrollView along with song playback. It holds the top for the first 30 seconds,
 * rests at the bottom for the last 55, and crosses the span between at a fixed rate. start turns
 * the song length and scrollable height into a per-step delay for a Runnable that reposts itself,
 * while move and startPlus jump to the spot for a given position. Every timer shares one Handler,
 * so pause and stop cancel them all.
 */
package net.pelrinia.walkmanlyricsextension;

import android.os.Handler;
import android.view.View;
import android.widget.ScrollView;

public class AutoScroller {
    private static final long INTRO_DURATION = 30000;
    private static final long OUTRO_DURATION = 55000;

    private static final int DEFAULT_SCROLL_BY = 1;

    /**
     * Created with no Looper argument, so it binds to the constructing thread's looper; build this
     * object on the UI thread.
     */
    private final Handler autoScrollHandler = new Handler();

    private final ScrollView scrollView;
    private final View view;
    private final int scrollBy;
    /**
     * scrollState is true while the step Runnable is scheduled; scrollSwitch stays true through
     * pause and is cleared only by stop, so callers can tell paused from stopped.
     */
    private boolean scrollState;
    private boolean scrollSwitch;
    private int scrollDuration;

    AutoScroller(ScrollView scrollView, View view) {
        this(scrollView, view, DEFAULT_SCROLL_BY);
    }

    AutoScroller(ScrollView scrollView, View view, int scrollBy) {

        this.scrollView = scrollView;
        this.view = view;
        this.scrollBy = scrollBy;
        this.scrollState = false;
        this.scrollSwitch = false;
    }

    private final Runnable topScrollRunnable = new Runnable() {
        @Override
        public void run() {
                scrollView.scrollTo(0, 0);
        }
    };

    public void moveTop() {
        autoScrollHandler.post(topScrollRunnable);
    }

    /**
     * Jumps only while playback is within its first second.
     */
    public void moveTop(final long position) {
        if (position < 1000) {
            moveTop();
        }
    }

    /**
     * The target is the scrollable height times the share of the middle span already played; e.g.
     * 600 px, song 205000 ms, position 90000 ms gives 600 * 60000 / 120000 = 300 px.
     */
    public void move(final long position, final long songDuration) {
        if (position < INTRO_DURATION) {
            moveTop();
        } else if (position < songDuration - OUTRO_DURATION) {
            try {
                autoScrollHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        int scrollPosition = (int) ((view.getBottom() - scrollView.getBottom()) * (position - INTRO_DURATION) / (songDuration - INTRO_DURATION - OUTRO_DURATION));
                        scrollView.scrollTo(0, scrollPosition);
                    }
                }, 1000);
            } catch (ArithmeticException e) {
                Utils.logException(e);
            }
        } else {
            autoScrollHandler.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.scrollTo(0, view.getBottom() - scrollView.getBottom());
                }
            });
        }
    }

    public boolean getState() {
        return scrollState;
    }

    public boolean getSwitch() {
        return scrollSwitch;
    }

    /**
     * Starts timed scrolling and jumps to the current spot; inside the intro, the start is
     * deferred until the 30 second mark.
     */
    public void startPlus(final long position, final long songDuration) {
        if (position < INTRO_DURATION) {
            startDelayed(songDuration, INTRO_DURATION - position);
            autoScrollHandler.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.scrollTo(0, 0);
                }
            });
        } else if (position < songDuration - OUTRO_DURATION) {
            // Reset so the check below sees only a delay computed from the current layout, not one
            // left over from an earlier song.
            scrollDuration = 0;
            start(songDuration);
            if (scrollDuration > 0) {
                // Played time divided by the per-step delay gives pixels; e.g. position 90000 with
                // a 200 ms delay gives (90000 - 30000) / 200 = 300 px.
                int scrollPosition = (int) (scrollBy * (position - INTRO_DURATION) / scrollDuration);
                scrollView.scrollTo(0, scrollPosition);
            } else {
                // The scrollable height was not positive yet, so this retries once after two
                // seconds and adds those two seconds to the position.
                autoScrollHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        start(songDuration);
                        if (scrollDuration > 0) {
                            int scrollPosition = (int) (scrollBy * (position + 2000 - INTRO_DURATION) / scrollDuration);
                            scrollView.scrollTo(0, scrollPosition);
                        }
                    }
                }, 2000);
            }
        } else {
            autoScrollHandler.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.scrollTo(0, view.getBottom() - scrollView.getBottom());
                }
            });
        }
    }

    private final Runnable autoScrollRunnable = new Runnable() {
        @Override
        public void run() {
            scrollView.scrollBy(0, scrollBy);
            // Reposts itself every scrollDuration ms until pause clears the Handler.
            autoScrollHandler.postDelayed(this, scrollDuration);
        }
    };

    public void start(long songDuration, long introDuration) {
        if (view == null || scrollView == null) {
            scrollState = false;
            scrollSwitch = false;
            return;
        }
        // E.g. song 205000 ms, intro 30000 ms and 600 px to scroll give (205000 - 30000 - 55000) /
        // 600 = 200 ms per step; with no room to scroll, the previous value stays.
        if (view.getBottom() - scrollView.getBottom() > 0) {
            scrollDuration = (int) ((songDuration - introDuration - OUTRO_DURATION) * DEFAULT_SCROLL_BY / (view.getBottom() - scrollView.getBottom()));
        }
        // The scrollState check keeps a second call from posting the step Runnable twice and
        // doubling the speed.
        if (!scrollState && scrollDuration > 0) {
            autoScrollHandler.post(autoScrollRunnable);
            scrollState = true;
            scrollSwitch = true;
            scrollView.setScrollbarFadingEnabled(false);
        }
    }

    public void start(long songDuration) {
        start(songDuration, INTRO_DURATION);
    }

    public void startDelayed(final long songDuration, long delayedTime) {
        autoScrollHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                start(songDuration);
            }
        }, delayedTime);
    }

    public void startDelayed(final long songDuration) {
        startDelayed(songDuration, INTRO_DURATION);
    }

    public void stop() {
        pause();
        scrollSwitch = false;
    }

    public void pause() {
        // A null token removes every callback and message on this Handler, including pending jumps
        // and delayed starts.
        autoScrollHandler.removeCallbacksAndMessages(null);
        scrollState = false;
        scrollView.setScrollbarFadingEnabled(true);
    }
}
