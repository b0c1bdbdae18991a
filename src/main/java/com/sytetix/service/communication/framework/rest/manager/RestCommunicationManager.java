/*
 * Builds REST URLs for building, unit and user data and hands them to its RestCommunicationApi,
 * whose results go to the RestStateListener set here. The server base URLs live in static fields
 * that the constructor, setData and setHttpRequests each overwrite, so every instance uses the
 * latest call. Relative user and building paths come from the locator table given to
 * setUriLocator, while unit URIs and eTags come from the local building/unit database.
 * Subscription state, meaning the last subscribed unit, the logged unit and the units of
 * subscribed users, decides which units dynamicUpdateForUnitAndBuilding reloads.
 */
package com.sytetix.service.communication.framework.rest.manager;

import android.content.Intent;
import android.database.Cursor;

import com.sytetix.library.beans.SytetixUnitBuilding;
import com.sytetix.library.beans.SytetixUser;
import com.sytetix.library.events.SytetixEventAuthentication;
import com.sytetix.library.logging.Logger;
import com.sytetix.service.SytetixService;
import com.sytetix.service.communication.framework.rest.api.RestCommunicationApi;
import com.sytetix.service.communication.framework.rest.listeners.QuickMessageListener;
import com.sytetix.service.communication.framework.rest.listeners.RosterReceivedListener;
import com.sytetix.service.communication.framework.util.HttpHelper;
import com.sytetix.service.communication.xmpp.request.SytetixSubscribe;
import com.sytetix.service.newpersistence.DbUtilHelper;
import com.sytetix.service.newpersistence.SytetixBuildingUnitDb;
import com.sytetix.service.newpersistence.SytetixUsersDb;
import com.sytetix.service.notificationsevents.SytetixEventManager;
import com.sytetix.service.utils.DBUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Interface between the service and the REST API.
 * Builds the request URLs and hands the requests to the API;
 * the results are delivered to the RestStateListener that was set.
 */
public class RestCommunicationManager {

    private static final String SOURCE = RestCommunicationManager.class.getSimpleName();

    private static final String BUILDING_URI = "Building";
    private static final String USER_URI = "User";

    /**
     * Static and rewritten with the base URL; filter or search text is appended right after the
     * trailing equals sign.
     */
    private static String BASE_FILTER_URL = "";
    private static String BASE_SEARCH_URL = "";

    private static final String BASE_URL = "/rest/1.0";
    /**
     * Scheme, host, port and the /rest/1.0 prefix that starts every URL here; null until the
     * constructor or a setter runs.
     */
    private static String HTTP_SERVER_API_URL;
    
    private String domain;
    
    private String user;

    /**
     * Relative paths keyed by "User" and "Building"; a missing key is concatenated into the URL as
     * the text null.
     */
    private Hashtable<String, String> uriLocator;
    private Hashtable<String, String> etagUnit;
    private Hashtable<String, String> etagBuilding;
    
    /**
     * Units of users subscribed through subscribeToUser, one entry per subscription, so duplicates
     * are kept.
     */
    private ArrayList<String> unitSubscriptionList;

    private RestCommunicationApi communicationApi;

    /**
     * Builds the https base from host and port directly, while setData goes through HttpHelper;
     * the instance starts with empty tables and no state listener.
     */
    public RestCommunicationManager(String httpDomainName, String domain, String httpPort, String jid){
	HTTP_SERVER_API_URL = "https://" + httpDomainName + ":" + httpPort + BASE_URL;
	this.uriLocator = new Hashtable<>();

	BASE_FILTER_URL = HTTP_SERVER_API_URL + "/user/all/?filter=";
	BASE_SEARCH_URL = HTTP_SERVER_API_URL + "/user/all/?search=";
	
	this.etagUnit = new Hashtable<>();
	this.etagBuilding = new Hashtable<>();
	this.unitSubscriptionList = new ArrayList<>();
	this.domain = domain;
	this.user = jid;
	this.communicationApi = new RestCommunicationApi();
    }
    
    /**
     * Rebinds domain and jid and recomputes the shared URLs; locator, eTag tables and
     * subscriptions stay as they are.
     */
    public void setData(String httpDomain, String domain, String httpPort, String jid)
    {
	this.domain = domain;
	this.user = jid;
	String baseUrl = HttpHelper.createtHttpBase(true, httpDomain, httpPort);
	HTTP_SERVER_API_URL = baseUrl + BASE_URL;

	BASE_FILTER_URL = HTTP_SERVER_API_URL + "/user/all/?filter=";
	BASE_SEARCH_URL = HTTP_SERVER_API_URL + "/user/all/?search=";
    }
    
