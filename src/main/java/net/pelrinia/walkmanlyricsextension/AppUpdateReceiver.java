/*
 * Runs after the app itself has been replaced by an update. It re-registers the lyrics and
 * app-update notification channels. Then, only for an upgrade from a stored version code between 1
 * and 83, it asks the user to grant notification-listener access again and reapplies the
 * hide-launcher-icon preference. The notification opens ConnectActivity with an extra that makes
 * that screen show its alternate description.
 */
package net.pelrinia.walkmanlyricsextension;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

public class AppUpdateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other broadcast delivered to this receiver is ignored.
        if (!Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) {
            return;
        }
        Utils.setNotificationChannel(context,context.getString(R.string.notification_id_lyrics),context.getString(R.string.notification_lyrics),NotificationManager.IMPORTANCE_LOW);
        Utils.setNotificationChannel(context,context.getString(R.string.notification_id_app_update),context.getString(R.string.notification_app_update),NotificationManager.IMPORTANCE_LOW);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing preference reads as 0, which the next check treats like a fresh install.
        int versionCodeOld = sharedPreferences.getInt(context.getString(R.string.version_code_pref), 0);

        // For example, a stored 83 continues, while 84 or later, or 0 when nothing was stored,
        // stops here before any notification or component change.
        if (versionCodeOld >= 84 || versionCodeOld <= 0) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (!NotificationListener.isEnabled(context)) {
                Intent connectIntent = new Intent(context, ConnectActivity.class);
                connectIntent.putExtra("intent_after_app_update", true);
                connectIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                connectIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                // The task flags start ConnectActivity as the root of a new task, because a
                // receiver has no activity to launch from.
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, connectIntent, 0);
                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context,context.getString(R.string.notification_id_app_update))
                        .setAutoCancel(false)
                        .setContentTitle(context.getString(R.string.notification_app_update))
                        .setContentText(context.getString(R.string.update_notification_text))
                        .setTicker(context.getString(R.string.app_name))
                        .setSmallIcon(R.mipmap.ic_notification)
                        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                        .setContentIntent(pendingIntent);
                NotificationManagerCompat mNotificationManager = NotificationManagerCompat.from(context);
                // With the fixed id 1, a later notify using the same id replaces this notification
                // instead of adding a second one.
                mNotificationManager.notify(1, mBuilder.build());
            }
        }
        // Runs whether or not the notification was posted; DONT_KILL_APP disables
        // SearchDummyActivity's component without stopping the running process.
        if (sharedPreferences.getBoolean(context.getString(R.string.hide_launcher_icon_pref), false)) {
                context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, SearchDummyActivity.class),
                        PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        }
    }
}
