package com.renritec.android.rest.ui;

import static com.renritec.android.rest.ui.MoreSupport.app;
import static com.renritec.android.rest.ui.MoreSupport.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.view.Menu;
import com.renritec.android.R;
import com.renritec.android.rest.log.LocalDealsCategory;
import com.renritec.android.rest.model.ProductSearchItem;
import com.renritec.android.rest.ui.phone.CreateAlertActivity;
import com.renritec.android.rest.ui.phone.DealsDetailActivity;
import com.renritec.android.rest.ui.phone.SearchDealsActivity;
import com.renritec.android.stubs.server.StandInServer;
import com.renritec.android.test.AppServices;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The Deals tab (DealsTabFragment), a deal (DealsDetailActivity), sharing, zoom and the in-app browser. */
@RunWith(RobolectricTestRunner.class)
public class DealsTest {

    @BeforeClass
    public static void startServer() throws Exception {
        StandInServer.ensureRunning();
    }

    /** A new process: requests left pending by an earlier test are not this one's. */
    @Before
    public void freshProcess() throws Exception {
        MoreSupport.freshProcess();
    }

    /** What the configuration request would have stored (AppConfigurationWorker's keys). */
    private static void properties(String... titlesAndValues) {
        // Stores the pairs under indexed keys, with app_property_count set to half the argument
        // count. For example, ("interstitialDeal", "true", "interstitialDealMultiple", "2") gives
        // count 2: title0/value0 = interstitialDeal/true and title1/value1 =
        // interstitialDealMultiple/2. An odd last argument is dropped by the integer division.
        SharedPreferences.Editor e = prefs().edit().putInt("app_property_count", titlesAndValues.length / 2);
        for (int i = 0; i < titlesAndValues.length / 2; i++) {
            e.putString("app_property_title" + i, titlesAndValues[2 * i]).putString("app_property_value" + i, titlesAndValues[2 * i + 1]);
        }
        // commit writes at once, so a screen opened right after reads the values.
        e.commit();
    }

    private static void noNetwork() {
        // A null active network is what the app sees as having no network. It stays that way for
        // the rest of the test.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /** The message of the latest alert (not the progress dialog) still showing, or null. */
    private static String alert() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // ProgressDialog extends AlertDialog, so it is excluded here. A dismissed alert also gives
        // null, so await stops only on an alert that is still showing.
        return d == null || d instanceof ProgressDialog || !d.isShowing() ? null : shadowOf(d).getMessage().toString();
    }

