/*
 * Fetches one user's details over HTTP and turns the outcome into a Response that carries
 * building, unit, in-unit flag, users and entity tag. parseResponse reads the body through the
 * superclass and broadcasts the HTTP status for the requested building and unit. It then branches
 * on the status: success parses the JSON data array through Response.createUserDetail, not-found
 * builds a placeholder user, an entity-tag match reuses the cached tag, unauthorized disconnects
 * the login, and no response signals a timeout. In most branches the RestStateListener hears the
 * result, but only when it exists and shouldNotify returns true.
 */
package com.sytetix.service.communication.framework.rest.requests;

import android.content.Intent;

import com.sytetix.library.beans.SytetixUser;
import com.sytetix.library.events.SytetixEventUIFlow;
import com.sytetix.library.logging.Logger;
import com.sytetix.service.SytetixService;
import com.sytetix.service.comm.ApplicationEvents;
import com.sytetix.service.communication.framework.Request;
import com.sytetix.service.communication.framework.http.HttpResponseCode;
import com.sytetix.service.communication.framework.rest.manager.RestStateListener;
import com.sytetix.service.communication.framework.util.RequestHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SytetixUserDetailRequest extends SytetixHttpRequest {
    private static final String SOURCE = SytetixUserDetailRequest.class.getSimpleName();
    /**
     * Request context copied into the Response built by the read-failure, not-found, entity-tag
     * and no-response branches; the success Response gets only inUnit.
     */
    private String unitName;
    private String buildingName;
    private boolean inUnit;

    /**
     * eTag holds the tag of the cached copy; the success and entity-tag branches hand the eTag
     * field back to the listener.
     */
    public SytetixUserDetailRequest(String uri, RestStateListener stateListener, String etagFromCache, String building, String unit, boolean inUnit) {
        super(ApplicationEvents.USER_DETAIL_RECEIVED, stateListener);
        this.eTag = etagFromCache;
        this.uri = uri;
        this.unitName = unit;
        this.buildingName = building;
        this.inUnit = inUnit;
    }

    @Override
    public Response parseResponse(InputStream inpustream) throws Exception {
        Response userDetailResponse = null;

        try {
            // Must run before the status check, because the success branch later parses the
            // inherited response text. An IOException here returns a code -2 Response before any
            // broadcast or listener call.
            super.parseResponse(inpustream);
        } catch (IOException e) {
            Logger.debug(SOURCE, "parseResponse IOException ");
            userDetailResponse = new Response(-2, this);
            userDetailResponse.setBuilding(this.buildingName);
            userDetailResponse.setUnit(this.unitName);
            userDetailResponse.setInUnit(this.inUnit);
            return userDetailResponse;
        }

        final int httpStatusCode = getConnector().getStatusCode();

        // broadcast the received status code for this unit and building
        final Intent intent = new Intent("com.sytetix.library.userFromUnitReceived");
        intent.putExtra("com.sytetix.library.extraUnitName", unitName);
        intent.putExtra("com.sytetix.library.extraBuildingName", buildingName);
        intent.putExtra("com.sytetix.library.extraReceivedCode", httpStatusCode);
        intent.putExtra("com.sytetix.library.extraActionType", 1);
        intent.setFlags(Intent.FLAG_RECEIVER_FOREGROUND);
        // Receivers need the permission string passed here. The broadcast goes out for every
        // status that got past the read, including unauthorized and unexpected codes.
        SytetixService.getContext().sendBroadcast(intent, "com.sytetix.library.permission.ACCESS_SYTETIX_RECEIVERS");

        Logger.debug(SOURCE, "receive UserDetail " + httpStatusCode);

        if (httpStatusCode == HttpResponseCode.HTTP_RESPONSE_SUCCESS) {
            // A malformed body or a missing or non-array data field throws JSONException here; it
            // is not caught, so it leaves parseResponse before the listener is told anything.
            JSONObject object = new JSONObject(this.response.toString());
            JSONArray data = object.getJSONArray("data");

            userDetailResponse = new Response(httpStatusCode, this);
            userDetailResponse.setInUnit(this.inUnit);
            userDetailResponse.seteTag(this.eTag);
            String unitUrl = "";
            try {
                // createUserDetail throws only when the array holds a single entry that fails. The
                // listener then gets null users and a null tag, and the returned Response keeps an
                // empty user list.
                userDetailResponse.createUserDetail(data);
            } catch (JSONException e) {
                if (stateListener != null && stateListener.shouldNotify()) {
                    stateListener.onUserDetailReceived(null, null, this.inUnit, httpStatusCode, unitUrl);
                }
                Logger.exception(SOURCE, e);
                return userDetailResponse;
            }

            // unitURL holds the related unit link of the last entry parsed, so with several users
            // the last one wins; in-unit requests and an empty array send an empty string.
            if (!this.inUnit && userDetailResponse.getUnitURL() != null){
                unitUrl = userDetailResponse.getUnitURL();
            }

            if (stateListener != null && stateListener.shouldNotify()) {
                stateListener.onUserDetailReceived(userDetailResponse.getSytetixUsers(), eTag, this.inUnit, httpStatusCode, unitUrl);
            }
        } else if (httpStatusCode == HttpResponseCode.HTTP_RESPONSE_NOT_FOUND) {
            userDetailResponse = new Response(getConnector().getStatusCode(), this);
            userDetailResponse.setBuilding(buildingName);
            userDetailResponse.setUnit(unitName);
            ArrayList<SytetixUser> users = new ArrayList<SytetixUser>();
            SytetixUser user = new SytetixUser();
            user.setBuilding(this.buildingName);
            user.setUnit(this.unitName);
            users.add(user);

            if (stateListener != null && stateListener.shouldNotify()) {
                stateListener.onUserDetailReceived(users, null, this.inUnit, httpStatusCode, "");
            }
            userDetailResponse.setSytetixUsers(users);
            userDetailResponse.setInUnit(this.inUnit);
            // The user id is the last path segment of the request URI, e.g. ".../users/abc" gives
            // "abc". A URI with no '/' gives lastIndexOf -1, so the whole string is used.
            if (!this.inUnit) {
                userDetailResponse.setUserJid(uri.substring(uri.lastIndexOf('/') + 1, uri.length()));
            }
        } else if (httpStatusCode == HttpResponseCode.HTTP_RESPONSE_ETAG_SUCCESS) {
            userDetailResponse = new Response(getConnector().getStatusCode(), this);
            userDetailResponse.setBuilding(buildingName);
            userDetailResponse.setUnit(unitName);
            userDetailResponse.setInUnit(this.inUnit);

            if (stateListener != null && stateListener.shouldNotify()) {
                stateListener.onUserDetailReceived(userDetailResponse.getSytetixUsers(), eTag, this.inUnit, httpStatusCode,"");
            }
        } else if (httpStatusCode == HttpResponseCode.HTTP_RESPONSE_NOT_AUTHORIZED) {
            Logger.error(SOURCE, "Authentication Failure.  Disconnect User");
            SytetixService.sInstance.getLoginStateMachine().onDisconnected(false, true, SytetixEventUIFlow.USER_DISCONNECTED);
        } else {
            // Only the no-response code is handled here; any other status falls through, and
            // parseResponse returns null. A timeout builds the same code -2 Response as a read
            // failure.
            if (httpStatusCode == HttpResponseCode.HTTP_NO_RESPONSE) {
                if (stateListener != null && stateListener.shouldNotify()) {
                    stateListener.onCommunicationTimeout();
                }
                userDetailResponse = new Response(-2, this);
                userDetailResponse.setBuilding(buildingName);
                userDetailResponse.setUnit(unitName);
                userDetailResponse.setInUnit(this.inUnit);
                return userDetailResponse;
            }
        }
        return userDetailResponse;
    }

    /**
     * Result holder for one user-detail request. building and unit come from the request through
     * the setters, or from each parsed user in turn after createUserDetail, so they reflect the
     * last entry processed.
     */
    public static class Response extends com.sytetix.service.communication.framework.Response {
        private ArrayList<SytetixUser> sytetixUsers;
        private String unitURL;
        private String buildingURL;
        private String building;
        private String unit;
        private boolean inUnit;
        private String eTag;
        private String userJid;

        public Response(int code, Request req) {
            super(code, req);
        }

        /**
         * Builds the user list from the response data array, along with the
         * related building and unit URLs.
         * @param array user objects from the response
         * @throws JSONException if the only entry of the array cannot be parsed
         */
        public void createUserDetail(JSONArray array) throws JSONException {
            // Entries are parsed one by one: with two or more, a bad entry is logged and skipped
            // and the rest are kept. createSytetixUser sets unit and building before it reads
            // related, so a skipped entry can still leave its values in those fields.
            int numbersOfUsers = array.length();
            JSONObject object;
            sytetixUsers = new ArrayList<SytetixUser>();
            for (int i = 0; i < numbersOfUsers; i++) {
                try {
                    object = array.getJSONObject(i);
                    sytetixUsers.add(createSytetixUser(object));
                } catch (JSONException e) {
                    Logger.error(SOURCE, "createUserDetail exception: user size = " + numbersOfUsers);
                    if (numbersOfUsers == 1) {
                        throw new JSONException(e.getMessage());
                    }
                }
            }
        }

        /**
         * Each user object needs a related object with building and unit strings; their values
         * overwrite the URL fields on every call.
         */
        private SytetixUser createSytetixUser(JSONObject jsono) throws JSONException {
            SytetixUser sytetixUser = RequestHelper.createSytetixUserFromJson(jsono);
            unit = sytetixUser.getUnit();
            building = sytetixUser.getBuilding();

            JSONObject related = jsono.getJSONObject("related");
            setBuildingURL(related.getString("building"));
            setUnitURL(related.getString("unit"));

            return sytetixUser;
        }

        /**
         * Null unless createUserDetail or setSytetixUsers has run, as in the entity-tag,
         * no-response and read-failure branches.
         */
        public ArrayList<SytetixUser> getSytetixUsers() {
            return sytetixUsers;
        }

        public void setSytetixUsers(ArrayList<SytetixUser> sytetixUsers) {
            this.sytetixUsers = sytetixUsers;
        }

        public String getUnitURL() {
            return unitURL;
        }

        public void setUnitURL(String unitURL) {
            this.unitURL = unitURL;
        }

        public String getBuildingURL() {
            return buildingURL;
        }

        public void setBuildingURL(String buildingURL) {
            this.buildingURL = buildingURL;
        }

        public String getBuilding() {
            return building;
        }

        public void setBuilding(String building) {
            this.building = building;
        }

        public String getUnit() {
            return unit;
        }

        public void setUnit(String unit) {
            this.unit = unit;
        }

        public boolean isInUnit() {
            return inUnit;
        }

        public void setInUnit(boolean inUnit) {
            this.inUnit = inUnit;
        }

        public String getUserJid() {
            return userJid;
        }

        public void setUserJid(String userJid) {
            this.userJid = userJid;
        }

        public String geteTag() {
            return eTag;
        }

        public void seteTag(String eTag) {
            this.eTag = eTag;
        }
    }
}
