/*
 * Helpers for scanned devices and location settings: one turns the two digits after a device-name
 * prefix into an integer firmware level, the other reports whether both location providers are
 * off.
 */
package com.dalbetor.virtuespire.util;

import android.content.Context;
import android.location.LocationManager;

import com.dalbetor.virtuespire.scanner.ScanDevice;

public class DeviceUtils {

    /**
     * Reads the two characters after the prefix as a decimal number, e.g. "SPIRE4_23" gives 23 and
     * "LUXE_07" gives 7; returns 0 for short or null names, other types, or non-digit characters,
     * so the type must already be set.
     */
    public static int parseFirmwareVersion(ScanDevice device) {
        if (device.name != null && device.name.length() >= 5) {
            String firmwareVersionString;
            int firmwareVersion = 0;
            // SPIRE names need at least 9 characters for indexes 7 and 8; LUXE names need 7 for
            // indexes 5 and 6.
            if ((device.type == ScanDevice.SPIRE3 || device.type == ScanDevice.SPIRE4) && device.name.length() > 8) {
                firmwareVersionString = Character.toString(device.name.charAt(7)) + Character.toString(device.name.charAt(8));
                try {
                    firmwareVersion = Integer.parseInt(firmwareVersionString);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            } else if (device.type == ScanDevice.LUXE && device.name.length() > 6) {
                firmwareVersionString = Character.toString(device.name.charAt(5)) + Character.toString(device.name.charAt(6));
                try {
                    firmwareVersion = Integer.parseInt(firmwareVersionString);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
            return firmwareVersion;
        }
        return 0;
    }

    public static boolean isLocationDisabled(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        boolean network_enabled = false;

        // Any exception from a provider check, including one from a missing LocationManager,
        // leaves that provider counted as off.
        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // True only when neither GPS nor network location is on.
        return !gps_enabled && !network_enabled;
    }
}
