package com.renritec.android.rest.model;

/**
 * One entry of the user's history (news, product, QR code or wish); a row of TBL_HISTORY
 * (HistoryContract).
 */
public class HistoryItem {
    /** Server id of the entry; HISTORY_ID. */
    public String historyId;
    public String newsId;
    public String creationDate;
    public String title;
    public String imageUrl;
    public String salePrice;
    public String shortTitle;
    /** Category name, or the category id of a "Category" wish. */
    public String category;
    public String publishDate;
    public String expiration;
    public String shipping;
    public String description;
    public String buyUrl;
    public String manuPartNumber;
    public String upc;
    public String brand;
    public String vendor;
    /** Kind of a wish ("Keyword", "Category", ...). */
    public String alertType;
    public String price;
    /** Scanned barcode or QR code text. */
    public String scanCode;
    /** NewsHistory, ProductHistory, QRCodeHistory or WishHistory. */
    public String historyType;
}
