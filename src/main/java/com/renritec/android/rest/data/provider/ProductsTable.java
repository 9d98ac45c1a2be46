package com.renritec.android.rest.data.provider;

/**
 * The name the product screen uses for TBL_PRODUCT_DETAILS; the table is ProductDetailsDao's.
 */
public final class ProductsTable extends ProductDetailsDao {
}
