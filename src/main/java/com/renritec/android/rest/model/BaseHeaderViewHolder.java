package com.renritec.android.rest.model;

import android.view.View;

/**
 * Base of the view holder of a header row (HeaderViewHolder).
 */
public class BaseHeaderViewHolder {

    public BaseHeaderViewHolder(View layout) {
    }
}
