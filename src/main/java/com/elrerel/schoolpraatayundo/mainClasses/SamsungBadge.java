/*
 * Sets or clears an app-icon badge count through a content provider at a fixed URI. Each public
 * method first probes the provider with a query, and does nothing at all when the context is null
 * or the query returns no cursor. Setting inserts a row with the count, the package name and
 * StartActivity's class name. Resetting updates this package's rows to zero.
 */
package com.elrerel.schoolpraatayundo.mainClasses;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.elrerel.schoolpraatayundo.StartActivity;

public class SamsungBadge{

    private static final Uri CONTENT_URI = Uri.parse("content://com.sec.badge/apps");

    public static void setBadgeNumber(Context context, int count) {
        if(context != null && isBadgeSupoorted(context)) {
            ContentValues values = new ContentValues();
            values.put("badgecount", count);
            values.put("package", context.getPackageName());
            values.put("class", StartActivity.class.getName());
            // This is an insert, not an update, and it carries the launch activity's class name
            // alongside the package.
            context.getContentResolver().insert(CONTENT_URI, values);
        }
    }

    public static void resetBadgeNumber(Context context) {
        if(context != null && isBadgeSupoorted(context)) {
            ContentValues values = new ContentValues();
            values.put("badgecount", 0);
            // The selection argument limits the update to rows for this app's package.
            context.getContentResolver().update(CONTENT_URI, values, "package=?", new String[]{context.getPackageName()});
        }
    }

    private static boolean isBadgeSupoorted(Context context) {
        if(context != null) {
            // The query only tests whether the provider exists; the cursor is closed right away so
            // it is not left open.
            Cursor cursor = context.getContentResolver().query(CONTENT_URI, null, null, null, null);
            if (cursor == null)
                return false;

            cursor.close();
            return true;
        }
        return false;
    }
}
