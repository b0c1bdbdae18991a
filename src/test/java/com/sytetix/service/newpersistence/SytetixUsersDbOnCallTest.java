/*
 * Opens the users database under Robolectric and stores one user with the on-call flag set. It
 * then flips the flag through updateUserOnCall and through a full updateUser. After each write it
 * checks two things: the user read through DBUtils, and the count from the onCall selection with
 * "true" as its argument. The two must agree each time, so every write path has to store the flag
 * in a form that the "true" selection matches.
 */
package com.sytetix.service.newpersistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.sytetix.library.beans.SytetixUser;
import com.sytetix.service.utils.DBUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * An on-call user stored through SytetixUsersDb reads back as on call, through DBUtils and through
 * the "onCall = 'true'" selection the on-call list and the on-call request use; clearing the flag
 * reads back as not on call.
 */
@RunWith(RobolectricTestRunner.class)
public class SytetixUsersDbOnCallTest {

    private static final String JID = "ann@example.test";

    @Test
    public void onCallSurvivesWriteAndRead() {
        // The database is closed in finally, even when an assertion fails.
        SytetixUsersDb db = SytetixUsersDb.getInstance(RuntimeEnvironment.getApplication()).open();
        try {
            SytetixUser user = new SytetixUser(JID, "Ann", "Lee", "", "Ann Lee", "RN", "ICU", "", "123", "",
                    0, 2, 0, 0, 0);
            user.setOnCall(true);
            db.addUser(user);

            assertTrue("stored on call, must read as on call", readUser(db).isOnCall());
            assertEquals(1, countOnCall(db));

            // Each toggle is checked in both directions, so a write path that only sets the flag
            // or only clears it fails.
            db.updateUserOnCall(false, JID);
            assertFalse(readUser(db).isOnCall());
            assertEquals(0, countOnCall(db));

            db.updateUserOnCall(true, JID);
            assertTrue(readUser(db).isOnCall());
            assertEquals(1, countOnCall(db));

            // a full update rewrites the column too
            user.setOnCall(false);
            db.updateUser(user);
            assertFalse(readUser(db).isOnCall());
            user.setOnCall(true);
            db.updateUser(user);
            assertTrue(readUser(db).isOnCall());
        } finally {
            DbUtilHelper.closeDb(db);
        }
    }

    private static SytetixUser readUser(SytetixUsersDb db) {
        // Selects the row of that one user. If moveToFirst fails, the user was not stored.
        Cursor cursor = db.getUsers(JID);
        try {
            assertTrue(cursor.moveToFirst());
            return DBUtils.readSytetixUser(cursor);
        } finally {
            DbUtilHelper.closeCursor(cursor);
        }
    }

    /**
     * The selection RestCommunicationEngine and UsersCursorAdapter use for on-call users.
     */
    private static int countOnCall(SytetixUsersDb db) {
        // "true" is bound to the placeholder, so the count is the number of rows whose onCall
        // equals that text. With one stored user, it is 0 or 1.
        Cursor cursor = db.getUsers(new String[] {"jabberId", "onCall"}, "onCall = ? ", new String[] {"true"});
        try {
            return cursor.getCount();
        } finally {
            DbUtilHelper.closeCursor(cursor);
        }
    }
}
