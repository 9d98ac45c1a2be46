/*
 * Applies a downloaded bitmap to one ImageView on the thread that built this handler, because the
 * no-argument Handler binds to that thread's looper.
 */
package com.renritec.android.rest.util;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

final class ImageLoadHandler extends Handler {

   final BitmapLoader loader;
   final ImageView view;
   final String url;
   
   ImageLoadHandler(BitmapLoader loader, ImageView view, String url) {
      super();
      this.loader = loader;
      this.view = view;
      this.url = url;
   }

   @Override
   public final void handleMessage(Message msg) {
      String currentUrl = loader.viewUrls.get(view);
      // Only set the bitmap if the view still shows this url.
      if (currentUrl != null && currentUrl.equals(url)) {
         if (msg.obj!=null) {
            view.setImageBitmap((Bitmap) msg.obj);
         } else {
            // A failed download leaves the placeholder showing.
            view.setImageBitmap(loader.placeholder);
         }
      }
   }
}
