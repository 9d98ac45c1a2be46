/*
 * Robolectric tests that drive the Scan tab and the screens it leads to against StandInServer:
 * camera scanning of UPC, QR and other codes, manual barcode entry, product detail with its offers
 * and local stores, alerts, sharing and error paths. Helpers build each screen, feed it generated
 * camera frames or a location fix, then run the main looper until a condition, a dialog or a
 * started screen appears. Assertions read the intents the app starts, the dialogs and toasts it
 * shows and the preferences it writes. Preferences set before a screen is built steer it: the
 * scanner tip, server properties, the stored zip and the signed-in user.
 */
package com.renritec.android.rest.ui;

import static com.renritec.android.rest.ui.MoreSupport.app;
import static com.renritec.android.rest.ui.MoreSupport.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.renritec.android.R;
import com.renritec.android.rest.location.LocationHandler;
import com.renritec.android.rest.ui.phone.CreateAlertActivity;
import com.renritec.android.rest.ui.phone.EnterZipcodeActivity;
import com.renritec.android.rest.ui.phone.ManualScanBarcodeActivity;
import com.renritec.android.rest.ui.phone.ProductDetailActivity;
import com.renritec.android.rest.ui.phone.ScanBarcodeResultNonUPCActivity;
import com.renritec.android.rest.ui.phone.StoreLocationActivity;
import com.renritec.android.rest.ui.phone.StoreLocationDetailActivity;
import com.renritec.android.rest.util.BitmapLoader;
import com.renritec.android.rest.util.CameraPreview;
import com.renritec.android.rest.util.DialogUtils;
import com.renritec.android.stubs.server.StandInServer;
import com.renritec.android.test.AppServices;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

