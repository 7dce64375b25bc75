/*
 * Keeps the category database current for newly installed packages. A start command with action 1
 * looks the package up. If it has no category id and isChinaBuild is false, a CategoryParseTask
 * fetches the store category. onTaskCompleted then stores the package's category id together with
 * the visual mode derived from it. The service cannot be bound and is not restarted if killed.
 */
package com.teltario.visualmaster;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;

public class UpdateCategoryDBService extends Service implements CategoryParseCallback {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int action;
        if (intent == null) {
            android.util.Log.e("UpdateDBService", "[onStartCommand] receive null intent");
            // A null intent maps to action 0, which the switch ignores.
            action = 0;
        } else {
            action = intent.getIntExtra("extra_action", 0);
            android.util.Log.v("UpdateDBService", "[onStartCommand] action: " + action);
        }

        switch (action) {
        case 1:
            // Action 1 carries the package name set by the package-added receiver.
            queryOrParsePkgName(intent.getStringExtra("extra_package_name"));
            break;
        }

        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void queryOrParsePkgName(String name) {
        android.util.Log.v("UpdateDBService", "[queryOrParsePkgName] name: " + name);
        String catId = FocusState.queryCategoryId(this, name);
        // Only packages without a stored category id are fetched, so adding a known package again
        // costs no network request.
        if (catId == null) {
            if (!FocusState.isChinaBuild()) {
                CategoryParseTask task = new CategoryParseTask(this);
                // The task runs in the background and calls onTaskCompleted on the main thread
                // with one bundle per package.
                task.execute(name);
            } else {
                android.util.Log.v("UpdateDBService", "[queryOrParsePkgName][CN] Don't update");
            }
        } else {
            android.util.Log.v(
                    "UpdateDBService",
                    "[queryOrParsePkgName] It has existed name: " + name + " catId: " + catId + " visualMode: "
                            + FocusState.queryVisualMode(this, name));
        }
    }

    @Override
    public final void onTaskCompleted(ArrayList<Bundle> resultsList) {
        for (Bundle data : resultsList) {
            String pkgName = data.getString("package_name");
            if (data.getBoolean("is_successful")) {
                String catId = data.getString("category_id");
                String trans = data.getString("translation");
                String langId = data.getString("language_id");
                // The mapped id is only logged; the stored visual mode comes from the raw category
                // id.
                String mappedCatId = FocusState.queryMappedCategoryId(this, catId);
                int visualMode = FocusState.queryCategoryVisualMode(this, catId);
                android.util.Log.d("UpdateDBService",
                        "[onTaskCompleted] "
                                + String.format(
                                        "pkgName: %s -> mappedCatId:%s,trans:%s,langId:%s,visualMode:%s",
                                        pkgName, mappedCatId, trans, langId, String.valueOf(visualMode)));
                android.util.Log.v("UpdateDBService", "[queryPkgName] add entry, name: " + pkgName + " catId: " + catId);
                // Only successful parses are inserted. A failure stores nothing, so the package is
                // tried again the next time it is added.
                boolean bSuccess = FocusState.insertCategory(this, pkgName, catId, visualMode);
                android.util.Log.v("UpdateDBService", "[addCategoryID] bSuccess: " + bSuccess);
            } else {
                android.util.Log.d("UpdateDBService", "[onTaskCompleted] "
                        + String.format("pkgName: %s -> parse fail!", pkgName));
            }
        }
    }
}
