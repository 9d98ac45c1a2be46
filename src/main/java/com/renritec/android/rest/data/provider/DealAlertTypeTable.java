/*
 * Describes the deal alert type table: its URI and columns, a create statement plus an index on
 * alertTypeID, a drop-and-recreate upgrade, and the two-parameter insert with its binder that
 * bulkInsert uses for TBL_DEAL_ALERT_TYPE rows.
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

public final class DealAlertTypeTable extends DatabaseContract implements BaseColumns {
    /**
     * TABLE_NAME is a compile-time constant, so referencing it before its declaration still
     * appends /TBL_DEAL_ALERT_TYPE to the base URI.
     */
    public static final Uri CONTENT_URI = Uri.parse(DatabaseContract.CONTENT_URI + "/" + DealAlertTypeTable.TABLE_NAME);

    public static final String TABLE_NAME = "TBL_DEAL_ALERT_TYPE";

    public static final String _ID = "_id";

    public static final String ALERT_TYPE_ID = "alertTypeID";

    public static final String ALERT_TYPE = "alertType";

    public static final String[] COLUMNS = new String[]{_ID, ALERT_TYPE_ID, ALERT_TYPE};

    static void createTable(final SQLiteDatabase database) {
        final String table_deal_alert_type =
                "create table " + TABLE_NAME
                        + " (" + _ID + " integer primary key autoincrement"
                        + ", " + ALERT_TYPE_ID + " integer"
                        + ", " + ALERT_TYPE + " text"
                        + ");";

        database.execSQL(table_deal_alert_type);

        database.execSQL(
                IndexSql.createIndexSql(TABLE_NAME, ALERT_TYPE_ID));
    }

    /**
     * Drops and recreates the table, discarding all rows; a failed drop, such as for a missing
     * table, is logged and creation continues.
     */
    static void upgradeTable(final SQLiteDatabase database) {
        try {
            database.execSQL("drop table " + TABLE_NAME);
        } catch (SQLException e) {
            Logger.error("DatabaseContent", "Inside DealAlertType table upgradeTable()", e);
        }
        createTable(database);
    }

    /**
     * _id is omitted so SQLite assigns it; placeholder 1 is alertTypeID and placeholder 2 is
     * alertType, matching bindValues.
     */
    public static String getInsertSql() {
        return new StringBuffer(64)
                .append("INSERT INTO ")
                .append(TABLE_NAME)
                .append(" ( ")
                .append(ALERT_TYPE_ID)
                .append(", ")
                .append(ALERT_TYPE)
                .append(" ) ")
                .append(" VALUES (?, ?)").toString();
    }

    /**
     * ALERT_TYPE_ID must be present, since a missing key yields null from getAsInteger and
     * unboxing it throws; a missing ALERT_TYPE is bound as an empty string.
     */
    public static void bindValues(SQLiteStatement sql, ContentValues value) {
        sql.bindLong(1, value.getAsInteger(ALERT_TYPE_ID));
        String text = value.getAsString(ALERT_TYPE);
        if (text == null) {
            text = "";
        }
        sql.bindString(2, text);
    }

}
