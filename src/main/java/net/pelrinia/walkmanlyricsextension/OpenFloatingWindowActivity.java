/*
 * Serves as a screen that never shows itself: on creation it either sends the user to the
 * draw-over-apps settings page or starts the FloatingWindow service, and in both cases it finishes
 * at once.
 */
package net.pelrinia.walkmanlyricsextension;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Toast;

/**
 * Opened by the now-playing notification, with no history. It starts the FloatingWindow service,
 * or, where the draw-over-apps permission is missing, asks for it instead, and then finishes. A
 * no-history screen gets no result back, so the window opens the next time it is chosen.
 */
public class OpenFloatingWindowActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The overlay permission check exists only from API 23 (M). Below that, drawing over apps
        // needs no runtime grant, so older devices skip straight to starting the service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
            Toast.makeText(this, getString(R.string.need_overlay_permission), Toast.LENGTH_LONG).show();
            startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())));
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From API 26 (O), a service started from the background must be started as a
            // foreground service.
            startForegroundService(new Intent(getApplicationContext(), FloatingWindow.class));
        } else {
            startService(new Intent(getApplicationContext(), FloatingWindow.class));
        }
        // Reached on every branch, so the activity never stays on screen.
        finish();
    }
}
