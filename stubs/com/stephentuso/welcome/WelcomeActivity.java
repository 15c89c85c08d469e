// Stand-in for the welcome-screen library (com.stephentuso.welcome): the activity that shows the
// configured pages one after another. A tap or a horizontal swipe on the page moves to the next
// page; after the last page it finishes when swipeToDismiss is set, and otherwise stays there.
// A "Skip" button that finishes is shown only when canSkip is set. Views are built in code.
package com.stephentuso.welcome;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class WelcomeActivity extends Activity {

    private WelcomeConfiguration config;
    private int pageIndex;
    private LinearLayout root;
    private ImageView imageView;
    private TextView titleView;
    private TextView descriptionView;
    private Button skipButton;
    private float downX;
    private float downY;

    /** Supplies the pages and options to show. */
    protected abstract WelcomeConfiguration configuration();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        config = configuration();
        if (config.pages.isEmpty()) {
            finish();
            return;
        }
        buildViews();
        setContentView(root);
        showPage(0);
    }

    private void buildViews() {
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        int padding = dp(24);
        root.setPadding(padding, padding, padding, padding);
        root.setClickable(true);
        // A tap on the page moves on here, while the real library moves between pages by swiping
        // or with its Next button, not by tapping the page.
        root.setOnClickListener(v -> nextPage());
        root.setOnTouchListener(this::onPageTouch);

        imageView = new ImageView(this);
        root.addView(imageView, new LinearLayout.LayoutParams(dp(160), dp(160)));

        titleView = new TextView(this);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        titleView.setGravity(Gravity.CENTER);
        titleView.setPadding(0, dp(16), 0, dp(8));
        root.addView(titleView);

        descriptionView = new TextView(this);
        descriptionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        descriptionView.setGravity(Gravity.CENTER);
        root.addView(descriptionView);

        if (config.canSkip) {
            skipButton = new Button(this);
            skipButton.setText("Skip");
            skipButton.setOnClickListener(v -> finish());
            root.addView(skipButton);
        }
    }

    private void showPage(int index) {
        pageIndex = index;
        WelcomePage page = config.pages.get(index);
        imageView.setImageResource(page.drawableResId);
        titleView.setText(page.title);
        descriptionView.setText(page.description);
        descriptionView.setVisibility(page.description == null ? View.GONE : View.VISIBLE);

        int colorResId = page.backgroundColorResId != 0
                ? page.backgroundColorResId : config.defaultBackgroundColorResId;
        int background = colorResId != 0 ? getColor(colorResId) : Color.DKGRAY;
        root.setBackgroundColor(background);
        int textColor = isBright(background) ? Color.BLACK : Color.WHITE;
        titleView.setTextColor(textColor);
        descriptionView.setTextColor(textColor);
    }

    /**
     * With swipeToDismiss off, the last page leads nowhere here, so only Skip or Back closes it,
     * while the real library offers a Done button there.
     */
    private void nextPage() {
        if (pageIndex < config.pages.size() - 1) {
            showPage(pageIndex + 1);
        } else if (config.swipeToDismiss) {
            finish();
        }
    }

    /** A short touch counts as a tap (a click); a mostly horizontal move counts as a swipe. */
    private boolean onPageTouch(View v, MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            float dx = Math.abs(event.getX() - downX);
            float dy = Math.abs(event.getY() - downY);
            int slop = ViewConfiguration.get(this).getScaledTouchSlop();
            if (dx <= slop && dy <= slop) {
                v.performClick();
            } else if (dx > dy) {
                nextPage();
            }
        }
        return true;
    }

    private static boolean isBright(int color) {
        int luminance = (299 * Color.red(color) + 587 * Color.green(color) + 114 * Color.blue(color)) / 1000;
        return luminance > 150;
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
