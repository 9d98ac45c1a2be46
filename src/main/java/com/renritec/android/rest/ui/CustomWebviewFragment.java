/*
 * Inflates the layout, turns on JavaScript and DOM storage, attaches a CustomWebviewFragmentClient
 * and loads the argument URL each time the view is created. The back and forward buttons step
 * through the WebView's own history and do nothing when it has no entry that way. The flag and
 * error fields start false or null and are changed by the client as pages start, finish and fail.
 */
package com.renritec.android.rest.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.renritec.android.R;
import com.renritec.android.rest.log.Logger;

/**
 * Shows one web page inside a screen, for example a local deals category's own page in the local
 * deals tab. The page address comes in the argument "CustomWebviewFragment#web_url".
 * CustomWebviewFragmentClient keeps the loading, error and back/forward fields below in step
 * with the page.
 */
public class CustomWebviewFragment extends SherlockFragment
{
    SherlockFragmentActivity activity;
    WebView webView;
    View loadingView;
    View backButton;
    View forwardButton;

    boolean pageStarted = false;
    boolean pageLoaded = false;
    boolean hasError = false;
    boolean canGoBack = false;
    boolean canGoForward = false;
    String currentUrl;
    String errorTitle;
    String errorDescription;

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // The cast throws if the host is not a SherlockFragmentActivity; the client uses this
        // field for toasts and for menu invalidation.
        this.activity = (SherlockFragmentActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_custom_webview, container, false);
        loadingView = rootView.findViewById(R.id.ProgressBar_webview_loading);
        backButton = rootView.findViewById(R.id.ImageButton_webview_back);
        forwardButton = rootView.findViewById(R.id.ImageButton_webview_forward);
        webView = (WebView) rootView.findViewById(R.id.webview_custom_fragment);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new CustomWebviewFragmentClient(this));

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (webView.canGoBack()) {
                    webView.goBack();
                }
            }
        });
        forwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (webView.canGoForward()) {
                    webView.goForward();
                }
            }
        });

        // With no arguments or no such key, currentUrl stays null and nothing is loaded, so the
        // WebView stays empty.
        currentUrl = getArguments() != null ? getArguments().getString("CustomWebviewFragment#web_url") : null;
        Logger.debug("CustomWebviewFragment", "onCreateView(): url = " + currentUrl);
        if (currentUrl != null) {
            webView.loadUrl(currentUrl);
        }
        return rootView;
    }

    @Override
    public void onDestroyView()
    {
        // The WebView is stopped and destroyed together with its view; if onCreateView runs again,
        // a new one is inflated and the URL is loaded again.
        if (webView != null) {
            webView.stopLoading();
            webView.destroy();
        }
        super.onDestroyView();
    }
}
