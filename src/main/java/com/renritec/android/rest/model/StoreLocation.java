package com.renritec.android.rest.model;

/**
 * One store that has a product in stock; a row of TBL_STORE_LOCATION (StoreLocationTable).
 */
public class StoreLocation {
    public String address;
    public String city;
    public String state;
    public String phone;
    public String zipcode;
    public String available;
    public String id;
}
