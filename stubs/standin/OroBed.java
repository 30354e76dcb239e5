/*
 * Stand-in for the bed's Bluetooth LE controller, ORO-BAF-BLE: a device, not rebuilt here (see README).
 * It is always in range under one made-up address, offers service fff0 with characteristic fff1, takes
 * the app's two-byte writes "01 cmd" there and keeps the five status bytes that a read of fff1 returns:
 * bit 0 of byte 0 is set by 01 81 (unlock) and cleared by 01 80 (lock); other commands are logged and
 * leave the status as it is.
 */
package standin;

import android.util.Log;

import com.inuker.bluetooth.library.model.BleGattCharacter;
import com.inuker.bluetooth.library.model.BleGattProfile;
import com.inuker.bluetooth.library.model.BleGattService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public final class OroBed {
    public static final String NAME = "ORO-BAF-BLE";
    public static final String ADDRESS = "0C:0B:ED:00:00:01";
    public static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public static final UUID CHARACTER = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    /** Every write received, as hex such as "0113", oldest first. */
    public static final List<String> received = Collections.synchronizedList(new ArrayList<String>());
    /** The five status bytes. */
    public static final byte[] status = new byte[5];

    private OroBed() {
    }

    public static BleGattProfile profile() {
        List<BleGattCharacter> characters = new ArrayList<BleGattCharacter>();
        characters.add(new BleGattCharacter(CHARACTER));
        List<BleGattService> services = new ArrayList<BleGattService>();
        services.add(new BleGattService(SERVICE, characters));
        return new BleGattProfile(services);
    }

    public static boolean offers(UUID service, UUID character) {
        return SERVICE.equals(service) && CHARACTER.equals(character);
    }

    public static synchronized void write(byte[] value) {
        StringBuilder hex = new StringBuilder();
        for (byte b : value) {
            hex.append(String.format("%02X", b));
        }
        received.add(hex.toString());
        Log.d("OroBed", "received " + hex);
        if (value.length == 2 && value[0] == 1 && value[1] == (byte) 0x81) {
            status[0] |= 1;
        } else if (value.length == 2 && value[0] == 1 && value[1] == (byte) 0x80) {
            status[0] &= ~1;
        }
    }

    public static synchronized byte[] read() {
        return status.clone();
    }
}
