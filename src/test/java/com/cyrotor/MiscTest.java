/*
 * Five unrelated checks run here. The first two cover the timer screen and the test ad screen. The
 * third asks a BootstrapServiceProvider built through Injector for a service, with and without an
 * account, and the fourth covers ThrowableLoader's fallback and exception handling. The last is
 * PicassoBgImageView's height after a picture loads. The load helper drives a loader to its first
 * non-null delivery for the loader test.
 */
package com.cyrotor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountsException;
import android.app.Activity;
import android.os.Looper;
import android.support.v4.content.Loader;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrotor.authenticator.ApiKeyProvider;
import com.cyrotor.core.BootstrapService;
import com.cyrotor.ui.BootstrapTimerActivity;
import com.cyrotor.ui.ThrowableLoader;
import com.cyrotor.widget.PicassoBgImageView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Jobs 17-19: the timer and test ad screens, the Dagger-made service provider, the loader and
 * the background image view.
 */
@RunWith(RobolectricTestRunner.class)
public class MiscTest extends AppTestBase {

    @Test
    public void theTimerItemOpensTheTimerWhichCountsFromItsStart() {
        MainActivity main = startMain();
        // True means the item was handled. Robolectric only records the started intent and does
        // not launch it, so the timer activity is built separately below.
        assertTrue(main.onOptionsItemSelected(new RoboMenuItem(R.id.timer)));
        assertEquals(BootstrapTimerActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        BootstrapTimerActivity timer = Robolectric.buildActivity(BootstrapTimerActivity.class).setup().get();
        // Idling the main looper for 65 s advances Robolectric's clock and runs posted work that
        // falls due in that span. 65 s is 1 minute 5 seconds, shown as 01:05.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(65));
        assertEquals("01:05", ((TextView) timer.findViewById(R.id.tv_timer)).getText().toString());
    }

    @Test
    public void theTestAdScreenShowsItsLayout() {
        TestBaiduActivity ad = Robolectric.buildActivity(TestBaiduActivity.class).setup().get();
        // The first child of android.R.id.content is the root of the layout given to
        // setContentView. The cast expects that root to be a TextView.
        TextView shown = (TextView) ((ViewGroup) ad.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(shown.getText().toString().startsWith("广告位"));
    }

    @Test
    public void theProviderMadeByDaggerGivesAServiceWithTheAccountsAuthKey() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BootstrapServiceProvider provider = Injector.inject(new BootstrapServiceProvider());
        // With no account on the device, getService must throw AccountsException. fail() catches a
        // return instead.
        try {
            provider.getService(activity);
            fail("no account yet");
        } catch (AccountsException expected) {
            // signature's exception
        }
        AccountManager accounts = AccountManager.get(RuntimeEnvironment.getApplication());
        Account account = new Account("小明", ApiKeyProvider.ACCOUNT_TYPE);
        // The shadow adds the account directly, without an authenticator. setAuthToken then stores
        // the token under AUTHTOKEN_TYPE, where getService is expected to find it.
        shadowOf(accounts).addAccount(account);
        accounts.setAuthToken(account, ApiKeyProvider.AUTHTOKEN_TYPE, "key-1");
        BootstrapService service = provider.getService(activity);
        // The fields are read by name, so renaming apiKey or userAgentProvider in BootstrapService
        // breaks these checks.
        assertEquals("key-1", ReflectionHelpers.getField(service, "apiKey"));
        assertSame(provider.userAgentProvider, ReflectionHelpers.getField(service, "userAgentProvider"));
    }

    /**
     * Registers a listener with id 0 that records the delivered data, starts loading and waits for
     * a non-null result. A loader that delivers null would never satisfy the wait.
     */
    private static <D> D load(ThrowableLoader<D> loader) throws Exception {
        AtomicReference<D> result = new AtomicReference<>();
        loader.registerListener(0, new Loader.OnLoadCompleteListener<D>() {
            @Override
            public void onLoadComplete(Loader<D> l, D data) {
                result.set(data);
            }
        });
        loader.startLoading();
        waitUntil(() -> result.get() != null);
        return result.get();
    }

    @Test
    public void aThrowingLoaderDeliversItsFallbackAndKeepsTheException() throws Exception {
        final IllegalStateException failure = new IllegalStateException("down");
        // The same exception instance is thrown each time so that assertSame can check it is the
        // one kept.
        ThrowableLoader<String> failing = new ThrowableLoader<String>(RuntimeEnvironment.getApplication(), "fallback") {
            @Override
            public String loadData() {
                throw failure;
            }
        };
        // When loadData throws, the loader is expected to deliver the data given to its
        // constructor and keep the exception. clearException must return that exception and reset
        // it to null.
        assertEquals("fallback", load(failing));
        assertSame(failure, failing.getException());
        assertSame(failure, failing.clearException());
        assertNull(failing.getException());

        ThrowableLoader<String> working = new ThrowableLoader<String>(RuntimeEnvironment.getApplication(), "fallback") {
            @Override
            public String loadData() {
                return "loaded";
            }
        };
        assertEquals("loaded", load(working));
        // A load that succeeds leaves no exception behind.
        assertNull(working.getException());
    }

    @Test
    public void picassoSetsThePictureAsBackgroundAtTheDisplaysWidth() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The view sits in a LinearLayout set as content, so it has layout params whose height can
        // be read afterwards.
        LinearLayout parent = new LinearLayout(activity);
        final PicassoBgImageView view = new PicassoBgImageView(activity);
        parent.addView(view);
        activity.setContentView(parent);
        // The cast selects Picasso's into(Target) overload, so Picasso hands the loaded bitmap to
        // the view's Target callbacks instead of setting an ImageView drawable.
        Picasso.with(activity).load("http://pic.photosite.example/2014/01/p108.jpg").into((Target) view);
        waitUntil(() -> view.getBackground() != null);
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        // The expected height keeps a 400:300 ratio at full display width. A 720 px wide display,
        // for example, gives 720 * 300 / 400 = 540, with integer division dropping any fraction.
        assertEquals(width * 300 / 400, view.getLayoutParams().height);
    }
}
