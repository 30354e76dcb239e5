/*
 * Shared base for the activity tests, run under Robolectric. Every test starts from a reset state.
 * It drives the screen by clicking views and running the main looper, then waits in real time for
 * results. Those results come from the activities' own threads and from the Bluetooth client's
 * callbacks, which are posted to the main thread. freshBed runs before each test and clears what
 * static fields would carry over from the test before. waitFor alternates running the looper with
 * sleeping, so both posted callbacks and background threads make progress. press combines click
 * and waitFor to compare the exact writes OroBed logged.
 */
package com.peltarix.orostart;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.ToneGenerator;
import android.os.Looper;
import android.view.View;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import standin.OroBed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the activities' tests share: a fresh bed, and waiting while the activities' threads run. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ActivityTestBase.ReleaseCountingToneGenerator.class)
public abstract class ActivityTestBase {
    /** Counts the tone generators released, which Robolectric's own shadow does not. */
    @Implements(ToneGenerator.class)
    public static class ReleaseCountingToneGenerator extends ShadowToneGenerator {
        /**
         * Static because Robolectric makes one shadow per ToneGenerator, so only a shared counter
         * adds up releases across instances; freshBed resets it to 0.
         */
        static int released;

        /**
         * Replaces the shadow's release so that each call adds one; tests read the count after a
         * series of presses.
         */
        @Implementation
        protected void release() {
            released++;
        }
    }

    @Before
    public void freshBed() {
        // the activities keep their client in static fields, which outlive a test
        MainActivity.DisConnect();
        SleepActivity.DisConnect();
        // OroBed keeps its write log and status in static fields too; zeroing status[0] clears bit
        // 0, so each test starts with the bed locked.
        OroBed.received.clear();
        Arrays.fill(OroBed.status, (byte) 0);
        // Cleared here so a count covers only the current test.
        ReleaseCountingToneGenerator.released = 0;
    }

    /** How many threads, from this test or an earlier one, run a loop of the activity's class. */
    static long loops(Class<?> activity) {
        // Matches any frame whose class name begins with the activity's name plus "$", that is its
        // inner or anonymous classes. Comparing the count taken before a start with the count
        // after destroy shows whether the activity's threads have ended.
        return Thread.getAllStackTraces().values().stream()
                .filter(stack -> Arrays.stream(stack).anyMatch(f -> f.getClassName().startsWith(activity.getName() + "$")))
                .count();
    }

    /** Runs the main looper in short steps while real time passes, until done or 20 s are over. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // The condition is checked before each step, so one that already holds costs nothing.
        // idleFor moves the paused looper's clock on by 100 ms and runs what became due, while the
        // sleep gives other threads real time to run.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        // Fails the test when the condition still does not hold after the last step.
        assertTrue(done.getAsBoolean());
    }

    static void waitForToast(String text) throws InterruptedException {
        // Only the latest toast counts, so a matching toast that another toast has already
        // replaced never satisfies the wait.
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Clicks the view and lets the main thread hand the request on, as between a user's presses. */
    static void click(View view) {
        view.performClick();
        // idle runs only the tasks already due at the looper's current time, without moving its
        // clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void answerPairDialog(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Confirms that the dialog is the pairing question before one of its buttons is pressed.
        assertEquals("Do you want to pair the device?", shadowOf(dialog).getMessage().toString());
        click(dialog.getButton(button));
    }

    static int drawable(View view) {
        // Robolectric records the resource a Drawable was created from, so the tests compare
        // backgrounds by their R.drawable ids.
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    /** Presses the view and waits until the bed has received just these writes, as hex. */
    static void press(View view, String... writes) throws InterruptedException {
        // Clearing first limits the comparison to this press. Because lists compare in order, a
        // missing, extra or reordered write keeps the wait going until it fails. With no writes
        // given, the wait passes as soon as the log is empty after the click.
        OroBed.received.clear();
        click(view);
        waitFor(() -> OroBed.received.equals(Arrays.asList(writes)));
    }

    /**
     * Buttons of the pairing dialog as the tests use them: positive pairs, neutral reconnects,
     * negative cancels.
     */
    static final int PAIR = DialogInterface.BUTTON_POSITIVE;
    static final int RECONNECT = DialogInterface.BUTTON_NEUTRAL;
    static final int CANCEL = DialogInterface.BUTTON_NEGATIVE;
}
