// Stand-in for the welcome-screen library (com.stephentuso.welcome): one page of the welcome
// screens, an image, a title, an optional text and an optional background colour resource.
package com.stephentuso.welcome;

public abstract class WelcomePage {

    final int drawableResId;
    final String title;
    final String description;
    /** Colour resource id of the page background; 0 means the configuration's default colour. */
    int backgroundColorResId;

    WelcomePage(int drawableResId, String title, String description) {
        this.drawableResId = drawableResId;
        this.title = title;
        this.description = description;
    }
}
