/*
 * Robolectric tests of shopping alerts through CreateAlertActivity, ShoppingAlertCategoryActivity
 * and ShoppingAlertListActivity, checked against StandInServer. Each test signs in with its own
 * e-mail address. createOnServer seeds keyword alerts with a mode-1 request through
 * RequestManager. serverAlerts sends a mode-5 request, then reads the ShoppingAlertListDao table
 * back, so results are checked on the server's side and not only on screen. Screens are built with
 * Robolectric and waited on with MoreSupport.settle. Each dialog is confirmed with answerDialog,
 * which names the message the test expects. MoreSupport.freshProcess runs before every test.
 */
package com.renritec.android.rest.ui;

import static com.renritec.android.rest.ui.MoreSupport.answerDialog;
import static com.renritec.android.rest.ui.MoreSupport.app;
import static com.renritec.android.rest.ui.MoreSupport.clickMenu;
import static com.renritec.android.rest.ui.MoreSupport.openTab;
import static com.renritec.android.rest.ui.MoreSupport.prefs;
import static com.renritec.android.rest.ui.MoreSupport.settle;
import static com.renritec.android.rest.ui.MoreSupport.signIn;
import static com.renritec.android.rest.ui.MoreSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.renritec.android.R;
import com.renritec.android.rest.data.provider.ShoppingAlertListDao;
import com.renritec.android.rest.data.requestmanager.RequestListener;
import com.renritec.android.rest.data.requestmanager.RequestManager;
import com.renritec.android.rest.ui.phone.CreateAlertActivity;
import com.renritec.android.rest.ui.phone.ShoppingAlertCategoryActivity;
import com.renritec.android.rest.ui.phone.ShoppingAlertListActivity;
import com.renritec.android.rest.util.AlertJsonBuilder;
import com.renritec.android.stubs.server.StandInServer;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Shopping alerts: create (keyword, category, product), list, edit, delete, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ShoppingAlertTest {

    /**
     * Every dialog in these tests is answered with its positive button.
     */
    private static final int OK = DialogInterface.BUTTON_POSITIVE;

    @BeforeClass
    public static void startServer() throws Exception {
        // Runs once before the class's tests, because every alert request goes to StandInServer.
        StandInServer.ensureRunning();
    }

    @Before
    public void freshProcess() throws Exception {
        MoreSupport.freshProcess();
    }

    /** Signs in as a user who has seen the deal preferences, so the alert rows open at once. */
    private static void signInHavingSeenPreferences(String email) throws Exception {
        signIn(email);
        // commit() writes synchronously, so the flag is in place before any screen reads it.
        prefs().edit().putBoolean("PRODUCT_PREFERENCE_SHOWN", true).commit();
    }

    private static Activity createScreen(Intent intent) throws Exception {
        // After setup, this waits until the TIME_STAMP_CATEGORY_DOWNLOADED preference is true
        // before returning the screen to the test.
        Activity screen = Robolectric.buildActivity(CreateAlertActivity.class, intent).setup().get();
        // The screen first downloads the alert categories.
        settle(() -> prefs().getBoolean("TIME_STAMP_CATEGORY_DOWNLOADED", false));
        return screen;
    }

    /** A new alert from the alert list's Create button. */
    private static Intent newAlert() {
        // Both the keyword and the target price start empty, and the launch mode is MODE_CREATE.
        return new Intent(app(), CreateAlertActivity.class)
                .putExtra("com.renritec.android.rest.ui.alerttype", "Keyword")
                .putExtra("com.renritec.android.rest.ui.keyword", "")
                .putExtra("com.renritec.android.rest.ui.targetprice", "")
                .putExtra("com.renritec.android.rest.ui.launchmode", CreateAlertFragment.MODE_CREATE);
    }

    private static void type(Activity screen, int id, String value) {
        ((EditText) screen.findViewById(id)).setText(value);
    }

    private static void submit(Activity screen) {
        // The submit button runs the screen's checks, and each outcome shows a dialog that the
        // test then answers.
        screen.findViewById(R.id.button_create_shopping_alert).performClick();
    }

    /** Keyword alerts made on the server the way the create screen sends them (AlertWorker mode 1). */
    private static void createOnServer(String... keywords) throws Exception {
        // Builds one bundle per keyword. The price is 10 × (i + 1) plus ".0", so three keywords
        // get "10.0", "20.0" and "30.0". Push is on, while e-mail and local deals are off.
        Bundle[] alerts = new Bundle[keywords.length];
        for (int i = 0; i < keywords.length; i++) {
            alerts[i] = new Bundle();
            alerts[i].putString("keyword", keywords[i]);
            alerts[i].putString("price", String.valueOf(10 * (i + 1)) + ".0");
            alerts[i].putString("emailOn", "0");
            alerts[i].putString("pushOn", "1");
            alerts[i].putString("localDealsOn", "0");
            alerts[i].putString("alertType", "Keyword");
            alerts[i].putString("manuPartNumber", "");
            alerts[i].putString("upc", "");
            alerts[i].putString("imageURL", "https://api.shop.example/NO_IMAGE_200x200.png");
        }
        Bundle request = new Bundle();
        // Mode byte 1 plus the JSON built from the bundles forms the create request.
        request.putByte("alertworkermode", (byte) 1);
        request.putString("alertworkerjsondata", AlertJsonBuilder.toJson(alerts));
        awaitRequest(request, true);
    }

    /** Sends an alert request (create, or the list download) and waits for its answer. */
    private static void awaitRequest(Bundle request, boolean create) throws Exception {
        // Integer.MIN_VALUE means no answer yet. The array lets the anonymous listener store the
        // result code, and the assertion below requires that code to be 0.
        final int[] code = {Integer.MIN_VALUE};
        RequestListener listener = new RequestListener() {
            @Override
            public void onResult(int requestId, int resultCode, Bundle data) {
                code[0] = resultCode;
            }
        };
        RequestManager requests = RequestManager.getInstance(app());
        requests.addListener(listener);
        if (create) {
            requests.requestShoppingAlerts(request);
        } else {
            requests.requestShoppingAlerts(request);
        }
        // Waits until the listener has received an answer.
        settle(() -> code[0] != Integer.MIN_VALUE);
        assertEquals(0, code[0]);
    }

    /** The user's alerts as the server lists them, through the list download into the alert table. */
    private static List<ContentValues> serverAlerts() throws Exception {
        Bundle request = new Bundle();
        // Mode byte 5 asks for the user's alert list, which fills the ShoppingAlertListDao table
        // read below, ordered by alert id.
        request.putByte("alertworkermode", (byte) 5);
        awaitRequest(request, false);
        Cursor rows = app().getContentResolver().query(ShoppingAlertListDao.CONTENT_URI, null, null, null,
                ShoppingAlertListDao.SHOPPING_ALERT_LIST_ALERT_ID);
        List<ContentValues> alerts = new ArrayList<ContentValues>();
        while (rows.moveToNext()) {
            ContentValues alert = new ContentValues();
            // Copies every column of the current row into its own ContentValues, so the values
            // stay readable after the cursor is closed.
            DatabaseUtils.cursorRowToContentValues(rows, alert);
            alerts.add(alert);
        }
        rows.close();
        return alerts;
    }

    private static String value(ContentValues alert, String column) {
        return alert.getAsString(column);
    }

    @Test
    public void keywordAlertFromTheMoreTabIsCreatedOnTheServer() throws Exception {
        signInHavingSeenPreferences("ida@example.com");
        Activity tab = openTab().get();
        // The More tab's create link starts CreateAlertActivity, and that intent is what the test
        // builds the screen from.
        tab.findViewById(R.id.textView_create_new_alert).performClick();
        Activity create = createScreen(shadowOf(tab).getNextStartedActivity());
        type(create, R.id.editText_keyword, "espresso");
        // The typed target "120" is stored on the server as "120.0".
        type(create, R.id.editText_target_price, "120");
        submit(create);
        // The screen finishes only after the success dialog is confirmed.
        answerDialog(R.string.successfully_added_shopping_list_alert, OK);
        assertTrue(create.isFinishing());

        List<ContentValues> alerts = serverAlerts();
        assertEquals(1, alerts.size());
        ContentValues alert = alerts.get(0);
        assertEquals("espresso", value(alert, ShoppingAlertListDao.SHOPPING_ALERT_LIST_KEYWORD));
        assertEquals("Keyword", value(alert, ShoppingAlertListDao.SHOPPING_ALERT_LIST_ALERT_TYPE));
        assertEquals("120.0", value(alert, ShoppingAlertListDao.SHOPPING_ALERT_LIST_PRICE));
        // The toggles' defaults: push on, e-mail off.
        assertEquals("1", value(alert, ShoppingAlertListDao.SHOPPING_ALERT_LIST_PUSH_ON_STATUS));
        assertEquals("0", value(alert, ShoppingAlertListDao.SHOPPING_ALERT_LIST_EMAIL_ON_STATUS));
    }

    @Test
    public void keywordWithABackslashReachesTheServerAsTyped() throws Exception {
        signInHavingSeenPreferences("oz@example.com");
        // The Java literal is c:\tv with a single backslash, and it must come back from the server
        // exactly the same.
        createOnServer("c:\\tv");
        assertEquals("c:\\tv", value(serverAlerts().get(0), ShoppingAlertListDao.SHOPPING_ALERT_LIST_KEYWORD));
    }

    @Test
    public void categoryPickedFromTheServersCategoriesMakesACategoryAlert() throws Exception {
        signInHavingSeenPreferences("jo@example.com");
        Activity create = createScreen(newAlert());
        // Tapping the category field starts the picker, which is then built separately from the
        // captured intent.
        create.findViewById(R.id.textView_category_selection).performClick();
        Intent pick = shadowOf(create).getNextStartedActivity();
        assertEquals(ShoppingAlertCategoryActivity.class.getName(), pick.getComponent().getClassName());

        Activity picker = Robolectric.buildActivity(ShoppingAlertCategoryActivity.class, pick).setup().get();
        final ListView categories = (ListView) picker.findViewById(android.R.id.list);
        // The test waits for both 5 adapter rows and 5 laid-out children, so getChildAt returns
        // real rows.
        settle(() -> categories.getAdapter().getCount() == 5 && categories.getChildCount() == 5);
        assertEquals("Phones", ((TextView) categories.getChildAt(0).findViewById(android.R.id.text1)).getText());
        // Picking the second row, "TVs", finishes the picker with result code 24. The test hands
        // that result to the create screen with receiveResult, because the two activities here are
        // not linked.
        categories.performItemClick(categories.getChildAt(1), 1, 1);
        assertTrue(picker.isFinishing());
        assertEquals(24, shadowOf(picker).getResultCode());
        shadowOf(create).receiveResult(pick, 24, shadowOf(picker).getResultIntent());
        assertEquals("TVs", ((TextView) create.findViewById(R.id.textView_category_selection)).getText().toString());

        submit(create);
        answerDialog(R.string.successfully_added_shopping_list_alert, OK);
        // After a successful create the screen's result code is 28; after an update, later on, it
        // is 26.
        assertEquals(28, shadowOf(create).getResultCode());
        ContentValues alert = serverAlerts().get(0);
        assertEquals("Category", value(alert, ShoppingAlertListDao.SHOPPING_ALERT_LIST_ALERT_TYPE));
        // The second category picked is stored on the server as category "2".
        assertEquals("2", value(alert, ShoppingAlertListDao.SHOPPING_ALERT_LIST_CATEGORY));
    }

    @Test
    public void productAlertFromProductDetailStartsFivePercentBelowThePrice() throws Exception {
        signInHavingSeenPreferences("kim@example.com");
        Activity create = createScreen(new Intent(app(), CreateAlertActivity.class)
                .putExtra("com.renritec.android.rest.ui.alerttype", "Product")
                .putExtra("com.renritec.android.rest.ui.keyword", "Garden Hose 50 ft")
                .putExtra("com.renritec.android.rest.ui.targetprice", "$24.99")
                .putExtra("com.renritec.android.rest.ui.upc", "036000291452"));
        // The price string "$24.99" becomes 24.99 × 0.95 = 23.7405, shown as "23.74".
        assertEquals("23.74", ((EditText) create.findViewById(R.id.editText_target_price)).getText().toString());
        // The category field is hidden for a product alert.
        assertEquals(View.GONE, create.findViewById(R.id.textView_category_selection).getVisibility());

        // The product check: a product alert needs a target price.
        type(create, R.id.editText_target_price, "");
        submit(create);
        answerDialog(R.string.enter_target_price, OK);

        type(create, R.id.editText_target_price, "20");
        submit(create);
        answerDialog(R.string.successfully_added_shopping_list_alert, OK);
        ContentValues alert = serverAlerts().get(0);
        // The product alert reaches the server with type "Keyword" and the UPC from the intent.
        assertEquals("Keyword", value(alert, ShoppingAlertListDao.SHOPPING_ALERT_LIST_ALERT_TYPE));
        assertEquals("036000291452", value(alert, ShoppingAlertListDao.SHOPPING_ALERT_LIST_UPC));
        assertEquals("20.0", value(alert, ShoppingAlertListDao.SHOPPING_ALERT_LIST_PRICE));
    }

    @Test
    public void createChecksKeywordCategoryPriceAndAlertMethodBeforeSending() throws Exception {
        signInHavingSeenPreferences("lu@example.com");
        Activity create = createScreen(newAlert());
        // An empty form is refused before anything is sent.
        submit(create);
        answerDialog(R.string.enter_keywords_or_select_category, OK);

        type(create, R.id.editText_keyword, "camera");
        // A lone "." is refused as a price.
        type(create, R.id.editText_target_price, ".");
        submit(create);
        answerDialog(R.string.invalid_taget_price, OK);

        type(create, R.id.editText_target_price, "");
        // The price is emptied first so the "." error does not come back, and an all-digit keyword
        // is refused next.
        type(create, R.id.editText_keyword, "12345");
        submit(create);
        answerDialog(R.string.dialog_keyword_invalid, OK);

        type(create, R.id.editText_keyword, "camera");
        // The toggles default to push on and e-mail off, so one tap on push leaves no alert
        // method, and the create is refused.
        create.findViewById(R.id.toggle_button_push_notification).performClick();
        submit(create);
        answerDialog(R.string.no_alert_method_set, OK);
        // After all four refusals, the server still holds no alerts.
        assertEquals(0, serverAlerts().size());
    }

    @Test
    public void createWithoutNetworkShowsTheNetworkDialog() throws Exception {
        signInHavingSeenPreferences("max@example.com");
        Activity create = createScreen(newAlert());
        type(create, R.id.editText_keyword, "camera");
        // The device goes offline only after the category download, so the create screen has
        // already finished loading.
        MoreSupport.offline();
        submit(create);
        answerDialog(R.string.network_not_available_msg, OK);
        // The screen stays open after the network dialog.
        assertFalse(create.isFinishing());
    }

    /** Opens "My shopping alerts" from the More tab and waits for the server's list. */
    private static ListView openList(Activity[] listScreen, int rows) throws Exception {
        // Takes an array so the list activity can be handed back along with its ListView.
        Activity tab = openTab().get();
        tab.findViewById(R.id.textView_display_shopping_list).performClick();
        Intent open = shadowOf(tab).getNextStartedActivity();
        assertEquals(ShoppingAlertListActivity.class.getName(), open.getComponent().getClassName());
        listScreen[0] = Robolectric.buildActivity(ShoppingAlertListActivity.class, open).setup().get();
        return awaitRows(listScreen[0], rows);
    }

    private static ListView awaitRows(Activity listScreen, final int rows) throws Exception {
        final ListView list = (ListView) listScreen.findViewById(android.R.id.list);
        // Waits until the adapter count and the laid-out child count both equal rows and no
        // progress dialog is showing, so the rows read afterwards are final.
        settle(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows
                && list.getChildCount() == rows && !com.renritec.android.rest.util.DialogUtils.isProgressShowing());
        return list;
    }

    private static String row(ListView list, int position, int id) {
        // getChildAt counts only laid-out children, which awaitRows has already made equal to the
        // row count.
        return ((TextView) list.getChildAt(position).findViewById(id)).getText().toString();
    }

    @Test
    public void myAlertsAreListedAndOneIsEdited() throws Exception {
        signInHavingSeenPreferences("ned@example.com");
        createOnServer("kettle", "toaster", "blender");
        Activity[] screen = new Activity[1];
        // The alerts were created as kettle, toaster, blender, so newest first puts blender at 0
        // and toaster at 1.
        ListView list = openList(screen, 3);
        // Newest first.
        assertEquals("blender", row(list, 0, android.R.id.title));
        assertEquals("toaster", row(list, 1, android.R.id.title));

        // Tapping a row opens the create screen in MODE_UPDATE with that alert's fields filled in.
        MoreSupport.tapRow(list, 1);
        Intent edit = shadowOf(screen[0]).getNextStartedActivity();
        assertEquals(CreateAlertFragment.MODE_UPDATE, edit.getByteExtra("com.renritec.android.rest.ui.launchmode", (byte) 0));
        Activity update = createScreen(edit);
        assertEquals("toaster", ((EditText) update.findViewById(R.id.editText_keyword)).getText().toString());
        type(update, R.id.editText_target_price, "45");
        submit(update);
        answerDialog(R.string.shopping_list_sucessfully_updated, OK);
        // An update finishes with result code 26. The test hands it to the list with null data,
        // which makes the list reload.
        assertEquals(26, shadowOf(update).getResultCode());

        shadowOf(screen[0]).receiveResult(edit, 26, null);
        list = awaitRows(screen[0], 3);
        // The price row is alert_row_price with %1$s replaced by the updated "45.0".
        assertEquals(text(R.string.alert_row_price).replace("%1$s", "45.0"), row(list, 1, android.R.id.text1));
    }

    @Test
    public void alertsAreDeletedFromTheEditScreenBySelectionAndAll() throws Exception {
        signInHavingSeenPreferences("olga@example.com");
        createOnServer("kettle", "toaster", "blender");
        Activity[] screen = new Activity[1];
        ListView list = openList(screen, 3);

        // One, from its edit screen.
        MoreSupport.tapRow(list, 0);
        // Row 0 is blender. Its delete needs a confirmation and then a success dialog, after which
        // 2 rows remain with toaster first.
        Intent edit = shadowOf(screen[0]).getNextStartedActivity();
        Activity update = createScreen(edit);
        clickMenu(update, R.id.menu_delete_item);
        answerDialog(R.string.dialog_delete_confirmation, OK);
        answerDialog(R.string.shopping_list_sucessfully_deleted, OK);
        shadowOf(screen[0]).receiveResult(edit, 26, null);
        list = awaitRows(screen[0], 2);
        assertEquals("toaster", row(list, 0, android.R.id.title));

        // The selected one: a swipe shows the check boxes; nothing checked is refused.
        MoreSupport.swipe(list);
        // After the swipe, each row shows its check box.
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(android.R.id.checkbox).getVisibility());
        clickMenu(screen[0], R.id.menu_delete_item);
        answerDialog(R.string.please_select_item_to_delete, OK);
        // Checking row 0 (toaster) and deleting it leaves only kettle.
        list.getChildAt(0).findViewById(android.R.id.checkbox).performClick();
        clickMenu(screen[0], R.id.menu_delete_item);
        answerDialog(R.string.dialog_individual_delete_confirmation, OK);
        answerDialog(R.string.shopping_list_sucessfully_deleted, OK);
        list = awaitRows(screen[0], 1);
        assertEquals("kettle", row(list, 0, android.R.id.title));

        // All; then the empty list refuses another delete.
        clickMenu(screen[0], R.id.menu_delete_item);
        answerDialog(R.string.dialog_delete_confirmation, OK);
        answerDialog(R.string.shopping_list_sucessfully_deleted, OK);
        // With no rows left, the empty-list message is shown and a further delete is refused.
        awaitRows(screen[0], 0);
        assertEquals(View.VISIBLE, screen[0].findViewById(R.id.textView_empty_alert_list).getVisibility());
        clickMenu(screen[0], R.id.menu_delete_item);
        answerDialog(R.string.dialog_list_empty, OK);
        // The server's own list confirms that every alert is gone.
        assertEquals(0, serverAlerts().size());
    }

    @Test
    public void alertListWithoutNetworkShowsTheNetworkDialog() throws Exception {
        signInHavingSeenPreferences("pat@example.com");
        MoreSupport.offline();
        // The device is offline before the list opens, so the network dialog appears and the
        // adapter stays empty.
        Activity list = Robolectric.buildActivity(ShoppingAlertListActivity.class).setup().get();
        answerDialog(R.string.network_not_available_msg, OK);
        assertEquals(0, ((ListView) list.findViewById(android.R.id.list)).getAdapter().getCount());
    }

    @Test
    public void alertListRefusedByTheServerShowsItsMessageUnderTheErrorTitle() throws Exception {
        signInHavingSeenPreferences("ray@example.com");
        // The account was deleted on another phone: the server refuses its login id.
        HttpURLConnection delete = (HttpURLConnection) new URL("https://api.dealfinder.example/account/delete")
                .openConnection();
        // The DELETE request goes straight to the server, outside the app, carrying the login id
        // saved at sign-in. Its 200 response confirms the account is gone before the list opens.
        delete.setRequestMethod("DELETE");
        delete.setRequestProperty("loginId", prefs().getString("JANRAIN_LOGIN_ID", null));
        assertEquals(200, delete.getResponseCode());
        // The list screen's request is then refused, and its dialog shows the server's message
        // word for word.
        Robolectric.buildActivity(ShoppingAlertListActivity.class).setup();
        settle(() -> "This account was deleted. Please sign in again.".equals(MoreSupport.dialogMessage()));
        assertEquals(text(R.string.dialog_error_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }
}
