/*
 * Holds the monitor's current state (visual mode, lux and ISO sections, MEMC level, the class and
 * package in front, a handled flag) and reports each change to registered listeners as a named
 * property event. Listeners must be added before the setters run, or they miss those changes. The
 * static helpers read the user and screen state, parse the white list from an XML resource, and
 * read or insert rows of the category content provider through one private query method.
 */
package com.teltario.visualmaster;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.os.UserManager;
import android.util.Log;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.HashMap;

/**
 * The app's own helper: the state that MonitorForegroundService watches,
 * and the device, white list and category database look-ups that the app needs.
 */
public final class FocusState {
    private static final Uri CATEGORY_URI = Uri.parse("content://com.teltario.visualmaster/category");

    /**
     * PropertyChangeSupport fires an event only when the old and new values differ, so setting the
     * same visual mode twice notifies listeners once; every setter below relies on this.
     */
    private final PropertyChangeSupport changes = new PropertyChangeSupport(this);
    private int visualMode = 0;
    private int luxSection = 0;
    /**
     * Starting at -99 and -1 means a first set to 0 still differs from the old value and so fires.
     */
    private int isoSection = -99;
    private int memcLevel = -1;
    private String className;
    private String packageName;
    private boolean handled;

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        changes.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        changes.removePropertyChangeListener(listener);
    }

    public void setVisualMode(int mode) {
        int old = visualMode;
        visualMode = mode;
        changes.firePropertyChange("visual_mode", old, mode);
    }

    public void setLuxSection(int section) {
        int old = luxSection;
        luxSection = section;
        changes.firePropertyChange("lux_section", old, section);
    }

    public void setIsoSection(int section) {
        int old = isoSection;
        isoSection = section;
        changes.firePropertyChange("iso_section", old, section);
    }

    public void setMemcLevel(int level) {
        int old = memcLevel;
        memcLevel = level;
        changes.firePropertyChange("memc_level", old, level);
    }

    /** The app in front. The same package again is a special case: only its class changed. */
    public void setForegroundApp(String clsName, String pkgName) {
        // pkgName must not be null, because equals is called on it. On the first call oldPackage
        // is null, so that call fires package_name. class_name fires only when the class text
        // changes. When the package is unchanged, special_case carries the old and new class, as
        // when two activities of one package follow each other; the same class and package again
        // fires nothing.
        String oldClass = className;
        String oldPackage = packageName;
        className = clsName;
        packageName = pkgName;
        changes.firePropertyChange("class_name", oldClass, clsName);
        if (pkgName.equals(oldPackage)) {
            changes.firePropertyChange("special_case", oldClass, clsName);
        } else {
            changes.firePropertyChange("package_name", oldPackage, pkgName);
        }
    }

    public int getVisualMode() {
        return visualMode;
    }

    public int getLuxSection() {
        return luxSection;
    }

    public int getIsoSection() {
        return isoSection;
    }

    public int getMemcLevel() {
        return memcLevel;
    }

    public String getPackageName() {
        return packageName;
    }

    /**
     * handled is a plain flag, so setting it fires no event.
     */
    public void setHandled(boolean done) {
        handled = done;
    }

    public boolean isHandled() {
        return handled;
    }

    /** True when the app must stay idle: it runs for a user other than the system user. */
    public static boolean isNotSystemUser(Context context) {
        return !((UserManager) context.getSystemService(Context.USER_SERVICE)).isSystemUser();
    }

    /** True when the screen is on. */
    public static boolean isScreenOn(Context context) {
        return ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).isInteractive();
    }

    /** The white list: package or activity class name to its visual mode, as text. */
    public static HashMap<String, String> loadWhiteList(Context context, int xmlRes) {
        // Only <app> start tags count, with name and mode read without a namespace. A missing
        // attribute is stored as null, and a repeated name keeps its last mode. A parse error is
        // logged and the entries read before it are returned, so the result may be empty but is
        // never null. The parser is closed in finally whether or not the read failed.
        HashMap<String, String> list = new HashMap<String, String>();
        XmlResourceParser parser = context.getResources().getXml(xmlRes);
        try {
            for (int type = parser.getEventType(); type != XmlResourceParser.END_DOCUMENT; type = parser.next()) {
                if (type == XmlResourceParser.START_TAG && "app".equals(parser.getName())) {
                    list.put(parser.getAttributeValue(null, "name"), parser.getAttributeValue(null, "mode"));
                }
            }
        } catch (Exception e) {
            Log.e("VisualMasterWhiteList", "fail to read white list", e);
        } finally {
            parser.close();
        }
        return list;
    }

    /** The visual mode that the category database holds for the package, 0 when none. */
    public static int queryVisualMode(Context context, String pkgName) {
        String mode = query(context, CATEGORY_URI, "visualMode", "packageName=?", pkgName);
        // A stored value that is not an integer makes parseInt throw NumberFormatException, which
        // reaches the caller.
        return mode == null ? 0 : Integer.parseInt(mode);
    }

    /** The category that the category database holds for the package, null when none. */
    public static String queryCategoryId(Context context, String pkgName) {
        return query(context, CATEGORY_URI, "categoryID", "packageName=?", pkgName);
    }

    /** The categoryID of the category's row, null when none. */
    public static String queryMappedCategoryId(Context context, String categoryId) {
        // withAppendedPath adds categoryId as one path segment, category/<id>; the selection is
        // null, and the empty varargs supply no arguments.
        return query(context, Uri.withAppendedPath(CATEGORY_URI, categoryId), "categoryID", null);
    }

    /** The visual mode of the category's row, 0 when none. */
    public static int queryCategoryVisualMode(Context context, String categoryId) {
        String mode = query(context, Uri.withAppendedPath(CATEGORY_URI, categoryId), "visualMode", null);
        return mode == null ? 0 : Integer.parseInt(mode);
    }

    /** Inserts the package's row; true when it was inserted. */
    public static boolean insertCategory(Context context, String pkgName, String categoryId, int visualMode) {
        ContentValues values = new ContentValues();
        values.put("packageName", pkgName);
        values.put("categoryID", categoryId);
        values.put("visualMode", visualMode);
        try {
            // insert returns the new row's URI or null. Only SQLException is caught, so other
            // exceptions from the provider reach the caller.
            return context.getContentResolver().insert(CATEGORY_URI, values) != null;
        } catch (SQLException e) {
            Log.e("VisualMasterDB", "fail to insert " + pkgName, e);
            return false;
        }
    }

    /** True on a China build, where the store can't be reached. */
    public static boolean isChinaBuild() {
        // The check is case-sensitive and looks only at the prefix of Build.PRODUCT, so CN_phone
        // counts and cn_phone doesn't.
        return Build.PRODUCT.startsWith("CN");
    }

    /** The column of the first row that the URI and selection give, null when none. */
    private static String query(Context context, Uri uri, String column, String selection, String... args) {
        // The projection has one column, so index 0 reads it. A null cursor, an empty result and a
        // null cell all give null, and when several rows match only the first is read. The cursor
        // is closed in finally even when getString throws.
        Cursor c = context.getContentResolver().query(uri, new String[] {column}, selection, args, null);
        if (c == null) return null;
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }
}
