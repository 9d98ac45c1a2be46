/*
 * Exposes one SQLite database as a content provider over a fixed set of tables, turning each
 * request URI into a match code whose upper bits pick the table and whose low bits pick
 * whole-table, single-row or raw-SQL access. Query, insert, bulkInsert, update and delete each
 * resolve the URI through the shared matcher, then take the lazily opened database held in one
 * field, then run the SQL for that table. Bulk inserts take their statement text and parameter
 * binding from per-table helper classes and run in one transaction, as does applyBatch, which
 * routes each operation back through this provider. Query cursors watch the base content URI, and
 * update sends a change notification unless the caller turns it off.
 */
package com.renritec.android.rest.data.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;

import com.renritec.android.rest.log.Logger;

import java.util.ArrayList;

public class DatabaseProvider extends ContentProvider {

    static final String TAG = DatabaseProvider.class.getSimpleName();

    public static final Uri INTEGRITY_CHECK_URI = Uri.parse("content://com.renritec.android.rest.data.provider.DatabaseProvider/integrityCheck");

    /**
     * Each table owns a block of eight codes, so code >> 3 is its position in TABLE_NAMES and the
     * low three bits give the access kind: 0 for all rows, 1 for one row by id, 2 for raw SQL. For
     * example 41 >> 3 = 5 selects TBL_DEAL and 98 >> 3 = 12 selects TBL_SHOPPING_ALERT_LIST. A new
     * table has to take the next multiple of eight and be appended to TABLE_NAMES at the matching
     * position, or every index shifts.
     */
    private static final int MATCH_TBL_HISTORY_ALL = 0;
    private static final int MATCH_TBL_HISTORY_ONE = 1;
    private static final int MATCH_TBL_HISTORY_TYPE_ALL = 8;
    private static final int MATCH_TBL_HISTORY_TYPE_ONE = 9;
    private static final int MATCH_TBL_NEWS_HISTORY_ALL = 16;
    private static final int MATCH_TBL_NEWS_HISTORY_ONE = 17;
    private static final int MATCH_TBL_DEAL_ALERT_HISTORY_ALL = 24;
    private static final int MATCH_TBL_DEAL_ALERT_HISTORY_ONE = 25;
    private static final int MATCH_TBL_DEAL_ALERT_TYPE_ALL = 32;
    private static final int MATCH_TBL_DEAL_ALERT_TYPE_ONE = 33;
    private static final int MATCH_TBL_DEAL_ALL = 40;
    private static final int MATCH_TBL_DEAL_ONE = 41;
    private static final int MATCH_TBL_PRODUCT_DETAILS_ALL = 48;
    private static final int MATCH_TBL_PRODUCT_DETAILS_ONE = 49;
    private static final int MATCH_TBL_PRODUCT_OFFERS_ALL = 56;
    private static final int MATCH_TBL_PRODUCT_OFFERS_ONE = 57;
    private static final int MATCH_TBL_SEARCH_HISTORY_ALL = 64;
    private static final int MATCH_TBL_SEARCH_HISTORY_ONE = 65;
    private static final int MATCH_TBL_SHOOPING_ALERT_CATEGORY_ALL = 72;
    private static final int MATCH_TBL_SHOOPING_ALERT_CATEGORY_ONE = 73;
    private static final int MATCH_TBL_LOCAL_DEALS_CATEGORY_ALL = 80;
    private static final int MATCH_TBL_LOCAL_DEALS_CATEGORY_ONE = 81;
    private static final int MATCH_TBL_STORE_LOCATION_ALL = 88;
    private static final int MATCH_TBL_STORE_LOCATION_ONE = 89;
    private static final int MATCH_TBL_SHOPPING_ALERT_LIST_ALL = 96;
    private static final int MATCH_TBL_SHOPPING_ALERT_LIST_ONE = 97;
    private static final int MATCH_TBL_SHOPPING_ALERT_LIST_RAW_QUERY = 98;

    // Indexed by match code >> 3.
    private static final String[] TABLE_NAMES = new String[]{
            "TBL_HISTORY",
            "TBL_HISTORY_TYPE",
            "TBL_NEWS_HISTORY",
            DealAlertHistoryTable.TABLE_NAME,
            DealAlertTypeTable.TABLE_NAME,
            "TBL_DEAL",
            "TBL_PRODUCT_DETAILS",
            "TBL_PRODUCT_OFFERS",
            "TBL_SEARCH_HISTORY",
            "TBL_SHOOPING_ALERT_CATEGORY",
            "TBL_LOCAL_DEALS_CATEGORY",
            "TBL_STORE_LOCATION",
            "TBL_SHOPPING_ALERT_LIST",
    };

