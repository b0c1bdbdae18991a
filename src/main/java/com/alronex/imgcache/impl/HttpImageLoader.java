/*
 * Fetches an image over a URL connection and decodes it into a Bitmap, returning null on any
 * failure. URLs that raised FileNotFoundException are kept in a static list, and later requests
 * for them return null without connecting until clearChecked removes them. The loader is a
 * singleton reached through getInstance.
 */
package com.alronex.imgcache.impl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.alronex.imgcache.AbstractImageLoader;
import com.alronex.imgcache.ImageLoader;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

public class HttpImageLoader extends AbstractImageLoader {

  private static final String TAG = HttpImageLoader.class.getSimpleName();

  private static ImageLoader instance = null;

  private static List<String> alreadyCheckedUrls = new ArrayList<String>();

  private HttpImageLoader() {
    // The checked list is static and shared, so building the single instance starts it empty.
    alreadyCheckedUrls.clear();
  }

  public static ImageLoader getInstance() {
    if(instance == null) {
      instance = new HttpImageLoader();
    }
    return instance;
  }

  /**
   * Get a bitmap from an URL. URLs that were not found in a previous request are skipped.
   */
  public Bitmap getImage(String strUrl) {
    try {
      if(!alreadyCheckedUrls.contains(strUrl)) {
        Log.d(TAG, "Loading image " + strUrl);
        URL url = new URL(strUrl);
        URLConnection connection = url.openConnection();
        InputStream in = connection.getInputStream();
        Bitmap bitmap;
        try {
          bitmap = BitmapFactory.decodeStream(in);
        } finally {
          in.close();
        }
        // decodeStream gives null for undecodable data; instanceof is false for null, so control
        // falls through to return null.
        if(bitmap instanceof Bitmap)
        return bitmap;
      } else {
        Log.d(TAG, "Image not loaded: the file was not found in a previous request");
      }
    } catch(MalformedURLException e) {
      Log.d(TAG, "Incorrect image URL", e);
    } catch(SocketException e) {
      Log.d(TAG, "Error while reading", e);
    } catch(FileNotFoundException e) {
      // Only a missing file is remembered; malformed URLs and read errors are tried again on the
      // next call.
      alreadyCheckedUrls.add(strUrl);
      Log.d(TAG, "Error file not found", e);
    } catch(IOException e) {
      Log.d(TAG, "Error while reading", e);
    }
    return null;
  }

  public void clearChecked(String url) {
    alreadyCheckedUrls.remove(url);
  }

  public void clearAll() {}
}
