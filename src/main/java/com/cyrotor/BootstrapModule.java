/*
 * Dagger module that lists every class that may be passed to Injector.inject and binds a single
 * app-wide Otto Bus. complete = false lets it depend on bindings, such as Context, that come from
 * other modules.
 */
package com.cyrotor;

import com.cyrotor.engine.HttpEngine;
import com.cyrotor.fragment.CollectImgListFrament;
import com.cyrotor.fragment.ImageListFrament;
import com.cyrotor.ui.CollectActivity;
import com.cyrotor.ui.LoginActivity;
import com.cyrotor.ui.NavigationDrawerFragment;
import com.cyrotor.ui.SettingActivity;
import com.squareup.otto.Bus;

import javax.inject.Singleton;

import dagger.Module;
import dagger.Provides;

/**
 * The app's own bindings and the classes that inject themselves.
 */
@Module(
        complete = false,
        injects = {
                BootstrapServiceProvider.class,
                HttpEngine.class,
                MainActivity.class,
                LoginActivity.class,
                SettingActivity.class,
                CollectActivity.class,
                NavigationDrawerFragment.class,
                ImageListFrament.class,
                CollectImgListFrament.class
        }
)
public class BootstrapModule {

    // Singleton so that activities, fragments and the drawer all post to and subscribe on the same
    // bus instance.
    @Singleton
    @Provides
    Bus provideOttoBus() {
        return new Bus();
    }
}
