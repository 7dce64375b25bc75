/*
 * Follows screen power and proximity broadcasts for the service: any screen-off stops the light
 * sensor, and any screen-on restarts it.
 */
package com.teltario.visualmaster;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.teltario.visualmaster.config.BuildFlags;

public final class ScreenStateReceiver extends BroadcastReceiver {
    private MonitorForegroundService service;

    public ScreenStateReceiver(MonitorForegroundService service) {
        this.service = service;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (BuildFlags.DEBUG) Log.d("FOCUS_FOREGROUND_MONITOR", action);

        if (Intent.ACTION_SCREEN_OFF.equals(action)
                || "asus.intent.action.PROXIMITY_SCREEN_OFF".equals(action)) {
            if (BuildFlags.DEBUG) Log.d("FOCUS_FOREGROUND_MONITOR", "Screen OFF");
            service.setLightSensorEnabled(false);
        } else if (Intent.ACTION_SCREEN_ON.equals(action)
                || "asus.intent.action.PROXIMITY_SCREEN_ON".equals(action)) {
            if (BuildFlags.DEBUG) Log.d("FOCUS_FOREGROUND_MONITOR", "Screen ON");
            // Only a real screen-on re-sends the current commands, and it does so before sensing
            // resumes. A proximity screen-on only resumes light sensing.
            if (Intent.ACTION_SCREEN_ON.equals(action)) service.onScreenOn();
            service.setLightSensorEnabled(true);
        }
    }
}
