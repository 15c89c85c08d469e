// Stand-in for the Google Mobile Ads banner view. Here it is an empty view that layouts can
// hold; no ad service is contacted, so loadAd shows nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    public AdView(Context context) {
        super(context);
    }

    /**
     * Ad size and ad unit attributes go unread here, unlike in the real banner.
     */
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** With no ad loaded the banner takes no room. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(0, 0);
    }

    /** Loads nothing: there is no ad service. */
    public void loadAd(AdRequest request) {
    }
}