    /**
     * Filled once in the static block and only read afterwards; with NO_MATCH as the root code,
     * unknown URIs and the bare authority return -1, which every switch sends to its default
     * branch.
     */
    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    /**
     * Opened on first use by getDatabase and kept for the provider's lifetime; every data method
     * uses this one connection, which is what lets applyBatch wrap operations run through insert,
     * update and delete in its own transaction.
     */
    private SQLiteDatabase database;

    static {
        // Every path uses the authority also found in DatabaseContract.CONTENT_URI; "#" accepts
        // only a numeric segment, so TBL_HISTORY/7 matches MATCH_TBL_HISTORY_ONE while
        // TBL_HISTORY/abc matches nothing.
        URI_MATCHER.addURI("com.renritec.android.rest.data.provider.DatabaseProvider", "TBL_HISTORY", MATCH_TBL_HISTORY_ALL);
        URI_MATCHER.addURI("com.renritec.android.rest.data.provider.DatabaseProvider", "TBL_HISTORY/#", MATCH_TBL_HISTORY_ONE);
        URI_MATCHER.addURI("com.renritec.android.rest.data.provider.DatabaseProvider", "TBL_HISTORY_TYPE", MATCH_TBL_HISTORY_TYPE_ALL);
        URI_MATCHER.addURI("com.renritec.android.rest.data.provider.DatabaseProvider", "TBL_HISTORY_TYPE/#", MATCH_TBL_HISTORY_TYPE_ONE);
        URI_MATCHER.addURI("com.renritec.android.rest.data.provider.DatabaseProvider", "TBL_NEWS_HISTORY", MATCH_TBL_NEWS_HISTORY_ALL);
        URI_MATCHER.addURI("com.renritec.android.rest.data.provider.DatabaseProvider", "TBL_NEWS_HISTORY/#", MATCH_TBL_NEWS_HISTORY_ONE);
        URI_MATCHER.addURI("com.renritec.android.rest.data.provider.DatabaseProvider", "TBL_DEAL_ALERT_HISTORY", MATCH_TBL_DEAL_ALERT_HISTORY_ALL);
        URI_MATCHER.addURI("com.renritec.android.rest.data.provider.DatabaseProvider", "TBL_DEAL_ALERT_HISTORY/#", MATCH_TBL_DEAL_ALERT_HISTORY_ONE);
        URI_MATCHER.addURI("com.renritec.android.rest.data.provider.DatabaseProvider", "TBL_DEAL_ALERT_TYPE", MATCH_TBL_DEAL_ALERT_TYPE_ALL);
        URI_MATCHER.addURI("com.renritec.android.rest.data.provider.DatabaseProvider", "TBL_DEAL_ALERT_TYPE/#", MATCH_TBL_DEAL_ALERT_TYPE_ONE);
        // TBL_DEAL is registered without a "/#" form, so a URI with an id under it yields NO_MATCH
        // and the matcher never returns MATCH_TBL_DEAL_ONE.
        URI_MATCHER.addURI("com.renritec.android.rest.data.provider.DatabaseProvider", "TBL_DEAL", MATCH_TBL_DEAL_ALL);
        URI_MATCHER.addURI("com.renritec.android.rest.data.provider.DatabaseProvider", "TBL_PRODUCT_DETAILS", MATCH_TBL_PRODUCT_DETAILS_ALL);
        URI_MATCHER.addURI("com.renritec.android.rest.data.provider.DatabaseProvider", "TBL_PRODUCT_DETAILS/#", MATCH_TBL_PRODUCT_DETAILS_ONE);
        URI_MATCHER.addURI("com.renritec.android.rest.data.provider.DatabaseProvider", "TBL_PRODUCT_OFFERS", MATCH_TBL_PRODUCT_OFFERS_ALL);
        URI_MATCHER.addURI("com.renritec.android.rest.data.provider.DatabaseProvider", "TBL_PRODUCT_OFFERS/#", MATCH_TBL_PRODUCT_OFFERS_ONE);
        URI_MATCHER.addURI("com.renritec.android.rest.data.provider.DatabaseProvider", "TBL_SEARCH_HISTORY", MATCH_TBL_SEARCH_HISTORY_ALL);
        URI_MATCHER.addURI("com.renritec.android.rest.data.provider.DatabaseProvider", "TBL_SEARCH_HISTORY/#", MATCH_TBL_SEARCH_HISTORY_ONE);
        URI_MATCHER.addURI("com.renritec.android.rest.data.provider.DatabaseProvider", "TBL_SHOOPING_ALERT_CATEGORY", MATCH_TBL_SHOOPING_ALERT_CATEGORY_ALL);
        URI_MATCHER.addURI("com.renritec.android.rest.data.provider.DatabaseProvider", "TBL_SHOOPING_ALERT_CATEGORY/#", MATCH_TBL_SHOOPING_ALERT_CATEGORY_ONE);
        URI_MATCHER.addURI("com.renritec.android.rest.data.provider.DatabaseProvider", "TBL_LOCAL_DEALS_CATEGORY", MATCH_TBL_LOCAL_DEALS_CATEGORY_ALL);
        URI_MATCHER.addURI("com.renritec.android.rest.data.provider.DatabaseProvider", "TBL_LOCAL_DEALS_CATEGORY/#", MATCH_TBL_LOCAL_DEALS_CATEGORY_ONE);
        URI_MATCHER.addURI("com.renritec.android.rest.data.provider.DatabaseProvider", "TBL_STORE_LOCATION", MATCH_TBL_STORE_LOCATION_ALL);
        URI_MATCHER.addURI("com.renritec.android.rest.data.provider.DatabaseProvider", "TBL_STORE_LOCATION/#", MATCH_TBL_STORE_LOCATION_ONE);
        URI_MATCHER.addURI("com.renritec.android.rest.data.provider.DatabaseProvider", "TBL_SHOPPING_ALERT_LIST", MATCH_TBL_SHOPPING_ALERT_LIST_ALL);
        URI_MATCHER.addURI("com.renritec.android.rest.data.provider.DatabaseProvider", "TBL_SHOPPING_ALERT_LIST/#", MATCH_TBL_SHOPPING_ALERT_LIST_ONE);
        // This path names no table; query treats its selection argument as a complete SQL
        // statement, while delete, insert, bulkInsert and update reject it through their default
        // branches.
        URI_MATCHER.addURI("com.renritec.android.rest.data.provider.DatabaseProvider", "TBL_SHOPPING_ALERT_LIST_RAW_QUERY", MATCH_TBL_SHOPPING_ALERT_LIST_RAW_QUERY);
    }

