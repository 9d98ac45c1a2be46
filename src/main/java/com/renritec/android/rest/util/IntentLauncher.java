package com.renritec.android.rest.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import com.renritec.android.R;
import com.renritec.android.rest.data.requestmanager.RequestListener;
import com.renritec.android.rest.data.requestmanager.RequestManager;

/**
 * Hands a share, a message or a link to the apps that take it (SMS, e-mail, the store), and a
 * deal's error report to the app's server. The SMS forms (shareBySms, shareViaText, shareText) are
 * sendSms; the e-mail forms (shareByEmail, shareViaEmail) are sendEmail.
 */
public final class IntentLauncher {

    /** App name and version, for the feedback and share texts; set by init. */
    private static String appLabel;
    /** The error report built by buildReport, sent by sendReport. */
    private static String reportData;
    /** Confirms the last report sent; held here, as RequestManager keeps its listeners weakly. */
    private static RequestListener reportListener;

    private IntentLauncher() {
    }

    public static void init(Activity activity) {
        appLabel = activity.getString(R.string.app_name) + " "
                + activity.getString(R.string.version_name);
    }

    /** Opens the SMS app with text ready to send. */
    public static void sendSms(Context context, String text) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
        intent.putExtra("sms_body", text);
        context.startActivity(intent);
    }

    /** Lets the user pick an e-mail app, with subject and body (HTML when body is Spanned). */
    public static void sendEmail(Context context, String subject, CharSequence body) {
        context.startActivity(Intent.createChooser(emailIntent(subject, body),
                context.getString(R.string.share_dialog_title)));
    }

    private static Intent emailIntent(String subject, CharSequence body) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/html");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        return intent;
    }

    public static void shareBySms(Context context, String text) {
        sendSms(context, text);
    }

    public static void shareViaText(Context context, String text) {
        sendSms(context, text);
    }

    public static void shareText(Context context, String text) {
        sendSms(context, text);
    }

    public static void shareByEmail(Context context, String subject, CharSequence body) {
        sendEmail(context, subject, body);
    }

    public static void shareViaEmail(Context context, String subject, CharSequence body) {
        sendEmail(context, subject, body);
    }

    /** Opens the app's page in the store app, or on the store's web site without one. */
    public static void rateApp(Activity activity) {
        String packageName = activity.getPackageName();
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    /** An e-mail about the app, its subject naming the app and version (see init). */
    public static void sendFeedback(Activity activity) {
        sendEmail(activity, "Feedback: " + appLabel, "");
    }

    /** Shares the app's link, by whatever app the user picks. */
    public static void shareApp(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, appLabel);
        intent.putExtra(Intent.EXTRA_TEXT,
                activity.getString(R.string.renritec_link_to_share_product));
        activity.startActivity(Intent.createChooser(intent,
                activity.getString(R.string.share_dialog_title)));
    }

    /**
     * Builds the report of an error in deal newsId; guid, the blog post of a blog deal, is named
     * too when given.
     */
    public static void buildReport(Context context, String newsId, String guid) {
        StringBuilder body = new StringBuilder("Deal: ").append(newsId);
        if (guid != null) {
            body.append("\nPost: ").append(guid);
        }
        reportData = body.toString();
    }

    /** Sends the report to the app's error endpoint (request type 10) and toasts the outcome. */
    public static void sendReport(Context context) {
        final Context appContext = context.getApplicationContext();
        final Handler handler = new Handler();
        final RequestManager requestManager = RequestManager.getInstance(context);
        Bundle bundle = new Bundle();
        bundle.putString("feed_error_data", reportData);
        final int requestId = requestManager.requestFeedErrorReport(bundle);
        reportListener = new RequestListener() {
            @Override
            public void onResult(int id, final int resultCode, Bundle resultData) {
                if (id == requestId) {
                    requestManager.removeListener(this);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtils.showToast(resultCode == 0 ? R.string.toast_error_report_sent
                                    : R.string.toast_server_connection_error, appContext, false);
                        }
                    });
                }
            }
        };
        requestManager.addListener(reportListener);
    }
}
