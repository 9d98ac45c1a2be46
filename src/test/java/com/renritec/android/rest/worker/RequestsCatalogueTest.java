package com.renritec.android.rest.worker;

import static com.renritec.android.rest.worker.WorkerCalls.bundle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.renritec.android.rest.data.provider.DealTable;
import com.renritec.android.rest.data.provider.OffersTable;
import com.renritec.android.rest.data.provider.ProductDetailsDao;
import com.renritec.android.rest.data.provider.SearchHintDao;
import com.renritec.android.rest.data.provider.ShoppingAlertCategoryDao;
import com.renritec.android.rest.parser.UrlShortener;
import com.renritec.android.rest.util.AppProperties;
import com.renritec.android.stubs.server.StandInServer;

import java.util.Arrays;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The catalogue calls, through RequestManager as the screens make them, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class RequestsCatalogueTest {

    private WorkerCalls calls;

    @BeforeClass
    public static void startServer() throws Exception {
        StandInServer.ensureRunning();
    }

    @Before
    public void setUp() throws Exception {
        calls = new WorkerCalls();
    }

    @After
    public void tearDown() throws Exception {
        calls.close();
    }

    @Test
    public void appConfigurationIsStoredForAppProperties() throws Exception {
        // The configuration is stored where AppProperties reads it, looked up here with
        // calls.context.
        calls.call(m -> m.requestAppConfiguration());

        assertEquals("true", AppProperties.getProperty("Location", calls.context));
        // the server's value, not the app's default "false"
        assertEquals("true", AppProperties.getProperty("expressPref", calls.context));
        assertEquals("false", AppProperties.getProperty("adDealList", calls.context));
    }

    @Test
    public void categoriesThenTheDealsOfACategory() throws Exception {
        assertEquals("Success", calls.call(m -> m.requestCategories()).getString("response_status"));
        // The category list is kept in preferences as a count plus titles under numbered keys.
        assertEquals(5, calls.prefs().getInt("category_count", 0));
        assertEquals("Home & Garden", calls.prefs().getString("category_title4", null));

        Bundle online = calls.call(m -> m.requestDeals(bundle("com.renritec.android.deals.bundleId", 3)));
        assertEquals("Success", online.getString("response_status"));
        assertEquals(Arrays.asList("5001", "5002", "5005"),
                calls.column(DealTable.CONTENT_URI, "DEAL_NEWS_ID", "DEAL_CATEGORY_ID=3", "_id"));

        // "Nearby" (the local coupons tab) has no feed
        Bundle nearby = calls.call(m -> m.requestDeals(bundle("com.renritec.android.deals.bundleId", 1)));
        // Tab 1 gets a Failure rather than an empty deal list.
        assertEquals("Failure", nearby.getString("response_status"));
    }

    @Test
    public void searchPagesThroughTheResultsOfAKeyword() throws Exception {
        // The first page starts with all paging values at zero. The reply returns page 2,
        // numResults 4 and end 3, and stores products 1002 to 1004.
        Bundle first = calls.call(m -> m.requestSearchResults(bundle("searchtext", "tv", "page", "1", "numResults", "0",
                "newsResults", "0", "extResults", "0", "offset", "0", "start", "0", "end", "0")));
        assertEquals("2", first.getString("page"));
        assertEquals("4", first.getString("numResults"));
        assertEquals("3", first.getString("end"));
        assertEquals(Arrays.asList("1002", "1003", "1004"),
                calls.column(ProductDetailsDao.CONTENT_URI, "ITEM_ID", "PRODUCT_TYPE='search'", "_id"));

        // "see more" sends back the paging values; the page is added, the deal matching "tv" last
        Bundle second = calls.call(m -> m.requestSearchResults(bundle("searchtext", "tv", "page", first.getString("page"),
                "numResults", "4", "newsResults", "1", "extResults", "0", "offset", "3", "start", "1", "end", "3")));
        // The second call passes offset 3 and newsResults 1. The reply's page is 0 and its end 4,
        // and the stored rows now end with deal 5002 after three product rows whose NEWS_ID is -1.
        assertEquals("0", second.getString("page"));
        assertEquals("4", second.getString("end"));
        assertEquals(Arrays.asList("-1", "-1", "-1", "5002"),
                calls.column(ProductDetailsDao.CONTENT_URI, "NEWS_ID", "PRODUCT_TYPE='search'", "_id"));

        // a new search without a page starts the list over
        calls.call(m -> m.requestSearchResults(bundle("searchtext", "stand")));
        // A search without a page key replaces the earlier rows instead of adding to them, so only
        // 1004 remains for "stand".
        assertEquals(Arrays.asList("1004"), calls.column(ProductDetailsDao.CONTENT_URI, "ITEM_ID", "PRODUCT_TYPE='search'", "_id"));

        // No match is a Failure whose message names the keyword, and the earlier search rows are
        // cleared.
        Bundle none = calls.call(m -> m.requestSearchResults(bundle("searchtext", "camera", "page", "1")));
        assertEquals("Failure", none.getString("response_status"));
        assertTrue(none.getString("error_msg"), none.getString("error_msg").contains("camera"));
        assertEquals(0, calls.column(ProductDetailsDao.CONTENT_URI, "ITEM_ID", "PRODUCT_TYPE='search'", null).size());
    }

    @Test
    public void hintsAreTheKeywordsStartingWithTheText() throws Exception {
        calls.call(m -> m.requestSearchHints(bundle("searchtext", "tv")));

        assertEquals(Arrays.asList("tv", "tv stand"),
                calls.column(SearchHintDao.CONTENT_URI, "SEARCH_TEXT", "DATA_TYPE='SEARCH_HINT'", "_id"));
    }

    @Test
    public void productByBarcodeNearAZipAndById() throws Exception {
        // The zip has to be stored before the lookup, since the local offer id 1001 depends on
        // stores near 94103.
        calls.prefs().edit().putString("user_entered_zip", "94103").commit();
        Bundle byUpc = calls.call(m -> m.requestProductDetail(bundle("productdetailtype", "productdetailbarcode",
                "productdetailtext", "072314001011", "productdetaildownloadmode", (byte) 12)));

        assertEquals("Success", byUpc.getString("response_status"));
        // two stores near 94103 stock it: the local offers link is shown
        assertEquals(Collections.singletonList("Orchard Phone X 64GB Smartphone 1001"), calls.column(
                ProductDetailsDao.CONTENT_URI, "TITLE || ' ' || LOCAL_OFFER_ID", "PRODUCT_TYPE='detail'", null));
        // its deal first, then the sellers by total price (469.00 + 14.99 shipping comes last)
        assertEquals(Arrays.asList("a ShopMart 459.99", "b ShopMart 479.99", "b Gadget Depot 483.99"),
                calls.column(OffersTable.CONTENT_URI, "OFFERS_PRIORITY || ' ' || LO_SELLER_NAME || ' ' || LO_TOTAL_PRICE",
                        null, "OFFERS_PRIORITY,LO_QUALITY"));

        // Mode 13 looks up by item id. The offers table, which held three rows after the barcode
        // lookup, is empty afterwards, so each lookup replaces the offers.
        calls.call(m -> m.requestProductDetail(bundle("productdetailtype", "productdetailsearch",
                "productdetailtext", "1004", "productdetaildownloadmode", (byte) 13)));
        // no store stocks the stand, and it is sold nowhere online
        assertEquals(Collections.singletonList("Vistara TV Stand for 40-65 inch TVs -1"), calls.column(
                ProductDetailsDao.CONTENT_URI, "TITLE || ' ' || LOCAL_OFFER_ID", "PRODUCT_TYPE='detail'", null));
        assertEquals(0, calls.column(OffersTable.CONTENT_URI, "LO_OFFER_ID", null, null).size());
    }

    @Test
    public void anUnknownBarcodeIsTheAppsFailure500U() throws Exception {
        // An unknown barcode gets the code 500U, and the message ends with the barcode.
        Bundle result = calls.call(m -> m.requestProductDetail(bundle("productdetailtype", "productdetailbarcode",
                "productdetailtext", "072314001998", "productdetaildownloadmode", (byte) 13)));

        assertEquals("Failure", result.getString("response_status"));
        assertEquals("500U", result.getString("error_code"));
        assertTrue(result.getString("error_msg").endsWith("072314001998"));
    }

    @Test
    public void newsDetailsAndAMalformedReply() throws Exception {
        Bundle deal = calls.call(m -> m.requestNewsDetails(bundle("deals_newsId", "5003")));
        assertEquals("Nimbus laptop $579", deal.getString("shortTitle"));
        assertEquals("Gadget Depot", deal.getString("vendor"));
        assertEquals("Mon Feb 1, 2027 11:59 PM PST", deal.getString("expirationDate"));

        // An unknown news id is a Failure.
        assertEquals("Failure", calls.call(m -> m.requestNewsDetails(bundle("deals_newsId", "1"))).getString("response_status"));

        // The fault switch makes the next /newsdetails reply malformed. The result code is then -1
        // and the ERROR extra is 2.
        calls.fault("/newsdetails", "malformed");
        Bundle malformed = calls.call(m -> m.requestNewsDetails(bundle("deals_newsId", "5003")));
        assertEquals(-1, calls.lastCode);
        assertEquals(2, malformed.getInt(WorkerCalls.ERROR));
    }

    @Test
    public void alertCategoriesFilterRulesAndFeedErrors() throws Exception {
        // An empty bundle is enough to fill the alert category table and set the downloaded flag.
        calls.call(m -> m.requestAlertCategories(new Bundle()));
        assertEquals(Arrays.asList("Phones", "TVs", "Computers", "Home", "Household"), calls.column(
                ShoppingAlertCategoryDao.CONTENT_URI, "SHOPPING_ALERT_CATEGORY_NAME", null, "_id"));
        assertTrue(calls.prefs().getBoolean("TIME_STAMP_CATEGORY_DOWNLOADED", false));

        // Filter rules are stored as JSON text in preferences along with a non-zero timestamp.
        calls.call(m -> m.requestFilterRules());
        assertTrue(calls.prefs().getString("FILTER_RULE_JSON_DATA", "").contains("refurbished"));
        assertNotEquals(0, calls.prefs().getLong("TIME_STAMP_FILTER_RULE", 0));

        // The report succeeds with code 0. With /apperror.php switched to unavailable, the code is
        // -1 and ERROR is 1, unlike the 2 a malformed reply gives.
        calls.call(m -> m.requestFeedErrorReport(bundle("feed_error_data", "feeds/online.json: bad item")));
        assertEquals(0, calls.lastCode);
        calls.fault("/apperror.php", "unavailable");
        Bundle noServer = calls.call(m -> m.requestFeedErrorReport(bundle("feed_error_data", "feeds/online.json: bad item")));
        assertEquals(-1, calls.lastCode);
        assertEquals(1, noServer.getInt(WorkerCalls.ERROR));
    }

    @Test
    public void aShortLinkIsIssuedOncePerUrl() throws Exception {
        String shortener = "https://www.googleapis.com/urlshortener/v1/url?fields=id%2ClongUrl&key=YOUR_API_KEY";
        // The same long URL is shortened twice; both replies must carry the same short id.
        JSONObject link = UrlShortener.shortenUrl(shortener, "https://www.dealhub.example/deals/5001");
        JSONObject again = UrlShortener.shortenUrl(shortener, "https://www.dealhub.example/deals/5001");

        assertTrue(link.getString("id"), link.getString("id").startsWith("https://goo.gl/"));
        assertEquals(link.getString("id"), again.getString("id"));
        // A long URL with a non-ASCII character comes back as sent.
        JSONObject accented = UrlShortener.shortenUrl(shortener, "https://www.dealhub.example/deals/caf\u00e9");
        // The accented URL is checked through the longUrl field of the reply.
        assertEquals("https://www.dealhub.example/deals/caf\u00e9", accented.getString("longUrl"));
    }
}
