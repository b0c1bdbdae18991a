/*
 * Abstract callbacks for REST results: hierarchy locator, user details, building and unit
 * locators, unit users and on-call user jids, plus LoginStateListener's notify flag and timeout.
 * Subclasses may hold a RestCommunicationManager for follow-up requests.
 */
package com.sytetix.service.communication.framework.rest.manager;

import com.sytetix.library.beans.SytetixUser;
import com.sytetix.service.communication.framework.rest.listeners.LoginStateListener;

import java.util.Hashtable;
import java.util.List;

public abstract class RestStateListener extends LoginStateListener {

    /**
     * Stays null with the no-argument constructor, so subclasses that issue follow-up requests
     * need the other constructor.
     */
    protected RestCommunicationManager communicationManager;
    

    protected RestStateListener(RestCommunicationManager communicationManager)
    {
	this.communicationManager = communicationManager;
    }

    public RestStateListener()
    {
    }

    public abstract void onHierarchyReceived(Hashtable<String, String> uriLocator);
    public abstract void onUserDetailReceived(List<SytetixUser> sytetixUser,
	    String eTag, boolean inUnit, int httpResponseCode, String unitUrl);
    public abstract void onBuildingsReceived(
	    Hashtable<String, String> buildingsUriLocator);
    public abstract void onUsersFromUnitReceived();
    public abstract void onUnitsFromBuildingReceived(
	    Hashtable<String, String> unitsUriLocator, String buildingName,
	    String eTag, int responseCode);
    
    public abstract void onCallUsersReceived(List<String> usersjabberIds); 
}
