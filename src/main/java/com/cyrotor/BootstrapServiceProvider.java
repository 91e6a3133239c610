/*
 * Hands out a BootstrapService built from the injected ApiKeyProvider and UserAgentProvider. Each
 * getService call looks up the auth key for the given activity and creates a new service, passing
 * on any IOException or AccountsException from that lookup.
 */
package com.cyrotor;

import android.accounts.AccountsException;
import android.app.Activity;

import com.cyrotor.authenticator.ApiKeyProvider;
import com.cyrotor.core.BootstrapService;
import com.cyrotor.core.UserAgentProvider;

import java.io.IOException;

import javax.inject.Inject;

public class BootstrapServiceProvider {
    @Inject
    ApiKeyProvider keyProvider;
    @Inject
    UserAgentProvider userAgentProvider;

    public BootstrapService getService(Activity activity) throws IOException, AccountsException {
        return new BootstrapService(keyProvider.getAuthKey(activity), userAgentProvider);
    }
}
