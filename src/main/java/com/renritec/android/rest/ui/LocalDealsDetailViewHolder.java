package com.renritec.android.rest.ui;

import android.view.View;

import com.renritec.android.rest.model.LocalDealDetailViewHolderBase;

/**
 * Row holder for local deal detail rows; binding comes from LocalDealDetailViewHolderBase.
 */
final class LocalDealsDetailViewHolder extends LocalDealDetailViewHolderBase
{
    public LocalDealsDetailViewHolder(View view)
    {
        super(view);
    }
}
