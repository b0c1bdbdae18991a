/*
 * Static factory that builds every outgoing request the service sends, behind the single Request
 * return type, so callers never name the concrete classes. The products come from three families:
 * XMPP stanzas in this package, HTTP requests such as CheckSIDRequest, KeepAliveRequest and
 * SendFeedbackRequest, and REST requests named Sytetix*. Most methods pass their arguments
 * straight to one constructor and return a new object on each call, so no state is kept or shared
 * between requests. The exceptions are subscribe, which reorders its arguments, and
 * getFavoritesQuickContactsRequest, which hands the choice of class to another factory.
 */
package com.sytetix.service.communication.xmpp.request;

import com.googlecode.tellenix.XmppAccount;
import com.googlecode.tellenix.connection.AccountConnection;
import com.sytetix.service.ServicePreferencesManager;
import com.sytetix.service.SytetixService;
import com.sytetix.service.communication.framework.Request;
import com.sytetix.service.communication.framework.http.HttpAccount;
import com.sytetix.service.communication.framework.http.requests.CheckSIDRequest;
import com.sytetix.service.communication.framework.http.requests.KeepAliveRequest;
import com.sytetix.service.communication.framework.http.requests.SendFeedbackRequest;
import com.sytetix.service.communication.framework.rest.listeners.KeepAliveListener;
import com.sytetix.service.communication.framework.rest.listeners.LogoutListener;
import com.sytetix.service.communication.framework.rest.listeners.PrivateDataListener;
import com.sytetix.service.communication.framework.rest.listeners.QuickMessageListener;
import com.sytetix.service.communication.framework.rest.listeners.RosterReceivedListener;
import com.sytetix.service.communication.framework.rest.manager.RestStateListener;
import com.sytetix.service.communication.framework.rest.requests.SytetixBuildingsRequest;
import com.sytetix.service.communication.framework.rest.requests.SytetixFavoriteFactoryRequest;
import com.sytetix.service.communication.framework.rest.requests.SytetixFilterRequest;
import com.sytetix.service.communication.framework.rest.requests.SytetixHierarchyRequest;
import com.sytetix.service.communication.framework.rest.requests.SytetixOnCallRequest;
import com.sytetix.service.communication.framework.rest.requests.SytetixQuickMessageRequest;
import com.sytetix.service.communication.framework.rest.requests.SytetixSearchRequest;
import com.sytetix.service.communication.framework.rest.requests.SytetixUnitsRequest;
import com.sytetix.service.communication.framework.rest.requests.SytetixUserDetailRequest;
import com.sytetix.service.communication.xmpp.handlers.PresenceHandler;
import com.sytetix.service.communication.xmpp.listeners.XmppDisconnectListener;

import java.util.List;

@SuppressWarnings( {"UnusedDeclaration", "PMD.ExcessiveImports"})
public class RequestFactory {

    // Private so the class is used only through its static methods; nothing here needs an
    // instance.
    private RequestFactory(){
        /*
         * Factory class shouldn't be instantiatable.
         */
    }

    // Wraps the account in a LoginRequest; the caller decides when the request is sent.
    public static Request getLoginRequest(final XmppAccount account){
        return new LoginRequest(account);
    }

    // RosterRequest reads the account's full JID from the connection inside its constructor, so
    // the connection must already hold an account when this is called.
    public static Request getRosterRequest(final AccountConnection state,
            final RosterReceivedListener listener){
        return new RosterRequest(state, listener);
    }

    // Unlike most methods here, the listener comes first; the argument order matches the
    // DeviceMapRequest constructor exactly.
    public static Request getDeviceMapRequest(DeviceMapRequest.DeviceMapListener listener,
            AccountConnection state, String registerId,String appBundleId, ServicePreferencesManager servicePreferencesManager){
        return new DeviceMapRequest(listener, state, registerId, appBundleId, servicePreferencesManager);
    }

    public static Request getLogoutRequest(XmppAccount account,
            LogoutListener listener){
        return new LogoutRequest(account, listener);
    }

    // The presence value is an int code passed through unchanged, together with its status text.
    public static Request getPresenceRequest(String statusText, int presence, XmppAccount account){
        return new PresenceRequest(statusText, presence, account);
    }

    // Builds the reply to a discovery query; from, to and id are given separately so the reply can
    // mirror the incoming query.
    public static Request getDiscoveryResponseRequest(String from, String to, String id, XmppAccount account, String appVersion){
        return new DiscoveryResponseRequest(from, to, id, account, appVersion);
    }

    // kind and isGroup are passed through as given; this method does not check them.
    public static Request getMessageRequest(String body, String metadata, String to, String messageId, int kind, boolean isGroup){
        return new MessageRequest(body, metadata, to, messageId, kind, isGroup);
    }

    // HTTP request, not XMPP; secureConnection is passed on with the user name.
    public static Request getCheckSidRequest(boolean secureConnection, String userName){
        return new CheckSIDRequest(secureConnection,userName);
    }

    public static Request getClientStateRequest(XmppAccount account, boolean isForeground){
        return new ClientStateRequest(account, isForeground);
    }

    // ServerTimeRequest reads the domain from the connection's account only when prepareRequest
    // runs, not here.
    public static Request getTimeRequest(AccountConnection accountConnection){
        return new ServerTimeRequest(accountConnection);
    }

