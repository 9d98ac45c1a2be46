/*
 * Adds nothing to LocalDealViewHolderBase; it only passes the row view to the base constructor.
 */
package com.renritec.android.rest.ui;

import android.view.View;

import com.renritec.android.rest.model.LocalDealViewHolderBase;

final class LocalDealsViewHolder extends LocalDealViewHolderBase
{
    public LocalDealsViewHolder(View view)
    {
        super(view);
    }
}
