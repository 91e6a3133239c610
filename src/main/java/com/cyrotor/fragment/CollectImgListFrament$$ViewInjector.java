/*
 * Fills the two view fields of CollectImgListFrament: each is looked up by id in the given source
 * through the finder and then cast to the field's widget type.
 */
package com.cyrotor.fragment;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Views;

import com.cyrotor.R;

public class CollectImgListFrament$$ViewInjector {
  public static void inject(Views.Finder finder, final com.cyrotor.fragment.CollectImgListFrament target, Object source) {
    View view;
    view = finder.findById(source, R.id.pb_loading);
    target.mProgress = (ProgressBar) view;
    view = finder.findById(source, android.R.id.empty);
    target.mEmptyView = (TextView) view;
  }
}
