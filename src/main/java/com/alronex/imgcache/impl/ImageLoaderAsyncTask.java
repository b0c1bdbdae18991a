/*
 * Loads a bitmap through an ImageLoader off the UI thread, saves it as a private PNG file, and
 * shows it in an ImageView. The view's tag marks the newest task for it, so a task whose view was
 * handed to a later request finishes without touching the view. onPreExecute must run first: it
 * captures the context the save step needs, which is dropped again on completion or cancellation.
 */
package com.alronex.imgcache.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.widget.ImageView;

import com.alronex.imgcache.ImageLoader;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageLoaderAsyncTask extends AsyncTaskEx<String, Void, Drawable> {

  private final String TAG = ImageLoaderAsyncTask.class.getSimpleName();

  private ImageView imageView = null;

  private ImageView.ScaleType scaleType;

  private ImageLoader loader = null;
  
  private Context context;

  public ImageLoaderAsyncTask(ImageLoader loader, ImageView imageView) {
    this.imageView = imageView;
    this.loader = loader;
    // AbstractImageLoader.setImage sets this same tag again under the view's lock.
    imageView.setTag(this);
  }

  @Override
  protected Drawable doInBackground(String... params) {
    BitmapDrawable bmpDrawable = null;
    String url = null;
    // With no argument or a null url, null is returned and the view keeps its current image.
    if(params != null && params.length > 0) {
      url = params[0];
    }
    if(url != null && loader != null) {
      Bitmap bmp = loader.getImage(url);
      if(bmp != null) {
    	  
    	try {
    		long initialTime = System.currentTimeMillis();
    		// Slashes are removed so the URL is a single file name, e.g. "a/b.png" becomes
    		// "ab.png", the name AbstractCacheManager.getImage reads back.
    		FileOutputStream fos = context.openFileOutput(url.replace("/", ""), Context.MODE_PRIVATE);
    		bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
    		fos.close();
    		Log.i(TAG,"Saved image <"+url.replace("/", "")+"> in: " + (System.currentTimeMillis() - initialTime));
    	} catch (FileNotFoundException e) {
    		Log.e (TAG, "FileNotFoundException: " + url.replace("/", ""));
    	} catch (IOException e) {
    		Log.e (TAG, "IOException when closing file: " + url.replace("/", ""));
    	}    	  
    	  
        bmpDrawable = new BitmapDrawable(bmp);
      }
    }
    return bmpDrawable;
  }

  @Override
  protected void onCancelled() {
    super.onCancelled();
    context = null;
  }

  @Override
  protected void onPostExecute(Drawable result) {
    super.onPostExecute(result);
    synchronized (imageView) {
      // A later request replaces the tag, so this task then leaves the view alone.
      if(imageView.getTag() == (this)) {
        if(result != null) {
          imageView.setScaleType(scaleType);
          imageView.setImageDrawable(result);
        }
        imageView.setTag(null);
      }
      context = null;
    }
  }

  @Override
  protected void onPreExecute() {
    super.onPreExecute();
    // Read on the UI thread before doInBackground runs, which uses this context to write the file.
    scaleType = imageView.getScaleType();
    context = imageView.getContext();
  }
}
