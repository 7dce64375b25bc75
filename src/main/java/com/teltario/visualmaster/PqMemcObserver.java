/*
 * Watches the MEMC-level system setting and passes each new value to the service's applyMemcLevel,
 * which sends it as a MEMC command.
 */
package com.teltario.visualmaster;

import android.database.ContentObserver;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

final class PqMemcObserver extends ContentObserver {

    private MonitorForegroundService service;

    public PqMemcObserver(MonitorForegroundService service, Handler handler) {
        super(handler);
        this.service = service;
    }

    @Override
    public final void onChange(boolean selfChange) {
        Log.d("FOCUS_FOREGROUND_MONITOR", "PictureQualityChipMemcObserver onChange");
        // An absent setting reads as 2, the same default the service writes at boot.
        int memcLevel = Settings.System.getInt(service.getContentResolver(), "asus_visualmaster_pq_chip_memc_level", 2);
        service.applyMemcLevel(memcLevel);
    }
}
