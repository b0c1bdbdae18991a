package com.alronex.imgcache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Base cache keeping one map per scale and one eviction queue. Subclasses decide how entries are
 * stored, sized and evicted.
 */
public abstract class AbstractCacheManager extends AbstractImageLoader implements ImageCacheManager {

  private static final String TAG = AbstractCacheManager.class.getSimpleName();

  /**
   * This is the ImageLoader used to load images when it is needed.
   */
  protected ImageLoader loader;
  /**
   * This variable will have the correct instance of the concrete class through all concrete classes instead of creating a
   * static variable on each class
   */
  protected static ImageCacheManager instance = null;
  /**
   * This queue will be used to save in origin order all the cached urls. This is used to create a LRU cache for memory
   * free purposes
   */
  protected Queue<String> order = new ConcurrentLinkedQueue<String>();
  /**
   * The Hash that will keep saved the full sized images.
   */
  protected Map<String, Object> fullImages = new HashMap<String, Object>();
  /**
   * The Hash that will keep saved the 50 scale images.
   */
  protected Map<String, Object> thumbnail50 = new HashMap<String, Object>();
  /**
   * The Hash that will keep saved the 100 scale images.
   */
  protected Map<String, Object> thumbnail100 = new HashMap<String, Object>();
  /**
   * The Hash that will keep saved the 200 scale images.
   */
  protected Map<String, Object> thumbnail200 = new HashMap<String, Object>();
  /**
   * The maximum amount of memory allowed for cache storage
   */
  private long maxCacheSize = 2097152; // bytes == 2mb
  
  /**
   * Used to read previously saved image files. It must be set before getImage reaches the file
   * lookup, which dereferences it.
   */
  protected Context applicationContext;

  /**
   * This method stores a bitmap in the cache for the given scale
   */
  public abstract void cacheBitmap(String url, Bitmap bitmap, Scaling scale);

  protected abstract Bitmap getBitmapFromCache(String url, Map<String, Object> store);

  /**
   * Checks key presence only, so a url mapped to null still counts as cached.
   */
  protected boolean isCached(String url, Map<String, ?> store) {
    return store.containsKey(url);
  }

  /**
   * This method allow calculate the actual cache size.
   * 
   * @return The actual size of the cached images
   */
  public abstract long getCacheSize();

  /**
   * This method estimates the memory a bitmap will take in the cache.
   * 
   * @return An estimation of the bitmap size
   */
  public abstract long estimateCacheObjectSize(Bitmap bitmap);

  /**
   * This method removes the next cached image chosen for eviction.
   */
  public abstract void removeNextCandidate();

  /**
   * This method returns the ImageLoader through which the new images are going to be loaded
   * 
   * @return The ImageLoader
   */
  @Override
  public ImageLoader getImageLoader() {
    return loader;
  }

  /**
   * This method allow to set the ImageLoader through which the new images are going to be loaded
   * 
   * @param loader
   *          The ImageLoader
   */
  @Override
  public void setImageLoader(ImageLoader loader) {
    this.loader = loader;
  }

  /**
   * This method allow you to set the maximum amount of memory used by the cache
   * 
   * @param size
   *          The maximum amount of memory for this cache type
   */
  @Override
  public void setMaxCacheSize(long size) {
    maxCacheSize = size;
  }

  /**
   * This method returns the maximum amount of memory used by the cache
   * 
   * @return The maximum amount of memory for this cache type
   */
  @Override
  public long getMaxCacheSize() {
    return maxCacheSize;
  }

  /**
   * Any scale without its own case falls back to the full-size map. A null scale throws from the
   * switch.
   */
  protected Map<String, Object> getCacheForScaling(Scaling scale) {
    Map<String, Object> hash = null;
    switch (scale) {
      case SCALE_NONE:
        hash = this.fullImages;
        break;
      case SCALE_50:
        hash = this.thumbnail50;
        break;
      case SCALE_100:
        hash = this.thumbnail100;
        break;
      case SCALE_200:
        hash = this.thumbnail200;
        break;
      default:
        hash = this.fullImages;
        break;
    }
    return hash;
  }

