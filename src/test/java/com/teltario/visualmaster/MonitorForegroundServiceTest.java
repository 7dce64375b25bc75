/*
 * Drives MonitorForegroundService under Robolectric through start commands, Messenger messages,
 * broadcasts, light-sensor events and a settings change. It then checks FocusState, the values
 * saved in SharedPreferenceStore, the MEMC system setting, the log and the sensor listeners. Each
 * test builds a new service after setUp has given the shadow sensor manager a light sensor and
 * declared the pq-chip MEMC feature. Work that the service posts runs only when a test idles the
 * main looper.
 */
package com.teltario.visualmaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.UserManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.teltario.visualmaster.preference.SharedPreferenceStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class MonitorForegroundServiceTest {
    private static final String MEMC = "asus_visualmaster_pq_chip_memc_level";

    private Application app;
    private Sensor light;
    private ShadowSensorManager sensors;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
        sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        sensors.addSensor(light);
        shadowOf(app.getPackageManager()).setSystemFeature("asus.hardware.display.pq_chip.memc", true);
    }

    private MonitorForegroundService start(Intent intent) {
        // Runs onCreate and one onStartCommand with flags 0 and start id 1, and returns the
        // service so tests can read its focusState.
        return Robolectric.buildService(MonitorForegroundService.class, intent).create().startCommand(0, 1).get();
    }

    private void showApp(MonitorForegroundService service, String pkg, String cls) throws Exception {
        // Builds the message that the service's Messenger handles: what 6000, with PKGNAME and
        // CLSNAME in its data; a null pkg leaves the bundle empty. Sending through the binder from
        // onBind only queues the message, so the looper is idled before the caller asserts.
        Message msg = Message.obtain(null, 6000);
        Bundle data = new Bundle();
        if (pkg != null) {
            data.putString("PKGNAME", pkg);
            data.putString("CLSNAME", cls);
        }
        msg.setData(data);
        new Messenger(service.onBind(new Intent())).send(msg);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startRestoresSavedStateAndAppliesOwnPackageAfterBoot() {
        // The mode and lux section are saved before the service starts, so the second start
        // command can be seen restoring them.
        SharedPreferenceStore prefs = new SharedPreferenceStore(app);
        prefs.setCurrentVisualMode(3);
        prefs.setCurrentLuxSection(2);

        ServiceController<MonitorForegroundService> controller = Robolectric.buildService(MonitorForegroundService.class,
                new Intent().putExtra("boot_complete", true)).create().startCommand(0, 1);
        MonitorForegroundService service = controller.get();
        assertEquals("com.teltario.visualmaster", service.focusState.getPackageName());
        assertEquals(2, Settings.System.getInt(app.getContentResolver(), MEMC, -1));
        assertTrue(sensors.hasListener(sensors.getListeners().get(0), light));

        // A second command with start id 2 and no extra restores mode 3 and lux section 2 from the
        // preferences. Its MEMC level 2 matches the value that the boot start wrote to the
        // setting, and that level is also saved to the preferences.
        controller.withIntent(new Intent()).startCommand(0, 2);
        assertEquals(3, service.focusState.getVisualMode());
        assertEquals(2, service.focusState.getLuxSection());
        assertEquals(2, service.focusState.getMemcLevel());
        assertEquals(2, prefs.getCurrentMemcLevel(-1));
    }

    @Test
    public void startForOtherUserStopsItself() {
        // This makes the shadow UserManager report a non-system user, which is the check in
        // FocusState.isNotSystemUser; isStoppedBySelf then shows that the service called stopSelf.
        shadowOf((UserManager) app.getSystemService(Context.USER_SERVICE)).setIsSystemUser(false);

        assertTrue(shadowOf(start(new Intent())).isStoppedBySelf());
    }

    @Test
    public void appInFrontPicksVisualMode() throws Exception {
        MonitorForegroundService service = start(new Intent());

        showApp(service, "com.android.gallery3d", "com.android.gallery3d.app.GalleryActivity");
        assertEquals(1, service.focusState.getVisualMode());
        assertEquals(1, new SharedPreferenceStore(app).getCurrentVisualMode(-1));
        assertTrue(ShadowLog.getLogsForTag("FOCUS_FOREGROUND_MONITOR").stream()
                .anyMatch(log -> log.msg.equals("Show Visual Mode:Photo Mode")));

        showApp(service, "com.android.camera2", "com.android.camera.CameraActivity");
        assertEquals(4, service.focusState.getVisualMode());
        showApp(service, "com.google.android.apps.photos", "com.google.android.apps.photos.home.HomeActivity");
        assertEquals(1, service.focusState.getVisualMode());
        // Another activity of the same package: the database decides again.
        showApp(service, "com.google.android.apps.photos", "com.example.Editor");
        // Here setForegroundApp fired special_case rather than package_name, and this class gets
        // mode 0 where the home activity got 1.
        assertEquals(0, service.focusState.getVisualMode());

        // A message without names changes nothing that breaks the next one; the database gives Video mode.
        showApp(service, null, null);
        showApp(service, "com.netflix.mediaclient", "com.netflix.Home");
        assertEquals(2, service.focusState.getVisualMode());
    }

    @Test
    public void lightSensorSetsLuxSectionUnlessInCall() {
        MonitorForegroundService service = start(new Intent());

        // The shadow manager calls the listeners directly, so the 12000 lux reading is handled and
        // saved before the assert without idling the looper.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(light, new float[] {12000f}).build());
        assertEquals(2, service.focusState.getLuxSection());
        assertEquals(2, new SharedPreferenceStore(app).getCurrentLuxSection(-1));

        // With a call off hook, a reading of 100 lux, which would otherwise drop the section
        // (adjustSection(4, 100) gives 0), leaves it at 2.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(light, new float[] {100f}).build());
        assertEquals(2, service.focusState.getLuxSection());
    }

    @Test
    public void photoWallSetsPhotoModeWithIsoSection() {
        MonitorForegroundService service = start(new Intent());

        // The photo-wall broadcast with SINGLE true and ISO 600 sets Photo mode (1) and ISO
        // section 1. sendBroadcast only queues delivery, so the looper is idled first.
        app.sendBroadcast(new Intent("asus.gallery.intent.action.PHOTO_WALL").putExtra("SINGLE", true).putExtra("ISO", 600));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, service.focusState.getVisualMode());
        assertEquals(1, service.focusState.getIsoSection());
    }

    @Test
    public void screenOffStopsLightSensorAndScreenOnResends() {
        start(new Intent());

        // The proximity screen-off broadcast removes the light listener. ACTION_SCREEN_ON then
        // registers exactly one listener, not two, and logs the screen-on MEMC command.
        app.sendBroadcast(new Intent("asus.intent.action.PROXIMITY_SCREEN_OFF"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(sensors.getListeners().isEmpty());

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, sensors.getListeners().size());
        assertTrue(ShadowLog.getLogsForTag("FOCUS_FOREGROUND_MONITOR").stream()
                .anyMatch(log -> log.msg.equals("Do screen on memc command")));
    }

    @Test
    public void memcSettingChangeIsSavedAndApplied() {
        MonitorForegroundService service = start(new Intent());

        // The test calls notifyChange on the setting's URI itself so that the service's observer
        // is called. Idling delivers that callback before level 105 is checked in FocusState and
        // in the preferences.
        Settings.System.putInt(app.getContentResolver(), MEMC, 105);
        app.getContentResolver().notifyChange(Settings.System.getUriFor(MEMC), null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(105, service.focusState.getMemcLevel());
        assertEquals(105, new SharedPreferenceStore(app).getCurrentMemcLevel(-1));
    }

    @Test
    public void bootAndUpdateBroadcastsStartService() {
        // Each broadcast reaches the app's receiver, which starts the service once. Boot adds
        // boot_complete true, a package replace adds no extra, and the final null shows that no
        // third start was queued.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent boot = shadowOf(app).getNextStartedService();
        assertEquals(MonitorForegroundService.class.getName(), boot.getComponent().getClassName());
        assertTrue(boot.getBooleanExtra("boot_complete", false));

        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent update = shadowOf(app).getNextStartedService();
        assertEquals(MonitorForegroundService.class.getName(), update.getComponent().getClassName());
        assertFalse(update.hasExtra("boot_complete"));
        assertNull(shadowOf(app).getNextStartedService());
    }
}
