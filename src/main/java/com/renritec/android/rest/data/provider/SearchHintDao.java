package com.renritec.android.rest.data.provider;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.provider.BaseColumns;

import com.renritec.android.rest.data.provider.schema.TableSql;

import java.util.ArrayList;

/**
 * TBL_SEARCH_HISTORY: the user's past search texts (DATA_TYPE 'PAST_SEARCH_TEXT') and the
 * server's hints for the text being typed ('SEARCH_HINT'). The search screen reads column 1.
 */
public final class SearchHintDao extends DatabaseContract implements BaseColumns {

    public static final String TABLE_NAME = "TBL_SEARCH_HISTORY";

    public static final Uri CONTENT_URI = Uri.parse(DatabaseContract.CONTENT_URI + "/" + TABLE_NAME);

    public static final String SEARCH_TEXT = "SEARCH_TEXT";   // 1
    public static final String DATA_TYPE = "DATA_TYPE";       // 2

    public static final String[] COLUMNS = new String[]{SEARCH_TEXT, DATA_TYPE};

    static void createTable(SQLiteDatabase db) {
        TableSql.createTable(db, TABLE_NAME, COLUMNS, DATA_TYPE);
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

    /**
     * Queues one insert of text under dataType on ops; nothing is written until the caller
     * applies the batch.
     */
    public static void addInsertOperation(Uri uri, ArrayList<ContentProviderOperation> ops,
            String text, String dataType) {
        ops.add(ContentProviderOperation.newInsert(uri)
                .withValue(SEARCH_TEXT, text)
                .withValue(DATA_TYPE, dataType)
                .build());
    }
}
