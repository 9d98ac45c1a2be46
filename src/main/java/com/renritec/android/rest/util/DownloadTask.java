/*
 * Carries one image request onto a BitmapLoader executor thread. It downloads the bitmap, tells
 * the loader's observers that the url finished, and posts the bitmap, null on failure, to the
 * handler.
 */
package com.renritec.android.rest.util;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

final class DownloadTask implements Runnable {

   final BitmapLoader loader;
   final String url;
   final int reqWidth;
   final int reqHeight;
   final Handler handler;

   DownloadTask(BitmapLoader loader, String url, int reqWidth, int reqHeight, Handler handler) {
      this.loader = loader;
      this.url = url;
      this.reqWidth = reqWidth;
      this.reqHeight = reqHeight;
      this.handler = handler;
   }

   @Override
   public final void run() {
      Bitmap bitmap = loader.download(url, reqWidth, reqHeight);
      Message msg = Message.obtain();
      msg.obj = bitmap;
      // setChanged must come first, since Observable notifies observers only after it.
      loader.setChanged();
      loader.notifyObservers(url);
      handler.sendMessage(msg);
   }
}
