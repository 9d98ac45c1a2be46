/*
 * Defines the deal alert history table and the SQL the provider's bulk insert uses for it: column
 * names, a create statement plus an index on alertHistoryID, a drop-and-recreate upgrade, a
 * six-column insert, and binding of one ContentValues row onto that insert. bindValues fills
 * parameters in the order getInsertSql lists the columns, so the two must stay aligned.
 */
package com.renritec.android.rest.data.provider;

import android.content.ContentValues;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.provider.BaseColumns;

import com.renritec.android.rest.data.provider.schema.IndexSql;
import com.renritec.android.rest.log.Logger;

public final class DealAlertHistoryTable extends DatabaseContract implements BaseColumns {
    /**
     * TABLE_NAME is a compile-time constant, so using it before its declaration still yields the
     * name, giving DatabaseContract.CONTENT_URI followed by /TBL_DEAL_ALERT_HISTORY.
     */
    public static final Uri CONTENT_URI = Uri.parse(DatabaseContract.CONTENT_URI + "/" + DealAlertHistoryTable.TABLE_NAME);

    public static final String TABLE_NAME = "TBL_DEAL_ALERT_HISTORY";

    public static final String ALERT_HISTORY_ID = "alertHistoryID";

    public static final String ALERT_TYPE = "alertType";

    /**
     * Same value as BaseColumns._ID; buildSelection in the provider matches rows on this column.
     */
    public static final String _ID = "_id";

    public static final String KEY_WORD = "keyword";

    public static final String PRICE = "price";

    public static final String IS_DELETED = "isDeleted";

    public static final String NEWS_ID = "newsID";

    public static final String[] COLUMNS = new String[]{_ID, ALERT_HISTORY_ID, ALERT_TYPE, KEY_WORD, PRICE, IS_DELETED, NEWS_ID};

    static void createTable(final SQLiteDatabase database) {
        final String table_deal_alert_history =
                "create table " + TABLE_NAME
                        + " (" + _ID + " integer primary key autoincrement"
                        + ", " + ALERT_HISTORY_ID + " integer"
                        + ", " + ALERT_TYPE + " text"
                        + ", " + KEY_WORD + " text"
                        + ", " + PRICE + " real"
                        + ", " + IS_DELETED + " integer"
                        + ", " + NEWS_ID + " integer"
                        + ");";

        database.execSQL(table_deal_alert_history);

        database.execSQL(
                IndexSql.createIndexSql(TABLE_NAME, ALERT_HISTORY_ID));
    }

    /**
     * Drops and recreates the table, so all existing rows are lost; if the drop fails, for example
     * because the table does not exist, the error is logged and creation still proceeds.
     */
    static void upgradeTable(final SQLiteDatabase database) {
        try {
            database.execSQL("drop table " + TABLE_NAME);
        } catch (SQLException e) {
            Logger.error("DatabaseContent", "Inside DealAlertHistory table upgradeTable()", e);
        }
        createTable(database);
    }

    /**
     * _id is left out so SQLite assigns it through autoincrement; the six placeholders map to
     * columns 1 to 6 in the listed order.
     */
    public static String getInsertSql() {
        return new StringBuffer(64)
                .append("INSERT INTO ")
                .append(TABLE_NAME)
                .append(" ( ")
                .append(ALERT_HISTORY_ID)
                .append(", ")
                .append(ALERT_TYPE)
                .append(", ")
                .append(KEY_WORD)
                .append(", ")
                .append(PRICE)
                .append(", ")
                .append(IS_DELETED)
                .append(", ")
                .append(NEWS_ID)
                .append(" ) ")
                .append(" VALUES (?, ?, ?, ?, ?, ?)").toString();
    }

    /**
     * ALERT_HISTORY_ID, PRICE, IS_DELETED and NEWS_ID must be present: getAsInteger and
     * getAsDouble return null for a missing key and unboxing it throws. Missing text columns are
     * bound as empty strings instead of NULL.
     */
    public static void bindValues(SQLiteStatement sql, ContentValues value) {
        sql.bindLong(1, value.getAsInteger(ALERT_HISTORY_ID));
        String text = value.getAsString(ALERT_TYPE);
        if (text == null) {
            text = "";
        }
        sql.bindString(2, text);

        text = value.getAsString(KEY_WORD);
        if (text == null) {
            text = "";
        }
        sql.bindString(3, text);
        sql.bindDouble(4, value.getAsDouble(PRICE));
        sql.bindLong(5, value.getAsInteger(IS_DELETED));
        sql.bindLong(6, value.getAsInteger(NEWS_ID));
    }

}