    /**
     * Synchronized so that concurrent calls from different binder threads create only one helper
     * and one connection. A null result leaves the field null, so the next call tries to open the
     * database again. onCreate does not call this, so the file is first opened by the first data
     * request.
     */
    private synchronized SQLiteDatabase getDatabase(Context context) {
        if (database != null) {
            return database;
        }
        DatabaseHelper helper = new DatabaseHelper(this, context, "TechDealsDB.db");
        database = helper.getWritableDatabase();
        if (database != null) {
            database.setLockingEnabled(true);
        }
        return database;
    }

    /**
     * @see android.content.ContentProvider#delete(android.net.Uri, java.lang.String,
     * java.lang.String[])
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        final int match = URI_MATCHER.match(uri);

        final SQLiteDatabase database = getDatabase(getContext());

        // For a match of 17 this gives 2, TBL_NEWS_HISTORY. For NO_MATCH the shift keeps -1, but
        // only the matched cases read the array, so the default branch throws before any
        // out-of-range index is used.
        int nMatchIndex = match >> 3;

        Logger.debug(TAG, "delete: uri=" + uri + ", match is " + match + ", " + nMatchIndex);

        int cnt = 0;
        switch (match) {
            case MATCH_TBL_HISTORY_ALL:
            case MATCH_TBL_HISTORY_TYPE_ALL:
            case MATCH_TBL_NEWS_HISTORY_ALL:
            case MATCH_TBL_DEAL_ALERT_HISTORY_ALL:
            case MATCH_TBL_DEAL_ALERT_TYPE_ALL:
            case MATCH_TBL_DEAL_ALL:
            case MATCH_TBL_PRODUCT_DETAILS_ALL:
            case MATCH_TBL_PRODUCT_OFFERS_ALL:
            case MATCH_TBL_SEARCH_HISTORY_ALL:
            case MATCH_TBL_SHOOPING_ALERT_CATEGORY_ALL:
            case MATCH_TBL_LOCAL_DEALS_CATEGORY_ALL:
            case MATCH_TBL_STORE_LOCATION_ALL:
            case MATCH_TBL_SHOPPING_ALERT_LIST_ALL:

                // A null selection makes SQLiteDatabase delete every row of the table; the
                // returned count is the number of rows removed.
                cnt = database.delete(TABLE_NAMES[nMatchIndex], selection, selectionArgs);
                break;


            // Deleting a specific single item by URI.
            case MATCH_TBL_HISTORY_ONE:
            case MATCH_TBL_HISTORY_TYPE_ONE:
            case MATCH_TBL_NEWS_HISTORY_ONE:
            case MATCH_TBL_DEAL_ALERT_HISTORY_ONE:
            case MATCH_TBL_DEAL_ALERT_TYPE_ONE:
            case MATCH_TBL_PRODUCT_DETAILS_ONE:
            case MATCH_TBL_PRODUCT_OFFERS_ONE:
            case MATCH_TBL_SEARCH_HISTORY_ONE:
            case MATCH_TBL_SHOOPING_ALERT_CATEGORY_ONE:
            case MATCH_TBL_LOCAL_DEALS_CATEGORY_ONE:
            case MATCH_TBL_STORE_LOCATION_ONE:
            case MATCH_TBL_SHOPPING_ALERT_LIST_ONE:

                // For .../TBL_STORE_LOCATION/12 the path segments are [TBL_STORE_LOCATION, 12], so
                // index 1 is the id the matcher already checked to be numeric. The caller's
                // selection and arguments still apply, ANDed onto the id condition.
                final String id = uri.getPathSegments().get(1);
                cnt = database.delete(TABLE_NAMES[nMatchIndex], buildSelection(id, selection),
                        selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // Deletes send no change notification, unlike update.
        return cnt;
    }

    /**
     * @see android.content.ContentProvider#getType(android.net.Uri)
     */
    @Override
    public String getType(Uri uri) {
        // Each table has a directory type for its whole-table URI and an item type for its id URI;
        // the raw-query URI reports the same directory type as the shopping alert list. Unknown
        // URIs throw instead of returning null.
        final int match = URI_MATCHER.match(uri);
        String result;

        switch (match) {
            case MATCH_TBL_HISTORY_ALL:
                result = "vnd.android.cursor.dir/com.renritec.android.rest.data.provider.history";
                break;
            case MATCH_TBL_HISTORY_ONE:
                result = "vnd.android.cursor.item/com.renritec.android.rest.data.provider.history";
                break;
            case MATCH_TBL_HISTORY_TYPE_ALL:
                result = "vnd.android.cursor.dir/com.renritec.android.rest.data.provider.historytype";
                break;
            case MATCH_TBL_HISTORY_TYPE_ONE:
                result = "vnd.android.cursor.item/com.renritec.android.rest.data.provider.historytype";
                break;
            case MATCH_TBL_NEWS_HISTORY_ALL:
                result = "vnd.android.cursor.dir/com.renritec.android.rest.data.provider.historynews";
                break;
            case MATCH_TBL_NEWS_HISTORY_ONE:
                result = "vnd.android.cursor.item/com.renritec.android.rest.data.provider.historynews";
                break;
            case MATCH_TBL_DEAL_ALERT_HISTORY_ALL:
                result = "vnd.android.cursor.dir/com.renritec.android.rest.data.provider.dealalerthistory";
                break;
            case MATCH_TBL_DEAL_ALERT_HISTORY_ONE:
                result = "vnd.android.cursor.item/com.renritec.android.rest.data.provider.dealalerthistory";
                break;
            case MATCH_TBL_DEAL_ALERT_TYPE_ALL:
                result = "vnd.android.cursor.dir/com.renritec.android.rest.data.provider.dealalerttype";
                break;
            case MATCH_TBL_DEAL_ALERT_TYPE_ONE:
                result = "vnd.android.cursor.item/com.renritec.android.rest.data.provider.dealalerttype";
                break;
            case MATCH_TBL_DEAL_ALL:
                result = "vnd.android.cursor.dir/com.renritec.android.rest.data.provider.deals";
                break;
            // Reached only for match 41, which no registered path produces.
            case MATCH_TBL_DEAL_ONE:
                result = "vnd.android.cursor.item/com.renritec.android.rest.data.provider.deals";
                break;
            case MATCH_TBL_PRODUCT_DETAILS_ALL:
                result = "vnd.android.cursor.dir/com.renritec.android.rest.data.provider.productdetails";
                break;
            case MATCH_TBL_PRODUCT_DETAILS_ONE:
                result = "vnd.android.cursor.item/com.renritec.android.rest.data.provider.productdetails";
                break;
            case MATCH_TBL_PRODUCT_OFFERS_ALL:
                result = "vnd.android.cursor.dir/com.renritec.android.rest.data.provider.productoffers";
                break;
            case MATCH_TBL_PRODUCT_OFFERS_ONE:
                result = "vnd.android.cursor.item/com.renritec.android.rest.data.provider.productoffers";
                break;
            case MATCH_TBL_SEARCH_HISTORY_ALL:
                result = "vnd.android.cursor.dir/com.renritec.android.rest.data.provider.searchhistory";
                break;
            case MATCH_TBL_SEARCH_HISTORY_ONE:
                result = "vnd.android.cursor.item/com.renritec.android.rest.data.provider.searchhistory";
                break;
            case MATCH_TBL_SHOOPING_ALERT_CATEGORY_ALL:
                result = "vnd.android.cursor.dir/com.renritec.android.rest.data.provider.shopping_alert_category";
                break;
            case MATCH_TBL_SHOOPING_ALERT_CATEGORY_ONE:
                result = "vnd.android.cursor.item/com.renritec.android.rest.data.provider.shopping_alert_category";
                break;
            case MATCH_TBL_LOCAL_DEALS_CATEGORY_ALL:
                result = "vnd.android.cursor.dir/com.renritec.android.rest.data.provider.local_deals_category";
                break;
            case MATCH_TBL_LOCAL_DEALS_CATEGORY_ONE:
                result = "vnd.android.cursor.item/com.renritec.android.rest.data.provider.local_deals_category";
                break;
            case MATCH_TBL_STORE_LOCATION_ALL:
                result = "vnd.android.cursor.dir/com.renritec.android.rest.data.provider.store_location";
                break;
            case MATCH_TBL_STORE_LOCATION_ONE:
                result = "vnd.android.cursor.item/com.renritec.android.rest.data.provider.store_location";
                break;
            case MATCH_TBL_SHOPPING_ALERT_LIST_RAW_QUERY:
            case MATCH_TBL_SHOPPING_ALERT_LIST_ALL:
                result = "vnd.android.cursor.dir/com.renritec.android.rest.data.provider.shopping_alert_list";
                break;
            case MATCH_TBL_SHOPPING_ALERT_LIST_ONE:
                result = "vnd.android.cursor.item/com.renritec.android.rest.data.provider.shopping_alert_list";
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return result;
    }

    /**
     * @see android.content.ContentProvider#insert(android.net.Uri, android.content.ContentValues)
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        final int match = URI_MATCHER.match(uri);

        final SQLiteDatabase database = getDatabase(getContext());

        Uri result;

        int nMatchIndex = match >> 3;
        // Only whole-table URIs are accepted; an id URI falls to the default branch and throws.
        switch (match) {

            case MATCH_TBL_HISTORY_ALL:
                // CONFLICT_IGNORE skips a row that breaks a constraint instead of failing;
                // insertWithOnConflict then returns -1, so the returned URI ends in /-1. "foo" is
                // the nullColumnHack argument, used only when values is empty.
                long rowId = database.insertWithOnConflict(TABLE_NAMES[nMatchIndex], "foo", values,
                        SQLiteDatabase.CONFLICT_IGNORE);
                result = ContentUris.withAppendedId(uri, rowId);

                break;

            case MATCH_TBL_HISTORY_TYPE_ALL:
            case MATCH_TBL_NEWS_HISTORY_ALL:
            case MATCH_TBL_DEAL_ALERT_HISTORY_ALL:
            case MATCH_TBL_DEAL_ALERT_TYPE_ALL:
            case MATCH_TBL_DEAL_ALL:
            case MATCH_TBL_PRODUCT_DETAILS_ALL:
            case MATCH_TBL_PRODUCT_OFFERS_ALL:
            case MATCH_TBL_SEARCH_HISTORY_ALL:
            case MATCH_TBL_SHOOPING_ALERT_CATEGORY_ALL:
            case MATCH_TBL_LOCAL_DEALS_CATEGORY_ALL:
            case MATCH_TBL_STORE_LOCATION_ALL:
            case MATCH_TBL_SHOPPING_ALERT_LIST_ALL:
                rowId = database.insert(TABLE_NAMES[nMatchIndex], "foo", values);
                result = ContentUris.withAppendedId(uri, rowId);
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return result;
    }

    /**
     * @see android.content.ContentProvider#bulkInsert(android.net.Uri,
     * android.content.ContentValues[])
     */
    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        final int match = URI_MATCHER.match(uri);

        final SQLiteDatabase database = getDatabase(getContext());

        Logger.debug(TAG, "bulkInsert: uri=" + uri + ", match is " + match);

        // Closed in the finally block, also when a row fails.
        SQLiteStatement statement = null;
        // All rows go into one transaction: if any execute throws, setTransactionSuccessful is
        // skipped and endTransaction in the finally block rolls back every row already written, so
        // the table never keeps part of a batch.
        database.beginTransaction();
        try {
            switch (match) {
                // Each case assigns its compiled statement to both a local and statement, so the
                // finally block can close whichever statement this case created.
                case MATCH_TBL_HISTORY_ALL:
                    // One compiled statement is reused for every row.
                    final SQLiteStatement sql = statement = database.compileStatement(HistoryContract.getInsertSql());
                    for (final ContentValues value : values) {
                        // The helper binds parameters by position in the column order of its own
                        // getInsertSql, so those two helper methods must change together.
                        HistoryContract.bindValues(sql, value);
                        sql.execute();
                        // clearBindings resets every parameter to null before the next row is
                        // bound.
                        sql.clearBindings();
                    }
                    database.setTransactionSuccessful();
                    // The count is the number of input rows; an empty array commits an empty
                    // transaction and returns 0. Returning inside try still runs the finally
                    // block, which closes the statement and ends the transaction.
                    return values.length;

                case MATCH_TBL_HISTORY_TYPE_ALL:
                    final SQLiteStatement sqlHistoryType = statement = database.compileStatement(HistoryTypeDao.getInsertSql());
                    for (final ContentValues value : values) {
                        HistoryTypeDao.bindValues(sqlHistoryType, value);
                        sqlHistoryType.execute();
                        sqlHistoryType.clearBindings();
                    }
                    database.setTransactionSuccessful();
                    return values.length;

                case MATCH_TBL_NEWS_HISTORY_ALL:
                    final SQLiteStatement sqlNews = statement = database.compileStatement(HistoryNewsDao.getInsertSql());
                    for (final ContentValues value : values) {
                        HistoryNewsDao.bindValues(sqlNews, value);
                        sqlNews.execute();
                        sqlNews.clearBindings();
                    }
                    database.setTransactionSuccessful();
                    return values.length;

                case MATCH_TBL_DEAL_ALERT_HISTORY_ALL:
                    final SQLiteStatement sqlDealHistory = statement = database.compileStatement(DealAlertHistoryTable.getInsertSql());
                    for (final ContentValues value : values) {
                        DealAlertHistoryTable.bindValues(sqlDealHistory, value);
                        sqlDealHistory.execute();
                        sqlDealHistory.clearBindings();
                    }
                    database.setTransactionSuccessful();
                    return values.length;

                case MATCH_TBL_DEAL_ALERT_TYPE_ALL:
                    final SQLiteStatement sqlDealAlertType = statement = database.compileStatement(DealAlertTypeTable.getInsertSql());
                    for (final ContentValues value : values) {
                        DealAlertTypeTable.bindValues(sqlDealAlertType, value);
                        sqlDealAlertType.execute();
                        sqlDealAlertType.clearBindings();
                    }
                    database.setTransactionSuccessful();
                    return values.length;

                case MATCH_TBL_DEAL_ALL:
                    final SQLiteStatement sqlDeal = statement = database.compileStatement(DealTable.getInsertSql());
                    for (final ContentValues value : values) {
                        DealTable.bindValues(sqlDeal, value);
                        sqlDeal.execute();
                        sqlDeal.clearBindings();
                    }
                    database.setTransactionSuccessful();
                    return values.length;

                case MATCH_TBL_PRODUCT_DETAILS_ALL:
                    final SQLiteStatement sqlProductDetails = statement = database.compileStatement(ProductDetailsDao.getInsertSql());
                    for (final ContentValues value : values) {
                        ProductDetailsDao.bindValues(sqlProductDetails, value);
                        sqlProductDetails.execute();
                        sqlProductDetails.clearBindings();
                    }
                    database.setTransactionSuccessful();
                    return values.length;

                case MATCH_TBL_PRODUCT_OFFERS_ALL:
                    final SQLiteStatement sqlOffers = statement = database.compileStatement(OffersTable.getInsertSql());
                    for (final ContentValues value : values) {
                        OffersTable.bindValues(sqlOffers, value);
                        sqlOffers.execute();
                        sqlOffers.clearBindings();
                    }
                    database.setTransactionSuccessful();
                    return values.length;

                case MATCH_TBL_SEARCH_HISTORY_ALL:
                    final SQLiteStatement sqlSearchHistory = statement = database.compileStatement(SearchHintDao.getInsertSql());
                    for (final ContentValues value : values) {
                        SearchHintDao.bindValues(sqlSearchHistory, value);
                        sqlSearchHistory.execute();
                        sqlSearchHistory.clearBindings();
                    }
                    database.setTransactionSuccessful();
                    return values.length;

                case MATCH_TBL_SHOOPING_ALERT_CATEGORY_ALL:
                    final SQLiteStatement sqlShopAlertCat = statement = database.compileStatement(ShoppingAlertCategoryDao.getInsertSql());
                    for (final ContentValues value : values) {
                        ShoppingAlertCategoryDao.bindValues(sqlShopAlertCat, value);
                        sqlShopAlertCat.execute();
                        sqlShopAlertCat.clearBindings();
                    }
                    database.setTransactionSuccessful();
                    return values.length;

                case MATCH_TBL_LOCAL_DEALS_CATEGORY_ALL:
                    final SQLiteStatement sqlLocalDealCat = statement = database.compileStatement(LocalDealsCategoryTable.getInsertSql());
                    for (final ContentValues value : values) {
                        LocalDealsCategoryTable.bindValues(sqlLocalDealCat, value);
                        sqlLocalDealCat.execute();
                        sqlLocalDealCat.clearBindings();
                    }
                    database.setTransactionSuccessful();
                    return values.length;

                case MATCH_TBL_STORE_LOCATION_ALL:
                    final SQLiteStatement sqlStore = statement = database.compileStatement(StoreLocationTable.insertSql());
                    for (final ContentValues value : values) {
                        StoreLocationTable.bindValues(sqlStore, value);
                        sqlStore.execute();
                        sqlStore.clearBindings();
                    }
                    database.setTransactionSuccessful();
                    return values.length;

                case MATCH_TBL_SHOPPING_ALERT_LIST_ALL:
                    final SQLiteStatement sqlShopAlertList = statement = database.compileStatement(ShoppingAlertListDao.getInsertSql());
                    for (final ContentValues value : values) {
                        ShoppingAlertListDao.bindValues(sqlShopAlertList, value);
                        sqlShopAlertList.execute();
                        sqlShopAlertList.clearBindings();
                    }
                    database.setTransactionSuccessful();
                    return values.length;

                default:
                    // An unknown URI throws inside the try, so the finally block still ends the
                    // transaction with nothing written.
                    throw new IllegalArgumentException("Unknown URI " + uri);
            }
        } finally {
            // statement stays null only when no case compiled one, that is for the default branch
            // or when compileStatement itself threw.
            if (statement != null) {
                statement.close();
            }
            database.endTransaction();
        }
    }

