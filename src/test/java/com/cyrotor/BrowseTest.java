/*
 * Robolectric tests of browsing against the stub server. They cover the navigation drawer and the
 * category it switches to, page logging when moving between tabs, and fetching and caching a
 * category's picture list. They also cover row layout, paging by pulling up and down, starring
 * pictures into the database, the full-size picture screen with its download, and the topic web
 * page. Tests start the main activity, find the picture-list fragment for a category id and read
 * data rows from its list. Effects are checked through started intents, toasts, log lines, shared
 * preferences and ActiveAndroid queries.
 */
package com.cyrotor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.comm.util.AppContext;
import com.cyrotor.dbmodel.ImageModel;
import com.cyrotor.dbmodel.ImgCollect;
import com.cyrotor.engine.HttpEngine;
import com.cyrotor.fragment.ImageListFrament;
import com.cyrotor.fragment.TopCategoryFragment;
import com.cyrotor.ui.BigImageViewActivity;
import com.cyrotor.ui.CollectActivity;
import com.cyrotor.ui.LoginActivity;
import com.cyrotor.ui.SettingActivity;
import com.cyrotor.ui.WebViewActivity;
import com.cyrotor.ui.WrapWebView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;

/**
 * Jobs 1-4, 7, 9 and 10: the main screen, picture lists, drawer, tabs, star, big picture and
 * topic page.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest extends AppTestBase {

    private static Fragment currentTop(MainActivity activity) {
        // This is the top-level fragment the drawer swaps in; tests compare it by identity to see
        // whether a pick replaced it.
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static void pick(MainActivity activity, int position) throws Exception {
        ListView drawer = (ListView) activity.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        // The click goes by position alone, so the view is null and the id equals the position.
        drawer.performItemClick(null, position, position);
        waitUntil(() -> true);
    }

    @Test
    public void drawerListsTopCategoriesThenFavouritesAndSettingsAndSwitchesCategory() throws Exception {
        MainActivity activity = startMain();
        ListView drawer = (ListView) activity.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        String[] names = {"首页", "风景", "动物", "收藏", "设置"};
        // Top categories from the config come first, then favourites and settings, five entries in
        // all.
        assertEquals(names.length, drawer.getAdapter().getCount());
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], drawer.getAdapter().getItem(i));
        }

        Fragment home = currentTop(activity);
        // Picking the category already shown keeps the same fragment instance.
        pick(activity, 0);
        assertSame(home, currentTop(activity));
        assertEquals("首页", activity.getSupportActionBar().getTitle());

        pick(activity, 1);
        // Position 1 maps to category id 20, and its pager tabs come from that category's
        // children.
        assertEquals(20, currentTop(activity).getArguments().getInt(TopCategoryFragment.KEY_CATEGORY));
        assertEquals("风景", activity.getSupportActionBar().getTitle());
        ViewPager pager = (ViewPager) currentTop(activity).getView().findViewById(R.id.vp_pages);
        assertEquals("山水", pager.getAdapter().getPageTitle(1));

        pick(activity, 4);
        assertEquals(SettingActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Favourites need a login: while logged out, the pick opens the login screen and passes
        // the favourites screen to open afterwards.
        pick(activity, 3);
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(CollectActivity.class, login.getSerializableExtra(LoginActivity.JUMP_ACTIVITY));

        logIn();
        pick(activity, 3);
        assertEquals(CollectActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void movingBetweenTabsEndsOnePageAndStartsTheNextOnce() throws Exception {
        MainActivity activity = startMain();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.vp_pages);
        // Flushes the work posted at start, so the first page's start is logged before the pager
        // moves.
        waitUntil(() -> true);
        pager.setCurrentItem(1);
        waitUntil(() -> true);
        // Selecting the tab that is already current must log no second start or end, as the counts
        // below require.
        pager.setCurrentItem(1);
        waitUntil(() -> true);
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("StatService");
        int starts10 = 0, ends10 = 0, starts12 = 0;
        for (ShadowLog.LogItem item : logs) {
            starts10 += item.msg.equals("page start ImageListFragment_10") ? 1 : 0;
            ends10 += item.msg.equals("page end ImageListFragment_10") ? 1 : 0;
            starts12 += item.msg.equals("page start ImageListFragment_12") ? 1 : 0;
        }
        assertEquals(1, starts10);
        assertEquals(1, ends10);
        assertEquals(1, starts12);
    }

    @Test
    public void firstOpenFetchesAndCachesThePageAndALaterOpenShowsTheCache() throws Exception {
        // With no cache on the first open, the list comes from the server: 20 rows with id 151
        // first.
        ListView list = rows(listFragment(startMain(), 10), 20);
        assertEquals(20, rowCount(list));
        assertEquals(151, row(list, 0).id);
        // The raw reply is saved under category_data_ plus the id, and each picture becomes an
        // ImageModel row keyed by sid.
        assertNotNull(AppContext.getSharedPrefernce().get("category_data_10"));
        List<ImageModel> saved = new Select().from(ImageModel.class).where("sid=?", 151).execute();
        assertEquals(1, saved.size());

        // a cached page naming two pictures: the next open shows just those, from the database
        AppContext.getSharedPrefernce().put("category_data_10", "{\"code\":0,\"imgs\":[{\"id\":140},{\"id\":151}]}");
        list = rows(listFragment(startMain(), 10), 2);
        // Flushes any further posted work, so the count below is the final one.
        waitUntil(() -> true);
        assertEquals(2, rowCount(list));
        // The rows come out as 151 then 140, the reverse of the order the cached list names them.
        assertEquals(151, row(list, 0).id);
        assertEquals(140, row(list, 1).id);
    }

    @Test
    public void rowsShowTitleOrTopicAndScaleThePictureToTheWidth() throws Exception {
        ListView list = rows(listFragment(startMain(), 10), 20);
        // getView is called directly with a null convert view, so each call inflates a new row.
        View titled = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
        assertEquals("图片151", ((TextView) titled.findViewById(R.id.tv_title)).getText().toString());
        // 151: 300x400; the display is 320 px wide, less 2 x 10 dp
        assertEquals(400, titled.findViewById(R.id.iv_dbimg).getLayoutParams().height);
        View untitled = list.getAdapter().getView(list.getHeaderViewsCount() + 1, null, list);
        // A picture without a title shows a topic label instead, and its height follows its own
        // picture size.
        assertEquals("#帖子5150", ((TextView) untitled.findViewById(R.id.tv_title)).getText().toString());
        assertEquals(225, untitled.findViewById(R.id.iv_dbimg).getLayoutParams().height);
    }

    @Test
    public void pullingUpAppendsOlderPagesUntilTheServerHasNoMoreAndPullingDownReplaces() throws Exception {
        ImageListFrament page = listFragment(startMain(), 12);
        final ListView list = rows(page, 20);
        PullToRefreshListView ptr = pullList(page);
        // The refresh listener is read from the private field, so pulls can be triggered without
        // simulated touch gestures.
        PullToRefreshBase.OnRefreshListener2<ListView> listener = ReflectionHelpers.getField(ptr, "mOnRefreshListener2");

        listener.onPullUpToRefresh(ptr);
        // Each pull up appends the next older page: 20 more rows, then 5, then none.
        waitUntil(() -> rowCount(list) == 40);
        assertEquals(131, row(list, 20).id);
        listener.onPullUpToRefresh(ptr);
        waitUntil(() -> rowCount(list) == 45);
        assertEquals(107, row(list, 44).id);
        listener.onPullUpToRefresh(ptr);
        // When the server has no more pictures, the list switches to pull-from-start only and a
        // toast says so.
        waitUntil(() -> ptr.getMode() == PullToRefreshBase.Mode.PULL_FROM_START);
        assertEquals("没有更多图片了", ShadowToast.getTextOfLatestToast());
        assertEquals(45, rowCount(list));

        listener.onPullDownToRefresh(ptr);
        // Pulling down reloads the first page, replacing the 45 rows with 20.
        waitUntil(() -> rowCount(list) == 20);
        assertEquals(151, row(list, 0).id);

        // a request that fails toasts and keeps the list
        HttpEngine.hostMap.put("www.picshow.example", "127.0.0.2");
        // Resetting toasts lets the wait below see only the failure toast.
        ShadowToast.reset();
        listener.onPullDownToRefresh(ptr);
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("请求服务器失败，请重新再试", ShadowToast.getTextOfLatestToast());
        assertEquals(20, rowCount(list));
    }

    @Test
    public void starStoresForTheLoggedInUserAndAsksForLoginOtherwise() throws Exception {
        MainActivity activity = startMain();
        ListView list = rows(listFragment(activity, 10), 20);
        View first = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
        // While logged out, the star opens the login screen and stores nothing.
        first.findViewById(R.id.iv_star).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(new Select().from(ImgCollect.class).execute().isEmpty());

        logIn();
        // A fresh row view is taken after login before the star is clicked again.
        first = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
        first.findViewById(R.id.iv_star).performClick();
        List<ImgCollect> stars = new Select().from(ImgCollect.class).execute();
        assertEquals(1, stars.size());
        // The stored row holds picture 151, user 1 from logIn() and state 0.
        assertEquals(151, stars.get(0).sid);
        assertEquals(Integer.valueOf(1), stars.get(0).uid);
        assertEquals(0, stars.get(0).state);

        // A restarted main screen shows the star checked from the database, and clicking it again
        // deletes the row.
        list = rows(listFragment(startMain(), 10), 20);
        View again = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
        CheckBox star = (CheckBox) again.findViewById(R.id.iv_star);
        assertTrue(star.isChecked());
        star.performClick();
        assertTrue(new Select().from(ImgCollect.class).execute().isEmpty());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the gallery insert decodes the saved file
    public void bigPictureLoadsWithTheWheelAndDownloadsAJpegOnceLoaded() throws Exception {
        MainActivity main = startMain();
        ListView list = rows(listFragment(main, 10), 20);
        list.getAdapter().getView(list.getHeaderViewsCount(), null, list).findViewById(R.id.iv_dbimg).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        // Tapping the picture opens the big view with the image host followed by the row's path.
        assertEquals("http://pic.photosite.example/" + row(list, 0).path, open.getStringExtra(BigImageViewActivity.KEY_IMG_URL));

        ActivityController<BigImageViewActivity> controller = Robolectric.buildActivity(BigImageViewActivity.class, open).create();
        BigImageViewActivity activity = controller.get();
        final View wheel = activity.findViewById(R.id.img_pregress);
        // Before start and resume, the wheel shows and a download tap only gives the wait toast.
        assertEquals(View.VISIBLE, wheel.getVisibility());
        activity.findViewById(R.id.download_icon).performClick();
        assertEquals("请等待图片加载完成..", ShadowToast.getTextOfLatestToast());
        controller.start().resume().visible();

        waitUntil(() -> wheel.getVisibility() == View.GONE);
        // Saving needs mounted external storage; the file goes under cyrotor, named by mSavedId.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        activity.findViewById(R.id.download_icon).performClick();
        final File saved = new File(Environment.getExternalStorageDirectory(), "cyrotor/" + activity.mSavedId + ".jpg");
        // The success toast contains the saved path; String.valueOf keeps a null toast text from
        // failing the wait.
        waitUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains(saved.getAbsolutePath()));
        try (FileInputStream in = new FileInputStream(saved)) {
            // The first two bytes must be 0xFF 0xD8, the JPEG start-of-image marker.
            assertEquals(0xFF, in.read());
            assertEquals(0xD8, in.read());
        }
    }

    @Test
    public void titleOpensTheTopicPageWhoseLinksStayInTheViewAndBackGoesBack() throws Exception {
        MainActivity main = startMain();
        ListView list = rows(listFragment(main, 10), 20);
        list.getAdapter().getView(list.getHeaderViewsCount(), null, list).findViewById(R.id.tv_title).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        // The topic URL is built from the row's gtopic_id with src=app appended.
        String topic = "http://www.photosite.example/topic/" + row(list, 0).gtopic_id + "?src=app";
        assertEquals(topic, open.getStringExtra(WebViewActivity.EXTRA_URL));

        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, open).setup().get();
        WrapWebView web = (WrapWebView) activity.findViewById(R.id.id_webview);
        assertEquals(topic, shadowOf(web).getLastLoadedUrl());
        ProgressBar bar = (ProgressBar) activity.findViewById(R.id.id_progressbar);
        // Progress callbacks are called by hand: below 100 the bar shows the value, and at 100 it
        // hides.
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 40);
        assertEquals(40, bar.getProgress());
        assertEquals(View.VISIBLE, bar.getVisibility());
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        assertEquals(View.GONE, bar.getVisibility());

        // Returning true means the activity takes the link itself and loads it in the same view.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://www.photosite.example/topic/2"));
        assertEquals("http://www.photosite.example/topic/2", shadowOf(web).getLastLoadedUrl());
        shadowOf(web).setCanGoBack(true); // the host's WebView keeps the history
        // With history available, back steps back in the view and consumes the key instead of
        // finishing.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(activity.isFinishing());
    }
}
