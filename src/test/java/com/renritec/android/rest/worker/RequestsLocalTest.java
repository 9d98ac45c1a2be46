package com.renritec.android.rest.worker;

import static com.renritec.android.rest.worker.WorkerCalls.bundle;
import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import com.renritec.android.rest.data.provider.LocalDealsCategoryTable;
import com.renritec.android.rest.data.provider.OffersTable;
import com.renritec.android.rest.data.provider.StoreLocationTable;
import com.renritec.android.stubs.server.StandInServer;

import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The local calls: the stores near a point or zip code that stock a product, and local coupons,
 * stores and one store's coupons, as the server works them out from the stores' coordinates.
 */
@RunWith(RobolectricTestRunner.class)
public class RequestsLocalTest {

    private static final String BUNDLE_ID = "com.renritec.android.localdeals.bundleId";
    private WorkerCalls calls;

    @BeforeClass
    public static void startServer() throws Exception {
        StandInServer.ensureRunning();
    }

    @Before
    public void setUp() throws Exception {
        calls = new WorkerCalls();
        // a fix in San Francisco (SoMa), and a zip code in Manhattan
        calls.prefs().edit().putString("lat", "37.7726").putString("lon", "-122.4099")
                .putString("user_entered_zip", "10001").commit();
    }

    @After
    public void tearDown() throws Exception {
        calls.close();
    }

    private Bundle localOffers(String productId, byte mode) throws Exception {
        return calls.call(m -> m.requestLocalOffers(bundle("productdetaillocalofferid", productId,
                "productdetaildownloadmode", mode)));
    }

    private String zOffers() {
        return calls.column(OffersTable.CONTENT_URI, "LO_STORE_NAME || ' ' || LO_PRICE", "OFFERS_PRIORITY='z'",
                "LO_QUALITY").toString();
    }

    @Test
    public void storesStockingAProductNearAPointOrAZip() throws Exception {
        assertEquals("Success", localOffers("1001", (byte) 11).getString("response_status"));
        assertEquals("[ShopMart Mission 469.99, Gadget Depot SoMa 479.00]", zOffers());
        assertEquals(Arrays.asList("s1", "s2"), calls.column(StoreLocationTable.contentUri, "ID", null, "_id"));

        localOffers("1002", (byte) 12);
        assertEquals("[ShopMart Midtown 399.99]", zOffers());
        assertEquals(Collections.singletonList("s4 10001"),
                calls.column(StoreLocationTable.contentUri, "ID || ' ' || ZIPCODE", null, null));

        // the laptop is stocked in San Francisco only
        Bundle none = localOffers("1005", (byte) 12);
        assertEquals("Failure", none.getString("response_status"));
        assertEquals("[]", zOffers());
    }

    private Bundle localDeals(int tab, byte mode, String link) throws Exception {
        return calls.call(m -> m.requestLocalDeals(bundle(BUNDLE_ID, tab, "localdealsdownloadmode", mode,
                "localdealsdetaillink", link)));
    }

    private String rows(int tab, String column) {
        return calls.column(LocalDealsCategoryTable.CONTENT_URI, column, "LOCAL_DEALS_CATEGORY_ID=" + tab,
                "LOCAL_DEALS_INDEX").toString();
    }

    @Test
    public void couponsStoresAndStoreCouponsNearAPointOrAZip() throws Exception {
        // coupons within 10 miles of the fix: the Oakland store's too, nearest store first
        localDeals(1, (byte) 11, null);
        assertEquals("[ShopMart Mission 0.4, ShopMart Mission 0.4, Gadget Depot SoMa 1.6, Grocer Oakland 7.6, "
                + "Grocer Oakland 7.6]", rows(1, "LOCAL_DEALS_STORE_NAME || ' ' || LOCAL_DEALS_DISTANCE"));
        assertEquals("https://www.dealfinder.example/coupons/c1.pdf", calls.column(LocalDealsCategoryTable.CONTENT_URI,
                "LOCAL_DEALS_COUPON_PDF_URL", "LOCAL_DEALS_CATEGORY_ID=1 AND LOCAL_DEALS_INDEX=0", null).get(0));

        // the stores tab asks within 3 miles: not Oakland
        localDeals(0, (byte) 11, null);
        assertEquals("[ShopMart Mission, Gadget Depot SoMa]", rows(0, "LOCAL_DEALS_STORE_NAME"));

        localDeals(1, (byte) 12, null);
        assertEquals("[$5 off $50]", rows(1, "LOCAL_DEALS_TITLE"));

        // a store's coupons, by the link of its row
        localDeals(5, (byte) 12, "stores/s3");
        assertEquals("[Buy one pizza, get one free, Tissues: 2 packs for $40]", rows(5, "LOCAL_DEALS_TITLE"));

        // without a location the server cannot tell what is near
        Bundle nowhere = localDeals(1, (byte) 13, null);
        assertEquals("Failure", nowhere.getString("response_status"));
        assertEquals("[]", rows(1, "LOCAL_DEALS_TITLE"));
    }
}
