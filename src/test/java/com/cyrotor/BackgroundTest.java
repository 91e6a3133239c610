/*
 * Robolectric tests of the app's background work against the stub server. They cover the update
 * check and its dialog, the download service with its notification, progress screen and install
 * intent, saving the remote config, and switching to the socket client when the proxied path
 * fails. They also cover push message handling and the raw HTTP client reading chunked, sized and
 * unsized replies. Each test drives real activities or services, then waits on the main looper
 * through the base helpers. Results are read from dialogs, toasts, log lines, notifications,
 * shared preferences and started intents captured by Robolectric shadows.
 */
package com.cyrotor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.IBinder;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.comm.PushProcessor;
import com.comm.util.AppContext;
import com.cyrotor.engine.HttpEngine;
import com.cyrotor.engine.User;
import com.cyrotor.model.Category;
import com.cyrotor.rawhttp.HttpReq;
import com.cyrotor.rawhttp.HttpUtil;
import com.cyrotor.update.ShowUpdateActivity;
import com.cyrotor.update.VersionChecker;
import com.cyrotor.update.VersionService;
import com.cyrotor.util.LocalStore;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import javax.imageio.ImageIO;

/**
 * Jobs 11-13, 15 and 16: update, config refresh, mobile-network repair, push and raw HTTP.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest extends AppTestBase {

    private static void after(Duration time) {
        // idleFor moves the looper's fake clock forward and runs tasks posted with delays up to
        // that time, so delayed startup work fires without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    private static boolean logged(String tag, String message) {
        // Matches the whole message, so a log line with extra text does not count.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.equals(message)) {
                return true;
            }
        }
        return false;
    }

    private static AlertDialog dialogTitled(String title) throws Exception {
        // Waits until the newest dialog carries the wanted title, so an earlier dialog with
        // another title does not satisfy it.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void click(AlertDialog dialog, int button) throws Exception {
        dialog.getButton(button).performClick();
        // Flushes the main-thread work the click posted, such as starting a service.
        waitUntil(() -> true);
    }

    @Test
    public void aHigherVersionShowsTheUpdateDialogWhoseUpdateStartsTheService() throws Exception {
        MainActivity main = startMain();
        // Two seconds on the fake clock let the delayed update check run and show its dialog for
        // the higher offered version.
        after(Duration.ofSeconds(2));
        AlertDialog dialog = dialogTitled("软件更新");
        assertEquals("新版本：更快的图片加载", shadowOf(dialog).getMessage().toString());
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        // The positive button starts the download service with the package URL from the update
        // reply.
        Intent service = shadowOf(main).getNextStartedService();
        assertEquals(VersionService.class.getName(), service.getComponent().getClassName());
        assertEquals("http://static.example/app/cyrotor-6.apk", service.getStringExtra(VersionService.INTENT_URL));
    }

    @Test
    public void notTodayStopsChecksForADayAndAnEqualVersionShowsNothing() throws Exception {
        startMain();
        after(Duration.ofSeconds(2));
        // The negative button stores the cancel time, so needCheckUpdate stays false until
        // CHECK_INTERVAL has passed.
        click(dialogTitled("软件更新"), DialogInterface.BUTTON_NEGATIVE);
        VersionChecker checker = new VersionChecker(RuntimeEnvironment.getApplication());
        assertFalse(checker.needCheckUpdate());
        // Moving the stored cancel time back by the interval plus one second puts it just outside
        // the window, so checks are needed again.
        AppContext.getSharedPrefernce().put(VersionChecker.KEY_LAST_CANCEL_UPDATE,
                String.valueOf(System.currentTimeMillis() - VersionChecker.CHECK_INTERVAL - 1000));
        assertTrue(checker.needCheckUpdate());

        Application app = RuntimeEnvironment.getApplication();
        // Raising the installed version code to 6 makes it equal to the offered package, so no
        // dialog should follow.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 6;
        // Clears the first start's dialog, so the null check below sees only what the second start
        // shows.
        ShadowAlertDialog.reset();
        startMain();
        after(Duration.ofSeconds(2));
        // The log line proves the second check ran and decided against updating, so the empty
        // dialog check is not made too early.
        waitUntil(() -> logged("cyrotor", "didnot need update"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void theServiceDownloadsWithANotificationAndThenAsksToInstall() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The root directory gets 10 free blocks of 100000 and the data directory 90000, so the
        // download is expected under the data directory, as asserted below.
        ShadowStatFs.registerStats(Environment.getRootDirectory(), 100000, 10, 10);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 90000, 90000);
        Intent start = new Intent(app, VersionService.class).putExtra(VersionService.INTENT_URL, "http://static.example/app/cyrotor-6.apk");
        Robolectric.buildService(VersionService.class, start).create().startCommand(0, 1);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // 1234 is the id of the notification the service posts while downloading; its tap intent
        // opens the update screen.
        Notification notification = shadowOf(nm).getNotification(1234);
        assertEquals(R.layout.notification_update, notification.contentView.getLayoutId());
        assertEquals(ShowUpdateActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals("开始下载更新", ShadowToast.getTextOfLatestToast());

        // The install screen is started only after the download ends, so it is polled for.
        waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        File apk = new File(install.getData().getPath());
        // 262144 bytes is the size of the stub server's package; a cut-off download would fail
        // this.
        assertEquals(262144, apk.length());
        assertEquals(new File(Environment.getDataDirectory(), "data/com.cyrotor/files/update/cyrotor-6.apk"), apk);
        // Neither the file nor its folder may grant write access to other users.
        assertFalse(Files.getPosixFilePermissions(apk.toPath()).contains(PosixFilePermission.OTHERS_WRITE));
        assertFalse(Files.getPosixFilePermissions(apk.toPath().getParent()).contains(PosixFilePermission.OTHERS_WRITE));
        // The progress notification is removed once the download has ended.
        assertNull(shadowOf(nm).getNotification(1234));

        // a missing file is a failed download, not an update to install
        start.putExtra(VersionService.INTENT_URL, "http://static.example/app/missing.apk");
        // A new service with start id 2 fetches a missing file; it must toast the failure and
        // start no install screen.
        Robolectric.buildService(VersionService.class, start).create().startCommand(0, 2);
        waitUntil(() -> "下载更新失败".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void theUpdateScreenShowsTheProgressAndCancelsTheDownload() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent start = new Intent(app, VersionService.class).putExtra(VersionService.INTENT_URL, "http://static.example/app/cyrotor-6.apk");
        ServiceController<VersionService> service = Robolectric.buildService(VersionService.class, start).create();
        // The real service's binder is registered with Robolectric, so the update screen's
        // bindService connects to this instance.
        IBinder binder = service.get().onBind(start);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, VersionService.class),
                new ComponentName(app, VersionService.class), binder);

        // Leaves a first screen paused with its binding pending; the second screen below must
        // still show progress.
        Robolectric.buildActivity(ShowUpdateActivity.class).create().start().resume().pause(); // before its connection arrives
        ShowUpdateActivity screen = Robolectric.buildActivity(ShowUpdateActivity.class).setup().get();
        final TextView progress = (TextView) screen.findViewById(R.id.tvShowUpdateProgress);
        // Before the command starts the download, the screen shows 0%.
        waitUntil(() -> "0%".equals(progress.getText().toString()));
        service.startCommand(0, 1);
        // Any other percent value shows that download progress has reached the screen.
        waitUntil(() -> !"0%".equals(progress.getText().toString()));
        assertTrue(progress.getText().toString().matches("\\d+%"));

        // Cancel finishes the screen, the service stops itself and the cancelled download ends
        // with the failure toast.
        screen.findViewById(R.id.btnCancel).performClick();
        assertTrue(screen.isFinishing());
        waitUntil(() -> "下载更新失败".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // A real sleep plus a flush gives a late download thread time to start the install screen,
        // which must not happen after cancel.
        Thread.sleep(1500);
        waitUntil(() -> true);
        assertNull(shadowOf(app).getNextStartedActivity());

        ShowUpdateActivity other = Robolectric.buildActivity(ShowUpdateActivity.class).setup().get();
        // The other button also finishes the screen.
        other.findViewById(R.id.btnMin).performClick();
        assertTrue(other.isFinishing());
    }

    @Test
    public void fourSecondsAfterStartTheServersConfigIsSavedForTheNextStart() throws Exception {
        startMain();
        // The config refresh runs four seconds after start on the fake clock, and its reply is
        // saved under KEY_REMOTE_CFG.
        after(Duration.ofSeconds(4));
        waitUntil(() -> AppContext.getSharedPrefernce().get(TotalConfig.KEY_REMOTE_CFG) != null);
        // Dropping the in-memory config and categories forces both to be rebuilt from the saved
        // value, as on the next start.
        ReflectionHelpers.setStaticField(TotalConfig.class, "_instance", null);
        ReflectionHelpers.setStaticField(Category.class, "mAllCategories", null);
        assertEquals("美食", Category.getParentCategories().get(3).name);
        assertTrue(TotalConfig.instance().getHosts().has("www.picshow.example"));
    }

    @Test
    public void aFailedConfigRequestSavesNothing() throws Exception {
        startMain();
        // Sends the API host to an address the stub server does not serve, so the config request
        // fails.
        HttpEngine.hostMap.put("www.picshow.example", "127.0.0.2");
        after(Duration.ofSeconds(4));
        // The logged null response shows the request ran and failed before the absence of saved
        // config is checked.
        waitUntil(() -> logged("cyrotor", "response:null"));
        assertNull(AppContext.getSharedPrefernce().get(TotalConfig.KEY_REMOTE_CFG));
    }

    @Test
    public void whenOnlyTheSocketClientGetsThroughTheDialogSwitchesToSocketMode() throws Exception {
        // A proxy at an address that does not answer breaks the proxied HTTP path. Only the socket
        // client gets through, so the app offers to switch.
        System.setProperty("http.proxyHost", "127.0.0.2");
        System.setProperty("http.proxyPort", "80");
        try {
            startMain();
            after(Duration.ofSeconds(2));
            AlertDialog dialog = dialogTitled("检测到网络异常");
            click(dialog, DialogInterface.BUTTON_POSITIVE);
            // bInCmNetEnv is static, so after confirming, every new HttpEngine reports socket mode
            // and fetches the config that way.
            assertTrue(new HttpEngine().isInCmNet());
            assertTrue(new JSONObject(new HttpEngine().get(HttpEngine.APP_CONFIG_URL, null)).has("cates"));
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }

    @Test
    public void aClosedMainScreenNoLongerAsksAboutTheMobileNetwork() throws Exception {
        // The activity is destroyed before the broadcast, so no receiver of its should remain and
        // no dialog may appear.
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication())
                .sendBroadcast(new Intent(HttpEngine.BROAD_CAST_MOBILE_NETWORK));
        waitUntil(() -> true);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void aPushMessageFlagsTheUpdateAndItsNotificationLeadsToARefresh() throws Exception {
        // Waiting for the first page of category 10 lets startup, including push registration,
        // finish.
        rows(listFragment(startMain(), 10), 20);
        assertTrue(logged("PushSdkApi", "register 1309010383 default_channel " + MainApplication.versionName));
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // A message that is not JSON leaves the update flag unset and posts no notification.
        app.sendBroadcast(new Intent("com.ixintui.action.MESSAGE").putExtra("com.ixintui.MESSAGE", "not json"));
        waitUntil(() -> true);
        assertFalse(LocalStore.getRemoteHasUpdate());
        assertNull(shadowOf(nm).getNotification(PushProcessor.NEW_UPDATE_NOTI_ID));

        app.sendBroadcast(new Intent("com.ixintui.action.MESSAGE").putExtra("com.ixintui.MESSAGE", "{\"title\":\"新图\"}"));
        // A JSON message sets the update flag and posts a notification whose intent opens the main
        // screen marked for a refresh.
        waitUntil(LocalStore::getRemoteHasUpdate);
        Notification notification = shadowOf(nm).getNotification(PushProcessor.NEW_UPDATE_NOTI_ID);
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("check_update", open.getStringExtra(MainActivity.OPEN_FROM));

        // Opening from that intent logs the push-open event and shows the refresh tip on the
        // category 10 page.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        assertTrue(logged("StatService", "event push open_update"));
        final View tip = listFragment(main, 10).getView().findViewById(R.id.id_refresh_tips);
        assertEquals(View.VISIBLE, tip.getVisibility());
        // Tapping the tip hides it, then the update flag is cleared and the notification
        // cancelled.
        tip.performClick();
        assertEquals(View.GONE, tip.getVisibility());
        waitUntil(() -> !LocalStore.getRemoteHasUpdate());
        assertNull(shadowOf(nm).getNotification(PushProcessor.NEW_UPDATE_NOTI_ID));

        // The result and notification-click broadcasts are checked only through their log lines.
        app.sendBroadcast(new Intent("com.ixintui.action.RESULT").putExtra("com.ixintui.COMMAND", "register"));
        app.sendBroadcast(new Intent("com.ixintui.action.notification.CLICK").putExtra("com.ixintui.MESSAGE", "m"));
        waitUntil(() -> logged("cyrotor", "command is: register result ok")
                && logged("cyrotor", "notification click received, msg is: m"));
    }

    @Test
    public void rawHttpGetsChunkedGzipAndContentLengthRepliesAndPostsForms() throws Exception {
        HttpReq config = new HttpReq("GET", HttpEngine.APP_CONFIG_URL);
        // Sends the same common headers that HttpEngine requests carry.
        config.setHeaders(new HttpEngine().getCommReqeustHeader());
        assertTrue(new JSONObject(config.executeString()).has("cates"));

        assertTrue(new HttpReq("GET", "http://www.photosite.example/topic/7").executeString().contains("帖子7"));

        InputStream picture = new HttpReq("GET", "http://pic.photosite.example/2014/01/p108.jpg").executeStream();
        // Decoding the body with ImageIO proves the bytes arrived intact; 400 is the width of the
        // picture served for this path.
        assertEquals(400, ImageIO.read(picture).getWidth());

        Map<String, String> form = new HashMap<>();
        form.put("email", "test@picshow.example");
        // transPassword turns the plain password into the form the login endpoint takes; the
        // returned session matches the one logIn() uses.
        form.put("passwd", User.transPassword("test123"));
        JSONObject login = new JSONObject(new HttpEngine().socketPost(HttpEngine.APP_LOGIN_URL, null, form));
        assertEquals("sess-1", login.getJSONObject("user").getString("app_session"));
    }

    @Test
    public void rawHttpClosesItsConnectionOnceTheReplyIsRead() throws Exception {
        // The system picks a free loopback port, and the test plays the server itself with a
        // backlog of 1.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The request runs on another thread because accept below blocks this one.
            CompletableFuture<String> reply = CompletableFuture.supplyAsync(() -> {
                try {
                    return new HttpReq("GET", "http://127.0.0.1:" + server.getLocalPort() + "/").executeString();
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            });
            try (Socket client = server.accept()) {
                // The ten-second read timeout turns a connection the client never closes into a
                // failure instead of a hang.
                client.setSoTimeout(10000);
                // Content-Length 2 tells the client the body ends after two bytes, so it can
                // finish without the server closing.
                client.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\nok".getBytes());
                assertEquals("ok", reply.get());
                client.getInputStream().readAllBytes(); // ends only when the app closes its side
            }
        }
    }

    @Test
    public void rawHttpReadsChunkedLongEmptyAndUnsizedBodies() throws Exception {
        // Chunk sizes are hex: 5 bytes of "hello", then A, which is 10 bytes of ", chunked!", and
        // the zero chunk ends the body.
        String chunked = "HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n5\r\nhello\r\nA\r\n, chunked!\r\n0\r\n\r\n";
        assertEquals("hello, chunked!", HttpUtil.readRespAsString(new ByteArrayInputStream(chunked.getBytes())));

        StringBuilder body = new StringBuilder();
        // A 3000-byte body checks that the reader returns every byte Content-Length announces.
        for (int i = 0; i < 3000; i++) {
            body.append(i % 10);
        }
        String plain = "HTTP/1.1 200 OK\r\nContent-Length: 3000\r\n\r\n" + body;
        assertEquals(body.toString(), HttpUtil.readRespAsString(new ByteArrayInputStream(plain.getBytes())));

        // A zero length must give an empty string rather than a wait for more bytes.
        String empty = "HTTP/1.1 200 OK\r\nContent-Length: 0\r\n\r\n";
        assertEquals("", HttpUtil.readRespAsString(new ByteArrayInputStream(empty.getBytes())));
        // With neither a length nor chunking, the body runs to the end of the stream.
        String untilClosed = "HTTP/1.1 200 OK\r\nConnection: close\r\n\r\nbye";
        assertEquals("bye", HttpUtil.readRespAsString(new ByteArrayInputStream(untilClosed.getBytes())));
    }
}
