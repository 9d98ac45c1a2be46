package com.renritec.android.rest.model;

import android.view.View;

/**
 * Base of the view holder of a deal row (DealRowViewHolder).
 */
public class BaseViewHolder {

    public BaseViewHolder(View layout) {
    }
}
