package com.renritec.android.rest.data.provider.schema;

import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.renritec.android.rest.log.Logger;

/**
 * SQL of the tables whose columns are listed in one array: the column order of the array is the
 * column order of the table (after _id), of the insert statement and of its bindings.
 */
public final class TableSql {

    /**
     * Creates the table and its index on indexed. A column is text unless typed, pairs of column
     * and type, names it: (db, "TBL_HISTORY_TYPE", {"HISTORY_TYPE_ID", "HISTORY_TYPE"},
     * "HISTORY_TYPE_ID", "HISTORY_TYPE_ID", "integer") runs "create table TBL_HISTORY_TYPE (_id
     * integer primary key autoincrement, HISTORY_TYPE_ID integer, HISTORY_TYPE text);".
     */
    public static void createTable(SQLiteDatabase db, String tableName, String[] columns,
            String indexed, String... typed) {
        StringBuilder sql = new StringBuilder("create table ").append(tableName)
                .append(" (_id integer primary key autoincrement");
        for (String column : columns) {
            String type = "text";
            for (int i = 0; i < typed.length; i += 2) {
                if (typed[i].equals(column)) {
                    type = typed[i + 1];
                }
            }
            sql.append(", ").append(column).append(' ').append(type);
        }
        db.execSQL(sql.append(");").toString());
        db.execSQL(IndexSql.createIndexSql(tableName, indexed));
    }

    /**
     * Drops the table before an upgrade creates it again, so every stored row is lost. A failed
     * drop, for example when the table does not exist, is only logged.
     */
    public static void dropTable(SQLiteDatabase db, String tableName) {
        try {
            db.execSQL("drop table " + tableName);
        } catch (SQLException e) {
            Logger.error("DatabaseContent", "Inside " + tableName + " upgradeTable()", e);
        }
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
