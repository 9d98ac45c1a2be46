package com.renritec.android.rest.data.provider.schema;

import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteStatement;

/**
 * SQL of the tables whose columns are listed in one array: the column order of the array is the
 * column order of the table (after _id), of the insert statement and of its bindings.
 */
public final class TableSql {

    /**
     * Example: ("TBL_SEARCH_HISTORY", {"SEARCH_TEXT", "DATA_TYPE"}, {"text", "text"}) gives
     * "create table TBL_SEARCH_HISTORY (_id integer primary key autoincrement, SEARCH_TEXT text,
     * DATA_TYPE text);". With types null every column is text.
     */
    public static String createTableSql(String tableName, String[] columns, String[] types) {
        StringBuilder sql = new StringBuilder(64 + columns.length * 32);
        sql.append("create table ").append(tableName)
                .append(" (_id integer primary key autoincrement");
        for (int i = 0; i < columns.length; i++) {
            sql.append(", ").append(columns[i]).append(' ')
                    .append(types == null ? "text" : types[i]);
        }
        return sql.append(");").toString();
    }

    public static String insertSql(String tableName, String[] columns) {
        StringBuilder sql = new StringBuilder(32 + columns.length * 32);
        StringBuilder values = new StringBuilder(columns.length * 3);
        sql.append("INSERT INTO ").append(tableName).append(" ( ");
        for (int i = 0; i < columns.length; i++) {
            if (i > 0) {
                sql.append(", ");
                values.append(", ");
            }
            sql.append(columns[i]);
            values.append('?');
        }
        return sql.append(" )  VALUES (").append(values).append(')').toString();
    }

    /**
     * Binds the values of the columns in the order of insertSql(), 1-based; a missing value is
     * bound as NULL.
     */
    public static void bindValues(SQLiteStatement statement, ContentValues values, String[] columns) {
        for (int i = 0; i < columns.length; i++) {
            DatabaseUtils.bindObjectToProgram(statement, i + 1, values.get(columns[i]));
        }
    }
}
