/*
 * Describes the local deals table for the content provider: its name, its provider URI and its
 * eighteen data columns in cursor order, each filled from one LocalDealItem field. TableSql turns
 * COLUMNS into the DDL, insert SQL and statement bindings, so a change to the array reaches all
 * three at once. Rows arrive through a statement from getInsertSql filled by bindValues, or as
 * provider inserts queued by addInsertOperation and applied by the caller as one batch.
 */
package com.renritec.android.rest.data.provider;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.provider.BaseColumns;

import com.renritec.android.rest.data.provider.schema.TableSql;
import com.renritec.android.rest.model.LocalDealItem;

import java.util.ArrayList;

/**
 * TBL_LOCAL_DEALS_CATEGORY: the local deals (coupons and stores) of each local deals tab. The
 * store list shows one row per LOCAL_DEALS_STORE_NAME, the detail list the rows of one store.
 * The screens read the columns by position (null projection), so COLUMNS keeps the table's column
 * order after _id.
 */
public final class LocalDealsCategoryTable extends DatabaseContract implements BaseColumns {

    public static final String TABLE_NAME = "TBL_LOCAL_DEALS_CATEGORY";

    /**
     * The URI is DatabaseContract.CONTENT_URI plus "/TBL_LOCAL_DEALS_CATEGORY", so the provider
     * path changes with TABLE_NAME.
     */
    public static final Uri CONTENT_URI = Uri.parse(DatabaseContract.CONTENT_URI + "/" + TABLE_NAME);

    public static final String LOCAL_DEALS_CATEGORY_ID = "LOCAL_DEALS_CATEGORY_ID";       // 1
    public static final String LOCAL_DEALS_STORE_NAME = "LOCAL_DEALS_STORE_NAME";         // 2
    public static final String LOCAL_DEALS_TITLE = "LOCAL_DEALS_TITLE";                   // 3
    public static final String LOCAL_DEALS_DESCRIPTION = "LOCAL_DEALS_DESCRIPTION";       // 4
    public static final String LOCAL_DEALS_DISCOUNT = "LOCAL_DEALS_DISCOUNT";             // 5
    public static final String LOCAL_DEALS_EXPIRATION = "LOCAL_DEALS_EXPIRATION";         // 6
    public static final String LOCAL_DEALS_COUPON_WEB_URL = "LOCAL_DEALS_COUPON_WEB_URL"; // 7
    public static final String LOCAL_DEALS_IMAGE_URL = "LOCAL_DEALS_IMAGE_URL";           // 8
    public static final String LOCAL_DEALS_ADDRESS = "LOCAL_DEALS_ADDRESS";               // 9
    public static final String LOCAL_DEALS_DISTANCE = "LOCAL_DEALS_DISTANCE";             // 10
    public static final String LOCAL_DEALS_STORE_LOGO_URL = "LOCAL_DEALS_STORE_LOGO_URL"; // 11
    public static final String LOCAL_DEALS_DETAIL_LINK = "LOCAL_DEALS_DETAIL_LINK";       // 12
    public static final String LOCAL_DEALS_PHONE = "LOCAL_DEALS_PHONE";                   // 13
    public static final String LOCAL_DEALS_COUPON_CODE = "LOCAL_DEALS_COUPON_CODE";       // 14
    public static final String LOCAL_DEALS_COUPON_PDF_URL = "LOCAL_DEALS_COUPON_PDF_URL"; // 15
    public static final String LOCAL_DEALS_LATITUDE = "LOCAL_DEALS_LATITUDE";             // 16
    public static final String LOCAL_DEALS_LONGITUDE = "LOCAL_DEALS_LONGITUDE";           // 17
    public static final String LOCAL_DEALS_INDEX = "LOCAL_DEALS_INDEX";                   // 18

