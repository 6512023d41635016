/*
 * Parses raw advertisement bytes as a run of length, type and data structures and keeps the
 * payload of the last manufacturer-specific one (type 0xFF) as boxed bytes. The constructor walks
 * the array once as a small state machine: it reads a length byte, then a type byte, then collects
 * length minus one data bytes before starting the next structure.
 */
package hk.teldato.ble;

import android.util.Log;

import java.util.ArrayList;

public class ILBLEBroadcast {

    public static final int TYPE_MANUFACTURER_DATA = 0xff;

    public Byte[] manufacturerData;

    private static final String TAG = "ILBLEBroadcast";

    public ILBLEBroadcast(byte[] bytes) {

        int expectedLen = -1;
        byte expectedType = 0;

        ArrayList<Byte> tempDataList = new ArrayList<>();

        for (int i = 0; i < bytes.length; i++) {

            if (expectedLen < 0) {
                expectedLen = bytes[i];
            } else if (expectedType == 0) {
                expectedType = bytes[i];
                // A length of 1 is a type with no data, so the structure closes here.
                if (expectedLen == 1) {
                    expectedLen = -1;
                    expectedType = 0;
                }
            } else {
                tempDataList.add(bytes[i]);

                // Example: bytes 03 FF 4C 00 give length 3 and type 0xFF, and after the second
                // data byte the list size 2 equals 3 - 1, so manufacturerData becomes {0x4C,
                // 0x00}.
                if (tempDataList.size() == expectedLen - 1) {

                    // The mask is needed because 0xFF read into a signed byte is -1 and would
                    // never equal 255.
                    if ((expectedType & 0xFF) == TYPE_MANUFACTURER_DATA) {
                        manufacturerData = new Byte[tempDataList.size()];
                        tempDataList.toArray(manufacturerData);
                    }

                    expectedLen = -1;
                    expectedType = 0;

                    tempDataList.clear();
                }
            }
        }

        Log.d(TAG, "broadcast data created");
    }
}
