/*
 * Carries every request a bound client makes of the background service across process boundaries
 * and routes it to the component that does the work. connect() stores the server settings on the
 * service and builds the XMPP and HTTP account objects. login() or relogin() then completes the
 * XMPP identity from those accounts and starts the login state machine. After that, messaging,
 * presence, favorites and alarm calls reuse the same account objects through the request manager,
 * the two senders and the engine processor. Voice-call operations are queued onto the service
 * executor so the calling binder thread returns at once. The accounts and the configuration are
 * shared mutable state, so connect() and setConfiguration() have to run before login and the calls
 * that depend on it.
 */
package com.sytetix.service.communication;

import android.content.Intent;
import android.database.Cursor;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;

import com.googlecode.tellenix.XMLUtils;
import com.googlecode.tellenix.XmppAccount;
import com.sytetix.library.beans.SytetixUser;
import com.sytetix.library.comunication.IComunicationService;
import com.sytetix.library.events.SytetixEventAuthentication;
import com.sytetix.library.logging.Level;
import com.sytetix.library.logging.Logger;
import com.sytetix.library.providers.columns.SytetixColumns;
import com.sytetix.library.sip.MediaState;
import com.sytetix.library.sip.SipCallSession;
import com.sytetix.service.ServicePreferencesManager;
import com.sytetix.service.SytetixService;
import com.sytetix.service.communication.framework.RequestManager;
import com.sytetix.service.communication.framework.http.HttpAccount;
import com.sytetix.service.communication.framework.util.ServiceRegistry;
import com.sytetix.service.communication.senders.AlarmSender;
import com.sytetix.service.communication.senders.MessageSender;
import com.sytetix.service.communication.xmpp.XMPPRequestResolver;
import com.sytetix.service.communication.xmpp.request.IncomingCallRequestFactory;
import com.sytetix.service.communication.xmpp.request.RequestFactory;
import com.sytetix.service.configuration.AbstractConfiguration;
import com.sytetix.service.newpersistence.DbUtilHelper;
import com.sytetix.service.newpersistence.SytetixCallsDb;
import com.sytetix.service.newpersistence.SytetixUsersDb;
import com.sytetix.service.notificationsevents.SytetixEventManager;
import com.sytetix.service.utils.DBUtils;
import com.sytetix.service.sytetix.sip.api.PjSipManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The Class UICommunicationEngine.
 */
public class UICommunicationEngine extends IComunicationService.Stub
{

	/** The Constant SOURCE. */
	private static final String SOURCE = UICommunicationEngine.class.getSimpleName();
	/** The request manager. */
	private RequestManager requestManager;
	/** The account. */
	private XmppAccount account;
	/** The http account. */
	private HttpAccount httpAccount;
	/** The instance of the current UI Communication Engine. */
	private static UICommunicationEngine sInstance;
	/** The preferences manager. */
	private ServicePreferencesManager preferencesManager;
	/** The configuration. */
	private AbstractConfiguration configuration;
	/** instance of communication service. */
	private SytetixService communicationService;
	/** The processor. */
	private CommunicationEngineProcessor communicationEngineProcessor;
	/** The message sender. */
	private MessageSender messageSender;
	/** The Alarm sender. */
	private AlarmSender alarmSender;

	/**
	 * Instantiates a new uI communication engine.
	 * 
	 * @param communicationService
	 *            the communication service
	 * @param preferencesManager
	 *            the preferences manager
	 * @param processor
	 *            the processor
	 */
	public UICommunicationEngine(SytetixService communicationService, ServicePreferencesManager preferencesManager,
			CommunicationEngineProcessor processor)
	{
		// The service reference is kept so that later calls can reach its executor and client
		// messenger. Other calls mostly go through the static SytetixService.sInstance instead.
		this.communicationService = communicationService;
		// The request manager is looked up once, here. The registry must already hold a
		// RequestManager before this engine is built, or every submitRequest call later fails.
		this.requestManager = ServiceRegistry.getService(RequestManager.class);
		// The newest engine becomes the static instance, so getInstance() always returns the most
		// recently constructed engine. The account and httpAccount fields stay unset until
		// connect() runs.
		UICommunicationEngine.sInstance = this;
		// Every preference read and write in this class goes through this manager, including
		// "loginPresence", "loggingLevel", "isLogged" and "font-size".
		this.preferencesManager = preferencesManager;
		this.communicationEngineProcessor = processor;
		// Each engine owns its own pair of senders. They are created once here and reused for all
		// chat and alarm traffic.
		this.messageSender = new MessageSender();
		this.alarmSender = new AlarmSender();
	}

	/**
	 * Gets the single instance of UICommunicationEngine.
	 * 
	 * @return single instance of UICommunicationEngine
	 */
	public static UICommunicationEngine getInstance()
	{
		// Returns null until the first engine is constructed.
		return sInstance;
	}

	/**
	 * Resend unsent chat messages.
	 */
	public void resendUnsentChatMessages()
	{
		// The call only asks the message sender to start its resend timer and returns straight
		// away. The actual resending happens later, driven by that timer.
		Logger.trace(SOURCE, ">> resendUnsentChatMessages()");
		messageSender.startResendTimer();
		Logger.trace(SOURCE, "<< resendUnsentChatMessages()");
	}

