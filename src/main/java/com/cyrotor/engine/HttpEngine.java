/*
 * Sends the app's HTTP GET and POST requests, either through HttpRequest on the system connection
 * or through HttpReq over a raw socket, chosen by a static flag that setInCmNetEnv sets. Both
 * transports attach the same common headers. The system transport can swap a URL's host for an
 * entry in hostMap and send the original name in the Host header. loadHostMap fills hostMap, and
 * statDns calls it when the app's domain fails to resolve.
 */
package com.cyrotor.engine;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Pair;

import com.baidu.mobstat.StatService;
import com.comm.util.LogUtil;
import com.comm.util.PhoneUtil;
import com.cyrotor.Injector;
import com.cyrotor.MainApplication;
import com.cyrotor.TotalConfig;
import com.cyrotor.core.UserAgentProvider;
import com.cyrotor.model.DbImage;
import com.cyrotor.rawhttp.HttpReq;
import com.cyrotor.util.NetUtil;
import com.github.kevinsawicki.http.HttpRequest;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.Reader;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.apache.http.params.HttpParams;
import org.json.JSONObject;

public class HttpEngine {

    public static final String BROAD_CAST_MOBILE_NETWORK = "broadcast_is_mobile_network";
    /**
     * Applied by configure as both the connect and read timeout, in milliseconds (60 seconds).
     */
    private static final int TIMEOUT = 60 * 1000;
    // 配置文件URL
    public static final String VERSION_CONFIG_URL = "http://static.picshow.example/picshow/version_config.js";
    /**
     * Built during class initialisation by getURL, so it is the fixed base plus the path, with no
     * query.
     */
    public static final String APP_CONFIG_URL = getURL("/m/config"); // 获取全局配置
    public static final String APP_LOGIN_URL = getURL("/m/login"); // 登录

    /**
     * Maps a host name to a replacement host read from TotalConfig, and processURL looks it up on
     * every system request. Only put is called here, so a later load overwrites keys but keeps
     * earlier ones.
     */
    public static Map<String, String> hostMap = new HashMap<String, String>();
    public static final Gson GSON = new GsonBuilder()
            .setDateFormat("yyyy-MM-dd")
            .create();

    /**
     * Copies each key and value of the configured hosts object, and does nothing when no hosts are
     * configured. A null value yields an empty string from optString, which processURL treats as
     * no mapping.
     */
    public static void loadHostMap() {
        JSONObject hosts = TotalConfig.instance().getHosts();
        if (null != hosts) {
            Iterator<String> keys = hosts.keys();
            while (keys.hasNext()) {
                String host = keys.next();
                LogUtil.d("set host:" + host + " ip:" + hosts.optString(host));
                hostMap.put(host, hosts.optString(host));
            }
        }
    }

    /**
     * Runs on a background thread because the probes block. It broadcasts only if two probes in a
     * row each pass, and the second probe runs only when the first passes.
     */
    public static void testIsMobileNetword(final Context context) {
        Thread t = new Thread() {

            @Override
            public void run() {
                if (testSystemGet() && testSystemGet()) {
                    LocalBroadcastManager m = LocalBroadcastManager
                            .getInstance(context);
                    m.sendBroadcast(new Intent(BROAD_CAST_MOBILE_NETWORK));
                }
            }

        };
        t.start();
    }

    /**
     * Fetches the same config URL through systemGet and through socketGet, swallowing failures so
     * a failed call leaves null. It returns true only when the system result is empty and the
     * socket result is not; both failing or both succeeding give false.
     */
    private static boolean testSystemGet() {
        HttpEngine engine = new HttpEngine();
        String config1 = null;
        String config2 = null;
        try {
            config1 = engine.systemGet(
                    "http://www.picshow.example/m/config", null);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.d("get config1 error");
        }
        try {
            config2 = engine.socketGet(
                    "http://www.picshow.example/m/config", null);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.d("get config2 error");

        }

        if (TextUtils.isEmpty(config1) && !TextUtils.isEmpty(config2)) {
            return true;
        }

        return false;
    }

