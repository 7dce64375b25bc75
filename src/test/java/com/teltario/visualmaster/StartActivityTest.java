/*
 * Launches StartActivity through setup, the way the launcher does, and checks three things: it
 * finishes at once, a FrameLayout is its content, and it asks to start MonitorForegroundService.
 */
package com.teltario.visualmaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Also the README's start command: the launch as the launcher does it, then the service it asks for. */
@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    @Test
    public void launchStartsMonitorServiceAndFinishes() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.teltario.visualmaster", StartActivity.class.getName());
        StartActivity activity = Robolectric.buildActivity(StartActivity.class, launch).setup().get();

        assertTrue(activity.isFinishing());
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof FrameLayout);

        Intent service = shadowOf(activity).getNextStartedService();
        assertEquals(MonitorForegroundService.class.getName(), service.getComponent().getClassName());
        // The service is built from that same intent, which shows the intent alone is enough to
        // start it. With no mode saved in the fresh preferences, the service logs
        // PreVisualMode:-1.
        assertNotNull(Robolectric.buildService(MonitorForegroundService.class, service).create().startCommand(0, 1).get());
        assertTrue(ShadowLog.getLogsForTag("FOCUS_FOREGROUND_MONITOR").stream()
                .anyMatch(log -> log.msg.equals("MonitorService restart, PreVisualMode:-1")));
    }
}
