package com.renritec.android.rest.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.renritec.android.rest.data.requestmanager.RequestManager;
import com.renritec.android.rest.log.AppPreferences;
import com.renritec.android.rest.util.DialogUtils;
import com.renritec.android.rest.worker.SubscriberRegistrationWorker;
import com.renritec.android.test.AppServices;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

/** What the More tab, alert and preference tests share: the device side of a user's steps. */
final class MoreSupport {

    private MoreSupport() {
    }

    /** Hosts the More tab the way HomeTabActivity's tab 4 does. */
    public static class Host extends SherlockFragmentActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (savedInstanceState == null) {
                getSupportFragmentManager().beginTransaction()
                        .add(android.R.id.content, new MoreFragment()).commit();
            }
        }
    }

    /** Opens the More tab and waits for what it asks the server on opening (categories, alert status). */
    static ActivityController<Host> openTab() throws Exception {
        ActivityController<Host> tab = Robolectric.buildActivity(Host.class).setup();
        settle(() -> prefs().getBoolean("TIME_STAMP_CATEGORY_DOWNLOADED", false)
                && !DialogUtils.isProgressShowing());
        return tab;
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        return AppPreferences.getPreferences(app());
    }

    static String text(int resId) {
        return app().getString(resId);
    }

    /** App singletons outlive a test in Robolectric's sandbox: start each test as a fresh process. */
    static void freshProcess() throws Exception {
        Field instance = RequestManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Field deviceId = SubscriberRegistrationWorker.class.getDeclaredField("cachedDeviceId");
        deviceId.setAccessible(true);
        deviceId.set(null, null);
        DialogUtils.clearProgress();
    }

    static void offline() {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(
                Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    static void settle(BooleanSupplier done) throws Exception {
        AppServices.settle(done, 60000);
    }

    /** The message of the dialog on screen, or null. */
    static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog == null || !dialog.isShowing() || shadowOf(dialog).getMessage() == null) {
            return null;
        }
        return shadowOf(dialog).getMessage().toString();
    }

    /** Waits for the dialog saying resId, presses its button which, and returns the dialog. */
    static AlertDialog answerDialog(int resId, int which) throws Exception {
        final String expected = text(resId);
        settle(() -> expected.equals(dialogMessage()));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    /** Signs in as the sign-in service leaves it, then the app's own registration request. */
    static void signIn(String email) throws Exception {
        RequestManager requests = RequestManager.getInstance(app());
        requests.requestSubscriberRegistration();
        settle(() -> prefs().getString("USER_SECRET_ID", null) != null);
        prefs().edit().putString("JANRAIN_VERIFIED_EMAIL", email)
                .putString("JANRAIN_IDENTIFIRE", "id-" + email)
                .putString("JANRAIN_PROVIDER_NAME", "Google")
                .putString("JANRAIN_TOKEN", "token-" + email).commit();
        Bundle register = new Bundle();
        register.putByte("janrainworkermode", (byte) 1);
        requests.requestJanrainSync(register);
        settle(() -> prefs().getString("JANRAIN_LOGIN_ID", null) != null);
    }

    /** Presses an options or action bar item, through ActionBarSherlock as the device does. */
    static void clickMenu(Activity activity, int itemId) {
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(itemId));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A finger's tap on the list row at position. */
    static void tapRow(ListView list, int position) {
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        float y = row.getTop() + row.getHeight() / 2f;
        touch(list, list.getWidth() / 2f, y, list.getWidth() / 2f, y);
    }

    /** A finger's swipe across the list, left to right. */
    static void swipe(ListView list) {
        float y = list.getChildAt(0).getHeight() / 2f;
        touch(list, 10, y, list.getWidth() - 10, y);
    }

    private static void touch(View view, float x1, float y, float x2, float y2) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x1, y, 0));
        if (x1 != x2) {
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + 30, MotionEvent.ACTION_MOVE,
                    (x1 + x2) / 2, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 60, MotionEvent.ACTION_UP, x2, y2, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void assertDialog(int resId) {
        assertEquals(text(resId), dialogMessage());
    }
}
