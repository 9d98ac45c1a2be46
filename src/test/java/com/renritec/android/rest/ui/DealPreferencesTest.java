package com.renritec.android.rest.ui;

import static com.renritec.android.rest.ui.MoreSupport.app;
import static com.renritec.android.rest.ui.MoreSupport.clickMenu;
import static com.renritec.android.rest.ui.MoreSupport.openTab;
import static com.renritec.android.rest.ui.MoreSupport.prefs;
import static com.renritec.android.rest.ui.MoreSupport.settle;
import static com.renritec.android.rest.ui.MoreSupport.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.renritec.android.R;
import com.renritec.android.rest.data.requestmanager.RequestListener;
import com.renritec.android.rest.data.requestmanager.RequestManager;
import com.renritec.android.rest.ui.phone.PreferenceScreenHelperActivity;
import com.renritec.android.rest.ui.phone.ProductPreferenceActivity;
import com.renritec.android.rest.ui.phone.VendorPreferenceActivity;
import com.renritec.android.rest.util.DialogUtils;
import com.renritec.android.stubs.server.StandInServer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Deal (express) preferences: product categories, then vendors and e-mail/push, saved on the server. */
@RunWith(RobolectricTestRunner.class)
public class DealPreferencesTest {

    /**
     * The four category tiles in screen order. Index i pairs with CHECK_MARKS[i], so clicking
     * tiles 0 and 3 should later show check marks 0 and 3.
     */
    private static final int[] CATEGORY_TILES = {R.id.imageView_category_1, R.id.imageView_category_2,
        R.id.imageView_category_3, R.id.imageView_category_4};
    /**
     * Check-mark views of the product screen. They are read after the screen is reopened to see
     * which tiles the server reports as chosen.
     */
    private static final int[] CHECK_MARKS = {R.id.imageView_product_preferences_1,
        R.id.imageView_product_preferences_2, R.id.imageView_product_preferences_3,
        R.id.imageView_product_preferences_4};

    @BeforeClass
    public static void startServer() throws Exception {
        StandInServer.ensureRunning();
    }

    /**
     * Runs before each test, so one test's pending requests and stored state do not reach the
     * next.
     */
    @Before
    public void freshProcess() throws Exception {
        MoreSupport.freshProcess();
    }

    /** Opens a preference screen and waits for the saved preferences it reads from the server. */
    private static Activity open(Class<? extends Activity> screen, Intent intent) throws Exception {
        // setup() takes the screen through create, start and resume, which sends its load request.
        // settle then polls until no progress dialog shows.
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        settle(() -> !DialogUtils.isProgressShowing());
        return activity;
    }

