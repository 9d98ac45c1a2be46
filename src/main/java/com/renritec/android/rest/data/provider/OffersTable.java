/*
 * Describes the product offers table for the content provider: its name, its provider URI and its
 * thirty-two data columns in cursor order. One row holds seller fields (LO_SELLER_*, price, tax,
 * condition), deal fields (LO_DEAL_*) and store fields (LO_STORE_*), all copied from one
 * LocalOffer. TableSql turns COLUMNS into the DDL, insert SQL and statement bindings, so the three
 * follow the array together. Rows come from a statement built by getInsertSql and filled by
 * bindValues, or from provider inserts queued by addInsertOperation.
 */
package com.renritec.android.rest.data.provider;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.provider.BaseColumns;

import com.renritec.android.rest.data.provider.schema.TableSql;
import com.renritec.android.rest.model.LocalOffer;

import java.util.ArrayList;

/**
 * TBL_PRODUCT_OFFERS: the offers of the product shown, one row per offer. OFFERS_PRIORITY is the
 * offer type: "a" a deal, "b" an online seller, "z" a local store. The product screen reads the
 * columns by position (null projection), so COLUMNS keeps the table's column order after _id.
 */
public final class OffersTable extends DatabaseContract implements BaseColumns {

    public static final String TABLE_NAME = "TBL_PRODUCT_OFFERS";

    /**
     * The URI is DatabaseContract.CONTENT_URI plus "/TBL_PRODUCT_OFFERS", so the provider path
     * follows TABLE_NAME.
     */
    public static final Uri CONTENT_URI = Uri.parse(DatabaseContract.CONTENT_URI + "/" + TABLE_NAME);

    public static final String LO_OFFER_ID = "LO_OFFER_ID";                         // 1
    public static final String LO_SELLER_NAME = "LO_SELLER_NAME";                   // 2
    public static final String LO_SELLER_LOGO_URL = "LO_SELLER_LOGO_URL";           // 3
    public static final String LO_SELLER_RATING = "LO_SELLER_RATING";               // 4
    public static final String LO_SELLER_REVIEW_COUNT = "LO_SELLER_REVIEW_COUNT";   // 5
    public static final String LO_PRICE = "LO_PRICE";                               // 6
    public static final String LO_TOTAL_PRICE = "LO_TOTAL_PRICE";                   // 7
    public static final String LO_SHIPPING_COST = "LO_SHIPPING_COST";               // 8
    public static final String LO_TAX = "LO_TAX";                                   // 9
    public static final String LO_CONDITION = "LO_CONDITION";                       // 10
    public static final String LO_BUY_URL = "LO_BUY_URL";                           // 11
    public static final String LO_AVAILABILITY = "LO_AVAILABILITY";                 // 12
    public static final String LO_DEAL_NEWS_ID = "LO_DEAL_NEWS_ID";                 // 13
    public static final String LO_DEAL_TITLE = "LO_DEAL_TITLE";                     // 14
    public static final String LO_DEAL_SHORT_TITLE = "LO_DEAL_SHORT_TITLE";         // 15
    public static final String LO_DEAL_MANU_PART_NUMBER = "LO_DEAL_MANU_PART_NUMBER"; // 16
    public static final String LO_DEAL_UPC = "LO_DEAL_UPC";                         // 17
    public static final String LO_DEAL_BUY_URL = "LO_DEAL_BUY_URL";                 // 18
    public static final String LO_DEAL_ICON_URL = "LO_DEAL_ICON_URL";               // 19
    public static final String LO_DEAL_SHIPPING = "LO_DEAL_SHIPPING";               // 20
    public static final String LO_DEAL_LIST_PRICE = "LO_DEAL_LIST_PRICE";           // 21
    public static final String LO_DEAL_EXPIRATION = "LO_DEAL_EXPIRATION";           // 22
    public static final String LO_DEAL_PUBLISH_DATE = "LO_DEAL_PUBLISH_DATE";       // 23
    public static final String LO_DEAL_CATEGORY_NAME = "LO_DEAL_CATEGORY_NAME";     // 24
    public static final String LO_DEAL_VENDOR = "LO_DEAL_VENDOR";                   // 25
    public static final String LO_DEAL_SALE_PRICE = "LO_DEAL_SALE_PRICE";           // 26
    public static final String LO_DEAL_DESCRIPTION = "LO_DEAL_DESCRIPTION";         // 27
    /**
     * Declared "integer" in createTable, so a quality that arrives as "10" is stored as 10 and
     * ranks above 9, where as text "10" would sort below "9".
     */
    public static final String LO_QUALITY = "LO_QUALITY";                           // 28
    public static final String LO_STORE_ID = "LO_STORE_ID";                         // 29
    public static final String LO_STORE_ICON = "LO_STORE_ICON";                     // 30
    public static final String LO_STORE_NAME = "LO_STORE_NAME";                     // 31
    /**
     * As text the three documented letters sort "a", "b", "z", so an ascending sort on this column
     * lists deals first, then online sellers, then local stores.
     */
    public static final String OFFERS_PRIORITY = "OFFERS_PRIORITY";                 // 32

