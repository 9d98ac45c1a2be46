/*
 * Robolectric tests for the local deals tab and the store coupon detail screen. Each test sets the
 * shared preferences (stored fix, zip, miles, app properties), the location provider state and the
 * connectivity, then builds an activity and polls with AppServices.settle until rows, dialogs or
 * started activities appear. There are several ways to a location: a recent fix stored in
 * preferences lists at once; otherwise a fix comes from the shadow location manager, a zip comes
 * back from EnterZipcodeActivity through receiveResult, or a dialog explains why neither is
 * possible. Several tests destroy a screen mid-request and check that no late service starts.
 * panel(), list() and tab() all read the activity field.
 */
package com.renritec.android.rest.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuItemWrapper;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.renritec.android.R;
import com.renritec.android.rest.data.provider.LocalDealsCategoryTable;
import com.renritec.android.rest.data.requestmanager.RequestListener;
import com.renritec.android.rest.data.requestmanager.RequestManager;
import com.renritec.android.rest.log.LocalDealsCategory;
import com.renritec.android.rest.location.LocationHandler;
import com.renritec.android.rest.ui.phone.EnterZipcodeActivity;
import com.renritec.android.rest.ui.phone.LocalDealsActivity;
import com.renritec.android.rest.ui.phone.LocalDealsDetailActivity;
import com.renritec.android.rest.ui.widget.IndexableListView;
import com.renritec.android.rest.util.DialogUtils;
import com.renritec.android.stubs.server.StandInServer;
import com.renritec.android.test.AppServices;

import java.lang.ref.Reference;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

/** The local coupons tab (LocalDealsFragment in LocalDealsActivity) and the store coupons screen. */
@RunWith(RobolectricTestRunner.class)
public class LocalDealsTest {

    /** The centre of zip 94103 (zips.json): ShopMart Mission 0.4 mi, Gadget Depot SoMa 1.5 mi away. */
    private static final double LAT = 37.7726, LON = -122.4099;

    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * The named preferences file holding lat, lon, the zip, the miles and the flags the screens
     * act on.
     */
    private final SharedPreferences prefs = ctx.getSharedPreferences(ctx.getString(R.string.preferences_name), 0);
    private LocalDealsActivity activity;

    /** Each test: the stand-in server (started here, or another run's that holds the port). */
    @Before
    public void serverAndNoProgressLeft() throws Exception {
        StandInServer.ensureRunning();
        // The DialogUtils progress state is reached through static calls, so it is reset before
        // tests that assert on isProgressShowing.
        DialogUtils.clearProgress();
    }

    /** Location allowed and a fix younger than 30 minutes: the tab lists at once (mode 11). */
    private void freshFix() {
        LocationHandler.setGpsPermissionGranted(ctx);
        // lat and lon go in as strings with a current timestamp. The category page test reads them
        // back in its URL as LAT,LON.
        prefs.edit().putString("lat", "" + LAT).putString("lon", "" + LON)
                .putLong("gpsTimeStamp", System.currentTimeMillis()).commit();
    }

