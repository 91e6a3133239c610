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

import org.junit.Before;
import org.junit.BeforeClass;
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
        ReflectionHelpers.setStaticField(User.class, "sLoggedInUser", null);
        ReflectionHelpers.setStaticField(TotalConfig.class, "_instance", null);
        ReflectionHelpers.setStaticField(Category.class, "mAllCategories", null);
        ReflectionHelpers.setStaticField(HttpEngine.class, "bInCmNetEnv", false);
        ReflectionHelpers.setStaticField(CategoryPagerAdapter.class, "lastCateId", -1);
        HttpEngine.hostMap.clear();
        LocalStore.cache = new SharedPreferencesCache(AppContext.getContext(), "localstore");
    }

    /**
     * Runs the main looper until the condition holds, for at most 15 s.
     */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (Boolean.TRUE.equals(condition.call())) {
                return;
            }
            Thread.sleep(20);
        }
        fail("condition not met in time");
    }
}
