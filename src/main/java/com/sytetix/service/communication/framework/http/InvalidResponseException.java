/*
 * Exception for a rejected status code that keeps the number so callers can branch on it, for
 * example "Invalid response code: 503".
 */
package com.sytetix.service.communication.framework.http;

public class InvalidResponseException extends Exception
{
   private static final long serialVersionUID = 2L;

   private int responseCode;

   public InvalidResponseException(int responseCode)
   {
      super("Invalid response code: " + responseCode);
      this.responseCode = responseCode;
   }

   public int getResponseCode()
   {
      return responseCode;
   }
}
