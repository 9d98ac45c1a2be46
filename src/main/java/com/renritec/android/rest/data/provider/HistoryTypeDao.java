package com.renritec.android.rest.data.provider;

import android.content.ContentValues;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.provider.BaseColumns;

import com.renritec.android.rest.data.provider.schema.IndexSql;
import com.renritec.android.rest.data.provider.schema.TableSql;
import com.renritec.android.rest.log.Logger;

/**
 * TBL_HISTORY_TYPE: the kinds of history entries.
 */
public final class HistoryTypeDao extends DatabaseContract implements BaseColumns {

    public static final String TABLE_NAME = "TBL_HISTORY_TYPE";

    public static final String HISTORY_TYPE_ID = "HISTORY_TYPE_ID";
    public static final String HISTORY_TYPE = "HISTORY_TYPE";

    public static final String[] COLUMNS = new String[]{HISTORY_TYPE_ID, HISTORY_TYPE};

    private static final String[] TYPES = new String[]{"integer", "text"};

    static void createTable(SQLiteDatabase db) {
        db.execSQL(TableSql.createTableSql(TABLE_NAME, COLUMNS, TYPES));
        db.execSQL(IndexSql.createIndexSql(TABLE_NAME, HISTORY_TYPE_ID));
    }

    static void upgradeTable(SQLiteDatabase db) {
        try {
            db.execSQL("drop table " + TABLE_NAME);
        } catch (SQLException e) {
            Logger.error("DatabaseContent", "Inside HistoryType table upgradeTable()", e);
        }
        createTable(db);
    }

    public static String getInsertSql() {
        return TableSql.insertSql(TABLE_NAME, COLUMNS);
    }

    public static void bindValues(SQLiteStatement statement, ContentValues values) {
        TableSql.bindValues(statement, values, COLUMNS);
    }
}
