/*
 * Stores the current visual mode, lux section and Memc level as ints in a private shared
 * preferences file, as one implementation of PreferenceStore. Setters write through putInt and
 * return whether a preferences object was there. Getters read through getInt and return -1 for a
 * key never set.
 */
package com.teltario.visualmaster.preference;

import android.content.Context;
import android.content.SharedPreferences;

public final class SharedPreferenceStore implements PreferenceStore {
    private static final String PrefName = "asus.preference.visualmaster";

    private static final String PrefKeyCurrentVisualMode = "VisualMasterCurrentVisualMode";
    private static final String PrefKeyCurrentLuxSection = "VisualMasterCurrentLuxSection";
    private static final String PrefKeyCurrentMemcLevel = "VisualMasterCurrentMemcLevel";

    /**
     * Set once in the constructor; putInt and getInt still check for null before each use.
     */
    private SharedPreferences prefs = null;

    private boolean putInt(String key, int value) {
        boolean flag = false;

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(key, value);
            // Since apply writes in the background, true means the value was queued, not that it
            // reached disk.
            editor.apply();
            flag = true;
        }

        return flag;
    }

    private int getInt(String key, int defValue) {
        return prefs != null ? prefs.getInt(key, defValue) : defValue;
    }

    @Override
    public boolean setCurrentVisualMode(int mode) {
        return putInt(PrefKeyCurrentVisualMode, mode);
    }

    // The argument is not used; the stored value or -1 is returned.
    @Override
    public int getCurrentVisualMode(int mode) {
        return getInt(PrefKeyCurrentVisualMode, -1);
    }

    @Override
    public boolean setCurrentLuxSection(int level) {
        return putInt(PrefKeyCurrentLuxSection, level);
    }

    @Override
    public int getCurrentLuxSection(int level) {
        // The argument is ignored here as well; -1 means no section was stored.
        return getInt(PrefKeyCurrentLuxSection, -1);
    }

    @Override
    public boolean setCurrentMemcLevel(int level) {
        return putInt(PrefKeyCurrentMemcLevel, level);
    }

    @Override
    public int getCurrentMemcLevel(int level) {
        // As with the other getters, the argument is ignored and -1 means nothing was stored.
        return getInt(PrefKeyCurrentMemcLevel, -1);
    }

    public SharedPreferenceStore(Context context) {
        // MODE_PRIVATE keeps the file readable only by this app's user id.
        prefs = context.getSharedPreferences(PrefName, Context.MODE_PRIVATE);
    }
}
