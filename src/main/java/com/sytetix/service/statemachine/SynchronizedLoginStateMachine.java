/*
 * Serializes the login state machine by overriding its entry points, transition steps, reply
 * handlers and user notifications so that each one runs the superclass logic while holding one
 * private monitor. Threads calling in concurrently, such as user actions, disconnect and
 * reachability listeners or REST and roster replies, each block until the step already in progress
 * returns. Java monitors are reentrant, so a superclass step that calls another overridden step on
 * the same thread takes the lock again instead of deadlocking. The class keeps no state of its own
 * besides the lock; all machine state stays in the superclass.
 */
package com.sytetix.service.statemachine;

import com.googlecode.tellenix.XmppAccount;
import com.googlecode.tellenix.connection.AccountConnection;
import com.sytetix.library.beans.SytetixUser;
import com.sytetix.service.ServicePreferencesManager;
import com.sytetix.service.comm.Event;

import java.beans.PropertyChangeEvent;
import java.util.Hashtable;
import java.util.List;

/**
 * The synchronized version of the {@link SytetixLoginStateMachine} that guards
 * every transition with a shared lock to process the predefined login/logout
 * transition series.
 * <p>
 * The idea is to avoid that different transitions are processed inside an
 * undefined order, or which can cause invalid states.
 * </p>
 */
public class SynchronizedLoginStateMachine extends SytetixLoginStateMachine {

    /**
     * A private object is locked rather than this, so no outside code can take this monitor and
     * stall or deadlock the transitions. It is final, so every override always locks the same
     * object. It is assigned only after the superclass constructor returns, so that constructor
     * must not call any of these overrides.
     */
    private final Object lock = new Object();

