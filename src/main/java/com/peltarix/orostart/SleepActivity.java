/*
 * Drives a one-button remote for a Bluetooth LE peripheral. On start it scans for devices named
 * ORO-BAF-BLE and connects to the address saved in the "mac" preferences, then saves the connected
 * GATT profile as JSON in the "profile" preferences. A press either shows a pair/reconnect dialog
 * or, once the saved device has been found, writes a two-byte command to the characteristic
 * matching "fff1" in the service matching "fff0". A successful connect sets ReadOnce; a background
 * loop then reads that characteristic and posts message 2 so the handler refreshes the button
 * image. The client, current address, profile and context are static, so every instance of the
 * activity shares them.
 */
package com.peltarix.orostart;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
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

public class SleepActivity extends AppCompatActivity
{
    Button btgo;
    private static final int PERMISSION_REQUEST_COARSE_LOCATION=1;
    /**
     * Lookup table for byteArrayToHexString: the index is a 4-bit value from 0 to 15, so 10 maps
     * to 'A'.
     */
    protected static final char[] hexArray = "0123456789ABCDEF".toCharArray();
    /**
     * Builds a full-screen layout and asks for coarse location on Android 6.0 and later, which
     * those versions need before BLE scans return results. It then starts a scan and launches the
     * read-polling thread.
     */
    @Override
    @SuppressLint("ClickableViewAccessibility")
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);//取消狀態欄顯示
        setContentView(R.layout.activity_sleep);
        btgo=findViewById(R.id.btsleep);
        audio =(AudioManager)this.getSystemService(Context.AUDIO_SERVICE);//聲音
        // Must be set before searchDevices and the click handler run, because the static
        // preference and profile helpers read it.
        mLastContext=this;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if(this.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) !=PackageManager.PERMISSION_GRANTED)
            {
                requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},PERMISSION_REQUEST_COARSE_LOCATION);
            }
        }
        btgo.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // FindDevice becomes true only in onSearchStopped, after the saved address was
                // seen in a scan; until then a press opens the dialog instead of writing.
                if(!FindDevice) ShowAlertView(mLastContext,"Do you want to pair the device?");
                else write((byte)0x13);
                if(tone != null) tone.release();
                // ToneGenerator takes a volume from 0 to 100; the ring level is scaled by 14, so
                // ring level 5 gives 70.
                tone = new ToneGenerator(AudioManager.STREAM_ALARM, audio.getStreamVolume(AudioManager.STREAM_RING)*14);
                // Plays a 100 ms click tone on the alarm stream on every press, releasing the last one.
                tone.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD,100);
            }
        });
        // searchDevices creates mClient, which write, Read and CheckStatus all use, so it runs
        // before the polling thread can call Read.
        searchDevices();
        new Thread(new Runnable()
        {
            public void run()
            {
                // Polls once a second until the activity is destroyed; when a read is pending it
                // waits one more second before reading.
                while(!isDestroyed())
                {
                    // ReadOnce is set from BLE callbacks and the handler, and is read here on a
                    // separate thread, which is why the field is volatile.
                    if(ReadOnce)
                    {
                        delay(1000);
                        Read();
                        Log.d(TAG,"[ALEX]ReadOnce");
                    }
                    delay(1000);
                }
            }
        }).start();
    }
    /**
     * Pauses whichever thread calls it, including the handler's thread when message 3 is handled;
     * an interruption is only printed.
     */
    public void delay(int delayTime)
    {
        try
        {
            Thread.sleep(delayTime);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    /**
     * Saves the address in the static _mac field. If the client already reports that address as
     * connected, it only re-arms the read. Otherwise it connects, and on code 0 saves the profile
     * as JSON, records mCurrentDeviceMac and sets ReadOnce so the polling loop reads once.
     */
    public void connect(String mac)
    {
        _mac=mac;
        if(CheckStatus(_mac.trim()))
            if(_mac.trim().equals(mac.trim()))
            {
                Log.d(TAG, "裝置已經連接.");
                Toast.makeText(this, "Device reconnected successfully", Toast.LENGTH_SHORT).show();
                ReadOnce=true;
                return;
            }
        mClient.connect(_mac, new BleConnectResponse()
        {
            @Override
            public void onResponse(int code, BleGattProfile profile)
            {
                if(code == 0)
                {
                    Gson gson =new Gson();
                    String strProfile = gson.toJson(profile);
                    // Saving the profile lets GetService rebuild the service list from preferences
                    // without the live connection object.
                    SetGattProfile(mLastContext,strProfile);
                    mCurrentDeviceMac=_mac;
                    Log.d(TAG, "連接成功:"+strProfile);
                    Toast.makeText(SleepActivity.this, "Device connected successfully", Toast.LENGTH_SHORT).show();
                    ReadOnce=true;
                }
                else
                {
                    Log.d(TAG, "連接失敗");
                    Toast.makeText(SleepActivity.this, "\nDevice connection failed,Please reconnect or re-pair", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * The dialog cannot be dismissed without a choice. Cancel only closes it. Reconnect rescans
     * and connects to the address already saved. Pair sets LEARN first, so the next matching
     * device found in the scan has its address saved as the paired one.
     */
    public void ShowAlertView(Context context,String strCaption)
    {
        // 建立對話窗
        AlertDialog.Builder dialog =new AlertDialog.Builder(context);
        dialog.setMessage(strCaption);
        //動作按鈕，由左至右排開。首先新增一個取消動作
        dialog.setNegativeButton("cancel",new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                /*
                 * 一旦取消按鈕執行後會產生何反應，若我們在此沒作設定則會直接關閉對話窗
                 * 我們也可以在此打上程式碼，讓取消按鈕產生作用
                 */
            }
        });
        //再新增一個2clicked按鈕在中間位置
        dialog.setNeutralButton("reconnect",new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                searchDevices();
            }
        });
        dialog.setCancelable(false);
        //最後新一個確定動作按鈕(由左至右)
        dialog.setPositiveButton("pair",new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                LEARN=true;
                searchDevices();
            }
        }).show();
    }
    /**
     * Writes the address under key "mac" in the "mac" preferences file; commit writes
     * synchronously, and the method returns true whatever the outcome.
     */
    public static boolean SetDeviceMac(Context context,String strMac)
    {
        settings =context.getSharedPreferences("mac",Context.MODE_PRIVATE);
        settings.edit().putString("mac",strMac).commit();
        return true;
    }

    /**
     * Returns "-1" when nothing has been paired, so the address comparison in onSearchStopped
     * matches no scanned device.
     */
    public static String GetDeviceMac(Context context)
    {
        settings =context.getSharedPreferences("mac",Context.MODE_PRIVATE);
        if(settings !=null)
            return settings.getString("mac", "-1");
        else return null;
    }
    public static boolean SetGattProfile(Context context,String strProfile)
    {
        settings =context.getSharedPreferences("profile",Context.MODE_PRIVATE);
        settings.edit().putString("gatt",strProfile).commit();
        return true;
    }
    /**
     * Returns "-1" when no profile has been saved; parsing that in GetService fails, the error is
     * swallowed, and lookups return null.
     */
    public static String GetGattProfile(Context context)
    {
        settings =context.getSharedPreferences("profile",Context.MODE_PRIVATE);
        if(settings !=null)
            return settings.getString("gatt", "-1");
        else return null;
    }
    // The first call loads the stored profile before looking the service up
    private static BleGattService GetService(String strUUID)
    {
        // The parsed profile is kept in a static field, so later calls reuse it without reading
        // preferences again.
        if(mCurrentGattProfile == null)
        {
            try
            {
                String strProfile = GetGattProfile(mLastContext);
                Gson gson=new Gson();
                mCurrentGattProfile = gson.fromJson(strProfile, BleGattProfile.class);
            }
            catch (Throwable e)
            {
            }
        }
        if(mCurrentGattProfile != null)
        {
            BleGattService curService=null;
            // Matches by substring of the full UUID string, so "fff0" matches any service UUID
            // that contains it; the first match in list order wins.
            for(int i=0; i<mCurrentGattProfile.getServices().size(); i++)
            {
                curService=mCurrentGattProfile.getServices().get(i);
                if(curService.getUUID().toString().contains(strUUID)) return curService;
            }
        }
        return null;
    }
    /**
     * Runs the same substring search over the service's characteristics and returns null when none
     * match; curService must not be null.
     */
    private static BleGattCharacter GetCharacter(BleGattService curService,String strUUID)
    {
        BleGattCharacter curCharacter=null;
        for(int j=0; j<curService.getCharacters().size(); j++)
        {
            curCharacter=curService.getCharacters().get(j);
            if(curCharacter.getUuid().toString().contains(strUUID)) return curCharacter;
        }
        return null;
    }
    /**
     * Builds the frame {1, cmd}; for example, cmd 0x13 is logged as "0113". It returns silently
     * when the saved profile lacks the service or the characteristic, and the caller is never told
     * whether the write succeeded.
     */
    public void write(byte cmd)
    {
        byte[] sendByte=new byte[2];
        sendByte[0]=1;
        sendByte[1]=cmd;
        BleGattService curService=GetService("fff0");
        if(curService == null) return;
        BleGattCharacter curCharacter=GetCharacter(curService,"fff1");
        if(curCharacter == null) return;
        mClient.clearRequest(mCurrentDeviceMac,2);

        Log.d(TAG, "ble write :"+ byteArrayToHexString(sendByte));
        mClient.write(mCurrentDeviceMac, curService.getUUID(),
                curCharacter.getUuid(), sendByte, new BleWriteResponse()
                {
                    @Override
                    public void onResponse(int code)
                    {
                        // Any non-zero code is logged as a failure and nothing else.
                        switch(code)
                        {
                            case 0:
                                Log.d(TAG, "ble write succeed :");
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
     * Reads two hex characters per byte, high nibble first: "0113" becomes {0x01, 0x13}. An
     * odd-length string makes charAt(i+1) throw on the last character.
     */
    public static byte[] HexStringToByteArray(String s)
    {
        int len=s.length();
        byte[] data=new byte[len / 2];
        for(int i = 0; i<len; i+=2)
        {
            data[i / 2]=(byte)((Character.digit(s.charAt(i),16) << 4) + Character.digit(s.charAt(i+1),16));
        }
        return data;
    }
    public static String byteArrayToHexString(byte[] bytes)
    {
        char[] hexChars=new char[bytes.length * 2];
        for(int j=0; j<bytes.length; j++)
        {
            // Masking with 0xFF turns negative bytes into 0 to 255 before the nibble split, so
            // byte -1 gives "FF".
            int v=bytes[j] & 0xFF;
            hexChars[j * 2]=hexArray[v >>> 4];
            hexChars[j * 2 + 1]=hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }
    /**
     * Reads the same characteristic that write uses, and returns early under the same conditions.
     */
    public void Read()
    {
        BleGattService curService=GetService("fff0");
        if(curService == null) return;
        BleGattCharacter curCharacter=GetCharacter(curService,"fff1");
        if(curCharacter == null) return;
        mClient.read(mCurrentDeviceMac, curService.getUUID(), curCharacter.getUuid(), new BleReadResponse()
        {
            @Override
            public void onResponse(int code, byte[] data)
            {
                if(code == 0)
                {
                    // Only a reply of exactly five bytes replaces oroda; any other length leaves
                    // the previous values, yet the page update is still posted and ReadOnce is
                    // still cleared.
                    if(data.length == 5) for(int i=0; i<5; i++) oroda[i]=data[i];
                    Log.d(TAG, "oroda:"+ byteArrayToHexString(oroda));
                    SendMessage(2);
                    // Clearing the flag stops the polling loop from reading again until a connect
                    // or message 4 sets it.
                    ReadOnce=false;
                }
            }
        });
    }

    /**
     * Does nothing before the client exists or before a connect has succeeded and set
     * mCurrentDeviceMac.
     */
    public static void DisConnect()
    {
        if(mClient != null && mCurrentDeviceMac != null)
        {
            mClient.disconnect(mCurrentDeviceMac);
        }
    }
    /**
     * Treats connect-status code 2 as connected. mClient must already exist, because searchDevices
     * creates it.
     */
    public static boolean CheckStatus(String strMac)
    {
        if(strMac == null) return false;
        switch(mClient.getConnectStatus(strMac))
        {
            case 2:
                return true;
            default:
                return false;
        }
    }
    public void searchDevices()
    {
        // The client is created once and reused by later scans.
        if(mClient==null) mClient =new BluetoothClient(this);
        // Asks the library for a single 500 ms BLE scan; mDevices is then emptied so each scan
        // starts a fresh list.
        SearchRequest request=new SearchRequest.Builder().searchBluetoothLeDevice(500, 1).build();
        mDevices =new ArrayList<SearchResult>();
        mClient.search(request, new SearchResponse()
        {
            @Override
            public void onSearchStarted()
            {
                Log.d(TAG, "onSearchStarted: ");
            }

            @Override
            public void onDeviceFounded(SearchResult device)
            {
                // Keeps only devices named ORO-BAF-BLE, ignoring case, and skips results already
                // in the list.
                if (mDevices.contains(device)==false&&device.getName().compareToIgnoreCase("ORO-BAF-BLE")==0)
                {
                    mDevices.add(device);
                    Log.d(TAG, String.format("Device for %s-%s",device.getAddress(),device.getName()));
                    // In pairing mode the first matching device wins: its address is saved and
                    // LEARN is cleared, so later results cannot overwrite it.
                    if(LEARN)
                    {
                        SetDeviceMac(mLastContext,device.getAddress());
                        LEARN=false;
                    }
                }
                Log.d(TAG, "onDeviceFounded: ");
            }
            @Override
            public void onSearchStopped()
            {
                Log.d(TAG, "onSearchStopped: ");

                boolean FIND=false;
                // Runs after the scan ends. It compares each collected address with the saved one
                // and connects on a match; the toast appears only when nothing matched.
                for(int i=0; i<mDevices.size(); i++)
                {
                    if (mDevices.get(i).device.getAddress().trim().equals(GetDeviceMac(mLastContext).trim()))
                    {
                        connect(GetDeviceMac(mLastContext).trim());
                        FindDevice=true;
                        FIND=true;
                    }
                }
                if(!FIND)
                {
                    Toast.makeText(SleepActivity.this, "Device not found\nPlease reconnect or re-pair", Toast.LENGTH_SHORT).show();
                }

            }
            @Override
            public void onSearchCanceled()
            {
                Log.d(TAG, "onSearchCanceled: ");
            }
        });
    }
    /**
     * Posts to mHandler, so updatepage changes views on the handler's thread rather than on the
     * BLE callback's thread.
     */
    void SendMessage(int msg)
    {
        Message msgSend=new Message();
        msgSend.what=msg;
        mHandler.sendMessage(msgSend);
    }
    /**
     * Created during field setup, so it is bound to the looper of the thread that builds the
     * activity. Message 2 refreshes the button. Message 3 waits one second, reads, waits three
     * seconds, then refreshes. Message 4 re-arms the polling read.
     */
    Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case 2://Oro Data read
                    updatepage();
                    break;
                case 3:
                    delay(1000);
                    Read();
                    delay(3000);
                    updatepage();
                    break;
                case 4:
                    ReadOnce=true;
                    break;
            }
        }
    };
    /**
     * Shows the stop image once the saved device has been found, and the pair image otherwise.
     */
    void updatepage()
    {
        if(FindDevice)
        {
            btgo.setBackgroundResource(R.drawable.btstopsnoring);
        }
        else
        {
            btgo.setBackgroundResource(R.drawable.btpair);
        }
    }
    AudioManager audio=null;
    ToneGenerator tone=null;
    /**
     * Set only by the dialog's pair button and cleared once an address has been saved.
     */
    boolean LEARN=false;//配對記憶裝置
    volatile boolean ReadOnce =false;
    boolean KeyHold =false;
    boolean FindDevice =false;
    int page=0;
    int antiidx=0;
    int rpwr=0;
    int lpwr=0;
    int pwrmode=0;
    boolean pwr=false;
    /**
     * Holds the last five-byte reply; it stays all zeros until the first read of that length.
     */
    byte[] oroda=new byte[5];
    private Handler mHandlerRead=null;
    boolean isLock=true;
    byte cmd=0;
    /**
     * Stays null until GetService first parses the saved profile.
     */
    private static BleGattProfile mCurrentGattProfile;
    private static String _mac;
    private static String mCurrentDeviceMac;
    private static List<SearchResult> mDevices;
    private static List<String> mAllDevices;
    private static BluetoothDevice mCurrentDevice;
    private static BluetoothClient mClient;
    /**
     * Static context used by the static helpers; each onCreate replaces it with the newest
     * instance.
     */
    private static Context mLastContext;
    /**
     * Reassigned by every preference helper to whichever file that helper opened last.
     */
    private static SharedPreferences settings;
    private static final String TAG = "SleepActivity";
}
