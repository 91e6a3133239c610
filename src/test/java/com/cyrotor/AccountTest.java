/*
 * Robolectric tests driving LoginActivity, SettingActivity and CollectActivity through real views,
 * using helpers inherited from AppTestBase. Each test creates its own user and ImgCollect rows. It
 * then checks enabled states, toasts, started activities, the logged-in User and the ActiveAndroid
 * tables. The favourites tests also compare the device's star rows before and after a visit.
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
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.cyrotor.dbmodel.ImageModel;
import com.cyrotor.dbmodel.ImgCollect;
import com.cyrotor.engine.User;
import com.cyrotor.ui.CollectActivity;
import com.cyrotor.ui.LoginActivity;
import com.cyrotor.ui.SettingActivity;
import com.cyrotor.ui.view.SettingItem;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/**
 * Jobs 5, 6 and 8: login, settings and favourites against the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends AppTestBase {

    /**
     * Logs in the default test user, then replaces its id and session so that each test runs as a
     * separate account, for example uid 2 with sess-2.
     */
    private static User user(String id, String session) {
        User u = logIn();
        u.id = id;
        u.app_session = session;
        return u;
    }

    @Test
    public void loginSubmitsOnlyWithBothFieldsAndKeepsTheUserOrToastsTheServersMessage() throws Exception {
        Intent intent = new Intent().putExtra(LoginActivity.JUMP_ACTIVITY, CollectActivity.class);
        final LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        EditText email = (EditText) activity.findViewById(R.id.et_email);
        EditText password = (EditText) activity.findViewById(R.id.et_password);
        View signIn = activity.findViewById(R.id.b_signin);

        email.setText("test@picshow.example");
        // With the password still empty, the button stays disabled and the IME done action starts
        // no login either.
        assertFalse(signIn.isEnabled());
        password.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertNull(ReflectionHelpers.getField(activity, "loginTask"));

        password.setText("wrong");
        assertTrue(signIn.isEnabled());
        signIn.performClick();
        // loginTask is non-null only while a login runs, and the waits below poll for it to clear.
        Object running = ReflectionHelpers.getField(activity, "loginTask");
        assertNotNull(running);
        // Submitting again while a login runs must keep the same task rather than start another.
        password.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertSame(running, ReflectionHelpers.getField(activity, "loginTask"));
        waitUntil(() -> ReflectionHelpers.getField(activity, "loginTask") == null);
        // The server's rejection text is shown verbatim as the toast, and no user is stored.
        assertEquals("登录失败:邮箱或密码错误", ShadowToast.getTextOfLatestToast());
        assertNull(User.getLoggedInUser());
        // A failed attempt must not block retries: the next submit starts a new task.
        password.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertNotNull(ReflectionHelpers.getField(activity, "loginTask"));
        waitUntil(() -> ReflectionHelpers.getField(activity, "loginTask") == null);

        password.setText("test123");
        // The Enter key also submits. A successful login finishes the activity and starts the
        // class passed as JUMP_ACTIVITY.
        password.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        waitUntil(activity::isFinishing);
        assertEquals("小明", User.getLoggedInUser().nick);
        assertEquals(CollectActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Clearing the static user and reloading shows that the session was saved, not just held
        // in memory.
        ReflectionHelpers.setStaticField(User.class, "sLoggedInUser", null);
        User.loadLoggedInUser();
        assertEquals("sess-1", User.getLoggedInUser().app_session);
    }

    @Test
    public void settingsShowTheLoginRowOrTheUserWithLogout() throws Exception {
        ActivityController<SettingActivity> controller = Robolectric.buildActivity(SettingActivity.class).setup();
        SettingActivity activity = controller.get();
        SettingItem login = (SettingItem) activity.findViewById(R.id.login);
        View logout = activity.findViewById(R.id.b_logout);
        // While logged out, the row's sub-title (SettingItem child 1) shows the login prompt,
        // logout is hidden, and tapping the row opens LoginActivity.
        assertEquals("点击登录", ((TextView) login.getChildAt(1)).getText().toString());
        assertEquals(View.GONE, logout.getVisibility());
        login.performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        logIn();
        // Pausing and resuming makes the screen redraw from the now logged-in user.
        controller.pause().resume();
        assertEquals("小明", ((TextView) login.getChildAt(1)).getText().toString());
        assertEquals(View.VISIBLE, logout.getVisibility());
        login.performClick();
        // Once logged in, tapping the row starts nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Logout clears the user, shows a toast, and restores the logged-out row and button
        // without a resume.
        logout.performClick();
        assertEquals("退出用户成功", ShadowToast.getTextOfLatestToast());
        assertNull(User.getLoggedInUser());
        assertEquals("点击登录", ((TextView) login.getChildAt(1)).getText().toString());
        assertEquals(View.GONE, logout.getVisibility());
    }

    private static Fragment openFavourites() {
        CollectActivity activity = Robolectric.buildActivity(CollectActivity.class).setup().get();
        return activity.getSupportFragmentManager().findFragmentById(R.id.collect_fragment);
    }

    @Test
    public void favouritesStoreTheServersStarsAndFetchTheRecordsTheDeviceLacks() throws Exception {
        // stars made before anyone logged in: one on a picture the server no longer has
        for (int sid : new int[] {105, 1101}) {
            ImgCollect c = new ImgCollect();
            c.sid = sid;
            // uid stays null and state stays 0, as for a star made while logged out.
            c.save();
        }
        user("2", "sess-2");
        ListView list = rows(openFavourites(), 3);
        waitUntil(() -> true);
        // Three rows, newest first: 110, 103, 105. The star on 1101 yields no row.
        assertEquals(3, rowCount(list));
        assertEquals(110, row(list, 0).id);
        assertEquals(103, row(list, 1).id);
        assertEquals(105, row(list, 2).id);
        assertTrue(row(list, 0).collected && row(list, 1).collected);
        // Two server stars are stored as state 1 for uid 2, and both pre-login stars now carry uid
        // 2 while staying at state 0.
        List<ImgCollect> stars = new Select().from(ImgCollect.class).where("uid=2").where("state=1").execute();
        assertEquals(2, stars.size());
        assertEquals(2, new Select().from(ImgCollect.class).where("uid=2").where("state=0").execute().size());
        // Every listed picture now has an ImageModel record, including the ones the device lacked.
        assertEquals(3, new Select().from(ImageModel.class).where("sid in (103,105,110)").execute().size());
    }

    @Test
    public void favouritesUploadLocalStarsAndPageTwentyAtATime() throws Exception {
        user("3", "sess-3");
        // 25 local stars, 127 to 151, left at the default state 0.
        for (int sid = 127; sid <= 151; sid++) {
            ImgCollect c = new ImgCollect();
            c.sid = sid;
            c.uid = 3;
            c.save();
        }
        Fragment page = openFavourites();
        final ListView list = rows(page, 20);
        // The first page holds 20 rows, highest sid first: 151 down to 132.
        assertEquals(151, row(list, 0).id);
        assertEquals(132, row(list, 19).id);
        PullToRefreshListView ptr = pullList(page);
        // The pull-to-refresh listener is read by reflection and called directly to request the
        // next page.
        PullToRefreshBase.OnRefreshListener<ListView> listener = ReflectionHelpers.getField(ptr, "mOnRefreshListener");
        listener.onRefresh(ptr);
        // The second page adds the remaining five, 131 to 127, and with nothing left pulling is
        // disabled.
        waitUntil(() -> rowCount(list) == 25);
        assertEquals(127, row(list, 24).id);
        assertEquals(PullToRefreshBase.Mode.DISABLED, ptr.getMode());

        // another install of the same user gets the stars back from the server
        for (ImgCollect c : new Select().from(ImgCollect.class).<ImgCollect>execute()) {
            c.delete();
        }
        rows(openFavourites(), 20);
        // With every local row deleted, reopening fetches all 25 back as state 1, which shows the
        // first visit uploaded them.
        assertEquals(25, new Select().from(ImgCollect.class).where("uid=3").where("state=1").execute().size());
    }

    @Test
    public void aUserWithoutStarsSeesTheEmptyMessage() throws Exception {
        logIn();
        final TextView empty = (TextView) openFavourites().getView().findViewById(android.R.id.empty);
        // The empty view only appears after the load finishes without stars, hence the wait.
        waitUntil(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals("收藏内容暂时为空，赶紧去点赞吧", empty.getText().toString());
    }
}