    /**
     * peekNextStartedActivity leaves the intent queued, so the wait does not consume it.
     * getNextStartedActivity then takes it, so a later call sees the start that follows. The test
     * fails if the class started is not the expected one.
     */
    private static Intent next(Activity activity, Class<?> expected) throws Exception {
        settle(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void dealPreferencesAreSavedOnTheServerAndReadBack() throws Exception {
        // A signed-in user is needed here; the second test shows that without sign-in nothing is
        // sent.
        signIn("quinn@example.com");
        Activity tab = openTab().get();
        tab.findViewById(R.id.textView_deal_preferences).performClick();
        Intent productsIntent = next(tab, ProductPreferenceActivity.class);
        Activity products = open(ProductPreferenceActivity.class, productsIntent);
        products.findViewById(CATEGORY_TILES[0]).performClick();
        products.findViewById(CATEGORY_TILES[3]).performClick();
        products.findViewById(R.id.button_done).performClick();
        assertEquals("104,2101", prefs().getString("PRODUCT_IDS_SELECTED", null));

        // The vendor screen is launched with the very intent the product screen started, so it
        // keeps whatever extras that screen attached.
        Activity vendors = open(VendorPreferenceActivity.class, next(products, VendorPreferenceActivity.class));
        vendors.findViewById(R.id.imageView_category_2).performClick();
        // Unchecked: alerts by e-mail instead of push.
        vendors.findViewById(R.id.toggle_button_vendor_preferences).performClick();
        vendors.findViewById(R.id.button_done).performClick();
        // After a save, the flow ends on the overlay, flagged as coming from the More screen.
        Intent overlay = next(vendors, OverlayActivity.class);
        assertTrue(overlay.getBooleanExtra("KEY_NAME_IS_FROM_MORE_SCREEN", false));

        // Read back from the server by the next visit.
        ProductPreferencesFragment.vendorIds = "";
        // vendorIds was blanked just above, so the "203" checked below must come from this
        // reopened screen's server read. Reusing productsIntent repeats the first launch.
        products = open(ProductPreferenceActivity.class, productsIntent);
        // Only positions 0 and 3 may show; the rest must be INVISIBLE, not GONE.
        for (int i = 0; i < CHECK_MARKS.length; i++) {
            assertEquals(i == 0 || i == 3 ? View.VISIBLE : View.INVISIBLE,
                    products.findViewById(CHECK_MARKS[i]).getVisibility());
        }
        assertEquals("203", ProductPreferencesFragment.vendorIds);
        // "1" under EMAIL_SELECTED reflects the toggle that was clicked off (e-mail instead of
        // push), as read back.
        assertEquals("1", prefs().getString("EMAIL_SELECTED", null));

        // Done without a network: the network dialog, with no progress left behind it.
        MoreSupport.offline();
        // A null intent is enough for this screen. Offline, its Done cannot reach the server.
        vendors = open(VendorPreferenceActivity.class, null);
        vendors.findViewById(R.id.button_done).performClick();
        MoreSupport.assertDialog(R.string.network_not_available_msg);
        // The network dialog must not leave a progress dialog showing behind it.
        assertFalse(DialogUtils.isProgressShowing());
    }

    @Test
    public void firstRunRegistersThenPreferencesDoneWithoutSignInEndOnTheOverlay() throws Exception {
        // With no sign-in, the helper screen registers first. A non-empty USER_SECRET_ID shows the
        // registration stored an id before the product screen was started.
        Activity helper = open(PreferenceScreenHelperActivity.class, null);
        Intent productsIntent = next(helper, ProductPreferenceActivity.class);
        assertTrue(prefs().getString("USER_SECRET_ID", "").length() > 0);

        Activity products = open(ProductPreferenceActivity.class, productsIntent);
        // Done is pressed with no tile chosen.
        products.findViewById(R.id.button_done).performClick();
        Intent vendorsIntent = next(products, VendorPreferenceActivity.class);
        Activity vendors = open(VendorPreferenceActivity.class, vendorsIntent);
        vendors.findViewById(R.id.button_done).performClick();
        // Not signed in: nothing is sent, the screens close with 30.
        assertEquals(30, shadowOf(vendors).getResultCode());
        // Robolectric does not hand results from a finished activity back to its parent, so result
        // 30 is fed in by hand: vendors to products, then products to helper. Each parent is
        // checked to pass it on.
        shadowOf(products).receiveResult(vendorsIntent, 30, null);
        assertEquals(30, shadowOf(products).getResultCode());
        shadowOf(helper).receiveResult(productsIntent, 30, null);
        // On 30, the helper starts the overlay and finishes itself.
        next(helper, OverlayActivity.class);
        assertTrue(helper.isFinishing());
    }

    @Test
    public void aFirstRunScreenLeftBeforeItsSyncAnswersOpensNothing() throws Exception {
        // A one-element array lets the lambda record the answer, since captured locals must be
        // effectively final.
        final boolean[] answered = {false};
        RequestListener results = (id, code, data) -> answered[0] = true;
        // The listener goes on the shared RequestManager before the helper starts, so the helper's
        // sync answer is seen.
        RequestManager.getInstance(app()).addListener(results);
        ActivityController<PreferenceScreenHelperActivity> helper =
                Robolectric.buildActivity(PreferenceScreenHelperActivity.class).setup();
        // The helper is torn down right after setup, before its sync can answer.
        helper.pause().stop().destroy();
        // Waits for the answer, then idles the main looper so any callback it posted runs. A start
        // caused by the answer would then be recorded.
        settle(() -> answered[0]);
        shadowOf(Looper.getMainLooper()).idle();
        // Null means the destroyed screen started nothing.
        assertNull(shadowOf(helper.get()).getNextStartedActivity());
        RequestManager.getInstance(app()).removeListener(results);
    }

    @Test
    public void skippingBothScreensClosesThemWith31() throws Exception {
        Activity products = open(ProductPreferenceActivity.class, null);
        // Skipping the product screen still opens the vendor screen, with an extra saying products
        // were skipped.
        clickMenu(products, R.id.menu_skip);
        Intent vendorsIntent = next(products, VendorPreferenceActivity.class);
        assertTrue(vendorsIntent.getBooleanExtra("KEY_NAME_PRODUCT_PREF_SKIPPED", false));
        Activity vendors = open(VendorPreferenceActivity.class, vendorsIntent);
        clickMenu(vendors, R.id.menu_skip);
        // Skipping the vendor screen too closes it with 31, unlike the 30 used when Done is
        // pressed without sign-in.
        assertEquals(31, shadowOf(vendors).getResultCode());
        assertTrue(vendors.isFinishing());
    }

    @Test
    public void firstRunWithoutNetworkGoesStraightToTheOverlay() throws Exception {
        // The network is cut before the helper opens, so it cannot register and goes straight to
        // the overlay.
        MoreSupport.offline();
        Activity helper = open(PreferenceScreenHelperActivity.class, null);
        next(helper, OverlayActivity.class);
        assertTrue(helper.isFinishing());
    }
}
