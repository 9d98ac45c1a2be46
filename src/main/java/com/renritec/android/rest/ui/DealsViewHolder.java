/*
 * Adds nothing to DealViewHolderBase; it only passes the row view to the base constructor.
 */
package com.renritec.android.rest.ui;

import android.view.View;

import com.renritec.android.rest.model.DealViewHolderBase;

final class DealsViewHolder extends DealViewHolderBase
{
    public DealsViewHolder(View view)
    {
        super(view);
    }
}
