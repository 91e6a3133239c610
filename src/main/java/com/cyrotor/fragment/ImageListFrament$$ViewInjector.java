/*
 * Binds the two views an ImageListFrament needs by looking them up in the given source: the
 * loading progress bar and the platform empty-list text view.
 */
package com.cyrotor.fragment;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Views;

import com.cyrotor.R;

public class ImageListFrament$$ViewInjector {
  public static void inject(final Views.Finder finder, final ImageListFrament target, Object source) {
    View view;
    view = finder.findById(source, R.id.pb_loading);
    target.mProgress = (ProgressBar) view;
    view = finder.findById(source, android.R.id.empty);
    target.mEmptyView = (TextView) view;
  }
}
