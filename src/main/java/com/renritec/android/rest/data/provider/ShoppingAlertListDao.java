/*
 * Defines the shopping alert list table: its name, its provider URIs, its twelve columns and their
 * order, and the SQL built from that order. createTable and upgradeTable hand the work to
 * TableSql, and an upgrade loses every stored alert. getInsertSql and bindValues belong together,
 * since both follow the order of COLUMNS. addInsertOperation maps a ShoppingAlert's fields onto
 * the same columns by name, for a batch the caller applies.
 */
package com.renritec.android.rest.data.provider;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.provider.BaseColumns;

import com.renritec.android.rest.data.provider.schema.TableSql;
import com.renritec.android.rest.model.ShoppingAlert;

import java.util.ArrayList;

/**
 * TBL_SHOPPING_ALERT_LIST: the user's shopping alerts, one row per alert, in the column order of
 * the alert list's query.
 */
public final class ShoppingAlertListDao extends DatabaseContract implements BaseColumns {

    public static final String TABLE_NAME = "TBL_SHOPPING_ALERT_LIST";

    public static final Uri CONTENT_URI = Uri.parse(DatabaseContract.CONTENT_URI + "/" + TABLE_NAME);

    /**
     * The provider runs the selection given with this URI as a whole SQL query (the alert list
     * joins its alerts with their category names).
     */
    public static final Uri CONTENT_URI_RAW_QUERY = Uri.parse(DatabaseContract.CONTENT_URI
            + "/TBL_SHOPPING_ALERT_LIST_RAW_QUERY");

    /**
     * The number beside each column is its 1-based position in COLUMNS, which is also its bind
     * index in the insert statement.
     */
    public static final String SHOPPING_ALERT_LIST_ALERT_ID = "SHOPPING_ALERT_LIST_ALERT_ID";                   // 1
    public static final String SHOPPING_ALERT_LIST_KEYWORD = "SHOPPING_ALERT_LIST_KEYWORD";                     // 2
    public static final String SHOPPING_ALERT_LIST_CATEGORY = "SHOPPING_ALERT_LIST_CATEGORY";                   // 3
    public static final String SHOPPING_ALERT_LIST_PRICE = "SHOPPING_ALERT_LIST_PRICE";                         // 4
    public static final String SHOPPING_ALERT_LIST_EMAIL_ON_STATUS = "SHOPPING_ALERT_LIST_EMAIL_ON_STATUS";     // 5
    public static final String SHOPPING_ALERT_LIST_PUSH_ON_STATUS = "SHOPPING_ALERT_LIST_PUSH_ON_STATUS";       // 6
    public static final String SHOPPING_ALERT_LIST_ALERT_TYPE = "SHOPPING_ALERT_LIST_ALERT_TYPE";               // 7
    public static final String SHOPPING_ALERT_LIST_ALERT_CREATE_DATE = "SHOPPING_ALERT_LIST_ALERT_CREATE_DATE"; // 8
    public static final String SHOPPING_ALERT_LIST_IMAGE_URL = "SHOPPING_ALERT_LIST_IMAGE_URL";                 // 9
    public static final String SHOPPING_ALERT_LIST_LOCALDEALS_ON_STATUS = "SHOPPING_ALERT_LIST_LOCALDEALS_ON_STATUS"; // 10
    public static final String SHOPPING_ALERT_LIST_UPC = "SHOPPING_ALERT_LIST_UPC";                             // 11
    public static final String SHOPPING_ALERT_LIST_MANU_PART_NUMBER = "SHOPPING_ALERT_LIST_MANU_PART_NUMBER";   // 12

