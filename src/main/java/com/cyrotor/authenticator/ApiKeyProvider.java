/*
 * Gets the auth token of the first account registered under the app's account type. When no such
 * account exists, getAuthKey throws AccountsException. Otherwise blockingGetAuthToken waits for
 * the token, so the call must not run on the main thread.
 */
package com.cyrotor.authenticator;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountsException;
import android.app.Activity;

import java.io.IOException;

import javax.inject.Inject;

/**
 * Reads the auth key of the app's account from Android's account manager.
 */
public class ApiKeyProvider {

    public static final String ACCOUNT_TYPE = "com.cyrotor";
    public static final String AUTHTOKEN_TYPE = "com.cyrotor";

    private final AccountManager accountManager;

    @Inject
    public ApiKeyProvider(AccountManager accountManager) {
        this.accountManager = accountManager;
    }

    public String getAuthKey(Activity activity) throws AccountsException, IOException {
        Account[] accounts = accountManager.getAccountsByType(ACCOUNT_TYPE);
        if (accounts.length == 0) {
            throw new AccountsException("no " + ACCOUNT_TYPE + " account");
        }
        return accountManager.blockingGetAuthToken(accounts[0], AUTHTOKEN_TYPE, false);
    }
}
