package com.renritec.android.rest.data.provider;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.provider.BaseColumns;

import com.renritec.android.rest.data.provider.schema.TableSql;

/**
 * TBL_SHOOPING_ALERT_CATEGORY (sic, the name the provider matches): the categories a shopping
 * alert can be set on. The category screen reads column 1 (id) and 2 (name); the alert list
 * joins SHOPPING_ALERT_CATEGORY_ID to the alert's category.
 */
public final class ShoppingAlertCategoryDao extends DatabaseContract implements BaseColumns {

    public static final String TABLE_NAME = "TBL_SHOOPING_ALERT_CATEGORY";

    public static final Uri CONTENT_URI = Uri.parse(DatabaseContract.CONTENT_URI + "/" + TABLE_NAME);

    public static final String SHOPPING_ALERT_CATEGORY_ID = "SHOPPING_ALERT_CATEGORY_ID";       // 1
    public static final String SHOPPING_ALERT_CATEGORY_NAME = "SHOPPING_ALERT_CATEGORY_NAME";   // 2

    public static final String[] COLUMNS = new String[]{SHOPPING_ALERT_CATEGORY_ID,
            SHOPPING_ALERT_CATEGORY_NAME};

    static void createTable(SQLiteDatabase db) {
        TableSql.createTable(db, TABLE_NAME, COLUMNS, SHOPPING_ALERT_CATEGORY_ID);
    }

    static void upgradeTable(SQLiteDatabase db) {
        TableSql.dropTable(db, TABLE_NAME);
        createTable(db);
    }

    public static String getInsertSql() {
        return TableSql.insertSql(TABLE_NAME, COLUMNS);
    }

    public static void bindValues(SQLiteStatement statement, ContentValues values) {
        TableSql.bindValues(statement, values, COLUMNS);
    }
}
