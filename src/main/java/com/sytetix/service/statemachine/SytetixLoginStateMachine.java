/*
 * Runs login, reconnection and logout for one XMPP account through a state machine context that is
 * built around this object and moved forward by named events. The public entry points (login,
 * logout, cancelLogin, startReconnect), the connection callbacks, the REST and XMPP reply
 * listeners, and the network and reachability notices each fire events on the context. The
 * protected methods send requests, post authentication events and fire the next event when a reply
 * arrives. Replies arrive in this order: connected, server features, device registered, quick
 * messages, private data, hierarchy, buildings, units, user details, user unit details, favorites,
 * roster. Stale replies are dropped by the shouldNotify flags and the listeners' notify switches.
 * A disconnect that arrives during a transition is held in shouldEnterInDisconnect until the next
 * state change.
 */
package com.sytetix.service.statemachine;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.googlecode.tellenix.XmppAccount;
import com.googlecode.tellenix.XmppException;
import com.googlecode.tellenix.connection.AccountConnection;
import com.googlecode.tellenix.connection.ConnectionStateChangeListener;
import com.sytetix.library.SytetixLibraryConstants;
import com.sytetix.library.beans.SytetixPresence;
import com.sytetix.library.beans.SytetixUser;
import com.sytetix.library.events.SytetixEventAuthentication;
import com.sytetix.library.events.SytetixEventUIFlow;
import com.sytetix.library.logging.Logger;
import com.sytetix.library.providers.columns.SytetixColumns;
import com.sytetix.service.ServicePreferencesManager;
import com.sytetix.service.SytetixService;
import com.sytetix.service.comm.ApplicationEvents;
import com.sytetix.service.comm.Event;
import com.sytetix.service.communication.comm.gcm.GCMUpdateManager;
import com.sytetix.service.communication.framework.EventListener;
import com.sytetix.service.communication.framework.RequestManager;
import com.sytetix.service.communication.framework.Response;
import com.sytetix.service.communication.framework.http.HttpAccount;
import com.sytetix.service.communication.framework.http.HttpResponseCode;
import com.sytetix.service.communication.framework.http.requests.CheckSIDRequest;
import com.sytetix.service.communication.framework.rest.listeners.KeepAliveListener;
import com.sytetix.service.communication.framework.rest.listeners.LogoutListener;
import com.sytetix.service.communication.framework.rest.listeners.PrivateDataListener;
import com.sytetix.service.communication.framework.rest.listeners.QuickMessageListener;
import com.sytetix.service.communication.framework.rest.listeners.RosterReceivedListener;
import com.sytetix.service.communication.framework.rest.manager.RestStateListener;
import com.sytetix.service.communication.framework.util.IntentReceiver;
import com.sytetix.service.communication.framework.util.ServiceRegistry;
import com.sytetix.service.communication.xmpp.XMPPRequestResolver;
import com.sytetix.service.communication.xmpp.listeners.XmppDisconnectListener;
import com.sytetix.service.communication.xmpp.request.DeviceMapRequest;
import com.sytetix.service.communication.xmpp.request.RequestFactory;
import com.sytetix.service.communication.xmpp.request.ServerFeaturesListener;
import com.sytetix.service.communication.xmpp.request.XMPPRequest;
import com.sytetix.service.configuration.AbstractConfiguration;
import com.sytetix.service.listeners.ReachabilityListener;
import com.sytetix.service.notificationsevents.SytetixEventManager;
import com.sytetix.service.utils.ServiceHelper;
import com.sytetix.service.utils.SytetixReachability;
import com.sytetix.service.utils.SytetixServicePreferences;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Hashtable;
import java.util.List;

import statemap.StateUndefinedException;

/**
 * Implements the listener interfaces so the machine itself can be handed out as a callback, as it
 * is to the logout and roster requests, and so it can watch its own context's state changes.
 */
