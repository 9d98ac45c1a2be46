/*
 * Describes the history table for the content provider: its name, its provider URI and its
 * twenty-one data columns in cursor order. TableSql turns COLUMNS into the table's DDL, insert SQL
 * and statement bindings, so a column added to the array reaches all three together. Rows can go
 * in through a statement from getInsertSql filled by bindValues, or as provider inserts that
 * addInsertOperation builds from a HistoryItem and the caller applies as one batch.
 */
package com.renritec.android.rest.data.provider;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.provider.BaseColumns;

import com.renritec.android.rest.data.provider.schema.TableSql;
import com.renritec.android.rest.model.HistoryItem;

import java.util.ArrayList;

/**
 * TBL_HISTORY: the user's history entries, one row per entry. The screens read the columns by
 * position (null projection), so COLUMNS keeps the table's column order after _id.
 */
public final class HistoryContract extends DatabaseContract implements BaseColumns {

    public static final String TABLE_NAME = "TBL_HISTORY";

    /**
     * The URI is DatabaseContract.CONTENT_URI plus "/TBL_HISTORY", so the provider path follows
     * TABLE_NAME.
     */
    public static final Uri CONTENT_URI = Uri.parse(DatabaseContract.CONTENT_URI + "/" + TABLE_NAME);

    public static final String HISTORY_ID = "HISTORY_ID";           // 1
    public static final String NEWS_ID = "NEWS_ID";                 // 2
    public static final String CREATION_DATE = "CREATION_DATE";     // 3
    public static final String TITLE = "TITLE";                     // 4
    public static final String IMAGE_URL = "IMAGE_URL";             // 5
    public static final String SALE_PRICE = "SALE_PRICE";           // 6
    public static final String SHORT_TITLE = "SHORT_TITLE";         // 7
    public static final String CATEGORY = "CATEGORY";               // 8
    public static final String PUBLISH_DATE = "PUBLISH_DATE";       // 9
    public static final String EXPIRATION = "EXPIRATION";           // 10
    public static final String SHIPPING = "SHIPPING";               // 11
    public static final String DESCRIPTION = "DESCRIPTION";         // 12
    public static final String BUY_URL = "BUY_URL";                 // 13
    public static final String MANU_PART_NUMBER = "MANU_PART_NUMBER"; // 14
    public static final String UPC = "UPC";                         // 15
    public static final String BRAND = "BRAND";                     // 16
    public static final String VENDOR = "VENDOR";                   // 17
    public static final String ALERT_TYPE = "ALERT_TYPE";           // 18
    public static final String PRICE = "PRICE";                     // 19
    public static final String SCAN_CODE = "SCAN_CODE";             // 20
    public static final String HISTORY_TYPE = "HISTORY_TYPE";       // 21

    /**
     * Index i is cursor column i + 1 behind _id: HISTORY_ID is column 1 and HISTORY_TYPE, at index
     * 20, is column 21. Reordering the array changes what every positional reader gets.
     */
    public static final String[] COLUMNS = new String[]{HISTORY_ID, NEWS_ID, CREATION_DATE, TITLE,
            IMAGE_URL, SALE_PRICE, SHORT_TITLE, CATEGORY, PUBLISH_DATE, EXPIRATION, SHIPPING,
            DESCRIPTION, BUY_URL, MANU_PART_NUMBER, UPC, BRAND, VENDOR, ALERT_TYPE, PRICE, SCAN_CODE,
            HISTORY_TYPE};

    /**
     * SQLite treats nulls in a UNIQUE column as distinct from each other, so entries whose
     * historyId is null are never skipped as duplicates and can be stored any number of times.
     */
    static void createTable(SQLiteDatabase db) {
        // HISTORY_ID is unique, so the provider's insert (CONFLICT_IGNORE) skips an entry
        // already stored.
        TableSql.createTable(db, TABLE_NAME, COLUMNS, CREATION_DATE, HISTORY_ID, "text unique");
    }

    static void upgradeTable(SQLiteDatabase db) {
        // Rebuilds the table from the current COLUMNS instead of altering it; no entry is copied
        // across the drop.
        TableSql.dropTable(db, TABLE_NAME);
        createTable(db);
    }

    public static String getInsertSql() {
        return TableSql.insertSql(TABLE_NAME, COLUMNS);
    }

    public static void bindValues(SQLiteStatement statement, ContentValues values) {
        // Uses the same COLUMNS array as getInsertSql, so values and placeholders match by
        // position.
        TableSql.bindValues(statement, values, COLUMNS);
    }

    /**
     * Queues one insert on ops; nothing is written until the caller applies the batch.
     */
    public static void addInsertOperation(Uri uri, ArrayList<ContentProviderOperation> ops,
            HistoryItem item) {
        // Values are keyed by column name, so this chain need not follow COLUMNS order. A
        // historyId that is already stored is not caught here; the unique column rejects it only
        // when the batch is applied.
        ops.add(ContentProviderOperation.newInsert(uri)
                .withValue(HISTORY_ID, item.historyId)
                .withValue(NEWS_ID, item.newsId)
                .withValue(CREATION_DATE, item.creationDate)
                .withValue(TITLE, item.title)
                .withValue(IMAGE_URL, item.imageUrl)
                .withValue(SALE_PRICE, item.salePrice)
                .withValue(SHORT_TITLE, item.shortTitle)
                .withValue(CATEGORY, item.category)
                .withValue(PUBLISH_DATE, item.publishDate)
                .withValue(EXPIRATION, item.expiration)
                .withValue(SHIPPING, item.shipping)
                .withValue(DESCRIPTION, item.description)
                .withValue(BUY_URL, item.buyUrl)
                .withValue(MANU_PART_NUMBER, item.manuPartNumber)
                .withValue(UPC, item.upc)
                .withValue(BRAND, item.brand)
                .withValue(VENDOR, item.vendor)
                .withValue(ALERT_TYPE, item.alertType)
                .withValue(PRICE, item.price)
                .withValue(SCAN_CODE, item.scanCode)
                .withValue(HISTORY_TYPE, item.historyType)
                .build());
    }
}
