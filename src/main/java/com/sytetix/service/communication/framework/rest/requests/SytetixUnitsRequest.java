/*
 * Fetches the units of one building and hands them to the RestStateListener as a title-to-uri
 * table, using an ETag so unchanged data can come back as 304. The caller's eTag goes out as
 * If-None-Match, and the base class replaces it with any ETag the server returns before this class
 * reads it. Status 200 fills the table and takes the building name from the reply's metadata.
 * Other statuses, 304 included, pass a null table and name, and status 0 is first reported as a
 * timeout. Every call that does not throw returns a Response carrying the status.
 */
package com.sytetix.service.communication.framework.rest.requests;

import com.sytetix.library.logging.Logger;
import com.sytetix.service.comm.ApplicationEvents;
import com.sytetix.service.communication.framework.Request;
import com.sytetix.service.communication.framework.rest.manager.RestStateListener;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SytetixUnitsRequest extends SytetixHttpRequest
{
    private static final String SOURCE = SytetixUnitsRequest.class.getSimpleName();
    private String buildingName;



    public SytetixUnitsRequest(final String uri, final RestStateListener stateListener, String eTag, final String buildingName)
    {
        super(ApplicationEvents.UNITS_FOR_BUILDING_RECIEVED, stateListener);
        this.uri = uri;
        // A null eTag makes getParameters leave out If-None-Match, so the server has no ETag to
        // compare.
        this.eTag = eTag;
        this.buildingName = buildingName;
    }

    @Override
    public Response parseResponse(final InputStream inpustream) throws Exception
    {
        super.parseResponse(inpustream);
        int responseCode = getConnector().getStatusCode();
        final Response unitsResponse = new Response(responseCode, this);
        Logger.debug(SOURCE, "Units are  " + responseCode);
        if (responseCode == HttpURLConnection.HTTP_OK)
        {
            final JSONObject jsonObject = new JSONObject(response.toString());
            final JSONArray data = jsonObject.getJSONArray("data");
            unitsResponse.createUnitsUriTable(data);
            // This local name, read from meta.hierarchy_nodes.building, is what the 200 path
            // reports; the name given to the constructor is used only on the error path.
            String buildingName = jsonObject.getJSONObject("meta").getJSONObject("hierarchy_nodes").getString("building");
            unitsResponse.setBuildingName(buildingName);
            unitsResponse.seteTag(eTag);
            if (stateListener != null && stateListener.shouldNotify())
            {
                // eTag already holds the server's new ETag when one was sent, so the listener
                // receives the value that matches this data.
                stateListener.onUnitsFromBuildingReceived(unitsResponse.getUnitsUriLocator(), buildingName, eTag, responseCode);
            }
        }

        else if(responseCode == HttpURLConnection.HTTP_NOT_MODIFIED)
        {
            if (stateListener != null && stateListener.shouldNotify())
            {
                // On 304 the Response has an empty table and no building name; only the eTag and
                // the code reach the listener.
                stateListener.onUnitsFromBuildingReceived(null, null, eTag, responseCode);
            }
        }

        else
        {
            // Only this path copies the constructor's building name onto the Response; the table
            // stays empty.
            unitsResponse.setBuildingName(buildingName);
            if (stateListener != null && stateListener.shouldNotify())
            {
                if(responseCode == 0)
                {
                    stateListener.onCommunicationTimeout();
                }
                stateListener.onUnitsFromBuildingReceived(null, null, eTag, responseCode);
            }
        }
        return unitsResponse;
    }


    public static class Response extends com.sytetix.service.communication.framework.Response
    {
        private Hashtable<String, String> unitsUriLocator;
        private String buildingName;
        private String eTag;

        public Response(final int status, final Request request)
        {
            super(status, request);
            unitsUriLocator = new Hashtable<String, String>();
        }

        public void createUnitsUriTable(final JSONArray data)
        {
            final int size = data.length();
            for (int i = 0; i < size; i++)
            {
                try
                {
                    final JSONObject object = data.getJSONObject(i);
                    // A repeated title keeps the last uri; an entry missing title or uri is logged
                    // and skipped.
                    unitsUriLocator.put(object.getString("title"), object.getString("uri"));
                }
                catch (final JSONException e)
                {
                    Logger.exception(SOURCE, e);
                }
            }

        }


        public Hashtable<String, String> getUnitsUriLocator()
        {
            return unitsUriLocator;
        }


        public void setUnitsUriLocator(Hashtable<String, String> unitsUriLocator)
        {
            this.unitsUriLocator = unitsUriLocator;
        }


        public String getBuildingName()
        {
            return buildingName;
        }


        public void setBuildingName(String buildingName)
        {
            this.buildingName = buildingName;
        }


        public String geteTag()
        {
            return eTag;
        }


        public void seteTag(String eTag)
        {
            this.eTag = eTag;
        }
    }

}
