/*
 * Builds a CREATE INDEX statement named from the lowercased table name, an underscore and the
 * column.
 */
package com.renritec.android.rest.data.provider.schema;

public final class IndexSql {

    public static String createIndexSql(String tableName, String indexedColumn) {
        return "create index " + tableName.toLowerCase() + "_" + indexedColumn + " on " + tableName
                + " (" + indexedColumn + ");";
    }
}
