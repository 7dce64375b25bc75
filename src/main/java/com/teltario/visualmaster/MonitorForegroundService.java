/*
 * Long-running service that keeps a shared FocusState of foreground app, visual mode, lux section,
 * photo ISO section and MEMC level, and turns changes to it into display commands. Receivers, the
 * light-sensor listener, the settings observer and the bound message handler each change
 * FocusState under lock, clearing its handled flag first. propertyChange then persists the value,
 * derives visual modes from the white list or the category database, and sends one command before
 * setting handled again. Commands run only while the screen is on, and onScreenOn re-sends the
 * current state.
 */
package com.teltario.visualmaster;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Messenger;
import android.provider.Settings;
import android.util.Log;

import com.teltario.visualmaster.config.BuildFlags;
import com.teltario.visualmaster.lux.LuxSectionUtil;
import com.teltario.visualmaster.preference.SharedPreferenceStore;
import com.teltario.visualmaster.preference.PreferenceStore;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;

public class MonitorForegroundService extends Service implements PropertyChangeListener {

    /**
     * Only gates a one-time debug log in onStartCommand.
     */
    private boolean started = false;
    /**
     * Set from the start intent, true only for the boot-time start, and cleared once the boot
     * branch has run.
     */
    private boolean bootComplete = false;
    /**
     * Tracks sensor registration, so repeated enables such as on every screen-on register the
     * listener only once.
     */
    private boolean lightListening = false;
    /**
     * Serializes FocusState updates from the sensor listener, receivers, observer and message
     * handler, each of which clears handled and sets a value as one step.
     */
    Object lock = new Object();

    private SensorManager sensorManager;
    private Sensor lightSensor;
    private SensorEventListener lightListener = new LightSensorListener(this);

    private PreferenceStore modeStore;
    /**
     * Package-private so the sensor listener can read and update it directly.
     */
    FocusState focusState;

    Context mContext;

    /**
     * Maps a package or class name to a visual mode stored as text and parsed with
     * Integer.parseInt. It is consulted before the category database.
     */
    private HashMap<String, String> appWhiteList;

    /**
     * Binding clients get this messenger's binder, so their messages reach ServiceMessageHandler.
     */
    private Messenger messenger = new Messenger(new ServiceMessageHandler(this));
    private PhotoWallReceiver photoWallReceiver;
    private ScreenStateReceiver screenStateReceiver;
    private PqMemcObserver pqObserver;

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = getApplicationContext();

