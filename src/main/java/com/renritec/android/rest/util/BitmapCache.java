package com.renritec.android.rest.util;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

final class BitmapCache extends LruCache<String, Bitmap> {

   final BitmapLoader loader;
   
   BitmapCache(BitmapLoader loader, int maxSize) {
      super(maxSize);
      this.loader = loader;
   }
   
   @Override
   protected final int sizeOf(String key, Bitmap value) {
      // The cache size will be measured in bytes rather than number of items.
      // Size in bytes. A 100x100 ARGB_8888 bitmap has 400 row bytes times 100 rows, which is
      // 40,000 bytes.
      return value.getRowBytes() * value.getHeight();
   }
   
}
