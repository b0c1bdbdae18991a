/*
 * Stores, reads and edits contact rows in the sytetix_users table through one shared instance from
 * getInstance, using the db handle and runInTransaction inherited from CoreDb. Single-row writers
 * build ContentValues from a SytetixUser or from a few fields, and match the row by jabberId. List
 * writers loop over those writers inside runInTransaction. Readers hand back cursors wrapped in
 * AsyncCursorWrapper, which the methods here close through DbUtilHelper.closeCursor when they read
 * them. updateOrInsertUsers and updateUsersInUnit first look up each jabberId to split their input
 * into inserts and updates, and are synchronized so two such merges on the instance cannot
 * interleave.
 */
package com.sytetix.service.newpersistence;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.sytetix.library.beans.SytetixUser;
import com.sytetix.library.logging.Logger;
import com.sytetix.library.providers.columns.SytetixColumns;

import java.util.ArrayList;
import java.util.List;

/**
 * Column names are written as string literals throughout rather than taken from the implemented
 * column interface, so renaming a column means editing every literal in this class, including the
 * ones inside built WHERE clauses.
 */
public class SytetixUsersDb extends CoreDb<SytetixUsersDb> implements SytetixColumns.UsersColumns {

    /**
     * Log tag passed to Logger.debug by updateUsersInUnit.
     */
    private static final String SOURCE = SytetixUsersDb.class.getSimpleName();

    /**
     * Built lazily by getInstance and then reused; getInstance is the only method here that
     * creates it.
     */
    private static SytetixUsersDb sInstance;

    protected SytetixUsersDb(Context context) {
        super("SytetixService", SytetixUsersSQLiteOpenHelper.getDefault(context));
    }

    /**
     * The outer null check skips the lock once the instance exists; the inner check stops two
     * threads that both saw null from each building an instance. The context matters only on the
     * call that creates the instance, and later calls get the existing object whatever context
     * they pass.
     */
    public static SytetixUsersDb getInstance(Context context) {
        if (SytetixUsersDb.sInstance == null) {
            synchronized (SytetixUsersDb.class) {
                if (SytetixUsersDb.sInstance == null) {
                    // The application context lives as long as the process, so the long-lived
                    // singleton is not tied to the caller's component; the passed context is the
                    // fallback when none is returned.
                    Context appContext = context.getApplicationContext();
                    sInstance = new SytetixUsersDb((appContext != null) ? appContext : context);
                }
            }
        }
        return sInstance;
    }

    /**
     * Writes all 22 columns, jabberId included, and returns whatever db.insert reports for the new
     * row; it does not check whether the jabberId is already stored, so callers that merge lists
     * look it up first.
     */
    public long addUser(SytetixUser sytetixUser) {
        ContentValues values = new ContentValues();
        values.put("jabberId", sytetixUser.getJabberId());
        values.put("firstName", sytetixUser.getFirstName());
        values.put("lastName", sytetixUser.getLastName());
        values.put("nickname", sytetixUser.getNickname());
        values.put("displayName", sytetixUser.getDisplayName());
        values.put("title", sytetixUser.getTitle());
        values.put("unit", sytetixUser.getUnit());
        // The column is named volateGroup while the value comes from getGroup; the other writers
        // in this class keep the same pairing.
        values.put("volateGroup", sytetixUser.getGroup());
        values.put("telephoneNumber", sytetixUser.getTelephoneNumber());
        values.put("imageName", sytetixUser.getImageName());
        values.put("xmppAvailable", sytetixUser.getXmppAvailable());
        values.put("presence", sytetixUser.getPresence());
        values.put("lowBattery", sytetixUser.getLowBattery());
        values.put("pendingMessages", sytetixUser.getPendingMessages());
        values.put("capabilitiesHash", sytetixUser.getCapsHash());
        values.put("isFavorite", sytetixUser.getIsFavorite());
        values.put("isQuickContact", sytetixUser.getIsQuickContact());
        values.put("building", sytetixUser.getBuilding());
        values.put("subscribed", sytetixUser.getSubscribed());
        values.put("isSearchResult", sytetixUser.getIsSearchResult());
        values.put("status", sytetixUser.getStatus());
        // onCall is stored as the text "true" or "false", not as 1 or 0, so any filter on this
        // column has to compare against those strings.
        values.put("onCall", String.valueOf(sytetixUser.isOnCall()));
        return db.insert("sytetix_users", null, values);
    }

