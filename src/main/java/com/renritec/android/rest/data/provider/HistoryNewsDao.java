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
 * TBL_NEWS_HISTORY: the news (deals) of history entries, by history id.
 */
public final class HistoryNewsDao extends DatabaseContract implements BaseColumns {

    public static final String TABLE_NAME = "TBL_NEWS_HISTORY";

    public static final String HISTORY_ID = "HISTORY_ID";
    public static final String NEWS_ID = "NEWS_ID";

    public static final String[] COLUMNS = new String[]{HISTORY_ID, NEWS_ID};

    private static final String[] TYPES = new String[]{"text", "text"};

    static void createTable(SQLiteDatabase db) {
        db.execSQL(TableSql.createTableSql(TABLE_NAME, COLUMNS, TYPES));
        db.execSQL(IndexSql.createIndexSql(TABLE_NAME, HISTORY_ID));
    }

    static void upgradeTable(SQLiteDatabase db) {
        try {
            db.execSQL("drop table " + TABLE_NAME);
        } catch (SQLException e) {
            Logger.error("DatabaseContent", "Inside HistoryNews table upgradeTable()", e);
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
