/*
 * Stand-in for the BLE library's client (see README), written from the two activities' calls. It scans,
 * connects, reads and writes the one device in range, the bed's stand-in standin.OroBed. Requests wait
 * in the main thread's queue, tagged with their device, and every response reaches its callback on the
 * main thread, also when the call came from another thread.
 */
package com.inuker.bluetooth.library;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.inuker.bluetooth.library.connect.response.BleConnectResponse;
import com.inuker.bluetooth.library.connect.response.BleReadResponse;
import com.inuker.bluetooth.library.connect.response.BleWriteResponse;
import com.inuker.bluetooth.library.search.SearchRequest;
import com.inuker.bluetooth.library.search.SearchResult;
import com.inuker.bluetooth.library.search.response.SearchResponse;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import standin.OroBed;

public class BluetoothClient {
    private static final int STATUS_CONNECTED = 2;
    private static final int STATUS_DISCONNECTED = 0;
    private static final int REQUEST_FAILED = -1;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Set<String> connected = Collections.synchronizedSet(new HashSet<String>());
    private Object search;
    private SearchResponse searchResponse;

    /**
     * The context goes unused in this stub; the library's client needs it to reach Bluetooth.
     */
    public BluetoothClient(Context context) {
    }

    /**
     * This stub runs no radio scan. It reports the one bed at the start of every scan and ends
     * after the summed durations, whereas the library reports whatever devices its real scans see.
     */
    public void search(SearchRequest request, final SearchResponse response) {
        stopSearch();
        final Object token = new Object();
        search = token;
        searchResponse = response;
        long at = SystemClock.uptimeMillis();
        handler.postAtTime(new Runnable() {
            public void run() {
                response.onSearchStarted();
            }
        }, token, at);
        for (int duration : request.getScans()) {
            handler.postAtTime(new Runnable() {
                public void run() {
                    response.onDeviceFounded(new SearchResult(OroBed.ADDRESS, OroBed.NAME));
                }
            }, token, at);
            at += duration;
        }
        handler.postAtTime(new Runnable() {
            public void run() {
                search = null;
                response.onSearchStopped();
            }
        }, token, at);
    }

    public void stopSearch() {
        if (search != null) {
            handler.removeCallbacksAndMessages(search);
            search = null;
            searchResponse.onSearchCanceled();
        }
    }

    public void connect(final String mac, final BleConnectResponse response) {
        queue(mac, new Runnable() {
            public void run() {
                if (OroBed.ADDRESS.equals(mac)) {
                    connected.add(mac);
                    response.onResponse(0, OroBed.profile());
                } else {
                    response.onResponse(REQUEST_FAILED, null);
                }
            }
        });
    }

    public int getConnectStatus(String mac) {
        return connected.contains(mac) ? STATUS_CONNECTED : STATUS_DISCONNECTED;
    }

    public void disconnect(String mac) {
        clearRequest(mac, 0);
        connected.remove(mac);
    }

    public void read(final String mac, final UUID service, final UUID character, final BleReadResponse response) {
        queue(mac, new Runnable() {
            public void run() {
                if (connected.contains(mac) && OroBed.offers(service, character)) {
                    response.onResponse(0, OroBed.read());
                } else {
                    response.onResponse(REQUEST_FAILED, null);
                }
            }
        });
    }

    public void write(final String mac, final UUID service, final UUID character, final byte[] value,
                      final BleWriteResponse response) {
        queue(mac, new Runnable() {
            public void run() {
                if (connected.contains(mac) && OroBed.offers(service, character)) {
                    OroBed.write(value);
                    response.onResponse(0);
                } else {
                    response.onResponse(REQUEST_FAILED);
                }
            }
        });
    }

    /**
     * In this stub this is the same as write, with the same callback; the library sends it as a
     * write without response.
     */
    public void writeNoRsp(String mac, UUID service, UUID character, byte[] value, BleWriteResponse response) {
        write(mac, service, character, value, response);
    }

    /** Drops the device's requests still waiting in the queue; this stand-in keeps one queue for all types. */
    public void clearRequest(String mac, int type) {
        if (mac != null) {
            handler.removeCallbacksAndMessages(mac.intern());
        }
    }

    private void queue(String mac, Runnable request) {
        handler.postAtTime(request, mac == null ? null : mac.intern(), SystemClock.uptimeMillis());
    }
}
