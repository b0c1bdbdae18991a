/*
 * Runs the REST calls of the login sequence for the login state machine, using the manager,
 * engine, database delegate, listeners and preferences inherited from DefaultRequestProcessor.
 * onDeviceRegistered stores the account and hands over to the inherited setup. After that, the
 * state machine drives the steps: hierarchy and its root uris, buildings and units, the user's
 * details, unit and building, unit users, then favorites. resubscribe replays the stored presence
 * subscriptions and the last browsed unit onto the server. Database access goes through the nested
 * delegate, which the inherited code obtains from createDbDelegate.
 */
package com.sytetix.service.statemachine;

import android.database.Cursor;

import com.googlecode.tellenix.XmppAccount;
import com.googlecode.tellenix.connection.AccountConnection;
import com.sytetix.library.logging.Logger;
import com.sytetix.service.DefaultRequestProcessor;
import com.sytetix.service.ServicePreferencesManager;
import com.sytetix.service.SytetixService;
import com.sytetix.service.communication.framework.rest.manager.UserFlowListener;
import com.sytetix.service.newpersistence.DbUtilHelper;
import com.sytetix.service.newpersistence.SytetixUsersDb;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Carries out the REST steps of the login sequence for SytetixLoginStateMachine, through the
 * RestCommunicationManager and RestCommunicationEngine that onDeviceRegistered set up. The
 * replies come back to the state machine's RestStateListener. The step methods are called only
 * after onDeviceRegistered, in the order of the login sequence.
 */
public class LoginStateMachineProcessor extends DefaultRequestProcessor<LoginStateMachineProcessor.LoginStateMachineDbDelegate> {

    /**
     * The account of the last device registration; its jid is the user the details are fetched
     * for.
     */
    private XmppAccount account;

    public LoginStateMachineProcessor(ServicePreferencesManager preferencesManager) {
        super(preferencesManager);
    }

    @Override
    public void onDeviceRegistered(AccountConnection accountConnection, XmppAccount account, boolean isSecureMode) {
        // Stored before the inherited handling runs, and read later by fetchUserDetail for the
        // jid.
        this.account = account;
        super.onDeviceRegistered(accountConnection, account, isSecureMode);
    }

    public void retrieveHierarchy() {
        restCommunicationManager.retrieveHierarchy();
    }

    /**
     * The root uris of the hierarchy ("Building", "User", ...) locate the next requests.
     */
    public void onHierarcyReceived(Hashtable<String, String> rootUris) {
        restCommunicationManager.setUriLocator(rootUris);
    }

    public void retrieveBuildings() {
        restCommunicationManager.retrieveBuildings();
    }

    /**
     * Stores the units of a building the server sent (with the building's eTag), replacing the
     * building's stored units.
     */
    public void updateUnits(String buildingName, String eTag, Hashtable<String, String> unitsUriLocator) {
        dbDelegate.updateUnits(buildingName, eTag, unitsUriLocator);
    }

    /**
     * Fetches the logged in user's own details; the reply goes to the state machine.
     */
    public void fetchUserDetail(SytetixLoginStateMachine loginStateMachine) {
        // The account comes only from onDeviceRegistered; before that call it is null and getJid
        // throws NullPointerException.
        restCommunicationManager.retrieveUserDetail(account.getJid(), loginStateMachine);
    }

    /**
     * Records the user's own unit and building and tells the listeners that follow the login.
     */
    public void setUnitAndBuilding(String unitName, String buildingName) {
        restCommunicationManager.setUserInformation(unitName, buildingName);
        // Only listeners reporting TYPE_LOGIN_STATE_MACHINE_LISTENER are cast and notified. That
        // type check is what makes the cast valid, so any listener returning that type must
        // implement LoginStateMachineRequestProcessorListener.
        for (RequestProcessorListener requestProcessorListener : listeners) {
            if (requestProcessorListener.getListenerType() == RequestProcessorListener.TYPE_LOGIN_STATE_MACHINE_LISTENER) {
                ((LoginStateMachineRequestProcessorListener) requestProcessorListener)
                        .onUnitAndBuildingSetSuccess(unitName, buildingName);
            }
        }
    }

