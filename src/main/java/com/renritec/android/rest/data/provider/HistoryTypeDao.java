/*
 * Names the table of history entry kinds, an id column and a kind column, and builds its DDL,
 * insert SQL and statement bindings from the one COLUMNS array so they stay in step. Rows go in
 * through a statement from getInsertSql and bindValues; upgradeTable drops and recreates the table
 * without copying rows.
 */
package com.renritec.android.rest.data.provider;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.provider.BaseColumns;

import com.renritec.android.rest.data.provider.schema.TableSql;

/**
 * TBL_HISTORY_TYPE: the kinds of history entries.
 */
public final class HistoryTypeDao extends DatabaseContract implements BaseColumns {

    public static final String TABLE_NAME = "TBL_HISTORY_TYPE";

    public static final String HISTORY_TYPE_ID = "HISTORY_TYPE_ID";
    public static final String HISTORY_TYPE = "HISTORY_TYPE";

    public static final String[] COLUMNS = new String[]{HISTORY_TYPE_ID, HISTORY_TYPE};

    static void createTable(SQLiteDatabase db) {
        // HISTORY_TYPE_ID is declared "integer", so kind ids compare as numbers: 2 sorts before
        // 10.
        TableSql.createTable(db, TABLE_NAME, COLUMNS, HISTORY_TYPE_ID, HISTORY_TYPE_ID, "integer");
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
