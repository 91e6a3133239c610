/*
 * Shows one top-level category as swipeable pages with a title indicator above them. Once the
 * activity exists, onActivityCreated binds the two views and builds the page list from the
 * category id in the arguments. It hands that list to a CategoryPagerAdapter on the child fragment
 * manager, then opens the first page.
 */
package com.cyrotor.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.InjectView;
import butterknife.Views;

import com.cyrotor.R;
import com.cyrotor.adapter.CategoryPagerAdapter;
import com.cyrotor.model.Category;
import com.viewpagerindicator.TitlePageIndicator;

import java.util.List;

public class TopCategoryFragment extends Fragment {

    public static final String KEY_CATEGORY = "category";

    @InjectView(R.id.tpi_header)
    protected TitlePageIndicator indicator;

    @InjectView(R.id.vp_pages)
    protected ViewPager pager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.top_category_fragment, container, false);
    }

    private int getTopCategoryId() {
        return getArguments().getInt(KEY_CATEGORY);
    }

    public List<Category> getCategory() {
        List<Category> categories = Category.getSubCategories(getTopCategoryId());
        // Index 0 is an extra page labelled 全部 that carries the top category's own id rather than
        // a subcategory id, placed ahead of the subcategories.
        categories.add(0, new Category("全部", getTopCategoryId()));
        return categories;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Views.inject(this, getView());
        CategoryPagerAdapter firstCategoryAdapter = new CategoryPagerAdapter(getResources(), getChildFragmentManager(), getCategory(), getActivity());
        pager.setAdapter(firstCategoryAdapter);
        indicator.setViewPager(pager);
        pager.setCurrentItem(0);
    }
}