    /** Location allowed, no fix yet, only the GPS provider on (or none). */
    private ShadowLocationManager staleFix(boolean gpsOn) {
        LocationHandler.setGpsPermissionGranted(ctx);
        ShadowLocationManager lm = shadowOf((LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE));
        // The network provider is always off. With gpsOn false, no provider is enabled at all, the
        // case the settings-dialog test relies on.
        lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, gpsOn);
        return lm;
    }

    private void await(BooleanSupplier done, long ms) throws Exception {
        AppServices.settle(done, ms);
    }

    private LocalDealsActivity start() {
        // Stores the activity in the field so panel(), list() and tab() act on it.
        return activity = Robolectric.buildActivity(LocalDealsActivity.class).setup().get();
    }

    private LocalDealsFragment tab() {
        return (LocalDealsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_local_deals);
    }

    private LinearLayout panel() {
        return (LinearLayout) activity.findViewById(R.id.Layout_category_panel_container);
    }

    private static List<String> titles(ListView list) {
        List<String> out = new ArrayList<String>();
        // Builds every row through the adapter instead of reading laid-out children, so rows off
        // screen count too. A null adapter gives an empty list.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            out.add(((TextView) row.findViewById(android.R.id.title)).getText().toString());
        }
        return out;
    }

    private ListView list() {
        return (ListView) activity.findViewById(android.R.id.list);
    }

    private void awaitRows(final Activity screen, final int n) throws Exception {
        await(new BooleanSupplier() {
            public boolean getAsBoolean() {
                ListView l = (ListView) screen.findViewById(android.R.id.list);
                // The list must be visible, not only filled. When a web page replaces it, the list
                // is GONE.
                return l.getVisibility() == View.VISIBLE && l.getAdapter() != null && l.getAdapter().getCount() == n;
            }
        }, 30000);
    }

    private void awaitDialog(final String message, long ms) throws Exception {
        await(new BooleanSupplier() {
            public boolean getAsBoolean() {
                AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
                // Only a dialog still showing matches, so an earlier dismissed dialog with the
                // same text cannot end the wait.
                return d != null && d.isShowing() && message.equals(shadowOf(d).getMessage().toString());
            }
        }, ms);
    }

    private static void ok() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent nextStarted(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void categoryBarAndStoresNearAGpsFixNearestFirst() throws Exception {
        // GPS is on but no fix is stored, so the tab shows progress and its five category buttons
        // while it waits for a location.
        ShadowLocationManager lm = staleFix(true);
        start();
        await(new BooleanSupplier() {
            public boolean getAsBoolean() {
                return DialogUtils.isProgressShowing() && panel().getChildCount() == 5;
            }
        }, 30000);
        List<String> buttons = new ArrayList<String>();
        for (int i = 0; i < panel().getChildCount(); i++) {
            buttons.add(((TextView) panel().getChildAt(i)).getText().toString());
        }
        assertEquals(Arrays.asList("Stores", "Nearby", "My Deals", "Online", "Home & Garden"), buttons);
        // Stores, the first button, is drawn pressed, and the My Deals button at index 2 is
        // hidden.
        assertEquals(R.drawable.btn_category_panel_pressed,
                shadowOf(panel().getChildAt(0).getBackground()).getCreatedFromResId());
        assertEquals(View.GONE, panel().getChildAt(2).getVisibility());

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(LAT);
        fix.setLongitude(LON);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // A fix at the zip's centre lists the two nearby stores, nearest first, stores lat in
        // preferences and ends the progress dialog.
        lm.simulateLocation(fix);
        awaitRows(activity, 2);
        assertEquals(Arrays.asList("ShopMart Mission", "Gadget Depot SoMa"), titles(list()));
        assertEquals("" + LAT, prefs.getString("lat", ""));
        assertFalse(DialogUtils.isProgressShowing());
    }

    @Test
    public void withoutAFixTheZipAskedForListsStoresAndCouponsWithinTheMilesSetting() throws Exception {
        // With location refused by the user, the tab asks for a zip through startActivityForResult
        // instead of locating. The miles limit of 20 bounds the Nearby list.
        prefs.edit().putBoolean("LOCATION_NOT_ALLOWED_BY_USER", true).putString("local_deals_miles", "20").commit();
        start();
        await(new BooleanSupplier() {
            public boolean getAsBoolean() {
                return shadowOf(activity).peekNextStartedActivityForResult() != null;
            }
        }, 30000);
        Intent ask = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(EnterZipcodeActivity.class.getName(), ask.getComponent().getClassName());

        EnterZipcodeActivity zip = Robolectric.buildActivity(EnterZipcodeActivity.class, ask).setup().get();
        EditText entry = (EditText) zip.findViewById(R.id.editText_zipcode_text);
        // A three-digit zip gets the validity dialog and the entry screen stays open. Five digits
        // finish it with result code 22 and save the zip.
        entry.setText("946");
        entry.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(ctx.getString(R.string.enter_zipcode_validity_text),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(zip.isFinishing());
        entry.setText("94607");
        entry.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(zip.isFinishing());
        assertEquals(22, shadowOf(zip).getResultCode());
        assertEquals("94607", prefs.getString("user_entered_zip", ""));

        // Feeds the zip screen's result back to the tab, as on return from it.
        shadowOf(activity).receiveResult(ask, 22, shadowOf(zip).getResultIntent());
        awaitRows(activity, 1);
        assertEquals(Arrays.asList("Grocer Oakland"), titles(list()));

        // Nearby: the coupons within 20 miles of 94607, one row a store, nearest store first.
        panel().getChildAt(1).performClick();
        awaitRows(activity, 3);
        assertEquals(Arrays.asList("Grocer Oakland", "Gadget Depot SoMa", "ShopMart Mission"), titles(list()));

        // One store's coupons, already downloaded with the tab.
        list().performItemClick(null, 2, 0);
        // The tab opened the store through startActivityForResult. Its intent is replayed into a
        // real detail activity.
        Intent open = shadowOf(activity).getNextStartedActivityForResult().intent;
        LocalDealsDetailActivity detail = Robolectric.buildActivity(LocalDealsDetailActivity.class, open).setup().get();
        awaitRows(detail, 2);
        assertEquals(Arrays.asList("$20 off any smartphone", "10% off TV stands"),
                titles((ListView) detail.findViewById(android.R.id.list)));
    }

    @Test
    public void couponLinksAndTheDealsScreenOpenTheLocalListOnTheirCategory() throws Exception {
        Intent stores = new Intent(Intent.ACTION_VIEW, Uri.parse("http://shopapp.example/coupons"));
        Intent local = new Intent(Intent.ACTION_VIEW, Uri.parse("http://shopapp.example/coupons/local"));
        for (Intent link : Arrays.asList(stores, local)) {
            // Both coupon links resolve to LocalDealsActivity through the manifest's intent
            // filters.
            assertEquals(LocalDealsActivity.class.getName(),
                    ctx.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        }
        Intent fromDeals = new Intent(ctx, LocalDealsActivity.class)
                .putExtra("com.renritec.android.localdeals.isfromdealsscreen", true)
                .putExtra("com.renritec.android.localdeals.isfromdealscategoryid", LocalDealsCategory.LOCAL_DEALS);
        // setClass makes the local link explicit. Each way of opening must press the LOCAL_DEALS
        // button once all five buttons exist.
        for (Intent open : Arrays.asList(local.setClass(ctx, LocalDealsActivity.class), fromDeals)) {
            activity = Robolectric.buildActivity(LocalDealsActivity.class, open).setup().get();
            await(new BooleanSupplier() {
                public boolean getAsBoolean() {
                    return panel().getChildCount() == 5;
                }
            }, 30000);
            assertEquals(R.drawable.btn_category_panel_pressed,
                    shadowOf(panel().getChildAt(LocalDealsCategory.LOCAL_DEALS).getBackground()).getCreatedFromResId());
        }
    }

    @Test
    public void aCategoryPageSwitchingBackAndADealsCategory() throws Exception {
        freshFix();
        start();
        awaitRows(activity, 2);
        // A link set for the Nearby button after the list has loaded makes that button open a web
        // page instead of a list.
        prefs.edit().putString("category_link1", "https://www.dealfinder.example/local/page?tab=nearby").commit();
        panel().getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        CustomWebviewFragment page = (CustomWebviewFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("CUSTOM_WEBVIEW_FRAGMENT");
        // The stored lat and lon are appended as a locn parameter, giving
        // "...?tab=nearby&locn=37.7726,-122.4099".
        assertEquals("https://www.dealfinder.example/local/page?tab=nearby&locn=" + LAT + "," + LON,
                shadowOf(page.webView).getLastLoadedUrl());
        assertEquals(View.GONE, list().getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.LinearLayout_webview_container).getVisibility());

        // Stores removes the web fragment and shows the list again with the same two stores.
        panel().getChildAt(0).performClick();
        await(new BooleanSupplier() {
            public boolean getAsBoolean() {
                return list().getVisibility() == View.VISIBLE;
            }
        }, 30000);
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("CUSTOM_WEBVIEW_FRAGMENT") == null);
        assertEquals(Arrays.asList("ShopMart Mission", "Gadget Depot SoMa"), titles(list()));

        // The static flag is reset first, so the assert proves the Online button (index 3) set it,
        // with category 3 pending.
        DealsTabFragment.comingFromLocal = false;
        panel().getChildAt(3).performClick();
        assertTrue(DealsTabFragment.comingFromLocal);
        assertEquals(3, DealsTabFragment.pendingCategoryId);
    }

    @Test
    public void aStoresCouponsOpenedSharedAndTheStoreOnTheMap() throws Exception {
        freshFix();
        start();
        awaitRows(activity, 2);
        View row = list().getAdapter().getView(0, null, list());
        // button1 on a row opens a map: a geo URI at the store's coordinates, with its name as the
        // encoded label and zoom 16.
        row.findViewById(android.R.id.button1).performClick();
        assertEquals("geo:37.7765,-122.414?q=37.7765%2C-122.414(ShopMart%20Mission)&z=16",
                nextStarted(activity).getData().toString());

        list().performItemClick(null, 0, 0);
        Intent open = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The store's link travels to the detail screen as an intent extra.
        assertEquals("stores/s1", open.getStringExtra("com.renritec.android.localdealsdetail.link"));
        LocalDealsDetailActivity detail = Robolectric.buildActivity(LocalDealsDetailActivity.class, open).setup().get();
        ListView coupons = (ListView) detail.findViewById(android.R.id.list);
        awaitRows(detail, 2);
        assertEquals(Arrays.asList("$20 off any smartphone", "10% off TV stands"), titles(coupons));

        // Tapping the second coupon opens its web page.
        coupons.performItemClick(null, 1, 0);
        assertEquals("https://www.dealfinder.example/coupons/c2.html", nextStarted(detail).getData().toString());

        LocalDealsDetailFragment screen = (LocalDealsDetailFragment) detail.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_local_deals_detail);
        // The share item goes straight to the fragment, wrapped in ActionBarSherlock's
        // MenuItemWrapper.
        screen.onOptionsItemSelected(new MenuItemWrapper(new RoboMenuItem(R.id.menu_share)));
        android.app.Dialog share = ShadowDialog.getLatestDialog();
        // The text option starts an SMS intent. Its body names the store and a URL with the name
        // form-encoded, the space becoming +.
        share.findViewById(R.id.share_text_button).performClick();
        assertEquals("Coupons for ShopMart Mission on the Deals app: "
                + "https://www.dealfinder.example/local/coupons?store=ShopMart+Mission",
                nextStarted(detail).getStringExtra("sms_body"));

        // A PDF link with its own parameters reaches the viewer whole.
        ContentValues pdf = new ContentValues();
        // A coupon inserted straight into the provider for the same store. refreshList requeries,
        // so a third row appears.
        pdf.put(LocalDealsCategoryTable.LOCAL_DEALS_CATEGORY_ID, 5);
        pdf.put(LocalDealsCategoryTable.LOCAL_DEALS_STORE_NAME, "ShopMart Mission");
        pdf.put(LocalDealsCategoryTable.LOCAL_DEALS_TITLE, "Printable coupon");
        pdf.put(LocalDealsCategoryTable.LOCAL_DEALS_COUPON_WEB_URL, "www.dealfinder.example/c.pdf?id=7&lang=en");
        ctx.getContentResolver().insert(LocalDealsCategoryTable.CONTENT_URI, pdf);
        screen.refreshList();
        awaitRows(detail, 3);
        coupons.performItemClick(null, 2, 0);
        assertEquals("http://www.dealfinder.example/c.pdf?id=7&lang=en",
                nextStarted(detail).getData().getQueryParameter("url"));
    }

    @Test
    public void theSectionIndexJumpsThroughALongList() throws Exception {
        freshFix();
        start();
        awaitRows(activity, 2);
        // Fourteen more stores named A to N with index 2 onward, making 16 rows in the list.
        for (int i = 0; i < 14; i++) {
            ContentValues row = new ContentValues();
            row.put(LocalDealsCategoryTable.LOCAL_DEALS_CATEGORY_ID, 0);
            row.put(LocalDealsCategoryTable.LOCAL_DEALS_STORE_NAME, (char) ('A' + i) + " store");
            row.put(LocalDealsCategoryTable.LOCAL_DEALS_INDEX, 2 + i);
            ctx.getContentResolver().insert(LocalDealsCategoryTable.CONTENT_URI, row);
        }
        tab().populateViews();
        awaitRows(activity, 16);
        IndexableListView list = (IndexableListView) list();
        assertTrue(list.isFastScrollEnabled());
        // 15 sections A..N, S over the strip at the right edge: the foot of the strip is S, the
        // section of ShopMart Mission (row 0); the one above it N, the last row.
        float density = ctx.getResources().getDisplayMetrics().density;
        // x lies 15 dp inside the right edge. The strip, the list height less 40 dp, starts 20 dp
        // from the top and is cut into 15 equal slices.
        float x = list.getWidth() - 15 * density, slice = (list.getHeight() - 40 * density) / 15;
        long t = SystemClock.uptimeMillis();
        // 13.5 slices down is the middle of slice 13 (counting from 0), section N. Jumping there
        // brings the last row, 15, into view.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 20 * density + 13.5f * slice, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(15, list.getLastVisiblePosition());
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, 20 * density + 14.5f * slice, 0));
        // Moving into the middle of slice 14, section S, jumps back to ShopMart Mission at row 0.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, 20 * density + 14.5f * slice, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, list.getFirstVisiblePosition());

        // A cancelled drag ends it: a later move over the strip no longer jumps.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 20 * density + 13.5f * slice, 0));
        // The cancel ends the drag, so the move into S that follows does nothing and the list
        // stays at row 15.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_CANCEL, x, 20 * density + 13.5f * slice, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, 20 * density + 14.5f * slice, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(15, list.getLastVisiblePosition());
    }

    private static Location fix(double lat, double lon) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return fix;
    }

    @Test
    public void theTabClosedWhileWaitingForAFixOrTheServerTakesNoLateResult() throws Exception {
        ShadowLocationManager lm = staleFix(true);
        ActivityController<LocalDealsActivity> closed = Robolectric.buildActivity(LocalDealsActivity.class).setup();
        activity = closed.get();
        await(new BooleanSupplier() {
            public boolean getAsBoolean() {
                return DialogUtils.isProgressShowing() && panel().getChildCount() == 5;
            }
        }, 30000);
        // Lets the tab's location request run briefly before the activity is torn down.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        closed.pause().stop().destroy();
        // A fix that arrives after destroy must start no download, so zero services run.
        lm.simulateLocation(fix(LAT, LON));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, AppServices.runStartedServices());

        // With a fresh fix the tab requests at once. Destroyed before the answer, it lets the
        // probe listener receive the answer, but nothing further starts.
        freshFix();
        final boolean[] answered = {false};
        RequestListener results = new RequestListener() {
            public void onResult(int id, int code, android.os.Bundle data) {
                answered[0] = true;
            }
        };
        RequestManager.getInstance(ctx).addListener(results);
        closed = Robolectric.buildActivity(LocalDealsActivity.class).setup();
        activity = closed.get();
        LocalDealsFragment asking = tab();
        closed.pause().stop().destroy();
        await(new BooleanSupplier() {
            public boolean getAsBoolean() {
                return answered[0];
            }
        }, 30000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, AppServices.runStartedServices());
        RequestManager.getInstance(ctx).removeListener(results);
        // The request manager holds its listeners weakly: the fragment stays reachable till here.
        Reference.reachabilityFence(asking);
    }

    @Test
    public void aStoresCouponsInMode13LoadNearAFreshFixAndClosedWhileLocatingTakeNoFix() throws Exception {
        Intent open = new Intent(ctx, LocalDealsDetailActivity.class)
                .putExtra("com.renritec.android.localdealsdetail.categoryId", LocalDealsCategory.COUPONS)
                .putExtra("com.renritec.android.localdealsdetail.storeName", "ShopMart Mission")
                .putExtra("com.renritec.android.localdealsdetail.link", "stores/s1")
                .putExtra("com.renritec.android.localdealsdetail.downloadMode", (byte) 13);
        ShadowLocationManager lm = staleFix(true);
        ActivityController<LocalDealsDetailActivity> locating =
                Robolectric.buildActivity(LocalDealsDetailActivity.class, open).setup();
        // Mode 13 with no stored fix shows the progress dialog while locating. The screen is
        // destroyed before the fix arrives.
        assertTrue(DialogUtils.isProgressDialogShowing());
        locating.pause().stop().destroy();
        lm.simulateLocation(fix(LAT, LON));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, AppServices.runStartedServices());

        freshFix();
        // With a fresh fix, the same intent lists the store's two coupons.
        LocalDealsDetailActivity detail = Robolectric.buildActivity(LocalDealsDetailActivity.class, open).setup().get();
        awaitRows(detail, 2);
        assertEquals(Arrays.asList("$20 off any smartphone", "10% off TV stands"),
                titles((ListView) detail.findViewById(android.R.id.list)));
    }

    @Test
    public void locationAllowedButNoProviderOffersTheSettings() throws Exception {
        staleFix(false);
        // Without gpsPermissionFlag the tab asks for location access first. OK grants it, and with
        // no provider on, it then offers the location settings.
        prefs.edit().remove("gpsPermissionFlag").commit();
        start();
        awaitDialog(ctx.getString(R.string.dialog_location_access_permission_message), 30000);
        ok();
        assertTrue(LocationHandler.isGpsPermissionGranted(ctx));
        awaitDialog(ctx.getString(R.string.gps_setting_msg), 30000);
        ok();
        assertEquals("android.settings.LOCATION_SOURCE_SETTINGS", nextStarted(activity).getAction());
    }

    @Test
    public void noFixBeforeTheTimeoutAsksForAZip() throws Exception {
        staleFix(true);
        start();
        // Only GPS is on and no fix is ever simulated, so the wait runs up to 45 s for the tab's
        // own timeout. OK counts one failure and opens the zip entry.
        awaitDialog(ctx.getString(R.string.dialog_no_location_found_wifi_disable), 45000);
        ok();
        assertEquals(1, prefs.getInt("LOCATION_COULD_NOT_DETERMINED_COUNT", 0));
        assertEquals(EnterZipcodeActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
    }

    /**
     * Replaces the availability check with a fixed result of 9. The test below shows that the tab
     * then takes its fix from the location manager.
     */
    @Implements(GooglePlayServicesUtil.class)
    public static class NoPlayServices {
        @Implementation
        protected static int isGooglePlayServicesAvailable(Context context) {
            return 9;
        }
    }

    @Test
    @Config(shadows = NoPlayServices.class, instrumentedPackages = "com.google.android.gms.common")
    public void withoutPlayServicesTheLocationManagerGivesTheFix() throws Exception {
        // The Config above instruments the Play Services package so the shadow applies. A fix in
        // Oakland then lists Grocer Oakland alone.
        ShadowLocationManager lm = staleFix(true);
        start();
        await(new BooleanSupplier() {
            public boolean getAsBoolean() {
                return DialogUtils.isProgressShowing() && panel().getChildCount() == 5;
            }
        }, 30000);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(37.8044);
        fix.setLongitude(-122.2712);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        lm.simulateLocation(fix);
        awaitRows(activity, 1);
        assertEquals(Arrays.asList("Grocer Oakland"), titles(list()));
    }

    @Test
    public void bannerAndInterstitialWhereThePropertiesSaySo() throws Exception {
        // Three app properties switch on the coupon-list banner and the coupon interstitial, with
        // interstitialCouponMultiple set to 3.
        prefs.edit().putInt("app_property_count", 3)
                .putString("app_property_title0", "adCouponList").putString("app_property_value0", "true")
                .putString("app_property_title1", "interstitialCoupon").putString("app_property_value1", "true")
                .putString("app_property_title2", "interstitialCouponMultiple").putString("app_property_value2", "3")
                .commit();
        freshFix();
        start();
        awaitRows(activity, 2);
        LinearLayout banner = (LinearLayout) activity.findViewById(R.id.LinearLayout_BottomAd);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertTrue(banner.getChildAt(0) instanceof AdView);

        list().performItemClick(null, 0, 0);
        Intent open = shadowOf(activity).getNextStartedActivityForResult().intent;
        LocalDealsDetailActivity detail = Robolectric.buildActivity(LocalDealsDetailActivity.class, open).setup().get();
        awaitRows(detail, 2);
        // Opening the detail counts one launch in COUPONS_DETAIL_LAUNCH_COUNT.
        assertEquals(1, prefs.getInt("COUPONS_DETAIL_LAUNCH_COUNT", 0));
        // Back first marks the interstitial as shown and keeps the screen open. The finish happens
        // only on a later looper pass.
        detail.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(prefs.getBoolean("IS_INTERSTITIAL_SHOWED_ONCE", false));
        assertFalse(detail.isFinishing());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(detail.isFinishing());
    }

    @Test
    public void offlineTheTabSaysSo() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the tab shows the network message as soon as setup returns,
        // without any wait.
        shadowOf(cm).setActiveNetworkInfo(null);
        start();
        assertEquals(ctx.getString(R.string.network_not_available_msg),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void anUnknownZipShowsTheServersMessageThenTheDealsTab() throws Exception {
        // A stored zip the server does not know: its message is shown, and OK moves to the deals
        // tab with category 3 pending.
        prefs.edit().putString("user_entered_zip", "99999").commit();
        start();
        awaitDialog("The zip code 99999 is not known.", 30000);
        DealsTabFragment.comingFromLocal = false;
        ok();
        assertTrue(DealsTabFragment.comingFromLocal);
        assertEquals(3, DealsTabFragment.pendingCategoryId);
    }

    @Test
    public void theServerUnreachableShowsUnableToConnect() throws Exception {
        // A secret of its own limits the fault to this test's /local/stores requests. The finally
        // block clears it.
        prefs.edit().putString("USER_SECRET_ID", "local-unreachable").commit();
        StandInServer.fault("local-unreachable", "/local/stores", "unavailable");
        try {
            freshFix();
            start();
            awaitDialog(ctx.getString(R.string.toast_server_connection_error), 30000);
            assertEquals(ctx.getString(R.string.unable_to_connect_label),
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        } finally {
            StandInServer.fault("local-unreachable", "", "");
        }
    }

    @Test
    public void leavingTheZipEntrySaysNoLocationIsSet() throws Exception {
        prefs.edit().putBoolean("LOCATION_NOT_ALLOWED_BY_USER", true).commit();
        start();
        await(new BooleanSupplier() {
            public boolean getAsBoolean() {
                return shadowOf(activity).peekNextStartedActivityForResult() != null;
            }
        }, 30000);
        Intent ask = shadowOf(activity).getNextStartedActivityForResult().intent;
        EnterZipcodeActivity zip = Robolectric.buildActivity(EnterZipcodeActivity.class, ask).setup().get();
        // Back finishes the zip entry without a zip. Its result makes the tab say no location is
        // set.
        zip.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(zip.isFinishing());
        shadowOf(activity).receiveResult(ask, shadowOf(zip).getResultCode(), shadowOf(zip).getResultIntent());
        assertEquals(ctx.getString(R.string.dialog_no_location_set),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void theStoreCouponsScreenOfflineOrForAnUnknownStoreCloses() throws Exception {
        Intent open = new Intent(ctx, LocalDealsDetailActivity.class)
                .putExtra("com.renritec.android.localdealsdetail.categoryId", 0)
                .putExtra("com.renritec.android.localdealsdetail.storeName", "Nowhere")
                .putExtra("com.renritec.android.localdealsdetail.link", "stores/s9")
                .putExtra("com.renritec.android.localdealsdetail.downloadMode", (byte) 12);
        // Mode 12 with an unknown store link shows the server's message, and OK closes the screen.
        LocalDealsDetailActivity detail = Robolectric.buildActivity(LocalDealsDetailActivity.class, open).setup().get();
        awaitDialog("The store stores/s9 is not known.", 30000);
        ok();
        assertTrue(detail.isFinishing());

        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Offline, the same intent shows the network message at setup, and OK closes the screen
        // too.
        shadowOf(cm).setActiveNetworkInfo(null);
        detail = Robolectric.buildActivity(LocalDealsDetailActivity.class, open).setup().get();
        assertEquals(ctx.getString(R.string.network_not_available_msg),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ok();
        assertTrue(detail.isFinishing());
    }
}