    /**
     * Constructor
     *
     * @param servicePreferencesManager The {@link ServicePreferencesManager}
     *
     */
    public SynchronizedLoginStateMachine(
            ServicePreferencesManager servicePreferencesManager) {
        // Only passes the preferences manager up; the lock field above is initialized after this
        // call completes.
        super(servicePreferencesManager);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void login(XmppAccount xmppAccount) {
        // Blocks while another thread runs any guarded step, so a login cannot interleave with a
        // running logout, reconnect or reply handler. The monitor is released when super.login
        // returns or throws.
        synchronized (lock) {
            // Any override the superclass invokes from here takes the same lock again on this
            // thread, which reentrancy permits without waiting.
            super.login(xmppAccount);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void logout() {
        // Holding the lock for the whole logout means a login, disconnect or reply arriving
        // meanwhile waits and then sees the state logout left behind, not a half-finished one.
        synchronized (lock) {
            super.logout();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void startReconnect(AccountConnection accountConnection) {
        // The connection is handed to the superclass unchanged; a reconnect requested while
        // another step runs starts only after that step returns.
        synchronized (lock) {
            super.startReconnect(accountConnection);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void cancelLogin() {
        // Cancelling waits for the current step to finish instead of interrupting it, so a cancel
        // takes effect between steps, never in the middle of one.
        synchronized (lock) {
            super.cancelLogin();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void checkInternetConnection() {
        // Protected steps are locked too, not only the public entry points, so a subclass or
        // callback calling a step directly is still serialized with every other override.
        synchronized (lock) {
            super.checkInternetConnection();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void connectToServerInternal() {
        // If reached from another guarded step on the same thread, this is a nested reentrant
        // acquisition and adds no waiting.
        synchronized (lock) {
            super.connectToServerInternal();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void resetInternetStatus() {
        synchronized (lock) {
            super.resetInternetStatus();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void checkIfUserWasOnline() {
        synchronized (lock) {
            super.checkIfUserWasOnline();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void handleValidSIDResponse() {
        synchronized (lock) {
            super.handleValidSIDResponse();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void retryConnection() {
        synchronized (lock) {
            super.retryConnection();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void authenticateUser() {
        synchronized (lock) {
            // Whatever the superclass does here runs with the lock held; if it waits on the
            // network, every other guarded method waits that long as well. The same holds for each
            // override in this class.
            super.authenticateUser();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void clearPassword() {
        // Locked on its own, so a direct call is serialized just like a larger step that may
        // include it.
        synchronized (lock) {
            super.clearPassword();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void clearUsername() {
        synchronized (lock) {
            super.clearUsername();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void clearOldUserDataAsynchronously() {
        synchronized (lock) {
            // The lock covers only what runs on the calling thread before super returns; work the
            // superclass hands to another thread runs outside it unless that work calls back
            // through one of these overrides.
            super.clearOldUserDataAsynchronously();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void sendInitialPresence() {
        synchronized (lock) {
            super.sendInitialPresence();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void startConnectionMonitoring() {
        synchronized (lock) {
            super.startConnectionMonitoring();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void cleanUserData() {
        synchronized (lock) {
            super.cleanUserData();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void checkETags() {
        synchronized (lock) {
            super.checkETags();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void restoreUserContact() {
        synchronized (lock) {
            super.restoreUserContact();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void processPrivateData() {
        synchronized (lock) {
            // Each process step holds the lock while applying a received result, so two results
            // arriving at once are applied one after the other, not interleaved.
            super.processPrivateData();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void processRosterResponse() {
        synchronized (lock) {
            super.processRosterResponse();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void unsubscribeAll() {
        synchronized (lock) {
            super.unsubscribeAll();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void processHierarchyResponse() {
        synchronized (lock) {
            super.processHierarchyResponse();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void processBuildings() {
        synchronized (lock) {
            super.processBuildings();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void processUnits() {
        synchronized (lock) {
            super.processUnits();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void processUserDetails() {
        synchronized (lock) {
            super.processUserDetails();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void processUserUnitDetails() {
        synchronized (lock) {
            super.processUserUnitDetails();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void requestServerFeatures() {
        synchronized (lock) {
            super.requestServerFeatures();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void logoutFromServer() {
        synchronized (lock) {
            super.logoutFromServer();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void handleDeviceSwitched() {
        synchronized (lock) {
            super.handleDeviceSwitched();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void clearDatabase() {
        synchronized (lock) {
            super.clearDatabase();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void handleDatabaseCleaned() {
        synchronized (lock) {
            super.handleDatabaseCleaned();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void registerDevice() {
        // Device registration runs under the lock, so its outcome callbacks further down cannot
        // run until this step has returned.
        synchronized (lock) {
            super.registerDevice();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void requestRoster() {
        synchronized (lock) {
            super.requestRoster();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void requestQuickMessage() {
        synchronized (lock) {
            super.requestQuickMessage();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadPrivateData() {
        synchronized (lock) {
            super.loadPrivateData();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void processQuickContacts() {
        synchronized (lock) {
            super.processQuickContacts();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void fetchDirectoryHierarchy() {
        synchronized (lock) {
            // The lock is released once the fetch step returns; handling any later reply is
            // serialized only if it enters through one of these overrides.
            super.fetchDirectoryHierarchy();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void fetchBuildings() {
        synchronized (lock) {
            super.fetchBuildings();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void fetchUnits() {
        synchronized (lock) {
            super.fetchUnits();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void fetchUserDetails() {
        synchronized (lock) {
            super.fetchUserDetails();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void fetchUserUnitDetails() {
        synchronized (lock) {
            super.fetchUserUnitDetails();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void processFavorites() {
        synchronized (lock) {
            super.processFavorites();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void restorePresence() {
        synchronized (lock) {
            super.restorePresence();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void sendLoggedInNotification() {
        synchronized (lock) {
            super.sendLoggedInNotification();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void notifyUserOfConnectionFailure() {
        synchronized (lock) {
            // Notification steps are guarded as well, so a message to the user never runs
            // concurrently with a transition step.
            super.notifyUserOfConnectionFailure();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void notifyUserOfSIDFailure() {
        synchronized (lock) {
            super.notifyUserOfSIDFailure();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void notifyUserLogoutError() {
        synchronized (lock) {
            super.notifyUserLogoutError();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void notifyUserDeviceRegistrationError() {
        synchronized (lock) {
            super.notifyUserDeviceRegistrationError();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void notifyUserQuickMessageFailure() {
        synchronized (lock) {
            super.notifyUserQuickMessageFailure();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void notifyUserOfPrivateDataFailure() {
        synchronized (lock) {
            super.notifyUserOfPrivateDataFailure();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void notifyUserOfHierarchyFetchError() {
        synchronized (lock) {
            super.notifyUserOfHierarchyFetchError();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void notifyUserOfBuildingsFetchError() {
        synchronized (lock) {
            super.notifyUserOfBuildingsFetchError();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void notifyUserOfUnitsFetchError() {
        synchronized (lock) {
            super.notifyUserOfUnitsFetchError();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void notifyUserOfUserDetailsFetchError() {
        synchronized (lock) {
            super.notifyUserOfUserDetailsFetchError();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void notifyUserOfUserUnitDetailsFetchError() {
        synchronized (lock) {
            super.notifyUserOfUserUnitDetailsFetchError();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void notifyUserOfFavoritesError() {
        synchronized (lock) {
            super.notifyUserOfFavoritesError();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void moveToDeviceRegistrationSuccess() {
        synchronized (lock) {
            super.moveToDeviceRegistrationSuccess();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDeviceRegisteredFailed() {
        // A public callback, so any thread reporting the failed registration waits here for the
        // lock before the superclass reacts.
        synchronized (lock) {
            super.onDeviceRegisteredFailed();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // PropertyChangeSupport fires events on the thread that changed the property, which can be
        // any thread; taking the lock here orders them with the other transitions.
        synchronized (lock) {
            super.propertyChange(evt);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void moveToHierachyReceived(
            Hashtable<String, String> uriLocator) {
        // The lock guards this object's state, not the table argument; a caller that keeps
        // modifying the table is not held back by it.
        synchronized (lock) {
            super.moveToHierachyReceived(uriLocator);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void moveToUserDetailsFetched(List<SytetixUser> sytetixUsers,
            String eTag, boolean inUnit, int statusCode,
            String myUnitUrl) {
        synchronized (lock) {
            // All five reply values are passed through in their original order while the lock is
            // held.
            super.moveToUserDetailsFetched(sytetixUsers, eTag, inUnit,
                    statusCode, myUnitUrl);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void moveToBuildingsFetched(
            Hashtable<String, String> buildingsUriLocator) {
        synchronized (lock) {
            super.moveToBuildingsFetched(buildingsUriLocator);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onRestUsersFromUnitsReceived() {
        synchronized (lock) {
            super.onRestUsersFromUnitsReceived();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onRestCallUsersReceived(List<String> usersJabberIds) {
        synchronized (lock) {
            super.onRestCallUsersReceived(usersJabberIds);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onRestUnitsFromBuildingReceived(Hashtable<String, String> unitsjids,
            String building, String eTag, int statuscode) {
        synchronized (lock) {
            // The units replies of several buildings arrive on different threads and count up
            // together.
            super.onRestUnitsFromBuildingReceived(unitsjids, building, eTag, statuscode);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void moveToUnitsFetched() {
        synchronized (lock) {
            super.moveToUnitsFetched();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onRosterReceived(boolean isSuccess) {
        // The success flag is forwarded unchanged; a roster reply that arrives during another step
        // waits for that step to finish.
        synchronized (lock) {
            super.onRosterReceived(isSuccess);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void preventListenersFromBeingNotified() {
        // Locked so that suppressing listener notification takes effect between steps, never
        // partway through one that is already notifying.
        synchronized (lock) {
            super.preventListenersFromBeingNotified();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void preventStateChangesOnNotification() {
        synchronized (lock) {
            super.preventStateChangesOnNotification();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onServerFeaturesReceived(boolean hasRestApi,
            boolean p2aServer) {
        synchronized (lock) {
            // Both feature flags are forwarded as received, with the lock held so the superclass
            // can act on them without another step running in between.
            super.onServerFeaturesReceived(hasRestApi, p2aServer);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onQuickMessageReceived(boolean isSuccess) {
        synchronized (lock) {
            super.onQuickMessageReceived(isSuccess);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onFavoriteDataReceived(boolean isSuccess) {
        synchronized (lock) {
            super.onFavoriteDataReceived(isSuccess);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void moveToLostInternetConnection() {
        synchronized (lock) {
            // Java monitors are not fair, so when a loss and a regain of the connection are
            // reported close together, the order in which the two waiting threads get the lock is
            // not guaranteed to be the order of arrival.
            super.moveToLostInternetConnection();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void moveToRegainedInternet() {
        synchronized (lock) {
            super.moveToRegainedInternet();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCheckSidEvent(Event event) {
        synchronized (lock) {
            // The event is forwarded unchanged under the lock, so a SID check result cannot
            // overlap a login or logout step.
            super.onCheckSidEvent(event);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDisconnected(boolean shouldReconnect,
            boolean sendDisconnectNotification, int disconnectEvent) {
        synchronized (lock) {
            // All three disconnect arguments reach the superclass unchanged; the disconnect is
            // handled only after any running step returns.
            super.onDisconnected(shouldReconnect, sendDisconnectNotification,
                    disconnectEvent);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onWrongClient() {
        synchronized (lock) {
            super.onWrongClient();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDeviceSwitched() {
        synchronized (lock) {
            super.onDeviceSwitched();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onReachabilityChange(boolean reachable) {
        synchronized (lock) {
            // Reachability changes from a network listener queue on the lock like every other
            // callback, so only one is applied at a time.
            super.onReachabilityChange(reachable);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void clearUserData(boolean clearUsername) {
        synchronized (lock) {
            // The flag is passed unchanged; clearing user data under the lock keeps it from
            // running alongside any other guarded step.
            super.clearUserData(clearUsername);
        }
    }
}
