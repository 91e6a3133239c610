package com.comm;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

import butterknife.Views;

import com.cyrotor.Injector;
import com.squareup.otto.Bus;

import javax.inject.Inject;

/**
 * Base of the app's action bar screens: injects the views of the content layout, and receives
 * the events of the bus while the screen runs.
 */
public class BaseActionBarActivity extends ActionBarActivity {

    @Inject
    protected Bus eventBus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Injector.inject(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        Views.inject(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        eventBus.register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        eventBus.unregister(this);
    }
}
