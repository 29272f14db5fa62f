/*
 * Keeps the app-wide static registry of chronos as an ordered list, whose positions serve as the
 * keys passed to listeners and fragments, plus a map from address to the same instances.
 * upsertChrono is the merge point. A new address is appended, while a known one has the incoming
 * scan copied into its existing instance, so list positions and references stay stable. Listeners
 * are notified in registration order.
 */
package com.dalbetor.virtueclock.chrono.data;

import android.util.Log;

import com.dalbetor.virtueclock.chrono.ChronoListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChronoContent {
    public static final List<Chrono> chronos = new ArrayList<>();
    public static final Map<String, Chrono> chronosByAddress = new HashMap<>();
    private static List<ChronoListener> listeners = new ArrayList<>(2);

    /**
     * Returns null when the address is unknown.
     */
    public static Chrono getChrono(String address) {
        if (chronosByAddress.containsKey(address)) {
            return chronosByAddress.get(address);
        } else {
            return null;
        }
    }

    /**
     * Listeners are kept; only the chronos are dropped.
     */
    public static void clearAll() {
        chronos.clear();
        chronosByAddress.clear();
    }

    public static void notifyScanDone(int itemIndex) {
        for (ChronoListener l : listeners) {
            Log.i("ChronoContent", "scannedone: "+l.toString());
            l.onScanDone(itemIndex);
        }
    }

    public static void notifyRssiUpdate(int itemIndex, int rssi) {
        for (ChronoListener l : listeners) {
            Log.i("ChronoContent", "rssi update: "+l.toString());
            l.onRssiUpdate(itemIndex, rssi);
        }
    }

    public static void addListener(ChronoListener listener) {
        Log.i("Content", "callback size "+listeners.size());
        listeners.add(listener);
    }

    /**
     * No duplicate check: adding the same address twice appends two entries and the map keeps the
     * later one.
     */
    public static void addChrono(Chrono chrono) {
        Log.i("ChronoContent", "addItem");
        chronos.add(chrono);
        chronosByAddress.put(chrono.getAddress(), chrono);
    }

    /**
     * Linear scan by address; returns -1 when absent.
     */
    public static int indexOf(String address) {
        for (int i = 0; i < chronos.size(); i++) {
            if (chronos.get(i).getAddress().equals(address)) {
                return i;
            }
        }
        return -1;
    }

    public static void notifyGlobalScan() {
        for (ChronoListener l : listeners) {
            Log.i("ChronoContent", "scannedglobal: "+l.toString());
            l.onGlobalScan();
        }
    }

    public static void removeListener(ChronoListener listener) {
        listeners.remove(listener);
    }

    /**
     * Matching goes by address, so a device is found regardless of its position in the list.
     */
    public static void upsertChrono(Chrono chrono) {
        Chrono existItem = getChrono(chrono.getAddress());
        if (existItem == null) {
            Log.i("ChronoContent", "add");
            addChrono(chrono);
        } else {
            Log.i("ChronoContent", "update");
            existItem.copyFrom(chrono);
        }
    }
}
