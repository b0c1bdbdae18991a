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

/**
 * Static factory for the service's XMPP and REST requests. Every method except the favorites one
 * returns a newly constructed request object and keeps no state of its own.
 */
@SuppressWarnings( {"UnusedDeclaration", "PMD.ExcessiveImports"})
public class RequestFactory {

    private RequestFactory(){
        /*
         * Factory class shouldn't be instantiatable.
         */
    }

    public static Request getLoginRequest(final XmppAccount account){
        return new LoginRequest(account);
    }

    // RosterRequest reads the account's full JID when it is constructed, so the connection must
    // already have an account.
    public static Request getRosterRequest(final AccountConnection state,
            final RosterReceivedListener listener){
        return new RosterRequest(state, listener);
    }

    public static Request getDeviceMapRequest(DeviceMapRequest.DeviceMapListener listener,
            AccountConnection state, String uid,String deviceId, ServicePreferencesManager servicePreferencesManager){
        return new DeviceMapRequest(listener, state, uid, deviceId, servicePreferencesManager);
    }

    public static Request getLogoutRequest(XmppAccount account,
            LogoutListener listener){
        return new LogoutRequest(account, listener);
    }

    public static Request getPresenceRequest(String availability, int userStatus, XmppAccount account){
        return new PresenceRequest(availability, userStatus, account);
    }

    public static Request getDiscoveryResponseRequest(String accountName, String domain, String entityName, XmppAccount account, String appVersion){
        return new DiscoveryResponseRequest(accountName, domain, entityName, account, appVersion);
    }

    public static Request getMessageRequest(String body, String subject, String user, String mesageType, int messageTackerId, boolean deliveryReceipt){
        return new MessageRequest(body, subject, user, mesageType, messageTackerId, deliveryReceipt);
    }

    public static Request getCheckSidRequest(boolean secureConnection, String userName){
        return new CheckSIDRequest(secureConnection,userName);
    }

    // This only builds the client-state request for the given foreground flag; the name says
    // "set", but it returns a request like the other factory methods.
    public static Request setClientState(XmppAccount account, boolean isForeground){
        return new ClientStateRequest(account, isForeground);
    }

    public static Request getTimeRequest(AccountConnection accountConnection){
        return new ServerTimeRequest(accountConnection);
    }

    public static Request getFeedbackRequest(String feedback, boolean encrypted, boolean isUseP2aDomain){
        return new SendFeedbackRequest(feedback, encrypted, isUseP2aDomain);
    }

    public static Request getHierarchyRequest(String hierachyUrl, RestStateListener listener){
        return new SytetixHierarchyRequest(hierachyUrl, listener);
    }

    public static Request getUserDetailRequest(String url, RestStateListener restStateListener,
            final String userJabberId, final String serverUser, final String region, final boolean useXmlParser){
        return new SytetixUserDetailRequest(url,restStateListener,userJabberId,serverUser,region,useXmlParser);
    }

    public static Request getBuildingsRequest(String buildingsUrl, RestStateListener restStateListener){
        return new SytetixBuildingsRequest(buildingsUrl, restStateListener);
    }

    public static Request getUnitsRequest(String baseurl, RestStateListener restStateListener, String userToken, String userType){
        return new SytetixUnitsRequest(baseurl, restStateListener, userToken, userType);
    }

    // The entity name, response text and presence handler are passed to DiscoveryRequest in the
    // same order they are received here.
    public static Request getDiscoveryRequest(String entityName, String response, PresenceHandler xmppManager){
        return new DiscoveryRequest(entityName, response, xmppManager);
    }

    // The entity name becomes ServerFeatureRequest's "to" argument. That constructor passes it on
    // as the second argument of DiscoveryRequest, with an empty first argument and no presence
    // handler.
    public static Request getServerFeatureRequest(String entityName, ServerFeaturesListener receiveServerFeatures){
        return new ServerFeatureRequest(entityName,receiveServerFeatures);
    }

    // SytetixSubscribe takes "include" before "user" and "from", so the arguments are reordered
    // here. Keep both signatures in step when changing either one.
    public static Request subscribe(String baseUrl, String user, String from, boolean include, SytetixSubscribe.SubscribeListener subscribeListener){
        return new SytetixSubscribe(baseUrl, include, user, from, subscribeListener);
    }

    public static Request getQuickMessagesRequest(String quickMessagesUrl, RestStateListener restStateListener, boolean userStatus, List<String>userJabberIds, QuickMessageListener messageListener){
        return new SytetixQuickMessageRequest(quickMessagesUrl, restStateListener, userStatus, userJabberIds, messageListener);
    }

    public static Request unsubscribeAll(String baseUrl){
        return new SytetixUnsubscribeAll(baseUrl);
    }

    public static Request getFavoritesQuickContactsRequest(HttpAccount httpAccount, XmppAccount xmppAccount, boolean getUsers, List<String> messageList, boolean subscribeLoop, PrivateDataListener privateDataListener, boolean useXmpp){
        // The P2A flag is read from the running service instance at call time, so
        // SytetixService.sInstance must be set before this is called.
        return SytetixFavoriteFactoryRequest.createFavoriteRequest(SytetixService.sInstance.isP2aServer(), httpAccount, xmppAccount, getUsers, messageList, subscribeLoop, privateDataListener, useXmpp);
    }

    public static Request filterRequest(String baseUrl, RestStateListener restStateListener){
        return new SytetixFilterRequest(baseUrl, restStateListener);
    }

    public static Request searchUsers(String httpUrl, RestStateListener restStateListener, boolean useXml, String filterValue){
        return new SytetixSearchRequest(httpUrl, restStateListener, useXml, filterValue);
    }

    public static Request getOnCallRequest(String baseUrl, RestStateListener restStateListener, int requestCounter, String httpAuthHeader, boolean subscribeLoop){
        return new SytetixOnCallRequest(baseUrl, restStateListener, requestCounter, httpAuthHeader, subscribeLoop);
    }

    public static Request getKeepAliveRequest(String presenceType, boolean availability, KeepAliveListener keepAliveListener){
        return new KeepAliveRequest(presenceType, availability, keepAliveListener);
    }

    public static Request getPingRequest(String sendingTime, XmppDisconnectListener disconnectListener){
        return new PingRequest(sendingTime, disconnectListener);
    }

    // The constructor stores xmppDomain as the stanza's "from" and sourceURI as "to". It prefixes
    // "to" with "wctpgw.", so callers pass the bare domain here.
    public static Request getUpdateGCMREgistrationRequest(String xmppDomain, String deviceId, String gcmId, String sourceURI, UpdateGCMRegistrationRequest.UpdateGCMRegistrationListener registrationListener){
        return new UpdateGCMRegistrationRequest(xmppDomain, deviceId, gcmId, sourceURI, registrationListener);
    }

}
