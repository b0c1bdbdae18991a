/*
 * Connects the service's request handling to the REST communication layer for user search,
 * subscription, filtering, quick messages and favorites, backed by the local users table. The REST
 * engine, manager and user-flow listener arrive through onDeviceRegisteredSuccess, and the
 * forwarding methods that do not null-check need that call first. Search rows carry an
 * isSearchResult flag: subscribeUser remembers the jid last subscribed, and
 * unsubscribeFromSearchUsers drops subscriptions for the other flagged users and clears the flags.
 * Favorites come from the database and are copied into the engine on refresh.
 */
package com.sytetix.service.communication;

import android.database.Cursor;

import com.sytetix.service.DefaultRequestProcessor;
import com.sytetix.service.ServicePreferencesManager;
import com.sytetix.service.SytetixService;
import com.sytetix.service.communication.framework.rest.manager.RestCommunicationEngine;
import com.sytetix.service.communication.framework.rest.manager.RestCommunicationManager;
import com.sytetix.service.communication.framework.rest.manager.UserFlowListener;
import com.sytetix.service.communication.xmpp.request.SytetixSubscribe;
import com.sytetix.service.newpersistence.DbUtilHelper;
import com.sytetix.service.newpersistence.SytetixUsersDb;
import com.sytetix.service.sytetix.sip.api.PjSipManager;

import java.util.ArrayList;
import java.util.List;

