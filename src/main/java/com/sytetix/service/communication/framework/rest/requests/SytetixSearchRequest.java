/*
 * Runs a user search against a given URL and returns the matching users with the search text and a
 * subscribe flag attached, so the receiver can relate the reply to its query. On HTTP 200 the
 * "data" array is turned into SytetixUser objects through RequestHelper. On any other status it
 * returns a Response with that status and the search text but no users. Exceptions during parsing
 * are logged and give null.
 */
package com.sytetix.service.communication.framework.rest.requests;

import com.sytetix.library.beans.SytetixUser;
import com.sytetix.library.logging.Logger;
import com.sytetix.service.comm.ApplicationEvents;
import com.sytetix.service.communication.framework.Request;
import com.sytetix.service.communication.framework.rest.manager.RestStateListener;
import com.sytetix.service.communication.framework.util.RequestHelper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SytetixSearchRequest extends SytetixHttpRequest
{
    private static final String SOURCE = SytetixSearchRequest.class.getSimpleName();

    /**
     * Not used to build the request; it is only copied onto a successful Response.
     */
    private boolean subscribe;
    private String searchString;

    public SytetixSearchRequest(final String filterUrl, final RestStateListener stateListener, final boolean subscribe, String searchString) {
        super(ApplicationEvents.SEARCH_RESPONSE_RECEIVED, stateListener);
        uri = filterUrl;
        this.subscribe = subscribe;
        this.searchString = searchString;
    }

    @Override
    public Response parseResponse(final InputStream inpustream) throws Exception {
        super.parseResponse(inpustream);
        try {
            int statusCode = getConnector().getStatusCode();
            Logger.debug(SOURCE, "Search response is  " + response + " statusCode = " + statusCode);
            if (statusCode == HttpURLConnection.HTTP_OK) {
                final JSONObject jsonObject = new JSONObject(response.toString());
                final JSONArray data = jsonObject.getJSONArray("data");
                final Response searchResponse = new Response(HttpURLConnection.HTTP_OK, this);
                searchResponse.createUserDetail(data);
                searchResponse.setSubscribe(subscribe);
                searchResponse.setSearchStringe(searchString);
                return searchResponse;
            }
            else
            {
                // The error Response leaves getSytetixUsers null and canSubscribe false, since
                // neither is set on this path.
                Response errorResponse = new Response(statusCode, this);
                errorResponse.setSearchStringe(searchString);
                return errorResponse;
            }
        } catch (Exception e) {
            Logger.exception(SOURCE, e);

        }
        return null;

    }


    public static class Response extends com.sytetix.service.communication.framework.Response
    {

        /**
         * Null until createUserDetail runs; an empty "data" array gives an empty list.
         */
        private ArrayList<SytetixUser> sytetixUsers;
        private String building;
        private String unit;
        private boolean subscribe;
        private String searchString;

        public Response(final int status, final Request request)
        {
            super(status, request);
        }

        public void createUserDetail(final JSONArray data)
        {
            final int size = data.length();
            // An entry that RequestHelper cannot convert is logged and skipped, so the list may be
            // shorter than data.
            sytetixUsers = new ArrayList<SytetixUser>();
            for (int i = 0; i < size; i++)
            {
                try
                {
                    final JSONObject object = data.getJSONObject(i);
                    sytetixUsers.add(createSytetixUserFromJson(object));
                }
                catch (final JSONException e)
                {
                    Logger.exception(SOURCE, e);
                }
            }

        }


        private SytetixUser createSytetixUserFromJson(final JSONObject object) throws JSONException {

            final SytetixUser sytetixUser = RequestHelper.createSytetixUserFromJson(object);
            // building and unit are overwritten for each entry, so after the loop they hold the
            // last converted entry's values, and they stay null for an empty array.
            unit = sytetixUser.getUnit();
            building = sytetixUser.getBuilding();
            return sytetixUser;

        }


        public ArrayList<SytetixUser> getSytetixUsers()
        {
            return sytetixUsers;
        }


        public String getBuilding()
        {
            return building;
        }


        public void setBuilding(String building)
        {
            this.building = building;
        }


        public String getUnit()
        {
            return unit;
        }


        public void setUnit(String unit)
        {
            this.unit = unit;
        }

        /**
         * Carries the flag passed to the request constructor on a 200 reply, and false on any
         * other status.
         */
        public boolean canSubscribe()
        {
            return subscribe;
        }

        public void setSubscribe(boolean subscribe)
        {
            this.subscribe = subscribe;
        }

        public String getSearchString()
        {
            return searchString;
        }

        public void setSearchStringe(String searchString)
        {
            this.searchString = searchString;
        }
    }

}
