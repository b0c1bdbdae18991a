/*
 * Asks the REST service whether a session ID is still valid by sending a GET to /rest/1.0/sid/<id>
 * on the shared account's HTTP domain and port. Parsing reads only the status code from the
 * attached connector, never the body. It folds that code into a request-specific Response that
 * separates an answered-but-rejected SID from no usable answer.
 */
package com.sytetix.service.communication.framework.http.requests;

import com.sytetix.library.logging.Logger;
import com.sytetix.service.comm.ApplicationEvents;
import com.sytetix.service.communication.framework.Request;
import com.sytetix.service.communication.framework.http.HttpAccount;
import com.sytetix.service.communication.framework.http.HttpConnector;
import com.sytetix.service.communication.framework.http.HttpRequest;
import com.sytetix.service.communication.framework.http.HttpResponseCode;
import com.sytetix.service.communication.framework.util.HttpHelper;

import java.io.InputStream;
import java.util.Map;

public class CheckSIDRequest extends HttpRequest
{
   private static final String SOURCE = CheckSIDRequest.class.getSimpleName();

   private String 	sessionId;
   private boolean  isSecure = false;

   public CheckSIDRequest(boolean isSecure, String sessionId)
   {
      super(ApplicationEvents.CHECK_SID);
      this.isSecure = isSecure;
      this.sessionId = sessionId;
   }

   @Override
   protected String getUrl()
   {
	   // Relies on HttpAccount.sInstance existing and being filled in; the session ID is appended
	   // as is, without encoding.
	   String sb = HttpHelper.createtHttpBase(isSecure,
	            HttpAccount.sInstance.getHttpDomain(),
	            HttpAccount.sInstance.getHttpPort());
      sb += "/rest/1.0/sid/" + this.sessionId;
      return sb;
   }

   @Override
   protected String getRequestMethod()
   {
      return HttpConnector.REQUEST_METHOD_GET;
   }
   
   public String getContentType()
   {
      return "application/xml";
   }

   @Override
   public Map<String, String> getParameters()
   {
      return null;
   }
   
   @Override
   public Response parseResponse(InputStream inpustream) throws Exception
   {
	   int statusCode = this.getConnector().getStatusCode();
	   Response response;
	   Logger.debug(SOURCE, "CheckSIDRequest response code = " + statusCode);
	   // 200 or 204 give status 0 and valid. 503 or 0 give status -1 and invalid. Anything else,
	   // for example 401, gives status 0 and invalid, so status -1 appears only for 503 and 0.
	   if (statusCode == HttpResponseCode.HTTP_RESPONSE_SUCCESS || statusCode == HttpResponseCode.HTTP_RESPONSE_NO_CONTENT)
	   {
		   Logger.debug(SOURCE, "Rest API Valid SID Response");
		   response = new Response(0, true, this);
	   }
	   else
	   {
		   if (statusCode == HttpResponseCode.HTTP_RESPONSE_SERVICE_UNAVAILABLE)
		   {
			   Logger.debug(SOURCE, "Rest API Service Unavailable");
			   response = new Response(-1, false, this);
		   }
		   else if ( statusCode == HttpResponseCode.HTTP_NO_RESPONSE )
		   {
			   Logger.debug(SOURCE, "Rest API Not Connected");
			   response = new Response(-1, false, this);
		   }
		   else
		   {
			   Logger.debug(SOURCE, "Rest API Invalid SID Response");
			   response = new Response(0, false, this);
		   }
	   }
	   return response;
   }

@Override
public Response parseResponse(byte[] bytes) {
	// The resolver calls only the stream overload, so this byte-array path just yields null.
	return null;
}

// A request Specific Response
   public static class Response extends com.sytetix.service.communication.framework.Response
   {
      /**
       * True only for 200 or 204; kept beside the base status so callers can tell a rejected SID
       * from a service that could not answer.
       */
      private boolean valid;

      public Response(int status, boolean valid, Request request)
      {
         super(status, request);
         this.valid = valid;
      }

      public boolean isValid()
      {
         return valid;
      }
   }
}
