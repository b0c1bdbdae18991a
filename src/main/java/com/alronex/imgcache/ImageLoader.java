package com.alronex.imgcache;

import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * Interface used to get the image from somewhere for a given url
 */
public interface ImageLoader {

  /**
   * Get a bitmap for a given URL
   */
  public Bitmap getImage(final String url);

  /**
   * Method to clear a checked url that could not be loaded successfully: next time it will be checked again
   * 
   * @param url
   */
  public void clearChecked(String url);

  /**
   * Method to clear all resources
   */
  public void clearAll();

  /**
   * Method to set the image of an image-view given the URL in a different task
   */
  public void setImage(String imgUrl, ImageView imageView);
}
