package com.renritec.android.rest.worker;

import static com.renritec.android.rest.worker.WorkerCalls.bundle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.renritec.android.rest.data.provider.DealTable;
import com.renritec.android.rest.data.provider.HistoryContract;
import com.renritec.android.rest.data.provider.ShoppingAlertListDao;
import com.renritec.android.stubs.server.StandInServer;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The calls the server answers per user (by the secretId and loginId headers): registration,
 * shopping alerts, subscriptions, e-mail, express preferences, history, account delete.
 */
@RunWith(RobolectricTestRunner.class)
public class RequestsAccountTest {

    /**
     * A new instance per test gives each test its own secret and a fresh RequestManager; close in
     * tearDown ends any server switches set through it.
     */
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

    /**
     * Puts the mode first and any extra key/value pairs after it. For mode 5 with no extras the
     * array is just those two entries; with one extra pair it grows to four, and the pair is
     * copied in at index 2. The byte cast matters, because bundle stores a Byte with putByte and
     * anything it does not match as a String.
     */
    private Bundle alerts(byte mode, Object... more) throws Exception {
        Object[] keysAndValues = Arrays.copyOf(new Object[] {"alertworkermode", mode}, 2 + more.length);
        System.arraycopy(more, 0, keysAndValues, 2, more.length);
        return calls.call(m -> m.requestShoppingAlerts(bundle(keysAndValues)));
    }

    /**
     * Price and category are spliced in unquoted, so "2" becomes the JSON number 2 and "null"
     * becomes JSON null, while type and keyword go in as quoted strings.
     */
    private static String alertJson(String type, String keyword, String category, String price) {
        return "{\"Alert\":[{\"emailOn\":1,\"pushOn\":0,\"price\":" + price + ",\"alertType\":\"" + type
                + "\",\"category\":" + category + ",\"manuPartNumber\":\"\",\"upc\":\"\",\"imageURL\":"
                + "\"https://api.shop.example/NO_IMAGE_200x200.png\",\"keyword\":\"" + keyword + "\",\"localDealsOn\":0}]}";
    }

    /**
     * Reads one column or SQL expression from every alert row, ordered by _id.
     */
    private List<String> alertRows(String column) {
        return calls.column(ShoppingAlertListDao.CONTENT_URI, column, null, "_id");
    }

    @Test
    public void subscriberRegistrationIssuesTheSecretSentFromThenOn() throws Exception {
        // With the secret removed, the listing goes out without it and the server answers with
        // error code 401.
        calls.prefs().edit().remove("USER_SECRET_ID").commit();
        assertEquals("401", alerts((byte) 5).getString("error_code"));

        // The test's own secret was removed above, so the 32-hex-digit value checked next can only
        // have come from this registration.
        assertEquals("Success", calls.call(m -> m.requestSubscriberRegistration()).getString("response_status"));
        String secret = calls.prefs().getString("USER_SECRET_ID", "");
        assertTrue(secret, secret.matches("[0-9a-f]{32}"));
        // registering again is the same device to the server
        calls.call(m -> m.requestSubscriberRegistration());
        assertEquals(secret, calls.prefs().getString("USER_SECRET_ID", ""));
        // The same listing that first got 401 now succeeds with the issued secret.
        assertEquals("Success", alerts((byte) 5).getString("response_status"));
    }

    @Test
    public void alertsAreCreatedListedUpdatedAndDeleted() throws Exception {
        assertEquals("Success", alerts((byte) 1, "alertworkerjsondata", alertJson("Keyword", "tv", "2", "199.99"))
                .getString("response_status"));
        // A category alert with an empty keyword, used below to show how empty fields read back.
        alerts((byte) 1, "alertworkerjsondata", alertJson("Category", "", "3", "0.00"));
        // the same alert again, and a category the server does not have
        assertEquals("409", alerts((byte) 1, "alertworkerjsondata", alertJson("Keyword", "TV", "2", "199.99"))
                .getString("error_code"));
        // An unknown category is refused as a plain Failure, not with the 409 the duplicate got.
        assertEquals("Failure", alerts((byte) 1, "alertworkerjsondata", alertJson("Category", "", "9", "0.00"))
                .getString("response_status"));

        // Mode 5 refreshes the local alert table; the refused listing that follows must leave
        // those rows in place.
        alerts((byte) 5);
        // a list the server refuses leaves the local alerts
        assertEquals("401", calls.unregistered(m -> m.requestShoppingAlerts(bundle("alertworkermode", (byte) 5)))
                .getString("error_code"));
        // Four columns joined by single spaces, so the empty keyword of the category alert shows
        // up as two spaces in a row.
        assertEquals(Arrays.asList("Keyword tv 2 199.99", "Category  3 0.0"), alertRows(
                "SHOPPING_ALERT_LIST_ALERT_TYPE || ' ' || SHOPPING_ALERT_LIST_KEYWORD || ' ' || SHOPPING_ALERT_LIST_CATEGORY"
                        + " || ' ' || SHOPPING_ALERT_LIST_PRICE"));
        // Server alert ids ordered by _id; ids.get(0) is the tv keyword alert posted first.
        List<String> ids = alertRows("SHOPPING_ALERT_LIST_ALERT_ID");

        // Mode 4 sends the fields as separate keys instead of JSON. The price goes out as
        // "$89.00", and the next listing shows 89.00.
        assertEquals("Success", alerts((byte) 4, "alert_id", ids.get(0), "keyword", "tv stand", "emailOn", "0",
                "pushOn", "1", "localDealsOn", "0", "price", "$89.00", "category", "4", "imageURL", "",
                "alertType", "Keyword", "manuPartNumber", "", "upc", "").getString("response_status"));
        alerts((byte) 5);
        // as the server keeps it: the price the worker cleaned
        assertEquals(Arrays.asList("tv stand 89.00", " 0.0"),
                alertRows("SHOPPING_ALERT_LIST_KEYWORD || ' ' || SHOPPING_ALERT_LIST_PRICE"));

        // No listing runs between this delete and the check, so the delete call itself removes the
        // local row, leaving ids.subList(1, 2).
        alerts((byte) 2, "alert_id", ids.get(0));
        assertEquals(ids.subList(1, 2), alertRows("SHOPPING_ALERT_LIST_ALERT_ID"));
        // Deleting an id that is already gone is a Failure.
        assertEquals("Failure", alerts((byte) 2, "alert_id", ids.get(0)).getString("response_status"));
        // Mode 3 takes no id, and the listing after it returns no rows at all.
        alerts((byte) 3);
        alerts((byte) 5);
        assertEquals(0, alertRows("SHOPPING_ALERT_LIST_ALERT_ID").size());
    }

