/*
 * Test helpers: two of them drain Robolectric's main looper so that work posted there runs before
 * the test checks, whether a background task or a dialog click posted it, and one writes a short
 * MP3 with no tag as input.
 */
package net.pelrinia.walkmanlyricsextension;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;

/**
 * Helpers shared by the tests.
 */
final class TestSupport {

    private TestSupport() {
    }

    /**
     * Runs the main looper until the condition holds. AsyncTasks work on real threads, so this
     * waits in real time too, for up to 30 s.
     */
    static void waitFor(BooleanSupplier condition) {
        // The condition is checked before the deadline, so a condition that turns true on the last
        // pass still succeeds.
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Presses OK on the dialog fragment shown under the tag, and runs what it starts.
     */
    static void confirm(Activity activity, String tag) {
        // Draining first commits any pending fragment transaction, so a dialog that was just shown
        // can be found by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Writes an MP3 of silent MPEG-1 Layer III frames (128 kbit/s, 44.1 kHz), without a tag.
     */
    static File mp3(File file) throws IOException {
        file.getParentFile().mkdirs();
        // An unpadded frame at 128 kbit/s and 44.1 kHz is 144 × 128000 / 44100 = 417.96 bytes,
        // rounded down to 417.
        byte[] frame = new byte[417];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xFB;
        frame[2] = (byte) 0x90;
        frame[3] = (byte) 0x64;
        try (FileOutputStream out = new FileOutputStream(file)) {
            // 40 frames of 1152 samples each last 46080 / 44100 s, about 1.04 s.
            for (int i = 0; i < 40; i++) {
                out.write(frame);
            }
        }
        return file;
    }
}