    /**
     * Leaves domain and jid untouched, and changes the URLs for every existing instance because
     * the fields are static.
     */
    public static void setHttpRequests(String httpDomain, String httpPort)
    {
	String baseUrl = HttpHelper.createtHttpBase(false, httpDomain, httpPort);
	HTTP_SERVER_API_URL = baseUrl + BASE_URL;
	
	BASE_FILTER_URL = HTTP_SERVER_API_URL + "/user/all/?filter=";
	BASE_SEARCH_URL = HTTP_SERVER_API_URL + "/user/all/?search=";
    }

    public static String getHttpServerUrl()
    {
	return HTTP_SERVER_API_URL;
    }

    private static final String HIERARCHY_URL = "/user/hierarchy/";

    public void setStateListener(RestStateListener listener)
    {
    	communicationApi.setStateListener(listener);
    }

    /**
     * Needs only the base URL, not the locator, so it can run before setUriLocator; the
     * fetching-hierarchy event is posted before submitting.
     */
    public void retrieveHierarchy()
    {
	String hierarchyURL = HTTP_SERVER_API_URL + HIERARCHY_URL;
	SytetixEventManager.getInstance().postUniqueEvent(new SytetixEventAuthentication(SytetixEventAuthentication.LOGIN_FETCHING_HIERARCHY, 0L));
	communicationApi.retrieveHierarchy(hierarchyURL);
    }

    public void retrieveUserDetail(String username)
    {
	// Needs a "User" path in uriLocator; the username is appended unencoded, and eTag, building
	// and unit are sent as empty strings.
	String userUrl = uriLocator.get(USER_URI);
	communicationApi.retrieveUserDetail(HTTP_SERVER_API_URL + userUrl + username, "", "", "");
    }
    
    public void retrieveUserDetail(String username, RosterReceivedListener detailRecevedListener)
    {
	String userUrl = uriLocator.get(USER_URI);
	communicationApi.retrieveUserDetail(HTTP_SERVER_API_URL + userUrl + username, "", "", "");
    }

    public void retrieveBuildings()
    {	
	// Needs a "Building" path in uriLocator, like retrieveUserDetail needs "User".
	communicationApi.retrieveBuildings(HTTP_SERVER_API_URL + uriLocator.get(BUILDING_URI));
    }

    /**
     * Requests users only for a unit stored locally, using its stored URI plus ?expand and its
     * stored eTag; e.g. URI /unit/7 gives base + /unit/7?expand.
     */
    public void retrieveUsersFromUnit(String unitName, String buildingName)
    {  
	SytetixBuildingUnitDb dbBuildingUnits = null;
	Cursor unitCursor = null;
	try
	{
	    dbBuildingUnits = SytetixBuildingUnitDb.getInstance(SytetixService.getContext()).open();
	    unitCursor = dbBuildingUnits.getUnit(unitName, buildingName);
	    SytetixUnitBuilding unitElement = null;
	    // Only the first matching row is read; a null or empty cursor leaves unitElement null and
	    // the method returns below.
	    if(unitCursor != null && unitCursor.getCount() > 0)
	    {
		unitCursor.moveToFirst();
		unitElement = DBUtils.readBuildingUnit(unitCursor);
	    }		    
	    if(unitElement == null)
	    {
		Logger.debug(SOURCE, "retrieveUsersFromUnit() RETURN unitName = null" + unitName + " " + buildingName);
		return;
	    }
	    if(unitElement.getUri() == null)
	    {
		Logger.debug(SOURCE, "retrieveUsersFromUnit() RETURN unitElement.getUri() = null");
		return;
	    }

	    communicationApi.retrieveUsersForUnit(HTTP_SERVER_API_URL + unitElement.getUri() + "?expand", unitElement.getEtag(), buildingName, unitName);
	}
	
	finally
	{
	    // Also runs on both early returns, so cursor and database are released on every path.
	    DbUtilHelper.closeCursor(unitCursor);
	    DbUtilHelper.closeDb(dbBuildingUnits);
	}
    }
    
    /**
     * A stored row wins; the caller's unitUri, with an empty eTag, is used only when no row
     * exists.
     */
    public void retrieveUsersFromUnit(String unitName, String buildingName, String unitUri)
    {
	
	SytetixBuildingUnitDb dbBuildingUnits = null;
	Cursor unitCursor = null;
	try
	{
	    dbBuildingUnits = SytetixBuildingUnitDb.getInstance(SytetixService.getContext()).open();
	    unitCursor = dbBuildingUnits.getUnit(unitName, buildingName);
	    SytetixUnitBuilding unitElement = null;
	    if(unitCursor != null && unitCursor.getCount() > 0)
	    {
		unitCursor.moveToFirst();
		unitElement = DBUtils.readBuildingUnit(unitCursor);
	    }		    
	    if(unitElement == null)
	    {
		communicationApi.retrieveUsersForUnit(HTTP_SERVER_API_URL + unitUri + "?expand", "", buildingName, unitName);
		return;
	    }
		
	    communicationApi.retrieveUsersForUnit(HTTP_SERVER_API_URL + unitElement.getUri() + "?expand", unitElement.getEtag(), buildingName, unitName);
	}
	finally
	{
	    DbUtilHelper.closeCursor(unitCursor);
	    DbUtilHelper.closeDb(dbBuildingUnits);
	}
    }