    // Both flags are passed through to the HTTP feedback request.
    public static Request getFeedbackRequest(String feedback, boolean encrypted, boolean isUseP2aDomain){
        return new SendFeedbackRequest(feedback, encrypted, isUseP2aDomain);
    }

    public static Request getHierarchyRequest(String hierachyUrl, RestStateListener listener){
        return new SytetixHierarchyRequest(hierachyUrl, listener);
    }

    // The cached ETag, building, unit and inUnit flag are forwarded in the same order to
    // SytetixUserDetailRequest.
    public static Request getUserDetailRequest(String url, RestStateListener restStateListener,
            final String etagFromCache, final String building, final String unit, final boolean inUnit){
        return new SytetixUserDetailRequest(url,restStateListener,etagFromCache,building,unit,inUnit);
    }

    public static Request getBuildingsRequest(String buildingsUrl, RestStateListener restStateListener){
        return new SytetixBuildingsRequest(buildingsUrl, restStateListener);
    }

    // The ETag and building name go to the units request with the base URL.
    public static Request getUnitsRequest(String baseurl, RestStateListener restStateListener, String eTag, String buildingName){
        return new SytetixUnitsRequest(baseurl, restStateListener, eTag, buildingName);
    }

    // The verification string, jid and presence handler are passed to DiscoveryRequest in the
    // same order they are received here.
    public static Request getDiscoveryRequest(String verificationString, String jid, PresenceHandler handler){
        return new DiscoveryRequest(verificationString, jid, handler);
    }

    // ServerFeatureRequest sends entityName as the jid of a DiscoveryRequest with an empty
    // verification string and no presence handler, and reports the result through the listener.
    public static Request getServerFeatureRequest(String entityName, ServerFeaturesListener receiveServerFeatures){
        return new ServerFeatureRequest(entityName,receiveServerFeatures);
    }

    // SytetixSubscribe takes "subscribe" before "name" and "subscriptionType", so the arguments
    // are reordered here. Keep both signatures in step when changing either one.
    public static Request subscribe(String baseUrl, String name, String subscriptionType, boolean subscribe, SytetixSubscribe.SubscribeListener subscribeListener){
        return new SytetixSubscribe(baseUrl, subscribe, name, subscriptionType, subscribeListener);
    }

    // One request covers both directions: sendQuickMessage with its messages list selects sending,
    // and the listener receives the result.
    public static Request getQuickMessagesRequest(String quickMessagesUrl, RestStateListener restStateListener, boolean sendQuickMessage, List<String>messages, QuickMessageListener messageListener){
        return new SytetixQuickMessageRequest(quickMessagesUrl, restStateListener, sendQuickMessage, messages, messageListener);
    }

    // Takes only the base URL, so it has no listener to report back to.
    public static Request unsubscribeAll(String baseUrl){
        return new SytetixUnsubscribeAll(baseUrl);
    }

    // The only method that calls another factory instead of a constructor; createFavoriteRequest
    // picks the class from the P2A flag and the other arguments.
    public static Request getFavoritesQuickContactsRequest(HttpAccount httpAccount, XmppAccount xmppAccount, boolean sendFavorites, List<String> favorites, boolean ignoreFavorites, PrivateDataListener privateDataListener, boolean secure){
        // The P2A flag is read from the running service instance at call time, so
        // SytetixService.sInstance must be set before this is called.
        return SytetixFavoriteFactoryRequest.createFavoriteRequest(SytetixService.sInstance.isP2aServer(), httpAccount, xmppAccount, sendFavorites, favorites, ignoreFavorites, privateDataListener, secure);
    }

    public static Request filterRequest(String baseUrl, RestStateListener restStateListener){
        return new SytetixFilterRequest(baseUrl, restStateListener);
    }

    // The filter URL is the endpoint, and the search string with the subscribe flag are passed
    // through.
    public static Request searchUsers(String filterUrl, RestStateListener restStateListener, boolean subscribe, String searchString){
        return new SytetixSearchRequest(filterUrl, restStateListener, subscribe, searchString);
    }

    // requestType is an int code forwarded as is, along with the user's Jabber ID and the on-call
    // status.
    public static Request getOnCallRequest(String baseUrl, RestStateListener restStateListener, int requestType, String userJabberId, boolean onCallStatus){
        return new SytetixOnCallRequest(baseUrl, restStateListener, requestType, userJabberId, onCallStatus);
    }

    // HTTP keep-alive built from the device id; the secure flag selects the connection type.
    public static Request getKeepAliveRequest(String deviceId, boolean isSecure, KeepAliveListener keepAliveListener){
        return new KeepAliveRequest(deviceId, isSecure, keepAliveListener);
    }

    // The disconnect listener is handed to the ping so the ping can report a lost connection.
    public static Request getPingRequest(String id, XmppDisconnectListener disconnectListener){
        return new PingRequest(id, disconnectListener);
    }

    // The constructor stores from as the stanza's "from" and to as "to". It prefixes
    // "to" with "wctpgw.", so callers pass the bare domain here.
    public static Request getUpdateGCMRegistrationRequest(String from, String deviceId, String registrationId, String to, UpdateGCMRegistrationRequest.UpdateGCMRegistrationListener registrationListener){
        return new UpdateGCMRegistrationRequest(from, deviceId, registrationId, to, registrationListener);
    }

}
