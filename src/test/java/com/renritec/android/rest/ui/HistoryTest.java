/*
 * Robolectric tests drive the history screen through its list fragment. Each test seeds rows,
 * either locally through HistoryHelper.addHistory or on the server through a HistoryWorker post,
 * and sets login and flag preferences before building the activity. The test then idles the main
 * looper until the fragment's cursor holds the expected count and the ListView has laid out a
 * child for each row, and only then reads, taps, swipes or deletes. Signed-in tests also count the
 * services each step starts. The activity field is set by the start helpers, and delete() and the
 * row assertions act on it.
 */
package com.renritec.android.rest.ui;

import static com.renritec.android.rest.ui.MoreSupport.dialogMessage;
import static com.renritec.android.rest.ui.MoreSupport.swipe;
import static com.renritec.android.rest.ui.MoreSupport.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.renritec.android.R;
import com.renritec.android.rest.data.requestmanager.RequestListener;
import com.renritec.android.rest.data.requestmanager.RequestManager;
import com.renritec.android.rest.log.AppPreferences;
import com.renritec.android.rest.ui.phone.DealsDetailActivity;
import com.renritec.android.rest.ui.phone.HistoryActivity;
import com.renritec.android.rest.ui.phone.ProductDetailActivity;
import com.renritec.android.rest.ui.phone.ShoppingAlertListActivity;
import com.renritec.android.rest.util.DialogUtils;
import com.renritec.android.rest.util.HistoryHelper;
import com.renritec.android.rest.worker.HistoryWorker;
import com.renritec.android.stubs.server.StandInServer;
import com.renritec.android.test.AppServices;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The history screen (More tab > History): rows from scans, opening them, selecting and deleting. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    private Context context;
    /**
     * Set by startScreen, startSignedIn or directly by a test. delete() and the started-activity
     * checks always act on the activity built last.
     */
    private HistoryActivity activity;

    @BeforeClass
    public static void startServer() throws Exception {
        // Runs once for the class, because signed-in tests and the HistoryWorker post need the
        // server before any activity is built.
        StandInServer.ensureRunning();
    }

    @Before
    public void setUp() {
        // The application context Robolectric builds the activities in, so the preferences and
        // history rows written here are the ones the screen reads.
        context = RuntimeEnvironment.getApplication();
        // The alert categories were downloaded before (More tab), so the screen lists at once.
        AppPreferences.getPreferences(context).edit()
                .putBoolean("TIME_STAMP_CATEGORY_DOWNLOADED", true).commit();
    }

    /** Rows as the product screen (barcode lookup) and the scan screen (QR code) add them. */
    private void addScans() {
        // The product row carries a title and a price, which the list shows in title and text1.
        // The QR row has neither and is shown by its scan code.
        Bundle product = new Bundle();
        product.putString("HISTORY_TITLE", "Garden Hose 50 ft");
        product.putString("CREATION_DATE", "2024-05-01 09:30:00");
        product.putString("PRICE", "24.99");
        product.putString("SCAN_CODE", "036000291452");
        product.putString("HISTORY_TYPE", "ProductHistory");
        HistoryHelper.addHistory(context, product);
        // The QR row is dated a day after the product row, so it sorts to position 0.
        Bundle qr = new Bundle();
        qr.putString("SCAN_CODE", "menu.example/lunch.pdf");
        qr.putString("CREATION_DATE", "2024-05-02 12:00:00");
        qr.putString("HISTORY_TYPE", "QRCodeHistory");
        HistoryHelper.addHistory(context, qr);
    }

    private ListView startScreen(int rows) throws Exception {
        // setup() runs the activity through create, start and resume, so the fragment's loader is
        // already running when the wait begins.
        activity = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        return startScreenRows((ListView) activity.findViewById(android.R.id.list), rows);
    }

    /** Waits for the history loader to hand the list this many rows, laid out. */
    private ListView startScreenRows(final ListView list, final int rows) throws Exception {
        // The adapter is cast to CursorAdapter so the loader's cursor count can be compared with
        // the expected rows.
        final ListFragment fragment = (ListFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_history);
        // Polls for up to 10000 ms. A matching cursor count alone is not enough: title() and
        // text() read laid-out children by position, so the list must have finished layout and
        // hold a child for every row plus every footer.
        AppServices.idleMainLooperUntil(() -> {
            Cursor cursor = ((CursorAdapter) fragment.getListAdapter()).getCursor();
            return cursor != null && cursor.getCount() == rows && !list.isLayoutRequested()
                    && list.getChildCount() >= rows + list.getFooterViewsCount();
        }, 10000);
        return list;
    }

    private static String title(ListView list, int position) {
        return text(list, position, android.R.id.title);
    }

    private static String text(ListView list, int position, int id) {
        // Throws if the position has no laid-out child. The wait in startScreenRows makes sure
        // every expected row has one.
        return ((TextView) list.getChildAt(position).findViewById(id)).getText().toString();
    }

    private void delete() {
        // Idling the main looper lets the dialog or list change posted by the menu action appear
        // before the caller asserts.
        shadowOf(activity).clickMenuItem(R.id.menu_delete_item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void confirm() {
        // Presses the positive button of the last alert dialog shown. If no dialog was shown, this
        // fails with a null dereference.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void scansAreListedNewestFirst() throws Exception {
        addScans();
        ListView list = startScreen(2);

        assertEquals("menu.example/lunch.pdf", title(list, 0)); // the QR code, a day later, has no title: its code
        // The QR row's creation date is shown as weekday, month and day.
        assertEquals("Thursday, May 2", text(list, 0, android.R.id.text2));
        assertEquals("Garden Hose 50 ft", title(list, 1));
        assertEquals("24.99", text(list, 1, android.R.id.text1));
        // With rows present, the empty-list label is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.textView_empty_shopping_list).getVisibility());
    }

    @Test
    public void tappingRowsOpensTheProductAndTheQrPage() throws Exception {
        addScans();
        ListView list = startScreen(2);

        // Row 1 is the older product row. It opens the product detail with its scan code marked as
        // a barcode lookup.
        tapRow(list, 1);
        Intent product = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProductDetailActivity.class.getName(), product.getComponent().getClassName());
        assertEquals("036000291452", product.getStringExtra("productdetailtext"));
        assertEquals("productdetailbarcode", product.getStringExtra("productdetailtype"));

        tapRow(list, 0);
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://docs.google.com/gview?embedded=true&url=http%3A%2F%2Fmenu.example%2Flunch.pdf",
                page.getDataString());
    }

    @Test
    public void swipeSelectsRowsAndDeleteRemovesTheSelected() throws Exception {
        addScans();
        ListView list = startScreen(2);

        // swipe puts the list into selection mode, and the row checkboxes become visible.
        swipe(list);
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(android.R.id.checkbox).getVisibility());
        // Checks the product row, so the delete leaves only the QR row.
        list.getChildAt(1).findViewById(android.R.id.checkbox).performClick();
        delete();

        // Waits on the same ListView again, this time for the loader to report one row.
        list = startScreenRows(list, 1);
        assertEquals("menu.example/lunch.pdf", title(list, 0));
    }

    @Test
    public void swipeWithNothingSelectedAsksToSelect() throws Exception {
        addScans();
        ListView list = startScreen(2);

        // Selection mode with no row checked: delete asks the user to select a row instead of
        // removing anything, and both rows stay.
        swipe(list);
        delete();

        assertEquals(context.getString(R.string.please_select_item_to_delete), dialogMessage());
        assertEquals(2, list.getAdapter().getCount());
    }

    @Test
    public void deleteAllAsksFirstThenEmptiesTheList() throws Exception {
        addScans();
        ListView list = startScreen(2);

        // Outside selection mode, the delete menu deletes everything and asks for confirmation
        // first.
        delete();
        assertEquals(context.getString(R.string.dialog_msg_shopping_alert_list_delete_confirmation), dialogMessage());
        confirm();
        // Waits for the loader to reach zero rows, after which the empty-list label shows.
        startScreenRows(list, 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.textView_empty_shopping_list).getVisibility());

        // Delete on an already empty list shows a different message instead of the confirmation.
        delete();
        assertEquals(context.getString(R.string.dialog_msg_history_list_empty), dialogMessage());
    }

    @Test
    public void withoutNetworkTheFirstVisitSaysSo() throws Exception {
        // Undoes the flag set in setUp. With no active network either, the first visit shows the
        // network message instead of a list.
        AppPreferences.getPreferences(context).edit()
                .putBoolean("TIME_STAMP_CATEGORY_DOWNLOADED", false).commit();
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        activity = Robolectric.buildActivity(HistoryActivity.class).setup().get();

        assertEquals(context.getString(R.string.network_not_available_msg), dialogMessage());
    }

    /**
     * Signs in as a user whose history the server holds (posted by HistoryWorker mode 4, newest first:
     * deal 5003, a wish, a TV, deal 5001; three a page).
     */
    private void signInWithServerHistory() throws Exception {
        signIn();
        Bundle post = new Bundle();
        // The JSON lists the entries oldest first, the reverse of the order the screen shows.
        // processHistory is called directly and must report Success in response_status.
        post.putByte("historyworkermode", (byte) 4);
        post.putString("historyworkerjsondata", "{\"History\":[{\"historyType\":\"NewsHistory\",\"newsId\":\"5001\"},"
                + "{\"historyType\":\"ProductHistory\",\"upc\":\"072314001028\",\"scanCode\":\"072314001028\"},"
                + "{\"historyType\":\"WishHistory\",\"alertType\":\"Keyword\",\"title\":\"tablet\"},"
                + "{\"historyType\":\"NewsHistory\",\"newsId\":\"5003\"}]}");
        assertEquals("Success", HistoryWorker.processHistory(context, post).getString("response_status"));
    }

    private void signIn() {
        // nanoTime gives every test its own login, so server history from other tests or runs
        // never appears. The same value doubles as the secret id.
        String login = "u-history-" + System.nanoTime();
        AppPreferences.getPreferences(context).edit().putString("JANRAIN_LOGIN_ID", login)
                .putString("USER_SECRET_ID", login).commit();
    }

    /** Signed in, the first visit sends the local rows to the server, then lists its page 1. */
    private ListView startSignedIn(int rows) throws Exception {
        activity = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        final ListView list = (ListView) activity.findViewById(android.R.id.list);
        // Waits until the activity sets SEND_ALL_HISTORY_ONCE, then expects runStartedServices to
        // report 1 for the one-time send. Only after that is page 1 awaited.
        AppServices.settle(() -> AppPreferences.getPreferences(context).getBoolean("SEND_ALL_HISTORY_ONCE", false), 10000);
        assertEquals(1, AppServices.runStartedServices());
        return startScreenRows(list, rows);
    }

    private ListView seeMore(ListView list, int rows) throws Exception {
        // One footer means the server has more pages. Clicking the header title view must start
        // one service for the next page.
        assertEquals(1, list.getFooterViewsCount());
        activity.findViewById(R.id.TextView_list_header_title).performClick();
        assertEquals(1, AppServices.runStartedServices());
        return startScreenRows(list, rows);
    }

    @Test
    public void signedInTheScansGoToTheServerOnceAndDeleteThere() throws Exception {
        addScans();
        signIn();
        ListView list = startSignedIn(2);

        swipe(list);
        list.getChildAt(1).findViewById(android.R.id.checkbox).performClick();
        delete();
        // A signed-in delete goes through one service call instead of deleting locally.
        assertEquals(1, AppServices.runStartedServices());
        list = startScreenRows(list, 1); // by the server's id: a local id is refused and the row stays
        assertEquals("menu.example/lunch.pdf", title(list, 0));

        addScans(); // scanned after the one-time send: rows without a server id can't be selected
        // One row survived the delete and addScans added two more, so the new activity lists
        // three.
        list = startScreen(3);
        swipe(list);
        // Row 0 is one of the rows just added and has no server id, so checking it still leaves
        // nothing selected.
        list.getChildAt(0).findViewById(android.R.id.checkbox).performClick();
        delete();
        assertEquals(context.getString(R.string.please_select_item_to_delete), dialogMessage());
    }

    @Test
    public void signedInSeeMoreAddsTheServersPages() throws Exception {
        signInWithServerHistory();
        ListView list = startSignedIn(3);

        // The server's first page holds the three newest entries: deal 5003, the TV scanned by
        // upc, and the tablet wish.
        assertEquals("Gadget Depot: Nimbus 14 inch laptop $579 in store", title(list, 0));
        assertEquals("Vistara 55 inch 4K LED TV", title(list, 1));
        assertEquals("tablet", title(list, 2));
        // Page 2 adds the fourth entry, deal 5001. With no pages left, the footer is removed.
        list = seeMore(list, 4);
        assertEquals(0, list.getFooterViewsCount());
    }

    @Test
    public void signedInRowsOpenTheDealAndTheAlertList() throws Exception {
        signInWithServerHistory();
        ListView list = startSignedIn(3);

        // Row 0 is deal 5003. Its extras carry the deal id and the short title from the server.
        tapRow(list, 0);
        Intent deal = shadowOf(activity).getNextStartedActivity();
        assertEquals(DealsDetailActivity.class.getName(), deal.getComponent().getClassName());
        assertEquals("5003", deal.getStringExtra("deal_news_id"));
        assertEquals("Nimbus laptop $579", deal.getStringExtra("deal_short_title"));
        // Row 2 is the tablet wish alert, which opens the alert list instead of a detail screen.
        tapRow(list, 2);
        assertEquals(ShoppingAlertListActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void signedInDeleteAllDeletesOnTheServer() throws Exception {
        signInWithServerHistory();
        ListView list = startSignedIn(3);

        // Not in selection mode, so this is delete all. Once confirmed, it runs as one service
        // call and leaves zero rows and no footer.
        delete();
        confirm();
        assertEquals(1, AppServices.runStartedServices());
        startScreenRows(list, 0);
        assertEquals(0, list.getFooterViewsCount());

        // The new activity starts with a footer, as seeMore asserts. Its page request brings no
        // rows, and the footer is then removed.
        final ListView again = seeMore(startScreen(0), 0); // a new visit asks the server again
        AppServices.idleMainLooperUntil(() -> again.getFooterViewsCount() == 0, 10000);
        startScreenRows(again, 0);
    }

    @Test
    public void serverRefusingADeleteIsShownUnderTheErrorTitle() throws Exception {
        signInWithServerHistory();
        ListView list = startSignedIn(3);
        // the entries went from another device: the server has none of them now
        AppPreferences.getPreferences(context).edit()
                .putString("JANRAIN_LOGIN_ID", "u-history-gone-" + System.nanoTime()).commit();

        swipe(list);
        list.getChildAt(0).findViewById(android.R.id.checkbox).performClick();
        delete();
        // One service for the delete. The wait ends when the latest dialog is no longer the
        // progress dialog, and the error dialog's title is checked then.
        assertEquals(1, AppServices.runStartedServices());
        AppServices.idleMainLooperUntil(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog), 10000);
        assertEquals(context.getString(R.string.dialog_error_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void leavingWhileARequestRunsDropsItsAnswer() throws Exception {
        addScans();
        signIn();
        // The activity is torn down right after setup, while the one-time send it started is still
        // queued.
        Robolectric.buildActivity(HistoryActivity.class).setup().pause().stop().destroy();
        final boolean[] answered = {false};
        // Registered after the activity is gone, so it still sees the request's answer when no
        // screen listens.
        RequestListener probe = (id, code, extras) -> answered[0] = true;
        RequestManager.getInstance(context).addListener(probe);

        assertEquals(1, AppServices.runStartedServices());
        AppServices.idleMainLooperUntil(() -> answered[0], 10000);
        shadowOf(Looper.getMainLooper()).idle();
        // Once the answer is delivered and the looper drained, no progress dialog from the
        // destroyed activity is left.
        assertFalse(DialogUtils.isProgressShowing());
        // Unregistered so the probe stays off the RequestManager instance for later tests.
        RequestManager.getInstance(context).removeListener(probe);
    }

    @Test
    public void serverFailureOnSeeMoreShowsTheConnectionError() throws Exception {
        signInWithServerHistory();
        String secret = AppPreferences.getPreferences(context).getString("USER_SECRET_ID", null);
        // Marks the one-time send as done, so unlike startSignedIn no send is awaited before the
        // page request.
        AppPreferences.getPreferences(context).edit().putBoolean("SEND_ALL_HISTORY_ONCE", true).commit();
        // Makes the server fail this user's /history requests. The finally block clears the fault,
        // whatever the asserts do.
        StandInServer.fault(secret, "/history", "unavailable");
        try {
            ListView list = startScreen(0);
            activity.findViewById(R.id.TextView_list_header_title).performClick();
            // The page request runs through the started services. The dialog check waits until the
            // progress dialog is replaced.
            AppServices.runStartedServices();
            AppServices.idleMainLooperUntil(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog), 10000);
            assertEquals(context.getString(R.string.toast_server_connection_error), dialogMessage());
            assertEquals(context.getString(R.string.unable_to_connect_label),
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
            // Adapter count minus footers is zero: the failed page added no rows.
            assertEquals(0, list.getAdapter().getCount() - list.getFooterViewsCount());
        } finally {
            StandInServer.fault(secret, "", "");
        }
    }
}
