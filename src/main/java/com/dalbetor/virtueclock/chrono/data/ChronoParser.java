/*
 * Turns one Bluetooth LE advertising record into a Chrono. The record is walked as length-prefixed
 * attributes. A local-name attribute sets the name, and manufacturer data with the expected
 * identifier and version supplies the type, signal, ten slot values and count. Parsing stops at a
 * zero length or the end of the record. It returns early with whatever was read when the
 * manufacturer data is too short or does not match.
 */
package com.dalbetor.virtueclock.chrono.data;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import java.io.UnsupportedEncodingException;

public class ChronoParser {
    /**
     * Reads a byte as 0..255, so 0xFF gives 255 rather than -1.
     */
    private static int toUnsigned(byte data) {
        return data & 0xFF;
    }

    /**
     * Keeps Java's signed byte, so 0xB0 gives -80.
     */
    private static int readSignedByte(byte[] scanRecord, int offset) {
        return scanRecord[offset];
    }

    private static String decodeName(byte[] scanName, int offset, int length) {
        String displayName = null;
        try {
            displayName = new String(scanName, offset, length, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            Log.e("ChronoDataParser", "Unable to convert the local name to UTF-8", ex);
        }
        return displayName;
    }

    /**
     * Little-endian: the byte at offset is the low half, the next byte the high half, and the
     * result is truncated to 16 bits.
     */
    private static int readShort(byte[] scanRecord, int offset) {
        int lowerByte = scanRecord[offset];
        int upperByte = scanRecord[offset + 1] << 8;
        return (short) (lowerByte | upperByte);
    }

    private static int readByte(byte[] scanRecord, int offset) {
        return scanRecord[offset];
    }

    private static int readUnsignedShort(byte[] scanRecord, int offset) {
        int lowerByte = scanRecord[offset];
        int upperByte = scanRecord[offset + 1] << 8;
        return (lowerByte | upperByte);
    }

    public static Chrono parse(BluetoothDevice chronoDevice, byte[] scanRecord) {
        Chrono chrono = new Chrono(chronoDevice);

        int currentPos = 0;

        // Each attribute is a length byte, a type byte and length - 1 data bytes; after handling,
        // the position moves past the data, so a 5-character name with length 6 is skipped whole.
        while (currentPos < scanRecord.length) {
            // get the length of the attribute (including type)
            int attrLength = toUnsigned(scanRecord[currentPos++]);
            // stop if nothing left to parse
            if (attrLength == 0x00) break;
            // A length byte that is the last byte of the record has no type to read.
            if (currentPos >= scanRecord.length) break;

            // get the type of the attribute
            byte attrType = scanRecord[currentPos++];

            switch (attrType) {
                // local name
                case 0x09:
                    // Clamps the name to the bytes left, so a length that overruns the record does
                    // not throw.
                    int nameLength = Math.min(attrLength - 1, scanRecord.length - currentPos);
                    String name = decodeName(scanRecord, currentPos, nameLength);
                    chrono.setName(name);
                    break;
                // manufacturer data
                case (byte) 0xFF:
                    // stop parsing unless this is a chrono company ID and a known version
                    if (currentPos + 20 > scanRecord.length) return chrono;
                    // Offsets from currentPos, all inside the 20 bytes checked above: identifier
                    // 0-1, version 2, session 3-4, mode 5-6, signal 7, index 8-9, slots 10-19.
                    int companyId = readShort(scanRecord, currentPos);
                    int version = readByte(scanRecord, currentPos + 2);
                    if (version != 0x44 && version != 0x45) return chrono;
                    if (companyId != 0x59) return chrono;

                    // A name from an earlier local-name attribute wins; otherwise the version
                    // picks a default name and type.
                    if (chrono.getName() == null) {
                        if (version == 0x45) {
                            chrono.setName("Clock");
                            chrono.setType(2);
                        } else {
                            chrono.setName("Base Chrono");
                            chrono.setType(1);
                        }
                    }

                    int sessionId = readUnsignedShort(scanRecord, currentPos+3);
                    int mode = readUnsignedShort(scanRecord, currentPos+5);
                    int signal = readSignedByte(scanRecord, currentPos+7);

                    // Index of the next slot, read as an unsigned little-endian pair; bytes 0x17
                    // 0x00 give 23.
                    int idx = (toUnsigned(scanRecord[currentPos+8]) | (toUnsigned(scanRecord[currentPos+9])<<8));
                    short lastValue = 0;
                    int[] slotValues = new int[10];
                    // Walks the ten slots as a ring starting at idx mod 10, so with idx 23 the
                    // order is 3..9, 0, 1, 2 and lastValue comes from slot 2.
                    for (int i = 1; i <= 10; i++) {
                        short value = (short)toUnsigned((byte) readSignedByte(scanRecord, currentPos+10+((idx+i-1)%10)));
                        // Zero marks an empty slot; other bytes are offset by 80, so a byte of 100
                        // becomes 180.
                        if (value != 0) { // if it's not 0, then decode
                            value = (short)(value+80);
                        }
                        slotValues[i-1] = value;
                        lastValue = value;
                    }
                    chrono.setSignal(signal);
                    chrono.setLastReading(lastValue);
                    chrono.setSlotValues(slotValues);
                    chrono.setCount(idx);
                    break;
            }

            // advance to the next attribute
            currentPos += attrLength - 1;
        }

        return chrono;
    }

}