    /**
     * Overwrites the 21 columns other than jabberId on the row whose jabberId matches, and returns
     * how many rows changed; a user with no stored row gives 0 and is not inserted.
     */
    public int updateUser(SytetixUser sytetixUser) {
        ContentValues values = new ContentValues();
        values.put("firstName", sytetixUser.getFirstName());
        values.put("lastName", sytetixUser.getLastName());
        values.put("nickname", sytetixUser.getNickname());
        values.put("displayName", sytetixUser.getDisplayName());
        values.put("title", sytetixUser.getTitle());
        values.put("unit", sytetixUser.getUnit());
        values.put("volateGroup", sytetixUser.getGroup());
        values.put("telephoneNumber", sytetixUser.getTelephoneNumber());
        values.put("imageName", sytetixUser.getImageName());
        values.put("xmppAvailable", sytetixUser.getXmppAvailable());
        values.put("presence", sytetixUser.getPresence());
        values.put("lowBattery", sytetixUser.getLowBattery());
        values.put("pendingMessages", sytetixUser.getPendingMessages());
        values.put("capabilitiesHash", sytetixUser.getCapsHash());
        values.put("isFavorite", sytetixUser.getIsFavorite());
        values.put("isQuickContact", sytetixUser.getIsQuickContact());
        values.put("building", sytetixUser.getBuilding());
        values.put("subscribed", sytetixUser.getSubscribed());
        values.put("isSearchResult", sytetixUser.getIsSearchResult());
        values.put("status", sytetixUser.getStatus());
        values.put("onCall", String.valueOf(sytetixUser.isOnCall()));
        return db.update("sytetix_users", values,
                "jabberId = ? ", new String[] {sytetixUser.getJabberId()});
    }

    /**
     * Returns true only when at least one row with this jabberId was changed, so false also means
     * no such user is stored.
     */
    public boolean updateUserPresence(String jabberId, int presence) {
        ContentValues values = new ContentValues();
        values.put("presence", presence);
        String whereClause = "jabberId = ?";
        String[] selectionArgs = { jabberId };
        return db.update("sytetix_users", values, whereClause, selectionArgs) > 0;
    }

    /**
     * A null where clause with no arguments selects every row, so the table is emptied; the count
     * of deleted rows is returned.
     */
    public long removeAllUsers() {
        return db.delete("sytetix_users", null, null);
    }

    /**
     * The where clause and its arguments go to the delete as given, so every "?" in whereClause
     * needs a matching entry in selectionArgs.
     */
    public long removeUsers(String whereClause, String[] selectionArgs) {
        return db.delete("sytetix_users", whereClause, selectionArgs);
    }

    /**
     * A null jabberId leaves the where clause null and returns every stored user; otherwise only
     * rows with that exact jabberId.
     */
    public Cursor getUsers(String jabberId) {
        String whereClause = null;
        String[] whereArgs = null;
        if (jabberId != null) {
            whereClause = "jabberId = ? ";
            whereArgs = new String[] {jabberId};
        }
        // Null columns select every column of the table.
        Cursor cursor = db.query("sytetix_users", null, whereClause, whereArgs, null, null, null);
        return new AsyncCursorWrapper("getUsers", this, cursor);
    }

    /**
     * Null projections select all columns and a null whereClause selects all rows; the caller must
     * close the returned cursor.
     */
    public Cursor getUsers(String[] projections, String whereClause, String[] selectionArgs) {
        Cursor cursor = db.query("sytetix_users", projections, whereClause, selectionArgs, null, null, null);
        return new AsyncCursorWrapper("getUsersUsingFilter", this, cursor);
    }

