/*
 * Formats byte values, from GATT characteristics, descriptors or raw arrays, as readable hex text.
 */
package com.dalbetor.virtuespire.util;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

public class HexUtil {

    final private static char[] HEX_CHARS = "0123456789ABCDEF".toCharArray();

    public static String toHex(BluetoothGattCharacteristic c) {
        byte[] bytes = c.getValue();
        return toHex(bytes);
    }

    public static String toHex(BluetoothGattDescriptor d) {
        byte[] bytes = d.getValue();
        return toHex(bytes);
    }

    /**
     * Null or empty input gives ""; otherwise each byte becomes two uppercase digits joined by
     * '-', e.g. {0x0A, (byte) 0xFF} gives "(0x) 0A-FF".
     */
    public static String toHex(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return "";
        }
        // Three characters per byte, minus the separator after the last byte.
        char[] hexChars = new char[3 * bytes.length - 1];
        for (int j = 0; j < bytes.length; j++) {
            // Masking turns negative bytes into 0–255 so the shift and mask yield valid table
            // indexes.
            int v = bytes[j] & 0xFF;
            hexChars[j*3] = HEX_CHARS[v >>> 4];
            hexChars[j*3 + 1] = HEX_CHARS[v & 0x0F];
            if (j != bytes.length - 1) {
                hexChars[j*3 + 2] = '-';
            }
        }
        return "(0x) " + new String(hexChars);
    }
}
