/*
 * Switches fragments in a TabHost's content area as the user changes tabs. addTab registers each
 * tab by tag and detaches any attached fragment the fragment manager already holds under that tag.
 * onTabChanged detaches the current fragment and attaches or creates the new one in a single
 * transaction, then logs the tab name to analytics. updateTabTextColors runs after every tab
 * change to highlight the current tab's title.
 */
package com.renritec.android.rest.ui;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.widget.TabHost;
import android.widget.TextView;

import com.renritec.android.R;
import com.renritec.android.rest.util.ActivityUtils;
import com.renritec.android.rest.util.ScreenReceiver;
import com.flurry.android.FlurryAgent;

import java.util.HashMap;

public final class TabManager implements TabHost.OnTabChangeListener
{
    TabInfo currentTab;
    private final FragmentActivity activity;
    private final int containerId;
    /**
     * Tab records keyed by tab tag; onTabChanged looks tabs up by this key.
     */
    private final HashMap<String, TabInfo> tabs = new HashMap();
    private final TabHost tabHost;

    public TabManager(FragmentActivity activity,
            TabHost tabHost)
    {
        this.activity = activity;
        this.tabHost = tabHost;
        // Fragments are placed in the TabHost's standard content container.
        this.containerId = android.R.id.tabcontent;
        this.tabHost.setOnTabChangedListener(this);
    }

    public final void addTab(TabHost.TabSpec tabSpec,
            Class<?> fragmentClass, int tabIndex)
    {
        tabSpec.setContent(new TabFactory(this.activity));
        String tag = tabSpec.getTag();

        TabInfo tabInfo = new TabInfo(tag, fragmentClass, tabIndex);
        // A fragment already known under this tag is reused rather than recreated. If it is
        // attached, it is detached so that it stays hidden until its tab is selected.
        tabInfo.fragment = this.activity
            .getSupportFragmentManager()
            .findFragmentByTag(tag);
        if ((tabInfo.fragment != null)
            && (!tabInfo.fragment.isDetached()))
        {
            FragmentTransaction fragmentTransaction = this.activity
                .getSupportFragmentManager()
                .beginTransaction();
            fragmentTransaction.detach(tabInfo.fragment);
            fragmentTransaction.commit();
        }
        this.tabs.put(tag, tabInfo);
        this.tabHost.addTab(tabSpec);
    }

    @Override
    public final void onTabChanged(String tabId)
    {
        TabInfo newTab = this.tabs.get(tabId);
        ScreenReceiver.resumed = true;
        // Reselecting the current tab skips the transaction and analytics and only refreshes the
        // text colors.
        if (this.currentTab != newTab)
        {
            FragmentTransaction fragmentTransaction = this.activity
                .getSupportFragmentManager()
                .beginTransaction();
            if ((this.currentTab != null)
                    && (this.currentTab.fragment != null))
            {
                // A search tab has its search cleared before it is detached.
                if (this.currentTab.fragment instanceof SearchDealsFragment)
                {
                    ((SearchDealsFragment) this.currentTab.fragment)
                        .clearSearch();
                }
                fragmentTransaction
                    .detach(this.currentTab.fragment);
            }
            if (newTab != null)
            {
                // The first visit creates the fragment and adds it under the tab tag; later visits
                // reattach the same instance, which keeps its state.
                if (newTab.fragment == null)
                {
                    newTab.fragment = Fragment
                        .instantiate(this.activity,
                            newTab.fragmentClass.getName(),
                            newTab.arguments);
                    fragmentTransaction.add(this.containerId,
                        newTab.fragment, newTab.tag);
                } else
                {
                    fragmentTransaction.attach(newTab.fragment);
                }
            }
            this.currentTab = newTab;

            // Committing with state loss allowed means a tab change after the activity state is
            // saved does not throw; executePendingTransactions then applies the change at once.
            fragmentTransaction.commitAllowingStateLoss();

            this.activity.getSupportFragmentManager()
                .executePendingTransactions();

            // The analytics name comes from a string array indexed by tabIndex, so the array needs
            // an entry for every index passed to addTab.
            String tabName = this.activity
                .getResources()
                .getStringArray(R.array.analytics_tab_clcked)[newTab.tabIndex];

            FlurryAgent.logEvent(tabName, new HashMap<String, String>());
            ActivityUtils.trackScreen(tabName);

        }
        updateTabTextColors();
    }

    final void updateTabTextColors()
    {
        // Resets every title to the unselected color, then colors the current tab's title white;
        // tabs without a title view are skipped.
        int tabCount = tabHost.getTabWidget().getChildCount();
        for (int i = 0; i < tabCount; i++)
        {
            TextView text = (TextView) tabHost.getTabWidget()
                .getChildAt(i).findViewById(R.id.title);
            if (text != null)
                text.setTextColor(activity.getResources().getColor(
                    R.color.color_tab_text_unselected));
        }

        TextView text = (TextView) tabHost.getTabWidget()
            .getChildAt(tabHost.getCurrentTab())
            .findViewById(R.id.title);
        if (text != null)
        {
            text.setTextColor(activity
                .getResources()
                .getColor(android.R.color.white)); // color_tab_text_selected
        }
    }
}
