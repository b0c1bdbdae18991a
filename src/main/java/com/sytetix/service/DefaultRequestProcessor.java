/*
 * Processes service requests once a device has registered. It owns the REST manager and engine,
 * switches which listener receives HTTP responses during login and user phases, and tracks the
 * subscribed unit in preferences. The expected order is onDeviceRegistered, which builds or
 * refreshes the manager and engine, then onLoginSucceeded, which installs a UserFlowListener.
 * clearAll drops both, so the next registration rebuilds them. Registered
 * RequestProcessorListeners are told after each step. Database work goes through a DbDelegate
 * supplied by the subclass, which both answers and stores the user subscription state handled by
 * subscribeUser and subscribeListener.
 */
package com.sytetix.service;

import android.content.Intent;
import android.database.Cursor;

import com.googlecode.tellenix.XmppAccount;
import com.googlecode.tellenix.connection.AccountConnection;
import com.sytetix.library.beans.SytetixPresence;
import com.sytetix.library.logging.Logger;
import com.sytetix.library.providers.columns.SytetixColumns;
import com.sytetix.service.communication.framework.http.HttpAccount;
import com.sytetix.service.communication.framework.rest.listeners.QuickMessageListener;
import com.sytetix.service.communication.framework.rest.manager.RestCommunicationEngine;
import com.sytetix.service.communication.framework.rest.manager.RestCommunicationManager;
import com.sytetix.service.communication.framework.rest.manager.UserFlowListener;
import com.sytetix.service.communication.framework.rest.requests.SytetixHttpRequest;
import com.sytetix.service.communication.xmpp.request.SytetixSubscribe;
import com.sytetix.service.newpersistence.DbUtilHelper;
import com.sytetix.service.newpersistence.SytetixUsersDb;
import com.sytetix.service.statemachine.LoginStateMachineProcessor;

import java.util.ArrayList;
import java.util.List;

/**
 * D lets a subclass supply a DbDelegate subclass while this base class calls only the shared
 * operations.
 */
public abstract class DefaultRequestProcessor<D extends DefaultRequestProcessor.DbDelegate> {

    protected final static String SOURCE = LoginStateMachineProcessor.class.getSimpleName();

    /**
     * Notified after each step; addRequestProcessorListener keeps it free of duplicates.
     */
    protected List<RequestProcessorListener> listeners;

    /**
     * Null before the first registration that did not fail and after clearAll; most request
     * methods use it directly.
     */
    protected RestCommunicationManager restCommunicationManager;

    protected RestCommunicationEngine restCommunicationEngine;

    /**
     * Stays null until onLoginSucceeded, so listeners told of a registration before any login
     * receive null.
     */
    protected UserFlowListener userFlowListener;

    protected D dbDelegate;

    protected ServicePreferencesManager preferencesManager;

    /**
     * Completion callback passed with each user subscription request; it forwards the server's
     * answer so the stored subscribed flag follows it.
     */
    protected SytetixSubscribe.SubscribeListener subscribeListener = new SytetixSubscribe.SubscribeListener() {

        @Override
        public void onUserSubscribed(String jabberId, boolean subscribe) {
            onUserSubscribeFinished(jabberId, subscribe);
        }
    };

    public DefaultRequestProcessor(ServicePreferencesManager preferencesManager) {
        this.listeners = new ArrayList<>();
        this.preferencesManager = preferencesManager;
        // createDbDelegate runs inside this constructor, before subclass field initializers and
        // constructor bodies, so an implementation must not rely on subclass fields.
        this.dbDelegate = createDbDelegate();

    }

