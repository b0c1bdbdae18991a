package com.alronex.imgcache;

import android.graphics.Bitmap;

/**
 * A cache is also an ImageLoader, so one cache can act as another's loader; AbstractCacheManager
 * detects this with instanceof.
 */
public interface ImageCacheManager extends ImageLoader {
  /**
   * Possible scales of cached images.
   */
  public enum Scaling {
    /**
     * The number is the target size in pixels. The 300 of SCALE_NONE ranks it above every
     * thumbnail in the larger-scale search, while getScaledBitmap never resizes to it.
     */
    SCALE_50(50), SCALE_100(100), SCALE_200(200), SCALE_NONE(300);
    private final int scale;

    private Scaling(int s) {
      scale = s;
    }

    /**
     * Scales are ranked by this number, not by declaration order.
     */
    public int getScale() {
      return scale;
    }
  }

  /**
   * This method allow store images into the cache.
   * 
   * @param url
   *          The key of the image in the cache
   * @param bitmap
   *          The cache image
   * @param scale
   *          The planed scale for the image. For this purpose we consider the width size independent of the orientation
   */
  public void cacheBitmap(String url, Bitmap bitmap, Scaling scale);

  /**
   * This method allow to set the ImageLoader through which the new images are going to be loaded when they are not cached
   * 
   * @param loader
   *          The ImageLoader
   * @see ImageLoader
   */
  public void setImageLoader(ImageLoader loader);

  /**
   * This method returns the ImageLoader through which the new images are going to be loaded when they are not cached or in case you
   * want to request an uncached file
   */
  public ImageLoader getImageLoader();

  /**
   * This method takes the image from cache if availabe, loading and caching it otherwise.
   * 
   * @param url
   *          The image you are looking for
   * @param scale
   *          The planed scale for the image. For this purpose we consider the width size independent of the orientation
   */
  public Bitmap getImage(final String url, Scaling scale);

  /**
   * This method sets the maximum amount of memory used by the cache.
   * 
   * @param bytes
   *          The maximum cache size in bytes.
   */
  public void setMaxCacheSize(long bytes);

  /**
   * This method allows calculate the actual cache size.
   * 
   * @return The estimated number of bytes used by the cache
   */
  public long getCacheSize();

  /**
   * This method returns the maximum cache size.
   * 
   * @return The maximum number of bytes allowed for the cache
   */
  public long getMaxCacheSize();

  /**
   * This method allow calculate the number of cached objects inside the cache.
   * 
   * @return The number of images cached
   */
  public long getNumberOfCachedObjects();  
  
  /**
   * This method allow to get cached url images directly from memory where they should be available
   * 
   * @param url
   *          The image you are looking for
   */
  public Bitmap getCachedImageFromMemory(String url, Scaling imageScale);
  
  /**
   * This method allow to remove images from the cache memory
   * 
   * @param url
   *          The resource you want to remove
   */
  public void removeCachedImageFromMemory(String url, Scaling imageScale);
  
  /**
   * Takes a bitmap and caches it for all the scales
   * 
   * @param url
   *          - resource request
   * @param bitmap
   *          - the bitmap to cache
   */
  public void cacheBitmapForAllScales(String url, Bitmap bitmap);  
}
