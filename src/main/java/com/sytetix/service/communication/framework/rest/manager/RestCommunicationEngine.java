/*
 * Reacts to request-completion events from the shared RequestManager and turns each response into
 * local database changes, outgoing permission-guarded broadcasts and follow-up requests. The
 * constructor registers the engine for ten event types. From then on onEvent branches on the event
 * type, and each branch reads its response, opens the buildings/units or users database, writes to
 * it and closes it in a finally block, then notifies content observers or sends a broadcast. The
 * in-memory list of favorite JIDs is the state the branches share: the favorites branch replaces
 * it, the not-found user-detail path shrinks it, the user-detail and search branches use it to
 * flag favorites, and the public setters and processFavorites read or reset it.
 * unregisterListeners has to be called to stop events from arriving.
 */
package com.sytetix.service.communication.framework.rest.manager;

import android.content.Intent;
import android.database.Cursor;

import com.googlecode.tellenix.connection.AccountConnection;
import com.googlecode.tellenix.connection.AccountConnection.State;
import com.sytetix.library.beans.SytetixUnitBuilding;
import com.sytetix.library.beans.SytetixUser;
import com.sytetix.library.events.SytetixEventUIFlow;
import com.sytetix.library.logging.Logger;
import com.sytetix.library.providers.columns.SytetixColumns;
import com.sytetix.service.SytetixService;
import com.sytetix.service.comm.ApplicationEvents;
import com.sytetix.service.comm.Event;
import com.sytetix.service.comm.EventType;
import com.sytetix.service.communication.framework.EventListener;
import com.sytetix.service.communication.framework.RequestManager;
import com.sytetix.service.communication.framework.Response;
import com.sytetix.service.communication.framework.http.HttpAccount;
import com.sytetix.service.communication.framework.http.HttpResponseCode;
import com.sytetix.service.communication.framework.http.requests.SendFeedbackRequest;
import com.sytetix.service.communication.framework.rest.requests.FavoriteRequest;
import com.sytetix.service.communication.framework.rest.requests.SytetixBuildingsRequest;
import com.sytetix.service.communication.framework.rest.requests.SytetixFilterRequest;
import com.sytetix.service.communication.framework.rest.requests.SytetixOnCallRequest;
import com.sytetix.service.communication.framework.rest.requests.SytetixQuickMessageRequest;
import com.sytetix.service.communication.framework.rest.requests.SytetixSearchRequest;
import com.sytetix.service.communication.framework.rest.requests.SytetixUnitsRequest;
import com.sytetix.service.communication.framework.rest.requests.SytetixUserDetailRequest;
import com.sytetix.service.communication.framework.util.ServiceRegistry;
import com.sytetix.service.communication.xmpp.XMPPRequestResolver;
import com.sytetix.service.communication.xmpp.request.RequestFactory;
import com.sytetix.service.newpersistence.DbUtilHelper;
import com.sytetix.service.newpersistence.SytetixBuildingUnitDb;
import com.sytetix.service.newpersistence.SytetixUsersDb;
import com.sytetix.service.notificationsevents.SytetixEventManager;
import com.sytetix.service.utils.DBUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * This class contains code TO CALL before the orginal receieve intent 
 * was raised to another other apps 
 */
public class RestCommunicationEngine implements EventListener {
    
    /**
     * Sorts strings with case ignored, so "apple" comes before "Banana" even though a plain String
     * comparison puts upper case first.
     */
    public static class CaseInsensitiveComparator implements Comparator<String> {
        @Override
        public int compare(String object1, String object2) {
            // A negative result puts object1 first. Neither argument may be null, since the call
            // is made on object1 and compareToIgnoreCase rejects a null argument.
            return object1.compareToIgnoreCase(object2);
        }
    }
    
    /**
     * Tag passed to every Logger call in this class.
     */
    private static final String SOURCE = RestCommunicationEngine.class.getSimpleName();
    /**
     * Favorite JIDs held in memory. They are used to mark users as favorites in user-detail and
     * search results, and they are resent to the server when a favorite user disappears. Every
     * assignment in this class creates an ArrayList, which is why the casts to ArrayList further
     * down succeed.
     */
    private List<String> favoritesJidList  = new ArrayList<String>();
    /**
     * Obtained from the ServiceRegistry in the constructor. It is used to register this listener
     * and to submit favorites requests.
     */
    private RequestManager requestManager;
    /**
     * Supplies the account for requests and the domain for on-call JIDs, and its current state
     * decides whether units or users get subscribed.
     */
    private AccountConnection state;
    /**
     * Receives the follow-up calls: unit retrieval, user-detail lookups, and unit or user
     * subscription.
     */
    private RestCommunicationManager communicationManager;
    /**
     * Listener registration happens inside the constructor, so events can reach this object as
     * soon as it is built. Each instance stays registered until unregisterListeners is called.
     */
    public RestCommunicationEngine(AccountConnection state,RestCommunicationManager communicationManager){
        requestManager = ServiceRegistry.getService(RequestManager.class);
        this.state = state;
        this.communicationManager = communicationManager;
        registerListeners();
    }
    /**
     * Must list the same event types as unregisterListeners. A type added here and not there would
     * keep delivering events to an engine that has been discarded.
     */
    private void registerListeners() {
        requestManager.registerListener(this, ApplicationEvents.HIERARCHY_RECEIVED);
        requestManager.registerListener(this, ApplicationEvents.BUILDINGS_RECEIVED);
        requestManager.registerListener(this, ApplicationEvents.USER_DETAIL_RECEIVED);
        requestManager.registerListener(this, ApplicationEvents.UNITS_FOR_BUILDING_RECIEVED);
        requestManager.registerListener(this, ApplicationEvents.FAVORITES_RECEIVED);
        requestManager.registerListener(this, ApplicationEvents.FILTER_DETAIL_RECEIVED);
        requestManager.registerListener(this, ApplicationEvents.SEARCH_RESPONSE_RECEIVED);
        requestManager.registerListener(this, ApplicationEvents.ON_CALL_RECEIVED);
        requestManager.registerListener(this , ApplicationEvents.FEEDBACK_SENT);
        requestManager.registerListener(this , ApplicationEvents.QUICK_MESSAGES_RECEIVED);
    }
    /**
     * Mirror of registerListeners. Call it once the engine is no longer in use so the
     * RequestManager drops this listener for every type.
     */
    public void unregisterListeners() {
        requestManager.unregisterListener(this,ApplicationEvents.HIERARCHY_RECEIVED);
        requestManager.unregisterListener(this,ApplicationEvents.BUILDINGS_RECEIVED);
        requestManager.unregisterListener(this,ApplicationEvents.USER_DETAIL_RECEIVED);
        requestManager.unregisterListener(this,ApplicationEvents.UNITS_FOR_BUILDING_RECIEVED);
        requestManager.unregisterListener(this,ApplicationEvents.FAVORITES_RECEIVED);
        requestManager.unregisterListener(this,ApplicationEvents.FILTER_DETAIL_RECEIVED);
        requestManager.unregisterListener(this,ApplicationEvents.SEARCH_RESPONSE_RECEIVED);
        requestManager.unregisterListener(this,ApplicationEvents.ON_CALL_RECEIVED);
        requestManager.unregisterListener(this , ApplicationEvents.FEEDBACK_SENT);
        requestManager.unregisterListener(this , ApplicationEvents.QUICK_MESSAGES_RECEIVED);
    }

