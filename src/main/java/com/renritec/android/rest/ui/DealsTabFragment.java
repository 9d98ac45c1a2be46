package com.renritec.android.rest.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.HorizontalScrollView;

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
 * comingFromLocal and pendingCategoryId before it selects this tab. Above the list, the local
 * coupons tab's category bar: a tap lists an online category here and opens a local one there.
 */
public class DealsTabFragment extends DealsListFragment implements View.OnClickListener {

	/** Set, with pendingCategoryId, before HomeTabActivity.selectDealsTab(); used once. */
	public static boolean comingFromLocal;
	public static int pendingCategoryId;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		final SharedPreferences preferences = AppPreferences.getPreferences(getActivity());
		getView().findViewById(R.id.ImageView_previous).setOnClickListener(this);
		getView().findViewById(R.id.ImageView_next).setOnClickListener(this);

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

	/**
	 * On the first showing after a launch (LAUNCH_USER_SELECTED_CATEGORY, set by the splash) the
	 * category titled LAST_CATEGORY_SELECTED_BY_USER is chosen instead, when there is one.
	 */
	private void showDeals() {
		final SharedPreferences preferences = AppPreferences.getPreferences(getActivity());
		if (preferences.getBoolean("LAUNCH_USER_SELECTED_CATEGORY", false)) {
			preferences.edit().putBoolean("LAUNCH_USER_SELECTED_CATEGORY", false).commit();
			final String lastCategory = preferences.getString("LAST_CATEGORY_SELECTED_BY_USER", null);
			for (int i = 0; i < preferences.getInt("category_count", 0); i++) {
				if (preferences.getString("category_title" + i, "").equals(lastCategory)) {
					if (openedInLocalTab(i)) {
						return;
					}
					categoryId = i;
				}
			}
		}
		final String title = preferences.getString("category_title" + categoryId, "");
		preferences.edit().putString("LAST_CATEGORY_SELECTED_BY_USER", title).commit();
		// The local coupons tab shows a logo in place of the title.
		getSherlockActivity().getSupportActionBar().setDisplayShowCustomEnabled(false);
		getSherlockActivity().getSupportActionBar().setDisplayShowTitleEnabled(true);
		DeviceUtils.setActionBarTitle(title, getSherlockActivity());
		LocalDealsFragment.addCategoryButtons(getActivity(), getView(), this, categoryId);
		showCategory(categoryId);
	}

	/** The bar's arrows scroll it, as the local coupons tab's do; a category button chooses. */
	@Override
	public void onClick(View button) {
		final HorizontalScrollView bar = (HorizontalScrollView) getView().findViewById(R.id.ScrollView_category_panel);
		if (button.getId() == R.id.ImageView_previous) {
			bar.arrowScroll(View.FOCUS_LEFT);
		} else if (button.getId() == R.id.ImageView_next) {
			bar.arrowScroll(View.FOCUS_RIGHT);
		} else if (!openedInLocalTab(button.getId())) {
			categoryId = button.getId();
			showDeals();
		}
	}

	/**
	 * A local category (stores, local deals) is handed to the local coupons tab, which opens on it.
	 */
	private boolean openedInLocalTab(int id) {
		if (id != LocalDealsCategory.STORES && id != LocalDealsCategory.LOCAL_DEALS) {
			return false;
		}
		LocalDealsCategory.SAVED_CATEGORY_ID = id;
		LocalDealsCategory.SAVED_FROM_DEALS = true;
		// Posted: the tab must not change while this one is being shown.
		handler.post(new Runnable() {
			@Override
			public void run() {
				HomeTabActivity.selectLocalCouponsTab();
			}
		});
		return true;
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
			pendingRequestId = requestManager.requestCategories();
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
