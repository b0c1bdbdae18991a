/*
 * Talks to the on-call endpoints in one of three modes chosen by requestType: list the on-call
 * users, read one user's on-call status, or set it. The mode decides the URL built from baseUrl
 * and userJabberId, the HTTP method, whether prepareRequest writes a JSON body, and how
 * parseResponse reads the reply. Only the user list is pushed to the RestStateListener. A status
 * read is returned in a Response, and any other mode or status yields null.
 */
package com.sytetix.service.communication.framework.rest.requests;

import com.sytetix.library.logging.Logger;
import com.sytetix.service.comm.ApplicationEvents;
import com.sytetix.service.communication.framework.Request;
import com.sytetix.service.communication.framework.rest.manager.RestStateListener;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SytetixOnCallRequest extends SytetixHttpRequest {
    private static final String GET_ON_CALL_USERS_STATUS_END_URL = "/user/all/?status=oncall:true";
    private static final String GET_ON_CALL_USER_STATUS_URL_FIRST_PART = "/user/id/";
    private static final String GET_ON_CALL_USER_STATUS_URL_SECCOND_PART = "/status";
    private static final String SOURCE = SytetixOnCallRequest.class.getSimpleName();

    /**
     * Values for requestType; any other value, such as the default 0, uses the inherited uri with
     * GET, and parseResponse then returns null.
     */
    public static final int ON_CALL_TYPE_USERS = 3;
    public static final int ON_CALL_TYPE_USER_STATUS = 2;
    public static final int ON_CALL_TYPE_SET = 1;
    private int requestType = 0;
    private String baseUrl;
    private String userJabberId;
    private boolean onCallStatus;

    public SytetixOnCallRequest(final String baseUrl, final RestStateListener stateListener, final int requestType,
                               final String userJabberId, final boolean onCallStatus) {
        super(ApplicationEvents.ON_CALL_RECEIVED, stateListener);
        this.requestType = requestType;
        this.baseUrl = baseUrl;
        this.userJabberId = userJabberId;
        this.onCallStatus = onCallStatus;
    }

    @Override
    protected String getUrl()
    {
        // For baseUrl B and id u1, types 2 and 1 both give B/user/id/u1/status, and type 3 gives
        // B/user/all/?status=oncall:true; types 1 and 2 differ only by method and body.
        return requestType == ON_CALL_TYPE_USERS ? baseUrl + GET_ON_CALL_USERS_STATUS_END_URL :
                requestType ==  ON_CALL_TYPE_USER_STATUS ? baseUrl+GET_ON_CALL_USER_STATUS_URL_FIRST_PART +
                        userJabberId + GET_ON_CALL_USER_STATUS_URL_SECCOND_PART : requestType == ON_CALL_TYPE_SET ?
                        baseUrl+GET_ON_CALL_USER_STATUS_URL_FIRST_PART + userJabberId +
                                GET_ON_CALL_USER_STATUS_URL_SECCOND_PART : super.getUrl();
    }

    @Override
    protected String getRequestMethod() {
        // Reading and setting share a URL, so this PUT is what makes type 1 a write.
        return requestType == ON_CALL_TYPE_SET ? "PUT" : super.getRequestMethod();
    }

    @Override
    public Response parseResponse(final InputStream inpustream) throws Exception
    {
        super.parseResponse(inpustream);
        Logger.debug(SOURCE, "on call Response " + response);
        if(requestType == ON_CALL_TYPE_USERS)
        {
            int httpStatusCode = getConnector().getStatusCode();
            if (httpStatusCode == HttpURLConnection.HTTP_OK)
            {
                // A JSON error here is not caught and leaves the method as an exception, before
                // any listener call.
                final JSONObject jsonObject = new JSONObject(response.toString());
                final JSONArray data = jsonObject.getJSONArray("data");
                final Response onCallUsers = new Response(HttpURLConnection.HTTP_OK, this, requestType);
                onCallUsers.createOnCallUsers(data);
                if (stateListener != null && stateListener.shouldNotify())
                    {
                    // The listener gets the same list that the returned Response holds.
                    stateListener.onCallUsersReceived(onCallUsers.getSytetixUsersJabberId());
                }
                return onCallUsers;
            }
        }
        else if(requestType == ON_CALL_TYPE_USER_STATUS)
        {
            int httpStatusCode = getConnector().getStatusCode();
            if(httpStatusCode == HttpURLConnection.HTTP_OK)
            {
                final JSONObject jsonObject = new JSONObject(response.toString());
                // For a status read, "data" is a single object rather than an array.
                final JSONObject data = jsonObject.getJSONObject("data");
                final Response onCallUser = new Response(HttpURLConnection.HTTP_OK, this, requestType);
                onCallUser.createIsOnCall(data);
                return onCallUser;
            }

        }
        return null;

    }

    @Override
    public void prepareRequest() throws Exception
    {
        super.prepareRequest();
        // The body is {"oncall":"true"} or {"oncall":"false"}: the flag goes out as a string, the
        // same form createIsOnCall reads back.
        if(requestType == ON_CALL_TYPE_SET)
        {
            final JSONObject data = new JSONObject();
            try
            {
                data.put("oncall", String.valueOf(onCallStatus));
                Logger.debug(SOURCE, "ON CALL is" + data);
            }
            catch (final JSONException e)
            {
                throw e;
            }
            getConnector().setInput(data.toString().getBytes());
        }
    }

    public static class Response extends com.sytetix.service.communication.framework.Response {

        private int requestType;
        /**
         * Null until createOnCallUsers runs, so it stays null in a status-read Response.
         */
        private ArrayList<String> sytetixUsersJabberId;
        /**
         * No parsing here fills this; only setUserJabberId sets it.
         */
        private String userJabberId;
        private boolean onCall;

        public Response(final int status, final Request request, final int requestType) {
            super(status, request);
            this.requestType = requestType;
        }

        public void getUserState(JSONArray data){
        }

        public void createOnCallUsers(final JSONArray data) {
            final int size = data.length();
            sytetixUsersJabberId = new ArrayList<String>();
            for (int i = 0; i < size; i++) {
                try {
                    // An entry that cannot be read as a string is logged and skipped, so the list
                    // may be shorter than data.
                    sytetixUsersJabberId.add(data.getString(i));
                } catch (final JSONException e) {
                    Logger.exception(SOURCE, e);
                }
            }

        }

        public void createIsOnCall(final JSONObject data)
        {
            try
            {
                // Boolean.valueOf gives true only for "true", ignoring case; any other text, or a
                // missing key (logged), leaves onCall false.
                onCall = Boolean.valueOf(data.getString("oncall"));
            }
            catch (final JSONException e)
            {
                Logger.exception(SOURCE, e);
            }

        }

        public List<String> getSytetixUsersJabberId()
        {
            return sytetixUsersJabberId;
        }

        public int getRequestType()
        {
            return requestType;
        }
        public String getUserJabberId()
        {
            return userJabberId;
        }

        public void setUserJabberId(final String userJabberId)
        {
            this.userJabberId = userJabberId;
        }

        public boolean isOnCall()
        {
            return onCall;
        }

    }
}
