/*
 * Detects the app's first launch by keeping a marker row in a small SQLite database. isFirstRun
 * opens the database through the nested OpenHelper, which creates the table on first open, and
 * looks for the marker. If no marker is found, it inserts one and returns true, so later calls
 * find the row and return false. Any exception is logged and gives false.
 */
package com.library.voaltecoreui.app;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.sytetix.library.logging.Logger;
import com.sytetix.service.newpersistence.DbUtilHelper;

public class DataBaseFirstRunHelper {
    private static final String SOURCE = DataBaseFirstRunHelper.class.getSimpleName();
    private static final String DATABASE_NAME = "firstRun.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_NAME = "sytetixAppData";
    private static final String INSERT = "insert into " + TABLE_NAME + "(appfirstrun) values (?)";

    private Context context;
    private SQLiteStatement insertStmt;
    private static final String IS_FIRST_RUN = "isFirstRun";


    public DataBaseFirstRunHelper(Context context) {
        this.context = context;
    }

    public final boolean isFirstRun() {

        OpenHelper openHelper = new OpenHelper(this.context);
        SQLiteDatabase db = openHelper.getWritableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query(TABLE_NAME,
                    new String[]{"appfirstrun"},
                    " appfirstrun ='" + IS_FIRST_RUN + "'",
                    null,
                    null,
                    null,
                    null,
                    null);
            // A null cursor or at least one matching row both count as not the first run.
            if (cursor == null || cursor.getCount() != 0) {
                return false;
            }
            // The statement is compiled against this open database before insert uses it, so
            // insert must only run after this line.
            insertStmt = db.compileStatement(INSERT);
            this.insert(IS_FIRST_RUN);
            return true;
        } catch (Exception e) {
            Logger.exception(SOURCE, e);
        } finally {
            // The finally block runs even after the early returns, so the cursor and database are
            // closed on every path.
            DbUtilHelper.closeCursor(cursor);
            try {
                db.close();
            } catch (Exception e) {
                Logger.exception(SOURCE, e);
            }

        }
        return false;
    }

    /**
     * Binds the value to the single placeholder and returns the new row id from executeInsert.
     */
    private long insert(String variable) {
        this.insertStmt.bindString(1, variable);
        return this.insertStmt.executeInsert();
    }

    private static class OpenHelper extends SQLiteOpenHelper {
        OpenHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE_NAME + "(id INTEGER PRIMARY KEY, appfirstrun TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            onCreate(db);
        }
    }
}
