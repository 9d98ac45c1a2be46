/*
 * Runs the fade of a SectionIndexOverlay. Each message moves the owner's alpha one step, redraws
 * its list and posts the next frame 10 ms later. States other than 1 and 3 do nothing, which ends
 * the loop.
 */
package com.renritec.android.rest.ui.widget;

import android.os.Handler;
import android.os.Message;

final class AnimationHandler extends Handler {

   final SectionIndexOverlay owner;
   
   AnimationHandler(SectionIndexOverlay owner) {
      super();
      this.owner = owner;
   }

   @Override
   public final void handleMessage(Message msg) {
      super.handleMessage(msg);
      switch (owner.state) {
         case 1:
            // Alpha gains a fifth of what remains each frame, so from 0 it takes eleven frames to
            // pass 0.9 (1 - 0.8^11 ≈ 0.914).
            owner.alpha += (1 - owner.alpha) * 0.2;
            if (owner.alpha > 0.9) {
               owner.alpha = 1;
               owner.setState(2);
            }
            owner.listView.invalidate();
            owner.scheduleFrame(10);
            break;
         case 3:
            owner.alpha -= owner.alpha * 0.2;
            if (owner.alpha < 0.1) {
               owner.alpha = 0;
               owner.setState(0);
            }
            owner.listView.invalidate();
            owner.scheduleFrame(10);
            break;
      }
   }
}