  /**
   * This method allow to get cached url images
   * 
   * @param url
   *          The image you are looking for
   */
  public synchronized Bitmap getImage(final String url, final Scaling imageScale) {
    // On a miss the lookup order is: a larger cached scale, then a saved file, then the loader.
    // The result is cached under the requested scale and read back from that store. A null url
    // returns null.
    Log.d(TAG, "Request url " + imageScale + " " + url);
    Bitmap bitmap = null;
    if (url != null) {
      Map<String, Object> scaleCache = this.getCacheForScaling(imageScale);
      if (!isCached(url, scaleCache)) {
        Log.d("SCALE", "Correctly scaled image for " + url + " not found");
        // searching in other caches first
        List<ImageCacheManager.Scaling> largerImagesScale = new ArrayList<Scaling>();
        // Candidates are scales with a larger number, in enum order. For example SCALE_100 checks
        // SCALE_200, then SCALE_NONE (300).
        for (ImageCacheManager.Scaling biggerScale : ImageCacheManager.Scaling.values()) {
          if (biggerScale.getScale() > imageScale.getScale())
            largerImagesScale.add(biggerScale);
        }

        boolean isLargerScaleCached = false;
        Map<String, Object> largerScaleCache = null;
        int i = 0;
        // Stops at the first larger store holding url. That store is the one rescaled from.
        while (i < largerImagesScale.size() && !isLargerScaleCached) {
          largerScaleCache = getCacheForScaling(largerImagesScale.get(i++));
          isLargerScaleCached = isCached(url, largerScaleCache);
        }

        boolean fileExists = false;
        if (isLargerScaleCached) {
          Log.d("SCALE", "Found a cached image for " + url + " with another scaling, rescale");
          bitmap = getBitmapFromCache(url, largerScaleCache);
          bitmap = getScaledBitmap(bitmap, imageScale);
        } else {
          {
            try {
              // File names are the url with every "/" removed, the same name ImageLoaderAsyncTask
              // writes, e.g. "a/b/c.png" becomes "abc.png".
              FileInputStream fis = applicationContext.openFileInput(url.replace("/", ""));
              bitmap = BitmapFactory.decodeStream(fis);
              // fileExists is set only after close succeeds, even if decodeStream returned null.
              // If close throws, the loader is tried despite a decoded bitmap.
              fis.close();
              fileExists = true;
            } catch (FileNotFoundException e) {
              Log.e(TAG, "FileNotFoundException: " + url.replace("/", ""));
            } catch (IOException e) {
              Log.e(TAG, "IOException when closing file: " + url.replace("/", ""));
            }
          }
          if (fileExists == false && loader != null) {
            Log.d("SCALE", "No cached image found for " + url + " requesting from loader");
            boolean shouldIterate = false;
            // Retries until the call returns without OutOfMemoryError, evicting one more entry
            // before each retry. With nothing left to evict the error is rethrown.
            do
              try {
                // A loader that is itself a cache is asked for the scaled image directly. A plain
                // loader returns full size, which is rescaled here.
                if (loader instanceof ImageCacheManager) {
                  Log.d("SCALE", "Requesting scaled " + url + " image from loader cache");
                  bitmap = ((ImageCacheManager) loader).getImage(url, imageScale);
                } else {
                  Log.d("SCALE", "Requesting rescaled of fullsized " + url + " image from loader class");
                  bitmap = loader.getImage(url);
                  if (bitmap != null)
                    bitmap = getScaledBitmap(bitmap, imageScale);
                }
                shouldIterate = true;
              } catch (OutOfMemoryError oom) {
                if (order.isEmpty())
                  throw oom;
                this.removeNextCandidate();
              }
            while (shouldIterate == false);
          }
        }
        if (bitmap != null) {
          // check whether caching is alowed
          long cacheObjectSize = estimateCacheObjectSize(bitmap);
          Log.d("SIZE", String.format("need %d+%d=%d out of %d ", cacheObjectSize, this.getCacheSize(), this.getCacheSize() + cacheObjectSize, this.getMaxCacheSize()));
          // Evicts oldest entries until the new bitmap fits or the queue is empty. With an empty
          // queue the cache may exceed its maximum. Example: a 200x200 bitmap needs 160000 bytes.
          while (this.getCacheSize() + cacheObjectSize > this.getMaxCacheSize() && !order.isEmpty()) {
            this.removeNextCandidate();
          }

          boolean shouldIterate = false;
          do
            // if this bitmap caching was successful
            try {
              this.cacheBitmap(url, bitmap, imageScale);
              shouldIterate = true;
            } catch (OutOfMemoryError oom) {
              // clean up cache, and try again
              this.removeNextCandidate();
            }
          while (shouldIterate == false);
          Log.d("SIZE", this.getNumberOfCachedObjects() + " images cached");
        }
      } else {
        Log.d(TAG, "Cache hit for " + url + "(" + imageScale + ")");
      }
      // Read back from the requested store, so a hit and a fresh insert return the same way.
      bitmap = getBitmapFromCache(url, scaleCache);
    }
    return bitmap;
  }