    public void onDeviceRegistered(AccountConnection accountConnection, XmppAccount account,
            boolean isSecureMode) {

        Logger.trace(SOURCE, ">> onDeviceRegistered()");
        // A connection in the Failed state leaves the manager, engine and listeners untouched.
        if (accountConnection.getCurrentState() != AccountConnection.State.Failed) {
            // The first registration builds the manager; later ones reuse it with the new HTTP
            // domain, port, XMPP domain and JID.
            if (restCommunicationManager == null) {
                restCommunicationManager = new RestCommunicationManager(HttpAccount.sInstance.getHttpDomain(),
                        account.getDomain(), HttpAccount.sInstance.getHttpPort(), account.getJid());
            } else {
                restCommunicationManager.setData(HttpAccount.sInstance.getHttpDomain(), account.getDomain(),
                        HttpAccount.sInstance.getHttpPort(), account.getJid());
            }

            // The static HTTP request settings are rewritten only when not in secure mode, or when
            // the port is the string "80".
            if (!isSecureMode || HttpAccount.sInstance.getHttpPort().equals("80")) {
                RestCommunicationManager.setHttpRequests(HttpAccount.sInstance.getHttpDomain(),
                        HttpAccount.sInstance.getHttpPort());
            }
            // Drops data from an earlier session before this account's credentials are installed.
            restCommunicationManager.clearData();

            SytetixHttpRequest.setUserNameAndPassword(account.getJid(), account.getPassword());

            // http login responses go to the login state machine
            restCommunicationManager.setStateListener(SytetixService.sInstance.getLoginStateMachine().getLoginStateListener());

            // The engine is built only once, with the first accountConnection; later registrations
            // keep it and only empty its favorites list.
            if (restCommunicationEngine == null) {
                restCommunicationEngine = new RestCommunicationEngine(accountConnection, restCommunicationManager);
            }
            restCommunicationEngine.clearFavoritesList();

            // Listeners receive the current userFlowListener, which is null until a login has
            // succeeded.
            for (RequestProcessorListener requestProcessorListener : listeners) {
                requestProcessorListener.onDeviceRegisteredSuccess(restCommunicationEngine, restCommunicationManager,
                        userFlowListener);
            }

        }
    }

    public void onLoginSucceeded(AccountConnection accountConnection) {
        Logger.trace(SOURCE, "<< onLoginSucceded()");
        // Listeners are told before the response listener is swapped.
        for (RequestProcessorListener requestProcessorListener : listeners) {
            requestProcessorListener.onLoginSuccess();
        }

        // user should be logged in, set the user flow listener to listen to httpResponses
        userFlowListener = new UserFlowListener(restCommunicationManager);
        // Needs the manager built by onDeviceRegistered; without it this throws a
        // NullPointerException.
        restCommunicationManager.setStateListener(userFlowListener);

        // check to see if quick messages are changed to be sent to the server
        if (SytetixService.sInstance.isQuickMessagesChanged()) {
            // The changed user list is sent once and the flag is cleared, so later logins do not
            // send it again.
            this.restCommunicationManager.sendQuickMessages(SytetixService.sInstance.getUserQuickMessages());
            SytetixService.sInstance.setQuickMessagesChanged(false);

            // send new quick messages to whole application
            Intent intent = new Intent("com.sytetix.library.quickMessageReceived");

            // These casts require each getter to return an ArrayList; any other List type would
            // throw ClassCastException.
            intent.putStringArrayListExtra("com.sytetix.library.userQuickMessageList",
                    (ArrayList<String>) SytetixService.sInstance.getUserQuickMessages());
            intent.putStringArrayListExtra("com.sytetix.library.orgQuickMessageList",
                    (ArrayList<String>) SytetixService.sInstance.getOrgQuickMessages());
            intent.putStringArrayListExtra("com.sytetix.library.unitQuickMessageList",
                    (ArrayList<String>) SytetixService.sInstance.getSystemQuickMessages());

            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Only receivers holding this permission get the broadcast.
            SytetixService.getContext().sendBroadcast(intent, "com.sytetix.library.permission.ACCESS_SYTETIX_RECEIVERS");

        }
    }

    /**
     * Called from the constructor; return the delegate used for presence and subscription storage.
     */
    protected abstract D createDbDelegate();

    // Request methods

