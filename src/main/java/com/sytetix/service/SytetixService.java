/*
 * Runs the long-lived Android background service that restores a saved login, drives the XMPP
 * connection and SIP calling, and tracks login state for the client apps that bind to it. onCreate
 * builds everything in a fixed order: preferences and config, receivers, service registry, login
 * state machine and its processors, then the communication engine, and last a reconnect if a user
 * was logged in. Login progress arrives as event codes on mSytetixObserver, which persists each
 * state and starts or cancels the timers for the delayed login event, periodic time logging and
 * keep-alive requests. SIP work is queued on one shared HandlerThread through ServiceExecutor, so
 * it runs serially. Many static accessors reach the live instance through sInstance, so they only
 * work after onCreate has run.
 */
package com.sytetix.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.googlecode.tellenix.Stanza;
import com.googlecode.tellenix.XMLUtils;
import com.googlecode.tellenix.XmppAccount;
import com.googlecode.tellenix.connection.AccountConnection;
import com.splunk.mint.Mint;
import com.sytetix.library.SytetixLibraryConstants;
import com.sytetix.library.beans.CustomStatus;
import com.sytetix.library.beans.SytetixPresence;
import com.sytetix.library.beans.SytetixUser;
import com.sytetix.library.beans.SytetixUserCapabilities;
import com.sytetix.library.comunication.IComunicationService;
import com.sytetix.library.crypto.Crypto;
import com.sytetix.library.events.ISytetixEventObserver;
import com.sytetix.library.events.ISytetixEventService;
import com.sytetix.library.events.SytetixEvent;
import com.sytetix.library.events.SytetixEventAuthentication;
import com.sytetix.library.events.SytetixEventUIFlow;
import com.sytetix.library.logging.Level;
import com.sytetix.library.logging.Logger;
import com.sytetix.service.communication.CommunicationEngineProcessor;
import com.sytetix.service.communication.UICommunicationEngine;
import com.sytetix.service.communication.comm.AndroidExecutionService;
import com.sytetix.service.communication.comm.AndroidResolverFactory;
import com.sytetix.service.communication.comm.gcm.GCMRegistrationReceiver;
import com.sytetix.service.communication.comm.gcm.GCMUpdateManager;
import com.sytetix.service.communication.comm.gcm.GcmRegistrationManager;
import com.sytetix.service.communication.framework.ExecutionService;
import com.sytetix.service.communication.framework.RequestManager;
import com.sytetix.service.communication.framework.ResolverFactory;
import com.sytetix.service.communication.framework.Response;
import com.sytetix.service.communication.framework.util.ServiceRegistry;
import com.sytetix.service.communication.xmpp.XEP115Hashing;
import com.sytetix.service.communication.xmpp.XMPPRequestResolver;
import com.sytetix.service.communication.xmpp.request.DiscoveryResponseRequest;
import com.sytetix.service.communication.xmpp.request.RequestFactory;
import com.sytetix.service.configuration.AbstractConfiguration;
import com.sytetix.service.managers.encryption.BeanEncryptionManager;
import com.sytetix.service.managers.encryption.StringEncryption;
import com.sytetix.service.newpersistence.DbUtilHelper;
import com.sytetix.service.newpersistence.SytetixAlarmsDb;
import com.sytetix.service.newpersistence.SytetixBuildingUnitDb;
import com.sytetix.service.newpersistence.SytetixCallsDb;
import com.sytetix.service.newpersistence.SytetixDraftMessagesDB;
import com.sytetix.service.newpersistence.SytetixMessagesDb;
import com.sytetix.service.newpersistence.SytetixUserCapabilitiesDb;
import com.sytetix.service.newpersistence.SytetixUsersDb;
import com.sytetix.service.notificationsevents.SytetixEventManager;
import com.sytetix.service.notificationsevents.SytetixEventServiceProxy;
import com.sytetix.service.statemachine.LoginStateMachineProcessor;
import com.sytetix.service.statemachine.SynchronizedLoginStateMachine;
import com.sytetix.service.statemachine.SytetixLoginStateMachine;
import com.sytetix.service.utils.CallNotification;
import com.sytetix.service.utils.ServiceHelper;
import com.sytetix.service.utils.SoundManager;
import com.sytetix.service.utils.UidUtils;
import com.sytetix.service.utils.SytetixReachability;
import com.sytetix.service.sytetix.sip.api.PjSipManager;
import com.sytetix.service.sytetix.sip.api.network.AbstractNetworkConfig;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

/**
 * @brief This is the main class of the application's service, which is used for
 *        starting the service explicitly. It has methods for setting the
 *        runnable.
 */
public class SytetixService extends Service {
	/**
	 * Log tag used by every log line from this class and its inner classes.
	 */
	private final static String SOURCE = SytetixService.class.getSimpleName();
	

	/**
	 * Listener name constant
	 */
	public static final String LISTENER_NAME = "ServiceListener";

	/**
	 * Background thread used by the service executor
	 */
	private static HandlerThread executeThread;

	static {
		// Logs everything to logcat from class load so start-up is traced; onCreate later applies
		// the stored or default level and switches logcat output off again at its end.
		Logger.setLevel(Level.ALL);
		Logger.enableLogcatLogging();

		// Loads the bundled native library once, when the class is initialized, so it is present
		// before onCreate runs.
		System.loadLibrary("fancy-image");
	}

	/**
	 * Verification hash string
	 */
	private static String verificationString;

	/**
	 * Xml disco
	 */
	private static String xmlDiscovery;

	/**
	 * If has voice capabilites
	 */
	private static String hasVoiceCapabilities;

	/**
	 * Client name
	 */
	private static String clientName;

	/**
	 * Application context
	 */
	private static Context appContext;

	/**
	 * clientMessenger to send back responses to UI
	 */
	private Messenger clientMessenger;

	/**
	 * Returns the Messenger taken from the last communication bind intent that carried one; null
	 * until such a bind happens.
	 */
	public Messenger getClientMessenger() {
		return clientMessenger;
	}

	/**
	 * Object to handle the incoming and outgoing communication events
	 */
	private UICommunicationEngine communicationEngine;

	/**
	 * Inner class for handling the service runnables
	 */
	public static class ServiceExecutor extends Handler {
		/**
		 * Binds to the looper of the shared static HandlerThread started on first use, so
		 * runnables from every caller run one at a time on that thread.
		 */
		ServiceExecutor(SytetixService service) {
			super(createLooper());
		}

		public void execute(Runnable r) {
			// Wraps the runnable as the obj of a what-0 message; handleMessage later runs it on
			// the executor thread in posting order.
			Message.obtain(this, 0, r).sendToTarget();
		}

		@Override
		public void handleMessage(Message msg) {
			// Messages whose obj is not a Runnable are dropped without any log.
			if (msg.obj instanceof Runnable) {
				executeInternal((Runnable) msg.obj);
			}
		}

		private void executeInternal(Runnable r) {
			// An exception from one task is logged and swallowed so the looper thread keeps
			// running later tasks; Errors are not caught here.
			try {
				r.run();
			} catch (Exception ex) {
				Logger.exception(SOURCE, ex);
			}
		}
	}

	/**
	 * Single instance of the service
	 */
	public static SytetixService sInstance;

	/**
	 * State machine for login
	 */
	private SytetixLoginStateMachine loginStateMachine;

	/**
	 * Gets its request-processor listeners in initProcessors and is then handed to the login state
	 * machine.
	 */
	private LoginStateMachineProcessor loginStateMachineProcessor;
	/**
	 * Quick contacts hashtable
	 */
	private Hashtable<String, SytetixUser> quickContacts;

	/**
	 * Last login or UI state code seen; restored in onCreate from the persisted key when a
	 * configuration type is stored, and updated through saveCurrentState.
	 */
	private int currentState = SytetixEventAuthentication.LOGIN_NOT_STARTED;

	private List<CustomStatus> customStatuses;

	private List<String> userQuickMessages = new ArrayList<String>();

	private List<String> systemQuickMessages = new ArrayList<String>();
	
	/**
	 * One of the three lists summed by getQuickMessagesSize; any of them may be replaced by a
	 * setter, including with null.
	 */
	private List<String> orgQuickMessages = new ArrayList<String>();

	/**
	 * Only stored and returned here; callers set it through setQuickMessagesChanged.
	 */
	private boolean quickMessagesChanged = false;

	/**
	 * Created lazily on the executor thread by startSipManager and stopped on that thread too.
	 */
	private PjSipManager sipManager;

	/**
	 * Looked up from ServiceRegistry in onCreate after registerServices has registered it; used
	 * for client-state, keep-alive and ping requests.
	 */
	RequestManager requestManager;

	/**
	 * Account last passed to startSipManager, reused by restartSipManager.
	 */
	private XmppAccount xmppAccount;

	private AbstractNetworkConfig networkConfig;

	/**
	 * Timer for automatic logout
	 */
	protected static final int LOGOUT_TIMER = 30000;

	/**
	 * Pending one-shot timer that fires the delayed login event; replaced by
	 * startChangeMessageThread and cleared by cancelTimer.
	 */
	private Timer logoutPassTimer;

	/**
	 * Starts the shared HandlerThread on the first call and returns its looper;
	 * HandlerThread.getLooper blocks until the started thread has prepared it.
	 */
	private static Looper createLooper() {
		if (executeThread == null) {
			executeThread = new HandlerThread("SytetixService.Executor");
			executeThread.start();
		}
		return executeThread.getLooper();
	}

	/**
	 * Created on the first getExecutor call and kept for the life of the instance.
	 */
	private ServiceExecutor executor;

	private AsyncTask<Void, Void, Void> registerTask;

	private ServicePreferencesManager preferencesManager;

	private BeanEncryptionManager encryptionManager;

	private AbstractConfiguration configuration;

	private SytetixEventManager eventManager;

	private Timer periodicLoggingTimer;

	/**
	 * Text form of the last battery reading shown by logTimeAndTimezone; stays "unknown" until a
	 * reading with a level arrives.
	 */
	private static String batteryLevel = "unknown";

	/**
	 * Static flag read by isApplicationBackground and changed by submitClientStateChange or
	 * setApplicationBackground.
	 */
	private static boolean isApplicationInBackground = false;

	/**
	 * While false, submitClientStateChange sends no client-state requests at all.
	 */
	private static boolean hasPresencePassThrough = false;

	private GCMUpdateManager gcmUpdateManager;

	/**
	 * True when onVersionUpdate saw a new version code; it forces a fresh GCM registration in
	 * checkAndEnableGCM.
	 */
	private boolean isVersionChanged = false;

	private ExternalStorageReceiver externalStorageReceiver;

	private ServicePhoneStateReceiver phoneConnectivityReceiver;

	WifiManager wifiManager;

	private TelephonyManager telephonyManager;

	private static boolean isP2aServer = false;

	/**
	 * Entries 0 and 1 name the two matching application types in logTimeAndTimezone; any other
	 * type logs entry 2.
	 */
	public static final String[] SYTETIX_IDENTITY_NAMES = { "Sytetix One",
			"Sytetix Me", "Cerner" };

	/**
	 * Five minutes in milliseconds: 1000 * 60 * 5 = 300000.
	 */
	private static final long PERIODIC_LOGGING_TIMER = 1000 * 60 * 5;

	private Timer keepAliveTimer;

	/**
	 * Parenthesized text from loadCommitHash, appended after the version name in the app-info log
	 * line, or empty.
	 */
	private static String commitHash;

	private SytetixServiceConfig sytetixServiceConfig;

	private GCMRegistrationReceiver gcmRegistrationReceiver;

	/**
	 * Set by setGcmSenderId when the stored sender id changes, so the next GCM registration is
	 * forced.
	 */
	private boolean isGCMSenderChanged = false;

