/*
 * Drives the fragment's embedded web view and keeps the fragment's page state in step with it.
 * onPageStarted shows the loading view and marks a load as begun. shouldOverrideUrlLoading either
 * hands tel, mailto, market and geo links to other activities or loads the URL in the same view.
 * onPageFinished hides the loader and refreshes the back and forward buttons, and onReceivedError
 * blanks the page and records error text. The flags pageStarted, pageLoaded and hasError live on
 * the fragment and are written here. hasError is cleared when a navigation is intercepted and set
 * on error, so onPageFinished leaves the URL and navigation state alone for a failed page.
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

final class CustomWebviewFragmentClient extends WebViewClient
{
    /**
     * The owning fragment, whose loading view, flags, buttons, web view and current URL this
     * client reads and writes directly.
     */
    final CustomWebviewFragment fragment;

    CustomWebviewFragmentClient(
        CustomWebviewFragment customWebviewFragment)
    {
        this.fragment = customWebviewFragment;
    }

    @Override
    public final void onPageStarted(WebView view,
        String url, Bitmap favicon)
    {
        super.onPageStarted(view, url, favicon);
        // pageLoaded is cleared before the menu is invalidated, so any menu state derived from
        // that flag is recomputed for the load in progress.
        this.fragment.loadingView.setVisibility(View.VISIBLE);
        this.fragment.pageLoaded = false;
        this.fragment.activity.supportInvalidateOptionsMenu();
        // Marks that a load has begun; onPageFinished does nothing while this is false.
        this.fragment.pageStarted = true;
    }

    @Override
    public final boolean
        shouldOverrideUrlLoading(WebView view, String url)
    {
        Logger.debug("CustomWebviewFragment", new StringBuilder(
            "shouldOverrideUrlLoading(): url = ").append(url)
        .toString());
        // A new navigation resets the error flag so the next successful finish can record its URL
        // and history state.
        this.fragment.hasError = false;
        try
        {

            if ((url != null)
                && ((url.toLowerCase(Locale.getDefault())
                    .startsWith("tel:"))
                    || (url.toLowerCase(
                        Locale.getDefault()).startsWith(
                        "mailto"))
                    || (url.toLowerCase(
                        Locale.getDefault()).startsWith(
                        "market:")) || (url
                            .toLowerCase(Locale.getDefault())
                            .startsWith("geo:"))))
            {

                // Checks run in order and the first match wins: geo on a tablet, tel on a device
                // that cannot make calls, and geo without a network each show a toast instead of
                // launching anything.
                if ((url.toLowerCase(Locale.getDefault())
                    .startsWith("geo:"))
                    && (DeviceUtils.isTablet()))
                {
                    ToastUtils.showToast(
                        R.string.toast_map_feature_not_supported,
                        this.fragment.activity,
                        false);
                } else if ((url.toLowerCase(Locale
                    .getDefault())
                    .startsWith("tel:"))
                    && (!DeviceUtils
                        .canMakeCalls(this.fragment.getActivity())))
                {
                    ToastUtils.showToast(
                        R.string.toast_call_feature_not_supported,
                        this.fragment.activity,
                        false);
                } else if ((url.toLowerCase(Locale
                    .getDefault())
                    .startsWith("geo:"))
                    && (!NetworkUtils
                        .isNetworkAvailable(this.fragment.activity)))
                {
                    ToastUtils.showToast(
                        R.string.network_not_available_msg,
                        this.fragment.activity,
                        false);
                } else
                {
                    // Remaining cases open the URL with ACTION_VIEW; if no activity handles it,
                    // the ActivityNotFoundException is caught below and a toast is shown instead.
                    Intent intent = new Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(url));
                    fragment.startActivity(intent);
                    if (url.toLowerCase(Locale
                        .getDefault())
                        .startsWith("market:"))
                    {
                        // After a market link is opened, the hosting activity is finished.
                        fragment.getActivity().finish();
                    }
                }
            } else
            {
                // Ordinary links load in the same web view. pageStarted is cleared after the
                // request, so onPageFinished ignores callbacks until onPageStarted sets the flag
                // again.
                view.loadUrl(url);
                this.fragment.pageStarted = false;
            }
        } catch (ActivityNotFoundException e)
        {
            ToastUtils.showToast(R.string.toast_link_not_supported,
                this.fragment.activity, false);
        } catch (Exception e)
        {
            // Any other failure is only logged. The URL is still reported as handled.
            Logger.error("CustomWebviewFragment", new StringBuilder(
                "Exception: ").append(e)
                .toString());
        }
        // Always returns true, so the web view never navigates on its own; every navigation goes
        // through the branches above.
        return true;
    }

    @Override
    public final void onPageFinished(WebView view,
        String url)
    {
        // Skips all updates unless a load was started and the fragment is still attached to its
        // activity.
        if (this.fragment.pageStarted && this.fragment.isAdded())
        {
            this.fragment.loadingView.setVisibility(View.GONE);
            this.fragment.pageLoaded = true;
            // After an error, currentUrl and the back and forward state are left as they were.
            // currentUrl then still names the last good page, which onReceivedError uses as the
            // history URL.
            if (!this.fragment.hasError)
            {
                fragment.currentUrl = url;
                fragment.canGoBack = this.fragment.webView
                    .canGoBack();
                fragment.canGoForward = this.fragment.webView
                    .canGoForward();
                // Either button may be null; each one is shown only when the web view can move in
                // that direction.
                if (this.fragment.backButton != null)
                {
                    if (fragment.canGoBack)
                    {
                        this.fragment.backButton
                            .setVisibility(View.VISIBLE);
                    } else
                    {
                        this.fragment.backButton
                            .setVisibility(View.GONE);
                    }
                }
                if (this.fragment.forwardButton != null)
                {
                    if (fragment.canGoForward)
                    {
                        this.fragment.forwardButton
                            .setVisibility(View.VISIBLE);
                    } else
                    {
                        this.fragment.forwardButton
                            .setVisibility(View.GONE);
                    }
                }
            }
            this.fragment.activity
                .supportInvalidateOptionsMenu();
        }
    }

    @Override
    public final void onReceivedError(WebView view,
        int errorCode, String description, String failingUrl)
    {
        Logger.debug("CustomWebviewFragment", new StringBuilder(
            "onReceivedError(): failingUrl = ").append(
            failingUrl).toString());
        // Hides the action bar spinner, clears the failed content and loads an empty HTML page
        // with currentUrl as its history URL, so the failed page's content is not shown.
        this.fragment.activity
            .setSupportProgressBarIndeterminateVisibility(false);
        this.fragment.webView.clearView();
        this.fragment.webView.loadDataWithBaseURL(null, "",
            "text/html", "utf-8", fragment.currentUrl);
        try
        {
            // Error text is stored only while the activity is not finishing. getResources throws
            // if the fragment is not attached; that exception is caught and logged.
            if (!this.fragment.activity.isFinishing())
            {
                this.fragment.errorDescription = description;
                this.fragment.errorTitle = this.fragment
                    .getResources().getString(
                        R.string.dialog_error_title);
            }
        } catch (Exception e)
        {
            Logger.error("CustomWebviewFragment", new StringBuilder(
                "onReceivedError(): ").append(e)
                .toString());
        }
        // Set last so that the next onPageFinished leaves currentUrl and the navigation buttons
        // unchanged.
        this.fragment.hasError = true;
    }
}