    public void retrieveUsersFromUnit(XmppAccount account, String unitName, String buildingName) {

        try {
            // Without a manager no request can go out, so reply at once with action type 5, naming
            // the unit and building.
            if (restCommunicationManager == null) {
                Intent intent = new Intent("com.sytetix.library.userFromUnitReceived");
                intent.putExtra("com.sytetix.library.extraActionType", 5);
                intent.putExtra("com.sytetix.library.extraUnitName", unitName);
                intent.putExtra("com.sytetix.library.extraBuildingName", buildingName);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                SytetixService.getContext().sendBroadcast(intent, "com.sytetix.library.permission.ACCESS_SYTETIX_RECEIVERS");
            } else {
                // Fetch only when the pair differs from the logged unit and building, and the last
                // subscription key, built as building+unit, names a different unit. For example,
                // with logged North/ICU, asking for North/ER while the last key is "North+ER"
                // skips the fetch. All comparisons ignore case.
                if (!(unitName.equalsIgnoreCase(this.restCommunicationManager.getLoggedUnitName()) && buildingName
                        .equalsIgnoreCase(this.restCommunicationManager.getLoggedBuldingName()))
                    && !this.restCommunicationManager.getLastSubscribedUnit()
                        .equalsIgnoreCase(buildingName + "+" + unitName)) {

                    // before retrieving new users, unsubscribe from last subscribed unit
                    unsubscribeFromLastUnit();
                    this.restCommunicationManager.retrieveUsersFromUnit(unitName, buildingName);
                    // Recorded so the next unsubscribeFromLastUnit knows which unit to leave.
                    preferencesManager.commitString("lastSubscribedUnit", unitName);
                    preferencesManager.commitString("lastSubscribedBuilding", buildingName);
                } else {
                    // A skipped fetch is answered with action type 4, carrying only the unit name.
                    Intent intent = new Intent("com.sytetix.library.userFromUnitReceived");
                    intent.putExtra("com.sytetix.library.extraActionType", 4);
                    intent.putExtra("com.sytetix.library.extraUnitName", unitName);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    SytetixService.getContext().sendBroadcast(intent, "com.sytetix.library.permission.ACCESS_SYTETIX_RECEIVERS");
                }
            }
        } catch (Exception e) {
            // Exceptions, such as a null unit or building name, end here and are only logged.
            Logger.exception(SOURCE, e);
        }

    }