    /**
     * Sets the given presence on all non-quick-contact users, optionally narrowed by unit and
     * subscribed. Example: presence 2, unit "ICU", subscribed -1 builds "presence != ?  AND unit =
     * ? AND isQuickContact = ?" with arguments "2", "ICU", "0".
     */
    public void updateUserPresence(int presence, String unit, int subscribed) {
        ContentValues values = new ContentValues();
        values.put("presence", presence);
        ArrayList<String> selctionArgsList = new ArrayList<>();
        // Skipping rows that already hold this presence means only rows whose value actually
        // changes are written.
        StringBuilder selection = new StringBuilder("presence != ? ");
        selctionArgsList.add(String.valueOf(presence));
        // A null, empty or blank unit such as "  " adds no unit filter, so users in every unit are
        // updated.
        if (unit != null && !unit.trim().equals("")) {
            selection.append(" AND ").append("unit").append(" = ?");
            selctionArgsList.add(unit);
        }
        // -1 means no subscribed filter; any other value, such as 0 or 1, must match exactly.
        if (subscribed != -1) {
            selection.append(" AND ").append("subscribed").append(" = ? ");
            selctionArgsList.add(String.valueOf(subscribed));
        }
        // Quick contacts are always left out; the literal 0 is the only value bound here.
        selection.append(" AND ").append("isQuickContact").append(" = ?");
        selctionArgsList.add(String.valueOf(0));
        db.update("sytetix_users", values, selection.toString(), selctionArgsList.toArray(new String[0]));
    }

    /**
     * Same as the three-argument form, with an optional building filter between unit and
     * subscribed. Example: presence 1, unit "" and building "North", subscribed 1 gives "presence
     * != ?  AND building = ? AND subscribed = ?  AND isQuickContact = ?" with arguments "1",
     * "North", "1", "0".
     */
    public void updateUserPresence(int presence, String unit, String building, int subscribed) {
        ContentValues values = new ContentValues();
        values.put("presence", presence);
        ArrayList<String> selctionArgsList = new ArrayList<>();
        StringBuilder selection = new StringBuilder("presence != ? ");
        selctionArgsList.add(String.valueOf(presence));
        if (unit != null && !unit.trim().equals("")) {
            selection.append(" AND ").append("unit").append(" = ?");
            selctionArgsList.add(unit);
        }
        if (building != null && !building.trim().equals("")) {
            selection.append(" AND ").append("building").append(" = ?");
            selctionArgsList.add(building);
        }
        if (subscribed != -1) {
            selection.append(" AND ").append("subscribed").append(" = ? ");
            selctionArgsList.add(String.valueOf(subscribed));
        }
        selection.append(" AND ").append("isQuickContact").append(" = ?");
        selctionArgsList.add(String.valueOf(0));
        db.update("sytetix_users", values, selection.toString(), selctionArgsList.toArray(new String[0]));
    }

    /**
     * Returns true only when a row with this jabberId exists and was changed.
     */
    public boolean updateFavorites(String jabberId, int favorite) {
        ContentValues values = new ContentValues();
        values.put("isFavorite", favorite);
        String whereClause = "jabberId = ?";
        String[] selectionArgs = {jabberId};
        return db.update("sytetix_users", values, whereClause, selectionArgs) > 0;
    }

    /**
     * Returns favorite users.
     * @return List<String> Jabber IDs of user who are marked as favorite.
     */
    public List<String> getFavoriteUsers() {
        Cursor favCursor = null;
        List<String> favJid = new ArrayList<>();
        try {
            // isFavorite is compared to the bound string "1", so only rows flagged 1 are returned,
            // and only the two needed columns are read.
            favCursor = getUsers(new String[]{"jabberId", "isFavorite"}, "isFavorite = ? ",
                    new String[]{String.valueOf(1)});
            // A null or empty cursor skips the loop and returns an empty list rather than null.
            if (favCursor != null && favCursor.getCount() > 0) {
                while (favCursor.moveToNext()) {
                    favJid.add(favCursor.getString(favCursor.getColumnIndex("jabberId")));
                }
            }
        } finally {
            // Closing in finally releases the cursor even when reading a row throws.
            DbUtilHelper.closeCursor(favCursor);
        }
        return favJid;
    }

    /**
     * Inserts the given users in a single transaction.
     *
     * @param sytetixUserList users to be inserted
     */
    public void addUsers(final List<SytetixUser> sytetixUserList) {
        // Each user goes through addUser, so a jabberId that is already stored gets another insert
        // attempt; an empty list writes nothing.
        runInTransaction(new Callback<Void>() {
            @Override
            public Void run() {
                for (SytetixUser sytetixUser : sytetixUserList) {
                    addUser(sytetixUser);
                }
                return null;
            }
        });
    }

