/*
 * Passing a null Handler to ResultReceiver makes each result run on the thread that sends it,
 * rather than being posted to a looper.
 */
package com.renritec.android.rest.util;

import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

/**
 * {@link ResultReceiver} that logs and drops results when no callback is set.
 */
public class DetachableResultReceiver extends ResultReceiver {

   private Receiver callback;
   
   /**
    * Being protected, it can only be built from subclasses or this package.
    */
   protected DetachableResultReceiver() {
      super(null);
   }
   
   @Override
   protected void onReceiveResult(int resultCode, Bundle resultData) {
      if (callback != null) {
         Receiver localCallback = callback;
      } else {
         Log.w("DetachableResultReceiver", "Dropping result on floor for code " + resultCode + ": " + resultData);
      }
   }
}
