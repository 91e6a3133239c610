/*
 * Dagger module supplying the application Context, taken from MainApplication's instance, and an
 * AccountManager built from that context. It is a library with complete = false, so other modules
 * consume these bindings.
 */
package com.cyrotor;

import android.accounts.AccountManager;
import android.content.Context;

import dagger.Module;
import dagger.Provides;

/**
 * Android's own objects for the graph.
 */
@Module(complete = false, library = true)
public class AndroidModule {

    @Provides
    Context provideAppContext() {
        return MainApplication.getInstance().getApplicationContext();
    }

    @Provides
    AccountManager provideAccountManager(Context context) {
        return AccountManager.get(context);
    }
}
