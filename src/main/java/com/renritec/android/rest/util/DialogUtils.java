package com.renritec.android.rest.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import com.renritec.android.R;

/**
 * The app's one progress dialog, shared by all screens. Each call runs on the given handler's
 * thread: at once when the caller is already on it, otherwise posted there. The other names
 * (showProgressDialog, hideProgress, isProgressDialogShowing, ...) are the same three operations.
 */
public final class DialogUtils {

    private static ProgressDialog progressDialog;
    private static CharSequence progressMessage;
    private static boolean progressCancelable;
    private static DialogInterface.OnCancelListener progressCancelListener;

    private DialogUtils() {
    }

    /**
     * Shows the progress dialog with the string msgResId; the user cannot cancel it.
     */
    public static void showProgress(int msgResId, Handler handler, Activity activity) {
        show(handler, activity, activity.getString(msgResId), false, null);
    }

    /**
     * Shows the progress dialog with the "please wait" text; back cancels it and calls
     * cancelListener.
     */
    public static void showCancelableProgress(Activity activity, Handler handler,
            DialogInterface.OnCancelListener cancelListener) {
        show(handler, activity, activity.getString(R.string.progress_bar_please_wait), true,
                cancelListener);
    }

    public static boolean isProgressShowing() {
        return progressDialog != null && progressDialog.isShowing();
    }

    /**
     * Closes the progress dialog, if one is showing.
     */
    public static void dismissProgress(Handler handler) {
        runOn(handler, new Runnable() {
            @Override
            public void run() {
                clearProgress();
            }
        });
    }

    /**
     * Closes the progress dialog at once and forgets it; its text is kept for attachProgress.
     */
    public static void clearProgress() {
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            progressDialog = null;
        }
    }

    /**
     * Builds a new progress dialog on activity, with the text and cancel behaviour of the last
     * one shown. resetProgress shows it.
     */
    public static void attachProgress(Activity activity) {
        clearProgress();
        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(progressMessage);
        progressDialog.setCancelable(progressCancelable);
        progressDialog.setOnCancelListener(progressCancelListener);
    }

    public static void resetProgress() {
        if (progressDialog != null && !progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    public static void showProgressDialog(int msgResId, Handler handler, Activity activity) {
        showProgress(msgResId, handler, activity);
    }

    public static void showProgress(Activity activity, Handler handler,
            DialogInterface.OnCancelListener cancelListener) {
        showCancelableProgress(activity, handler, cancelListener);
    }

    public static void showCancelableProgressDialog(Activity activity, Handler handler,
            DialogInterface.OnCancelListener cancelListener) {
        showCancelableProgress(activity, handler, cancelListener);
    }

    public static boolean isProgressDialogShowing() {
        return isProgressShowing();
    }

    public static boolean isShowing() {
        return isProgressShowing();
    }

    public static void dismissProgressDialog(Handler handler) {
        dismissProgress(handler);
    }

    public static void hideProgress(Handler handler) {
        dismissProgress(handler);
    }

    public static void dismiss(Handler handler) {
        dismissProgress(handler);
    }

    /** Called after the SMS app was opened for a share: no progress stays up behind it. */
    public static void afterSmsShare(Handler handler) {
        dismissProgress(handler);
    }

    private static void show(Handler handler, final Activity activity, final CharSequence message,
            final boolean cancelable, final DialogInterface.OnCancelListener cancelListener) {
        runOn(handler, new Runnable() {
            @Override
            public void run() {
                progressMessage = message;
                progressCancelable = cancelable;
                progressCancelListener = cancelListener;
                attachProgress(activity);
                resetProgress();
            }
        });
    }

    private static void runOn(Handler handler, Runnable runnable) {
        if (handler.getLooper() == Looper.myLooper()) {
            runnable.run();
        } else {
            handler.post(runnable);
        }
    }
}
