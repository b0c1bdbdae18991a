/*
 * Requests the hierarchy listing at a given URI and maps each entry's "title" to its "uri" for the
 * RestStateListener. parseResponse always returns a Response carrying the HTTP status. On 200 it
 * fills the table from the "data" array and passes it to the listener; otherwise it passes null. A
 * status of 0 is first reported as a communication timeout. The listener is called only when it is
 * set and its shouldNotify returns true.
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

public class SytetixHierarchyRequest extends SytetixHttpRequest
{

    private static final String SOURCE = SytetixHierarchyRequest.class.getSimpleName();

    public SytetixHierarchyRequest(final String uri, final RestStateListener stateListener)
    {
        super(ApplicationEvents.HIERARCHY_RECEIVED, stateListener);
        this.uri = uri;

    }

    @Override
    public Response parseResponse(final InputStream inpustream) throws Exception
    {
        super.parseResponse(inpustream);
        Logger.debug(SOURCE, "Hierarchy is  " + response);
        final int statusCode = getConnector().getStatusCode();
        // Built before the status check so that a Response exists for every status; for a non-200
        // status its table stays empty.
        final Response hierarchyResponse = new Response(statusCode, this);

        if (statusCode == HttpURLConnection.HTTP_OK)
        {
            // A body that is not valid JSON or has no "data" array throws out of this method, and
            // the listener is not called.
            final JSONObject jsonObject = new JSONObject(response.toString());
            final JSONArray data = jsonObject.getJSONArray("data");
            hierarchyResponse.createUriTable(data);
            if (stateListener != null && stateListener.shouldNotify())
            {
                stateListener.onHierarchyReceived(hierarchyResponse.getUriLocator());
            }
        }
        else
        {
            if (stateListener != null && stateListener.shouldNotify())
            {
                if(statusCode == 0)
                {
                    stateListener.onCommunicationTimeout();
                }
                stateListener.onHierarchyReceived(null);
            }
        }
        return hierarchyResponse;
    }


    public static class Response extends com.sytetix.service.communication.framework.Response
    {
        private Hashtable<String, String> uriLocator;

        public Response(final int status, final Request request)
        {
            super(status, request);
            uriLocator = new Hashtable<String, String>();
        }

        public void createUriTable(final JSONArray data)
        {
            final int size = data.length();
            for (int i = 0; i < size; i++)
            {
                try
                {
                    final JSONObject object = data.getJSONObject(i);
                    // Hashtable keeps one value per key, so a repeated title keeps the uri of its
                    // last entry; an entry missing either key is logged and skipped.
                    uriLocator.put(object.getString("title"), object.getString("uri"));
                }
                catch (final JSONException e)
                {
                    Logger.exception(SOURCE, e);
                }
            }

        }


        public Hashtable<String, String> getUriLocator()
        {
            return uriLocator;
        }

    }
}
