/*
 * Holds the scheme name for plain HTTP as a shared constant.
 */
package com.sytetix.service.communication.framework.http;

public class ProtocolType
{
   public static final String PROTOCOL_HTTP = "http";

}
