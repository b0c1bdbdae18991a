/*
 * Maps one user JSON object to a SytetixUser for the user-detail parsing path.
 */
package com.sytetix.service.communication.framework.util;

import com.sytetix.library.beans.SytetixUser;
import com.sytetix.service.communication.framework.rest.manager.RestCommunicationManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestHelper {

    /**
     * Keys read with getString are required and throw JSONException when absent: building,
     * name_first, name_last, photo, title, unit and xmpp_id.
     */
    public static SytetixUser createSytetixUserFromJson(JSONObject jsonob) throws JSONException {
        String building = jsonob.getString("building");
        String firstName = jsonob.getString("name_first");
        String lastName = jsonob.getString("name_last");
        // Defaults to the first and last names joined by a space, e.g. X and Y give "X Y"; phone
        // defaults to an empty string.
        String displayName = jsonob.optString("name_display", firstName + " " + lastName);
        String phone = jsonob.optString("phone", "");
        String photo_url = jsonob.getString("photo");
        String title = jsonob.getString("title");
        String unit = jsonob.getString("unit");
        String xmpp_id = jsonob.getString("xmpp_id");
        boolean onCall = false;
        // On-call stays false unless status is an object; an array is ignored, but an object
        // without oncall throws.
        if (jsonob.has("status") ) {

            Object objectStatus = jsonob.get("status");
            if (!(objectStatus instanceof JSONArray)) {
                if (objectStatus instanceof JSONObject) {
                    JSONObject status = (JSONObject) objectStatus;
                    onCall = status.getBoolean("oncall");
                }
            }
        }
        // A non-empty photo path is treated as relative and prefixed with the HTTP server URL; an
        // empty one stays empty.
        if (!"".equalsIgnoreCase(photo_url)) {
            photo_url = RestCommunicationManager.getHttpServerUrl() + photo_url;
        }

        SytetixUser sytetixUser = new SytetixUser(xmpp_id, firstName, lastName, displayName, displayName, title, unit, "", phone, photo_url, 0, 0, 0, 0, 0);
        sytetixUser.setBuilding(building);
        sytetixUser.setOnCall(onCall);
        return sytetixUser;
    }
}
