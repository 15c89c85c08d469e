/*
 * Asks for notification-listener access and moves on to MainActivity once it is granted. The
 * button opens the system settings page and polls for access, while onResume catches the return
 * from settings; either path starts MainActivity as a fresh task. Backing out is allowed only
 * after a confirm dialog.
 */
package net.pelrinia.walkmanlyricsextension;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

public class ConnectActivity extends Activity implements AlertDialogFragment.OnAlertClickedListener {

    /**
     * Holds only the access poll, so clearing it cancels the poll.
     */
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(R.style.LightBlueSearch);
        setContentView(R.layout.activity_connect);
        if (getActionBar() != null) {
            setTitle(getString(R.string.work_with_music_players));
        }

        findViewById(R.id.connectButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS));
                // The first check runs at once, then once a second; the count stops the poll after
                // 120 checks, about two minutes.
                handler.post(new Runnable() {
                    int count = 0;

                    public void run() {
                        count++;
                        if (count > 120) {
                            return;
                        }
                        if (NotificationListener.isEnabled(getApplicationContext())) {
                            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                        } else {
                            Utils.logDebug("count");
                            handler.postDelayed(this, 1000);
                        }
                    }
                });
            }
        });
        // Set by the notification from AppUpdateReceiver; only the presence of the key is checked,
        // not its value.
        if (getIntent().hasExtra("intent_after_app_update")) {
            ((TextView) findViewById(R.id.connectText)).setText(getString(R.string.connectDiscriptionPlus));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Before Lollipop there is no check, so the screen always forwards straight to
        // MainActivity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (!NotificationListener.isEnabled(getApplicationContext())) {
                return;
            }
        }
        // The access poll started by the button would open the lyrics screen a second time.
        handler.removeCallbacksAndMessages(null);
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);

    }

    @Override
    public void onBackPressed() {
        // Id 0 ties the dialog's positive button to the case in onPositiveClicked.
        AlertDialogFragment dialogFragment = AlertDialogFragment.newInstance(0, getString(R.string.confirm), getString(R.string.confirm_not_notification_access));
        dialogFragment.show(getFragmentManager(), "confirm_not_notification_access");
    }

    @Override
    public void onPositiveClicked(int dataId) {
        switch (dataId) {
            case 0:
                // Calls the inherited back behaviour directly, since this class's own
                // onBackPressed would only show the dialog again.
                super.onBackPressed();
        }
    }
}