    /**
     * The mode goes under the key janrainworkermode, the same key the janrain helper uses.
     */
    private Bundle subscription(byte mode) throws Exception {
        return calls.call(m -> m.requestSubscription(bundle("janrainworkermode", mode)));
    }

    @Test
    public void subscriptionsAlertStatusAndEmail() throws Exception {
        // A new subscriber starts with alert_status true; after mode 2 it reads false.
        assertTrue(subscription((byte) 5).getBoolean("alert_status"));
        subscription((byte) 2);
        assertFalse(subscription((byte) 5).getBoolean("alert_status"));

        // the newsletter needs an e-mail address, and the server refuses one that is not
        assertEquals("Failure", subscription((byte) 3).getString("response_status"));
        // The address has no @, so it is refused, and the message names the rejected address.
        Bundle bad = calls.call(m -> m.requestEmailChange(bundle("change_email", "someone.example")));
        assertEquals("Failure", bad.getString("response_status"));
        assertTrue(bad.getString("error_msg"), bad.getString("error_msg").contains("someone.example"));
        assertEquals("Success", calls.call(m -> m.requestEmailChange(bundle("change_email", "someone@mail.example")))
                .getString("response_status"));
        // With a valid address now stored, the mode 3 call that failed at first succeeds.
        assertEquals("Success", subscription((byte) 3).getString("response_status"));
    }

    @Test
    public void expressPreferencesChooseMyDealsAndADealExpires() throws Exception {
        // Vendors are saved as an empty string but read back by mode 2 as "-1", while categories
        // come back unchanged.
        assertEquals("Success", calls.call(m -> m.requestExpressPreferences(bundle("expresspreferencesworkermode", (byte) 1,
                "categories", "104,2101", "vendors", "", "emailOn", "1", "pushOn", "0"))).getString("response_status"));
        Bundle saved = calls.call(m -> m.requestExpressPreferences(bundle("expresspreferencesworkermode", (byte) 2)));
        assertEquals("104,2101", saved.getString("categories"));
        assertEquals("-1", saved.getString("vendors"));
        assertEquals("1", saved.getString("emailOn"));

        // Categories are fetched before deals. Category 2 is then requested twice; the refused
        // repeat through unregistered must leave 5001 and 5002 in the table.
        calls.call(m -> m.requestCategories());
        calls.call(m -> m.requestDeals(bundle("com.renritec.android.deals.bundleId", 2)));
        // a feed the server refuses leaves the stored deals
        assertEquals("Failure", calls.unregistered(m -> m.requestDeals(bundle("com.renritec.android.deals.bundleId", 2)))
                .getString("response_status"));
        assertEquals(Arrays.asList("5001", "5002"),
                calls.column(DealTable.CONTENT_URI, "DEAL_NEWS_ID", "DEAL_CATEGORY_ID=2", "_id"));

        // Alert mode 6 with deal_id 5001; the next feed for category 2 then lists only 5002.
        assertEquals("Success", alerts((byte) 6, "deal_id", "5001", "hash_val", "").getString("response_status"));
        calls.call(m -> m.requestDeals(bundle("com.renritec.android.deals.bundleId", 2)));
        assertEquals(Arrays.asList("5002"), calls.column(DealTable.CONTENT_URI, "DEAL_NEWS_ID", "DEAL_CATEGORY_ID=2", null));
    }

    private Bundle janrain(byte mode) throws Exception {
        return calls.call(m -> m.requestJanrainSync(bundle("janrainworkermode", mode)));
    }

