package com.renritec.android.rest.log;

import android.content.Context;
import android.database.Cursor;
import com.renritec.android.rest.data.provider.ShoppingAlertCategoryDao;

/**
 * Ids of the category panel shared by the deals and local coupons tabs. An id is the position of
 * the category in the list CategoryWorker downloads ("Stores", "Nearby", "My Deals", "Online", as
 * category_title0..3 in preferences), and the LOCAL_DEALS_CATEGORY_ID under which LocalDealsWorker
 * stores that tab's rows.
 */
public final class LocalDealsCategory {

    /** Stores near the user (LocalDealsWorker: /local/stores). */
    public static final int STORES = 0;
    /** Local coupons (LocalDealsWorker: /local/coupons). */
    public static final int LOCAL_DEALS = 1;
    /**
     * The detail screen's name for a row of the LOCAL_DEALS tab: the coupons of one store, already
     * downloaded with the tab (its analytics call them coupon entries).
     */
    public static final int NEARBY = LOCAL_DEALS;
    /**
     * The detail screen's name for a row of the STORES tab: that store's coupons, downloaded by
     * its link from /local/storecoupons (its analytics call them stores entries).
     */
    public static final int COUPONS = STORES;
    /** The deals tab category shown to a signed-in user ("My Deals"). */
    public static final int LOGGED_IN_CATEGORY = 2;
    /** The deals tab category shown to a signed-out user ("Online"). */
    public static final int LOGGED_OUT_CATEGORY = 3;

    /** Preference key: the local deals categories have been downloaded. */
    public static final String CATEGORIES_DOWNLOADED_KEY = "categories_downloaded";

    /** Result bundle key of CategoryWorker: true when the category list was stored. */
    public static final String successKey = "category_download_success";

    /** Positions of the named categories in the last list CategoryWorker stored. */
    public static byte storesIndex;
    public static byte nearbyIndex;
    public static byte myDealsIndex;
    public static byte onlineIndex;

    /** Hand-off of the local coupons tab's start category, from the deals tab or across a re-creation. */
    public static int SAVED_CATEGORY_ID;
    public static boolean SAVED_FROM_DEALS;

    public static boolean isCategoryChanged;
    public static boolean isCategoryLoaded;

    private LocalDealsCategory() {
    }

    /**
     * The name of a shopping alert category, as the category picker lists it, or null when no
     * downloaded category has that id.
     */
    public static String getAlertCategoryName(Context context, String categoryId) {
        String name = null;
        Cursor cursor = context.getContentResolver().query(ShoppingAlertCategoryDao.CONTENT_URI,
                new String[] {
                    ShoppingAlertCategoryDao.SHOPPING_ALERT_CATEGORY_NAME
                }, ShoppingAlertCategoryDao.SHOPPING_ALERT_CATEGORY_ID + "=?", new String[] {
                    categoryId
                }, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                name = cursor.getString(0);
            }
            cursor.close();
        }
        return name;
    }
}
