package com.renritec.android.rest.data.provider.schema;

public final class IndexSql {

    /**
     * Example: ("TBL_STORE_LOCATION", "_id") gives "create index tbl_store_location__id on
     * TBL_STORE_LOCATION (_id);".
     */
    public static String createIndexSql(String tableName, String indexedType) {
        String s =
            "create index " + tableName.toLowerCase() + "_" + indexedType + " on " + tableName + " (" + indexedType + ");";

        return s;
    }
}
