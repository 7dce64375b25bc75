/*
 * Provides the preloaded category database, copied from the app's assets into the database
 * directory and replaced when the bundled version changes. The constructor reads the bundled
 * version from a resource, passes it to SQLiteOpenHelper and calls initialize. initialize deletes
 * the file if the version stored in default shared preferences differs, or if a probe query on
 * categoryIDMap throws, and then copies the asset when no file is left. The helper callbacks only
 * log, so the tables and rows come solely from the asset.
 */
package com.teltario.visualmaster.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.preference.PreferenceManager;
import android.util.Log;

import com.teltario.visualmaster.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class PreloadDatabaseHelper extends SQLiteOpenHelper {
    private final Context mContext;
    /**
     * Static, so the value set by the latest constructor is the one createDatabase records.
     */
    private static int preloadDbVersion;

    public PreloadDatabaseHelper(Context context) {
        // The assignment inside the argument stores the resource value and passes it as the helper
        // version in one step, since nothing can run before super().
        super(context, "preload_category.db", null,
                preloadDbVersion = context.getResources().getInteger(R.integer.preload_category_db_version));

        mContext = context;

        Log.d("VisualMasterDBHelper", "[Ctor] called");
        // Runs in the constructor, so the file is checked or replaced before any caller opens the
        // database.
        initialize();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        //do nothing
        Log.v("VisualMasterDBHelper", "[onCreate] do nothing");
    }

    /**
     * Called when the file's stored version differs from the resource version; doing nothing keeps
     * the copied rows, and the helper then stores the new version.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        //do nothing
        Log.v("VisualMasterDBHelper", "[onUpgrade] do nothing");
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        //do nothing
        Log.v("VisualMasterDBHelper", "[onDowngrade] do nothing");
    }

    private void initialize() {
        Log.v("VisualMasterDBHelper", "[initialize] called");

        // check whether app database exists and its version
        if (databaseExists()) {
            // An unset key reads as 1: with resource version 2 and no key, the file is deleted and
            // copied again.
            int oldPreloadDbVersion = PreferenceManager.getDefaultSharedPreferences(mContext).getInt("installed_db_version", 1);

            if (preloadDbVersion != oldPreloadDbVersion) {
                Log.v("VisualMasterDBHelper", "[initialize] remove old database");

                if (!mContext.getDatabasePath("preload_category.db").delete()) {
                    Log.e("VisualMasterDBHelper", "[initialize] fail to update database");
                }
            }
            else {
                // check database damaged or not
                Log.v("VisualMasterDBHelper", "[initialize] check database damaged or not");

                SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
                builder.setTables("categoryIDMap");
                SQLiteDatabase db = getReadableDatabase();

                Cursor c = null;
                try {
                    // A probe: an empty result is fine, and only an exception, such as a missing
                    // table, marks the file as damaged.
                    c = builder.query(
                            db,
                            null,
                            "packageName = ?",
                            new String[] {
                                    "com.sampledev.sweettrip"
                            },
                            null,
                            null,
                            null);
                } catch (Exception ex) {
                    Log.v("VisualMasterDBHelper", "[initialize] remove damaged database");

                    // Closed before deleting, so the open handle no longer points at the removed
                    // file.
                    db.close();

                    if (!mContext.getDatabasePath("preload_category.db").delete()) {
                        Log.e("VisualMasterDBHelper", "[initialize] fail to update database");
                    }
                } finally {
                    if (c != null) c.close();
                }
            }
        }

        // Checked again after any deletion, so this covers both a first install and a replacement;
        // if a delete failed, the old file stays and no copy is made.
        if (!databaseExists()) {
            //app database doesn't exist, copy database from assets
            createDatabase();
        }
    }

    private boolean databaseExists() {
        return mContext.getDatabasePath("preload_category.db").exists();
    }

    /**
     * The version is recorded only after every byte has been written and flushed. On an I/O error
     * it is not recorded and the partly written file is deleted.
     */
    private void createDatabase() {
        Log.v("VisualMasterDBHelper", "[createDatabase] called");

        // make sure database directory exists
        File fileDbDirPath = mContext.getDatabasePath("preload_category.db").getParentFile();
        String strDbPath = mContext.getDatabasePath("preload_category.db").toString();

        if (!fileDbDirPath.exists()) {
            // Returning here leaves no file and no stored version, so the next construction tries
            // again.
            if (!fileDbDirPath.mkdirs()) {
                Log.e("VisualMasterDBHelper", "[createDatabase] fail to create database directory");
                return;
            }
        }

        // open assets database and copy to the new created database
        InputStream is = null;
        OutputStream os = null;
        try {
            is = mContext.getAssets().open("preload_category.db");
            // FileOutputStream truncates any file already at this path.
            os = new FileOutputStream(strDbPath);

            byte[] buffer = new byte[1024];

            int len = 0;
            // read returns -1 at end of stream; each chunk of up to 1024 bytes is written as read.
            while ((len = is.read(buffer)) > 0) {
                os.write(buffer, 0, len);
            }
            os.flush();

            // update preference
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
            editor.putInt("installed_db_version", preloadDbVersion);
            // apply updates the in-memory value at once and writes to disk in the background.
            editor.apply();

        } catch (IOException ex) {
            Log.e("VisualMasterDBHelper", "[createDatabase] fail to copy database");
            mContext.getDatabasePath("preload_category.db").delete();
            ex.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            if (os != null) {
                try {
                    os.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }
}
