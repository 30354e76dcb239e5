/*
 * Tests MainActivity against OroBed as the device. A test starts the activity, waits for the
 * connection and the first status read, and clicks buttons. It then checks the exact hex writes
 * OroBed logged and the backgrounds and visibility of the twelve buttons btn00 to btn32.
 * startPaired stores the bed's address before the start so that the bed is found. startUnlocked
 * adds the long press on btn32 that unlocks the bed and shows the move buttons. Each page's
 * command codes are known here only from the assertions.
 */
package com.peltarix.orostart;

import android.Manifest;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import standin.OroBed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends ActivityTestBase {

    /**
     * setup takes the activity through create, start and resume and makes it visible; it returns
     * without waiting for any Bluetooth work.
     */
    private MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** A start with the bed stored: it is found and connected, and the first status read ends the dialog. */
    private MainActivity startPaired() throws InterruptedException {
        // Stored before the activity exists so the start reads it; Robolectric gives each test a
        // fresh application, so the address does not carry over to the next test.
        MainActivity.SetDeviceMac(RuntimeEnvironment.getApplication(), OroBed.ADDRESS);
        MainActivity a = start();
        // The progress dialog closing is the signal to wait for; CheckStatus then confirms the
        // client holds a connection to that address.
        waitFor(() -> !a.mProgressDialog.isShowing());
        assertTrue(MainActivity.CheckStatus(OroBed.ADDRESS));
        return a;
    }

    private MainActivity startUnlocked() throws InterruptedException {
        MainActivity a = startPaired();
        // The long-click handler runs at once, but the unlock write and the status read come
        // later, so the wait is on btn01 becoming visible.
        a.btn32.performLongClick();
        waitFor(() -> shows(a.btn01));
        return a;
    }

    private static boolean shows(Button button) {
        return button.getVisibility() == View.VISIBLE;
    }

    @Test
    public void startShowsLockedHomeAndNothingPairedIsNotFound() throws InterruptedException {
        // Counted before the start so that the end can check that destroy stopped this activity's
        // threads, whatever earlier tests left running.
        long loops = loops(MainActivity.class);
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = activity.get();
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                shadowOf(a).getLastRequestedPermission().requestedPermissions);
        assertEquals("Connect to ORO...", shadowOf(a.mProgressDialog).getMessage());
        // Runs the main-thread work queued during setup before the page is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.mhome, drawable(a.btn00));
        assertEquals(R.drawable.btunlock, drawable(a.btn32));
        assertTrue(shows(a.btn31) && shows(a.btn32));
        // While the bed is locked, btn31 and btn32 must show and these nine must be hidden.
        for (Button hidden : new Button[]{a.btn01, a.btn02, a.btn10, a.btn11, a.btn12, a.btn20, a.btn21, a.btn22, a.btn30}) {
            assertFalse(shows(hidden));
        }
        // No address is stored, so the test expects the not-found toast once the search ends, with
        // the dialog closed.
        waitForToast("Device not found\nPlease reconnect or re-pair");
        assertFalse(a.mProgressDialog.isShowing());
        activity.destroy();
        // The thread count must fall back to its value from before the start.
        waitFor(() -> loops(MainActivity.class) == loops);
    }

    @Test
    public void pairStoresConnectsAndSavesTheBed() throws InterruptedException {
        MainActivity a = start();
        waitForToast("Device not found\nPlease reconnect or re-pair");
        // btn31 offers pairing; after PAIR the bed, which is the only device the client reports,
        // is connected and its address stored.
        click(a.btn31);
        answerPairDialog(PAIR);
        waitForToast("Device connected successfully");
        assertEquals(OroBed.ADDRESS, MainActivity.GetDeviceMac(a));
        assertTrue(MainActivity.CheckStatus(OroBed.ADDRESS));
        // The saved profile text must contain the characteristic UUID that OroBed.profile lists.
        assertTrue(MainActivity.GetGattProfile(a).contains("0000fff1-0000-1000-8000-00805f9b34fb"));
        waitFor(() -> !a.mProgressDialog.isShowing());
    }

    @Test
    public void pairDialogCancelDoesNothingAndReconnectFindsTheStoredBed() throws InterruptedException {
        MainActivity a = startPaired();
        // Disconnecting first makes CheckStatus false, so the check after CANCEL shows that
        // cancelling started no connection.
        MainActivity.DisConnect();
        click(a.btn31);
        answerPairDialog(CANCEL);
        assertFalse(MainActivity.CheckStatus(OroBed.ADDRESS));
        click(a.btn31);
        // RECONNECT connects to the address stored earlier without a new pairing; the toast is
        // read directly because the wait already covered the connection.
        answerPairDialog(RECONNECT);
        waitFor(() -> MainActivity.CheckStatus(OroBed.ADDRESS));
        assertEquals("Device connected successfully", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void longPressUnlocksThenLocksTheBed() throws InterruptedException {
        MainActivity a = startPaired();
        // Drops the writes logged during the start, so get(0) is the unlock command.
        OroBed.received.clear();
        a.btn32.performLongClick();
        waitFor(() -> shows(a.btn01));
        assertEquals("0181", OroBed.received.get(0));
        // OroBed sets bit 0 of status[0] on 01 81 and clears it on 01 80, so this bit shows the
        // bed's lock state.
        assertEquals(1, OroBed.status[0] & 1);
        assertEquals(R.drawable.btlock, drawable(a.btn32));
        assertTrue(shows(a.btn10) && shows(a.btn30));
        a.btn32.performLongClick();
        waitFor(() -> !shows(a.btn01));
        // The log is not cleared after the unlock, so only its last entry is checked for the lock
        // command.
        assertEquals("0180", OroBed.received.get(OroBed.received.size() - 1));
        assertEquals(0, OroBed.status[0] & 1);
        assertEquals(R.drawable.btunlock, drawable(a.btn32));
    }

    @Test
    public void moveButtonsSendTheirCommandThreeTimes() throws InterruptedException {
        MainActivity a = startUnlocked();
        Button[] moves = {a.btn01, a.btn11, a.btn02, a.btn12};
        // Reset after the unlock so that only the move presses are counted.
        ReleaseCountingToneGenerator.released = 0;
        for (int i = 0; i < moves.length; i++) {
            // i from 0 to 3 gives 0101, 0102, 0103 and 0104 for btn01, btn11, btn02 and btn12.
            String command = "010" + (i + 1);
            // Each press must log its command exactly three times and nothing else.
            press(moves[i], command, command, command);
            // the move ends 0.8 s after its last write; a press before that is dropped
            waitFor(() -> a.AfterWriteCmd == 0);
        }
        // each press releases the tone generator of the one before
        assertEquals(moves.length, ReleaseCountingToneGenerator.released);
    }

    @Test
    public void massagePowerOnHomeToggles() throws InterruptedException {
        MainActivity a = startUnlocked();
        // On the home page btn20 sends 0105 and shows btmessageoff; the next press sends 0106 and
        // brings back btmessageon.
        press(a.btn20, "0105");
        assertEquals(R.drawable.btmessageoff, drawable(a.btn20));
        press(a.btn20, "0106");
        assertEquals(R.drawable.btmessageon, drawable(a.btn20));
    }

    @Test
    public void massagePageSetsModesAndLevels() throws InterruptedException {
        MainActivity a = startUnlocked();
        // From home, btn10 sends 0105 and opens the page that btn00 shows as mmessage.
        press(a.btn10, "0105");
        assertEquals(R.drawable.mmessage, drawable(a.btn00));
        // Here btn01 and btn21 raise and lower the first level (0121 at level 1, 0120 back at 0),
        // and btn02 and btn22 do the same for the second with 013x.
        press(a.btn01, "0121");
        assertEquals(R.drawable.mhi1, drawable(a.btn11));
        press(a.btn21, "0120");
        press(a.btn02, "0131");
        assertEquals(R.drawable.mfi1, drawable(a.btn12));
        press(a.btn22, "0130");
        // btn10 steps through the modes 0109, 010A and 010B, then wraps to 0108.
        press(a.btn10, "0109");
        assertEquals(R.drawable.btmessagemode1, drawable(a.btn10));
        press(a.btn10, "010A");
        press(a.btn10, "010B");
        press(a.btn10, "0108");
        press(a.btn20, "0106");
        // btn32 leaves the page and is expected to write nothing.
        press(a.btn32);
        assertEquals(R.drawable.mhome, drawable(a.btn00));
    }

    @Test
    public void massageLevelsStopAtZeroAndSeven() throws InterruptedException {
        MainActivity a = startUnlocked();
        // Opened with click, not press, because the write on opening is not checked here.
        click(a.btn10);
        assertFalse(shows(a.btn21));
        // btn21 is hidden at level 0, yet the press still writes 0120, because performClick calls
        // the listener whatever the view's visibility.
        press(a.btn21, "0120");
        for (int level = 1; level <= 7; level++) {
            // Seven raises reach level 7, where the raise button hides itself.
            click(a.btn01);
        }
        assertFalse(shows(a.btn01));
        assertEquals(R.drawable.mhi7, drawable(a.btn11));
        // A press on the hidden raise button at the top level still sends 0127, and the image
        // stays mhi7.
        press(a.btn01, "0127");
        // The second level was never raised, so its lower button is hidden at 0 as well.
        assertFalse(shows(a.btn22));
        press(a.btn22, "0130");
    }

    @Test
    public void autoPageTimesAcceptAndCancel() throws InterruptedException {
        MainActivity a = startUnlocked();
        // btn30 opens the page shown as mauto. btn10 to btn12 send 0142 to 0144 and stay there;
        // btn20 sends 0140 and goes home.
        click(a.btn30);
        assertEquals(R.drawable.mauto, drawable(a.btn00));
        press(a.btn10, "0142");
        press(a.btn11, "0143");
        press(a.btn12, "0144");
        press(a.btn20, "0140");
        assertEquals(R.drawable.mhome, drawable(a.btn00));
        click(a.btn30);
        // btn21 sends 0141 and also returns home.
        press(a.btn21, "0141");
        assertEquals(R.drawable.mhome, drawable(a.btn00));
    }

    @Test
    public void memoryRecallPositionsGoBackHome() throws InterruptedException {
        MainActivity a = startUnlocked();
        Button[] positions = {a.btn01, a.btn02, a.btn11, a.btn12};
        String[] commands = {"0114", "0115", "0116", "0117"};
        for (int i = 0; i < positions.length; i++) {
            // Every recall returns home, so each round opens the recall page again with btn21.
            click(a.btn21);
            assertEquals(R.drawable.mmemoryrecall, drawable(a.btn00));
            press(positions[i], commands[i]);
            assertEquals(R.drawable.mhome, drawable(a.btn00));
        }
    }

    @Test
    public void setupSavesPositionsAndCyclesAntiSnoreTime() throws InterruptedException {
        MainActivity a = startUnlocked();
        Button[] saves = {a.btn10, a.btn11, a.btn12, a.btn21};
        String[] commands = {"0110", "0111", "0112", "0113"};
        for (int i = 0; i < saves.length; i++) {
            // btn22 and then btn10 lead to the setup memory page; each save writes one of 0110 to
            // 0113 and goes home.
            click(a.btn22);
            assertEquals(R.drawable.msetup, drawable(a.btn00));
            click(a.btn10);
            assertEquals(R.drawable.msetupmemory, drawable(a.btn00));
            press(saves[i], commands[i]);
            assertEquals(R.drawable.mhome, drawable(a.btn00));
        }
        click(a.btn22);
        click(a.btn10);
        // On the setup page btn22 steps through 0119 to 011D and wraps to 0118, and after that
        // last press it shows btanti5time.
        for (String command : new String[]{"0119", "011A", "011B", "011C", "011D", "0118"}) {
            press(a.btn22, command);
        }
        assertEquals(R.drawable.btanti5time, drawable(a.btn22));
    }

    @Test
    public void statusIsReadOnRequestAndAgainWhileUnlocked() throws InterruptedException {
        MainActivity a = startUnlocked();
        long pressed = System.currentTimeMillis();
        // 0x11 keeps bit 0 set, so the bed stays unlocked, and adds 0x10, which hides btn01 (see
        // statusBitsHideTheMoveButtons). btn01 hiding therefore shows that the requested read
        // arrived.
        OroBed.status[0] = 0x11;
        click(a.btn00);
        waitFor(() -> !shows(a.btn01));
        // sooner than the read that follows about 10 s after the last one
        assertTrue(System.currentTimeMillis() - pressed < 5000);
        // With bit 0 cleared, the next periodic read finds the bed locked; btn10 hiding and btn32
        // going back to btunlock show that it arrived.
        OroBed.status[0] = 0;
        waitFor(() -> !shows(a.btn10));
        assertEquals(R.drawable.btunlock, drawable(a.btn32));
    }

    @Test
    public void statusBitsHideTheMoveButtons() {
        // No waiting: the test writes oroda and calls updatepage directly, bypassing Bluetooth.
        MainActivity a = start();
        Button[] moves = {a.btn01, a.btn11, a.btn02, a.btn12};
        int[] bits = {0x10, 0x20, 0x40, 0x80};
        for (int i = 0; i < moves.length; i++) {
            // Bit 0 stays set to keep the page unlocked. Each of 0x10, 0x20, 0x40 and 0x80 hides
            // exactly one of btn01, btn11, btn02 and btn12, and the other three stay visible.
            a.oroda[0] = (byte) (1 | bits[i]);
            a.updatepage();
            for (int j = 0; j < moves.length; j++) {
                assertEquals(i != j, shows(moves[j]));
            }
        }
    }

    @Test
    public void publicCalls() throws InterruptedException {
        // The two hex helpers are inverses: "A1FF" gives the bytes A1 FF, and 01 9C gives "019C"
        // in upper case with a leading zero kept.
        assertArrayEquals(new byte[]{(byte) 0xA1, (byte) 0xFF}, MainActivity.HexStringToByteArray("A1FF"));
        assertEquals("019C", MainActivity.byteArrayToHexString(new byte[]{1, (byte) 0x9C}));
        // Before any address is stored, GetDeviceMac returns "-1".
        assertEquals("-1", MainActivity.GetDeviceMac(RuntimeEnvironment.getApplication()));
        MainActivity a = startPaired();
        assertEquals(OroBed.ADDRESS, MainActivity.GetDeviceMac(a));
        assertTrue(MainActivity.GetGattProfile(a).contains("0000fff0-0000-1000-8000-00805f9b34fb"));
        MainActivity.DisConnect();
        assertFalse(MainActivity.CheckStatus(OroBed.ADDRESS));
        // A null address gives false rather than an exception.
        assertFalse(MainActivity.CheckStatus(null));
    }
}
