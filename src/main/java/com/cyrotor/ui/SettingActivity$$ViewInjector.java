/*
 * Binds SettingActivity's login item and logout button by id through the finder, casting each view
 * to its field type.
 */
package com.cyrotor.ui;

import android.view.View;
import android.widget.Button;

import butterknife.Views;

import com.cyrotor.R;
import com.cyrotor.ui.view.SettingItem;

public class SettingActivity$$ViewInjector {
    public static void inject(Views.Finder finder, SettingActivity target, Object source) {
        View view;
        view = finder.findById(source, R.id.login);
        target.login = (SettingItem) view;
        view = finder.findById(source, R.id.b_logout);
        target.logout = (Button) view;
    }
}
