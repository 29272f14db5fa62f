/*
 * Persists favourite chronos in the activity's private preferences and restores them into
 * ChronoContent. Three kinds of entry are kept: a string set of favourite addresses, the chosen
 * name stored under the bare address as key, and the type under "type:" plus the address.
 * setActivity must run before any other method, since each one reads preferences through the
 * stored activity.
 */
package com.dalbetor.virtueclock.favourites;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.dalbetor.virtueclock.chrono.data.Chrono;
import com.dalbetor.virtueclock.chrono.data.ChronoContent;

import java.util.HashSet;
import java.util.Set;

public class FavouritesStore {

    private static Activity activity;

    public static void setActivity(Activity a) {
        activity = a;
    }

    public static void addFavourite(Chrono chrono) {
        SharedPreferences sharedPref = activity.getPreferences(Context.MODE_PRIVATE);

        Log.i("Favourites", "add fav");
        Set<String> favSet = sharedPref.getStringSet("favourites", new HashSet<String>());
        if (!favSet.contains(chrono.getAddress())) {
            // The set returned by getStringSet must not be modified in place, so a copy is changed
            // and written back.
            Set<String> newFavs = new HashSet<String>();
            newFavs.addAll(favSet);
            Log.i("Favourites", "done");
            newFavs.add(chrono.getAddress());
            Log.i("Favourites", newFavs.toString());
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putStringSet("favourites", newFavs);
            editor.apply();
        }

        // Also save the chrono type
        SharedPreferences.Editor editor = sharedPref.edit();
        // Written whether or not the address was already a favourite.
        editor.putInt("type:"+chrono.getAddress(), chrono.getType());
        editor.apply();
    }

    /**
     * Leaves the stored name and type in place, so they are restored if the address becomes a
     * favourite again.
     */
    public static void removeFavourite(Chrono chrono) {
        SharedPreferences sharedPref = activity.getPreferences(Context.MODE_PRIVATE);

        Log.i("Favourites", "remove fav");
        Set<String> favSet = sharedPref.getStringSet("favourites", new HashSet<String>());
        if (favSet.contains(chrono.getAddress())) {
            Set<String> newFavs = new HashSet<String>();
            newFavs.addAll(favSet);
            Log.i("Favourites", "done");
            newFavs.remove(chrono.getAddress());
            Log.i("Favourites", newFavs.toString());
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putStringSet("favourites", newFavs);
            editor.apply();
        }
    }

    public static void saveName(Chrono chrono) {
        Log.i("Favourites", "shared check");
        SharedPreferences sharedPref = activity.getPreferences(Context.MODE_PRIVATE);
        String sharedName = sharedPref.getString(chrono.getAddress(), "");
        // With no stored name the default "" is compared, so any non-empty name is written; an
        // unchanged name causes no write.
        if (!sharedName.equals(chrono.getName())) {
            Log.i("Favourites", "shared saving");
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString(chrono.getAddress(), chrono.getName());
            editor.apply();
        }

    }

    public static void loadFavourites() {
        Activity a = activity;
        Set<String> newFavs = new HashSet<String>();
        SharedPreferences sharedPref = a.getPreferences(Context.MODE_PRIVATE);
        // The empty set doubles as the default when no favourites were ever saved.
        Set<String> favSet = sharedPref.getStringSet("favourites", newFavs);
        Log.i("Favourites", favSet.toString());
        for (String fav: favSet) {
            // "Chrono" is only a placeholder, replaced by the stored name when one exists.
            Chrono chrono = new Chrono(fav, "Chrono");
            String sharedName = sharedPref.getString(chrono.getAddress(), chrono.getName());
            chrono.setName(sharedName);
            chrono.setFavourite(true);
            // -1 means no type was stored, in which case the constructor default stays.
            int type = sharedPref.getInt("type:"+chrono.getAddress(), -1);
            if (type != -1) {
                chrono.setType(type);
            }
            // For an address already in ChronoContent only the fields copyFrom handles are merged,
            // so the stored name and favourite flag reach the registry only for new addresses.
            ChronoContent.upsertChrono(chrono);
        }
    }
}
