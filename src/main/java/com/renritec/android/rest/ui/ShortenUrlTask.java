/*
 * Shortens a deal URL in the background and then starts an SMS share. onPreExecute shows a
 * cancelable progress dialog when the fragment has an activity, and doInBackground sends the URL
 * through UrlShortener. onPostExecute closes the dialog, replaces the URL with the response's "id"
 * field when that field is non-empty, and sends the fragment's title with the URL. If shortening
 * fails, the long URL is shared instead.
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

final class ShortenUrlTask extends AsyncTask
{
    final DealsDetailFragment fragment;
    private ProgressDialog progressDialog;
    /**
     * Starts as the long URL and is replaced by the short one only on success.
     */
    String url;

    public ShortenUrlTask(
            DealsDetailFragment dealsDetailFragment, String url)
    {
        this.fragment = dealsDetailFragment;
        this.url = url;
    }

    @Override
    protected final Object doInBackground(Object[] params)
    {
        // The result is treated as a JSONObject in onPostExecute, where a null result is logged as
        // a network error.
        return UrlShortener.shortenUrl(
                "https://www.googleapis.com/urlshortener/v1/url?fields=id%2ClongUrl&key=YOUR_API_KEY",
                url);
    }

    @Override
    protected final void onPostExecute(Object result)
    {
        JSONObject json = (JSONObject) result;

        if (this.progressDialog != null) {
            progressDialog.dismiss();
        }

        try {
            if (json != null) {
                // getString throws JSONException when "id" is absent; the exception is caught
                // below and the long URL is kept.
                String shortUrl = json.getString("id");
                if (!(TextUtils.isEmpty(shortUrl))) {
                    url = shortUrl;
                }
            } else {
                Logger.debug(this.fragment.logTag, "Network Error");
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The SMS is sent only while the fragment still has an activity, since the task can finish
        // after the fragment is detached.
        if (this.fragment.getActivity() != null) {
            String dealDetails = this.fragment.getResources().getString(R.string.sms_msg_deals_screen);
            StringBuffer shareMsg = new StringBuffer(dealDetails)
                    .append(this.fragment.title).append(": ").append(url);
            IntentLauncher.sendSms(fragment.getActivity(), shareMsg.toString());
        }
    }

    @Override
    protected final void onPreExecute()
    {
        super.onPreExecute();
        if (this.fragment.getActivity() != null)
        {
            this.progressDialog = new ProgressDialog(
                this.fragment.getActivity());
            this.progressDialog.setMessage(fragment.getResources()
                .getString(R.string.progress_bar_please_wait));
            this.progressDialog.setIndeterminate(false);
            this.progressDialog.setCancelable(true);
            this.progressDialog.show();
        }
    }
}