    /**
     * Updates the given users in a single transaction.
     *
     * @param sytetixUserList users to be updated
     */
    public void updateUsers(final List<SytetixUser> sytetixUserList) {
        // Users with no stored row are passed over silently, since updateUser only changes
        // matching rows.
        runInTransaction(new Callback<Void>() {
            @Override
            public Void run() {
                for (SytetixUser sytetixUser : sytetixUserList) {
                    updateUser(sytetixUser);
                }
                return null;
            }
        });
    }

    /**
     * Returns only _id, jabberId and telephoneNumber for rows matching the caller's where clause;
     * the merge methods use it just to test whether a jabberId exists.
     */
    public Cursor findJabberId(String whereClause, String[] selectionArgs) {
        Cursor findJIDCursor = db.query("sytetix_users",
                new String[]{"_id", "jabberId", "telephoneNumber"},
                whereClause, selectionArgs, null, null, null);
        return new AsyncCursorWrapper("getJabberId", this, findJIDCursor);
    }

    /**
     * Updates the user with given jabberId
     * @param jabberId JabberId of user to be updated
     * @param presence current presence of updating user
     * @param lowBattery battery level of updating user
     * @param message updated status message
     */
    public boolean updateUser(int presence, int lowBattery, String message, String jabberId) {
        ContentValues values = new ContentValues();
        values.put("presence", presence);
        values.put("lowBattery", lowBattery);
        values.put("status", message);
        String whereClause = "jabberId = ?";
        String[] selectionArgs = { jabberId };
        return db.update("sytetix_users", values, whereClause, selectionArgs) > 0;
    }

    public boolean updateUserOnCall(Boolean onCall, String jabberId) {
        ContentValues values = new ContentValues();
        // A null onCall stores SQL NULL instead of the text "null"; otherwise the stored text is
        // "true" or "false", as addUser writes it.
        values.put("onCall", onCall == null ? null : onCall.toString());
        String whereClause = "jabberId = ?";
        String[] selectionArgs = { jabberId };
        return db.update("sytetix_users", values, whereClause, selectionArgs) > 0;
    }

    /**
     * Updates the user's client capability for given jabberId in the database.
     * @param calculatedHash the new hash value
     * @param jabberId the user resource
     */
    public boolean updateUserCapsHash(String calculatedHash, String jabberId){
        // Only capabilitiesHash changes; true means a row with this jabberId was found and
        // updated.
        ContentValues values = new ContentValues();
        values.put("capabilitiesHash", calculatedHash);
        String whereClause = "jabberId = ?";
        String[] selectionArgs = { jabberId };
        return db.update("sytetix_users", values, whereClause, selectionArgs) > 0;
    }

    /**
     * Updates the user subscribed status
     * @param fullJid the user to update
     * @param subscribed the new state
     * @return true if any row was updated
     */
    public boolean updateUserSubscribed(int subscribed, String fullJid) {
        ContentValues values = new ContentValues();
        values.put("subscribed", subscribed);
        String whereClause = "jabberId = ?";
        String[] selectionArgs = {fullJid};
        return db.update("sytetix_users", values, whereClause, selectionArgs) > 0;
    }

    /**
     * Updates the user search State
     * @return true if any row was updated
     */
    public boolean updateUsersSearch(int searchValue, String whereClause, String[] selectionArg) {
        // The caller's where clause is used as given, so a null whereClause sets isSearchResult to
        // searchValue on every row.
        ContentValues values = new ContentValues();
        values.put("isSearchResult", searchValue);
        return db.update("sytetix_users", values, whereClause, selectionArg) > 0;
    }

    /**
     * Updates the user subscribed and favorite state
     * @param fullJid the user to update
     * @param subscribed the new subscribed state
     * @param favorite the new favorite state
     * @return true if any row was updated
     */
    public boolean updateUserSubscribedAndFavorite(int subscribed, int favorite, String fullJid) {
        // Both flags go in one update statement, so they change together on the matched row.
        ContentValues values = new ContentValues();
        values.put("subscribed", subscribed);
        values.put("isFavorite", favorite);
        String whereClause = "jabberId = ?";
        String[] selectionArgs = {fullJid};
        return db.update("sytetix_users", values, whereClause, selectionArgs) > 0;
    }

