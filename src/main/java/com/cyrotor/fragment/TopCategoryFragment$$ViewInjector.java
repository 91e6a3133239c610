/*
 * Looks up the title indicator and the page pager in the given source and stores them in a
 * TopCategoryFragment's fields, casting each view to its declared type.
 */
package com.cyrotor.fragment;

import android.support.v4.view.ViewPager;
import android.view.View;

import butterknife.Views;

import com.cyrotor.R;
import com.viewpagerindicator.TitlePageIndicator;

public class TopCategoryFragment$$ViewInjector {
  public static void inject(final Views.Finder finder, final TopCategoryFragment target, Object source) {
    View view;
    view = finder.findById(source, R.id.tpi_header);
    target.indicator = (TitlePageIndicator) view;
    view = finder.findById(source, R.id.vp_pages);
    target.pager = (ViewPager) view;
  }
}
