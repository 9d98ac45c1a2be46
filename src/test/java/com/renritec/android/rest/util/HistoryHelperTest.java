/*
 * Registers the history content provider, adds one barcode product lookup through
 * HistoryHelper.addHistory, and reads it back through a ContentResolver to check the column
 * positions the history screen relies on.
 */
package com.renritec.android.rest.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Bundle;

import com.renritec.android.rest.data.provider.DatabaseProvider;
import com.renritec.android.rest.data.provider.HistoryContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A product looked up by barcode becomes a history row the history screen reads by position.
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryHelperTest {

    @Test
    public void productLookupIsStoredAsHistoryRow() {
        // Registering under this authority is what lets the resolver's queries on
        // HistoryContract.CONTENT_URI reach the provider.
        Robolectric.buildContentProvider(DatabaseProvider.class).create(
                "com.renritec.android.rest.data.provider.DatabaseProvider");
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

        // The bundle ProductDetailFragment builds after a barcode lookup.
        Bundle history = new Bundle();
        history.putString("HISTORY_TITLE", "Garden Hose 50 ft");
        history.putString("HISTORY_ITEM_ID", "item-17");
        // Checked below against the pattern of four digits, then two-digit fields for the date and
        // time.
        history.putString("CREATION_DATE", HistoryHelper.getCurrentDate());
        history.putString("IMAGE_URL", "https://images.example/hose.png");
        history.putString("PRICE", "24.99");
        history.putString("NUM_OF_SELLER", "3");
        history.putString("SCAN_CODE", "036000291452");
        history.putString("HISTORY_TYPE", "ProductHistory");
        HistoryHelper.addHistory(RuntimeEnvironment.getApplication(), history);

        // The same sort order the history screen uses; with a single row only the count and the
        // positions matter.
        Cursor cursor = resolver.query(HistoryContract.CONTENT_URI, null, null, null,
                "CREATION_DATE desc, HISTORY_TYPE asc, _id desc");
        // The provider was created empty in this test, so the one added bundle gives exactly one
        // row.
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        // HistoryFragment: 4 title, 5 image, 20 product text, 21 history type.
        assertEquals("Garden Hose 50 ft", cursor.getString(4));
        assertEquals("https://images.example/hose.png", cursor.getString(5));
        assertEquals("036000291452", cursor.getString(20));
        assertEquals("ProductHistory", cursor.getString(21));
        // Column 3 holds the creation date as yyyy-MM-dd HH:mm:ss digits.
        assertTrue(cursor.getString(3).matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}"));
        cursor.close();
    }
}