/**
 * The Scan tab (ScanBarcodeFragment, ManualBarcodeFragment), product detail with its offers, local
 * offers and store locations, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
// Robolectric makes System.loadLibrary a no-op in the classes it instruments: the ZBar stand-in is
// pure Java, so the native library ScanBarcodeFragment loads ("iconv") is not needed.
@Config(instrumentedPackages = "com.renritec.android.rest.ui.ScanBarcodeFragment")
public class ScanProductTest {

    /**
     * Filled by the create listener registered in sounds(), in the order the app makes players.
     * JUnit builds a new instance for each test, so index 0 is always the first player of the
     * current test.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();

    /**
     * Runs once before every test of the class. Tests keep their server state apart with unique
     * login ids and secrets instead of restarting the server.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        StandInServer.ensureRunning();
    }

    /**
     * Every media source the app opens is reported as 200 ms long with no preparation delay. A
     * started beep therefore completes after 200 ms of looper time, which the 1 s idle in the UPC
     * test covers.
     */
    @Before
    public void sounds() {
        // The device plays any sound it is given; record the players made.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(200, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    /** The next screen the app asked for (from any of its activities). */
    private static Intent next() {
        // getNextStartedActivity removes the intent it returns, so successive calls give the app's
        // launches in order, and null once none are left; the refusal test relies on that null.
        return shadowOf(app()).getNextStartedActivity();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The latest alert (not a progress dialog) still showing, or null. */
    private static AlertDialog alert() {
        // ProgressDialog is a subclass of AlertDialog, so it must be excluded explicitly. A
        // dismissed dialog can still be the latest one recorded, hence the isShowing check.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d == null || d instanceof ProgressDialog || !d.isShowing() ? null : d;
    }

    private static void noDialog() {
        // The dialog's message becomes the assertion's failure text, so an unexpected error dialog
        // reports what it said. The message is read only when a dialog exists.
        assertNull(alert() == null ? null : message(alert()), alert());
    }

    private static String message(AlertDialog d) {
        return shadowOf(d).getMessage().toString();
    }

    private static void click(AlertDialog d, int which) {
        // idle() after the click runs any work the button's listener posted, such as starting a
        // screen or closing the activity.
        d.getButton(which).performClick();
        idle();
    }

    /** A phone with a back camera with flash; the tip was seen unless tip is true. */
    private static void phone(boolean tip) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Registering camera 0 as back facing lets the fragment open a camera. The no-camera test
        // skips this, and there the fragment's camera field stays null.
        ShadowCamera.addCameraInfo(0, info);
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        // A true value makes the fragment show the tip dialog when it starts, as the UPC test
        // expects. A false value keeps the dialog away so alert() finds only the scan's own
        // dialogs.
        prefs().edit().putBoolean("DISPLAY_SCANNER_TIP_DIALOG", tip).commit();
    }

    /** The Scan tab's fragment, in a plain activity as HomeTabActivity hosts it. */
    private static ActivityController<SherlockFragmentActivity> scanScreen() {
        ActivityController<SherlockFragmentActivity> c =
                Robolectric.buildActivity(SherlockFragmentActivity.class).setup();
        c.get().getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, new ScanBarcodeFragment(), "scan").commit();
        // Runs the add transaction now instead of on a later loop, so scanner() finds the fragment
        // as soon as this returns. The idle() that follows runs posted work such as showing the
        // tip dialog.
        c.get().getSupportFragmentManager().executePendingTransactions();
        idle();
        return c;
    }

    private static ScanBarcodeFragment scanner(SherlockFragmentActivity a) {
        // The tag "scan" must match the one used when scanScreen adds the fragment.
        return (ScanBarcodeFragment) a.getSupportFragmentManager().findFragmentByTag("scan");
    }

    /** What the system does when the preview's surface appears: created, then sized. */
    private static void surfaceAppears(SherlockFragmentActivity a) {
        idle();
        // Child 0 of the preview frame is the CameraPreview; the layout's hint sits after it,
        // which is why the UPC test counts 2 children.
        CameraPreview preview = (CameraPreview) ((FrameLayout) a.findViewById(R.id.cameraPreview)).getChildAt(0);
        // getSurface is overridden so the preview is given a real Surface object each time it
        // asks.
        ShadowSurfaceView.FakeSurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override
            public Surface getSurface() {
                return new Surface();
            }
        };
        preview.surfaceCreated(holder);
        // The size passed is the preview view's own width and height, what the system reports once
        // the view is laid out.
        preview.surfaceChanged(holder, PixelFormat.RGBA_8888, preview.getWidth(), preview.getHeight());
        idle();
    }

    /** The camera shows code: preview frames (NV21, the barcode in black on white) reach the app. */
    private static void show(SherlockFragmentActivity a, BarcodeFormat format, String code) throws Exception {
        Camera camera = scanner(a).camera;
        // The frame is built at the camera's current preview size so its length matches what the
        // preview callback expects.
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The writer scales the code to a matrix of exactly width by height modules, one per frame
        // pixel.
        BitMatrix bits = new MultiFormatWriter().encode(code, format, size.width, size.height);
        // NV21 holds one luma byte per pixel followed by interleaved chroma at a quarter
        // resolution. For example, a 640x480 preview gives 307200 luma bytes plus 153600 chroma
        // bytes, 460800 in all.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        for (int i = 0; i < frame.length; i++) {
            int y = i / size.width, x = i % size.width;
            // Luma is 0 (black) where the matrix bit is set and 255 (white) elsewhere. Chroma
            // bytes are all 128, the neutral value, so the image carries no colour. The cast
            // stores 255 as -1 and 128 as -128, and NV21 readers treat the bytes as unsigned.
            frame[i] = i >= size.width * size.height ? (byte) 128 : bits.get(x, y) ? 0 : (byte) 255;
        }
        shadowOf(camera).invokePreviewCallback(frame);
        // frames of the first 3 s after the preview starts are skipped
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // The same frame is delivered again after 3 s of looper time have passed, so this second
        // frame is the one the scanner acts on. The idle() that follows runs the result handling
        // it posts.
        shadowOf(camera).invokePreviewCallback(frame);
        idle();
    }

    // ------------------------------------------------------------------ scan

    @Test
    public void scannedUpcOpensProductDetailWithBeepAfterTipShownOnce() throws Exception {
        // The tip is switched on here so the test can check it is shown only once. Music volume is
        // set to 3 so the test can later check that it returns to 3 after the beep.
        phone(true);
        AudioManager audio = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        ActivityController<SherlockFragmentActivity> c = scanScreen();
        AlertDialog tip = alert();
        assertEquals(app().getString(R.string.dialog_scanner_tips), message(tip));
        click(tip, DialogInterface.BUTTON_POSITIVE);
        // A pause and resume cycle rebuilds the preview. assertSame proves that no new alert, and
        // so no second tip, was created.
        c.pause().resume();
        idle();
        assertSame(tip, ShadowAlertDialog.getLatestAlertDialog());
        // the new preview takes the old one's place, under the layout's hint
        assertEquals(2, ((FrameLayout) c.get().findViewById(R.id.cameraPreview)).getChildCount());

        surfaceAppears(c.get());
        // A 12-digit UPC-A code; the format extra reports it as "UPCA", without the underscore of
        // the enum name.
        show(c.get(), BarcodeFormat.UPC_A, "072314001011");

        Intent next = next();
        assertEquals(ProductDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("072314001011", next.getStringExtra("productdetailtext"));
        assertEquals("productdetailbarcode", next.getStringExtra("productdetailtype"));
        assertEquals("UPCA", next.getStringExtra("productdetailformat"));
        // The time must be 12-hour hours 01 to 12, minutes 00 to 59, a space and AM or PM. For
        // example "09:05 PM" matches, but "9:05 PM" and "13:05 PM" do not.
        assertTrue(next.getStringExtra("productdetailtime").matches("(0[1-9]|1[0-2]):[0-5]\\d [AP]M"));
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        // the beep ends: its player is released and the volume is the user's again
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void qrCodeShowsItsDialogAndPageAndOtherCodesGoToNonUpcResult() throws Exception {
        // The tip is marked as already seen so no tip dialog is mistaken for the QR result dialog.
        phone(false);
        ActivityController<SherlockFragmentActivity> c = scanScreen();
        surfaceAppears(c.get());
        show(c.get(), BarcodeFormat.QR_CODE, "www.dealhub.example/app");
        // The first QR frame opens a dialog; cancelling it acts like Back. The second show() then
        // proves the scanner still decodes frames.
        alert().cancel(); // Back: scanning goes on
        idle();
        show(c.get(), BarcodeFormat.QR_CODE, "www.dealhub.example/app");
        AlertDialog result = alert();
        assertTrue(message(result).endsWith("\nwww.dealhub.example/app"));
        click(result, DialogInterface.BUTTON_POSITIVE);
        Intent page = next();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("http://www.dealhub.example/app", page.getDataString());

        // Each further scan goes through pause, resume and a new surface, the same steps the UPC
        // test uses to get a fresh preview.
        c.pause().resume();
        surfaceAppears(c.get());
        // The text holds &, #, <, > and spaces. It reaches the non-UPC screen unchanged, and the
        // format extra drops the underscore ("CODE128").
        show(c.get(), BarcodeFormat.CODE_128, "R&D #44 <71>");
        Intent nonUpc = next();
        assertEquals(ScanBarcodeResultNonUPCActivity.class.getName(), nonUpc.getComponent().getClassName());
        assertEquals("R&D #44 <71>", nonUpc.getStringExtra("SCAN_RESULT_NON_UPC_BARCODE_VAL"));
        assertEquals("CODE128", nonUpc.getStringExtra("SCAN_RESULT_NON_UPC_BARCODE_FORMAT"));
        // the server's setting sends such a code straight to the search
        prefs().edit().putInt("app_property_count", 1).putString("app_property_title0", "googleMissingUPC")
                .putString("app_property_value0", "true").commit();
        c.pause().resume();
        surfaceAppears(c.get());
        show(c.get(), BarcodeFormat.CODE_128, "R&D #44 <71>");
        // With the setting on, the same text is percent-encoded into a web search URL: & becomes
        // %26, each space %20, # %23, < %3C and > %3E.
        assertEquals("https://www.google.com/search?q=R%26D%20%2344%20%3C71%3E", next().getDataString());
    }

    @Test
    public void withoutCameraTheScreenSaysSoAndOffersManualEntry() throws Exception {
        // No camera info is registered here, unlike in phone(), so the fragment finds no camera.
        prefs().edit().putBoolean("DISPLAY_SCANNER_TIP_DIALOG", false).commit();
        ActivityController<SherlockFragmentActivity> c = scanScreen();
        assertNull(scanner(c.get()).camera);
        surfaceAppears(c.get());
        // The failure is reported only as a toast once the surface appears, not as a dialog.
        assertEquals(app().getString(R.string.camera_not_init_msg), ShadowToast.getTextOfLatestToast());

        c.get().findViewById(R.id.ScanBarcodeButton).performClick();
        Intent manual = next();
        // Manual entry is an implicit intent matched by MIME type; exactly one activity in the app
        // must resolve it.
        assertEquals("vnd.android.cursor.item/vnd.techdeals.manualbarcodeactivity", manual.getType());
        assertEquals(1, app().getPackageManager().queryIntentActivities(manual, 0).size());
    }

    @Test
    public void flashTurnsOnAndOffFromTheMenuOrSaysItIsNotSupported() throws Exception {
        phone(false);
        ActivityController<SherlockFragmentActivity> c = scanScreen();
        surfaceAppears(c.get());
        Camera camera = scanner(c.get()).camera;
        Camera.Parameters params = camera.getParameters();
        // The shadow parameters advertise off and torch. setParameters stores them so the camera's
        // next getParameters returns this list.
        shadowOf(params).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
        camera.setParameters(params);

        shadowOf(c.get()).clickMenuItem(R.id.menu_flash);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        // Two menu clicks toggle the mode from torch back to off.
        shadowOf(c.get()).clickMenuItem(R.id.menu_flash);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());

        params = camera.getParameters();
        shadowOf(params).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF);
        camera.setParameters(params);
        // With only off supported, the menu click shows a toast and leaves the mode unchanged.
        shadowOf(c.get()).clickMenuItem(R.id.menu_flash);
        idle();
        assertEquals(app().getString(R.string.toast_flash_not_supported), ShadowToast.getTextOfLatestToast());
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
    }

    // ------------------------------------------------------------------ manual entry

    private static ManualScanBarcodeActivity enterByHand(String code) {
        // setup() takes the activity through create, start and resume, so its views are ready for
        // the text and the click.
        ManualScanBarcodeActivity a = Robolectric.buildActivity(ManualScanBarcodeActivity.class).setup().get();
        ((EditText) a.findViewById(R.id.editText_search_text)).setText(code);
        // The search icon's container is the submit control; idle() then runs the validation and
        // whatever dialog or intent follows.
        a.findViewById(R.id.search_ic_container).performClick();
        idle();
        return a;
    }

    @Test
    public void validUpcEnteredByHandOpensProductDetail() {
        // The code passes the UPC-A check. The odd-position digits 0+2+1+0+1+1 = 5, times 3 gives
        // 15; the even-position digits 7+3+4+0+0 = 14; 15+14 = 29, and 10 − 9 = 1 matches the last
        // digit.
        ManualScanBarcodeActivity a = enterByHand("072314001011");
        Intent next = next();
        assertEquals(ProductDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("072314001011", next.getStringExtra("productdetailtext"));
        assertEquals("productdetailbarcode", next.getStringExtra("productdetailtype"));
    }

    @Test
    public void barcodeOfWrongLengthOrCheckDigitIsRefused() {
        // Eleven digits, one short of a UPC-A code, so this is refused for its length.
        ManualScanBarcodeActivity a = enterByHand("07231400101");
        assertEquals(app().getString(R.string.invalid_barcode_title), shadowOf(alert()).getTitle().toString());
        assertEquals(app().getString(R.string.invalid_upc_msg), message(alert()));
        click(alert(), DialogInterface.BUTTON_POSITIVE);

        ((EditText) a.findViewById(R.id.editText_search_text)).setText("072314001012");
        // Twelve digits, but the check digit worked out above is 1, not 2. The two refusals expect
        // different title and message pairs, which is how the test tells them apart.
        a.findViewById(R.id.search_ic_container).performClick();
        idle();
        assertEquals(app().getString(R.string.invalid_upc_title), shadowOf(alert()).getTitle().toString());
        assertEquals(app().getString(R.string.invalid_barcode_msg), message(alert()));
        // Neither refused entry started any screen.
        assertNull(next());
    }

    // ------------------------------------------------------------------ product detail

    private static void storedZip(String zip) {
        // The permission is granted along with the stored zip, so the screen does not stop to ask
        // for either.
        LocationHandler.setGpsPermissionGranted(app());
        prefs().edit().putString("user_entered_zip", zip).commit();
    }

    private static ProductDetailActivity detail(String type, String text, String alertId) {
        // alertId may be null, meaning the product has no alert yet; a non-null id puts the alert
        // button in its remove state.
        Intent intent = new Intent(app(), ProductDetailActivity.class).putExtra("productdetailtype", type)
                .putExtra("productdetailtext", text).putExtra("productalertid", alertId);
        return Robolectric.buildActivity(ProductDetailActivity.class, intent).setup().get();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static ListView offers(Activity a) {
        return (ListView) a.findViewById(android.R.id.list);
    }

    /** Titles of the offer rows shown, in order. */
    private static List<String> offerTitles(Activity a) {
        ListView list = offers(a);
        List<String> titles = new ArrayList<String>();
        // Footer rows are dropped from the count, which assumes the list has no header views and
        // the offer rows start at position 0.
        for (int i = 0; i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
            // A null convertView makes the adapter inflate a fresh row that is never attached to
            // the list.
            View row = list.getAdapter().getView(i, null, list);
            titles.add(((TextView) row.findViewById(android.R.id.title)).getText().toString());
        }
        return titles;
    }

    private static void clickOffer(Activity a, String title) {
        // indexOf takes the first row with that title, and the assertion names the missing title
        // if none is found.
        int position = offerTitles(a).indexOf(title);
        assertTrue(title, position >= 0);
        // The click is passed with a null view and the position used as the row id.
        offers(a).performItemClick(null, position, position);
        idle();
    }

    /** Runs the requests the screen started; waits until done, a dialog or another screen. */
    private static void await(final Activity a, final BooleanSupplier done) throws Exception {
        // Started services are run first, so requests sent through them are under way before the
        // looper is idled. peekNextStartedActivity does not consume the intent, so next() still
        // returns it afterwards.
        AppServices.runStartedServices();
        AppServices.idleMainLooperUntil(() -> done.getAsBoolean() || alert() != null
                || shadowOf(app()).peekNextStartedActivity() != null || a.isFinishing(), 15000);
    }

    /** The product is shown and its offers are listed. */
    private static void awaitProduct(final ProductDetailActivity a) throws Exception {
        // The wait ends only when the product view is visible, the list has an adapter and at
        // least one non-footer row.
        await(a, () -> a.findViewById(R.id.product_detail_root_view).getVisibility() == View.VISIBLE
                && offers(a).getAdapter() != null
                && offers(a).getAdapter().getCount() > offers(a).getFooterViewsCount());
        // An error dialog would also end the wait, so this makes the test fail with that dialog's
        // message.
        noDialog();
    }

    @Test
    public void productOfScannedBarcodeIsShownWithItsOffersForTheGpsFix() throws Exception {
        LocationHandler.setGpsPermissionGranted(app());
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        // Only the network provider is enabled, which is the provider the fix below is sent to.
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        ProductDetailActivity a = detail("productdetailbarcode", "072314001011", null);
        idle();
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(37.7749);
        fix.setLongitude(-122.4194);
        fix.setTime(System.currentTimeMillis());
        // The earlier idle() let the activity register for updates, so this fix reaches it and the
        // offer request is sent for that position.
        shadowOf(lm).simulateLocation(fix);
        idle();
        awaitProduct(a);

        assertEquals("Orchard Phone X 64GB Smartphone", text(a, R.id.textView_product_title));
        assertEquals("$469.00", text(a, R.id.textView_product_price));
        // The count is followed directly by the label, with no space between them.
        assertEquals("2" + app().getString(R.string.label_sellers), text(a, R.id.textView_sellers_count));
        assertEquals("5.8 inch display, 64GB storage, dual camera.", text(a, R.id.textView_product_details));
        // the picture comes from the image host (64x64) in place of the 8x8 placeholder
        final ImageView image = (ImageView) a.findViewById(R.id.imageView_product_image);
        // The check waits until the 64-pixel image has replaced the 8-pixel placeholder, as the
        // comment above says, or until the limit runs out.
        AppServices.idleMainLooperUntil(() -> ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 64, 10000);
        assertEquals(Arrays.asList("Orchard Phone X 64GB for $459.99 with free shipping", "ShopMart",
                "Gadget Depot"), offerTitles(a));
        // stores near the fix have it: the local offers link is shown
        View footer = offers(a).getAdapter().getView(3, null, offers(a));
        // Three offer rows fill positions 0 to 2, so the footer is at position 3.
        assertEquals(app().getString(R.string.label_click_to_view_local_offers),
                ((TextView) footer.findViewById(R.id.TextView_list_header_title)).getText().toString());
    }

    @Test
    public void imageIsSampledToTheSizeAskedAndAReplyThatIsNoImageStillEndsItsDownload() throws Exception {
        BitmapLoader loader = new BitmapLoader(app());
        // The list is synchronized so the waiting check reads entries safely whichever thread the
        // loader notifies on. Each notification adds the URL whose load ended.
        final List<Object> ended = java.util.Collections.synchronizedList(new ArrayList<Object>());
        loader.addObserver((o, url) -> ended.add(url));
        final ImageView image = new ImageView(app());
        // 64x64 on the image host, asked for at 16x16
        loader.load("https://images.example/p/1001.png", image, 16, 16);
        AppServices.idleMainLooperUntil(() -> ((BitmapDrawable) image.getDrawable()).getBitmap() != null, 10000);
        assertEquals(16, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        // bytes that do not decode, as on a phone
        org.robolectric.shadows.ShadowBitmapFactory.setAllowInvalidImageData(false);
        // This reply is JSON, not an image, so with invalid data disallowed the decode yields no
        // bitmap. The wait for two notifications passes only if a failed load still reports its
        // end.
        loader.load("https://www.dealfinder.example/App_Config.json", new ImageView(app()), 16, 16);
        AppServices.idleMainLooperUntil(() -> ended.size() == 2, 10000);
    }

    @Test
    public void searchItemAtStoredZipOpensItsDealAndBuyLinks() throws Exception {
        storedZip("94103");
        // A search result is opened by its item id instead of a barcode.
        ProductDetailActivity a = detail("productdetailsearch", "1001", null);
        awaitProduct(a);

        clickOffer(a, "ShopMart");
        Intent buy = next();
        assertEquals(Intent.ACTION_VIEW, buy.getAction());
        // A seller row opens an external view intent, and its path carries the item id and the
        // seller id.
        assertEquals("https://www.dealhub.example/buy/1001/101", buy.getDataString());

        clickOffer(a, "Orchard Phone X 64GB for $459.99 with free shipping");
        Intent deal = next();
        // The deal row opens the deal detail screen by MIME type, with the sale price passed
        // without its currency sign.
        assertEquals("vnd.android.cursor.item/vnd.techdeals.dealsdetailactivity", deal.getType());
        assertEquals("459.99", deal.getStringExtra("deal_sale_price"));
        assertEquals("Orchard Phone X 64GB for $459.99 with free shipping", deal.getStringExtra("deal_title"));
    }

    @Test
    public void localOffersListTheNearStoresWithTheirDetailAndMap() throws Exception {
        storedZip("94103");
        ProductDetailActivity a = detail("productdetailbarcode", "072314001011", null);
        awaitProduct(a);
        View footer = offers(a).getAdapter().getView(3, null, offers(a));
        footer.findViewById(R.id.TextView_list_header_title).performClick();
        // Clicking the footer loads local offers; the wait ends once a local store row appears.
        await(a, () -> offerTitles(a).contains("Gadget Depot SoMa"));
        // The three earlier rows stay in place, and the two local store rows are added after them.
        assertEquals(Arrays.asList("Orchard Phone X 64GB for $459.99 with free shipping", "ShopMart",
                "Gadget Depot", "ShopMart Mission", "Gadget Depot SoMa"), offerTitles(a));

        clickOffer(a, "ShopMart Mission");
        Intent stores = next();
        // The store intent is resolved through the package manager because it is not addressed to
        // an explicit class.
        assertEquals(StoreLocationActivity.class.getName(),
                app().getPackageManager().resolveActivity(stores, 0).activityInfo.name);
        StoreLocationActivity list = Robolectric.buildActivity(StoreLocationActivity.class, stores).setup().get();
        // The store list loads its own data, so the test waits until exactly one row is shown.
        AppServices.idleMainLooperUntil(() -> offers(list).getAdapter() != null
                && offers(list).getAdapter().getCount() == 1, 5000);
        View row = offers(list).getAdapter().getView(0, null, offers(list));
        assertEquals("1200 Mission St", ((TextView) row.findViewById(android.R.id.title)).getText().toString());
        offers(list).performItemClick(row, 0, 0);

        Intent store = next();
        assertEquals(StoreLocationDetailActivity.class.getName(),
                app().getPackageManager().resolveActivity(store, 0).activityInfo.name);
        StoreLocationDetailActivity detail = Robolectric.buildActivity(StoreLocationDetailActivity.class, store)
                .setup().get();
        assertEquals("ShopMart Mission", text(detail, R.id.textview_local_store_name));
        assertEquals("San Francisco, CA, 94103", text(detail, R.id.textView_city_state_zipcode));
        assertEquals("(415) 555-0101", text(detail, R.id.textView_phone_number));
        // A copy of the store intent without the zip extra checks that the city line then ends at
        // the state, with no trailing comma.
        Intent noZip = new Intent(store);
        noZip.removeExtra("store_zip_code");
        assertEquals("San Francisco, CA", text(Robolectric.buildActivity(StoreLocationDetailActivity.class, noZip)
                .setup().get(), R.id.textView_city_state_zipcode));
        detail.findViewById(R.id.imageView_map).performClick();
        Intent map = next();
        // no map app takes geo: here, so the in-app map opens
        assertEquals(StoreOnMapActivity.class.getName(), map.getComponent().getClassName());
        assertEquals("1200 Mission St", map.getStringExtra(StoreOnMapActivity.addressKey));
        assertEquals("94103", map.getStringExtra(StoreOnMapActivity.zipCodeKey));
    }

    /** What the server keeps for the signed-in user loginId: creates a product alert, returns its id. */
    private static String serverAlert(String loginId, String upc) throws Exception {
        // Creates one product alert for the given UPC. Because every login id is unique, the GET
        // that follows finds only that alert at index 0.
        call("POST", loginId, "{\"Alert\":[{\"alertType\":\"Product\",\"keyword\":\"Phone\",\"upc\":\"" + upc + "\"}]}");
        return new JSONObject(call("GET", loginId, null)).getJSONArray("shopping_alert_list")
                .getJSONObject(0).getString("alertId");
    }

    private static String call(String method, String loginId, String body) throws Exception {
        // Each call opens a new connection; the loginId header tells the server which user's
        // alerts to read or change.
        HttpURLConnection c = (HttpURLConnection) new URL("https://api.dealhub.example/alert").openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("loginId", loginId);
        // A body is sent only when one is given. GET calls pass null, so no output stream is
        // opened for them.
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // getInputStream throws an IOException for an error status, so a failed server call makes
        // the test fail here.
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            in.transferTo(bytes);
            return bytes.toString("UTF-8");
        }
    }

    @Test
    public void alertIsSetForTheProductAndRemoved() throws Exception {
        // nanoTime makes the login unique, so alerts left by other tests or earlier runs never
        // show up in this one.
        String login = "u-scan-" + System.nanoTime();
        // These preferences make the app treat the user as signed in and already registered, so
        // the alert button goes straight to creating an alert.
        prefs().edit().putString("JANRAIN_LOGIN_ID", login).putBoolean("JANRAIN_IS_EXISTING_USER", true).commit();
        storedZip("94103");
        ProductDetailActivity a = detail("productdetailbarcode", "072314001011", null);
        awaitProduct(a);
        a.findViewById(R.id.button_add_shopping_alert).performClick();
        // A condition that is never true waits until a dialog, a new screen, the activity
        // finishing, or the time limit.
        await(a, () -> false);
        noDialog();
        // The progress dialog shown during the request must be gone once the create screen has
        // been started.
        assertFalse(DialogUtils.isProgressShowing());
        Intent create = next();
        assertEquals(CreateAlertActivity.class.getName(), create.getComponent().getClassName());
        assertEquals("Product", create.getStringExtra("com.renritec.android.rest.ui.alerttype"));
        assertEquals("Orchard Phone X 64GB Smartphone", create.getStringExtra("com.renritec.android.rest.ui.keyword"));
        assertEquals("072314001011", create.getStringExtra("com.renritec.android.rest.ui.upc"));

        // Passing the server's own alert id makes the screen start in its remove state, which the
        // next assertion checks.
        ProductDetailActivity withAlert = detail("productdetailbarcode", "072314001011", serverAlert(login, "072314001011"));
        awaitProduct(withAlert);
        assertEquals(app().getString(R.string.label_remove_shopping_alert), text(withAlert, R.id.button_add_shopping_alert));
        withAlert.findViewById(R.id.button_add_shopping_alert).performClick();
        // The wait ends once the button has gone back to its add label, after which the server's
        // list must be empty.
        await(withAlert, () -> text(withAlert, R.id.button_add_shopping_alert)
                .equals(app().getString(R.string.label_add_shopping_alert)));
        assertEquals(0, new JSONObject(call("GET", login, null)).getJSONArray("shopping_alert_list").length());

        // Without a network the remove button says so.
        ProductDetailActivity offline = detail("productdetailbarcode", "072314001011", "a-offline");
        awaitProduct(offline);
        // The device goes offline only after the product has loaded, so only the remove click sees
        // that the network is missing.
        MoreSupport.offline();
        offline.findViewById(R.id.button_add_shopping_alert).performClick();
        // The dialog is read without idling, so the no-network check happens before any request is
        // attempted.
        assertEquals(app().getString(R.string.network_not_available_msg), message(alert()));
    }

    @Test
    public void productIsSharedZoomedAndLeftAfterTheInterstitial() throws Exception {
        // Server properties are kept as a count plus indexed title and value entries. Here they
        // switch on the scan interstitial and set its multiple to 1.
        prefs().edit().putInt("app_property_count", 2)
                .putString("app_property_title0", "interstitialScan").putString("app_property_value0", "true")
                .putString("app_property_title1", "interstitialScanMultiple").putString("app_property_value1", "1")
                .commit();
        storedZip("94103");
        ProductDetailActivity a = detail("productdetailbarcode", "072314001011", null);
        awaitProduct(a);

        // Tapping the title opens a zoom DialogFragment under the tag "dialog", which shows the
        // full title.
        a.findViewById(R.id.textView_product_title).performClick();
        idle();
        DialogFragment zoom = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("dialog");
        assertEquals("Orchard Phone X 64GB Smartphone", ((TextView) zoom.getView().findViewById(R.id.textView_zoom_title)).getText().toString());
        zoom.dismiss();
        idle();

        shadowOf(a).clickMenuItem(R.id.menu_share);
        Dialog share = ShadowDialog.getLatestDialog();
        // The share dialog's email button starts a chooser. The email intent is carried inside it
        // as EXTRA_INTENT, with the product title and its lowest price in the text.
        share.findViewById(R.id.share_email_button).performClick();
        Intent chooser = next();
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(app().getString(R.string.share_email_sub_text), email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(email.getCharSequenceExtra(Intent.EXTRA_TEXT).toString()
                .contains("Orchard Phone X 64GB Smartphone from 469.00"));

        // Back closes the screen and records in preferences that the interstitial has been shown.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
        assertTrue(a.isFinishing());
        assertTrue(prefs().getBoolean("IS_INTERSTITIAL_SHOWED_ONCE", false));
    }

    // ------------------------------------------------------------------ mistakes

    @Test
    public void withoutLocationTheZipIsAskedAndUsed() throws Exception {
        LocationHandler.setGpsPermissionGranted(app());
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        // Turning off both providers leaves no way to get a fix, so the screen asks the user to
        // change the location settings.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        ProductDetailActivity a = detail("productdetailbarcode", "072314001011", null);
        assertEquals(app().getString(R.string.gps_setting_msg), message(alert()));
        // The negative button declines the settings and opens the zip entry screen.
        click(alert(), DialogInterface.BUTTON_NEGATIVE);
        Intent askZip = next();
        assertEquals(EnterZipcodeActivity.class.getName(), askZip.getComponent().getClassName());

        // The zip is saved to preferences and also returned in the result intent, the same way the
        // zip screen hands it back. The product then loads for that zip.
        prefs().edit().putString("user_entered_zip", "94607").commit();
        shadowOf(a).receiveResult(askZip, 22, new Intent().putExtra("user_entered_zip", "94607"));
        awaitProduct(a);
        assertEquals("Orchard Phone X 64GB Smartphone", text(a, R.id.textView_product_title));
    }

    @Test
    public void unknownUpcGoesToSearchWithTheBarcode() throws Exception {
        storedZip("94103");
        ProductDetailActivity a = detail("productdetailbarcode", "036000291452", null);
        // An unknown UPC shows no dialog. The screen hands the barcode on to the search screen and
        // closes itself.
        await(a, () -> false);
        noDialog();
        Intent search = next();
        assertEquals("vnd.android.cursor.item/vnd.techdeals.searchdealsactivity", search.getType());
        assertEquals("036000291452", search.getStringExtra("SEARCH_SCREEN_BARCODE_VAL"));
        assertTrue(a.isFinishing());
    }

    @Test
    public void serverFailureIsShownAndClosesTheScreen() throws Exception {
        // A unique secret scopes the server fault to this test's requests. The fault makes the
        // scan path answer as unavailable.
        String secret = "scan-" + System.nanoTime();
        prefs().edit().putString("USER_SECRET_ID", secret).commit();
        StandInServer.fault(secret, "/scan", "unavailable");
        storedZip("94103");
        ProductDetailActivity a = detail("productdetailbarcode", "072314001011", null);
        await(a, () -> false);
        // The failure shows a connection error dialog; its positive button closes the detail
        // screen.
        assertEquals(app().getString(R.string.unable_to_connect_label), shadowOf(alert()).getTitle().toString());
        assertEquals(app().getString(R.string.toast_server_connection_error), message(alert()));
        click(alert(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
        StandInServer.fault(secret, "", "");
    }
}