public class CommunicationEngineProcessor extends DefaultRequestProcessor<CommunicationEngineProcessor.CommunicationEngineDbDelegate>
        implements PjSipManager.PjsipListener, DefaultRequestProcessor.RequestProcessorListener {

    public CommunicationEngineProcessor(ServicePreferencesManager servicePreferencesManager) {
        super(servicePreferencesManager);
    }

    /**
     * Forwards without a null check, so restCommunicationManager must already be set by
     * onDeviceRegisteredSuccess; the next few forwarding methods share this precondition.
     */
    public void saveQuickMessage(List<String> messages) {
        restCommunicationManager.sendQuickMessages(messages);
    }

    public void retreiveUserDetail(String jid) {
        restCommunicationManager.retrieveUserDetail(jid);
    }

    public void filter(String filterName, String contextActive) {
        restCommunicationManager.filter(filterName, contextActive);
    }

    public void searchUsers(String name) {
        // Passes true where searchUsersWithOutSubscribe passes false; that flag is the only
        // difference between the two calls.
        restCommunicationManager.searchUsers(name, true);
    }

    public void unsubscribeFromSearchUsers() {
        // Reading the jids can also clear the search flag on every row, so the unmarkSearchResult
        // call below only has work left when this list comes back empty.
        List<String> oldJids = dbDelegate.getSubscribedSearchJids();
        if (oldJids.size() > 0) {
            for (String jid : oldJids) {
                // Skips the user last subscribed through subscribeUser so that subscription
                // survives. With flagged jids a and b and lastUserSubscribing equal to b, only a
                // is unsubscribed.
                if (!lastUserSubscribing.equals(jid))
                    restCommunicationManager.subscribeToUser(jid, false, null);
            }
        }
        dbDelegate.unmarkSearchResult();
        // Reset so the next search round does not protect a jid from an earlier round.
        lastUserSubscribing = "";
    }

    @Override
    public void subscribeUser(String jid, boolean isSubscribe) {
        // Only a subscribe updates the remembered jid; an unsubscribe leaves the earlier value in
        // place.
        if (isSubscribe) {
            lastUserSubscribing = jid;
        }
        super.subscribeUser(jid, isSubscribe);
    }

    private void onSearchUserUpdated(String jid) {
        // Clears the flag for this jid only, leaving other search rows marked.
        dbDelegate.unmarkSearchResult(jid);
    }

    public void searchUsersWithOutSubscribe(String search) {
        restCommunicationManager.searchUsers(search, false);
    }

    public String getLastSubscribedUnit() {
        // Returns null instead of failing when called before registration.
        return restCommunicationManager!=null?restCommunicationManager.getLastSubscribedUnit():null;
    }

    public void setFavorites(List<String> jids) {
        if(restCommunicationEngine != null){
            restCommunicationEngine.setFavorites(jids);
        }
    }

    public List<String> getFavorites() {
        // Before registration this reads from the database, and refreshFavorites then finds the
        // engine null and only returns the list.
        return restCommunicationEngine!=null?restCommunicationEngine.getFavorites():refreshFavorites();
    }

    public List<String> refreshFavorites() {
        // The database is the source here; when the engine exists, its copy is overwritten with
        // this list.
        List<String> favJid = dbDelegate.getFavoriteJids();
        if (restCommunicationEngine != null) {
            restCommunicationEngine.setFavorites(favJid);
        }

        return favJid;
    }

    @Override
    public void filterUsers(String filterName, String contextActive) {
        // Does nothing before registration, unlike the public filter method, which needs the
        // manager to be set.
        if (restCommunicationManager != null) {
            filter(filterName, contextActive);
        }
    }

    /**
     * Each method opens the users database and closes the cursor and database in finally, so both
     * are released even if a query throws.
     */
    public static class CommunicationEngineDbDelegate extends DefaultRequestProcessor.DbDelegate {
        // Returns the unsubscribed search-result jids and clears the search-result flag on all users
        public List<String> getSubscribedSearchJids() {
            SytetixUsersDb db = null;
            Cursor myRet = null;
            List<String> jids = new ArrayList<String>();
            try {
                db = SytetixUsersDb
                        .getInstance(SytetixService.sInstance.getApplicationContext()).open();
                // Selects flagged search rows whose subscribed column is not 1, with both values
                // passed as the string 1.
                myRet = db.getUsers(new String[]{"jabberId",
                        "isSearchResult",
                        "subscribed"}, "isSearchResult = ? AND subscribed <> ?", new String[]{
                        String.valueOf(1), String.valueOf(1)});
                if (myRet != null && myRet.getCount() > 0) {
                    while (myRet.moveToNext()) {
                        String jid = myRet.getString(myRet
                                .getColumnIndex("jabberId"));
                        jids.add(jid);
                    }
                    // Runs only when rows matched, and then clears the flag on every search row,
                    // including subscribed rows that were not returned.
                    db.updateUsersSearch(0, "isSearchResult = ? ",
                            new String[]{String.valueOf(1)});
                }
            } finally {
                DbUtilHelper.closeCursor(myRet);
                DbUtilHelper.closeDb(db);
            }
            return jids;
        }

        public void unmarkSearchResult(String selectedJid) {
            SytetixUsersDb db = null;
            Cursor myRet = null;
            try {
                db = SytetixUsersDb
                        .getInstance(SytetixService.sInstance.getApplicationContext()).open();
                // Both conditions limit the update to flagged rows for this jid; an unknown or
                // unflagged jid changes nothing.
                db.updateUsersSearch(0, "isSearchResult = ? AND jabberId= ?", new String[]{String.valueOf(1),
                        selectedJid});

            } finally {
                DbUtilHelper.closeCursor(myRet);
                DbUtilHelper.closeDb(db);
            }
        }

        public void unmarkSearchResult() {
            SytetixUsersDb db = null;
            Cursor myRet = null;
            try {
                db = SytetixUsersDb
                        .getInstance(SytetixService.sInstance.getApplicationContext()).open();
                db.updateUsersSearch(0, "isSearchResult = ?",
                        new String[]{String.valueOf(1)});

            } finally {
                DbUtilHelper.closeCursor(myRet);
                DbUtilHelper.closeDb(db);
            }
        }

        public List<String> getFavoriteJids() {
            List<String> favJid = new ArrayList<String>();
            SytetixUsersDb db = null;
            Cursor favoritesUsers = null;
            try {
                db = SytetixUsersDb
                        .getInstance(SytetixService.sInstance.getApplicationContext()).open();

                favoritesUsers = db.getUsers(new String[]{"jabberId",
                        "isFavorite"}, "isFavorite = ? ", new String[]{String.valueOf(1)});

                // When no user is marked as a favorite, the method returns an empty list rather
                // than null.
                if (favoritesUsers != null && favoritesUsers.getCount() > 0) {
                    while (favoritesUsers.moveToNext()) {
                        String uJid = favoritesUsers.getString(favoritesUsers
                                .getColumnIndex("jabberId"));
                        favJid.add(uJid);
                    }
                }
            } finally {
                DbUtilHelper.closeCursor(favoritesUsers);
                DbUtilHelper.closeDb(db);
            }
            return favJid;
        }
    }

    /**
     * Each confirmed subscription clears that user's search flag, whatever the value of
     * mySubscribe.
     */
    private SytetixSubscribe.SubscribeListener searchSubscribeListener = new SytetixSubscribe.SubscribeListener() {

        @Override
        public void onUserSubscribed(String jid, boolean mySubscribe) {
            onSearchUserUpdated(jid);
        }
    };
    /**
     * Starts empty so the equals call in unsubscribeFromSearchUsers has a non-null receiver; an
     * empty value protects no jid.
     */
    private String lastUserSubscribing = "";

    @Override
    public void onClearQueuesSuccess() {
        clearQueues();
    }

    @Override
    public void onClearAllSuccess() {
        clearAll();
    }

    @Override
    public void onLoginSuccess() {

    }

    @Override
    public void onDeviceRegisteredSuccess(RestCommunicationEngine communicationEngine,
                                          RestCommunicationManager communicationManager,
                                          UserFlowListener userFlowListener) {
        // These three fields are declared outside this class, and the forwarding methods above
        // depend on them being set here.
        restCommunicationEngine = communicationEngine;
        restCommunicationManager = communicationManager;
        this.userFlowListener = userFlowListener;
    }

    @Override
    public int getListenerType() {
        return 1;
    }

    @Override
    public void onUnsubscribeSuccess() {

    }

    @Override
    protected CommunicationEngineDbDelegate createDbDelegate() {
        return new CommunicationEngineDbDelegate();
    }
}
