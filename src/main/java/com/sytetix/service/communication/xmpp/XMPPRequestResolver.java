/*
 * Sends XMPP stanzas to a gateway and dispatches the ones it receives, as one lazily created
 * instance shared through getInstance. resolveRequest stores each outgoing request that expects a
 * reply in requestQueue, keyed by its stanza id, starts its ack timer and sends it over the
 * AccountConnection held in state. receive first matches incoming stanzas by id against that
 * queue. Anything unmatched goes by element type to the handlers manager, the request manager or
 * the disconnect listener. Login state machine callbacks move state between connection states,
 * persist the logged flag and clear queues. The constructor needs SytetixService.sInstance to be
 * set already.
 */
package com.sytetix.service.communication.xmpp;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.googlecode.tellenix.Attribute;
import com.googlecode.tellenix.Stanza;
import com.googlecode.tellenix.StanzaSink;
import com.googlecode.tellenix.XMLUtils;
import com.googlecode.tellenix.XmppAccount;
import com.googlecode.tellenix.XmppException;
import com.googlecode.tellenix.XmppMalformedException;
import com.googlecode.tellenix.connection.AccountConnection;
import com.googlecode.tellenix.connection.Connection;
import com.sytetix.library.events.SytetixEventAuthentication;
import com.sytetix.library.events.SytetixEventUIFlow;
import com.sytetix.library.logging.Logger;
import com.sytetix.service.ServicePreferencesManager;
import com.sytetix.service.SytetixService;
import com.sytetix.service.communication.framework.Request;
import com.sytetix.service.communication.framework.RequestManager;
import com.sytetix.service.communication.framework.RequestResolver;
import com.sytetix.service.communication.framework.ResolveException;
import com.sytetix.service.communication.framework.Response;
import com.sytetix.service.communication.framework.rest.manager.RestCommunicationEngine;
import com.sytetix.service.communication.framework.rest.manager.RestCommunicationManager;
import com.sytetix.service.communication.framework.rest.manager.UserFlowListener;
import com.sytetix.service.communication.framework.util.ServiceRegistry;
import com.sytetix.service.communication.xmpp.handlers.XmppRequestHandlersManager;
import com.sytetix.service.communication.xmpp.listeners.XmppDisconnectListener;
import com.sytetix.service.communication.xmpp.request.IncomingCallRequestFactory;
import com.sytetix.service.communication.xmpp.request.RequestFactory;
import com.sytetix.service.communication.xmpp.request.XMPPRequest;
import com.sytetix.service.notificationsevents.SytetixEventManager;
import com.sytetix.service.statemachine.LoginStateMachineProcessor;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class implements all the XMPP communication between the Client App and
 * Gateway. This class sends and receives all the messages from and to the
 * gateway. All the received messages are processed according to the stanza
 * message. This class also maintains the list of requests which are pending for
 * confirmation. As the confirmation is received the request is removed from the
 * pending request list.
 */

