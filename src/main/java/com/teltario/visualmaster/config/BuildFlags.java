/*
 * Gives a debug flag that is true only on userdebug builds.
 */
package com.teltario.visualmaster.config;

import android.os.Build;

public final class BuildFlags {
    public static final boolean DEBUG = Build.TYPE.equals("userdebug");
}
