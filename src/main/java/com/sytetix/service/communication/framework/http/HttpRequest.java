/*
 * Base for HTTP requests. Subclasses supply the URL, method, content type, parameters and response
 * parsing, and the resolver drives the connection and calls back into them. The resolver attaches
 * the connector before the hooks run, so subclasses can write a body and read the status through
 * it.
 */
package com.sytetix.service.communication.framework.http;

import com.sytetix.service.comm.EventType;
import com.sytetix.service.communication.framework.Request;
import com.sytetix.service.communication.framework.Response;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public abstract class HttpRequest extends Request
{
   private Map<String, String> queryParameters = new HashMap<String, String>();

   private HttpConnector       connector;

   public HttpRequest(EventType eventType)
   {
      super(eventType);
   }

   protected abstract String getUrl();

   protected abstract String getRequestMethod();

   public abstract String getContentType();

   public abstract Response parseResponse(InputStream inpustream)
         throws Exception;

   public abstract Response parseResponse(byte[] bytes);

   public abstract Map<String, String> getParameters();

   /**
    * Hook run after the connector is attached and before the response stream is read; subclasses
    * write their request body here.
    */
   public void prepareRequest() throws Exception
   {

   }

   /**
    * Appends each entry as key=value without encoding, starting with '?' only if the URL has none.
    * For example, "h/x" with {a=1} gives "h/x?a=1", and "h/x?b=2" gives "h/x?b=2&a=1". Order
    * follows HashMap iteration, and an empty map returns the URL unchanged.
    */
   protected String formatQueryParameters(String url)
   {
      Map<String, String> queryParameters = getQueryParameters();
      StringBuilder sb = new StringBuilder();
      if (!queryParameters.isEmpty())
      {
         boolean isFirst = !url.contains("?");
         for (String query : queryParameters.keySet())
         {
            if (isFirst)
            {
               sb.append("?");
               isFirst = false;
            }
            else
            {
               sb.append("&");
            }
            sb.append(query).append("=").append(queryParameters.get(query));
         }
      }
      return (url + sb);
   }

   public Map<String, String> getQueryParameters()
   {
      return queryParameters;
   }

   public HttpConnector getConnector()
   {
      return connector;
   }

   public void setConnector(HttpConnector connector)
   {
      this.connector = connector;
   }

   /**
    * Hook the resolver runs when any step fails, before the failure is rethrown.
    */
   public void handleUnkownError()
   {

   }
}
