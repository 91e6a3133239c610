/*
 * Checks that HttpEngine's system client cannot reach the API host by name at first, and that
 * after the main screen has started and HttpEngine.hostMap holds an entry for that host, the same
 * client fetches the config and logs in. The only setup is a stored remote config carrying a hosts
 * object. The test then relies on startMain to pick that config up.
 */
package com.cyrotor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.comm.util.AppContext;
import com.cyrotor.engine.HttpEngine;
import com.cyrotor.engine.User;
import com.github.kevinsawicki.http.HttpRequest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

/**
 * Job 14, in a JVM whose hosts file lacks the API host: the config's host map routes the system
 * client's requests by address.
 */
@RunWith(RobolectricTestRunner.class)
public class DnsFallbackTest extends AppTestBase {

    @Test
    public void whenTheApiHostDoesNotResolveTheConfigsHostMapRoutesRequests() throws Exception {
        // A copy of the bundled config gains a hosts object that maps the API host to the loopback
        // address. It is saved under KEY_REMOTE_CFG before any request is made.
        JSONObject config = new JSONObject(TotalConfig.getRemoteCfgFromAssets());
        config.put("hosts", new JSONObject().put("www.picshow.example", InetAddress.getLoopbackAddress().getHostAddress()));
        AppContext.getSharedPrefernce().put(TotalConfig.KEY_REMOTE_CFG, config.toString());
        try {
            // With no hostMap entry yet, the request must fail with an HttpRequestException caused
            // by UnknownHostException. If the host resolves anyway, fail() ends the test.
            new HttpEngine().systemGet(HttpEngine.APP_CONFIG_URL, null);
            fail("the API host resolved");
        } catch (HttpRequest.HttpRequestException expected) {
            assertTrue(expected.getCause() instanceof UnknownHostException); // no host map yet
        }

        startMain();
        // Both requests below are made only once hostMap has the entry.
        waitUntil(() -> HttpEngine.hostMap.containsKey("www.picshow.example"));
        assertTrue(new JSONObject(new HttpEngine().systemGet(HttpEngine.APP_CONFIG_URL, null)).has("cates"));
        Map<String, String> form = new HashMap<>();
        form.put("email", "test@picshow.example");
        form.put("passwd", User.transPassword("test123"));
        // The form sends the password as transformed by User.transPassword. A code of 0 is the
        // accepted login.
        assertEquals(0, new JSONObject(new HttpEngine().systemPost(HttpEngine.APP_LOGIN_URL, null, form)).getInt("code"));
    }
}