        // Initialize Light Sensor
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);

        // Setup App White List
        appWhiteList = FocusState.loadWhiteList(mContext, R.xml.app_white_list);

        // Load preference
        modeStore = new SharedPreferenceStore(mContext);

        focusState = new FocusState();
        // Every FocusState property change is routed back through propertyChange, including
        // changes made from inside propertyChange itself.
        focusState.addPropertyChangeListener(this);

        if (BuildFlags.DEBUG) Log.d("FOCUS_FOREGROUND_MONITOR", "MonitorForegroungService onCreate");
    }

    @Override
    public int onStartCommand(Intent i, int flags, int startId) {
        // Other users get no monitoring: the service stops and asks not to be restarted.
        if (FocusState.isNotSystemUser(mContext)) {
            stopSelf();
        } else {
            // The null checks stop repeated start commands from registering the same receiver or
            // observer twice.
            if (photoWallReceiver == null) {
                photoWallReceiver = new PhotoWallReceiver(this);
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction("asus.gallery.intent.action.PHOTO_WALL");
                registerReceiver(photoWallReceiver, intentFilter);
            }
            setLightSensorEnabled(true);
            if (screenStateReceiver == null) {
                screenStateReceiver = new ScreenStateReceiver(this);
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(Intent.ACTION_SCREEN_ON);
                intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
                intentFilter.addAction("asus.intent.action.PROXIMITY_SCREEN_OFF");
                intentFilter.addAction("asus.intent.action.PROXIMITY_SCREEN_ON");
                registerReceiver(screenStateReceiver, intentFilter);
            }
            if (pqObserver == null) {
                // The MEMC observer exists only on devices with this feature. Later code uses its
                // presence as the feature test.
                if (getPackageManager().hasSystemFeature("asus.hardware.display.pq_chip.memc")) {
                    pqObserver = new PqMemcObserver(this, new Handler());
                    getContentResolver()
                            .registerContentObserver(
                                    Settings.System.getUriFor("asus_visualmaster_pq_chip_memc_level"), false, pqObserver);
                }
            }

            // A sticky restart delivers a null intent, which leaves bootComplete at its current
            // value, false after any earlier boot run.
            if (i != null) {
                bootComplete = i.getBooleanExtra("boot_complete", false);
            }

            // The settings write is deferred until the lock is released. It notifies pqObserver,
            // which reads the value back and applies it through applyMemcLevel.
            boolean do_memc_reset = false;
            synchronized (lock) {
                String pkgName = this.getPackageName();
                String clsName = this.getClass().getName();
                int memcLevel = Settings.System.getInt(this.getContentResolver(), "asus_visualmaster_pq_chip_memc_level", -1);
                if (bootComplete) {
                    // Apply the stored MEMC level, or reset it when none is set
                    if (getPackageManager().hasSystemFeature("asus.hardware.display.pq_chip.memc")) {
                        // -1 is the default passed to getInt, so it means the setting is absent.
                        if (memcLevel == -1) {
                            do_memc_reset = true;
                        } else {
                            focusState.setHandled(false);
                            focusState.setMemcLevel(memcLevel);
                        }
                    }
                    focusState.setHandled(false);
                    // Any package_name event this raises is unhandled, so propertyChange picks a
                    // visual mode for this app and sends it.
                    focusState.setForegroundApp(clsName, pkgName);
                    bootComplete = false;
                } else {
                    // On any non-boot start, the last stored visual mode, lux section and MEMC
                    // level are restored, each defaulting when the store returns a negative value.
                    int pre_visual_mode = modeStore.getCurrentVisualMode(-1);
                    int pre_lux_section = modeStore.getCurrentLuxSection(-1);
                    int pre_memc_level = modeStore.getCurrentMemcLevel(-1);
                    Log.w("FOCUS_FOREGROUND_MONITOR", "MonitorService restart, PreVisualMode:" + pre_visual_mode);
                    Log.w("FOCUS_FOREGROUND_MONITOR", "MonitorService restart, PreLuxSection:" + pre_lux_section);
                    Log.w("FOCUS_FOREGROUND_MONITOR", "MonitorService restart, PreMemcLevel:" + pre_memc_level);
                    // With handled set, restoring the visual mode and lux section only updates and
                    // persists state, and no command is sent for them.
                    focusState.setHandled(true);
                    focusState.setVisualMode((pre_visual_mode < 0) ? 0 : pre_visual_mode);
                    focusState.setLuxSection(pre_lux_section < 0 ? 0 : pre_lux_section);
                    if (pqObserver != null) {
                        // The MEMC level is restored unhandled so that it is sent, defaulting to
                        // 2. The visual mode is sent on the next unhandled change or screen-on.
                        focusState.setHandled(false);
                        focusState.setMemcLevel((pre_memc_level < 0) ? 2 : pre_memc_level);
                    }
                }
            }

            // Write the default MEMC level when none was set
            if (do_memc_reset) {
                Settings.System.putInt(this.getContentResolver(), "asus_visualmaster_pq_chip_memc_level", 2);
            }

            if(!started) {
                if (BuildFlags.DEBUG) Log.d("FOCUS_FOREGROUND_MONITOR", "MonitorForegroungService onStart");
                started = true;
            }
            // Sticky: if the process dies, the service is restarted with a null intent and takes
            // the restore branch above.
            return START_STICKY;
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (photoWallReceiver != null) {
          unregisterReceiver(photoWallReceiver);
          photoWallReceiver = null;
        }
        if (screenStateReceiver != null) {
            unregisterReceiver(screenStateReceiver);
            screenStateReceiver = null;
        }
        if (focusState != null) {
            // From here on the service no longer reacts to FocusState changes.
            focusState.removePropertyChangeListener(this);
            focusState = null;
        }
        setLightSensorEnabled(false);
        if (pqObserver != null) {
            getContentResolver().unregisterContentObserver(pqObserver);
        }
        if (BuildFlags.DEBUG) Log.d("FOCUS_FOREGROUND_MONITOR", "MonitorForegroungService onDestroy");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    /**
     * Enabling without a light sensor only logs. Disabling always unregisters and clears the flag.
     */
    void setLightSensorEnabled(boolean enabled) {
        if (enabled) {
            if (lightSensor == null) {
                Log.e("FOCUS_FOREGROUND_MONITOR", "No Light Sensor!");
            } else {
                if (!lightListening) {
                    sensorManager.registerListener(
                            lightListener, lightSensor, SensorManager.SENSOR_DELAY_NORMAL);
                    lightListening = true;
                }
            }
        } else {
            sensorManager.unregisterListener(lightListener);
            lightListening = false;
        }
    }

    public final void handlePhotoWallIntent(Intent intent) {
        synchronized (lock) {
            // A single photo with a non-negative ISO is mapped to a level through
            // LuxSectionUtil.mapToLevel, and a negative ISO passes through unchanged. Anything
            // else becomes -99, which sendVisualModeCommand treats as no ISO section.
            boolean single = intent.getBooleanExtra("SINGLE", false);
            int iso = intent.getIntExtra("ISO", -1);
            if (single) {
                if (iso >= 0) iso = LuxSectionUtil.mapToLevel(iso);
            } else {
                iso = -99;
            }
            // Photo mode is set before the ISO section because the visual_mode handler resets the
            // ISO section to -99. The unhandled ISO change that follows then sends a command
            // carrying mode 1 and the new section.
            focusState.setVisualMode(1);
            focusState.setHandled(false);
            focusState.setIsoSection(iso);
        }
    }

    /**
     * Called by PqMemcObserver; clearing handled lets the memc_level event send a MEMC command.
     */
    public final void applyMemcLevel(int level) {
        synchronized (lock) {
            focusState.setHandled(false);
            focusState.setMemcLevel(level);
        }
    }

    /**
     * Called by ServiceMessageHandler for each foreground-app message.
     */
    public final void applyForegroundApp(String pkgName, String clsName) {
        synchronized (lock) {
            focusState.setHandled(false);
            focusState.setForegroundApp(clsName, pkgName);
        }
    }

    /**
     * Commands that were skipped while the screen was off are re-sent here from the current state.
     */
    public final void onScreenOn() {
        synchronized (lock) {
            Log.d("FOCUS_FOREGROUND_MONITOR", "Do screen on command");
            sendVisualModeCommand();
            if (pqObserver != null) {
                Log.d("FOCUS_FOREGROUND_MONITOR", "Do screen on memc command");
                sendMemcCommand();
            }
        }
    }

    @Override
    public void propertyChange(PropertyChangeEvent event) {
        // special_case resolves a mode in this order: the white-listed new value, then the
        // com.google.android.apps.photos prefix giving mode 1, then the current package through
        // the white list or the category database.
        if ("special_case".equals(event.getPropertyName())) {
            String pkg_name = (String)event.getNewValue();
            int visualMode;

            if (appWhiteList.containsKey(pkg_name)) {
                visualMode = Integer.parseInt(appWhiteList.get(pkg_name));
                focusState.setVisualMode(visualMode);
            } else {
                // special case
                if (pkg_name.startsWith("com.google.android.apps.photos")) {
                    visualMode = 1;
                } else {
                    if (appWhiteList.containsKey(focusState.getPackageName())) {
                        visualMode = Integer.parseInt(appWhiteList.get(focusState.getPackageName()));
                    } else {
                        visualMode = FocusState.queryVisualMode(mContext, focusState.getPackageName());
                    }
                }
                focusState.setVisualMode(visualMode);
            }
        } else if ("class_name".equals(event.getPropertyName())) {
            String class_name = (String)event.getNewValue();
            int visualMode;

            // A class name sets a mode only when it is white-listed or under the photos prefix.
            // Otherwise the mode is left to the package-name path.
            if (appWhiteList.containsKey(class_name)) {
                visualMode = Integer.parseInt(appWhiteList.get(class_name));
                focusState.setVisualMode(visualMode);
            } else {
                if (class_name.startsWith("com.google.android.apps.photos")) {
                    visualMode = 1;
                    focusState.setVisualMode(visualMode);
                }
            }
        } else if ("package_name".equals(event.getPropertyName())) {
            String pkg_name = (String)event.getNewValue();
            // Only an unhandled foreground change picks a mode, so restores and other handled
            // updates keep the current mode.
            if (!focusState.isHandled()) {
                int visualMode;

                if (appWhiteList.containsKey(pkg_name)) {
                    visualMode = Integer.parseInt(appWhiteList.get(pkg_name));
                } else {
                    visualMode = FocusState.queryVisualMode(mContext, pkg_name);
                }
                focusState.setVisualMode(visualMode);
            }
        } else if ("visual_mode".equals(event.getPropertyName())) {
            int mode = Integer.parseInt(String.valueOf(event.getNewValue()));
            // The name is used only in the log, and modes outside 0 to 5 log an empty name.
            String m = "";
            switch (mode) {
                case 0:
                    m = "Normal Mode";
                    break;
                case 1:
                    m = "Photo Mode";
                    break;
                case 2:
                    m = "Video Mode";
                    break;
                case 3:
                    m = "Game Mode";
                    break;
                case 4:
                    m = "Camera Mode";
                    break;
                case 5:
                    m = "Social Mode";
                    break;
            }

            modeStore.setCurrentVisualMode(mode);

            // Reset ISO section
            focusState.setIsoSection(-99);

            // If resetting the ISO section raised its own unhandled event, that event has already
            // sent the command and set handled, so nothing is sent twice.
            if (!focusState.isHandled()) {
                Log.d("FOCUS_FOREGROUND_MONITOR", "Show Visual Mode:" + m);
                sendVisualModeCommand();
                focusState.setHandled(true);
            }
        } else if ("lux_section".equals(event.getPropertyName())) {
            int section = Integer.parseInt(String.valueOf(event.getNewValue()));

            // Persisted even when handled, so a restart restores the latest section.
            modeStore.setCurrentLuxSection(section);

            if (!focusState.isHandled()) {
                sendVisualModeCommand();
                focusState.setHandled(true);
            }
        } else if ("iso_section".equals(event.getPropertyName())) {
            // The ISO section reaches the command because sendVisualModeCommand reads it from
            // FocusState.
            if (!focusState.isHandled()) {
                sendVisualModeCommand();
                focusState.setHandled(true);
            }
        } else if ("memc_level".equals(event.getPropertyName())) {
            int memcLevel = Integer.parseInt(String.valueOf(event.getNewValue()));

            // Stored as given, including any cinema hundreds digit that sendMemcCommand splits
            // off.
            modeStore.setCurrentMemcLevel(memcLevel);
            Log.d("FOCUS_FOREGROUND_MONITOR", "MEMC Value:" + focusState.getMemcLevel());

            if (!focusState.isHandled()) {
                sendMemcCommand();
                focusState.setHandled(true);
            }
        }
    }

    private void sendVisualModeCommand() {
        if (VisualMasterCommand.isCommandInstalled()) {
            try {
                // Example: mode 1, lux section 2 and ISO section 3 give "-m 1 -lxs 2 -is 3". With
                // ISO -99 the -is part is left out.
                String cmd = "-m " + focusState.getVisualMode() + " -lxs "+ focusState.getLuxSection();
                if (focusState.getIsoSection() != -99) {
                    cmd += " -is " + focusState.getIsoSection();
                }
                // While the screen is off the command is dropped, yet callers still mark it
                // handled; onScreenOn re-sends it.
                if (FocusState.isScreenOn(mContext)) {
                    VisualMasterCommand.runCommand(0, cmd);
                } else {
                    Log.d("FOCUS_FOREGROUND_MONITOR", "Do command later when screen off");
                }
            } catch (Exception e) {
                Log.w("FOCUS_FOREGROUND_MONITOR", "run command error!" + e);
            }

        } else {
            Log.d("FOCUS_FOREGROUND_MONITOR", VisualMasterCommand.commands[0] + " not exist!");
        }
    }

    private void sendMemcCommand() {
        if (VisualMasterCommand.isCommandInstalled()) {
            try {
                // The hundreds digit is the cinema flag: 102 gives -memc 2 -cinema 1, and 2 gives
                // -memc 2 -cinema 0.
                boolean cinema_mode = focusState.getMemcLevel() / 100 == 1;
                int memcLevel = focusState.getMemcLevel() % 100;

                String cmd = "-m 6 -memc " + memcLevel + " -cinema " + (cinema_mode ? "1" : "0");
                if (FocusState.isScreenOn(mContext)) {
                    VisualMasterCommand.runCommand(0, cmd);
                } else {
                    Log.d("FOCUS_FOREGROUND_MONITOR", "Do MEMC command later when screen off");
                }
            } catch (Exception e) {
                Log.w("FOCUS_FOREGROUND_MONITOR", "run command error!" + e);
            }

        } else {
            Log.d("FOCUS_FOREGROUND_MONITOR", VisualMasterCommand.commands[0] + " not exist!");
        }
    }
}
