/*
 * Runs an HttpRequest over a single connector held by the resolver. It builds the URL with query
 * parameters, connects, applies the configured timeouts, lets the request write its body, then
 * hands the input stream to the request for parsing. The request's state moves through CONNECTING,
 * PARSING_RESPONSE and RESPONSE_PARSED. Any failure is reported to the request and then rethrown
 * as ResolveException.
 */
package com.sytetix.service.communication.framework.http;

import com.sytetix.library.logging.Logger;
import com.sytetix.service.communication.framework.Request;
import com.sytetix.service.communication.framework.RequestResolver;
import com.sytetix.service.communication.framework.RequestState;
import com.sytetix.service.communication.framework.ResolveException;
import com.sytetix.service.communication.framework.Response;

import java.io.InputStream;

public class HttpRequestResolver implements RequestResolver
{
   private static final String SOURCE                 = HttpRequestResolver.class.getSimpleName();

   public static final RequestState STATE_CONNECTING       = RequestState.newRequestState("CONNECTING");

   public static final RequestState STATE_PARSING_RESPONSE = RequestState.newRequestState("PARSING_RESPONSE");

   public static final RequestState STATE_RESPONSE_PARSED  = RequestState.newRequestState("RESPONSE_PARSED");

   /**
    * Defaults for both timeouts until the setters change them; the current values are pushed to
    * the connector on every resolve.
    */
   public static final int DEFAULT_CONNECT_TIMEOUT = 15000;

   public static final int DEFAULT_SOCKET_TIMEOUT = 15000;

   private int connectTimeout = DEFAULT_CONNECT_TIMEOUT;

   private int socketTimeout = DEFAULT_SOCKET_TIMEOUT;

   private HttpConnector   connector;

   public HttpRequestResolver(HttpConnector connector)
   {
      this.connector = connector;
   }

   @Override
   public Response resolveRequest(Request request) throws ResolveException
   {
      Response response;

      // A request that is not an HttpRequest fails here with ClassCastException, outside the try,
      // so it is neither wrapped nor passed to the failure hook.
      HttpRequest httpRequest = (HttpRequest)request;
      httpRequest.setState(STATE_CONNECTING);
      String url_without_query_params = httpRequest.getUrl();
      // An empty URL skips the network entirely and returns a null response, leaving the state at
      // CONNECTING.
      if (!"".equalsIgnoreCase(url_without_query_params))
      {
         String url = httpRequest
               .formatQueryParameters(url_without_query_params);
         Logger.info(SOURCE, "resolveRequest() > Http url: " + url);
         InputStream in = null;
         try
         {
            connector.connect(url, httpRequest.getRequestMethod(),
                  httpRequest.getContentType(), httpRequest.getParameters());
            // Timeouts are applied after connect() returns, but before the body is written and the
            // stream is read.
            connector.setConnectionTimeout(getConnectTimeout());
            connector.setSocketTimeout(getSocketTimeout());
            // Attaching the connector here lets prepareRequest() and parseResponse() reach it for
            // the body and the status code.
            httpRequest.setConnector(connector);
            httpRequest.prepareRequest();
            in = connector.getInputStream();
            httpRequest.setState(STATE_PARSING_RESPONSE);
            response = ((HttpRequest) request).parseResponse(in);
            httpRequest.setState(STATE_RESPONSE_PARSED);

         }
         catch (Exception e)
         {
            // Every exception from connecting, preparing, reading or parsing goes through the
            // request's hook first, then is wrapped with the URL in the message.
            httpRequest.handleUnkownError();
            throw new ResolveException(String.format(
                  "Could not resolve request [%s] for url= [%s]!", e, url), e);
         }
         finally
         {
            // The stream is closed whether parsing succeeded or not, and close failures are
            // swallowed so they cannot replace the result or the original exception.
            if (in != null)
            {
               try
               {
                  in.close();
               }
               catch (Exception exc)
               {
                  // Do nothing
               }
            }
         }

      }
      else
      {
         response = null;
      }
      return response;
   }

   public HttpConnector getConnector()
   {
      return connector;
   }

   public void setConnectTimeout(int connectTimeout)
   {
      this.connectTimeout = connectTimeout;
   }

   public int getConnectTimeout()
   {
      return connectTimeout;
   }

   public void setSocketTimeout(int socketTimeout)
   {
      this.socketTimeout = socketTimeout;
   }

   public int getSocketTimeout()
   {
      return socketTimeout;
   }

}