    /**
     * Thirty-two names: LO_OFFER_ID is cursor column 1 and OFFERS_PRIORITY, at index 31, is column
     * 32. Adding a name anywhere but the end shifts the position of every column after it for the
     * product screen.
     */
    public static final String[] COLUMNS = new String[]{LO_OFFER_ID, LO_SELLER_NAME,
            LO_SELLER_LOGO_URL, LO_SELLER_RATING, LO_SELLER_REVIEW_COUNT, LO_PRICE, LO_TOTAL_PRICE,
            LO_SHIPPING_COST, LO_TAX, LO_CONDITION, LO_BUY_URL, LO_AVAILABILITY, LO_DEAL_NEWS_ID,
            LO_DEAL_TITLE, LO_DEAL_SHORT_TITLE, LO_DEAL_MANU_PART_NUMBER, LO_DEAL_UPC,
            LO_DEAL_BUY_URL, LO_DEAL_ICON_URL, LO_DEAL_SHIPPING, LO_DEAL_LIST_PRICE,
            LO_DEAL_EXPIRATION, LO_DEAL_PUBLISH_DATE, LO_DEAL_CATEGORY_NAME, LO_DEAL_VENDOR,
            LO_DEAL_SALE_PRICE, LO_DEAL_DESCRIPTION, LO_QUALITY, LO_STORE_ID, LO_STORE_ICON,
            LO_STORE_NAME, OFFERS_PRIORITY};

    static void createTable(SQLiteDatabase db) {
        // LO_QUALITY orders the offers inside a priority, so it is a number.
        TableSql.createTable(db, TABLE_NAME, COLUMNS, OFFERS_PRIORITY, LO_QUALITY, "integer");
    }

    static void upgradeTable(SQLiteDatabase db) {
        // Rebuilds the table from the current COLUMNS instead of altering it; no offer is copied
        // across the drop.
        TableSql.dropTable(db, TABLE_NAME);
        createTable(db);
    }

    public static String getInsertSql() {
        return TableSql.insertSql(TABLE_NAME, COLUMNS);
    }

    public static void bindValues(SQLiteStatement statement, ContentValues values) {
        // getInsertSql and this binding both come from COLUMNS, so all thirty-two values line up
        // with their placeholders by position.
        TableSql.bindValues(statement, values, COLUMNS);
    }

    /**
     * Queues one insert on ops; nothing is written until the caller applies the batch.
     */
    public static void addInsertOperation(Uri uri, ArrayList<ContentProviderOperation> ops,
            LocalOffer offer) {
        // Every one of the thirty-two columns takes a LocalOffer field keyed by name. Seller, deal
        // and store fields are all written whatever kind the offer is, so the fields that do not
        // apply to that kind go in with whatever the offer holds, null included.
        ops.add(ContentProviderOperation.newInsert(uri)
                .withValue(LO_OFFER_ID, offer.offerId)
                .withValue(LO_SELLER_NAME, offer.sellerName)
                .withValue(LO_SELLER_LOGO_URL, offer.sellerLogoUrl)
                .withValue(LO_SELLER_RATING, offer.sellerRating)
                .withValue(LO_SELLER_REVIEW_COUNT, offer.sellerReviewCount)
                .withValue(LO_PRICE, offer.price)
                .withValue(LO_TOTAL_PRICE, offer.totalPrice)
                .withValue(LO_SHIPPING_COST, offer.shippingCost)
                .withValue(LO_TAX, offer.tax)
                .withValue(LO_CONDITION, offer.condition)
                .withValue(LO_BUY_URL, offer.buyUrl)
                .withValue(LO_AVAILABILITY, offer.availability)
                .withValue(LO_DEAL_NEWS_ID, offer.dealNewsId)
                .withValue(LO_DEAL_TITLE, offer.dealTitle)
                .withValue(LO_DEAL_SHORT_TITLE, offer.dealShortTitle)
                .withValue(LO_DEAL_MANU_PART_NUMBER, offer.dealManuPartNumber)
                .withValue(LO_DEAL_UPC, offer.dealUpc)
                .withValue(LO_DEAL_BUY_URL, offer.dealBuyUrl)
                .withValue(LO_DEAL_ICON_URL, offer.dealIconUrl)
                .withValue(LO_DEAL_SHIPPING, offer.dealShipping)
                .withValue(LO_DEAL_LIST_PRICE, offer.dealListPrice)
                .withValue(LO_DEAL_EXPIRATION, offer.dealExpiration)
                .withValue(LO_DEAL_PUBLISH_DATE, offer.dealPublishDate)
                .withValue(LO_DEAL_CATEGORY_NAME, offer.dealCategoryName)
                .withValue(LO_DEAL_VENDOR, offer.dealVendor)
                .withValue(LO_DEAL_SALE_PRICE, offer.dealSalePrice)
                .withValue(LO_DEAL_DESCRIPTION, offer.dealDescription)
                .withValue(LO_QUALITY, offer.quality)
                .withValue(LO_STORE_ID, offer.storeId)
                .withValue(LO_STORE_ICON, offer.storeIcon)
                .withValue(LO_STORE_NAME, offer.storeName)
                .withValue(OFFERS_PRIORITY, offer.priority)
                .build());
    }
}