    /**
     * Splits the list into new and stored users by jabberId, then inserts the new ones and fully
     * overwrites the stored ones. The list must not be null, since the loop reads it directly.
     */
    public synchronized void updateOrInsertUsers(List<SytetixUser> sytetixUsersList) {
        List<SytetixUser> addlist = new ArrayList<>();
        List<SytetixUser> updatelist = new ArrayList<>();
        Cursor findJIDCursor = null;
        for (SytetixUser user : sytetixUsersList) {
            try {
                // One query per user runs before anything is written, so a jabberId that appears
                // twice in the list and is not yet stored lands in addlist twice.
                findJIDCursor = findJabberId("jabberId = ? ", new String[]{user.getJabberId()});
                if (findJIDCursor != null && findJIDCursor.getCount() > 0) {
                    updatelist.add(user);
                } else {
                    addlist.add(user);
                }
            } finally {
                // The cursor is closed after each lookup, so at most one lookup cursor is open at
                // a time.
                DbUtilHelper.closeCursor(findJIDCursor);
            }
        }
        // Inserts run before updates, and each group goes through its own runInTransaction call,
        // so a failure in the updates does not undo the inserts already made.
        addUsers(addlist);
        updateUsers(updatelist);
    }

    /**
     * The same excludedList applies to every user in the list, so the named columns stay unchanged
     * on all matched rows.
     */
    public void updateUsers(final List<SytetixUser> sytetixUserList, final ArrayList<String> excludedList) {
        runInTransaction(new Callback<Void>() {
            @Override
            public Void run() {
                for (SytetixUser sytetixUser : sytetixUserList) {
                    updateUser(sytetixUser, excludedList);
                }
                return null;
            }
        });
    }

    /**
     * Removes the users stored for the given building and unit and inserts the given ones.
     *
     * @param users the users to add
     * @param buildingName the building whose users are replaced
     * @param unitName the unit whose users are replaced
     */
    public void addUsersInUnit(final List<SytetixUser> users, String buildingName, String unitName) {
        // A null list does nothing at all, not even the delete; an empty list still deletes the
        // users of that building and unit and inserts none.
        if (users != null) {
            // The delete runs before and outside the transaction that inserts, so if an insert
            // fails the removed rows stay removed.
            removeUsers("building = ? AND " +
                    "unit = ? ", new String[] {buildingName, unitName});
            runInTransaction(new Callback<Void>() {
                @Override
                public Void run() {
                    for (SytetixUser user : users) {
                        addUser(user);
                    }
                    return null;
                }
            });
        }
    }

    /**
     * Inserts the given users that are not stored yet and partially updates the others.
     *
     * @param users the users to update or add
     */
    public synchronized void updateUsersInUnit(final List<SytetixUser> users) {
        // Users with no stored row are inserted in full, while stored users get only the columns
        // from getPartialContentValue. Presence, capabilitiesHash, isFavorite and isSearchResult
        // therefore keep their stored values for existing users.
        if (users != null) {
            List<SytetixUser> addlist = new ArrayList<>();
            final List<SytetixUser> updatelist = new ArrayList<>();
            Cursor findJIDCursor = null;
            for (SytetixUser user : users) {
                try {
                    findJIDCursor = findJabberId("jabberId = ? ", new String[]{user.getJabberId()});
                    if (findJIDCursor != null && findJIDCursor.getCount() > 0) {
                        updatelist.add(user);
                    } else {
                        addlist.add(user);
                    }
                } finally {
                    DbUtilHelper.closeCursor(findJIDCursor);
                }
            }
            // New users are written with addUser, so they do get presence, favorite and search
            // values from the incoming objects.
            addUsers(addlist);

            Logger.debug(SOURCE, "updateUsersInUnit() added " + addlist.size() + " users");

            runInTransaction(new Callback<Void>() {
                @Override
                public Void run() {
                    int totalUpdated = 0;
                    for (SytetixUser user : updatelist) {
                        // The per-user counts are summed only for the debug log; a user whose row
                        // disappeared since the lookup adds 0.
                        totalUpdated +=
                                db.update("sytetix_users",
                                        getPartialContentValue(user),
                                        "jabberId = ? ",
                                        new String[]{user.getJabberId()});
                    }

                    Logger.debug(SOURCE, "updateUsersInUnit() updated " + totalUpdated + " users");

                    return null;
                }
            });
        }
    }

    /**
     * Returns only the jabberId column of every row; the caller must close the cursor.
     */
    public Cursor getUserJids() {
        Cursor cursor = db.query("sytetix_users", new String[]{"jabberId"}, null, null, null, null, null);
        return new AsyncCursorWrapper("getUserJids", this, cursor);
    }

