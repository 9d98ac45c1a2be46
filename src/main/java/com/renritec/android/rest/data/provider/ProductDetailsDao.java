/*
 * Describes the product details table for the content provider: its name, its provider URI and its
 * twenty-four data columns in cursor order. Search results and looked-up products share the table
 * and are told apart by the PRODUCT_TYPE value that addInsertOperation takes from its caller
 * rather than from the item. TableSql turns COLUMNS into the DDL, insert SQL and statement
 * bindings, so all three follow the array. Rows come through a statement from getInsertSql filled
 * by bindValues, or as queued provider inserts.
 */
package com.renritec.android.rest.data.provider;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.provider.BaseColumns;

import com.renritec.android.rest.data.provider.schema.TableSql;
import com.renritec.android.rest.model.ProductSearchItem;

import java.util.ArrayList;

/**
 * TBL_PRODUCT_DETAILS: products of the last search (PRODUCT_TYPE 'search') and of the last
 * product lookup ('detail'). The screens read the columns by position (null projection), so
 * COLUMNS keeps the table's column order after _id.
 */
public final class ProductDetailsDao extends DatabaseContract implements BaseColumns {

    public static final String TABLE_NAME = "TBL_PRODUCT_DETAILS";

    /**
     * The URI is DatabaseContract.CONTENT_URI plus "/TBL_PRODUCT_DETAILS", so the provider path
     * follows TABLE_NAME.
     */
    public static final Uri CONTENT_URI = Uri.parse(DatabaseContract.CONTENT_URI + "/" + TABLE_NAME);

    public static final String THUMBNAIL_URL = "THUMBNAIL_URL";         // 1
    public static final String IMAGE_URL = "IMAGE_URL";                 // 2
    public static final String TITLE = "TITLE";                         // 3
    public static final String MANU_PART_NUMBER = "MANU_PART_NUMBER";   // 4
    public static final String UPC = "UPC";                             // 5
    public static final String DESCRIPTION = "DESCRIPTION";             // 6
    public static final String PRICE = "PRICE";                         // 7
    public static final String SELLERS_COUNT = "SELLERS_COUNT";         // 8
    public static final String PRODUCT_TYPE = "PRODUCT_TYPE";           // 9
    public static final String BRAND = "BRAND";                         // 10
    public static final String ITEM_ID = "ITEM_ID";                     // 11
    public static final String FLAGGED = "FLAGGED";                     // 12, "true" or "false"
    public static final String LOCAL_OFFER_ID = "LOCAL_OFFER_ID";       // 13
    public static final String NEWS_ID = "NEWS_ID";                     // 14, "-1" for a product
    public static final String AD_TYPE = "AD_TYPE";                     // 15
    public static final String SHORT_TITLE = "SHORT_TITLE";             // 16
    public static final String SHIPPING = "SHIPPING";                   // 17
    public static final String EXPIRATION = "EXPIRATION";               // 18
    public static final String BOTTOM_BAR_URL = "BOTTOM_BAR_URL";       // 19
    public static final String BOTTOM_BAR_TEXT = "BOTTOM_BAR_TEXT";     // 20
    public static final String PROVIDER_NAME = "PROVIDER_NAME";         // 21
    public static final String PUBLISH_DATE = "PUBLISH_DATE";           // 22
    public static final String CATEGORY_NAME = "CATEGORY_NAME";         // 23
    public static final String SHARE_URL = "SHARE_URL";                 // 24

    /**
     * PRODUCT_TYPE at index 8 is cursor column 9 and SHARE_URL at index 23 is column 24. Moving a
     * name changes what a positional reader gets at every later column, including the one that
     * tells a search row from a detail row.
     */
    public static final String[] COLUMNS = new String[]{THUMBNAIL_URL, IMAGE_URL, TITLE,
            MANU_PART_NUMBER, UPC, DESCRIPTION, PRICE, SELLERS_COUNT, PRODUCT_TYPE, BRAND, ITEM_ID,
            FLAGGED, LOCAL_OFFER_ID, NEWS_ID, AD_TYPE, SHORT_TITLE, SHIPPING, EXPIRATION,
            BOTTOM_BAR_URL, BOTTOM_BAR_TEXT, PROVIDER_NAME, PUBLISH_DATE, CATEGORY_NAME, SHARE_URL};

    static void createTable(SQLiteDatabase db) {
        // PRODUCT_TYPE is the only column named after COLUMNS, and no column/type pair follows it,
        // unlike the "integer" pairs the other tables pass.
        TableSql.createTable(db, TABLE_NAME, COLUMNS, PRODUCT_TYPE);
    }

    static void upgradeTable(SQLiteDatabase db) {
        // Rebuilds the table from the current COLUMNS instead of altering it; neither search nor
        // detail rows are copied across the drop.
        TableSql.dropTable(db, TABLE_NAME);
        createTable(db);
    }

    public static String getInsertSql() {
        return TableSql.insertSql(TABLE_NAME, COLUMNS);
    }

    public static void bindValues(SQLiteStatement statement, ContentValues values) {
        // Uses the same COLUMNS array as getInsertSql, so the twenty-four values and their
        // placeholders match by position.
        TableSql.bindValues(statement, values, COLUMNS);
    }

    /**
     * Queues one insert of item, marked with productType ("search" or "detail"), on ops; nothing
     * is written until the caller applies the batch.
     */
    public static void addInsertOperation(Uri uri, ArrayList<ContentProviderOperation> ops,
            ProductSearchItem item, String productType) {
        // productType is written as given and not checked, so a string other than "search" or
        // "detail" still goes in. FLAGGED goes through String.valueOf, so a true flag is stored as
        // the text "true".
        ops.add(ContentProviderOperation.newInsert(uri)
                .withValue(THUMBNAIL_URL, item.thumbnailUrl)
                .withValue(IMAGE_URL, item.imageUrl)
                .withValue(TITLE, item.title)
                .withValue(MANU_PART_NUMBER, item.manufacturerPartNumber)
                .withValue(UPC, item.upc)
                .withValue(DESCRIPTION, item.description)
                .withValue(PRICE, item.price)
                .withValue(SELLERS_COUNT, item.sellersCount)
                .withValue(PRODUCT_TYPE, productType)
                .withValue(BRAND, item.brand)
                .withValue(ITEM_ID, item.itemId)
                .withValue(FLAGGED, String.valueOf(item.flagged))
                .withValue(LOCAL_OFFER_ID, item.localOfferId)
                .withValue(NEWS_ID, item.newsId)
                .withValue(AD_TYPE, item.adType)
                .withValue(SHORT_TITLE, item.shortTitle)
                .withValue(SHIPPING, item.shipping)
                .withValue(EXPIRATION, item.expiration)
                .withValue(BOTTOM_BAR_URL, item.bottomBarUrl)
                .withValue(BOTTOM_BAR_TEXT, item.bottomBarText)
                .withValue(PROVIDER_NAME, item.providerName)
                .withValue(PUBLISH_DATE, item.publishDate)
                .withValue(CATEGORY_NAME, item.categoryName)
                .withValue(SHARE_URL, item.shareUrl)
                .build());
    }
}