    /**
     * Only when a network is available, resolves a reference public host and the app's own host
     * off the main thread. If the first resolves and the second does not, it logs a dns_fail event
     * and loads hostMap, so later system requests use the configured hosts.
     */
    public static void statDns(final Context ctx) {
        Thread t = new Thread() {

            @Override
            public void run() {
                if (NetUtil.hasAvailableNet()) {
                    InetAddress qqaddress = null;
                    InetAddress cyrotorAddress = null;
                    try {
                        qqaddress = InetAddress.getByName("www.qq.com");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        cyrotorAddress = InetAddress
                                .getByName("www.picshow.example");
                    } catch (UnknownHostException e) {
                        e.printStackTrace();
                    }

                    if (null != qqaddress && null == cyrotorAddress) {
                        StatService
                                .onEvent(ctx, "net_stat", "dns_fail");

                        LogUtil.d("dns is not good and load host map");
                        loadHostMap();
                    } else {
                        LogUtil.d("qq dns" + qqaddress);
                        LogUtil.d("picshow dns" + cyrotorAddress);
                    }
                }
            }

        };

        t.start();
    }

    /**
     * Turns a Gson parse error into an IOException that keeps its message and cause, so fromJson's
     * callers handle one exception type.
     */
    private static class JsonException extends IOException {

        private static final long serialVersionUID = 3774706606129390273L;

        public JsonException(JsonParseException cause) {
            super(cause.getMessage());
            initCause(cause);
        }
    }

    private static class DbImageWrapper {

        private int code;
        private int count;
        private List<DbImage> imgs;
    }


    /**
     * Set by Injector.inject in the constructor. getCommReqeustHeader dereferences it, so requests
     * need an instance built through that constructor.
     */
    @Inject
    public UserAgentProvider userAgentProvider;

    public HttpEngine() {
        Injector.inject(this);
    }

    /**
     * ok() performs the exchange, and any status other than 200 becomes an IOException that
     * carries the code. The same request is returned so the caller can read its body.
     */
    protected HttpRequest execute(final HttpRequest request) throws IOException {
        if (!configure(request).ok())
            throw new IOException("Unexpected response code: " + request.code());
        return request;
    }

    /**
     * Must run before the body is written, because writing it opens the connection. The JSON
     * content type is set for POST and PUT only.
     */
    private HttpRequest configure(final HttpRequest request) {
        request.connectTimeout(TIMEOUT).readTimeout(TIMEOUT);
        if (isPostOrPut(request))
            request.contentType("application/json");
        return addCommHeader(request);
    }

    /**
     * Example: phone id P, version name 1.2, version 12 and channel C give android_P_1.2_12_C.
     */
    public String getClientInfo() {
        String channel = TotalConfig.instance().getChannel();
        return String.format("android_%s_%s_%s_%s",
                PhoneUtil.getPhoneId(),
                MainApplication.versionName,
                MainApplication.version,
                channel
        );
    }

    private boolean isPostOrPut(HttpRequest request) {
        return request.getConnection().getRequestMethod().equals("POST")
                || request.getConnection().getRequestMethod().equals("PUT");
    }

    /**
     * Builds a fresh map on each call. The Cookie header is left out when nobody is logged in. The
     * socket methods send this same map.
     */
    public HashMap<String, String> getCommReqeustHeader() {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("User-Agent", userAgentProvider.get());
        User user = User.getLoggedInUser();
        if (null != user)
            map.put("Cookie", String.format("app_sess=%s; uid=%s", user.app_session, user.id));

        map.put("App-Client-Info", getClientInfo());
        return map;
    }

    private HttpRequest addCommHeader(final HttpRequest request) {
        HashMap<String, String> map = getCommReqeustHeader();
        for (String key : map.keySet()) {
            request.header(key, map.get(key));
        }
        return request;
    }

    /**
     * Parses the response body as the given type and always closes the reader, ignoring close
     * errors so they cannot mask the result or the parse error.
     */
    private <V> V fromJson(final HttpRequest request, final Class<V> type)
            throws IOException {
        final Reader reader = request.bufferedReader();
        try {
            return GSON.fromJson(reader, type);
        } catch (JsonParseException e) {
            throw new JsonException(e);
        } finally {
            if (null != reader)
                try {
                    reader.close();
                } catch (IOException e) {
                    // Ignore close exception
                }
        }
    }