    /**
     * Will update a row in the sytetix_users database with the same data found in the parameter SytetixUser.
     * @param sytetixUser the SytetixUser to use
     * @param excludedList columns that are left unchanged
     * @return the records updated
     */
    public long updateUser(SytetixUser sytetixUser, ArrayList<String> excludedList) {
        // Works like updateUser(SytetixUser) but leaves out each column named in excludedList; the
        // names must match the column literals exactly. excludedList must not be null, since
        // contains is called on it.
        ContentValues values = new ContentValues();
        if (!excludedList.contains("firstName")) {
            values.put("firstName", sytetixUser.getFirstName());
        }
        if (!excludedList.contains("lastName")) {
            values.put("lastName", sytetixUser.getLastName());
        }
        if (!excludedList.contains("nickname")) {
            values.put("nickname", sytetixUser.getNickname());
        }
        if (!excludedList.contains("displayName")) {
            values.put("displayName", sytetixUser.getDisplayName());
        }
        if (!excludedList.contains("title")) {
            values.put("title", sytetixUser.getTitle());
        }
        if (!excludedList.contains("unit")) {
            values.put("unit", sytetixUser.getUnit());
        }
        if (!excludedList.contains("volateGroup")) {
            values.put("volateGroup", sytetixUser.getGroup());
        }
        if (!excludedList.contains("telephoneNumber")) {
            values.put("telephoneNumber", sytetixUser.getTelephoneNumber());
        }
        if (!excludedList.contains("imageName")) {
            values.put("imageName", sytetixUser.getImageName());
        }
        if (!excludedList.contains("xmppAvailable")) {
            values.put("xmppAvailable", sytetixUser.getXmppAvailable());
        }
        if (!excludedList.contains("presence")) {
            values.put("presence", sytetixUser.getPresence());
        }
        if (!excludedList.contains("lowBattery")) {
            values.put("lowBattery", sytetixUser.getLowBattery());
        }
        if (!excludedList.contains("pendingMessages")) {
            values.put("pendingMessages", sytetixUser.getPendingMessages());
        }
        if (!excludedList.contains("capabilitiesHash")) {
            values.put("capabilitiesHash", sytetixUser.getCapsHash());
        }
        if (!excludedList.contains("isFavorite")) {
            values.put("isFavorite", sytetixUser.getIsFavorite());
        }
        if (!excludedList.contains("isQuickContact")) {
            values.put("isQuickContact", sytetixUser.getIsQuickContact());
        }
        if (!excludedList.contains("building")) {
            values.put("building", sytetixUser.getBuilding());
        }
        if (!excludedList.contains("subscribed")) {
            values.put("subscribed", sytetixUser.getSubscribed());
        }
        if (!excludedList.contains("isSearchResult")) {
            values.put("isSearchResult", sytetixUser.getIsSearchResult());
        }
        if (!excludedList.contains("status")) {
            values.put("status", sytetixUser.getStatus());
        }
        if (!excludedList.contains("onCall")) {
            values.put("onCall", String.valueOf(sytetixUser.isOnCall()));
        }
        // jabberId is never written here, only used to find the row, so this method cannot change
        // a user's jabberId.
        return db.update("sytetix_users", values,
                "jabberId = ? ", new String[]{sytetixUser.getJabberId()});
    }

