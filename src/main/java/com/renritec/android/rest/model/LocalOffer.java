package com.renritec.android.rest.model;

/**
 * One offer for a product: an online seller ("b"), a deal ("a") or a local store ("z"); a row of
 * TBL_PRODUCT_OFFERS (OffersTable).
 */
public class LocalOffer {
    public String offerId;
    public String sellerName;
    public String sellerLogoUrl;
    public String sellerRating;
    public String sellerReviewCount;
    public String price;
    public String totalPrice;
    public String shippingCost;
    public String tax;
    public String condition;
    public String buyUrl;
    public String availability;
    public String dealNewsId;
    public String dealTitle;
    public String dealShortTitle;
    public String dealManuPartNumber;
    public String dealUpc;
    public String dealBuyUrl;
    public String dealIconUrl;
    public String dealShipping;
    public String dealListPrice;
    public String dealExpiration;
    public String dealPublishDate;
    public String dealCategoryName;
    public String dealVendor;
    public String dealSalePrice;
    public String dealDescription;
    /** Rank inside a priority; the offers list is ordered by priority, then by this. */
    public int quality;
    public String storeId;
    public String storeIcon;
    public String storeName;
    /** Offer type, "a", "b" or "z"; OFFERS_PRIORITY. */
    public String priority;
}
