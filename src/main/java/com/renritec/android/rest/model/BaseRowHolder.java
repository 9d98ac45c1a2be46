package com.renritec.android.rest.model;

import android.view.View;

/**
 * Base of the view holder of a product row (ProductRowViewHolder).
 */
public class BaseRowHolder {

    public BaseRowHolder(View layout) {
    }
}