	private static AssetManager assetManager;

	/**
	 * Milliseconds added to device time by getServerBasedCurrentDate; zero until setTimeDifference
	 * is called.
	 */
	private static long timeDifference;

	private CommunicationEngineProcessor communicationEngineProcessor;

	@Override
	public void onCreate() {
		// Both statics are set first because later steps and the static accessors reach the
		// service and its context through them.
		sInstance = this;
		Context context = getApplicationContext();
		appContext = context;

		// Create preferences manager first as we need it
		preferencesManager = new ServicePreferencesManager(context);
		// Read once here and reused by every app-info log line.
		commitHash = loadCommitHash();
		sytetixServiceConfig = new SytetixServiceConfig();
		
		// Network parameters are fixed at start-up; the device-specific config built from them
		// goes to the SIP manager and to configure.
		AbstractNetworkConfig.NetworkParams networkParams = new AbstractNetworkConfig.NetworkParams("com.sytetix.service",
                46, 3, 0, 20, 30, 80000);
		networkConfig = AbstractNetworkConfig	.createNetworkConfigForDevice(networkParams);
		
		Logger.trace(SOURCE, ">> onCreate()");

		// Keeps batteryLevel current for the time log; onDestroy unregisters this receiver.
		registerReceiver(batteryStatusReceiver, new IntentFilter(
				Intent.ACTION_BATTERY_CHANGED));

		// wifiManager and telephonyManager must be fetched before registerBroadcasts, which calls
		// listen on telephonyManager.
		wifiManager = (WifiManager) sInstance
				.getSystemService(Context.WIFI_SERVICE);
		telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));

		registerBroadcasts();

		/* Set up logging / crash reporting */

		
		boolean initSplunkMint = Boolean.parseBoolean(getResources()
				.getString(R.string.initiate_splunk_mint));
		// Crash reporting starts only when the string resource reads "true"; Boolean.parseBoolean
		// treats any other text, empty included, as false.
		if (initSplunkMint){
			Mint.disableNetworkMonitoring();
			
			Mint.initAndStartSession(this, "MINT_API_KEY_PLACEHOLDER");
			Mint.enableLogging(true);
			Mint.setLogging(100);
			
			String cernerBuildVersion = getCernerVersionString();
			// The user identifier is set only when the version string resource is non-empty, since
			// getCernerVersionString maps an empty resource to null.
			if (cernerBuildVersion != null){
				Mint.setUserIdentifier(cernerBuildVersion);
			}
		}

		// Any uncaught exception on any thread ends the process: the handler starts the monitor
		// service on the matched device, cancels the call notification, logs the error and exits
		// with status 0.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable error) {
				
				startSpectralinkBehavior();
				
				CallNotification.cancelCallNotification(sInstance);
				// Logcat output is switched off at the end of onCreate, so it is turned back on
				// here so the crash is written there.
				Logger.enableLogcatLogging();
				Logger.error(SOURCE,
						"SytetixService UncaughtExceptionHandler System.exit(0)");
				Logger.exception(SOURCE, error);
				System.exit(0);
				
				
			}
			
			private void startSpectralinkBehavior() {
				
				// Start the monitor service on Spectralink devices running API 19
				
				if  (isSpectralink()){
					Intent  sytetixServiceMonitor = new Intent(getApplicationContext(), SytetixServiceMonitor.class);
					getApplicationContext().startService(sytetixServiceMonitor);
				
				}
				
				
				
			}
			
		});

		// Must run before the RequestManager lookup below, since this is the call that registers
		// it in ServiceRegistry.
		registerServices();
		DataBaseFirstRunHelper dh = new DataBaseFirstRunHelper(this);
		// On a first run every stored preference is wiped so nothing from an earlier install is
		// read back.
		if (dh.isFirstRun()) {
			preferencesManager.clearAll();
		}
		
		// The state machine must exist before initProcessors, which attaches the processor to it,
		// and before clearLoggedInUserCredentials, which calls clearUserData on it.
		loginStateMachine = new SynchronizedLoginStateMachine(preferencesManager);
		sytetixServiceConfig.readCredentialsFromSharedPrefs(preferencesManager);
		
		// A configuration type of -1 means no usable saved setup, so credentials and user data are
		// cleared; otherwise the last persisted state code is restored into currentState.
		if (sytetixServiceConfig.getConfigurationType() == -1) {
			clearLoggedInUserCredentials();
		} else {
			currentState = preferencesManager
					.getInt("key_preferences_application_status_state");
		}
		requestManager = ServiceRegistry.getService(RequestManager.class);
		
		// initProcessors creates communicationEngineProcessor, which the UICommunicationEngine
		// constructor below receives; swapping the order would hand it null.
		initProcessors();

		// Reset android notification when starting service
		CallNotification.cancelCallNotification(this);
		// onVersionUpdate may replace the config password with the key_preferences_hash value, so
		// it must run before the decrypt step below.
		isVersionChanged = onVersionUpdate();

			
			try {
				// A non-empty stored password is decrypted in place with the same key string
				// savePassword encrypts with: the constant prefix, the install time and the native
				// string for KEY_PREFERENCES_DOMAIN. On failure the exception is logged and the
				// value is left as it was.
				if(sytetixServiceConfig.getPassword()!=null && 
						!"".equalsIgnoreCase(sytetixServiceConfig.getPassword())){
					sytetixServiceConfig.setPassword(Crypto.decryptStringUsingPbkdf2(sytetixServiceConfig.getPassword(),"CRYPTO_KEY_PLACEHOLDER"+dh.appInstallTime()+stringFromJNI("KEY_PREFERENCES_DOMAIN")));
				}
			} catch (Exception e) {
				Logger.exception(SOURCE, e);
			}

		// Created only if a bind has not already made it; onBind uses the same null check, so
		// there is one engine per instance.
		if (communicationEngine == null) {
			communicationEngine = new UICommunicationEngine(this,
					preferencesManager,communicationEngineProcessor);
		}
		boolean isLogged = preferencesManager.getBoolean("isLogged");
		if (!isLogged) {
			// With the isLogged flag unset, a LOGIN_NOT_STARTED event is posted so listeners start
			// from that state.
			eventManager.postUniqueEvent(new SytetixEventAuthentication(
					SytetixEventAuthentication.LOGIN_NOT_STARTED, 0L));

		}
		// Builds the discovery stanza and capability hash; does nothing while the application type
		// is -1.
		loadVerificationHash();
		// Reconnects only when a non-empty domain is stored and the isLogged flag is set.
		if (!"".equals(sytetixServiceConfig.getDomain()) && isLogged) {
			try {
				
				communicationEngine.connect(sytetixServiceConfig.getDomain(),
						sytetixServiceConfig.getServer(),
						sytetixServiceConfig.getXmppPort(),
						sytetixServiceConfig.getHttpDomain(),
						sytetixServiceConfig.getHttpPort(),
						sytetixServiceConfig.getPdsUrlPath(),
						sytetixServiceConfig.getApplicationType(),
						sytetixServiceConfig.getServerTickleTimer(),
						sytetixServiceConfig.getConfigurationType(),
						sytetixServiceConfig.getXmppDisconnectDelayInMillis(), sytetixServiceConfig.isSendXmppBom());
				// createEncryptionManager keeps an existing manager, so this password only counts
				// when none exists yet.
				sInstance
						.createEncryptionManager(sytetixServiceConfig.getPassword());

				XmppAccount xmppAccount = communicationEngine
						.getXmppAccount();
				xmppAccount.setFullJid(XMLUtils.xmlEscape(sytetixServiceConfig.getUsername()
						+ "@" + xmppAccount.getDomain() + "/"
						+ xmppAccount.getResource()));
				xmppAccount.setJid(XMLUtils.xmlEscape(sytetixServiceConfig.getUsername()));
				xmppAccount
						.setConnection("xmpp:" + sytetixServiceConfig.getDomain());
				xmppAccount.setServer(sytetixServiceConfig.getServer());
				xmppAccount.setServerPort(sytetixServiceConfig.getXmppPort());
				xmppAccount.setPassword(sytetixServiceConfig.getPassword());
				
				// The same account is set on the resolver's shared AccountConnection, which the
				// state machine then reconnects with.
				XMPPRequestResolver.getInstance().getState().setAccount(xmppAccount);
				AccountConnection accountConnection = XMPPRequestResolver.getInstance().getState();
				accountConnection.setAccount(xmppAccount);
				// Reachability is checked against the HTTP domain and port, using the resolver's
				// secure flag, before the reconnect starts.
				SytetixReachability.isReachable(sInstance, sytetixServiceConfig.getHttpDomain(), sytetixServiceConfig.getHttpPort(),XMPPRequestResolver.getInstance().isXmppSecure());
				loginStateMachine.startReconnect(accountConnection);
				configuration.aquireLocks();
				
				// Logs app info, timestamps, SSID and battery level, then starts the five-minute
				// cycle that repeats while logged in.
				logTimeAndTimezone();
				
				startPeriodicLoggingTask();
				
			} catch (RemoteException e1) {
				Logger.exception(SOURCE, e1);
			}

		}

		// Fresh empty collections on every creation; quick contacts and custom statuses from
		// before are not restored here.
		quickContacts = new Hashtable<String, SytetixUser>();
		customStatuses = new ArrayList<CustomStatus>();

		// Cached statically for playSoundWithPriority, which needs it set before it is called.
		assetManager = appContext.getAssets();

		Logger.setUserName(preferencesManager.getString("key_preferences_username"));

		// Runs after isVersionChanged is known, since a version change forces a new GCM
		// registration.
		checkAndEnableGCM();
		//check if the checked level is non-default
		int checkedlevel = preferencesManager.getInt("loggingLevel", -1);
		// A stored level of -1, the default when unset, means none was chosen, so the logger's
		// default level is used; otherwise the stored int goes through Level.createFromInt.
		if(-1 != checkedlevel){
			Logger.setLevel(Level.createFromInt(checkedlevel));
			Logger.info(SOURCE, "<< onCreate changed logging level of service to stored "+Logger.getLevel().value());
		}else{
			Logger.resetLevel();
			Logger.info(SOURCE, "<< onCreate changed logging level of service to default "+Logger.getLevel().value());
		}


		// Foreground mode with an ongoing notification happens only on the device matched by
		// isSpectralink.
		setServiceInForeground();
		
		// Logcat output turned on in the static initializer is switched off once start-up is done.
		Logger.disableLogcatLogging();
	}

	/**
	 * When GCM is enabled it starts registration, forced if the app version or sender id changed,
	 * and registers the registration receiver once. When disabled it unregisters that receiver,
	 * drops the update manager and clears the stored registration id.
	 */
	public void checkAndEnableGCM() {

		if (isGCMEnabled()) {

			GcmRegistrationManager gcmRegistrationManager = new GcmRegistrationManager(
					getApplicationContext(), getGcmSenderId());
			// Non-short-circuit OR of two booleans gives the same result as ||: either change
			// forces re-registration.
			gcmRegistrationManager.startGcmRegistration(isVersionChanged|isGCMSenderChanged);

			// The receiver is registered once; repeated calls while enabled only restart
			// registration.
			if (gcmRegistrationReceiver == null) {
				IntentFilter iff = new IntentFilter(
						"com.sytetix.library.gcmRegistration");
				gcmRegistrationReceiver = new GCMRegistrationReceiver();
				registerReceiver(gcmRegistrationReceiver, iff);

			}

		} else {

			if (gcmRegistrationReceiver != null) {
				unregisterReceiver(gcmRegistrationReceiver);
				gcmRegistrationReceiver = null;
			}

			gcmUpdateManager = null;
			preferencesManager.commitString(
					"key_preferences_gcm_registration_id", "");
		}
	}

	/**
	 * Clears saved credentials, rereads them so the config object holds the cleared values, wipes
	 * user data in the state machine and resets currentState in memory only, without persisting
	 * it.
	 */
	private void clearLoggedInUserCredentials() {
		sytetixServiceConfig.clearLoginCredentialsFromSharedPreferences(preferencesManager);
		sytetixServiceConfig.readCredentialsFromSharedPrefs(preferencesManager);
		loginStateMachine.clearUserData(true);
		currentState = SytetixEventAuthentication.LOGIN_NOT_STARTED;
	}

	/**
	 * Stores the new registration id first, then sends it if GCM is enabled;
	 * checkSendGcmIdToServer takes nothing from the argument.
	 */
	public void sendGcmIdToServer(String regId) {

		preferencesManager.commitString(
				"key_preferences_gcm_registration_id", regId);

		checkSendGcmIdToServer();
	}

	/**
	 * The update manager is created on first need and reused; nothing happens while GCM is
	 * disabled. Also called on LOGIN_SUCCESSFUL.
	 */
	private void checkSendGcmIdToServer() {

		if (isGCMEnabled()) {
			if (gcmUpdateManager == null)
				gcmUpdateManager = new GCMUpdateManager(this);

			gcmUpdateManager.checkAndStartUpdateForRegId();

		}
	}

	/**
	 * Both processors share the preferences manager; the login processor gets the communication
	 * processor and the XMPP resolver singleton as listeners before it is attached to the state
	 * machine.
	 */
	private void initProcessors() {
		communicationEngineProcessor = new CommunicationEngineProcessor(preferencesManager);
		loginStateMachineProcessor = new LoginStateMachineProcessor(preferencesManager);
		loginStateMachineProcessor.addRequestProcessorListener(communicationEngineProcessor);
		loginStateMachineProcessor.addRequestProcessorListener(XMPPRequestResolver.getInstance());
		loginStateMachine.setStateMachineProcessor(loginStateMachineProcessor);
	}

	/**
	 * Configure data if application was launched after different version was
	 * installed, add additional steps here as needed
	 */
	private boolean onVersionUpdate() {

		// Returns true when the stored version code differs from the installed one, including the
		// first start, when the stored value is -1, and when package info can't be read.
		boolean isUpgrade = false;
		Logger.trace(SOURCE, "onVersionUpdate()");
		PackageInfo packageInfo = null;
		try {
			packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			Logger.exception(SOURCE, e);
			// Missing package info counts as an upgrade, so isVersionChanged becomes true and GCM
			// registration is forced.
			return true;		}

		final int currentVersionCode = packageInfo.versionCode;
		final int previousVersionCode = preferencesManager
				.getInt("key_preferences_app_version_code", -1);

		if (previousVersionCode == currentVersionCode) {
			/* Version code hasn't changed don't do anything */
			Logger.debug(SOURCE,
					"Version code hasn't changed; no update necessary");
		} else {
			isUpgrade = true;
			// Version threshold for the password migration: 12 for the ME application type, 44 for
			// the ONE type and any other. E.g. upgrading from version 40 migrates as ONE, since 40
			// < 44, but not as ME, since 40 >= 12.
			int crypto = SytetixLibraryConstants.APPLICATION_SYTETIX_ONE == getApplicationType() ? 44
					: SytetixLibraryConstants.APPLICATION_SYTETIX_ME == getApplicationType() ? 12
							: 44;
			/* Re-encrypt a password stored with the deprecated Crypto */
			if (previousVersionCode < crypto
					&& sytetixServiceConfig.getPassword() != null
					&& !sytetixServiceConfig.getPassword().equalsIgnoreCase("")) {

				Logger.debug(
						SOURCE,
						"Updated version no longer uses deprecated Crypto.  Converting user password to safe encryption");

				DataBaseFirstRunHelper dh = new DataBaseFirstRunHelper(this);
				try {
					// Decrypts the old-format password with StringEncryption, re-encrypts it
					// through savePassword, then keeps the encrypted key_preferences_hash value in
					// the config so the decrypt step in onCreate turns it back into plain text.
					sytetixServiceConfig.setPassword(StringEncryption.decrypt(
							"CRYPTO_KEY_PLACEHOLDER" + dh.appInstallTime()+stringFromJNI("KEY_PREFERENCES_DOMAIN"),
                            sytetixServiceConfig.getPassword()));
					savePassword();
					sytetixServiceConfig.setPassword(preferencesManager
							.getString("key_preferences_hash"));
				} catch (Exception e) {
					Logger.exception(SOURCE, e);
					Logger.error(SOURCE,
							"Exception decrypting insecure password so clearing credentials");
					// If the old value can't be decrypted, saved credentials and user data are
					// cleared and the user must log in again.
					clearLoggedInUserCredentials();
				}
			}

			// Resets the stored verificationString and xmlDisco entries, then records the new
			// version code so this branch runs once per upgrade.
			preferencesManager.commitString("verificationString", "");
			preferencesManager.commitString("xmlDisco", "");
			preferencesManager.commitInt(
					"key_preferences_app_version_code",
					currentVersionCode);

			Logger.debug(SOURCE, "Updated from version: " + previousVersionCode
					+ " to version: " + currentVersionCode);
		}
		return isUpgrade;
	}

	public void clearLoginCredentialsFromSharedPreferences() {
		Logger.trace(SOURCE, ">> clearLoginCredentialsFromSharedPreferences()");
		sytetixServiceConfig.clearLoginCredentialsFromSharedPreferences(preferencesManager);
	}

	/**
	 * Saves the settings through the config object, then encrypts and stores the current config
	 * password via savePassword; the password is not a parameter, so it must be set beforehand.
	 */
	public void saveLoginCredentialsToSharedPreferences(String username,
			String domain, String xmppPort, String httpPort, String server,
			String httpDomain, String pdsUrlPath, int applicationType,
			int serverTickleTimer, int configurationType,
			long xmppDisconnectDelayInMillis, boolean sendXmppBom) {

		sytetixServiceConfig.saveLoginCredentialsToSharedPreferences(preferencesManager, username, domain,xmppPort,
				httpPort, server, httpDomain,pdsUrlPath, applicationType,serverTickleTimer,configurationType,xmppDisconnectDelayInMillis, sendXmppBom);
		savePassword();
	}

	/**
	 * Keeps the in-memory state and its persisted copy in step; onCreate reads the persisted value
	 * back when a configuration type is stored.
	 */
	private void saveCurrentState(int loginState) {
		currentState = loginState;
		preferencesManager
				.commitInt(
						"key_preferences_application_status_state",
						loginState);
	}

	public int getCurrentState() {
		return currentState;
	}

	public SytetixLoginStateMachine getLoginStateMachine() {
		return loginStateMachine;
	}

	/**
	 * Registers the execution service, resolver factory and a new RequestManager in
	 * ServiceRegistry, then subscribes the service's own observer to event types 1 and 2.
	 */
	private void registerServices() {
		ServiceRegistry.register(ExecutionService.class,
				new AndroidExecutionService(10));
		ServiceRegistry.register(ResolverFactory.class,
				new AndroidResolverFactory());
		ServiceRegistry.register(RequestManager.class, new RequestManager());

		// The proxy under LISTENER_NAME is reused if it already exists, and mSytetixObserver is
		// subscribed to types 1 and 2 on it.
		eventManager = SytetixEventManager.getInstance();

		SytetixEventServiceProxy sytetixEventServiceProxy = eventManager
				.getProxy(LISTENER_NAME);

		if (sytetixEventServiceProxy == null) {
			sytetixEventServiceProxy = new SytetixEventServiceProxy(
					LISTENER_NAME, eventManager);
			Logger.debug(SOURCE,
					"ISytetixEventService new proxy for service listener");
		}

		sytetixEventServiceProxy.subscribe(1,
				mSytetixObserver);
		sytetixEventServiceProxy.subscribe(2,
				mSytetixObserver);
	}

	/**
	 * On the executor, stops the SIP manager and starts it again with the account from the last
	 * startSipManager call, but only if sipStop returned true; with no manager yet it does
	 * nothing.
	 */
	public void restartSipManager() {
		getExecutor().execute(new Runnable() {
			@Override
			public void run() {
				// Stop and restart SIP manager with a new account
				if (sipManager != null) {
					if (sipManager.sipStop()) {
						startSipManager(xmppAccount);
					}
				}
			}
		});
	}

	/**
	 * Queued on the executor, so it runs after any start already queued; with no manager yet it
	 * does nothing.
	 */
	public void stopSipManager() {
		Logger.trace(SOURCE, "stopSipManager()");

		getExecutor().execute(new Runnable() {
			@Override
			public void run() {

				if (sipManager != null) {
					sipManager.sipStop();
				}
			}

		});
	}

	public PjSipManager getSipManager() {
		return sipManager;
	}

	/**
	 * Only the first call creates a manager; later calls are ignored until stopEncryptionManager
	 * sets the field back to null.
	 */
	public void createEncryptionManager(String password) {
		if (encryptionManager == null) {
			encryptionManager = new BeanEncryptionManager(password);
		}
	}

	public BeanEncryptionManager getEncryptionManager() {
		return encryptionManager;
	}

	public void setEncryptionManager(BeanEncryptionManager encrManager) {
		encryptionManager = encrManager;
	}

	public ServicePreferencesManager getPreferencesManager() {
		return preferencesManager;
	}

	/**
	 * Stops encryption and drops the manager, so the next createEncryptionManager builds a new one
	 * with its own password.
	 */
	public void stopEncryptionManager() {
		if (encryptionManager != null) {
			encryptionManager.stopEncryption();
			encryptionManager = null;
		}

	}

	/**
	 * The account is saved on the calling thread so restartSipManager can reuse it; the manager
	 * itself is created, loaded, given the account and started on the executor thread, after any
	 * work queued earlier.
	 */
	public void startSipManager(final XmppAccount account) {
		xmppAccount = account;

		getExecutor().execute(new Runnable() {
			@Override
			public void run() {
				if (sipManager == null) {
					sipManager = new PjSipManager(communicationEngineProcessor, networkConfig);
				}

				sipManager.tryLoadingStack();
				sipManager.setAccount(account);
				sipManager.sipStart();
			}
		});
	}

	/**
	 * Reads nine PJSIP tuning values, using the defaults shown when a key is unset; e.g. a fresh
	 * install returns KEY_QUALITY 5, KEY_JB_MAX_DELAY 100 and KEY_UPLINK_CODEC "SILK/8000".
	 */
	public Map<String, Object> getPjsipSettings() {

		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("KEY_QUALITY", preferencesManager.getInt("KEY_QUALITY", 5));
		map.put("KEY_ECHO_TAIL_LENGTH",
				preferencesManager.getInt("KEY_ECHO_TAIL_LENGTH", 0));
		map.put("KEY_JB_INITIAL_PREFETCH",
				preferencesManager.getInt("KEY_JB_INITIAL_PREFETCH", 60));
		map.put("KEY_JB_MIN_PREFETCH",
				preferencesManager.getInt("KEY_JB_MIN_PREFETCH", 40));
		map.put("KEY_JB_MAX_PREFETCH",
				preferencesManager.getInt("KEY_JB_MAX_PREFETCH", 80));
		map.put("KEY_JB_MAX_DELAY",
				preferencesManager.getInt("KEY_JB_MAX_DELAY", 100));
		map.put("KEY_UPLINK_CODEC",
				preferencesManager.getString("KEY_UPLINK_CODEC", "SILK/8000"));
		map.put("KEY_PJSIP_ECHO_CANCELER", preferencesManager.getString(
				"KEY_PJSIP_ECHO_CANCELER", "Echo Suppressor"));
		map.put("KEY_ITTIAM_STATE",
				preferencesManager.getString("KEY_ITTIAM_STATE", "ON"));

		Logger.debug(SOURCE, "getPjsipSettings() settings=" + map);
		return map;
	}

	/**
	 * Writes only the keys present in the map. The six numeric keys must hold Integer and the
	 * three text keys String, or the cast throws ClassCastException; keys written before the
	 * failing one stay written.
	 */
	public void setPjsipSettings(final Map<String, Object> map) {
		Logger.debug(SOURCE, "setPjsipSettings() settings=" + map);
		if (map.containsKey("KEY_QUALITY")) {
			preferencesManager.commitInt("KEY_QUALITY",
					(Integer) map.get("KEY_QUALITY"));
		}
		if (map.containsKey("KEY_ECHO_TAIL_LENGTH")) {
			preferencesManager.commitInt("KEY_ECHO_TAIL_LENGTH",
					(Integer) map.get("KEY_ECHO_TAIL_LENGTH"));
		}
		if (map.containsKey("KEY_JB_INITIAL_PREFETCH")) {
			preferencesManager.commitInt("KEY_JB_INITIAL_PREFETCH",
					(Integer) map.get("KEY_JB_INITIAL_PREFETCH"));
		}
		if (map.containsKey("KEY_JB_MIN_PREFETCH")) {
			preferencesManager.commitInt("KEY_JB_MIN_PREFETCH",
					(Integer) map.get("KEY_JB_MIN_PREFETCH"));
		}
		if (map.containsKey("KEY_JB_MAX_PREFETCH")) {
			preferencesManager.commitInt("KEY_JB_MAX_PREFETCH",
					(Integer) map.get("KEY_JB_MAX_PREFETCH"));
		}
		if (map.containsKey("KEY_JB_MAX_DELAY")) {
			preferencesManager.commitInt("KEY_JB_MAX_DELAY",
					(Integer) map.get("KEY_JB_MAX_DELAY"));
		}

		if (map.containsKey("KEY_UPLINK_CODEC")) {
			preferencesManager.commitString("KEY_UPLINK_CODEC",
					(String) map.get("KEY_UPLINK_CODEC"));
		}
		if (map.containsKey("KEY_PJSIP_ECHO_CANCELER")) {
			preferencesManager.commitString("KEY_PJSIP_ECHO_CANCELER",
					(String) map.get("KEY_PJSIP_ECHO_CANCELER"));
		}
		if (map.containsKey("KEY_ITTIAM_STATE")) {
			preferencesManager.commitString("KEY_ITTIAM_STATE",
					(String) map.get("KEY_ITTIAM_STATE"));
		}
	}

	/**
	 * Chooses the binder by intent action: event-service clients get the proxy registered under
	 * "DefaultId", communication clients get the shared UICommunicationEngine, and any other
	 * action gets null with an error logged.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		String appID = null;
		if (appID == null) {
			appID = "DefaultId";
		}

		Binder binder = null;
		Logger.debug(SOURCE, "onBind() called with intent action: "
				+ intent.getAction());
		if (binder == null) {

			if (ISytetixEventService.class.getName().equals(intent.getAction())) {
				SytetixEventManager eventManager = SytetixEventManager.getInstance();
				SytetixEventServiceProxy eventServiceProxy = eventManager
						.getProxy(appID);
				if (eventServiceProxy == null) {
					eventServiceProxy = new SytetixEventServiceProxy(
							appID, eventManager);
					Logger.debug(SOURCE, "ISytetixEventService new proxy");
				}
				binder = eventServiceProxy;
			} else if (IComunicationService.class.getName().equals(
					intent.getAction())) {
				Logger.debug(SOURCE, "New communication engine");
				if (communicationEngine == null) {
					communicationEngine = new UICommunicationEngine(this,
							preferencesManager,communicationEngineProcessor);
				}
				// A Messenger in the bind intent becomes the reply channel and a log sink; without
				// one the earlier messenger is kept.
				Messenger messenger = intent
						.getParcelableExtra("com.sytetix.library.service.CLIENT_MESSENGER");
				if(messenger!=null){
					clientMessenger = messenger;
					Logger.enableMessengerLogging(messenger);
				}			
				binder = communicationEngine;
			}
		}
		if (binder == null) {

			Logger.error(SOURCE,
					"Incorrect action for binding to the SytetixService");
		}
		return binder;
	}

	/**
	 * For communication clients only messenger logging is undone; returning false means onRebind
	 * is not called for later binds.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		if (IComunicationService.class.getName().equals(intent.getAction())) {
			Logger.debug(SOURCE, "onUnbind() called with action: "
					+ intent.getAction());
			if (Logger.isMessengerLoggingEnabled()) {
				Logger.disableMessengerLogging();
			}
			
		} else {
			Logger.error(SOURCE, "onUnbind() called with action: "
					+ intent.getAction());
		}
		return false;
	}

	/**
	 * START_REDELIVER_INTENT asks the platform to recreate the service after it is killed and
	 * deliver the last start intent again.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		return START_REDELIVER_INTENT;
	}

	/**
	 * Releases configuration locks if a configuration exists, then unregisters the battery
	 * receiver, the phone listener and the storage receiver.
	 */
	@Override
	public void onDestroy() {

		if (configuration != null) {
			configuration.releaseLocks();
		}

		unregisterReceiver(batteryStatusReceiver);
		Logger.debug(SOURCE, "DESTROYING SYTETIX SERVICE ");

		super.onDestroy();

		unregisterBroadcasts();
	}

	public static Context getContext() {
		return appContext;
	}

	public static String getVerificationString() {
		return verificationString;
	}

	public static String getXmlDisco() {
		return xmlDiscovery;
	}

	/**
	 * Fills the static verificationString, xmlDiscovery, hasVoiceCapabilities and clientName
	 * fields read by the static getters, and makes sure the capabilities table has a row for the
	 * current hash.
	 */
	public void loadVerificationHash() {
		// Does nothing while the application type is -1. The discovery stanza is always rebuilt
		// and replaces xmlDiscovery in memory. A new hash is generated and stored in "SytetixPref"
		// only when the stored hash or XML is empty.
		if (sytetixServiceConfig.getApplicationType() != -1){

			SharedPreferences prefs = getSharedPreferences("SytetixPref",
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();

			verificationString = prefs.getString("verificationString", "");
			xmlDiscovery = prefs.getString("xmlDisco", "");

			// parseCapabilities is run on this stanza before the XEP115Hashing getters below are
			// read.
			Stanza stanza = DiscoveryResponseRequest.generateDiscoveryResponse("","", "", null);

			XEP115Hashing.parseCapabilities(stanza);

			hasVoiceCapabilities = Boolean.toString(XEP115Hashing.hasVoiceCapabilities());
			String supportsReceipts = Boolean.toString(XEP115Hashing.supportsReceipts());
			clientName = XEP115Hashing.getClientName();

			xmlDiscovery = stanza.getXml();

			// A stored hash is kept even though xmlDiscovery was just rebuilt; only an empty hash
			// or empty XML leads to a new hash.
			if (verificationString.equalsIgnoreCase("")
					|| xmlDiscovery.equalsIgnoreCase("")) {
                // no stored hash yet, generate and store a new one

				String hash = XEP115Hashing.generateHash(stanza);

				editor.putString("verificationString", hash);
				editor.putString("xmlDisco", xmlDiscovery);

				verificationString = hash;

				editor.commit();

			}
			
			SytetixUserCapabilitiesDb db = null;
			Cursor cursor = null;
			// Adds a capabilities row keyed by the hash only when none exists, a null cursor
			// counting as none; finally closes cursor and database even if the insert throws.
			try {
				db = SytetixUserCapabilitiesDb.getInstance(getContext()).open();
				cursor =  db.getCapabilities(verificationString);
				// if no matching capabilities exist then insert a new one into the database
				if(cursor == null || cursor.getCount() <= 0) {
					SytetixUserCapabilities vc = new SytetixUserCapabilities(
							verificationString, stanza.getXml(),
							verificationString);
					vc.setVoip(hasVoiceCapabilities);
					vc.setSupportsReceipts(supportsReceipts);
					vc.setClient(clientName);
					
					vc.setSupportsChatStates(Boolean.toString(XEP115Hashing.suportsChatStates()));

					db.add(vc);
				}
			} finally {
				DbUtilHelper.closeCursor(cursor);
				DbUtilHelper.closeDb(db);
			}
			
		} 
	}
	/**
	 * Get the difference between server and device time
	 */
	public static long getTimeDifference() {
		return timeDifference;
	}
	/**
	 * Get the device current date
	 * 
	 */
	public static Date getDeviceCurrentDate() {
		Date currentDate = new Date();
		// The explicit setTime gives the same moment new Date() already holds.
		currentDate.setTime(System.currentTimeMillis());
		return currentDate;

	}

	public static String hasVoiceCapabilities() {
		return hasVoiceCapabilities;
	}

	public static String getClientName() {
		return clientName;
	}

	/**
	 * Store the difference between server and device time
	 */
	public static void setTimeDifference(long diff) {
		timeDifference =  diff;
	}

	/**
	 * Return the server adjusted time
	 */
	public static Date getServerBasedCurrentDate() {
		// Shifts device time by the stored difference; e.g. device time 1,000,000 ms with
		// timeDifference -2,000 gives 998,000 ms.
		Date currentDate = new Date();
		currentDate.setTime(System.currentTimeMillis() + timeDifference);
		Logger.debug(SOURCE, "getServerBasedCurrentDate() > Date: "
				+ currentDate);
		return currentDate;
	}

	/**
	 * Get the device GMT time Difference
	 */
	public static int getServerDeviceGmtTimeDifferences() {
		// Zone plus daylight offset of the default calendar, in milliseconds; e.g. UTC+1 during
		// daylight time gives 3,600,000 + 3,600,000 = 7,200,000.
		int timeDifference = Calendar.getInstance().get(
				Calendar.ZONE_OFFSET)
				+ Calendar.getInstance().get(Calendar.DST_OFFSET);
		return timeDifference;
	}

	/**
	 * Wipes users, capabilities, messages, alarms, calls, buildings and units, and drafts, each
	 * with its own open-remove-close in try/finally. An exception in one step propagates after
	 * closing that database, leaving the later tables untouched.
	 */
	public static void clearDatabase(boolean isFromLogin) {
	    // Skipped only when the call is not from login, the application type is the one compared
	    // here and GCM is enabled; a call from login always clears.
	    if(!isFromLogin && getApplicationType() == SytetixLibraryConstants.APPLICATION_CERNER && isGCMEnabled()) {
	        return;
	    }
		Logger.trace(SOURCE, ">> clearDatabase()");
		
		
		
		// Reset sytetix users DB
		SytetixUsersDb sytetixUsersDb = null;
		try {
			sytetixUsersDb = SytetixUsersDb.getInstance(getContext()).open();
			sytetixUsersDb.removeAllUsers();
		} finally {
			DbUtilHelper.closeDb(sytetixUsersDb);
		}


		SytetixUserCapabilitiesDb db = null;
		try{
			db = SytetixUserCapabilitiesDb.getInstance(getContext()).open();
			db.removeAllCapabilities();
		}finally{
			DbUtilHelper.closeDb(db);
		}

		// Reset sytetix messages DB
		SytetixMessagesDb msgDb = null;
		try {
			msgDb = SytetixMessagesDb.getInstance(getContext()).open();
			msgDb.removeAllMessages();
		} finally {
			DbUtilHelper.closeDb(msgDb);
		}

		SytetixAlarmsDb alarmDb = null;
		try {
			// Reset sytetix alarms DB
			alarmDb = SytetixAlarmsDb.getInstance(getContext()).open();
			alarmDb.removeAllAlarms();
		} finally {
			DbUtilHelper.closeDb(alarmDb);
		}

		SytetixCallsDb callDb = null;
		try {
			// Reset sytetix calls DB
			callDb = SytetixCallsDb.getInstance(getContext()).open();
			callDb.removeAllCalls();
		} finally {
			DbUtilHelper.closeDb(callDb);
		}

		SytetixBuildingUnitDb buildingUnitDB = null;
		try {
			// Reset sytetix buildings and units DB
			buildingUnitDB = SytetixBuildingUnitDb.getInstance(getContext())
					.open();
			buildingUnitDB.removeAllBuildingsAndUnits();
		} finally {
			DbUtilHelper.closeDb(buildingUnitDB);
		}
		
		SytetixDraftMessagesDB draftMessagesDB = null;
		try {
			// Reset sytetix draft messages DB
			draftMessagesDB = SytetixDraftMessagesDB.getInstance(getContext())
					.open();
			draftMessagesDB.removeAllDrafts();
		} finally {
			DbUtilHelper.closeDb(draftMessagesDB);
		}


		Logger.trace(SOURCE, "<< clearDatabase()");
	}

	/**
	 * Opens the named asset, hands its descriptor to SoundManager and closes it once play returns;
	 * an open failure is only logged. Needs assetManager set by onCreate.
	 */
	public static void playSoundWithPriority(String resourceId, int priority, boolean useAlarmAudio, int durationInSeconds) {
		try {

			AssetFileDescriptor ad = assetManager.openFd(resourceId);
			try {
				SoundManager.getInstance().play(ad, resourceId, priority, useAlarmAudio, durationInSeconds);
			} finally {
				ad.close();
			}

		} catch (IOException e) {
			Logger.exception(SOURCE, e);
		}
	}

	public static void stopPlayingSound() {
		SoundManager.getInstance().stop();
	}

	/**
	 * Registers the phone state listener and the external storage receiver.
	 */
	private void registerBroadcasts() {

		// The phone listener is created and registered once, for call-state and data-connection
		// changes; the storage receiver is created and registered on every call.
		if (phoneConnectivityReceiver == null) {
			phoneConnectivityReceiver = new ServicePhoneStateReceiver();
			telephonyManager.listen(phoneConnectivityReceiver,
					PhoneStateListener.LISTEN_CALL_STATE
							| PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);

		}
		externalStorageReceiver = new ExternalStorageReceiver();
		IntentFilter filter = new IntentFilter();

		filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		// MEDIA_MOUNTED broadcasts carry a file: data URI, so without this scheme the filter would
		// not match them.
		filter.addDataScheme("file");
		registerReceiver(externalStorageReceiver, filter);

	}

	private void unregisterBroadcasts() {

		if (phoneConnectivityReceiver != null) {
			// LISTEN_NONE stops all callbacks to this listener.
			telephonyManager.listen(phoneConnectivityReceiver,
					PhoneStateListener.LISTEN_NONE);
			phoneConnectivityReceiver = null;

		}
		if (externalStorageReceiver != null) {
			unregisterReceiver(externalStorageReceiver);
		}
	}

	/*
	 * Returns the given option value, or the default value for the key when
	 * the option value is empty
	 */
	public static String getSettingOptionValue(String preferenceOptionValue,
			String preferenceKey) {

		// TextUtils.isEmpty treats null and "" alike, so both fall back to the key's default.
		if (TextUtils.isEmpty(preferenceOptionValue)) {
			return getDefaultOptionValue(preferenceKey);
		} else {
			return preferenceOptionValue;

		}

	}

	/**
	 * Maps a preference key to its default: a sound file name for the call, text and alarm
	 * ringtones, or an entry of a reminders string array. Unknown keys, and the text ringtone for
	 * a type that matches none of the three compared, give "".
	 */
	private static String getDefaultOptionValue(String key) {
		String defaultValue = "";

		if (key
				.equals("default_ringtone_incoming_call")) {
			defaultValue = "old-swedish-phone-ring 24s.wav";

		} else if (key
				.equals("default_ringtone_text")) {

			// Reads sInstance, so this needs a created service.
			if (sInstance.sytetixServiceConfig.
					getApplicationType() == SytetixLibraryConstants.APPLICATION_SYTETIX_ME) {
				defaultValue = "descendingOnce.wav";

			} else if ((sInstance.sytetixServiceConfig.getApplicationType() == SytetixLibraryConstants.APPLICATION_SYTETIX_ONE) || 
			        getApplicationType() == SytetixLibraryConstants.APPLICATION_CERNER) {
				defaultValue = "gling.wav";

			}

		} else if (key
				.equals("default_ringtone_alarm")) {

			defaultValue = "descendingOnce.wav";
		} else if (key.equals("missedcall-notifications")) {

			// Second entry of the missed-call reminders array; the text default is also the second
			// entry of its array and the alarm default the first.
			defaultValue = getContext().getResources().getStringArray(
					R.array.reminders_missed_call)[1];

		} else if (key.equals("text-notifications")) {
			defaultValue = getContext().getResources().getStringArray(
					R.array.reminders_text)[1];
		} else if (key.equals("alarm-notifications")) {
			defaultValue = getContext().getResources().getStringArray(
					R.array.reminders_alarm)[0];
		}
		return defaultValue;
	}

	/**
	 * For type "font-size" the number is returned as text; for any other type the value picks an
	 * entry of the text reminders array: 0 to 3 map to the same index, 5 to index 4, 10 to index 5
	 * and anything else to index 0. E.g. value 5 gives entry 4, value 7 gives entry 0.
	 */
	public static String getReminderStringValue(int value, String type) {
		String result = "";
		if (type.equals("font-size")) {
			result = String.valueOf(value);
		} else {
			switch (value) {
			case 0:
				result = getContext().getResources().getStringArray(
						R.array.reminders_text)[0];
				break;
			case 1:
				result = getContext().getResources().getStringArray(
						R.array.reminders_text)[1];
				break;
			case 2:
				result = getContext().getResources().getStringArray(
						R.array.reminders_text)[2];
				break;
			case 3:
				result = getContext().getResources().getStringArray(
						R.array.reminders_text)[3];
				break;
			case 5:
				result = getContext().getResources().getStringArray(
						R.array.reminders_text)[4];
				break;
			case 10:
				result = getContext().getResources().getStringArray(
						R.array.reminders_text)[5];
				break;
			default:
				result = getContext().getResources().getStringArray(
						R.array.reminders_text)[0];
			}
		}
		return result;
	}

	public Hashtable<String, SytetixUser> getQuickContacts() {
		return quickContacts;
	}

	public void setQuickContacts(Hashtable<String, SytetixUser> quickContacts) {
		this.quickContacts = quickContacts;
	}

	public void setCustomStatuses(List<CustomStatus> customStatuses) {
		this.customStatuses = customStatuses;
	}

	public List<String> getUserQuickMessages() {
		return userQuickMessages;
	}

	public List<CustomStatus> getCustomStatuses() {
		return customStatuses;
	}

	public void setUserQuickMessages(List<String> userQuickMessages,
			boolean saveQuickMessages) {
		// The list is replaced only when saveQuickMessages is true; otherwise the call changes
		// nothing.
		if (saveQuickMessages) {
			this.userQuickMessages = userQuickMessages;
		}
	}

	public List<String> getSystemQuickMessages() {
		return systemQuickMessages;
	}

	public void setSystemQuickMessages(List<String> systeQuickMessages) {
		this.systemQuickMessages = systeQuickMessages;
	}

	public List<String> getOrgQuickMessages() {
		return orgQuickMessages;
	}

	public void setOrgQuickMessages(List<String> orgQuickMessages) {
		this.orgQuickMessages = orgQuickMessages;
	}

	/**
	 * Sums the three lists, skipping any set to null; e.g. 2 user messages, 3 system messages and
	 * a null org list give 5.
	 */
	public int getQuickMessagesSize() {
		int size = 0;
		if (userQuickMessages != null) {
			size += userQuickMessages.size();
		}
		if (systemQuickMessages != null) {
			size += systemQuickMessages.size();
		}
		if (orgQuickMessages != null) {
			size += orgQuickMessages.size();
		}
		return size;
	}

	public boolean isQuickMessagesChanged() {
		return quickMessagesChanged;
	}

	public void setQuickMessagesChanged(boolean quickMessagesChanged) {
		this.quickMessagesChanged = quickMessagesChanged;
	}


	private static Looper getMyLooper() {
		if (executeThread == null) {
			executeThread = new HandlerThread("SytetixServiceExecutor");
			executeThread.start();
		}
		return executeThread.getLooper();
	}

	/**
	 * Created on first use; all SIP work in this class is queued through it.
	 */
	public ServiceExecutor getExecutor() {
		if (executor == null) {
			executor = new ServiceExecutor(this);
		}
		return executor;
	}

	/**
	 * Returns the cellular call state reported by TelephonyManager.
	 */
	public int getGSMCallState() {

		return telephonyManager.getCallState();
	}

	/**
	 * One-shot task: after logging the time, it schedules a new run five minutes later only while
	 * isLogged is true, so the chain ends after logout.
	 */
	class PeriodicLoggingTask extends TimerTask {
		@Override
		public void run() {
			boolean isLoggedIn = preferencesManager.getBoolean("isLogged");
			logTimeAndTimezone();
			if (isLoggedIn) {
				startPeriodicLoggingTask();
			}
		}
	}

	public static boolean isApplicationBackground() {
		return isApplicationInBackground;
	}

	public static void setApplicationBackground(boolean isBackground) {
		isApplicationInBackground = isBackground;
	}

	/**
	 * Synchronized so concurrent callers see one background flag. With pass-through on and login
	 * successful, going to background sends a request with false only on the switch from
	 * foreground, while every foreground call sends one with true. The flag changes only when
	 * updateApplicationState is true, so a call with it false leaves a later background call free
	 * to send again.
	 */
	public synchronized void submitClientStateChange(boolean backgroundMode, XmppAccount account, boolean updateApplicationState){
		
		if (hasPresencePassThrough){
			if (currentState == SytetixEventAuthentication.LOGIN_SUCCESSFUL) {
				if (backgroundMode && !isApplicationInBackground) {
					Logger.trace(SOURCE, "setApplicationState() BACKGROUND");
					requestManager.submitRequest(RequestFactory
							.getClientStateRequest(account,false));
			
				} else if (!backgroundMode) {
					Logger.trace(SOURCE, "setApplicationState() FOREGROUND");
					requestManager.submitRequest(RequestFactory
							.getClientStateRequest(account,true));
				}
			}
		}
		if (updateApplicationState) {
			isApplicationInBackground = backgroundMode;
		}
	}

	public static void setPresencePassThrough(boolean hasPresence) {
		hasPresencePassThrough = hasPresence;
	}

	public static boolean hasPresencePassThrough() {
		return hasPresencePassThrough;
	}

	/**
	 * Updates the user matching the presence id, passing null and -1 as the other two arguments;
	 * the database is closed in finally.
	 */
	public static void updateUsersPresence(SytetixPresence sytetixPresence) {

		SytetixUsersDb sytetixUsersDb = null;
		try {
			sytetixUsersDb = SytetixUsersDb.getInstance(getContext()).open();
			sytetixUsersDb.updateUserPresence(sytetixPresence.getPresenceId(),
					null, -1);
		} finally {
			DbUtilHelper.closeDb(sytetixUsersDb);
		}
	}

	/**
	 * This and the static config accessors below go through sInstance, so they throw
	 * NullPointerException if the service has not been created.
	 */
	public static int getApplicationType() {
		return sInstance.sytetixServiceConfig.getApplicationType();

	}

	public static void setApplicationType(int applicationType) {
		sInstance.sytetixServiceConfig.setApplicationType(applicationType);
	}

	public static String getDomain() {
		return sInstance.sytetixServiceConfig.getDomain();

	}

	public static void setDomain(String domain) {
		sInstance.sytetixServiceConfig.setDomain(domain);
		
		// Also attaches the domain to crash reports as extra data.
		Mint.addExtraData("Domain", domain);
	}

	public static String getXmppPort() {
		return sInstance.sytetixServiceConfig.getXmppPort();

	}
	
	/**
	 * Reads the JID from the communication engine's account, so the engine must already exist.
	 */
	public String getXmppJid(){
		return this.communicationEngine.getXmppAccount().getJid();
	}
	
	public static int getConfigurationType() {
		return sInstance.sytetixServiceConfig.getConfigurationType();

	}
	
	public String getXmppFullJid(){
		return this.communicationEngine.getXmppAccount().getFullJid();
	}

	public static void setXmppPort(String xmppPort) {
		sInstance.sytetixServiceConfig.setXmppPort(xmppPort);
	}

	public static String getHttpDomain() {
		return sInstance.sytetixServiceConfig.getHttpDomain();

	}

	public static void setHttpDomain(String httpDomain) {
		sInstance.sytetixServiceConfig.setHttpDomain(httpDomain);
	}

	public static String getHttpPort() {
		return sInstance.sytetixServiceConfig.getHttpPort();
	}

	public static void setHttpPort(String httpPort) {
		sInstance.sytetixServiceConfig.setHttpPort(httpPort);
	}

	public static void setServer(String server) {
		sInstance.sytetixServiceConfig.setServer(server);
	}

	public static String getServer() {
		return sInstance.sytetixServiceConfig.getServer();
	}

	public static void setPdsUrlPath(String pdsUrlPath) {
		sInstance.sytetixServiceConfig.setPdsUrlPath(pdsUrlPath);
	}

	public static String getPdsUrlPath() {
		return sInstance.sytetixServiceConfig.getPdsUrlPath();
	}

	public static String getUsername() {
		return sInstance.sytetixServiceConfig.getUsername();
	}

	public static void setServerTickleTimer(int ServerTickleTimer) {
		sInstance.sytetixServiceConfig.setServerTickleTimer(ServerTickleTimer);
	}

	public static int getServerTickleTimer() {
		return sInstance.sytetixServiceConfig.getServerTickleTimer();
	}

	public static long getXmppDisconnectDelayInMillis() {
		return sInstance.sytetixServiceConfig.getXmppDisconnectDelayInMillis();
	}

	public static void setUsername(String username) {
		Logger.trace(SOURCE, ">> SytetixService setUsername  " + username);
		sInstance.sytetixServiceConfig.setUsername(username);
	}

	public static String getPassword() {
		return sInstance.sytetixServiceConfig.getPassword();
	}

	public static void setPassword(String password) {
		Logger.trace(SOURCE,
				">> setPassword isEmpty = " + TextUtils.isEmpty(password));
		sInstance.sytetixServiceConfig.setPassword(password);
	}

	/**
	 * GCM settings live in the preferences manager, not in the config object.
	 */
	public static boolean isGCMEnabled() {
		return sInstance.preferencesManager
				.getBoolean("key_preferences_enable_gcm");
	}

	/**
	 * Persisted at once, but receivers and registration only change on the next checkAndEnableGCM
	 * call.
	 */
	public static void setEnableGCM(boolean enable) {

		sInstance.preferencesManager.commitBoolean(
				"key_preferences_enable_gcm", enable);

	}

	public static boolean isSendXmppBom() {
		return sInstance.sytetixServiceConfig.isSendXmppBom();
	}

	public static void setSendXmppBom(boolean sendXmppBom) {
		sInstance.sytetixServiceConfig.setSendXmppBom(sendXmppBom);
	}

	/**
	 * Encrypts the current config password with the key built from the prefix, install time and
	 * native string, and stores it under key_preferences_hash; a failure is logged and nothing is
	 * stored.
	 */
	private void savePassword() {
		try {
			DataBaseFirstRunHelper dh = new DataBaseFirstRunHelper(this);
			String encrypt = Crypto.encrypt(sytetixServiceConfig.getPassword(),
					"CRYPTO_KEY_PLACEHOLDER" + dh.appInstallTime() + stringFromJNI("KEY_PREFERENCES_DOMAIN"));
			preferencesManager.commitString("key_preferences_hash", encrypt);
		} catch (Exception e) {
			Logger.exception(SOURCE, e);
		}
	}

	/**
	 * {@link BroadcastReceiver} to receive battery level changes.
	 */
	private BroadcastReceiver batteryStatusReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {

				// A missing level gives "unknown". On the one model compared below the raw level
				// is shown as a percent; elsewhere level / scale * 100 as a float, e.g. level 45
				// with scale 100 gives "45.0%".
				int rawlevel = intent.getIntExtra("level", -1);
				if (rawlevel < 0) {
					batteryLevel = "unknown";
				} else {
					
					if(Build.MODEL.equals("MC40N0")){
						batteryLevel = String.valueOf(rawlevel) + "%";
						
					}else{
						
						int scale = intent.getIntExtra("scale", -1);
						batteryLevel = String.valueOf(rawlevel * 1.0f / scale * 100.0f) + "%";
					}
					
				}
			}
		}
	};

	
    /**
     * Receives event codes for the two types subscribed in registerServices. Each handled code is
     * persisted through saveCurrentState; failure and disconnect codes also start the delayed
     * login timer, and several connection-progress codes cancel it. Codes not listed are ignored.
     */
    private ISytetixEventObserver.Stub mSytetixObserver = new ISytetixEventObserver.Stub() {

        @Override
        public void notifyEvent(final SytetixEvent event) throws RemoteException {
            Logger.debug(SOURCE, ">> SytetixService notifyEventCode " + event.getEventCode());
			switch (event.getEventCode()) {
			
			case SytetixEventUIFlow.USER_DISCONNECTED:
				saveCurrentState(SytetixEventUIFlow.USER_DISCONNECTED);
				// This and the other failure or disconnect codes below start the 30-second timer
				// that later fires the resolver's login event.
				startChangeMessageThread();
				Logger.trace(SOURCE, "SytetixEventCode:"
						+ event.getEventCode() + "-USER_DISCONNECTED");
				
				break;
				
			case SytetixEventAuthentication.DEVICE_ID_FAILED:
				saveCurrentState(SytetixEventAuthentication.DEVICE_ID_FAILED);
				startChangeMessageThread();
				Logger.trace(SOURCE, "SytetixEventCode:"
						+ event.getEventCode() + "-DEVICE_ID_FAILED");
				break;

			case SytetixEventAuthentication.PRIVATE_DATA_FAILED:
				saveCurrentState(SytetixEventAuthentication.PRIVATE_DATA_FAILED);
				startChangeMessageThread();
				Logger.trace(SOURCE, "SytetixEventCode:"
						+ event.getEventCode() + "-PRIVATE_DATA_FAILED");
				break;
				
			case SytetixEventAuthentication.SERVER_FEATURES_FAILED:
				saveCurrentState(SytetixEventAuthentication.SERVER_FEATURES_FAILED);
				startChangeMessageThread();
				Logger.trace(SOURCE, "SytetixEventCode:"
						+ event.getEventCode() + "-SERVER_FEATURES_FAILED");
				break;
				
			// Besides the usual state update, clears the logger's user name and stops the
			// keep-alive timer.
			case SytetixEventUIFlow.REPLACED_BY_NEW_CONNECTION:
                Logger.setUserName("");
                saveCurrentState(SytetixEventUIFlow.REPLACED_BY_NEW_CONNECTION);
                startChangeMessageThread();
				stopKeepAliveTask();
				Logger.trace(SOURCE, "SytetixEventCode:"
						+ event.getEventCode() + "-REPLACED_BY_NEW_CONNECTION");
				break;
				
			case SytetixEventUIFlow.USER_UNIT_CHANGED:
				saveCurrentState(SytetixEventUIFlow.USER_UNIT_CHANGED);
				startChangeMessageThread();
				Logger.trace(SOURCE, "SytetixEventCode:"
						+ event.getEventCode() + "-USER_UNIT_CHANGED");
				break;
				
			case SytetixEventUIFlow.USER_BUILDING_CHANGED:
				saveCurrentState(SytetixEventUIFlow.USER_BUILDING_CHANGED);
				startChangeMessageThread();
				Logger.trace(SOURCE, "SytetixEventCode:"
						+ event.getEventCode() + "-USER_BUILDIG_CHANGED");
				break;
				
			case SytetixEventUIFlow.USER_PASSWORD_CHANGED:
				saveCurrentState(SytetixEventUIFlow.USER_PASSWORD_CHANGED);
				startChangeMessageThread();
				Logger.trace(SOURCE, "SytetixEventCode:"
						+ event.getEventCode() + "-USER_PASSWORD_CHANGED");
				break;
				
			case SytetixEventUIFlow.USER_SYTETIX_TYPE_CHANGED:
				saveCurrentState(SytetixEventUIFlow.USER_SYTETIX_TYPE_CHANGED);
				startChangeMessageThread();
				Logger.trace(SOURCE, "SytetixEventCode:"
						+ event.getEventCode() + "-USER_SYTETIX_TYPE_CHANGED");
				break;
				
			case SytetixEventUIFlow.ADMIN_DISCONNECTED_USER:
				saveCurrentState(SytetixEventUIFlow.ADMIN_DISCONNECTED_USER);
				startChangeMessageThread();
				Logger.trace(SOURCE, "SytetixEventCode:"
						+ event.getEventCode() + "-ADMIN_DISCONNECTED_USER");
				break;
				
			case SytetixEventAuthentication.CLIENT_TYPE_FAILURE:
				saveCurrentState(SytetixEventAuthentication.CLIENT_TYPE_FAILURE);
				startChangeMessageThread();
				Logger.trace(SOURCE, "SytetixEventCode:"
						+ event.getEventCode() + "-CLIENT_TYPE_FAILURE");
				break;


			// Logout stops both the periodic logging and keep-alive timers and clears the logger's
			// user name; the delayed login timer is still started.
			case SytetixEventAuthentication.LOGOUT_SUCCESSFUL:
			      Logger.setUserName("");
				saveCurrentState(SytetixEventAuthentication.LOGOUT_SUCCESSFUL);
				
				startChangeMessageThread();
				stopPeriodicLoggingTask();
				stopKeepAliveTask();
				Logger.trace(SOURCE, "SytetixEventCode:"
						+ event.getEventCode() + "-LOGOUT_SUCCESSFUL");
				break;
			// This code and LOGIN_INVALID_CREDENTIALS are the two that also clear the saved login
			// credentials.
			case SytetixEventAuthentication.AUTOMATIC_LOGIN_FAILED:
				saveCurrentState(SytetixEventAuthentication.AUTOMATIC_LOGIN_FAILED);
				clearLoginCredentialsFromSharedPreferences();
				startChangeMessageThread();
				stopKeepAliveTask();
				Logger.trace(SOURCE, "SytetixEventCode:"
						+ event.getEventCode() + "-AUTOMATIC_LOGIN_FAILED");
				
				break;

			// Session validation cancels the delayed login timer; KeepAliveTimerTask also skips
			// its request while currentState holds this value.
			case SytetixEventAuthentication.VALIDATING_SESSION:
				saveCurrentState(SytetixEventAuthentication.VALIDATING_SESSION);
				cancelTimer();
				Logger.trace(SOURCE, "SytetixEventCode:"
						+ event.getEventCode() + "-VALIDATING_SESSION");
				break;
			case SytetixEventAuthentication.LOGIN_INVALID_DOMAIN:
				saveCurrentState(SytetixEventAuthentication.LOGIN_INVALID_DOMAIN);
				startChangeMessageThread();
				Logger.trace(SOURCE, "SytetixEventCode:"
						+ event.getEventCode() + "-LOGIN_INVALID_DOMAIN");
				break;
			// Plain progress codes like this one only persist the state and leave the delayed
			// login timer as it is.
			case SytetixEventAuthentication.LOGIN_VALIDATING:
				saveCurrentState(SytetixEventAuthentication.LOGIN_VALIDATING);
				Logger.trace(SOURCE, "SytetixEventCode:"
						+ event.getEventCode() + "-LOGIN_VALIDATING");
				break;

			case SytetixEventAuthentication.LOGIN_SERVER_NOT_FOUND:
				saveCurrentState(SytetixEventAuthentication.LOGIN_SERVER_NOT_FOUND);
				startChangeMessageThread();
				Logger.trace(SOURCE, "SytetixEventCode:"
						+ event.getEventCode() + "-LOGIN_SERVER_NOT_FOUND");
				break;
				
			case SytetixEventAuthentication.LOGIN_NOT_STARTED:
				saveCurrentState(SytetixEventAuthentication.LOGIN_NOT_STARTED);
				Logger.trace(SOURCE, "SytetixEventCode:"
						+ event.getEventCode() + "-LOGIN_NOT_STARTED");
				break;

			case SytetixEventAuthentication.LOGIN_PROCESSING_DIRECTORY:
				saveCurrentState(SytetixEventAuthentication.LOGIN_PROCESSING_DIRECTORY);
				Logger.trace(SOURCE, "SytetixEventCode:"
						+ event.getEventCode() + "-LOGIN_PROCESSING_DIRECTORY");
				break;

			case SytetixEventAuthentication.LOGIN_FETCHING_DIRECTORY:
				saveCurrentState(SytetixEventAuthentication.LOGIN_FETCHING_DIRECTORY);
				Logger.trace(SOURCE, "SytetixEventCode:"
						+ event.getEventCode() + "-LOGIN_FETCHING_DIRECTORY");
				break;

			// Some progress codes, this one included, also cancel the delayed login timer.
			case SytetixEventAuthentication.LOGIN_FETCHING_HIERARCHY:
				saveCurrentState(SytetixEventAuthentication.LOGIN_FETCHING_HIERARCHY);
				cancelTimer();
				Logger.trace(SOURCE, "SytetixEventCode:"
						+ event.getEventCode() + "-LOGIN_FETCHING_HIERARCHY");
				break;
			case SytetixEventAuthentication.LOGIN_FETCHING_BUILDINGS:
				saveCurrentState(SytetixEventAuthentication.LOGIN_FETCHING_BUILDINGS);
				Logger.trace(SOURCE, "SytetixEventCode:"
						+ event.getEventCode() + "-LOGIN_FETCHING_BUILDINGS");
				break;
			case SytetixEventAuthentication.LOGIN_FETCHING_UNITS:
				saveCurrentState(SytetixEventAuthentication.LOGIN_FETCHING_UNITS);
				Logger.trace(SOURCE, "SytetixEventCode:"
						+ event.getEventCode() + "-LOGIN_FETCHING_UNITS");
				break;
			case SytetixEventAuthentication.LOGIN_FETCHING_USER:
				saveCurrentState(SytetixEventAuthentication.LOGIN_FETCHING_USER);
				Logger.trace(SOURCE, "SytetixEventCode:"
						+ event.getEventCode() + "-LOGIN_FETCHING_USER");
				break;
			case SytetixEventAuthentication.LOGIN_FETCHING_ROSTER:
				saveCurrentState(SytetixEventAuthentication.LOGIN_FETCHING_ROSTER);
				cancelTimer();
				Logger.trace(SOURCE, "SytetixEventCode:"
						+ event.getEventCode() + "-LOGIN_FETCHING_ROSTER");
				break;
			case SytetixEventAuthentication.LOGIN_LOADING_REGISTER_DEVICE:
				saveCurrentState(SytetixEventAuthentication.LOGIN_LOADING_REGISTER_DEVICE);
				Logger.trace(SOURCE, "SytetixEventCode:"
						+ event.getEventCode()
						+ "-LOGIN_LOADING_REGISTER_DEVICE");
				break;
			case SytetixEventAuthentication.LOGIN_LOADING_QUICK_MESSAGES:
				saveCurrentState(SytetixEventAuthentication.LOGIN_LOADING_QUICK_MESSAGES);
				Logger.trace(SOURCE, "SytetixEventCode:"
						+ event.getEventCode()
						+ "-LOGIN_LOADING_QUICK_MESSAGES");
				break;
			case SytetixEventAuthentication.LOGIN_AUTHENTICATION:
				saveCurrentState(SytetixEventAuthentication.LOGIN_AUTHENTICATION);
				cancelTimer();
				Logger.trace(SOURCE, "SytetixEventCode:"
						+ event.getEventCode() + "-LOGIN_AUTHENTICATION");
				
				logTimeAndTimezone();
				break;

			// On success: tags logs with the stored user name, cancels the delayed login timer,
			// resends unsent chat messages, sends the GCM id if enabled, logs time info, and
			// starts the periodic logging and keep-alive timers.
			case SytetixEventAuthentication.LOGIN_SUCCESSFUL:
		        Logger.setUserName(preferencesManager.getString("key_preferences_username"));
				saveCurrentState(SytetixEventAuthentication.LOGIN_SUCCESSFUL);
				cancelTimer();
				communicationEngine.resendUnsentChatMessages();
				checkSendGcmIdToServer();
				logTimeAndTimezone();
				startPeriodicLoggingTask();
				startKeepAliveConnection();
				Logger.trace(
						SOURCE,
						"SytetixEventCode:" + event.getEventCode()
								+ "-LOGIN_SUCCESSFUL");

				Logger.debug(SOURCE, "Device Serial Number " + ServiceHelper.getUniqueSerialNumber());

				break;

			case SytetixEventAuthentication.LOGIN_CONNECTING:
				saveCurrentState(SytetixEventAuthentication.LOGIN_CONNECTING);
				cancelTimer();
				Logger.trace(SOURCE, "SytetixEventCode:"
						+ event.getEventCode() + "-LOGIN_CONNECTING");
				break;

			case SytetixEventAuthentication.LOGIN_INVALID_CREDENTIALS:
				saveCurrentState(SytetixEventAuthentication.LOGIN_INVALID_CREDENTIALS);
				clearLoginCredentialsFromSharedPreferences();
				startChangeMessageThread();
				Logger.trace(SOURCE, "SytetixEventCode:"
						+ event.getEventCode()
						+ "-LOGIN_INVALID_CREDENTIALS");
				break;

			case SytetixEventAuthentication.UNABLE_TO_CONNECT:
				saveCurrentState(SytetixEventAuthentication.UNABLE_TO_CONNECT);
				startChangeMessageThread();
				Logger.trace(SOURCE, "SytetixEventCode:"
						+ event.getEventCode() + "-UNABLE_TO_CONNECT");
				break;

			case SytetixEventAuthentication.WAITING_FOR_WIFI:
				saveCurrentState(SytetixEventAuthentication.WAITING_FOR_WIFI);
				Logger.trace(SOURCE, "SytetixEventCode:"
						+ event.getEventCode() + "-WAITING_FOR_WIFI");
				break;

			case SytetixEventAuthentication.SERVER_NOT_REACHABLE:
				saveCurrentState(SytetixEventAuthentication.SERVER_NOT_REACHABLE);

				startChangeMessageThread();
				Logger.trace(SOURCE, "SytetixEventCode:"
						+ event.getEventCode() + "-SERVER_NOT_REACHABLE");
				break;

			case SytetixEventAuthentication.INVALID_SERVER_SETTINGS:
				saveCurrentState(SytetixEventAuthentication.INVALID_SERVER_SETTINGS);

				startChangeMessageThread();
				Logger.trace(SOURCE, "SytetixEventCode:"
						+ event.getEventCode() + "-INVALID_SERVER_SETTINGS");
				break;

			case SytetixEventAuthentication.LOGGING_OFF:
				saveCurrentState(SytetixEventAuthentication.LOGGING_OFF);
				Logger.trace(SOURCE, "SytetixEventCode:"
						+ event.getEventCode() + "-LOGGING_OFF");
				break;
			case SytetixEventAuthentication.LOGIN_REQUEST_FEATURES:
				cancelTimer();
				saveCurrentState(SytetixEventAuthentication.LOGIN_REQUEST_FEATURES);
				Logger.trace(SOURCE, "SytetixEventCode:"
						+ event.getEventCode() + "-LOGIN_REQUEST_FEATURES");
				break;
				
			case SytetixEventAuthentication.INVALID_USER_DETAILS:
				saveCurrentState(SytetixEventAuthentication.INVALID_USER_DETAILS);
				startChangeMessageThread();
				Logger.trace(SOURCE, "SytetixEventCode:"
						+ event.getEventCode() + "-INVALID_USER_DETAILS");
				break;
			}
		}
    };

	
	// schedules a login event after the logout timer elapses
	private void startChangeMessageThread() {
		// Any pending timer is cancelled first, so the login event fires LOGOUT_TIMER, 30 seconds,
		// after the latest failure only. The task runs on the Timer's own thread, not the
		// executor.
		if (logoutPassTimer != null) {
			logoutPassTimer.cancel();
			logoutPassTimer = null;
		}
		logoutPassTimer = new Timer();
		logoutPassTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				XMPPRequestResolver.getInstance().setLoginEvent();

			}

		}, LOGOUT_TIMER);
	}

	/**
	 * Cancels the pending delayed login event if there is one; does nothing when none is pending.
	 */
	public void cancelTimer() {
		if (logoutPassTimer != null) {
			logoutPassTimer.cancel();
			logoutPassTimer = null;
		}
	}
    
	public boolean isNetworkConnected() {
		// Checks the active network of any type; false when none is active or it is not connected.
		ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mWifi = connManager.getActiveNetworkInfo();
		return mWifi != null && mWifi.isConnected();
	}

	private class ServicePhoneStateReceiver extends PhoneStateListener {

		@Override
		public void onCallStateChanged(final int state,
				final String incomingNumber) {
			Logger.debug(SOURCE, "Call state changed " + state + " "
					+ incomingNumber);
					
			// The SIP update is queued on the executor so it runs in order with SIP start and
			// stop; with no SIP manager yet it is dropped.
			getExecutor().execute(
                    new Runnable() {
                        @Override
                        public void run() {
                            
                            if(sipManager != null) {
                                sipManager.onGSMStateChanged(state, incomingNumber);
                            }
                            
                        }
                    }
            );

			super.onCallStateChanged(state, incomingNumber);
		}
	}

	public boolean isP2aServer() {
		return isP2aServer;
	}

	public void setP2aServer(boolean isP2a) {
		isP2aServer = isP2a;

	}

	/**
	 * Any existing timer is cancelled first, so runs never stack; one run is scheduled five
	 * minutes later.
	 */
	private void startPeriodicLoggingTask() {
		stopPeriodicLoggingTask();
		periodicLoggingTimer = new Timer();
		periodicLoggingTimer.schedule(new PeriodicLoggingTask(),
				PERIODIC_LOGGING_TIMER);
	}

	private void stopPeriodicLoggingTask() {
		// cancel stops future runs and purge drops cancelled tasks from the queue before the timer
		// is discarded.
		if (periodicLoggingTimer != null) {
			periodicLoggingTimer.cancel();
			periodicLoggingTimer.purge();
			periodicLoggingTimer = null;
		}
	}

	private void logTimeAndTimezone() {
		
		TimeZone tz = TimeZone.getDefault();
		// Offset in whole hours: milliseconds / 1000 / 60 / 60, truncated toward zero.
		long timeZoneOffset = tz.getOffset(System.currentTimeMillis()) / 1000 / 60 / 60;
		Calendar localCalendar = Calendar.getInstance();
		// For a zero or positive offset, utcCalendar is moved back by it; for example, +2 turns 14:00
		// local into 12:00.
		Calendar utcCalendar = Calendar.getInstance();

		// Adjust UTC time based on timezone offset
		utcCalendar.add(Calendar.HOUR,
				(int) (timeZoneOffset >= 0 ? -timeZoneOffset : timeZoneOffset));

		String localTimestamp = String.format(Locale.US,
				"%1$tY-%1$tm-%1$td %1$tH:%1$tM:%1$tS.%1$tL", localCalendar);
		String utcTimestamp = String.format(Locale.US,
				"%1$tY-%1$tm-%1$td %1$tH:%1$tM:%1$tS.%1$tL", utcCalendar);

		String versionNumber = "";
		try {
			PackageInfo pinfo = getPackageManager().getPackageInfo(
					getPackageName(), 0);
			versionNumber += pinfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}

		String app;

		// Picks the display name by type; the type also decides whether the version string
		// resource is logged.
		if (getApplicationType() == SytetixLibraryConstants.APPLICATION_SYTETIX_ONE) {
			app = SYTETIX_IDENTITY_NAMES[0];
		} else if (getApplicationType() == SytetixLibraryConstants.APPLICATION_SYTETIX_ME) {
			app = SYTETIX_IDENTITY_NAMES[1];
		} else {
			app = SYTETIX_IDENTITY_NAMES[2];
		}
		
		if (getApplicationType() == SytetixLibraryConstants.APPLICATION_CERNER){
			logCernerVersion();
		}

		Logger.debug(SOURCE, "App Info: " + app + " " + versionNumber + commitHash + " on " + Build.MODEL);

		
		Logger.debug(SOURCE, localTimestamp + " " + app + " Dev UTC timestamp: "
				+ utcTimestamp + ", offset: UTC" + (timeZoneOffset >= 0 ? "+" : "-")
				+ timeZoneOffset
				+ (Math.abs(timeZoneOffset) == 1 ? " hour" : " hours"));

		// Reads the current Wi-Fi connection info to log its SSID with the last battery level.
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		Logger.debug(SOURCE, "Current SSID: " + wifiInfo.getSSID() + " Battery level: " + batteryLevel);

	}

	private void startKeepAliveConnection() {
		// The interval is stored in minutes; e.g. 5 gives 5 * 60000 = 300000 ms. A value of 0 or
		// less starts no timer and leaves any existing one running.
		int keepAliveValue = preferencesManager
				.getInt("key_preferences_server_tickle_timer");
		Logger.debug(SOURCE, "Found keep alive time interval: "
				+ keepAliveValue);
		if (keepAliveValue > 0) {
			long milliseconds = keepAliveValue * 60000L;
			Logger.debug(SOURCE, "Starting keep alive timer at "
					+ keepAliveValue + " minute(s) intervals");
			startKeepAliveTask(milliseconds);

		}

	}

	/**
	 * Fixed-rate schedule with the first run one full interval after the start; any earlier
	 * keep-alive timer is stopped first.
	 */
	private void startKeepAliveTask(long intervalInMillis) {
		stopKeepAliveTask();
		keepAliveTimer = new Timer();
		keepAliveTimer.scheduleAtFixedRate(new KeepAliveTimerTask(),
				intervalInMillis, intervalInMillis);

	}

	private void stopKeepAliveTask() {
		if (keepAliveTimer != null) {
			Logger.debug(SOURCE, "Stopping keep alive timer");
			keepAliveTimer.cancel();
			keepAliveTimer.purge();
			keepAliveTimer = null;
		}
	}

	/**
	 * Runs on the Timer thread. It stops its own timer once isLogged is false, skips a round
	 * during session validation, and otherwise sends a keep-alive and waits for the reply.
	 */
	private class KeepAliveTimerTask extends TimerTask {
		@Override
		public void run() {
			boolean isLoggedIn = preferencesManager.getBoolean("isLogged");
			if (isLoggedIn) {
				if (currentState != SytetixEventAuthentication.VALIDATING_SESSION) {
					// Run keep alive here
					String deviceId = ServiceHelper.getUniqueSerialNumber();
					boolean isSecure = XMPPRequestResolver.getInstance().isXmppSecure();
					Response response = requestManager.submitRequestAndWait(RequestFactory
							.getKeepAliveRequest(deviceId, isSecure,loginStateMachine));

					// A null response or status -1 counts as failure and triggers a disconnect
					// with USER_DISCONNECTED; on success a ping is also sent and waited on.
					if (response != null && response.getStatus() != -1) {
						//send a ping request
						requestManager.submitRequestAndWait(RequestFactory
								.getPingRequest(UidUtils.getUid(), loginStateMachine));
						Logger.info(SOURCE,
								"Finished a keep alive request. Device Id: "
										+ deviceId);
					} else {
						//no response or server failure, disconnection needed
						Logger.error(SOURCE, "Keep alive timeout so disconnecting user");
						loginStateMachine.onDisconnected(true, false, SytetixEventUIFlow.USER_DISCONNECTED);
					}

				} else {
					Logger.info(SOURCE, "Keep alive suspended during session validation");
				}
			} else {
				stopKeepAliveTask();
			}
		}
	}
	
	public UICommunicationEngine getCommunicationEngine(){
		return communicationEngine;
	}

	/**
	 * A different configuration type drops the current configuration and clears the stored
	 * verificationString; a new one is then built with the given delay and handed to the state
	 * machine and engine if they exist. With the same type and an existing configuration, nothing
	 * changes, the delay included.
	 */
	public void configure(int configurationType, long xmppDisconnectDelayInMillis) {
		if (sytetixServiceConfig.getConfigurationType() != configurationType) {
			configuration = null;
			preferencesManager.commitString("verificationString", "");
			Logger.debug(SOURCE,"Configuration Changed to " + configurationType);
		}

		if (configuration == null) {
			sytetixServiceConfig.setConfigurationType(configurationType);
			sytetixServiceConfig.setXmppDisconnectDelayInMillis(xmppDisconnectDelayInMillis);
			configuration = AbstractConfiguration.createConfiguration(sInstance,configurationType,xmppDisconnectDelayInMillis,networkConfig);
			if (loginStateMachine != null) {
				loginStateMachine.setConfiguration(configuration);
			}

			if (communicationEngine != null) {
				communicationEngine.setConfiguration(configuration);
			}
		}
	}
	
	/**
	 * Native method; calling it throws UnsatisfiedLinkError unless a loaded native library
	 * provides it.
	 */
	public native String stringFromJNI(String str);

	/**
	 * Maps an empty version string resource to null so callers check only one case.
	 */
	private String getCernerVersionString(){
		String buildVersion = getString(R.string.cerner_service_version);
		if (TextUtils.isEmpty(buildVersion)){
			buildVersion = null;
		}
		return buildVersion;
	}
	
	private void logCernerVersion(){
		String version =  sInstance.getCernerVersionString();
		if (version != null) {
			Logger.debug(SOURCE, "SYTETIX SERVICE VERSION: " + version);
		}
	}
	
	/**
	 * True only for that manufacturer name, in any letter case, on API level 19.
	 */
	private boolean isSpectralink() {
		return "Spectralink".equalsIgnoreCase(android.os.Build.MANUFACTURER) && android.os.Build.VERSION.SDK_INT == 19;
	}

	/**
	 * Promotes the service to the foreground with an ongoing, non-dismissible notification only on
	 * the device matched by isSpectralink; elsewhere it stays a plain background service.
	 */
	private void setServiceInForeground () {
		
			if (isSpectralink()) {
            	Intent notificationIntent = new Intent(this, SytetixService.class);
               	notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            
               	Notification.Builder notification = new Notification.Builder(this);

               	notification.setSmallIcon(R.drawable.ic_vservice_notification);
               	notification.setTicker(getString(R.string.starting_sytetix_service));
               	notification.setWhen(System.currentTimeMillis());

               	PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
                notification.setSubText(getString(R.string.sytetix_service_is_running));
               	
               	notification.setContentIntent(pendingIntent);
               	//Make this notification ongoing so it can't be dismissed by the user
               	notification.setOngoing(true);
               	
               	NotificationManager notificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
               	Notification notificationObject = notification.build();
               	
               	startForeground(1212, notificationObject); 
            }
            
		
		
	}



	/**
	 * Sender id stored in preferences, falling back to the built-in default when none is stored.
	 */
	public static String getGcmSenderId() {

		return sInstance.preferencesManager.getString(
				"key_preferences_gcm_sender_id",
				"GCM_SENDER_ID_PLACEHOLDER");
	}

	/**
	 * Writes and flags a change only when the id differs, so setting the same id again forces no
	 * re-registration.
	 */
	public static void setGcmSenderId(String senderId) {

		if (!getGcmSenderId().equals(senderId)) {

			sInstance.preferencesManager
					.commitString(
							"key_preferences_gcm_sender_id",
							senderId);
			sInstance.isGCMSenderChanged = true;

		}

	}
	
	/**
	 * Returns the ME bundle name when isPerformingAs gives the ME type, and the ONE bundle name
	 * for everything else.
	 */
	public static String getAppBundleId(){
		String bundleName;
		
		int performing_as=isPerformingAs();
		if(performing_as==SytetixLibraryConstants.APPLICATION_SYTETIX_ME){
			bundleName="com.sytetix.SytetixMe";
		}else{
			bundleName="com.sytetix.SytetixOne";
		}
		return bundleName;
	}
	/**
	 * The ME and ONE types report themselves; any other type counts as ME when GCM is enabled and
	 * as ONE otherwise. E.g. a third type with GCM off returns the ONE type.
	 */
	public static int  isPerformingAs(){
		int performing_as;
		if(getApplicationType()==SytetixLibraryConstants.APPLICATION_SYTETIX_ME || getApplicationType()==SytetixLibraryConstants.APPLICATION_SYTETIX_ONE){
			performing_as =getApplicationType();
		}else{
			if(isGCMEnabled()){
				performing_as=SytetixLibraryConstants.APPLICATION_SYTETIX_ME;
			}else{
				performing_as=SytetixLibraryConstants.APPLICATION_SYTETIX_ONE;
			}
		}
		return performing_as;
	}
	
	
	/**
	 * Reads the raw resource git_commit_version if it exists and returns its trimmed text in
	 * parentheses, e.g. " abc123\n" becomes "(abc123)". A missing resource or empty file gives "";
	 * read errors are logged.
	 */
	public String loadCommitHash() {
		String commitHash = "";
		InputStream inputStream = null;
		try {
			int id = getResources().getIdentifier("git_commit_version", "raw",
					getPackageName());
			if (id == 0) {
				return commitHash;
			}
			inputStream = getResources().openRawResource(id);
			byte[] preLoad = new byte[inputStream.available()];
			inputStream.read(preLoad);
			commitHash = new String(preLoad);
			if (commitHash.length() > 0 && !"".equals(commitHash)) {
				commitHash = "(" + commitHash.trim() + ")";
			} else {
				commitHash = "";
			}
		} catch (IOException e) {
			Logger.exception(SOURCE, e);
		} catch (Resources.NotFoundException e) {
			Logger.exception(SOURCE, e);
		}
		finally{
			try {
				if(inputStream != null){
					inputStream.close();
				}
			} catch (IOException e) {
				Logger.exception(SOURCE, e);
			}
		}
		return commitHash;
	}
}
