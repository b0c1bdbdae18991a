/*
 * Turns each REST operation into a request object from RequestFactory and submits it to the
 * RequestManager, without waiting for or returning a result. The stored RestStateListener goes
 * into every request except subscriptions, which carry only the caller's SubscribeListener.
 * Because the listener is read when a request is built, it must be set before the calls that
 * should report to it.
 */
package com.sytetix.service.communication.framework.rest.api;

import com.sytetix.service.communication.framework.RequestManager;
import com.sytetix.service.communication.framework.rest.listeners.QuickMessageListener;
import com.sytetix.service.communication.framework.rest.manager.RestStateListener;
import com.sytetix.service.communication.framework.util.ServiceRegistry;
import com.sytetix.service.communication.xmpp.request.RequestFactory;
import com.sytetix.service.communication.xmpp.request.SytetixSubscribe;

import java.util.List;

public class RestCommunicationApi {

    private RestStateListener stateListener;
    /**
     * Looked up once when the object is built, so the RequestManager must already be registered in
     * ServiceRegistry before construction.
     */
    private RequestManager requestManager = ServiceRegistry.getService(RequestManager.class);

    /**
     * Requests built before a later call keep the listener they were given, since the field is
     * read only while a request is built.
     */
    public void setStateListener(RestStateListener stateListener)
    {
	this.stateListener = stateListener;
    }

    public void retrieveHierarchy(String hierarchyUrl)
    {
	requestManager.submitRequest(RequestFactory.getHierarchyRequest(hierarchyUrl, stateListener));
    }

    public void retrieveUserDetail(String userDetailUrl, String eTag, String building, String unit)
    {
	// Same factory call as retrieveUsersForUnit, with the final flag false instead of true.
	requestManager.submitRequest(RequestFactory.getUserDetailRequest(userDetailUrl, stateListener, eTag, building, unit, false));
    }
    
    public void retrieveBuildings(String buildingUrl)
    {
	requestManager.submitRequest(RequestFactory.getBuildingsRequest(buildingUrl, stateListener));
    }

    public void retrieveUnitsForBuilding(String unitUrl, String eTag, String buildingName)
    {
	requestManager.submitRequest(RequestFactory.getUnitsRequest(unitUrl, stateListener, eTag, buildingName));
    }

    public void retrieveUsersForUnit(String unitUrl, String eTag, String building, String unit)
    {
	// Reuses the user-detail request with the final flag true, so the unit's users come back
	// through the same request type.
	requestManager.submitRequest(RequestFactory.getUserDetailRequest(unitUrl, stateListener, eTag, building, unit, true));
    }

    public void subscribe(String domain, String name, String type, boolean subscribe, SytetixSubscribe.SubscribeListener listener)
    {
	// Takes no state listener; only the caller's SubscribeListener is handed to the request.
	requestManager.submitRequest(RequestFactory.subscribe(domain, name, type, subscribe, listener));
    }

    public void getQuickMessages(String quickMessagesUrl, boolean sendQuickMessage, List<String> quickMessages, QuickMessageListener listener)
    {
	// One request serves both fetching and sending, chosen by sendQuickMessage; both the state
	// listener and the QuickMessageListener are passed.
	requestManager.submitRequest(RequestFactory.getQuickMessagesRequest(quickMessagesUrl, stateListener, sendQuickMessage, quickMessages, listener));
    }

    public void filterRequest(String uri)
    {
	requestManager.submitRequest(RequestFactory.filterRequest(uri, stateListener));
    }
    
    public void searchUsers(String uri, boolean subscribe, String search)
    {
	requestManager.submitRequest(RequestFactory.searchUsers(uri, stateListener, subscribe, search));
    }
    
    public void getOnCallRequest(String baseUrl, int requestType, String userJabberId, boolean onCallStatus)
    {
        // Only the base URL is given; requestType, jid and status go to the factory unchanged.
        requestManager.submitRequest(RequestFactory.getOnCallRequest(baseUrl, stateListener, requestType, userJabberId, onCallStatus));
    }
}
