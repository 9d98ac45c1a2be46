package com.renritec.android.rest.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A ListView whose fast scroll is a SectionIndexOverlay: while it is enabled, the adapter's
 * sections are drawn in a strip at the right edge, and touching or dragging along the strip jumps
 * the list to the first row of the section under the finger.
 */
public class IndexableListView extends ListView {

   private boolean indexEnabled;
   private SectionIndexOverlay overlay;

   public IndexableListView(Context context, AttributeSet attrs) {
      super(context, attrs);
   }

   @Override
   public boolean isFastScrollEnabled() {
      return indexEnabled;
   }

   /**
    * Shows the section index overlay in place of the list's own fast scroller, or drops it.
    */
   @Override
   public void setFastScrollEnabled(boolean enabled) {
      indexEnabled = enabled;
      if (enabled) {
         if (overlay == null) {
            overlay = new SectionIndexOverlay(getContext(), this);
            overlay.setSize(getWidth(), getHeight());
         }
         overlay.show();
      } else if (overlay != null) {
         overlay = null;
         invalidate();
      }
   }

   @Override
   public void setAdapter(ListAdapter adapter) {
      super.setAdapter(adapter);
      if (overlay != null) {
         overlay.setAdapter(adapter);
      }
   }

   @Override
   public void draw(Canvas canvas) {
      super.draw(canvas);
      if (overlay != null) {
         overlay.draw(canvas);
      }
   }

   /**
    * A touch on the strip is taken from the rows under it, so the overlay gets the whole gesture.
    */
   @Override
   public boolean onInterceptTouchEvent(MotionEvent ev) {
      if (overlay != null && overlay.onTouchEvent(ev)) {
         return true;
      }
      return super.onInterceptTouchEvent(ev);
   }

   @Override
   public boolean onTouchEvent(MotionEvent ev) {
      if (overlay != null && overlay.onTouchEvent(ev)) {
         return true;
      }
      return super.onTouchEvent(ev);
   }

   @Override
   protected void onSizeChanged(int w, int h, int oldw, int oldh) {
      super.onSizeChanged(w, h, oldw, oldh);
      if (overlay != null) {
         overlay.setSize(w, h);
      }
   }
}
