// Stand-in for the welcome-screen library (com.stephentuso.welcome): a page with an image and a
// title only, shown on the default background colour.
package com.stephentuso.welcome;

public class TitlePage extends WelcomePage {

    public TitlePage(int drawableResId, String title) {
        super(drawableResId, title, null);
    }
}