    /**
     * Builds the column set used by updateUsersInUnit for stored users. Text fields that are null
     * become "" so a missing value overwrites the stored one with an empty string rather than SQL
     * NULL; status follows the same rule.
     */
    private ContentValues getPartialContentValue(SytetixUser user) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("jabberId", (user.getJabberId() == null) ? "" : user.getJabberId());
        contentValues.put("firstName", (user.getFirstName() == null) ? "" : user.getFirstName());
        contentValues.put("lastName", (user.getLastName() == null) ? "" : user.getLastName());
        contentValues.put("nickname", (user.getNickname() == null) ? "" : user.getNickname());
        contentValues.put("displayName", (user.getDisplayName() == null) ? "" : user.getDisplayName());
        contentValues.put("title", (user.getTitle() == null) ? "" : user.getTitle());
        contentValues.put("unit", (user.getUnit() == null) ? "" : user.getUnit());
        contentValues.put("volateGroup", (user.getGroup() == null) ? "" : user.getGroup());
        contentValues.put("telephoneNumber", (user.getTelephoneNumber() == null) ? "" : user.getTelephoneNumber());
        contentValues.put("imageName", (user.getImageName() == null) ? "" : user.getImageName());
        // The numeric values are passed as returned by their getters, with no substitution.
        contentValues.put("xmppAvailable", user.getXmppAvailable());
        contentValues.put("lowBattery", user.getLowBattery());
        contentValues.put("pendingMessages", user.getPendingMessages());
        contentValues.put("isQuickContact", user.getIsQuickContact());
        contentValues.put("building", (user.getBuilding() == null) ? "" : user.getBuilding());
        contentValues.put("subscribed", user.getSubscribed());
        contentValues.put("status", user.getStatus() == null ? "" : user.getStatus());
        // onCall is written as the text "true" or "false", as everywhere in this class.
        contentValues.put("onCall",  String.valueOf(user.isOnCall()));
        return contentValues;
    }

    /**
     * Updates the user status
     * @param status the new status
     * @param fullJid the user to update
     * @return true if any row was updated
     */
    public boolean updateUserStatus(String status, String fullJid) {
        ContentValues values = new ContentValues();
        values.put("status", status);
        String whereClause = "jabberId = ?";
        String[] selectionArgs = {fullJid};
        return db.update("sytetix_users", values, whereClause, selectionArgs) > 0;
    }

    /**
     * Replaces the given users in a single transaction.
     *
     * @param sytetixUserList users to be inserted or replaced
     */
    public void replaceUsers(final List<SytetixUser> sytetixUserList) {
        // Each user goes through replace, so a user that conflicts with a stored row replaces it
        // and the others are inserted.
        runInTransaction(new Callback<Void>() {
            @Override
            public Void run() {
                for (SytetixUser sytetixUser : sytetixUserList) {
                    replace(sytetixUser);
                }
                return null;
            }
        });
    }

    /**
     * Replaces a row in the sytetix_users database with the same data found in the parameter SytetixUser.
     * @param sytetixUser the SytetixUser to use
     * @return the new row id
     */
    public long replace(SytetixUser sytetixUser) {
        // Writes the same 22 columns as addUser. Whether an existing row is replaced rather than a
        // new one added depends on the table's constraints raising a conflict on these values,
        // which this method does not check.
        ContentValues values = new ContentValues();
        values.put("jabberId", sytetixUser.getJabberId());
        values.put("firstName", sytetixUser.getFirstName());
        values.put("lastName", sytetixUser.getLastName());
        values.put("nickname", sytetixUser.getNickname());
        values.put("displayName", sytetixUser.getDisplayName());
        values.put("title", sytetixUser.getTitle());
        values.put("unit", sytetixUser.getUnit());
        values.put("volateGroup", sytetixUser.getGroup());
        values.put("telephoneNumber", sytetixUser.getTelephoneNumber());
        values.put("imageName", sytetixUser.getImageName());
        values.put("xmppAvailable", sytetixUser.getXmppAvailable());
        values.put("presence", sytetixUser.getPresence());
        values.put("lowBattery", sytetixUser.getLowBattery());
        values.put("pendingMessages", sytetixUser.getPendingMessages());
        values.put("capabilitiesHash", sytetixUser.getCapsHash());
        values.put("isFavorite", sytetixUser.getIsFavorite());
        values.put("isQuickContact", sytetixUser.getIsQuickContact());
        values.put("building", sytetixUser.getBuilding());
        values.put("subscribed", sytetixUser.getSubscribed());
        values.put("isSearchResult", sytetixUser.getIsSearchResult());
        values.put("status", sytetixUser.getStatus());
        values.put("onCall", String.valueOf(sytetixUser.isOnCall()));
        // jabberId is passed as the column that may be written as NULL if values were ever empty;
        // here values always holds all 22 columns.
        return db.replace("sytetix_users", "jabberId", values);
    }

    public Cursor getSubscribedDistinctJid() {
        // distinct together with grouping on jabberId returns each subscribed jabberId once even
        // when several rows share it; subscribed is matched against the string "1".
        Cursor cursor = db.query(true, "sytetix_users", new String[]{"jabberId"}, "subscribed = ? ", new String[]{String.valueOf(1)}, "jabberId", null, null, null);
        return new AsyncCursorWrapper("getSubscribedDistinctJid", this, cursor);
    }
}
