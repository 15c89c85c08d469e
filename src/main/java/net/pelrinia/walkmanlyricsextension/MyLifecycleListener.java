/*
 * Records the class name of whichever activity is in front in one static field that every instance
 * shares. A resume overwrites the field, and a pause clears it only when the pausing activity is
 * the one recorded. Any code can then ask which screen is showing through getCurrentActivityName,
 * once this listener is registered with the application. The other lifecycle callbacks do nothing.
 */
package net.pelrinia.walkmanlyricsextension;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Remembers which of the app's activities is in front, by class name in the form of
 * SearchActivity.NAME.
 */
public class MyLifecycleListener implements Application.ActivityLifecycleCallbacks {

    /**
     * Starts as "", not null, so readers can compare it with equals without a null check.
     */
    private static String currentActivityName = "";

    /**
     * The class name of the resumed activity, or "" when none is in front. Never null.
     */
    static String getCurrentActivityName() {
        return currentActivityName;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivityName = activity.getClass().getName();
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // The name check means a late pause from an older activity cannot erase a name that a
        // newer activity's resume has already written.
        if (activity.getClass().getName().equals(currentActivityName)) {
            currentActivityName = "";
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
