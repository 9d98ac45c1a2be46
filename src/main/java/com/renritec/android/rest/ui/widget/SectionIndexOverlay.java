/*
 * Draws a section index strip over the right edge of a ListView and lets a drag along it jump the
 * list between the adapter's sections. The state field runs 0 hidden, 1 fading in, 2 shown, 3
 * fading out: show and hide start the fades, and AnimationHandler steps alpha and moves the state
 * on. The host view forwards its size to setSize, its drawing to draw and its touches to
 * onTouchEvent. Only setSize sets bounds, so it must run before the overlay is drawn or touched.
 */
package com.renritec.android.rest.ui.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.SectionIndexer;

public final class SectionIndexOverlay {

   int state = 0;
   ListView listView = null;
   float alpha;
   
   private int viewWidth;
   private int viewHeight;
   private RectF bounds;
   /**
    * Section under the finger while dragging, or -1, which hides the large centred preview in
    * draw.
    */
   private int selectedIndex = -1;
   private boolean dragging = false;
   private SectionIndexer indexer = null;
   private String[] sections = null;
   private Handler animationHandler = new AnimationHandler(this);
   
   private float density;
   private float scaledDensity;
   private float indexWidth;
   private float padding;
   private float textPadding;
   private Context context;
   
   public SectionIndexOverlay(Context context, ListView listView) {
      this.context = context;
      this.density = context.getResources().getDisplayMetrics().density;
      this.scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
      this.listView = listView;
      setAdapter(this.listView.getAdapter());
      // Sizes are dp scaled by density: at density 2 the strip is 40 px wide with 20 px margins.
      this.indexWidth = 20 * density;
      this.padding = 10 * density;
      this.textPadding = 5 * density;
   }
   
   public final void draw(Canvas canvas) {
      if (this.state == 0) return;
      Paint paint = new Paint();
      paint.setColor(Color.BLACK);
      // The background is at most a quarter opaque (64 of 255) and follows the fade, while the
      // letters use the full 255 range.
      paint.setAlpha((int) (64 * alpha));
      paint.setAntiAlias(true);
      canvas.drawRoundRect(bounds, 5 * density, 5 * density, paint);
      if (sections != null && sections.length > 0) {
         // Preview is shown when dragging
         if (selectedIndex >= 0) {
            Paint previewPaint = new Paint();
            previewPaint.setColor(Color.BLACK);
            previewPaint.setAlpha(96);
            previewPaint.setAntiAlias(true);
            previewPaint.setShadowLayer(3, 0, 0, Color.argb(64, 0, 0, 0));

            Paint previewTextPaint = new Paint();
            previewTextPaint.setColor(Color.WHITE);
            previewTextPaint.setAntiAlias(true);
            previewTextPaint.setTextSize(50 * scaledDensity);

            float previewTextWidth = previewTextPaint.measureText(sections[selectedIndex]);
            // The preview is a square whose side is the 50 sp line height plus text padding on
            // both sides, centred in the view.
            float previewSize = 2 * textPadding + previewTextPaint.descent() - previewTextPaint.ascent();
            RectF previewRect = new RectF((viewWidth - previewSize) / 2
                  , (viewHeight - previewSize) / 2
                  , (viewWidth - previewSize) / 2 + previewSize
                  , (viewHeight - previewSize) / 2 + previewSize);

            canvas.drawRoundRect(previewRect, 5 * density, 5 * density, previewPaint);
            canvas.drawText(sections[selectedIndex]
                  , previewRect.left + (previewSize - previewTextWidth) / 2 - 1
                  , previewRect.top + textPadding - previewTextPaint.ascent() + 1
                  , previewTextPaint
                  );
         }

         Paint indexPaint = new Paint();
         indexPaint.setColor(Color.WHITE);
         indexPaint.setAlpha((int) (255 * alpha));
         indexPaint.setAntiAlias(true);
         indexPaint.setTextSize(12 * scaledDensity);

         // Rows share the strip height less its top and bottom padding evenly, and paddingTop
         // centres each text line inside its row.
         float sectionHeight = (bounds.height() - 2 * padding) / sections.length;
         float paddingTop = (sectionHeight - (indexPaint.descent() - indexPaint.ascent())) / 2;

         int currentOrientation = context.getResources().getConfiguration().orientation;

         // In landscape with many sections only every second one is drawn
         for (int i = 0; i < sections.length; i++) {
            float paddingLeft = (indexWidth - indexPaint.measureText(sections[i])) / 2;
            if ( ( currentOrientation == Configuration.ORIENTATION_PORTRAIT || sections.length < 10 )
                    || ( currentOrientation == Configuration.ORIENTATION_LANDSCAPE && i % 2 == 0 ) )
            canvas.drawText(sections[i]
                  , paddingLeft + bounds.left
                  , bounds.top + padding + i * sectionHeight + paddingTop - indexPaint.ascent()
                  , indexPaint
                  );
         }
      }
   }
   
