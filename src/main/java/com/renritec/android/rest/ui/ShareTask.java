/*
 * Shortens the share link on a background thread, then composes and opens an SMS on the main
 * thread. onPreExecute shows a progress dialog only while the fragment is attached. onPostExecute
 * dismisses that dialog and swaps url for the short link when one comes back.
 */
package com.renritec.android.rest.ui;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.renritec.android.R;
import com.renritec.android.rest.log.Logger;
import com.renritec.android.rest.parser.UrlShortener;
import com.renritec.android.rest.util.IntentLauncher;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shortens the product's share link in the background, then opens an SMS with the product title,
 * its price and the link. Falls back to the long URL when shortening gives nothing.
 */
final class ShareTask extends AsyncTask<String, Void, JSONObject>
{
    final ProductDetailFragment fragment;
    private ProgressDialog progressDialog;
    /**
     * Holds the long link until a short one replaces it in onPostExecute.
     */
    String url;

    public ShareTask(ProductDetailFragment productDetailFragment, String url)
    {
        this.fragment = productDetailFragment;
        this.url = url;
    }

    @Override
    protected final JSONObject doInBackground(String... params)
    {
        // The execute() arguments are ignored; the input is the url given to the constructor.
        return UrlShortener.shortenUrl(
                "https://www.googleapis.com/urlshortener/v1/url?fields=id%2ClongUrl&key=YOUR_API_KEY",
                url);
    }

    @Override
    protected final void onPostExecute(JSONObject json)
    {
        // The dialog is null when the fragment was detached at onPreExecute.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        try {
            if (json != null) {
                // getString throws JSONException when "id" is absent. That is caught below, so url
                // stays long and the SMS is still sent.
                String shortUrl = json.getString("id");
                // An empty id keeps the original URL.
                if (!TextUtils.isEmpty(shortUrl)) {
                    url = shortUrl;
                }
            } else {
                Logger.debug("ShareTask", "Network Error");
            }
        } catch (JSONException e) {
            Logger.error("ShareTask", "onPostExecute()", e);
        }

        // If the fragment has detached or has no product, no SMS is sent and the short link is
        // dropped.
        if (fragment.getActivity() != null && fragment.product != null) {
            // For example, title "Lamp" and price "$9.99" give the resource text followed by "Lamp
            // from $9.99: " and the link.
            StringBuilder shareMsg = new StringBuilder(fragment.getResources().getString(R.string.sms_msg_product_screen))
                    .append(fragment.product.title)
                    .append(" from ").append(fragment.product.price).append(": ").append(url);
            IntentLauncher.sendSms(fragment.getActivity(), shareMsg.toString());
        }
    }

    @Override
    protected final void onPreExecute()
    {
        super.onPreExecute();
        if (fragment.getActivity() != null) {
            progressDialog = new ProgressDialog(fragment.getActivity());
            progressDialog.setMessage(fragment.getResources().getString(R.string.progress_bar_please_wait));
            progressDialog.setIndeterminate(false);
            // Cancelling dismisses only the dialog. The task keeps running and still opens the
            // SMS.
            progressDialog.setCancelable(true);
            progressDialog.show();
        }
    }
}
