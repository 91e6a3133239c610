/*
 * Pager adapter with one ImageListFrament page per category; each page receives its category id as
 * the KEY_CATE argument. Each time a page becomes primary, it reports a page end for the previous
 * category and a page start for the new one to StatService.
 */
package com.cyrotor.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.baidu.mobstat.StatService;
import com.comm.util.ArrayUtils;
import com.comm.util.LogUtil;
import com.cyrotor.fragment.ImageListFrament;
import com.cyrotor.model.Category;

import java.util.List;

public class CategoryPagerAdapter extends FragmentPagerAdapter {
    private List<Category> mCategories;
    private final Resources resources;
    private Context mContext;
    /**
     * Static, so the last reported category is shared across all instances; -1 means no page has
     * been started yet.
     */
    private static int lastCateId = -1;
    public CategoryPagerAdapter(Resources resources, FragmentManager fragmentManager, List<Category> categories,
            Context context) {
        super(fragmentManager);
        this.resources = resources;
        this.mCategories = categories;
        mContext = context;
    }

    @Override
    public int getCount() {
        return ArrayUtils.size(mCategories);
    }

    @Override
    public Fragment getItem(int position) {
        Category category = mCategories.get(position);
        Fragment f = null;
        if (null != category) {
            ImageListFrament fm = new ImageListFrament();
            Bundle b = new Bundle();
            b.putInt(ImageListFrament.KEY_CATE, category.id);
            fm.setArguments(b);
            f = fm;
        }
        return f;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        Category c = mCategories.get(position);
        return null != c ? c.name : null;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        // The pager may call this repeatedly for the same page; onCategoryPageSet ignores calls
        // whose id has not changed.
        super.setPrimaryItem(container, position, object);
        onCategoryPageSet(mContext, mCategories.get(position).id);
    }

    /**
     * 当分类页面切换时候调用
     */
    public static void onCategoryPageSet(Context context, int cateid) {
        // Example: lastCateId 3, cateid 5 ends "ImageListFragment_3", starts "ImageListFragment_5"
        // and stores 5. The very first call only sends a start, and a negative id never gets a
        // matching end.
        if (cateid != lastCateId) {
            if (lastCateId >= 0) {
                LogUtil.d("on page end:" + lastCateId);
                StatService.onPageEnd(context, "ImageListFragment_" + lastCateId);
            }
            LogUtil.d("on page start:" + cateid);
            StatService.onPageStart(context, "ImageListFragment_" + cateid); //统计ImageListFragment页面
            lastCateId = cateid;
        }
    }
}
