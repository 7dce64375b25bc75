/*
 * Exercises the category content provider through the ContentResolver: queries on the category URI
 * and on item URIs, insert with its change notice, getType, the no-op delete and update, and
 * rejected URIs. It also tests PreloadDatabaseHelper, which copies the preloaded database, records
 * its version in the default preferences, and copies it again when that version differs or the
 * table is missing.
 */
package com.teltario.visualmaster.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.preference.PreferenceManager;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CategoryProviderTest {
    private static final Uri CATEGORY = Uri.parse("content://com.teltario.visualmaster/category");

    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();

    /**
     * Joins the packageName of every row with spaces; no rows gives "" after trim.
     */
    private String query(Uri uri) {
        Cursor c = resolver.query(uri, new String[] {"packageName"}, null, null, null);
        StringBuilder rows = new StringBuilder();
        while (c.moveToNext()) rows.append(c.getString(0)).append(' ');
        c.close();
        return rows.toString().trim();
    }

    @Test
    public void queryInsertAndTypeByUri() {
        // The preloaded table holds five rows.
        assertEquals(5, query(CATEGORY).split(" ").length);
        // An item segment may be a numeric row id such as 1 or a categoryID such as VIDEO_PLAYERS;
        // each gives one package here.
        assertEquals("com.sampledev.sweettrip", query(Uri.withAppendedPath(CATEGORY, "1")));
        assertEquals("com.netflix.mediaclient", query(Uri.withAppendedPath(CATEGORY, "VIDEO_PLAYERS")));

        ContentValues row = new ContentValues();
        row.put("packageName", "com.example.clips");
        row.put("categoryID", "VIDEO_PLAYERS");
        row.put("visualMode", 2);
        Uri inserted = resolver.insert(CATEGORY, row);
        // The new row gets id 6, after the five preloaded rows, and insert notifies that item URI.
        assertEquals(Uri.withAppendedPath(CATEGORY, "6"), inserted);
        assertEquals(inserted, shadowOf(resolver).getNotifiedUris().get(0).uri);
        // categoryID/<id> gives one row only.
        assertEquals("com.netflix.mediaclient", query(Uri.withAppendedPath(CATEGORY, "VIDEO_PLAYERS")));

        assertEquals("com.teltario.visualmaster.dir/categoryIDMap", resolver.getType(CATEGORY));
        assertEquals("com.teltario.visualmaster.item/categoryIDMap", resolver.getType(inserted));
        // delete and update accept the item URI but change nothing and return 0.
        assertEquals(0, resolver.delete(inserted, null, null));
        assertEquals(0, resolver.update(inserted, row, null, null));
    }

    @Test
    public void unknownUrisThrow() {
        Uri unknown = Uri.parse("content://com.teltario.visualmaster/other");
        assertThrows(IllegalArgumentException.class, () -> query(unknown));
        assertThrows(IllegalArgumentException.class, () -> resolver.getType(unknown));
        // getType knows item URIs only by numeric id, so category/SOCIAL throws here even though
        // query accepts text segments.
        assertThrows(IllegalArgumentException.class, () -> resolver.getType(Uri.withAppendedPath(CATEGORY, "SOCIAL")));
        assertThrows(UnsupportedOperationException.class,
                () -> resolver.insert(Uri.withAppendedPath(CATEGORY, "1"), new ContentValues()));
    }

    @Test
    public void preloadDatabaseIsCopiedAndReplacedOnVersionChangeOrDamage() {
        File file = context.getDatabasePath("preload_category.db");
        // Building and closing the helper is enough to copy the file and record version 1.
        new PreloadDatabaseHelper(context).close();
        assertTrue(file.exists());
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(context).getInt("installed_db_version", 0));

        // Another recorded version: the changed file is replaced by the asset.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL("DELETE FROM categoryIDMap");
        db.close();
        // The recorded 2 differs from the installed 1, so opening a new helper brings back all 5
        // rows.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("installed_db_version", 2).commit();
        assertEquals(5, count(new PreloadDatabaseHelper(context)));

        // A damaged file, without the table, is replaced too.
        assertTrue(file.delete());
        db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("CREATE TABLE other(x)");
        db.close();
        assertEquals(5, count(new PreloadDatabaseHelper(context)));
    }

    /**
     * The helper is closed after counting, so each step opens the file afresh.
     */
    private static int count(PreloadDatabaseHelper helper) {
        Cursor c = helper.getReadableDatabase().rawQuery("SELECT * FROM categoryIDMap", null);
        int n = c.getCount();
        c.close();
        helper.close();
        return n;
    }
}
