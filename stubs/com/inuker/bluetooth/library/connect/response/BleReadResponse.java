// Stand-in for the BLE library's response type, written from the activities' calls (see README).
package com.inuker.bluetooth.library.connect.response;

public interface BleReadResponse {
    void onResponse(int code, byte[] data);
}
