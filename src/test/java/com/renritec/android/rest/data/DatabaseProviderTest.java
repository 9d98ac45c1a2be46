/*
 * Runs the app's DatabaseProvider under Robolectric, with every write and read going through the
 * application's ContentResolver. setUp registers a new provider under the authority that batches
 * are applied to. The tests cover four things: a round trip of one value through each table URI, a
 * bulk insert that must keep a decimal price, one mixed batch built with each DAO's
 * addInsertOperation and read back by column position, and the alert list's raw join query. Column
 * indexes in the assertions are positions in the full row, so adding or moving a column ahead of
 * them breaks these checks.
 */
package com.renritec.android.rest.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.renritec.android.rest.data.provider.DatabaseContract;
import com.renritec.android.rest.data.provider.DatabaseProvider;
import com.renritec.android.rest.data.provider.DealAlertHistoryTable;
import com.renritec.android.rest.data.provider.DealAlertTypeTable;
import com.renritec.android.rest.data.provider.DealTable;
import com.renritec.android.rest.data.provider.HistoryContract;
import com.renritec.android.rest.data.provider.LocalDealsCategoryTable;
import com.renritec.android.rest.data.provider.OffersTable;
import com.renritec.android.rest.data.provider.ProductDetailsDao;
import com.renritec.android.rest.data.provider.SearchHintDao;
import com.renritec.android.rest.data.provider.ShoppingAlertCategoryDao;
import com.renritec.android.rest.data.provider.ShoppingAlertListDao;
import com.renritec.android.rest.data.provider.StoreLocationTable;
import com.renritec.android.rest.model.Deal;
import com.renritec.android.rest.model.HistoryItem;
import com.renritec.android.rest.model.LocalDealItem;
import com.renritec.android.rest.model.LocalOffer;
import com.renritec.android.rest.model.ProductSearchItem;
import com.renritec.android.rest.model.ShoppingAlert;
import com.renritec.android.rest.model.StoreLocation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/**
 * The app's content provider with the table classes, written the way the workers write (batches
 * of the DAOs' insert operations) and read the way the screens read (column positions).
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseProviderTest {

    /**
     * The same authority string AlertCategoryWorker passes to applyBatch. setUp registers the
     * provider under it and the batch tests below apply to it.
     */
    private static final String AUTHORITY = "com.renritec.android.rest.data.provider.DatabaseProvider";

    private ContentResolver resolver;

    @Before
    public void setUp() {
        // Registers the created provider with Robolectric under AUTHORITY, so the resolver routes
        // every URI of that authority to it.
        Robolectric.buildContentProvider(DatabaseProvider.class).create(AUTHORITY);
        // Every insert and query below goes through this resolver into the provider registered
        // above.
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    @Test
    public void everyTableTakesARowThroughItsUri() {
        // Each pair is a table URI and one text column that table accepts. TBL_HISTORY_TYPE and
        // TBL_NEWS_HISTORY are reached by appending their table names to the contract's base URI.
        Object[][] tables = {
                {HistoryContract.CONTENT_URI, HistoryContract.HISTORY_ID},
                {Uri.parse(DatabaseContract.CONTENT_URI + "/TBL_HISTORY_TYPE"), "HISTORY_TYPE"},
                {Uri.parse(DatabaseContract.CONTENT_URI + "/TBL_NEWS_HISTORY"), "NEWS_ID"},
                {DealAlertHistoryTable.CONTENT_URI, DealAlertHistoryTable.KEY_WORD},
                {DealAlertTypeTable.CONTENT_URI, DealAlertTypeTable.ALERT_TYPE},
                {DealTable.CONTENT_URI, DealTable.DEAL_TITLE},
                {ProductDetailsDao.CONTENT_URI, ProductDetailsDao.TITLE},
                {OffersTable.CONTENT_URI, OffersTable.LO_STORE_NAME},
                {SearchHintDao.CONTENT_URI, SearchHintDao.SEARCH_TEXT},
                {ShoppingAlertCategoryDao.CONTENT_URI, ShoppingAlertCategoryDao.SHOPPING_ALERT_CATEGORY_NAME},
                {LocalDealsCategoryTable.CONTENT_URI, LocalDealsCategoryTable.LOCAL_DEALS_TITLE},
                {StoreLocationTable.contentUri, StoreLocationTable.CITY},
                {ShoppingAlertListDao.CONTENT_URI, ShoppingAlertListDao.SHOPPING_ALERT_LIST_KEYWORD},
        };
        for (Object[] table : tables) {
            Uri uri = (Uri) table[0];
            String column = (String) table[1];
            ContentValues values = new ContentValues();
            values.put(column, "x");
            // insert returns the new row's URI, and its last path segment is the row id bound into
            // the query below.
            Uri row = resolver.insert(uri, values);

            // By the table's URI and the row id (TBL_DEAL has no item URI).
            Cursor c = resolver.query(uri, new String[]{column}, "_id=?",
                    new String[]{row.getLastPathSegment()}, null);
            // The URI text is the assertion message, so a failure names the table that did not
            // return exactly one row.
            assertEquals(uri.toString(), 1, c.getCount());
            c.moveToFirst();
            // The projection holds only the one column, so it sits at index 0.
            assertEquals("x", c.getString(0));
            c.close();
        }
    }

    @Test
    public void bulkInsertedRowsKeepTheirDecimalPrice() {
        ContentValues row = new ContentValues();
        row.put(DealAlertHistoryTable.ALERT_HISTORY_ID, 7);
        // With the delta of 0 at the check below, the price must come back exactly as 19.99, so a
        // column or conversion that rounded or truncated it would fail.
        row.put(DealAlertHistoryTable.PRICE, 19.99);
        row.put(DealAlertHistoryTable.IS_DELETED, 0);
        row.put(DealAlertHistoryTable.NEWS_ID, 3);
        // Goes through the provider's bulkInsert path rather than single inserts or a batch.
        resolver.bulkInsert(DealAlertHistoryTable.CONTENT_URI, new ContentValues[]{row});

        Cursor c = resolver.query(DealAlertHistoryTable.CONTENT_URI, new String[]{DealAlertHistoryTable.PRICE},
                null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals(19.99, c.getDouble(0), 0);
        c.close();
    }

    @Test
    public void workerBatchesAreReadBackAtTheScreensColumns() throws Exception {
        // Every operation below is added to this one list and applied in a single applyBatch call,
        // as the workers do.
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

        ProductSearchItem product = new ProductSearchItem();
        product.itemId = "p1";
        product.title = "TV";
        product.newsId = "-1";
        product.shareUrl = "https://s/1";
        // The last argument is the product type, which the query further down selects with
        // PRODUCT_TYPE='detail'.
        ProductDetailsDao.addInsertOperation(ProductDetailsDao.CONTENT_URI, ops, product, "detail");

        LocalOffer local = new LocalOffer();
        local.storeName = "Corner Store";
        // The priorities are set so that the offer added second sorts first: "b" comes before "z"
        // in the OFFERS_PRIORITY order used by the query below.
        local.priority = "z";
        local.quality = 1;
        LocalOffer online = new LocalOffer();
        online.buyUrl = "https://b/1";
        online.priority = "b";
        online.quality = 2;
        OffersTable.addInsertOperation(OffersTable.CONTENT_URI, ops, local);
        OffersTable.addInsertOperation(OffersTable.CONTENT_URI, ops, online);

        Deal deal = new Deal();
        deal.categoryId = 3;
        deal.iconUrl = "https://i/d.png";
        DealTable.addInsertOperation(DealTable.CONTENT_URI, ops, deal);

        SearchHintDao.addInsertOperation(SearchHintDao.CONTENT_URI, ops, "tv stand", "SEARCH_HINT");

        // Counting down adds Store1 before Store0. The read-back orders by LOCAL_DEALS_INDEX and
        // still finds Store0 first, so the order comes from the stored index and not from
        // insertion order.
        for (int i = 1; i >= 0; i--) {
            LocalDealItem item = new LocalDealItem();
            item.categoryId = 5;
            item.storeName = "Store" + i;
            item.storeLogoUrl = "https://i/" + i + ".png";
            item.detailLink = "stores/" + i;
            item.latitude = "40.1";
            item.longitude = "-75.2";
            item.index = i;
            LocalDealsCategoryTable.addInsertOperation(LocalDealsCategoryTable.CONTENT_URI, ops, item);
        }

        StoreLocation store = new StoreLocation();
        store.id = "s9";
        store.city = "Springfield";
        StoreLocationTable.addInsertOperation(StoreLocationTable.contentUri, ops, store);

        HistoryItem history = new HistoryItem();
        history.historyId = "h1";
        history.title = "Camera";
        history.historyType = "ProductHistory";
        HistoryContract.addInsertOperation(HistoryContract.CONTENT_URI, ops, history);
        // The same server entry a second time (a page loaded again) is not stored twice.
        HistoryContract.addInsertOperation(HistoryContract.CONTENT_URI, ops, history);

        // Applies all operations in list order, including both inserts of the same history entry.
        resolver.applyBatch(AUTHORITY, ops);

        // A null projection returns every column in table order, and the indexes below are the
        // positions the screens read.
        Cursor c = resolver.query(ProductDetailsDao.CONTENT_URI, null, "PRODUCT_TYPE='detail'", null, null);
        assertTrue(c.moveToFirst());
        assertEquals("p1", c.getString(11));
        assertEquals("TV", c.getString(3));
        assertEquals("false", c.getString(12));
        assertEquals("-1", c.getString(14));
        assertEquals("https://s/1", c.getString(24));
        c.close();

        c = resolver.query(OffersTable.CONTENT_URI, null, null, null, "OFFERS_PRIORITY,LO_QUALITY");
        assertTrue(c.moveToFirst());
        // The online offer (priority "b") comes first: its priority is at column 32 and its buy
        // URL at 11. The store offer follows, with its name at column 31.
        assertEquals("b", c.getString(32));
        assertEquals("https://b/1", c.getString(11));
        assertTrue(c.moveToNext());
        assertEquals("z", c.getString(32));
        assertEquals("Corner Store", c.getString(31));
        c.close();

        // The argument "3" is bound as text and matches the int categoryId 3 set on the deal.
        c = resolver.query(DealTable.CONTENT_URI, null, "DEAL_CATEGORY_ID=?", new String[]{"3"}, null);
        assertTrue(c.moveToFirst());
        assertEquals("https://i/d.png", c.getString(2));
        c.close();

        // DATA_TYPE matches the last argument given to SearchHintDao.addInsertOperation, and the
        // hint text is at column 1.
        c = resolver.query(SearchHintDao.CONTENT_URI, null, "DATA_TYPE=?", new String[]{"SEARCH_HINT"}, null);
        assertTrue(c.moveToFirst());
        assertEquals("tv stand", c.getString(1));
        c.close();

        // The GROUP BY is carried inside the selection text. The two stores have different names,
        // so each keeps its own group and the count stays at 2.
        c = resolver.query(LocalDealsCategoryTable.CONTENT_URI, null,
                "LOCAL_DEALS_CATEGORY_ID=? GROUP BY LOCAL_DEALS_STORE_NAME", new String[]{"5"},
                "LOCAL_DEALS_INDEX");
        assertEquals(2, c.getCount());
        c.moveToFirst();
        assertEquals("Store0", c.getString(2));
        assertEquals("https://i/0.png", c.getString(11));
        assertEquals("stores/0", c.getString(12));
        assertEquals("40.1", c.getString(16));
        assertEquals("-75.2", c.getString(17));
        c.close();

        // The selection text is written exactly as the screens write it, trailing space included.
        // The city is read from column 2.
        c = resolver.query(StoreLocationTable.contentUri, null, "ID = ? ", new String[]{"s9"}, null);
        assertTrue(c.moveToFirst());
        assertEquals("Springfield", c.getString(2));
        c.close();

        c = resolver.query(HistoryContract.CONTENT_URI, null, null, null,
                "CREATION_DATE desc, HISTORY_TYPE asc, _id desc");
        // One row, although the batch held two inserts of h1.
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("h1", c.getString(1));
        assertEquals("Camera", c.getString(4));
        // The history type is read from column 21, the title from 4 and the server id from 1.
        assertEquals("ProductHistory", c.getString(21));
        c.close();
    }

    @Test
    public void alertListRawQueryJoinsCategoriesNewestFirst() throws Exception {
        // The category id "3" equals each alert's category below, so the left outer join fills in
        // the name "TVs".
        ContentValues category = new ContentValues();
        category.put("SHOPPING_ALERT_CATEGORY_ID", "3");
        category.put("SHOPPING_ALERT_CATEGORY_NAME", "TVs");
        resolver.insert(ShoppingAlertCategoryDao.CONTENT_URI, category);

        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        // The three alert ids are chosen so that text order and numeric order differ; the ordering
        // check after the raw query relies on this.
        String[] ids = {"9", "12", "15"};
        for (String id : ids) {
            ShoppingAlert alert = new ShoppingAlert();
            alert.alertId = id;
            alert.keyword = "tv " + id;
            alert.category = "3";
            alert.upc = "0123";
            ShoppingAlertListDao.addInsertOperation(ShoppingAlertListDao.CONTENT_URI, ops, alert);
        }
        // AlertWorker's delete of the selected alerts, ids bound as text.
        ops.add(ContentProviderOperation.newDelete(ShoppingAlertListDao.CONTENT_URI)
                .withSelection("SHOPPING_ALERT_LIST_ALERT_ID IN (?)", new String[]{"15"}).build());
        // The three inserts and the delete of "15" run in one batch, leaving alerts 9 and 12.
        resolver.applyBatch(AUTHORITY, ops);

        // The alert list's own query (ShoppingAlertListFragment).
        Cursor c = resolver.query(ShoppingAlertListDao.CONTENT_URI_RAW_QUERY, null,
                "select TBL_SHOPPING_ALERT_LIST._ID  ,TBL_SHOPPING_ALERT_LIST.SHOPPING_ALERT_LIST_ALERT_ID ,TBL_SHOPPING_ALERT_LIST.SHOPPING_ALERT_LIST_KEYWORD, TBL_SHOPPING_ALERT_LIST.SHOPPING_ALERT_LIST_CATEGORY, TBL_SHOPPING_ALERT_LIST.SHOPPING_ALERT_LIST_PRICE, TBL_SHOPPING_ALERT_LIST.SHOPPING_ALERT_LIST_EMAIL_ON_STATUS, TBL_SHOPPING_ALERT_LIST.SHOPPING_ALERT_LIST_PUSH_ON_STATUS, TBL_SHOPPING_ALERT_LIST.SHOPPING_ALERT_LIST_ALERT_TYPE, TBL_SHOPPING_ALERT_LIST.SHOPPING_ALERT_LIST_ALERT_CREATE_DATE, TBL_SHOPPING_ALERT_LIST.SHOPPING_ALERT_LIST_IMAGE_URL, TBL_SHOPPING_ALERT_LIST.SHOPPING_ALERT_LIST_LOCALDEALS_ON_STATUS, TBL_SHOPPING_ALERT_LIST.SHOPPING_ALERT_LIST_UPC, TBL_SHOPPING_ALERT_LIST.SHOPPING_ALERT_LIST_MANU_PART_NUMBER, TBL_SHOOPING_ALERT_CATEGORY.SHOPPING_ALERT_CATEGORY_ID,  TBL_SHOOPING_ALERT_CATEGORY.SHOPPING_ALERT_CATEGORY_NAME from TBL_SHOPPING_ALERT_LIST left outer join TBL_SHOOPING_ALERT_CATEGORY on TBL_SHOPPING_ALERT_LIST.SHOPPING_ALERT_LIST_CATEGORY = TBL_SHOOPING_ALERT_CATEGORY.SHOPPING_ALERT_CATEGORY_ID order by TBL_SHOPPING_ALERT_LIST.SHOPPING_ALERT_LIST_ALERT_ID desc",
                null, null);
        // 12 comes before 9 under "order by alert id desc", which shows the ids are compared as
        // numbers; compared as text, "9" would sort first.
        assertEquals(2, c.getCount());
        c.moveToFirst();
        assertEquals("12", c.getString(1));
        assertEquals("tv 12", c.getString(2));
        // These indexes follow the select list: UPC is the twelfth column (index 11) and the
        // joined category name is the fifteenth (index 14).
        assertEquals("0123", c.getString(11));
        assertEquals("TVs", c.getString(14));
        c.moveToNext();
        assertEquals("9", c.getString(1));
        c.close();

        // A raw query with its arguments bound.
        c = resolver.query(ShoppingAlertListDao.CONTENT_URI_RAW_QUERY, null,
                "select SHOPPING_ALERT_LIST_KEYWORD from TBL_SHOPPING_ALERT_LIST where SHOPPING_ALERT_LIST_ALERT_ID = ?",
                new String[]{"12"}, null);
        // Through the raw-query URI, the SQL travels as the selection and selectionArgs are bound
        // to its ?.
        assertTrue(c.moveToFirst());
        assertEquals("tv 12", c.getString(0));
        c.close();
    }
}
