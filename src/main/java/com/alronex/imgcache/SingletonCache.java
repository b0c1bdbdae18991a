package com.alronex.imgcache;

import android.content.Context;

import com.alronex.imgcache.impl.InMemoryCache;
import com.alronex.imgcache.impl.SytetixImageHttpLoader;

import java.security.InvalidParameterException;

/**
 * Holds the one process-wide cache and its HTTP loader.
 */
public class SingletonCache {

  private static ImageCacheManager instance = null;

  private static ImageLoader imageLoader = null;

  private static ImageCacheListener listener = null;

  /**
   * Returns an ImageCacheManager instance initialized based on the application. NOTE: You can only work with one instance in your
   * app. Get the instance by calling this method and keep it through the app lifespan.
   * 
   * @param username
   *          The username for the image loader
   * @param password
   *          The password for the image loader
   * @param appContext
   *          Your applicationContext
   * @throws InvalidParameterException
   *          If the username or password is missing
   */

  public static synchronized ImageCacheManager getDefaultCache(String username, String password, Context appContext)
          throws InvalidParameterException {
    // Credentials are checked only on first creation. Later calls return the existing cache and
    // ignore every argument, including the context.
    if (instance == null) {
      if (username == null || password == null || "".equals(username) || "".equals(password))
        throw new InvalidParameterException("You neeed to provide username and password ");
      // The listener must be registered before this first call; a later registerListener does not
      // reach the loader created here.
      imageLoader = SytetixImageHttpLoader.getInstance(username, password, listener);

      // InMemoryCache keeps its own static object, so after clearInstances the same cache object
      // comes back.
      instance = InMemoryCache.getInstance();
      instance.setImageLoader(imageLoader);
      
      ((InMemoryCache) instance).setApplicationContext(appContext);
    }
    return instance;
  }

  /**
   * This method clear the singleton instances of the CacheManager and the HttpLoader. This method only locally uses the elements of
   * this class, but if you seek to ensure total object recollection, you should remove all the references to the objects you had
   * created till now.
   */
  public static void clearInstances() {
    // imageLoader is non-null exactly when instance is, so instance is safe to dereference here.
    if (imageLoader != null) {
      imageLoader.clearAll();
      instance.clearAll();
    }
    instance = null;
    imageLoader = null;
  }

  /**
   * Takes effect only for loaders created after this call.
   */
  public static void registerListener(ImageCacheListener imageListener) {
    listener = imageListener;
  }
}