    /**
     * @see android.content.ContentProvider#query(android.net.Uri, java.lang.String[],
     * java.lang.String, java.lang.String[], java.lang.String)
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        // Every cursor, whatever table it reads, watches the base content URI; because
        // Cursor.setNotificationUri observes descendant URIs too, a notifyChange on any table or
        // row URI under it reaches all such cursors.
        final Uri notifyUri = DatabaseContract.CONTENT_URI;
        final int match = URI_MATCHER.match(uri);

        final SQLiteDatabase database = getDatabase(getContext());

        int nMatchIndex = match >> 3;

        Logger.debug(TAG, "query: uri=" + uri + ", match is " + match + ", " + nMatchIndex);

        Cursor cursor;
        switch (match) {

            case MATCH_TBL_HISTORY_ALL:
            case MATCH_TBL_HISTORY_TYPE_ALL:
            case MATCH_TBL_NEWS_HISTORY_ALL:
            case MATCH_TBL_DEAL_ALERT_HISTORY_ALL:
            case MATCH_TBL_DEAL_ALERT_TYPE_ALL:
            case MATCH_TBL_DEAL_ALL:
            case MATCH_TBL_PRODUCT_DETAILS_ALL:
            case MATCH_TBL_PRODUCT_OFFERS_ALL:
            case MATCH_TBL_SEARCH_HISTORY_ALL:
            case MATCH_TBL_SHOOPING_ALERT_CATEGORY_ALL:
            case MATCH_TBL_LOCAL_DEALS_CATEGORY_ALL:
            case MATCH_TBL_STORE_LOCATION_ALL:
            case MATCH_TBL_SHOPPING_ALERT_LIST_ALL:

                // The two nulls are groupBy and having; projection and sortOrder pass through
                // unchanged, and a null projection returns every column.
                cursor = database.query(TABLE_NAMES[nMatchIndex], projection, selection, selectionArgs,
                        null, null, sortOrder);
                break;

            case MATCH_TBL_HISTORY_ONE:
            case MATCH_TBL_HISTORY_TYPE_ONE:
            case MATCH_TBL_NEWS_HISTORY_ONE:
            case MATCH_TBL_DEAL_ALERT_HISTORY_ONE:
            case MATCH_TBL_DEAL_ALERT_TYPE_ONE:
            case MATCH_TBL_PRODUCT_DETAILS_ONE:
            case MATCH_TBL_PRODUCT_OFFERS_ONE:
            case MATCH_TBL_SEARCH_HISTORY_ONE:
            case MATCH_TBL_SHOOPING_ALERT_CATEGORY_ONE:
            case MATCH_TBL_LOCAL_DEALS_CATEGORY_ONE:
            case MATCH_TBL_STORE_LOCATION_ONE:
            case MATCH_TBL_SHOPPING_ALERT_LIST_ONE:
                // Same id extraction as delete: the numeric segment after the table name becomes
                // an "_id = n" condition.
                String id = uri.getPathSegments().get(1);
                cursor = database.query(TABLE_NAMES[nMatchIndex], projection, buildSelection(id, selection),
                        selectionArgs, null, null, sortOrder);
                break;

            case MATCH_TBL_SHOPPING_ALERT_LIST_RAW_QUERY:
                Logger.debug(TAG, "raw query");
                // Here selection carries the whole SQL statement and selectionArgs fill its ?
                // placeholders; projection and sortOrder are not used. No table is involved, so
                // nMatchIndex is not read.
                cursor = database.rawQuery(selection, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // A temporary provider instance skips registering the notification URI; the caller owns
        // and closes the returned cursor.
        if (cursor != null && !isTemporary()) {
            cursor.setNotificationUri(getContext().getContentResolver(), notifyUri);
        }
        return cursor;
    }

    /**
     * Builds a selection for the row with the given id, combined with the
     * optional caller selection.
     */
    private static String buildSelection(String id, String selection) {
        // Example: id "7" with selection "isDeleted = 0 OR price > 5" gives "_id = 7 AND
        // (isDeleted = 0 OR price > 5)"; the parentheses keep an OR in the caller's text from
        // widening the match beyond row 7. With a null selection the result is just "_id = 7". The
        // id is written inline, so selectionArgs bind only placeholders in the caller's part. 256
        // is an initial capacity; the builder grows as needed.
        StringBuilder builder = new StringBuilder(256);

        // query the row specified by ID
        builder.append("_id");
        builder.append(" = ");
        builder.append(id);

        // optional custom selection
        if (selection != null) {
            builder.append(" AND (");
            builder.append(selection);
            builder.append(')');
        }
        return builder.toString();
    }

