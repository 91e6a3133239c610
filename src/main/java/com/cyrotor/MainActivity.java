/*
 * Main screen: it holds a navigation drawer and a category fragment in the container, and starts
 * background start-up tasks. onCreate sets up crash reporting and the layout. It also schedules a
 * version check after 2 s and a config refresh after 4 s, builds the drawer UI, watches for a
 * mobile-network broadcast and registers for push. Drawer clicks arrive as NavItemSelectedEvent
 * through an Otto @Subscribe method. They either swap the category fragment or start another
 * activity, going through login when the item requires it.
 */
package com.cyrotor;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.view.MenuItem;
import android.view.View;

import butterknife.InjectView;

import com.baidu.mobstat.StatService;
import com.comm.BaseActionBarActivity;
import com.comm.util.LogUtil;
import com.crashlytics.android.Crashlytics;
import com.cyrotor.engine.HttpEngine;
import com.cyrotor.engine.User;
import com.cyrotor.events.NavItemSelectedEvent;
import com.cyrotor.fragment.TopCategoryFragment;
import com.cyrotor.model.Category;
import com.cyrotor.ui.BootstrapTimerActivity;
import com.cyrotor.ui.LoginActivity;
import com.cyrotor.ui.NavigationDrawerFragment;
import com.cyrotor.update.VersionChecker;
import com.cyrotor.util.Ln;
import com.ixintui.pushsdk.PushSdkApi;
import com.squareup.otto.Subscribe;

import io.fabric.sdk.android.Fabric;

import java.util.List;

public class MainActivity extends BaseActionBarActivity {

    /**
     * Created in onCreate; it is given this activity in onResume and released in onStop.
     */
    VersionChecker mChecker;

    /**
     * Filled by MainActivity$$ViewInjector; initUI dereferences it, so it must be injected before
     * that.
     */
    @InjectView(R.id.drawer_layout)
    DrawerLayout drawerLayout;
    private NavigationDrawerFragment navigationDrawerFragment;
    ActionBarDrawerToggle drawerToggle;
    /**
     * A no-arg Handler binds to the looper of the thread creating the activity, so the delayed
     * runnables run on the UI thread.
     */
    Handler mHandler = new Handler();
    private BroadcastReceiver mNetworkReceiver;


    /**
     * drawerTitle is shown while the drawer is open and title while it is closed;
     * changeTopCateFragemnt updates title.
     */
    private CharSequence drawerTitle = "豆瓣妹子";
    private CharSequence title = "豆瓣妹子";


