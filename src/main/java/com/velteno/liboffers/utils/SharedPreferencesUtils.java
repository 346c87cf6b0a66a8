/*
 * Static helpers that read and write single String and boolean values in a named private
 * SharedPreferences file. Every method catches any Throwable and logs it with OffersLog.e. Getters
 * then fall back to the caller's default, and setters skip the write instead of throwing.
 */
package com.velteno.liboffers.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesUtils {

    private SharedPreferencesUtils() {
    }

    /**
     * Gets a string value from the specified shared preferences. If not found will return the default value.
     */
    public static String getString(Context context, String filename, String key, String defStr) {
        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences(filename, Context.MODE_PRIVATE);
            // An absent key returns defStr without reading. A key holding a non-String value makes
            // getString throw, and the catch below turns that into defStr.
            if (!sharedPreferences.contains(key)) {
                return defStr;
            }
            return sharedPreferences.getString(key, defStr);
        } catch (Throwable t) {
            OffersLog.e("Offers", "Error when trying to retrieve a String with id " + key + " from " + filename + " in the shared preferences: " + t);
            return defStr;
        }
    }

    /**
     * Sets a string value into the specified shared preferences.
     */
    public static void setString(Context context, String filename, String key, String value) {
        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences(filename, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(key, value);
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so a disk write failure never reaches the catch.
            editor.apply();
            // Two-argument OffersLog.d passes its false thread flag as the enabled flag, so this
            // success message is not printed.
            OffersLog.d("Offers", "Set String value " + value + " for key " + key + " and " + filename + " in the shared preferences");
        } catch (Throwable t) {
            OffersLog.e("Offers", "Error when trying to set a String with id " + key + " for " + filename + " in the shared preferences: " + t);
        }
    }


    /**
     * Gets a boolean value from the specified shared preferences. If not found will return the default value.
     */
    public static boolean getBoolean(Context context, String filename, String key, boolean defBoolean) {
        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences(filename, Context.MODE_PRIVATE);
            // Unlike getString there is no contains check. The default covers a missing key, and a
            // non-boolean value throws into the catch.
            return sharedPreferences.getBoolean(key, defBoolean);
        } catch (Throwable t) {
            OffersLog.e("Offers", "Error when trying to retrieve a boolean with id " + key + " from " + filename + " in the shared preferences: " + t);
            return defBoolean;
        }
    }

    /**
     * Sets a boolean value into the specified shared preferences.
     */
    public static void setBoolean(Context context, String filename, String key, boolean value) {
        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences(filename, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean(key, value);
            editor.apply();
            OffersLog.d("Offers", "Set boolean value " + value + " for key " + key + " and " + filename + " in the shared preferences");
        } catch (Throwable t) {
            OffersLog.e("Offers", "Error when trying to set a boolean with id " + key + " for " + filename + " in the shared preferences: " + t);
        }
    }
}
