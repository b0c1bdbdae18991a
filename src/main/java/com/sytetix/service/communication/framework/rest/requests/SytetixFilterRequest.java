/*
 * Fetches a filtered list of users with a GET to the URL given at construction and turns the JSON
 * reply into a Response. parseResponse first lets the base class read the body into response and
 * record any ETag. Then, only on HTTP 200, it reads the top-level "data" array and has the nested
 * Response build one SytetixUser per entry through RequestHelper. Any other status, or any
 * exception while parsing, yields null. The Response also keeps the building, unit and related
 * URLs seen in the entries it parsed.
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

public class SytetixFilterRequest extends SytetixHttpRequest
{
    private static final String SOURCE = SytetixFilterRequest.class.getSimpleName();

    public SytetixFilterRequest(final String filterUrl, final RestStateListener stateListener)
    {
        // Results are tagged with the FILTER_DETAIL_RECEIVED event; uri is the only state the base
        // class needs to build the GET.
        super(ApplicationEvents.FILTER_DETAIL_RECEIVED, stateListener);
        uri = filterUrl;
    }

    @Override
    public Response parseResponse(final InputStream inpustream) throws Exception
    {
        super.parseResponse(inpustream);
        try
        {
            Logger.debug(SOURCE, "Filter response is  " + response);
            // A non-200 status falls through to the final return, so an HTTP error and a parse
            // failure both give the caller null.
            if (getConnector().getStatusCode() == HttpURLConnection.HTTP_OK)
            {
                final JSONObject jsonObject = new JSONObject(response.toString());
                final JSONArray data = jsonObject.getJSONArray("data");
                final Response filterResponse = new Response(HttpURLConnection.HTTP_OK, this);
                filterResponse.createUserDetail(data);
                return filterResponse;
            }
        }
        catch (Exception e)
        {
            // JSON errors, such as a body without a "data" array, are logged here and also end in
            // null.
            Logger.exception(SOURCE, e);

        }
        return null;

    }


    public static class Response extends com.sytetix.service.communication.framework.Response
    {

        private ArrayList<SytetixUser> sytetixUsers;
        /**
         * building and unit are overwritten by each entry processed, so after createUserDetail
         * they hold the values of the last entry reached; with three entries, the third.
         */
        private String building;
        private String unit;
        private String buildingURL;
        private String unitURL;

        public Response(final int status, final Request request)
        {
            super(status, request);
        }

        /**
         * Entries that fail to parse are logged and skipped, so the list can be shorter than data.
         * An empty array gives an empty list. Before this runs, getSytetixUsers returns null.
         */
        public void createUserDetail(final JSONArray data)
        {
            final int size = data.length();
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


        private SytetixUser createSytetixUserFromJson(final JSONObject object) throws JSONException
        {
            final SytetixUser sytetixUser = RequestHelper.createSytetixUserFromJson(object);
            // These two assignments run before the "related" lookup, so an entry lacking "related"
            // still changes unit and building even though it is left out of the list.
            unit = sytetixUser.getUnit();
            building = sytetixUser.getBuilding();

            // Each entry needs a "related" object with "building" and "unit" strings; a missing
            // key throws JSONException, which createUserDetail logs before moving to the next
            // entry.
            final JSONObject related = object.getJSONObject("related");
            setBuildingURL(related.getString("building"));
            setUnitURL(related.getString("unit"));

            return sytetixUser;

        }


        public ArrayList<SytetixUser> getSytetixUsers()
        {
            return sytetixUsers;
        }


        public String getUnitURL()
        {
            return unitURL;
        }


        public void setUnitURL(String unitURL)
        {
            this.unitURL = unitURL;
        }


        public String getBuildingURL()
        {
            return buildingURL;
        }


        public void setBuildingURL(String buildingURL)
        {
            this.buildingURL = buildingURL;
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

    }

}
