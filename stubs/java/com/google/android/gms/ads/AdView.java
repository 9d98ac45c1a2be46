/* Stand-in for Google Play services' AdView (no ad service here): shows nothing; a load is reported loaded. */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private AdListener adListener;

    private final Runnable loadedTask = new Runnable() {
        public void run() {
            if (adListener != null) {
                adListener.onAdLoaded();
            }
        }
    };

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdSize(AdSize adSize) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /** There is no ad to fetch: the (empty) ad is reported loaded on the main thread. */
    public void loadAd(AdRequest request) {
        handler.removeCallbacks(loadedTask);
        handler.post(loadedTask);
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
        handler.removeCallbacks(loadedTask);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes no room unless the layout gives it an exact size.
        setMeasuredDimension(resolveSize(0, widthMeasureSpec), resolveSize(0, heightMeasureSpec));
    }
}