    @Test
    public void signInKeepsTheSubscribersAlertsAndAccountDeleteEndsTheLogin() throws Exception {
        // An alert posted before sign-in, with category null and price 500; it must still be
        // listed after sign-in.
        alerts((byte) 1, "alertworkerjsondata", alertJson("Keyword", "laptop", "null", "500"));
        // Sign-in values go into preferences before mode 1. The identifier is built from this
        // test's secret, so it differs from test to test.
        calls.prefs().edit().putString("JANRAIN_VERIFIED_EMAIL", "user@mail.example")
                .putString("JANRAIN_IDENTIFIRE", "id-" + calls.secret).putString("JANRAIN_PROVIDER_NAME", "Google")
                .putString("JANRAIN_TOKEN", "token").commit();

        // The first mode 1 sync stores a login id and sets the existing-user flag to false.
        assertEquals("Success", janrain((byte) 1).getString("response_status"));
        String login = calls.prefs().getString("JANRAIN_LOGIN_ID", null);
        assertFalse(calls.prefs().getBoolean("JANRAIN_IS_EXISTING_USER", true));
        alerts((byte) 5);
        assertEquals(Arrays.asList("laptop"), alertRows("SHOPPING_ALERT_LIST_KEYWORD"));

        // A second sync with the same identifier sets the flag to true and keeps the same login
        // id.
        janrain((byte) 1);
        assertTrue(calls.prefs().getBoolean("JANRAIN_IS_EXISTING_USER", false));
        assertEquals(login, calls.prefs().getString("JANRAIN_LOGIN_ID", null));

        // After mode 2 the next listing gets 401, and the sign-in that follows stores a different
        // login id.
        assertEquals("Success", janrain((byte) 2).getString("response_status"));
        assertEquals("401", alerts((byte) 5).getString("error_code"));
        // signing in again makes a new account
        janrain((byte) 1);
        assertNotEquals(login, calls.prefs().getString("JANRAIN_LOGIN_ID", null));
    }

    private Bundle history(byte mode, Object... more) throws Exception {
        Object[] keysAndValues = Arrays.copyOf(new Object[] {"historyworkermode", mode}, 2 + more.length);
        System.arraycopy(more, 0, keysAndValues, 2, more.length);
        return calls.call(m -> m.requestHistory(bundle(keysAndValues)));
    }

    @Test
    public void historyIsPostedPagedAndDeleted() throws Exception {
        // Mode 4 posts four entries of different historyType. The next post, whose only entry has
        // just a title, is refused.
        assertEquals("Success", history((byte) 4, "historyworkerjsondata", "{\"History\":["
                + "{\"historyType\":\"NewsHistory\",\"newsId\":\"5002\"},"
                + "{\"historyType\":\"ProductHistory\",\"upc\":\"072314001059\"},"
                + "{\"historyType\":\"QRCodeHistory\",\"scanCode\":\"https://www.dealhub.example/deals/5003\"},"
                + "{\"historyType\":\"WishHistory\",\"alertType\":\"Keyword\",\"title\":\"tablet\"}]}")
                .getString("response_status"));
        assertEquals("Failure", history((byte) 4, "historyworkerjsondata", "{\"History\":[{\"title\":\"x\"}]}")
                .getString("response_status"));

        // Page 1 with next false returns next true and nextPage 2, and stores three rows.
        Bundle first = history((byte) 1, "nextPage", "1", "next", false);
        assertTrue(first.getBoolean("next"));
        assertEquals("2", first.getString("nextPage"));
        // newest first; what an entry left out the server filled from the product it names
        assertEquals(Arrays.asList("WishHistory tablet", "QRCodeHistory", "ProductHistory Nimbus 14 inch Laptop, 8GB RAM"),
                calls.column(HistoryContract.CONTENT_URI, "HISTORY_TYPE || IFNULL(' ' || TITLE, '')", null, "_id"));

        // Page 2 adds the remaining entry and reports no further page.
        Bundle second = history((byte) 1, "nextPage", "2", "next", true);
        assertFalse(second.getBoolean("next"));
        // a first page the server refuses leaves the local rows
        assertEquals("401", calls.unregistered(m -> m.requestHistory(bundle("historyworkermode", (byte) 1,
                "nextPage", "1", "next", false))).getString("error_code"));
        // The refused first page in between left all four rows in place.
        List<String> ids = calls.column(HistoryContract.CONTENT_URI, "HISTORY_ID", null, "_id");
        assertEquals(4, ids.size());

        // Mode 2 takes a comma-separated id list. Removing the first and fourth ids leaves indexes
        // 1 and 2, which is subList(1, 3) with its exclusive end.
        history((byte) 2, "history_id", ids.get(0) + "," + ids.get(3));
        assertEquals(ids.subList(1, 3), calls.column(HistoryContract.CONTENT_URI, "HISTORY_ID", null, "_id"));
        // Mode 3 takes no ids and empties the local history.
        history((byte) 3);
        assertEquals(0, calls.column(HistoryContract.CONTENT_URI, "HISTORY_ID", null, null).size());
    }
}
