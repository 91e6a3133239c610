/*
 * Loads a flat list of categories from a JSON config and answers tree queries over it. It can list
 * the children of a parent id sorted by idx, look up a category by id, and list the top level as
 * the children of pid 0. The list is a static cache shared by every query. buildAllCategories
 * replaces it, and sureInit fills it from TotalConfig only while it is still null.
 */
package com.cyrotor.model;

import com.comm.util.AppContext;
import com.comm.util.ArrayUtils;
import com.cyrotor.TotalConfig;

import java.util.Comparator;
import java.util.List;

public class Category{
	// 分类名称
    public String name;
    // 分类ID
    public int id;
    /**
     * Parent id; getParentCategories treats categories with pid 0 as the top level.
     */
    public int pid;
    public int order;
    public int idx;

    public Category(String name, int id){
        this.name = name;
        this.id = id;
    }

    private static List<Category> mAllCategories = null;

    /**
     * Lazy load on the first query; a list already set by buildAllCategories is kept as is.
     */
    private static void sureInit(){
        if (mAllCategories == null)
            buildAllCategories(TotalConfig.instance().getCates());
    }

    public static void buildAllCategories(String config) {
        final Category[] cates = AppContext.getGSON().fromJson(config, Category[].class);
        mAllCategories = ArrayUtils.from(cates);
    }

    public static List<Category> getParentCategories() {
        return getSubCategories(0);
    }

    public static List<Category> getSubCategories(final int cateId){
        sureInit();
        List<Category> ret = ArrayUtils.filter(mAllCategories, new ArrayUtils.EqualeOP<Category>() {
            @Override
            public boolean test(Category src) {
                return src.pid == cateId;
            }
        });

        // sort by idx
        ArrayUtils.sort(ret, new Comparator<Category>() {
            @Override
            public int compare(Category lhs, Category rhs) {
                // Ascending idx, e.g. idx 2 sorts before idx 5 because 2 - 5 is negative.
                return lhs.idx - rhs.idx;
            }
        });

        return ret;
    }

    public static Category getCategoryById(final int id){
        sureInit();
        return ArrayUtils.findFirst(mAllCategories, new ArrayUtils.EqualeOP<Category>() {
            @Override
            public boolean test(Category src) {
                return src.id == id;
            }
        });
    }

    /**
     * Builds a new category with id 10 each call; it is not looked up in the loaded list.
     */
    public static Category getHomeCategory(){
        return new Category("首页", 10);
    }

}
