/*
 * Test double whose lists the BLE test reads after idling the main looper, holding one entry per
 * callback in arrival order.
 */
package hk.teldato.ble;

import java.util.ArrayList;
import java.util.List;

/** The smallest ILBLEService: records the callbacks its manager's broadcasts reach. */
public class RecordingService extends ILBLEService {
    final List<String> scanned = new ArrayList<>();
    final List<String> discovered = new ArrayList<>();
    final List<Integer> states = new ArrayList<>();
    final List<ILBLEDeviceCharacteristic> changed = new ArrayList<>();

    /**
     * Bluetooth on and off changes are not recorded, and each hook below keeps one argument,
     * dropping rssi, scan record and error.
     */
    @Override
    protected void onBluetoothStateChange(boolean isOn) {
    }

    @Override
    protected void onDeviceScanned(String ad, int rssi, byte[] scanRecord) {
        scanned.add(ad);
    }

    @Override
    protected void onConnectionStateChange(String ad, int newState, int error) {
        states.add(newState);
    }

    @Override
    protected void onServiceDiscovered(String ad, int error) {
        discovered.add(ad);
    }

    @Override
    protected void onCharacteristicChange(String ad, ILBLEDeviceCharacteristic c) {
        changed.add(c);
    }
}
