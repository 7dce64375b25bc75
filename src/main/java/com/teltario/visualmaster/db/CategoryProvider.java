package com.teltario.visualmaster.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.util.Log;

public class CategoryProvider extends ContentProvider {

    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    private PreloadDatabaseHelper dbHelper;

    static {
        uriMatcher.addURI(
                "com.teltario.visualmaster", "category",
                1);
        // Since "#" is added before "*", a numeric segment such as category/42 resolves to code 2
        // (by _id); only non-numeric segments reach code 3.
        uriMatcher.addURI(
                "com.teltario.visualmaster", "category/#",
                2);
        uriMatcher.addURI(
                "com.teltario.visualmaster", "category/*",
                3);
    }

    @Override
    public boolean onCreate() {
        dbHelper = new PreloadDatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        String limit = null;

        switch (uriMatcher.match(uri)) {
            case 1:
                builder.setTables("categoryIDMap");
                break;
            case 2:
                builder.setTables("categoryIDMap");
                builder.appendWhere("_id=");
                // Appended unquoted; the "#" pattern lets only digits reach this point.
                builder.appendWhere(uri.getPathSegments().get(1));
                break;
            case 3:
                builder.setTables("categoryIDMap");
                builder.appendWhere("categoryID=");
                // The text is quoted and escaped, so abc becomes 'abc'.
                builder.appendWhereEscapeString(uri.getPathSegments().get(1));
                limit = "1";
                break;
            default:
                throw new IllegalArgumentException("Unknown URL "+uri);
        }

        // When appendWhere was used, the builder ANDs the caller's selection with that clause, so
        // a caller filter can only narrow the match.
        Cursor c = builder.query(
                dbHelper.getReadableDatabase(), projection, selection,
                selectionArgs, null, null, sortOrder, limit);

        if (c == null) { // maybe open database failed
            Log.v("CategoryProvider", "query: failed");
        } else {
            // Lets cursor holders hear notifyChange calls, such as the one insert sends.
            c.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return c;
    }

    @Override
    public String getType(Uri uri) {
        String ret;

        // Only codes 1 and 2 have a type; a category/<text> URI throws here.
        switch (uriMatcher.match(uri)) {
            case 1:
                ret = "com.teltario.visualmaster.dir/categoryIDMap";
                break;
            case 2:
                ret = "com.teltario.visualmaster.item/categoryIDMap";
                break;
            default:
                throw new IllegalArgumentException("Unknown URL");
        }
        return ret;
    }

    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        // Not support.
        return 0;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        switch (uriMatcher.match(uri)) {
            case 1:
                long rowID = dbHelper.getWritableDatabase().insert("categoryIDMap", null, values);

                if (rowID >= 0) {
                    Uri _uri = ContentUris.withAppendedId(Uri.parse("content://com.teltario.visualmaster/category"), rowID);
                    getContext().getContentResolver().notifyChange(_uri, null);
                    return _uri;
                }
                throw new SQLException("Failed to insert row");
            default:
                throw new UnsupportedOperationException("Cannot update URL: " + uri);
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        // Not support.
        return 0;
    }
}