    /**
     * @see android.content.ContentProvider#update(android.net.Uri, android.content.ContentValues,
     * java.lang.String, java.lang.String[])
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        final int match = URI_MATCHER.match(uri);

        final SQLiteDatabase database = getDatabase(getContext());

        int nMatchIndex = match >> 3;

        // Was this SQL inject?
        final Boolean sqlInject = values.getAsBoolean("sql_inject");
        // A missing "sql_inject" key means notify; only an explicit false suppresses the change
        // notification at the end.
        final boolean notify = sqlInject == null ? true : sqlInject.booleanValue();
        // Removed before the update so the flag is never written as a table column.
        values.remove("sql_inject");

        Logger.debug(TAG, "update: uri=" + uri + ", match is " + match + ", " + nMatchIndex);

        int cnt;
        switch (match) {
            case MATCH_TBL_HISTORY_ALL:
            case MATCH_TBL_HISTORY_TYPE_ALL:
            case MATCH_TBL_NEWS_HISTORY_ALL:
            case MATCH_TBL_DEAL_ALERT_HISTORY_ALL:
            case MATCH_TBL_DEAL_ALERT_TYPE_ALL:
            case MATCH_TBL_DEAL_ALL:
            case MATCH_TBL_PRODUCT_DETAILS_ALL:
            case MATCH_TBL_PRODUCT_OFFERS_ALL:
            case MATCH_TBL_SEARCH_HISTORY_ALL:
            case MATCH_TBL_SHOOPING_ALERT_CATEGORY_ALL:
            case MATCH_TBL_LOCAL_DEALS_CATEGORY_ALL:
            case MATCH_TBL_STORE_LOCATION_ALL:
            case MATCH_TBL_SHOPPING_ALERT_LIST_ALL:
                // cnt is the number of rows changed; a null selection updates every row.
                cnt = database.update(TABLE_NAMES[nMatchIndex], values, selection, selectionArgs);
                break;

            case MATCH_TBL_HISTORY_ONE:
            case MATCH_TBL_HISTORY_TYPE_ONE:
            case MATCH_TBL_NEWS_HISTORY_ONE:
            case MATCH_TBL_DEAL_ALERT_HISTORY_ONE:
            case MATCH_TBL_DEAL_ALERT_TYPE_ONE:
            case MATCH_TBL_PRODUCT_DETAILS_ONE:
            case MATCH_TBL_PRODUCT_OFFERS_ONE:
            case MATCH_TBL_SEARCH_HISTORY_ONE:
            case MATCH_TBL_SHOOPING_ALERT_CATEGORY_ONE:
            case MATCH_TBL_LOCAL_DEALS_CATEGORY_ONE:
            case MATCH_TBL_STORE_LOCATION_ONE:
            case MATCH_TBL_SHOPPING_ALERT_LIST_ONE:
                String id = uri.getPathSegments().get(1);
                cnt = database.update(TABLE_NAMES[nMatchIndex], values, buildSelection(id, selection),
                        selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // Notify registered ContentObservers of the change.
        if (notify) {
            // The notification uses the request URI, which lies under the base URI that query
            // cursors watch, so an update to any table reaches every such cursor.
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return cnt;
    }

    /**
     * @see android.content.ContentProvider#onCreate()
     */
    @Override
    public boolean onCreate() {
        // Returning true reports successful startup; the database is opened later, on the first
        // data call, through getDatabase.
        return true;
    }

    /**
     * Runs the operations in list order, each applied against this provider, so its insert, update
     * or delete uses the same connection and joins this transaction. Passing results and the index
     * lets an operation use back-references to earlier results, for example the row id returned by
     * an insert at index 0. An empty list commits nothing and returns an empty array; an exception
     * from any operation propagates after endTransaction.
     */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        Context context = getContext();
        Logger.debug(TAG, "Inside apply batch");
        // Apply all the operations in a transaction (rollback upon failure).
        final SQLiteDatabase database = getDatabase(context);
        database.beginTransaction();
        try {
            final int numOperations = operations.size();
            final ContentProviderResult[] results = new ContentProviderResult[numOperations];
            for (int i = 0; i < numOperations; i++) {
                results[i] = operations.get(i).apply(this, results, i);
            }
            database.setTransactionSuccessful();
            return results;
        } finally {
            database.endTransaction();
        }
    }

}