    /**
     * This order is the column order of the table after _id, of the insert and of its bindings. A
     * column listed here is also stored through addInsertOperation only if that method sets a
     * value for it by name.
     */
    public static final String[] COLUMNS = new String[]{SHOPPING_ALERT_LIST_ALERT_ID,
            SHOPPING_ALERT_LIST_KEYWORD, SHOPPING_ALERT_LIST_CATEGORY, SHOPPING_ALERT_LIST_PRICE,
            SHOPPING_ALERT_LIST_EMAIL_ON_STATUS, SHOPPING_ALERT_LIST_PUSH_ON_STATUS,
            SHOPPING_ALERT_LIST_ALERT_TYPE, SHOPPING_ALERT_LIST_ALERT_CREATE_DATE,
            SHOPPING_ALERT_LIST_IMAGE_URL, SHOPPING_ALERT_LIST_LOCALDEALS_ON_STATUS,
            SHOPPING_ALERT_LIST_UPC, SHOPPING_ALERT_LIST_MANU_PART_NUMBER};

    /**
     * Only ALERT_ID gets a type pair, so it is integer and the other eleven columns are text:
     * "create table TBL_SHOPPING_ALERT_LIST (_id integer primary key autoincrement,
     * SHOPPING_ALERT_LIST_ALERT_ID integer, SHOPPING_ALERT_LIST_KEYWORD text, ...)". The index is
     * on ALERT_ID as well.
     */
    static void createTable(SQLiteDatabase db) {
        // The alert id is a number, so the list's "order by ... ALERT_ID desc" puts the newest first.
        TableSql.createTable(db, TABLE_NAME, COLUMNS, SHOPPING_ALERT_LIST_ALERT_ID,
                SHOPPING_ALERT_LIST_ALERT_ID, "integer");
    }

    /**
     * The drop must come first, or the create would fail on the existing table. A failed drop is
     * only logged, so the create still runs.
     */
    static void upgradeTable(SQLiteDatabase db) {
        TableSql.dropTable(db, TABLE_NAME);
        createTable(db);
    }

    /**
     * Gives "INSERT INTO TBL_SHOPPING_ALERT_LIST ( SHOPPING_ALERT_LIST_ALERT_ID, ...,
     * SHOPPING_ALERT_LIST_MANU_PART_NUMBER )  VALUES (?, ..., ?)" with twelve placeholders.
     */
    public static String getInsertSql() {
        return TableSql.insertSql(TABLE_NAME, COLUMNS);
    }

    /**
     * The statement must be compiled from getInsertSql(). Index i + 1 takes COLUMNS[i], so
     * ALERT_ID binds at 1 and MANU_PART_NUMBER at 12.
     */
    public static void bindValues(SQLiteStatement statement, ContentValues values) {
        TableSql.bindValues(statement, values, COLUMNS);
    }

    /**
     * Queues one insert on ops; nothing is written until the caller applies the batch.
     */
    public static void addInsertOperation(Uri uri, ArrayList<ContentProviderOperation> ops,
            ShoppingAlert alert) {
        // Every ShoppingAlert field is a String, so the alert id arrives as text. SQLite's integer
        // affinity stores numeric text in the ALERT_ID column as an integer.
        ops.add(ContentProviderOperation.newInsert(uri)
                .withValue(SHOPPING_ALERT_LIST_ALERT_ID, alert.alertId)
                .withValue(SHOPPING_ALERT_LIST_KEYWORD, alert.keyword)
                .withValue(SHOPPING_ALERT_LIST_CATEGORY, alert.category)
                .withValue(SHOPPING_ALERT_LIST_PRICE, alert.price)
                .withValue(SHOPPING_ALERT_LIST_EMAIL_ON_STATUS, alert.emailOn)
                .withValue(SHOPPING_ALERT_LIST_PUSH_ON_STATUS, alert.pushOn)
                .withValue(SHOPPING_ALERT_LIST_ALERT_TYPE, alert.alertType)
                .withValue(SHOPPING_ALERT_LIST_ALERT_CREATE_DATE, alert.alertCreateDate)
                .withValue(SHOPPING_ALERT_LIST_IMAGE_URL, alert.imageUrl)
                .withValue(SHOPPING_ALERT_LIST_LOCALDEALS_ON_STATUS, alert.localDealsOn)
                .withValue(SHOPPING_ALERT_LIST_UPC, alert.upc)
                .withValue(SHOPPING_ALERT_LIST_MANU_PART_NUMBER, alert.manuPartNumber)
                .build());
    }
}
