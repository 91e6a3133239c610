/*
 * Shared base for the Robolectric tests. A class-level hook starts the stub HTTP server before a
 * test class runs. A per-test hook resets static fields of the app, so each test sees a fresh
 * start even though Robolectric reuses the JVM. The static helpers start the main activity, find a
 * category's picture-list fragment once it has a view, read data rows from its pull-to-refresh
 * list while skipping header and footer rows, and install a logged-in user. Most helpers wait
 * through waitUntil, which polls the main looper, so work that background threads post back to the
 * main thread runs while they wait.
 */
package com.cyrotor;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.comm.util.AppContext;
import com.comm.util.SharedPreferencesCache;
import com.cyrotor.adapter.CategoryPagerAdapter;
import com.cyrotor.engine.HttpEngine;
import com.cyrotor.engine.User;
import com.cyrotor.model.Category;
import com.cyrotor.util.LocalStore;

import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListView;

import com.cyrotor.fragment.ImageListFrament;
import com.cyrotor.fragment.TopCategoryFragment;
import com.cyrotor.model.DbImage;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;

import stubserver.StubServer;

/**
 * Starts the stub server and clears the app's static state that a new app start in the same
 * JVM would not clear.
 */
public abstract class AppTestBase {

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start();
    }

    @Before
    public void resetStatics() {
        // Clearing these fields by reflection undoes the login, the config, the category list, the
        // bInCmNetEnv flag and the last category id that an earlier test may have set. Without
        // this, results would depend on test order.
        ReflectionHelpers.setStaticField(User.class, "sLoggedInUser", null);
        ReflectionHelpers.setStaticField(TotalConfig.class, "_instance", null);
        ReflectionHelpers.setStaticField(Category.class, "mAllCategories", null);
        ReflectionHelpers.setStaticField(HttpEngine.class, "bInCmNetEnv", false);
        ReflectionHelpers.setStaticField(CategoryPagerAdapter.class, "lastCateId", -1);
        // Host overrides that a test adds, such as sending the API host to an unreachable address,
        // must not reach later tests.
        HttpEngine.hostMap.clear();
        // The broadcast manager singleton holds receivers registered by activities of earlier
        // tests, so it is dropped and rebuilt.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Points the store at this test's application context.
        LocalStore.cache = new SharedPreferencesCache(AppContext.getContext(), "localstore");
    }

    public static MainActivity startMain() {
        // setup() runs create, start, postCreate, resume and visible, so fragments are attached;
        // work posted later still needs waitUntil.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * The picture list page of the category, once the activity shows it.
     */
    public static ImageListFrament listFragment(MainActivity activity, int cate) throws Exception {
        // A one-element array lets the lambda, which can only capture effectively final locals,
        // hand back the fragment it finds.
        final ImageListFrament[] found = new ImageListFrament[1];
        waitUntil(() -> {
            for (Fragment top : activity.getSupportFragmentManager().getFragments()) {
                if (top instanceof TopCategoryFragment && top.getChildFragmentManager().getFragments() != null) {
                    for (Fragment page : top.getChildFragmentManager().getFragments()) {
                        // A page counts only once its view exists, so callers can look up views in
                        // it at once. If several pages match, the last one wins.
                        if (page instanceof ImageListFrament && ((ImageListFrament) page).getCateId() == cate && page.getView() != null) {
                            found[0] = (ImageListFrament) page;
                        }
                    }
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    public static PullToRefreshListView pullList(Fragment fragment) {
        return (PullToRefreshListView) fragment.getView().findViewById(R.id.pull_to_refresh_listview);
    }

    /**
     * The list of the fragment once it shows at least the given number of rows.
     */
    public static ListView rows(Fragment fragment, int atLeast) throws Exception {
        final ListView list = pullList(fragment).getRefreshableView();
        // The adapter is set only after the fetch, so both a non-null adapter and enough data rows
        // are awaited.
        waitUntil(() -> list.getAdapter() != null && rowCount(list) >= atLeast);
        return list;
    }

    public static DbImage row(ListView list, int position) {
        // Adapter positions count header rows first, so data position 0 maps to index
        // getHeaderViewsCount().
        return (DbImage) list.getAdapter().getItem(position + list.getHeaderViewsCount());
    }

    public static int rowCount(ListView list) {
        // For example, one header, one footer and 22 adapter items give 20 data rows.
        return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    /**
     * Logs in the stub server's user 1 as the app would after a login.
     */
    public static User logIn() {
        // Sets both the constructor values and the fields, then registers the user, matching the
        // stub server's user 1 and its session.
        User u = new User("1", "sess-1");
        u.id = "1";
        u.app_session = "sess-1";
        u.email = "test@picshow.example";
        u.nick = "小明";
        User.setLogedInUser(u);
        return u;
    }

    /**
     * Runs the main looper until the condition holds, for at most 15 s.
     */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        // Uses a wall-clock deadline because replies arrive on other threads and do not follow the
        // looper's paused clock.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            // Runs the due main-thread tasks before each check, so waitUntil(() -> true) serves as
            // a single flush of pending work.
            shadowOf(Looper.getMainLooper()).idle();
            if (Boolean.TRUE.equals(condition.call())) {
                return;
            }
            Thread.sleep(20);
        }
        // Fails the test instead of returning, so callers may assume the condition held.
        fail("condition not met in time");
    }
}