    /**
     * LOCAL_DEALS_STORE_NAME at index 1 is cursor column 2 and LOCAL_DEALS_INDEX at index 17 is
     * column 18. A name inserted before either shifts the positions the store list and the detail
     * list read.
     */
    public static final String[] COLUMNS = new String[]{LOCAL_DEALS_CATEGORY_ID,
            LOCAL_DEALS_STORE_NAME, LOCAL_DEALS_TITLE, LOCAL_DEALS_DESCRIPTION, LOCAL_DEALS_DISCOUNT,
            LOCAL_DEALS_EXPIRATION, LOCAL_DEALS_COUPON_WEB_URL, LOCAL_DEALS_IMAGE_URL,
            LOCAL_DEALS_ADDRESS, LOCAL_DEALS_DISTANCE, LOCAL_DEALS_STORE_LOGO_URL,
            LOCAL_DEALS_DETAIL_LINK, LOCAL_DEALS_PHONE, LOCAL_DEALS_COUPON_CODE,
            LOCAL_DEALS_COUPON_PDF_URL, LOCAL_DEALS_LATITUDE, LOCAL_DEALS_LONGITUDE,
            LOCAL_DEALS_INDEX};

    /**
     * With integer affinity, list positions that arrive as text still sort numerically: 2 comes
     * before 10, whereas as text "10" would come before "2".
     */
    static void createTable(SQLiteDatabase db) {
        // The tab id and the list position are numbers: the list is ordered by LOCAL_DEALS_INDEX.
        TableSql.createTable(db, TABLE_NAME, COLUMNS, LOCAL_DEALS_CATEGORY_ID,
                LOCAL_DEALS_CATEGORY_ID, "integer", LOCAL_DEALS_INDEX, "integer");
    }

    static void upgradeTable(SQLiteDatabase db) {
        // Rebuilds the table from the current COLUMNS instead of altering it; no stored deal is
        // copied across the drop.
        TableSql.dropTable(db, TABLE_NAME);
        createTable(db);
    }

    public static String getInsertSql() {
        return TableSql.insertSql(TABLE_NAME, COLUMNS);
    }

    public static void bindValues(SQLiteStatement statement, ContentValues values) {
        // Binds in COLUMNS order, the order getInsertSql lays out its placeholders, so each value
        // meets its own column.
        TableSql.bindValues(statement, values, COLUMNS);
    }

    /**
     * Queues one insert on ops; nothing is written until the caller applies the batch.
     */
    public static void addInsertOperation(Uri uri, ArrayList<ContentProviderOperation> ops,
            LocalDealItem item) {
        // Values are keyed by column name, so this chain need not match COLUMNS order. item.index
        // fixes the row's place in the list: an unset index stores null, which SQLite sorts ahead
        // of every number in ascending order.
        ops.add(ContentProviderOperation.newInsert(uri)
                .withValue(LOCAL_DEALS_CATEGORY_ID, item.categoryId)
                .withValue(LOCAL_DEALS_STORE_NAME, item.storeName)
                .withValue(LOCAL_DEALS_TITLE, item.title)
                .withValue(LOCAL_DEALS_DESCRIPTION, item.description)
                .withValue(LOCAL_DEALS_DISCOUNT, item.discount)
                .withValue(LOCAL_DEALS_EXPIRATION, item.expiration)
                .withValue(LOCAL_DEALS_COUPON_WEB_URL, item.couponWebUrl)
                .withValue(LOCAL_DEALS_IMAGE_URL, item.imageUrl)
                .withValue(LOCAL_DEALS_ADDRESS, item.address)
                .withValue(LOCAL_DEALS_DISTANCE, item.distance)
                .withValue(LOCAL_DEALS_STORE_LOGO_URL, item.storeLogoUrl)
                .withValue(LOCAL_DEALS_DETAIL_LINK, item.detailLink)
                .withValue(LOCAL_DEALS_PHONE, item.phone)
                .withValue(LOCAL_DEALS_COUPON_CODE, item.couponCode)
                .withValue(LOCAL_DEALS_COUPON_PDF_URL, item.couponPdfUrl)
                .withValue(LOCAL_DEALS_LATITUDE, item.latitude)
                .withValue(LOCAL_DEALS_LONGITUDE, item.longitude)
                .withValue(LOCAL_DEALS_INDEX, item.index)
                .build());
    }
}
