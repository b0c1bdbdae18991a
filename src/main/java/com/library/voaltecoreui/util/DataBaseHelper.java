/*
 * Static helpers that read building and unit names from the buildings/units content provider into
 * lists. Rows with type 0 carry building names, and rows with type 1 carry unit names linked to a
 * building name. Each query catches and logs any exception and closes the cursor in finally.
 * Callers therefore always get a list, possibly empty or partly filled, and never an exception.
 * The private cursor readers fall back to a default when a column is absent.
 */
package com.library.voaltecoreui.util;

import android.content.Context;
import android.database.Cursor;

import com.library.voaltecoreui.app.SytetixCoreApp;
import com.sytetix.library.logging.Logger;
import com.sytetix.library.providers.columns.SytetixColumns;
import com.sytetix.service.newpersistence.DbUtilHelper;

import java.util.ArrayList;

public class DataBaseHelper {
    /**
     * Used as the log source tag for caught exceptions.
     */
    protected static final String SOURCE = DataBaseHelper.class.getSimpleName();

    public static final String[] SYTETIX_MESSAGE_PROJECTION = new String[]{
            "communicator",
            "cipherText",
            "uuid",
            "chatThreadId",
            "timestamp",
            "outbound",
            "encryptionState",
            "readtimestamp",
            "sender"
    };


    /**
     * The private constructor keeps this static-only helper from being instantiated.
     */
    private DataBaseHelper() {
    }

    public static ArrayList<String> getBuildingsList(Context context) {
        ArrayList<String> buildingList = new ArrayList<>();
        Cursor cursor = null;

        try {
            // Sorting on UPPER(buildingName) gives case-insensitive ascending order.
            cursor = context.getContentResolver().query(SytetixColumns.BuildingsUnitColumns.CONTENT_URI, new String[]{"buildingName"},
                    "type = ? ",
                    new String[]{String.valueOf(0)},
                    "UPPER(buildingName) ASC ");

            // A null cursor or zero rows leaves the list empty. moveToNext starts before the first
            // row, so each row is read once.
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    buildingList.add(cursor.getString(cursor.getColumnIndex("buildingName")));
                }
            }
        } catch (Exception e) {
            Logger.exception(SOURCE, e);

        } finally {
            DbUtilHelper.closeCursor(cursor);
        }

        return buildingList;
    }

    public static ArrayList<String> getUnitList(Context context) {
        ArrayList<String> units = new ArrayList<>();
        Cursor cursor = null;

        try {
            // This is the same type 0 query without a sort order, so rows come in the provider's
            // default order.
            cursor = context.getContentResolver().query(SytetixColumns.BuildingsUnitColumns.CONTENT_URI, new String[]{"buildingName"},
                    "type = ? ",
                    new String[]{String.valueOf(0)},
                    null);

            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    units.add(cursor.getString(cursor.getColumnIndex("buildingName")));
                }
            }
        } catch (Exception e) {
            Logger.exception(SOURCE, e);

        } finally {
            DbUtilHelper.closeCursor(cursor);
        }
        return units;
    }

    public static ArrayList<String> getUnitsFromBuilding(Context context, String buildingName) {
        ArrayList<String> units = new ArrayList<>();
        Cursor cursor = null;

        try {
            // Selects type 1 rows whose buildingName equals the argument exactly.
            cursor = context.getContentResolver().query(SytetixColumns.BuildingsUnitColumns.CONTENT_URI, new String[]{"unitName"},
                    "type = ? AND buildingName = ? ",
                    new String[]{String.valueOf(1), buildingName}, null);

            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    units.add(cursor.getString(cursor.getColumnIndex("unitName")));
                }
            }
            // Caches the list under the building name in the application's unit locator. An empty
            // result is cached too, but nothing is cached when the query throws before this line.
            SytetixCoreApp.getUnitResourceLocator().put(buildingName, units);
        } catch (Exception e) {
            Logger.exception(SOURCE, e);

        } finally {
            DbUtilHelper.closeCursor(cursor);
        }

        return units;
    }

    /**
     * Read the value of the given column, or "" if the column is missing.
     */
    private static String getStringValue(Cursor cursor, String key) {
        String result = "";
        // getColumnIndex returns -1 for an absent column, which keeps "" as the result.
        int columnIndex = cursor.getColumnIndex(key);
        if (columnIndex != -1) {
            result = cursor.getString(columnIndex);
        }
        return result;
    }

    /**
     * Read the value of the given column, or the default if the column is missing.
     */
    private static String getStringValue(Cursor cursor, String key, String defaultValue) {
        // The default applies only when the column is missing, not when the stored value is empty.
        String result = defaultValue;
        int columnIndex = cursor.getColumnIndex(key);
        if (columnIndex != -1) {
            result = cursor.getString(columnIndex);
        }
        return result;
    }

    /**
     * Read the value of the given column, or 0 if the column is missing.
     */
    private static int getIntValue(Cursor cursor, String key) {
        // A missing column gives 0, which callers cannot tell apart from a stored 0.
        int result = 0;
        int columnIndex = cursor.getColumnIndex(key);
        if (columnIndex != -1) {
            result = cursor.getInt(columnIndex);
        }
        return result;
    }


    /**
     * Read the value of the given column, or 0 if the column is missing.
     */
    private static long getLongValue(Cursor cursor, String key) {
        long result = 0;
        int columnIndex = cursor.getColumnIndex(key);
        if (columnIndex != -1) {
            result = cursor.getLong(columnIndex);
        }
        return result;
    }

    /**
     * Read the value of the given column, or the default if the column is missing.
     */
    private static long getLongValue(Cursor cursor, String key, long defaultValue) {
        // The default replaces only a missing column. A present column is always read with
        // getLong.
        long result = defaultValue;
        int columnIndex = cursor.getColumnIndex(key);
        if (columnIndex != -1) {
            result = cursor.getLong(columnIndex);
        }
        return result;
    }

    /**
     * Read the value of the given column, or the default if the column is missing.
     */
    private static int getIntValue(Cursor cursor, String key, int defaultValue) {
        // Same as the three-argument long reader, but for int columns.
        int result = defaultValue;
        int columnIndex = cursor.getColumnIndex(key);
        if (columnIndex != -1) {
            result = cursor.getInt(columnIndex);
        }
        return result;
    }

}
