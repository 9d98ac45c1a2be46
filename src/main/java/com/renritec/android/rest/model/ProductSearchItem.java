package com.renritec.android.rest.model;

/**
 * One product (or deal) of a search or a product lookup; a row of TBL_PRODUCT_DETAILS
 * (ProductDetailsDao).
 */
public class ProductSearchItem {
    public String thumbnailUrl;
    public String imageUrl;
    public String title;
    public String manufacturerPartNumber;
    public String upc;
    public String description;
    public String price;
    public String sellersCount;
    public String brand;
    public String itemId;
    public boolean flagged;
    public String localOfferId;
    /** News id of a deal result, "-1" for a product. */
    public String newsId;
    public String adType;
    public String shortTitle;
    public String shipping;
    public String expiration;
    public String bottomBarUrl;
    public String bottomBarText;
    public String providerName;
    public String publishDate;
    public String categoryName;
    public String shareUrl;
}
