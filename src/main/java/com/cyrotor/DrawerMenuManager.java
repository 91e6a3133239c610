/*
 * Builds the drawer's menu list: one MainActivity item per parent category, followed by fixed
 * items for CollectActivity and SettingActivity. Every call rebuilds the lists from scratch. Order
 * matters, because MainActivity takes a drawer position and, for category items, reuses that same
 * position as an index into Category.getParentCategories().
 */
package com.cyrotor;

import com.comm.util.ArrayUtils;
import com.cyrotor.model.Category;
import com.cyrotor.ui.CollectActivity;
import com.cyrotor.ui.SettingActivity;

import java.util.LinkedList;
import java.util.List;

public class DrawerMenuManager {


    /**
     * Category items come first, so with n parent categories, positions 0 to n-1 are categories in
     * getParentCategories order and position n onward are the fixed items.
     */
    public static List<MenuItem> getMenuItems() {
        List<MenuItem> cateMenus = getCategoryMenu();
        cateMenus.addAll(getOtherMenu());
        return cateMenus;
    }

    //侧边滑出导航栏目
    public static List<MenuItem> getCategoryMenu() {
        // 得到所有分类项目
        List<Category> categoryList = Category.getParentCategories();

        //取出分类项目名字
        List<String> names = ArrayUtils.map(categoryList, new ArrayUtils.Processor<Category, String>() {
            @Override
            public String process(Category src) {
                return src.name;
            }
        });

        //封装成MenuItem
        return ArrayUtils.map(names, new ArrayUtils.Processor<String, MenuItem>() {
            @Override
            public MenuItem process(String src) {
                // Every category item targets MainActivity and leaves needLogin false, so
                // selecting it never asks for login.
                MenuItem item = new MenuItem();
                item.name = src;
                item.c = MainActivity.class;
                return item;
            }
        });
    }

    //其他
    public static List<MenuItem> getOtherMenu() {
        // Fixed order: the CollectActivity item is followed by the SettingActivity item. With 3
        // categories they sit at positions 3 and 4.
        List<MenuItem> items = new LinkedList<>();

        MenuItem item = new MenuItem();
        item.name = "收藏";
        item.c = CollectActivity.class;
        // With needLogin true, MainActivity sends the user to LoginActivity first when no user is
        // logged in.
        item.needLogin = true;
        items.add(item);

        MenuItem item1 = new MenuItem();
        item1.name = "设置";
        item1.c = SettingActivity.class;
        item1.needLogin = false;
        items.add(item1);

        return items;
    }

    /**
     * name comes from the category name or fixed text; c is the activity class to start, or
     * MainActivity for categories.
     */
    public static class MenuItem {
        public String name;
        public Class c;
        public boolean needLogin;
    }
}