    /**
     * Precondition: the building has a stored row, as in both calls from
     * dynamicUpdateForUnitAndBuilding, since its URI and eTag are read unchecked.
     */
    public void retrieveUnitsFromBuilding(String buildingName)
    {
	SytetixBuildingUnitDb dbBuildingUnits = null;
	Cursor unitCursor = null;
	try
	{
	    dbBuildingUnits = SytetixBuildingUnitDb.getInstance(SytetixService.getContext()).open();
	    unitCursor = dbBuildingUnits.getBuilding(buildingName);
	    SytetixUnitBuilding buildingElement = null;
	    if(unitCursor != null && unitCursor.getCount() > 0)
	    {
		unitCursor.moveToFirst();
		buildingElement = DBUtils.readBuildingUnit(unitCursor);
	    }
	    communicationApi.retrieveUnitsForBuilding(HTTP_SERVER_API_URL + buildingElement.getUri(), buildingElement.getEtag(), buildingName);
	}
	finally
	{
	    DbUtilHelper.closeCursor(unitCursor);
	    DbUtilHelper.closeDb(dbBuildingUnits);
	}
    }


    public void retrieveUnitsFromBuilding(String buildingName, String uriLocater)
    {
	// Skips the database; the caller supplies the relative URI and an empty eTag is sent.
	communicationApi.retrieveUnitsForBuilding(HTTP_SERVER_API_URL + uriLocater, "", buildingName);
    }


    public void setUriLocator(Hashtable<String, String> uriLocator)
    {
	// Keeps the caller's table itself, so clearData empties that same table.
	this.uriLocator = uriLocator;
    }

    /**
     * Compared case-insensitively in dynamicUpdateForUnitAndBuilding; a null value never matches
     * there.
     */
    private String loggedUnitName;
    private String loggedBuldingName;

    public void setUserInformation(String unit, String building)
    {
	loggedUnitName = unit;
	loggedBuldingName = building;
    }

    public String getLoggedUnitName()
    {
	return loggedUnitName;
    }

    public String getLoggedBuldingName()
    {
	return loggedBuldingName;
    }
    /**
     * dynamicUpdateForUnitAndBuilding compares it with building+"+"+unit ignoring case, e.g.
     * building B1 and unit 3w match "B1+3W".
     */
    private String lastSubscribedUnit = "";


    public void subscribeUnit(String name, boolean subscribe,SytetixSubscribe.SubscribeListener listener)
    {
	// Any unsubscribe clears the value, even for a unit other than the stored one.
	if(subscribe){
	    lastSubscribedUnit = name;
	}else{
	    lastSubscribedUnit = "";
	}
	communicationApi.subscribe(domain, name, "group", subscribe,listener);
    }
    
    /**
     * The request is sent even when the user is missing locally; only then is the user's unit left
     * untracked.
     */
    public void subscribeToUser(String name, boolean subscribe, SytetixSubscribe.SubscribeListener listener)
    {
	SytetixUsersDb db = null;
	Cursor userCursor = null;
	try
	{
	    db = SytetixUsersDb.getInstance(SytetixService.sInstance.getApplicationContext()).open();
	    userCursor = db.getUsers(name);
	    SytetixUser sytetixUser = null;
	    if(userCursor != null && userCursor.getCount() > 0)
	    {
		userCursor.moveToFirst();
		sytetixUser = DBUtils.readSytetixUser(userCursor);
	    }
	    if(sytetixUser != null)
	    {
		// ArrayList.remove drops one equal entry, so a unit with two subscribed users stays listed
		// until both are unsubscribed.
		if(subscribe) unitSubscriptionList.add(sytetixUser.getUnit());
		else unitSubscriptionList.remove(sytetixUser.getUnit());
	    }
	    communicationApi.subscribe(domain, name, "jid", subscribe,listener);
	}
	finally
	{
	    DbUtilHelper.closeCursor(userCursor);
	    DbUtilHelper.closeDb(db);
	}
    }

    private static final String USER_QUICK_MESSAGE_URI = "/quickmessages/user/";
    public void getQuickMessages(QuickMessageListener listener)
    {
	// The URL ends with the jid held in user.
	communicationApi.getQuickMessages(HTTP_SERVER_API_URL + USER_QUICK_MESSAGE_URI + user, false, null, listener);
    }

