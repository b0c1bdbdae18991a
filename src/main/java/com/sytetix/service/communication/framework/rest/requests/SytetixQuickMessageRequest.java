/*
 * Reads or saves the quick messages offered to the user and reports the outcome to a
 * QuickMessageListener. With sendQuickMessage false it issues a GET and parses the reply into
 * user, org and unit lists. With it true, prepareRequest sends the given messages as a JSON array
 * in a PUT. After a response the listener hears of a timeout for status 0, or of success or
 * failure otherwise, and handleUnkownError reports failure too. A Response is returned only for
 * status 200.
 */
package com.sytetix.service.communication.framework.rest.requests;

import com.sytetix.library.logging.Logger;
import com.sytetix.service.comm.ApplicationEvents;
import com.sytetix.service.communication.framework.Request;
import com.sytetix.service.communication.framework.rest.listeners.QuickMessageListener;
import com.sytetix.service.communication.framework.rest.manager.RestStateListener;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SytetixQuickMessageRequest extends SytetixHttpRequest
{

    private static final String SOURCE = SytetixQuickMessageRequest.class.getSimpleName();
    private boolean sendQuickMessage;
    private List<String> quickMessages;
    private QuickMessageListener listener;

    public SytetixQuickMessageRequest(final String uri, final RestStateListener stateListener, final boolean sendQuickMessage, List<String> messages, QuickMessageListener listener)
    {
        super(ApplicationEvents.QUICK_MESSAGES_RECEIVED, stateListener);
        this.uri = uri;
        this.sendQuickMessage = sendQuickMessage;
        this.quickMessages = messages;
        this.listener = listener;
    }

    @Override
    public Response parseResponse(final InputStream inpustream) throws Exception {
        super.parseResponse(inpustream);
        Logger.debug(SOURCE, "Quick message response code = " + getConnector().getStatusCode());
        Response quickMessagesResponse = null;
        int httpStatus = getConnector().getStatusCode();
        if (httpStatus == HttpURLConnection.HTTP_OK) {
            quickMessagesResponse = new Response(httpStatus, this);
            // Parsing runs before the listener is called, so a body that is not a JSON object
            // throws out of this method without any notification.
            final JSONObject data = new JSONObject(response.toString());
            quickMessagesResponse.parseResponse(data);
        }
        if (listener != null && listener.shouldNotify())
                {
            // A timeout is reported on its own; onQuickMessageReceived is not called for status 0.
            if(httpStatus == 0)
            {
                listener.onCommunicationTimeout();
            }
            else
            {
                // The argument is true only for 200; any other status, 304 included, counts as
                // failure.
                listener.onQuickMessageReceived(httpStatus == HttpURLConnection.HTTP_OK);
            }

        }
        return quickMessagesResponse;
    }

    @Override
    public void handleUnkownError()
    {
        super.handleUnkownError();
        if (listener != null && listener.shouldNotify())
        {
            listener.onQuickMessageReceived(false);
        }
    }

    @Override
    protected String getRequestMethod()
    {
        return sendQuickMessage ? "PUT" : "GET";
    }

    @Override
    public String getContentType()
    {
        return "application/json";
    }

    @Override
    public void prepareRequest() throws Exception
    {
        super.prepareRequest();
        if(sendQuickMessage)
        {
            final JSONArray data = new JSONArray();
            try
            {
                for(int i=0; i < quickMessages.size(); i++)
                {
                    // Messages keep list order, so the list ["a","b"] is sent as the same array;
                    // with sendQuickMessage true the list must be non-null.
                    data.put(i,quickMessages.get(i));
                }
            }
            catch (final JSONException e)
            {
                throw e;
            }
            getConnector().setInput(data.toString().getBytes());
        }
    }



    public static class Response extends com.sytetix.service.communication.framework.Response {

        private List<String> userQuickMessages = new ArrayList<String>();
        /**
         * Filled from the "unit" key.
         */
        private List<String> systeQuickMessages = new ArrayList<String>();
        private List<String> orgQuickMessages = new ArrayList<String>();


        public Response(final int status, final Request request)
        {
            super(status, request);
        }

        public void parseResponse(final JSONObject data)
        {
            // An empty object has length 0, so the loop never reads keys, which names() returns as
            // null in that case.
            final int size = data.length();
            JSONArray keys = data.names();
            JSONArray messages;
            String nameType = null;
            for (int i = 0; i < size; i++)
            {
                try
                {
                    // The reply is an object keyed by category, each holding a "messages" array;
                    // {"user":{"messages":["a"]},"org":{"messages":["b"]}} adds a to the user list
                    // and b to the org list.
                    nameType = (String) keys.get(i);
                    messages = data.getJSONObject(nameType).getJSONArray("messages");
                    int messagesSize = messages.length();
                    ArrayList<String> messagesList = new ArrayList<String>();
                    for (int j = 0; j < messagesSize; j++)
                    {
                        messagesList.add(messages.getString(j));
                    }
                    // A category is appended only after all of its messages parse, so a bad
                    // category adds nothing; keys other than org, user and unit are parsed and
                    // then dropped.
                    if ("org".equals(nameType))
                    {
                        orgQuickMessages.addAll(messagesList);
                    }
                    else if ("user".equals(nameType))
                    {
                        userQuickMessages.addAll(messagesList);
                    }
                    else if ("unit".equals(nameType))
                    {
                        systeQuickMessages.addAll(messagesList);
                    }
                }
                catch (JSONException e)
                {
                    Logger.exception(SOURCE, e);
                    // The break stops at the first bad category, so categories not yet reached are
                    // lost while earlier ones stay; which categories come first follows the order
                    // of names().
                    break;
                }
            }
        }


        public List<String> getUserQuickMessages()
        {
            return userQuickMessages;
        }


        public List<String> getSysteQuickMessages()
        {
            return systeQuickMessages;
        }


        public List<String> getOrgQuickMessages()
        {
            return orgQuickMessages;
        }
    }
}
