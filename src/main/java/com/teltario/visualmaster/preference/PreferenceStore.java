/*
 * Declares storage for the current visual mode, lux section and Memc level; each setter reports
 * success.
 */
package com.teltario.visualmaster.preference;

public interface PreferenceStore {
    boolean setCurrentVisualMode(int mode);

    int getCurrentVisualMode(int mode);

    boolean setCurrentLuxSection(int level);

    int getCurrentLuxSection(int level);

    boolean setCurrentMemcLevel(int level);

    int getCurrentMemcLevel(int level);
}