    /**
     * Single entry point for every registered event. It branches on the event type, and each
     * branch casts the data to the response class of the request that produced it, so an event
     * type has to be paired with that response type. Types with no branch of their own are
     * ignored.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void onEvent(Event e) {
        EventType eventType = e.getEventType();
        // QUICK_MESSAGES_RECEIVED is the only event handled with null data. Its branch checks for
        // a null response and still broadcasts the service's current lists. Every other type with
        // null data is only logged.
        if (e.getData() == null && !eventType.equals(ApplicationEvents.QUICK_MESSAGES_RECEIVED)) {
            Logger.trace(SOURCE, "onEvent() return because no data to process");
        } else if (eventType.equals(ApplicationEvents.BUILDINGS_RECEIVED)) {
            // BUILDINGS_RECEIVED: the stored buildings are first synced to the response, and then
            // units are requested for every building name in the response, including buildings
            // that were already stored.
            SytetixBuildingsRequest.Response response = (SytetixBuildingsRequest.Response) e.getData();
            SytetixBuildingUnitDb dbBuildingUnits = null;
            try {
                dbBuildingUnits = SytetixBuildingUnitDb.getInstance(SytetixService.getContext()).open();
                Hashtable<String,String> buildingsUriLocator = response.getBuildingsUriLocator();
                // The sync must finish before the unit requests are made, so units come back for
                // building rows that already exist.
                replaceBuildings(dbBuildingUnits,buildingsUriLocator);
                Set<String> keySet = buildingsUriLocator.keySet();
                for (Iterator<String> iterator = keySet.iterator(); iterator.hasNext();) {
                    String buildingName =  iterator.next();
                    communicationManager.retrieveUnitsFromBuilding(buildingName);
                }
            } finally {
                // Runs even when replaceBuildings or a unit request throws, so the database is
                // always closed.
                DbUtilHelper.closeDb(dbBuildingUnits);
            }
        } else if (eventType.equals(ApplicationEvents.USER_DETAIL_RECEIVED)) {
            SytetixUserDetailRequest.Response userDetailResponse = (SytetixUserDetailRequest.Response) e.getData();
            // A status of -2 sends only a broadcast with action type 5 and the unit and building
            // names. The database is not touched and no subscription happens.
            if(userDetailResponse.getStatus() == -2){
                Intent intent = new Intent("com.sytetix.library.userFromUnitReceived");
                intent.putExtra("com.sytetix.library.extraReceivedCode", -2);
                intent.putExtra("com.sytetix.library.extraActionType", 5);
                intent.putExtra("com.sytetix.library.extraUnitName", userDetailResponse.getUnit());
                intent.putExtra("com.sytetix.library.extraBuildingName", userDetailResponse.getBuilding());
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                SytetixService.getContext().sendBroadcast(intent , 
                        "com.sytetix.library.permission.ACCESS_SYTETIX_RECEIVERS");
                Logger.trace(SOURCE, "Sent broadcast INTENT_USERS_FROM_UNIT_RECEIVED_ACTION for FAIL_RESOLVE");                
            } else {
                String eTag = userDetailResponse.geteTag();
                final String responseUnit = userDetailResponse.getUnit();
                final String responseBuilding = userDetailResponse.getBuilding();
                final int responseStatus = userDetailResponse.getStatus();
                List<SytetixUser> sytetixUsers = userDetailResponse.getSytetixUsers();
                boolean inUnit = userDetailResponse.isInUnit();
                String userJabberId = userDetailResponse.getUserJid();
                
                SytetixBuildingUnitDb dbBuildingUnits = null;
                try{
                    dbBuildingUnits = SytetixBuildingUnitDb.getInstance(SytetixService.getContext()).open();
                    // The unit's ETag is stored only when the response carries one. A null ETag
                    // leaves the stored value as it was.
                    if (eTag != null)
                        dbBuildingUnits.uprateUnitEtag(responseBuilding, responseUnit, 1, eTag);
                } finally {
                    DbUtilHelper.closeDb(dbBuildingUnits);
                }
                // Zero when the response has no user list, so the count in the log and in the
                // extras never needs a null user list.
                int usersSize = sytetixUsers == null ? 0 : sytetixUsers.size();
                // The first of two userFromUnitReceived broadcasts, with action type 2. It goes
                // out before any user rows are written. The second one, with action type 3,
                // follows the database update.
                Intent intent = new Intent("com.sytetix.library.userFromUnitReceived");
                intent.putExtra("com.sytetix.library.extraUnitName", responseUnit);
                intent.putExtra("com.sytetix.library.extraReceivedCode", responseStatus);
                intent.putExtra("com.sytetix.library.extraUserNumber", sytetixUsers == null ? 0 : sytetixUsers.size());
                intent.putExtra("com.sytetix.library.extraActionType", 2);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                SytetixService.getContext().sendBroadcast(intent ,
                        "com.sytetix.library.permission.ACCESS_SYTETIX_RECEIVERS");
                Logger.trace(SOURCE, "Sent broadcast INTENT_USERS_FROM_UNIT_RECEIVED_ACTION users count "+usersSize);
    			
    		    // Sets the favorite and subscribed flags on the response objects themselves,
    		    // before they are written, so the users written by updateUsersInUnit carry the
    		    // flags. A JID matches only when it equals getIdentity exactly.
    		    if (favoritesJidList.size() > 0 && sytetixUsers != null) {
    		        for (SytetixUser sytetixUser: sytetixUsers) {
    		        	String sytetixUserJid =  sytetixUser.getIdentity();
    		        	if(favoritesJidList.contains(sytetixUserJid)) {
    		        		sytetixUser.setIsFavorite(1);
    		        		sytetixUser.setSubscribed(1);
    		        	}
    		        }
    		    }
                if (responseStatus == HttpResponseCode.HTTP_RESPONSE_NOT_FOUND) {
                    //                            unit is not in repository any more delete it from the local db also
                    if (!inUnit) // user and related unit has been removed, so drop the user from the favorites
                    {
                        String removedJid = null;
                        for (String jid : favoritesJidList) {
                            // Matches on the bare id followed by "@". For example, userJabberId
                            // "alice" matches "alice@host" but does not match "alicia@host". Only
                            // the first match is removed.
                            if (jid.startsWith(userJabberId + "@")) {
                                removedJid = jid;
                                break;
                            }
                        }
                        
                        if (removedJid != null) {
                            // The favorites broadcast and the request below both use the shortened
                            // list, so receivers and the server see the same set.
                            favoritesJidList.remove(removedJid);
                            Intent favoritesIntent = new Intent("com.sytetix.library.favoritesReceived");
                            favoritesIntent.putStringArrayListExtra("com.sytetix.library.favoritesList", (ArrayList<String>)favoritesJidList);
                            favoritesIntent.putExtra("com.sytetix.library.quickContactNumbers", SytetixService.sInstance.getQuickContacts());
                            favoritesIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            SytetixService.getContext().sendBroadcast(favoritesIntent ,
                                    "com.sytetix.library.permission.ACCESS_SYTETIX_RECEIVERS");
                            Logger.trace(SOURCE, "Sent broadcast INTENT_FAVORITES_ACTION");                            
                            // Sends the remaining favorites list to the server, using the account
                            // from the connection state and the XMPP security setting.
                            requestManager.submitRequest(RequestFactory.getFavoritesQuickContactsRequest(HttpAccount.sInstance, state.getAccount() , true, favoritesJidList, false, null , XMPPRequestResolver.getInstance().isXmppSecure()));
                        }
                    }
                    // Deletes the unit's users and then the unit row on a new thread. Because of
                    // that, the action-type-3 broadcast below can be sent before these rows are
                    // gone.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            SytetixUsersDb db = null;
                            try {
                                db = SytetixUsersDb.getInstance(SytetixService.sInstance.getApplicationContext()).open();
                                // Matches users by unit name alone. The building is used for the
                                // unit row only.
                                db.removeUsers("unit = ? " , new String[]{responseUnit});
                            } finally {
                                DbUtilHelper.closeDb(db);
                            }
                            SytetixBuildingUnitDb dbUnit = null;
                            try{
                                dbUnit = SytetixBuildingUnitDb.getInstance(SytetixService.sInstance.getApplicationContext()).open();
                                dbUnit.removeUnit(responseUnit, responseBuilding);
                            }finally{
                                DbUtilHelper.closeDb(dbUnit);
                            }
                            // Observers of the buildings/units content URI are notified only after
                            // both deletions have run.
                            SytetixService.sInstance.getContentResolver().notifyChange(SytetixColumns.BuildingsUnitColumns.CONTENT_URI , null);

                            // Posts a UI flow event saying the unit has no users, once the
                            // deletions are done.
                            SytetixEventManager.getInstance().postUniqueEvent(new SytetixEventUIFlow(SytetixEventUIFlow.NO_USERS_IN_UNIT , 0L ));
                        }
                    }).start();
                }
                else                        
                {
        	        SytetixUsersDb db = null;
                    try {
                        db = SytetixUsersDb.getInstance(SytetixService.sInstance.getApplicationContext()).open();
                        // Stores the response users, with the favorite flags set above, and then
                        // tells observers of the users URI that the data changed.
                        db.updateUsersInUnit(sytetixUsers);
                        SytetixService.sInstance.getContentResolver().notifyChange(SytetixColumns.UsersColumns.CONTENT_URI , null);
                    } finally {
                        DbUtilHelper.closeDb(db);
                    }
        	    }
                
                // The second broadcast, action type 3. Both the not-found path and the update path
                // reach it.
                intent = new Intent("com.sytetix.library.userFromUnitReceived");
                intent.putExtra("com.sytetix.library.extraUnitName", responseUnit);
                intent.putExtra("com.sytetix.library.extraReceivedCode", responseStatus);
                intent.putExtra("com.sytetix.library.extraActionType", 3);
                intent.putExtra("com.sytetix.library.extraUserNumber", sytetixUsers == null ? 0 : sytetixUsers.size());
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                SytetixService.getContext().sendBroadcast(intent ,
                        "com.sytetix.library.permission.ACCESS_SYTETIX_RECEIVERS");
                Logger.trace(SOURCE, "Sent broadcast INTENT_USERS_FROM_UNIT_RECEIVED_ACTION");
        	    
        	    // && binds tighter than ||, so the block runs when the user is outside a unit and
        	    // the status is not ETAG_SUCCESS, or whenever the state is Login_Succeded or
        	    // Reconnect. In the Connected state with inUnit true, nothing is subscribed.
        	    if (!inUnit && responseStatus != HttpResponseCode.HTTP_RESPONSE_ETAG_SUCCESS
        	            || state.getCurrentState() == State.Login_Succeded
        	            || state.getCurrentState() == State.Reconnect) {
        	        // Subscribes to the unit as "building+unit", for example "Main+ICU", only
        	        // after a successful login and only if that unit is neither the last one
        	        // subscribed nor the one logged into. A Reconnect state passes the outer test
        	        // but never this one.
        	        if (inUnit && state.getCurrentState() == State.Login_Succeded &&  !isLastSubscribedUnitOrMyUnit(responseUnit, responseBuilding)) {               
                        communicationManager.subscribeUnit(responseBuilding + "+" + responseUnit, true, null);
                    } else if (!inUnit && (state.getCurrentState() == State.Login_Succeded || state.getCurrentState() == State.Connected )
                            && sytetixUsers != null && !sytetixUsers.isEmpty()){
                        // When the response is not for a unit, only the first user in the list is
                        // subscribed. An empty or missing list skips this.
                        communicationManager.subscribeToUser(sytetixUsers.get(0).getJabberId() , true , null);
                    }
        	    }
            }
        } else if (eventType.equals(ApplicationEvents.UNITS_FOR_BUILDING_RECIEVED)) {
            SytetixUnitsRequest.Response response = (SytetixUnitsRequest.Response) e.getData();
            // ETAG_SUCCESS skips the whole branch, so an unchanged unit list causes no database
            // work.
            if(response.getStatus() != HttpResponseCode.HTTP_RESPONSE_ETAG_SUCCESS){
                if(response.getStatus() == HttpResponseCode.HTTP_RESPONSE_NOT_FOUND){
                    SytetixBuildingUnitDb dbBuildingUnits = null;
                    try{
                        dbBuildingUnits = SytetixBuildingUnitDb.getInstance(SytetixService.getContext()).open();
                        // A building that is not found is deleted together with all of its unit
                        // rows.
                        dbBuildingUnits.removeBuilding(response.getBuildingName());
                        dbBuildingUnits.removeUnitsFromBuilding(response.getBuildingName());
                    }finally{
                        DbUtilHelper.closeDb(dbBuildingUnits);
                    }
                } 
                ArrayList<String> units = new ArrayList<String>();
                units.addAll( response.getUnitsUriLocator().keySet()); 
                Collections.sort(units, new CaseInsensitiveComparator());
            }
        }else if (eventType.equals(ApplicationEvents.FAVORITES_RECEIVED)) {
            // FAVORITES_RECEIVED: the service's custom statuses are always updated, while the
            // in-memory favorites are replaced only when the response is not marked as ignored.
            FavoriteRequest.Response response = (FavoriteRequest.Response) e.getData();
            List<SytetixUser> sytetixQuickContacts = response.getQuickContacts();
            List<String> favoritesJid = response.getFavoritesJid();
			SytetixService.sInstance.setCustomStatuses(response.getCustomStatusesList());
			// The local favorites list is kept when the favorites response is to be ignored
			if (!response.getIgnoreFavoritesResponse()) {
				// Assigns a new list object instead of clearing the old one, so a caller still
				// holding an earlier getFavorites result keeps the old contents.
				favoritesJidList = new ArrayList<String>(); 
					favoritesJidList.addAll(favoritesJid);				
			}
            SytetixUsersDb db = null;
            try {
                db = SytetixUsersDb.getInstance(SytetixService.sInstance.getApplicationContext()).open();
                // The quick contacts list is expected to be non-null. An empty list skips the
                // write and the change notification.
                if (sytetixQuickContacts.size() > 0) {
                    db.updateOrInsertUsers(sytetixQuickContacts);
                    SytetixService.getContext().getContentResolver().notifyChange(SytetixColumns.UsersColumns.CONTENT_URI , null);
                }
            } finally {
                DbUtilHelper.closeDb(db);
            }
            
			// When the font size has changed, the current favorites list is sent back to the
			// server in a new favorites request.
			if (response.isFontSizeChanged()) {
				requestManager.submitRequest(RequestFactory
						.getFavoritesQuickContactsRequest(
								HttpAccount.sInstance, state.getAccount(),
								true, favoritesJidList, false, null, XMPPRequestResolver.getInstance().isXmppSecure()));
			}

            Intent intent = new Intent("com.sytetix.library.favoritesReceived");
			// The favorites list is only sent when the favorites response is not ignored
			if (!response.getIgnoreFavoritesResponse()) {
				// Puts the list from the response into the intent, not the field. When the
				// response is ignored the extra is omitted, so receivers can tell the two cases
				// apart.
				intent.putStringArrayListExtra(
						"com.sytetix.library.favoritesList",
						(ArrayList<String>) favoritesJid);
			}
			// The extra holds the number of quick contacts, not the contacts.
			intent.putExtra("com.sytetix.library.quickContactNumbers", sytetixQuickContacts.size());
			intent.putExtra("com.sytetix.library.customStatusesList", (ArrayList)response.getCustomStatusesList());
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			SytetixService.getContext().sendBroadcast(intent,
					"com.sytetix.library.permission.ACCESS_SYTETIX_RECEIVERS");
        }   else if (eventType.equals(ApplicationEvents.FILTER_DETAIL_RECEIVED)) {
            // FILTER_DETAIL_RECEIVED: only the first user is used for call logs, subscription and
            // the broadcast, but every user in the list is written.
            SytetixFilterRequest.Response response = (SytetixFilterRequest.Response)e.getData();
            List<SytetixUser> sytetixUsers = response.getSytetixUsers();
            if(sytetixUsers.size() != 0 ){
                // Set before the write, so the stored row is marked subscribed.
                sytetixUsers.get(0).setSubscribed(1);
                try {
                    // A call-log failure is logged and swallowed, so the user is still stored and
                    // subscribed.
                    DBUtils.updateCallLogs(sytetixUsers.get(0).getTelephoneNumber(), sytetixUsers.get(0).getJabberId());
                } catch (Exception e2) {
                    Logger.exception(SOURCE, e2);
                }
                SytetixUsersDb db = null;
                try {
                    db = SytetixUsersDb.getInstance(SytetixService.sInstance.getApplicationContext()).open();
                    db.updateOrInsertUsers(sytetixUsers);
                } finally {
                    DbUtilHelper.closeDb(db);
                }
                SytetixService.getContext().getContentResolver().notifyChange(SytetixColumns.UsersColumns.CONTENT_URI , null);
                // Subscribes after the row is written and observers are notified. The broadcast
                // below is sent only when the list is non-empty.
                communicationManager.subscribeToUser(sytetixUsers.get(0).getJabberId() , true , null);
                Intent intent = new Intent("com.sytetix.library.extra.filterPhoneResponseReceived");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                SytetixService.sInstance.sendBroadcast(intent ,
                        "com.sytetix.library.permission.ACCESS_SYTETIX_RECEIVERS");
                Logger.trace(SOURCE, "Sent broadcast INTENT_FILTER_PHONE_ACTION");
            }
        }   else if (eventType.equals(ApplicationEvents.SEARCH_RESPONSE_RECEIVED)) {
            SytetixSearchRequest.Response response = (SytetixSearchRequest.Response)e.getData();
            // Any status other than HTTP_RESPONSE_SUCCESS is passed to receivers along with the
            // search string, and the database is left unchanged.
            if(response.getStatus() != HttpResponseCode.HTTP_RESPONSE_SUCCESS ) {
                Intent intent = new Intent("com.sytetix.library.extra.searchUsersAction");
                intent.putExtra("com.sytetix.library.intentExtraSearchUsersString", response.getSearchString());
                intent.putExtra("com.sytetix.library.extraResponseStatusCode", response.getStatus());
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                SytetixService.sInstance.sendBroadcast(intent ,
                        "com.sytetix.library.permission.ACCESS_SYTETIX_RECEIVERS");
                Logger.trace(SOURCE, "Sent broadcast INTENT_SEARCH_USERS_ACTION");
            } else {
                List<SytetixUser> updateUsers= new ArrayList<SytetixUser>();
                SytetixUsersDb db = null;
                List<SytetixUser> prevSearchUser = new ArrayList<SytetixUser>();
                Cursor searchedUserCursor = null;
                try{
                    db = SytetixUsersDb.getInstance(SytetixService.sInstance.getApplicationContext()).open();
                    // Loads the users flagged by the previous search. Whatever is still in this
                    // list after the loop below is a stale result, and it gets unsubscribed.
                    searchedUserCursor = db.getUsers(null, "isSearchResult = ? " , new String[]{"1"});
                    if(searchedUserCursor != null && searchedUserCursor.getCount() > 0){
                        while (searchedUserCursor.moveToNext()) {
                            prevSearchUser.add(DBUtils.readSytetixUser(searchedUserCursor));
                        }
                    }
                    List<SytetixUser> sytetixUsers = response.getSytetixUsers();
                    List<SytetixUser> sytetixUsersAlreadySubscribed = new ArrayList<SytetixUser>();
                    // Iterates over a copy because sytetixUsers.remove is called inside the loop.
                    // Removing while iterating the list itself would throw
                    // ConcurrentModificationException. The response's own list is still shortened.
                    for (SytetixUser sytetixUser : new ArrayList<SytetixUser>(sytetixUsers)) {
                        if(favoritesJidList.contains(sytetixUser.getIdentity())){
                            sytetixUser.setIsFavorite(1);
                        }
                        // Users are flagged as search results only when the response allows
                        // subscribing, so only those are cleaned up by a later search.
                        if(response.canSubscribe()){
                            sytetixUser.setSearchResult(1);
                        }
                        SytetixUser temp = null;
                        Cursor userCursor = null;
                        try {
                            // Looks up the stored copy so that its subscribed flag, not the one in
                            // the response, decides whether the user counts as already subscribed.
                            userCursor  = db.getUsers(sytetixUser.getIdentity());
                            if (userCursor != null && userCursor.getCount() > 0) {
                                userCursor.moveToFirst();
                                temp = DBUtils.readSytetixUser(userCursor);
                            }
                        } finally {
                            DbUtilHelper.closeCursor(userCursor);
                        }
                        // && binds tighter than ||. A user is taken out of both lists when it was
                        // already a search result or is stored as subscribed. What stays in
                        // prevSearchUser are stale results, and what stays in sytetixUsers are new
                        // ones.
                        if (contains(prevSearchUser, sytetixUser) || temp != null && temp.getSubscribed() == 1) {
                            remove(prevSearchUser, sytetixUser);
                            sytetixUsers.remove(sytetixUser);
                            if (temp != null && temp.getSubscribed() == 1)
                            	sytetixUsersAlreadySubscribed.add(sytetixUser);
                        }
                    }
                    // Worked example: the previous results are {A,B}, the response is {A,C,D}, and
                    // D is stored as subscribed. A leaves both lists, D leaves the response and is
                    // added to the already-subscribed list, B is the stale result and C is new.
                    // updateUsers then holds {B,C}.
                    updateUsers.addAll(unsubscribeOldSearchedUsers(prevSearchUser));
                    updateUsers.addAll(sytetixUsers);
                    // Stale and new users go through a single write. Users that were already
                    // subscribed go through the separate update below.
                    db.updateOrInsertUsers(updateUsers);
                    // The column names given to updateUsers together with the already-subscribed
                    // users.
                    ArrayList<String> excludedColumns = new ArrayList<String>();
                    excludedColumns.add("isFavorite");
                    excludedColumns.add("capabilitiesHash");
                    excludedColumns.add("pendingMessages");
                    excludedColumns.add("presence");
                    excludedColumns.add("subscribed");
                    excludedColumns.add("lowBattery");
                    db.updateUsers(sytetixUsersAlreadySubscribed, excludedColumns);
                    SytetixService.getContext().getContentResolver().notifyChange(SytetixColumns.UsersColumns.CONTENT_URI , null);
                    // Only the new users are subscribed, and a user already flagged as subscribed
                    // in the response is skipped.
                    if(response.canSubscribe()){
                        for (SytetixUser sytetixUser : sytetixUsers) {
                            if(sytetixUser.getSubscribed() != 1){
                                communicationManager.subscribeToUser(sytetixUser.getJabberId(), true, null);
                            }
                        }
                    }
                    Intent intent = new Intent("com.sytetix.library.extra.searchUsersAction");
                    intent.putExtra("com.sytetix.library.intentExtraSearchUsersString", response.getSearchString());
                    intent.putExtra("com.sytetix.library.extraResponseStatusCode", response.getStatus());
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    SytetixService.sInstance.sendBroadcast(intent, 
                            "com.sytetix.library.permission.ACCESS_SYTETIX_RECEIVERS");
                    Logger.trace(SOURCE, "Sent broadcast INTENT_SEARCH_USERS_ACTION");
                }finally {
                    // The cursor and the database are closed here even if a write or the broadcast
                    // throws.
                    DbUtilHelper.closeCursor(searchedUserCursor);
                    DbUtilHelper.closeDb(db);
                }
            }
        } else if (eventType.equals(ApplicationEvents.ON_CALL_RECEIVED)) {
            // ON_CALL_RECEIVED: the stored on-call flags are brought in line with the response.
            // Users newly on call are set, users no longer on call are cleared, and unknown users
            // are looked up.
            SytetixOnCallRequest.Response response =(SytetixOnCallRequest.Response)e.getData();
            List<String> onCallJid = response.getSytetixUsersJabberId();
            // newOnCallJabberIds ends up with exactly size entries, which is why the second loop
            // can index both lists with the same bound.
            int size = onCallJid.size();
            List<String> newOnCallJabberIds = new ArrayList<String>(size);
            List<String> oldOnCallJabberIds = new ArrayList<String>();
            Cursor oldOnCallUserCursor= null;
            SytetixUsersDb dbUser = null;
            try{
                dbUser = SytetixUsersDb.getInstance(SytetixService.sInstance.getApplicationContext()).open();
                try{
                    // Selects rows whose onCall column holds the string "true", and collects their
                    // full JIDs.
                    oldOnCallUserCursor = dbUser.getUsers(new String[]{"jabberId" 
                        , "onCall"} , "onCall = ? " , 
                    new String[]{"true"});
                    if(oldOnCallUserCursor != null && oldOnCallUserCursor.getCount() > 0){
                        while (oldOnCallUserCursor.moveToNext()) {
                            oldOnCallJabberIds.add(oldOnCallUserCursor.getString(
                                    oldOnCallUserCursor.getColumnIndex("jabberId")));
                        }
                    } 
                } finally {
                    DbUtilHelper.closeCursor(oldOnCallUserCursor);
                }
                // keep only the last path segment of each on-call id, without its trailing character
                for (int i = 0; i < size; i++) {
                    String currentJid = onCallJid.get(i);
                    int jidSize = currentJid.length();
                    // Each id must be non-empty. Example: "x/users/alice/" has length 14,
                    // lastIndexOf("/", 12) is 7, and substring(8, 13) gives "alice". An id with no
                    // earlier "/" loses only its last character.
                    currentJid = currentJid.substring(currentJid.lastIndexOf("/", jidSize - 2) + 1, jidSize - 1);
                    newOnCallJabberIds.add(currentJid);
                }
                String domain = state.getAccount().getDomain();
                Cursor cursor = null;
                for (int j = 0; j < size; j++) {
                    // Ids are compared as full JIDs on the account's domain, the same form the old
                    // on-call list was read in.
                    String currentJid = newOnCallJabberIds.get(j) + "@" + domain;
                    try{
                        cursor = dbUser.getUsers(new String[]{"_id"}, "jabberId = ? ", new String[]{currentJid});
                        // The cursor is expected to be non-null here. If the user was already on
                        // call, it is only removed from the old list, so it is not cleared below.
                        if (cursor.getCount() > 0) {
                            if (oldOnCallJabberIds.contains(currentJid)) {
                                oldOnCallJabberIds.remove(currentJid);
                            } else {
                                dbUser.updateUserOnCall(true, currentJid);
                                SytetixService.getContext().getContentResolver().notifyChange(SytetixColumns.UsersColumns.CONTENT_URI , null);
                            }
                        } else {
                            // An unknown user is not stored or flagged here. Only its details are
                            // requested.
                            communicationManager.retrieveUserDetail(currentJid);
                        }
                    }finally{
                        DbUtilHelper.closeCursor(cursor);
                    }
                }
                // Whatever is left was on call before but is missing from the response. Example:
                // old {a@d, b@d} and new {a, c} with c stored: c is set on call, a is unchanged,
                // and b is cleared here.
                for (String jabberId : oldOnCallJabberIds) {
                    dbUser.updateUserOnCall(false, jabberId);
                    SytetixService.getContext().getContentResolver().notifyChange(SytetixColumns.UsersColumns.CONTENT_URI , null);
                }
            } finally {
                DbUtilHelper.closeDb(dbUser);
            }
        } else if (eventType.equals(ApplicationEvents.FEEDBACK_SENT)) {
            Intent intent = new Intent("com.sytetix.library.newFeedbackResponseReceived");
            // The status is read through the common Response type first. Only a non -2 status is
            // read from SendFeedbackRequest.Response, using its own code.
            if(((Response)e.getData()).getStatus() == -2){
                intent.putExtra("com.sytetix.library.extraResponseStatusCode" , -2);
            } else {
                intent.putExtra("com.sytetix.library.extraResponseStatusCode" , ((SendFeedbackRequest.Response) e.getData()).getResponseStatusCode());
            }
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            SytetixService.sInstance.sendBroadcast(intent ,
                    "com.sytetix.library.permission.ACCESS_SYTETIX_RECEIVERS");
            Logger.trace(SOURCE, "Sent broadcast INTENT_FEEDBACK_RESPONSE_RECEIVED");

        } else if (eventType.equals(ApplicationEvents.QUICK_MESSAGES_RECEIVED)) {
            SytetixQuickMessageRequest.Response response = (SytetixQuickMessageRequest.Response)e.getData();
            Intent intent = new Intent("com.sytetix.library.quickMessageReceived");
            // Local quick messages that have been changed are not overwritten by the server's
            // lists. In that case, or when the data is null, the lists the service already holds
            // are broadcast.
            if (!SytetixService.sInstance.isQuickMessagesChanged() && response != null) {
                SytetixService.sInstance.setOrgQuickMessages(response.getOrgQuickMessages());
                SytetixService.sInstance.setUserQuickMessages(response.getUserQuickMessages(), true);
                SytetixService.sInstance.setSystemQuickMessages(response.getSysteQuickMessages());
            }
            intent.putStringArrayListExtra("com.sytetix.library.orgQuickMessageList", (ArrayList<String>) SytetixService.sInstance.getOrgQuickMessages());
            intent.putStringArrayListExtra("com.sytetix.library.userQuickMessageList", (ArrayList<String>) SytetixService.sInstance.getUserQuickMessages());
            // The system quick messages are sent under the extra key named unitQuickMessageList.
            intent.putStringArrayListExtra("com.sytetix.library.unitQuickMessageList", (ArrayList<String>) SytetixService.sInstance.getSystemQuickMessages());
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            SytetixService.getContext().sendBroadcast(intent,
                    "com.sytetix.library.permission.ACCESS_SYTETIX_RECEIVERS");
            Logger.trace(SOURCE, "Sent broadcast INTENT_QUICKMESSAGE_ACTION");
        }
    }
        
    
    /**
     * Brings the stored building rows in line with the response keys. An empty table receives
     * every building. Otherwise only new names are added, and stored buildings missing from the
     * response are deleted together with their units. Example: stored {A,B} and response {B,C}
     * adds C and removes A and A's units.
     */
    private void replaceBuildings(SytetixBuildingUnitDb dbBuildingUnits
            , Hashtable<String, String> buildingsUriLocator) {
        List<SytetixUnitBuilding> buildings = new ArrayList<SytetixUnitBuilding>();
        Cursor buildingsCursor = null;
        try {
            buildingsCursor = dbBuildingUnits.getBuildings();
            // getBuildings must return a cursor, because getCount is called on it without a null
            // check.
            if(buildingsCursor.getCount() == 0){
                Set<String> keySet = buildingsUriLocator.keySet();
                for (Iterator<String> iterator = keySet.iterator(); iterator.hasNext();) {
                    String buildingName =  iterator.next();
                    SytetixUnitBuilding buildingStoreElement = new SytetixUnitBuilding();
                    buildingStoreElement.setBuildingName(buildingName);
                    // A building row has an empty unit name, an empty ETag and type 0. Its URI is
                    // taken from the response.
                    buildingStoreElement.setUnitName("");
                    buildingStoreElement.setEtag("");
                    buildingStoreElement.setUri(buildingsUriLocator.get(buildingName));
                    buildingStoreElement.setType(0);
                    buildings.add(buildingStoreElement);
                }
                dbBuildingUnits.addUnits(buildings);
            } else {
                List<String> alreadyAddedBuildingsNames = new ArrayList<String>();
                while(buildingsCursor.moveToNext()){
                    // Reads only the buildingName column of each stored row.
                    alreadyAddedBuildingsNames.add(buildingsCursor.getString(buildingsCursor.getColumnIndex("buildingName")));
                }
                Set<String> keySet = buildingsUriLocator.keySet();
                for (Iterator<String> iterator = keySet.iterator(); iterator.hasNext();) {
                    String buildingName =  iterator.next();
                    // Each matched name is taken out of the list, so by the end the list holds
                    // only stored buildings that the response no longer has.
                    if (alreadyAddedBuildingsNames.contains(buildingName)) {
                        alreadyAddedBuildingsNames.remove(buildingName);
                        continue;
                    }
                    SytetixUnitBuilding buildingStoreElement = new SytetixUnitBuilding();
                    buildingStoreElement.setBuildingName(buildingName);
                    buildingStoreElement.setUnitName("");
                    buildingStoreElement.setEtag("");
                    buildingStoreElement.setUri(buildingsUriLocator.get(buildingName));
                    buildingStoreElement.setType(0);
                    buildings.add(buildingStoreElement);
                }
                // New buildings are inserted before the stale ones are deleted. An empty list is
                // still passed to addUnits.
                dbBuildingUnits.addUnits(buildings);
                for (String buildingName : alreadyAddedBuildingsNames) {
                    dbBuildingUnits.removeUnitsFromBuilding(buildingName);
                    dbBuildingUnits.removeBuilding(buildingName);
                }
            }
        } finally {
            DbUtilHelper.closeCursor(buildingsCursor);
        } 
    }
    