    /**
     * Starts at the home category and is compared in onNavigationItemSelected to skip rebuilding
     * the category already shown.
     */
    private int mCurrentCateId = Category.getHomeCategory().id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Crash reporting starts before the rest of onCreate runs.
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.activity_main);
        // The checker must exist before checkNewVersion, because its runnable dereferences
        // mChecker 2000 ms later.
        mChecker = new VersionChecker(this);
        checkNewVersion();
        // The 1000 * 4 = 4000 ms delay runs the config refresh after the 2000 ms version check.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                TotalConfig.instance().updateFromServer();
            }
        }, 1000 * 4);


        LogUtil.d("init");
        // Runs after setContentView, because it needs the drawer layout and the drawer fragment
        // from that layout.
        initUI();

        LogUtil.d("transpass:" + User.transPassword("test"));


        HttpEngine.statDns(this);

        // A launch carrying OPEN_FROM equal to check_update records a push-open statistics event.
        // A missing extra gives null, which the constant-first equals() handles.
        String from = getIntent().getStringExtra(OPEN_FROM);
        if ("check_update".equals(from)) {
            StatService.onEvent(MainApplication.getInstance().getBaseContext(), "push", "open_update");
        }

        checkNetwork();
        initPushReceiver(this);
    }

    /**
     * Key of the launch-intent extra read in onCreate.
     */
    public static String OPEN_FROM = "from";


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);


    }

    private void initPushReceiver(Context ctx) {
        LogUtil.d("init aixin push");
        int appid = 1309010383;
        String channel = "default_channel";

        // Registers with the push SDK using the fixed app id and channel plus the app's version
        // name.
        PushSdkApi.register(ctx, appid, channel, MainApplication.versionName);
    }


    private void checkNewVersion() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mChecker.setConfigUrl("http://static.example/app/version_config.js");
                mChecker.tryCheck();
            }
        }, 2000);
    }

    private void checkNetwork() {
        // Registered on LocalBroadcastManager for HttpEngine.BROAD_CAST_MOBILE_NETWORK and kept in
        // mNetworkReceiver so onDestroy can unregister it. Each broadcast builds and shows a new
        // dialog.
        LocalBroadcastManager.getInstance(this).registerReceiver(mNetworkReceiver = new BroadcastReceiver
                () {
            @Override
            public void onReceive(Context context, Intent intent) {

                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                // The dialog is not cancelable, so only its buttons close it. The positive button
                // calls HttpEngine.setInCmNetEnv; the negative button only dismisses.
                builder.setTitle("检测到网络异常")
                        .setMessage("我们检测到您的网络可能是移动网络，不能访问我们的服务，但是我们从技术上面尝试着提供了修复功能，请点击确定来修复网络功能，然后尝试刷新重试")
                        .setPositiveButton("切换", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                HttpEngine.setInCmNetEnv(MainActivity.this);
                            }
                        })
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        })
                        .setCancelable(false);
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        }, new IntentFilter(HttpEngine.BROAD_CAST_MOBILE_NETWORK));

        // The receiver is registered before this test is posted, so it is already listening when
        // the test runs 2000 ms later.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                HttpEngine.testIsMobileNetword(MainActivity.this);
                LogUtil.d("on test runnable");
            }
        }, 2000);
    }


    private void initUI() {
        // On settle, the toggle swaps the action bar title between title and drawerTitle and
        // invalidates the options menu so it is rebuilt.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.drawable.ic_drawer,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close) {

            /** Called when a drawer has settled in a completely closed state. */
            @Override
            public void onDrawerClosed(View view) {
                getSupportActionBar().setTitle(title);
                supportInvalidateOptionsMenu();
            }

            /** Called when a drawer has settled in a completely open state. */
            @Override
            public void onDrawerOpened(View drawerView) {
                getSupportActionBar().setTitle(drawerTitle);
                supportInvalidateOptionsMenu();
            }
        };
        // Set the drawer toggle as the DrawerListener
        drawerLayout.setDrawerListener(drawerToggle);

        // The drawer fragment is declared in the layout and is set up against the same
        // drawer_layout view.
        navigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager()
                .findFragmentById(R.id.navigation_drawer);
        navigationDrawerFragment.setUp(R.id.navigation_drawer,
                (DrawerLayout) findViewById(R.id.drawer_layout));


        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        Ln.d("Foo");

        // Shows the home category at start-up, which also sets title and mCurrentCateId.
        changeTopCateFragemnt(Category.getHomeCategory());
    }

    /**
     * Passes the category id in the fragment's arguments under KEY_CATEGORY and replaces whatever
     * is in the container. It stores the name in title so closing the drawer restores it.
     */
    private void changeTopCateFragemnt(Category topCategory) {
        FragmentManager fragmentManager = getSupportFragmentManager();

        TopCategoryFragment fragment = new TopCategoryFragment();
        Bundle args = new Bundle();
        args.putInt(TopCategoryFragment.KEY_CATEGORY, topCategory.id);
        fragment.setArguments(args);


        title = topCategory.name;
        getSupportActionBar().setTitle(topCategory.name);
        // commit() schedules the replacement; it is not applied immediately.
        fragmentManager.beginTransaction().replace(R.id.container, fragment).commit();
        mCurrentCateId = topCategory.id;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The checker holds this activity from onResume until onStop releases it.
        mChecker.setActivity(this);

    }

    @Override
    protected void onStop() {
        super.onStop();
        mChecker.releaseActivity();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the receiver registered in checkNetwork.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mNetworkReceiver);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        LogUtil.d("optionsItemSelected");
        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        // Handle your other action bar items...
        switch (item.getItemId()) {
            // Opens BootstrapTimerActivity and consumes the event.
            case R.id.timer: {
                navigateToTimer();
                return true;
            }
            // Home is consumed without further action; the toggle above has already had its chance
            // to handle it.
            case android.R.id.home:
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void navigateToTimer() {
        Intent i = new Intent(this, BootstrapTimerActivity.class);
        startActivity(i);
    }

    /**
     * 点击侧边滑出的导航栏触发事件
     */
    @Subscribe
    public void onNavigationItemSelected(NavItemSelectedEvent event) {
        LogUtil.d("on navigation selected");
        // The position indexes getMenuItems, whose category items come first in
        // getParentCategories order, so the same position indexes topcates below. For example,
        // with 3 categories, position 1 is the second category and position 3 is the
        // CollectActivity item.
        int selectedPosition = event.getItemPosition();
        List<DrawerMenuManager.MenuItem> items = DrawerMenuManager.getMenuItems();
        Class c = items.get(selectedPosition).c;
        DrawerMenuManager.MenuItem menuItem = items.get(selectedPosition);

        if (c == MainActivity.class) {
            List<Category> topcates = Category.getParentCategories();
            Category selectedCate = topcates.get(selectedPosition);
            // Re-selecting the shown category only sets the title and keeps the current fragment.
            if (selectedCate.id == mCurrentCateId) {
                LogUtil.d("do notiing");
                setTitle(selectedCate.name);
            } else {
                changeTopCateFragemnt(selectedCate);
            }
        } else {
            // A login-required item with no logged-in user opens LoginActivity and passes the
            // target class as JUMP_ACTIVITY. Otherwise the target activity starts directly.
            if (menuItem.needLogin && User.getLoggedInUser() == null) {
                Intent i = new Intent(this, LoginActivity.class);
                i.putExtra(LoginActivity.JUMP_ACTIVITY, c);
                startActivity(i);
            } else {
                Intent i = new Intent(this, c);
                startActivity(i);
            }

        }

    }
}