public class XMPPRequestResolver implements RequestResolver, StanzaSink,
		LoginStateMachineProcessor.LoginStateMachineRequestProcessorListener {

	public static final long DISCO_RETRIEVE_DELAY = 10000L;
	public static final long DISCO_RETRIEVE_TIMEOUT = 40000L;

	private static final String SOURCE = XMPPRequestResolver.class
			.getSimpleName();

	/**
	 * Set by the first getInstance call and returned by every later one.
	 */
	private static XMPPRequestResolver sInstance;

	private XmppRequestHandlersManager xmppRequestHandlersManager;
	private SytetixEventManager eventManager = SytetixEventManager.getInstance();

	private ServicePreferencesManager preferencesManager;

	// variable that displays the MDC Account status of the XMPP connection
	private boolean isLogged;

	/**
	 * The constructor replaces this default with the stored preference, and setXmppSecure can
	 * change it later.
	 */
	private boolean xmppSecure = false;

	/**
	 * Cleared by performXmppLogin, and set again by a directory event in receive or by
	 * onLoginSuccess.
	 */
	private boolean isRosterReceived = false;

	// Queue that holds all the request that are pending for confirmation
	private Map<String, XMPPRequest> requestQueue;

	// variable that maintains the current user unit information
	private String loggedInUnitName;

	/**
	 * Holds the live connection, the account and the current connection state, and all connect and
	 * disconnect calls go through it.
	 */
	private AccountConnection state;

	// XMPP account of XMPP Account object

	private XmppAccount account;

	// listener to capture the XMPP disconnect events
	private XmppDisconnectListener disconnectListener;

	/**
	 * When set, the next onLoginSuccess closes the new connection and moves to Reconnect instead
	 * of finishing the login, then clears this flag.
	 */
	private boolean closeOnReconnect;

	/**
	 * This is the constructor of the class.
	 */
	private XMPPRequestResolver() {
		Logger.trace(SOURCE, "** XMPPRequestResolver()");
		// This requires SytetixService.sInstance to be set before the first getInstance() call.
		preferencesManager = SytetixService.sInstance.getPreferencesManager();

		isLogged = preferencesManager.getBoolean("isLogged");

		xmppSecure = preferencesManager
				.getBoolean("key_preferences_is_connection_secure");

		requestQueue = new HashMap<String, XMPPRequest>();

		// The resolver passes itself as the stanza sink, together with the login state machine.
		state = new AccountConnection(this, SytetixService.sInstance.getLoginStateMachine());

		// The same login state machine gets every disconnect, device-switch and wrong-client
		// notice raised here.
		disconnectListener = SytetixService.sInstance.getLoginStateMachine();

		xmppRequestHandlersManager = new XmppRequestHandlersManager();
	}

	/**
	 * This method implements the singleton design pattern. An instance of the
	 * XMPPRequestResolver class is returned.
	 * 
	 * @return XMPPRequestResolver
	 */
	public static synchronized XMPPRequestResolver getInstance() {
		// The method is synchronized, so threads that call it at the same time still share a
		// single instance.
		if (sInstance == null) {
			sInstance = new XMPPRequestResolver();
		}
		return sInstance;
	}

	public AccountConnection getState() {
		return state;
	}

	/**
	 * This method implements the XMPP Requests handling.
	 * 
	 * @param request
	 */
	@Override
	public Response resolveRequest(Request request) throws ResolveException {
		Logger.trace(SOURCE, ">> resolveRequest()");

		XMPPRequest xmppRequest;
		String id;
		String type;
		xmppRequest = (XMPPRequest) request;
		id = xmppRequest.getStanza().getAttributeValue("id");
		type = xmppRequest.getStanza().getAttributeValue("type");
		// Only stanzas with both an id and a type other than "result" wait for a reply. For
		// example, an iq of type "get" with id "a1" is queued under "a1", while a "result" stanza
		// is itself a reply and is not queued.
		if (id != null && type != null && !type.equalsIgnoreCase("result"))
			requestQueue.put(id, xmppRequest);

		// The ack timer starts before the send, so it also runs for a stanza that send drops.
		xmppRequest.initAckTimer();

		send(xmppRequest.getStanza());

		Logger.trace(SOURCE, "<< resolveRequest()");
		// Replies come in asynchronously through receive, so nothing is returned here.
		return null;
	}

	/**
	 * This method sends the stanza to the XMPP server.
	 * 
	 * @param stanza
	 * @return true if the stanza was handed to the connection
	 */
	private boolean send(Stanza stanza) {
		boolean sent = false;
		String via = null;
		Attribute id = null;

		// A stanza with no via, or an iq with no id attribute, is dropped without touching the
		// connection, and false is returned.
		via = stanza.getVia();
		if (via == null) {
			Logger.debug(SOURCE, "send() > via: null");
			return sent;
		} else if ("iq".equals(stanza.getName())) {
			id = stanza.getAttribute("id");
			if (id == null) {
				Logger.info(SOURCE, "send() > id: null");
				return sent;
			}
		}

		Connection con;

		con = state.getConnection();

		if (con == null) {
			Logger.info(SOURCE, "send() > Connection: null");
		} else {
			// Returns true only when con.send completes. An XmppException closes the connection
			// first, and then every failure path reports USER_DISCONNECTED to the listener and, in
			// most paths, posts the matching authentication event.
			try {
				con.send(stanza);
				sent = true;
			} catch (XmppException e) {
				Logger.exception(SOURCE, e);
				try {
					con.close();
				} catch (Exception e1) {
				}
				eventManager.postUniqueEvent(new SytetixEventAuthentication(
						SytetixEventUIFlow.USER_DISCONNECTED, 0L));
				disconnectListener
						.onDisconnected(true, false, SytetixEventUIFlow.USER_DISCONNECTED);
			} catch (NullPointerException e) {
				Logger.exception(SOURCE, e);
				try {
					disconnectListener.onDisconnected(true, false,
							SytetixEventUIFlow.USER_DISCONNECTED);
				} catch (Exception e1) {
					disconnectListener.onDisconnected(true, false,
							SytetixEventUIFlow.USER_DISCONNECTED);
					eventManager
							.postUniqueEvent(new SytetixEventAuthentication(
									SytetixEventUIFlow.USER_DISCONNECTED, 0L));
				}
			} catch (Exception e) {
				Logger.exception(SOURCE, e);
				disconnectListener
						.onDisconnected(true, false, SytetixEventUIFlow.USER_DISCONNECTED);
				eventManager.postUniqueEvent(new SytetixEventAuthentication(
						SytetixEventUIFlow.USER_DISCONNECTED, 0L));
			}
		}

		return sent;
	}

	/**
	 * This method handles all the incoming XMPP messages and proceeds with the
	 * appropriate processing.
	 * 
	 * @param stanza
	 */
	@Override
	public void receive(Stanza stanza) {
		XMPPRequest requestFromQueue;
		Node node;
		String id;
		String nodeName;
		RequestManager requestManager;

		requestManager = ServiceRegistry
				.getService(RequestManager.class);

		// A reply to a queued request is matched by this id before any routing by element type.
		id = stanza.getAttributeValue("id");
		try {
			nodeName = stanza.getDocumentNode().getLocalName();
			if (id != null) {
				requestFromQueue = requestQueue.get(id);
				// For example, if the iq "a1" is queued and an iq reply with id "a1" arrives, that
				// request handles it, is removed from the queue, and no further routing happens.
				// Message stanzas are never consumed this way, even when their id matches.
				if (requestFromQueue != null
						&& !"message".equalsIgnoreCase(nodeName)) {
					requestFromQueue.handleResponse(stanza, state);
					requestQueue.remove(id);
					return;
				}
			}
			Attribute from = null;
			from = stanza.getAttribute("from");
			Logger.debug(SOURCE, "receive() > Document node " + nodeName);
			// Each child of an iq is checked in turn, so one iq can trigger several actions.
			if (nodeName.equalsIgnoreCase("iq")) {
				NodeList iqChilds = stanza.getDocumentNode().getChildNodes();
				for (int i = 0; i < iqChilds.getLength(); i++) {
					node = iqChilds.item(i);
					if (node.getLocalName() != null
							&& node.getLocalName().equalsIgnoreCase(
									"event")) {
						Logger.debug(SOURCE, "receive() > event field");
						if (node.getAttributes().getNamedItem(
								"xmlns") != null
								&& node.getAttributes()
										.getNamedItem("xmlns")
										.getNodeValue()
										.equalsIgnoreCase("wctpgw:event:directory")) {
							Logger.debug(SOURCE, "receive() > stanza: "
									+ stanza.getXml());
							// Directory events go to the request queued under the fixed key
							// "roster". That entry is not removed, so later directory events reach
							// the same request.
							requestQueue.get("roster").handleResponse(stanza,
									state);

							// Presence that arrived before the roster is handled only now, once
							// the roster flag is set.
							isRosterReceived = true;

							// Postpone PresenceRequests until roster is
							// received
							xmppRequestHandlersManager
									.updatePresenceReceivedBeforeRoster();
						} else if (node.getAttributes().getNamedItem(
								"xmlns") != null
								&& node.getAttributes()
										.getNamedItem("xmlns")
										.getNodeValue()
										.equalsIgnoreCase("wctpgw:event:payload")) {
							xmppRequestHandlersManager.handleAlarms(stanza);
						} else if (node.getAttributes().getNamedItem(
								"xmlns") != null
								&& node.getAttributes()
										.getNamedItem("xmlns")
										.getNodeValue()
										.equalsIgnoreCase("wctpgw:event:incoming_call")) {
							Logger.debug(SOURCE, "receive() > stanza: "
									+ stanza.getXml());
							// For an incoming call, the received-request is submitted before the
							// call is handled. For a missed call, the order below is the other way
							// round.
							requestManager
									.submitRequest(IncomingCallRequestFactory
											.getIncomingCallReceivedRequest(
													account, id));
							xmppRequestHandlersManager
									.handleIncomingCall(stanza);
						} else if (node.getAttributes().getNamedItem(
								"xmlns") != null
								&& node.getAttributes()
										.getNamedItem("xmlns")
										.getNodeValue()
										.equalsIgnoreCase("wctpgw:event:missed_call")) {
							Logger.debug(SOURCE, "receive() > stanza: "
									+ stanza.getXml());
							xmppRequestHandlersManager.handleMissedCalls(stanza);
							requestManager
									.submitRequest(IncomingCallRequestFactory
											.getIncomingCallReceivedRequest(
													account, id));
						}
					} else if (node.getLocalName() != null
							&& node.getLocalName().equalsIgnoreCase(
									"result")) {
						Logger.debug(SOURCE, "receive() > stanza: "
								+ stanza.getXml());
						Logger.debug(SOURCE, "receive() > result field");
					} else if (node.getLocalName() != null
							&& node.getLocalName().equalsIgnoreCase(
									"query")) {
						Logger.debug(SOURCE, "receive() > stanza: "
								+ stanza.getXml());
						Logger.debug(SOURCE, "receive() > query field");
						if (node.getAttributes().getNamedItem(
								"xmlns") != null
								&& node.getAttributes()
										.getNamedItem("xmlns")
										.getNodeValue()
										.equalsIgnoreCase(
												"http://jabber.org/protocol/disco#info")) {

							// Only disco#info queries sent as an iq of type "get" are answered.
							// Returning here ends the whole receive call, so later children of
							// this iq are not examined.
							if (!"iq".equals(stanza.getName())
									|| !"get".equals(stanza
											.getAttributeValue("type")))
								return;

							Attribute to = stanza
									.getAttribute("to");
							id = stanza.getAttributeValue("id");
							// A reply needs the query id plus both addresses, because it goes back
							// with the addresses swapped.
							if (id == null || from == null || to == null)
								return;
							try {
								final Node iq = stanza.getDocumentNode();
								final Node query = XMLUtils.getFirstChild(iq,
										"http://jabber.org/protocol/disco#info", "query");
								if (query == null || !query.hasAttributes())
									return;
								// If the package lookup fails, the reply is still sent, with an
								// empty version.
								String app_ver = "";
								try {
									PackageInfo packageInfo = SytetixService
											.getContext().getPackageManager()
											.getPackageInfo(
													SytetixService.getContext()
															.getPackageName(),
													0);
									app_ver = packageInfo.versionName;
								} catch (PackageManager.NameNotFoundException e) {
									Logger.exception(SOURCE, e);
								}
								// The incoming "to" becomes the reply's sender and the lowercased
								// incoming "from" becomes its target, with the same id and the
								// current account.
								requestManager.submitRequest(RequestFactory
										.getDiscoveryResponseRequest(
												to.getValue(),
												from.getValue().toLowerCase(Locale.getDefault()),
												id,
												state.getAccount(),
												app_ver));
							} catch (XmppMalformedException e) {
								Logger.exception(SOURCE, e);
							}
						}
					}
				}
			} else if (nodeName.equalsIgnoreCase("presence")) {

				// The sender address from the presence's "from" attribute is passed along with the
				// stanza.
				xmppRequestHandlersManager.handlePresence(stanza,
						from.getValue());
				
				// When the app is in the background and presence pass-through is on, each presence
				// also submits a client state change for the current account.
				if ( SytetixService.isApplicationBackground() && SytetixService.hasPresencePassThrough()){
					SytetixService.sInstance.submitClientStateChange(false, account, false);
				}
				
			} else if (nodeName.equalsIgnoreCase("message")) {
				// The sender address is lowercased before it reaches the message handler, together
				// with the unit name stored by onUnitAndBuildingSetSuccess.
				String jid = from.getValue();

				xmppRequestHandlersManager.handleMessage(stanza,
						jid.toLowerCase(), loggedInUnitName);
				node = stanza.getDocumentNode().getFirstChild();

				// A "received" first child names the id of an earlier outgoing request, and that
				// request is dropped from the pending queue. A first child with no local name,
				// such as a text node, is skipped.
				if (node != null
						&& "received".equalsIgnoreCase(node.getLocalName())) {
					NamedNodeMap nodeMap = node.getAttributes();

					if (nodeMap != null
							&& nodeMap.getNamedItem("id") != null) {
						id = nodeMap.getNamedItem("id")
								.getTextContent();
						requestQueue.remove(id);
					}
				}
			} else if (nodeName.equalsIgnoreCase("error")) {
				// Stream errors are read child by child. Text children are compared
				// case-insensitively against known reasons, and each reason maps to a disconnect
				// flow.
				Logger.debug(SOURCE, "receive() > stanza: " + stanza.getXml());
				NodeList errorchilds = stanza.getDocumentNode().getChildNodes();
				for (int i = 0; i < errorchilds.getLength(); i++) {
					if (errorchilds.item(i).getLocalName() == null)
						continue;
					if (errorchilds.item(i).getLocalName()
							.equalsIgnoreCase("text")) {
						if (errorchilds.item(i).getTextContent()
								.equalsIgnoreCase("Replaced by new connection")) {
							// A replaced connection is set straight to Logout without a
							// transition, so a following connectionFailed does nothing.
							state.setCurrentState(AccountConnection.State.Logout);
							disconnectListener.onDeviceSwitched();
						} else if (errorchilds.item(i).getTextContent()
								.equalsIgnoreCase("User unit has changed")) {
							disconnectListener.onDisconnected(false, true,
									SytetixEventUIFlow.USER_UNIT_CHANGED);
						} else if (errorchilds.item(i).getTextContent()
								.equalsIgnoreCase("User building has changed")) {
							disconnectListener.onDisconnected(false, true,
									SytetixEventUIFlow.USER_BUILDING_CHANGED);
						} else if (errorchilds.item(i).getTextContent()
								.equalsIgnoreCase("User password has changed")) {
							disconnectListener.onDisconnected(false, true,
									SytetixEventUIFlow.USER_PASSWORD_CHANGED);
						} else if (errorchilds.item(i).getTextContent()
								.equalsIgnoreCase("User sytetix type has changed")) {
							disconnectListener.onDisconnected(false, true,
									SytetixEventUIFlow.USER_SYTETIX_TYPE_CHANGED);
						} else if (errorchilds.item(i).getTextContent()
								.equalsIgnoreCase("User disconnected")) {
							disconnectListener.onDisconnected(true, true,
									SytetixEventUIFlow.USER_DISCONNECTED);
						} else if (errorchilds.item(i).getTextContent()
								.equalsIgnoreCase("Disconnected by Admin")) {
							disconnectListener.onDisconnected(true, true,
									SytetixEventUIFlow.ADMIN_DISCONNECTED_USER);

						} else {
							// Any text that does not match a known reason is treated as a plain
							// disconnection and moves the connection to Reconnect.
							disconnectListener.onDisconnected(true, false,
									SytetixEventUIFlow.USER_DISCONNECTED);
							state.transition(AccountConnection.State.Reconnect);

						}

					} else if (errorchilds.item(i).getLocalName()
							.equalsIgnoreCase("system-shutdown")) {
						disconnectListener.onDisconnected(true, false,
								SytetixEventUIFlow.USER_DISCONNECTED);
					} else if (errorchilds.item(i).getLocalName()
							.equalsIgnoreCase("policy-violation")) {
						disconnectListener.onWrongClient();
					}
				}
			}
		} catch (XmppMalformedException e) {
			Logger.exception(SOURCE, e);
		} catch (Exception e) {
			Logger.exception(SOURCE, e);
			eventManager.postUniqueEvent(new SytetixEventAuthentication(
					SytetixEventUIFlow.USER_DISCONNECTED, 0L));
			disconnectListener.onDisconnected(true, false, SytetixEventUIFlow.USER_DISCONNECTED);
		}
	}

	/**
	 * Called when the connection fails; reacts according to the current
	 * connection state.
	 */
	@Override
	public void connectionFailed(Connection conn, XmppException exception) {

		Logger.error(SOURCE,
				"connectionFailed() > " + exception.getMessage());

		Logger.debug(SOURCE,
				"connectionFailed() > state: " + state.getCurrentState());

		// Failures in Login_Succeded or Connected report a disconnect and move to Reconnect.
		// Failures in Logging_off, Logout, Validating and Reconnect are ignored. Any other state,
		// such as Connecting, ends in Failed and a disconnect through stop.
		switch (state.getCurrentState()) {
		case Logging_off:
			break;
		case Login_Succeded:
			disconnectListener
					.onDisconnected(true, false, SytetixEventUIFlow.USER_DISCONNECTED);
			state.transition(AccountConnection.State.Reconnect);
			break;
		case Logout:
			break;
		case Validating:
			break;
		case Connected:
			disconnectListener
					.onDisconnected(true, false, SytetixEventUIFlow.USER_DISCONNECTED);
			state.transition(AccountConnection.State.Reconnect);
			break;
		case Reconnect:
			break;
		default:
			state.transition(AccountConnection.State.Failed);
			stop();
		}
	}

	@Override
	public void onDeviceRegisteredSuccess(
			RestCommunicationEngine restCommunicationEngine,
			RestCommunicationManager restCommunicationManager,
			UserFlowListener userFlowListener) {
		// The handlers manager receives the REST manager from device registration, for its own
		// use.
		xmppRequestHandlersManager.setRestManager(restCommunicationManager);
	}

	@Override
	public void onLoginSuccess() {
		// A network loss flagged through closeConnectionOnReconnect is acted on here, once the
		// login completes.
		if (closeOnReconnect) {
			Logger.debug(SOURCE, "Delayed closing of XMPP because of network loss");
			closeConnection();
			state.transition(AccountConnection.State.Reconnect);
			closeOnReconnect = false;
		} else {
			isRosterReceived = true;

			state.transition(AccountConnection.State.Login_Succeded);

			isLogged = true;
			preferencesManager.commitBoolean("isLogged",
					isLogged);
			// Adds one to the stored reconnect count for each completed login. For example, a
			// stored 3 becomes 4. clearQueues resets the count to 0.
			preferencesManager.commitInt("reconnects",
					(preferencesManager.getInt("reconnects") + 1));

			Logger.info(
					SOURCE,
					"onLoginSucceded > reconnected: "
							+ preferencesManager
									.getInt("reconnects"));
		}
	}

	@Override
	public void onUnsubscribeSuccess() {
		xmppRequestHandlersManager.clearUnknownVerificationQueues();
	}

	@Override
	public int getListenerType() {
		return 2;
	}

	@Override
	public void onClearQueuesSuccess() {

		clearQueues();
	}

	@Override
	public void onUnitAndBuildingSetSuccess(String unitName, String buildingName) {
		// Only the unit name is kept; it goes with each message to the handlers manager.
		loggedInUnitName = unitName;
	}

	@Override
	public void onClearAllSuccess() {
		clearAll();
	}

	/**
	 * This method processes the login request for XMPP to connect with XMPP
	 * server.
	 */
	public void performXmppLogin(XmppAccount xmppAccount) {
		Logger.trace(SOURCE, ">> performXmmpLogin()");

		// Any earlier connection is closed and pending internal events are dropped before the new
		// account is used.
		isRosterReceived = false;

		stop();

		eventManager.getProxy("INTERNAL").removeAllEvents();

		this.account = xmppAccount;
		xmppRequestHandlersManager.setXmppAccount(xmppAccount);
		Logger.debug(
				SOURCE,
				"performXmmpLogin() > state: " + state.getCurrentState()

				+ " Wifi: " + isWifiConnected() + " logged: "
						+ preferencesManager.getBoolean("isLogged"));

		// The account is set between Start and Connecting, so it is already in place when the
		// connecting state is entered.
		state.transition(AccountConnection.State.Start);
		state.setAccount(xmppAccount);
		state.transition(AccountConnection.State.Connecting);

		Logger.trace(SOURCE, "<< performXmmpLogin()");
	}

	public boolean isLogged() {
		return isLogged;
	}

	/**
	 * This method sets the Class variable isLogged.
	 * 
	 * @param isLogged
	 */
	public void setLogged(boolean isLogged) {
		this.isLogged = isLogged;
		preferencesManager.commitBoolean("isLogged", isLogged);
		// Moving to Logging_off makes connectionFailed ignore the failures that follow while
		// logging off.
		if (!isLogged) {
			state.setCurrentState(AccountConnection.State.Logging_off);
		}
	}

	/**
	 * This method sets the XMPPRequestResolver to account state specified as
	 * parameter of type string.
	 * 
	 * @param stateString
	 */
	public void setAccountState(String stateString) {

		// Enum valueOf throws IllegalArgumentException for a name that is not a State constant,
		// and NullPointerException for null.
		state.setCurrentState(AccountConnection.State.valueOf(stateString));
	}

	/**
	 * This method returns if the Wifi is connected.
	 * 
	 * @return boolean
	 */
	private boolean isWifiConnected() {
		// Used only to fill the debug log in performXmppLogin.
		ConnectivityManager conManager = (ConnectivityManager) SytetixService
				.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mWifi = conManager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return mWifi.isConnected();
	}

	/**
	 * This method performs a disconnect on the XMPP connection.
	 */
	synchronized public void stop() {
		Logger.trace(SOURCE, ">> stop()");

		// Synchronized on the resolver, so overlapping stop calls run one at a time.
		state.disconnect();

		Logger.trace(SOURCE, "<< stop()");
	}

	/**
	 * This method clears various session specific queues that are not required
	 * once the user logs out of the MDC application.
	 */
	private void clearQueues() {
		Logger.trace(SOURCE, ">> clearQueues()");
		// Ends the session: it stops the encryption manager, empties the pending requests and
		// presence queues, resets the stored reconnect and user-disconnect counters and the
		// font-size value, and stops the SIP manager last.
		SytetixService.sInstance.stopEncryptionManager();
		requestQueue.clear();

		xmppRequestHandlersManager.clearPresenceQueues();

		preferencesManager.commitInt("reconnects", 0);
		preferencesManager.commitInt("userDisconnect", 0);
		preferencesManager.commitString("font-size", "");

		Logger.trace(SOURCE, "<< clearQueues()");
		SytetixService.sInstance.stopSipManager();

	}

	/**
	 * This method clears Xmpp Queues.
	 */
	public void clearXmppAndRestQueues() {

		// Clears the same two queues as clearAll, but callers outside the class can use it.
		requestQueue.clear();

		xmppRequestHandlersManager.clearPresenceQueues();

		Logger.trace(SOURCE, "<< clearXmppAndRestQueues()");

	}

	/**
	 * This method clears various queues that are not required once the user logs
	 * out of the MDC application.
	 */
	private void clearAll() {
		Logger.trace(SOURCE, ">> clearAll()");

		// Unlike clearQueues, no stored preferences are reset and no managers are stopped.
		requestQueue.clear();
		xmppRequestHandlersManager.clearPresenceQueues();

		Logger.trace(SOURCE, "<< clearAll()");
	}

	/**
	 * This method clears the request queue in XMPPRequestResolver object.
	 */
	public void clearRequests() {
		// Empties only the pending requests; the presence queues in the handlers manager are left
		// as they are.
		requestQueue.clear();
	}

	/**
	 * This method returns the current XMPP connection state.
	 * 
	 * @return the current connection state
	 */
	public AccountConnection.State getConnectionState() {
		return state.getCurrentState();
	}

	/**
	 * This method does the cleanup on the XMPP connection.
	 */
	public void cancelConnectionPrecess() {
		// Disconnects and then forces Failed without a transition. The stored logged flag is set
		// to false, but the isLogged field keeps its value.
		state.disconnect();
		state.setCurrentState(AccountConnection.State.Failed);
		preferencesManager.commitBoolean("isLogged", false);
	}

	/**
	 * This method sets the Xmpp Login event to the corresponding listener.
	 */
	public void setLoginEvent() {

		// Posts LOGIN_NOT_STARTED as a unique authentication event.
		eventManager.postUniqueEvent(new SytetixEventAuthentication(
				SytetixEventAuthentication.LOGIN_NOT_STARTED, 0L));
	}

	public boolean isXmppSecure() {
		return xmppSecure;
	}

	public void setXmppSecure(boolean xmppSecure) {
		this.xmppSecure = xmppSecure;
	}

	public boolean isRosterReceived() {
		return isRosterReceived;
	}

	public void closeConnection() {
		Logger.debug(SOURCE, "Close connection");
		// After the disconnect, the connection state is reset, unlike stop, which only
		// disconnects.
		state.disconnect();
		state.reset();
		
	}
	
	/**
	 * Synchronized with isCloseOnReconnect, so the flag is read and written under the same lock.
	 */
	synchronized public void closeConnectionOnReconnect(boolean close) {
		closeOnReconnect = close;
	}
	
	synchronized public boolean isCloseOnReconnect() {
		return closeOnReconnect;
	}

}
