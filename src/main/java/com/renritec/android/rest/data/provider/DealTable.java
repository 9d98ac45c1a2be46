/*
 * Describes the deal table for the content provider: its name, its provider URI and its thirteen
 * data columns in cursor order. TableSql turns the one COLUMNS array into the table's DDL, its
 * insert SQL and its statement bindings, so createTable, getInsertSql and bindValues follow any
 * change to the array together. Rows can be written through a SQLiteStatement built from
 * getInsertSql and filled by bindValues, or as provider inserts queued by addInsertOperation from
 * a Deal.
 */
package com.renritec.android.rest.data.provider;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.provider.BaseColumns;

import com.renritec.android.rest.data.provider.schema.TableSql;
import com.renritec.android.rest.model.Deal;

import java.util.ArrayList;

/**
 * TBL_DEAL: the deals of each deals category, one row per deal. The list reads the columns by
 * position (null projection), so COLUMNS keeps the table's column order after _id.
 */
public final class DealTable extends DatabaseContract implements BaseColumns {

    public static final String TABLE_NAME = "TBL_DEAL";

    /**
     * The URI is DatabaseContract.CONTENT_URI plus "/TBL_DEAL", so its last path segment is the
     * table name and changes whenever TABLE_NAME does.
     */
    public static final Uri CONTENT_URI = Uri.parse(DatabaseContract.CONTENT_URI + "/" + TABLE_NAME);

    public static final String DEAL_CATEGORY_ID = "DEAL_CATEGORY_ID";           // 1
    public static final String DEAL_ICON_URL = "DEAL_ICON_URL";                 // 2
    public static final String DEAL_TITLE = "DEAL_TITLE";                       // 3
    public static final String DEAL_SHORT_TITLE = "DEAL_SHORT_TITLE";           // 4
    public static final String DEAL_SALE_PRICE = "DEAL_SALE_PRICE";             // 5
    public static final String DEAL_SHIPPING = "DEAL_SHIPPING";                 // 6
    public static final String DEAL_PUBLISH_DATE = "DEAL_PUBLISH_DATE";         // 7
    public static final String DEAL_EXPIRATION = "DEAL_EXPIRATION";             // 8
    public static final String DEAL_CATEGORY_NAME = "DEAL_CATEGORY_NAME";       // 9
    public static final String DEAL_DESCRIPTION = "DEAL_DESCRIPTION";           // 10
    public static final String DEAL_BUY_URL = "DEAL_BUY_URL";                   // 11
    public static final String DEAL_MANU_PART_NUMBER = "DEAL_MANU_PART_NUMBER"; // 12
    public static final String DEAL_NEWS_ID = "DEAL_NEWS_ID";                   // 13

    /**
     * Order matters here: array index i is cursor column i + 1 behind _id, so DEAL_NEWS_ID at
     * index 12 is read as column 13, and a name inserted mid-array shifts every later column a
     * positional reader sees.
     */
    public static final String[] COLUMNS = new String[]{DEAL_CATEGORY_ID, DEAL_ICON_URL, DEAL_TITLE,
            DEAL_SHORT_TITLE, DEAL_SALE_PRICE, DEAL_SHIPPING, DEAL_PUBLISH_DATE, DEAL_EXPIRATION,
            DEAL_CATEGORY_NAME, DEAL_DESCRIPTION, DEAL_BUY_URL, DEAL_MANU_PART_NUMBER, DEAL_NEWS_ID};

    static void createTable(SQLiteDatabase db) {
        // DEAL_CATEGORY_ID is declared "integer", so SQLite's integer affinity stores a category
        // id that arrives as the text "7" as the number 7.
        TableSql.createTable(db, TABLE_NAME, COLUMNS, DEAL_CATEGORY_ID, DEAL_CATEGORY_ID, "integer");
    }

    static void upgradeTable(SQLiteDatabase db) {
        // The table is rebuilt from the current COLUMNS rather than altered, and no row is copied
        // across the drop.
        TableSql.dropTable(db, TABLE_NAME);
        createTable(db);
    }

    public static String getInsertSql() {
        return TableSql.insertSql(TABLE_NAME, COLUMNS);
    }

    public static void bindValues(SQLiteStatement statement, ContentValues values) {
        // Binds by COLUMNS, the same array getInsertSql builds from, so each value lands on the
        // placeholder made for its column.
        TableSql.bindValues(statement, values, COLUMNS);
    }

    /**
     * Queues one insert on ops; nothing is written until the caller applies the batch.
     */
    public static void addInsertOperation(Uri uri, ArrayList<ContentProviderOperation> ops, Deal deal) {
        // Values are keyed by column name, so the order of the withValue calls need not follow
        // COLUMNS; a Deal field left out here is simply absent from the insert.
        ops.add(ContentProviderOperation.newInsert(uri)
                .withValue(DEAL_CATEGORY_ID, deal.categoryId)
                .withValue(DEAL_ICON_URL, deal.iconUrl)
                .withValue(DEAL_TITLE, deal.title)
                .withValue(DEAL_SHORT_TITLE, deal.shortTitle)
                .withValue(DEAL_SALE_PRICE, deal.salePrice)
                .withValue(DEAL_SHIPPING, deal.shipping)
                .withValue(DEAL_PUBLISH_DATE, deal.publishDate)
                .withValue(DEAL_EXPIRATION, deal.expiration)
                .withValue(DEAL_CATEGORY_NAME, deal.categoryName)
                .withValue(DEAL_DESCRIPTION, deal.description)
                .withValue(DEAL_BUY_URL, deal.buyUrl)
                .withValue(DEAL_MANU_PART_NUMBER, deal.manuPartNumber)
                .withValue(DEAL_NEWS_ID, deal.newsId)
                .build());
    }
}
