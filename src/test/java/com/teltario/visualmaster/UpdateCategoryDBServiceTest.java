/*
 * Follows an installed package to its category row. The manifest receiver gets PACKAGE_ADDED and
 * starts UpdateCategoryDBService, which looks the package up on the store server and writes the
 * row through the category provider. The test then waits for the service's last log line and reads
 * the row back. The server runs as a separate process for the whole class, started with the
 * running JVM's java command and the keystore named by the store.keystore property.
 */
package com.teltario.visualmaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UpdateCategoryDBServiceTest {
    private static final Uri CATEGORY = Uri.parse("content://com.teltario.visualmaster/category");
    private static Process store;

    @BeforeClass
    public static void startStore() throws Exception {
        // The store stand-in runs as a server of its own, apart from the app's JVM.
        store = new ProcessBuilder(ProcessHandle.current().info().command().get(), "stubs/StoreServer.java",
                System.getProperty("store.keystore"), "changeit").redirectErrorStream(true).start();
        // readLine blocks until the server prints its first line, so no test starts before the
        // server listens. Because errors are merged into that stream, a failed start also unblocks
        // it.
        new BufferedReader(new InputStreamReader(store.getInputStream())).readLine();
    }

    @AfterClass
    public static void stopStore() {
        store.destroy();
    }

    /** Sends PACKAGE_ADDED, runs the service that the receiver starts and waits for the log line that ends it. */
    private String packageAdded(String pkg, String lastLog) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric registers manifest receivers by action alone, so the one that the manifest's filter
        // (with its data scheme) resolves gets the broadcast directly.
        Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg));
        ResolveInfo receiver = app.getPackageManager().queryBroadcastReceivers(added, 0).get(0);
        assertEquals(AsusVisualMasterReceiver.class.getName(), receiver.activityInfo.name);
        new AsusVisualMasterReceiver().onReceive(app, added);
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(UpdateCategoryDBService.class.getName(), intent.getComponent().getClassName());
        assertEquals(1, intent.getIntExtra("extra_action", 0));
        // The loop polls up to 200 times at 50 ms each, about 10 seconds, and idles the main
        // looper on each pass so posted work runs. If the line never comes, the assert fails with
        // lastLog as its message.
        Robolectric.buildService(UpdateCategoryDBService.class, intent).create().startCommand(0, 1);
        for (int i = 0; i < 200 && !logged(lastLog); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(lastLog, logged(lastLog));
        Cursor c = app.getContentResolver().query(CATEGORY, new String[] {"categoryID", "visualMode"},
                "packageName=?", new String[] {pkg}, null);
        // The row reads as "categoryID visualMode", for example "GAME_ACTION 3", or null when the
        // package has no row.
        String row = c.moveToFirst() ? c.getString(0) + " " + c.getInt(1) : null;
        c.close();
        return row;
    }

    private static boolean logged(String text) {
        return ShadowLog.getLogsForTag("UpdateDBService").stream().anyMatch(log -> log.msg.contains(text));
    }

    @Test
    public void packageAddedFetchesCategoryAndInsertsItsMode() throws Exception {
        assertEquals("GAME_ACTION 3", packageAdded("com.example.racer", "pkgName: com.example.racer -> mappedCatId"));

        MonitorForegroundService service = Robolectric.buildService(MonitorForegroundService.class).create().get();
        // The monitor picks mode 3 for the package from the row that was just written.
        service.applyForegroundApp("com.example.racer", "com.example.racer.Main");
        assertEquals(3, service.focusState.getVisualMode());

        // A category that the database doesn't know gets Normal mode.
        assertEquals("PRODUCTIVITY 0", packageAdded("com.example.notes", "pkgName: com.example.notes -> mappedCatId"));
    }

    @Test
    public void packageAddedFetchFailsOrIsSkipped() throws Exception {
        // A package missing from the server's catalog gets a 404 page and no row. A package the
        // preloaded database already holds is skipped and keeps its SOCIAL 5 row.
        assertEquals(null, packageAdded("com.example.unlisted", "pkgName: com.example.unlisted -> parse fail!"));
        assertEquals("SOCIAL 5", packageAdded("com.facebook.katana", "It has existed name: com.facebook.katana"));

        // A product name starting with CN makes FocusState.isChinaBuild true, and the service
        // writes no row.
        ShadowBuild.setProduct("CN_phone");
        assertEquals(null, packageAdded("com.example.racer", "[CN] Don't update"));
    }
}
