package com.sytetix.service.communication.framework.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * HttpRequestResolver calls connect(), then sets the timeouts, then lets the request call
 * setInput(), then reads getInputStream(). Implementations must accept those setters after
 * connect().
 */
public interface HttpConnector
{
   /**
    * Method names passed as requestType to connect().
    */
   public static final String REQUEST_METHOD_POST = "POST";

   public static final String REQUEST_METHOD_GET  = "GET";

   /**
    * Adds a value for the list of headers for the specified key.
    * 
    * @param key
    * @param value
    */
   public void addHeader(String key, String value);

   /**
    * Removes all headers with the given key.
    * 
    * @param key
    */
   public void removeHeaders(String key);

   /**
    * Returns all values for a key in the list of headers
    * 
    * @param key
    */
   public String[] getHeaders(String key);

   /**
    * @return The response's HTTP code
    */
   public int getStatusCode();

   /**
    * @param key
    * @return A list of the headers' values
    */
   public List getResponseHeaders(String key);

   /**
    * @return A Map<String,List<String>> of the header
    */
   public Map getResponseHeaders();

   public URL getURL() throws MalformedURLException;

   public InputStream getInputStream() throws Exception;

   /**
    * Opens a connection to the given url.
    * 
    * @param url - The url to connect to.
    * @param requestType - The HTTP request method.
    * @param contentType - The content type of the request.
    * @param parameters - Additional request parameters.
    * @throws Exception
    */
   public void connect(String url, String requestType, String contentType,
         Map<String, String> parameters) throws Exception;

   public OutputStream getConnectionOutputStream() throws IOException;

   /**
    * Request body bytes. Requests call this from prepareRequest(), which runs after connect() and
    * before getInputStream().
    */
   public void setInput(byte[] input) throws IOException;

   public String getRequestMethod();

   /**
    * The resolver sets this on every request, right after connect().
    */
   public void setConnectionTimeout(int connectTimeout);

   public int getConnectionTimeout();

   public void setSocketTimeout(int socketTimeout);

   public int getSocketTimeout();

   public void cancelConnection();
}
