/*
 * Posts user feedback in one of two formats, chosen by the p2aServer flag. With the flag set, it
 * targets the older feedback path with a form-encoded body and its own parameter map. Otherwise it
 * targets /rest/1.0/feedback, takes content type and parameters from SytetixHttpRequest, and sends
 * a JSON body. The body is written in prepareRequest() once the resolver has attached the
 * connector, and parseResponse() keeps the HTTP code in a request-specific Response.
 */
package com.sytetix.service.communication.framework.http.requests;

import com.sytetix.library.logging.Logger;
import com.sytetix.service.SytetixService;
import com.sytetix.service.comm.ApplicationEvents;
import com.sytetix.service.communication.framework.Request;
import com.sytetix.service.communication.framework.http.HttpAccount;
import com.sytetix.service.communication.framework.http.HttpConnector;
import com.sytetix.service.communication.framework.http.HttpResponseCode;
import com.sytetix.service.communication.framework.rest.requests.SytetixHttpRequest;
import com.sytetix.service.communication.framework.util.HttpHelper;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SendFeedbackRequest extends SytetixHttpRequest
{
   private static final String SOURCE = SendFeedbackRequest.class
         .getSimpleName();

   private static final String FEEDBACK = "/rest/1.0/feedback";

   private static final String OLD_FEEDBACK = "/vds1_4/feedback";

   private String              feedback;

   private boolean             isSecure;

   /**
    * Selects path, content type, parameters and body format together; all four branch on this
    * flag.
    */
   private boolean             p2aServer = false;

   public SendFeedbackRequest(String feedback, boolean isSecure,
         boolean p2aServer)
   {
      super(ApplicationEvents.FEEDBACK_SENT, null);
      this.feedback = feedback;
      this.isSecure = isSecure;
      this.p2aServer = p2aServer;
   }

   @Override
   protected String getUrl()
   {
      String sb = HttpHelper.createtHttpBase(isSecure,
            HttpAccount.sInstance.getHttpDomain(),
            HttpAccount.sInstance.getHttpPort());
      if (p2aServer)
      {
         sb += OLD_FEEDBACK;
      }
      else
      {
        sb += FEEDBACK;
      }
      return sb;
   }

   @Override
   protected String getRequestMethod()
   {
      return HttpConnector.REQUEST_METHOD_POST;
   }

   @Override
   public String getContentType()
   {
      return p2aServer ? "application/x-www-form-urlencoded; charset=utf-8"
            : super.getContentType();
   }

   @Override
   public final Map<String, String> getParameters()
   {
      Map<String, String> parms;
      if (p2aServer)
      {
         // In form mode the map is built fresh on each call with one fixed entry, replacing
         // whatever the superclass would supply.
         parms = new HashMap<String, String>();
         parms.put("X-Twitter-Client", "iTweet");
      }
      else
      {
         parms = super.getParameters();
      }
      return parms;
   }

   @Override
   public void prepareRequest() throws Exception
   {
      // The superclass hook runs first in both modes, before this body is written.
      super.prepareRequest();
      if (p2aServer)
      {
         // Both values are URL-encoded as UTF-8; for example, feedback "hi there" becomes
         // status=hi+there.
         String contentData = "source="
               + URLEncoder.encode("iTweet", "UTF-8") + "&"
               + "status=" + URLEncoder.encode(feedback, "UTF-8");
         getConnector().setInput(contentData.getBytes());
      }
      else
      {
         // Requires SytetixService.sInstance. The subject is always sent empty.
         String jid = SytetixService.sInstance.getXmppFullJid();
         // The feedback text goes under desc, and the JSON string is turned into bytes with the
         // platform default charset by getBytes().
         JSONObject output = new JSONObject();
         output.put("jid", jid);
         output.put("desc", feedback);
         output.put("subject", "");
         getConnector().setInput(output.toString().getBytes());
      }
   }

   @Override
   public Response parseResponse(InputStream inpustream) throws Exception
   {
      Response response = null;
      int statusCode = this.getConnector().getStatusCode();
      Logger.info(SOURCE, "SendFeedbackRequest error status code "
            + statusCode);
      // The Response status is 0 on every path, and only responseStatusCode tells 200 apart from a
      // failure such as 503, so callers must check it.
      if (statusCode == HttpResponseCode.HTTP_RESPONSE_SUCCESS)
      {
         response = new Response(0, statusCode, this);
         // Drain the response body
         BufferedReader reader = new BufferedReader(new InputStreamReader(
               inpustream));
         // available() is only a capacity hint; reading continues until readLine() returns null at
         // end of stream.
         StringBuilder out = new StringBuilder(inpustream.available());
         String line;
         while ((line = reader.readLine()) != null)
         {
            out.append(line);
         }
      }
      else
      {
         response = new Response(0, statusCode, this);
      }
      return response;
   }

   @Override
   public Response parseResponse(byte[] bytes){
      return null;
   }

   // A request Specific Response
   public static class Response extends
         com.sytetix.service.communication.framework.Response
   {
      /**
       * The raw HTTP status from the connector, for example 200 or 503, kept separate from the
       * framework status.
       */
      private int responseStatusCode;

      public Response(int status, int responseStatusCode, Request request)
      {
         super(status, request);
         this.responseStatusCode = responseStatusCode;
      }

      public int getResponseStatusCode()
      {
         return responseStatusCode;
      }
   }

}
