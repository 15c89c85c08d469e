/*
 * Checks the notification-access screen, which is opened from the search screen's connect button.
 * Each test starts with access withheld through SettingsTest.access(false). Once access is
 * granted, the screen must hand over to MainActivity as a fresh task, whether it notices the grant
 * on resume or while waiting after sending the user to the listener settings. Pressing back must
 * first show a confirmation dialog, and the activity finishes only on the positive button.
 */
package net.pelrinia.walkmanlyricsextension;

import static net.pelrinia.walkmanlyricsextension.TestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import java.time.Duration;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ConnectActivityTest {
    private ActivityController<ConnectActivity> controller;
    private ConnectActivity a;

    @Before
    public void openFromSearch() {
        SettingsTest.access(false);
        Activity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        search.findViewById(R.id.connectButton).performClick();
        // The intent the search screen started is reused, so ConnectActivity is built exactly as
        // that click would launch it.
        controller = Robolectric.buildActivity(ConnectActivity.class, shadowOf(search).getNextStartedActivity()).setup();
        a = controller.get();
        // The screen must not redirect on first open while access is missing.
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    private void assertOpensLyrics() {
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // Both flags must be set: the mask keeps only these two bits, and the result must equal
        // both of them together.
        int handOver = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        assertEquals(handOver, next.getFlags() & handOver);
    }

    @Test
    public void grantedAccessOpensLyricsOnResume() {
        // A pause and resume without access must not move on.
        controller.pause().resume();
        assertNull(shadowOf(a).getNextStartedActivity());
        SettingsTest.access(true);
        controller.pause().resume();
        assertOpensLyrics();
    }

    @Test
    public void connectButtonWaitsForAccess() {
        a.findViewById(R.id.connectButton).performClick();
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
        // Five seconds of idle time without access yields no navigation. After the grant, one more
        // second is enough, so the screen checks again at least once per second while waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull(shadowOf(a).getNextStartedActivity());
        SettingsTest.access(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertOpensLyrics();
    }

    @Test
    public void backAsksFirst() {
        back().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor(() -> true);
        assertFalse(a.isFinishing());
        back().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
        assertTrue(a.isFinishing());
    }

    private AlertDialog back() {
        a.onBackPressed();
        // Runs the queued fragment transaction so the dialog fragment can be found by its tag.
        a.getFragmentManager().executePendingTransactions();
        AlertDialog dialog = (AlertDialog) ((DialogFragment) a.getFragmentManager()
                .findFragmentByTag("confirm_not_notification_access")).getDialog();
        assertTrue(dialog.isShowing());
        assertFalse(a.isFinishing());
        return dialog;
    }
}
