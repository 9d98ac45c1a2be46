/*
 * Adds nothing to HistoryViewHolderBase; it only passes the row view to the base constructor.
 */
package com.renritec.android.rest.ui;

import android.view.View;

import com.renritec.android.rest.model.HistoryViewHolderBase;

final class HistoryViewHolder extends HistoryViewHolderBase
{
    public HistoryViewHolder(View view)
    {
        super(view);
    }
}
