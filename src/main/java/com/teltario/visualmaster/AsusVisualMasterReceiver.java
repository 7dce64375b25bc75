/*
 * Starts the app's services in response to system broadcasts, acting only when the current user is
 * the system user. Boot completion and replacement of this app's own package both start
 * MonitorForegroundService, with boot adding a flag that selects its boot branch. A newly added
 * package is handed to UpdateCategoryDBService so its category can be looked up.
 */
package com.teltario.visualmaster;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.teltario.visualmaster.config.BuildFlags;

public class AsusVisualMasterReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();

        if (BuildFlags.DEBUG) Log.d("VisualMasterReceiver", action);

        if (!FocusState.isNotSystemUser(context)) {
            if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
                Intent i = new Intent();
                i.setClassName(context.getPackageName(), "com.teltario.visualmaster.MonitorForegroundService");
                // The service reads this flag to take its boot branch instead of restoring stored
                // state.
                i.putExtra("boot_complete", true);
                context.startService(i);
            } else if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
                String pkgName = intent.getData().getSchemeSpecificPart();
                if (BuildFlags.DEBUG) Log.d("VisualMasterReceiver", pkgName);
                Intent i = new Intent();
                i.setClassName(context.getPackageName(), "com.teltario.visualmaster.UpdateCategoryDBService");
                i.putExtra("extra_action", 1);
                i.putExtra("extra_package_name", pkgName);
                context.startService(i);
            } else if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
                Intent i = new Intent();
                i.setClassName(context.getPackageName(), "com.teltario.visualmaster.MonitorForegroundService");
                context.startService(i);
            }
        }
    }
}
