package com.renritec.android.rest.model;

/**
 * One local deal (a coupon or a store) of a local deals tab; a row of TBL_LOCAL_DEALS_CATEGORY
 * (LocalDealsCategoryTable).
 */
public class LocalDealItem {
    /** Tab the item was downloaded for; LOCAL_DEALS_CATEGORY_ID. */
    public int categoryId;
    public String storeName;
    public String title;
    public String description;
    public String discount;
    public String expiration;
    public String couponWebUrl;
    public String imageUrl;
    public String address;
    public String distance;
    public String storeLogoUrl;
    /** Link of the store's coupon list, handed to the detail screen. */
    public String detailLink;
    public String phone;
    public String couponCode;
    public String couponPdfUrl;
    public String latitude;
    public String longitude;
    /** Position in the server's list; the list is ordered by it. */
    public int index;
}
