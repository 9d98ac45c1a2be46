package com.renritec.android.rest.ui;

import static com.renritec.android.rest.ui.MoreSupport.app;
import static com.renritec.android.rest.ui.MoreSupport.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.widget.Button;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;
import com.renritec.android.R;
import com.renritec.android.rest.ui.phone.DealsDetailActivity;
import com.renritec.android.rest.ui.phone.PreferenceScreenHelperActivity;
import com.renritec.android.rest.ui.phone.ProductDetailActivity;
import com.renritec.android.rest.util.AppProperties;
import com.renritec.android.stubs.server.StandInServer;
import com.renritec.android.test.AppServices;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The start: splash, the first-run screens, the home screen's tabs, links and push registration. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Read once at class load, either the property as given to the test JVM or the default path,
     * so that restoreServerData can put back exactly this value.
     */
    private static final String DATA = System.getProperty("standin.data", "stubs/server/data");

    @BeforeClass
    public static void server() throws Exception {
        // Started once for the whole class; the tests below change its data only through the
        // standin.data property.
        StandInServer.ensureRunning();
    }

    /** A new process: requests left pending by an earlier test are not this one's. */
    @Before
    public void freshProcess() throws Exception {
        MoreSupport.freshProcess();
    }

    @After
    public void restoreServerData() {
        // Without this reset, a test that called serverConfig would leave every later test reading
        // its edited copy.
        System.setProperty("standin.data", DATA);
    }

    /** The server's configuration with some properties changed (a copy of its data). */
    private static void serverConfig(Map<String, String> changes) throws Exception {
        // A fresh temp directory per call, so the shared data directory is never written to.
        Path copy = Files.createTempDirectory("standin-data");
        // Every file is copied flat by name, and only config.json is edited, so the copy differs
        // from the original only in the changed values.
        for (File file : new File(DATA).listFiles()) {
            String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            if (file.getName().equals("config.json")) {
                for (Map.Entry<String, String> change : changes.entrySet()) {
                    // Each key is matched as a title followed by a quoted value, with exactly
                    // these spaces; group 1 keeps the title and the value key, and only the quoted
                    // value is replaced, e.g. "title": "expressPref", "value": "true" becomes
                    // "value": "false". The key is used as a regex and the new value as a
                    // replacement string, so $ or \ in either would be read as regex syntax.
                    text = text.replaceAll("(\"title\": \"" + change.getKey() + "\", \"value\": )\"[^\"]*\"",
                            "$1\"" + change.getValue() + "\"");
                }
            }
            Files.write(copy.resolve(file.getName()), text.getBytes(StandardCharsets.UTF_8));
        }
        System.setProperty("standin.data", copy.toString());
    }

    /** The launcher starts the splash; the configuration comes back; 2.5 s later the next screen. */
    private static Intent start(Intent launch) throws Exception {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, launch).setup();
        assertTrue(splash.get().findViewById(R.id.root_view_splash).isShown());
        // The splash starts exactly one service; the helper runs it and returns how many ran.
        assertEquals(1, AppServices.runStartedServices());
        // Polls the main looper for up to 20000 ms until at least one configuration property has
        // been saved to preferences.
        AppServices.idleMainLooperUntil(() -> prefs().getInt("app_property_count", 0) > 0, 20000);
        // The splash waits 2.5 s before opening the next screen, so the clock is advanced by that
        // much.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        assertNotNull(next);
        assertTrue(splash.get().isFinishing());
        return next;
    }

    private static Intent launcher() {
        // The same intent the device launcher would send, so the splash runs as on a normal app
        // start.
        return app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
    }

    @Test
    public void splashFetchesTheConfigurationThenOpensExpressPreferences() throws Exception {
        Intent next = start(launcher());
        // With the unchanged server data, expressPref is "true", and on a first run that sends the
        // splash to the preferences screen.
        assertEquals("true", AppProperties.getProperty("expressPref", app()));
        assertEquals(PreferenceScreenHelperActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void splashUrlPropertyOpensItsPage() throws Exception {
        // Setting splashURL makes the splash open a web page instead of its usual next screen.
        serverConfig(Map.of("splashURL", "https://www.dealhub.example/app"));
        Intent next = start(launcher());
        assertEquals(CustomWebViewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("https://www.dealhub.example/app", next.getStringExtra("web_url"));
        assertTrue(next.getBooleanExtra("IS_FROM_SPLASH_URL_SCREEN", false));
    }

    @Test
    public void firstRunShowsTheOverlayThenHomeAndNextStartGoesHome() throws Exception {
        // With expressPref "false", a first run shows the overlay instead.
        serverConfig(Map.of("expressPref", "false"));
        Intent next = start(launcher());
        assertEquals(OverlayActivity.class.getName(), next.getComponent().getClassName());

        ActivityController<OverlayActivity> shown = Robolectric.buildActivity(OverlayActivity.class, next).setup();
        OverlayActivity overlay = shown.get();
        // The flag is already set once the overlay has been created, before any click.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app()).getBoolean("viewed_overlay_screen", false));
        // A change the activity handles itself reloads the layout; the new button still closes it.
        shown.configurationChange(new Configuration(overlay.getResources().getConfiguration()));
        overlay.findViewById(R.id.transparent_button_overlay).performClick();
        assertEquals(HomeTabActivity.class.getName(), shadowOf(overlay).getNextStartedActivity().getComponent().getClassName());
        assertTrue(overlay.isFinishing());

        // Preferences persist within the test, so a second start skips the overlay and goes
        // straight home.
        assertEquals(HomeTabActivity.class.getName(), start(launcher()).getComponent().getClassName());
    }

    @Test
    public void splashRecreatedDuringItsWaitOpensTheNextScreenOnce() throws Exception {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, launcher()).setup();
        // The activity is recreated while its 2.5 s delay is still pending.
        splash.recreate();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertNotNull(shadowOf(splash.get()).getNextStartedActivity());
        // The first call finds a started screen and the second finds none, so the recreated splash
        // opened the next screen only once.
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
    }

    @Test
    public void pushNotificationExtrasAreStored() throws Exception {
        Intent push = launcher()
                .putExtra(app().getString(R.string.gcm_alert_title), "TV deal")
                .putExtra(app().getString(R.string.gcm_product_id), "1001")
                .putExtra(app().getString(R.string.gcm_hash_val), "ab12");
        start(push);
        assertEquals("TV deal", prefs().getString("GCM_ALERT_TITLE", null));
        assertEquals("1001", prefs().getString("GCM_PRODUCT_ID", null));
        assertEquals("ab12", prefs().getString("GCM_HASH_VAL", null));
        assertTrue(prefs().getBoolean("IS_FROM_GCM", false));
        // The intent carried no alert id, so none may be stored.
        assertFalse(prefs().contains("GCM_ALERT_ID"));
    }

    /**
     * A push carries an alert id a1, a product id, a product type, an express flag of "true" and a
     * hash h1.
     */
    private static Intent push(String type, String productId) {
        return launcher().putExtra(app().getString(R.string.gcm_alert_id), "a1")
                .putExtra(app().getString(R.string.gcm_product_id), productId)
                .putExtra(app().getString(R.string.gcm_product_type), type)
                .putExtra(app().getString(R.string.gcm_express_val), "true")
                .putExtra(app().getString(R.string.gcm_hash_val), "h1");
    }

    @Test
    public void dealPushOpensTheDealOnceAndItsExpressAlertIsRemoved() throws Exception {
        prefs().edit().putString("USER_SECRET_ID", "start-test-push").commit();
        start(push("deal", "5003"));
        // The first home screen after the push opens the deal page, built from product id 5003 as
        // shown below.
        Intent deal = shadowOf(Robolectric.buildActivity(HomeTabActivity.class).setup().get()).getNextStartedActivity();
        assertEquals(DealsDetailActivity.class.getName(), deal.getComponent().getClassName());
        assertEquals("http://dealsite.example/deals/5003", deal.getDataString());
        assertEquals("a1", deal.getStringExtra("deal_alert_id"));
        // A second home screen starts nothing, so the stored push is acted on only once.
        assertNull(shadowOf(Robolectric.buildActivity(HomeTabActivity.class).setup().get()).getNextStartedActivity());

        final DealsDetailActivity a = Robolectric.buildActivity(DealsDetailActivity.class, deal).setup().get();
        final TextView price = (TextView) a.findViewById(R.id.textView_product_price);
        AppServices.settle(() -> "579.00".equals(price.getText().toString()), 15000);
        final Button button = (Button) a.findViewById(R.id.button_add_shopping_alert);
        // Because the push marked the alert as express, the button first offers to remove it; a
        // click flips the label back to "add" and clears the stored hash.
        assertEquals(app().getString(R.string.label_remove_shopping_alert), button.getText().toString());
        button.performClick();
        final String add = app().getString(R.string.label_add_shopping_alert);
        AppServices.settle(() -> add.equals(button.getText().toString()), 15000);
        assertNull(prefs().getString("GCM_HASH_VAL", null));
    }

    @Test
    public void productPushOpensTheProductWithItsAlert() throws Exception {
        start(push("Product", "1001"));
        Intent product = shadowOf(Robolectric.buildActivity(HomeTabActivity.class).setup().get()).getNextStartedActivity();
        assertEquals(ProductDetailActivity.class.getName(), product.getComponent().getClassName());
        // A "Product" push opens the product detail as a search, with the product id as the search
        // text.
        assertEquals("productdetailsearch", product.getStringExtra("productdetailtype"));
        assertEquals("1001", product.getStringExtra("productdetailtext"));
        assertEquals("a1", product.getStringExtra("productalertid"));
    }

    /**
     * Returns the title text of tab i from its tab view.
     */
    private static String label(TabHost tabs, int i) {
        return ((TextView) tabs.getTabWidget().getChildTabViewAt(i).findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void homeShowsFiveTabsSwitchesAndKeepsTheTab() throws Exception {
        ActivityController<HomeTabActivity> home = Robolectric.buildActivity(HomeTabActivity.class).setup();
        TabHost tabs = (TabHost) home.get().findViewById(android.R.id.tabhost);
        // Five tabs, in the order deals, search, scan, local coupons and more, each of them
        // visible.
        assertEquals(5, tabs.getTabWidget().getTabCount());
        String[] labels = {app().getString(R.string.label_tab_deals), app().getString(R.string.label_tab_search),
            app().getString(R.string.label_tab_scan), app().getString(R.string.label_tab_local_coupons),
            app().getString(R.string.label_tab_more)};
        for (int i = 0; i < 5; i++) {
            assertEquals(labels[i], label(tabs, i));
            assertTrue(tabs.getTabWidget().getChildTabViewAt(i).isShown());
        }

        tabs.getTabWidget().getChildTabViewAt(1).performClick();
        // Runs the posted work so that the tab switch's fragment is attached before the lookup.
        shadowOf(Looper.getMainLooper()).idle();
        // Fragments are tagged with their tab's label.
        Fragment search = home.get().getSupportFragmentManager().findFragmentByTag(labels[1]);
        assertTrue(search instanceof SearchDealsFragment);
        assertTrue(search.getView().isShown());
        int white = app().getResources().getColor(android.R.color.white);
        // The selected tab's title is white, and an unselected one takes
        // color_tab_text_unselected.
        assertEquals(white, ((TextView) tabs.getCurrentTabView().findViewById(R.id.title)).getCurrentTextColor());
        assertEquals(app().getResources().getColor(R.color.color_tab_text_unselected),
                ((TextView) tabs.getTabWidget().getChildTabViewAt(0).findViewById(R.id.title)).getCurrentTextColor());

        Bundle saved = new Bundle();
        home.saveInstanceState(saved);
        // Restoring from the saved bundle keeps the search tab, index 1, selected.
        ActivityController<HomeTabActivity> again = Robolectric.buildActivity(HomeTabActivity.class).setup(saved);
        TabHost restored = (TabHost) again.get().findViewById(android.R.id.tabhost);
        assertEquals(1, restored.getCurrentTab());

        // The home menu item returns to the first tab.
        shadowOf(again.get()).clickMenuItem(android.R.id.home);
        assertEquals(0, restored.getCurrentTab());
    }

    @Test
    public void scanLinkOpensTheScanTabAndTheFoodBlogTakesItsSlot() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://shopapp.example/UpcBarcodeScan"));
        HomeTabActivity home = Robolectric.buildActivity(HomeTabActivity.class, link).setup().get();
        // The UpcBarcodeScan path selects tab index 2, the scan tab.
        assertEquals(2, ((TabHost) home.findViewById(android.R.id.tabhost)).getCurrentTab());

        // Imitates a stored configuration: a count of 2 and title/value pairs indexed from 0,
        // turning food on and giving FoodBlogURL.
        prefs().edit().putInt("app_property_count", 2).putString("app_property_title0", "food")
                .putString("app_property_value0", "true").putString("app_property_title1", "FoodBlogURL")
                .putString("app_property_value1", "recipes.example/pdf/soup.pdf").commit();
        Activity blog = Robolectric.buildActivity(HomeTabActivity.class).setup().get();
        TabHost tabs = (TabHost) blog.findViewById(android.R.id.tabhost);
        tabs.getTabWidget().getChildTabViewAt(2).performClick();
        // With the blog in slot 2, clicking it leaves tab 0 selected and opens a page instead.
        assertEquals(0, tabs.getCurrentTab());
        Intent page = shadowOf(blog).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://docs.google.com/gview?embedded=true&url=http%3A%2F%2Frecipes.example%2Fpdf%2Fsoup.pdf", page.getDataString());
    }

    @Test
    public void pushRegistrationAsksTheServerAndUnregistersAnUnknownId() throws Exception {
        prefs().edit().putString("USER_SECRET_ID", "start-test-secret").commit();
        // Creating the home screen registers for push and stores a registration id.
        Robolectric.buildActivity(HomeTabActivity.class).setup();
        String regId = GCMRegistrar.getRegistrationId(app());
        assertFalse(regId.isEmpty());

        // The server holds no such id: the next screen's check unregisters this device.
        Robolectric.buildActivity(HomeTabActivity.class).setup();
        // Waits up to 20000 ms for the stored registration id to be cleared.
        AppServices.idleMainLooperUntil(() -> GCMRegistrar.getRegistrationId(app()).isEmpty(), 20000);
    }
}
