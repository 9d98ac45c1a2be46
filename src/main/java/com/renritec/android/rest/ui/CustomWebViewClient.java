/*
 * Each page start turns the progress bar on and showRefreshOption off, and each finish turns the
 * bar off, copies the WebView's back and forward state to the activity and turns the flag on. Both
 * then invalidate the options menu so it is rebuilt from these values. Links are matched by their
 * lower-cased scheme, but the original string is what gets parsed or loaded. A failed load blanks
 * the view and stores the description in exitMessage.
 */
package com.renritec.android.rest.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.renritec.android.R;
import com.renritec.android.rest.log.Logger;
import com.renritec.android.rest.util.DeviceUtils;
import com.renritec.android.rest.util.NetworkUtils;
import com.renritec.android.rest.util.ToastUtils;

import java.util.Locale;

/**
 * WebView client for CustomWebViewActivity. It keeps the activity's loading indicator, current
 * address and stop/refresh/next/previous menu items in step with the page lifecycle, hands
 * tel:, mailto, market: and geo: links to other apps, and reports a failed load with the
 * activity's exit message dialog.
 */
final class CustomWebViewClient extends WebViewClient
{
    final CustomWebViewActivity activity;

    CustomWebViewClient(CustomWebViewActivity customWebViewActivity)
    {
        this.activity = customWebViewActivity;
    }

    @Override
    public final void onPageStarted(WebView view,
        String url, Bitmap favicon)
    {
        super.onPageStarted(view, url, favicon);
        this.activity.progressBar.setVisibility(View.VISIBLE);
        this.activity.setPageLoading(true);
        // While a page loads the menu offers the stop item.
        this.activity.showRefreshOption = false;
        this.activity.supportInvalidateOptionsMenu();
    }

    /**
     * Always returns true, so the WebView never navigates on its own. A URL either goes to another
     * app or is loaded here with loadUrl.
     */
    @Override
    public final boolean
        shouldOverrideUrlLoading(WebView view, String url)
    {
        Logger.debug(CustomWebViewActivity.TAG, new StringBuilder(
            "shouldOverrideUrlLoading(): url = ").append(url)
        .toString());
        try
        {
            // A null URL becomes an empty string, so it matches no scheme and goes to the in-place
            // load. "TEL:5" matches as "tel:5", and any URL starting with "mailto", even without a
            // colon, is handed off.
            String lowerUrl = (url == null) ? "" : url.toLowerCase(Locale.getDefault());
            if (lowerUrl.startsWith("tel:") || lowerUrl.startsWith("mailto")
                || lowerUrl.startsWith("market:") || lowerUrl.startsWith("geo:"))
            {
                // The first matching check wins. A geo link on a tablet gets the map toast even
                // when offline, and a tel link on a device that cannot call gets the call toast. A
                // geo link while offline gets the network toast. Only when none of these match is
                // the link opened.
                if (lowerUrl.startsWith("geo:") && DeviceUtils.isTablet())
                {
                    ToastUtils.showToast(R.string.toast_map_feature_not_supported,
                        this.activity, false);
                } else if (lowerUrl.startsWith("tel:")
                    && !DeviceUtils.canMakeCalls(this.activity))
                {
                    ToastUtils.showToast(R.string.toast_call_feature_not_supported,
                        this.activity, false);
                } else if (lowerUrl.startsWith("geo:")
                    && !NetworkUtils.isNetworkAvailable(this.activity))
                {
                    ToastUtils.showToast(R.string.network_not_available_msg,
                        this.activity, false);
                } else
                {
                    this.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    // Only a market: hand-off finishes the activity; tel, mailto and geo hand-offs
                    // leave it open.
                    if (lowerUrl.startsWith("market:"))
                    {
                        this.activity.finish();
                    }
                }
            } else
            {
                // currentUrl is set before the load, so if the load fails, onReceivedError uses
                // this URL as the history address of the blank page.
                this.activity.currentUrl = url;
                view.loadUrl(url);
            }
        } catch (ActivityNotFoundException e)
        {
            ToastUtils.showToast(R.string.toast_link_not_supported,
                this.activity, false);
        } catch (Exception e)
        {
            Logger.error(CustomWebViewActivity.TAG, new StringBuilder(
                "Exception: ").append(e).toString());
        }
        return true;
    }

    @Override
    public final void onPageFinished(WebView view,
        String url)
    {
        super.onPageFinished(view, url);
        this.activity.progressBar.setVisibility(View.GONE);
        this.activity.setSupportProgressBarIndeterminateVisibility(false);
        this.activity.setPageLoading(false);
        this.activity.setCanGoPrevious(view.canGoBack());
        this.activity.setCanGoNext(view.canGoForward());
        // A loaded page offers refresh instead of stop.
        this.activity.showRefreshOption = true;
        this.activity.supportInvalidateOptionsMenu();
    }

    @Override
    public final void onReceivedError(WebView view,
        int errorCode, String description, String failingUrl)
    {
        Logger.debug(CustomWebViewActivity.TAG, new StringBuilder(
            "onReceivedError(): failingUrl = ").append(failingUrl).toString());
        this.activity.progressBar.setVisibility(View.GONE);
        this.activity.setSupportProgressBarIndeterminateVisibility(false);
        view.loadDataWithBaseURL(null, "", "text/html", "utf-8", this.activity.currentUrl);
        this.activity.exitMessage = description;
        // While the activity is paused or finishing no dialog is shown, but exitMessage already
        // holds the description.
        if (!this.activity.paused && !this.activity.isFinishing())
        {
            this.activity.showMessageDialog();
        }
    }
}
