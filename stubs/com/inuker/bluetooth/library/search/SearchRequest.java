// Stand-in for the BLE library's search request, written from the activities' calls (see README):
// the durations of the BLE scans to run, in order.
package com.inuker.bluetooth.library.search;

import java.util.ArrayList;
import java.util.List;

public class SearchRequest {
    private final List<Integer> scans;

    private SearchRequest(List<Integer> scans) {
        this.scans = scans;
    }

    public static class Builder {
        private final List<Integer> scans = new ArrayList<Integer>();

        public Builder searchBluetoothLeDevice(int duration, int times) {
            for (int i = 0; i < times; i++) {
                scans.add(duration);
            }
            return this;
        }

        public Builder searchBluetoothLeDevice(int duration) {
            return searchBluetoothLeDevice(duration, 1);
        }

        public SearchRequest build() {
            return new SearchRequest(new ArrayList<Integer>(scans));
        }
    }

    public List<Integer> getScans() {
        return scans;
    }
}