	/**
	 * Sets the configuration.
	 * 
	 * @param configuration
	 *            the new configuration
	 */
	public void setConfiguration(AbstractConfiguration configuration)
	{
		Logger.trace(SOURCE, ">> setConfiguration() to " + configuration);
		// The stored configuration is dereferenced without a null check in loginUser and
		// setApplicationState, so this setter has to be called before either of them.
		this.configuration = configuration;
		Logger.trace(SOURCE, "<< setConfiguration()");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.sytetix.library.comunication.IComunicationService#quickMessage(int, java.util.List)
	 */
	@Override
	public void quickMessage(int type, final List<String> strings) throws RemoteException
	{
		// Throws NullPointerException on a null list, because size() is read before anything is
		// stored.
		Logger.trace(SOURCE, ">> quickMessage() count " + strings.size());
		// The list is handed to the service first, and only then is the changed flag raised.
		// loginUser resets that flag to false on every login.
		SytetixService.sInstance.setUserQuickMessages(strings, true);
		SytetixService.sInstance.setQuickMessagesChanged(true);
		// Persistence is the last step, after the in-memory lists already hold the new messages.
		communicationEngineProcessor.saveQuickMessage(strings);
		Logger.trace(SOURCE, "<< quickMessage()");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.sytetix.library.comunication.IComunicationService#connect(java.lang.String, java.lang.String,
	 * java.lang.String, java.lang.String, java.lang.String, java.lang.String, int, int, int, long, boolean)
	 */
	@Override
	public void connect(String domain, String server, String xmppPort, String httpDomain, String httpPort,
			String pdsUrlPath, int applicationType, int serverTickleTimer, int configurationType,
			long xmppDisconnectMs, boolean sendXmppBom) throws RemoteException
	{
		// Every setting is logged at trace level before it is applied.
		Logger.trace(SOURCE, ">> connect() domain: " + domain + " server: " + server + " xmppPort: " + xmppPort
				+ " httpDomain: " + httpDomain + " httpPort: " + httpPort + " applicationType: " + applicationType
				+ " serverTickleTimer: " + serverTickleTimer + " configurationType: " + configurationType
				+ " xmppDisconnectMs: " + xmppDisconnectMs + " sendXmppBom: " + sendXmppBom);
		// configure() runs first with the configuration type and disconnect delay. The static
		// setters that follow only record values, and later calls read them back through the
		// service getters.
		SytetixService.sInstance.configure(configurationType, xmppDisconnectMs);
		SytetixService.setApplicationType(applicationType);
		SytetixService.setDomain(domain);
		SytetixService.setServer(server);
		SytetixService.setXmppPort(xmppPort);
		SytetixService.setHttpDomain(httpDomain);
		SytetixService.setHttpPort(httpPort);
		SytetixService.setPdsUrlPath(pdsUrlPath);
		SytetixService.setServerTickleTimer(serverTickleTimer);
		SytetixService.setSendXmppBom(sendXmppBom);

		// Both account objects are replaced on every connect. Any full JID or password set by an
		// earlier login is lost until loginUser sets them again.
		account = new XmppAccount();
		// The connection string is the domain with an "xmpp:" prefix. For example, domain
		// "example.org" gives "xmpp:example.org". The server address is also kept as the
		// alternative connection IP.
		account.setConnection("xmpp:" + domain);
		account.setDomain(domain);
		account.setAlternativeConnectionIpAddress(server);

		// The fixed resource "android" becomes the part after "/" in the full JID that loginUser
		// builds.
		account.setResource("android");
		// This reads whatever verification string the service holds at connect time. loginUser
		// overwrites it after loadVerificationHash has run.
		account.setVerificationHash(SytetixService.getVerificationString());
		account.setServer(server);
		account.setServerPort(xmppPort);
		account.setSendByteOrderMark(sendXmppBom);

		// The HTTP account repeats the XMPP port alongside the HTTP settings. loginUser validates
		// all five of these fields before it accepts any credentials.
		httpAccount = new HttpAccount();
		httpAccount.setHttpPort(httpPort);
		httpAccount.setServer(server);
		httpAccount.setXmppPort(xmppPort);
		httpAccount.setDomain(domain);
		httpAccount.setHttpDomain(httpDomain);

		// No network connection is opened here. The settings only take effect when login() or
		// relogin() passes the account to the login state machine.
		Logger.trace(SOURCE, "<< connect()");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.sytetix.library.comunication.IComunicationService#login(java.lang.String, java.lang.String)
	 */
	@Override
	public void login(String userName, String password) throws RemoteException
	{
		Logger.trace(SOURCE, ">> login() " + userName);
		// A full login wipes the stored data first. relogin() skips this step and goes straight to
		// loginUser.
		SytetixService.clearDatabase(true);
		// Depends on connect() having run, because loginUser reads httpAccount and account without
		// null checks.
		loginUser(userName, password);
		Logger.trace(SOURCE, "<< login()");
	}

	private void loginUser(String userName, String password)
	{
		// Both outgoing queues are emptied before any validation, so even a login rejected for bad
		// settings drops pending requests.
		XMPPRequestResolver.getInstance().clearXmppAndRestQueues();
		// If any one of the five HTTP account fields is null or empty, the login fails. No
		// credentials are stored and the state machine is never started.
		if (TextUtils.isEmpty(httpAccount.getDomain()) || TextUtils.isEmpty(httpAccount.getXmppPort())
				|| TextUtils.isEmpty(httpAccount.getHttpPort()) || TextUtils.isEmpty(httpAccount.getServer())
				|| TextUtils.isEmpty(httpAccount.getHttpDomain()))
		{
			// The failure goes back to clients as a unique authentication event with the
			// INVALID_SERVER_SETTINGS code and a 0L argument.
			SytetixEventManager.getInstance().postUniqueEvent(new SytetixEventAuthentication(SytetixEventAuthentication.INVALID_SERVER_SETTINGS, 0L));
		}
		else
		{
			// The raw username and password are stored before the username is rewritten below.
			// getUsername() therefore returns the form the user typed.
			SytetixService.setUsername(userName);
			SytetixService.setPassword(password);

			// The server settings saved here come from httpAccount and the service's static
			// values, which connect() wrote earlier.
			SytetixService.sInstance.saveLoginCredentialsToSharedPreferences(userName, httpAccount.getDomain(),
					httpAccount.getXmppPort(), httpAccount.getHttpPort(), httpAccount.getServer(),
					httpAccount.getHttpDomain(), SytetixService.getPdsUrlPath(), SytetixService.getApplicationType(),
					SytetixService.getServerTickleTimer(), SytetixService.getConfigurationType(),
					SytetixService.getXmppDisconnectDelayInMillis(), SytetixService.isSendXmppBom());

			// Locks are acquired through the configuration before the encryption and login steps.
			configuration.aquireLocks();

			// The verification hash is reloaded here so that account.setVerificationHash below
			// picks up the current value, not the one read in connect().
			SytetixService.sInstance.loadVerificationHash();

			// Any existing encryption manager is stopped before a new one is created with the new
			// password, so the two never coexist.
			SytetixService.sInstance.stopEncryptionManager();
			SytetixService.sInstance.createEncryptionManager(password);

			// Each "/" or "@" in the username is replaced with "!", because they would break the
			// JID syntax built next. For example, "jo@site/x" becomes "jo!site!x".
			if (userName.contains("@") || userName.contains("/"))
			{
				userName = userName.replaceAll("[/@]", "!");
			}
			String fullJidString = userName + "@" + account.getDomain() + "/" + account.getResource();
			// Both JID forms are XML-escaped before they are stored, because they are later
			// embedded in XMPP stanzas.
			account.setFullJid(XMLUtils.xmlEscape(fullJidString));
			account.setJid(XMLUtils.xmlEscape(userName));
			account.setPassword(password);
			account.setVerificationHash(SytetixService.getVerificationString());

			// The quick-messages changed flag is cleared so that only edits made after this login
			// raise it again.
			SytetixService.sInstance.setQuickMessagesChanged(false);
			// The state machine gets the fully populated account. Everything else about the login,
			// such as connecting and reporting success, happens inside it.
			SytetixService.sInstance.getLoginStateMachine().login(account);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.sytetix.library.comunication.IComunicationService#presence(java.lang.String, int)
	 */
	@Override
	public void presence(String presenceString, int presence) throws RemoteException
	{
		// The presence is saved as "loginPresence" and sent to the server. After that, the local
		// user row is updated with the presence string.
		Logger.trace(SOURCE, ">> presence() " + presence);
		// Stored under the same key that setPresenceAtLogin writes, so the latest presence also
		// becomes the one used at the next login.
		preferencesManager.commitInt("loginPresence", presence);
		// Relies on the account built by connect() and completed by loginUser.
		requestManager.submitRequest(RequestFactory.getPresenceRequest(presenceString, presence, account));
		SytetixUsersDb dbUsers = null;
		try
		{
			String jid;
			// The local user row is keyed by the bare JID. A full JID with a resource has to be
			// cut down first.
			if (!account.getFullJid().contains("/"))
			{
				jid = account.getFullJid();
			}
			else
			{
				jid = account.getFullJid().substring(0, account.getFullJid().indexOf("/")).toLowerCase(Locale.US);
			}
			// Exceptions from the database are not caught here and propagate to the caller. The
			// finally block still closes the handle.
			dbUsers = SytetixUsersDb.getInstance(SytetixService.sInstance.getApplicationContext()).open();
			dbUsers.updateUserStatus(presenceString, jid);
		}
		finally
		{
			DbUtilHelper.closeDb(dbUsers);
		}
		Logger.trace(SOURCE, "<< presence()");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.sytetix.library.comunication.IComunicationService#sendFeedback(java.lang.String)
	 */
	@Override
	public void sendFeedback(String feedback) throws RemoteException
	{
		Logger.trace(SOURCE, ">> sendFeedback()");
		// The request is told whether the XMPP link is secure and whether the service is a P2a
		// server. Both are read at the moment of the call.
		requestManager.submitRequest(RequestFactory.getFeedbackRequest(feedback, XMPPRequestResolver.getInstance()
				.isXmppSecure(), SytetixService.sInstance.isP2aServer()));
		Logger.trace(SOURCE, "<< sendFeedback()");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.sytetix.library.comunication.IComunicationService#sendMessage(java.lang.String, java.lang.String,
	 * java.lang.String, java.lang.String, long)
	 */
	@Override
	public void sendMessage(String text, String to, String id, String threadId, long timeStamp) throws RemoteException
	{
		Logger.trace(SOURCE, ">> sendMessage() id " + id + " to " + to + " threadId " + threadId + " timestamp "
				+ timeStamp);
		// The account passed here holds the JID and credentials set at login. Queuing, retrying
		// and storing the message are left to MessageSender.
		messageSender.send(account, text, to, id, threadId, timeStamp);
		Logger.trace(SOURCE, "<< sendMessage()");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.sytetix.library.comunication.IComunicationService#sendReadReceipt(java.lang.String)
	 */
	@Override
	public void sendReadReceipt(String to)
	{
		Logger.trace(SOURCE, ">> sendReadReceipt() to " + to);
		// The sender gets only the recipient, not the account, and there is no login check, unlike
		// sendReadReceiptForMessage.
		messageSender.sendReadReceipts(to);
		Logger.trace(SOURCE, "<< sendReadReceipt()");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.sytetix.library.comunication.IComunicationService#sendMessageWithMetadata(java.lang.String,
	 * java.lang.String, java.lang.String, java.lang.String, java.lang.String, long)
	 */
	@Override
	public void sendMessageWithMetadata(String text, String to, String metadata, String id, String threadId,
			long timeStamp)
	{
		Logger.trace(SOURCE, ">> sendMessageWithMetadata() id: " + id + " threadId: " + threadId + " recipients: " + to
				+ " time: " + timeStamp);
		// Identical to sendMessage, with the metadata string passed as an extra argument.
		messageSender.sendWithMetadata(account, text, to, metadata, id, threadId, timeStamp);
		Logger.trace(SOURCE, "<< sendMessageWithMetadata()");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.sytetix.library.comunication.IComunicationService#sendGroupMessage(java.lang.String,
	 * java.lang.String, java.lang.String, java.lang.String, long)
	 */
	@Override
	public void sendGroupMessage(String text, String to, String id, String threadId, long timeStamp)
			throws RemoteException
	{
		Logger.trace(SOURCE, ">> sendGroupMessage() id = " + id);
		// Group sends go through a separate MessageSender entry point. The account and arguments
		// match those of sendMessage.
		messageSender.sendGroup(account, text, to, id, threadId, timeStamp);
		Logger.trace(SOURCE, "<< sendGroupMessage()");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.sytetix.library.comunication.IComunicationService#sendReadReceiptForMessage(java.lang.String,
	 * java.lang.String)
	 */
	@Override
	public void sendReadReceiptForMessage(String to, String idToMarkAsRead)
	{
		Logger.trace(SOURCE, ">> sendReadReceiptForMessage() id = " + idToMarkAsRead + " to " + to);
		// The receipt is sent only in the LOGIN_SUCCESSFUL state. In any other state it is dropped
		// with a trace message and not queued.
		if (SytetixService.sInstance.getCurrentState() != SytetixEventAuthentication.LOGIN_SUCCESSFUL)
		{
			Logger.trace(SOURCE, "<< sendReadReceiptForMessage() not sent because logged out");
		}
		else
		{
			// The final true is passed with every receipt sent through this method.
			messageSender.sendReadReceipt(to, idToMarkAsRead, true);
			Logger.trace(SOURCE, "<< sendReadReceiptForMessage()");
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.sytetix.library.comunication.IComunicationService#sendChatState(java.lang.String, java.lang.String)
	 */
	@Override
	public void sendChatState(String chatState, String to) throws RemoteException
	{
		Logger.trace(SOURCE, ">> sendChatState() state = " + chatState + " to " + to);
		// Two gates apply, in order. The user must be fully logged in, and the recipient's stored
		// details must mark chat-state support. A chat state that fails either gate is dropped,
		// not deferred.
		if (SytetixService.sInstance.getCurrentState() != SytetixEventAuthentication.LOGIN_SUCCESSFUL)
		{
			Logger.trace(SOURCE, "<< sendChatState() not sent because looged out");
		}
		else if (!supportChatStates(to))
		{
			Logger.trace(SOURCE,
					"<< sendChatState() not sent because recipient does not support chat states");
		}
		else
		{
			// The chat state string is sent as the message payload with a null second argument.
			// The current time in milliseconds serves as the message id, and 4 and false are
			// passed as fixed values.
			requestManager.submitRequest(RequestFactory.getMessageRequest(chatState, null, to,
					String.valueOf(System.currentTimeMillis()), 4, false));
			Logger.trace(SOURCE, "<< sendChatState()");
		}
	}

	/**
	 * Support chat states.
	 * 
	 * @param to
	 *            the to
	 * @return true, if successful
	 */
	private boolean supportChatStates(String to)
	{
		// Returns false in every case except a stored "true". That covers no matching row, a null
		// cursor, an exception, or a value other than "true".
		Cursor cursor = null;
		boolean result = false;
		try
		{
			// Only the "supportChatStates" column is read below. The other projected columns are
			// fetched but unused here.
			final String[] projection =
					new String[]
			{ "jabberId", "capabilitiesHash", "capsHash", "supportChatStates" };
			final String where = "jabberId=?";
			// The recipient JID is bound as the only selection argument of the "jabberId=?"
			// clause, so it is never spliced into the SQL text.
			cursor = SytetixService.getContext().getContentResolver()
					.query(SytetixColumns.UsersColumns.CONTENT_URI_USER_DETAIL, projection, where, new String[]
							{ to }, null);
			// Only the first matching row is consulted when several rows share the JID.
			if (cursor != null && cursor.moveToFirst())
			{
				// Boolean.parseBoolean gives true only for "true", ignoring case. A null or any
				// other stored text yields false.
				result = Boolean.parseBoolean(cursor.getString(cursor
						.getColumnIndex("supportChatStates")));
			}
		}
		catch (Exception e)
		{
			// Query errors are logged and not rethrown, so a failed lookup simply suppresses the
			// chat state.
			Logger.exception(SOURCE, e);
		}
		finally
		{
			// Closed in finally, so the cursor is released on the success, no-row and exception
			// paths alike.
			DbUtilHelper.closeCursor(cursor);
		}
		return result;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.sytetix.library.comunication.IComunicationService#logout()
	 */
	@Override
	public void logout() throws RemoteException
	{
		Logger.trace(SOURCE, ">> logout()");
		// Logout is delegated entirely to the login state machine, the same object that login()
		// starts.
		SytetixService.sInstance.getLoginStateMachine().logout();
		Logger.trace(SOURCE, "<< logout()");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.sytetix.library.comunication.IComunicationService#requestQuickMessage()
	 */
	@Override
	public void requestQuickMessage() throws RemoteException
	{
		Logger.trace(SOURCE, ">> requestQuickMessage()");
		// When the service already holds quick messages, they are broadcast directly. Otherwise
		// the processor is asked to fetch them, and nothing is broadcast from here.
		if (SytetixService.sInstance.getQuickMessagesSize() > 0)
		{
			// Each non-empty list is attached under its own extra. A receiver can therefore get
			// any subset of the three lists, down to none if every list is empty while the total
			// size is still positive.
			Intent intent = new Intent("com.sytetix.library.quickMessageReceived");

			if (SytetixService.sInstance.getOrgQuickMessages().size() > 0)
			{
				// The casts assume the service returns ArrayList instances. Any other List
				// implementation would throw ClassCastException here.
				intent.putStringArrayListExtra("com.sytetix.library.orgQuickMessageList",
						(ArrayList<String>) SytetixService.sInstance.getOrgQuickMessages());
			}
			if (SytetixService.sInstance.getUserQuickMessages().size() > 0)
			{
				intent.putStringArrayListExtra("com.sytetix.library.userQuickMessageList",
						(ArrayList<String>) SytetixService.sInstance.getUserQuickMessages());
			}
			if (SytetixService.sInstance.getSystemQuickMessages().size() > 0)
			{
				intent.putStringArrayListExtra(
						"com.sytetix.library.unitQuickMessageList",
						(ArrayList<String>) SytetixService.sInstance.getSystemQuickMessages());
			}
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// Only receivers holding the ACCESS_SYTETIX_RECEIVERS permission get this broadcast.
			SytetixService.getContext().sendBroadcast(intent,
					"com.sytetix.library.permission.ACCESS_SYTETIX_RECEIVERS");
		}
		else
		{
			// A null argument is passed. Whether the fetched messages reach clients is up to the
			// processor.
			communicationEngineProcessor.getQuickMessage(null);
		}
		Logger.trace(SOURCE, "<< requestQuickMessage()");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.sytetix.library.comunication.IComunicationService#respondToAlarm(java.lang.String, int,
	 * java.lang.String, java.lang.String)
	 */
	@Override
	public void respondToAlarm(String name, int options, String text, String id) throws RemoteException
	{
		Logger.trace(SOURCE, ">> respondToAlarm() id = " + id);
		// The alarm response goes out with the logged-in account. The name, options and text are
		// passed through unchanged.
		alarmSender.respond(account, name, options, text, id);
		Logger.trace(SOURCE, "<< respondToAlarm()");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.sytetix.library.comunication.IComunicationService#sendFavorites(boolean, java.lang.String)
	 */
	@Override
	public void sendFavorites(final boolean isQuickAction, String favorite) throws RemoteException
	{
		// Two modes share one method. A quick action updates the in-memory quick-contact map,
		// while a plain call toggles the favorite flag in the database. Both then rebuild the
		// favorites list and resend it to the server.
		Logger.trace(SOURCE, ">> sendFavorites() quickContact " + isQuickAction + " removedJid " + favorite);

		SytetixUsersDb dbUsers = null;
		Cursor cursor = null;

		try
		{
			// All database and map work sits inside one try block that catches Exception. Any
			// failure skips the server update and is only logged.
			dbUsers = SytetixUsersDb.getInstance(SytetixService.sInstance.getApplicationContext()).open();

			String escapedFavorite = favorite;
			if (isQuickAction)
			{
				// For quick actions only, each apostrophe in the name is replaced with the literal
				// text "&#44" before the database lookup. The unescaped name is kept for the
				// removal path below.
				escapedFavorite = favorite.replace("'", "&#44");
			}

			// Only the first row returned is turned into a user object.
			cursor = dbUsers.getUsers(escapedFavorite);
			SytetixUser user = null;

			if ((cursor != null) && (cursor.getCount() > 0))
			{
				cursor.moveToFirst();
				user = DBUtils.readSytetixUser(cursor);
			}

			// A quick action on a found user flagged as a quick contact (value 1) adds or
			// refreshes the map entry keyed by that user's phone number. A found user with any
			// other flag value changes nothing in the map.
			if (isQuickAction && ((user != null) && (user.getIsQuickContact() == 1)))
			{
				SytetixService.sInstance.getQuickContacts().put(user.getTelephoneNumber(), user);
			}
			else if (isQuickAction && (user == null))
			{
				// When no row was found, the quick contact is located by display name in the
				// in-memory map, so that its phone-number key can be removed.
				String userPhoneNumber = getTelephoneNumberForUser(favorite);
				// If no display name matches, the lookup returns "", and removing that key
				// normally leaves the map unchanged.
				SytetixService.sInstance.getQuickContacts().remove(userPhoneNumber);
			}

			if (!isQuickAction)
			{
				int isFavorite = 0;
				// The favorite flag is toggled by membership. If the JID was in the list, it is
				// removed and the row is set to 0. If it was absent, the row is set to 1 but the
				// list is not added to here. refreshFavorites below rebuilds it.
				if (!communicationEngineProcessor.getFavorites().remove(favorite))
				{
					isFavorite = 1;
				}
				dbUsers.updateFavorites(favorite, isFavorite);
			}

			// Observers of the users content URI are notified in both modes, so lists bound to it
			// requery.
			SytetixService.sInstance.getContentResolver().notifyChange(SytetixColumns.UsersColumns.CONTENT_URI, null);

			// The favorites list is rebuilt and replaced before the request is made, so the server
			// receives the state after the toggle.
			final List<String> favourites = communicationEngineProcessor.refreshFavorites();
			communicationEngineProcessor.setFavorites(favourites);
			// The same request builder is used by sendSettings, here with the freshly refreshed
			// list.
			requestManager.submitRequest(RequestFactory.getFavoritesQuickContactsRequest(httpAccount, account, true,
					favourites, false, null, XMPPRequestResolver.getInstance().isXmppSecure()));
		}
		catch (Exception exception)
		{
			Logger.exception(SOURCE, exception);
		}
		finally
		{
			// The cursor is closed before the database that produced it.
			DbUtilHelper.closeCursor(cursor);
			DbUtilHelper.closeDb(dbUsers);
		}
		Logger.trace(SOURCE, "<< sendFavorites()");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.sytetix.library.comunication.IComunicationService#getPjsipSettings()
	 */
	@Override
	public Map getPjsipSettings()
	{
		// Passes the service's map straight back to the binder caller.
		return SytetixService.sInstance.getPjsipSettings();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.sytetix.library.comunication.IComunicationService#setPjsipSettings(java.util.Map)
	 */
	@Override
	public void setPjsipSettings(Map mapping)
	{
		Logger.trace(SOURCE, ">> setPjsipSettings()");
		// The raw map is handed to the service without any checks.
		SytetixService.sInstance.setPjsipSettings(mapping);
		Logger.trace(SOURCE, "<< setPjsipSettings()");
	}

	/**
	 * Gets the telephone number for user.
	 * 
	 * @param name
	 *            the name
	 * @return the telephone number for user
	 */
	private String getTelephoneNumberForUser(String name)
	{
		Logger.trace(SOURCE, ">> getTelephoneNumberForUser()");

		// Scans the quick contacts in map iteration order and returns the phone number of the
		// first whose display name equals the given name exactly.
		for (SytetixUser user : SytetixService.sInstance.getQuickContacts().values())
		{
			if (name.equals(user.getDisplayName()))
			{
				Logger.trace(SOURCE, "<< getTelephoneNumberForUser() returned");
				return user.getTelephoneNumber();
			}
		}

		Logger.trace(SOURCE, "<< getTelephoneNumberForUser() not found");
		// The empty string means not found. The caller passes it straight to Map.remove.
		return "";
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.sytetix.library.comunication.IComunicationService#setLoggingLevel(com.sytetix.library.logging.Level)
	 */
	@Override
	public void setLoggingLevel(Level level) throws RemoteException
	{
		// The new level takes effect in the logger immediately. It is also saved as "loggingLevel"
		// through the level's int value.
		Logger.setLevel(level);
		preferencesManager.commitInt("loggingLevel", level.value());
		// Logged at debug level after the change, so it appears only if the new level still allows
		// debug output.
		Logger.debug(SOURCE, "Changed logging level of service to " + level.toString());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.sytetix.library.comunication.IComunicationService#makeCall(java.lang.String)
	 */
	@Override
	public void makeCall(final String calle) throws RemoteException
	{
		// The SIP call is queued on the service executor so the binder thread does not block. The
		// catch covers only a failure to queue the task. An exception inside run() is not seen
		// here.
		Logger.trace(SOURCE, ">> makeCall()");
		try
		{
			communicationService.getExecutor().execute(new Runnable()
			{
				public void run()
				{
					Logger.debug(SOURCE, "voice making call to " + calle);
					// Runs on the executor thread, and the fixed value 1 is passed with every
					// callee.
					SytetixService.sInstance.getSipManager().makeCall(calle, 1);
				}
			});
		}
		catch (Exception e)
		{
			Logger.exception(SOURCE, e);
		}
		Logger.trace(SOURCE, "<< makeCall()");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.sytetix.library.comunication.IComunicationService#answerCall(int, int)
	 */
	@Override
	public void answerCall(final int callid, final int code) throws RemoteException
	{
		Logger.trace(SOURCE, ">> answerCall() " + callid + " code " + code);
		try
		{
			// Answering the call and reporting it to the server share one task, so the server is
			// told "answered" only after the SIP manager has answered.
			communicationService.getExecutor().execute(new Runnable()
			{
				public void run()
				{
					Logger.debug(SOURCE, "Answer call callid = " + callid + " code = " + code);
					SytetixService.sInstance.getSipManager().answerCall(callid, code);
					requestManager.submitRequest(IncomingCallRequestFactory.getConfirmedCallRequest(account, "answered"));
				}
			});
		}
		catch (Exception e)
		{
			Logger.exception(SOURCE, e);
		}
		Logger.trace(SOURCE, "<< answerCall()");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.sytetix.library.comunication.IComunicationService#getCalls()
	 */
	@Override
	public List<SipCallSession> getCalls() throws RemoteException
	{
		// Returns null, not an empty list, when the service has no SIP manager.
		return SytetixService.sInstance.getSipManager() == null ? null : SytetixService.sInstance
				.getSipManager().getCalls();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.sytetix.library.comunication.IComunicationService#hangUpCall(int, int)
	 */
	@Override
	public void hangUpCall(final int callid, final int callStatusCode) throws RemoteException
	{
		Logger.trace(SOURCE, ">> hangUpCall() " + callid + " status code " + callStatusCode);
		try
		{
			// Queued on the executor like every other call-control method here. This method
			// returns before the call is ended.
			communicationService.getExecutor().execute(new Runnable()
			{
				public void run()
				{
					// 603 is the SIP "Decline" status
					if (callStatusCode == 603)
					{
						requestManager.submitRequest(IncomingCallRequestFactory.getConfirmedCallRequest(account,
								"declined"));
					}
					Logger.debug(SOURCE, "voice disconnecting");
					// For a decline, the server confirmation was queued before the SIP hang-up.
					// Every other status code goes straight to the hang-up.
					SytetixService.sInstance.getSipManager().hangUpCall(callid, callStatusCode);
				}
			});
		}
		catch (Exception e)
		{
			Logger.exception(SOURCE, e);
		}
		Logger.trace(SOURCE, "<< hangUpCall()");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.sytetix.library.comunication.IComunicationService#sendDtmf(int, int)
	 */
	@Override
	public void sendDtmf(final int callid, final int keyCode) throws RemoteException
	{
		Logger.trace(SOURCE, ">> sendDtmf() for " + callid + " key code " + keyCode);
		try
		{
			// DTMF keys are queued on the same executor as the other call operations, so they
			// reach the SIP manager in submission order if the executor runs tasks one at a time.
			communicationService.getExecutor().execute(new Runnable()
			{
				public void run()
				{
					SytetixService.sInstance.getSipManager().sendDtmf(callid, keyCode);
				}
			});
		}
		catch (Exception e)
		{
			Logger.exception(SOURCE, e);
		}
		Logger.trace(SOURCE, "<< sendDtmf()");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.sytetix.library.comunication.IComunicationService#setMicrophoneMute(boolean)
	 */
	@Override
	public void setMicrophoneMute(final boolean on) throws RemoteException
	{
		Logger.trace(SOURCE, ">> setMicrophoneMute() " + on);
		try
		{
			// The mute change is queued, not applied before the method returns.
			communicationService.getExecutor().execute(new Runnable()
			{
				public void run()
				{
					SytetixService.sInstance.getSipManager().setMicrophoneMute(on);
				}
			});

		}
		catch (Exception e)
		{
			Logger.exception(SOURCE, e);
		}
		Logger.trace(SOURCE, "<< setMicrophoneMute()");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.sytetix.library.comunication.IComunicationService#setSpeakerphoneOn(boolean)
	 */
	@Override
	public void setSpeakerphoneOn(final boolean on) throws RemoteException
	{
		Logger.trace(SOURCE, ">> setSpeakerphoneOn() " + on);
		try
		{
			// The speakerphone change is queued, not applied before the method returns.
			communicationService.getExecutor().execute(new Runnable()
			{

				public void run()
				{
					SytetixService.sInstance.getSipManager().setSpeakerphoneOn(on);
				}
			});

		}
		catch (Exception e)
		{
			Logger.exception(SOURCE, e);
		}
		Logger.trace(SOURCE, "<< setSpeakerphoneOn() ");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.sytetix.library.comunication.IComunicationService#hold(int)
	 */
	@Override
	public void hold(final int callid) throws RemoteException
	{
		Logger.trace(SOURCE, ">> hold() " + callid);
		try
		{
			// Hold is applied asynchronously on the executor, with the call id passed unchanged.
			communicationService.getExecutor().execute(new Runnable()
			{

				public void run()
				{
					SytetixService.sInstance.getSipManager().hold(callid);
				}
			});
		}
		catch (Exception e)
		{
			Logger.exception(SOURCE, e);
		}
		Logger.trace(SOURCE, "<< hold()");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.sytetix.library.comunication.IComunicationService#reinvite(int)
	 */
	@Override
	public void reinvite(final int callid) throws RemoteException
	{
		Logger.trace(SOURCE, ">> reinvite() " + callid);
		try
		{
			// The re-INVITE is queued on the executor with the call id passed unchanged.
			communicationService.getExecutor().execute(new Runnable()
			{

				public void run()
				{
					SytetixService.sInstance.getSipManager().reinvite(callid);
				}
			});
		}
		catch (Exception e)
		{
			Logger.exception(SOURCE, e);
		}
		Logger.trace(SOURCE, "<< reinvite()");

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.sytetix.library.comunication.IComunicationService#missedCall(int)
	 */
	@Override
	public void missedCall(int id) throws RemoteException
	{
		Logger.trace(SOURCE, ">> missedCall() " + id);
		// The id is only logged. The server receives the same "declined" confirmation that
		// hangUpCall sends for status 603.
		requestManager.submitRequest(IncomingCallRequestFactory.getConfirmedCallRequest(account, "declined"));
		Logger.trace(SOURCE, "<< missedCall()");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.sytetix.library.comunication.IComunicationService#getCurrentMediaState()
	 */
	@Override
	public MediaState getCurrentMediaState() throws RemoteException
	{
		// Read synchronously on the binder thread. Unlike getCalls, there is no null check on the
		// SIP manager.
		return SytetixService.sInstance.getSipManager().getCurrentMediaState();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.sytetix.library.comunication.IComunicationService#callXfer(int, java.lang.String)
	 */
	@Override
	public void callXfer(final int callid, final String calle) throws RemoteException
	{
		Logger.trace(SOURCE, ">> callXfer() " + callid + " to " + calle);
		try
		{
			// Transfer to a new callee is queued. Its outcome is not reported back to the caller
			// here.
			communicationService.getExecutor().execute(new Runnable()
			{

				public void run()
				{
					SytetixService.sInstance.getSipManager().callXfer(callid, calle);
				}
			});
		}
		catch (Exception e)
		{
			Logger.exception(SOURCE, e);
		}
		Logger.trace(SOURCE, "<< callXfer()");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.sytetix.library.comunication.IComunicationService#callXferReplace(int, int, int)
	 */
	@Override
	public void callXferReplace(final int callid, final int otherCallid, final int options) throws RemoteException
	{
		Logger.trace(SOURCE, ">> callXferReplace() " + callid + " other " + otherCallid + " options " + options);
		try
		{
			// The attended transfer replacing the other call is queued, with both ids and the
			// options passed unchanged.
			communicationService.getExecutor().execute(new Runnable()
			{

				public void run()
				{
					SytetixService.sInstance.getSipManager().callXferReplace(callid, otherCallid, options);
				}
			});
		}
		catch (Exception e)
		{
			Logger.exception(SOURCE, e);
		}
		Logger.trace(SOURCE, "<< callXferReplace()");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.sytetix.library.comunication.IComunicationService#isTransferInitiate()
	 */
	@Override
	public boolean isTransferInitiate() throws RemoteException
	{
		Logger.trace(SOURCE, "isTransferInitiate()");
		// Read synchronously on the binder thread, with no null check on the SIP manager.
		return SytetixService.sInstance.getSipManager().isTransferInitiate();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.sytetix.library.comunication.IComunicationService#makeCallAndInitiateTransfer(java.lang.String, int)
	 */
	@Override
	public void makeCallAndInitiateTransfer(final String calle, final int transferableCallerId) throws RemoteException
	{
		Logger.trace(SOURCE, ">> makeCallAndInitiateTransfer() for " + calle + " transferableId "
				+ transferableCallerId);
		try
		{
			// The new call and the transfer setup run together inside the SIP manager, in one
			// queued task.
			communicationService.getExecutor().execute(new Runnable()
			{

				public void run()
				{
					SytetixService.sInstance.getSipManager()
							.makeCallAndInitiateTransfer(calle, transferableCallerId);
				}
			});
		}
		catch (Exception e)
		{
			Logger.exception(SOURCE, e);
		}
		Logger.trace(SOURCE, "<< makeCallAndInitiateTransfer()");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.sytetix.library.comunication.IComunicationService#transfer()
	 */
	@Override
	public void transfer() throws RemoteException
	{
		Logger.trace(SOURCE, ">> transfer()");
		try
		{
			// Completes the transfer on the executor. The method takes no call id, so the SIP
			// manager decides which transfer is meant.
			communicationService.getExecutor().execute(new Runnable()
			{

				public void run()
				{
					SytetixService.sInstance.getSipManager().transfer();
				}
			});
		}
		catch (Exception e)
		{
			Logger.exception(SOURCE, e);
		}
		Logger.trace(SOURCE, "<< transfer()");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.sytetix.library.comunication.IComunicationService#abortTransfer()
	 */
	@Override
	public void abortTransfer() throws RemoteException
	{
		Logger.trace(SOURCE, ">> abortTransfer()");
		try
		{
			// Cancels the pending transfer asynchronously on the executor.
			communicationService.getExecutor().execute(new Runnable()
			{

				public void run()
				{
					SytetixService.sInstance.getSipManager().abortTransfer();
				}
			});
		}
		catch (Exception e)
		{
			Logger.exception(SOURCE, e);
		}
		Logger.trace(SOURCE, "<< abortTransfer()");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.sytetix.library.comunication.IComunicationService#setPresenceAtLogin(int)
	 */
	@Override
	public void setPresenceAtLogin(int loginPresence) throws RemoteException
	{
		Logger.trace(SOURCE, ">> setPresenceAtLogin() type " + loginPresence);
		// Only the preference is written. Unlike presence(), nothing is sent to the server and no
		// database row changes.
		preferencesManager.commitInt("loginPresence", loginPresence);
		Logger.trace(SOURCE, "<< setPresenceAtLogin()");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.sytetix.library.comunication.IComunicationService#playBeepTone(int)
	 */
	@Override
	public int playBeepTone(final int toneConstant) throws RemoteException
	{
		Logger.trace(SOURCE, ">> playBeepTone() " + toneConstant);
		try
		{
			// The tone plays later on the executor, so no result from the SIP manager can reach
			// the caller.
			communicationService.getExecutor().execute(new Runnable()
			{

				public void run()
				{
					SytetixService.sInstance.getSipManager().playBeepTone(toneConstant);
				}
			});
		}
		catch (Exception e)
		{
			Logger.exception(SOURCE, e);
		}

		Logger.trace(SOURCE, "<< playBeepTone()");
		// Always -1, whether or not the tone was queued.
		return -1;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.sytetix.library.comunication.IComunicationService#stopAnnouncing()
	 */
	@Override
	public void stopAnnouncing() throws RemoteException
	{
		Logger.trace(SOURCE, ">> stopAnnouncing()");
		try
		{
			// The stop request is queued behind any SIP tasks already waiting on the executor.
			communicationService.getExecutor().execute(new Runnable()
			{

				public void run()
				{
					SytetixService.sInstance.getSipManager().stopAnnouncing();
				}
			});
		}
		catch (Exception e)
		{
			Logger.exception(SOURCE, e);
		}

		Logger.trace(SOURCE, "<< stopAnnouncing()");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.sytetix.library.comunication.IComunicationService#isRinging()
	 */
	@Override
	public boolean isRinging() throws RemoteException
	{
		Logger.trace(SOURCE, "isRinging()");
		// Read synchronously on the binder thread, with no null check on the SIP manager.
		return SytetixService.sInstance.getSipManager().isRinging();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.sytetix.library.comunication.IComunicationService#requestUsersFromUnit(java.lang.String,
	 * java.lang.String)
	 */
	@Override
	public void requestUsersFromUnit(String buildingName, String unitName) throws RemoteException
	{
		Logger.trace(SOURCE, ">> requestUsersFromUnit() building " + buildingName + " unit " + unitName);
		// The account is passed first, and the building and unit are swapped relative to this
		// method's parameter order.
		communicationEngineProcessor.retrieveUsersFromUnit(account, unitName, buildingName);
		Logger.trace(SOURCE, "<< requestUsersFromUnit()");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.sytetix.library.comunication.IComunicationService#unsubscribeFromLastUnit()
	 */
	@Override
	public void unsubscribeFromLastUnit() throws RemoteException
	{
		Logger.trace(SOURCE, ">> unsubscribeFromLastUnit()");
		// Delegated as is. The processor keeps track of which unit was last subscribed, as
		// getLastSubscribedUnit reports.
		communicationEngineProcessor.unsubscribeFromLastUnit();
		Logger.trace(SOURCE, "<< unsubscribeFromLastUnit()");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.sytetix.library.comunication.IComunicationService#subscribeToUser(java.lang.String)
	 */
	@Override
	public void subscribeToUser(String jid) throws RemoteException
	{
		Logger.trace(SOURCE, ">> subscribeToUser() " + jid);
		// Subscribe and unsubscribe share one processor method, told apart by the boolean: true
		// here.
		communicationEngineProcessor.subscribeUser(jid, true);
		Logger.trace(SOURCE, "<< subscribeToUser()");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.sytetix.library.comunication.IComunicationService#unsubscribeFromUser(java.lang.String)
	 */
	@Override
	public void unsubscribeFromUser(String jid) throws RemoteException
	{
		Logger.trace(SOURCE, ">> unsubscribeFromUser() " + jid);
		// The same processor method as subscribeToUser, with false.
		communicationEngineProcessor.subscribeUser(jid, false);
		Logger.trace(SOURCE, ">> unsubscribeFromUser()");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.sytetix.library.comunication.IComunicationService#filterPhone(java.lang.String)
	 */
	@Override
	public void filterPhone(String phone) throws RemoteException
	{
		Logger.trace(SOURCE, ">> filterPhone() " + phone);
		// Always filters on the "phone" key, with the given value.
		communicationEngineProcessor.filter("phone", phone);
		Logger.trace(SOURCE, "<< filterPhone()");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.sytetix.library.comunication.IComunicationService#searchUsers(java.lang.String)
	 */
	@Override
	public void searchUsers(String filter) throws RemoteException
	{
		Logger.trace(SOURCE, ">> searchUsers() " + filter);
		// Unlike searchUsersWithOutSubscribe, this path has a matching unsubscribeFromSearchUsers
		// call.
		communicationEngineProcessor.searchUsers(filter);
		Logger.trace(SOURCE, "<< searchUsers()");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.sytetix.library.comunication.IComunicationService#unsubscribeFromSearchUsers()
	 */
	@Override
	public void unsubscribeFromSearchUsers() throws RemoteException
	{
		Logger.trace(SOURCE, ">> unsubscribeFromSearchUsers()");
		// Ends the subscription that searchUsers opened.
		communicationEngineProcessor.unsubscribeFromSearchUsers();
		Logger.trace(SOURCE, "<< unsubscribeFromSearchUsers()");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.sytetix.library.comunication.IComunicationService#searchUsersWithOutSubscribe(java.lang.String)
	 */
	@Override
	public void searchUsersWithOutSubscribe(String filter) throws RemoteException
	{
		Logger.trace(SOURCE, ">> searchUsersWithOutSubscribe() " + filter);
		// A search that opens no subscription, so there is nothing to unsubscribe afterwards.
		communicationEngineProcessor.searchUsersWithOutSubscribe(filter);
		Logger.trace(SOURCE, "<< searchUsersWithOutSubscribe()");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.sytetix.library.comunication.IComunicationService#getSettingOption(java.lang.String)
	 */
	@Override
	public String getSettingOption(String optionName) throws RemoteException
	{
		// The stored preference string and the option name both go to the service helper, which
		// produces the value returned to the caller.
		return SytetixService.getSettingOptionValue(preferencesManager.getString(optionName), optionName);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.sytetix.library.comunication.IComunicationService#playSoundWithPriority(java.lang.String, int)
	 */
	@Override
	public void playSoundWithPriority(String sound, int priority) throws RemoteException
	{
		Logger.trace(SOURCE, "playSoundWithPriority " + sound + " priority " + priority);
		// The default-stream variant: no alarm stream and a temporary volume of -1.
		SytetixService.playSoundWithPriority(sound, priority, false, -1);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.sytetix.library.comunication.IComunicationService#playCustomSoundWithPriority(java.lang.String, int,
	 * boolean, int)
	 */
	@Override
	public void playCustomSoundWithPriority(String sound, int priority, boolean isAlarmStream, int temporaryVolume)
			throws RemoteException
	{
		Logger.trace(SOURCE, "playCustomSoundWithPriority " + sound + " priority " + priority
				+ " alarm stream  temporary volume " + temporaryVolume);
		// The same service call as playSoundWithPriority, with the caller's stream choice and
		// volume passed through.
		SytetixService.playSoundWithPriority(sound, priority, isAlarmStream, temporaryVolume);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.sytetix.library.comunication.IComunicationService#stopPlayingSound()
	 */
	@Override
	public void stopPlayingSound() throws RemoteException
	{
		Logger.trace(SOURCE, ">> stopPlayingSound()");
		// Stops whatever the service is currently playing.
		SytetixService.stopPlayingSound();
		Logger.trace(SOURCE, "<< stopPlayingSound()");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.sytetix.library.comunication.IComunicationService#sendSettings(int)
	 */
	@Override
	public void sendSettings(int fontSize) throws RemoteException
	{
		Logger.trace(SOURCE, ">> sendSettings() " + fontSize);
		// The font size is stored as a string under "font-size".
		preferencesManager.commitString("font-size", String.valueOf(fontSize));
		// The favorites/quick-contacts request used by sendFavorites is resubmitted with the
		// current favorites list, which is not refreshed first.
		requestManager.submitRequest(RequestFactory.getFavoritesQuickContactsRequest(httpAccount, account, true,
				communicationEngineProcessor.getFavorites(), false, null, XMPPRequestResolver.getInstance()
						.isXmppSecure()));
		Logger.trace(SOURCE, "<< sendSettings()");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.sytetix.library.comunication.IComunicationService#getLastSubscribedUnit()
	 */
	@Override
	public String getLastSubscribedUnit() throws RemoteException
	{
		Logger.trace(SOURCE, "getLastSubscribedUnit()");
		// Returns whatever the processor last recorded, possibly nothing if no unit was
		// subscribed.
		return communicationEngineProcessor.getLastSubscribedUnit();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.sytetix.library.comunication.IComunicationService#setApplicationState(boolean)
	 */
	@Override
	public void setApplicationState(boolean background) throws RemoteException
	{
		// The gate reads the "isLogged" preference, not the live service state, so it reflects the
		// last persisted login flag.
		boolean login = preferencesManager.getBoolean("isLogged");
		Logger.trace(SOURCE, ">> setApplicationState() background " + background);
		// A state change arriving while logged out is dropped entirely. Neither the configuration
		// nor the server hears about it.
		if (!login)
		{
			Logger.trace(SOURCE, "<< setApplicationState() returned because not logged in");
		}
		else
		{
			// The configuration gets a callback interface, not the resolver itself, so it can
			// fetch the XMPP resolver singleton at the moment it needs it.
			configuration.handleAppBackground(background, new AbstractConfiguration.ConfigurationInterface()
			{

				@Override
				public XMPPRequestResolver getXmpp()
				{
					return XMPPRequestResolver.getInstance();
				}

			});

			// The server is told of the client state change after the configuration has reacted
			// locally, and with the account set at login.
			SytetixService.sInstance.submitClientStateChange(background, account, true);
			Logger.trace(SOURCE, "<< setApplicationState()");
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.sytetix.library.comunication.IComunicationService#setServiceStateAtStarting()
	 */
	@Override
	public void setServiceStateAtStarting() throws RemoteException
	{
		// Returns immediately and has no effect.
		return;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.sytetix.library.comunication.IComunicationService#getServiceState()
	 */
	@Override
	public int getServiceState() throws RemoteException
	{
		// The same state value that the read-receipt and chat-state gates compare against
		// LOGIN_SUCCESSFUL.
		return SytetixService.sInstance.getCurrentState();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.sytetix.library.comunication.IComunicationService#getPassword()
	 */
	@Override
	public String getPassword() throws RemoteException
	{
		// Returns the value stored by loginUser, or whatever the service held before any login.
		return SytetixService.getPassword();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.sytetix.library.comunication.IComunicationService#getUsername()
	 */
	@Override
	public String getUsername() throws RemoteException
	{
		// Returns the username as typed, before loginUser replaced any "/" or "@" with "!".
		return SytetixService.getUsername();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.sytetix.library.comunication.IComunicationService#cancelLogin()
	 */
	@Override
	public void cancelLogin() throws RemoteException
	{
		Logger.trace(SOURCE, ">> cancelLogin()");
		// Cancelling is left to the login state machine, which the login path started.
		SytetixService.sInstance.getLoginStateMachine().cancelLogin();
		Logger.trace(SOURCE, "<< cancelLogin()");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.sytetix.library.comunication.IComunicationService#getFavorites()
	 */
	@Override
	public String[] getFavorites() throws RemoteException
	{
		Logger.trace(SOURCE, "getFavorites()");
		// An empty list gives an empty array, never null.
		List<String> list = communicationEngineProcessor.getFavorites();
		String[] array = new String[list.size()];
		list.toArray(array);
		return array;
	}

	/**
	 * Gets the XMPP account.
	 * 
	 * @return the XMPP account
	 */
	public XmppAccount getXmppAccount()
	{
		// Null until connect() has run. After that it is the object that loginUser completes.
		return account;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.sytetix.library.comunication.IComunicationService#isLoggedIn()
	 */
	@Override
	public boolean isLoggedIn() throws RemoteException
	{
		Logger.trace(SOURCE, "isLoggedIn()");
		// Reads the persisted flag, the same one setApplicationState uses as its gate.
		return preferencesManager.getBoolean("isLogged");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.sytetix.library.comunication.IComunicationService#getUserDetails(java.lang.String)
	 */
	@Override
	public void getUserDetails(String jid) throws RemoteException
	{
		Logger.trace(SOURCE, ">> getUserDetails() for " + jid);
		// The details arrive asynchronously through the processor. This method returns nothing.
		communicationEngineProcessor.retreiveUserDetail(jid);
		Logger.trace(SOURCE, "<< getUserDetails()");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.sytetix.library.comunication.IComunicationService#clearUserData(boolean)
	 */
	@Override
	public void clearUserData(boolean clearAllDatabse) throws RemoteException
	{
		Logger.trace(SOURCE, ">> clearUserData() " + clearAllDatabse);
		// The flag passes straight to the state machine, which decides how much stored data is
		// wiped.
		SytetixService.sInstance.getLoginStateMachine().clearUserData(clearAllDatabse);
		Logger.trace(SOURCE, "<< clearUserData()");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.sytetix.library.comunication.IComunicationService#sendAlarmReadReceipt(java.lang.String)
	 */
	@Override
	public void sendAlarmReadReceipt(String alarm) throws RemoteException
	{
		Logger.trace(SOURCE, ">> sendAlarmReadReceipt() id " + alarm);
		// A receipt for one alarm id, sent with the logged-in account.
		alarmSender.sendReadReceipt(account, alarm);
		Logger.trace(SOURCE, "<< sendAlarmReadReceipt()");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.sytetix.library.comunication.IComunicationService#sendAlarmsReadReceipt()
	 */
	@Override
	public void sendAlarmsReadReceipt() throws RemoteException
	{
		Logger.trace(SOURCE, ">> sendAlarmsReadReceipt()");
		// Receipts for all alarms the sender tracks, with the same account.
		alarmSender.sendReadReceipts(account);
		Logger.trace(SOURCE, "<< sendAlarmsReadReceipt()");

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.sytetix.library.comunication.IComunicationService#disableFileLogging()
	 */
	@Override
	public void disableFileLogging() throws RemoteException
	{
		// Changes the logger's file output for the whole service process.
		Logger.disableFileLogging();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.sytetix.library.comunication.IComunicationService#enableFileLogging()
	 */
	@Override
	public void enableFileLogging() throws RemoteException
	{
		// Turns the logger's file output back on for the whole service process.
		Logger.enableFileLogging();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.sytetix.library.comunication.IComunicationService#enableLogcatLogging()
	 */
	@Override
	public void enableLogcatLogging() throws RemoteException
	{
		// Sends log output to logcat as well.
		Logger.enableLogcatLogging();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.sytetix.library.comunication.IComunicationService#disableLogcatLogging()
	 */
	@Override
	public void disableLogcatLogging() throws RemoteException
	{
		// Stops log output to logcat.
		Logger.disableLogcatLogging();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.sytetix.library.comunication.IComunicationService#enableMessengerLogging()
	 */
	@Override
	public void enableMessengerLogging() throws RemoteException
	{
		// Messenger logging needs a client messenger. Without one the call returns silently and
		// the logger is left unchanged.
		Messenger clientMessenger = communicationService.getClientMessenger();
		if (null != clientMessenger)
		{
			Logger.enableMessengerLogging(clientMessenger);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.sytetix.library.comunication.IComunicationService#disableMessengerLogging()
	 */
	@Override
	public void disableMessengerLogging() throws RemoteException
	{
		// Turns messenger logging off whether or not a messenger was attached.
		Logger.disableMessengerLogging();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.sytetix.library.comunication.IComunicationService#setGcmEnabled(boolean)
	 */
	@Override
	public void setGcmEnabled(boolean enableGCM) throws RemoteException
	{
		Logger.trace(SOURCE, ">> setGcmEnabled() " + enableGCM);
		// The flag has to be stored before checkAndEnableGCM runs, because that check reads it to
		// decide whether to enable GCM.
		SytetixService.setEnableGCM(enableGCM);
		SytetixService.sInstance.checkAndEnableGCM();
		Logger.trace(SOURCE, "<< setGcmEnabled()");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.sytetix.library.comunication.IComunicationService#setCallsAsSeen(java.lang.String[])
	 */
	@Override
	public void setCallsAsSeen(String[] calls)
	{
		Logger.trace(SOURCE, ">> setCallsAsSeen() " + calls);
		SytetixCallsDb dbCalls = null;
		try
		{
			// The database is opened even for an empty array, then closed unchanged.
			dbCalls = SytetixCallsDb.getInstance(SytetixService.getContext()).open();
			// Each id is marked in turn. If one update throws, the later ids are skipped, and the
			// finally block still closes the database.
			for (String call : calls)
			{
				dbCalls.setCallAsSeen(call);
			}
		}
		finally
		{
			DbUtilHelper.closeDb(dbCalls);
		}
		Logger.trace(SOURCE, "<< setCallsAsSeen()");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.sytetix.library.comunication.IComunicationService#enableRinger(boolean)
	 */
	@Override
	public void enableRinger(boolean ringerEnabled) throws RemoteException
	{
		Logger.trace(SOURCE, ">> enableRinger() " + ringerEnabled);
		// Only the preference under "key_preferences_enable_sound" is written. Anything that
		// honours it reads it later.
		preferencesManager.commitBoolean("key_preferences_enable_sound", ringerEnabled);
		Logger.trace(SOURCE, "<< enableRinger()");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.sytetix.library.comunication.IComunicationService#haveIncomingCalls()
	 */
	@Override
	public boolean haveIncomingCalls() throws RemoteException
	{
		Logger.trace(SOURCE, "haveIncomingCalls()");
		// A missing SIP manager is reported as no incoming calls and does not throw.
		PjSipManager man = SytetixService.sInstance.getSipManager();
		return man == null ? false : man.haveIncomingCalls();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.sytetix.library.comunication.IComunicationService#haveOutgoingCalls()
	 */
	@Override
	public boolean haveOutgoingCalls() throws RemoteException
	{
		Logger.trace(SOURCE, "haveOutgoingCalls()");
		// A missing SIP manager is reported as no outgoing calls.
		PjSipManager man = SytetixService.sInstance.getSipManager();
		return man == null ? false : man.haveOutgoingCalls();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.sytetix.library.comunication.IComunicationService#haveActiveCalls()
	 */
	@Override
	public boolean haveActiveCalls() throws RemoteException
	{
		Logger.trace(SOURCE, "haveActiveCalls()");
		// A missing SIP manager is reported as no active calls.
		PjSipManager man = SytetixService.sInstance.getSipManager();
		return man == null ? false : man.haveActiveCalls();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.sytetix.library.comunication.IComunicationService#areCallsInProgress()
	 */
	@Override
	public boolean areCallsInProgress() throws RemoteException
	{
		Logger.trace(SOURCE, "areCallsInProgress()");
		// A missing SIP manager is reported as no calls in progress.
		PjSipManager man = SytetixService.sInstance.getSipManager();
		return man == null ? false : man.areCallsInProgress();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.sytetix.library.comunication.IComunicationService#setGcmSenderId(java.lang.String)
	 */
	@Override
	public void setGcmSenderId(String senderId) throws RemoteException
	{
		// Stored as is on the service, with no check on the value.
		SytetixService.setGcmSenderId(senderId);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.sytetix.library.comunication.IComunicationService#getDisconnectEvent()
	 */
	@Override
	public int getDisconnectEvent() throws RemoteException
	{
		// Returns -1 when no disconnect event has been stored.
		return preferencesManager.getInt("key_preferences_disconnect_event", -1);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.sytetix.library.comunication.IComunicationService#relogin(java.lang.String, java.lang.String)
	 */
	@Override
	public void relogin(String userName, String password) throws RemoteException
	{
		Logger.trace(SOURCE, ">> relogin() " + userName);
		// Unlike login(), the stored data is not cleared first. The queues are still emptied and
		// the server settings are still validated inside loginUser.
		loginUser(userName, password);
		Logger.trace(SOURCE, "<< relogin()");
	}
}
