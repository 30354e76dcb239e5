/*
 * Drives a touch remote for a Bluetooth LE device. It searches for a device with a fixed
 * advertised name, remembers the paired address and the GATT profile in SharedPreferences, and
 * connects. Twelve grid buttons act according to the current page number, and most presses send a
 * two-byte write to the characteristic whose UUID contains "fff1" in the service whose UUID
 * contains "fff0". Two background loops poll shared volatile flags: one reads after ReadOnce is
 * set, the other repeats queued writes and counts down a re-read timer. Each read fills oroda,
 * whose first byte sets the lock state, and updatepage redraws the grid from page, oroda and the
 * level fields.
 */
package com.peltarix.orostart;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import com.google.gson.Gson;
import com.inuker.bluetooth.library.BluetoothClient;
import com.inuker.bluetooth.library.connect.response.BleConnectResponse;
import com.inuker.bluetooth.library.connect.response.BleReadResponse;
import com.inuker.bluetooth.library.connect.response.BleWriteResponse;
import com.inuker.bluetooth.library.model.BleGattCharacter;
import com.inuker.bluetooth.library.model.BleGattProfile;
import com.inuker.bluetooth.library.model.BleGattService;
import com.inuker.bluetooth.library.search.SearchRequest;
import com.inuker.bluetooth.library.search.SearchResult;
import com.inuker.bluetooth.library.search.response.SearchResponse;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity {
    private static final String TAG = "MainActivity";
    private static final int PERMISSION_REQUEST_COARSE_LOCATION = 1;
    /**
     * One client shared by all instances and created lazily in searchDevices. onCreate calls
     * searchDevices before any button can be pressed, so the write, Read and status paths find it
     * set.
     */
    private static BluetoothClient mClient;
    /**
     * Address used by every read, write and disconnect. It is assigned only in the success branch
     * of the connect callback.
     */
    private static String mCurrentDeviceMac;
    private static BluetoothDevice mCurrentDevice;
    /**
     * Parsed profile used to look up the service and characteristic. Only GetService assigns it,
     * and only while it is null, so after the first lookup a newly saved profile JSON does not
     * replace it.
     */
    private static BleGattProfile mCurrentGattProfile;
    /**
     * Matching search results for the current search. Each call to searchDevices replaces the
     * list, and onSearchStopped scans it for the saved address.
     */
    private static List<SearchResult> mDevices;
    private static List<String> mAllDevices;
    /**
     * Last address passed to connect, which the asynchronous connect callback reads back.
     */
    private static String _mac;
    /**
     * Activity captured in onCreate. The static preference helpers and the pair dialog use it as
     * their Context.
     */
    private static Context mLastContext;
    /**
     * Shared by all four preference helpers; each call overwrites it with whichever preferences
     * file it just opened.
     */
    private static SharedPreferences settings;
    /**
     * Nibble lookup for byteArrayToHexString, where index 0..15 gives one uppercase hex digit.
     */
    protected static final char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * Grid buttons named by row and column. What each does depends on page, and updatepage sets
     * their icons and visibility.
     */
    Button btn00;
    Button btn01;
    Button btn02;
    Button btn10;
    Button btn11;
    Button btn12;
    Button btn20;
    Button btn21;
    Button btn22;
    Button btn30;
    Button btn31;
    Button btn32;

    /**
     * When true, the next matching device found during a search is saved as the paired address,
     * and the flag is then cleared.
     */
    boolean LEARN = false;
    /**
     * Set by the UI thread and by callbacks, and polled by the read loop; volatile so the loop
     * sees changes made on other threads. Only a successful read clears it, so a read that never
     * answers is retried.
     */
    volatile boolean ReadOnce = false;
    boolean KeyHold = false;
    AudioManager audio = null;
    ToneGenerator tn = null;
    /**
     * Command queued for the write loop along with its repeat count. For example, a command of 1
     * with a count of 3 is sent three times, 800 ms apart, and both fields are then zeroed.
     */
    volatile byte AfterWriteCmd = 0;
    volatile int AfterWriteCount = 0;
    Boolean AfterWrite = false;
    /**
     * Countdown in write-loop ticks of about 100 ms when no write is queued, so 100 gives roughly
     * ten seconds before the loop requests fresh reads.
     */
    volatile int DisCount = 0;
    /**
     * Current screen, 0 through 5, with 0 as home. Listeners change it, and updatepage picks the
     * layout from it.
     */
    int page = 0;
    /**
     * Cycles 0..5 and is sent as 0x18 plus its value; for example, 2 sends 0x1A.
     */
    int antiidx = 0;
    /**
     * Level 0..7, clamped in the listeners and sent as 0x30 plus the level; for example, 4 sends
     * 0x34.
     */
    int rpwr = 0;
    /**
     * Level 0..7, clamped in the listeners and sent as 0x20 plus the level; for example, 3 sends
     * 0x23.
     */
    int lpwr = 0;
    /**
     * Cycles 0..3 and is sent as 8 plus its value. Only mode 0 lets the level buttons change lpwr
     * and rpwr.
     */
    int pwrmode = 0;
    /**
     * Toggled by btn20. It chooses between command 5 and command 6, and picks the btn20 icon.
     */
    boolean pwr = false;
    /**
     * Latest five-byte status from Read. It stays all zero until the first good read, so the first
     * draw shows the locked layout.
     */
    byte[] oroda = new byte[5];
    /**
     * Recomputed from bit 0 of oroda[0] on every updatepage, and flipped by the btn32 long press
     * until the next read overwrites it.
     */
    boolean isLock = true;
    byte cmd = 0;
    private Handler mHandlerRead = null;
    /**
     * Shown by every searchDevices call. It is dismissed on a connect failure, when no device is
     * found, or on the next successful read.
     */
    ProgressDialog mProgressDialog = null;

    /**
     * Handler built with the default constructor, so it is bound to the Looper of the thread that
     * creates the activity. Message 2 redraws, 3 sleeps 1 s, reads, sleeps 3 s and redraws on that
     * thread, 4 requests a read, and 5 disconnects.
     */
    Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 2:
                    updatepage();
                    break;
                case 3:
                    delay(1000);
                    Read();
                    delay(3000);
                    updatepage();
                    break;
                case 4:
                    ReadOnce = true;
                    break;

                case 5:
                    Toast.makeText(MainActivity.this, "DisConnect", Toast.LENGTH_SHORT).show();
                    MainActivity.DisConnect();
                    break;
            }
        }
    };

    /**
     * Lets background threads and BLE callbacks ask for view work such as updatepage, which must
     * run on the thread that owns the views.
     */
    void SendMessage(int what) {
        Message msg = new Message();
        msg.what = what;
        mHandler.sendMessage(msg);
    }

    /**
     * Leaves btn01, btn02, btn11 and btn12 untouched; EnabledKey below covers the same eight
     * buttons.
     */
    public void DisableKey() {
        btn00.setEnabled(false);
        btn10.setEnabled(false);
        btn20.setEnabled(false);
        btn21.setEnabled(false);
        btn22.setEnabled(false);
        btn30.setEnabled(false);
        btn31.setEnabled(false);
        btn32.setEnabled(false);

    }

    public void EnabledKey() {
        btn00.setEnabled(true);
        btn10.setEnabled(true);
        btn20.setEnabled(true);
        btn21.setEnabled(true);
        btn22.setEnabled(true);
        btn30.setEnabled(true);
        btn31.setEnabled(true);
        btn32.setEnabled(true);

    }


    /**
     * Blocks the calling thread. An interruption is printed and swallowed, so the pause can end
     * early without the caller knowing.
     */
    public void delay(int time) {
        try {
            Thread.sleep(time);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,//全螢幕
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main);
        btn00 = findViewById(R.id.radio00);
        btn01 = findViewById(R.id.radio01);
        btn02 = findViewById(R.id.radio02);
        btn10 = findViewById(R.id.radio10);
        btn11 = findViewById(R.id.radio11);
        btn12 = findViewById(R.id.radio12);
        btn20 = findViewById(R.id.radio20);
        btn21 = findViewById(R.id.radio21);
        btn22 = findViewById(R.id.radio22);
        btn30 = findViewById(R.id.radio30);
        btn31 = findViewById(R.id.radio31);
        btn32 = findViewById(R.id.radio32);
        // Captured before searchDevices runs, because the search callbacks read and write
        // preferences through this Context.
        mLastContext = this;
        // 6.0才用動態權限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Scanning for BLE devices needs location permission from API 23 onward. The answer is
            // not awaited, so the first search starts before the user has replied.
            requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                    PERMISSION_REQUEST_COARSE_LOCATION);
        }

        // Its ring-stream volume scales every click tone below.
        audio = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        btn00.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Requests a read only; the read loop performs it about a second later.
                ReadOnce = true;
            }
        });
        btn01.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On page 1 in mode 0, raises lpwr up to 7 and sends 0x20 plus lpwr; for example,
                // 6 becomes 7 and sends 0x27, and a further press sends 0x27 again.
                if ((page == 1) & (pwrmode == 0)) {
                    if (lpwr < 7) {
                        lpwr++;
                    }
                    cmd = (byte) (lpwr + 0x20);
                    write(cmd);
                    MainActivity.this.updatepage();
                }

                // On home, queues command 1 for three repeated writes and also asks for a read so
                // the screen reflects the result.
                if (page == 0) {
                    AfterWriteCmd = 1;
                    AfterWriteCount = 3;
                    ReadOnce = true;
                }

                // This check comes after the home check, so moving to page 0 here cannot also
                // trigger the home branch in the same press.
                if (page == 3) {
                    write((byte) 20);
                    page = 0;
                    MainActivity.this.updatepage();

                }

                // The previous generator is released before a new one is made so that its native
                // resources are freed.
                if (tn != null) tn.release();
                // Volume is the ring volume times 14, which ToneGenerator treats on a 0..100
                // scale; for example, a ring volume of 5 gives 70.
                tn = new ToneGenerator(AudioManager.STREAM_ALARM, audio.getStreamVolume(AudioManager.STREAM_RING) * 14);
                tn.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 100);
            }
        });

        btn02.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing while locked, including no tone. Otherwise it mirrors btn01 for
                // rpwr with base 0x30, queued command 3 on home, and command 21 on page 3.
                if (!isLock) {
                    if ((page == 1) & (pwrmode == 0)) {
                        if (rpwr < 7) {
                            rpwr++;
                        }
                        cmd = (byte) (rpwr + 0x30);
                        write(cmd);
                        MainActivity.this.updatepage();
                    }

                    if (page == 0) {
                        AfterWriteCmd = 3;
                        AfterWriteCount = 3;
                        ReadOnce = true;
                    }

                    if (page == 3) {
                        write((byte) 21);
                        page = 0;
                        MainActivity.this.updatepage();
                    }
                    if (tn != null) tn.release();
                    tn = new ToneGenerator(AudioManager.STREAM_ALARM, audio.getStreamVolume(AudioManager.STREAM_RING) * 14);
                    tn.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 100);

                }
            }
        });

        btn10.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Home sends 5, marks pwr on and opens page 1. The else-if stops the same press
                // from also cycling pwrmode.
                if (page == 0) {
                    write((byte) 5);
                    pwr = true;
                    page = 1;
                    MainActivity.this.updatepage();
                } else if (page == 1) {
                    pwrmode++;
                    // Wraps 3 to 0, so the command sent cycles 9, 10, 11, 8.
                    pwrmode = pwrmode % 4;
                    switch (pwrmode) {
                        case 0:
                            cmd = 8;
                            break;
                        case 1:
                            cmd = 9;
                            break;
                        case 2:
                            cmd = 10;
                            break;
                        case 3:
                            cmd = 11;
                            break;
                    }
                    write(cmd);
                    MainActivity.this.updatepage();
                }
                if (page == 2) {
                    write((byte) 66);
                }
                // Page 4 sends 16, plays a longer 200 ms tone, goes home, and returns so the short
                // tone at the end does not also play.
                if (page == 4) {
                    write((byte) 16);
                    if (tn != null) tn.release();
                    tn = new ToneGenerator(AudioManager.STREAM_ALARM, audio.getStreamVolume(AudioManager.STREAM_RING) * 14);
                    tn.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 200);
                    page =0;
                    MainActivity.this.updatepage();
                    return;
                }
                // Checked after the page 4 block, so moving from 5 to 4 here does not also send 16
                // in the same press.
                if (page == 5) {
                    page = 4;
                    MainActivity.this.updatepage();


                }
                if (tn != null) tn.release();
                tn = new ToneGenerator(AudioManager.STREAM_ALARM, audio.getStreamVolume(AudioManager.STREAM_RING) * 14);
                tn.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 100);
            }
        });

        btn11.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Home queues command 2 three times. Page 2 sends 67, page 3 sends 22 and goes
                // home, and page 4 sends 17 with the long tone and goes home.
                if (page == 0) {
                    AfterWriteCmd = 2;
                    AfterWriteCount = 3;
                    ReadOnce = true;
                }
                if (page == 2) {
                    write((byte) 67);
                }
                if (page == 3) {
                    write((byte) 22);
                    page = 0;
                    MainActivity.this.updatepage();

                }
                if (page == 4) {
                    write((byte) 17);
                    if (tn != null) tn.release();
                    tn = new ToneGenerator(AudioManager.STREAM_ALARM, audio.getStreamVolume(AudioManager.STREAM_RING) * 14);
                    tn.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 200);
                    page =0;
                    MainActivity.this.updatepage();
                    return;
                }
                if (tn != null) tn.release();
                tn = new ToneGenerator(AudioManager.STREAM_ALARM, audio.getStreamVolume(AudioManager.STREAM_RING) * 14);
                tn.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 100);
            }
        });

        btn12.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same page pattern as btn11, with queued command 4 and commands 68, 23 and 18.
                if (page == 0) {
                    AfterWriteCmd = 4;
                    AfterWriteCount = 3;
                    ReadOnce = true;
                }
                if (page == 2) {
                    write((byte) 68);
                }
                if (page == 3) {
                    write((byte) 23);
                    page = 0;
                    MainActivity.this.updatepage();

                }

                if (page == 4) {
                    write((byte) 18);
                    if (tn != null) tn.release();
                    tn = new ToneGenerator(AudioManager.STREAM_ALARM, audio.getStreamVolume(AudioManager.STREAM_RING) * 14);
                    tn.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 200);
                    page =0;
                    MainActivity.this.updatepage();
                    return;
                }
                if (tn != null) tn.release();
                tn = new ToneGenerator(AudioManager.STREAM_ALARM, audio.getStreamVolume(AudioManager.STREAM_RING) * 14);
                tn.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 100);
            }
        });

        btn20.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On home and page 1, toggles pwr, sending 6 when it was on and 5 when it was off.
                // On page 2, sends 64 and goes home.
                if ((page == 1) | (page == 0)) {
                    if (pwr) {
                        write((byte) 6);
                        pwr = false;
                    } else {
                        write((byte) 5);
                        pwr = true;
                    }
                    MainActivity.this.updatepage();
                }
                else if (page == 2) {
                    write((byte) 64);
                    page = 0;
                    MainActivity.this.updatepage();

                }
                if (tn != null) tn.release();
                tn = new ToneGenerator(AudioManager.STREAM_ALARM, audio.getStreamVolume(AudioManager.STREAM_RING) * 14);
                tn.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 100);
            }
        });
        btn21.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Home opens page 3. None of the later checks match page 3, so the press does
                // nothing more.
                if (page == 0) {
                    page = 3;
                    MainActivity.this.updatepage();
                }
                // On page 1 in mode 0, lowers lpwr to no less than 0 and sends 0x20 plus lpwr; at
                // 0, it sends 0x20 again.
                if ((page == 1) & (pwrmode == 0)) {
                    if (lpwr > 0) {
                        lpwr--;
                    }
                    cmd = (byte) (lpwr + 0x20);
                    write(cmd);
                    MainActivity.this.updatepage();
                }

                if (page == 2) {
                    write((byte) 65);
                    page = 0;
                    MainActivity.this.updatepage();

                }
                if (page == 4) {
                    write((byte) 19);
                    if (tn != null) tn.release();
                    tn = new ToneGenerator(AudioManager.STREAM_ALARM, audio.getStreamVolume(AudioManager.STREAM_RING) * 14);
                    tn.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 200);
                    page =0;
                    MainActivity.this.updatepage();
                    return;
                }

                if (tn != null) tn.release();
                tn = new ToneGenerator(AudioManager.STREAM_ALARM, audio.getStreamVolume(AudioManager.STREAM_RING) * 14);
                tn.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 100);
            }
        });
        btn22.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Home opens page 5, which none of the later checks match.
                if (page == 0) {
                    page = 5;
                    MainActivity.this.updatepage();

                }
                if ((page == 1) & (pwrmode == 0)) {
                    if (rpwr > 0) {
                        rpwr--;
                    }
                    cmd = (byte) (rpwr + 0x30);
                    write(cmd);
                    MainActivity.this.updatepage();
                }
                // Cycles antiidx from 5 back to 0, so the command goes 0x19 … 0x1D, then 0x18.
                if (page == 4) {
                    antiidx++;
                    antiidx = antiidx % 6;
                    cmd = (byte) (antiidx + 0x18);
                    write(cmd);
                    MainActivity.this.updatepage();

                }

                if (tn != null) tn.release();
                tn = new ToneGenerator(AudioManager.STREAM_ALARM, audio.getStreamVolume(AudioManager.STREAM_RING) * 14);
                tn.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 100);
            }
        });
        btn30.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Acts as a toggle only between home and page 2; from any other page it returns
                // home.
                if (page == 0) {
                    page = 2;
                } else {
                    page = 0;
                }
                MainActivity.this.updatepage();
                if (tn != null) tn.release();
                tn = new ToneGenerator(AudioManager.STREAM_ALARM, audio.getStreamVolume(AudioManager.STREAM_RING) * 14);
                tn.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 100);
            }
        });

        btn31.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog does not block, so the tone plays as soon as it appears.
                ShowAlertView(mLastContext, "Do you want to pair the device?");
                if (tn != null) tn.release();
                tn = new ToneGenerator(AudioManager.STREAM_ALARM, audio.getStreamVolume(AudioManager.STREAM_RING) * 14);
                tn.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 100);
            }
        });

        btn32.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A short press on home does nothing, including no tone.
                if (page != 0) {
                    page = 0;
                    MainActivity.this.updatepage();
                    if (tn != null) tn.release();
                    tn = new ToneGenerator(AudioManager.STREAM_ALARM, audio.getStreamVolume(AudioManager.STREAM_RING) * 14);
                    tn.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 100);
                }
            }
        });

        // Returning true consumes the long press, so the short-click listener does not also run.
        btn32.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (page == 0) {
                    // Unlocking also starts a new search and sends 0x81; locking sends 0x80. Both
                    // send through the current address, and the read that follows resets isLock
                    // from bit 0 of the device's status.
                    if (isLock) {
                        MainActivity.this.searchDevices();
                        isLock = false;
                        cmd = (byte) 0x81;
                    } else {
                        isLock = true;
                        cmd = (byte) 0x80;
                    }
                    MainActivity.this.write(cmd);
                    ReadOnce = true;
                    if (tn != null) tn.release();
                    tn = new ToneGenerator(AudioManager.STREAM_ALARM, audio.getStreamVolume(AudioManager.STREAM_RING) * 14);
                    tn.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 100);

                }
                return true;
            }
        });
        // Starts the first search as soon as the buttons are wired, so mClient exists before any
        // press.
        searchDevices();
        // Read loop: every second it checks ReadOnce, then waits another second before reading.
        // Because only a successful read clears the flag, an unanswered read is retried about
        // every two seconds until the activity is destroyed.
        new Thread(new Runnable() {
            public void run() {
                while (!isDestroyed()) {
                    if (ReadOnce) {
                        delay(1000);
                        Read();
                        Log.d(TAG, "[JAMES]ReadOnce");
                    }
                    delay(1000);
                }
            }
        }).start();

        new Thread(new Runnable() {
            public void run() {
                while (!isDestroyed()) {
                    // Sends the queued command AfterWriteCount times, 800 ms apart, then clears
                    // the queue. A new command queued during this time is dropped by the zeroing.
                    if (AfterWriteCmd != 0) {
                        for (int i = 0; i < AfterWriteCount; i++) {
                            AfterWrite = true;
                            write(AfterWriteCmd);
                            delay(800);
                        }
                        AfterWriteCount = 0;
                        AfterWriteCmd = 0;
                    }

                    delay(100);

                    // When the countdown reaches zero, ReadOnce is set three times, 500 ms apart.
                    // While bit 0 stays set in the status, each read resets DisCount to 100, so
                    // reads recur about every ten seconds.
                    if (DisCount > 0) {
                        DisCount--;
                        if (DisCount == 0) {
                            for (int i = 0; i < 3; i++) {
                                ReadOnce = true;
                                delay(500);
                            }
                        }
                    }
                }
            }
        }).start();

        // First draw, made while oroda is all zero, so the locked home layout appears until a read
        // arrives.
        SendMessage(2);
    }

    /**
     * Stores the address for the callback. If the client already reports the device as connected,
     * it skips connecting and only requests a read.
     */
    public void connect(String mac) {
        _mac = mac;
        //若device已經連接
        if ((MainActivity.CheckStatus(_mac.trim())) && (_mac.trim().equals(mac.trim()))) {
            Log.d(TAG, "裝置已經連接.");
            Toast.makeText(this, "Device reconnected successfully", Toast.LENGTH_SHORT).show();
            ReadOnce = true;
            return;
        }
        mClient.connect(_mac, new BleConnectResponse() {
            @Override
            public void onResponse(int code, BleGattProfile profile) {
                // On success, saves the profile as JSON so GetService can rebuild it after a
                // restart, records the address for later writes, and asks for a read, which also
                // dismisses the progress dialog.
                if (code == 0) {
                    String _json = new Gson().toJson(profile);
                    MainActivity.SetGattProfile(mLastContext, _json);
                    MainActivity.mCurrentDeviceMac = _mac;
                    Log.d(TAG, "連接成功:" + _json);
                    Toast.makeText(MainActivity.this, "Device connected successfully", Toast.LENGTH_SHORT).show();
                    ReadOnce = true;
                } else {
                    Log.d(TAG, "連接失敗");
                    Toast.makeText(MainActivity.this, "\nDevice connection failed,Please reconnect or re-pair", Toast.LENGTH_SHORT).show();
                    if (mProgressDialog != null & mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                    }

                }
            }
        });
    }

    /**
     * Pair sets LEARN and searches, so the first matching device found is saved as the paired
     * address. Reconnect searches without learning, cancel does nothing, and back or an outside
     * tap cannot dismiss the dialog.
     */
    public void ShowAlertView(Context context, String strCaption) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(strCaption);
        builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }

        });

        builder.setNeutralButton("reconnect", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                MainActivity.this.searchDevices();
            }
        });

        builder.setCancelable(false);
        builder.setPositiveButton("pair", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                LEARN = true;
                MainActivity.this.searchDevices();
            }
        }).show();
    }

    /**
     * commit writes synchronously. The method returns true whatever commit reports.
     */
    public static boolean SetDeviceMac(Context context, String MAC) {
        settings = context.getSharedPreferences("mac", Context.MODE_PRIVATE);
        settings.edit().putString("mac", MAC).commit();
        return true;
    }

    /**
     * Returns "-1" when nothing has been saved, which never equals a device address, so no search
     * connects until pairing has stored one.
     */
    public static String GetDeviceMac(Context context) {
        MainActivity.settings = context.getSharedPreferences("mac", Context.MODE_PRIVATE);
        if (settings != null) {
            return settings.getString("mac", "-1");
        } else {
            return null;
        }
    }

    /**
     * Kept in a separate "profile" file under the key "gatt", apart from the address.
     */
    public static boolean SetGattProfile(Context context, String Gatt) {
        settings = context.getSharedPreferences("profile", Context.MODE_PRIVATE);
        settings.edit().putString("gatt", Gatt).commit();
        return true;
    }

    public static String GetGattProfile(Context context) {
        MainActivity.settings = context.getSharedPreferences("profile", Context.MODE_PRIVATE);
        if (settings != null) {
            return settings.getString("gatt", "-1");
        } else {
            return null;
        }
    }

    /**
     * Rebuilds the profile from stored JSON on first use; any parse failure is swallowed and
     * yields null. It returns the first service whose UUID text contains input, or null.
     */
    private static BleGattService GetService(String input) {
        if (mCurrentGattProfile == null) {
            try {
                String strProfile = GetGattProfile(mLastContext);
                mCurrentGattProfile = new Gson().fromJson(strProfile, BleGattProfile.class);
            } catch (Throwable e) {

            }
            if (mCurrentGattProfile == null) return null;
        }
        for (int j = 0; j < mCurrentGattProfile.getServices().size(); j++) {
            String _uuid = mCurrentGattProfile.getServices().get(j).getUUID().toString();
            if (_uuid.contains(input)) {
                return mCurrentGattProfile.getServices().get(j);
            }
        }
        return null;
    }

    /**
     * Returns the first characteristic whose UUID text contains input, or null when none matches.
     */
    private static BleGattCharacter GetCharacter(BleGattService sService, String input) {
        for (int i = 0; i < sService.getCharacters().size(); i++) {
            String _uuid = sService.getCharacters().get(i).getUuid().toString();
            if (_uuid.contains(input)) {
                return sService.getCharacters().get(i);
            }
        }
        return null;
    }

    /**
     * Returns silently when no profile or characteristic is found. Otherwise it sends the two-byte
     * packet 0x01 followed by cmd; for example, cmd 0x24 is logged as "0124".
     */
    public void write(byte cmd) {
        BleGattService s = GetService("fff0");
        if (s == null) return;
        BleGattCharacter character = GetCharacter(s, "fff1");
        if (character == null) return;
        byte[] wdata = {0x01, 0x00};
        wdata[1] = cmd;
        // Calls clearRequest for this device with code 2 before queuing the
        // write-without-response.
        mClient.clearRequest(mCurrentDeviceMac, 2);
        Log.d(TAG, "ble write :" + byteArrayToHexString(wdata));
        mClient.writeNoRsp(mCurrentDeviceMac, s.getUUID(), character.getUuid(), wdata, new BleWriteResponse() {
            @Override
            public void onResponse(int code) {
                switch (code) {
                    case 0:
                        Log.d(TAG, "ble write succeed :");
                        // Cleared only on a success code; failures are just logged.
                        AfterWrite = false;
                        break;
                    case -1:
                        Log.d(TAG, "ble write failed");
                        break;
                    default:
                        Log.d(TAG, "ble write failed");
                        break;
                }
            }
        });
    }

    /**
     * Expects an even-length string of hex digits, where each pair forms one byte; for example,
     * "1A2B" gives {0x1A, 0x2B}.
     */
    public static byte[] HexStringToByteArray(String input) {
        int length = input.length();
        byte[] data = new byte[length / 2];
        for (int i = 0; i < length; i += 2) {
            data[i / 2] = (byte) ((Character.digit(input.charAt(i), 16) << 4) + Character.digit(input.charAt(i + 1), 16));
        }
        return data;
    }

    public static String byteArrayToHexString(byte[] bArray) {
        char[] hexChars = new char[bArray.length * 2];
        int v;
        for (int j = 0; j < bArray.length; j++) {
            // Masking with 0xFF turns negative bytes into 0..255; for example, (byte)0x81 becomes
            // 129, which prints as "81".
            v = bArray[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }

        return new String(hexChars);
    }

    public void Read() {
        BleGattService s = GetService("fff0");
        if (s == null) return;
        BleGattCharacter character = GetCharacter(s, "fff1");
        if (character == null) return;
        mClient.read(mCurrentDeviceMac, s.getUUID(), character.getUuid(), new BleReadResponse() {
            @Override
            public void onResponse(int code, byte[] data) {
                if (code == 0) {
                    // Only a reply of exactly five bytes replaces oroda. Any other length keeps
                    // the previous status but still redraws and clears ReadOnce.
                    if (data.length == 5) {
                        for (int j = 0; j < 5; j++) {
                            oroda[j] = data[j];
                        }
                    }
                    Log.d(TAG, "oroda:" + byteArrayToHexString(oroda));
                    SendMessage(2);
                    ReadOnce = false;
                    if (mProgressDialog != null & mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();

                    }
                    // Bit 0 set arms the ten-second re-read countdown; clear stops it.
                    if ((oroda[0] & 0x1) != 0) {
                        DisCount = 100;
                    } else {
                        DisCount = 0;
                    }
                }
            }
        });
    }

    /**
     * Does nothing when no client exists or no device has connected yet.
     */
    public static void DisConnect() {
        if (mClient != null && mCurrentDeviceMac != null) {
            mClient.disconnect(mCurrentDeviceMac);
        }
    }

    public static boolean CheckStatus(String mac) {
        if (mac == null) {
            return false;
        }

        // Asks the library for the connection status of mac.
        switch (mClient.getConnectStatus(mac)) {
            // connected
            case 2:
                return true;
        }
        return false;
    }

    /**
     * 搜尋裝置
     */
    public void searchDevices() {
        if (mClient == null) {
            mClient = new BluetoothClient(this);
        }
        mProgressDialog = ProgressDialog.show(this, "Loading...", "Connect to ORO...");
        SearchRequest request = new SearchRequest.Builder()
                .searchBluetoothLeDevice(500, 2)
                .searchBluetoothLeDevice(2000)
                .build();
        mDevices = new ArrayList<SearchResult>();
        mClient.search(request, new SearchResponse() {
            @Override
            public void onSearchStarted() {
                Log.d(TAG, "onSearchStarted: ");
            }

            @Override
            public void onDeviceFounded(SearchResult device) {
                // Keeps only new results whose name equals the fixed name, ignoring case. With
                // LEARN set, the address is saved first, so the check just below matches at once
                // and connects.
                if (!mDevices.contains(device)) {
                    if ((device.getName().compareToIgnoreCase("ORO-BAF-BLE") == 0)) {
                        mDevices.add(device);
                        Log.d(TAG, String.format("Device for %s-%s", device.getAddress(), device.getName()));
                        if (LEARN) {
                            MainActivity.SetDeviceMac(mLastContext, device.getAddress());
                            LEARN = false;
                        }
                        // A found device matching the saved address stops the search and connects
                        // right away.
                        if ((device.getAddress().trim().equals(GetDeviceMac(mLastContext).trim()))) {
                            mClient.stopSearch();
                            connect(GetDeviceMac(mLastContext).trim());
                        }
                    }
                }
                Log.d(TAG, "onDeviceFounded: ");
            }

            @Override
            public void onSearchStopped() {
                Log.d(TAG, "onSearchStopped: ");
                boolean isFound = false;
                // If the saved address is in the list, connect runs again. Its status check
                // returns early when the device is already connected.
                for (int i = 0; i < mDevices.size(); i++) {
                    if ((mDevices.get(i).device.getAddress().trim().equals(GetDeviceMac(mLastContext).trim()))) {
                        connect(GetDeviceMac(mLastContext).trim());
                        isFound = true;
                    }
                }
                // With no match, reports failure and dismisses the progress dialog so the screen
                // is usable again.
                if (!isFound) {
                    Toast.makeText(MainActivity.this, "Device not found\nPlease reconnect or re-pair", Toast.LENGTH_SHORT).show();
                    if (mProgressDialog != null & mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                    }
                }
            }

            @Override
            public void onSearchCanceled() {
                Log.d(TAG, "onSearchCanceled: ");
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returns false for every key without calling super, so the activity's own key-down
        // handling never runs.
        return false;
    }


    public void updatepage() {

        // Lock state follows bit 0 of the status byte. For example, oroda[0] = 0x31 means
        // unlocked, and its bits 0x10 and 0x20 then hide btn01 and btn11.
        if ((oroda[0] & 0x1) == 1) {
            isLock = false;
        } else {
            isLock = true;
        }
        // Locked home hides every button except btn00, btn31 and btn32, leaving only the lock
        // toggle and the pair dialog usable.
        if (page==0){
            btn00.setBackgroundResource(R.drawable.mhome);
            if (isLock){
                btn01.setVisibility(View.INVISIBLE);
                btn02.setVisibility(View.INVISIBLE);
                btn10.setVisibility(View.INVISIBLE);
                btn11.setVisibility(View.INVISIBLE);
                btn12.setVisibility(View.INVISIBLE);
                btn20.setVisibility(View.INVISIBLE);
                btn21.setVisibility(View.INVISIBLE);
                btn22.setVisibility(View.INVISIBLE);
                btn30.setVisibility(View.INVISIBLE);
                btn32.setBackgroundResource(R.drawable.btunlock);
            }
            else{
                btn01.setVisibility(View.VISIBLE);
                btn02.setVisibility(View.VISIBLE);
                btn10.setVisibility(View.VISIBLE);
                btn11.setVisibility(View.VISIBLE);
                btn12.setVisibility(View.VISIBLE);
                btn20.setVisibility(View.VISIBLE);
                btn21.setVisibility(View.VISIBLE);
                btn22.setVisibility(View.VISIBLE);
                btn30.setVisibility(View.VISIBLE);
                btn32.setBackgroundResource(R.drawable.btlock);

                // Bits 0x10, 0x20, 0x40 and 0x80 of the status byte hide btn01, btn11, btn02 and
                // btn12 in that order.
                if ((oroda[0]&0x10) ==0x10){
                    btn01.setVisibility(View.INVISIBLE);
                }else{
                    btn01.setVisibility(View.VISIBLE);
                }

                if ((oroda[0]&0x20) ==0x20){
                    btn11.setVisibility(View.INVISIBLE);
                }else{
                    btn11.setVisibility(View.VISIBLE);
                }
                //Right
                if ((oroda[0]&0x40) ==0x40){
                    btn02.setVisibility(View.INVISIBLE);
                }else{
                    btn02.setVisibility(View.VISIBLE);
                }

                if ((oroda[0]&0x80) ==0x80){
                    btn12.setVisibility(View.INVISIBLE);
                }else{
                    btn12.setVisibility(View.VISIBLE);
                }
                btn01.setBackgroundResource(R.drawable.btrbhs);
                btn02.setBackgroundResource(R.drawable.btrbfs);
                btn11.setBackgroundResource(R.drawable.btlbhs);
                btn12.setBackgroundResource(R.drawable.btlbfs);

                btn10.setBackgroundResource(R.drawable.btmessage);
                // The icon shows the action a press would take, so it shows the opposite of the
                // current pwr state.
                if (pwr) {
                    btn20.setBackgroundResource(R.drawable.btmessageoff);
                } else {
                    btn20.setBackgroundResource(R.drawable.btmessageon);
                }
                btn21.setBackgroundResource(R.drawable.btmemoryrecall);
                btn22.setBackgroundResource(R.drawable.btsetup);
                btn30.setBackgroundResource(R.drawable.btauto);


            }
        }

        // Each page sets only some views and relies on later calls for the rest; visibility left
        // over from an earlier page persists unless it is set again here.
        if (page==1){

            //All mode
            btn00.setBackgroundResource(R.drawable.mmessage);
            btn32.setBackgroundResource(R.drawable.bthome);
            btn11.setVisibility(View.VISIBLE);
            btn12.setVisibility(View.VISIBLE);
            btn01.setBackgroundResource(R.drawable.btinc);
            btn02.setBackgroundResource(R.drawable.btinc);
            btn21.setBackgroundResource(R.drawable.btdec);
            btn22.setBackgroundResource(R.drawable.btdec);

            switch (pwrmode) {
                case 0:
                    btn10.setBackgroundResource(R.drawable.btmessagemode0);
                    break;
                case 1:
                    btn10.setBackgroundResource(R.drawable.btmessagemode1);
                    break;
                case 2:
                    btn10.setBackgroundResource(R.drawable.btmessagemode2);
                    break;
                case 3:
                    btn10.setBackgroundResource(R.drawable.btmessagemode3);
                    break;
            }

            if (pwrmode==0){
                //lpwr
                switch (lpwr) {
                    case 0:
                        btn21.setVisibility(View.INVISIBLE);
                        btn01.setVisibility(View.VISIBLE);
                        btn11.setBackgroundResource(R.drawable.mhi);
                        break;
                    case 1:
                        btn21.setVisibility(View.VISIBLE);
                        btn01.setVisibility(View.VISIBLE);
                        btn11.setBackgroundResource(R.drawable.mhi1);
                        break;
                    case 2:
                        btn21.setVisibility(View.VISIBLE);
                        btn01.setVisibility(View.VISIBLE);
                        btn11.setBackgroundResource(R.drawable.mhi2);
                        break;
                    case 3:
                        btn21.setVisibility(View.VISIBLE);
                        btn01.setVisibility(View.VISIBLE);
                        btn11.setBackgroundResource(R.drawable.mhi3);
                        break;
                    case 4:
                        btn21.setVisibility(View.VISIBLE);
                        btn01.setVisibility(View.VISIBLE);
                        btn11.setBackgroundResource(R.drawable.mhi4);
                        break;
                    case 5:
                        btn21.setVisibility(View.VISIBLE);
                        btn01.setVisibility(View.VISIBLE);
                        btn11.setBackgroundResource(R.drawable.mhi5);
                        break;
                    case 6:
                        btn21.setVisibility(View.VISIBLE);
                        btn01.setVisibility(View.VISIBLE);
                        btn11.setBackgroundResource(R.drawable.mhi6);
                        break;
                    case 7:
                        btn21.setVisibility(View.VISIBLE);
                        btn01.setVisibility(View.INVISIBLE);
                        btn11.setBackgroundResource(R.drawable.mhi7);
                        break;
                }

                switch (rpwr) {
                    case 0:
                        btn22.setVisibility(View.INVISIBLE);
                        btn02.setVisibility(View.VISIBLE);
                        btn12.setBackgroundResource(R.drawable.mfi);
                        break;
                    case 1:
                        btn22.setVisibility(View.VISIBLE);
                        btn02.setVisibility(View.VISIBLE);
                        btn12.setBackgroundResource(R.drawable.mfi1);
                        break;
                    case 2:
                        btn22.setVisibility(View.VISIBLE);
                        btn02.setVisibility(View.VISIBLE);
                        btn12.setBackgroundResource(R.drawable.mfi2);
                        break;
                    case 3:
                        btn22.setVisibility(View.VISIBLE);
                        btn02.setVisibility(View.VISIBLE);
                        btn12.setBackgroundResource(R.drawable.mfi3);
                        break;
                    case 4:
                        btn22.setVisibility(View.VISIBLE);
                        btn02.setVisibility(View.VISIBLE);
                        btn12.setBackgroundResource(R.drawable.mfi4);
                        break;
                    case 5:
                        btn22.setVisibility(View.VISIBLE);
                        btn02.setVisibility(View.VISIBLE);
                        btn12.setBackgroundResource(R.drawable.mfi5);
                        break;
                    case 6:
                        btn22.setVisibility(View.VISIBLE);
                        btn02.setVisibility(View.VISIBLE);
                        btn12.setBackgroundResource(R.drawable.mfi6);
                        break;
                    case 7:
                        btn22.setVisibility(View.VISIBLE);
                        btn02.setVisibility(View.INVISIBLE);
                        btn12.setBackgroundResource(R.drawable.mfi7);
                        break;
                }

            }else {
                switch (pwrmode) {
                    case 1:
                        btn11.setBackgroundResource(R.drawable.mhim1);
                        btn12.setBackgroundResource(R.drawable.mfim1);
                        break;
                    case 2:
                        btn11.setBackgroundResource(R.drawable.mhim2);
                        btn12.setBackgroundResource(R.drawable.mfim2);
                        break;
                    case 3:
                        btn11.setBackgroundResource(R.drawable.mhim3);
                        btn12.setBackgroundResource(R.drawable.mfim3);
                        break;
                }
                btn01.setVisibility(View.INVISIBLE);
                btn02.setVisibility(View.INVISIBLE);
                btn21.setVisibility(View.INVISIBLE);
                btn22.setVisibility(View.INVISIBLE);
            }


            //Power Mode
            if (pwr) {
                btn20.setBackgroundResource(R.drawable.btmessageoff);
            } else {
                btn20.setBackgroundResource(R.drawable.btmessageon);
            }

            // Hidden here, so btn30 cannot toggle pages from page 1; btn32 is the way home.
            btn30.setVisibility(View.INVISIBLE);
        }
        if (page == 2) {
            btn00.setBackgroundResource(R.drawable.mauto);
            btn32.setBackgroundResource(R.drawable.bthome);
            btn01.setVisibility(View.INVISIBLE);
            btn02.setVisibility(View.INVISIBLE);
            btn10.setBackgroundResource(R.drawable.btauto30mins);
            btn11.setBackgroundResource(R.drawable.btauto60mins);
            btn12.setBackgroundResource(R.drawable.btauto90mins);
            btn20.setBackgroundResource(R.drawable.btaccept);
            btn21.setBackgroundResource(R.drawable.btcancelauto);
            btn22.setBackgroundResource(R.drawable.btstopsnoring);
            btn30.setVisibility(View.INVISIBLE);
        }

        // Shows the four top buttons again, since home may have hidden some through the status
        // bits.
        if (page == 3) {

            btn01.setVisibility(View.VISIBLE);
            btn02.setVisibility(View.VISIBLE);
            btn11.setVisibility(View.VISIBLE);
            btn12.setVisibility(View.VISIBLE);
            btn00.setBackgroundResource(R.drawable.mmemoryrecall);
            btn32.setBackgroundResource(R.drawable.bthome);
            btn01.setBackgroundResource(R.drawable.btbackposition);
            btn02.setBackgroundResource(R.drawable.btsideposition);
            btn10.setVisibility(View.INVISIBLE);
            btn11.setBackgroundResource(R.drawable.btarmchair);
            btn12.setBackgroundResource(R.drawable.btstopsnoring);
            btn20.setVisibility(View.INVISIBLE);
            btn21.setVisibility(View.INVISIBLE);
            btn22.setVisibility(View.INVISIBLE);
            btn30.setVisibility(View.INVISIBLE);

        }
        if (page == 4) {
            btn00.setBackgroundResource(R.drawable.msetupmemory);
            btn32.setBackgroundResource(R.drawable.bthome);
            btn01.setVisibility(View.INVISIBLE);
            btn02.setVisibility(View.INVISIBLE);
            btn11.setVisibility(View.VISIBLE);
            btn12.setVisibility(View.VISIBLE);
            btn10.setBackgroundResource(R.drawable.btbackposition);
            btn11.setBackgroundResource(R.drawable.btsideposition);
            btn12.setBackgroundResource(R.drawable.btarmchair);
            btn21.setVisibility(View.VISIBLE);
            btn22.setVisibility(View.VISIBLE);
            btn20.setVisibility(View.INVISIBLE);
            btn21.setBackgroundResource(R.drawable.btstopsnoring);
            // The icon index follows antiidx, which btn22 keeps within 0..5.
            switch (antiidx){
                case 0:
                    btn22.setBackgroundResource(R.drawable.btanti5time);
                    break;
                case 1:
                    btn22.setBackgroundResource(R.drawable.btanti10time);
                    break;
                case 2:
                    btn22.setBackgroundResource(R.drawable.btanti15time);
                    break;
                case 3:
                    btn22.setBackgroundResource(R.drawable.btanti20time);
                    break;
                case 4:
                    btn22.setBackgroundResource(R.drawable.btanti25time);
                    break;
                case 5:
                    btn22.setBackgroundResource(R.drawable.btanti30time);
                    break;


            }

            btn30.setVisibility(View.VISIBLE);
            btn30.setBackgroundResource(R.drawable.btweight);

        }


        // Only btn10, which opens page 4, and btn32 stay in use, along with btn31, which no page
        // hides.
        if (page==5){
            btn00.setBackgroundResource(R.drawable.msetup);
            btn01.setVisibility(View.INVISIBLE);
            btn02.setVisibility(View.INVISIBLE);
            btn10.setBackgroundResource(R.drawable.btsetupmemory);
            btn11.setVisibility(View.INVISIBLE);
            btn12.setVisibility(View.INVISIBLE);
            btn20.setVisibility(View.INVISIBLE);
            btn21.setVisibility(View.INVISIBLE);
            btn22.setVisibility(View.INVISIBLE);
            btn30.setVisibility(View.INVISIBLE);
            btn32.setBackgroundResource(R.drawable.bthome);
        }
    }
}
