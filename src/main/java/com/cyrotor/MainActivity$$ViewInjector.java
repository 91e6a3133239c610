/*
 * Finds R.id.drawer_layout in source through the ButterKnife finder and assigns it to
 * target.drawerLayout, casting it to DrawerLayout.
 */
package com.cyrotor;

import android.support.v4.widget.DrawerLayout;
import android.view.View;

import butterknife.Views;

public class MainActivity$$ViewInjector {
    public static void inject(Views.Finder finder, final MainActivity target, Object source) {
        View view;
        view = finder.findById(source, R.id.drawer_layout);
        target.drawerLayout = (DrawerLayout) view;
    }
}
