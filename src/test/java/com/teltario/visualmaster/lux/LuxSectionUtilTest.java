/*
 * Checks LuxSectionUtil. adjustSection moves the current section only once lux passes a threshold
 * beyond it, and can jump several sections in one call, as 0 to 4 at 20001 lux; mapToLevel turns
 * lux into a level.
 */
package com.teltario.visualmaster.lux;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LuxSectionUtilTest {

    @Test
    public void adjustSectionCrossesThresholdsWithHysteresis() {
        assertEquals(3, LuxSectionUtil.adjustSection(1, 12000));
        assertEquals(4, LuxSectionUtil.adjustSection(0, 20001));
        assertEquals(1, LuxSectionUtil.adjustSection(3, 3500));
        assertEquals(0, LuxSectionUtil.adjustSection(4, 100));
        // Between a lower and an upper threshold the section stays put, rising or falling.
        assertEquals(1, LuxSectionUtil.adjustSection(1, 4500));
        assertEquals(2, LuxSectionUtil.adjustSection(2, 4500));
        assertEquals(0, LuxSectionUtil.adjustSection(0, 3000));
        assertEquals(1, LuxSectionUtil.adjustSection(1, 2000));
    }

    @Test
    public void mapToLevelAtItsBounds() {
        // Each level's upper bound is inclusive: 400 is still level 0 and 800 is still level 1.
        assertEquals(0, LuxSectionUtil.mapToLevel(400));
        assertEquals(1, LuxSectionUtil.mapToLevel(401));
        assertEquals(1, LuxSectionUtil.mapToLevel(800));
        assertEquals(2, LuxSectionUtil.mapToLevel(801));
    }
}
