package com.alronex.imgcache.impl;

import android.graphics.Bitmap;

import com.alronex.imgcache.AbstractCacheManager;
import com.alronex.imgcache.ImageCacheManager;

import java.util.Map;

/**
 * 
 * Cache which serves as an in-memory store for scaled images.
 * 
 */
public class InMemoryCache extends AbstractCacheManager {

  private static final String TAG = InMemoryCache.class.getSimpleName();

  /**
   * Represents the current InMemoryCache size.
   */
  private long currentCacheSize = 0;

  /**
   * Private, so getInstance is the only way to create it.
   */
  private InMemoryCache() {
  }

  /**
   * This method returns the instance of the cache
   */
  public static ImageCacheManager getInstance() {
    // Returns whatever the static instance in AbstractCacheManager holds, whichever subclass set
    // it first.
    if (instance == null) {
      instance = new InMemoryCache();
    }
    return instance;

  }

  /**
   * @return The image stored in the hash or null if there weren't.
   */
  @Override
  public Bitmap getBitmapFromCache(String url, Map<String, Object> store) {
    return (Bitmap) store.get(url);
  }

  /**
   * This method allow calculate the actual cache size.
   * 
   * @return The actual size of the cached images
   */
  @Override
  public long getCacheSize() {
    return currentCacheSize;
  }

  /**
   * This method estimates the memory a bitmap will take in the cache.
   * 
   * @return The estimated number of bytes used by the bitmap
   */
  @Override
  public long estimateCacheObjectSize(Bitmap bitmap) {
    // Assumes 4 bytes per pixel, e.g. 200x200 gives 160000. The product is computed in int.
    return bitmap.getHeight() * bitmap.getWidth() * 4;
  }

  /**
   * Must match the size used when adding in cacheBitmap and subtracting in removeNextCandidate, or
   * currentCacheSize drifts.
   */
  private long cachedImageSize(Bitmap bitmap) {
    return bitmap.getHeight() * bitmap.getWidth() * 4;
  }

  /**
   * This method allow store images into the cache.
   * 
   * @param url
   *          The key of the image in the cache
   * @param bitmap
   *          The cache image
   * @param scale
   *          The scale the image is stored under
   */
  @Override
  public void cacheBitmap(String url, Bitmap bitmap, Scaling scale) {
    Map<String, Object> scaleCache = getCacheForScaling(scale);
    // Queue entries look like "SCALE_100&:&url". Eviction polls them in insertion order, oldest
    // first.
    scaleCache.put(url, bitmap);
    // adding to order LRU
    order.offer(scale.toString() + "&:&" + url);
    // adding to cache
    currentCacheSize += cachedImageSize(bitmap);
  }

  @Override
  public void removeNextCandidate() {
    String candidateURL = order.poll();
    // With an empty queue this does nothing, so callers must check order themselves to stop
    // looping.
    if (candidateURL != null) {
      String[] data = candidateURL.split("&:&");
      // data[0] is the enum name from toString, which valueOf needs exactly.
      Scaling scaleEntered = Scaling.valueOf(data[0]);
      Map<String, ?> imagesHash = getCacheForScaling(scaleEntered);
      Bitmap removedBmp = (Bitmap) imagesHash.get(data[1]);
      // Size is subtracted only if the bitmap is still stored, for example not already removed by
      // removeCachedImageFromMemory.
      if (removedBmp != null) {
        currentCacheSize -= cachedImageSize(removedBmp);
      }
      imagesHash.remove(data[1]);
      // Lets the loader fetch this url again after eviction.
      loader.clearChecked(data[1]);
      System.gc();
    }
  }

  /**
   * This method allows the developer to get the element from memory where it is suppossed to
   * be located
   * 
   * @param url
   * @param imageScale
   * @return The cached bitmap, or null if it is not cached
   */
  @Override
  public Bitmap getCachedImageFromMemory(String url, Scaling imageScale) {
    Map<String, Object> scaleCache = this.getCacheForScaling(imageScale);
    Bitmap bitmap = getBitmapFromCache(url, scaleCache);
    return bitmap;
  }

  @Override
  public void removeCachedImageFromMemory(String url, Scaling imageScale) {
    Map<String, Object> scaleCache = this.getCacheForScaling(imageScale);
    // The map entry goes and its size is subtracted. The queue entry stays until the queue
    // reaches it.
    Bitmap removedBmp = (Bitmap) scaleCache.remove(url);
    if (removedBmp != null) {
      currentCacheSize -= cachedImageSize(removedBmp);
    }
    loader.clearChecked(url);
  }  

  @Override
  public void clearChecked(String url) {
    loader.clearChecked(url);
  }

  @Override
  public void clearAll() {
    // Clears the maps, the eviction queue and currentCacheSize.
    fullImages.clear();
    thumbnail50.clear();
    thumbnail100.clear();
    thumbnail200.clear();
    order.clear();
    currentCacheSize = 0;
  }
}