    public void sendQuickMessages(List<String> quickMessages)
    {
	// Same URL as getQuickMessages, with the send flag set and no QuickMessageListener.
	communicationApi.getQuickMessages(HTTP_SERVER_API_URL + USER_QUICK_MESSAGE_URI + user, true, quickMessages, null);
    }

    /**
     * Logged unit and building, domain, jid and the static URLs are kept.
     */
    public void clearData()
    {
	lastSubscribedUnit = "";
	etagUnit.clear();
	etagBuilding.clear();
	uriLocator.clear();
	unitSubscriptionList.clear();
    }
    /**
     * 1) If the building is not in the DB, the building list is retrieved.
     * 2) If the unit is not in the DB, the units are retrieved for every building that has a unit
     * 		with this name, and for the given building.
     * 3) If the unit is in the DB, its users are retrieved only when the unit is of interest:
     * 		the last subscribed unit, the logged unit, or the unit of a subscribed user.
     */
    public void dynamicUpdateForUnitAndBuilding(String unit, String building){

	// One database handle serves both cursors, and finally closes whichever unit cursor is
	// current.
	SytetixBuildingUnitDb dbBuildingdUnits = null;
	Cursor buildingCursor = null;
	Cursor unitCursor = null;
	try
	{
	    dbBuildingdUnits = SytetixBuildingUnitDb.getInstance(SytetixService.getContext()).open();
	    buildingCursor = dbBuildingdUnits.getBuilding(building);
	    unitCursor = dbBuildingdUnits.getUnit(unit, building);
	    // Missing building: only the building list is refreshed, and nothing unit-specific is
	    // requested in this call.
	    if(buildingCursor.getCount() <= 0)
	    {
		retrieveBuildings();
	    }
	    else if(unitCursor.getCount() <=0){
		// Closed before being replaced, because finally only closes the cursor the variable holds
		// at the end.
		DbUtilHelper.closeCursor(unitCursor);
		unitCursor = dbBuildingdUnits.getUnit(unit);
		if(unitCursor != null &&unitCursor.getCount()>0){
		    // A fresh cursor sits before its first row, so moveToNext visits every row; each row's
		    // buildingName names a building to reload.
		    while(unitCursor.moveToNext()){
			retrieveUnitsFromBuilding(unitCursor.getString(unitCursor.getColumnIndex("buildingName")));
		    }
		}
		retrieveUnitsFromBuilding(building);
	    }
	    else if( (building+"+"+unit).equalsIgnoreCase(this.lastSubscribedUnit)
		    ||unit.equalsIgnoreCase(loggedUnitName)
		    ||this.unitSubscriptionList.contains(unit)
		    ){//only reload the users of a unit of interest
		// Last-subscribed and logged-unit tests ignore case, but contains uses exact equals, so
		// case must match for subscribed users' units.
		retrieveUsersFromUnit(unit, building);
	    }
	}
	finally
	{
	    DbUtilHelper.closeCursor(buildingCursor);
	    DbUtilHelper.closeCursor(unitCursor);
	    DbUtilHelper.closeDb(dbBuildingdUnits);
	}

    }


    public String getLastSubscribedUnit() {
	return lastSubscribedUnit;
    }


    public void setLastSubscribedUnit(String lastSubscribedUnit) {
	this.lastSubscribedUnit = lastSubscribedUnit;
    }

    public void dynamicUpdateForPhoto(String photoUrl){
	Intent iPhotoRefresh = new Intent("com.sytetix.library.photoRefreshReceived");
	// The extra is the full photo URL, server base plus photoUrl; only receivers holding the named
	// permission get it.
	iPhotoRefresh.putExtra("com.sytetix.library.photoExtraReceived",getHttpServerUrl()+photoUrl);
	iPhotoRefresh.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	SytetixService.getContext().sendBroadcast(iPhotoRefresh,"com.sytetix.library.permission.ACCESS_SYTETIX_RECEIVERS");
    }

    public void filter(String filterType, String search){
	// Type and search are joined with a colon unencoded; e.g. type unit and search 4N give the
	// filter base plus unit:4N.
	communicationApi.filterRequest(BASE_FILTER_URL + filterType + ":" + search);
    }
    
    public void searchUsers(String search, boolean subscribe)
    {
	try
	{
	    String encodedSearch = URLEncoder.encode(search,"UTF-8");
	    // The encoded text goes into the URL while the raw text is passed along separately.
	    communicationApi.searchUsers(BASE_SEARCH_URL + encodedSearch + "&end=49",subscribe, search);
	} catch (UnsupportedEncodingException e)
	{
	    // Java runtimes always support UTF-8, so this only logs; no request is sent here.
	    Logger.exception(SOURCE,e);
	}
    }
    
    
    
    public void getOnCallRequest(int requestType, String userJabberId, boolean onCallStatus)
    {
	communicationApi.getOnCallRequest(HTTP_SERVER_API_URL, requestType, userJabberId, onCallStatus);
    }
}
