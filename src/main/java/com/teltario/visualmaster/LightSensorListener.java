/*
 * Converts ambient-light readings into a lux section stored on the service's shared FocusState.
 * The service's property listener then persists that section and sends the display command.
 */
package com.teltario.visualmaster;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.teltario.visualmaster.lux.LuxSectionUtil;

final class LightSensorListener implements SensorEventListener {
    private MonitorForegroundService service;

    LightSensorListener(MonitorForegroundService service) {
        this.service = service;
    }

    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy) {}

    @Override
    public final void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_LIGHT) {
            int lux = (int) event.values[0];
            int section = LuxSectionUtil.adjustSection(service.focusState.getLuxSection(), lux);
            // In visual mode 0 the section is one lower, floored at 0: an adjusted section of 3
            // becomes 2, and 0 becomes -1 and then 0.
            section = (service.focusState.getVisualMode() == 0 && --section < 0) ? 0 : section;
            if (section != service.focusState.getLuxSection()) {
                synchronized (service.lock) {
                    // Recomputed under the lock because the stored section or mode may have
                    // changed since the unlocked check.
                    section = LuxSectionUtil.adjustSection(service.focusState.getLuxSection(), lux);
                    section = (service.focusState.getVisualMode() == 0 && --section < 0) ? 0 : section;
                    boolean isInCall = ((TelephonyManager) service.mContext.getSystemService(Context.TELEPHONY_SERVICE))
                            .getCallState() != TelephonyManager.CALL_STATE_IDLE;
                    // While a call is active the change is dropped, not deferred.
                    if (!isInCall) {
                        // Clearing handled first makes the resulting lux_section event send a
                        // command.
                        service.focusState.setHandled(false);
                        service.focusState.setLuxSection(section);
                    } else {
                        Log.d("FOCUS_FOREGROUND_MONITOR", "Ignore light sensor change by phone call.");
                    }
                }
            }
        }
    }
}
