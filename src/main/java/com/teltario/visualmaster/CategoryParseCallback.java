/*
 * Receives the result bundles of a category parse, one per package.
 */
package com.teltario.visualmaster;

import android.os.Bundle;

import java.util.ArrayList;

public interface CategoryParseCallback {
    void onTaskCompleted(ArrayList<Bundle> resultsList);
}
