package com.renritec.android.rest.ui;

import android.content.SharedPreferences;
import android.os.Bundle;

import com.renritec.android.R;
import com.renritec.android.rest.log.AppPreferences;
import com.renritec.android.rest.log.LocalDealsCategory;
import com.renritec.android.rest.log.Logger;
import com.renritec.android.rest.util.DeviceUtils;
import com.renritec.android.rest.util.DialogUtils;
import com.renritec.android.rest.util.NetworkUtils;

/**
 * The deals tab (tab 0 of HomeTabActivity): the deals of one category of the list CategoryWorker
 * stores (category_title&lt;i&gt;, category_link&lt;i&gt;, category_count), downloaded first when
 * the category is not in it. A signed-in user starts on LocalDealsCategory.LOGGED_IN_CATEGORY, a
 * signed-out one on LOGGED_OUT_CATEGORY; the local coupons tab hands over another category through
 * comingFromLocal and pendingCategoryId before it selects this tab.
 */
public class DealsDetailFragment2 extends DealsListFragment {

	/** Set, with pendingCategoryId, before HomeTabActivity.selectDealsTab(); used once. */
	public static boolean comingFromLocal;
	public static int pendingCategoryId;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		final SharedPreferences preferences = AppPreferences.getPreferences(getActivity());

		if (comingFromLocal) {
			comingFromLocal = false;
			categoryId = pendingCategoryId;
		} else if (categoryId == -1) {
			if (preferences.getString("JANRAIN_LOGIN_ID", null) != null) {
				categoryId = LocalDealsCategory.LOGGED_IN_CATEGORY;
			} else {
				categoryId = LocalDealsCategory.LOGGED_OUT_CATEGORY;
			}
		}

		if (categoryId < preferences.getInt("category_count", 0)) {
			showDeals();
		} else {
			requestCategories();
		}
	}

	private void showDeals() {
		final String title = AppPreferences.getPreferences(getActivity()).getString("category_title" + categoryId, "");
		DeviceUtils.setActionBarTitle(title, getSherlockActivity());
		showCategory(categoryId);
	}

	/**
	 * Downloads the category list; the deals follow when it is stored.
	 */
	final void requestCategories() {
		Logger.debug(logTag, "requestCategories");
		if (!NetworkUtils.isNetworkAvailable(getActivity())) {
			errorMessage = getResources().getString(R.string.network_not_available_msg);
			errorTitle = getResources().getString(R.string.network_not_available_title);
			showErrorDialog();
		} else {
			if (!DialogUtils.isProgressShowing()) {
				DialogUtils.showProgress(R.string.progress_bar_downloading_deals_server, handler, getSherlockActivity());
			}
			pendingRequestType = 0;
			requestManager.addListener(this);
			pendingRequestId = requestManager.requestRefresh();
		}
	}

	@Override
	void onRequestSuccess(byte requestType) {
		if (requestType == 0) {
			if (isAdded()) {
				showDeals();
			} else {
				DialogUtils.dismissProgress(handler);
			}
		} else {
			super.onRequestSuccess(requestType);
		}
	}
}
