package com.alronex.imgcache;

/**
 * Registered through SingletonCache and handed to the HTTP loader when the default cache is first
 * built.
 */
public interface ImageCacheListener {

  /**
   * Method to call when a REST request fails authentication
   */
  public void onRestAuthenticationFailure();

}
