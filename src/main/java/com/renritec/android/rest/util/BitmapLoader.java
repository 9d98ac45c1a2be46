package com.renritec.android.rest.util;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.widget.ImageView;

import com.renritec.android.rest.log.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.Observable;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * This class wraps up loading a bitmap from a url into an image view. It
 * handles things like using a memory cache, running the work in a background
 * thread and setting a placeholder image.
 */
public final class BitmapLoader extends Observable {
   
   private LruCache<String, Bitmap> cache;
   private final ExecutorService executor;
   Bitmap placeholder;
   /**
    * Last URL requested for each view. ImageLoadHandler uses it to discard late results. Weak keys
    * let views that are no longer used be collected.
    */
   Map<ImageView,String> viewUrls = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());

   public BitmapLoader(Context context) {
      final ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
      // The cache budget is one eighth of the app memory class, in bytes. A 64 MB class gives
      // 8,388,608 bytes.
      int cacheSize = am.getMemoryClass() * 1024 * 1024 / 8;
      cache = new BitmapCache(this, cacheSize);
      // At most five downloads run at once; extra tasks wait in the queue.
      executor = Executors.newFixedThreadPool(5);
   }
   
   public final void setPlaceholder(Bitmap placeholder) {
      this.placeholder = placeholder;
   }
   
   /**
    * Load an image specified by the url into the image view. If the bitmap is
    * cached in memory it's set immediately, otherwise the placeholder is shown
    * and a background task downloads the image.
    * 
    * @param url
    * @param imageView
    * @param width Desired image width in pixels
    * @param height Desired image height in pixels
    */
   public final void load(String url, ImageView imageView, final int width, final int height) {
      if (TextUtils.isEmpty(url)) {
         imageView.setImageBitmap(placeholder);
      } else {
         // Recorded before the cache lookup, so a pending result for an earlier URL on this view
         // is ignored.
         viewUrls.put(imageView, url);
         Bitmap bitmap = cache.get(url);
         if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
         } else {
            imageView.setImageBitmap(placeholder);
            // Every miss submits a new download, even when the same URL is already being fetched.
            ImageLoadHandler handler = new ImageLoadHandler(this, imageView, url);
            executor.submit(new DownloadTask(this, url, width, height, handler));
         }
      }
   }  
   
   /**
    * Runs on executor threads. The whole body is buffered so it can be decoded twice. Returns null
    * on a malformed URL, an I/O error or bytes that do not decode. The stream is closed either way.
    */
   final Bitmap download(String url, int width, int height)
   {
      try (InputStream is = (InputStream)(new URL(url)).getContent()) {
          ByteArrayOutputStream baos = new ByteArrayOutputStream();
          byte[] buf = new byte[1024];
          int n = 0;
          while (-1!=(n=is.read(buf)))
          {
             baos.write(buf, 0, n);
          }
          byte[] bts = baos.toByteArray();           

          // First decode with inJustDecodeBounds=true to check dimensions
          BitmapFactory.Options options = new BitmapFactory.Options();
          options.inJustDecodeBounds = true;
          BitmapFactory.decodeStream(new ByteArrayInputStream(bts), null, options);

          // Calculate a sample size
          int rawWidth = options.outWidth;
          int rawHeight = options.outHeight;
          int requiredSize = width < height ? width : height;

          int sampleSize = 1;
          // For 1600x1200 with width and height 200, requiredSize is 200 and sampleSize ends at 4,
          // because 1200/4/2 = 150 is below 200.
          while (rawWidth/sampleSize/2>=requiredSize && rawHeight/sampleSize/2>=requiredSize)
          {
              sampleSize*=2;
          }

          // Decode the bitmap at that sample size
          options = new BitmapFactory.Options();
          options.inSampleSize = sampleSize;
          Bitmap bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(bts), null, options);
          // The sampled bitmap is what gets cached, counted against the byte budget.
          if (bitmap != null) {
             cache.put(url, bitmap);
          }
          return bitmap;
          
      } catch (MalformedURLException e) {
         Logger.debug("BitmapManager", "downloadBitmap()", e);
      } catch (IOException e) {
         Logger.debug("BitmapManager", "downloadBitmap()", e);
      }
      return null;
  }

   // Lets the download task in this package mark the loader as changed.
   @Override
   protected final synchronized void setChanged() {
      super.setChanged();
   }
   
   /**
    * Releases any and all cached bitmap references. 
    */
   public final void clearCache() {
      // This only drops the cache's references. Bitmaps already set on views stay there.
      if (cache != null) {
         cache.evictAll();
      }
   }

}