    /**
     * Fetches the users of the user's own unit; unitUrl is used when the unit is not stored.
     */
    public void retrieveUsersFromUnit(String unitName, String buildingName, String unitUrl) {
        restCommunicationManager.retrieveUsersFromUnit(unitName, buildingName, unitUrl);
    }

    public void processFavorites() {
        // Goes to the engine rather than the manager, unlike the other steps.
        restCommunicationEngine.processFavorites();
    }

    /**
     * Once logged in, subscribes again to the presence of every user stored as subscribed and to
     * the last unit browsed, so the server's subscriptions match the stored ones after a fresh
     * login (which unsubscribed from all) or a new session. Does nothing before device
     * registration.
     */
    public void resubscribe() {
        // The REST manager exists only after device registration, which is how an early call is
        // recognised.
        if (restCommunicationManager == null) {
            Logger.debug(SOURCE, "resubscribe() no REST manager");
            return;
        }
        List<String> jids = dbDelegate.getSubscribedJids();
        Logger.debug(SOURCE, "resubscribe() users: " + jids.size());
        for (String jid : jids) {
            // One request per stored jid, in the order the database returns them.
            restCommunicationManager.subscribeToUser(jid, true, null);
        }
        String lastUnit = preferencesManager.getString("lastSubscribedUnit");
        String lastBuilding = preferencesManager.getString("lastSubscribedBuilding");
        // Both preference values must differ from the empty string. The unit is then addressed as
        // building+unit, so "B1" and "U7" give "B1+U7".
        if (!"".equals(lastUnit) && !"".equals(lastBuilding)) {
            restCommunicationManager.subscribeUnit(lastBuilding + "+" + lastUnit, true, null);
        }
    }

    @Override
    protected LoginStateMachineDbDelegate createDbDelegate() {
        return new LoginStateMachineDbDelegate();
    }

    /**
     * Database side of the processor: reads subscription state from the users database and passes
     * unit updates on to UserFlowListener.
     */
    public static class LoginStateMachineDbDelegate extends DefaultRequestProcessor.DbDelegate {

        public List<String> getSubscribedJids() {
            List<String> jids = new ArrayList<String>();
            SytetixUsersDb db = null;
            Cursor cursor = null;
            // Opened per call and closed in finally, cursor before database, even when the query
            // or a read throws.
            try {
                db = SytetixUsersDb.getInstance(SytetixService.sInstance.getApplicationContext()).open();
                cursor = db.getSubscribedDistinctJid();
                // A null cursor counts as no rows and gives an empty list.
                while (cursor != null && cursor.moveToNext()) {
                    // jabberId must be among the cursor's columns; otherwise getColumnIndex
                    // returns -1 and getString fails.
                    jids.add(cursor.getString(cursor.getColumnIndex("jabberId")));
                }
            } finally {
                DbUtilHelper.closeCursor(cursor);
                DbUtilHelper.closeDb(db);
            }
            return jids;
        }

        public void updateUnits(String buildingName, String eTag, Hashtable<String, String> unitsUriLocator) {
            // stored as the units a building update brings in
            UserFlowListener.updateUnits(buildingName, eTag, unitsUriLocator);
        }
    }

    /**
     * A listener that follows the login (getListenerType() returns TYPE_LOGIN_STATE_MACHINE_LISTENER)
     * also learns the user's unit and building.
     */
    public interface LoginStateMachineRequestProcessorListener extends DefaultRequestProcessor.RequestProcessorListener {

        /**
         * Called once per setUnitAndBuilding, after the REST manager has been given the new
         * values.
         */
        void onUnitAndBuildingSetSuccess(String unitName, String buildingName);
    }
}
