/*
 * Web view client for the deal detail page. It sends every link the page tries to open to the
 * fragment's openWebBrowser, after logging the click to analytics twice: once through
 * AnalyticsUtils and once as a tracker event. A load error replaces the page with empty HTML, and
 * page start and finish add nothing to the default handling.
 */
package com.renritec.android.rest.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.renritec.android.R;
import com.renritec.android.rest.log.Logger;
import com.renritec.android.rest.util.AnalyticsUtils;
import com.renritec.android.rest.util.MainApplication;
import com.renritec.android.rest.util.MainApplication.TrackerName;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

final class DealsWebViewClient extends WebViewClient
{
    final DealsDetailFragment fragment;

    DealsWebViewClient(
            DealsDetailFragment dealsDetailFragment)
    {
        this.fragment = dealsDetailFragment;
    }

    @Override
    public final void onPageStarted(WebView view,
            String url, Bitmap favicon)
    {
        super.onPageStarted(view, url, favicon);
    }

    @Override
    public final void onPageFinished(WebView view,
            String url)
    {

    }

    @Override
    public final void onReceivedError(WebView view,
            int errorCode, String description, String failingUrl)
    {

        // Loads an empty document so a failed page shows blank content.
        view.loadData("", "text/html", "UTF-8");
    }

    @Override
    public final boolean
        shouldOverrideUrlLoading(WebView view, String url)
    {

        try
        {
            Context context = fragment.getActivity();
            HashMap<String, String> params = new HashMap<String, String>();
            // The event name string serves as the parameter key, and the clicked URL is its value.
            params.put(context.getResources().getString(
                R.string.analytics_event_hyperLink_clicked), url);
            AnalyticsUtils.trackEvent(context,
                R.string.analytics_event_hyperLink_clicked, params);

            Resources res = fragment.getActivity().getResources();
            // The app tracker event uses the same string for both category and action, with the
            // URL as the label.
            Tracker tracker = MainApplication.instance
                .getTracker(TrackerName.APP_TRACKER);

            // Build and send an Event.
            tracker.send(new HitBuilders.EventBuilder().setCategory(
                res.getString(R.string.analytics_event_hyperLink_clicked))
                .setAction(
                    res.getString(R.string.analytics_event_hyperLink_clicked))
                .setLabel(url).build());

            // The browser opens only after both analytics calls succeed; if either throws, the
            // link is not opened and the exception is only logged.
            fragment.openWebBrowser(url);
        } catch (Exception e)
        {
            Logger.debug(fragment.logTag, "shouldOverrideUrlLoading()", e);
        }
        // Returns true even after a failure, so the web view itself never leaves the detail page.
        return true;
    }
}
