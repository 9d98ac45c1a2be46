package com.renritec.android.rest.model;

/**
 * One deals category from the category feed: its title and the feed link relative to the deals
 * host (CategoryWorker).
 */
public class CategoryItem {
    public String title;
    public String link;
}
