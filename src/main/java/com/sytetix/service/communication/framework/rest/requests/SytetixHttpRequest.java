/*
 * Base class for the GET requests to the JSON REST service. Subclasses set uri or override getUrl.
 * They call super.parseResponse first, so the body lands in response and any ETag is saved, and
 * then parse response themselves. getParameters supplies the headers: Basic authorization from the
 * credentials that every instance shares through the static fields, and If-None-Match from eTag.
 */
package com.sytetix.service.communication.framework.rest.requests;

import android.util.Base64;

import com.sytetix.service.comm.EventType;
import com.sytetix.service.communication.framework.Response;
import com.sytetix.service.communication.framework.http.HttpRequest;
import com.sytetix.service.communication.framework.rest.manager.RestStateListener;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class SytetixHttpRequest extends HttpRequest
{

    protected String uri;
    /**
     * Sent as If-None-Match and replaced by the server's ETag after each read; only a null value
     * leaves the header out.
     */
    protected String eTag = "";
    protected RestStateListener stateListener;
    protected StringBuilder response;
    /**
     * Static, so one setUserNameAndPassword call applies to every request whose headers are built
     * after it.
     */
    private static String userName;
    private static String password;


    protected SytetixHttpRequest(final EventType eventType, final RestStateListener stateListener)
    {
        super(eventType);
        this.stateListener = stateListener;
    }


    @Override
    protected String getUrl()
    {
        return uri;
    }


    @Override
    protected String getRequestMethod()
    {
        return "GET";
    }


    @Override
    public String getContentType()
    {
        return "application/json";
    }


    @Override
    public Map<String, String> getParameters()
    {
        final Map<String, String> parameters = new HashMap<String, String>();
        String creds = userName + ":" + password;
        // Base64.NO_WRAP keeps the output on one line, with no line breaks in the header
        // value.
        String authorization = "Basic " + Base64.encodeToString(creds.getBytes(),
                Base64.NO_WRAP);
        parameters.put("Authorization", authorization.trim());
        if(eTag != null)
        {
            parameters.put("If-None-Match", eTag);
        }
        return parameters;
    }


    @Override
    public Response parseResponse(final byte[] bytes)
    {
        return null;
        // Nothing to do

    }


    @Override
    public Response parseResponse(final InputStream inpustream) throws Exception
    {
        // A null stream leaves response as it was; both paths return null, and subclasses build
        // their own Response from the response field.
        if (inpustream != null)
        {
            final BufferedReader r = new BufferedReader(new InputStreamReader(inpustream));
            // available() only sizes the builder; the loop below reads until the end of the
            // stream.
            response = new StringBuilder(inpustream.available());
            String line;
            while ((line = r.readLine()) != null)
            {
                // readLine strips line breaks, so a multi-line body becomes one line, which the
                // JSON parsing in subclasses still accepts.
                response.append(line);
            }
            final List<String> incomingEtag = getConnector().getResponseHeaders("ETag");
            if(incomingEtag != null)
            {
                // Only the first ETag value is kept; with no ETag header the previous eTag stays.
                eTag = incomingEtag.get(0);
            }
            return null;
        }

        return null;
    }


    public static void setUserNameAndPassword(final String username, final String password)
    {
        SytetixHttpRequest.userName = username;
        SytetixHttpRequest.password = password;
    }


    public static String getUsername()
    {
        return userName;

    }
}
