// Stand-in for the welcome-screen library (com.stephentuso.welcome): what the welcome screens
// show (the pages in order, the default background colour) and how they may be left (past the
// last page, or by a Skip button).
package com.stephentuso.welcome;

import android.content.Context;
import java.util.ArrayList;
import java.util.List;

public class WelcomeConfiguration {

    final int defaultBackgroundColorResId;
    final List<WelcomePage> pages;
    final boolean swipeToDismiss;
    final boolean canSkip;

    private WelcomeConfiguration(Builder builder) {
        defaultBackgroundColorResId = builder.defaultBackgroundColorResId;
        pages = new ArrayList<>(builder.pages);
        swipeToDismiss = builder.swipeToDismiss;
        canSkip = builder.canSkip;
    }

    public static class Builder {

        private int defaultBackgroundColorResId;
        private final List<WelcomePage> pages = new ArrayList<>();
        private boolean swipeToDismiss = false;
        private boolean canSkip = true;

        /** The context is not needed: colours are resolved by the activity that shows the pages. */
        public Builder(Context context) {
        }

        public Builder defaultBackgroundColor(int colorResId) {
            defaultBackgroundColorResId = colorResId;
            return this;
        }

        public Builder page(WelcomePage page) {
            pages.add(page);
            return this;
        }

        /** When true, moving on from the last page closes the welcome screens. */
        public Builder swipeToDismiss(boolean swipeToDismiss) {
            this.swipeToDismiss = swipeToDismiss;
            return this;
        }

        /** When true, a Skip button closes the welcome screens at any page. */
        public Builder canSkip(boolean canSkip) {
            this.canSkip = canSkip;
            return this;
        }

        public WelcomeConfiguration build() {
            return new WelcomeConfiguration(this);
        }
    }
}
