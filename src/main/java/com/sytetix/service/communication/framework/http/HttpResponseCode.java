/*
 * Names the HTTP status codes the requests compare against, plus 0 for a connector that got no
 * response in time. It also offers a check that accepts only a narrow set of codes.
 */
package com.sytetix.service.communication.framework.http;

public class HttpResponseCode
{

   public static final int HTTP_RESPONSE_SUCCESS = 200; // OK

   public static final int HTTP_RESPONSE_ETAG_SUCCESS = 304; // ETAG not
                                                              // modified

   public static final int HTTP_RESPONSE_BAD_REQUEST = 400; // Bad request

   public static final int HTTP_RESPONSE_NOT_AUTHORIZED = 401; // Not authorized

   public static final int HTTP_RESPONSE_SERVICE_UNAVAILABLE = 503; // Service
                                                                    // unavailable

   public static final int HTTP_RESPONSE_NO_CONTENT = 204; // Resource no
                                                              // content

   public static final int HTTP_RESPONSE_NOT_FOUND = 404; // Resource not found

   /**
    * Not a real HTTP status; requests compare the connector's status against it.
    */
   public static final int HTTP_NO_RESPONSE = 0; // no response in time.

   public HttpResponseCode()
   {}

   public static void checkResponseCode(int responseCode)
         throws InvalidResponseException
   {
      // Only 200 and 400 pass. Every other code, including 204, 304 and 0, throws
      // InvalidResponseException carrying that code.
      switch (responseCode)
      {
      case HttpResponseCode.HTTP_RESPONSE_SUCCESS:
      case HttpResponseCode.HTTP_RESPONSE_BAD_REQUEST:
         break;
      default:
         throw new InvalidResponseException(responseCode);
      }
   }
}