   /**
    * Down and move events inside the strip return true so the list does not handle them. Up and
    * cancel always return false.
    */
   public final boolean onTouchEvent(MotionEvent event) {
      switch (event.getAction()) {
         case MotionEvent.ACTION_DOWN:
            if (state != 0 && isTouchInside(event.getX(), event.getY())) {
               dragging = true;
               selectedIndex = sectionForY(event.getY());
               listView.setSelection(indexer.getPositionForSection(selectedIndex));
               return true;
            }
            break;
         case MotionEvent.ACTION_MOVE:
            if (dragging) {
               if (isTouchInside(event.getX(), event.getY())) {
                  selectedIndex = sectionForY(event.getY());
                  listView.setSelection(indexer.getPositionForSection(selectedIndex));
               }
               // Once a drag has started, every move is consumed even outside the strip, and the
               // selection stays at its last section.
               return true;
            }
            break;
         case MotionEvent.ACTION_UP:
         case MotionEvent.ACTION_CANCEL:
            if (dragging) {
               dragging = false;
               selectedIndex = -1;
            }
            break;
      }
      return false;
   }
   
   public final void setSize(int w, int h) {
      this.viewWidth = w;
      this.viewHeight = h;
      // With w 480, h 800 and density 1 the strip spans 450 to 470 across and 10 to 790 down.
      this.bounds = new RectF(w - padding - indexWidth, padding, w - padding, h - padding);
   }
   
   /**
    * Fade-in starts from hidden, or again from alpha 0 while fading out. A call while fading in or
    * fully shown changes nothing.
    */
   public final void show() {
      if (state == 0) {
         setState(1);
      } else if (state == 3) {
         setState(1);
      }
   }
   
   public final void hide() {
      if (state == 2) {
         setState(3);
      }
   }
   
   public final void setAdapter(Adapter adapter) {
      // An adapter that is not a SectionIndexer leaves the previous indexer and sections in place.
      // getSections must return a String[] for the cast to hold.
      if (adapter instanceof SectionIndexer) {
         this.indexer = (SectionIndexer) adapter;
         this.sections = (String[]) indexer.getSections();
      }
   }
   
   void setState(int state) {
      if (state < 0 || state > 3) return;
      this.state = state;
      switch (this.state) {
         // Hidden and fully shown need no frames, so any queued one is removed.
         case 0:
            animationHandler.removeMessages(0);
            break;
         case 1:
            // Each fade restarts from its end value, so show during a fade-out drops alpha to 0
            // before fading in.
            alpha = 0;
            scheduleFrame(0);
            break;
         case 2:
            animationHandler.removeMessages(0);
            break;
         case 3:
            alpha = 1;
            scheduleFrame(0);
            break;
      }
   }
   
   private boolean isTouchInside(float x, float y) {
      // Only the left edge bounds x, so a touch in the right margin still counts.
      return x >= bounds.left
            && y >= bounds.top
            && y <= bounds.top + bounds.height();
   }
   
   private int sectionForY(float y) {
      if (sections == null || sections.length == 0) {
         return 0;
      }
      // Touches in the top padding map to the first section, and touches in the bottom padding to
      // the last.
      if (y < bounds.top + padding) {
         return 0;
      } else if (y >= bounds.top + bounds.height() - padding) {
         return sections.length - 1;
      } else {
         // Top 10, height 480, padding 10 and 26 sections give rows of (480 - 20) / 26 ≈ 17.7 px,
         // so y = 100 yields 80 / 17.7 ≈ 4.5, truncated to 4.
         return (int) ((y - bounds.top - padding) / ((bounds.height() - 2 * padding) / sections.length));
      }
   }
   
   void scheduleFrame(long delay) {
      // Removing first keeps at most one frame queued, so repeated show calls do not speed up the
      // fade.
      animationHandler.removeMessages(0);
      animationHandler.sendEmptyMessageAtTime(0, SystemClock.uptimeMillis() + delay);
   }
}
