package com.alronex.imgcache;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.alronex.imgcache.impl.AsyncTaskEx;
import com.alronex.imgcache.impl.ImageLoaderAsyncTask;

/**
 * Implementation skeleton of an image loader. This class manages the asynchronous execution of the image loading, and delegates the
 * specific implementation to an ImageLoader
 */
public abstract class AbstractImageLoader implements ImageLoader {
  /**
   * Method to set the image of an image-view given the URL in a different task
   */
  public void setImage(String imgUrl, ImageView imageView) {
    // Tagging the view under its lock marks this task as the latest request, so an older task
    // finishing later leaves the view alone.
    AsyncTaskEx<String, Void, Drawable> imageLoader = new ImageLoaderAsyncTask(this, imageView);
    synchronized (imageView) {
      imageView.setTag(imageLoader);
    }
    imageLoader.execute(imgUrl);
  }

  /**
   * Get a bitmap for a given URL
   */
  public abstract Bitmap getImage(final String url);
}
