/*
 * Answers two one-off questions from a private SQLite database, firstRunHelper.db: whether the app
 * has run before, and what install time was first recorded. Each public call builds a fresh
 * OpenHelper, opens the database writable, queries the single table, inserts a row when nothing is
 * found, and closes the database before returning. Both insert paths share the insertStmt field.
 * The caller compiles the right INSERT into it and then calls insert, so insert must never run
 * before a compile.
 */
package com.sytetix.service;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.sytetix.library.logging.Logger;

public class DataBaseFirstRunHelper {

    private final static String SOURCE = DataBaseFirstRunHelper.class.getSimpleName();

    /**
     * Marker text stored in the appfirstrun column; isFirstRun looks for exactly this value.
     */
    private static final String IS_FIRST_RUN = "isFirstRun";

    private static final String TABLE_NAME = "sytetixServiceAppData";

    private static final int DATABASE_VERSION = 1;

    private static final String DATABASE_NAME = "firstRunHelper.db";

    /**
     * Each INSERT fills only one column, so a row from either statement leaves the other column
     * NULL.
     */
    private static final String INSERT_FIRST_RUN = "insert into " + TABLE_NAME + "(appfirstrun) values (?)";

    private static final String INSERT_INSTALL_TIME = "insert into " + TABLE_NAME + "(appInstallTime) values (?)";

    private Context context;

    /**
     * Holds whichever INSERT was compiled last, against the database opened in the current call;
     * each insert path recompiles it before use.
     */
    private SQLiteStatement insertStmt;

    public DataBaseFirstRunHelper(Context context) {
        this.context = context;
    }

    /**
     * Check if it's the first time that app is running. The first call records
     * the first run, so later calls return false.
     * 
     * @return true only on the first call
     */
    public final boolean isFirstRun() {
        OpenHelper helper = new OpenHelper(this.context);
        SQLiteDatabase db = helper.getWritableDatabase();
        Cursor cursor = null;
        try {
            // Counts rows whose appfirstrun equals the marker; zero rows means no earlier call has
            // recorded a first run.
            cursor = db.query(TABLE_NAME, new String[] { "appfirstrun" }, " appfirstrun ='" + IS_FIRST_RUN + "'", null,
                    null, null, null, null);

            // No marker yet: store it so the next call finds a row, then close and report true;
            // this return skips the later close.
            if (cursor != null && cursor.getCount() == 0) {
                this.insertStmt = db.compileStatement(INSERT_FIRST_RUN);
                this.insert(IS_FIRST_RUN);
                db.close();
                return true;
            }
        } catch (Exception e) {
        } finally {
            try{
                if (null!= cursor) {
                    cursor.close();
                }
            }catch (Exception e){
            }
        }

        try {
            db.close();
        } catch (Exception e) {
            Logger.exception(SOURCE, e);
        }

        // Reached when the marker row already exists or when the query threw.
        return false;
    }

    public final String appInstallTime() {
        String firstRunTime = null;
        OpenHelper helper = new OpenHelper(this.context);
        SQLiteDatabase db = helper.getWritableDatabase();
        Cursor cursor = null;
        try {
            // Reads appInstallTime from every row with no filter; only the row count and the first
            // row are used.
            cursor = db.query(TABLE_NAME, new String[] { "appInstallTime" }, null,
                    null, null, null, null, null);

            if (cursor != null && cursor.getCount() == 0) {
                this.insertStmt = db.compileStatement(INSERT_INSTALL_TIME);
                // Stores the current epoch milliseconds as a decimal string, e.g. a clock reading
                // of 1234 ms is stored and returned as "1234".
                firstRunTime = String.valueOf(System.currentTimeMillis());
                this.insert(firstRunTime);
            } else if (cursor != null) {
                // Table not empty: return whatever the first row holds in its appInstallTime
                // column.
                cursor.moveToFirst();
                firstRunTime = cursor.getString(cursor.getColumnIndex("appInstallTime"));
            }
        } catch (Exception e) {
            Logger.exception(SOURCE, e);
        } finally {
            try{
                if (null!= cursor) {
                    cursor.close();
                }
            }catch (Exception e){
            }
        }

        try {
            db.close();
        } catch (Exception e) {
            Logger.exception(SOURCE, e);
        }

        // Stays null when the query throws.
        return firstRunTime;
    }

    /**
     * Binds the single ? placeholder of the INSERT currently compiled into insertStmt and returns
     * the new row id.
     */
    private long insert(String param) {
        this.insertStmt.bindString(1, param);
        return this.insertStmt.executeInsert();
    }

    /**
     * Creates the one table on first open; its two text columns hold both markers.
     */
    private static class OpenHelper extends SQLiteOpenHelper {

        OpenHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(id INTEGER PRIMARY KEY, appfirstrun TEXT, "
                    + "appInstallTime TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Reruns the IF NOT EXISTS create, so an upgrade keeps the existing table and its
            // rows.
            onCreate(db);
        }
    }
}
