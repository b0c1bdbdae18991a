package com.sytetix.library.events;

/**
 * Receives the connect notice from SytetixServiceBase.onConnected.
 */
public interface SytetixServiceListener {

  /**
   * The handleServiceConnected method is used to notify the listener that the service has been
   * connected.
   * 
   * @param serviceClassName the full class path name of the service that connected.
   */
  public void handleServiceConnected(String serviceClassName);
}