    /**
     * Try to get data from shared preferences to unsubscribe from last
     * subscribe unit and set the presence for this users to offline
     */
    public void unsubscribeFromLastUnit() {

        try {
            String lastUnit = preferencesManager.getString("lastSubscribedUnit");
            String lastBuilding = preferencesManager.getString("lastSubscribedBuilding");

            // Empty stored names mean no unit is subscribed, so nothing is sent.
            if (!"".equalsIgnoreCase(lastUnit) && !"".equalsIgnoreCase(lastBuilding)) {
                // Copied into finals for the background thread, which may run after the
                // preferences below are cleared.
                final String unitName = lastUnit;
                final String buildingName = lastBuilding;

                // Sends an unsubscribe (false) for the building+unit key with no completion
                // listener; with no manager this throws, and the catch logs it before the
                // preferences are cleared.
                this.restCommunicationManager.subscribeUnit(lastBuilding + "+" + lastUnit, false, null);

                for (RequestProcessorListener requestProcessorListener : listeners) {
                    requestProcessorListener.onUnsubscribeSuccess();
                }
                // Cleared so that a second call sends nothing.
                preferencesManager.commitString("lastSubscribedUnit", "");
                preferencesManager.commitString("lastSubscribedBuilding", "");

                // The presence update runs on its own thread, so the caller does not wait on the
                // database.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Logger.debug(SOURCE, "Set Presence offline for " + buildingName + " " + unitName);
                        dbDelegate.setOfflinePresenceForUnit(unitName, buildingName);
                    }
                }).start();
            }

        } catch (Exception e) {
            Logger.exception(SOURCE, e);
        }
    }

    public void getQuickMessage(QuickMessageListener quickMessageListener) {
        // Needs a manager from onDeviceRegistered; the result arrives through the given listener.
        this.restCommunicationManager.getQuickMessages(quickMessageListener);
    }

    /**
     * Reached through subscribeListener when the server answers a user subscription request.
     */
    protected void onUserSubscribeFinished(String jabberId, boolean subscribe) {
        dbDelegate.updateSubscribeForUser(jabberId, subscribe);
    }

    /**
     * Unregisters the engine's listeners before dropping the references, then tells listeners; the
     * next onDeviceRegistered rebuilds the manager and engine.
     */
    public void clearAll() {
        if (this.restCommunicationEngine != null) {
            this.restCommunicationEngine.unregisterListeners();
        }

        restCommunicationEngine = null;

        if (this.restCommunicationManager != null) {
            this.restCommunicationManager.clearData();
        }

        restCommunicationManager = null;

        userFlowListener = null;

        for (RequestProcessorListener requestProcessorListener : listeners) {
            requestProcessorListener.onClearAllSuccess();
        }
    }

    /**
     * Holds no queues itself; it only tells the listeners.
     */
    public void clearQueues() {
        for (RequestProcessorListener requestProcessorListener : listeners) {
            requestProcessorListener.onClearQueuesSuccess();
        }
    }

    public void addRequestProcessorListener(RequestProcessorListener requestProcessorListener) {
        // Duplicates are found with equals, so adding the same listener twice still notifies it
        // once.
        if (!listeners.contains(requestProcessorListener)) {
            listeners.add(requestProcessorListener);
        }
    }

    public void subscribeUser(String jabberId, boolean subscribe) {
        // Without a manager the request is dropped with no callback.
        if (restCommunicationManager != null) {
            boolean isUserSubscribed = dbDelegate.isUserSubscribed(jabberId);
            // only send a request when the stored state differs
            if (isUserSubscribed != subscribe) {
                restCommunicationManager.subscribeToUser(jabberId, subscribe, subscribeListener);
            }
        }
    }

    /**
     * Default database operations on the users store; each opens the shared SytetixUsersDb and
     * closes it in finally, even when the call throws.
     */
    public static class DbDelegate {

        public void setOfflinePresenceForUnit(String unitName, String buildingName) {
            SytetixUsersDb sytetixUsersDb = null;
            try {
                sytetixUsersDb = SytetixUsersDb.getInstance(
                        SytetixService.sInstance.getApplicationContext()).open();
                // Single quotes are doubled, the SQL escape for a quote inside a string literal,
                // e.g. a unit named A'B is passed as A''B.
                sytetixUsersDb.updateUserPresence(SytetixPresence.OFFLINE.getPresenceId(),
                        unitName.replaceAll("'", "''"), buildingName.replaceAll("'", "''"), 0);
            } finally {
                DbUtilHelper.closeDb(sytetixUsersDb);
            }
        }

        public void updateSubscribeForUser(String jabberId, boolean subscribe) {
            SytetixUsersDb sytetixUsersDb = null;
            Cursor cursor = null;
            try {
                sytetixUsersDb = SytetixUsersDb.getInstance(
                        SytetixService.sInstance.getApplicationContext()).open();
                // Stores the flag as 1 or 0, then tells observers of the users content URI to
                // reload.
                sytetixUsersDb.updateUserSubscribed(subscribe ? 1 : 0, jabberId);
                SytetixService.getContext().getContentResolver()
                        .notifyChange(SytetixColumns.UsersColumns.CONTENT_URI, null);
            } finally {
                DbUtilHelper.closeCursor(cursor);
                DbUtilHelper.closeDb(sytetixUsersDb);
            }
        }

        public boolean isUserSubscribed(String jabberId) {
            SytetixUsersDb sytetixUsersDb = null;
            Cursor cursor = null;
            try {
                sytetixUsersDb = SytetixUsersDb.getInstance(
                        SytetixService.sInstance.getApplicationContext()).open();

                // Looks the user up by JID through a bound argument.
                cursor = sytetixUsersDb.getUsers(new String[] {
                        "jabberId",
                        "subscribed"
                }, "jabberId = ? ",
                        new String[] {
                                jabberId
                        });

                // Only the first matching row is read, and subscribed must equal exactly 1 to
                // count.
                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    boolean isSubscribed = (cursor.getInt(cursor
                            .getColumnIndex("subscribed")) == 1) ? true : false;
                    return isSubscribed;
                }
                // An unknown user counts as not subscribed, so subscribeUser sends a request for
                // it only when subscribing.
                return false;
            } finally {
                DbUtilHelper.closeCursor(cursor);
                DbUtilHelper.closeDb(sytetixUsersDb);
            }
        }
    }

    /**
     * Callbacks for registration, login, unsubscribe and both clear steps; each listener also
     * reports a type through getListenerType, and two type values are defined here.
     */
    public interface RequestProcessorListener {
        int TYPE_LOGIN_STATE_MACHINE_LISTENER = 2;

        int TYPE_DEFAULT_LISTENER = 1;

        void onLoginSuccess();

        void onUnsubscribeSuccess();

        void onClearQueuesSuccess();

        void onClearAllSuccess();

        void onDeviceRegisteredSuccess(RestCommunicationEngine restCommunicationEngine,
                RestCommunicationManager restCommunicationManager, UserFlowListener userFlowListener);

        abstract int getListenerType();
    }
}
