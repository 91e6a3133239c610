package com.cyrotor.core;

import android.os.Build;

import com.cyrotor.MainApplication;

import javax.inject.Inject;
import javax.inject.Provider;

/**
 * The User-Agent of the app's requests: app version, Android release and device.
 */
public class UserAgentProvider implements Provider<String> {

    @Inject
    public UserAgentProvider() {
    }

    @Override
    public String get() {
        return String.format("cyrotor/%s (Android %s; %s)", MainApplication.version, Build.VERSION.RELEASE, Build.MODEL);
    }
}
