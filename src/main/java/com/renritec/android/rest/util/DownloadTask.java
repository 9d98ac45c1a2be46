package com.renritec.android.rest.util;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

final class DownloadTask implements Runnable {

   final BitmapLoader outer;
   final String url;
   final int reqWidth;
   final int reqHeight;
   final Handler handler;

   DownloadTask(BitmapLoader outer, String url, int reqWidth, int reqHeight, Handler handler) {
      this.outer = outer;
      this.url = url;
      this.reqWidth = reqWidth;
      this.reqHeight = reqHeight;
      this.handler = handler;
   }

   @Override
   public final void run() {
      // Runs on a pool thread. setChanged must come before notifyObservers, or observers get
      // nothing. They are notified on this thread, also when the bitmap is null.
      Bitmap bitmap = outer.download(url, reqWidth, reqHeight);
      Message msg = Message.obtain();
      msg.obj = bitmap;
      outer.setChanged();
      outer.notifyObservers(url);
      handler.sendMessage(msg);
   }
}
