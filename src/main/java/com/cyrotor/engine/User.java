/*
 * Keeps the logged-in user in a static field and stores it as JSON in shared preferences, so
 * loadLoggedInUser can restore it later. A user is accepted only when id, app_session and email
 * are all non-empty; an invalid one leaves the current user unchanged.
 */
package com.cyrotor.engine;

import android.text.TextUtils;

import com.comm.util.AppContext;
import com.comm.util.LogUtil;
import com.cyrotor.util.MD5;

public class User {

    private static User sLoggedInUser = null;
    public static final String KEY_LOGGED_IN_USER = "loggedin_user";

    public String id;
    public String password;
    public String app_session;
    public String nick;
    public String email;

    public static User getLoggedInUser() {
        return sLoggedInUser;
    }

    public static void setLogedInUser(User u) {
        if (isValidUser(u)) {
            sLoggedInUser = u;
            saveLastLoggedInUser(u);
        }
    }

    public static void logOutUser() {
        sLoggedInUser = null;
        // Stores an empty string instead of removing the key, which loadLoggedInUser reads as no
        // saved user.
        AppContext.getSharedPrefernce().put(KEY_LOGGED_IN_USER, "");
    }

    public static void loadLoggedInUser() {
        String s = AppContext.getSharedPrefernce().get(KEY_LOGGED_IN_USER);
        if (!TextUtils.isEmpty(s)) {
            User u = AppContext.getGSON().fromJson(s, User.class);
            if (null != u) {
                if (isValidUser(u)) {
                    sLoggedInUser = u;
                }
            }
        }
    }

    private static boolean isValidUser(User u) {
        return !TextUtils.isEmpty(u.id) && !TextUtils.isEmpty(u.app_session) && !TextUtils.isEmpty(u.email);
    }

    public static void saveLastLoggedInUser(User u) {
        String s = AppContext.getGSON().toJson(u);

        LogUtil.d("save logged in user:" + u.id);
        AppContext.getSharedPrefernce().put(KEY_LOGGED_IN_USER, s);
    }

    public User(String id, String session) {
    }

    public static String transPassword(String password) {
        // Hashes twice: the password's MD5, prefixed with a fixed string, is hashed again with
        // MD5.
        return MD5.MD5("PASSWORD_SALT" + MD5.MD5(password));
    }
}
