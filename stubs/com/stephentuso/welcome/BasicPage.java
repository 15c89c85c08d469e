// Stand-in for the welcome-screen library (com.stephentuso.welcome): a page with an image, a
// title and a text, on its own background colour when one is set.
package com.stephentuso.welcome;

public class BasicPage extends WelcomePage {

    public BasicPage(int drawableResId, String title, String description) {
        super(drawableResId, title, description);
    }

    /** Sets the page background from a colour resource id. */
    public BasicPage background(int colorResId) {
        backgroundColorResId = colorResId;
        return this;
    }
}
