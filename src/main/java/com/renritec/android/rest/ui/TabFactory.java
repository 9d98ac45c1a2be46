package com.renritec.android.rest.ui;

import android.content.Context;
import android.view.View;
import android.widget.TabHost;

/**
 * Gives each tab an empty placeholder view: the tab's real content is the fragment that
 * TabManager attaches to android.R.id.tabcontent.
 */
final class TabFactory implements TabHost.TabContentFactory
{
    private final Context context;

    TabFactory(Context context)
    {
        this.context = context;
    }

    @Override
    public View createTabContent(String tag)
    {
        return new View(this.context);
    }
}
