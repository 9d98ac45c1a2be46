/*
 * Names the table that links history ids to news ids, two columns in order, and builds its DDL,
 * insert SQL and statement bindings from that single COLUMNS array so the three stay in step. No
 * provider URI or operation builder is declared here; rows go in through a statement from
 * getInsertSql filled by bindValues, and upgradeTable rebuilds the table without copying rows.
 */
package com.renritec.android.rest.data.provider;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.provider.BaseColumns;

import com.renritec.android.rest.data.provider.schema.TableSql;

/**
 * TBL_NEWS_HISTORY: the news (deals) of history entries, by history id.
 */
public final class HistoryNewsDao extends DatabaseContract implements BaseColumns {

    public static final String TABLE_NAME = "TBL_NEWS_HISTORY";

    public static final String HISTORY_ID = "HISTORY_ID";
    public static final String NEWS_ID = "NEWS_ID";

    public static final String[] COLUMNS = new String[]{HISTORY_ID, NEWS_ID};

    static void createTable(SQLiteDatabase db) {
        TableSql.createTable(db, TABLE_NAME, COLUMNS, HISTORY_ID);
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
