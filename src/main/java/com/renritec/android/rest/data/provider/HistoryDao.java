package com.renritec.android.rest.data.provider;

/**
 * The name DatabaseProvider's bulk insert uses for TBL_HISTORY; the table is HistoryContract's.
 */
public final class HistoryDao extends HistoryContract {
}
