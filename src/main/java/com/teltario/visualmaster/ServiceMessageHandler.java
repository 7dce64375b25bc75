/*
 * Handles messages sent to the service's bound Messenger. Message 6000 reports the foreground
 * app's package and class, which are applied to the service's FocusState.
 */
package com.teltario.visualmaster;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.teltario.visualmaster.config.BuildFlags;

final class ServiceMessageHandler extends Handler {
    private MonitorForegroundService service;

    ServiceMessageHandler(MonitorForegroundService service) {
        this.service = service;
    }

    @Override
    public final void handleMessage(Message msg) {
        switch (msg.what) {
            case 6000:
                // Ignored for non-system users, matching the service's own check.
                if (!FocusState.isNotSystemUser(service.mContext)) {
                    Bundle msgData = msg.getData();
                    // Missing keys become empty strings rather than null.
                    String pkgName = msgData.getString("PKGNAME", "");
                    String clsName = msgData.getString("CLSNAME", "");

                    if (BuildFlags.DEBUG) Log.d("FOCUS_FOREGROUND_MONITOR", "pkgName: " + pkgName + " className: " + clsName);
                    service.applyForegroundApp(pkgName, clsName);
                }
                break;
            default:
                super.handleMessage(msg);
                break;
        }
    }
}
