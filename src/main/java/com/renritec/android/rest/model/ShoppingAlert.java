package com.renritec.android.rest.model;

/**
 * One shopping alert of the user; a row of TBL_SHOPPING_ALERT_LIST (ShoppingAlertListDao).
 */
public class ShoppingAlert {
    public String alertId;
    public String keyword;
    public String category;
    public String price;
    public String emailOn;
    public String pushOn;
    public String alertType;
    public String alertCreateDate;
    public String imageUrl;
    public String localDealsOn;
    public String upc;
    public String manuPartNumber;
}
