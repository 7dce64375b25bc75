/*
 * Forwards gallery photo-wall broadcasts to the monitoring service, which registers this receiver
 * only for that action and then sets photo mode and the ISO section.
 */
package com.teltario.visualmaster;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class PhotoWallReceiver extends BroadcastReceiver {
    private MonitorForegroundService service;

    public PhotoWallReceiver(MonitorForegroundService service) {
        this.service = service;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if ("asus.gallery.intent.action.PHOTO_WALL".equals(action)) {
            service.handlePhotoWallIntent(intent);
        }
    }
}
