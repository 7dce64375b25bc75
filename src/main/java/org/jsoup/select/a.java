package org.jsoup.select;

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
 * The app's own helper (jsoup has no such class): the state that MonitorForegroundService watches,
 * and the device, white list and category database look-ups that the app needs.
 */
public final class a {
    private static final Uri CATEGORY_URI = Uri.parse("content://com.teltario.visualmaster/category");

    private final PropertyChangeSupport changes = new PropertyChangeSupport(this);
    private int visualMode = 0;
    private int luxSection = 0;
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

    public void l(int mode) {
        int old = visualMode;
        visualMode = mode;
        changes.firePropertyChange("visual_mode", old, mode);
    }

    public void m(int section) {
        int old = luxSection;
        luxSection = section;
        changes.firePropertyChange("lux_section", old, section);
    }

    public void n(int section) {
        int old = isoSection;
        isoSection = section;
        changes.firePropertyChange("iso_section", old, section);
    }

    public void o(int level) {
        int old = memcLevel;
        memcLevel = level;
        changes.firePropertyChange("memc_level", old, level);
    }

    /** The app in front. The same package again is a special case: only its class changed. */
    public void g(String clsName, String pkgName) {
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

    public int bT() {
        return visualMode;
    }

    public int bU() {
        return luxSection;
    }

    public int bV() {
        return isoSection;
    }

    public int bW() {
        return memcLevel;
    }

    public String bS() {
        return packageName;
    }

    public void e(boolean done) {
        handled = done;
    }

    public boolean bX() {
        return handled;
    }

    /** True when the app must stay idle: it runs for a user other than the system user. */
    public static boolean a(Context context) {
        return !((UserManager) context.getSystemService(Context.USER_SERVICE)).isSystemUser();
    }

    /** True when the screen is on. */
    public static boolean b(Context context) {
        return ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).isInteractive();
    }

    /** The white list: package or activity class name to its visual mode, as text. */
    public static HashMap<String, String> a(Context context, int xmlRes) {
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
    public static int a(Context context, String pkgName) {
        String mode = query(context, CATEGORY_URI, "visualMode", "packageName=?", pkgName);
        return mode == null ? 0 : Integer.parseInt(mode);
    }

    /** The category that the category database holds for the package, null when none. */
    public static String c(Context context, String pkgName) {
        return query(context, CATEGORY_URI, "categoryID", "packageName=?", pkgName);
    }

    /** The categoryID of the category's row, null when none. */
    public static String d(Context context, String categoryId) {
        return query(context, Uri.withAppendedPath(CATEGORY_URI, categoryId), "categoryID", null);
    }

    /** The visual mode of the category's row, 0 when none. */
    public static int b(Context context, String categoryId) {
        String mode = query(context, Uri.withAppendedPath(CATEGORY_URI, categoryId), "visualMode", null);
        return mode == null ? 0 : Integer.parseInt(mode);
    }

    /** Inserts the package's row; true when it was inserted. */
    public static boolean a(Context context, String pkgName, String categoryId, int visualMode) {
        ContentValues values = new ContentValues();
        values.put("packageName", pkgName);
        values.put("categoryID", categoryId);
        values.put("visualMode", visualMode);
        try {
            return context.getContentResolver().insert(CATEGORY_URI, values) != null;
        } catch (SQLException e) {
            Log.e("VisualMasterDB", "fail to insert " + pkgName, e);
            return false;
        }
    }

    /** True on a China build, where the store can't be reached. */
    public static boolean bY() {
        return Build.PRODUCT.startsWith("CN");
    }

    /** The column of the first row that the URI and selection give, null when none. */
    private static String query(Context context, Uri uri, String column, String selection, String... args) {
        Cursor c = context.getContentResolver().query(uri, new String[] {column}, selection, args, null);
        if (c == null) return null;
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }
}
