/*
 * Forwards now-playing broadcasts to NowPlayingService under a wakeful start, copying all of the
 * original extras and adding the action string as the "action" extra. It drops the broadcast when
 * MainActivity is current, or on API 21 and newer when NotificationListener has access, since that
 * listener then supplies the same data.
 */
package net.pelrinia.walkmanlyricsextension;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.WakefulBroadcastReceiver;

public class NowPlayingReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        if (MyLifecycleListener.getCurrentActivityName().equals(MainActivity.NAME) ) {
            // ignore broadcasts if the app is running (to avoid duplicated flicker)
            completeWakefulIntent(intent);
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // ignore Broadcast if MediaSession api available
            if (NotificationListener.isEnabled(context)) {
                completeWakefulIntent(intent);
                return;
            }
        }

        if (intent != null) {

            // Sets the app's class loader on the extras before putExtras copies them.
            intent.setExtrasClassLoader(context.getApplicationContext().
                    getClassLoader());

            String action = intent.getAction();
            // A broadcast with no action is dropped, and no service is started.
            if (action != null) {
                Intent serviceIntent = new Intent(context, NowPlayingService.class);
                serviceIntent.putExtras(intent);
                serviceIntent.putExtra("action", action);
                startWakefulService(context, serviceIntent);
            }
        }
    }
}