public class SytetixLoginStateMachine implements ConnectionStateChangeListener, PropertyChangeListener,
		RosterReceivedListener, LogoutListener, XmppDisconnectListener, ReachabilityListener, KeepAliveListener, DeviceMapRequest.DeviceMapListener {

	/**
	 * Tag for every log line written by this class.
	 */
	private static final String SOURCE = SytetixLoginStateMachine.class.getSimpleName();
	/**
	 * Set through setStateMachineProcessor after construction and used without null checks by many
	 * actions, so it must be set before the first event reaches them.
	 */
	private LoginStateMachineProcessor stateMachineProcessor;
	private SytetixEventManager eventManager = SytetixEventManager.getInstance();
	/**
	 * Number of unit replies expected, taken from the size of the buildings map when the buildings
	 * arrive.
	 */
	private int unitsToBeRetrieve = 0;
	/**
	 * Counts successful and unchanged unit replies; when it equals unitsToBeRetrieve, UnitsFetched
	 * fires. Example: 3 buildings give a target of 3, and the third counted reply fires the event.
	 */
	private int unitsRetrieved = 0;
	/**
	 * Set by cancelLogin() and reset only by login(); onConnectionConnected,
	 * onServerFeaturesReceived and logoutResponseReceived all check it.
	 */
	private boolean cancelLogin = false;
	/**
	 * Set by onDisconnected when the context is mid-transition, and consumed by propertyChange at
	 * the next state change.
	 */
	private boolean shouldEnterInDisconnect = false;
	private ServicePreferencesManager preferencesManager;
	/**
	 * Read from preferences in registerDevice, sent with the device map request, and recorded as
	 * sent in onDeviceRegistered; reset to empty when registration fails.
	 */
	private String registeredGcmId = "";

	/**
	 * Each of these three flags lets one kind of REST reply through: it is set just before its
	 * fetch and cleared once the reply is handled or the machine disconnects.
	 */
	private boolean shouldNotifyHierarchyReceived;
	private boolean shouldNotifyBuildingsReceived;
	private boolean shouldNotifyUserDetailsReceived;
	/**
	 * Unit, building and unit URL are taken from the user's own details reply and then passed to
	 * fetchUserUnitDetails; they stay null if that reply never matched.
	 */
	private String unitName;
	private String buildingName;
	private String unitUrl;
	/**
	 * Supplies the background-reconnect policy and releases locks on logout and failure; it must
	 * be set before checkInternetConnection or cleanUserData runs.
	 */
	private AbstractConfiguration configuration;


	/**
	 * Created in the constructor and handed out by getLoginStateListener; its notify switch is
	 * turned on in onDeviceRegistered and off by preventListenersFromBeingNotified.
	 */
	private RestStateListener loginRestListener;
	/**
	 * Private data, quick message and server feature listeners each have their switch turned on
	 * just before their request and off when the reply is handled.
	 */
	private PrivateDataListener pdsDataListener;
	private QuickMessageListener quickMessageListener;
	private ServerFeaturesListener serverFeatureListener;

	// EventListeners
	private EventListener eventListener;
	/**
	 * Receives CHECK_SID events, whose data is a check-SID response, and forwards them to
	 * onCheckSidEvent.
	 */
	private EventListener checkSidListener;
	/**
	 * Set by startReconnect and onConnectionConnected; several actions dereference it without a
	 * null check, so one of those must run first.
	 */
	private AccountConnection accountConnection;
	/**
	 * Account being logged in; set by login() or taken from the connection in startReconnect.
	 */
	private XmppAccount xmppaccount;

	// state machine context
	private SytetixLoginStateMachineContext stateMachineContext;
	// Listeners and requests submitter
	private RequestManager requestManager;

	/**
	 * The order matters: the registry lookup must come before any registration, and the two event
	 * listeners must exist before they are registered, otherwise null would be registered.
	 */
	public SytetixLoginStateMachine(ServicePreferencesManager prefs) {
		this.preferencesManager = prefs;
		stateMachineContext = new SytetixLoginStateMachineContext(this);
		stateMachineContext.setDebugFlag(true);
		// RequestManager comes from the shared service registry, so this machine submits to the
		// same queue as the rest of the service.
		requestManager = ServiceRegistry.getService(RequestManager.class);
		SytetixReachability.addReachabilityListener(this);
		// Builds both eventListener and checkSidListener; the two registerListener calls below
		// rely on both fields being filled.
		createCheckSidListener(); // Event listeners for re-logging requests
		requestManager.registerListener(checkSidListener, ApplicationEvents.CHECK_SID);
		// The connectivity listener expects the event data to be a Boolean, with true meaning the
		// network is up.
		requestManager.registerListener(eventListener, ApplicationEvents.CONNECTIVITY_CHANGED);
		// Lets propertyChange see every state change, so a deferred disconnect can be replayed.
		// statemap 7 reports state changes only once they are switched on.
		stateMachineContext.setPropertyChangeUpdate(true);
		// Registers this object as the context's state-change listener, so propertyChange runs on
		// each transition.
		stateMachineContext.addStateChangeListener(this);
		// Builds the REST, server-feature, quick-message and private-data listeners, with their
		// notify switches still untouched.
		createListeners();
	}

	/**
	 * Returns the REST listener built in the constructor, so it is never null after construction.
	 */
	public RestStateListener getLoginStateListener() {
		return loginRestListener;
	}

	public void setConfiguration(AbstractConfiguration conf) {
		configuration = conf;
	}

	public void setStateMachineProcessor(LoginStateMachineProcessor processor) {
		stateMachineProcessor = processor;
	}

	/**
	 * Accepted only while the context is in Offline; in any other state the call is logged and
	 * ignored, so a second login during an attempt has no effect.
	 */
	public void login(XmppAccount account) {

		if (stateMachineContext.getState() != SytetixLoginStateMachineContext.AuthenticationMap.Offline) {
			Logger.debug(SOURCE, "login() Attempting a login from an invalid state! " + stateMachineContext.getState());
			return;
		}
		// Clears any earlier cancel so it cannot stop this new attempt.
		cancelLogin = false;
		xmppaccount = account;
		Logger.debug(SOURCE, "login() user logging in");
		// Clearing the session id makes hasUserSid false for this attempt; the last subscribed
		// unit and building are cleared, and the stored disconnect event is reset to -1.
		preferencesManager.commitString("sessionId", "");
		preferencesManager.commitString("lastSubscribedUnit", "");
		preferencesManager.commitString("lastSubscribedBuilding", "");
		preferencesManager.commitInt("key_preferences_disconnect_event", -1);
		stateMachineContext.LoginWithUsernameAndPassword();
	}

	public void logout() {
		Logger.debug(SOURCE, "logout()");
		stateMachineContext.LogoutUser();
	}

	/**
	 * A null connection keeps the previous connection and account; enterStartState then runs the
	 * context's start-state entry again with whichever account is current.
	 */
	public void startReconnect(AccountConnection accountConnection) {
		Logger.debug(SOURCE, "startReconnect() Attempting XMPP Auto Reconnect with IP");
		if (accountConnection != null) {
			this.accountConnection = accountConnection;
			xmppaccount = accountConnection.getAccount();
		}
		stateMachineContext.enterStartState();
	}

	/**
	 * Order: the flag first, so any reply still in flight sees the cancel; then pending requests
	 * are cleared, a logout is queued, the context is disconnected, and the resolver's login event
	 * is set.
	 */
	public void cancelLogin() {
		Logger.debug(SOURCE, "cancelLogin()");
		cancelLogin = true;
		XMPPRequestResolver.getInstance().clearRequests();
		// Integer.MIN_VALUE is the same second argument used for every logout and unsubscribe
		// submission in this class.
		requestManager.submitRequest(RequestFactory.getLogoutRequest(xmppaccount, this), Integer.MIN_VALUE);
		stateMachineContext.SocketWasDisconnected();
		XMPPRequestResolver.getInstance().setLoginEvent();
	}

	/**
	 * True only when a non-empty session id is stored; login() clears it, so it is false right
	 * after a fresh login starts.
	 */
	protected boolean hasUserSid() {
		return preferencesManager.getString("sessionId").length() > 0;
	}

	protected boolean isSytetixMeClient() {
		return SytetixService.isPerformingAs() == SytetixLibraryConstants.APPLICATION_SYTETIX_ME;
	}

	/**
	 * Both values must be non-empty; a null value does not equal "" and so passes the check.
	 */
	protected boolean hasValidUsernameAndPassword() {

		return !("".equals(SytetixService.getUsername())) && !("".equals(SytetixService.getPassword()));
	}

	protected boolean isUserLoggedOn() {

		return XMPPRequestResolver.getInstance().isLogged();
	}

	/**
	 * All three must hold: an active connected network, the receiver's hasInternet flag and the
	 * reachability flag; the first and last are logged before the result.
	 */
	protected boolean hasValidInternetConnection() {

		Logger.debug(SOURCE,
				"hasValidInternetConnection() " + "connected " + isNetworkConnected() + " | has internet " + IntentReceiver.hasInternet
						+ " | reachable " + SytetixReachability.isReachable);

		boolean networkConnected = isNetworkConnected() && IntentReceiver.hasInternet && SytetixReachability.isReachable;

		Logger.debug(SOURCE, "hasValidInternetConnection() networkConnected= " + networkConnected);
		return networkConnected;
	}

	/**
	 * Three outcomes: no internet means waiting for internet; internet with reconnect allowed
	 * means CheckSID; internet while in the background without background reconnect also means
	 * waiting for internet.
	 */
	protected void checkInternetConnection() {
		if (!hasValidInternetConnection()) {
			Logger.debug(SOURCE, "checkInternetConnection() no internet connection is available.");
			// LostInternetConnection is skipped when the machine is already in
			// Waiting_For_Internet, so the event is not fired twice in that state.
			if (stateMachineContext.getState() != SytetixLoginStateMachineContext.WaitingMap.Waiting_For_Internet) {
				stateMachineContext.LostInternetConnection();
			}
			eventManager.postUniqueEvent(new SytetixEventAuthentication(SytetixEventAuthentication.WAITING_FOR_WIFI, 0));
		}
		else {
			Logger.debug(SOURCE, "checkInternetConnection() Checking the app state.");
			// Reconnects when background reconnect is allowed or the app is in the foreground;
			// example: foreground with background reconnect off still fires CheckSID.
			if (configuration.shouldReconnectInBackground() || !configuration.isAppInBackground()) {
				Logger.debug(SOURCE, "checkInternetConnection() Re-logging in with any client.");
				stateMachineContext.CheckSID();
				return;
			}

			Logger.debug(SOURCE, "checkInternetConnection() The app is in the background. No reconnect");
			if (stateMachineContext.getState() != SytetixLoginStateMachineContext.WaitingMap.Waiting_For_Internet) {
				stateMachineContext.LostInternetConnection();
			}
			eventManager.postUniqueEvent(new SytetixEventAuthentication(SytetixEventAuthentication.WAITING_FOR_WIFI, 0));
		}
	}

	/**
	 * Posts the connecting event and starts the XMPP login; the result is not returned here but
	 * comes later through the connection callbacks.
	 */
	protected void connectToServerInternal() {
		Logger.debug(SOURCE, "connectToServerInternal()");
		eventManager.postUniqueEvent(new SytetixEventAuthentication(SytetixEventAuthentication.LOGIN_CONNECTING, 0));
		XMPPRequestResolver.getInstance().performXmppLogin(xmppaccount);
	}

	protected void resetInternetStatus() {
		Logger.debug(SOURCE, "resetInternetStatus() resetInternetStatus");
	}

	/**
	 * Does nothing unless the resolver says the user is logged; a logged user with internet
	 * revalidates the session, and without internet is marked disconnected.
	 */
	protected void checkIfUserWasOnline() {
		Logger.debug(SOURCE, "checkIfUserWasOnline()");
		if (isUserLoggedOn()) {
			if (hasValidInternetConnection()) {
				stateMachineContext.CheckSID();
			}
			else {
				eventManager.postUniqueEvent(new SytetixEventAuthentication(SytetixEventAuthentication.WAITING_FOR_WIFI, 0));
				stateMachineContext.UserIsDisconnected();
			}
		}
	}

	/**
	 * A valid session goes straight to Connect, with no new password login.
	 */
	protected void handleValidSIDResponse() {
		Logger.debug(SOURCE, "handleValidSIDResponse()");
		stateMachineContext.Connect();
	}


	protected void retryConnection() {
		Logger.debug(SOURCE, "retryConnection()");
	}

	protected void authenticateUser() {
		Logger.debug(SOURCE, "authenticateUser()");
	}

	/**
	 * Clears both the in-memory password and the stored hash preference, so a later automatic
	 * login has no password to use.
	 */
	protected void clearPassword() {
		Logger.debug(SOURCE, "clearPassword()");
		SytetixService.setPassword("");
		preferencesManager.commitString("key_preferences_hash", "");
	}
	
	/**
	 * Clears both the in-memory username and the stored username preference.
	 */
	protected void clearUsername() {
		Logger.debug(SOURCE, "clearUsername()");
		SytetixService.setUsername("");
		preferencesManager.commitString("key_preferences_username", "");
	}

	protected void clearOldUserDataAsynchronously() {
		Logger.debug(SOURCE, "clearOldUserDataAsynchronously()");
	}

	/**
	 * Presence is BUSY only when the stored loginPresence equals BUSY's id; any other value,
	 * including unset, sends AVAILABLE. Needs accountConnection to be set.
	 */
	protected void sendInitialPresence() {
		Logger.debug(SOURCE, "sendInitialPresence()");
		int presenceType = preferencesManager.getInt("loginPresence");
		if (presenceType == SytetixPresence.BUSY.getPresenceId()) {
			requestManager.submitRequest(RequestFactory.getPresenceRequest("", SytetixPresence.BUSY.getPresenceId(), accountConnection.getAccount()));
		}
		else {
			requestManager.submitRequest(RequestFactory.getPresenceRequest("", SytetixPresence.AVAILABLE.getPresenceId(), accountConnection.getAccount()));
		}
	}

	protected void startConnectionMonitoring() {
		Logger.debug(SOURCE, "startConnectionMonitoring()");
	}

	/**
	 * Order: wipe credentials, mark logged out in the resolver and in preferences, post
	 * LOGOUT_SUCCESSFUL, release locks and queues, empty the quick contacts, then fire
	 * CleanPersistantData followed by DataCleaned.
	 */
	protected void cleanUserData() {
		Logger.debug(SOURCE, "cleanUserData()");
		SytetixService.sInstance.clearLoginCredentialsFromSharedPreferences();
		preferencesManager.commitString("key_preferences_username", "");
		preferencesManager.commitString("key_preferences_hash", "");
		XMPPRequestResolver.getInstance().setLogged(false);
		preferencesManager.commitBoolean("isLogged", false);
		SytetixEventManager.getInstance().postUniqueEvent(new SytetixEventAuthentication(SytetixEventAuthentication.LOGOUT_SUCCESSFUL, 0));
		configuration.releaseLocks();
		stateMachineProcessor.clearQueues();
		SytetixService.sInstance.setQuickContacts(new Hashtable<>());
		stateMachineContext.CleanPersistantData();
		stateMachineContext.DataCleaned();
	}

	/**
	 * In Authenticated, server features are requested next, which later leads to device
	 * registration; in any other state the machine skips to quick messages.
	 */
	protected void checkETags() {
		Logger.debug(SOURCE, "checkETags() " + stateMachineContext.getState());
		if (stateMachineContext.getState() == SytetixLoginStateMachineContext.AuthenticationMap.Authenticated) {
			stateMachineContext.RequestServerFeatures();
		}
		else {
			stateMachineContext.RequestQuickMessages();
		}
	}

	protected void restoreUserContact() {
		Logger.debug(SOURCE, "restoreUserContact()");
	}

	/**
	 * Fires two events back to back: quick contacts are processed, then the directory hierarchy
	 * fetch starts.
	 */
	protected void processPrivateData() {
		Logger.debug(SOURCE, "processPrivateData()");
		stateMachineContext.ProcessQuickContacts();
		stateMachineContext.FetchDirectoryHierarchy();
	}

	/**
	 * MoveUserOnline fires before the processor is told of success, so the context is already
	 * online when onLoginSucceeded runs.
	 */
	protected void processRosterResponse() {
		Logger.debug(SOURCE, "processRosterResponse()");
		stateMachineContext.MoveUserOnline();
		Logger.trace(SOURCE, "processRosterResponse() onLoginSucceeded()");
		stateMachineProcessor.onLoginSucceeded(accountConnection);
	}

	/**
	 * The unsubscribe request is sent only when the resolver reports the user as not logged.
	 */
	protected void unsubscribeAll() {
		Logger.debug(SOURCE, "unsubscribeAll()");
		if (!isUserLoggedOn()) {
			Logger.debug(SOURCE, "unsubscribeAll() request");
			requestManager.submitRequest(RequestFactory.unsubscribeAll(accountConnection.getAccount().getDomain()), Integer.MIN_VALUE);
		}
	}

	/**
	 * The hierarchy step simply chains to the buildings fetch.
	 */
	protected void processHierarchyResponse() {
		Logger.debug(SOURCE, "processHierarchyResponse()");
		stateMachineContext.FetchBuildings();
	}

	protected void processBuildings() {
		Logger.debug(SOURCE, "processBuildings()");
	}

	/**
	 * Units done; fetches the user's own details next.
	 */
	protected void processUnits() {
		Logger.debug(SOURCE, "processUnits()");
		stateMachineContext.FetchUserDetails();
	}

	/**
	 * User details done; fetches the user's unit details next.
	 */
	protected void processUserDetails() {
		Logger.debug(SOURCE, "processUserDetails()");
		stateMachineContext.FetchUserUnitDetails();
	}

	/**
	 * Posts the roster-fetching event before favorites are processed, as roster is requested right
	 * after.
	 */
	protected void processUserUnitDetails() {
		Logger.debug(SOURCE, "processUserUnitDetails()");
		SytetixEventManager.getInstance().postUniqueEvent(new SytetixEventAuthentication(SytetixEventAuthentication.LOGIN_FETCHING_ROSTER, 0));
		stateMachineContext.ProcessFavorites();
	}

	/**
	 * Moves the connection to Validating and sends the stored session id for checking; the reply
	 * comes back as a CHECK_SID event, handled by onCheckSidEvent.
	 */
	protected void validateSID() {
		Logger.debug(SOURCE, "validateSID() Validating session...");
		eventManager.postUniqueEvent(new SytetixEventAuthentication(SytetixEventAuthentication.VALIDATING_SESSION, 0));
		accountConnection.transition(AccountConnection.State.Validating);
		requestManager.submitRequest(RequestFactory.getCheckSidRequest(XMPPRequestResolver.getInstance().isXmppSecure(),
				 preferencesManager.getString("sessionId")));
	}

	/**
	 * The switch is turned on before the request is submitted, so an early reply is not dropped;
	 * the reply goes to onServerFeaturesReceived.
	 */
	protected void requestServerFeatures() {
		Logger.debug(SOURCE, "requestServerFeatures()");
		SytetixEventManager.getInstance().postUniqueEvent(new SytetixEventAuthentication(SytetixEventAuthentication.LOGIN_REQUEST_FEATURES, 0));
		serverFeatureListener.setShouldNotify(true);
		requestManager.submitRequest(RequestFactory.getServerFeatureRequest(xmppaccount.getDomain(), serverFeatureListener));
	}

	/**
	 * Clears pending requests, then queues unsubscribe and logout; the logout reply comes back to
	 * logoutResponseReceived because this object is passed as its listener.
	 */
	protected void logoutFromServer() {
		Logger.debug(SOURCE, "logoutFromServer()");
		SytetixEventManager.getInstance().postUniqueEvent(new SytetixEventAuthentication(SytetixEventAuthentication.LOGGING_OFF, 0));
		XMPPRequestResolver.getInstance().clearRequests();
		requestManager.submitRequest(RequestFactory.unsubscribeAll(accountConnection.getAccount().getDomain()), Integer.MIN_VALUE);
		requestManager.submitRequest(RequestFactory.getLogoutRequest(xmppaccount, this), Integer.MIN_VALUE);
	}

	/**
	 * Fires LogoutSuccess, tells the UI the session was replaced, then clears both username and
	 * password so no automatic login follows.
	 */
	protected void handleDeviceSwitched() {
		stateMachineContext.LogoutSuccess();
		eventManager.postUniqueEvent(new SytetixEventUIFlow(SytetixEventUIFlow.REPLACED_BY_NEW_CONNECTION, 0));
		clearUsername();
		clearPassword();
	}

	/**
	 * Passes false to clearDatabase.
	 */
	protected void clearDatabase() {
		SytetixService.clearDatabase(false);
	}

	/**
	 * Once the database is cleaned, the context takes the user offline.
	 */
	protected void handleDatabaseCleaned() {
		Logger.debug(SOURCE, "handleDatabaseCleaned()");
		stateMachineContext.TakeUserOffline();
	}

	/**
	 * When not logged on, a device map request carries the stored registration id and its reply
	 * comes back through the device map callbacks. When already logged on, the account settings
	 * are restored from preferences and onDeviceRegistered is called directly, without a request.
	 */
	protected void registerDevice() {
		Logger.debug(SOURCE, "registerDevice()");
		registeredGcmId = preferencesManager.getString("key_preferences_gcm_registration_id", "");
		if (!isUserLoggedOn()) {
			Logger.debug(SOURCE, "registerDevice() register device to the server");
			eventManager.postUniqueEvent(new SytetixEventAuthentication(SytetixEventAuthentication.LOGIN_LOADING_REGISTER_DEVICE, 0));
			// The listener passed to the request is the machine held by the service instance, not
			// necessarily this object.
			SytetixLoginStateMachine loginStateMachine = SytetixService.sInstance.getLoginStateMachine();
			XMPPRequest deviceRequest = (XMPPRequest)RequestFactory.getDeviceMapRequest(loginStateMachine, accountConnection, registeredGcmId, SytetixService.getAppBundleId(), preferencesManager);
			requestManager.submitRequest(deviceRequest);
		}
		else {
			Logger.debug(SOURCE, "registerDevice() device is alredy registered");
			accountConnection.getAccount().setDefaultRingtoneCall(SytetixServicePreferences.getSharedPreferences().getString("com.sytetix.defaultIncomingCallRingtone", ""));
			accountConnection.getAccount().setDefaultRingtonePriorityText(preferencesManager.getString("default_ringtone_priority_text", ""));
			accountConnection.getAccount().setDefaultRingtoneText(preferencesManager.getString("default_ringtone_text", ""));
			accountConnection.getAccount().setAutoCorrect(preferencesManager.getBoolean("key_preferences_auto_correct"));
			accountConnection.getAccount().setServer(preferencesManager.getString("key_preferences_sip_server", ""));
			accountConnection.getAccount().setServerPort(preferencesManager.getString("key_preferences_sip_port", ""));
			accountConnection.getAccount().setVlfw_url(preferencesManager.getString("key_preferences_vlfw_url", ""));
			// Only one application variant sets the SIP account, and it does so on the service
			// executor, off the calling thread.
			if (SytetixService.isPerformingAs() == SytetixLibraryConstants.APPLICATION_SYTETIX_ONE) {
				SytetixService.sInstance.getExecutor().execute(new Runnable() {
					public void run() {
						SytetixService.sInstance.getSipManager().setAccount(SytetixLoginStateMachine.this.accountConnection.getAccount());
					}
				});
			}
			onDeviceRegistered();
		}
	}

	/**
	 * The roster reply comes to onRosterReceived, and only a successful one moves the machine on.
	 */
	protected void requestRoster() {
		Logger.debug(SOURCE, "requestRoster()");
		XMPPRequest rosterRequest = (XMPPRequest)RequestFactory.getRosterRequest(accountConnection, this);
		requestManager.submitRequest(rosterRequest);
	}

	/**
	 * The switch is turned on before the processor starts the fetch; the reply comes to
	 * onQuickMessageReceived.
	 */
	protected void requestQuickMessage() {
		Logger.debug(SOURCE, "requestQuickMessage()");
		SytetixEventManager.getInstance().postUniqueEvent(new SytetixEventAuthentication(SytetixEventAuthentication.LOGIN_LOADING_QUICK_MESSAGES, 0));
		quickMessageListener.setShouldNotify(true);
		stateMachineProcessor.getQuickMessage(quickMessageListener);
	}

	/**
	 * Requests favorites and quick contacts with the current secure flag; the reply comes to
	 * onFavoriteDataReceived.
	 */
	protected void loadPrivateData() {
		Logger.debug(SOURCE, "loadPrivateData()");
		pdsDataListener.setShouldNotify(true);
		requestManager.submitRequest(RequestFactory.getFavoritesQuickContactsRequest(HttpAccount.sInstance, xmppaccount, false, null, false, pdsDataListener, XMPPRequestResolver.getInstance().isXmppSecure()));
	}

	protected void processQuickContacts() {
		Logger.debug(SOURCE, "processQuickContacts()");
	}

	protected void fetchDirectoryHierarchy() {
		Logger.debug(SOURCE, "fetchDirectoryHierarchy()");
		// The hierarchy reply is accepted only if the request started without throwing. On an
		// exception the flag goes back to false and the reply is dropped. It is set before the
		// call, so a reply delivered during retrieveHierarchy is still accepted.
		shouldNotifyHierarchyReceived = true;
		try {
			stateMachineProcessor.retrieveHierarchy();
		}
		catch (Exception e) {
			shouldNotifyHierarchyReceived = false;
			return;
		}
	}

	protected void fetchBuildings() {
		Logger.debug(SOURCE, "fetchBuildings()");
		SytetixEventManager.getInstance().postUniqueEvent(new SytetixEventAuthentication(SytetixEventAuthentication.LOGIN_FETCHING_BUILDINGS, 0));
		// Set before the call, so a reply delivered during retrieveBuildings is still accepted.
		shouldNotifyBuildingsReceived = true;
		try {
			stateMachineProcessor.retrieveBuildings();
		}
		catch (Exception e) {
			shouldNotifyBuildingsReceived = false;
			return;
		}
	}

	protected void fetchUnits() {
		Logger.debug(SOURCE, "fetchUnits()");
	}

	/**
	 * The flag is set before the fetch starts, so its reply passes the check in
	 * onRestUnitDetailReceived.
	 */
	protected void fetchUserDetails() {
		Logger.debug(SOURCE, "fetchUserDetails()");
		SytetixEventManager.getInstance().postUniqueEvent(new SytetixEventAuthentication(SytetixEventAuthentication.LOGIN_FETCHING_USER, 0));
		shouldNotifyUserDetailsReceived = true;
		stateMachineProcessor.fetchUserDetail(this);
	}

	/**
	 * Uses the unit, building and URL captured by moveToUserDetailsFetched from the user's own
	 * record.
	 */
	protected void fetchUserUnitDetails() {
		Logger.debug(SOURCE, "fetchUserUnitDetails() " + unitName + " " + buildingName + " " + unitUrl);
		SytetixEventManager.getInstance().postUniqueEvent(new SytetixEventAuthentication(SytetixEventAuthentication.LOGIN_FETCHING_DIRECTORY, 0));
		stateMachineProcessor.retrieveUsersFromUnit(unitName, buildingName, unitUrl);
	}

	/**
	 * ProcessedFavorites fires before the processor handles favorites, and RequestRoster fires
	 * after, so the roster request follows the favorites work.
	 */
	protected void processFavorites() {
		Logger.debug(SOURCE, "processFavorites()");
		stateMachineContext.ProcessedFavorites();
		stateMachineProcessor.processFavorites();
		stateMachineContext.RequestRoster();
	}

	protected void restorePresence() {
		Logger.debug(SOURCE, "restorePresence()");
	}

	protected void sendLoggedInNotification() {
		Logger.debug(SOURCE, "sendLoggedInNotification()");
		SytetixEventManager.getInstance().postUniqueEvent(new SytetixEventAuthentication(SytetixEventAuthentication.LOGIN_SUCCESSFUL, 0));
	}

	/**
	 * A user the resolver already reports as logged gets no UNABLE_TO_CONNECT event.
	 */
	protected void notifyUserOfConnectionFailure() {
		Logger.debug(SOURCE, "notifyUserOfConnectionFailure() isUserLoggedOn = " + isUserLoggedOn());
		if (!isUserLoggedOn()) {
			eventManager.postUniqueEvent(new SytetixEventAuthentication(SytetixEventAuthentication.UNABLE_TO_CONNECT, 0));
		}
	}

	/**
	 * Clears password, session id and logged state but keeps the username, then releases locks,
	 * empties queues, reports the failed automatic login and removes the INTERNAL proxy's events.
	 */
	protected void notifyUserOfSIDFailure() {
		Logger.debug(SOURCE, "notifyUserOfSIDFailure()");
		clearUserData(false);
		configuration.releaseLocks();
		stateMachineProcessor.clearQueues();
		eventManager.postUniqueEvent(new SytetixEventAuthentication(SytetixEventAuthentication.AUTOMATIC_LOGIN_FAILED, 0));
		eventManager.getProxy("INTERNAL").removeAllEvents();
	}

	/**
	 * The invalid-credentials event is always posted; the cleanup runs only when the isLogged
	 * preference is true.
	 */
	protected void notifyUserOfAuthenticationFailure() {
		Logger.debug(SOURCE, "notifyUserOfAuthenticationFailure()");
		eventManager.postUniqueEvent(new SytetixEventAuthentication(SytetixEventAuthentication.LOGIN_INVALID_CREDENTIALS, 0));
		if (preferencesManager.getBoolean("isLogged")) {
			clearUserData(false);
			configuration.releaseLocks();
			stateMachineProcessor.clearQueues();
			eventManager.getProxy("INTERNAL").removeAllEvents();
		}
	}

	protected void notifyUserLogoutError() {
		Logger.debug(SOURCE, "notifyUserLogoutError()");
	}

	protected void notifyUserDeviceRegistrationError() {
		Logger.debug(SOURCE, "notifyUserDeviceRegistrationError()");
		eventManager.postUniqueEvent(new SytetixEventAuthentication(SytetixEventAuthentication.DEVICE_ID_FAILED, 0));
	}

	/**
	 * A quick-message failure is not shown to the user; the machine fires an event and keeps
	 * going.
	 */
	protected void notifyUserQuickMessageFailure() {
		Logger.debug(SOURCE, "notifyUserQuickMessageFailure()");
		stateMachineContext.IgnoreQuickMessageFailure();
	}

	protected void notifyUserOfPrivateDataFailure() {
		Logger.debug(SOURCE, "notifyUserOfPrivateDataFailure()");
		SytetixEventManager.getInstance().postUniqueEvent(new SytetixEventAuthentication(SytetixEventAuthentication.PRIVATE_DATA_FAILED, 0));
	}

	protected void notifyUserOfHierarchyFetchError() {
		Logger.debug(SOURCE, "notifyUserOfHierarchyFetchError()");
		SytetixEventManager.getInstance().postUniqueEvent(new SytetixEventAuthentication(SytetixEventAuthentication.HIERARCHY_FETCH_FAILED, 0));
	}

	protected void notifyUserOfBuildingsFetchError() {
		Logger.debug(SOURCE, "notifyUserOfBuildingsFetchError()");
		SytetixEventManager.getInstance().postUniqueEvent(new SytetixEventAuthentication(SytetixEventAuthentication.BUILDING_FETCH_FAILED, 0));
	}

	protected void notifyUserOfUnitsFetchError() {
		Logger.debug(SOURCE, "notifyUserOfUnitsFetchError()");
		SytetixEventManager.getInstance().postUniqueEvent(new SytetixEventAuthentication(SytetixEventAuthentication.UNITS_FETCH_FAILED, 0));
	}

	protected void notifyUserOfUserDetailsFetchError() {
		Logger.debug(SOURCE, "notifyUserOfUserDetailsFetchError()");
		SytetixEventManager.getInstance().postUniqueEvent(new SytetixEventAuthentication(SytetixEventAuthentication.INVALID_USER_DETAILS, 0));
	}

	protected void notifyUserOfUserUnitDetailsFetchError() {
		Logger.debug(SOURCE, "notifyUserOfUserUnitDetailsFetchError()");
		SytetixEventManager.getInstance().postUniqueEvent(new SytetixEventAuthentication(SytetixEventAuthentication.USER_UNIT_FETCH_FAILED, 0));
	}

	protected void notifyUserOfFavoritesError() {
		Logger.debug(SOURCE, "notifyUserOfFavoritesError()");
		SytetixEventManager.getInstance().postUniqueEvent(new SytetixEventAuthentication(SytetixEventAuthentication.FAVORITES_FAILED, 0));
	}

	public void onConnectionStart(AccountConnection accountConnection) {
		Logger.debug(SOURCE, "onConnectionStart()");
		eventManager.postUniqueEvent(new SytetixEventAuthentication(SytetixEventAuthentication.LOGIN_AUTHENTICATION, 0));
	}

	public void onConnectionConnecting(AccountConnection accountConnection) {
		Logger.debug(SOURCE, "onConnectionConnecting()");
	}

	/**
	 * Ignored unless the context is in Connecting. Otherwise it marks users offline, requests the
	 * time, walks the context through SocketConnected, AuthenticateUser and AuthenticationPassed,
	 * records whether the connection is secure, keeps the connection and starts SIP when the
	 * client-type check allows.
	 */
	public void onConnectionConnected(AccountConnection accountConnection) {
		Logger.debug(SOURCE, "onConnectionConnected()");
		if (stateMachineContext.getState() != SytetixLoginStateMachineContext.AuthenticationMap.Connecting) {
			Logger.debug(SOURCE, "onConnectionConnected() return. we are not in connecting state. " + stateMachineContext.getState());
			return;
		}
		// A cancelled login still queues a logout here, and the steps below then run.
		if (cancelLogin) {
			requestManager.submitRequest(RequestFactory.getLogoutRequest(xmppaccount, this), Integer.MIN_VALUE);
		}
		SytetixService.updateUsersPresence(SytetixPresence.OFFLINE);
		// Notifies observers of the users URI so they re-query after every user was set offline.
		SytetixService.getContext().getContentResolver().notifyChange(SytetixColumns.UsersColumns.CONTENT_URI, null);
		requestManager.submitRequest(RequestFactory.getTimeRequest(accountConnection));
		stateMachineContext.SocketConnected();
		stateMachineContext.AuthenticateUser();
		boolean connectionSecure = accountConnection.getConnection().isSecure();
		XMPPRequestResolver.getInstance().setXmppSecure(connectionSecure);
		preferencesManager.commitBoolean("key_preferences_is_connection_secure", (connectionSecure));

		// Stored before AuthenticationPassed so the steps after it find this connection.
		this.accountConnection = accountConnection;
		if (!isSytetixMeClient()) {
			SytetixService.sInstance.startSipManager(accountConnection.getAccount());
		}
		stateMachineContext.AuthenticationPassed();
	}

	/**
	 * An exception whose message is exactly "Can't negotiate features" also posts
	 * SERVER_FEATURES_FAILED; every failure cancels pending requests and disconnects the context.
	 */
	public void onConnectionFailed(AccountConnection accountConnection, XmppException e) {
		Logger.debug(SOURCE, "onConnectionFailed()");
		if ((e != null) && (e.getMessage() != null) && (e.getMessage().contentEquals("Can't negotiate features"))) {
			Logger.error(SOURCE, "Can't negotiate features");
			eventManager.postUniqueEvent(new SytetixEventAuthentication(SytetixEventAuthentication.SERVER_FEATURES_FAILED, 0));
		}
		cancelAllPendingRequests();
		stateMachineContext.SocketWasDisconnected();
	}

	/**
	 * Walks the context through SocketConnected and AuthenticateUser before AuthenticationFailed
	 * and CancelLoginSequence, so the failure follows the same path as a successful connection.
	 */
	public void onLoginFailed(AccountConnection accountConnection) {
		Logger.debug(SOURCE, "onLoginFailed()");
		stateMachineContext.SocketConnected();
		stateMachineContext.AuthenticateUser();
		stateMachineContext.AuthenticationFailed();
		stateMachineContext.CancelLoginSequence();
	}

	/**
	 * The REST listener is switched on before the processor starts REST work, so the replies it
	 * gets are delivered; the registration id is then recorded as sent and the success event
	 * fires.
	 */
	public void onDeviceRegistered() {
		Logger.debug(SOURCE, "onDeviceRegistered()");
		loginRestListener.setShouldNotify(true);
		stateMachineProcessor.onDeviceRegistered(accountConnection, xmppaccount, XMPPRequestResolver.getInstance().isXmppSecure());
		GCMUpdateManager.setSentRegistrationId(registeredGcmId);
		moveToDeviceRegistrationSuccess();
	}

	protected void moveToDeviceRegistrationSuccess() {
		stateMachineContext.DeviceRegistrationSuccess();
	}

	/**
	 * Clears the password and stored credentials, queues a logout, fires the error event, then
	 * forgets the registration id.
	 */
	public void onDeviceRegisteredFailed() {
		Logger.debug(SOURCE, "onDeviceRegisteredFailed()");
		clearPassword();
		SytetixService.sInstance.clearLoginCredentialsFromSharedPreferences();
		requestManager.submitRequest(RequestFactory.getLogoutRequest(xmppaccount, this), Integer.MIN_VALUE);
		stateMachineContext.DeviceRegistrationError();
		registeredGcmId = "";
	}

	/**
	 * On login success the processor renews its subscriptions.
	 */
	public void onLoginSucceeded(AccountConnection account) {
		Logger.debug(SOURCE, "onLoginSucceeded()");
		stateMachineProcessor.resubscribe();
	}

	public void onLogout() {
		Logger.debug(SOURCE, "onLogout()");
	}

	public void onServerCapabilitiesSent() {
		Logger.debug(SOURCE, "onServerCapabilitiesSent()");
	}

	/**
	 * Replays a disconnect that was held during a transition. The flag is cleared before
	 * SocketWasDisconnected, because that call changes state and re-enters this method, which must
	 * not fire the event again.
	 */
	public void propertyChange(PropertyChangeEvent evt) {
		Logger.debug(SOURCE, "propertyChange() " + evt.getNewValue());
		if (shouldEnterInDisconnect) {
			shouldEnterInDisconnect = false;
			stateMachineContext.SocketWasDisconnected();
		}
	}


	/*
	 * RestStateListener
	 */
	private void createRestListener() {
		// Each callback forwards to a protected method of this class, where the shouldNotify flags
		// decide whether the reply is used.
		loginRestListener = new RestStateListener() {
			@Override
			public void onHierarchyReceived(Hashtable<String, String> rooturis) {
				onRestHierarchyReceived(rooturis);
			}

			@Override
			public void onUserDetailReceived(List<SytetixUser> users, String eTag, boolean inUnit, int status, String url) {
				onRestUnitDetailReceived(users, eTag, inUnit, status, url);
			}

			@Override
			public void onBuildingsReceived(Hashtable<String, String> buildingsUris) {
				onRestBuildingsReceived(buildingsUris);
			}

			@Override
			public void onUsersFromUnitReceived() {
				onRestUsersFromUnitsReceived();
			}

			@Override
			public void onCallUsersReceived(List<String> users) {
				onRestCallUsersReceived(users);
			}

			@Override
			public void onUnitsFromBuildingReceived(
					Hashtable<String, String> unitsjids, String building,
					String eTag, int statuscode) {
				onRestUnitsFromBuildingReceived(unitsjids, building, eTag, statuscode);
			}

			@Override
			public void onCommunicationTimeout() {
				onRestCommunicationTimeout();
			}
		};
	}

	/**
	 * A timeout disconnects with reconnect and no user notification, then moves the connection to
	 * Reconnect.
	 */
	protected void onRestCommunicationTimeout() {
		this.onDisconnected(true, false, SytetixEventUIFlow.USER_DISCONNECTED);
		this.accountConnection.transition(AccountConnection.State.Reconnect);
	}

	/**
	 * Used only while hierarchy replies are allowed; a null map counts as a failed fetch and
	 * starts a reconnect, any other map moves on.
	 */
	protected void onRestHierarchyReceived(Hashtable<String, String> rooturis) {
		if (shouldNotifyHierarchyReceived) {
			if (rooturis == null) {
				this.onDisconnected(true, false, SytetixEventUIFlow.USER_DISCONNECTED);
				this.accountConnection.transition(AccountConnection.State.Reconnect);
			}
			else {
				moveToHierachyReceived(rooturis);
			}
		}
	}

	/**
	 * The flag is cleared before HierarchyFetched, so a second reply for the same request is
	 * dropped.
	 */
	protected void moveToHierachyReceived(Hashtable<String, String> rooturis) {
		stateMachineProcessor.onHierarcyReceived(rooturis);
		shouldNotifyHierarchyReceived = false;
		stateMachineContext.HierarchyFetched();
	}


	/**
	 * Reconnects only when users is null, the status is not the unchanged-ETag code and the state
	 * is Fetching_User_Details; every other reply, even one with null users, goes to
	 * moveToUserDetailsFetched.
	 */
	protected void onRestUnitDetailReceived(List<SytetixUser> users, String eTag, boolean inUnit, int status, String url) {
		if (shouldNotifyUserDetailsReceived) {
			if ((users == null) && (status != HttpResponseCode.HTTP_RESPONSE_ETAG_SUCCESS)
					&& (stateMachineContext.getState() == SytetixLoginStateMachineContext.DirectoryFetchMap.Fetching_User_Details)) {
				this.onDisconnected(true, false, SytetixEventUIFlow.USER_DISCONNECTED);
				this.accountConnection.transition(AccountConnection.State.Reconnect);
			}
			else
				moveToUserDetailsFetched(users, eTag, inUnit, status, url);
		}
	}

	/**
	 * A non-unit reply whose first user is this account sets the unit and building and, in
	 * Fetching_User_Details, fires UserDetailsFetched. Any other reply finishes the unit details
	 * step when in Fetching_User_Unit_Details, and a non-unit reply for a different user fires
	 * FailedUserDetailsFetch.
	 */
	protected void moveToUserDetailsFetched(List<SytetixUser> users, String eTag, boolean inUnit, int httpResponseCode, String url) {
		if ((!inUnit) && (users != null) && (users.get(0) != null) && users.get(0).getJabberId().equals(xmppaccount.getFullJidWithoutResource())) {
			SytetixUser user = users.get(0);
			buildingName = user.getBuilding();
			unitName = user.getUnit();
			unitUrl = url;
			stateMachineProcessor.setUnitAndBuilding(unitName, buildingName);
			if (stateMachineContext.getState() == SytetixLoginStateMachineContext.DirectoryFetchMap.Fetching_User_Details)
				stateMachineContext.UserDetailsFetched();
		}
		else {
			// getState throws StateUndefinedException when the context has no current state;
			// currentState then stays null and no unit-details event fires.
			SytetixLoginStateMachineContext.SytetixLoginStateMachineState currentState = null;
			try {
				currentState = stateMachineContext.getState();
			}
			catch (StateUndefinedException e) {
				Logger.exception(SOURCE, e);
			}
			if ((currentState != null) && (currentState == SytetixLoginStateMachineContext.DirectoryFetchMap.Fetching_User_Unit_Details)) {
				// Cleared before the event, whose favorites step requests user details that are not
				// login replies.
				shouldNotifyUserDetailsReceived = false;
				stateMachineContext.UserUnitDetailsFetched();
			}
			// Example: a non-unit reply whose first user has another jabber id logs both ids and
			// fails the user-details fetch.
			if ((!inUnit) && (users != null) && (users.get(0) != null)
					&& (!(users.get(0).getJabberId().equals(xmppaccount.getFullJidWithoutResource())))) {
				Logger.error(
						SOURCE,
						"Received user details Jabber Id " + users.get(0).getJabberId() + " does not match XMPP login "
								+ xmppaccount.getFullJidWithoutResource());
				stateMachineContext.FailedUserDetailsFetch();
			}
		}
	}

	/**
	 * Used only while building replies are allowed; a null map starts a reconnect, as for the
	 * hierarchy.
	 */
	protected void onRestBuildingsReceived(Hashtable<String, String> buildingsUris) {
		Logger.debug(SOURCE, "onBuildingsReceived() " + this);
		if (shouldNotifyBuildingsReceived) {
			if (buildingsUris == null) {
				this.onDisconnected(true, false, SytetixEventUIFlow.USER_DISCONNECTED);
				this.accountConnection.transition(AccountConnection.State.Reconnect);
			}
			else
				moveToBuildingsFetched(buildingsUris);
		}
	}

	/**
	 * The counters are reset before BuildingsFetched and FetchUnits fire, so unit replies that
	 * arrive during FetchUnits are counted. Example: 4 buildings mean 4 unit replies are expected.
	 */
	protected void moveToBuildingsFetched(Hashtable<String, String> buildingsUris) {
		SytetixEventManager.getInstance().postUniqueEvent(new SytetixEventAuthentication(SytetixEventAuthentication.LOGIN_FETCHING_UNITS, 0));
		unitsToBeRetrieve = buildingsUris.size();
		unitsRetrieved = 0;
		shouldNotifyBuildingsReceived = false;
		stateMachineContext.BuildingsFetched();
		stateMachineContext.FetchUnits();
	}

	protected void onRestUsersFromUnitsReceived() {
		Logger.debug(SOURCE, "onUsersFromUnitReceived()");
	}

	protected void onRestCallUsersReceived(List<String> users) {
		Logger.debug(SOURCE, "onCallUsersReceived()");
	}

	/**
	 * Success stores the units and counts the reply; an unchanged ETag counts it without storing;
	 * any other status starts a reconnect. The count check runs in all three cases.
	 */
	protected void onRestUnitsFromBuildingReceived(
			Hashtable<String, String> unitsjids, String building,
			String eTag, int statuscode) {
		Logger.debug(SOURCE, "onUnitsFromBuildingReceived()");
		if (statuscode == HttpResponseCode.HTTP_RESPONSE_SUCCESS) {
			stateMachineProcessor.updateUnits(building, eTag, unitsjids);
			unitsRetrieved++;
		}
		else if (statuscode == HttpResponseCode.HTTP_RESPONSE_ETAG_SUCCESS) {
			unitsRetrieved++;
		}
		else {
			this.onDisconnected(true, false, SytetixEventUIFlow.USER_DISCONNECTED);
			this.accountConnection.transition(AccountConnection.State.Reconnect);
		}
		// Equality fires once: with a target of 2, a success makes 1 and an unchanged reply makes
		// 2, which fires UnitsFetched.
		if (unitsRetrieved == unitsToBeRetrieve) moveToUnitsFetched();
	}

	protected void moveToUnitsFetched() {
		stateMachineContext.UnitsFetched();
	}

	/**
	 * A failed roster reply fires no event, so the machine stays where it was.
	 */
	public void onRosterReceived(boolean success) {
		Logger.debug(SOURCE, "onRosterReceived() success =  " + success);
		if (success) {
			stateMachineContext.ProcessRosterResponse();
		}
	}

	/**
	 * Only a successful reply acts: it marks the user logged out and clears the secure flag, then
	 * sets the login event if the login was cancelled, or fires LogoutSuccess otherwise.
	 */
	public void logoutResponseReceived(boolean success) {
		Logger.debug(SOURCE, "logoutResponseReceived() success =  " + success);
		if (success) {
			XMPPRequestResolver.getInstance().setLogged(false);
			preferencesManager.commitBoolean("key_preferences_is_connection_secure", false);
			if (cancelLogin)
				XMPPRequestResolver.getInstance().setLoginEvent();
			else
				stateMachineContext.LogoutSuccess();
		}
	}

	private void createListeners() {
		createRestListener();
		createServerFeatureListener();
		createQuickMessageListener();
		createPdsListener();
	}

	/**
	 * Turns off the notify switch of all four listeners; the null checks cover a call made before
	 * they exist.
	 */
	protected void preventListenersFromBeingNotified() {
		if (loginRestListener != null) loginRestListener.setShouldNotify(false);
		if (serverFeatureListener != null) serverFeatureListener.setShouldNotify(false);
		if (quickMessageListener != null) quickMessageListener.setShouldNotify(false);
		if (pdsDataListener != null) pdsDataListener.setShouldNotify(false);
	}

	/**
	 * Clears the three reply flags so late hierarchy, buildings or user-details replies are
	 * ignored.
	 */
	protected void preventStateChangesOnNotification() {
		shouldNotifyHierarchyReceived = false;
		shouldNotifyUserDetailsReceived = false;
		shouldNotifyBuildingsReceived = false;
	}

	private void createServerFeatureListener() {
		serverFeatureListener = new ServerFeaturesListener() {
			@Override
			public void onServerFeaturesReceived(boolean hasRestApi, boolean p2aServer) {
				SytetixLoginStateMachine.this.onServerFeaturesReceived(hasRestApi, p2aServer);
			}

			public void onCommunicationTimeout() {
				onRestCommunicationTimeout();
			}
		};
	}

	/**
	 * A cancelled login disconnects without using the features. Otherwise the listener is switched
	 * off so only one reply counts, the features are processed, and the p2a flag is stored.
	 */
	protected void onServerFeaturesReceived(boolean hasRestApi, boolean p2aServer) {
		if (cancelLogin) {
			stateMachineContext.SocketWasDisconnected();
		}
		else {
			serverFeatureListener.setShouldNotify(false);
			Logger.debug(SOURCE, "onServerFeaturesReceived() " + hasRestApi);
			stateMachineContext.ProcessServerFeatures();
			SytetixService.sInstance.setP2aServer(p2aServer);
			// Only when hasRestApi is true are the discovery response sent and the device registered.
			// Otherwise the machine stays where ProcessServerFeatures left it.
			if (hasRestApi) {
				// Stays empty when the package cannot be found, and the discovery response is then
				// sent with an empty version.
				String app_ver = "";
				try {
					app_ver = SytetixService.getContext().getPackageManager()
							.getPackageInfo(SytetixService.getContext().getPackageName(), 0).versionName;
				}
				catch (PackageManager.NameNotFoundException e) {
					Logger.exception(SOURCE, e);
				}
				requestManager.submitRequest(RequestFactory.getDiscoveryResponseRequest(
						 xmppaccount.getFullJidWithoutResource().toLowerCase(), xmppaccount.getDomain(),
						ServiceHelper.getUniqueSerialNumber(), xmppaccount, app_ver));
				stateMachineContext.RegisterDevice();
			}
		}
	}

	private void createQuickMessageListener() {
		quickMessageListener = new QuickMessageListener() {
			@Override
			public void onQuickMessageReceived(boolean success) {
				SytetixLoginStateMachine.this.onQuickMessageReceived(success);
			}

			public void onCommunicationTimeout() {
				onRestCommunicationTimeout();
			}
		};
	}

	/**
	 * Both outcomes go on to LoadPrivateData; only the event fired before it differs.
	 */
	protected void onQuickMessageReceived(boolean success) {
		Logger.trace(SOURCE, "onQuickMessageReceived()");
		quickMessageListener.setShouldNotify(false);
		if (success) {
			stateMachineContext.QuickMessagesSuccess();
			stateMachineContext.LoadPrivateData();
		}
		else {
			stateMachineContext.QuickMessagesFailed();
			stateMachineContext.LoadPrivateData();
		}
	}

	private void createPdsListener() {
		pdsDataListener = new PrivateDataListener() {
			@Override
			public void onFavoriteDataReceived(boolean success) {
				SytetixLoginStateMachine.this.onFavoriteDataReceived(success);
			}

			public void onCommunicationTimeout() {
				onRestCommunicationTimeout();
			}
		};
	}

	/**
	 * The switch is turned off first so only one private-data reply moves the machine.
	 */
	protected void onFavoriteDataReceived(boolean success) {
		pdsDataListener.setShouldNotify(false);
		Logger.debug(SOURCE, "onFavoriteDataReceived() success =  " + success);
		if (success)
			stateMachineContext.PrivateDataFetched();
		else
			stateMachineContext.FailedPrivateDataFetch();
	}

	/**
	 * True only when an active network exists and reports itself connected.
	 */
	public boolean isNetworkConnected() {
		ConnectivityManager cm = (ConnectivityManager) SytetixService.sInstance
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		return (netInfo != null && netInfo.isConnected());
	}

	private void createCheckSidListener() {
		eventListener = new EventListener() {
			public void onEvent(Event e) {
				onGenericEvent(e);
			}
		};
		checkSidListener = new EventListener() {

			public void onEvent(Event e) {
				onCheckSidEvent(e);
			}

		};
	}

	/**
	 * Network up: regains internet only for a logged user. Network down: a logged user gets the
	 * waiting event, the queues are cleared and the connection is moved to Reconnect; the
	 * lost-internet move then runs whether or not the user was logged.
	 */
	protected void onGenericEvent(Event e) {
		Boolean connUp = (Boolean) e.getData();
		if (connUp) {
			Logger.debug(SOURCE, "Network notification createCheckSidListener() eventListener > Wifi up, isLogged: "
					+ XMPPRequestResolver.getInstance().isLogged() + " account  state: " + accountConnection.getCurrentState());
			if (XMPPRequestResolver.getInstance().isLogged()) {
				moveToRegainedInternet();
			}
		}
		else {
			Logger.debug(SOURCE, "Network notification createCheckSidListener() eventListener > Wifi down, isLogged: "
					+ XMPPRequestResolver.getInstance().isLogged() + " account state: " + accountConnection.getCurrentState());
			if (XMPPRequestResolver.getInstance().isLogged()) {
				eventManager.postUniqueEvent(new SytetixEventAuthentication(SytetixEventAuthentication.WAITING_FOR_WIFI, 0));
				XMPPRequestResolver.getInstance().clearXmppAndRestQueues();
				accountConnection.transition(AccountConnection.State.Reconnect);
			}
			moveToLostInternetConnection();
		}
	}

	/**
	 * Acts only in Waiting_For_Internet: it starts a reachability check, then fires
	 * RegainedInternet and MoveUserBackToDisconnected.
	 */
	protected void moveToRegainedInternet() {
		Logger.debug(SOURCE, "moveToRegainedInternet() LoginStateMachine state: " + stateMachineContext.getState());
		if (stateMachineContext.getState() != SytetixLoginStateMachineContext.WaitingMap.Waiting_For_Internet) {
			Logger.debug(
					SOURCE,
					"Network notification moveToRegainedInternet() eventListener > Wifi up. User isn't waiting for reconnection.");
		}
		else {
			Logger.debug(SOURCE, "Network notification moveToRegainedInternet() check SytetixReachability ");
			SytetixReachability.isReachable(SytetixService.sInstance, SytetixService.getHttpDomain(),
					SytetixService.getHttpPort(), XMPPRequestResolver.getInstance().isXmppSecure());
			stateMachineContext.RegainedInternet();
			stateMachineContext.MoveUserBackToDisconnected();
		}
	}

	/**
	 * The socket is disconnected first unless already in Disconnected, so LostInternetConnection
	 * always fires from Disconnected.
	 */
	protected void moveToLostInternetConnection() {
		Logger.debug(SOURCE, "moveToLostInternetConnection() LoginStateMachine state: "
				+ stateMachineContext.getState());
		if (stateMachineContext.getState() != SytetixLoginStateMachineContext.AuthenticationMap.Disconnected) {
			stateMachineContext.SocketWasDisconnected();
		}
		stateMachineContext.LostInternetConnection();
	}

	/**
	 * Status 0 means the check ran, and the response's validity picks PassSID or FailSID; any
	 * other status posts SERVER_ERROR and fires Timeout.
	 */
	protected void onCheckSidEvent(Event e) {
		Response resp = (Response) e.getData();
		if (resp.getStatus() == 0) {
			CheckSIDRequest.Response response = (CheckSIDRequest.Response) resp;
			Logger.debug(SOURCE, "onEvent() checkSidListener > Check sid, resp: " + resp.getStatus() + " response: "
					+ response.isValid() + " isLogged: " + XMPPRequestResolver.getInstance().isLogged());
			if (response.isValid()) {
				stateMachineContext.PassSID();
			}
			else {
				stateMachineContext.FailSID();
			}
		}
		else {
			eventManager.postUniqueEvent(new SytetixEventAuthentication(SytetixEventAuthentication.SERVER_ERROR, 0));
			stateMachineContext.Timeout();
		}
	}

	/**
	 * With shouldReconnect false, eventType is stored and posted (unless the client-type check
	 * says otherwise), and an Online user loses password, session and logged state. With
	 * shouldReconnect true and notify true, the event is posted with 0. Then all listeners and
	 * flags are silenced and pending requests are cancelled.
	 */
	public void onDisconnected(boolean shouldReconnect, boolean sendDisconnectNotification, int eventType) {
		Logger.debug(SOURCE, "shouldReconnect = " + shouldReconnect + " send notification " + sendDisconnectNotification);
		if (shouldReconnect == false) {
			preferencesManager.commitInt("key_preferences_disconnect_event", eventType);
		}
		preventListenersFromBeingNotified();
		preventStateChangesOnNotification();
		if ((shouldReconnect == false) && !isSytetixMeClient()) {
			eventManager.postUniqueEvent(new SytetixEventAuthentication(eventType,
					eventType));
			if (stateMachineContext.getState() == SytetixLoginStateMachineContext.AuthenticationMap.Online) {
				clearPassword();
				preferencesManager.commitString("sessionId", "");
				XMPPRequestResolver.getInstance().setLogged(false);
			}
		}
		else
			if (((shouldReconnect == true) && sendDisconnectNotification) && !isSytetixMeClient()) {
				eventManager.postUniqueEvent(new SytetixEventAuthentication(eventType, 0));
		}

		cancelAllPendingRequests();
		// Not in transition and not waiting: disconnect now. In transition: defer the disconnect
		// to propertyChange. Not in transition but waiting for internet: no event.
		boolean transitionFlag = stateMachineContext.isInTransition();
		if (transitionFlag == false && stateMachineContext.getState() != SytetixLoginStateMachineContext.WaitingMap.Waiting_For_Internet) {
			stateMachineContext.SocketWasDisconnected();
		}
		else if (transitionFlag) {
			shouldEnterInDisconnect = true;
		}

	}

	/**
	 * Clears both the resolver's pending requests and the processor's own pending work.
	 */
	private void cancelAllPendingRequests() {
		XMPPRequestResolver.getInstance().clearRequests();
		stateMachineProcessor.clearAll();
	}

	/**
	 * Reports the wrong client type, marks the user logged out, then disconnects.
	 */
	public void onWrongClient() {
		eventManager.postUniqueEvent(new SytetixEventAuthentication(SytetixEventAuthentication.CLIENT_TYPE_FAILURE, 0));
		XMPPRequestResolver.getInstance().setLogged(false);
		stateMachineContext.SocketWasDisconnected();
	}

	/**
	 * The replaced-connection event is always stored. Online fires DeviceSwitched, a user who is
	 * not logged is disconnected, and any other case stores the event only.
	 */
	public void onDeviceSwitched() {
		preferencesManager.commitInt("key_preferences_disconnect_event", SytetixEventUIFlow.REPLACED_BY_NEW_CONNECTION);
		if (stateMachineContext.getState() == SytetixLoginStateMachineContext.AuthenticationMap.Online) {
			stateMachineContext.DeviceSwitched();
		}
		else if (!isUserLoggedOn()) {
			stateMachineContext.SocketWasDisconnected();
		}
	}

	/**
	 * Waiting with a successful ping regains internet; Disconnected with a successful ping for a
	 * logged user starts a new reachability check; every other case is only logged.
	 */
	public void onReachabilityChange(boolean isPingSuccess) {
		SytetixLoginStateMachineContext.SytetixLoginStateMachineState state = stateMachineContext.getState();
		Logger.debug(SOURCE, "onReachabilityChange 1 stateMachineContext.getState() = " +state+" "+isPingSuccess);
		if ((state == SytetixLoginStateMachineContext.WaitingMap.Waiting_For_Internet) && isPingSuccess) {
			stateMachineContext.RegainedInternet();
			stateMachineContext.MoveUserBackToDisconnected();
		}
		else if ((state == SytetixLoginStateMachineContext.AuthenticationMap.Disconnected) && isPingSuccess && isUserLoggedOn()) {
			Logger.debug(SOURCE, "onReachabilityChange isReachable ");
			SytetixReachability.isReachable(SytetixService.sInstance, SytetixService.getHttpDomain(),
					SytetixService.getHttpPort(), XMPPRequestResolver.getInstance().isXmppSecure());
		}
	}

	/**
	 * The username is cleared only when asked; password, session id and logged state are always
	 * cleared.
	 */
	public void clearUserData(boolean clearUsername) {
		Logger.trace(SOURCE, "clearUserData");
		if (clearUsername)
			clearUsername();
		clearPassword();
		
		preferencesManager.commitString("sessionId", "");
		XMPPRequestResolver.getInstance().setLogged(false);
	}

	/**
	 * Only an Online machine is disconnected by an error; in any other state the call is ignored.
	 */
	public void onError() {
		if (stateMachineContext.getState() == SytetixLoginStateMachineContext.AuthenticationMap.Online) {
			stateMachineContext.SocketWasDisconnected();
		}
	}

	
}
