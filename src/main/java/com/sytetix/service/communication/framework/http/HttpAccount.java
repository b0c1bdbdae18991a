/*
 * Holds one account's connection settings (domain, server, XMPP and HTTP ports, HTTP domain) as
 * plain mutable strings, and publishes an instance through a static field. The requests build
 * their URLs from that shared instance, so one must be constructed and filled in before any
 * request resolves its URL.
 */
package com.sytetix.service.communication.framework.http;

public class HttpAccount
{
   public static HttpAccount sInstance;

   private String            domain;

   private String            server;

   private String            xmppPort;

   private String            httpPort;

   private String            httpDomain;

   public HttpAccount()
   {
      // Each constructor call overwrites the shared instance, so the account created last is the
      // one every request sees.
      sInstance = this;
   }

   public String getDomain()
   {
      return domain;
   }

   public void setDomain(String domain)
   {
      this.domain = domain;
   }

   public String getServer()
   {
      return server;
   }

   public void setServer(String server)
   {
      this.server = server;
   }

   public String getXmppPort()
   {
      return xmppPort;
   }

   public void setXmppPort(String Port)
   {
      this.xmppPort = Port;
   }

   public String getHttpPort()
   {
      return httpPort;
   }

   public void setHttpPort(String Port)
   {
      this.httpPort = Port;
   }

   public String getHttpDomain()
   {
      return httpDomain;
   }

   public void setHttpDomain(String httpDomain)
   {
      this.httpDomain = httpDomain;
   }
}