  public long getNumberOfCachedObjects() {
    // The same url cached at two scales counts twice.
    long cachedObjectsCount = fullImages.size() + thumbnail100.size() + thumbnail200.size() + thumbnail50.size();
    return cachedObjectsCount;
  }

  public Bitmap getImage(String url) {
    return getImage(url, Scaling.SCALE_NONE);
  }

  /*
   * Takes a bitmap and caches it for all the scales
   * @param url - resource request
   * @param bitmap - the bitmap to cache
   */
  public void cacheBitmapForAllScales(String url, Bitmap bitmap) {

    // SCALE_NONE is cached separately, unscaled and first.
    List<Scaling> scales = Arrays.asList(Scaling.SCALE_50, Scaling.SCALE_100, Scaling.SCALE_200);

    this.cacheBitmap(url, bitmap, Scaling.SCALE_NONE);

    long totalObjectSize = 0;
    for (Scaling scale : scales) {
      long availableMemory = Runtime.getRuntime().freeMemory();
      Bitmap scaledBmp = getScaledBitmap(bitmap, scale);
      totalObjectSize += availableMemory - Runtime.getRuntime().freeMemory();
      this.cacheBitmap(url, scaledBmp, scale);
    }
  }

  public Bitmap getScaledBitmap(final Bitmap bitmap, Scaling scale) {
    // Returns the input unchanged for SCALE_NONE or when the longer side already equals the scale
    // number. Otherwise bitmap must be non-null. Example: 300x600 at SCALE_100 gives ratio 2.0, so
    // 100x200.
    Bitmap newBmp = bitmap;
    if (scale != Scaling.SCALE_NONE) {
      int longerSide = Math.max(newBmp.getWidth(), newBmp.getHeight());
      if (longerSide != scale.getScale()) {
        float aspectRatio = newBmp.getHeight() / (float) newBmp.getWidth();
        int newSmallDimension = scale.getScale();
        int newBigDimension = (int) (newSmallDimension * aspectRatio);
        if (aspectRatio > 1) {
          newBmp = Bitmap.createScaledBitmap(newBmp, newSmallDimension, newBigDimension, false);
        } else {
          newBigDimension = (int) (newSmallDimension * 1 / aspectRatio);
          newBmp = Bitmap.createScaledBitmap(newBmp, newBigDimension, newSmallDimension, false);
        }
      }
    }

    return newBmp;
  }
  
  /**
   * Must be set before getImage reaches the file lookup.
   */
  public void setApplicationContext(Context appContext){
    this.applicationContext = appContext;
  }
  
  public Context getApplicationContext(){
    return applicationContext;
  }  
  
}