    // This method looks if the unit for which we received the response is the the
    // last unit we subscribed to
    // or the unit we are logged in to
    private boolean isLastSubscribedUnitOrMyUnit(final String unit,
            final String building) {
        // Compares case-insensitively against the "building+unit" key of the last subscribed unit,
        // or checks both logged-in names. Example: unit "icu" in building "Main" matches a last
        // subscribed unit of "MAIN+ICU".
        return communicationManager.getLastSubscribedUnit().equalsIgnoreCase(
                building + "+" + unit)
                || (communicationManager.getLoggedUnitName().equalsIgnoreCase(
                        unit) && communicationManager.getLoggedBuldingName()
                                .equalsIgnoreCase(building));
    }
	
	
    /**
     * Removes the first user whose JabberId equals the given user's, ignoring case. It does
     * nothing when none matches.
     */
    private void remove(List<SytetixUser> userList, SytetixUser sytetixUser) {
        int size = userList.size();
        for (int i = 0; i < size; i++) {
            // The break is required: once an element is removed the list is shorter than size, so
            // continuing the loop could index past its end.
            if (userList.get(i).getJabberId().equalsIgnoreCase(sytetixUser.getJabberId())) {
                userList.remove(i);
                break;
            }
        }
        
    }
    /**
     * Uses the same case-insensitive JabberId match as remove, so the two agree on which user is
     * meant.
     */
    private boolean contains(List<SytetixUser> userList, SytetixUser sytetixUser) {
        boolean found = false;
        for (SytetixUser vu : userList) {
            if (vu.getJabberId().equalsIgnoreCase(sytetixUser.getJabberId())) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Unsubscribes every stale search result that is not flagged as subscribed and clears the
     * search flag on all of them. It changes and returns the same list it was given, which the
     * caller writes to the database.
     */
    private List<SytetixUser> unsubscribeOldSearchedUsers(List<SytetixUser> prevSearchUser) {
        for (SytetixUser sytetixUser : prevSearchUser) {
            if (sytetixUser.getSubscribed() != 1) {
                communicationManager.subscribeToUser(sytetixUser.getJabberId(), false, null);
            }
            sytetixUser.setSearchResult(0);
        }
        return prevSearchUser;
    }

	/**
	 * Empties the same list object in place, so earlier getFavorites results become empty as well.
	 */
	public void clearFavoritesList() {
		favoritesJidList.clear();
	}
	/**
	 * Copies the given names into the current list object instead of replacing it, unlike the
	 * favorites-response branch. A null argument is not accepted.
	 */
	public void setFavorites(List<String> favorites) {
		favoritesJidList.clear();
		favoritesJidList.addAll(favorites);
	}
	/**
	 * Returns the live list, not a copy, so changes the caller makes affect the engine's
	 * favorites.
	 */
	public List<String> getFavorites()
	{
	    return favoritesJidList;
	}
	/**
	 * Marks stored favorites as subscribed and favorite, and requests details for favorites that
	 * are not stored. It loops over a copy, so changes to the field during the loop do not affect
	 * the iteration.
	 */
	public void processFavorites() {
		SytetixUsersDb db  = null;
		Cursor cursorFavorites = null;
		try{
		    db = SytetixUsersDb.getInstance(SytetixService.sInstance.getApplicationContext()).open();
            List<String> favoritesJidListLocal = new ArrayList<String>(favoritesJidList);
            int size = favoritesJidListLocal.size();
            for(int i=0;i<size;i++)
            {
                String currentJid = favoritesJidListLocal.get(i);
                // Ids with no "@", or with "@" at index 0, are skipped.
                if(currentJid.indexOf('@')>0)
                {
                    try{
                        cursorFavorites = db.getUsers(currentJid);
                        if(cursorFavorites.getCount() > 0)
                        {
                            Logger.debug(SOURCE , "Sytetix User is " + currentJid + " And jid list is " + favoritesJidListLocal.get(i));
                            db.updateUserSubscribedAndFavorite(1 , 1 , 
                                    currentJid);
                        }
                        else
                        {
                            // The lookup passes only the local part, for example "bob" for
                            // "bob@host".
                            communicationManager.retrieveUserDetail(currentJid.substring(0 , currentJid.indexOf('@')));
                        }
                    } finally {
                        DbUtilHelper.closeCursor(cursorFavorites);
                    }
                }
            }
            // Observers are notified once after the loop, even when no favorite was updated.
            SytetixService.getContext().getContentResolver().notifyChange(SytetixColumns.UsersColumns.CONTENT_URI, null);
		} finally {
		    DbUtilHelper.closeDb(db);
		}
	}
}
