/*
 * Holds one tab's tag, fragment class and index, plus the fragment instance once it exists.
 * arguments is always null, so fragments are instantiated without arguments.
 */
package com.renritec.android.rest.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;

final class TabInfo
{
    Fragment fragment;
    final Class<?> fragmentClass;
    final String tag;
    final Bundle arguments;
    int tabIndex;

    TabInfo(String tag, Class<?> fragmentClass, int tabIndex)
    {
        this.tag = tag;
        this.fragmentClass = fragmentClass;
        this.arguments = null;
        this.tabIndex = tabIndex;
    }
}
