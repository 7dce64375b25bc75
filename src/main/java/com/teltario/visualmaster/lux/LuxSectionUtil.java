/*
 * Turns ambient light readings into sections with hysteresis, and sections into three coarse
 * levels.
 */
package com.teltario.visualmaster.lux;

public final class LuxSectionUtil {

    // For lux section.
    private static int mLuxSectionCount = 5;
    /**
     * A reading between lower[i-1] and upper[i] keeps section i, so small changes near a boundary
     * do not flip sections.
     */
    private static int[] mLuxSectionUpperThreshold = new int[] {3000, 5000, 10000, 20000};
    private static int[] mLuxSectionLowerThreshold = new int[] {2000, 4000, 8000, 15000};

    // For lux level.
    private static int mLuxLevelCount = 2;
    private static int[] mLuxLevelToSection = new int[] {400, 800};

    /**
     * currentSection must be 0 to 4, or an array index fails. From 0 with lux 12000 it passes
     * 3000, 5000 and 10000 but not 20000, giving 3; from 3 with lux 4500 it drops below 8000 but
     * not 4000, giving 2.
     */
    public static int adjustSection(int currentSection, int currentLux) {

        int section = currentSection;
        int i;

        for (i = currentSection; i < mLuxSectionCount - 1; ++i) {
            if (currentLux > mLuxSectionUpperThreshold[i])
                ++section;
            else
                break;
        }

        for (i = currentSection; i > 0; --i) {
            if (currentLux < mLuxSectionLowerThreshold[i - 1])
                --section;
            else
                break;
        }

        return section;
    }

    /**
     * Returns 0 for values up to 400, 1 up to 800, and 2 above that.
     */
    public static int mapToLevel(int section) {
        int i = 0;

        for (i = 0; i < mLuxLevelCount; ++i) {
            if (section <= mLuxLevelToSection[i]) {
                return i;
            }
        }

        return i;
    }
}