    /**
     * Adds params only when they render as non-empty text. With path /m/x and params rendering as
     * a=1 the URL ends in /m/x?a=1, and if the path already contains ? it ends in &a=1 instead.
     */
    public static String getURL(String path, HttpParams urlParams) {
        String url = "http://www.picshow.example";
        url += path;

        if (null != urlParams) {
            if (!TextUtils.isEmpty(urlParams.toString())) {
                url += (url.indexOf("?") >= 0) ? "&" : "?";
                url += urlParams.toString();
            }
        }

        return url;
    }

    public static String getURL(String path) {
        return getURL(path, null);
    }

    /**
     * On a hostMap hit, the request goes to the rewritten URL and the Host header carries the
     * original name, so the server still sees the expected host. The false flag appends params
     * without URL-encoding them.
     */
    public String systemGet(final String url, Map<?, ?> params)
            throws IOException {
        HttpRequest request;
        Pair<String, String> pair = processURL(url);
        if (null != pair) {
            request = HttpRequest.get(pair.first, params, false);
            request.header("Host", pair.second);
        } else {
            request = HttpRequest.get(url, params, false);
        }

        execute(request);
        return request.body();
    }

    /**
     * Appends params and sends the common headers through HttpReq, but skips hostMap rewriting and
     * configure.
     */
    public String socketGet(final String url, Map<?, ?> params)
            throws IOException {
        String newUrl = HttpRequest.append(url, params);
        HttpReq req = new HttpReq("GET", newUrl);
        HashMap<String, String> commonHeder = getCommReqeustHeader();
        req.setHeaders(commonHeder);
        return req.executeString();
    }

    public String socketPost(final String url, Map<?, ?> params, Map<String, ?> data)
            throws IOException {
        String newUrl = HttpRequest.append(url, params);
        HttpReq req = new HttpReq("POST", newUrl);
        HashMap<String, String> commonHeder = getCommReqeustHeader();
        req.setHeaders(commonHeder);
        req.form(data);
        return req.executeString();
    }

    /**
     * Process-wide switch that sends get and post through the socket methods; nothing in this
     * class turns it off.
     */
    private static boolean bInCmNetEnv = false;

    public static void setInCmNetEnv(final Context ctx) {
        StatService.onEvent(ctx, "net_stat", "in_cm_net");
        bInCmNetEnv = true;
    }

    public boolean isInCmNet() {
        LogUtil.d("bInCmnet:" + bInCmNetEnv);
        return bInCmNetEnv;
    }

    public String get(final String url, Map<?, ?> params) throws IOException {
        if (isInCmNet()) {
            return socketGet(url, params);
        } else {
            return systemGet(url, params);
        }
    }

    /**
     * Replaces the host with a configured IP; returns the new URL and the original host,
     * or null when no mapping exists.
     */
    public static Pair<String, String> processURL(String url) throws IOException {
        URL u = new URL(url);
        String host = u.getHost();
        String newHost = hostMap.get(host);
        boolean needSetHostHeader = false;
        if (!TextUtils.isEmpty(newHost)) {
            url = url.replace(host, newHost);
            needSetHostHeader = true;
        }

        if (needSetHostHeader) {
            LogUtil.d("replace host:" + url + " host:" + host);
            return new Pair<String, String>(url, host);
        } else {
            return null;
        }
    }

    public String systemPost(final String url, Map<?, ?> params, Map<String, ?> data)
            throws IOException {
        HttpRequest request;
        Pair<String, String> pair = processURL(url);
        if (null != pair) {
            request = HttpRequest.post(pair.first, params, false);
            request.header("Host", pair.second);
        } else {
            request = HttpRequest.post(url, params, false);
        }

        // Headers go out before the form: writing the form opens the connection.
        configure(request);
        // A null data map sends the POST with no body.
        if (null != data) {
            request.form(data);
        }

        // ok() sends the request if the form write has not already done so; any status other than
        // 200 throws.
        if (!request.ok())
            throw new IOException("Unexpected response code: " + request.code());
        return request.body();
    }

    public String post(final String url, Map<?, ?> params, Map<String, ?> data)
            throws IOException {
        if (isInCmNet()) {
            return socketPost(url, params, data);
        } else {
            return systemPost(url, params, data);
        }
    }
}
