/*
 * Walks an advertisement payload as a run of length, type, data fields and keeps one signed byte
 * of the manufacturer-specific field as rssi. parse returns a new parser whose getRssi gives that
 * byte, or 0 when no field of that type at least 5 bytes long fits in the array.
 */
package com.dalbetor.virtuespire.device;

import android.util.Log;

import java.io.UnsupportedEncodingException;

public class LuxeBroadcastParser {
    private int rssi;

    public static LuxeBroadcastParser parse(byte[] manufacturerData) {
        LuxeBroadcastParser parser = new LuxeBroadcastParser();

        // i moves by one length byte plus len bytes per field, so it always points at the next
        // length byte.
        for (int i = 0; i < manufacturerData.length; ) {
            // Advertise structure is
            // !Byte 0: Number of bytes in the field (N) (Legnth)
            // !Byte 1: Advertise Data Type (ADType) (Field Type)
            // !Byte 2 - N+1: Advertise Data (Field Value)
            int len = manufacturerData[i];
            // A length of zero ends the data; lengths above 127 read as negative and also stop the
            // loop.
            if (len <= 0) break;
            i++;
            // Stops before a field that would run past the array, so no read goes out of bounds.
            if (i + len > manufacturerData.length) break;
            int type = readByte(manufacturerData, i);
            switch (type) {
                case 0x09: // Complete Local Name
                    readString(manufacturerData, i + 1, len - 1);
                    break;
                case -1: // Manufacturer Specific data (0xff read as a signed byte)
                    // Needs a type byte, a two-byte short and two single bytes: 5 bytes in all,
                    // the last at i + 4.
                    if (len < 5) break;
                    readShort(manufacturerData, i + 1);
                    int levelValue = readByte(manufacturerData, i + 3);
                    // Stored signed, so a byte 0xC4 gives -60.
                    parser.setRssi(readByte(manufacturerData, i + 4));
                    parser.setCount(levelValue);
                    break;
            }
            i += len;
        }
        return parser;
    }

    private static int readByte(byte[] bytes, int offset) {
        return bytes[offset];
    }

    /**
     * Little-endian: the byte at offset is low and the next one is high, and the short cast keeps
     * the sign. Example: 0x34 then 0x12 give 0x1234 = 4660.
     */
    private static int readShort(byte[] bytes, int offset) {
        int b0 = bytes[offset+1] << 8;
        int b1 = bytes[offset] & 0xFF;
        return (short)(b0 | b1);
    }

    /**
     * Returns null only if UTF-8 is unavailable; invalid bytes still decode, with replacement
     * characters.
     */
    private static String readString(byte[] bytes, int offset, int len) {
        String str;
        try {
            str = new String(bytes, offset, len, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.e("LuxeBroadcastParser", "Unable to convert the local name to UTF-8", e);
            return null;
        }
        return str;
    }

    public void setCount(int rangeVal) {
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }
}
