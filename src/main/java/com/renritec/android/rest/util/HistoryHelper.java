package com.renritec.android.rest.util;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;

import com.renritec.android.rest.data.provider.HistoryContract;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Entries the app itself adds to the user's history (scanned codes, products looked up by
 * barcode), stored in TBL_HISTORY next to the entries downloaded from the server.
 */
public final class HistoryHelper {

    /** Set by the history screen when it wants the sign-in offered. */
    public static boolean showJanrainLogin;

    private static final List<String> COLUMNS = Arrays.asList(HistoryContract.COLUMNS);

    private HistoryHelper() {
    }

    /**
     * Now, as "yyyy-MM-dd HH:mm:ss": it sorts as text, and the history screen reads the date
     * part.
     */
    public static String getCurrentDate() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    /**
     * Adds one history row. The bundle's keys are the table's column names, except
     * HISTORY_TITLE, which is the TITLE column; keys the table has no column for are not stored.
     */
    public static void addHistory(Context context, Bundle history) {
        ContentValues values = new ContentValues();
        for (String key : history.keySet()) {
            String column = "HISTORY_TITLE".equals(key) ? HistoryContract.TITLE : key;
            if (COLUMNS.contains(column)) {
                values.put(column, history.getString(key));
            }
        }
        context.getContentResolver().insert(HistoryContract.CONTENT_URI, values);
    }
}
