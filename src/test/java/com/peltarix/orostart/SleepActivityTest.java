/*
 * Tests SleepActivity against OroBed, using the helpers and the per-test reset of
 * ActivityTestBase. With the address stored, btgo changes from btpair to btstopsnoring once the
 * bed is connected, and each press writes 0113. With no address, a press writes nothing and offers
 * the pairing dialog. The tests also check that destroying the activity ends its threads.
 */
package com.peltarix.orostart;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.OroBed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SleepActivityTest extends ActivityTestBase {

    private SleepActivity start() {
        return Robolectric.buildActivity(SleepActivity.class).setup().get();
    }

    @Test
    public void storedBedIsConnectedAndAPressStopsSnoring() throws InterruptedException {
        SleepActivity.SetDeviceMac(RuntimeEnvironment.getApplication(), OroBed.ADDRESS);
        // Counted before the start so that after destroy the count can be compared against it.
        long loops = loops(SleepActivity.class);
        ActivityController<SleepActivity> activity = Robolectric.buildActivity(SleepActivity.class).setup();
        SleepActivity a = activity.get();
        assertEquals(R.drawable.btpair, drawable(a.btgo));
        // btpair stays until the connection is up.
        waitFor(() -> drawable(a.btgo) == R.drawable.btstopsnoring);
        assertTrue(SleepActivity.CheckStatus(OroBed.ADDRESS));
        press(a.btgo, "0113");
        press(a.btgo, "0113");
        // Two presses give one release: the second press releases the tone generator of the first.
        assertEquals(1, ReleaseCountingToneGenerator.released);
        activity.destroy();
        waitFor(() -> loops(SleepActivity.class) == loops);
    }

    @Test
    public void notFoundAPressOffersPairing() throws InterruptedException {
        SleepActivity a = start();
        waitForToast("Device not found\nPlease reconnect or re-pair");
        // Not found, so a press is expected to write nothing; after CANCEL the stored address is
        // still "-1".
        press(a.btgo);
        answerPairDialog(CANCEL);
        assertEquals("-1", SleepActivity.GetDeviceMac(a));
        // Opened with click only, because pairing, not a write, follows.
        click(a.btgo);
        answerPairDialog(PAIR);
        waitForToast("Device connected successfully");
        assertEquals(OroBed.ADDRESS, SleepActivity.GetDeviceMac(a));
        waitFor(() -> drawable(a.btgo) == R.drawable.btstopsnoring);
    }

    @Test
    public void publicCalls() throws InterruptedException {
        assertArrayEquals(new byte[]{(byte) 0xA1, (byte) 0xFF}, SleepActivity.HexStringToByteArray("A1FF"));
        assertEquals("019C", SleepActivity.byteArrayToHexString(new byte[]{1, (byte) 0x9C}));
        SleepActivity.SetDeviceMac(RuntimeEnvironment.getApplication(), OroBed.ADDRESS);
        SleepActivity a = start();
        assertEquals(OroBed.ADDRESS, SleepActivity.GetDeviceMac(a));
        // The connection is awaited here before the profile is read, since start does not wait as
        // MainActivityTest's startPaired does.
        waitFor(() -> SleepActivity.CheckStatus(OroBed.ADDRESS));
        assertTrue(SleepActivity.GetGattProfile(a).contains("0000fff0-0000-1000-8000-00805f9b34fb"));
        SleepActivity.DisConnect();
        assertFalse(SleepActivity.CheckStatus(OroBed.ADDRESS));
        assertFalse(SleepActivity.CheckStatus(null));
    }
}