    private static String alertTitle() {
        // Unlike alert(), this reads the latest alert dialog whatever it is, without skipping
        // progress dialogs or dismissed ones.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    /** Runs every request the screens start until done (or a dialog) shows. */
    private static void await(final BooleanSupplier done) throws Exception {
        // Stops when done holds or any showing alert appears; 15000 is the budget handed to
        // settle.
        AppServices.settle(() -> done.getAsBoolean() || alert() != null, 15000);
    }

    private static void idle() {
        // Runs the tasks posted to the main looper, such as callbacks queued by clicks or by
        // result delivery.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The browser's options menu, as the activity builds it. */
    private static Menu menu(CustomWebViewActivity a) {
        // A new MenuBuilder on each call, so the menu reflects the activity's state at that
        // moment, such as loading or finished.
        MenuBuilder menu = new MenuBuilder(a);
        a.onCreateOptionsMenu(menu);
        return menu;
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The deals tab in a plain host. */
    private static DealsTabFragment dealsTab(SherlockFragmentActivity host) {
        // The pending transaction is run at once, so the fragment's views exist when this returns.
        DealsTabFragment f = new DealsTabFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f, "deals").commit();
        host.getSupportFragmentManager().executePendingTransactions();
        return f;
    }

    private static List<View> rows(DealsListFragment f) {
        ListView list = f.getListView();
        List<View> rows = new ArrayList<View>();
        // With a null convertView, each row is inflated anew. A list with no adapter yet gives an
        // empty result, which lets await poll before data arrives.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            rows.add(list.getAdapter().getView(i, null, list));
        }
        return rows;
    }

    private static List<String> titles(DealsListFragment f) {
        List<String> titles = new ArrayList<String>();
        for (View row : rows(f)) {
            titles.add(((TextView) row.findViewById(android.R.id.title)).getText().toString());
        }
        return titles;
    }

    private static Intent deal(String newsId, String shortTitle, String manuPartNumber, String buyUrl) {
        // The extras give the detail screen a deal without a server fetch. deal_title is
        // shortTitle plus " deal", e.g. "Phone X $479.99 deal", which the SMS text below relies
        // on.
        return new Intent(app(), DealsDetailActivity.class).putExtra("deal_news_id", newsId)
                .putExtra("deal_title", shortTitle + " deal").putExtra("deal_short_title", shortTitle)
                .putExtra("deal_manu_part_number", manuPartNumber).putExtra("deal_buy_url", buyUrl)
                .putExtra("deal_sale_price", "10.00").putExtra("deal_description", "<p>deal</p>");
    }

    private static DealsDetailActivity open(Intent intent) {
        return Robolectric.buildActivity(DealsDetailActivity.class, intent).setup().get();
    }

    private static DealsDetailFragment fragment(DealsDetailActivity a) {
        return (DealsDetailFragment) a.getSupportFragmentManager().findFragmentById(R.id.fragment_deal_detail);
    }

    /** The stand-in's data: the category list, each deal with the feeds it is in. */
    private static JSONObject data() throws Exception {
        // The folder comes from the standin.data property, by default stubs/server/data, and the
        // file is read again on every call.
        return new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty("standin.data", "stubs/server/data"),
                "deals.json")), "UTF-8"));
    }

    private static int categoryIndex(String title) throws Exception {
        JSONArray categories = data().getJSONArray("categories");
        for (int i = 0; i < categories.length(); i++) {
            // Titles in the data may hold "&amp;", which is turned into "&" to match the screen's
            // "Home & Garden".
            if (categories.getJSONObject(i).getString("title").replace("&amp;", "&").equals(title)) {
                return i;
            }
        }
        // Fails the test at once for a title the data does not have.
        throw new AssertionError("no category " + title);
    }

    /** The deals (newsId, title, salePrice) of a category's feed, in the data's order. */
    private static List<JSONObject> feed(String title) throws Exception {
        // A deal belongs to a category's feed when its feeds array holds the category's link. A
        // deal that lists the link twice is added twice.
        String link = data().getJSONArray("categories").getJSONObject(categoryIndex(title)).getString("link");
        JSONArray deals = data().getJSONArray("deals");
        List<JSONObject> feed = new ArrayList<JSONObject>();
        for (int i = 0; i < deals.length(); i++) {
            JSONArray feeds = deals.getJSONObject(i).getJSONArray("feeds");
            for (int j = 0; j < feeds.length(); j++) {
                if (feeds.getString(j).equals(link)) {
                    feed.add(deals.getJSONObject(i));
                }
            }
        }
        return feed;
    }

    private static List<String> feedTitles(String category) throws Exception {
        List<String> titles = new ArrayList<String>();
        for (JSONObject deal : feed(category)) {
            titles.add(deal.getString("title"));
        }
        return titles;
    }

    @Test
    public void dealsTabListsTheDefaultCategoryThenTheOneHandedOverAndOpensARow() throws Exception {
        // A plain host with no tabs, so only the fragment's own behaviour is tested.
        SherlockFragmentActivity host = Robolectric.buildActivity(SherlockFragmentActivity.class).setup().get();
        final DealsTabFragment f = dealsTab(host);
        await(() -> titles(f).size() > 0);

        // Signed out: the "Online" category, downloaded with the category list.
        assertEquals("Online", String.valueOf(host.getSupportActionBar().getTitle()));
        assertEquals(feedTitles("Online"), titles(f));
        // Row 1's sale price must sit in text1, and its icon must have a drawable set.
        View row = rows(f).get(1);
        assertEquals(feed("Online").get(1).getString("salePrice"), ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        assertNotNull(((ImageView) row.findViewById(android.R.id.icon)).getDrawable());

        // The local tab hands over another category before it selects this tab.
        DealsTabFragment.comingFromLocal = true;
        // Both statics are set before the tab is shown again. Detaching and re-attaching
        // reproduces the tab being selected, and the flag is cleared afterward, so the hand-over
        // is used only once.
        DealsTabFragment.pendingCategoryId = categoryIndex("Home & Garden");
        FragmentManager fm = host.getSupportFragmentManager();
        // Each transaction is run at once, so the detach finishes before the attach.
        fm.beginTransaction().detach(f).commit();
        fm.executePendingTransactions();
        fm.beginTransaction().attach(f).commit();
        fm.executePendingTransactions();
        final List<String> home = feedTitles("Home & Garden");
        await(() -> titles(f).equals(home));
        assertFalse(DealsTabFragment.comingFromLocal);
        assertEquals("Home & Garden", String.valueOf(host.getSupportActionBar().getTitle()));

        ListView list = f.getListView();
        // Clicking row 0 must start the detail screen by MIME type, with that deal's news id and
        // title as extras.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals("vnd.android.cursor.item/vnd.techdeals.dealsdetailactivity", started.getType());
        assertEquals(feed("Home & Garden").get(0).getString("newsId"), started.getStringExtra("deal_news_id"));
        assertEquals(home.get(0), started.getStringExtra("deal_title"));
    }

    /** HomeTabActivity started as the splash starts it; its first tab, the deals tab. */
    private static DealsTabFragment homeDealsTab(HomeTabActivity home) throws Exception {
        // The deals tab is found by the tag equal to its tab label.
        final DealsTabFragment f = (DealsTabFragment) home.getSupportFragmentManager()
                .findFragmentByTag(app().getString(R.string.label_tab_deals));
        await(() -> titles(f).size() > 0);
        return f;
    }

    /** The category bar of the tab shown. */
    private static List<String> bar(HomeTabActivity home) {
        LinearLayout bar = (LinearLayout) home.findViewById(R.id.Layout_category_panel_container);
        List<String> buttons = new ArrayList<String>();
        for (int i = 0; i < bar.getChildCount(); i++) {
            View button = bar.getChildAt(i);
            // " *" marks the button whose background was made from btn_category_panel_pressed,
            // i.e. the selected one, e.g. "Online *".
            buttons.add(((TextView) button).getText() + (shadowOf(button.getBackground()).getCreatedFromResId()
                    == R.drawable.btn_category_panel_pressed ? " *" : ""));
        }
        return buttons;
    }

    @Test
    public void dealsTabBarListsAnOnlineCategoryHereAndOpensTheLocalTabOnALocalOne() throws Exception {
        final HomeTabActivity home = Robolectric.buildActivity(HomeTabActivity.class).setup().get();
        final DealsTabFragment f = homeDealsTab(home);
        // Three local buttons come first, then the online categories, with Online selected.
        assertEquals(Arrays.asList("Stores", "Nearby", "My Deals", "Online *", "Home & Garden"), bar(home));

        // Online category buttons use the category's index in the data as their view id, so this
        // finds the Home & Garden button.
        home.findViewById(categoryIndex("Home & Garden")).performClick();
        final List<String> garden = feedTitles("Home & Garden");
        await(() -> titles(f).equals(garden));
        assertEquals("Home & Garden", String.valueOf(home.getSupportActionBar().getTitle()));
        // Position 4 is Home & Garden, now the pressed one.
        assertEquals("Home & Garden *", bar(home).get(4));

        // The local tab downloads the categories again, then asks for the location.
        home.findViewById(LocalDealsCategory.LOCAL_DEALS).performClick();
        // Waits until a dialog appears, here the location request. The current tab is then index 3
        // and Nearby is pressed.
        await(() -> false);
        assertEquals(3, ((TabHost) home.findViewById(android.R.id.tabhost)).getCurrentTab());
        assertEquals("Nearby *", bar(home).get(1));
    }

    @Test
    public void aLaunchStartsTheDealsTabOnTheCategoryLastChosen() throws Exception {
        // The launch flag is used up: it must read false afterward, so only one launch starts on
        // the last category.
        prefs().edit().putBoolean("LAUNCH_USER_SELECTED_CATEGORY", true)
                .putString("LAST_CATEGORY_SELECTED_BY_USER", "Home & Garden").commit();
        DealsTabFragment f = homeDealsTab(Robolectric.buildActivity(HomeTabActivity.class).setup().get());
        assertEquals(feedTitles("Home & Garden"), titles(f));
        assertFalse(prefs().getBoolean("LAUNCH_USER_SELECTED_CATEGORY", true));
    }

    @Test
    public void backFromTheLocalTabTheDealsTabShowsItsTitle() throws Exception {
        HomeTabActivity home = Robolectric.buildActivity(HomeTabActivity.class).setup().get();
        homeDealsTab(home);
        TabHost tabs = (TabHost) home.findViewById(android.R.id.tabhost);
        // The mask keeps only the title and custom-view options. The local tab shows the custom
        // view only, and the deals tab shows the title only.
        int titleOrLogo = ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_CUSTOM;
        // Switching to the local tab, then waiting until its dialog shows.
        tabs.setCurrentTab(3);
        await(() -> false);
        assertEquals(ActionBar.DISPLAY_SHOW_CUSTOM, home.getSupportActionBar().getDisplayOptions() & titleOrLogo);
        tabs.setCurrentTab(0);
        assertEquals(ActionBar.DISPLAY_SHOW_TITLE, home.getSupportActionBar().getDisplayOptions() & titleOrLogo);
        assertEquals("Online", String.valueOf(home.getSupportActionBar().getTitle()));
    }

    @Test
    public void dealsTabWithoutNetworkShowsTheNetworkDialog() throws Exception {
        // The network is cut before the tab is created, so its first load fails.
        noNetwork();
        dealsTab(Robolectric.buildActivity(SherlockFragmentActivity.class).setup().get());
        assertEquals(app().getString(R.string.network_not_available_msg), alert());
    }

    @Test
    public void dealLinkShowsTheServersNewsDetailsWithItsMenu() throws Exception {
        JSONObject deal = feed("Online").get(1);
        // A view link whose last path segment is the news id makes the screen fetch that deal's
        // details from the server.
        final DealsDetailActivity a = open(new Intent(Intent.ACTION_VIEW, Uri.parse("http://dealsite.example/deals/"
                + deal.getString("newsId"))).setClass(app(), DealsDetailActivity.class));
        // A non-empty title marks the details as arrived.
        await(() -> text(a, R.id.textView_product_title).length() > 0);

        assertEquals(deal.getString("title"), text(a, R.id.textView_product_title));
        assertEquals(deal.getString("salePrice"), text(a, R.id.textView_product_price));
        assertTrue(a.findViewById(R.id.textView_product_price).isShown());
        assertEquals("Shipping: " + deal.getString("shipping"), text(a, R.id.textView_shipping_charge));
        assertEquals(deal.getString("category"), String.valueOf(a.getSupportActionBar().getTitle()));
        assertEquals(View.GONE, a.findViewById(R.id.textView_expired_status).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.button_compare_price).getVisibility());
        assertEquals(app().getString(R.string.label_add_shopping_alert), text(a, R.id.button_add_shopping_alert));
        MenuBuilder menu = new MenuBuilder(a);
        // The fragment's options menu is built straight into a MenuBuilder with the activity's
        // inflater.
        fragment(a).onCreateOptionsMenu(menu, a.getSupportMenuInflater());
        assertNotNull(menu.findItem(R.id.menu_share));
    }

    @Test
    public void unknownDealAndServerFailureShowTheirDialogs() throws Exception {
        // 9999 is not in the data, so the server answers that the deal is gone.
        open(new Intent(Intent.ACTION_VIEW, Uri.parse("http://dealsite.example/deals/9999")).setClass(app(), DealsDetailActivity.class));
        await(() -> false);
        assertEquals("This deal is no longer available.", alert());

        // The fault is registered for the id stored as USER_SECRET_ID and the /newsdetails path.
        // The finally clears it with an empty path and reply, even if an assertion fails.
        prefs().edit().putString("USER_SECRET_ID", "deals-test-fault").commit();
        StandInServer.fault("deals-test-fault", "/newsdetails", "unavailable");
        try {
            // Dismissing the earlier alert ensures alert() can only return the new one.
            ShadowAlertDialog.getLatestAlertDialog().dismiss();
            open(new Intent(Intent.ACTION_VIEW, Uri.parse("http://dealsite.example/deals/5001")).setClass(app(), DealsDetailActivity.class));
            await(() -> false);
            assertEquals(app().getString(R.string.toast_server_connection_error), alert());
            assertEquals(app().getString(R.string.unable_to_connect_label), alertTitle());
        } finally {
            StandInServer.fault("deals-test-fault", "", "");
        }

        // A Failure reply without a message: the generic one.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        DealsDetailFragment f = fragment(open(deal("5001", "Phone X $479.99", "", "")));
        // Feeds a reply by hand. The pending request type and id are set so the fragment takes the
        // reply with id 4242 as its own. A Failure status with no message must show the generic
        // text, and idle runs the UI work the reply posts.
        DealsDetailFragment.pendingRequestType = 5;
        f.pendingRequestId = 4242;
        Bundle failure = new Bundle();
        failure.putString("response_status", "Failure");
        f.onResult(4242, 0, failure);
        idle();
        assertEquals(app().getString(R.string.toast_response_error), alert());
    }

    @Test
    public void buyOpensTheBrowserAPdfTheViewerAndDescriptionLinksTheBrowser() throws Exception {
        // The buy URL has no scheme and its path ends in .pdf before the query.
        DealsDetailActivity a = open(deal("5001", "Phone X $479.99", "", "www.dealhub.example/manuals/px.pdf?v=2&src=app"));
        a.findViewById(R.id.button_shop_now).performClick();
        assertEquals("https://docs.google.com/gview?embedded=true&url=http%3A%2F%2Fwww.dealhub.example%2Fmanuals%2Fpx.pdf%3Fv%3D2%26src%3Dapp",
                shadowOf(a).getNextStartedActivity().getDataString());

        WebView body = (WebView) a.findViewById(R.id.webView_deals_detail_body);
        WebViewClient client = shadowOf(body).getWebViewClient();
        // true means the body's web view does not load the link itself; it opens in another app
        // through an ACTION_VIEW intent.
        assertTrue(client.shouldOverrideUrlLoading(body, "https://www.dealhub.example/deals/5001/buy"));
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://www.dealhub.example/deals/5001/buy", started.getDataString());
    }

    private static Dialog share(DealsDetailActivity a) {
        // The share menu item opens a dialog, which the latest-dialog lookup returns.
        shadowOf(a).clickMenuItem(R.id.menu_share);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void smsShareSendsTheShortLinkAndEmailTheLongOne() throws Exception {
        final DealsDetailActivity a = open(deal("5001", "Phone X $479.99", "", ""));
        share(a).findViewById(R.id.share_text_button).performClick();
        // The SMS start has to be waited for because the link is first shortened over the network.
        // The body must be the fixed prefix, the deal title, then a short https link.
        await(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent sms = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertTrue(sms.getStringExtra("sms_body"),
                sms.getStringExtra("sms_body").matches("Deal from the Deals app - Phone X \\$479\\.99 deal: https://goo\\.gl/\\w+"));

        share(a).findViewById(R.id.share_email_button).performClick();
        // The e-mail intent sits inside the chooser's EXTRA_INTENT. Its subject is the short title
        // plus " Deal", and its text carries the long link with post_type=deals&p=<newsId>.
        Intent email = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Phone X $479.99 Deal", email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(email.getCharSequenceExtra(Intent.EXTRA_TEXT).toString()
                .contains("https://www.dealsite.example?post_type=deals&p=5001"));
    }

    @Test
    public void smsShareFallsBackToTheLongLinkWhenTheShortenerCannotBeReached() throws Exception {
        final DealsDetailActivity a = open(deal("5002", "55in 4K TV", "", ""));
        // The shortener's certificate cannot be checked: its answer never arrives.
        String trustStore = System.getProperty("javax.net.ssl.trustStore");
        // A trust store path that does not exist makes the HTTPS certificate check fail, so the
        // shortener never answers. The old value is restored in the finally.
        System.setProperty("javax.net.ssl.trustStore", "/nonexistent/truststore");
        try {
            share(a).findViewById(R.id.share_text_button).performClick();
            await(() -> shadowOf(a).peekNextStartedActivity() != null);
        } finally {
            System.setProperty("javax.net.ssl.trustStore", trustStore);
        }
        // The fallback is the long link for news id 5002.
        assertEquals("Deal from the Deals app - 55in 4K TV deal: https://www.dealsite.example?post_type=deals&p=5002",
                shadowOf(a).getNextStartedActivity().getStringExtra("sms_body"));
    }

    @Test
    public void shareWithoutNetworkShowsTheNetworkDialog() throws Exception {
        DealsDetailActivity a = open(deal("5001", "Phone X $479.99", "", ""));
        // The network is cut after the screen opens, so only sharing meets it.
        noNetwork();
        shadowOf(a).clickMenuItem(R.id.menu_share);
        assertEquals(app().getString(R.string.network_not_available_msg), alert());
    }

    @Test
    public void comparePricesOpensTheSearchResultsOrSaysNoneWereFound() throws Exception {
        final DealsDetailActivity a = open(deal("5002", "55in 4K TV", "TV55-4K", ""));
        a.findViewById(R.id.button_compare_price).performClick();
        await(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(SearchDealsActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("IS_FROM_COMPARE_BUTTON_CLICK", false));
        assertEquals("TV55-4K", started.getStringExtra("searchtext"));
        assertEquals("55in 4K TV", started.getStringExtra("SCREEN_TITLE"));
        assertEquals("2", started.getStringExtra("numResults"));

        // A part number with no matches shows the no-results dialog instead of opening the search.
        DealsDetailActivity b = open(deal("5002", "55in 4K TV", "NOPE-0000", ""));
        b.findViewById(R.id.button_compare_price).performClick();
        await(() -> false);
        assertEquals(app().getString(R.string.dialog_msg_no_search_result), alert());
    }

    @Test
    public void signedInUserAddsAnAlertAndRemovesTheDealsExpressAlert() throws Exception {
        // Signed-in state is made from a stored user id, a login id and an existing-user flag.
        prefs().edit().putString("USER_SECRET_ID", "deals-test-alerts").putString("JANRAIN_LOGIN_ID", "deals-test-login")
                .putBoolean("JANRAIN_IS_EXISTING_USER", true).commit();
        final DealsDetailActivity a = open(deal("5002", "55in 4K TV", "TV55-4K", ""));
        a.findViewById(R.id.button_add_shopping_alert).performClick();
        await(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(CreateAlertActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("55in 4K TV", started.getStringExtra("com.renritec.android.rest.ui.keyword"));
        assertEquals("TV55-4K", started.getStringExtra("com.renritec.android.rest.ui.manupartnum"));

        // The stored GCM_EXPRESS_VAL and the deal_express_preference_value extra make the button
        // read "remove". Clicking it turns the label back to "add" and removes the stored value.
        prefs().edit().putString("GCM_EXPRESS_VAL", "true").commit();
        final DealsDetailActivity b = open(deal("5002", "55in 4K TV", "TV55-4K", "").putExtra("deal_express_preference_value", "true"));
        assertEquals(app().getString(R.string.label_remove_shopping_alert), text(b, R.id.button_add_shopping_alert));
        b.findViewById(R.id.button_add_shopping_alert).performClick();
        final String add = app().getString(R.string.label_add_shopping_alert);
        await(() -> add.equals(text(b, R.id.button_add_shopping_alert)));
        assertEquals(add, text(b, R.id.button_add_shopping_alert));
        assertNull(prefs().getString("GCM_EXPRESS_VAL", null));
    }

    @Test
    public void reportingAnErrorSendsTheDealsReportToTheServerAndSaysSo() throws Exception {
        DealsDetailActivity a = open(deal("5001", "Phone X $479.99", "", ""));
        a.findViewById(R.id.textView_report_error).performClick();
        final String sent = app().getString(R.string.toast_error_report_sent);
        await(() -> sent.equals(ShadowToast.getTextOfLatestToast()));
        HttpURLConnection c = (HttpURLConnection) new URL("https://localhost/_standin/apperrors").openConnection();
        try (InputStream in = c.getInputStream()) {
            assertTrue(new String(in.readAllBytes(), "UTF-8").contains("{\"id\":\"1\",\"data\":\"Deal: 5001\"}"));
        }
    }

    @Test
    public void backShowsTheInterstitialOnTheLaunchCountsItIsDueOn() throws Exception {
        // Interstitial on, due on launch counts that are multiples of 2.
        properties("interstitialDeal", "true", "interstitialDealMultiple", "2");
        boolean[] finishedAtOnce = new boolean[3];
        for (int launch = 0; launch < 3; launch++) {
            DealsDetailActivity a = open(deal("5001", "Phone X $479.99", "", ""));
            // Finishing right after Back means no interstitial was shown. When one shows, the
            // screen finishes only after the looper is idled.
            a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            finishedAtOnce[launch] = a.isFinishing();
            idle();
            assertTrue(a.isFinishing());
        }
        // Launch 1: never shown before; launch 2: count 2 is a multiple of 2; launch 3: neither.
        assertEquals("[false, false, true]", Arrays.toString(finishedAtOnce));
        // Each open counts one launch, so three opens give 3.
        assertEquals(3, prefs().getInt("DEALS_DETAIL_LAUNCH_COUNT", 0));
        assertTrue(prefs().getBoolean("IS_INTERSTITIAL_SHOWED_ONCE", false));
    }

    @Test
    public void zoomShowsTheTitleOrThePictureAndCloses() throws Exception {
        SherlockFragmentActivity host = Robolectric.buildActivity(SherlockFragmentActivity.class).setup().get();
        ProductSearchItem item = new ProductSearchItem();
        item.title = "Vistara 55 inch 4K LED TV";
        item.imageUrl = "https://images.example/p/1002.png";
        // The title type shows only the title, with the image GONE; the image type below shows the
        // reverse.
        ZoomDialogFragment.newInstance(item, ProductDetailFragment.DIALOG_TYPE_PRODUCT_TITLE).show(host.getSupportFragmentManager(), "dialog");
        host.getSupportFragmentManager().executePendingTransactions();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(item.title, ((TextView) dialog.findViewById(R.id.textView_zoom_title)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.imageView_zoom_image).getVisibility());
        // The close button dismisses the dialog once the looper runs.
        dialog.findViewById(R.id.imageView_clsoe_dialog).performClick();
        idle();
        assertFalse(dialog.isShowing());

        ZoomDialogFragment.newInstance(item, ProductDetailFragment.DIALOG_TYPE_PRODUCT_IMAGE).show(host.getSupportFragmentManager(), "dialog");
        host.getSupportFragmentManager().executePendingTransactions();
        dialog = ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.imageView_zoom_image).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.textView_zoom_title).getVisibility());
    }

    private static CustomWebViewActivity browser(Intent intent) {
        return Robolectric.buildActivity(CustomWebViewActivity.class, intent).setup().get();
    }

    @Test
    public void browserShowsThePageAndItsMenuFollowsTheLoading() throws Exception {
        String viewer = "https://docs.google.com/gview?embedded=true&url=http%3A%2F%2Fwww.dealhub.example%2Fguide.pdf%3Fid%3D7%26v%3D2";
        // The title extra is HTML-escaped and shown decoded, and the coupon row shows the label
        // followed by the code. The controller is kept so the screen can be recreated later.
        ActivityController<CustomWebViewActivity> c = Robolectric.buildActivity(CustomWebViewActivity.class, new Intent(app(), CustomWebViewActivity.class)
                .putExtra("web_url", "www.dealhub.example/guide.pdf?id=7&v=2").putExtra("title", "Home &amp; Garden")
                .putExtra("show_bottom_bar", true).putExtra("coupon_code", "SAVE10")).setup();
        CustomWebViewActivity a = c.get();
        WebView web = (WebView) a.findViewById(R.id.webview);
        assertEquals(viewer, shadowOf(web).getLastLoadedUrl());
        assertEquals(app().getString(R.string.label_code) + "SAVE10", text(a, R.id.TextView_coupon_code_caption));
        assertEquals("Home & Garden", String.valueOf(a.getSupportActionBar().getTitle()));
        assertNotNull(menu(a).findItem(R.id.menu_share));
        // While a page loads, the menu has a stop item. After onPageFinished it has refresh
        // instead, and the progress bar is GONE.
        assertNotNull(menu(a).findItem(R.id.menu_stop_page_item));

        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onPageFinished(web, "http://www.dealhub.example/guide.pdf");
        idle();
        assertNotNull(menu(a).findItem(R.id.menu_refresh));
        assertNull(menu(a).findItem(R.id.menu_stop_page_item));
        assertEquals(View.GONE, a.findViewById(R.id.ProgressBar_loading).getVisibility());

        // Refresh loads the viewer URL again and brings the stop item back.
        shadowOf(a).clickMenuItem(R.id.menu_refresh);
        idle();
        assertEquals(viewer, shadowOf(web).getLastLoadedUrl());
        assertNotNull(menu(a).findItem(R.id.menu_stop_page_item));

        // Recreated, it shows the same viewer page and coupon row.
        a = c.recreate().get();
        web = (WebView) a.findViewById(R.id.webview);
        client = shadowOf(web).getWebViewClient();
        assertEquals(viewer, shadowOf(web).getLastLoadedUrl());
        assertEquals(app().getString(R.string.label_code) + "SAVE10", text(a, R.id.TextView_coupon_code_caption));

        // Another page of the site loads in place.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://www.dealhub.example/deals/5001"));
        // Unlike the detail body's client, this client loads a page of the same site in its own
        // web view.
        assertEquals("https://www.dealhub.example/deals/5001", shadowOf(web).getLastLoadedUrl());

        // A page that cannot be loaded: its error in a dialog, whose OK closes the browser.
        client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", "https://www.dealhub.example/x");
        assertEquals("net::ERR_NAME_NOT_RESOLVED", alert());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(a.isFinishing());
    }

    @Test
    public void browserHandsTelMailMarketAndGeoLinksToOtherApps() throws Exception {
        CustomWebViewActivity a = browser(new Intent(app(), CustomWebViewActivity.class).putExtra("web_url", "https://www.dealhub.example/"));
        WebView web = (WebView) a.findViewById(R.id.webview);
        WebViewClient client = shadowOf(web).getWebViewClient();

        // Without telephony, a tel link only shows a toast. With it, the link opens in another
        // app.
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, false);
        client.shouldOverrideUrlLoading(web, "tel:5551234");
        assertEquals(app().getString(R.string.toast_call_feature_not_supported), ShadowToast.getTextOfLatestToast());
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        client.shouldOverrideUrlLoading(web, "tel:5551234");
        assertEquals("tel:5551234", shadowOf(a).getNextStartedActivity().getDataString());

        client.shouldOverrideUrlLoading(web, "mailto:deals@dealhub.example");
        assertEquals("mailto:deals@dealhub.example", shadowOf(a).getNextStartedActivity().getDataString());
        // No app for the link: the user is told so.
        shadowOf(app()).checkActivities(true);
        // checkActivities(true) makes a start with no matching app fail, which the browser turns
        // into a toast. It is switched back after.
        client.shouldOverrideUrlLoading(web, "mailto:deals@dealhub.example");
        assertEquals(app().getString(R.string.toast_link_not_supported), ShadowToast.getTextOfLatestToast());
        shadowOf(app()).checkActivities(false);

        noNetwork();
        // Offline, a geo link shows the network toast and starts nothing.
        client.shouldOverrideUrlLoading(web, "geo:37.78,-122.40");
        assertEquals(app().getString(R.string.network_not_available_msg), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());

        // A market link still opens while offline, and the browser then finishes.
        client.shouldOverrideUrlLoading(web, "market://details?id=com.renritec.android");
        assertEquals("market://details?id=com.renritec.android", shadowOf(a).getNextStartedActivity().getDataString());
        assertTrue(a.isFinishing());
    }

    @Test
    public void splashPageBackContinuesToTheOverlay() throws Exception {
        // The splash flag adds a Continue item, and Back then goes on to the overlay and finishes
        // the browser.
        CustomWebViewActivity a = browser(new Intent(app(), CustomWebViewActivity.class)
                .putExtra("IS_FROM_SPLASH_URL_SCREEN", true).putExtra("web_url", "https://www.recipes.example").putExtra("title", "Recipes"));
        assertNotNull(menu(a).findItem(R.id.menu_continue));
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(OverlayActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }
}
