/*
 * Fetches a list of buildings and builds a table mapping each building's title to its URI, which
 * it hands to the state listener. The base class's parseResponse runs first, and the inherited
 * response text is then parsed as JSON. A Response carrying the HTTP status is returned on every
 * path that completes. Its table stays empty unless the status is success.
 */
package com.sytetix.service.communication.framework.rest.requests;

import com.sytetix.library.logging.Logger;
import com.sytetix.service.comm.ApplicationEvents;
import com.sytetix.service.communication.framework.Request;
import com.sytetix.service.communication.framework.http.HttpResponseCode;
import com.sytetix.service.communication.framework.rest.manager.RestStateListener;

import java.io.InputStream;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SytetixBuildingsRequest extends SytetixHttpRequest {

    private static final String SOURCE = SytetixBuildingsRequest.class.getSimpleName();

    public SytetixBuildingsRequest(String uri, RestStateListener listener) {
        super(ApplicationEvents.BUILDINGS_RECEIVED, listener);
        this.uri = uri;
    }

    @Override
    public Response parseResponse(InputStream inpustream) throws Exception {
        super.parseResponse(inpustream);
        Logger.debug(SOURCE, "SytetixBuildingsRequest status code = "+ getConnector().getStatusCode() +" Buildings are  " + response);

        // The same status drives both the returned Response and the listener callback chosen
        // below.
        int statusCode = getConnector().getStatusCode();
        Response response1 = new Response(statusCode, this);

        if ( statusCode == HttpResponseCode.HTTP_RESPONSE_SUCCESS) {
            JSONObject jsonObject = new JSONObject(response.toString());
            // The reply must contain a "data" array; otherwise a JSONException leaves this method
            // before the listener is told.
            JSONArray data = jsonObject.getJSONArray("data");
            response1.createBuildingsUriTable(data);
            if(stateListener != null && stateListener.shouldNotify())
                stateListener.onBuildingsReceived(response1.getBuildingsUriLocator());
        }else{
            if(stateListener != null && stateListener.shouldNotify()){
                // No response is reported as a communication timeout; any other failure status
                // delivers a null table instead.
                if(statusCode == HttpResponseCode.HTTP_NO_RESPONSE)
                    stateListener.onCommunicationTimeout();
                else
                    stateListener.onBuildingsReceived(null);
            }
        }

        return response1;
    }

    public static class Response extends com.sytetix.service.communication.framework.Response {

        private Hashtable<String, String> buildingsUriLocator = new Hashtable<String, String>();

        public Response(int statusCode, Request request) {
            super(statusCode, request);
        }

        /**
         * Entries missing "title" or "uri" are logged and skipped, and the loop goes on. A
         * repeated title keeps the URI of the last such entry.
         */
        public void createBuildingsUriTable(JSONArray buildingsObject) {
            int size = buildingsObject.length();
            for (int i = 0; i < size ; i++) {
                try {
                    JSONObject buildingJson = buildingsObject.getJSONObject(i);
                    buildingsUriLocator.put(buildingJson.getString("title"), buildingJson.getString("uri"));
                } catch (JSONException e) {
                    Logger.exception(SOURCE, e);
                }
            }
        }

        public Hashtable<String, String> getBuildingsUriLocator() {
            return buildingsUriLocator;
        }
    }
}
