package com.renritec.android.rest.model;

/**
 * One deal of a category feed; a row of TBL_DEAL (DealTable).
 */
public class Deal {
    /** Category (tab) the deal was downloaded for; DEAL_CATEGORY_ID. */
    public int categoryId;
    public String iconUrl;
    public String title;
    public String shortTitle;
    public String salePrice;
    public String shipping;
    public String publishDate;
    public String expiration;
    public String categoryName;
    public String description;
    public String buyUrl;
    public String manuPartNumber;
    public String newsId;
}
